/*
 * Binds the surname origin editing layout to typed view references rooted in a ConstraintLayout.
 * The three-argument inflate inflates the layout detached, optionally adds it to a parent, and
 * passes it to bind. bind resolves seven children by id in a fixed order and either returns a
 * fully populated binding or throws naming the first id that had no view.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivitySurnameOriginEditBinding implements ViewBinding {
  /**
   * Root of the tree and what getRoot() returns; topBar is a separate ConstraintLayout found by
   * id, not this one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnAi;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final EditText etContent;

  @NonNull
  public final GridLayout glImages;

  /**
   * Here ivBack is an ImageView, unlike the TextView of the same name in the player, smart editor
   * and post list bindings.
   */
  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final NestedScrollView nsvEdit;

  @NonNull
  public final ConstraintLayout topBar;

  /**
   * Only bind calls this, so every argument has passed its null check; argument order follows the
   * field order.
   */
  private ActivitySurnameOriginEditBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnAi, @NonNull TextView btnSave, @NonNull EditText etContent,
      @NonNull GridLayout glImages, @NonNull ImageView ivBack, @NonNull NestedScrollView nsvEdit,
      @NonNull ConstraintLayout topBar) {
    this.rootView = rootView;
    this.btnAi = btnAi;
    this.btnSave = btnSave;
    this.etContent = etContent;
    this.glImages = glImages;
    this.ivBack = ivBack;
    this.nsvEdit = nsvEdit;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySurnameOriginEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySurnameOriginEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached keeps the return value as the new root even when a parent is given; the
    // parent then supplies layout params. If attachToParent is true, the parent receives the view
    // through addView, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.activity_surname_origin_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySurnameOriginEditBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Each failed lookup breaks out of this block with id unchanged, so the throw after it reports
    // that view.
    missingId: {
      id = R.id.btn_ai;
      TextView btnAi = ViewBindings.findChildViewById(rootView, id);
      if (btnAi == null) {
        break missingId;
      }

      id = R.id.btn_save;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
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

      id = R.id.nsv_edit;
      NestedScrollView nsvEdit = ViewBindings.findChildViewById(rootView, id);
      if (nsvEdit == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the tree's top view is not a ConstraintLayout.
      return new ActivitySurnameOriginEditBinding((ConstraintLayout) rootView, btnAi, btnSave,
          etContent, glImages, ivBack, nsvEdit, topBar);
    }
    // For example, with gl_images absent, the first three lookups succeed, id is R.id.gl_images at
    // the break, and the exception message ends in id/gl_images.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
