/*
 * Binds the item_received_comment layout: a root LinearLayout with an avatar frame, a post cover
 * image and text views for author, content, post title, reply badge and time. The inflate
 * overloads build the view tree and pass it to bind, which resolves all seven children by ID in a
 * fixed order. An instance exists only if every lookup succeeds, so all public fields are non-null
 * from construction on; the first missing ID aborts binding with a NullPointerException naming
 * that view.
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

import com.obdavia.jiapu.R;

public final class ItemReceivedCommentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout flAvatar;

  @NonNull
  public final ImageView ivPostCover;

  @NonNull
  public final TextView tvAuthor;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvPostTitle;

  @NonNull
  public final TextView tvReplyBadge;

  @NonNull
  public final TextView tvTime;

  private ItemReceivedCommentBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout flAvatar, @NonNull ImageView ivPostCover, @NonNull TextView tvAuthor,
      @NonNull TextView tvContent, @NonNull TextView tvPostTitle, @NonNull TextView tvReplyBadge,
      @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.flAvatar = flAvatar;
    this.ivPostCover = ivPostCover;
    this.tvAuthor = tvAuthor;
    this.tvContent = tvContent;
    this.tvPostTitle = tvPostTitle;
    this.tvReplyBadge = tvReplyBadge;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReceivedCommentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReceivedCommentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attachment off keeps the parent's layout params on the root;
    // attachment, if requested, happens next and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_received_comment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReceivedCommentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups follow field order and id is reassigned before each, so a miss leaves id at the
    // failing view: if tv_post_title is absent, fl_avatar through tv_content have been found, the
    // message names tv_post_title, and tv_reply_badge and tv_time are never searched.
    missingId: {
      id = R.id.fl_avatar;
      // Typed lookups cast on assignment, so a view with the right ID but the wrong class, such as
      // an fl_avatar that is not a FrameLayout, throws ClassCastException instead of taking the
      // missing-ID path.
      FrameLayout flAvatar = ViewBindings.findChildViewById(rootView, id);
      if (flAvatar == null) {
        break missingId;
      }

      id = R.id.iv_post_cover;
      ImageView ivPostCover = ViewBindings.findChildViewById(rootView, id);
      if (ivPostCover == null) {
        break missingId;
      }

      id = R.id.tv_author;
      TextView tvAuthor = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthor == null) {
        break missingId;
      }

      id = R.id.tv_content;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tv_post_title;
      TextView tvPostTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPostTitle == null) {
        break missingId;
      }

      id = R.id.tv_reply_badge;
      TextView tvReplyBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvReplyBadge == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      return new ItemReceivedCommentBinding((LinearLayout) rootView, flAvatar, ivPostCover,
          tvAuthor, tvContent, tvPostTitle, tvReplyBadge, tvTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
