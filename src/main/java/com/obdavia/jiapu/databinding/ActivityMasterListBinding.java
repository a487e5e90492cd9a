/*
 * Holds direct references to the views of the activity_master_list layout, whose top view is a
 * ConstraintLayout. inflate builds the tree from that layout and passes its root to bind. bind
 * looks up ten child ids, throws naming the first one it cannot find, and otherwise builds the
 * binding through the private constructor, so all its public fields are non-null.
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

public final class ActivityMasterListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnCreate;

  @NonNull
  public final TextView btnSearch;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llEmpty;

  @NonNull
  public final LinearLayout llList;

  @NonNull
  public final LinearLayout llSearch;

  /**
   * Bound independently of llList: bind only checks that each id exists under the root, not how
   * the two views are nested.
   */
  @NonNull
  public final NestedScrollView svList;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvTitle;

  private ActivityMasterListBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnCreate,
      @NonNull TextView btnSearch, @NonNull EditText etSearch, @NonNull ImageView ivBack,
      @NonNull LinearLayout llEmpty, @NonNull LinearLayout llList, @NonNull LinearLayout llSearch,
      @NonNull NestedScrollView svList, @NonNull ConstraintLayout topBar, @NonNull TextView tvTitle) {
    // Only stores views bind already found, so bind stays the one way to obtain an instance.
    this.rootView = rootView;
    this.btnCreate = btnCreate;
    this.btnSearch = btnSearch;
    this.etSearch = etSearch;
    this.ivBack = ivBack;
    this.llEmpty = llEmpty;
    this.llList = llList;
    this.llSearch = llSearch;
    this.svList = svList;
    this.topBar = topBar;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMasterListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMasterListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params for the root, and attaching is done separately so the
    // inflater returns the root rather than the parent.
    View root = inflater.inflate(R.layout.activity_master_list, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMasterListBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id, reported below.
    int id;
    // Checked in field-name order from btn_create to tv_title; if et_search and ll_list are both
    // missing, only et_search is reported.
    missingId: {
      id = R.id.btn_create;
      TextView btnCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) {
        break missingId;
      }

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

      id = R.id.ll_list;
      LinearLayout llList = ViewBindings.findChildViewById(rootView, id);
      if (llList == null) {
        break missingId;
      }

      id = R.id.ll_search;
      LinearLayout llSearch = ViewBindings.findChildViewById(rootView, id);
      if (llSearch == null) {
        break missingId;
      }

      id = R.id.sv_list;
      NestedScrollView svList = ViewBindings.findChildViewById(rootView, id);
      if (svList == null) {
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

      // Reached only when all ten lookups succeeded; the cast fails with a ClassCastException if
      // the root is not a ConstraintLayout.
      return new ActivityMasterListBinding((ConstraintLayout) rootView, btnCreate, btnSearch,
          etSearch, ivBack, llEmpty, llList, llSearch, svList, topBar, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Missing views end in this exception, never a null return, so a returned binding is always
    // complete.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
