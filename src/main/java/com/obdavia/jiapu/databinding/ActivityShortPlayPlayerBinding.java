/*
 * Connects the short-play player layout to typed references for its views. inflate turns the
 * layout resource into a view tree and passes its top view to bind. bind looks up each required
 * child by id in a fixed order and hands them all to the private constructor. A lookup that finds
 * nothing ends the search at once, and the resource name of that id goes into a
 * NullPointerException, so an instance exists only when every view was found. Apart from these
 * final view references, the object keeps no state.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.obdavia.jiapu.R;

public final class ActivityShortPlayPlayerBinding implements ViewBinding {
  /**
   * Top view of the inflated tree, returned by getRoot(); bind stores the same FrameLayout in the
   * public root field as well.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final LinearLayout btnCollect;

  @NonNull
  public final LinearLayout btnComment;

  @NonNull
  public final TextView btnEpisodes;

  @NonNull
  public final LinearLayout btnLike;

  @NonNull
  public final LinearLayout btnShare;

  /**
   * Typed as TextView, not ImageView, so callers get TextView methods on it; btnEpisodes is a
   * TextView too.
   */
  @NonNull
  public final TextView ivBack;

  @NonNull
  public final ImageView ivCollect;

  @NonNull
  public final ImageView ivLike;

  @NonNull
  public final LinearLayout rightBar;

  /**
   * Not found by id: bind casts rootView itself, so root and getRoot() refer to the same object.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final SeekBar sbProgress;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvCollectCount;

  @NonNull
  public final TextView tvCommentCount;

  @NonNull
  public final TextView tvCurTime;

  @NonNull
  public final TextView tvEpNo;

  @NonNull
  public final TextView tvIntroSingle;

  @NonNull
  public final TextView tvLikeCount;

  @NonNull
  public final TextView tvPlayTitle;

  @NonNull
  public final TextView tvShareCount;

  @NonNull
  public final TextView tvSpeed;

  @NonNull
  public final TextView tvTotalTime;

  @NonNull
  public final ViewPager2 vpEpisodes;

  /**
   * Private, so each instance comes from bind after every lookup succeeded; argument order must
   * match the call in bind exactly, because many neighbouring parameters share a type and a swap
   * would still compile.
   */
  private ActivityShortPlayPlayerBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout bottomBar, @NonNull LinearLayout btnCollect,
      @NonNull LinearLayout btnComment, @NonNull TextView btnEpisodes,
      @NonNull LinearLayout btnLike, @NonNull LinearLayout btnShare, @NonNull TextView ivBack,
      @NonNull ImageView ivCollect, @NonNull ImageView ivLike, @NonNull LinearLayout rightBar,
      @NonNull FrameLayout root, @NonNull SeekBar sbProgress, @NonNull LinearLayout topBar,
      @NonNull TextView tvCollectCount, @NonNull TextView tvCommentCount,
      @NonNull TextView tvCurTime, @NonNull TextView tvEpNo, @NonNull TextView tvIntroSingle,
      @NonNull TextView tvLikeCount, @NonNull TextView tvPlayTitle, @NonNull TextView tvShareCount,
      @NonNull TextView tvSpeed, @NonNull TextView tvTotalTime, @NonNull ViewPager2 vpEpisodes) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnCollect = btnCollect;
    this.btnComment = btnComment;
    this.btnEpisodes = btnEpisodes;
    this.btnLike = btnLike;
    this.btnShare = btnShare;
    this.ivBack = ivBack;
    this.ivCollect = ivCollect;
    this.ivLike = ivLike;
    this.rightBar = rightBar;
    this.root = root;
    this.sbProgress = sbProgress;
    this.topBar = topBar;
    this.tvCollectCount = tvCollectCount;
    this.tvCommentCount = tvCommentCount;
    this.tvCurTime = tvCurTime;
    this.tvEpNo = tvEpNo;
    this.tvIntroSingle = tvIntroSingle;
    this.tvLikeCount = tvLikeCount;
    this.tvPlayTitle = tvPlayTitle;
    this.tvShareCount = tvShareCount;
    this.tvSpeed = tvSpeed;
    this.tvTotalTime = tvTotalTime;
    this.vpEpisodes = vpEpisodes;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShortPlayPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root view is inflated without layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShortPlayPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here lets a non-null parent still supply layout params while inflate returns
    // the new view itself; inflating with true would return the parent, which bind cannot use as
    // this layout's root.
    View root = inflater.inflate(R.layout.activity_short_play_player, parent, false);
    // The view is attached by hand afterwards; parent must be non-null whenever attachToParent is
    // true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShortPlayPlayerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // A break leaves this block with id still holding the failed lookup, skipping the return and
    // falling through to the throw below.
    missingId: {
      id = R.id.bottom_bar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btn_collect;
      LinearLayout btnCollect = ViewBindings.findChildViewById(rootView, id);
      if (btnCollect == null) {
        break missingId;
      }

      id = R.id.btn_comment;
      LinearLayout btnComment = ViewBindings.findChildViewById(rootView, id);
      if (btnComment == null) {
        break missingId;
      }

      id = R.id.btn_episodes;
      TextView btnEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (btnEpisodes == null) {
        break missingId;
      }

      id = R.id.btn_like;
      LinearLayout btnLike = ViewBindings.findChildViewById(rootView, id);
      if (btnLike == null) {
        break missingId;
      }

      id = R.id.btn_share;
      LinearLayout btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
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

      id = R.id.right_bar;
      LinearLayout rightBar = ViewBindings.findChildViewById(rootView, id);
      if (rightBar == null) {
        break missingId;
      }

      // The cast sits mid-sequence, so a wrong root type is only detected after the ten lookups
      // above succeed.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.sb_progress;
      SeekBar sbProgress = ViewBindings.findChildViewById(rootView, id);
      if (sbProgress == null) {
        break missingId;
      }

      id = R.id.top_bar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_collect_count;
      TextView tvCollectCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCollectCount == null) {
        break missingId;
      }

      id = R.id.tv_comment_count;
      TextView tvCommentCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCommentCount == null) {
        break missingId;
      }

      id = R.id.tv_cur_time;
      TextView tvCurTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCurTime == null) {
        break missingId;
      }

      id = R.id.tv_ep_no;
      TextView tvEpNo = ViewBindings.findChildViewById(rootView, id);
      if (tvEpNo == null) {
        break missingId;
      }

      id = R.id.tv_intro_single;
      TextView tvIntroSingle = ViewBindings.findChildViewById(rootView, id);
      if (tvIntroSingle == null) {
        break missingId;
      }

      id = R.id.tv_like_count;
      TextView tvLikeCount = ViewBindings.findChildViewById(rootView, id);
      if (tvLikeCount == null) {
        break missingId;
      }

      id = R.id.tv_play_title;
      TextView tvPlayTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayTitle == null) {
        break missingId;
      }

      id = R.id.tv_share_count;
      TextView tvShareCount = ViewBindings.findChildViewById(rootView, id);
      if (tvShareCount == null) {
        break missingId;
      }

      id = R.id.tv_speed;
      TextView tvSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeed == null) {
        break missingId;
      }

      id = R.id.tv_total_time;
      TextView tvTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalTime == null) {
        break missingId;
      }

      id = R.id.vp_episodes;
      ViewPager2 vpEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (vpEpisodes == null) {
        break missingId;
      }

      // Reached only when every lookup above returned a view, so all constructor arguments are
      // non-null.
      return new ActivityShortPlayPlayerBinding((FrameLayout) rootView, bottomBar, btnCollect,
          btnComment, btnEpisodes, btnLike, btnShare, ivBack, ivCollect, ivLike, rightBar, root,
          sbProgress, topBar, tvCollectCount, tvCommentCount, tvCurTime, tvEpNo, tvIntroSingle,
          tvLikeCount, tvPlayTitle, tvShareCount, tvSpeed, tvTotalTime, vpEpisodes);
    }
    // Turns the int id into its full resource name; for example, if sb_progress is absent, the ten
    // lookups before it succeed, id holds R.id.sb_progress at the break, and the message ends in
    // id/sb_progress.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is thrown even though nothing was dereferenced, so callers see a
    // missing view as this exception type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
