/*
 * Binds the photo-wall layout to typed references for its views, including a GridLayout, a
 * HorizontalScrollView and several LinearLayouts. inflate expands R.layout.activity_photo_wall,
 * optionally attaches it, and passes the root to bind. bind checks each id in turn and builds the
 * binding only when all are found; otherwise it throws naming the first absent id. The binding
 * itself does no layout work: it neither fills glPhotos or llTabs nor toggles llEmpty and
 * llSingle.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityPhotoWallBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Public fields are final and assigned once by the private constructor with views bind has
   * already found, so none is ever null.
   */
  @NonNull
  public final TextView btnAdd;

  /**
   * Typed as plain View, so any widget carrying this id satisfies the binding.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final GridLayout glPhotos;

  @NonNull
  public final HorizontalScrollView hsvTabs;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llEmpty;

  @NonNull
  public final LinearLayout llSingle;

  @NonNull
  public final LinearLayout llTabs;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvPageTitle;

  @NonNull
  public final TextView tvSectionTitle;

  private ActivityPhotoWallBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnAdd,
      @NonNull View divider, @NonNull GridLayout glPhotos, @NonNull HorizontalScrollView hsvTabs,
      @NonNull ImageView ivBack, @NonNull LinearLayout llEmpty, @NonNull LinearLayout llSingle,
      @NonNull LinearLayout llTabs, @NonNull ConstraintLayout topBar,
      @NonNull TextView tvPageTitle, @NonNull TextView tvSectionTitle) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.divider = divider;
    this.glPhotos = glPhotos;
    this.hsvTabs = hsvTabs;
    this.ivBack = ivBack;
    this.llEmpty = llEmpty;
    this.llSingle = llSingle;
    this.llTabs = llTabs;
    this.topBar = topBar;
    this.tvPageTitle = tvPageTitle;
    this.tvSectionTitle = tvSectionTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to inflate(inflater, null, false): detached, with no parent layout params.
   */
  @NonNull
  public static ActivityPhotoWallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoWallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached; when attachToParent is true, addView attaches it below, which
    // needs parent to be non-null.
    View root = inflater.inflate(R.layout.activity_photo_wall, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoWallBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view so its id can be reported.
    int id;
    missingId: {
      // Lookup order fixes which id is reported; if btn_add and divider are both missing, only
      // btn_add is named.
      id = R.id.btn_add;
      TextView btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.divider;
      // Assigned to View, this lookup cannot fail on type; the typed lookups throw
      // ClassCastException if their id belongs to a different widget class.
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.gl_photos;
      GridLayout glPhotos = ViewBindings.findChildViewById(rootView, id);
      if (glPhotos == null) {
        break missingId;
      }

      id = R.id.hsv_tabs;
      HorizontalScrollView hsvTabs = ViewBindings.findChildViewById(rootView, id);
      if (hsvTabs == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_empty;
      LinearLayout llEmpty = ViewBindings.findChildViewById(rootView, id);
      if (llEmpty == null) {
        break missingId;
      }

      id = R.id.ll_single;
      LinearLayout llSingle = ViewBindings.findChildViewById(rootView, id);
      if (llSingle == null) {
        break missingId;
      }

      id = R.id.ll_tabs;
      LinearLayout llTabs = ViewBindings.findChildViewById(rootView, id);
      if (llTabs == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_page_title;
      TextView tvPageTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPageTitle == null) {
        break missingId;
      }

      id = R.id.tv_section_title;
      TextView tvSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSectionTitle == null) {
        break missingId;
      }

      // Only reached when all lookups succeeded; the root must also be a ConstraintLayout or the
      // cast throws.
      return new ActivityPhotoWallBinding((ConstraintLayout) rootView, btnAdd, divider, glPhotos,
          hsvTabs, ivBack, llEmpty, llSingle, llTabs, topBar, tvPageTitle, tvSectionTitle);
    }
    // getResourceName gives a readable package:id/entry name, for example
    // package:id/tv_section_title.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws rather than returning null so the @NonNull result of bind holds.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
