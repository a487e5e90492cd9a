/*
 * Binds the contribution-list layout: a ConstraintLayout root and fourteen child views, among them
 * a tab row, a grid, an empty-state container and several indicator views. The inflate overloads
 * create the tree from R.layout.activity_contribution_list and pass its root to bind. bind
 * resolves each id in a fixed order and constructs the binding only when all are present;
 * otherwise it throws naming the first missing id. The fields are final and set once by the
 * private constructor, so callers read them without null checks.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityContributionListBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the incoming root to ConstraintLayout, so a different root
   * type throws ClassCastException once all child lookups pass.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnAdd;

  /**
   * Typed as the framework android.widget.GridLayout; a view of an unrelated grid class under
   * gl_list would fail the typed assignment in bind with ClassCastException.
   */
  @NonNull
  public final GridLayout glList;

  /**
   * Declared as plain View, so any view type carrying this id passes bind; only its absence makes
   * bind throw. The same holds for the other indicator fields and tabIndicator.
   */
  @NonNull
  public final View indicator1;

  @NonNull
  public final View indicator2;

  @NonNull
  public final View indicator3;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llEmpty;

  @NonNull
  public final LinearLayout llTabs;

  @NonNull
  public final View tabIndicator;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvPageTitle;

  @NonNull
  public final TextView tvTab1;

  @NonNull
  public final TextView tvTab2;

  @NonNull
  public final TextView tvTab3;

  /**
   * Only bind calls this, and it has already thrown on any null, so the values are stored without
   * checks.
   */
  private ActivityContributionListBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnAdd, @NonNull GridLayout glList, @NonNull View indicator1,
      @NonNull View indicator2, @NonNull View indicator3, @NonNull ImageView ivBack,
      @NonNull LinearLayout llEmpty, @NonNull LinearLayout llTabs, @NonNull View tabIndicator,
      @NonNull ConstraintLayout topBar, @NonNull TextView tvPageTitle, @NonNull TextView tvTab1,
      @NonNull TextView tvTab2, @NonNull TextView tvTab3) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.glList = glList;
    this.indicator1 = indicator1;
    this.indicator2 = indicator2;
    this.indicator3 = indicator3;
    this.ivBack = ivBack;
    this.llEmpty = llEmpty;
    this.llTabs = llTabs;
    this.tabIndicator = tabIndicator;
    this.topBar = topBar;
    this.tvPageTitle = tvPageTitle;
    this.tvTab1 = tvTab1;
    this.tvTab2 = tvTab2;
    this.tvTab3 = tvTab3;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityContributionListBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither attached nor given container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContributionListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attachToRoot is false so the returned view is the
    // layout's root, and attaching happens below if requested.
    View root = inflater.inflate(R.layout.activity_contribution_list, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContributionListBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      id = R.id.btn_add;
      // The first null ends the search; with indicator_2 and tv_tab_3 both absent, only
      // indicator_2 is reported, since it comes first in this order.
      TextView btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.gl_list;
      // The GridLayout local adds a cast to the lookup result, so a non-GridLayout view with this
      // id throws ClassCastException rather than following the null path.
      GridLayout glList = ViewBindings.findChildViewById(rootView, id);
      if (glList == null) {
        break missingId;
      }

      id = R.id.indicator_1;
      // Only presence is tested here, since the local is typed as View and the cast cannot fail.
      View indicator1 = ViewBindings.findChildViewById(rootView, id);
      if (indicator1 == null) {
        break missingId;
      }

      id = R.id.indicator_2;
      View indicator2 = ViewBindings.findChildViewById(rootView, id);
      if (indicator2 == null) {
        break missingId;
      }

      id = R.id.indicator_3;
      View indicator3 = ViewBindings.findChildViewById(rootView, id);
      if (indicator3 == null) {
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

      id = R.id.ll_tabs;
      LinearLayout llTabs = ViewBindings.findChildViewById(rootView, id);
      if (llTabs == null) {
        break missingId;
      }

      id = R.id.tab_indicator;
      View tabIndicator = ViewBindings.findChildViewById(rootView, id);
      if (tabIndicator == null) {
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

      id = R.id.tv_tab_1;
      TextView tvTab1 = ViewBindings.findChildViewById(rootView, id);
      if (tvTab1 == null) {
        break missingId;
      }

      id = R.id.tv_tab_2;
      TextView tvTab2 = ViewBindings.findChildViewById(rootView, id);
      if (tvTab2 == null) {
        break missingId;
      }

      id = R.id.tv_tab_3;
      TextView tvTab3 = ViewBindings.findChildViewById(rootView, id);
      if (tvTab3 == null) {
        break missingId;
      }

      // Reached only after all fourteen checks pass; rootView is cast only at this point.
      return new ActivityContributionListBinding((ConstraintLayout) rootView, btnAdd, glList,
          indicator1, indicator2, indicator3, ivBack, llEmpty, llTabs, tabIndicator, topBar,
          tvPageTitle, tvTab1, tvTab2, tvTab3);
    }
    // With ll_empty absent, for example, the message ends in "com.obdavia.jiapu:id/ll_empty".
    // Views after the first missing one are not checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
