/*
 * Gives typed access to the celebrity card item layout: a ConstraintLayout root holding three
 * image views, an action LinearLayout and two text views. inflate builds the card and passes its
 * root to bind. bind resolves the six ids in a fixed order and either returns a binding with every
 * view set, or throws a NullPointerException naming the first id not found. The binding keeps only
 * these view references and never changes them.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ItemCelebrityCardBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * btnDelete and btnEdit are declared as ImageView, so the layout must put an ImageView or a
   * subclass under those ids.
   */
  @NonNull
  public final ImageView btnDelete;

  @NonNull
  public final ImageView btnEdit;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final LinearLayout llActions;

  @NonNull
  public final TextView tvIntro;

  @NonNull
  public final TextView tvName;

  private ItemCelebrityCardBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView btnDelete,
      @NonNull ImageView btnEdit, @NonNull ImageView ivCover, @NonNull LinearLayout llActions,
      @NonNull TextView tvIntro, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.btnEdit = btnEdit;
    this.ivCover = ivCover;
    this.llActions = llActions;
    this.tvIntro = tvIntro;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCelebrityCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCelebrityCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the ConstraintLayout root, not the parent, is bound; addView runs only
    // when attachToParent is true and needs a non-null parent then.
    View root = inflater.inflate(R.layout.item_celebrity_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCelebrityCardBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in `id`.
    int id;
    missingId: {
      // Order is btn_delete, btn_edit, iv_cover, ll_actions, tv_intro, tv_name; with only tv_intro
      // and tv_name absent the message names tv_intro. Each generic lookup casts to its declared
      // type, so a view of the wrong class under a checked id throws ClassCastException rather
      // than the missing-view error.
      id = R.id.btn_delete;
      ImageView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_edit;
      ImageView btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.ll_actions;
      LinearLayout llActions = ViewBindings.findChildViewById(rootView, id);
      if (llActions == null) {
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

      // Reached only after all six lookups found a view, so every public field of the new binding
      // is non-null.
      return new ItemCelebrityCardBinding((ConstraintLayout) rootView, btnDelete, btnEdit, ivCover,
          llActions, tvIntro, tvName);
    }
    // id still holds the failing lookup's id, which is turned into its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
