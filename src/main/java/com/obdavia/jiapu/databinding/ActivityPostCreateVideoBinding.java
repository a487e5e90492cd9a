/*
 * Keeps typed references to the views of the activity_post_create_video layout, so callers use
 * fields rather than looking views up by id. Both inflate methods turn the layout resource into a
 * view tree and then pass it to bind. bind looks up each required id under the root in a fixed
 * order and hands the results to the private constructor. Either every field is filled or bind
 * throws, so an instance never holds a null view. getRoot returns the top-level ConstraintLayout
 * for the caller to show or attach.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityPostCreateVideoBinding implements ViewBinding {
  /**
   * The top-level view of the layout, reachable only through getRoot; bind casts the view it was
   * given to ConstraintLayout to fill it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field is final and is set once by the constructor, from a lookup that bind has
   * already checked for null, so callers need no null checks.
   */
  @NonNull
  public final TextView btnDrafts;

  @NonNull
  public final TextView btnPickCover;

  @NonNull
  public final TextView btnPublish;

  /**
   * Typed ImageView despite its btn prefix, so only ImageView and View methods are available on
   * it, unlike the TextView fields with the same prefix.
   */
  @NonNull
  public final ImageView btnRemoveCover;

  @NonNull
  public final ImageView btnRemoveVideo;

  @NonNull
  public final TextView btnSaveDraft;

  @NonNull
  public final CheckBox cbAgree;

  @NonNull
  public final EditText etContent;

  @NonNull
  public final FrameLayout flCoverPreview;

  @NonNull
  public final FrameLayout flVideo;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivCoverPreview;

  @NonNull
  public final ImageView ivVideoCover;

  @NonNull
  public final LinearLayout llBottomBar;

  @NonNull
  public final LinearLayout llCategory;

  @NonNull
  public final LinearLayout llDeclaration;

  @NonNull
  public final LinearLayout llLocation;

  @NonNull
  public final LinearLayout llUploadMask;

  @NonNull
  public final LinearLayout llVideoPlaceholder;

  /**
   * Typed ProgressBar, so progress is set through its own API, separate from the text field
   * tvUploadPercent.
   */
  @NonNull
  public final ProgressBar pbUpload;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvAgreement;

  @NonNull
  public final TextView tvCategory;

  @NonNull
  public final TextView tvCounter;

  @NonNull
  public final TextView tvCoverHint;

  @NonNull
  public final TextView tvDeclaration;

  @NonNull
  public final TextView tvLocation;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvUploadPercent;

  /**
   * Only stores its arguments; being private, it is reached only through bind, which checks every
   * view first.
   */
  private ActivityPostCreateVideoBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnDrafts, @NonNull TextView btnPickCover, @NonNull TextView btnPublish,
      @NonNull ImageView btnRemoveCover, @NonNull ImageView btnRemoveVideo,
      @NonNull TextView btnSaveDraft, @NonNull CheckBox cbAgree, @NonNull EditText etContent,
      @NonNull FrameLayout flCoverPreview, @NonNull FrameLayout flVideo, @NonNull ImageView ivBack,
      @NonNull ImageView ivCoverPreview, @NonNull ImageView ivVideoCover,
      @NonNull LinearLayout llBottomBar, @NonNull LinearLayout llCategory,
      @NonNull LinearLayout llDeclaration, @NonNull LinearLayout llLocation,
      @NonNull LinearLayout llUploadMask, @NonNull LinearLayout llVideoPlaceholder,
      @NonNull ProgressBar pbUpload, @NonNull ConstraintLayout topBar,
      @NonNull TextView tvAgreement, @NonNull TextView tvCategory, @NonNull TextView tvCounter,
      @NonNull TextView tvCoverHint, @NonNull TextView tvDeclaration, @NonNull TextView tvLocation,
      @NonNull TextView tvTitle, @NonNull TextView tvUploadPercent) {
    this.rootView = rootView;
    this.btnDrafts = btnDrafts;
    this.btnPickCover = btnPickCover;
    this.btnPublish = btnPublish;
    this.btnRemoveCover = btnRemoveCover;
    this.btnRemoveVideo = btnRemoveVideo;
    this.btnSaveDraft = btnSaveDraft;
    this.cbAgree = cbAgree;
    this.etContent = etContent;
    this.flCoverPreview = flCoverPreview;
    this.flVideo = flVideo;
    this.ivBack = ivBack;
    this.ivCoverPreview = ivCoverPreview;
    this.ivVideoCover = ivVideoCover;
    this.llBottomBar = llBottomBar;
    this.llCategory = llCategory;
    this.llDeclaration = llDeclaration;
    this.llLocation = llLocation;
    this.llUploadMask = llUploadMask;
    this.llVideoPlaceholder = llVideoPlaceholder;
    this.pbUpload = pbUpload;
    this.topBar = topBar;
    this.tvAgreement = tvAgreement;
    this.tvCategory = tvCategory;
    this.tvCounter = tvCounter;
    this.tvCoverHint = tvCoverHint;
    this.tvDeclaration = tvDeclaration;
    this.tvLocation = tvLocation;
    this.tvTitle = tvTitle;
    this.tvUploadPercent = tvUploadPercent;
  }

  /**
   * Returns the same view that was passed to bind, cast to ConstraintLayout, rather than a new
   * one.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the returned root carries no layout params from
   * a container until the caller places it.
   */
  @NonNull
  public static ActivityPostCreateVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPostCreateVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach here; a non-null parent still lets it build layout params
    // suited to that parent, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_post_create_video, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly;
    // with false, a null parent is accepted.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attachment, so if a view is missing the exception is thrown with the
    // root already added to parent.
    return bind(root);
  }

  /**
   * Public and static, so it also accepts a view tree inflated elsewhere, as long as the root is a
   * ConstraintLayout and all 29 required ids are present under it.
   */
  @NonNull
  public static ActivityPostCreateVideoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path with id still
    // holding the id that failed, so no separate error branch is needed per lookup.
    missingId: {
      // Ids are checked one at a time in this order. If several are absent, only the first is
      // reported: with both btn_drafts and tv_title missing, the message names btn_drafts.
      id = R.id.btn_drafts;
      // A null result means no view with this id was found. A view with the id but of another
      // class instead fails with ClassCastException at this assignment.
      TextView btnDrafts = ViewBindings.findChildViewById(rootView, id);
      if (btnDrafts == null) {
        break missingId;
      }

      id = R.id.btn_pick_cover;
      TextView btnPickCover = ViewBindings.findChildViewById(rootView, id);
      if (btnPickCover == null) {
        break missingId;
      }

      id = R.id.btn_publish;
      TextView btnPublish = ViewBindings.findChildViewById(rootView, id);
      if (btnPublish == null) {
        break missingId;
      }

      id = R.id.btn_remove_cover;
      ImageView btnRemoveCover = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoveCover == null) {
        break missingId;
      }

      id = R.id.btn_remove_video;
      ImageView btnRemoveVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoveVideo == null) {
        break missingId;
      }

      id = R.id.btn_save_draft;
      TextView btnSaveDraft = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveDraft == null) {
        break missingId;
      }

      id = R.id.cb_agree;
      CheckBox cbAgree = ViewBindings.findChildViewById(rootView, id);
      if (cbAgree == null) {
        break missingId;
      }

      id = R.id.et_content;
      EditText etContent = ViewBindings.findChildViewById(rootView, id);
      if (etContent == null) {
        break missingId;
      }

      id = R.id.fl_cover_preview;
      FrameLayout flCoverPreview = ViewBindings.findChildViewById(rootView, id);
      if (flCoverPreview == null) {
        break missingId;
      }

      id = R.id.fl_video;
      FrameLayout flVideo = ViewBindings.findChildViewById(rootView, id);
      if (flVideo == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_cover_preview;
      ImageView ivCoverPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivCoverPreview == null) {
        break missingId;
      }

      id = R.id.iv_video_cover;
      ImageView ivVideoCover = ViewBindings.findChildViewById(rootView, id);
      if (ivVideoCover == null) {
        break missingId;
      }

      id = R.id.ll_bottom_bar;
      LinearLayout llBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (llBottomBar == null) {
        break missingId;
      }

      id = R.id.ll_category;
      LinearLayout llCategory = ViewBindings.findChildViewById(rootView, id);
      if (llCategory == null) {
        break missingId;
      }

      id = R.id.ll_declaration;
      LinearLayout llDeclaration = ViewBindings.findChildViewById(rootView, id);
      if (llDeclaration == null) {
        break missingId;
      }

      id = R.id.ll_location;
      LinearLayout llLocation = ViewBindings.findChildViewById(rootView, id);
      if (llLocation == null) {
        break missingId;
      }

      id = R.id.ll_upload_mask;
      LinearLayout llUploadMask = ViewBindings.findChildViewById(rootView, id);
      if (llUploadMask == null) {
        break missingId;
      }

      id = R.id.ll_video_placeholder;
      LinearLayout llVideoPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (llVideoPlaceholder == null) {
        break missingId;
      }

      id = R.id.pb_upload;
      ProgressBar pbUpload = ViewBindings.findChildViewById(rootView, id);
      if (pbUpload == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_agreement;
      TextView tvAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreement == null) {
        break missingId;
      }

      id = R.id.tv_category;
      TextView tvCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvCategory == null) {
        break missingId;
      }

      id = R.id.tv_counter;
      TextView tvCounter = ViewBindings.findChildViewById(rootView, id);
      if (tvCounter == null) {
        break missingId;
      }

      id = R.id.tv_cover_hint;
      TextView tvCoverHint = ViewBindings.findChildViewById(rootView, id);
      if (tvCoverHint == null) {
        break missingId;
      }

      id = R.id.tv_declaration;
      TextView tvDeclaration = ViewBindings.findChildViewById(rootView, id);
      if (tvDeclaration == null) {
        break missingId;
      }

      id = R.id.tv_location;
      TextView tvLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvLocation == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_upload_percent;
      TextView tvUploadPercent = ViewBindings.findChildViewById(rootView, id);
      if (tvUploadPercent == null) {
        break missingId;
      }

      // The cast comes after all lookups succeed, so a root that is not a ConstraintLayout fails
      // here with ClassCastException rather than with the missing-view message.
      return new ActivityPostCreateVideoBinding((ConstraintLayout) rootView, btnDrafts,
          btnPickCover, btnPublish, btnRemoveCover, btnRemoveVideo, btnSaveDraft, cbAgree,
          etContent, flCoverPreview, flVideo, ivBack, ivCoverPreview, ivVideoCover, llBottomBar,
          llCategory, llDeclaration, llLocation, llUploadMask, llVideoPlaceholder, pbUpload, topBar,
          tvAgreement, tvCategory, tvCounter, tvCoverHint, tvDeclaration, tvLocation, tvTitle,
          tvUploadPercent);
    }
    // This point is reached only through a break, so id holds the first lookup, in the order
    // above, that found nothing. getResourceName returns the "package:type/entry" form, e.g.
    // "com.obdavia.jiapu:id/btn_drafts".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps bind and both inflate methods non-null, matching
    // their @NonNull annotations.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
