/*
 * Wraps the dialog_master_claim layout, whose root is a NestedScrollView. It exposes cancel,
 * submit and close TextViews, phone and real-name EditText fields, and TextViews for a seal and
 * for a target's name and generation. Both inflate overloads end in bind, which resolves all eight
 * children before building the object, so callers can read any field without a null check.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class DialogMasterClaimBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnSubmit;

  @NonNull
  public final EditText etPhone;

  @NonNull
  public final EditText etRealName;

  @NonNull
  public final TextView tvClose;

  @NonNull
  public final TextView tvSeal;

  @NonNull
  public final TextView tvTargetGeneration;

  @NonNull
  public final TextView tvTargetName;

  /**
   * Takes eight views plus the root, in the order bind resolves them; only bind calls it.
   */
  private DialogMasterClaimBinding(@NonNull NestedScrollView rootView, @NonNull TextView btnCancel,
      @NonNull TextView btnSubmit, @NonNull EditText etPhone, @NonNull EditText etRealName,
      @NonNull TextView tvClose, @NonNull TextView tvSeal, @NonNull TextView tvTargetGeneration,
      @NonNull TextView tvTargetName) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSubmit = btnSubmit;
    this.etPhone = etPhone;
    this.etRealName = etRealName;
    this.tvClose = tvClose;
    this.tvSeal = tvSeal;
    this.tvTargetGeneration = tvTargetGeneration;
    this.tvTargetName = tvTargetName;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    // The return type is narrowed to NestedScrollView, so callers get scroll-view methods without
    // casting.
    return rootView;
  }

  @NonNull
  public static DialogMasterClaimBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMasterClaimBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is kept out of the inflater call, so this method always receives the inflated root
    // from inflate, not parent.
    View root = inflater.inflate(R.layout.dialog_master_claim, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMasterClaimBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Eight lookups run in declaration order and stop at the first null. If et_real_name and
    // tv_seal were both absent, id would still hold R.id.et_real_name when the block is left.
    missingId: {
      id = R.id.btn_cancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_submit;
      TextView btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.et_phone;
      EditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.et_real_name;
      EditText etRealName = ViewBindings.findChildViewById(rootView, id);
      if (etRealName == null) {
        break missingId;
      }

      id = R.id.tv_close;
      TextView tvClose = ViewBindings.findChildViewById(rootView, id);
      if (tvClose == null) {
        break missingId;
      }

      id = R.id.tv_seal;
      TextView tvSeal = ViewBindings.findChildViewById(rootView, id);
      if (tvSeal == null) {
        break missingId;
      }

      id = R.id.tv_target_generation;
      TextView tvTargetGeneration = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetGeneration == null) {
        break missingId;
      }

      id = R.id.tv_target_name;
      TextView tvTargetName = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetName == null) {
        break missingId;
      }

      // The cast requires the bound view to be a NestedScrollView; a LinearLayout root would throw
      // ClassCastException here.
      return new DialogMasterClaimBinding((NestedScrollView) rootView, btnCancel, btnSubmit,
          etPhone, etRealName, tvClose, tvSeal, tvTargetGeneration, tvTargetName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
