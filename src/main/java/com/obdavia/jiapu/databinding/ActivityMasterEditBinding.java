/*
 * Holds direct references to the views of the activity_master_edit layout, whose top view is a
 * ConstraintLayout. Either inflate overload builds the tree from that layout and passes its root
 * to bind. bind looks up twenty-two child ids, stops at the first one it cannot find, and
 * otherwise hands every view with the cast root to the private constructor. So every public field
 * of a returned binding is non-null, and the binding holds the views themselves, not copies of
 * their text or checked state.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityMasterEditBinding implements ViewBinding {
  /**
   * The layout's top view, exposed only through getRoot; bind requires it to be a ConstraintLayout
   * and fails with a ClassCastException otherwise.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnSave;

  /**
   * The binding keeps the EditText views, not their contents, so text read through etBranch and
   * the other EditText fields is whatever the view holds at that moment.
   */
  @NonNull
  public final EditText etBranch;

  @NonNull
  public final EditText etFirstName;

  @NonNull
  public final EditText etGeneration;

  @NonNull
  public final EditText etName;

  @NonNull
  public final EditText etRegion;

  @NonNull
  public final FrameLayout flCover;

  @NonNull
  public final ImageView ivAdd;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final LinearLayout llCommittee;

  @NonNull
  public final LinearLayout llIntro;

  /**
   * The radio buttons are bound apart from the groups rgGender and rgIsSelf; bind checks only that
   * each id exists somewhere under the root, not that a button sits inside a particular group.
   */
  @NonNull
  public final RadioButton rbFemale;

  @NonNull
  public final RadioButton rbIsSelfNo;

  @NonNull
  public final RadioButton rbIsSelfYes;

  @NonNull
  public final RadioButton rbMale;

  @NonNull
  public final RadioGroup rgGender;

  @NonNull
  public final RadioGroup rgIsSelf;

  /**
   * Has the same type as the root but is a separate view, found by the id top_bar.
   */
  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvIndustry;

  @NonNull
  public final TextView tvIntroPreview;

  @NonNull
  public final TextView tvTitle;

  /**
   * Stores the views bind has already found and checks nothing, so it stays private and bind is
   * the only way to build an instance.
   */
  private ActivityMasterEditBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnSave,
      @NonNull EditText etBranch, @NonNull EditText etFirstName, @NonNull EditText etGeneration,
      @NonNull EditText etName, @NonNull EditText etRegion, @NonNull FrameLayout flCover,
      @NonNull ImageView ivAdd, @NonNull ImageView ivBack, @NonNull ImageView ivCover,
      @NonNull LinearLayout llCommittee, @NonNull LinearLayout llIntro, @NonNull RadioButton rbFemale,
      @NonNull RadioButton rbIsSelfNo, @NonNull RadioButton rbIsSelfYes, @NonNull RadioButton rbMale,
      @NonNull RadioGroup rgGender, @NonNull RadioGroup rgIsSelf, @NonNull ConstraintLayout topBar,
      @NonNull TextView tvIndustry, @NonNull TextView tvIntroPreview, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnSave = btnSave;
    this.etBranch = etBranch;
    this.etFirstName = etFirstName;
    this.etGeneration = etGeneration;
    this.etName = etName;
    this.etRegion = etRegion;
    this.flCover = flCover;
    this.ivAdd = ivAdd;
    this.ivBack = ivBack;
    this.ivCover = ivCover;
    this.llCommittee = llCommittee;
    this.llIntro = llIntro;
    this.rbFemale = rbFemale;
    this.rbIsSelfNo = rbIsSelfNo;
    this.rbIsSelfYes = rbIsSelfYes;
    this.rbMale = rbMale;
    this.rgGender = rgGender;
    this.rgIsSelf = rgIsSelf;
    this.topBar = topBar;
    this.tvIndustry = tvIndustry;
    this.tvIntroPreview = tvIntroPreview;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same view that was passed to bind, which after inflate is the top of the new
    // activity_master_edit tree.
    return rootView;
  }

  @NonNull
  public static ActivityMasterEditBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root's layout_ attributes unresolved; use the three-argument form
    // with a parent when they matter.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMasterEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while not attaching gives the root suitable layout params and still makes
    // the inflater return the new root instead of the parent.
    View root = inflater.inflate(R.layout.activity_master_edit, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind throws if any required view is absent, so a returned binding is always complete.
    return bind(root);
  }

  @NonNull
  public static ActivityMasterEditBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id, reported below.
    int id;
    // Checked in field-name order, btn_save first and tv_title last; only the first missing id is
    // reported, so with iv_back and tv_title both absent the message names iv_back.
    missingId: {
      id = R.id.btn_save;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.et_branch;
      EditText etBranch = ViewBindings.findChildViewById(rootView, id);
      if (etBranch == null) {
        break missingId;
      }

      id = R.id.et_first_name;
      EditText etFirstName = ViewBindings.findChildViewById(rootView, id);
      if (etFirstName == null) {
        break missingId;
      }

      id = R.id.et_generation;
      EditText etGeneration = ViewBindings.findChildViewById(rootView, id);
      if (etGeneration == null) {
        break missingId;
      }

      id = R.id.et_name;
      EditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.et_region;
      EditText etRegion = ViewBindings.findChildViewById(rootView, id);
      if (etRegion == null) {
        break missingId;
      }

      id = R.id.fl_cover;
      FrameLayout flCover = ViewBindings.findChildViewById(rootView, id);
      if (flCover == null) {
        break missingId;
      }

      id = R.id.iv_add;
      ImageView ivAdd = ViewBindings.findChildViewById(rootView, id);
      if (ivAdd == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.ll_committee;
      LinearLayout llCommittee = ViewBindings.findChildViewById(rootView, id);
      if (llCommittee == null) {
        break missingId;
      }

      id = R.id.ll_intro;
      LinearLayout llIntro = ViewBindings.findChildViewById(rootView, id);
      if (llIntro == null) {
        break missingId;
      }

      id = R.id.rb_female;
      RadioButton rbFemale = ViewBindings.findChildViewById(rootView, id);
      if (rbFemale == null) {
        break missingId;
      }

      id = R.id.rb_is_self_no;
      RadioButton rbIsSelfNo = ViewBindings.findChildViewById(rootView, id);
      if (rbIsSelfNo == null) {
        break missingId;
      }

      id = R.id.rb_is_self_yes;
      RadioButton rbIsSelfYes = ViewBindings.findChildViewById(rootView, id);
      if (rbIsSelfYes == null) {
        break missingId;
      }

      id = R.id.rb_male;
      RadioButton rbMale = ViewBindings.findChildViewById(rootView, id);
      if (rbMale == null) {
        break missingId;
      }

      id = R.id.rg_gender;
      RadioGroup rgGender = ViewBindings.findChildViewById(rootView, id);
      if (rgGender == null) {
        break missingId;
      }

      id = R.id.rg_is_self;
      RadioGroup rgIsSelf = ViewBindings.findChildViewById(rootView, id);
      if (rgIsSelf == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_industry;
      TextView tvIndustry = ViewBindings.findChildViewById(rootView, id);
      if (tvIndustry == null) {
        break missingId;
      }

      id = R.id.tv_intro_preview;
      TextView tvIntroPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvIntroPreview == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only after all twenty-two lookups succeeded; the cast is the only check on the
      // root's own type.
      return new ActivityMasterEditBinding((ConstraintLayout) rootView, btnSave, etBranch,
          etFirstName, etGeneration, etName, etRegion, flCover, ivAdd, ivBack, ivCover,
          llCommittee, llIntro, rbFemale, rbIsSelfNo, rbIsSelfYes, rbMale, rgGender, rgIsSelf,
          topBar, tvIndustry, tvIntroPreview, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Failing with an exception instead of returning null keeps callers from ever holding a
    // binding with an absent view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
