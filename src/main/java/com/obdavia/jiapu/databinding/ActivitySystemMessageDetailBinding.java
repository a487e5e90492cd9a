/*
 * Wraps the activity_system_message_detail layout: its ConstraintLayout root plus fifteen child
 * views, among them a scrollable content area, a sender row, a bottom bar and several text views.
 * inflate builds the tree from that layout and hands the root to bind. bind resolves each id in a
 * fixed order and stops at the first one it cannot find. It then throws with that id's resource
 * name, so a caller gets either a fully populated object or an exception. Callers use the public
 * final fields directly and attach getRoot() themselves.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivitySystemMessageDetailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnHandle;

  /**
   * ivBack is a TextView in this layout, not an ImageView, so code that handles back views from
   * the other bindings cannot be shared here as ImageView code.
   */
  @NonNull
  public final TextView ivBack;

  @NonNull
  public final ImageView ivSenderAvatar;

  @NonNull
  public final LinearLayout llBottomBar;

  @NonNull
  public final LinearLayout llSender;

  @NonNull
  public final NestedScrollView svContent;

  /**
   * topBar is a RelativeLayout in this layout, while the other bindings declare their top bars as
   * ConstraintLayout.
   */
  @NonNull
  public final RelativeLayout topBar;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvHandled;

  @NonNull
  public final TextView tvSenderArrow;

  @NonNull
  public final TextView tvSenderHint;

  @NonNull
  public final TextView tvSenderLetter;

  @NonNull
  public final TextView tvSenderName;

  @NonNull
  public final TextView tvTag;

  @NonNull
  public final TextView tvTime;

  /**
   * Many parameters share the TextView type, so swapping two of them in a call still compiles but
   * binds the wrong view. bind passes them in this exact declaration order.
   */
  private ActivitySystemMessageDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnHandle, @NonNull TextView ivBack, @NonNull ImageView ivSenderAvatar,
      @NonNull LinearLayout llBottomBar, @NonNull LinearLayout llSender,
      @NonNull NestedScrollView svContent, @NonNull RelativeLayout topBar, @NonNull TextView tvContent,
      @NonNull TextView tvHandled, @NonNull TextView tvSenderArrow, @NonNull TextView tvSenderHint,
      @NonNull TextView tvSenderLetter, @NonNull TextView tvSenderName, @NonNull TextView tvTag,
      @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.btnHandle = btnHandle;
    this.ivBack = ivBack;
    this.ivSenderAvatar = ivSenderAvatar;
    this.llBottomBar = llBottomBar;
    this.llSender = llSender;
    this.svContent = svContent;
    this.topBar = topBar;
    this.tvContent = tvContent;
    this.tvHandled = tvHandled;
    this.tvSenderArrow = tvSenderArrow;
    this.tvSenderHint = tvSenderHint;
    this.tvSenderLetter = tvSenderLetter;
    this.tvSenderName = tvSenderName;
    this.tvTag = tvTag;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has nothing to resolve the root's layout_ attributes against, so
   * they are not applied until the caller gives the root a parent.
   */
  @NonNull
  public static ActivitySystemMessageDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySystemMessageDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is deliberately not passed to the inflater. The root is added with addView
    // instead, so the returned root is always the layout's own root view; a true flag needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_system_message_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySystemMessageDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      // Lookups run top to bottom, so only the first absent id is reported: with both tv_tag and
      // tv_time missing, the exception names tv_tag.
      id = R.id.btn_handle;
      TextView btnHandle = ViewBindings.findChildViewById(rootView, id);
      if (btnHandle == null) {
        break missingId;
      }

      id = R.id.iv_back;
      TextView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_sender_avatar;
      ImageView ivSenderAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivSenderAvatar == null) {
        break missingId;
      }

      id = R.id.ll_bottom_bar;
      LinearLayout llBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (llBottomBar == null) {
        break missingId;
      }

      id = R.id.ll_sender;
      LinearLayout llSender = ViewBindings.findChildViewById(rootView, id);
      if (llSender == null) {
        break missingId;
      }

      id = R.id.sv_content;
      NestedScrollView svContent = ViewBindings.findChildViewById(rootView, id);
      if (svContent == null) {
        break missingId;
      }

      id = R.id.top_bar;
      RelativeLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_content;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tv_handled;
      TextView tvHandled = ViewBindings.findChildViewById(rootView, id);
      if (tvHandled == null) {
        break missingId;
      }

      id = R.id.tv_sender_arrow;
      TextView tvSenderArrow = ViewBindings.findChildViewById(rootView, id);
      if (tvSenderArrow == null) {
        break missingId;
      }

      id = R.id.tv_sender_hint;
      TextView tvSenderHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSenderHint == null) {
        break missingId;
      }

      id = R.id.tv_sender_letter;
      TextView tvSenderLetter = ViewBindings.findChildViewById(rootView, id);
      if (tvSenderLetter == null) {
        break missingId;
      }

      id = R.id.tv_sender_name;
      TextView tvSenderName = ViewBindings.findChildViewById(rootView, id);
      if (tvSenderName == null) {
        break missingId;
      }

      id = R.id.tv_tag;
      TextView tvTag = ViewBindings.findChildViewById(rootView, id);
      if (tvTag == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other root type fails here
      // with a ClassCastException instead of the missing-view exception.
      return new ActivitySystemMessageDetailBinding((ConstraintLayout) rootView, btnHandle, ivBack,
          ivSenderAvatar, llBottomBar, llSender, svContent, topBar, tvContent, tvHandled,
          tvSenderArrow, tvSenderHint, tvSenderLetter, tvSenderName, tvTag, tvTime);
    }
    // getResourceName turns the int id into its full package:type/name string for the message.
    // That call itself can throw if the id does not belong to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
