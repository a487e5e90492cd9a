/*
 * Holds typed references to the views of the activity_generation_list layout, so callers reach
 * them through fields instead of repeated id lookups. Instances come only from bind. Callers can
 * use bind directly on an existing view tree, or use inflate, which builds the tree from the
 * layout first and can add it to a parent. bind resolves ten child ids in a fixed order and stops
 * at the first one that is absent, throwing with that id's resource name. Otherwise it wraps the
 * root, which must be a ConstraintLayout, together with all ten views in final fields that are set
 * once.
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

public final class ActivityGenerationListBinding implements ViewBinding {
  /**
   * Root of the layout, kept private and exposed through getRoot. It is the same object that was
   * passed to bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnAdd;

  @NonNull
  public final TextView btnEditIntro;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivEmblem;

  @NonNull
  public final LinearLayout llList;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvFamilyName;

  @NonNull
  public final TextView tvGenerationIntro;

  @NonNull
  public final TextView tvTopTitle;

  /**
   * Private, so every instance goes through bind, which has already checked each argument against
   * null.
   */
  private ActivityGenerationListBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnAdd, @NonNull TextView btnEditIntro, @NonNull ImageView ivBack,
      @NonNull ImageView ivEmblem, @NonNull LinearLayout llList, @NonNull ConstraintLayout topBar,
      @NonNull TextView tvEmpty, @NonNull TextView tvFamilyName,
      @NonNull TextView tvGenerationIntro, @NonNull TextView tvTopTitle) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.btnEditIntro = btnEditIntro;
    this.ivBack = ivBack;
    this.ivEmblem = ivEmblem;
    this.llList = llList;
    this.topBar = topBar;
    this.tvEmpty = tvEmpty;
    this.tvFamilyName = tvFamilyName;
    this.tvGenerationIntro = tvGenerationIntro;
    this.tvTopTitle = tvTopTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGenerationListBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is not attached and gets no layout params from a
    // container. The caller must place getRoot() into a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGenerationListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params from parent,
    // while attachment is left to the explicit addView below. So when attachToParent is true,
    // parent must be non-null.
    View root = inflater.inflate(R.layout.activity_generation_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGenerationListBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so a missing view can be reported by name.
    int id;
    // The labeled block ends either by returning a complete binding or by a break that falls
    // through to the error path, where id still holds the failed lookup. For example, if btn_add
    // and btn_edit_intro resolve but iv_back does not, id is R.id.iv_back and the seven later ids
    // are never searched.
    missingId: {
      id = R.id.btn_add;
      TextView btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.btn_edit_intro;
      TextView btnEditIntro = ViewBindings.findChildViewById(rootView, id);
      if (btnEditIntro == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_emblem;
      ImageView ivEmblem = ViewBindings.findChildViewById(rootView, id);
      if (ivEmblem == null) {
        break missingId;
      }

      id = R.id.ll_list;
      LinearLayout llList = ViewBindings.findChildViewById(rootView, id);
      if (llList == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tv_family_name;
      TextView tvFamilyName = ViewBindings.findChildViewById(rootView, id);
      if (tvFamilyName == null) {
        break missingId;
      }

      id = R.id.tv_generation_intro;
      TextView tvGenerationIntro = ViewBindings.findChildViewById(rootView, id);
      if (tvGenerationIntro == null) {
        break missingId;
      }

      id = R.id.tv_top_title;
      TextView tvTopTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTopTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view passed to bind is not a ConstraintLayout.
      return new ActivityGenerationListBinding((ConstraintLayout) rootView, btnAdd, btnEditIntro,
          ivBack, ivEmblem, llList, topBar, tvEmpty, tvFamilyName, tvGenerationIntro, tvTopTitle);
    }
    // getResourceName turns the numeric id into a package:type/entry name, so the message ends
    // with id/ and the entry of the first missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
