/*
 * Binds the activity_family_profile layout, whose root is a LinearLayout, to ten typed child
 * views, including a ProgressBar and three TextViews named as buttons. Callers inflate through
 * either inflate overload, both of which finish in bind, or pass an existing tree to bind
 * directly. bind checks the children in the declared order and only then builds the binding, so
 * the fields are set once and are never null. A missing child ends the call with a
 * NullPointerException instead.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityFamilyProfileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * btnCreate, btnDone and btnSkip are all typed as TextViews, so code using them through these
   * fields gets only TextView members.
   */
  @NonNull
  public final TextView btnCreate;

  @NonNull
  public final TextView btnDone;

  @NonNull
  public final TextView btnSkip;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llBottom;

  @NonNull
  public final LinearLayout llContent;

  @NonNull
  public final ProgressBar pbProgress;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final TextView tvProgressHint;

  @NonNull
  public final TextView tvTitle;

  private ActivityFamilyProfileBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnCreate, @NonNull TextView btnDone, @NonNull TextView btnSkip,
      @NonNull ImageView ivBack, @NonNull LinearLayout llBottom, @NonNull LinearLayout llContent,
      @NonNull ProgressBar pbProgress, @NonNull TextView tvProgress,
      @NonNull TextView tvProgressHint, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCreate = btnCreate;
    this.btnDone = btnDone;
    this.btnSkip = btnSkip;
    this.ivBack = ivBack;
    this.llBottom = llBottom;
    this.llContent = llContent;
    this.pbProgress = pbProgress;
    this.tvProgress = tvProgress;
    this.tvProgressHint = tvProgressHint;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFamilyProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form returns a detached root with no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFamilyProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping attachment false lets the inflater build the root's layout
    // params for that parent yet return the root, not the parent. The manual addView then requires
    // parent to be non-null.
    View root = inflater.inflate(R.layout.activity_family_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFamilyProfileBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.btn_create;
      TextView btnCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) {
        break missingId;
      }

      id = R.id.btn_done;
      TextView btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.btn_skip;
      TextView btnSkip = ViewBindings.findChildViewById(rootView, id);
      if (btnSkip == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_bottom;
      LinearLayout llBottom = ViewBindings.findChildViewById(rootView, id);
      if (llBottom == null) {
        break missingId;
      }

      id = R.id.ll_content;
      LinearLayout llContent = ViewBindings.findChildViewById(rootView, id);
      if (llContent == null) {
        break missingId;
      }

      id = R.id.pb_progress;
      // Like the others, this is found anywhere beneath rootView. A view with this ID that is not
      // a ProgressBar fails with ClassCastException at this assignment rather than being reported
      // as missing.
      ProgressBar pbProgress = ViewBindings.findChildViewById(rootView, id);
      if (pbProgress == null) {
        break missingId;
      }

      id = R.id.tv_progress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      id = R.id.tv_progress_hint;
      TextView tvProgressHint = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressHint == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a LinearLayout.
      return new ActivityFamilyProfileBinding((LinearLayout) rootView, btnCreate, btnDone, btnSkip,
          ivBack, llBottom, llContent, pbProgress, tvProgress, tvProgressHint, tvTitle);
    }
    // With btn_done and tv_title both missing, the checks stop at btn_done and only its name
    // appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
