/*
 * Gives typed access to the item_memorial_comment layout: a LinearLayout root with ten required
 * children, namely six TextViews, two LinearLayouts, one FrameLayout and one ImageView. inflate
 * builds the tree and passes it to bind. bind resolves each id in field order and constructs the
 * binding only when every view is present. Otherwise it throws a NullPointerException carrying the
 * name of the first id that was not found.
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

public final class ItemMemorialCommentBinding implements ViewBinding {
  /**
   * getRoot returns this same root, which a caller must attach itself after inflating without a
   * parent.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Android R ids are app-wide, so R.id.btn_delete here is the same constant used by the other
   * bindings that declare btn_delete.
   */
  @NonNull
  public final TextView btnDelete;

  @NonNull
  public final TextView btnReply;

  /**
   * flAvatar is a FrameLayout container, not an ImageView, so it is looked up and assigned as a
   * FrameLayout.
   */
  @NonNull
  public final FrameLayout flAvatar;

  @NonNull
  public final ImageView ivLike;

  @NonNull
  public final LinearLayout llLike;

  /**
   * llReplies is typed as LinearLayout, which lets callers add child views to it directly.
   */
  @NonNull
  public final LinearLayout llReplies;

  @NonNull
  public final TextView tvAuthor;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvLikeCount;

  @NonNull
  public final TextView tvTime;

  private ItemMemorialCommentBinding(@NonNull LinearLayout rootView, @NonNull TextView btnDelete,
      @NonNull TextView btnReply, @NonNull FrameLayout flAvatar, @NonNull ImageView ivLike,
      @NonNull LinearLayout llLike, @NonNull LinearLayout llReplies, @NonNull TextView tvAuthor,
      @NonNull TextView tvContent, @NonNull TextView tvLikeCount, @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.btnReply = btnReply;
    this.flAvatar = flAvatar;
    this.ivLike = ivLike;
    this.llLike = llLike;
    this.llReplies = llReplies;
    this.tvAuthor = tvAuthor;
    this.tvContent = tvContent;
    this.tvLikeCount = tvLikeCount;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMemorialCommentBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false, so the root is neither attached nor given layout
    // params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMemorialCommentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; attaching is left to the addView below, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_memorial_comment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMemorialCommentBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found.
    int id;
    // The first null lookup breaks out with id still set to that view's id. Example: if tv_author
    // is missing, id ends as R.id.tv_author, and tv_content, tv_like_count and tv_time are never
    // searched.
    missingId: {
      id = R.id.btn_delete;
      TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_reply;
      TextView btnReply = ViewBindings.findChildViewById(rootView, id);
      if (btnReply == null) {
        break missingId;
      }

      id = R.id.fl_avatar;
      // The result is assigned as a FrameLayout, so a view of another class under fl_avatar throws
      // ClassCastException here.
      FrameLayout flAvatar = ViewBindings.findChildViewById(rootView, id);
      if (flAvatar == null) {
        break missingId;
      }

      id = R.id.iv_like;
      ImageView ivLike = ViewBindings.findChildViewById(rootView, id);
      if (ivLike == null) {
        break missingId;
      }

      id = R.id.ll_like;
      LinearLayout llLike = ViewBindings.findChildViewById(rootView, id);
      if (llLike == null) {
        break missingId;
      }

      id = R.id.ll_replies;
      LinearLayout llReplies = ViewBindings.findChildViewById(rootView, id);
      if (llReplies == null) {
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

      id = R.id.tv_like_count;
      TextView tvLikeCount = ViewBindings.findChildViewById(rootView, id);
      if (tvLikeCount == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // Every lookup succeeded. The cast requires the layout root to be a LinearLayout.
      return new ItemMemorialCommentBinding((LinearLayout) rootView, btnDelete, btnReply, flAvatar,
          ivLike, llLike, llReplies, tvAuthor, tvContent, tvLikeCount, tvTime);
    }
    // The readable package:id/entry name from getResourceName becomes part of the thrown message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
