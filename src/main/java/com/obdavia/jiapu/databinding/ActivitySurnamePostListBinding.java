/*
 * Binds the surname post list layout to typed references: a RecyclerView, the llEmpty
 * LinearLayout, a title and two TextView controls. inflate builds the tree and passes it to bind.
 * bind resolves the five ids in order and either returns the binding or throws with the resource
 * name of the first id it could not find.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivitySurnamePostListBinding implements ViewBinding {
  /**
   * The LinearLayout at the top of the tree; getRoot() returns it, and bind casts to this type.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * ivAdd and ivBack are both TextViews, not images.
   */
  @NonNull
  public final TextView ivAdd;

  @NonNull
  public final TextView ivBack;

  @NonNull
  public final LinearLayout llEmpty;

  @NonNull
  public final RecyclerView rvPosts;

  @NonNull
  public final TextView tvTitle;

  private ActivitySurnamePostListBinding(@NonNull LinearLayout rootView, @NonNull TextView ivAdd,
      @NonNull TextView ivBack, @NonNull LinearLayout llEmpty, @NonNull RecyclerView rvPosts,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.ivAdd = ivAdd;
    this.ivBack = ivBack;
    this.llEmpty = llEmpty;
    this.rvPosts = rvPosts;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySurnamePostListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySurnamePostListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the new root, not the parent, comes back for bind; parent must
    // be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_surname_post_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySurnamePostListBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Lookups run in field order; the first one returning null breaks out with id set to that
    // view's id.
    missingId: {
      id = R.id.iv_add;
      TextView ivAdd = ViewBindings.findChildViewById(rootView, id);
      if (ivAdd == null) {
        break missingId;
      }

      id = R.id.iv_back;
      TextView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_empty;
      LinearLayout llEmpty = ViewBindings.findChildViewById(rootView, id);
      if (llEmpty == null) {
        break missingId;
      }

      id = R.id.rv_posts;
      RecyclerView rvPosts = ViewBindings.findChildViewById(rootView, id);
      if (rvPosts == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // A top view that is not a LinearLayout makes this cast throw ClassCastException.
      return new ActivitySurnamePostListBinding((LinearLayout) rootView, ivAdd, ivBack, llEmpty,
          rvPosts, tvTitle);
    }
    // For example, if rv_posts is missing, id holds R.id.rv_posts at the break and the message
    // ends in id/rv_posts.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
