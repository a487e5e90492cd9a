/*
 * Gives typed access to seven views of the activity_master_profile layout: a top bar with back and
 * title views, a progress label, a create button, and a NestedScrollView holding a LinearLayout
 * content area. inflate builds the layout and hands its root to bind. bind finds the views by id
 * in declaration order and throws on the first one absent, then the private constructor stores
 * them in final fields.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityMasterProfileBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnCreate;

  /**
   * Declared as a TextView despite its prefix, so callers can set text on it; an ImageView with
   * this id would make bind throw ClassCastException.
   */
  @NonNull
  public final TextView ivBack;

  /**
   * The LinearLayout inside svContent; views added to it later are not reflected in any field of
   * this class.
   */
  @NonNull
  public final LinearLayout llContent;

  @NonNull
  public final NestedScrollView svContent;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final TextView tvTitle;

  private ActivityMasterProfileBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnCreate, @NonNull TextView ivBack, @NonNull LinearLayout llContent,
      @NonNull NestedScrollView svContent, @NonNull ConstraintLayout topBar,
      @NonNull TextView tvProgress, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCreate = btnCreate;
    this.ivBack = ivBack;
    this.llContent = llContent;
    this.svContent = svContent;
    this.topBar = topBar;
    this.tvProgress = tvProgress;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMasterProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMasterProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params during inflation. When attachToParent is
    // true the root is added manually, which requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_master_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Searches in the order btn_create, iv_back, ll_content, sv_content, top_bar, tv_progress,
   * tv_title; the first one that is missing is the only one named in the exception. rootView must
   * be a ConstraintLayout for the final cast to succeed.
   */
  @NonNull
  public static ActivityMasterProfileBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported after the block.
    int id;
    missingId: {
      id = R.id.btn_create;
      TextView btnCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) {
        break missingId;
      }

      id = R.id.iv_back;
      TextView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_content;
      LinearLayout llContent = ViewBindings.findChildViewById(rootView, id);
      if (llContent == null) {
        break missingId;
      }

      id = R.id.sv_content;
      NestedScrollView svContent = ViewBindings.findChildViewById(rootView, id);
      if (svContent == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_progress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only after all seven lookups returned non-null views.
      return new ActivityMasterProfileBinding((ConstraintLayout) rootView, btnCreate, ivBack,
          llContent, svContent, topBar, tvProgress, tvTitle);
    }
    // id still holds the identifier of the lookup that broke out of the block, and its resource
    // name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
