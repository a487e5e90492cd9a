/*
 * Binds the clan-book layout, R.layout.activity_clan_book, whose thirteen required children
 * include a tab strip inside a horizontal scroller, committee action buttons and a ViewPager2.
 * Callers either inflate through an inflate overload or pass an existing root to bind. Both paths
 * end in bind, which finds each child by ID in a fixed order and constructs the binding only when
 * none is missing. The fields are final and public, so after construction every user of the
 * binding works on the same view objects.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.obdavia.jiapu.R;

public final class ActivityClanBookBinding implements ViewBinding {
  /**
   * Returned unchanged by getRoot; it is the root passed to bind, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnDeleteCommittee;

  @NonNull
  public final TextView btnEditCommittee;

  @NonNull
  public final TextView btnEditPage;

  @NonNull
  public final HorizontalScrollView hsvTabs;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivDownload;

  @NonNull
  public final ImageView ivEdit;

  @NonNull
  public final LinearLayout llCommitteeActions;

  @NonNull
  public final LinearLayout llTabs;

  /**
   * Typed as plain View, so the layout may use any widget with the tab_divider ID.
   */
  @NonNull
  public final View tabDivider;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final ViewPager2 vpBook;

  /**
   * Reached only after bind has found all thirteen children, so each argument is non-null on
   * entry.
   */
  private ActivityClanBookBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnDeleteCommittee, @NonNull TextView btnEditCommittee,
      @NonNull TextView btnEditPage, @NonNull HorizontalScrollView hsvTabs,
      @NonNull ImageView ivBack, @NonNull ImageView ivDownload, @NonNull ImageView ivEdit,
      @NonNull LinearLayout llCommitteeActions, @NonNull LinearLayout llTabs,
      @NonNull View tabDivider, @NonNull ConstraintLayout topBar, @NonNull TextView tvTitle,
      @NonNull ViewPager2 vpBook) {
    this.rootView = rootView;
    this.btnDeleteCommittee = btnDeleteCommittee;
    this.btnEditCommittee = btnEditCommittee;
    this.btnEditPage = btnEditPage;
    this.hsvTabs = hsvTabs;
    this.ivBack = ivBack;
    this.ivDownload = ivDownload;
    this.ivEdit = ivEdit;
    this.llCommitteeActions = llCommitteeActions;
    this.llTabs = llTabs;
    this.tabDivider = tabDivider;
    this.topBar = topBar;
    this.tvTitle = tvTitle;
    this.vpBook = vpBook;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityClanBookBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to calling the three-argument form with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityClanBookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; when attachToParent is set, addView below adds the root
    // to the parent after inflation.
    View root = inflater.inflate(R.layout.activity_clan_book, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityClanBookBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.btn_delete_committee;
      TextView btnDeleteCommittee = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteCommittee == null) {
        break missingId;
      }

      id = R.id.btn_edit_committee;
      TextView btnEditCommittee = ViewBindings.findChildViewById(rootView, id);
      if (btnEditCommittee == null) {
        break missingId;
      }

      id = R.id.btn_edit_page;
      TextView btnEditPage = ViewBindings.findChildViewById(rootView, id);
      if (btnEditPage == null) {
        break missingId;
      }

      // A view found under hsv_tabs must be a HorizontalScrollView; for any other class the typed
      // assignment throws ClassCastException instead of reporting a missing view.
      id = R.id.hsv_tabs;
      HorizontalScrollView hsvTabs = ViewBindings.findChildViewById(rootView, id);
      if (hsvTabs == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_download;
      ImageView ivDownload = ViewBindings.findChildViewById(rootView, id);
      if (ivDownload == null) {
        break missingId;
      }

      id = R.id.iv_edit;
      ImageView ivEdit = ViewBindings.findChildViewById(rootView, id);
      if (ivEdit == null) {
        break missingId;
      }

      id = R.id.ll_committee_actions;
      LinearLayout llCommitteeActions = ViewBindings.findChildViewById(rootView, id);
      if (llCommitteeActions == null) {
        break missingId;
      }

      id = R.id.ll_tabs;
      LinearLayout llTabs = ViewBindings.findChildViewById(rootView, id);
      if (llTabs == null) {
        break missingId;
      }

      id = R.id.tab_divider;
      View tabDivider = ViewBindings.findChildViewById(rootView, id);
      if (tabDivider == null) {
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

      // This ID is spelled vpBook in the resources, unlike the underscore names above, so the
      // layout must declare exactly that name.
      id = R.id.vpBook;
      ViewPager2 vpBook = ViewBindings.findChildViewById(rootView, id);
      if (vpBook == null) {
        break missingId;
      }

      // Building the binding also casts the root, so a layout whose top element is not a
      // ConstraintLayout fails here after all lookups pass.
      return new ActivityClanBookBinding((ConstraintLayout) rootView, btnDeleteCommittee,
          btnEditCommittee, btnEditPage, hsvTabs, ivBack, ivDownload, ivEdit, llCommitteeActions,
          llTabs, tabDivider, topBar, tvTitle, vpBook);
    }
    // Only a break gets here, leaving id at the first ID that was not found. If everything through
    // tab_divider resolves but top_bar is absent, the message names top_bar, and tv_title and
    // vpBook are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
