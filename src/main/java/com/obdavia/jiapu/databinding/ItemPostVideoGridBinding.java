/*
 * Maps the item_post_video_grid layout onto final typed fields: a LinearLayout root and eleven
 * children. Unlike the video row binding, it has no comment-count or time view, and its image sits
 * inside flCover. Control runs from inflate to bind, which finds each child in a fixed order and
 * only then builds the object through the private constructor. If any lookup fails, the first
 * missing ID is named in a thrown exception and no binding is returned.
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

public final class ItemPostVideoGridBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot as a LinearLayout, which the cast in bind guarantees.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout flAuthorAvatar;

  /**
   * Container for the cover area; ivCover is looked up separately, and this code does not check
   * that it sits inside flCover.
   */
  @NonNull
  public final FrameLayout flCover;

  @NonNull
  public final ImageView ivCollect;

  @NonNull
  public final ImageView ivCover;

  /**
   * A TextView despite the prefix, as is ivEdit, so text and click APIs apply to it.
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
  public final TextView tvLikeCount;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvViewCount;

  /**
   * Reachable only from bind, which has already rejected any null view; the constructor copies the
   * references without checking them.
   */
  private ItemPostVideoGridBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout flAuthorAvatar, @NonNull FrameLayout flCover,
      @NonNull ImageView ivCollect, @NonNull ImageView ivCover, @NonNull TextView ivDelete,
      @NonNull TextView ivEdit, @NonNull ImageView ivLike, @NonNull TextView tvAuthorName,
      @NonNull TextView tvLikeCount, @NonNull TextView tvTitle, @NonNull TextView tvViewCount) {
    this.rootView = rootView;
    this.flAuthorAvatar = flAuthorAvatar;
    this.flCover = flCover;
    this.ivCollect = ivCollect;
    this.ivCover = ivCover;
    this.ivDelete = ivDelete;
    this.ivEdit = ivEdit;
    this.ivLike = ivLike;
    this.tvAuthorName = tvAuthorName;
    this.tvLikeCount = tvLikeCount;
    this.tvTitle = tvTitle;
    this.tvViewCount = tvViewCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPostVideoGridBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent, leaving the caller to attach the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPostVideoGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false at inflation, so the returned view is the layout root; a given parent
    // only shapes its layout params.
    View root = inflater.inflate(R.layout.item_post_video_grid, parent, false);
    // A null parent with attachToParent true fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPostVideoGridBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets any failed lookup jump to the error path with id set to the view that
    // was not found; views listed after it are never looked up.
    missingId: {
      id = R.id.fl_author_avatar;
      FrameLayout flAuthorAvatar = ViewBindings.findChildViewById(rootView, id);
      if (flAuthorAvatar == null) {
        break missingId;
      }

      id = R.id.fl_cover;
      FrameLayout flCover = ViewBindings.findChildViewById(rootView, id);
      if (flCover == null) {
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

      id = R.id.tv_like_count;
      TextView tvLikeCount = ViewBindings.findChildViewById(rootView, id);
      if (tvLikeCount == null) {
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

      // Reached after eleven successful lookups; the cast fails with ClassCastException if the
      // root is not a LinearLayout.
      return new ItemPostVideoGridBinding((LinearLayout) rootView, flAuthorAvatar, flCover,
          ivCollect, ivCover, ivDelete, ivEdit, ivLike, tvAuthorName, tvLikeCount, tvTitle,
          tvViewCount);
    }
    // Example: a missing fl_cover leaves id equal to R.id.fl_cover, which is resolved to its
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
