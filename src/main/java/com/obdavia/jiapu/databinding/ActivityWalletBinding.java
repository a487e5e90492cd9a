/*
 * Wraps the view tree of R.layout.activity_wallet so callers reach its twenty-one ID'd child views
 * through typed final fields instead of repeated lookups. Either inflate overload builds the tree
 * and hands its root to bind, and bind can also be called on a tree inflated elsewhere. bind
 * resolves every child before constructing anything and throws if one is absent, so no field of a
 * returned instance is null. The instance holds only these references, set once in the private
 * constructor.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityWalletBinding implements ViewBinding {
  /**
   * Top view of the inflated layout, reachable only through getRoot; bind casts it to
   * ConstraintLayout, so the layout's root element must be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnGoldHelp;

  @NonNull
  public final TextView btnRecharge;

  /**
   * Typed as plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View indicatorQuotaTx;

  @NonNull
  public final View indicatorWalletTx;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llQuotaTx;

  @NonNull
  public final LinearLayout llTxTabs;

  @NonNull
  public final LinearLayout llWalletTx;

  @NonNull
  public final LinearLayout panelQuotaTx;

  @NonNull
  public final LinearLayout panelWalletTx;

  @NonNull
  public final LinearLayout tabQuotaTx;

  @NonNull
  public final LinearLayout tabWalletTx;

  /**
   * A ConstraintLayout nested under rootView, found by R.id.top_bar; it is distinct from the root
   * itself.
   */
  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvDownload;

  @NonNull
  public final TextView tvGoldCoin;

  @NonNull
  public final TextView tvQuota;

  @NonNull
  public final TextView tvQuotaEmpty;

  @NonNull
  public final TextView tvSilverCoin;

  @NonNull
  public final TextView tvTabQuotaTx;

  @NonNull
  public final TextView tvTabWalletTx;

  @NonNull
  public final TextView tvWalletEmpty;

  /**
   * Private, so instances come only from bind, which has already checked every argument.
   */
  private ActivityWalletBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnGoldHelp,
      @NonNull TextView btnRecharge, @NonNull View indicatorQuotaTx,
      @NonNull View indicatorWalletTx, @NonNull ImageView ivBack,
      @NonNull LinearLayout llQuotaTx, @NonNull LinearLayout llTxTabs,
      @NonNull LinearLayout llWalletTx, @NonNull LinearLayout panelQuotaTx,
      @NonNull LinearLayout panelWalletTx, @NonNull LinearLayout tabQuotaTx,
      @NonNull LinearLayout tabWalletTx, @NonNull ConstraintLayout topBar,
      @NonNull TextView tvDownload, @NonNull TextView tvGoldCoin, @NonNull TextView tvQuota,
      @NonNull TextView tvQuotaEmpty, @NonNull TextView tvSilverCoin,
      @NonNull TextView tvTabQuotaTx, @NonNull TextView tvTabWalletTx,
      @NonNull TextView tvWalletEmpty) {
    this.rootView = rootView;
    this.btnGoldHelp = btnGoldHelp;
    this.btnRecharge = btnRecharge;
    this.indicatorQuotaTx = indicatorQuotaTx;
    this.indicatorWalletTx = indicatorWalletTx;
    this.ivBack = ivBack;
    this.llQuotaTx = llQuotaTx;
    this.llTxTabs = llTxTabs;
    this.llWalletTx = llWalletTx;
    this.panelQuotaTx = panelQuotaTx;
    this.panelWalletTx = panelWalletTx;
    this.tabQuotaTx = tabQuotaTx;
    this.tabWalletTx = tabWalletTx;
    this.topBar = topBar;
    this.tvDownload = tvDownload;
    this.tvGoldCoin = tvGoldCoin;
    this.tvQuota = tvQuota;
    this.tvQuotaEmpty = tvQuotaEmpty;
    this.tvSilverCoin = tvSilverCoin;
    this.tvTabQuotaTx = tvTabQuotaTx;
    this.tvTabWalletTx = tvTabWalletTx;
    this.tvWalletEmpty = tvWalletEmpty;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root's layout parameters from the XML are not resolved against any
   * container and the tree is left unattached.
   */
  @NonNull
  public static ActivityWalletBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWalletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false even when attachToParent is true: the parent still lets LayoutInflater
    // build layout parameters for the root, while attaching is done below, so the layout's own
    // root, not the parent, reaches bind.
    View root = inflater.inflate(R.layout.activity_wallet, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWalletBinding bind(@NonNull View rootView) {
    // Set before each lookup so that after a break it holds the ID of the view that was not found.
    int id;
    // Any failed lookup breaks out of this labeled block to the error code after it; only a full
    // run reaches the return inside.
    missingId: {
      id = R.id.btn_gold_help;
      // Yields null when no view under rootView has this ID; the generic result is cast to
      // TextView here, so a view of another class under this ID throws ClassCastException.
      TextView btnGoldHelp = ViewBindings.findChildViewById(rootView, id);
      if (btnGoldHelp == null) {
        break missingId;
      }

      // Lookups run in a fixed order, so with several views absent the error names the first: if
      // both btn_recharge and tv_quota are missing, id stops at R.id.btn_recharge.
      id = R.id.btn_recharge;
      TextView btnRecharge = ViewBindings.findChildViewById(rootView, id);
      if (btnRecharge == null) {
        break missingId;
      }

      id = R.id.indicator_quota_tx;
      View indicatorQuotaTx = ViewBindings.findChildViewById(rootView, id);
      if (indicatorQuotaTx == null) {
        break missingId;
      }

      id = R.id.indicator_wallet_tx;
      View indicatorWalletTx = ViewBindings.findChildViewById(rootView, id);
      if (indicatorWalletTx == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_quota_tx;
      LinearLayout llQuotaTx = ViewBindings.findChildViewById(rootView, id);
      if (llQuotaTx == null) {
        break missingId;
      }

      id = R.id.ll_tx_tabs;
      LinearLayout llTxTabs = ViewBindings.findChildViewById(rootView, id);
      if (llTxTabs == null) {
        break missingId;
      }

      id = R.id.ll_wallet_tx;
      LinearLayout llWalletTx = ViewBindings.findChildViewById(rootView, id);
      if (llWalletTx == null) {
        break missingId;
      }

      id = R.id.panel_quota_tx;
      LinearLayout panelQuotaTx = ViewBindings.findChildViewById(rootView, id);
      if (panelQuotaTx == null) {
        break missingId;
      }

      id = R.id.panel_wallet_tx;
      LinearLayout panelWalletTx = ViewBindings.findChildViewById(rootView, id);
      if (panelWalletTx == null) {
        break missingId;
      }

      id = R.id.tab_quota_tx;
      LinearLayout tabQuotaTx = ViewBindings.findChildViewById(rootView, id);
      if (tabQuotaTx == null) {
        break missingId;
      }

      id = R.id.tab_wallet_tx;
      LinearLayout tabWalletTx = ViewBindings.findChildViewById(rootView, id);
      if (tabWalletTx == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_download;
      TextView tvDownload = ViewBindings.findChildViewById(rootView, id);
      if (tvDownload == null) {
        break missingId;
      }

      id = R.id.tv_gold_coin;
      TextView tvGoldCoin = ViewBindings.findChildViewById(rootView, id);
      if (tvGoldCoin == null) {
        break missingId;
      }

      id = R.id.tv_quota;
      TextView tvQuota = ViewBindings.findChildViewById(rootView, id);
      if (tvQuota == null) {
        break missingId;
      }

      id = R.id.tv_quota_empty;
      TextView tvQuotaEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvQuotaEmpty == null) {
        break missingId;
      }

      id = R.id.tv_silver_coin;
      TextView tvSilverCoin = ViewBindings.findChildViewById(rootView, id);
      if (tvSilverCoin == null) {
        break missingId;
      }

      id = R.id.tv_tab_quota_tx;
      TextView tvTabQuotaTx = ViewBindings.findChildViewById(rootView, id);
      if (tvTabQuotaTx == null) {
        break missingId;
      }

      id = R.id.tv_tab_wallet_tx;
      TextView tvTabWalletTx = ViewBindings.findChildViewById(rootView, id);
      if (tvTabWalletTx == null) {
        break missingId;
      }

      id = R.id.tv_wallet_empty;
      TextView tvWalletEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvWalletEmpty == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a ConstraintLayout, even after every child
      // was found.
      return new ActivityWalletBinding((ConstraintLayout) rootView, btnGoldHelp, btnRecharge,
          indicatorQuotaTx, indicatorWalletTx, ivBack, llQuotaTx, llTxTabs, llWalletTx,
          panelQuotaTx, panelWalletTx, tabQuotaTx, tabWalletTx, topBar, tvDownload, tvGoldCoin,
          tvQuota, tvQuotaEmpty, tvSilverCoin, tvTabQuotaTx, tvTabWalletTx, tvWalletEmpty);
    }
    // Reached only through a break; turns the numeric ID into its resource name for the message.
    // The label and this local can share the name missingId because Java keeps labels in a
    // separate namespace.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
