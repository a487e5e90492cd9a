/*
 * Binds the surname origin viewing layout to typed references under a ConstraintLayout root.
 * inflate creates the tree from the layout resource, adds it to a parent only on request, and
 * hands it to bind. bind looks up thirteen children by id, one after another, stopping at the
 * first id with no view and throwing an exception with its resource name. Only when all thirteen
 * are found does it call the private constructor. The binding keeps nothing beyond these final
 * view references.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivitySurnameOriginViewBinding implements ViewBinding {
  /**
   * Top ConstraintLayout of the tree, returned by getRoot(); topBar is a different
   * ConstraintLayout reached through its own id.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * btnLike is typed as ImageView, while btnSendComment is a TextView.
   */
  @NonNull
  public final ImageView btnLike;

  @NonNull
  public final TextView btnSendComment;

  @NonNull
  public final EditText etComment;

  @NonNull
  public final GridLayout glImages;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivEdit;

  @NonNull
  public final LinearLayout llBottomBar;

  @NonNull
  public final LinearLayout llComments;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvCommentCount;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvLikeCount;

  @NonNull
  public final TextView tvViewCount;

  /**
   * Private, reached only from bind after each of the thirteen lookups returned a view; several
   * parameters share the type TextView or ImageView, so reordering them would compile but bind
   * views to the wrong fields.
   */
  private ActivitySurnameOriginViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView btnLike, @NonNull TextView btnSendComment, @NonNull EditText etComment,
      @NonNull GridLayout glImages, @NonNull ImageView ivBack, @NonNull ImageView ivEdit,
      @NonNull LinearLayout llBottomBar, @NonNull LinearLayout llComments,
      @NonNull ConstraintLayout topBar, @NonNull TextView tvCommentCount,
      @NonNull TextView tvContent, @NonNull TextView tvLikeCount, @NonNull TextView tvViewCount) {
    this.rootView = rootView;
    this.btnLike = btnLike;
    this.btnSendComment = btnSendComment;
    this.etComment = etComment;
    this.glImages = glImages;
    this.ivBack = ivBack;
    this.ivEdit = ivEdit;
    this.llBottomBar = llBottomBar;
    this.llComments = llComments;
    this.topBar = topBar;
    this.tvCommentCount = tvCommentCount;
    this.tvContent = tvContent;
    this.tvLikeCount = tvLikeCount;
    this.tvViewCount = tvViewCount;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySurnameOriginViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attachment, so the root is inflated without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySurnameOriginViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the method still gets back the new root; when attachToParent is true,
    // parent must be non-null for the addView call below.
    View root = inflater.inflate(R.layout.activity_surname_origin_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySurnameOriginViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // A break from this block skips the return, so control reaches the throw with id naming the
    // view that was absent.
    missingId: {
      id = R.id.btn_like;
      ImageView btnLike = ViewBindings.findChildViewById(rootView, id);
      if (btnLike == null) {
        break missingId;
      }

      id = R.id.btn_send_comment;
      TextView btnSendComment = ViewBindings.findChildViewById(rootView, id);
      if (btnSendComment == null) {
        break missingId;
      }

      id = R.id.et_comment;
      EditText etComment = ViewBindings.findChildViewById(rootView, id);
      if (etComment == null) {
        break missingId;
      }

      id = R.id.gl_images;
      GridLayout glImages = ViewBindings.findChildViewById(rootView, id);
      if (glImages == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_edit;
      ImageView ivEdit = ViewBindings.findChildViewById(rootView, id);
      if (ivEdit == null) {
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

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_comment_count;
      TextView tvCommentCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCommentCount == null) {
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

      id = R.id.tv_view_count;
      TextView tvViewCount = ViewBindings.findChildViewById(rootView, id);
      if (tvViewCount == null) {
        break missingId;
      }

      // Only reached with all thirteen views present; the cast throws ClassCastException if
      // rootView is not a ConstraintLayout.
      return new ActivitySurnameOriginViewBinding((ConstraintLayout) rootView, btnLike,
          btnSendComment, etComment, glImages, ivBack, ivEdit, llBottomBar, llComments, topBar,
          tvCommentCount, tvContent, tvLikeCount, tvViewCount);
    }
    // Worked case: if ll_comments is missing, seven lookups succeed before it, id holds
    // R.id.ll_comments at the break, and the message ends in id/ll_comments.
    String missingId = rootView.getResources().getResourceName(id);
    // The resource name is joined with concat, so the message carries the package and type prefix
    // that getResourceName returns.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
