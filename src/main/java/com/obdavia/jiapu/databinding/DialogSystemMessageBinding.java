/*
 * Gives typed access to the views of the dialog_system_message layout. Both inflate overloads
 * inflate that layout and pass its root to bind. bind looks up eleven child views by id and
 * returns a binding holding all of them, or throws a NullPointerException naming the first id it
 * could not find. Each successful call to bind produces a new binding instance.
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

public final class DialogSystemMessageBinding implements ViewBinding {
  /**
   * Root view handed to bind, cast to LinearLayout only after every child lookup has succeeded.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field below is a child of the root matched by id; all eleven are required, so a
   * layout that lacks any of them cannot produce a binding.
   */
  @NonNull
  public final TextView btnClose;

  @NonNull
  public final TextView btnHandle;

  @NonNull
  public final ImageView ivSenderAvatar;

  @NonNull
  public final LinearLayout llSender;

  @NonNull
  public final TextView tvCloseX;

  @NonNull
  public final TextView tvContent;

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

  private DialogSystemMessageBinding(@NonNull LinearLayout rootView, @NonNull TextView btnClose,
      @NonNull TextView btnHandle, @NonNull ImageView ivSenderAvatar,
      @NonNull LinearLayout llSender, @NonNull TextView tvCloseX, @NonNull TextView tvContent,
      @NonNull TextView tvSenderHint, @NonNull TextView tvSenderLetter,
      @NonNull TextView tvSenderName, @NonNull TextView tvTag, @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnHandle = btnHandle;
    this.ivSenderAvatar = ivSenderAvatar;
    this.llSender = llSender;
    this.tvCloseX = tvCloseX;
    this.tvContent = tvContent;
    this.tvSenderHint = tvSenderHint;
    this.tvSenderLetter = tvSenderLetter;
    this.tvSenderName = tvSenderName;
    this.tvTag = tvTag;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSystemMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and no attaching, for callers that place the root
    // themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSystemMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so inflate returns the root view itself; when
    // attachToParent is set the root is added afterwards, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_system_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSystemMessageBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the exception.
    int id;
    // Lookups run in field order, so with several ids absent the message names the earliest: if
    // both btn_handle and tv_time are missing, it reports btn_handle.
    missingId: {
      id = R.id.btn_close;
      TextView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_handle;
      TextView btnHandle = ViewBindings.findChildViewById(rootView, id);
      if (btnHandle == null) {
        break missingId;
      }

      id = R.id.iv_sender_avatar;
      ImageView ivSenderAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivSenderAvatar == null) {
        break missingId;
      }

      id = R.id.ll_sender;
      LinearLayout llSender = ViewBindings.findChildViewById(rootView, id);
      if (llSender == null) {
        break missingId;
      }

      id = R.id.tv_close_x;
      TextView tvCloseX = ViewBindings.findChildViewById(rootView, id);
      if (tvCloseX == null) {
        break missingId;
      }

      id = R.id.tv_content;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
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

      // Reached only when all eleven lookups succeed, so the constructor never receives a null
      // view.
      return new DialogSystemMessageBinding((LinearLayout) rootView, btnClose, btnHandle,
          ivSenderAvatar, llSender, tvCloseX, tvContent, tvSenderHint, tvSenderLetter,
          tvSenderName, tvTag, tvTime);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
