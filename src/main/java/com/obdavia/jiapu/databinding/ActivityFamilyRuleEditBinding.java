/*
 * Binds the rule editing screen layout to typed fields. inflate builds the view tree and hands its
 * root to bind. bind looks up six child views by id in order, throws on the first one it does not
 * find, and then creates the instance. Callers read the public fields directly, getRoot gives the
 * ConstraintLayout root, and an instance holds only these final references.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityFamilyRuleEditBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnAi;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final EditText etRule;

  @NonNull
  public final FrameLayout flEdit;

  /**
   * Here iv_back is an ImageView, unlike the family rule screen, where the same id is bound as a
   * TextView. Each binding types an id according to its own layout.
   */
  @NonNull
  public final ImageView ivBack;

  /**
   * Typed as ConstraintLayout in this layout, whereas the family rule screen binds top_bar as a
   * RelativeLayout.
   */
  @NonNull
  public final ConstraintLayout topBar;

  private ActivityFamilyRuleEditBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnAi,
      @NonNull TextView btnSave, @NonNull EditText etRule, @NonNull FrameLayout flEdit,
      @NonNull ImageView ivBack, @NonNull ConstraintLayout topBar) {
    this.rootView = rootView;
    this.btnAi = btnAi;
    this.btnSave = btnSave;
    this.etRule = etRule;
    this.flEdit = flEdit;
    this.ivBack = ivBack;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFamilyRuleEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFamilyRuleEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and attaches only when asked, so bind always receives the layout's own
    // root. A null parent with attachToParent set to true throws at addView.
    View root = inflater.inflate(R.layout.activity_family_rule_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFamilyRuleEditBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be named in the exception.
    int id;
    // For example, if btn_ai and btn_save are found but et_rule is not, id is R.id.et_rule when
    // the block exits, so the exception names et_rule and the remaining three lookups are skipped.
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

      id = R.id.et_rule;
      EditText etRule = ViewBindings.findChildViewById(rootView, id);
      if (etRule == null) {
        break missingId;
      }

      id = R.id.fl_edit;
      FrameLayout flEdit = ViewBindings.findChildViewById(rootView, id);
      if (flEdit == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other root type throws
      // ClassCastException here, after all six views were found.
      return new ActivityFamilyRuleEditBinding((ConstraintLayout) rootView, btnAi, btnSave, etRule,
          flEdit, ivBack, topBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
