/*
 * Binds the ancestor home layout, with a ConstraintLayout root, to seven typed fields: a
 * FrameLayout container, two tab TextViews inside a tab row, a top bar, a back image and a title.
 * Both inflate overloads inflate the layout resource and end in bind. bind looks up each id in
 * turn and constructs the binding only when all seven are present, otherwise it throws with the
 * first missing id's name.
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

public final class ActivityAncestorHomeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llTabs;

  @NonNull
  public final TextView tabMemorial;

  @NonNull
  public final TextView tabSeek;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvTitle;

  /**
   * Called only from bind, so each reference is a found, non-null view under the given root.
   */
  private ActivityAncestorHomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout fragmentContainer, @NonNull ImageView ivBack,
      @NonNull LinearLayout llTabs, @NonNull TextView tabMemorial, @NonNull TextView tabSeek,
      @NonNull ConstraintLayout topBar, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.ivBack = ivBack;
    this.llTabs = llTabs;
    this.tabMemorial = tabMemorial;
    this.tabSeek = tabSeek;
    this.topBar = topBar;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent, so the root is detached and has no layout params from a container until a
   * caller adds it somewhere.
   */
  @NonNull
  public static ActivityAncestorHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is never asked to attach; parent only shapes the root's layout params. If
   * attachToParent is true, parent must be non-null for addView, and bind runs after that add, so
   * a failed lookup leaves the root attached.
   */
  @NonNull
  public static ActivityAncestorHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_ancestor_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in the order fragment_container, iv_back, ll_tabs, tab_memorial, tab_seek,
   * top_bar, tv_title. For example, if tab_seek is absent, the break leaves id equal to
   * R.id.tab_seek, and the exception message names that entry.
   */
  @NonNull
  public static ActivityAncestorHomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.iv_back;
      // iv_back is typed as an ImageView here, as in the detail screen; a view of another type
      // with this id raises a ClassCastException on assignment.
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_tabs;
      LinearLayout llTabs = ViewBindings.findChildViewById(rootView, id);
      if (llTabs == null) {
        break missingId;
      }

      id = R.id.tab_memorial;
      TextView tabMemorial = ViewBindings.findChildViewById(rootView, id);
      if (tabMemorial == null) {
        break missingId;
      }

      id = R.id.tab_seek;
      TextView tabSeek = ViewBindings.findChildViewById(rootView, id);
      if (tabSeek == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only after all seven lookups pass, so a root of
      // another type fails here.
      return new ActivityAncestorHomeBinding((ConstraintLayout) rootView, fragmentContainer, ivBack,
          llTabs, tabMemorial, tabSeek, topBar, tvTitle);
    }
    // Converts the id to its package:type/entry name for the message; if the id has no name,
    // getResourceName throws before the NullPointerException is built.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
