/*
 * Gives typed access to the item_memorial_comment_reply layout: a LinearLayout root with seven
 * required children, namely four TextViews, two LinearLayouts and one ImageView. inflate builds
 * the tree and passes it to bind, which resolves each id in field order. It returns a binding only
 * when all seven are found, and otherwise throws a NullPointerException naming the first absent
 * id.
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

public final class ItemMemorialCommentReplyBinding implements ViewBinding {
  /**
   * getRoot hands back this LinearLayout unchanged.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * These ids share their R.id constants with the matching fields of ItemMemorialCommentBinding,
   * because Android resource ids are app-wide. This binding has no author, time or avatar view.
   */
  @NonNull
  public final TextView btnDelete;

  @NonNull
  public final TextView btnReply;

  @NonNull
  public final ImageView ivLike;

  @NonNull
  public final LinearLayout llLike;

  /**
   * llReplies is a LinearLayout, so callers can add further child views beneath a reply.
   */
  @NonNull
  public final LinearLayout llReplies;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvLikeCount;

  private ItemMemorialCommentReplyBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnDelete, @NonNull TextView btnReply, @NonNull ImageView ivLike,
      @NonNull LinearLayout llLike, @NonNull LinearLayout llReplies, @NonNull TextView tvContent,
      @NonNull TextView tvLikeCount) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.btnReply = btnReply;
    this.ivLike = ivLike;
    this.llLike = llLike;
    this.llReplies = llReplies;
    this.tvContent = tvContent;
    this.tvLikeCount = tvLikeCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMemorialCommentReplyBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to supply layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMemorialCommentReplyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed for attachToRoot, so attaching depends on addView below and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_memorial_comment_reply, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMemorialCommentReplyBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found.
    int id;
    // Lookups run btn_delete, btn_reply, iv_like, ll_like, ll_replies, tv_content, tv_like_count.
    // Example: if ll_like is missing, three lookups succeed and id is left as R.id.ll_like at the
    // break.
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

      id = R.id.iv_like;
      // The result is assigned as an ImageView, so a view of another class under iv_like throws
      // ClassCastException.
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

      // The cast requires the layout root to be a LinearLayout.
      return new ItemMemorialCommentReplyBinding((LinearLayout) rootView, btnDelete, btnReply,
          ivLike, llLike, llReplies, tvContent, tvLikeCount);
    }
    // The resource name of the first missing id is appended to the message of the
    // NullPointerException thrown to the caller.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
