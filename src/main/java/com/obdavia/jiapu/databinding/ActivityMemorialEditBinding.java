/*
 * Holds the views of the memorial edit screen layout, with one public final field per view behind
 * the ViewBinding interface. The inflate overloads inflate the layout and hand its root to bind.
 * bind looks up each required view in a fixed order and either builds the instance or throws a
 * NullPointerException naming the first view it could not find. getRoot returns the
 * ConstraintLayout root.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityMemorialEditBinding implements ViewBinding {
  /**
   * Private root, exposed only through getRoot as the ViewBinding contract requires.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field is final and holds a view that bind found, so none is null on a built
   * instance.
   */
  @NonNull
  public final TextView btnSave;

  @NonNull
  public final EditText etIntro;

  @NonNull
  public final EditText etName;

  @NonNull
  public final FrameLayout flCover;

  /**
   * This is the framework android.widget.GridLayout. The view with ID gl_photos must be that class
   * or a subclass, or the cast in bind fails.
   */
  @NonNull
  public final GridLayout glPhotos;

  @NonNull
  public final ImageView ivAdd;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final LinearLayout llBirth;

  @NonNull
  public final LinearLayout llMemorial;

  @NonNull
  public final ConstraintLayout topBar;

  /**
   * Typed as EditText, so the view with ID tv_birth must be an EditText or a subclass. A plain
   * TextView there makes bind throw ClassCastException.
   */
  @NonNull
  public final EditText tvBirth;

  @NonNull
  public final TextView tvCounter;

  @NonNull
  public final TextView tvMemorial;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances come only from bind, after every view has been checked for null.
   */
  private ActivityMemorialEditBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnSave,
      @NonNull EditText etIntro, @NonNull EditText etName, @NonNull FrameLayout flCover,
      @NonNull GridLayout glPhotos, @NonNull ImageView ivAdd, @NonNull ImageView ivBack,
      @NonNull ImageView ivCover, @NonNull LinearLayout llBirth, @NonNull LinearLayout llMemorial,
      @NonNull ConstraintLayout topBar, @NonNull EditText tvBirth, @NonNull TextView tvCounter,
      @NonNull TextView tvMemorial, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnSave = btnSave;
    this.etIntro = etIntro;
    this.etName = etName;
    this.flCover = flCover;
    this.glPhotos = glPhotos;
    this.ivAdd = ivAdd;
    this.ivBack = ivBack;
    this.ivCover = ivCover;
    this.llBirth = llBirth;
    this.llMemorial = llMemorial;
    this.topBar = topBar;
    this.tvBirth = tvBirth;
    this.tvCounter = tvCounter;
    this.tvMemorial = tvMemorial;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMemorialEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is used only to give the root matching layout params. attachToRoot stays false so that
   * inflate returns the layout root itself.
   */
  @NonNull
  public static ActivityMemorialEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_memorial_edit, parent, false);
    // Attaching is done by hand after inflation. parent must be non-null when attachToParent is
    // true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMemorialEditBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be named in the exception.
    int id;
    // Success returns from inside the block. Any failed lookup breaks out to the throw below, with
    // id still holding the ID that failed. For example, if btn_save, et_intro and et_name are
    // found but fl_cover is not, the message names fl_cover, even when later views are missing
    // too.
    missingId: {
      id = R.id.btn_save;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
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

      id = R.id.fl_cover;
      FrameLayout flCover = ViewBindings.findChildViewById(rootView, id);
      if (flCover == null) {
        break missingId;
      }

      id = R.id.gl_photos;
      GridLayout glPhotos = ViewBindings.findChildViewById(rootView, id);
      if (glPhotos == null) {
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

      id = R.id.ll_birth;
      LinearLayout llBirth = ViewBindings.findChildViewById(rootView, id);
      if (llBirth == null) {
        break missingId;
      }

      id = R.id.ll_memorial;
      LinearLayout llMemorial = ViewBindings.findChildViewById(rootView, id);
      if (llMemorial == null) {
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

      id = R.id.tv_counter;
      TextView tvCounter = ViewBindings.findChildViewById(rootView, id);
      if (tvCounter == null) {
        break missingId;
      }

      id = R.id.tv_memorial;
      TextView tvMemorial = ViewBindings.findChildViewById(rootView, id);
      if (tvMemorial == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Assumes the layout's top view is a ConstraintLayout. Any other type throws
      // ClassCastException here.
      return new ActivityMemorialEditBinding((ConstraintLayout) rootView, btnSave, etIntro, etName,
          flCover, glPhotos, ivAdd, ivBack, ivCover, llBirth, llMemorial, topBar, tvBirth,
          tvCounter, tvMemorial, tvTitle);
    }
    // getResourceName turns the failed ID into a readable name of the form package:id/fl_cover for
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
