/*
 * Gives typed access to the post-draft layout. inflate builds the view tree and passes its root to
 * bind, which looks up four required children by id and wraps them, together with the root, in an
 * immutable instance. Only bind calls the private constructor, so every field is non-null once an
 * instance exists. A child that cannot be found raises a NullPointerException instead.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityPostDraftBinding implements ViewBinding {
  /**
   * Held privately and returned by getRoot. bind casts the view it receives to ConstraintLayout,
   * so a root of another type fails with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llEmpty;

  @NonNull
  public final LinearLayout llList;

  @NonNull
  public final ConstraintLayout topBar;

  private ActivityPostDraftBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivBack,
      @NonNull LinearLayout llEmpty, @NonNull LinearLayout llList,
      @NonNull ConstraintLayout topBar) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.llEmpty = llEmpty;
    this.llList = llList;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPostDraftBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPostDraftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When a parent is given, it only supplies layout parameters here. The view is added
    // explicitly below, and only on request, so parent must be non-null whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_post_draft, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPostDraftBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id before the lookup, so a break leaves id naming the first absent
    // child, and the children after it are never searched.
    missingId: {
      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_empty;
      LinearLayout llEmpty = ViewBindings.findChildViewById(rootView, id);
      if (llEmpty == null) {
        break missingId;
      }

      id = R.id.ll_list;
      LinearLayout llList = ViewBindings.findChildViewById(rootView, id);
      if (llList == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      return new ActivityPostDraftBinding((ConstraintLayout) rootView, ivBack, llEmpty, llList,
          topBar);
    }
    // Turns the numeric id into its resource name, such as one ending in id/ll_list when only that
    // child is missing, so the message shows which view could not be found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
