/*
 * Binds the views of the fragment_discovery layout to typed, final fields so that callers can
 * reach them without repeated lookups. Callers either use inflate, which builds the view tree from
 * the layout and passes its root to bind, or call bind directly on a tree that already exists.
 * bind looks up each required child by id in a fixed order and builds the binding only when every
 * child is found. Otherwise it throws, naming the first id it could not find. The root must itself
 * be a ConstraintLayout, because bind casts it to that type.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obdavia.jiapu.R;

/**
 * Holds only references that are assigned once in the private constructor, so a binding stays tied
 * to the one view tree it was built from; a new tree needs a new bind call.
 */
public final class FragmentDiscoveryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FloatingActionButton fabAdd;

  @NonNull
  public final View indicatorAll;

  @NonNull
  public final View indicatorImageText;

  @NonNull
  public final View indicatorSurname;

  @NonNull
  public final View indicatorVideo;

  @NonNull
  public final LinearLayout llEmpty;

  @NonNull
  public final LinearLayout llSearch;

  @NonNull
  public final LinearLayout llTabs;

  @NonNull
  public final RecyclerView rvPosts;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final LinearLayout tabAll;

  @NonNull
  public final LinearLayout tabImageText;

  @NonNull
  public final LinearLayout tabSurname;

  @NonNull
  public final LinearLayout tabVideo;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvPageTitle;

  @NonNull
  public final TextView tvTabAll;

  @NonNull
  public final TextView tvTabImageText;

  @NonNull
  public final TextView tvTabSurname;

  @NonNull
  public final TextView tvTabVideo;

  /**
   * Private, so bind is the only way to build an instance, and bind passes only views it has
   * already found to be non-null.
   */
  private FragmentDiscoveryBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton fabAdd, @NonNull View indicatorAll,
      @NonNull View indicatorImageText, @NonNull View indicatorSurname,
      @NonNull View indicatorVideo, @NonNull LinearLayout llEmpty, @NonNull LinearLayout llSearch,
      @NonNull LinearLayout llTabs, @NonNull RecyclerView rvPosts,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull LinearLayout tabAll,
      @NonNull LinearLayout tabImageText, @NonNull LinearLayout tabSurname,
      @NonNull LinearLayout tabVideo, @NonNull ConstraintLayout topBar,
      @NonNull TextView tvPageTitle, @NonNull TextView tvTabAll, @NonNull TextView tvTabImageText,
      @NonNull TextView tvTabSurname, @NonNull TextView tvTabVideo) {
    this.rootView = rootView;
    this.fabAdd = fabAdd;
    this.indicatorAll = indicatorAll;
    this.indicatorImageText = indicatorImageText;
    this.indicatorSurname = indicatorSurname;
    this.indicatorVideo = indicatorVideo;
    this.llEmpty = llEmpty;
    this.llSearch = llSearch;
    this.llTabs = llTabs;
    this.rvPosts = rvPosts;
    this.swipeRefresh = swipeRefresh;
    this.tabAll = tabAll;
    this.tabImageText = tabImageText;
    this.tabSurname = tabSurname;
    this.tabVideo = tabVideo;
    this.topBar = topBar;
    this.tvPageTitle = tvPageTitle;
    this.tvTabAll = tvTabAll;
    this.tvTabImageText = tvTabImageText;
    this.tvTabSurname = tvTabSurname;
    this.tvTabVideo = tvTabVideo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDiscoveryBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and false leave the root detached and without layout params from a parent, so
    // the caller must attach it to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDiscoveryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build the root's layout params from it, while false keeps
    // the root detached until the explicit addView below. When attachToParent is true, parent must
    // be non-null, because addView is called on it directly.
    View root = inflater.inflate(R.layout.fragment_discovery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, and on both paths the lookups start from the same inflated
    // root.
    return bind(root);
  }

  @NonNull
  public static FragmentDiscoveryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The only normal exit from this block is the return at its end, so the two statements after
    // it run only after a break.
    missingId: {
      id = R.id.fab_add;
      // findChildViewById returns null when no view under rootView has the id. A view of another
      // class under that id fails the cast to the declared type instead.
      FloatingActionButton fabAdd = ViewBindings.findChildViewById(rootView, id);
      if (fabAdd == null) {
        break missingId;
      }

      // Lookups run in this fixed order. For example, if fab_add is found but indicator_all is
      // not, the break leaves id at R.id.indicator_all and the later ids are never looked up.
      id = R.id.indicator_all;
      View indicatorAll = ViewBindings.findChildViewById(rootView, id);
      if (indicatorAll == null) {
        break missingId;
      }

      id = R.id.indicator_image_text;
      View indicatorImageText = ViewBindings.findChildViewById(rootView, id);
      if (indicatorImageText == null) {
        break missingId;
      }

      id = R.id.indicator_surname;
      View indicatorSurname = ViewBindings.findChildViewById(rootView, id);
      if (indicatorSurname == null) {
        break missingId;
      }

      id = R.id.indicator_video;
      View indicatorVideo = ViewBindings.findChildViewById(rootView, id);
      if (indicatorVideo == null) {
        break missingId;
      }

      id = R.id.ll_empty;
      LinearLayout llEmpty = ViewBindings.findChildViewById(rootView, id);
      if (llEmpty == null) {
        break missingId;
      }

      id = R.id.ll_search;
      LinearLayout llSearch = ViewBindings.findChildViewById(rootView, id);
      if (llSearch == null) {
        break missingId;
      }

      id = R.id.ll_tabs;
      LinearLayout llTabs = ViewBindings.findChildViewById(rootView, id);
      if (llTabs == null) {
        break missingId;
      }

      id = R.id.rv_posts;
      RecyclerView rvPosts = ViewBindings.findChildViewById(rootView, id);
      if (rvPosts == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tab_all;
      LinearLayout tabAll = ViewBindings.findChildViewById(rootView, id);
      if (tabAll == null) {
        break missingId;
      }

      id = R.id.tab_image_text;
      LinearLayout tabImageText = ViewBindings.findChildViewById(rootView, id);
      if (tabImageText == null) {
        break missingId;
      }

      id = R.id.tab_surname;
      LinearLayout tabSurname = ViewBindings.findChildViewById(rootView, id);
      if (tabSurname == null) {
        break missingId;
      }

      id = R.id.tab_video;
      LinearLayout tabVideo = ViewBindings.findChildViewById(rootView, id);
      if (tabVideo == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_page_title;
      TextView tvPageTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPageTitle == null) {
        break missingId;
      }

      id = R.id.tv_tab_all;
      TextView tvTabAll = ViewBindings.findChildViewById(rootView, id);
      if (tvTabAll == null) {
        break missingId;
      }

      id = R.id.tv_tab_image_text;
      TextView tvTabImageText = ViewBindings.findChildViewById(rootView, id);
      if (tvTabImageText == null) {
        break missingId;
      }

      id = R.id.tv_tab_surname;
      TextView tvTabSurname = ViewBindings.findChildViewById(rootView, id);
      if (tvTabSurname == null) {
        break missingId;
      }

      id = R.id.tv_tab_video;
      TextView tvTabVideo = ViewBindings.findChildViewById(rootView, id);
      if (tvTabVideo == null) {
        break missingId;
      }

      // The cast needs the root passed to bind to be a ConstraintLayout; any other root type
      // throws ClassCastException even when every child was found. Arguments are positional and
      // neighbours share types, such as tabAll through tabVideo, so reordering them would still
      // compile but wire the wrong views.
      return new FragmentDiscoveryBinding((ConstraintLayout) rootView, fabAdd, indicatorAll,
          indicatorImageText, indicatorSurname, indicatorVideo, llEmpty, llSearch, llTabs, rvPosts,
          swipeRefresh, tabAll, tabImageText, tabSurname, tabVideo, topBar, tvPageTitle, tvTabAll,
          tvTabImageText, tvTabSurname, tvTabVideo);
    }
    // Turns the numeric id into its full resource name, which ends in a form such as
    // id/indicator_all, so the message does not show a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view therefore fails at bind time rather than later, when a field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
