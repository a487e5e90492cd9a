/*
 * Binds the collect layout, R.layout.activity_collect: a top bar, a row of four tab labels, a
 * divider and a FrameLayout container. inflate produces and optionally attaches the root. bind
 * then resolves the nine required children by ID in order and builds the binding, or throws naming
 * the first missing one.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityCollectBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Plain View type, so whatever widget carries the divider ID is accepted.
   */
  @NonNull
  public final View divider;

  /**
   * Only the FrameLayout itself is bound here; nothing in this class places content in it.
   */
  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llTabs;

  @NonNull
  public final TextView tabFamily;

  @NonNull
  public final TextView tabMaster;

  @NonNull
  public final TextView tabPost;

  @NonNull
  public final TextView tabSurname;

  @NonNull
  public final ConstraintLayout topBar;

  /**
   * Private; bind is the single caller and passes only non-null views.
   */
  private ActivityCollectBinding(@NonNull ConstraintLayout rootView, @NonNull View divider,
      @NonNull FrameLayout fragmentContainer, @NonNull ImageView ivBack,
      @NonNull LinearLayout llTabs, @NonNull TextView tabFamily, @NonNull TextView tabMaster,
      @NonNull TextView tabPost, @NonNull TextView tabSurname, @NonNull ConstraintLayout topBar) {
    this.rootView = rootView;
    this.divider = divider;
    this.fragmentContainer = fragmentContainer;
    this.ivBack = ivBack;
    this.llTabs = llTabs;
    this.tabFamily = tabFamily;
    this.tabMaster = tabMaster;
    this.tabPost = tabPost;
    this.tabSurname = tabSurname;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCollectBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a container, so the root is not attached and receives no parent layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCollectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only; attaching, if requested, is done by addView
    // below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_collect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCollectBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_tabs;
      LinearLayout llTabs = ViewBindings.findChildViewById(rootView, id);
      if (llTabs == null) {
        break missingId;
      }

      // Each of the four tab lookups requires a TextView; a view of another class under one of
      // these IDs throws ClassCastException at the assignment.
      id = R.id.tab_family;
      TextView tabFamily = ViewBindings.findChildViewById(rootView, id);
      if (tabFamily == null) {
        break missingId;
      }

      id = R.id.tab_master;
      TextView tabMaster = ViewBindings.findChildViewById(rootView, id);
      if (tabMaster == null) {
        break missingId;
      }

      id = R.id.tab_post;
      TextView tabPost = ViewBindings.findChildViewById(rootView, id);
      if (tabPost == null) {
        break missingId;
      }

      id = R.id.tab_surname;
      TextView tabSurname = ViewBindings.findChildViewById(rootView, id);
      if (tabSurname == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // The root must itself be a ConstraintLayout, separate from the top_bar child found above,
      // or this cast fails.
      return new ActivityCollectBinding((ConstraintLayout) rootView, divider, fragmentContainer,
          ivBack, llTabs, tabFamily, tabMaster, tabPost, tabSurname, topBar);
    }
    // id still holds the ID whose lookup returned null. For example, with divider and
    // fragment_container present but iv_back absent, the message names iv_back.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
