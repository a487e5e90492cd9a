/*
 * Ties the item_received_like layout to typed fields: a root LinearLayout with a cover image, a
 * likers container, and text views for cover text, like count, liker names, time, title and type
 * badge. A binding is created either through the inflate overloads or directly through bind, and
 * in both cases bind resolves all eight children by ID and returns a binding only when every one
 * is present. The fields are final and public, so callers read them directly and cannot swap views
 * after binding.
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

public final class ItemReceivedLikeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final LinearLayout llLikers;

  @NonNull
  public final TextView tvCoverText;

  @NonNull
  public final TextView tvLikeCount;

  @NonNull
  public final TextView tvLikerNames;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvTypeBadge;

  /**
   * Private, so the only instances are those bind builds after finding all eight views.
   */
  private ItemReceivedLikeBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivCover,
      @NonNull LinearLayout llLikers, @NonNull TextView tvCoverText, @NonNull TextView tvLikeCount,
      @NonNull TextView tvLikerNames, @NonNull TextView tvTime, @NonNull TextView tvTitle,
      @NonNull TextView tvTypeBadge) {
    this.rootView = rootView;
    this.ivCover = ivCover;
    this.llLikers = llLikers;
    this.tvCoverText = tvCoverText;
    this.tvLikeCount = tvLikeCount;
    this.tvLikerNames = tvLikerNames;
    this.tvTime = tvTime;
    this.tvTitle = tvTitle;
    this.tvTypeBadge = tvTypeBadge;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReceivedLikeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is detached and has no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReceivedLikeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; attachment is done by hand below, which
    // requires parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_received_like, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReceivedLikeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Eight lookups run in field order and each first stores its ID in id, so the failing ID
    // survives the break: with tv_liker_names missing, four views have been found, the message
    // names tv_liker_names, and tv_time, tv_title and tv_type_badge are never searched.
    missingId: {
      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.ll_likers;
      LinearLayout llLikers = ViewBindings.findChildViewById(rootView, id);
      if (llLikers == null) {
        break missingId;
      }

      id = R.id.tv_cover_text;
      TextView tvCoverText = ViewBindings.findChildViewById(rootView, id);
      if (tvCoverText == null) {
        break missingId;
      }

      id = R.id.tv_like_count;
      TextView tvLikeCount = ViewBindings.findChildViewById(rootView, id);
      if (tvLikeCount == null) {
        break missingId;
      }

      id = R.id.tv_liker_names;
      TextView tvLikerNames = ViewBindings.findChildViewById(rootView, id);
      if (tvLikerNames == null) {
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

      id = R.id.tv_type_badge;
      TextView tvTypeBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvTypeBadge == null) {
        break missingId;
      }

      return new ItemReceivedLikeBinding((LinearLayout) rootView, ivCover, llLikers, tvCoverText,
          tvLikeCount, tvLikerNames, tvTime, tvTitle, tvTypeBadge);
    }
    // getResourceName turns the numeric ID into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
