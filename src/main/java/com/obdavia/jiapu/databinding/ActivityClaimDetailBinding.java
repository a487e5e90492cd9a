/*
 * Builds the claim-detail view tree from R.layout.activity_claim_detail and exposes its thirteen
 * required children as public final fields, from the accept and reject buttons to the status and
 * result text. Inflation and binding are split: inflate only creates and optionally attaches the
 * root. bind then walks the children in a fixed order and constructs the binding once all are
 * found. Callers that already own a ConstraintLayout root with these IDs can call bind directly
 * and skip inflation.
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

public final class ActivityClaimDetailBinding implements ViewBinding {
  /**
   * The layout's own root, distinct from topBar, which is a separate ConstraintLayout found among
   * its descendants.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnAccept;

  @NonNull
  public final TextView btnReject;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llBottomButtons;

  @NonNull
  public final LinearLayout llResultWrap;

  @NonNull
  public final LinearLayout llStatusWrap;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvCreatedAt;

  @NonNull
  public final TextView tvHeadline;

  @NonNull
  public final TextView tvPhone;

  @NonNull
  public final TextView tvRealName;

  @NonNull
  public final TextView tvResult;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private, so the only way to obtain an instance is through bind, which guarantees every
   * argument is non-null.
   */
  private ActivityClaimDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnAccept, @NonNull TextView btnReject, @NonNull ImageView ivBack,
      @NonNull LinearLayout llBottomButtons, @NonNull LinearLayout llResultWrap,
      @NonNull LinearLayout llStatusWrap, @NonNull ConstraintLayout topBar,
      @NonNull TextView tvCreatedAt, @NonNull TextView tvHeadline, @NonNull TextView tvPhone,
      @NonNull TextView tvRealName, @NonNull TextView tvResult, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnAccept = btnAccept;
    this.btnReject = btnReject;
    this.ivBack = ivBack;
    this.llBottomButtons = llBottomButtons;
    this.llResultWrap = llResultWrap;
    this.llStatusWrap = llStatusWrap;
    this.topBar = topBar;
    this.tvCreatedAt = tvCreatedAt;
    this.tvHeadline = tvHeadline;
    this.tvPhone = tvPhone;
    this.tvRealName = tvRealName;
    this.tvResult = tvResult;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityClaimDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no container: the root is neither given parent layout parameters nor
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityClaimDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is handed to the inflater only for layout parameters; attaching happens
    // separately so it can be skipped when attachToParent is false.
    View root = inflater.inflate(R.layout.activity_claim_detail, parent, false);
    if (attachToParent) {
      // Throws if attachToParent is true while parent is null, so the flag must be paired with a
      // real container.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityClaimDetailBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // Lookups run in the same order as the constructor parameters, and the first failure stops
      // the chain, so when btn_accept is absent no other child is searched for.
      id = R.id.btn_accept;
      TextView btnAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnAccept == null) {
        break missingId;
      }

      id = R.id.btn_reject;
      TextView btnReject = ViewBindings.findChildViewById(rootView, id);
      if (btnReject == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_bottom_buttons;
      LinearLayout llBottomButtons = ViewBindings.findChildViewById(rootView, id);
      if (llBottomButtons == null) {
        break missingId;
      }

      id = R.id.ll_result_wrap;
      LinearLayout llResultWrap = ViewBindings.findChildViewById(rootView, id);
      if (llResultWrap == null) {
        break missingId;
      }

      id = R.id.ll_status_wrap;
      LinearLayout llStatusWrap = ViewBindings.findChildViewById(rootView, id);
      if (llStatusWrap == null) {
        break missingId;
      }

      id = R.id.top_bar;
      // top_bar is looked up under rootView like any other child; a match is accepted only if the
      // found view is a ConstraintLayout, otherwise the assignment throws ClassCastException.
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_created_at;
      TextView tvCreatedAt = ViewBindings.findChildViewById(rootView, id);
      if (tvCreatedAt == null) {
        break missingId;
      }

      id = R.id.tv_headline;
      TextView tvHeadline = ViewBindings.findChildViewById(rootView, id);
      if (tvHeadline == null) {
        break missingId;
      }

      id = R.id.tv_phone;
      TextView tvPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone == null) {
        break missingId;
      }

      id = R.id.tv_real_name;
      TextView tvRealName = ViewBindings.findChildViewById(rootView, id);
      if (tvRealName == null) {
        break missingId;
      }

      id = R.id.tv_result;
      TextView tvResult = ViewBindings.findChildViewById(rootView, id);
      if (tvResult == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The root cast demands a ConstraintLayout at the top of the layout; a different root type
      // fails here even though every child was found.
      return new ActivityClaimDetailBinding((ConstraintLayout) rootView, btnAccept, btnReject,
          ivBack, llBottomButtons, llResultWrap, llStatusWrap, topBar, tvCreatedAt, tvHeadline,
          tvPhone, tvRealName, tvResult, tvStatus);
    }
    // At the break, id keeps its last assigned value, which is exactly the missing child;
    // getResourceName turns it into the package, type and entry form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
