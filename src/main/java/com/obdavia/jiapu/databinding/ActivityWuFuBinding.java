/*
 * Binds R.layout.activity_wu_fu and exposes four of its children, a GridLayout, an ImageView, a
 * nested ConstraintLayout and a TextView, as final fields. Both inflate overloads build the tree
 * and pass its root to bind, which looks up each child by ID and throws NullPointerException
 * naming the first one it cannot find, so every field of a returned instance is set.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityWuFuBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Found by R.id.gl_wufu; bind throws ClassCastException if the view under that ID is not a
   * GridLayout.
   */
  @NonNull
  public final GridLayout glWufu;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvCenterName;

  private ActivityWuFuBinding(@NonNull ConstraintLayout rootView, @NonNull GridLayout glWufu,
      @NonNull ImageView ivBack, @NonNull ConstraintLayout topBar,
      @NonNull TextView tvCenterName) {
    this.rootView = rootView;
    this.glWufu = glWufu;
    this.ivBack = ivBack;
    this.topBar = topBar;
    this.tvCenterName = tvCenterName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWuFuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWuFuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned root is the layout's own view; addView attaches
    // it only when asked, and then parent must not be null.
    View root = inflater.inflate(R.layout.activity_wu_fu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWuFuBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup leaves id at the missing view's ID and breaks out to the throw below.
    missingId: {
      id = R.id.gl_wufu;
      GridLayout glWufu = ViewBindings.findChildViewById(rootView, id);
      if (glWufu == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_center_name;
      TextView tvCenterName = ViewBindings.findChildViewById(rootView, id);
      if (tvCenterName == null) {
        break missingId;
      }

      // The layout's root must be a ConstraintLayout or this cast throws ClassCastException.
      return new ActivityWuFuBinding((ConstraintLayout) rootView, glWufu, ivBack, topBar,
          tvCenterName);
    }
    // Resolves the failed ID to its resource name, so a missing tv_center_name is reported by name
    // rather than as a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
