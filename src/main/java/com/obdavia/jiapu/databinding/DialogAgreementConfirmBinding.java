/*
 * Binds R.layout.dialog_agreement_confirm, a LinearLayout holding a CheckBox and a TextView that
 * are exposed as final fields. inflate creates the tree and delegates to bind, which looks up each
 * child by ID and throws NullPointerException with the resource name of the first one missing. A
 * returned instance therefore always carries both views.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class DialogAgreementConfirmBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found by R.id.cb_dialog_agree; the view under that ID must be a CheckBox or bind throws
   * ClassCastException.
   */
  @NonNull
  public final CheckBox cbDialogAgree;

  @NonNull
  public final TextView tvDialogAgreement;

  private DialogAgreementConfirmBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox cbDialogAgree, @NonNull TextView tvDialogAgreement) {
    this.rootView = rootView;
    this.cbDialogAgree = cbDialogAgree;
    this.tvDialogAgreement = tvDialogAgreement;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAgreementConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAgreementConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so bind gets the layout's root; when attaching is requested,
    // parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.dialog_agreement_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAgreementConfirmBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run checkbox first, so if both children are missing the error names cb_dialog_agree.
    missingId: {
      id = R.id.cb_dialog_agree;
      CheckBox cbDialogAgree = ViewBindings.findChildViewById(rootView, id);
      if (cbDialogAgree == null) {
        break missingId;
      }

      id = R.id.tv_dialog_agreement;
      TextView tvDialogAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogAgreement == null) {
        break missingId;
      }

      // Casts the root to LinearLayout; another root type throws ClassCastException here.
      return new DialogAgreementConfirmBinding((LinearLayout) rootView, cbDialogAgree,
          tvDialogAgreement);
    }
    // Only reached via break; resolves the failing ID to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
