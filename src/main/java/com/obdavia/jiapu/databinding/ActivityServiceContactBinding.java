/*
 * Holds typed references to the views of the activity_service_contact layout, so callers can reach
 * the box, card, iv, row and tv children and the top bar without looking each one up again.
 * Callers get an instance through either inflate overload, which inflates the layout and passes
 * its root to bind, or by calling bind on a root they already have. bind looks up every required
 * child by resource id in a fixed order. It then either builds the instance through the private
 * constructor or throws, naming the first id it could not find. Every field is final and assigned
 * once, so an instance reflects the view tree as it was at bind time.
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

public final class ActivityServiceContactBinding implements ViewBinding {
  /**
   * Root of the layout. bind casts the view it receives to ConstraintLayout, so the layout's root
   * element must be that type (or a subclass), or bind fails with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout boxQqGroupQr;

  @NonNull
  public final LinearLayout boxQqQr;

  @NonNull
  public final LinearLayout boxWechatGroupQr;

  @NonNull
  public final LinearLayout boxWechatQr;

  /**
   * Declared as a TextView, so the element with id btn_platform_chat must be a TextView or
   * subclass; otherwise the typed assignment in bind throws ClassCastException.
   */
  @NonNull
  public final TextView btnPlatformChat;

  @NonNull
  public final TextView btnPlatformCopy;

  @NonNull
  public final LinearLayout cardPhone;

  @NonNull
  public final LinearLayout cardPlatform;

  @NonNull
  public final LinearLayout cardQq;

  @NonNull
  public final LinearLayout cardWechat;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivQqGroupQr;

  @NonNull
  public final ImageView ivQqQr;

  @NonNull
  public final ImageView ivWechatGroupQr;

  @NonNull
  public final ImageView ivWechatQr;

  @NonNull
  public final LinearLayout rowPhone1;

  @NonNull
  public final LinearLayout rowPhone2;

  @NonNull
  public final LinearLayout rowQqGroupId;

  @NonNull
  public final LinearLayout rowQqId;

  @NonNull
  public final LinearLayout rowWechatId;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvPhone1;

  @NonNull
  public final TextView tvPhone2;

  @NonNull
  public final TextView tvPlatformUser;

  @NonNull
  public final TextView tvQqGroupId;

  @NonNull
  public final TextView tvQqId;

  @NonNull
  public final TextView tvServiceTime;

  @NonNull
  public final TextView tvWechatId;

  /**
   * Private, so instances come only from bind, which passes views it has already null-checked; the
   * constructor stores them without further checks.
   */
  private ActivityServiceContactBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout boxQqGroupQr, @NonNull LinearLayout boxQqQr,
      @NonNull LinearLayout boxWechatGroupQr, @NonNull LinearLayout boxWechatQr,
      @NonNull TextView btnPlatformChat, @NonNull TextView btnPlatformCopy,
      @NonNull LinearLayout cardPhone, @NonNull LinearLayout cardPlatform,
      @NonNull LinearLayout cardQq, @NonNull LinearLayout cardWechat, @NonNull ImageView ivBack,
      @NonNull ImageView ivQqGroupQr, @NonNull ImageView ivQqQr, @NonNull ImageView ivWechatGroupQr,
      @NonNull ImageView ivWechatQr, @NonNull LinearLayout rowPhone1,
      @NonNull LinearLayout rowPhone2, @NonNull LinearLayout rowQqGroupId,
      @NonNull LinearLayout rowQqId, @NonNull LinearLayout rowWechatId,
      @NonNull LinearLayout topBar, @NonNull TextView tvPhone1, @NonNull TextView tvPhone2,
      @NonNull TextView tvPlatformUser, @NonNull TextView tvQqGroupId, @NonNull TextView tvQqId,
      @NonNull TextView tvServiceTime, @NonNull TextView tvWechatId) {
    this.rootView = rootView;
    this.boxQqGroupQr = boxQqGroupQr;
    this.boxQqQr = boxQqQr;
    this.boxWechatGroupQr = boxWechatGroupQr;
    this.boxWechatQr = boxWechatQr;
    this.btnPlatformChat = btnPlatformChat;
    this.btnPlatformCopy = btnPlatformCopy;
    this.cardPhone = cardPhone;
    this.cardPlatform = cardPlatform;
    this.cardQq = cardQq;
    this.cardWechat = cardWechat;
    this.ivBack = ivBack;
    this.ivQqGroupQr = ivQqGroupQr;
    this.ivQqQr = ivQqQr;
    this.ivWechatGroupQr = ivWechatGroupQr;
    this.ivWechatQr = ivWechatQr;
    this.rowPhone1 = rowPhone1;
    this.rowPhone2 = rowPhone2;
    this.rowQqGroupId = rowQqGroupId;
    this.rowQqId = rowQqId;
    this.rowWechatId = rowWechatId;
    this.topBar = topBar;
    this.tvPhone1 = tvPhone1;
    this.tvPhone2 = tvPhone2;
    this.tvPlatformUser = tvPlatformUser;
    this.tvQqGroupId = tvQqGroupId;
    this.tvQqId = tvQqId;
    this.tvServiceTime = tvServiceTime;
    this.tvWechatId = tvWechatId;
  }

  /**
   * Fulfils ViewBinding by returning the exact view that bind received, narrowed to
   * ConstraintLayout.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with a null parent and no attaching, so the root gets no layout params from a
   * container and the caller must place it.
   */
  @NonNull
  public static ActivityServiceContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServiceContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent but always false for attaching, so the inflater can use parent to build the
    // root's layout params while the add happens explicitly below.
    View root = inflater.inflate(R.layout.activity_service_contact, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it directly.
    // The root is added before bind runs, so if bind throws, the view is already attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any root view, not only one from inflate, as long as the root is a ConstraintLayout
   * and every id below exists among its descendants.
   */
  @NonNull
  public static ActivityServiceContactBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error path below when a required view is missing.
    int id;
    // id always holds the resource id of the latest lookup, so after a break it names the missing
    // view. For example, if box_qq_group_qr is found but box_qq_qr is not, id equals
    // R.id.box_qq_qr when control leaves the block.
    missingId: {
      id = R.id.box_qq_group_qr;
      LinearLayout boxQqGroupQr = ViewBindings.findChildViewById(rootView, id);
      if (boxQqGroupQr == null) {
        break missingId;
      }

      id = R.id.box_qq_qr;
      LinearLayout boxQqQr = ViewBindings.findChildViewById(rootView, id);
      if (boxQqQr == null) {
        break missingId;
      }

      id = R.id.box_wechat_group_qr;
      LinearLayout boxWechatGroupQr = ViewBindings.findChildViewById(rootView, id);
      if (boxWechatGroupQr == null) {
        break missingId;
      }

      id = R.id.box_wechat_qr;
      LinearLayout boxWechatQr = ViewBindings.findChildViewById(rootView, id);
      if (boxWechatQr == null) {
        break missingId;
      }

      id = R.id.btn_platform_chat;
      TextView btnPlatformChat = ViewBindings.findChildViewById(rootView, id);
      if (btnPlatformChat == null) {
        break missingId;
      }

      id = R.id.btn_platform_copy;
      TextView btnPlatformCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnPlatformCopy == null) {
        break missingId;
      }

      id = R.id.card_phone;
      LinearLayout cardPhone = ViewBindings.findChildViewById(rootView, id);
      if (cardPhone == null) {
        break missingId;
      }

      id = R.id.card_platform;
      LinearLayout cardPlatform = ViewBindings.findChildViewById(rootView, id);
      if (cardPlatform == null) {
        break missingId;
      }

      id = R.id.card_qq;
      LinearLayout cardQq = ViewBindings.findChildViewById(rootView, id);
      if (cardQq == null) {
        break missingId;
      }

      id = R.id.card_wechat;
      LinearLayout cardWechat = ViewBindings.findChildViewById(rootView, id);
      if (cardWechat == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_qq_group_qr;
      ImageView ivQqGroupQr = ViewBindings.findChildViewById(rootView, id);
      if (ivQqGroupQr == null) {
        break missingId;
      }

      id = R.id.iv_qq_qr;
      ImageView ivQqQr = ViewBindings.findChildViewById(rootView, id);
      if (ivQqQr == null) {
        break missingId;
      }

      id = R.id.iv_wechat_group_qr;
      ImageView ivWechatGroupQr = ViewBindings.findChildViewById(rootView, id);
      if (ivWechatGroupQr == null) {
        break missingId;
      }

      id = R.id.iv_wechat_qr;
      ImageView ivWechatQr = ViewBindings.findChildViewById(rootView, id);
      if (ivWechatQr == null) {
        break missingId;
      }

      // Order matters for error reporting: when several views are missing, only the first absent
      // one in this sequence is named, and the lookups after it are never made.
      id = R.id.row_phone1;
      LinearLayout rowPhone1 = ViewBindings.findChildViewById(rootView, id);
      if (rowPhone1 == null) {
        break missingId;
      }

      id = R.id.row_phone2;
      LinearLayout rowPhone2 = ViewBindings.findChildViewById(rootView, id);
      if (rowPhone2 == null) {
        break missingId;
      }

      id = R.id.row_qq_group_id;
      LinearLayout rowQqGroupId = ViewBindings.findChildViewById(rootView, id);
      if (rowQqGroupId == null) {
        break missingId;
      }

      id = R.id.row_qq_id;
      LinearLayout rowQqId = ViewBindings.findChildViewById(rootView, id);
      if (rowQqId == null) {
        break missingId;
      }

      id = R.id.row_wechat_id;
      LinearLayout rowWechatId = ViewBindings.findChildViewById(rootView, id);
      if (rowWechatId == null) {
        break missingId;
      }

      id = R.id.top_bar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_phone1;
      TextView tvPhone1 = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone1 == null) {
        break missingId;
      }

      id = R.id.tv_phone2;
      TextView tvPhone2 = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone2 == null) {
        break missingId;
      }

      id = R.id.tv_platform_user;
      TextView tvPlatformUser = ViewBindings.findChildViewById(rootView, id);
      if (tvPlatformUser == null) {
        break missingId;
      }

      id = R.id.tv_qq_group_id;
      TextView tvQqGroupId = ViewBindings.findChildViewById(rootView, id);
      if (tvQqGroupId == null) {
        break missingId;
      }

      id = R.id.tv_qq_id;
      TextView tvQqId = ViewBindings.findChildViewById(rootView, id);
      if (tvQqId == null) {
        break missingId;
      }

      id = R.id.tv_service_time;
      TextView tvServiceTime = ViewBindings.findChildViewById(rootView, id);
      if (tvServiceTime == null) {
        break missingId;
      }

      id = R.id.tv_wechat_id;
      TextView tvWechatId = ViewBindings.findChildViewById(rootView, id);
      if (tvWechatId == null) {
        break missingId;
      }

      // Reached only when all 29 lookups succeeded. The cast of rootView happens here, after the
      // child checks, so a root of the wrong type surfaces only once every child was found.
      return new ActivityServiceContactBinding((ConstraintLayout) rootView, boxQqGroupQr, boxQqQr,
          boxWechatGroupQr, boxWechatQr, btnPlatformChat, btnPlatformCopy, cardPhone, cardPlatform,
          cardQq, cardWechat, ivBack, ivQqGroupQr, ivQqQr, ivWechatGroupQr, ivWechatQr, rowPhone1,
          rowPhone2, rowQqGroupId, rowQqId, rowWechatId, topBar, tvPhone1, tvPhone2, tvPlatformUser,
          tvQqGroupId, tvQqId, tvServiceTime, tvWechatId);
    }
    // Converts the numeric id into its full resource name of the form package:type/entry for the
    // message; getResourceName throws Resources.NotFoundException if the id is unknown to these
    // resources.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as an unchecked NullPointerException, so callers are not forced to
    // catch it. The message ends with the resolved name, for example id/tv_wechat_id when the last
    // lookup fails.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
