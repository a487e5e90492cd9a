/*
 * Gives typed access to the views of the family tree screen, including the tree widget from the
 * app's widget package. The inflate overloads create the layout and pass its root to bind. bind
 * resolves nine child views by id, one after another, and stops with an exception naming the first
 * id it cannot find. Only after every lookup succeeds does it create an immutable instance whose
 * getRoot returns the ConstraintLayout root.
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
import com.obdavia.jiapu.widget.FamilyTreeView;

public final class ActivityFamilyTreeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnCenter;

  @NonNull
  public final TextView btnLeft;

  @NonNull
  public final TextView btnRight;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivSearch;

  @NonNull
  public final LinearLayout llBottomActions;

  @NonNull
  public final ConstraintLayout topBar;

  /**
   * Holds the FamilyTreeView found under tree_view. bind casts the lookup result to this type, so
   * the layout must declare that class at this id.
   */
  @NonNull
  public final FamilyTreeView treeView;

  @NonNull
  public final TextView tvTitle;

  private ActivityFamilyTreeBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnCenter, @NonNull TextView btnLeft, @NonNull TextView btnRight,
      @NonNull ImageView ivBack, @NonNull ImageView ivSearch,
      @NonNull LinearLayout llBottomActions, @NonNull ConstraintLayout topBar,
      @NonNull FamilyTreeView treeView, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCenter = btnCenter;
    this.btnLeft = btnLeft;
    this.btnRight = btnRight;
    this.ivBack = ivBack;
    this.ivSearch = ivSearch;
    this.llBottomActions = llBottomActions;
    this.topBar = topBar;
    this.treeView = treeView;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience overload that inflates with no parent and no attachment.
   */
  @NonNull
  public static ActivityFamilyTreeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFamilyTreeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that the returned view is the layout root; when
    // attachToParent is true, the root is then added to parent by hand, which requires parent to
    // be non-null.
    View root = inflater.inflate(R.layout.activity_family_tree, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFamilyTreeBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be named in the exception.
    int id;
    // For example, if btn_center, btn_left and btn_right are found but iv_back is not, id holds
    // R.id.iv_back at the break, and the message built after the block names iv_back.
    missingId: {
      id = R.id.btn_center;
      TextView btnCenter = ViewBindings.findChildViewById(rootView, id);
      if (btnCenter == null) {
        break missingId;
      }

      id = R.id.btn_left;
      TextView btnLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnLeft == null) {
        break missingId;
      }

      id = R.id.btn_right;
      TextView btnRight = ViewBindings.findChildViewById(rootView, id);
      if (btnRight == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_search;
      ImageView ivSearch = ViewBindings.findChildViewById(rootView, id);
      if (ivSearch == null) {
        break missingId;
      }

      id = R.id.ll_bottom_actions;
      LinearLayout llBottomActions = ViewBindings.findChildViewById(rootView, id);
      if (llBottomActions == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // findChildViewById returns whatever view carries this id. Assigning it to FamilyTreeView
      // throws ClassCastException if the layout puts a different view class there.
      id = R.id.tree_view;
      FamilyTreeView treeView = ViewBindings.findChildViewById(rootView, id);
      if (treeView == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout here, so bind accepts only roots of that type.
      return new ActivityFamilyTreeBinding((ConstraintLayout) rootView, btnCenter, btnLeft,
          btnRight, ivBack, ivSearch, llBottomActions, topBar, treeView, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
