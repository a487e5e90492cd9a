/*
 * Binds the activity_chat_info layout, whose root is a LinearLayout rather than the
 * ConstraintLayout used by the other bindings, and keeps its 16 required children as final public
 * fields. inflate creates the views and passes the root to bind; bind can also wrap a hierarchy
 * inflated elsewhere. Lookups run in a fixed order and the object is built only once all of them
 * succeed, so no field is ever null. The first lookup that fails stops binding with a
 * NullPointerException naming that ID.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityChatInfoBinding implements ViewBinding {
  /**
   * Typed as LinearLayout, matching this layout's root; getRoot returns it with that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnDelete;

  @NonNull
  public final FrameLayout flAvatar;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llBlock;

  @NonNull
  public final LinearLayout llFriend;

  @NonNull
  public final LinearLayout llRemark;

  @NonNull
  public final LinearLayout llReport;

  @NonNull
  public final LinearLayout llSearch;

  /**
   * The three switches are declared as SwitchCompat, so the layout must use that class or a
   * subclass at these IDs; a framework Switch would fail the cast in bind.
   */
  @NonNull
  public final SwitchCompat switchBlock;

  @NonNull
  public final SwitchCompat switchMute;

  @NonNull
  public final SwitchCompat switchTop;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvRemarkHint;

  @NonNull
  public final TextView tvRemarkValue;

  /**
   * Parameters follow the same order as the lookups in bind; several share a type, such as the
   * five LinearLayouts and three SwitchCompats, so a reordering would compile yet bind the wrong
   * views.
   */
  private ActivityChatInfoBinding(@NonNull LinearLayout rootView, @NonNull TextView btnDelete,
      @NonNull FrameLayout flAvatar, @NonNull ImageView ivAvatar, @NonNull ImageView ivBack,
      @NonNull LinearLayout llBlock, @NonNull LinearLayout llFriend, @NonNull LinearLayout llRemark,
      @NonNull LinearLayout llReport, @NonNull LinearLayout llSearch,
      @NonNull SwitchCompat switchBlock, @NonNull SwitchCompat switchMute,
      @NonNull SwitchCompat switchTop, @NonNull ConstraintLayout topBar, @NonNull TextView tvName,
      @NonNull TextView tvRemarkHint, @NonNull TextView tvRemarkValue) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.flAvatar = flAvatar;
    this.ivAvatar = ivAvatar;
    this.ivBack = ivBack;
    this.llBlock = llBlock;
    this.llFriend = llFriend;
    this.llRemark = llRemark;
    this.llReport = llReport;
    this.llSearch = llSearch;
    this.switchBlock = switchBlock;
    this.switchMute = switchMute;
    this.switchTop = switchTop;
    this.topBar = topBar;
    this.tvName = tvName;
    this.tvRemarkHint = tvRemarkHint;
    this.tvRemarkValue = tvRemarkValue;
  }

  /**
   * Returns the top of the bound hierarchy, the view to hand to setContentView or attach
   * elsewhere.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root's layout_ attributes get no LayoutParams from a container
   * and the caller attaches the result.
   */
  @NonNull
  public static ActivityChatInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so inflate returns the layout root, which bind needs, rather than the
    // parent; a non-null parent still supplies LayoutParams.
    View root = inflater.inflate(R.layout.activity_chat_info, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the root of this layout; the cast at the return throws ClassCastException if
   * it is not a LinearLayout.
   */
  @NonNull
  public static ActivityChatInfoBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing breaks out to report its ID.
    int id;
    missingId: {
      // btn_delete is checked first, so when it and tv_name are both missing only btn_delete is
      // reported.
      id = R.id.btn_delete;
      TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.fl_avatar;
      FrameLayout flAvatar = ViewBindings.findChildViewById(rootView, id);
      if (flAvatar == null) {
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

      id = R.id.ll_block;
      LinearLayout llBlock = ViewBindings.findChildViewById(rootView, id);
      if (llBlock == null) {
        break missingId;
      }

      id = R.id.ll_friend;
      LinearLayout llFriend = ViewBindings.findChildViewById(rootView, id);
      if (llFriend == null) {
        break missingId;
      }

      id = R.id.ll_remark;
      LinearLayout llRemark = ViewBindings.findChildViewById(rootView, id);
      if (llRemark == null) {
        break missingId;
      }

      id = R.id.ll_report;
      LinearLayout llReport = ViewBindings.findChildViewById(rootView, id);
      if (llReport == null) {
        break missingId;
      }

      id = R.id.ll_search;
      LinearLayout llSearch = ViewBindings.findChildViewById(rootView, id);
      if (llSearch == null) {
        break missingId;
      }

      id = R.id.switch_block;
      SwitchCompat switchBlock = ViewBindings.findChildViewById(rootView, id);
      if (switchBlock == null) {
        break missingId;
      }

      id = R.id.switch_mute;
      SwitchCompat switchMute = ViewBindings.findChildViewById(rootView, id);
      if (switchMute == null) {
        break missingId;
      }

      id = R.id.switch_top;
      SwitchCompat switchTop = ViewBindings.findChildViewById(rootView, id);
      if (switchTop == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_remark_hint;
      TextView tvRemarkHint = ViewBindings.findChildViewById(rootView, id);
      if (tvRemarkHint == null) {
        break missingId;
      }

      id = R.id.tv_remark_value;
      TextView tvRemarkValue = ViewBindings.findChildViewById(rootView, id);
      if (tvRemarkValue == null) {
        break missingId;
      }

      // Reached only when all 16 lookups returned a view, so every constructor argument is
      // non-null.
      return new ActivityChatInfoBinding((LinearLayout) rootView, btnDelete, flAvatar, ivAvatar,
          ivBack, llBlock, llFriend, llRemark, llReport, llSearch, switchBlock, switchMute,
          switchTop, topBar, tvName, tvRemarkHint, tvRemarkValue);
    }
    // id still holds the ID that failed; getResourceName turns it into its package:id/name form
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning an object with unbound fields, so callers never see a partial
    // binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
