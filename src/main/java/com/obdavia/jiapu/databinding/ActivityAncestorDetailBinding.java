/*
 * Binds the ancestor detail layout to typed fields so callers reach its views without repeated
 * lookups. Either inflate overload builds the view tree from the layout resource and passes its
 * root to bind. bind searches that tree for twenty-two required ids in a fixed order. It builds
 * the object through the private constructor only when every lookup succeeds. At the first absent
 * id it throws instead, so a partly filled binding is never returned, and afterwards the object
 * just holds final references.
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

/**
 * Each public field is set once in the constructor and never reassigned, so all of them stay tied
 * to the single tree that bind searched.
 */
public final class ActivityAncestorDetailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout btnBow;

  @NonNull
  public final LinearLayout btnComment;

  @NonNull
  public final LinearLayout btnFlower;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivFiguresMore;

  @NonNull
  public final ImageView ivPostsMore;

  @NonNull
  public final LinearLayout llFigures;

  @NonNull
  public final LinearLayout llFiguresWrap;

  @NonNull
  public final LinearLayout llPosts;

  @NonNull
  public final LinearLayout llPostsWrap;

  @NonNull
  public final NestedScrollView nsvScroll;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvBowCount;

  @NonNull
  public final TextView tvCommentCount;

  @NonNull
  public final TextView tvFiguresTitle;

  @NonNull
  public final TextView tvFlowerCount;

  @NonNull
  public final TextView tvPostsEmpty;

  @NonNull
  public final TextView tvPostsTitle;

  @NonNull
  public final TextView tvSource;

  @NonNull
  public final TextView tvSourceMore;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so bind is the only way to obtain an instance, and every argument comes from a
   * successful lookup under the same root.
   */
  private ActivityAncestorDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout btnBow, @NonNull LinearLayout btnComment,
      @NonNull LinearLayout btnFlower, @NonNull ImageView ivAvatar, @NonNull ImageView ivBack,
      @NonNull ImageView ivFiguresMore, @NonNull ImageView ivPostsMore,
      @NonNull LinearLayout llFigures, @NonNull LinearLayout llFiguresWrap,
      @NonNull LinearLayout llPosts, @NonNull LinearLayout llPostsWrap,
      @NonNull NestedScrollView nsvScroll, @NonNull ConstraintLayout topBar,
      @NonNull TextView tvBowCount, @NonNull TextView tvCommentCount,
      @NonNull TextView tvFiguresTitle, @NonNull TextView tvFlowerCount,
      @NonNull TextView tvPostsEmpty, @NonNull TextView tvPostsTitle, @NonNull TextView tvSource,
      @NonNull TextView tvSourceMore, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBow = btnBow;
    this.btnComment = btnComment;
    this.btnFlower = btnFlower;
    this.ivAvatar = ivAvatar;
    this.ivBack = ivBack;
    this.ivFiguresMore = ivFiguresMore;
    this.ivPostsMore = ivPostsMore;
    this.llFigures = llFigures;
    this.llFiguresWrap = llFiguresWrap;
    this.llPosts = llPosts;
    this.llPostsWrap = llPostsWrap;
    this.nsvScroll = nsvScroll;
    this.topBar = topBar;
    this.tvBowCount = tvBowCount;
    this.tvCommentCount = tvCommentCount;
    this.tvFiguresTitle = tvFiguresTitle;
    this.tvFlowerCount = tvFlowerCount;
    this.tvPostsEmpty = tvPostsEmpty;
    this.tvPostsTitle = tvPostsTitle;
    this.tvSource = tvSource;
    this.tvSourceMore = tvSourceMore;
    this.tvTitle = tvTitle;
  }

  /**
   * Returns the very view bind received, already cast to ConstraintLayout; it is the top of the
   * tree that contains every bound field.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and no attaching, so the root gets no
   * layout params from any container.
   */
  @NonNull
  public static ActivityAncestorDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is never asked to attach, but it still gets parent so the root's layout params
   * can be built from that container. Attaching is done by hand with addView. When attachToParent
   * is true, parent must be non-null, since addView is called on it directly.
   */
  @NonNull
  public static ActivityAncestorDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_ancestor_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so if a view is missing the exception is thrown with
    // the root already added to parent.
    return bind(root);
  }

  /**
   * After each lookup a null check breaks out of the labeled block, jumping past the return to the
   * error path. The local id always holds the id tried last, so the message names the first
   * missing view. For example, if every view before tv_source exists but tv_source does not, id
   * equals R.id.tv_source at the break and the message ends with that resource's name.
   */
  @NonNull
  public static ActivityAncestorDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btn_bow;
      // findChildViewById searches below rootView only, so ids shared with other layouts still
      // resolve to this layout's views. A view with this id but of another type fails with a
      // ClassCastException at this assignment, not through the missing-view path.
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

      id = R.id.iv_figures_more;
      ImageView ivFiguresMore = ViewBindings.findChildViewById(rootView, id);
      if (ivFiguresMore == null) {
        break missingId;
      }

      id = R.id.iv_posts_more;
      ImageView ivPostsMore = ViewBindings.findChildViewById(rootView, id);
      if (ivPostsMore == null) {
        break missingId;
      }

      id = R.id.ll_figures;
      LinearLayout llFigures = ViewBindings.findChildViewById(rootView, id);
      if (llFigures == null) {
        break missingId;
      }

      id = R.id.ll_figures_wrap;
      LinearLayout llFiguresWrap = ViewBindings.findChildViewById(rootView, id);
      if (llFiguresWrap == null) {
        break missingId;
      }

      id = R.id.ll_posts;
      LinearLayout llPosts = ViewBindings.findChildViewById(rootView, id);
      if (llPosts == null) {
        break missingId;
      }

      id = R.id.ll_posts_wrap;
      LinearLayout llPostsWrap = ViewBindings.findChildViewById(rootView, id);
      if (llPostsWrap == null) {
        break missingId;
      }

      id = R.id.nsv_scroll;
      NestedScrollView nsvScroll = ViewBindings.findChildViewById(rootView, id);
      if (nsvScroll == null) {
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

      id = R.id.tv_figures_title;
      TextView tvFiguresTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFiguresTitle == null) {
        break missingId;
      }

      id = R.id.tv_flower_count;
      TextView tvFlowerCount = ViewBindings.findChildViewById(rootView, id);
      if (tvFlowerCount == null) {
        break missingId;
      }

      id = R.id.tv_posts_empty;
      TextView tvPostsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvPostsEmpty == null) {
        break missingId;
      }

      id = R.id.tv_posts_title;
      TextView tvPostsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPostsTitle == null) {
        break missingId;
      }

      id = R.id.tv_source;
      TextView tvSource = ViewBindings.findChildViewById(rootView, id);
      if (tvSource == null) {
        break missingId;
      }

      id = R.id.tv_source_more;
      TextView tvSourceMore = ViewBindings.findChildViewById(rootView, id);
      if (tvSourceMore == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only after all lookups pass, so a root of another
      // type clears every check and then fails here with a ClassCastException.
      return new ActivityAncestorDetailBinding((ConstraintLayout) rootView, btnBow, btnComment,
          btnFlower, ivAvatar, ivBack, ivFiguresMore, ivPostsMore, llFigures, llFiguresWrap,
          llPosts, llPostsWrap, nsvScroll, topBar, tvBowCount, tvCommentCount, tvFiguresTitle,
          tvFlowerCount, tvPostsEmpty, tvPostsTitle, tvSource, tvSourceMore, tvTitle);
    }
    // getResourceName turns the numeric id into its package:type/entry name so the message is
    // readable; it throws Resources.NotFoundException if the id has no name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
