/*
 * Binds the activity_family_list layout to four typed child views under a ConstraintLayout root.
 * inflate builds the tree and delegates to bind, which resolves the children in a fixed order and
 * throws on the first one that is absent. A returned binding therefore always holds non-null
 * references, and they stay fixed for its lifetime.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityFamilyListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as a TextView rather than a Button, so only TextView members are available through this
   * field.
   */
  @NonNull
  public final TextView btnCreateFamily;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llFamilyList;

  @NonNull
  public final ConstraintLayout topBar;

  private ActivityFamilyListBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnCreateFamily, @NonNull ImageView ivBack,
      @NonNull LinearLayout llFamilyList, @NonNull ConstraintLayout topBar) {
    this.rootView = rootView;
    this.btnCreateFamily = btnCreateFamily;
    this.ivBack = ivBack;
    this.llFamilyList = llFamilyList;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFamilyListBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attachment, so the root is returned detached and without container
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFamilyListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching inside the inflater makes it return the layout root. The explicit addView
    // below does the attaching and throws NullPointerException if attachToParent is true but
    // parent is null.
    View root = inflater.inflate(R.layout.activity_family_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFamilyListBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.btn_create_family;
      TextView btnCreateFamily = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateFamily == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_family_list;
      LinearLayout llFamilyList = ViewBindings.findChildViewById(rootView, id);
      if (llFamilyList == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      return new ActivityFamilyListBinding((ConstraintLayout) rootView, btnCreateFamily, ivBack,
          llFamilyList, topBar);
    }
    // For example, a layout lacking btn_create_family fails on the first check, and the message
    // names btn_create_family even if other IDs are also missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
