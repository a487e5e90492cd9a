/*
 * Holds typed references to the views of the activity_master_member_edit layout, so callers can
 * reach the save button, the text inputs, the avatar images, the birth, death and education rows,
 * and the alive and gender radio groups without looking each one up. Both inflate overloads create
 * the layout and pass its root to bind. bind resolves twenty-five child views by id in a fixed
 * order and either builds the binding or throws on the first id it cannot find. All fields are
 * final and set once in the private constructor, so an instance describes exactly the hierarchy it
 * was bound to.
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

public final class ActivityMasterMemberEditBinding implements ViewBinding {
  /**
   * Root of the bound hierarchy, returned by getRoot; it is typed as ConstraintLayout because bind
   * casts the view it receives to that class.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final EditText etArtName;

  @NonNull
  public final EditText etCompany;

  @NonNull
  public final EditText etIntro;

  @NonNull
  public final EditText etName;

  @NonNull
  public final EditText etPosition;

  @NonNull
  public final EditText etRegion;

  @NonNull
  public final FrameLayout flAvatar;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivAvatarAdd;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llBirth;

  @NonNull
  public final LinearLayout llDeath;

  @NonNull
  public final LinearLayout llEducation;

  @NonNull
  public final RadioButton rbAliveNo;

  @NonNull
  public final RadioButton rbAliveYes;

  @NonNull
  public final RadioButton rbFemale;

  @NonNull
  public final RadioButton rbMale;

  @NonNull
  public final RadioGroup rgAlive;

  @NonNull
  public final RadioGroup rgGender;

  @NonNull
  public final ConstraintLayout topBar;

  /**
   * Typed as EditText rather than TextView, so callers get the editable API, with getText
   * returning an Editable; tvDeath below is typed the same way.
   */
  @NonNull
  public final EditText tvBirth;

  @NonNull
  public final EditText tvDeath;

  @NonNull
  public final TextView tvEducation;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so bind is the only way to create an instance, and every field has already been
   * checked non-null before it is stored here.
   */
  private ActivityMasterMemberEditBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnSave, @NonNull EditText etArtName, @NonNull EditText etCompany,
      @NonNull EditText etIntro, @NonNull EditText etName, @NonNull EditText etPosition,
      @NonNull EditText etRegion, @NonNull FrameLayout flAvatar, @NonNull ImageView ivAvatar,
      @NonNull ImageView ivAvatarAdd, @NonNull ImageView ivBack, @NonNull LinearLayout llBirth,
      @NonNull LinearLayout llDeath, @NonNull LinearLayout llEducation,
      @NonNull RadioButton rbAliveNo, @NonNull RadioButton rbAliveYes,
      @NonNull RadioButton rbFemale, @NonNull RadioButton rbMale, @NonNull RadioGroup rgAlive,
      @NonNull RadioGroup rgGender, @NonNull ConstraintLayout topBar, @NonNull EditText tvBirth,
      @NonNull EditText tvDeath, @NonNull TextView tvEducation, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnSave = btnSave;
    this.etArtName = etArtName;
    this.etCompany = etCompany;
    this.etIntro = etIntro;
    this.etName = etName;
    this.etPosition = etPosition;
    this.etRegion = etRegion;
    this.flAvatar = flAvatar;
    this.ivAvatar = ivAvatar;
    this.ivAvatarAdd = ivAvatarAdd;
    this.ivBack = ivBack;
    this.llBirth = llBirth;
    this.llDeath = llDeath;
    this.llEducation = llEducation;
    this.rbAliveNo = rbAliveNo;
    this.rbAliveYes = rbAliveYes;
    this.rbFemale = rbFemale;
    this.rbMale = rbMale;
    this.rgAlive = rgAlive;
    this.rgGender = rgGender;
    this.topBar = topBar;
    this.tvBirth = tvBirth;
    this.tvDeath = tvDeath;
    this.tvEducation = tvEducation;
    this.tvTitle = tvTitle;
  }

  /**
   * Returns the same view that was given to bind; after inflate, that is the freshly inflated
   * layout root, not the parent.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes from the XML are not resolved
   * against any container and nothing is attached.
   */
  @NonNull
  public static ActivityMasterMemberEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false even when a parent is given, so the parent only supplies
   * layout params; the root is then added by hand when attachToParent is true. In that case parent
   * must be non-null, or addView throws NullPointerException. Either way the inflated root, not
   * the parent, is passed to bind.
   */
  @NonNull
  public static ActivityMasterMemberEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_master_member_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required view beneath rootView in field order, and the first null result skips
   * the constructor call. For example, if btn_save and et_art_name are found but et_company is
   * absent, id equals R.id.et_company at the break, the exception names that entry, and the later
   * views are never searched. rootView itself must be a ConstraintLayout, or the cast before the
   * constructor throws ClassCastException.
   */
  @NonNull
  public static ActivityMasterMemberEditBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported after the block.
    int id;
    // The labelled block lets break missingId leave without returning, so reaching the code after
    // it means some lookup failed.
    missingId: {
      id = R.id.btn_save;
      // The lookup result is cast to the declared type on assignment. A view with this id but
      // another class fails with ClassCastException instead of being reported as missing, and the
      // same holds for every lookup below.
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.et_art_name;
      EditText etArtName = ViewBindings.findChildViewById(rootView, id);
      if (etArtName == null) {
        break missingId;
      }

      id = R.id.et_company;
      EditText etCompany = ViewBindings.findChildViewById(rootView, id);
      if (etCompany == null) {
        break missingId;
      }

      id = R.id.et_intro;
      EditText etIntro = ViewBindings.findChildViewById(rootView, id);
      if (etIntro == null) {
        break missingId;
      }

      id = R.id.et_name;
      EditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.et_position;
      EditText etPosition = ViewBindings.findChildViewById(rootView, id);
      if (etPosition == null) {
        break missingId;
      }

      id = R.id.et_region;
      EditText etRegion = ViewBindings.findChildViewById(rootView, id);
      if (etRegion == null) {
        break missingId;
      }

      id = R.id.fl_avatar;
      FrameLayout flAvatar = ViewBindings.findChildViewById(rootView, id);
      if (flAvatar == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.iv_avatar_add;
      ImageView ivAvatarAdd = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatarAdd == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_birth;
      LinearLayout llBirth = ViewBindings.findChildViewById(rootView, id);
      if (llBirth == null) {
        break missingId;
      }

      id = R.id.ll_death;
      LinearLayout llDeath = ViewBindings.findChildViewById(rootView, id);
      if (llDeath == null) {
        break missingId;
      }

      id = R.id.ll_education;
      LinearLayout llEducation = ViewBindings.findChildViewById(rootView, id);
      if (llEducation == null) {
        break missingId;
      }

      id = R.id.rb_alive_no;
      RadioButton rbAliveNo = ViewBindings.findChildViewById(rootView, id);
      if (rbAliveNo == null) {
        break missingId;
      }

      id = R.id.rb_alive_yes;
      RadioButton rbAliveYes = ViewBindings.findChildViewById(rootView, id);
      if (rbAliveYes == null) {
        break missingId;
      }

      id = R.id.rb_female;
      RadioButton rbFemale = ViewBindings.findChildViewById(rootView, id);
      if (rbFemale == null) {
        break missingId;
      }

      id = R.id.rb_male;
      RadioButton rbMale = ViewBindings.findChildViewById(rootView, id);
      if (rbMale == null) {
        break missingId;
      }

      id = R.id.rg_alive;
      RadioGroup rgAlive = ViewBindings.findChildViewById(rootView, id);
      if (rgAlive == null) {
        break missingId;
      }

      id = R.id.rg_gender;
      RadioGroup rgGender = ViewBindings.findChildViewById(rootView, id);
      if (rgGender == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_birth;
      EditText tvBirth = ViewBindings.findChildViewById(rootView, id);
      if (tvBirth == null) {
        break missingId;
      }

      id = R.id.tv_death;
      EditText tvDeath = ViewBindings.findChildViewById(rootView, id);
      if (tvDeath == null) {
        break missingId;
      }

      id = R.id.tv_education;
      TextView tvEducation = ViewBindings.findChildViewById(rootView, id);
      if (tvEducation == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all twenty-five lookups succeeded, so none of the arguments is null.
      return new ActivityMasterMemberEditBinding((ConstraintLayout) rootView, btnSave, etArtName,
          etCompany, etIntro, etName, etPosition, etRegion, flAvatar, ivAvatar, ivAvatarAdd, ivBack,
          llBirth, llDeath, llEducation, rbAliveNo, rbAliveYes, rbFemale, rbMale, rgAlive, rgGender,
          topBar, tvBirth, tvDeath, tvEducation, tvTitle);
    }
    // Turns the numeric id left from the failed lookup into its package-qualified resource name,
    // so the message identifies the view by name rather than by an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout that lacks any required id fails here, when bind is called, rather than later when
    // a field would be used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
