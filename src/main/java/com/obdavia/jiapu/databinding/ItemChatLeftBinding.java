/*
 * Gives typed access to the left-side chat row layout, which carries views for a text message, a
 * reply, an image, a video cover, a red packet, a voice clip with its unread dot and play icon,
 * and an avatar. inflate builds the row and passes its root to bind. bind looks up seventeen ids
 * in a fixed order and either returns one binding holding all of them with the LinearLayout root,
 * or throws naming the first id not found. Every one of the seventeen views must be present in the
 * layout for bind to succeed.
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

public final class ItemChatLeftBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * MaterialCardView comes from the Material components library; since it extends CardView, a
   * plain CardView under cv_image, cv_red_packet or cv_video would fail the lookup's cast with
   * ClassCastException.
   */
  @NonNull
  public final MaterialCardView cvImage;

  @NonNull
  public final MaterialCardView cvRedPacket;

  @NonNull
  public final MaterialCardView cvVideo;

  /**
   * Typed as plain View, so any view class under dot_voice_unread satisfies the lookup.
   */
  @NonNull
  public final View dotVoiceUnread;

  /**
   * flAvatar, ivAvatar and tvAvatar are three separate required views, so the layout must contain
   * the frame, an image view and a text view for the avatar.
   */
  @NonNull
  public final FrameLayout flAvatar;

  @NonNull
  public final ImageView ivAvatar;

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
   * Takes eighteen views by position; runs of parameters share a type, such as the five TextViews
   * at the end, so swapping two arguments in bind's call would still compile yet store views in
   * the wrong fields.
   */
  private ItemChatLeftBinding(@NonNull LinearLayout rootView, @NonNull MaterialCardView cvImage,
      @NonNull MaterialCardView cvRedPacket, @NonNull MaterialCardView cvVideo,
      @NonNull View dotVoiceUnread, @NonNull FrameLayout flAvatar, @NonNull ImageView ivAvatar,
      @NonNull ImageView ivImage, @NonNull ImageView ivVideoCover, @NonNull ImageView ivVoicePlay,
      @NonNull LinearLayout llRpInner, @NonNull LinearLayout llVoice, @NonNull TextView tvAvatar,
      @NonNull TextView tvMessage, @NonNull TextView tvReply, @NonNull TextView tvRpBlessing,
      @NonNull TextView tvRpStatus, @NonNull TextView tvVoiceDuration) {
    this.rootView = rootView;
    this.cvImage = cvImage;
    this.cvRedPacket = cvRedPacket;
    this.cvVideo = cvVideo;
    this.dotVoiceUnread = dotVoiceUnread;
    this.flAvatar = flAvatar;
    this.ivAvatar = ivAvatar;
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

  @NonNull
  public static ItemChatLeftBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent, so the row gets no layout params from a parent and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatLeftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the LinearLayout root comes back for bind; addView attaches it only
    // when attachToParent is true, and then the parent must not be null.
    View root = inflater.inflate(R.layout.item_chat_left, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatLeftBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in `id`.
    int id;
    missingId: {
      // Lookups run in field order from cv_image to tv_voice_duration, so a layout lacking both
      // iv_avatar and tv_reply reports iv_avatar. Each generic lookup also casts to its declared
      // type, so a wrong view class under a checked id throws ClassCastException instead of the
      // missing-view error.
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

      id = R.id.dot_voice_unread;
      View dotVoiceUnread = ViewBindings.findChildViewById(rootView, id);
      if (dotVoiceUnread == null) {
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

      // Reached only when all seventeen lookups found views; the root cast throws
      // ClassCastException if the root is not a LinearLayout.
      return new ItemChatLeftBinding((LinearLayout) rootView, cvImage, cvRedPacket, cvVideo,
          dotVoiceUnread, flAvatar, ivAvatar, ivImage, ivVideoCover, ivVoicePlay, llRpInner, llVoice,
          tvAvatar, tvMessage, tvReply, tvRpBlessing, tvRpStatus, tvVoiceDuration);
    }
    // id holds the failing lookup, e.g. R.id.cv_video when cv_image and cv_red_packet were found
    // but cv_video was not, and its resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
