/*
 * Gives typed access to the preface-detail layout. inflate builds the view tree from
 * R.layout.activity_preface_detail and passes the root to bind, which resolves fourteen required
 * children and stores them with the root in an immutable instance. Among them are the nested
 * scroll view, the content and comment containers, the action row and several text views. Only
 * bind reaches the private constructor, so each field stays non-null for the life of the instance.
 * Any child that bind cannot find ends the call with a NullPointerException naming that id.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityPrefaceDetailBinding implements ViewBinding {
  /**
   * Exposed through getRoot as a ConstraintLayout. bind casts its argument to that type, so a root
   * view of a different type fails there.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llActions;

  @NonNull
  public final LinearLayout llCommentsHost;

  @NonNull
  public final LinearLayout llContent;

  @NonNull
  public final NestedScrollView svContent;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvCommentCount;

  @NonNull
  public final TextView tvLike;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvPublisher;

  @NonNull
  public final TextView tvSeq;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvViewCount;

  /**
   * Private, so instances come only from bind, after every lookup has returned a view.
   */
  private ActivityPrefaceDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivAvatar, @NonNull ImageView ivBack, @NonNull LinearLayout llActions,
      @NonNull LinearLayout llCommentsHost, @NonNull LinearLayout llContent,
      @NonNull NestedScrollView svContent, @NonNull ConstraintLayout topBar,
      @NonNull TextView tvCommentCount, @NonNull TextView tvLike, @NonNull TextView tvMeta,
      @NonNull TextView tvPublisher, @NonNull TextView tvSeq, @NonNull TextView tvTitle,
      @NonNull TextView tvViewCount) {
    this.rootView = rootView;
    this.ivAvatar = ivAvatar;
    this.ivBack = ivBack;
    this.llActions = llActions;
    this.llCommentsHost = llCommentsHost;
    this.llContent = llContent;
    this.svContent = svContent;
    this.topBar = topBar;
    this.tvCommentCount = tvCommentCount;
    this.tvLike = tvLike;
    this.tvMeta = tvMeta;
    this.tvPublisher = tvPublisher;
    this.tvSeq = tvSeq;
    this.tvTitle = tvTitle;
    this.tvViewCount = tvViewCount;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrefaceDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, so the caller decides where the root goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrefaceDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is forced to false here, so the parent, if any, only lends layout parameters.
    // Attaching happens in the next step and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_preface_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root has been attached, so if it throws for a missing view, the root is
    // already in parent.
    return bind(root);
  }

  @NonNull
  public static ActivityPrefaceDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The id variable is set before every lookup, so leaving the block through break means id
    // holds the first missing child. For example, a layout without sv_content stops there after
    // the five earlier views were found, and topBar through tvViewCount are never looked up.
    missingId: {
      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_actions;
      LinearLayout llActions = ViewBindings.findChildViewById(rootView, id);
      if (llActions == null) {
        break missingId;
      }

      id = R.id.ll_comments_host;
      LinearLayout llCommentsHost = ViewBindings.findChildViewById(rootView, id);
      if (llCommentsHost == null) {
        break missingId;
      }

      id = R.id.ll_content;
      LinearLayout llContent = ViewBindings.findChildViewById(rootView, id);
      if (llContent == null) {
        break missingId;
      }

      id = R.id.sv_content;
      NestedScrollView svContent = ViewBindings.findChildViewById(rootView, id);
      if (svContent == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_comment_count;
      // The text views are resolved in the alphabetical order of their field names, the same order
      // the constructor takes them in.
      TextView tvCommentCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCommentCount == null) {
        break missingId;
      }

      id = R.id.tv_like;
      TextView tvLike = ViewBindings.findChildViewById(rootView, id);
      if (tvLike == null) {
        break missingId;
      }

      id = R.id.tv_meta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tv_publisher;
      TextView tvPublisher = ViewBindings.findChildViewById(rootView, id);
      if (tvPublisher == null) {
        break missingId;
      }

      id = R.id.tv_seq;
      TextView tvSeq = ViewBindings.findChildViewById(rootView, id);
      if (tvSeq == null) {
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

      // Reached only when all fourteen lookups returned a view. The arguments must stay in the
      // constructor's parameter order, because seven of them are TextViews and swapping two would
      // still compile.
      return new ActivityPrefaceDetailBinding((ConstraintLayout) rootView, ivAvatar, ivBack,
          llActions, llCommentsHost, llContent, svContent, topBar, tvCommentCount, tvLike, tvMeta,
          tvPublisher, tvSeq, tvTitle, tvViewCount);
    }
    // getResourceName turns the numeric id back into its resource name, so the message reads like
    // one ending in id/tv_seq rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
