/*
 * Inflates the item_comment_like layout and binds its LinearLayout root and six child views: one
 * FrameLayout and five TextViews. bind checks each id in turn and throws on the first one not
 * found. Both inflate overloads return through bind, so every instance has all six views present.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ItemCommentLikeBinding implements ViewBinding {
  /**
   * Exposed through getRoot; it must be a LinearLayout because bind casts to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout flAvatar;

  @NonNull
  public final TextView tvAuthor;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvLikeCount;

  @NonNull
  public final TextView tvPostTitle;

  @NonNull
  public final TextView tvTime;

  /**
   * Called only from bind, once all six lookups have passed.
   */
  private ItemCommentLikeBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout flAvatar, @NonNull TextView tvAuthor, @NonNull TextView tvContent,
      @NonNull TextView tvLikeCount, @NonNull TextView tvPostTitle, @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.flAvatar = flAvatar;
    this.tvAuthor = tvAuthor;
    this.tvContent = tvContent;
    this.tvLikeCount = tvLikeCount;
    this.tvPostTitle = tvPostTitle;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCommentLikeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no container layout params and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCommentLikeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so addView below is the only way the view gets
    // attached, and that call needs a non-null parent.
    View root = inflater.inflate(R.layout.item_comment_like, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCommentLikeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // If tv_content is missing, the break fires after flAvatar and tvAuthor are found, and
    // tv_content is the id named in the exception; later views are never looked up.
    missingId: {
      id = R.id.fl_avatar;
      FrameLayout flAvatar = ViewBindings.findChildViewById(rootView, id);
      if (flAvatar == null) {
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

      id = R.id.tv_post_title;
      TextView tvPostTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPostTitle == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // A root of any type other than LinearLayout throws ClassCastException here, after the
      // lookups.
      return new ItemCommentLikeBinding((LinearLayout) rootView, flAvatar, tvAuthor, tvContent,
          tvLikeCount, tvPostTitle, tvTime);
    }
    // Turns the integer id into its full name, e.g. com.obdavia.jiapu:id/tv_post_title when that
    // view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so inflate and bind never hand back a partial object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
