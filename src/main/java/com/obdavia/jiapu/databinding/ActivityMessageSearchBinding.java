/*
 * Binds the activity_message_search layout to typed, final fields: one EditText, two ImageViews,
 * seven LinearLayouts, a NestedScrollView, a nested ConstraintLayout and a TextView, with a
 * ConstraintLayout as root. Both inflate overloads funnel into bind, and callers holding an
 * already inflated tree can call bind directly. bind resolves all thirteen children by R.id before
 * the private constructor runs, so a built instance never holds a null view. If any ID is absent,
 * construction stops with a NullPointerException that names it. The object keeps no state beyond
 * these references.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

/**
 * The private constructor means bind is the only way to get an instance, and callers then read the
 * public fields directly instead of repeating view lookups.
 */
public final class ActivityMessageSearchBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; bind casts the passed root to ConstraintLayout, so the layout's
   * top element has to be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivClear;

  @NonNull
  public final LinearLayout llEmpty;

  @NonNull
  public final LinearLayout llFriends;

  @NonNull
  public final LinearLayout llGroups;

  @NonNull
  public final LinearLayout llRecords;

  @NonNull
  public final LinearLayout llSectionFriend;

  @NonNull
  public final LinearLayout llSectionGroup;

  @NonNull
  public final LinearLayout llSectionRecord;

  @NonNull
  public final NestedScrollView nsvResults;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvSearchBtn;

  /**
   * Receives views that bind has already checked for null and stores them unchanged, with no
   * checks of its own.
   */
  private ActivityMessageSearchBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText etSearch, @NonNull ImageView ivBack, @NonNull ImageView ivClear,
      @NonNull LinearLayout llEmpty, @NonNull LinearLayout llFriends, @NonNull LinearLayout llGroups,
      @NonNull LinearLayout llRecords, @NonNull LinearLayout llSectionFriend,
      @NonNull LinearLayout llSectionGroup, @NonNull LinearLayout llSectionRecord,
      @NonNull NestedScrollView nsvResults, @NonNull ConstraintLayout topBar,
      @NonNull TextView tvSearchBtn) {
    this.rootView = rootView;
    this.etSearch = etSearch;
    this.ivBack = ivBack;
    this.ivClear = ivClear;
    this.llEmpty = llEmpty;
    this.llFriends = llFriends;
    this.llGroups = llGroups;
    this.llRecords = llRecords;
    this.llSectionFriend = llSectionFriend;
    this.llSectionGroup = llSectionGroup;
    this.llSectionRecord = llSectionRecord;
    this.nsvResults = nsvResults;
    this.topBar = topBar;
    this.tvSearchBtn = tvSearchBtn;
  }

  /**
   * Narrows ViewBinding.getRoot's return type to ConstraintLayout, so callers can use
   * constraint-specific methods without casting.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMessageSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the returned root is detached and has no layout params
    // derived from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMessageSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is always passed here, so the inflater returns the layout's own root rather than the
    // parent, and that root is what bind must search; attaching happens separately below.
    View root = inflater.inflate(R.layout.activity_message_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMessageSearchBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one breaks out and its ID is reported.
    int id;
    missingId: {
      // Children are checked in field order; for example, if both iv_back and top_bar were absent,
      // the exception would name iv_back because it is tried second and top_bar twelfth.
      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_clear;
      ImageView ivClear = ViewBindings.findChildViewById(rootView, id);
      if (ivClear == null) {
        break missingId;
      }

      id = R.id.ll_empty;
      LinearLayout llEmpty = ViewBindings.findChildViewById(rootView, id);
      if (llEmpty == null) {
        break missingId;
      }

      id = R.id.ll_friends;
      LinearLayout llFriends = ViewBindings.findChildViewById(rootView, id);
      if (llFriends == null) {
        break missingId;
      }

      id = R.id.ll_groups;
      LinearLayout llGroups = ViewBindings.findChildViewById(rootView, id);
      if (llGroups == null) {
        break missingId;
      }

      id = R.id.ll_records;
      LinearLayout llRecords = ViewBindings.findChildViewById(rootView, id);
      if (llRecords == null) {
        break missingId;
      }

      id = R.id.ll_section_friend;
      LinearLayout llSectionFriend = ViewBindings.findChildViewById(rootView, id);
      if (llSectionFriend == null) {
        break missingId;
      }

      id = R.id.ll_section_group;
      LinearLayout llSectionGroup = ViewBindings.findChildViewById(rootView, id);
      if (llSectionGroup == null) {
        break missingId;
      }

      id = R.id.ll_section_record;
      LinearLayout llSectionRecord = ViewBindings.findChildViewById(rootView, id);
      if (llSectionRecord == null) {
        break missingId;
      }

      id = R.id.nsv_results;
      NestedScrollView nsvResults = ViewBindings.findChildViewById(rootView, id);
      if (nsvResults == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_search_btn;
      TextView tvSearchBtn = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchBtn == null) {
        break missingId;
      }

      // Reached only after all thirteen lookups return a view; a root that is not a
      // ConstraintLayout throws ClassCastException at this cast.
      return new ActivityMessageSearchBinding((ConstraintLayout) rootView, etSearch, ivBack,
          ivClear, llEmpty, llFriends, llGroups, llRecords, llSectionFriend, llSectionGroup,
          llSectionRecord, nsvResults, topBar, tvSearchBtn);
    }
    // id still holds the ID whose lookup returned null, and getResourceName expands it to the
    // package:type/entry form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
