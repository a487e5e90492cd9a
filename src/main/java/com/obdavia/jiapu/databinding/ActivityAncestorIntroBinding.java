/*
 * Turns the activity_ancestor_intro layout into one object that holds the ConstraintLayout root
 * and a typed, non-null reference to each of its 26 looked-up child views. Both inflate overloads
 * lead into bind, and bind leads into the private constructor, so every instance comes out of bind
 * with all views found. bind looks the views up one at a time by resource ID. It stops at the
 * first absent one and throws a NullPointerException that names it. An instance holds nothing
 * beyond these final references, so a caller keeps one per inflated layout and reads views through
 * its fields.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

/**
 * Each public field is final and set only by the private constructor, which only bind calls, so a
 * caller never sees a half-filled binding.
 */
public final class ActivityAncestorIntroBinding implements ViewBinding {
  /**
   * This is the same View that was passed to bind, narrowed to ConstraintLayout by the cast there;
   * getRoot hands it back.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnSend;

  @NonNull
  public final EditText etComment;

  @NonNull
  public final FrameLayout flCoverWrap;

  @NonNull
  public final FrameLayout flDanmakuB1;

  @NonNull
  public final FrameLayout flDanmakuB2;

  @NonNull
  public final FrameLayout flDanmakuTop;

  /**
   * Declared as a TextView, so the view carrying R.id.iv_back in the layout must be a TextView or
   * a subclass, or bind fails with a ClassCastException.
   */
  @NonNull
  public final TextView ivBack;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final LinearLayout llBottomBar;

  @NonNull
  public final LinearLayout llBow;

  @NonNull
  public final LinearLayout llComments;

  @NonNull
  public final LinearLayout llCommentsSection;

  @NonNull
  public final LinearLayout llFlower;

  @NonNull
  public final NestedScrollView svContent;

  @NonNull
  public final RelativeLayout topBar;

  @NonNull
  public final TextView tvBowCount;

  @NonNull
  public final TextView tvCommentCount;

  @NonNull
  public final TextView tvCommentsTitle;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvDanmakuToggle;

  @NonNull
  public final TextView tvFlowerCount;

  @NonNull
  public final TextView tvFlowerTime;

  @NonNull
  public final TextView tvNoComment;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvViewCount;

