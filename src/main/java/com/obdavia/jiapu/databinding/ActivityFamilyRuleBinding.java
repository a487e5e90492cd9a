/*
 * Holds typed references to the views of the family rule screen layout, so callers reach each view
 * through a field instead of looking it up by id. Both inflate overloads end in bind, and bind can
 * also take a root that is already inflated. bind finds fifteen child views by id in a fixed order
 * and throws on the first one that is absent; if all are found it builds one instance. The
 * instance holds only final references, and getRoot returns the ConstraintLayout under which the
 * views were found.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

public final class ActivityFamilyRuleBinding implements ViewBinding {
  /**
   * The root passed to bind is kept private and exposed only through getRoot, so the cast to
   * ConstraintLayout happens once, at construction.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnEdit;

  @NonNull
  public final TextView btnSend;

  @NonNull
  public final EditText etComment;

  /**
   * In this layout the iv_back id is typed as TextView, so callers get text methods on it; other
   * bindings in this package type the same id as ImageView.
   */
  @NonNull
  public final TextView ivBack;

  @NonNull
  public final LinearLayout llBottomBar;

  @NonNull
  public final LinearLayout llComments;

  @NonNull
  public final LinearLayout llCommentsSection;

  @NonNull
  public final NestedScrollView svContent;

  /**
   * Here top_bar is a RelativeLayout, while the other bindings in this package that have top_bar
   * type it as ConstraintLayout.
   */
  @NonNull
  public final RelativeLayout topBar;

  @NonNull
  public final TextView tvCommentCount;

  @NonNull
  public final TextView tvCommentsTitle;

  @NonNull
  public final TextView tvLike;

  @NonNull
  public final TextView tvNoComment;

  @NonNull
  public final TextView tvRule;

  @NonNull
  public final TextView tvViewCount;

  private ActivityFamilyRuleBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnEdit,
      @NonNull TextView btnSend, @NonNull EditText etComment, @NonNull TextView ivBack,
      @NonNull LinearLayout llBottomBar, @NonNull LinearLayout llComments,
      @NonNull LinearLayout llCommentsSection, @NonNull NestedScrollView svContent,
      @NonNull RelativeLayout topBar, @NonNull TextView tvCommentCount,
      @NonNull TextView tvCommentsTitle, @NonNull TextView tvLike, @NonNull TextView tvNoComment,
      @NonNull TextView tvRule, @NonNull TextView tvViewCount) {
    this.rootView = rootView;
    this.btnEdit = btnEdit;
    this.btnSend = btnSend;
    this.etComment = etComment;
    this.ivBack = ivBack;
    this.llBottomBar = llBottomBar;
    this.llComments = llComments;
    this.llCommentsSection = llCommentsSection;
    this.svContent = svContent;
    this.topBar = topBar;
    this.tvCommentCount = tvCommentCount;
    this.tvCommentsTitle = tvCommentsTitle;
    this.tvLike = tvLike;
    this.tvNoComment = tvNoComment;
    this.tvRule = tvRule;
    this.tvViewCount = tvViewCount;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is neither attached nor given layout params from a
   * container.
   */
  @NonNull
  public static ActivityFamilyRuleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFamilyRuleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and then attaches by hand, so root stays the inflated layout itself
    // rather than the parent that inflate returns when it attaches. Passing parent still lets the
    // inflater build layout params that suit it.
    View root = inflater.inflate(R.layout.activity_family_rule, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the layout's ConstraintLayout root; a root of any other type fails the cast
   * at construction with ClassCastException.
   */
  @NonNull
  public static ActivityFamilyRuleBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be named in the exception.
    int id;
    // Breaking out of this labeled block skips the constructor and falls through to the error path
    // with id still set to the view that was not found. For example, if btn_edit is found but
    // btn_send is not, id equals R.id.btn_send when the block exits, and the thirteen lookups
    // after it never run.
    missingId: {
      id = R.id.btn_edit;
      TextView btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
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
      TextView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_bottom_bar;
      LinearLayout llBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (llBottomBar == null) {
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

      id = R.id.tv_like;
      TextView tvLike = ViewBindings.findChildViewById(rootView, id);
      if (tvLike == null) {
        break missingId;
      }

      id = R.id.tv_no_comment;
      TextView tvNoComment = ViewBindings.findChildViewById(rootView, id);
      if (tvNoComment == null) {
        break missingId;
      }

      id = R.id.tv_rule;
      TextView tvRule = ViewBindings.findChildViewById(rootView, id);
      if (tvRule == null) {
        break missingId;
      }

      id = R.id.tv_view_count;
      TextView tvViewCount = ViewBindings.findChildViewById(rootView, id);
      if (tvViewCount == null) {
        break missingId;
      }

      // This line is reached only after all fifteen lookups succeed, so every constructor argument
      // is non-null.
      return new ActivityFamilyRuleBinding((ConstraintLayout) rootView, btnEdit, btnSend, etComment,
          ivBack, llBottomBar, llComments, llCommentsSection, svContent, topBar, tvCommentCount,
          tvCommentsTitle, tvLike, tvNoComment, tvRule, tvViewCount);
    }
    // getResourceName turns the numeric id into its full resource name, so the exception message
    // names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
