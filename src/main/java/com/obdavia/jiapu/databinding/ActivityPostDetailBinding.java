/*
 * Gives typed access to the views of the activity_post_detail layout, so callers work through
 * fields rather than looking views up by id. Either inflate method builds the view tree from the
 * layout resource and passes it to bind. bind looks up the required ids in a fixed order and
 * builds an instance only if all are found. Otherwise it throws and names the first missing id.
 * getRoot exposes the top-level ConstraintLayout so the caller can display or attach it.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityPostDetailBinding implements ViewBinding {
  /**
   * Private top-level view, returned by getRoot. bind fills it by casting the view it received to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Like every public field here, final and assigned once from a lookup that bind has checked, so
   * none is ever null after construction.
   */
  @NonNull
  public final TextView btnFollow;

  @NonNull
  public final TextView btnSend;

  @NonNull
  public final EditText etComment;

  @NonNull
  public final FrameLayout flAuthorAvatar;

  @NonNull
  public final FrameLayout flVideo;

  /**
   * The platform android.widget.GridLayout, as imported, so its LayoutParams and spec types come
   * from that class and not from an androidx one.
   */
  @NonNull
  public final GridLayout glImages;

  /**
   * Declared as TextView despite its iv prefix, so text and click listeners apply but ImageView
   * methods such as setImageResource do not. The same holds for ivReport.
   */
  @NonNull
  public final TextView ivBack;

  @NonNull
  public final ImageView ivCollect;

  @NonNull
  public final ImageView ivLike;

  @NonNull
  public final TextView ivReport;

  @NonNull
  public final ImageView ivVideoCover;

  @NonNull
  public final LinearLayout llAuthorInfo;

  @NonNull
  public final LinearLayout llBottomBar;

  @NonNull
  public final LinearLayout llCollect;

  @NonNull
  public final LinearLayout llLike;

  @NonNull
  public final LinearLayout llShare;

  @NonNull
  public final LinearLayout llTags;

  @NonNull
  public final NestedScrollView nsvContent;

  /**
   * Exposed as a RecyclerView so callers can attach an adapter and layout manager directly. This
   * binding sets neither.
   */
  @NonNull
  public final RecyclerView rvComments;

  /**
   * Typed LinearLayout here, while the video creation binding types its top_bar as
   * ConstraintLayout; each field takes the class its own layout declares.
   */
  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvAuthorName;

  @NonNull
  public final TextView tvCommentCount;

  @NonNull
  public final TextView tvCommentSection;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvLikeCount;

  @NonNull
  public final TextView tvLocationTag;

  @NonNull
  public final TextView tvNoComment;

  @NonNull
  public final TextView tvTag;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvViewCount;

  /**
   * Does nothing but store its arguments; being private, it is reached only through bind, after
   * every view has been checked.
   */
  private ActivityPostDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnFollow, @NonNull TextView btnSend, @NonNull EditText etComment,
      @NonNull FrameLayout flAuthorAvatar, @NonNull FrameLayout flVideo,
      @NonNull GridLayout glImages, @NonNull TextView ivBack, @NonNull ImageView ivCollect,
      @NonNull ImageView ivLike, @NonNull TextView ivReport, @NonNull ImageView ivVideoCover,
      @NonNull LinearLayout llAuthorInfo, @NonNull LinearLayout llBottomBar,
      @NonNull LinearLayout llCollect, @NonNull LinearLayout llLike, @NonNull LinearLayout llShare,
      @NonNull LinearLayout llTags, @NonNull NestedScrollView nsvContent,
      @NonNull RecyclerView rvComments, @NonNull LinearLayout topBar,
      @NonNull TextView tvAuthorName, @NonNull TextView tvCommentCount,
      @NonNull TextView tvCommentSection, @NonNull TextView tvContent,
      @NonNull TextView tvLikeCount, @NonNull TextView tvLocationTag,
      @NonNull TextView tvNoComment, @NonNull TextView tvTag, @NonNull TextView tvTime,
      @NonNull TextView tvTitle, @NonNull TextView tvViewCount) {
    this.rootView = rootView;
    this.btnFollow = btnFollow;
    this.btnSend = btnSend;
    this.etComment = etComment;
    this.flAuthorAvatar = flAuthorAvatar;
    this.flVideo = flVideo;
    this.glImages = glImages;
    this.ivBack = ivBack;
    this.ivCollect = ivCollect;
    this.ivLike = ivLike;
    this.ivReport = ivReport;
    this.ivVideoCover = ivVideoCover;
    this.llAuthorInfo = llAuthorInfo;
    this.llBottomBar = llBottomBar;
    this.llCollect = llCollect;
    this.llLike = llLike;
    this.llShare = llShare;
    this.llTags = llTags;
    this.nsvContent = nsvContent;
    this.rvComments = rvComments;
    this.topBar = topBar;
    this.tvAuthorName = tvAuthorName;
    this.tvCommentCount = tvCommentCount;
    this.tvCommentSection = tvCommentSection;
    this.tvContent = tvContent;
    this.tvLikeCount = tvLikeCount;
    this.tvLocationTag = tvLocationTag;
    this.tvNoComment = tvNoComment;
    this.tvTag = tvTag;
    this.tvTime = tvTime;
    this.tvTitle = tvTitle;
    this.tvViewCount = tvViewCount;
  }

  /**
   * Hands back the exact view passed to bind, not a new one, typed as ConstraintLayout.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent and no attachment, so the returned root has no container layout params until
   * the caller places it.
   */
  @NonNull
  public static ActivityPostDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPostDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always declined here, yet a non-null parent still lets the inflater create
    // layout params that fit it; attaching happens by hand below.
    View root = inflater.inflate(R.layout.activity_post_detail, parent, false);
    // With attachToParent true, parent must be non-null, since addView is called on it directly.
    // With false, null is accepted.
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs after any addView, so a missing view throws with the root already inside parent.
    return bind(root);
  }

  /**
   * Public and static, so it works on any view tree whose root is a ConstraintLayout and that
   * holds all 31 required ids, including one inflated elsewhere.
   */
  @NonNull
  public static ActivityPostDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The label gives every failed lookup a single exit, leaving id set to the id that was not
    // found, so no separate error branch is needed per lookup.
    missingId: {
      // Lookups run in this fixed order and stop at the first miss. If btn_send and tv_time are
      // both absent, only btn_send is reported.
      id = R.id.btn_follow;
      // null means nothing with this id was found. A view with this id but of an incompatible
      // class instead raises ClassCastException at this assignment.
      TextView btnFollow = ViewBindings.findChildViewById(rootView, id);
      if (btnFollow == null) {
        break missingId;
      }

      id = R.id.btn_send;
      TextView btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.et_comment;
      EditText etComment = ViewBindings.findChildViewById(rootView, id);
      if (etComment == null) {
        break missingId;
      }

      id = R.id.fl_author_avatar;
      FrameLayout flAuthorAvatar = ViewBindings.findChildViewById(rootView, id);
      if (flAuthorAvatar == null) {
        break missingId;
      }

      id = R.id.fl_video;
      FrameLayout flVideo = ViewBindings.findChildViewById(rootView, id);
      if (flVideo == null) {
        break missingId;
      }

      id = R.id.gl_images;
      GridLayout glImages = ViewBindings.findChildViewById(rootView, id);
      if (glImages == null) {
        break missingId;
      }

      id = R.id.iv_back;
      TextView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_collect;
      ImageView ivCollect = ViewBindings.findChildViewById(rootView, id);
      if (ivCollect == null) {
        break missingId;
      }

      id = R.id.iv_like;
      ImageView ivLike = ViewBindings.findChildViewById(rootView, id);
      if (ivLike == null) {
        break missingId;
      }

      id = R.id.iv_report;
      TextView ivReport = ViewBindings.findChildViewById(rootView, id);
      if (ivReport == null) {
        break missingId;
      }

      id = R.id.iv_video_cover;
      ImageView ivVideoCover = ViewBindings.findChildViewById(rootView, id);
      if (ivVideoCover == null) {
        break missingId;
      }

      id = R.id.ll_author_info;
      LinearLayout llAuthorInfo = ViewBindings.findChildViewById(rootView, id);
      if (llAuthorInfo == null) {
        break missingId;
      }

      id = R.id.ll_bottom_bar;
      LinearLayout llBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (llBottomBar == null) {
        break missingId;
      }

      id = R.id.ll_collect;
      LinearLayout llCollect = ViewBindings.findChildViewById(rootView, id);
      if (llCollect == null) {
        break missingId;
      }

      id = R.id.ll_like;
      LinearLayout llLike = ViewBindings.findChildViewById(rootView, id);
      if (llLike == null) {
        break missingId;
      }

      id = R.id.ll_share;
      LinearLayout llShare = ViewBindings.findChildViewById(rootView, id);
      if (llShare == null) {
        break missingId;
      }

      id = R.id.ll_tags;
      LinearLayout llTags = ViewBindings.findChildViewById(rootView, id);
      if (llTags == null) {
        break missingId;
      }

      id = R.id.nsv_content;
      NestedScrollView nsvContent = ViewBindings.findChildViewById(rootView, id);
      if (nsvContent == null) {
        break missingId;
      }

      id = R.id.rv_comments;
      RecyclerView rvComments = ViewBindings.findChildViewById(rootView, id);
      if (rvComments == null) {
        break missingId;
      }

      id = R.id.top_bar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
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

      id = R.id.tv_comment_section;
      TextView tvCommentSection = ViewBindings.findChildViewById(rootView, id);
      if (tvCommentSection == null) {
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

      id = R.id.tv_location_tag;
      TextView tvLocationTag = ViewBindings.findChildViewById(rootView, id);
      if (tvLocationTag == null) {
        break missingId;
      }

      id = R.id.tv_no_comment;
      TextView tvNoComment = ViewBindings.findChildViewById(rootView, id);
      if (tvNoComment == null) {
        break missingId;
      }

      id = R.id.tv_tag;
      TextView tvTag = ViewBindings.findChildViewById(rootView, id);
      if (tvTag == null) {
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

      // The cast happens only after every lookup succeeds, so a root of another class fails here
      // with ClassCastException, not with the missing-view message.
      return new ActivityPostDetailBinding((ConstraintLayout) rootView, btnFollow, btnSend,
          etComment, flAuthorAvatar, flVideo, glImages, ivBack, ivCollect, ivLike, ivReport,
          ivVideoCover, llAuthorInfo, llBottomBar, llCollect, llLike, llShare, llTags, nsvContent,
          rvComments, topBar, tvAuthorName, tvCommentCount, tvCommentSection, tvContent, tvLikeCount,
          tvLocationTag, tvNoComment, tvTag, tvTime, tvTitle, tvViewCount);
    }
    // Only a break reaches this line, so id is the first lookup, in the order above, that returned
    // null. getResourceName yields text such as "com.obdavia.jiapu:id/btn_follow" for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null keeps bind and both inflate methods consistent with
    // their @NonNull results.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
