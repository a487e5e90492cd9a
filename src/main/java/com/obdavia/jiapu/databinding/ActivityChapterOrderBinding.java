/*
 * Binds the activity_chapter_order layout: inflate builds the view tree and passes its root to
 * bind, which looks up the six required children and returns an object holding them along with the
 * ConstraintLayout root. An instance exists only when every child was found; otherwise bind throws
 * a NullPointerException naming the first missing ID.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityChapterOrderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llList;

  @NonNull
  public final NestedScrollView nsv;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvTip;

  /**
   * Private; bind is its only caller and passes views it has already checked for null.
   */
  private ActivityChapterOrderBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnSave, @NonNull ImageView ivBack, @NonNull LinearLayout llList,
      @NonNull NestedScrollView nsv, @NonNull ConstraintLayout topBar, @NonNull TextView tvTip) {
    this.rootView = rootView;
    this.btnSave = btnSave;
    this.ivBack = ivBack;
    this.llList = llList;
    this.nsv = nsv;
    this.topBar = topBar;
    this.tvTip = tvTip;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the layout root gets no LayoutParams from a container and the caller
   * must attach the returned root.
   */
  @NonNull
  public static ActivityChapterOrderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChapterOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so inflate returns the layout root itself; addView then attaches it when
    // asked, which requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_chapter_order, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChapterOrderBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing breaks out to report its ID.
    int id;
    missingId: {
      // Order matters only for the error: the first absent ID in this sequence is the one
      // reported, so btn_save would be named ahead of tv_tip.
      id = R.id.btn_save;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_list;
      LinearLayout llList = ViewBindings.findChildViewById(rootView, id);
      if (llList == null) {
        break missingId;
      }

      id = R.id.nsv;
      NestedScrollView nsv = ViewBindings.findChildViewById(rootView, id);
      if (nsv == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_tip;
      TextView tvTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTip == null) {
        break missingId;
      }

      // The cast assumes rootView is the ConstraintLayout root of this layout; any other root type
      // throws ClassCastException here.
      return new ActivityChapterOrderBinding((ConstraintLayout) rootView, btnSave, ivBack, llList,
          nsv, topBar, tvTip);
    }
    // getResourceName maps the failed int ID back to its package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
