/*
 * Binds the activity_master_section_edit layout, whose root is a LinearLayout. The layout has a
 * top bar with back, title and save views, a text label row with a multi-line text input, and an
 * images section with an add button, a count label and a container for image views. inflate
 * creates the layout and delegates to bind. bind resolves eleven views by id, in field order, and
 * stops at the first missing one with an exception naming it. Fields are final and assigned only
 * in the private constructor, so the references stay fixed for the life of the binding.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityMasterSectionEditBinding implements ViewBinding {
  /**
   * Typed as LinearLayout, unlike the ConstraintLayout roots of the other screens, because bind
   * casts the root to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAddImage;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final EditText etText;

  /**
   * A TextView, not an ImageView, so a back control with this id must be a TextView subclass for
   * bind to succeed.
   */
  @NonNull
  public final TextView ivBack;

  /**
   * Container for image views added at run time; the binding keeps only the container, so children
   * added later are reached through it.
   */
  @NonNull
  public final LinearLayout llImages;

  @NonNull
  public final LinearLayout llImagesSection;

  @NonNull
  public final LinearLayout llLabelRow;

  /**
   * The top bar here is a RelativeLayout, so layouts that use a ConstraintLayout top bar under the
   * same id cannot be bound by this class.
   */
  @NonNull
  public final RelativeLayout topBar;

  @NonNull
  public final TextView tvImageCount;

  @NonNull
  public final TextView tvTextLabel;

  @NonNull
  public final TextView tvTopTitle;

  /**
   * Private, so instances come only from bind, after every reference has been checked non-null.
   */
  private ActivityMasterSectionEditBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnAddImage, @NonNull TextView btnSave, @NonNull EditText etText,
      @NonNull TextView ivBack, @NonNull LinearLayout llImages,
      @NonNull LinearLayout llImagesSection, @NonNull LinearLayout llLabelRow,
      @NonNull RelativeLayout topBar, @NonNull TextView tvImageCount,
      @NonNull TextView tvTextLabel, @NonNull TextView tvTopTitle) {
    this.rootView = rootView;
    this.btnAddImage = btnAddImage;
    this.btnSave = btnSave;
    this.etText = etText;
    this.ivBack = ivBack;
    this.llImages = llImages;
    this.llImagesSection = llImagesSection;
    this.llLabelRow = llLabelRow;
    this.topBar = topBar;
    this.tvImageCount = tvImageCount;
    this.tvTextLabel = tvTextLabel;
    this.tvTopTitle = tvTopTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMasterSectionEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMasterSectionEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the parent is used only for layout params. If attachToParent is
    // true the root is added explicitly, and a null parent then throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_master_section_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run from btn_add_image to tv_top_title. For example, if ll_images_section is missing,
   * the six earlier views are found, id is left at R.id.ll_images_section, and the four later ones
   * are never searched. The root must be a LinearLayout or the cast before construction throws
   * ClassCastException.
   */
  @NonNull
  public static ActivityMasterSectionEditBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported after the block.
    int id;
    missingId: {
      id = R.id.btn_add_image;
      TextView btnAddImage = ViewBindings.findChildViewById(rootView, id);
      if (btnAddImage == null) {
        break missingId;
      }

      id = R.id.btn_save;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.et_text;
      EditText etText = ViewBindings.findChildViewById(rootView, id);
      if (etText == null) {
        break missingId;
      }

      id = R.id.iv_back;
      TextView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_images;
      LinearLayout llImages = ViewBindings.findChildViewById(rootView, id);
      if (llImages == null) {
        break missingId;
      }

      id = R.id.ll_images_section;
      LinearLayout llImagesSection = ViewBindings.findChildViewById(rootView, id);
      if (llImagesSection == null) {
        break missingId;
      }

      id = R.id.ll_label_row;
      LinearLayout llLabelRow = ViewBindings.findChildViewById(rootView, id);
      if (llLabelRow == null) {
        break missingId;
      }

      id = R.id.top_bar;
      // Assigning the result to RelativeLayout checks its class, so a top_bar of another layout
      // type throws ClassCastException here instead of being reported as missing.
      RelativeLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_image_count;
      TextView tvImageCount = ViewBindings.findChildViewById(rootView, id);
      if (tvImageCount == null) {
        break missingId;
      }

      id = R.id.tv_text_label;
      TextView tvTextLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvTextLabel == null) {
        break missingId;
      }

      id = R.id.tv_top_title;
      TextView tvTopTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTopTitle == null) {
        break missingId;
      }

      // Only reached when none of the eleven lookups broke out of the block.
      return new ActivityMasterSectionEditBinding((LinearLayout) rootView, btnAddImage, btnSave,
          etText, ivBack, llImages, llImagesSection, llLabelRow, topBar, tvImageCount, tvTextLabel,
          tvTopTitle);
    }
    // The failing id is turned into its full resource name so the error identifies which view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