  /**
   * Stores each argument as it is, without checks; the non-null promise of the fields rests on
   * bind having tested every lookup before calling this.
   */
  private ActivityAncestorIntroBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnSend, @NonNull EditText etComment, @NonNull FrameLayout flCoverWrap,
      @NonNull FrameLayout flDanmakuB1, @NonNull FrameLayout flDanmakuB2,
      @NonNull FrameLayout flDanmakuTop, @NonNull TextView ivBack, @NonNull ImageView ivCover,
      @NonNull LinearLayout llBottomBar, @NonNull LinearLayout llBow,
      @NonNull LinearLayout llComments, @NonNull LinearLayout llCommentsSection,
      @NonNull LinearLayout llFlower, @NonNull NestedScrollView svContent,
      @NonNull RelativeLayout topBar, @NonNull TextView tvBowCount, @NonNull TextView tvCommentCount,
      @NonNull TextView tvCommentsTitle, @NonNull TextView tvContent,
      @NonNull TextView tvDanmakuToggle, @NonNull TextView tvFlowerCount,
      @NonNull TextView tvFlowerTime, @NonNull TextView tvNoComment, @NonNull TextView tvSubtitle,
      @NonNull TextView tvTitle, @NonNull TextView tvViewCount) {
    this.rootView = rootView;
    this.btnSend = btnSend;
    this.etComment = etComment;
    this.flCoverWrap = flCoverWrap;
    this.flDanmakuB1 = flDanmakuB1;
    this.flDanmakuB2 = flDanmakuB2;
    this.flDanmakuTop = flDanmakuTop;
    this.ivBack = ivBack;
    this.ivCover = ivCover;
    this.llBottomBar = llBottomBar;
    this.llBow = llBow;
    this.llComments = llComments;
    this.llCommentsSection = llCommentsSection;
    this.llFlower = llFlower;
    this.svContent = svContent;
    this.topBar = topBar;
    this.tvBowCount = tvBowCount;
    this.tvCommentCount = tvCommentCount;
    this.tvCommentsTitle = tvCommentsTitle;
    this.tvContent = tvContent;
    this.tvDanmakuToggle = tvDanmakuToggle;
    this.tvFlowerCount = tvFlowerCount;
    this.tvFlowerTime = tvFlowerTime;
    this.tvNoComment = tvNoComment;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
    this.tvViewCount = tvViewCount;
  }

  /**
   * Returns the root stored at construction, the top of the view tree the fields point into;
   * repeated calls give the same object.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the layout_ attributes on the layout's root are not turned into
   * LayoutParams and nothing is attached; the caller places getRoot itself.
   */
  @NonNull
  public static ActivityAncestorIntroBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; with a null parent and true,
   * parent.addView throws a NullPointerException.
   */
  @NonNull
  public static ActivityAncestorIntroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false here even when attaching, so inflate returns the layout root rather than
    // parent; a non-null parent is still used to build the root's LayoutParams.
    View root = inflater.inflate(R.layout.activity_ancestor_intro, parent, false);
    // Attaching is done by hand after inflation and before bind runs, so bind searches the same
    // tree whether or not it was added.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also usable on a view inflated elsewhere; rootView must be a ConstraintLayout holding every
   * listed ID below it, or this throws NullPointerException for a missing view or
   * ClassCastException for a wrong type.
   */
  @NonNull
  public static ActivityAncestorIntroBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with id holding its resource ID.
    int id;
    // Lookups run in a fixed order, so when several views are absent the exception names the first
    // in this order, btn_send before et_comment and so on.
    missingId: {
      // id is assigned before each lookup so that, on a break, the code after the block reads the
      // ID of the lookup that failed; for example, if tv_title is absent, id equals R.id.tv_title
      // there.
      id = R.id.btn_send;
      // The result type is inferred from the declared variable, so each lookup also checks the
      // found view's class against the field's type.
      TextView btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.et_comment;
      EditText etComment = ViewBindings.findChildViewById(rootView, id);
      if (etComment == null) {
        break missingId;
      }

      id = R.id.fl_cover_wrap;
      FrameLayout flCoverWrap = ViewBindings.findChildViewById(rootView, id);
      if (flCoverWrap == null) {
        break missingId;
      }

      id = R.id.fl_danmaku_b1;
      FrameLayout flDanmakuB1 = ViewBindings.findChildViewById(rootView, id);
      if (flDanmakuB1 == null) {
        break missingId;
      }

      id = R.id.fl_danmaku_b2;
      FrameLayout flDanmakuB2 = ViewBindings.findChildViewById(rootView, id);
      if (flDanmakuB2 == null) {
        break missingId;
      }

      id = R.id.fl_danmaku_top;
      FrameLayout flDanmakuTop = ViewBindings.findChildViewById(rootView, id);
      if (flDanmakuTop == null) {
        break missingId;
      }

      id = R.id.iv_back;
      TextView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.ll_bottom_bar;
      LinearLayout llBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (llBottomBar == null) {
        break missingId;
      }

      id = R.id.ll_bow;
      LinearLayout llBow = ViewBindings.findChildViewById(rootView, id);
      if (llBow == null) {
        break missingId;
      }

      id = R.id.ll_comments;
      LinearLayout llComments = ViewBindings.findChildViewById(rootView, id);
      if (llComments == null) {
        break missingId;
      }

      id = R.id.ll_comments_section;
      LinearLayout llCommentsSection = ViewBindings.findChildViewById(rootView, id);
      if (llCommentsSection == null) {
        break missingId;
      }

      id = R.id.ll_flower;
      LinearLayout llFlower = ViewBindings.findChildViewById(rootView, id);
      if (llFlower == null) {
        break missingId;
      }

      id = R.id.sv_content;
      NestedScrollView svContent = ViewBindings.findChildViewById(rootView, id);
      if (svContent == null) {
        break missingId;
      }

      id = R.id.top_bar;
      RelativeLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_bow_count;
      TextView tvBowCount = ViewBindings.findChildViewById(rootView, id);
      if (tvBowCount == null) {
        break missingId;
      }

      id = R.id.tv_comment_count;
      TextView tvCommentCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCommentCount == null) {
        break missingId;
      }

      id = R.id.tv_comments_title;
      TextView tvCommentsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCommentsTitle == null) {
        break missingId;
      }

      id = R.id.tv_content;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tv_danmaku_toggle;
      TextView tvDanmakuToggle = ViewBindings.findChildViewById(rootView, id);
      if (tvDanmakuToggle == null) {
        break missingId;
      }

      id = R.id.tv_flower_count;
      TextView tvFlowerCount = ViewBindings.findChildViewById(rootView, id);
      if (tvFlowerCount == null) {
        break missingId;
      }

      id = R.id.tv_flower_time;
      TextView tvFlowerTime = ViewBindings.findChildViewById(rootView, id);
      if (tvFlowerTime == null) {
        break missingId;
      }

      id = R.id.tv_no_comment;
      TextView tvNoComment = ViewBindings.findChildViewById(rootView, id);
      if (tvNoComment == null) {
        break missingId;
      }

      id = R.id.tv_subtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // This is the last check: getting past it means all 26 lookups returned non-null views.
      id = R.id.tv_view_count;
      TextView tvViewCount = ViewBindings.findChildViewById(rootView, id);
      if (tvViewCount == null) {
        break missingId;
      }

      // Reached only when no break fired; the cast throws ClassCastException if the layout root is
      // not a ConstraintLayout.
      return new ActivityAncestorIntroBinding((ConstraintLayout) rootView, btnSend, etComment,
          flCoverWrap, flDanmakuB1, flDanmakuB2, flDanmakuTop, ivBack, ivCover, llBottomBar, llBow,
          llComments, llCommentsSection, llFlower, svContent, topBar, tvBowCount, tvCommentCount,
          tvCommentsTitle, tvContent, tvDanmakuToggle, tvFlowerCount, tvFlowerTime, tvNoComment,
          tvSubtitle, tvTitle, tvViewCount);
    }
    // Turns the failing integer ID into its package:type/entry resource name for the message,
    // using rootView's Resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Fails at once rather than returning a binding with a null field, which keeps the @NonNull
    // annotations on the fields true.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
