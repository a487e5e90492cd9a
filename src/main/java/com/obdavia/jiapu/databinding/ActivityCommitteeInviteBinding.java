/*
 * Binds the invite-member layout to typed view references: inflate builds the view tree from the
 * layout and hands it to bind, which looks up thirteen child views by id and passes them, with the
 * root, to the private constructor. Every field is final and set once there, so a binding instance
 * holds either a complete set of views or is never created. Callers can inflate a fresh tree or
 * call bind on a tree they already have. Both paths end in bind, and getRoot returns the same root
 * that bind received.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

/**
 * 邀请成员页：手机号搜索 + 查询结果卡 + 邀请按钮。
 */
public final class ActivityCommitteeInviteBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; bind casts the incoming root to
   * ConstraintLayout, so the layout's top element must be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnInvite;

  @NonNull
  public final TextView btnSearch;

  @NonNull
  public final EditText etPhone;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llResult;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvAvatarLetter;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvRoleHint;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvUserName;

  @NonNull
  public final TextView tvUserPhone;

  /**
   * Private so that instances come only from bind, which has already checked that none of these
   * arguments is null.
   */
  private ActivityCommitteeInviteBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnInvite, @NonNull TextView btnSearch, @NonNull EditText etPhone,
      @NonNull ImageView ivAvatar, @NonNull ImageView ivBack, @NonNull LinearLayout llResult,
      @NonNull ConstraintLayout topBar, @NonNull TextView tvAvatarLetter,
      @NonNull TextView tvEmpty, @NonNull TextView tvRoleHint, @NonNull TextView tvTitle,
      @NonNull TextView tvUserName, @NonNull TextView tvUserPhone) {
    this.rootView = rootView;
    this.btnInvite = btnInvite;
    this.btnSearch = btnSearch;
    this.etPhone = etPhone;
    this.ivAvatar = ivAvatar;
    this.ivBack = ivBack;
    this.llResult = llResult;
    this.topBar = topBar;
    this.tvAvatarLetter = tvAvatarLetter;
    this.tvEmpty = tvEmpty;
    this.tvRoleHint = tvRoleHint;
    this.tvTitle = tvTitle;
    this.tvUserName = tvUserName;
    this.tvUserPhone = tvUserPhone;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCommitteeInviteBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no LayoutParams from a container until a caller
    // adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCommitteeInviteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and attaches by hand below. Passing parent still
    // lets the inflater build LayoutParams that suit that parent. When attachToParent is true,
    // parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.activity_committee_invite, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCommitteeInviteBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step stores the id before its lookup, so when a lookup returns null and breaks out of
    // this block, id names exactly that view. Lookups run in the order shown: with both et_phone
    // and iv_avatar absent, only et_phone is reported.
    missingId: {
      id = R.id.btn_invite;
      TextView btnInvite = ViewBindings.findChildViewById(rootView, id);
      if (btnInvite == null) {
        break missingId;
      }

      id = R.id.btn_search;
      TextView btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.et_phone;
      EditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_result;
      LinearLayout llResult = ViewBindings.findChildViewById(rootView, id);
      if (llResult == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_avatar_letter;
      TextView tvAvatarLetter = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatarLetter == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tv_role_hint;
      TextView tvRoleHint = ViewBindings.findChildViewById(rootView, id);
      if (tvRoleHint == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_user_name;
      TextView tvUserName = ViewBindings.findChildViewById(rootView, id);
      if (tvUserName == null) {
        break missingId;
      }

      id = R.id.tv_user_phone;
      TextView tvUserPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvUserPhone == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeeded. The cast throws ClassCastException if
      // the root passed to bind is not a ConstraintLayout.
      return new ActivityCommitteeInviteBinding((ConstraintLayout) rootView, btnInvite, btnSearch,
          etPhone, ivAvatar, ivBack, llResult, topBar, tvAvatarLetter, tvEmpty, tvRoleHint,
          tvTitle, tvUserName, tvUserPhone);
    }
    // Turns the numeric id into its resource name, so a missing tv_empty gives a message ending in
    // ":id/tv_empty" rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
