/*
 * Wraps the views of the member-center layout so callers get typed references instead of searching
 * by id themselves. Either inflate overload builds the layout and hands the root to bind, which
 * looks up each required child by id. If all of them are found, the private constructor stores
 * them in the public final fields. If any is missing, bind throws and no binding is created, so
 * callers only ever see a fully populated object.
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

public final class ActivityMemberCenterBinding implements ViewBinding {

  /**
   * Kept private and exposed through getRoot; typed LinearLayout because bind casts the inflated
   * root to that type.
   */
  private final LinearLayout rootView;

  public final TextView btnBenefits;

  public final ImageView ivBack;

  public final ImageView ivMyBadge;

  public final LinearLayout llProducts;

  public final ConstraintLayout topBar;

  public final TextView tvMemberAgreement;

  public final TextView tvMyDiscount;

  public final TextView tvMyExpire;

  public final TextView tvMyLevel;

  /**
   * Only bind calls this, and only after every lookup returned non-null, so none of the public
   * fields can hold null.
   */
  private ActivityMemberCenterBinding(LinearLayout rootView, TextView btnBenefits, ImageView ivBack,
      ImageView ivMyBadge, LinearLayout llProducts, ConstraintLayout topBar,
      TextView tvMemberAgreement, TextView tvMyDiscount, TextView tvMyExpire, TextView tvMyLevel) {
    this.rootView = rootView;
    this.btnBenefits = btnBenefits;
    this.ivBack = ivBack;
    this.ivMyBadge = ivMyBadge;
    this.llProducts = llProducts;
    this.topBar = topBar;
    this.tvMemberAgreement = tvMemberAgreement;
    this.tvMyDiscount = tvMyDiscount;
    this.tvMyExpire = tvMyExpire;
    this.tvMyLevel = tvMyLevel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMemberCenterBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater cannot turn the root element's layout_ attributes into
    // LayoutParams, so whoever adds the view later supplies them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMemberCenterBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent
  ) {
    // The parent is passed so the inflater can build matching LayoutParams. Passing false makes
    // inflate return the inflated view rather than the parent, and attaching happens separately
    // just below.
    View root = inflater.inflate(R.layout.activity_member_center, parent, false);
    if (attachToParent) {
      // If attachToParent is true while parent is null, this line throws before bind ever runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMemberCenterBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the id whose lookup
    // failed.
    int id;
    // The first null lookup breaks out of this block, skipping the remaining lookups and the
    // constructor. For example, if only iv_my_badge is missing, btn_benefits and iv_back are
    // found, the third lookup breaks, and the error names R.id.iv_my_badge.
    missingId: {
    id = R.id.btn_benefits;
    TextView btnBenefits = ViewBindings.findChildViewById(rootView, id);
    if (btnBenefits == null) break missingId;

    id = R.id.iv_back;
    ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
    if (ivBack == null) break missingId;

    id = R.id.iv_my_badge;
    ImageView ivMyBadge = ViewBindings.findChildViewById(rootView, id);
    if (ivMyBadge == null) break missingId;

    id = R.id.ll_products;
    LinearLayout llProducts = ViewBindings.findChildViewById(rootView, id);
    if (llProducts == null) break missingId;

    id = R.id.top_bar;
    ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
    if (topBar == null) break missingId;

    id = R.id.tv_member_agreement;
    TextView tvMemberAgreement = ViewBindings.findChildViewById(rootView, id);
    if (tvMemberAgreement == null) break missingId;

    id = R.id.tv_my_discount;
    TextView tvMyDiscount = ViewBindings.findChildViewById(rootView, id);
    if (tvMyDiscount == null) break missingId;

    id = R.id.tv_my_expire;
    TextView tvMyExpire = ViewBindings.findChildViewById(rootView, id);
    if (tvMyExpire == null) break missingId;

    id = R.id.tv_my_level;
    TextView tvMyLevel = ViewBindings.findChildViewById(rootView, id);
    if (tvMyLevel == null) break missingId;

      // The cast assumes the layout's root is a LinearLayout; a root of any other type throws
      // ClassCastException here.
      return new ActivityMemberCenterBinding((LinearLayout) rootView, btnBenefits, ivBack,
          ivMyBadge, llProducts, topBar, tvMemberAgreement, tvMyDiscount, tvMyExpire, tvMyLevel);
    }
    // Converts the numeric id into its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
