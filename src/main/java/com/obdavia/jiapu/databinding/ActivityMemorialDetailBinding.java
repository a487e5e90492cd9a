/*
 * Binds every view of the memorial detail screen layout into one object with a field per view, so
 * callers reach the views without repeated lookups. Callers either inflate the layout through one
 * of the two inflate methods, which both end in bind, or pass an already inflated root straight to
 * bind. bind looks up each required view under the root in a fixed order and builds the instance
 * only if all of them are found. The first view it cannot find stops the search, and a
 * NullPointerException names its resource ID. A built instance never changes, and getRoot returns
 * the ConstraintLayout that holds all the bound views.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

public final class ActivityMemorialDetailBinding implements ViewBinding {
  /**
   * Root of the inflated layout. It is kept private and handed out only through getRoot, which the
   * ViewBinding interface requires.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field below is final and is set once by the constructor with a view that bind has
   * already found, so none is null on a built instance.
   */
  @NonNull
  public final LinearLayout btnBow;

  @NonNull
  public final LinearLayout btnComment;

  @NonNull
  public final LinearLayout btnFlower;

  @NonNull
  public final TextView btnSend;

  @NonNull
  public final EditText etComment;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final ImageView ivMore;

  @NonNull
  public final LinearLayout llBirthWrap;

  @NonNull
  public final LinearLayout llInput;

  @NonNull
  public final LinearLayout llIntroWrap;

  @NonNull
  public final LinearLayout llPhotos;

  @NonNull
  public final LinearLayout llPhotosWrap;

  @NonNull
  public final NestedScrollView nsv;

  /**
   * Only the RecyclerView is bound here. Nothing in this class sets an adapter or layout manager
   * on it.
   */
  @NonNull
  public final RecyclerView rvComments;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvBirthDate;

  @NonNull
  public final TextView tvBowCount;

  @NonNull
  public final TextView tvBowHint;

  @NonNull
  public final TextView tvCommentCount;

  @NonNull
  public final TextView tvCommentSection;

  @NonNull
  public final TextView tvFlowerCount;

  @NonNull
  public final TextView tvFlowerHint;

  @NonNull
  public final TextView tvIntro;

  @NonNull
  public final TextView tvMemorialDate;

  @NonNull
  public final TextView tvNoComment;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   * The constructor stores them without checking them again.
   */
  private ActivityMemorialDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout btnBow, @NonNull LinearLayout btnComment,
      @NonNull LinearLayout btnFlower, @NonNull TextView btnSend, @NonNull EditText etComment,
      @NonNull ImageView ivBack, @NonNull ImageView ivCover, @NonNull ImageView ivMore,
      @NonNull LinearLayout llBirthWrap, @NonNull LinearLayout llInput,
      @NonNull LinearLayout llIntroWrap, @NonNull LinearLayout llPhotos,
      @NonNull LinearLayout llPhotosWrap, @NonNull NestedScrollView nsv,
      @NonNull RecyclerView rvComments, @NonNull ConstraintLayout topBar,
      @NonNull TextView tvBirthDate, @NonNull TextView tvBowCount, @NonNull TextView tvBowHint,
      @NonNull TextView tvCommentCount, @NonNull TextView tvCommentSection,
      @NonNull TextView tvFlowerCount, @NonNull TextView tvFlowerHint, @NonNull TextView tvIntro,
      @NonNull TextView tvMemorialDate, @NonNull TextView tvNoComment, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBow = btnBow;
    this.btnComment = btnComment;
    this.btnFlower = btnFlower;
    this.btnSend = btnSend;
    this.etComment = etComment;
    this.ivBack = ivBack;
    this.ivCover = ivCover;
    this.ivMore = ivMore;
    this.llBirthWrap = llBirthWrap;
    this.llInput = llInput;
    this.llIntroWrap = llIntroWrap;
    this.llPhotos = llPhotos;
    this.llPhotosWrap = llPhotosWrap;
    this.nsv = nsv;
    this.rvComments = rvComments;
    this.topBar = topBar;
    this.tvBirthDate = tvBirthDate;
    this.tvBowCount = tvBowCount;
    this.tvBowHint = tvBowHint;
    this.tvCommentCount = tvCommentCount;
    this.tvCommentSection = tvCommentSection;
    this.tvFlowerCount = tvFlowerCount;
    this.tvFlowerHint = tvFlowerHint;
    this.tvIntro = tvIntro;
    this.tvMemorialDate = tvMemorialDate;
    this.tvNoComment = tvNoComment;
    this.tvTitle = tvTitle;
  }

  /**
   * The covariant override narrows the return type from View to ConstraintLayout, so callers need
   * no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root is neither attached to a container nor given
   * layout params by one.
   */
  @NonNull
  public static ActivityMemorialDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against parent only so the root gets layout params that match that container.
   * attachToRoot is always false, so inflate returns the layout's own top view rather than the
   * parent.
   */
  @NonNull
  public static ActivityMemorialDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_memorial_detail, parent, false);
    // The root is attached by hand afterward, so the view passed to bind stays the layout root.
    // When attachToParent is true, parent must be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMemorialDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be named in the exception.
    int id;
    // The labeled block has two exits: the return at its end when all lookups succeed, or a break
    // from any failed lookup, which falls through to the throw below. Lookups run in field order,
    // so the first absent view is the one reported. For example, if btn_bow is found but
    // btn_comment is not, id still holds R.id.btn_comment at the break, and that name goes into
    // the message.
    missingId: {
      id = R.id.btn_bow;
      // The target type is inferred from the variable. A view with this ID but an incompatible
      // class throws ClassCastException at this assignment instead of producing null.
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

      id = R.id.iv_more;
      ImageView ivMore = ViewBindings.findChildViewById(rootView, id);
      if (ivMore == null) {
        break missingId;
      }

      id = R.id.ll_birth_wrap;
      LinearLayout llBirthWrap = ViewBindings.findChildViewById(rootView, id);
      if (llBirthWrap == null) {
        break missingId;
      }

      id = R.id.ll_input;
      LinearLayout llInput = ViewBindings.findChildViewById(rootView, id);
      if (llInput == null) {
        break missingId;
      }

      id = R.id.ll_intro_wrap;
      LinearLayout llIntroWrap = ViewBindings.findChildViewById(rootView, id);
      if (llIntroWrap == null) {
        break missingId;
      }

      id = R.id.ll_photos;
      LinearLayout llPhotos = ViewBindings.findChildViewById(rootView, id);
      if (llPhotos == null) {
        break missingId;
      }

      id = R.id.ll_photos_wrap;
      LinearLayout llPhotosWrap = ViewBindings.findChildViewById(rootView, id);
      if (llPhotosWrap == null) {
        break missingId;
      }

      id = R.id.nsv;
      NestedScrollView nsv = ViewBindings.findChildViewById(rootView, id);
      if (nsv == null) {
        break missingId;
      }

      id = R.id.rv_comments;
      RecyclerView rvComments = ViewBindings.findChildViewById(rootView, id);
      if (rvComments == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_birth_date;
      TextView tvBirthDate = ViewBindings.findChildViewById(rootView, id);
      if (tvBirthDate == null) {
        break missingId;
      }

      id = R.id.tv_bow_count;
      TextView tvBowCount = ViewBindings.findChildViewById(rootView, id);
      if (tvBowCount == null) {
        break missingId;
      }

      id = R.id.tv_bow_hint;
      TextView tvBowHint = ViewBindings.findChildViewById(rootView, id);
      if (tvBowHint == null) {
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

      id = R.id.tv_flower_hint;
      TextView tvFlowerHint = ViewBindings.findChildViewById(rootView, id);
      if (tvFlowerHint == null) {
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

      id = R.id.tv_no_comment;
      TextView tvNoComment = ViewBindings.findChildViewById(rootView, id);
      if (tvNoComment == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast assumes the layout's top view is a ConstraintLayout. Any other root type fails
      // here with ClassCastException.
      return new ActivityMemorialDetailBinding((ConstraintLayout) rootView, btnBow, btnComment,
          btnFlower, btnSend, etComment, ivBack, ivCover, ivMore, llBirthWrap, llInput, llIntroWrap,
          llPhotos, llPhotosWrap, nsv, rvComments, topBar, tvBirthDate, tvBowCount, tvBowHint,
          tvCommentCount, tvCommentSection, tvFlowerCount, tvFlowerHint, tvIntro, tvMemorialDate,
          tvNoComment, tvTitle);
    }
    // Reached only after a break. getResourceName turns the recorded ID into a readable name of
    // the form package:id/btn_comment. It throws Resources.NotFoundException if these resources do
    // not know the ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
