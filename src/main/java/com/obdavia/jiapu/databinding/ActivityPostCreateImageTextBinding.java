/*
 * Binds the views of the activity_post_create_image_text layout to typed public fields so callers
 * can reach them without repeated lookups. Both inflate overloads inflate the layout and pass the
 * resulting root to bind. bind looks up 18 required child views in a fixed order and hands them,
 * with the root, to the private constructor. Only bind calls that constructor, and only after
 * every lookup succeeds, so every field of a returned instance holds a view. A missing view
 * instead ends in a NullPointerException naming its resource id, and the references never change
 * once set.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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

public final class ActivityPostCreateImageTextBinding implements ViewBinding {
  /**
   * The top view of the layout. bind casts it to ConstraintLayout, and getRoot returns it as the
   * ViewBinding root.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnDrafts;

  @NonNull
  public final TextView btnPublish;

  @NonNull
  public final TextView btnSaveDraft;

  @NonNull
  public final CheckBox cbAgree;

  @NonNull
  public final EditText etContent;

  @NonNull
  public final GridLayout glImages;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llBottomBar;

  @NonNull
  public final LinearLayout llCategory;

  @NonNull
  public final LinearLayout llDeclaration;

  @NonNull
  public final LinearLayout llLocation;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvAgreement;

  @NonNull
  public final TextView tvCategory;

  @NonNull
  public final TextView tvCounter;

  @NonNull
  public final TextView tvDeclaration;

  @NonNull
  public final TextView tvLocation;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so bind is the only way to build an instance; it receives views already checked for
   * null and only stores them.
   */
  private ActivityPostCreateImageTextBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnDrafts, @NonNull TextView btnPublish, @NonNull TextView btnSaveDraft,
      @NonNull CheckBox cbAgree, @NonNull EditText etContent, @NonNull GridLayout glImages,
      @NonNull ImageView ivBack, @NonNull LinearLayout llBottomBar, @NonNull LinearLayout llCategory,
      @NonNull LinearLayout llDeclaration, @NonNull LinearLayout llLocation,
      @NonNull ConstraintLayout topBar, @NonNull TextView tvAgreement, @NonNull TextView tvCategory,
      @NonNull TextView tvCounter, @NonNull TextView tvDeclaration, @NonNull TextView tvLocation,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnDrafts = btnDrafts;
    this.btnPublish = btnPublish;
    this.btnSaveDraft = btnSaveDraft;
    this.cbAgree = cbAgree;
    this.etContent = etContent;
    this.glImages = glImages;
    this.ivBack = ivBack;
    this.llBottomBar = llBottomBar;
    this.llCategory = llCategory;
    this.llDeclaration = llDeclaration;
    this.llLocation = llLocation;
    this.topBar = topBar;
    this.tvAgreement = tvAgreement;
    this.tvCategory = tvCategory;
    this.tvCounter = tvCounter;
    this.tvDeclaration = tvDeclaration;
    this.tvLocation = tvLocation;
    this.tvTitle = tvTitle;
  }

  /**
   * Returns the same ConstraintLayout on every call: the view that inflate created or the view
   * passed to bind.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent, so the root gets no layout params derived from a parent and is not
   * attached anywhere.
   */
  @NonNull
  public static ActivityPostCreateImageTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPostCreateImageTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent with attachToRoot false lets the parent supply layout params
    // while the root stays detached, so bind receives the layout root itself rather than the
    // parent that inflate would return if it attached.
    View root = inflater.inflate(R.layout.activity_post_create_image_text, parent, false);
    // A caller passing true must also pass a non-null parent, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Stops at the first missing view, checking in the order the fields are declared. For example,
   * with both gl_images and tv_title absent, the break happens at gl_images, the exception names
   * that id, and the later lookups never run.
   */
  @NonNull
  public static ActivityPostCreateImageTextBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The labeled block gives a single failure exit: a failed lookup breaks to the code after it,
    // while success returns from inside, so reaching that code means id holds the lookup that
    // failed.
    missingId: {
      id = R.id.btn_drafts;
      // findChildViewById returns null instead of throwing when the id is not found among
      // rootView's descendants, which the null checks depend on.
      TextView btnDrafts = ViewBindings.findChildViewById(rootView, id);
      if (btnDrafts == null) {
        break missingId;
      }

      id = R.id.btn_publish;
      TextView btnPublish = ViewBindings.findChildViewById(rootView, id);
      if (btnPublish == null) {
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

      // The cast assumes the layout's top view is a ConstraintLayout; any other root type would
      // throw ClassCastException here even though every child was found.
      return new ActivityPostCreateImageTextBinding((ConstraintLayout) rootView, btnDrafts,
          btnPublish, btnSaveDraft, cbAgree, etContent, glImages, ivBack, llBottomBar, llCategory,
          llDeclaration, llLocation, topBar, tvAgreement, tvCategory, tvCounter, tvDeclaration,
          tvLocation, tvTitle);
    }
    // Turns the numeric id into its full resource name, such as com.obdavia.jiapu:id/tv_title,
    // so the message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null is what keeps bind's @NonNull result true for every
    // caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
