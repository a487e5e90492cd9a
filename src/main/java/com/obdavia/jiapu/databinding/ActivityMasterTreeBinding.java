/*
 * Binds the activity_master_tree layout: a top bar with back, search and title views, a
 * FamilyTreeView, and a bottom row of left, center and right text buttons. inflate creates the
 * layout and passes its root to bind. bind looks the nine views up by id in declaration order and
 * either constructs the binding or throws for the first one missing. The private constructor
 * stores them in final fields, so the binding keeps the same view references for its lifetime.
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

public final class ActivityMasterTreeBinding implements ViewBinding {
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
   * Typed as the app's FamilyTreeView, so the tree_view element in the layout must be that class
   * or a subclass for bind to succeed.
   */
  @NonNull
  public final FamilyTreeView treeView;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so bind is the only path to an instance and every argument has been checked non-null
   * first.
   */
  private ActivityMasterTreeBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnCenter,
      @NonNull TextView btnLeft, @NonNull TextView btnRight, @NonNull ImageView ivBack,
      @NonNull ImageView ivSearch, @NonNull LinearLayout llBottomActions,
      @NonNull ConstraintLayout topBar, @NonNull FamilyTreeView treeView,
      @NonNull TextView tvTitle) {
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

  @NonNull
  public static ActivityMasterTreeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMasterTreeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, is used only to build layout params; attachment is done below, and it
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_master_tree, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Searches btn_center, btn_left, btn_right, iv_back, iv_search, ll_bottom_actions, top_bar,
   * tree_view and tv_title in that order. If, for example, only tree_view is missing, the first
   * seven are found, id holds R.id.tree_view at the break, and the message names it. The root must
   * be a ConstraintLayout for the final cast.
   */
  @NonNull
  public static ActivityMasterTreeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported after the block.
    int id;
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

      id = R.id.tree_view;
      // The assignment checks the class, so a view with this id that is not a FamilyTreeView
      // throws ClassCastException rather than the missing-view error.
      FamilyTreeView treeView = ViewBindings.findChildViewById(rootView, id);
      if (treeView == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all nine lookups returned views.
      return new ActivityMasterTreeBinding((ConstraintLayout) rootView, btnCenter, btnLeft, btnRight,
          ivBack, ivSearch, llBottomActions, topBar, treeView, tvTitle);
    }
    // id still holds the failed lookup's identifier, and its resource name becomes part of the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
