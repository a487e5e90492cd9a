/*
 * Holds typed references to the views of the contribution-add layout, so an activity can reach its
 * inputs, buttons and images without looking each one up. Both inflate overloads build the tree
 * from R.layout.activity_contribution_add and hand the root to bind. bind finds eighteen child
 * views by id in a fixed order and passes them, with the root, to the private constructor. Since
 * bind is the only caller of that constructor, the public fields are set once and are non-null
 * whenever a caller holds an instance; a missing id makes bind throw instead of returning a
 * partial binding.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityContributionAddBinding implements ViewBinding {
  /**
   * The layout's top view, reachable only through getRoot. bind casts the view it receives to
   * ConstraintLayout, so a root of any other type fails there with ClassCastException, after all
   * child lookups have passed.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final EditText etAmount;

  @NonNull
  public final EditText etIntro;

  @NonNull
  public final EditText etName;

  @NonNull
  public final EditText etRegion;

  @NonNull
  public final FrameLayout flCover;

  @NonNull
  public final FrameLayout flIntro;

  @NonNull
  public final ImageView ivAdd;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final LinearLayout llAmount;

  @NonNull
  public final LinearLayout llDocType;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvCoverLabel;

  @NonNull
  public final TextView tvDocType;

  @NonNull
  public final TextView tvGender;

  @NonNull
  public final TextView tvIntroCounter;

  @NonNull
  public final TextView tvTitle;

  private ActivityContributionAddBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnSave, @NonNull EditText etAmount, @NonNull EditText etIntro,
      @NonNull EditText etName, @NonNull EditText etRegion, @NonNull FrameLayout flCover,
      @NonNull FrameLayout flIntro, @NonNull ImageView ivAdd, @NonNull ImageView ivBack,
      @NonNull ImageView ivCover, @NonNull LinearLayout llAmount, @NonNull LinearLayout llDocType,
      @NonNull ConstraintLayout topBar, @NonNull TextView tvCoverLabel,
      @NonNull TextView tvDocType, @NonNull TextView tvGender, @NonNull TextView tvIntroCounter,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnSave = btnSave;
    this.etAmount = etAmount;
    this.etIntro = etIntro;
    this.etName = etName;
    this.etRegion = etRegion;
    this.flCover = flCover;
    this.flIntro = flIntro;
    this.ivAdd = ivAdd;
    this.ivBack = ivBack;
    this.ivCover = ivCover;
    this.llAmount = llAmount;
    this.llDocType = llDocType;
    this.topBar = topBar;
    this.tvCoverLabel = tvCoverLabel;
    this.tvDocType = tvDocType;
    this.tvGender = tvGender;
    this.tvIntroCounter = tvIntroCounter;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityContributionAddBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container; use the
    // three-argument form when the view will sit inside a known ViewGroup.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContributionAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params that fit it, while attachToRoot stays
    // false so the call returns the layout's own root rather than parent; attaching, if wanted, is
    // done by hand just below.
    View root = inflater.inflate(R.layout.activity_contribution_add, parent, false);
    if (attachToParent) {
      // With attachToParent true and parent null, this line throws NullPointerException, so a
      // caller that asks to attach must pass a real ViewGroup.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContributionAddBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      id = R.id.btn_save;
      // A null here ends the block at once. The order of these lookups decides which id the error
      // names: if both et_name and tv_title are absent, only et_name is reported, because tv_title
      // is checked later.
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.et_amount;
      // findChildViewById returns a generic type, so assigning it to an EditText local adds a
      // cast; a view with this id that is not an EditText fails with ClassCastException rather
      // than taking the null path.
      EditText etAmount = ViewBindings.findChildViewById(rootView, id);
      if (etAmount == null) {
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

      id = R.id.fl_intro;
      FrameLayout flIntro = ViewBindings.findChildViewById(rootView, id);
      if (flIntro == null) {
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

      id = R.id.ll_amount;
      LinearLayout llAmount = ViewBindings.findChildViewById(rootView, id);
      if (llAmount == null) {
        break missingId;
      }

      id = R.id.ll_doc_type;
      LinearLayout llDocType = ViewBindings.findChildViewById(rootView, id);
      if (llDocType == null) {
        break missingId;
      }

      id = R.id.top_bar;
      // A second ConstraintLayout nested under the root; the same typed-assignment rule applies,
      // so the view found for top_bar must really be a ConstraintLayout.
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_cover_label;
      TextView tvCoverLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvCoverLabel == null) {
        break missingId;
      }

      id = R.id.tv_doc_type;
      TextView tvDocType = ViewBindings.findChildViewById(rootView, id);
      if (tvDocType == null) {
        break missingId;
      }

      id = R.id.tv_gender;
      TextView tvGender = ViewBindings.findChildViewById(rootView, id);
      if (tvGender == null) {
        break missingId;
      }

      id = R.id.tv_intro_counter;
      TextView tvIntroCounter = ViewBindings.findChildViewById(rootView, id);
      if (tvIntroCounter == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups returned non-null; the cast of rootView happens
      // here, after the child checks, so a wrong root type is reported only once every child id is
      // present.
      return new ActivityContributionAddBinding((ConstraintLayout) rootView, btnSave, etAmount,
          etIntro, etName, etRegion, flCover, flIntro, ivAdd, ivBack, ivCover, llAmount, llDocType,
          topBar, tvCoverLabel, tvDocType, tvGender, tvIntroCounter, tvTitle);
    }
    // getResourceName gives the full name, such as "com.obdavia.jiapu:id/btn_save". Only the
    // first missing view is reported, because the checks after it never run.
    String missingId = rootView.getResources().getResourceName(id);
    // Ending in an unchecked exception means bind never returns null, which keeps its @NonNull
    // return true on every path that returns.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
