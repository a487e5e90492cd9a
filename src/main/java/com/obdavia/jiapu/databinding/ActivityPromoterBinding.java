/*
 * Gives typed access to the promoter screen's layout, whose root is a LinearLayout. inflate builds
 * the view tree from R.layout.activity_promoter and passes its root to bind. bind resolves
 * twenty-two required children and keeps them with the root in an immutable instance: three btn
 * text views, three tab text views, two image views, three linear containers and a run of tv text
 * views. Only bind reaches the private constructor, so no field of an existing instance is null.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityPromoterBinding implements ViewBinding {
  /**
   * The root is a LinearLayout here, so getRoot returns that type and bind casts its argument to
   * it. Passing a view of another type fails with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The btn fields are declared TextView. findChildViewById returns whatever type the assignment
   * asks for, so a layout view that is not a TextView surfaces as a ClassCastException inside
   * bind.
   */
  @NonNull
  public final TextView btnCopyCode;

  @NonNull
  public final TextView btnShare;

  @NonNull
  public final TextView btnWithdraw;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivQrcode;

  @NonNull
  public final LinearLayout llCommissionRules;

  @NonNull
  public final LinearLayout llList;

  @NonNull
  public final TextView tabCommission;

  @NonNull
  public final TextView tabMembers;

  @NonNull
  public final TextView tabRecharge;

  /**
   * Typed LinearLayout in this binding. The lookup in bind assigns to the same type, so changing
   * the view's class requires changing both.
   */
  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvDirectRate;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvIndirectRate;

  @NonNull
  public final TextView tvInviteCode;

  @NonNull
  public final TextView tvInviteCount;

  @NonNull
  public final TextView tvInviteLink;

  @NonNull
  public final TextView tvLevel;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final TextView tvTotalCommission;

  @NonNull
  public final TextView tvWithdrawBalance;

  @NonNull
  public final TextView tvWithdrawRecords;

  /**
   * Takes twenty-two views in the order bind finds them. With so many TextView parameters in a
   * row, a swapped argument would still compile, so the order must match the field list.
   */
  private ActivityPromoterBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCopyCode,
      @NonNull TextView btnShare, @NonNull TextView btnWithdraw, @NonNull ImageView ivBack,
      @NonNull ImageView ivQrcode, @NonNull LinearLayout llCommissionRules,
      @NonNull LinearLayout llList, @NonNull TextView tabCommission, @NonNull TextView tabMembers,
      @NonNull TextView tabRecharge, @NonNull LinearLayout topBar, @NonNull TextView tvDirectRate,
      @NonNull TextView tvEmpty, @NonNull TextView tvIndirectRate, @NonNull TextView tvInviteCode,
      @NonNull TextView tvInviteCount, @NonNull TextView tvInviteLink, @NonNull TextView tvLevel,
      @NonNull TextView tvProgress, @NonNull TextView tvTotalCommission,
      @NonNull TextView tvWithdrawBalance, @NonNull TextView tvWithdrawRecords) {
    this.rootView = rootView;
    this.btnCopyCode = btnCopyCode;
    this.btnShare = btnShare;
    this.btnWithdraw = btnWithdraw;
    this.ivBack = ivBack;
    this.ivQrcode = ivQrcode;
    this.llCommissionRules = llCommissionRules;
    this.llList = llList;
    this.tabCommission = tabCommission;
    this.tabMembers = tabMembers;
    this.tabRecharge = tabRecharge;
    this.topBar = topBar;
    this.tvDirectRate = tvDirectRate;
    this.tvEmpty = tvEmpty;
    this.tvIndirectRate = tvIndirectRate;
    this.tvInviteCode = tvInviteCode;
    this.tvInviteCount = tvInviteCount;
    this.tvInviteLink = tvInviteLink;
    this.tvLevel = tvLevel;
    this.tvProgress = tvProgress;
    this.tvTotalCommission = tvTotalCommission;
    this.tvWithdrawBalance = tvWithdrawBalance;
    this.tvWithdrawRecords = tvWithdrawRecords;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPromoterBinding inflate(@NonNull LayoutInflater inflater) {
    // Neither parent nor attachment: the root comes back detached, for the caller to install.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPromoterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false lets the parent supply layout parameters without adding
    // the view. The add is done explicitly next.
    View root = inflater.inflate(R.layout.activity_promoter, parent, false);
    if (attachToParent) {
      // addView is called on parent directly, so parent must be non-null whenever attachToParent
      // is true.
      parent.addView(root);
    }
    // bind runs after attachment, so when it throws for a missing view, the root has already been
    // added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityPromoterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step assigns id before its lookup and breaks out at the first null, so id names the
    // first missing child. If tab_members were absent, the eight views before it would have been
    // found and the thirteen after it never searched.
    missingId: {
      id = R.id.btn_copy_code;
      TextView btnCopyCode = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyCode == null) {
        break missingId;
      }

      id = R.id.btn_share;
      TextView btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.btn_withdraw;
      TextView btnWithdraw = ViewBindings.findChildViewById(rootView, id);
      if (btnWithdraw == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_qrcode;
      ImageView ivQrcode = ViewBindings.findChildViewById(rootView, id);
      if (ivQrcode == null) {
        break missingId;
      }

      id = R.id.ll_commission_rules;
      LinearLayout llCommissionRules = ViewBindings.findChildViewById(rootView, id);
      if (llCommissionRules == null) {
        break missingId;
      }

      id = R.id.ll_list;
      LinearLayout llList = ViewBindings.findChildViewById(rootView, id);
      if (llList == null) {
        break missingId;
      }

      id = R.id.tab_commission;
      TextView tabCommission = ViewBindings.findChildViewById(rootView, id);
      if (tabCommission == null) {
        break missingId;
      }

      id = R.id.tab_members;
      TextView tabMembers = ViewBindings.findChildViewById(rootView, id);
      if (tabMembers == null) {
        break missingId;
      }

      id = R.id.tab_recharge;
      TextView tabRecharge = ViewBindings.findChildViewById(rootView, id);
      if (tabRecharge == null) {
        break missingId;
      }

      id = R.id.top_bar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_direct_rate;
      TextView tvDirectRate = ViewBindings.findChildViewById(rootView, id);
      if (tvDirectRate == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tv_indirect_rate;
      TextView tvIndirectRate = ViewBindings.findChildViewById(rootView, id);
      if (tvIndirectRate == null) {
        break missingId;
      }

      id = R.id.tv_invite_code;
      TextView tvInviteCode = ViewBindings.findChildViewById(rootView, id);
      if (tvInviteCode == null) {
        break missingId;
      }

      id = R.id.tv_invite_count;
      TextView tvInviteCount = ViewBindings.findChildViewById(rootView, id);
      if (tvInviteCount == null) {
        break missingId;
      }

      id = R.id.tv_invite_link;
      TextView tvInviteLink = ViewBindings.findChildViewById(rootView, id);
      if (tvInviteLink == null) {
        break missingId;
      }

      id = R.id.tv_level;
      TextView tvLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvLevel == null) {
        break missingId;
      }

      id = R.id.tv_progress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      id = R.id.tv_total_commission;
      TextView tvTotalCommission = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalCommission == null) {
        break missingId;
      }

      id = R.id.tv_withdraw_balance;
      TextView tvWithdrawBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvWithdrawBalance == null) {
        break missingId;
      }

      id = R.id.tv_withdraw_records;
      TextView tvWithdrawRecords = ViewBindings.findChildViewById(rootView, id);
      if (tvWithdrawRecords == null) {
        break missingId;
      }

      // Reached only after all twenty-two lookups returned a view. The cast matches the
      // LinearLayout declared for rootView.
      return new ActivityPromoterBinding((LinearLayout) rootView, btnCopyCode, btnShare, btnWithdraw,
          ivBack, ivQrcode, llCommissionRules, llList, tabCommission, tabMembers, tabRecharge,
          topBar, tvDirectRate, tvEmpty, tvIndirectRate, tvInviteCode, tvInviteCount, tvInviteLink,
          tvLevel, tvProgress, tvTotalCommission, tvWithdrawBalance, tvWithdrawRecords);
    }
    // getResourceName converts the numeric id into its resource name, such as one ending in
    // id/tab_members for the case above, and that name becomes part of the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
