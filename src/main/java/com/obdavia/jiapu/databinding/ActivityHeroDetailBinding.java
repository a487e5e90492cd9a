/*
 * Holds typed references to the ConstraintLayout root and 24 child views of the
 * activity_hero_detail layout, so callers reach them without repeated ID lookups. Either inflate
 * method builds the view tree and passes its root to bind. bind resolves every child by ID and,
 * only if all are found, hands them to the private constructor. A missing child ends bind with an
 * exception that names its ID, so every public field of a returned binding is non-null.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityHeroDetailBinding implements ViewBinding {
  /**
   * The view that bind received, stored after bind's ConstraintLayout cast; getRoot returns it
   * unchanged.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout btnBow;

  @NonNull
  public final LinearLayout btnComment;

  @NonNull
  public final LinearLayout btnFlower;

  @NonNull
  public final FrameLayout flCover;

  @NonNull
  public final FrameLayout flDanmakuB1;

  @NonNull
  public final FrameLayout flDanmakuB2;

  @NonNull
  public final FrameLayout flDanmakuRow1;

  @NonNull
  public final FrameLayout flDanmakuRow2;

  @NonNull
  public final FrameLayout flDanmakuTop;

  @NonNull
  public final FrameLayout flDanmuTracks;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final LinearLayout llDanmaku;

  @NonNull
  public final LinearLayout llIntroWrap;

  /**
   * A ConstraintLayout nested inside the root, separate from the root reference that getRoot
   * returns.
   */
  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvBowCount;

  @NonNull
  public final TextView tvCommentCount;

  @NonNull
  public final TextView tvDanmakuToggle;

  @NonNull
  public final TextView tvFlowerCount;

  @NonNull
  public final TextView tvIntro;

  @NonNull
  public final TextView tvMemorialDate;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvViewCount;

  /**
   * Private, so bind is the only way to create a binding; bind null-checks every argument first,
   * which is what backs the NonNull marks on the public fields.
   */
  private ActivityHeroDetailBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout btnBow,
      @NonNull LinearLayout btnComment, @NonNull LinearLayout btnFlower,
      @NonNull FrameLayout flCover, @NonNull FrameLayout flDanmakuB1,
      @NonNull FrameLayout flDanmakuB2, @NonNull FrameLayout flDanmakuRow1,
      @NonNull FrameLayout flDanmakuRow2, @NonNull FrameLayout flDanmakuTop,
      @NonNull FrameLayout flDanmuTracks, @NonNull ImageView ivBack, @NonNull ImageView ivCover,
      @NonNull LinearLayout llDanmaku, @NonNull LinearLayout llIntroWrap,
      @NonNull ConstraintLayout topBar, @NonNull TextView tvBowCount,
      @NonNull TextView tvCommentCount, @NonNull TextView tvDanmakuToggle,
      @NonNull TextView tvFlowerCount, @NonNull TextView tvIntro,
      @NonNull TextView tvMemorialDate, @NonNull TextView tvName, @NonNull TextView tvTitle,
      @NonNull TextView tvViewCount) {
    this.rootView = rootView;
    this.btnBow = btnBow;
    this.btnComment = btnComment;
    this.btnFlower = btnFlower;
    this.flCover = flCover;
    this.flDanmakuB1 = flDanmakuB1;
    this.flDanmakuB2 = flDanmakuB2;
    this.flDanmakuRow1 = flDanmakuRow1;
    this.flDanmakuRow2 = flDanmakuRow2;
    this.flDanmakuTop = flDanmakuTop;
    this.flDanmuTracks = flDanmuTracks;
    this.ivBack = ivBack;
    this.ivCover = ivCover;
    this.llDanmaku = llDanmaku;
    this.llIntroWrap = llIntroWrap;
    this.topBar = topBar;
    this.tvBowCount = tvBowCount;
    this.tvCommentCount = tvCommentCount;
    this.tvDanmakuToggle = tvDanmakuToggle;
    this.tvFlowerCount = tvFlowerCount;
    this.tvIntro = tvIntro;
    this.tvMemorialDate = tvMemorialDate;
    this.tvName = tvName;
    this.tvTitle = tvTitle;
    this.tvViewCount = tvViewCount;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root gets no layout params from a parent
   * view.
   */
  @NonNull
  public static ActivityHeroDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHeroDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attaching, because with true LayoutInflater would return
    // the parent instead of the new root that bind needs; the parent only supplies layout params
    // here.
    View root = inflater.inflate(R.layout.activity_hero_detail, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required child in a fixed order inside the labeled block, and any null result
   * breaks out with id still holding that view's ID, skipping the constructor. Each local's
   * declared type is enforced by the cast that the generic return inserts, so a view of another
   * class under one of these IDs throws ClassCastException rather than yielding null.
   */
  @NonNull
  public static ActivityHeroDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The order of these lookups decides which ID gets reported: if both btn_bow and tv_name are
      // missing, only btn_bow is named, because the first break ends the search.
      id = R.id.btn_bow;
      LinearLayout btnBow = ViewBindings.findChildViewById(rootView, id);
      // findChildViewById returns null when no view with this ID is found under rootView, and that
      // is the only condition that leaves the block early.
      if (btnBow == null) {
        break missingId;
      }

      id = R.id.btn_comment;
      LinearLayout btnComment = ViewBindings.findChildViewById(rootView, id);
      if (btnComment == null) {
        break missingId;
      }

      id = R.id.btn_flower;
      LinearLayout btnFlower = ViewBindings.findChildViewById(rootView, id);
      if (btnFlower == null) {
        break missingId;
      }

      id = R.id.fl_cover;
      FrameLayout flCover = ViewBindings.findChildViewById(rootView, id);
      if (flCover == null) {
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

      id = R.id.fl_danmaku_row1;
      FrameLayout flDanmakuRow1 = ViewBindings.findChildViewById(rootView, id);
      if (flDanmakuRow1 == null) {
        break missingId;
      }

      id = R.id.fl_danmaku_row2;
      FrameLayout flDanmakuRow2 = ViewBindings.findChildViewById(rootView, id);
      if (flDanmakuRow2 == null) {
        break missingId;
      }

      id = R.id.fl_danmaku_top;
      FrameLayout flDanmakuTop = ViewBindings.findChildViewById(rootView, id);
      if (flDanmakuTop == null) {
        break missingId;
      }

      id = R.id.fl_danmu_tracks;
      FrameLayout flDanmuTracks = ViewBindings.findChildViewById(rootView, id);
      if (flDanmuTracks == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.ll_danmaku;
      LinearLayout llDanmaku = ViewBindings.findChildViewById(rootView, id);
      if (llDanmaku == null) {
        break missingId;
      }

      id = R.id.ll_intro_wrap;
      LinearLayout llIntroWrap = ViewBindings.findChildViewById(rootView, id);
      if (llIntroWrap == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.tv_intro;
      TextView tvIntro = ViewBindings.findChildViewById(rootView, id);
      if (tvIntro == null) {
        break missingId;
      }

      id = R.id.tv_memorial_date;
      TextView tvMemorialDate = ViewBindings.findChildViewById(rootView, id);
      if (tvMemorialDate == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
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

      // Reached only when all 24 lookups succeeded; the cast requires the view passed to bind to
      // be a ConstraintLayout, otherwise ClassCastException is thrown here, after the lookups.
      return new ActivityHeroDetailBinding((ConstraintLayout) rootView, btnBow, btnComment,
          btnFlower, flCover, flDanmakuB1, flDanmakuB2, flDanmakuRow1, flDanmakuRow2, flDanmakuTop,
          flDanmuTracks, ivBack, ivCover, llDanmaku, llIntroWrap, topBar, tvBowCount, tvCommentCount,
          tvDanmakuToggle, tvFlowerCount, tvIntro, tvMemorialDate, tvName, tvTitle, tvViewCount);
    }
    // getResourceName returns "package:type/entry". For example, if tv_name is missing, the
    // message reads "Missing required view with ID: com.obdavia.jiapu:id/tv_name".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
