/*
 * Binds the photo-add layout to typed view references. inflate expands
 * R.layout.activity_photo_add, optionally adds it to a parent, and passes the root to bind. bind
 * resolves each required child by id in a fixed order and calls the private constructor only when
 * all are present. Any missing id ends in a NullPointerException naming it, so every public field
 * of a returned binding is non-null.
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

/**
 * Carries no behaviour beyond holding the views; it sets no text, visibility or listeners on them.
 */
public final class ActivityPhotoAddBinding implements ViewBinding {
  /**
   * Kept private behind getRoot; typed ConstraintLayout to match the cast made in bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field is final, set once by the constructor, and non-null because bind checks
   * every lookup before constructing.
   */
  @NonNull
  public final TextView btnClearPhoto;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final EditText etDesc;

  @NonNull
  public final EditText etName;

  @NonNull
  public final FrameLayout flCover;

  @NonNull
  public final ImageView ivAdd;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final LinearLayout llNameWrap;

  @NonNull
  public final LinearLayout llSurnameWrap;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvCounter;

  @NonNull
  public final TextView tvSurnameFixed;

  @NonNull
  public final TextView tvTitle;

  /**
   * Only bind calls this, and only after every lookup has returned a view; arguments are stored
   * unchecked.
   */
  private ActivityPhotoAddBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnClearPhoto, @NonNull TextView btnSave, @NonNull EditText etDesc,
      @NonNull EditText etName, @NonNull FrameLayout flCover, @NonNull ImageView ivAdd,
      @NonNull ImageView ivBack, @NonNull ImageView ivCover, @NonNull LinearLayout llNameWrap,
      @NonNull LinearLayout llSurnameWrap, @NonNull ConstraintLayout topBar,
      @NonNull TextView tvCounter, @NonNull TextView tvSurnameFixed, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnClearPhoto = btnClearPhoto;
    this.btnSave = btnSave;
    this.etDesc = etDesc;
    this.etName = etName;
    this.flCover = flCover;
    this.ivAdd = ivAdd;
    this.ivBack = ivBack;
    this.ivCover = ivCover;
    this.llNameWrap = llNameWrap;
    this.llSurnameWrap = llSurnameWrap;
    this.topBar = topBar;
    this.tvCounter = tvCounter;
    this.tvSurnameFixed = tvSurnameFixed;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Parentless form of the three-argument inflate: no container supplies layout params and the
   * view is left detached.
   */
  @NonNull
  public static ActivityPhotoAddBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater, so the inflated root is always added by the
    // addView below, if at all.
    View root = inflater.inflate(R.layout.activity_photo_add, parent, false);
    // Requires a non-null parent when true; a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoAddBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view so its id can be reported.
    int id;
    missingId: {
      // Each step sets id before its lookup, so the label exit reports exactly the step that
      // failed; with btn_save and et_desc both missing, only btn_save appears in the message.
      id = R.id.btn_clear_photo;
      TextView btnClearPhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnClearPhoto == null) {
        break missingId;
      }

      id = R.id.btn_save;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.et_desc;
      // The result is assigned as an EditText, so a differently typed view with this id throws
      // ClassCastException here rather than being reported as missing.
      EditText etDesc = ViewBindings.findChildViewById(rootView, id);
      if (etDesc == null) {
        break missingId;
      }

      id = R.id.et_name;
      EditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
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

      id = R.id.ll_name_wrap;
      LinearLayout llNameWrap = ViewBindings.findChildViewById(rootView, id);
      if (llNameWrap == null) {
        break missingId;
      }

      id = R.id.ll_surname_wrap;
      LinearLayout llSurnameWrap = ViewBindings.findChildViewById(rootView, id);
      if (llSurnameWrap == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_counter;
      TextView tvCounter = ViewBindings.findChildViewById(rootView, id);
      if (tvCounter == null) {
        break missingId;
      }

      id = R.id.tv_surname_fixed;
      TextView tvSurnameFixed = ViewBindings.findChildViewById(rootView, id);
      if (tvSurnameFixed == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all lookups found a view; the root cast can still throw
      // ClassCastException if the layout root is not a ConstraintLayout.
      return new ActivityPhotoAddBinding((ConstraintLayout) rootView, btnClearPhoto, btnSave,
          etDesc, etName, flCover, ivAdd, ivBack, ivCover, llNameWrap, llSurnameWrap, topBar,
          tvCounter, tvSurnameFixed, tvTitle);
    }
    // Turns the numeric id into its package:type/entry resource name, such as package:id/tv_title,
    // so the error is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
