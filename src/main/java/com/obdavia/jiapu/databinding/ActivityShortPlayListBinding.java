/*
 * Binds the short-play list layout. It exposes a LinearLayout root plus a search EditText, a
 * RecyclerView, five TextViews named with an iv prefix, two other TextViews and four LinearLayouts
 * as final fields. Callers inflate through either inflate overload or hand an existing root to
 * bind, and both paths share bind's checks. bind looks up the thirteen ids in a fixed order and
 * constructs the binding only when all of them are present. Otherwise it throws with the resource
 * name of the first missing id.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityShortPlayListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final TextView ivBack;

  @NonNull
  public final TextView ivCollect;

  @NonNull
  public final TextView ivHistory;

  @NonNull
  public final TextView ivMine;

  @NonNull
  public final TextView ivSearch;

  @NonNull
  public final LinearLayout llEmpty;

  @NonNull
  public final LinearLayout llSearchBar;

  @NonNull
  public final LinearLayout llSearchEntry;

  @NonNull
  public final LinearLayout llTabs;

  @NonNull
  public final RecyclerView rvPlays;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvSearchCancel;

  /**
   * Only bind calls this, and only after all thirteen lookups returned non-null views, so the
   * NonNull fields hold in practice.
   */
  private ActivityShortPlayListBinding(@NonNull LinearLayout rootView, @NonNull EditText etSearch,
      @NonNull TextView ivBack, @NonNull TextView ivCollect, @NonNull TextView ivHistory,
      @NonNull TextView ivMine, @NonNull TextView ivSearch, @NonNull LinearLayout llEmpty,
      @NonNull LinearLayout llSearchBar, @NonNull LinearLayout llSearchEntry,
      @NonNull LinearLayout llTabs, @NonNull RecyclerView rvPlays, @NonNull TextView tvEmpty,
      @NonNull TextView tvSearchCancel) {
    this.rootView = rootView;
    this.etSearch = etSearch;
    this.ivBack = ivBack;
    this.ivCollect = ivCollect;
    this.ivHistory = ivHistory;
    this.ivMine = ivMine;
    this.ivSearch = ivSearch;
    this.llEmpty = llEmpty;
    this.llSearchBar = llSearchBar;
    this.llSearchEntry = llSearchEntry;
    this.llTabs = llTabs;
    this.rvPlays = rvPlays;
    this.tvEmpty = tvEmpty;
    this.tvSearchCancel = tvSearchCancel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as passing a null parent and false, so the root receives no parent-specific layout
   * params.
   */
  @NonNull
  public static ActivityShortPlayListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShortPlayListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching makes the inflater return the layout's root instead of the
    // parent. The parent still shapes the root's layout params.
    View root = inflater.inflate(R.layout.activity_short_play_list, parent, false);
    // A true flag with a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws ClassCastException when rootView is not a LinearLayout, because the root is cast just
   * before construction.
   */
  @NonNull
  public static ActivityShortPlayListBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be reported by name.
    int id;
    // Any null lookup jumps past the return to the error path below, with id still naming the view
    // that was not found.
    missingId: {
      // If both et_search and tv_empty were absent, the message would name et_search, because it
      // is checked first.
      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.iv_back;
      TextView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_collect;
      TextView ivCollect = ViewBindings.findChildViewById(rootView, id);
      if (ivCollect == null) {
        break missingId;
      }

      id = R.id.iv_history;
      TextView ivHistory = ViewBindings.findChildViewById(rootView, id);
      if (ivHistory == null) {
        break missingId;
      }

      id = R.id.iv_mine;
      TextView ivMine = ViewBindings.findChildViewById(rootView, id);
      if (ivMine == null) {
        break missingId;
      }

      id = R.id.iv_search;
      TextView ivSearch = ViewBindings.findChildViewById(rootView, id);
      if (ivSearch == null) {
        break missingId;
      }

      id = R.id.ll_empty;
      LinearLayout llEmpty = ViewBindings.findChildViewById(rootView, id);
      if (llEmpty == null) {
        break missingId;
      }

      id = R.id.ll_search_bar;
      LinearLayout llSearchBar = ViewBindings.findChildViewById(rootView, id);
      if (llSearchBar == null) {
        break missingId;
      }

      id = R.id.ll_search_entry;
      LinearLayout llSearchEntry = ViewBindings.findChildViewById(rootView, id);
      if (llSearchEntry == null) {
        break missingId;
      }

      id = R.id.ll_tabs;
      LinearLayout llTabs = ViewBindings.findChildViewById(rootView, id);
      if (llTabs == null) {
        break missingId;
      }

      id = R.id.rv_plays;
      RecyclerView rvPlays = ViewBindings.findChildViewById(rootView, id);
      if (rvPlays == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tv_search_cancel;
      TextView tvSearchCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchCancel == null) {
        break missingId;
      }

      // Reached only once every lookup above has succeeded.
      return new ActivityShortPlayListBinding((LinearLayout) rootView, etSearch, ivBack, ivCollect,
          ivHistory, ivMine, ivSearch, llEmpty, llSearchBar, llSearchEntry, llTabs, rvPlays,
          tvEmpty, tvSearchCancel);
    }
    // getResourceName yields the package:type/entry form of the id, which makes the exception
    // message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
