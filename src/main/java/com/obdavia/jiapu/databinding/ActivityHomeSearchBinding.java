/*
 * Holds typed references to the ConstraintLayout root and 12 child views of the
 * activity_home_search layout, among them an EditText, a NestedScrollView and several LinearLayout
 * containers. The inflate methods build the tree and hand its root to bind. bind resolves every
 * child by ID before calling the private constructor; if any child is absent, bind throws instead
 * of returning, so each public field is non-null on a returned binding.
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

public final class ActivityHomeSearchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed TextView rather than Button, so any TextView or subclass under btn_search satisfies
   * bind.
   */
  @NonNull
  public final TextView btnSearch;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llEmpty;

  @NonNull
  public final LinearLayout llFamilyList;

  @NonNull
  public final LinearLayout llFamilySection;

  @NonNull
  public final LinearLayout llMasterList;

  @NonNull
  public final LinearLayout llMasterSection;

  @NonNull
  public final LinearLayout llSearchBox;

  @NonNull
  public final LinearLayout llTip;

  /**
   * Typed as the AndroidX NestedScrollView, so the view under nsv_result must be that class or a
   * subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final NestedScrollView nsvResult;

  @NonNull
  public final ConstraintLayout topBar;

  private ActivityHomeSearchBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnSearch,
      @NonNull EditText etSearch, @NonNull ImageView ivBack, @NonNull LinearLayout llEmpty,
      @NonNull LinearLayout llFamilyList, @NonNull LinearLayout llFamilySection,
      @NonNull LinearLayout llMasterList, @NonNull LinearLayout llMasterSection,
      @NonNull LinearLayout llSearchBox, @NonNull LinearLayout llTip,
      @NonNull NestedScrollView nsvResult, @NonNull ConstraintLayout topBar) {
    this.rootView = rootView;
    this.btnSearch = btnSearch;
    this.etSearch = etSearch;
    this.ivBack = ivBack;
    this.llEmpty = llEmpty;
    this.llFamilyList = llFamilyList;
    this.llFamilySection = llFamilySection;
    this.llMasterList = llMasterList;
    this.llMasterSection = llMasterSection;
    this.llSearchBox = llSearchBox;
    this.llTip = llTip;
    this.nsvResult = nsvResult;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the parent supply layout params while the return
    // value stays the inflated root, which bind needs. addView then attaches the root only when
    // asked, and it requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_home_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeSearchBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its ID in id before searching, so when a lookup returns null the break
    // leaves id pointing at exactly that view, and the lookups after it are skipped. With two
    // missing views, say ll_tip and top_bar, only ll_tip is reported.
    missingId: {
      id = R.id.btn_search;
      TextView btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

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

      id = R.id.ll_empty;
      LinearLayout llEmpty = ViewBindings.findChildViewById(rootView, id);
      if (llEmpty == null) {
        break missingId;
      }

      id = R.id.ll_family_list;
      LinearLayout llFamilyList = ViewBindings.findChildViewById(rootView, id);
      if (llFamilyList == null) {
        break missingId;
      }

      id = R.id.ll_family_section;
      LinearLayout llFamilySection = ViewBindings.findChildViewById(rootView, id);
      if (llFamilySection == null) {
        break missingId;
      }

      id = R.id.ll_master_list;
      LinearLayout llMasterList = ViewBindings.findChildViewById(rootView, id);
      if (llMasterList == null) {
        break missingId;
      }

      id = R.id.ll_master_section;
      LinearLayout llMasterSection = ViewBindings.findChildViewById(rootView, id);
      if (llMasterSection == null) {
        break missingId;
      }

      id = R.id.ll_search_box;
      LinearLayout llSearchBox = ViewBindings.findChildViewById(rootView, id);
      if (llSearchBox == null) {
        break missingId;
      }

      id = R.id.ll_tip;
      LinearLayout llTip = ViewBindings.findChildViewById(rootView, id);
      if (llTip == null) {
        break missingId;
      }

      id = R.id.nsv_result;
      NestedScrollView nsvResult = ViewBindings.findChildViewById(rootView, id);
      if (nsvResult == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // Reached only after all 12 lookups found views; the root must be a ConstraintLayout, or
      // this cast throws.
      return new ActivityHomeSearchBinding((ConstraintLayout) rootView, btnSearch, etSearch, ivBack,
          llEmpty, llFamilyList, llFamilySection, llMasterList, llMasterSection, llSearchBox, llTip,
          nsvResult, topBar);
    }
    // For example, an absent scroll view yields "Missing required view with ID:
    // com.obdavia.jiapu:id/nsv_result".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
