/*
 * Binds the item_post_video layout, a LinearLayout root with thirteen children that include the
 * flVideoBox container and the ivCover image, to final fields for direct access. Either inflate
 * overload inflates the layout and passes the root to bind. bind looks up each child by ID and
 * calls the private constructor only when every lookup succeeds, so no instance can hold a null
 * view. The fields are assigned once, so one binding serves one view tree for its whole life.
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

public final class ItemPostVideoBinding implements ViewBinding {
  /**
   * Private root, reached through getRoot; its LinearLayout type comes from the cast at the end of
   * bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout flAuthorAvatar;

  /**
   * A FrameLayout container rather than a single view, so callers can place or swap child views
   * inside it.
   */
  @NonNull
  public final FrameLayout flVideoBox;

  @NonNull
  public final ImageView ivCollect;

  @NonNull
  public final ImageView ivCover;

  /**
   * Declared as TextView, like ivEdit, so it takes text and click listeners rather than image
   * setters.
   */
  @NonNull
  public final TextView ivDelete;

  @NonNull
  public final TextView ivEdit;

  @NonNull
  public final ImageView ivLike;

  @NonNull
  public final TextView tvAuthorName;

  @NonNull
  public final TextView tvCommentCount;

  @NonNull
  public final TextView tvLikeCount;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvViewCount;

  /**
   * Only bind calls this, after it has null-checked every view; the arguments are stored as given,
   * with no checks here.
   */
  private ItemPostVideoBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout flAuthorAvatar, @NonNull FrameLayout flVideoBox,
      @NonNull ImageView ivCollect, @NonNull ImageView ivCover, @NonNull TextView ivDelete,
      @NonNull TextView ivEdit, @NonNull ImageView ivLike, @NonNull TextView tvAuthorName,
      @NonNull TextView tvCommentCount, @NonNull TextView tvLikeCount, @NonNull TextView tvTime,
      @NonNull TextView tvTitle, @NonNull TextView tvViewCount) {
    this.rootView = rootView;
    this.flAuthorAvatar = flAuthorAvatar;
    this.flVideoBox = flVideoBox;
    this.ivCollect = ivCollect;
    this.ivCover = ivCover;
    this.ivDelete = ivDelete;
    this.ivEdit = ivEdit;
    this.ivLike = ivLike;
    this.tvAuthorName = tvAuthorName;
    this.tvCommentCount = tvCommentCount;
    this.tvLikeCount = tvLikeCount;
    this.tvTime = tvTime;
    this.tvTitle = tvTitle;
    this.tvViewCount = tvViewCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPostVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root is returned detached and without layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPostVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, which keeps the result the layout's own root; parent, if
    // given, only supplies layout params.
    View root = inflater.inflate(R.layout.item_post_video, parent, false);
    // Requires a non-null parent when true, since addView is called on it without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    // A failed bind still leaves the root attached to parent when attachToParent was true, because
    // the attach has already happened.
    return bind(root);
  }

  @NonNull
  public static ItemPostVideoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is overwritten before each lookup, so after a break it holds the ID of the first view not
    // found; later lookups are skipped.
    missingId: {
      id = R.id.fl_author_avatar;
      FrameLayout flAuthorAvatar = ViewBindings.findChildViewById(rootView, id);
      if (flAuthorAvatar == null) {
        break missingId;
      }

      id = R.id.fl_video_box;
      FrameLayout flVideoBox = ViewBindings.findChildViewById(rootView, id);
      if (flVideoBox == null) {
        break missingId;
      }

      id = R.id.iv_collect;
      ImageView ivCollect = ViewBindings.findChildViewById(rootView, id);
      if (ivCollect == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.iv_delete;
      TextView ivDelete = ViewBindings.findChildViewById(rootView, id);
      if (ivDelete == null) {
        break missingId;
      }

      id = R.id.iv_edit;
      TextView ivEdit = ViewBindings.findChildViewById(rootView, id);
      if (ivEdit == null) {
        break missingId;
      }

      id = R.id.iv_like;
      ImageView ivLike = ViewBindings.findChildViewById(rootView, id);
      if (ivLike == null) {
        break missingId;
      }

      id = R.id.tv_author_name;
      TextView tvAuthorName = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthorName == null) {
        break missingId;
      }

      id = R.id.tv_comment_count;
      TextView tvCommentCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCommentCount == null) {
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

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_view_count;
      TextView tvViewCount = ViewBindings.findChildViewById(rootView, id);
      if (tvViewCount == null) {
        break missingId;
      }

      // All thirteen lookups succeeded; a root that is not a LinearLayout fails this cast with
      // ClassCastException.
      return new ItemPostVideoBinding((LinearLayout) rootView, flAuthorAvatar, flVideoBox,
          ivCollect, ivCover, ivDelete, ivEdit, ivLike, tvAuthorName, tvCommentCount, tvLikeCount,
          tvTime, tvTitle, tvViewCount);
    }
    // The stored ID is turned into its resource name, so the message shows a readable identifier
    // such as the name for fl_video_box rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
