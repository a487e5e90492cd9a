/*
 * Binds the ancestor figure detail layout, whose root is a LinearLayout, to twenty-two typed
 * fields. The inflate overloads inflate the layout resource and pass the root to bind. bind looks
 * up each required id in a fixed order and calls the private constructor only when none is
 * missing. A missing id ends the search with an exception that names it. The finished object only
 * holds final references to views in that one tree.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

/**
 * The fields mix several view kinds: LinearLayout rows, two FrameLayout rows, an EditText, a
 * RecyclerView and a ScrollView. Each is declared with the exact type bind casts to, so the layout
 * must supply that type or a subclass for each id.
 */
public final class ActivityAncestorFigureDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout btnBow;

  @NonNull
  public final LinearLayout btnComment;

  @NonNull
  public final LinearLayout btnFlower;

  /**
   * btnSend is a TextView, not a Button, so callers get TextView methods only unless they cast.
   */
  @NonNull
  public final TextView btnSend;

  @NonNull
  public final EditText etComment;

  @NonNull
  public final FrameLayout flDanmakuRow1;

  @NonNull
  public final FrameLayout flDanmakuRow2;

  @NonNull
  public final ImageView ivAvatar;

  /**
   * ivBack is typed as a TextView here, although the ancestor detail binding types the same id as
   * an ImageView. Each layout defines its own view for the shared id, and the lookup stays inside
   * this root.
   */
  @NonNull
  public final TextView ivBack;

  @NonNull
  public final LinearLayout llDanmaku;

  @NonNull
  public final LinearLayout llIntroWrap;

  @NonNull
  public final RecyclerView rvComments;

  @NonNull
  public final ScrollView svScroll;

  @NonNull
  public final TextView tvBowCount;

  @NonNull
  public final TextView tvCommentCount;

  @NonNull
  public final TextView tvCommentSection;

  @NonNull
  public final TextView tvFlowerCount;

  @NonNull
  public final TextView tvIntro;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvNoComment;

  @NonNull
  public final TextView tvSurname;

  @NonNull
  public final TextView tvTitle;

  /**
   * Only bind calls this, so every argument is a non-null view found under the root that is passed
   * first.
   */
  private ActivityAncestorFigureDetailBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout btnBow, @NonNull LinearLayout btnComment,
      @NonNull LinearLayout btnFlower, @NonNull TextView btnSend, @NonNull EditText etComment,
      @NonNull FrameLayout flDanmakuRow1, @NonNull FrameLayout flDanmakuRow2,
      @NonNull ImageView ivAvatar, @NonNull TextView ivBack, @NonNull LinearLayout llDanmaku,
      @NonNull LinearLayout llIntroWrap, @NonNull RecyclerView rvComments,
      @NonNull ScrollView svScroll, @NonNull TextView tvBowCount, @NonNull TextView tvCommentCount,
      @NonNull TextView tvCommentSection, @NonNull TextView tvFlowerCount,
      @NonNull TextView tvIntro, @NonNull TextView tvName, @NonNull TextView tvNoComment,
      @NonNull TextView tvSurname, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBow = btnBow;
    this.btnComment = btnComment;
    this.btnFlower = btnFlower;
    this.btnSend = btnSend;
    this.etComment = etComment;
    this.flDanmakuRow1 = flDanmakuRow1;
    this.flDanmakuRow2 = flDanmakuRow2;
    this.ivAvatar = ivAvatar;
    this.ivBack = ivBack;
    this.llDanmaku = llDanmaku;
    this.llIntroWrap = llIntroWrap;
    this.rvComments = rvComments;
    this.svScroll = svScroll;
    this.tvBowCount = tvBowCount;
    this.tvCommentCount = tvCommentCount;
    this.tvCommentSection = tvCommentSection;
    this.tvFlowerCount = tvFlowerCount;
    this.tvIntro = tvIntro;
    this.tvName = tvName;
    this.tvNoComment = tvNoComment;
    this.tvSurname = tvSurname;
    this.tvTitle = tvTitle;
  }

  /**
   * Returns the LinearLayout that bind received, which contains every field of this binding.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and attachToParent false, so the root is neither attached nor
   * given a container's layout params.
   */
  @NonNull
  public static ActivityAncestorFigureDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent goes to the inflater only to supply layout params, and attaching happens afterwards
   * through addView. Passing true with a null parent makes that addView call throw.
   */
  @NonNull
  public static ActivityAncestorFigureDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_ancestor_figure_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A null result at any step breaks out of the labeled block to the throw at the end. Because id
   * is reassigned before each lookup, it names the first view that failed. For example, if views
   * up to tv_intro are found but tv_name is absent, the break leaves id equal to R.id.tv_name, and
   * that name appears in the message.
   */
  @NonNull
  public static ActivityAncestorFigureDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btn_bow;
      LinearLayout btnBow = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.iv_back;
      // The unchecked generic result is cast to TextView on assignment, so a non-TextView with
      // this id raises a ClassCastException here.
      TextView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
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

      id = R.id.rv_comments;
      RecyclerView rvComments = ViewBindings.findChildViewById(rootView, id);
      if (rvComments == null) {
        break missingId;
      }

      id = R.id.sv_scroll;
      ScrollView svScroll = ViewBindings.findChildViewById(rootView, id);
      if (svScroll == null) {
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

      id = R.id.tv_comment_section;
      TextView tvCommentSection = ViewBindings.findChildViewById(rootView, id);
      if (tvCommentSection == null) {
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

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_no_comment;
      TextView tvNoComment = ViewBindings.findChildViewById(rootView, id);
      if (tvNoComment == null) {
        break missingId;
      }

      id = R.id.tv_surname;
      TextView tvSurname = ViewBindings.findChildViewById(rootView, id);
      if (tvSurname == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast to LinearLayout comes only after all twenty-two lookups succeed, so a root of
      // another type fails here instead of in the loop of checks.
      return new ActivityAncestorFigureDetailBinding((LinearLayout) rootView, btnBow, btnComment,
          btnFlower, btnSend, etComment, flDanmakuRow1, flDanmakuRow2, ivAvatar, ivBack, llDanmaku,
          llIntroWrap, rvComments, svScroll, tvBowCount, tvCommentCount, tvCommentSection,
          tvFlowerCount, tvIntro, tvName, tvNoComment, tvSurname, tvTitle);
    }
    // The numeric id is turned into its resource name so the message points to the id in the
    // layout; an id with no name makes getResourceName throw instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
