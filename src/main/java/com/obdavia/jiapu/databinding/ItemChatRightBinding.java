/*
 * Inflates the item_chat_right layout and holds direct references to its LinearLayout root and 17
 * child views, so callers need no further findViewById lookups. Both inflate overloads pass the
 * new view to bind, which looks up every child by id in a fixed order. bind then either builds the
 * object through the private constructor or throws on the first absent view. The instance holds
 * only final references, so once bind returns every field is non-null and keeps pointing at the
 * same views. Callers reach the top view through getRoot, which is the view to add to a list or
 * container.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.obdavia.jiapu.R;

public final class ItemChatRightBinding implements ViewBinding {
  /**
   * Root of the inflated tree; bind casts the passed view to LinearLayout, so the layout's top
   * element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView cvImage;

  @NonNull
  public final MaterialCardView cvRedPacket;

  @NonNull
  public final MaterialCardView cvVideo;

  @NonNull
  public final FrameLayout flAvatar;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivError;

  @NonNull
  public final ImageView ivImage;

  @NonNull
  public final ImageView ivVideoCover;

  @NonNull
  public final ImageView ivVoicePlay;

  @NonNull
  public final LinearLayout llRpInner;

  @NonNull
  public final LinearLayout llVoice;

  @NonNull
  public final TextView tvAvatar;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvReply;

  @NonNull
  public final TextView tvRpBlessing;

  @NonNull
  public final TextView tvRpStatus;

  @NonNull
  public final TextView tvVoiceDuration;

  /**
   * Private so that instances come only from bind, which has already checked that every argument
   * is non-null.
   */
  private ItemChatRightBinding(@NonNull LinearLayout rootView, @NonNull MaterialCardView cvImage,
      @NonNull MaterialCardView cvRedPacket, @NonNull MaterialCardView cvVideo,
      @NonNull FrameLayout flAvatar, @NonNull ImageView ivAvatar, @NonNull ImageView ivError,
      @NonNull ImageView ivImage, @NonNull ImageView ivVideoCover, @NonNull ImageView ivVoicePlay,
      @NonNull LinearLayout llRpInner, @NonNull LinearLayout llVoice, @NonNull TextView tvAvatar,
      @NonNull TextView tvMessage, @NonNull TextView tvReply, @NonNull TextView tvRpBlessing,
      @NonNull TextView tvRpStatus, @NonNull TextView tvVoiceDuration) {
    this.rootView = rootView;
    this.cvImage = cvImage;
    this.cvRedPacket = cvRedPacket;
    this.cvVideo = cvVideo;
    this.flAvatar = flAvatar;
    this.ivAvatar = ivAvatar;
    this.ivError = ivError;
    this.ivImage = ivImage;
    this.ivVideoCover = ivVideoCover;
    this.ivVoicePlay = ivVoicePlay;
    this.llRpInner = llRpInner;
    this.llVoice = llVoice;
    this.tvAvatar = tvAvatar;
    this.tvMessage = tvMessage;
    this.tvReply = tvReply;
    this.tvRpBlessing = tvRpBlessing;
    this.tvRpStatus = tvRpStatus;
    this.tvVoiceDuration = tvVoiceDuration;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout params from a container and is not
   * attached to any.
   */
  @NonNull
  public static ItemChatRightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing false to the inflater lets it build layout params from parent without adding the view;
   * attachment is then done by hand below, and only when asked. When attachToParent is true,
   * parent must be non-null, because addView is called on it directly.
   */
  @NonNull
  public static ItemChatRightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_chat_right, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind does the id checks, so a layout missing any required view fails here rather than later.
    return bind(root);
  }

  /**
   * Requires rootView to be a LinearLayout; anything else makes the cast at construction throw
   * ClassCastException, but only after all 17 lookups succeed.
   */
  @NonNull
  public static ItemChatRightBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Ids are tried in the order of the fields, so the one reported is the earliest missing in
    // that order: with both tv_message and tv_reply absent, tv_message is named because it is
    // checked first.
    missingId: {
      id = R.id.cv_image;
      MaterialCardView cvImage = ViewBindings.findChildViewById(rootView, id);
      if (cvImage == null) {
        break missingId;
      }

      id = R.id.cv_red_packet;
      MaterialCardView cvRedPacket = ViewBindings.findChildViewById(rootView, id);
      if (cvRedPacket == null) {
        break missingId;
      }

      id = R.id.cv_video;
      MaterialCardView cvVideo = ViewBindings.findChildViewById(rootView, id);
      if (cvVideo == null) {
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

      id = R.id.iv_error;
      ImageView ivError = ViewBindings.findChildViewById(rootView, id);
      if (ivError == null) {
        break missingId;
      }

      id = R.id.iv_image;
      ImageView ivImage = ViewBindings.findChildViewById(rootView, id);
      if (ivImage == null) {
        break missingId;
      }

      id = R.id.iv_video_cover;
      ImageView ivVideoCover = ViewBindings.findChildViewById(rootView, id);
      if (ivVideoCover == null) {
        break missingId;
      }

      id = R.id.iv_voice_play;
      ImageView ivVoicePlay = ViewBindings.findChildViewById(rootView, id);
      if (ivVoicePlay == null) {
        break missingId;
      }

      id = R.id.ll_rp_inner;
      LinearLayout llRpInner = ViewBindings.findChildViewById(rootView, id);
      if (llRpInner == null) {
        break missingId;
      }

      id = R.id.ll_voice;
      LinearLayout llVoice = ViewBindings.findChildViewById(rootView, id);
      if (llVoice == null) {
        break missingId;
      }

      id = R.id.tv_avatar;
      TextView tvAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatar == null) {
        break missingId;
      }

      id = R.id.tv_message;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tv_reply;
      TextView tvReply = ViewBindings.findChildViewById(rootView, id);
      if (tvReply == null) {
        break missingId;
      }

      id = R.id.tv_rp_blessing;
      TextView tvRpBlessing = ViewBindings.findChildViewById(rootView, id);
      if (tvRpBlessing == null) {
        break missingId;
      }

      id = R.id.tv_rp_status;
      TextView tvRpStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvRpStatus == null) {
        break missingId;
      }

      id = R.id.tv_voice_duration;
      TextView tvVoiceDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvVoiceDuration == null) {
        break missingId;
      }

      // Reached only when all 17 lookups returned non-null, which is what makes the constructor's
      // non-null fields hold.
      return new ItemChatRightBinding((LinearLayout) rootView, cvImage, cvRedPacket, cvVideo,
          flAvatar, ivAvatar, ivError, ivImage, ivVideoCover, ivVoicePlay, llRpInner, llVoice,
          tvAvatar, tvMessage, tvReply, tvRpBlessing, tvRpStatus, tvVoiceDuration);
    }
    // id still holds the value set just before the failed lookup, so the name placed in the
    // message is that of the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown rather than returning null, so callers never receive a
    // partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
