/*
 * Binds the activity_museum layout to typed fields: a back ImageView, a LinearLayout, a
 * ProgressBar, a RecyclerView, a nested ConstraintLayout and two TextViews under a
 * ConstraintLayout root. The inflate overloads both end in bind, which finds all seven children by
 * ID before constructing, so a returned binding has every field set. A missing child raises a
 * NullPointerException naming its resource.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

/**
 * Only bind creates instances; the held views are fixed for the binding's lifetime.
 */
public final class ActivityMuseumBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llSearch;

  @NonNull
  public final ProgressBar pbMore;

  @NonNull
  public final RecyclerView rvList;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvSearchHint;

  @NonNull
  public final TextView tvTip;

  /**
   * Called only by bind, after each argument has been found non-null.
   */
  private ActivityMuseumBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivBack,
      @NonNull LinearLayout llSearch, @NonNull ProgressBar pbMore, @NonNull RecyclerView rvList,
      @NonNull ConstraintLayout topBar, @NonNull TextView tvSearchHint, @NonNull TextView tvTip) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.llSearch = llSearch;
    this.pbMore = pbMore;
    this.rvList = rvList;
    this.topBar = topBar;
    this.tvSearchHint = tvSearchHint;
    this.tvTip = tvTip;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to inflate(inflater, null, false): the root is detached and gets no parent-derived
   * layout params.
   */
  @NonNull
  public static ActivityMuseumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMuseumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced false so root is the layout itself, not the parent; the optional addView
    // below does the attaching.
    View root = inflater.inflate(R.layout.activity_museum, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMuseumBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one breaks out and its ID is reported.
    int id;
    missingId: {
      // With rv_list missing but iv_back present, the first three lookups succeed and the fourth
      // breaks out, leaving id set to rv_list.
      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_search;
      LinearLayout llSearch = ViewBindings.findChildViewById(rootView, id);
      if (llSearch == null) {
        break missingId;
      }

      id = R.id.pb_more;
      ProgressBar pbMore = ViewBindings.findChildViewById(rootView, id);
      if (pbMore == null) {
        break missingId;
      }

      id = R.id.rv_list;
      RecyclerView rvList = ViewBindings.findChildViewById(rootView, id);
      if (rvList == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_search_hint;
      TextView tvSearchHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchHint == null) {
        break missingId;
      }

      id = R.id.tv_tip;
      TextView tvTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTip == null) {
        break missingId;
      }

      // The root cast fails with ClassCastException if the view passed to bind is not a
      // ConstraintLayout.
      return new ActivityMuseumBinding((ConstraintLayout) rootView, ivBack, llSearch, pbMore,
          rvList, topBar, tvSearchHint, tvTip);
    }
    // Uses the ID left by the failed step to build a readable package:type/entry name for the
    // error.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
