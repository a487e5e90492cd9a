/*
 * Maps the dialog_required_fields layout onto a holder with six child views: five TextViews and a
 * LinearLayout container, all under a LinearLayout root. Callers inflate the layout or pass an
 * existing root to bind. bind checks each id in turn and constructs the holder only when all six
 * are found; otherwise it throws with the name of the first missing id.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class DialogRequiredFieldsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnFill;

  /**
   * The only child typed as a ViewGroup, so other views can be added to it at run time, unlike the
   * TextView fields.
   */
  @NonNull
  public final LinearLayout llMissing;

  @NonNull
  public final TextView tvBadge;

  @NonNull
  public final TextView tvClose;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private; bind is the only caller, and it passes views it has already checked for null.
   */
  private DialogRequiredFieldsBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCancel,
      @NonNull TextView btnFill, @NonNull LinearLayout llMissing, @NonNull TextView tvBadge,
      @NonNull TextView tvClose, @NonNull TextView tvSubtitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnFill = btnFill;
    this.llMissing = llMissing;
    this.tvBadge = tvBadge;
    this.tvClose = tvClose;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root typed as LinearLayout, the type bind cast it to.
    return rootView;
  }

  @NonNull
  public static DialogRequiredFieldsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is not attached and the caller must add getRoot
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRequiredFieldsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always false here; with attachToParent true, parent must be non-null for the
    // addView below, which adds root exactly once.
    View root = inflater.inflate(R.layout.dialog_required_fields, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRequiredFieldsBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    // Lookups run btn_cancel, btn_fill, ll_missing, tv_badge, tv_close, tv_subtitle, tv_title; if
    // tv_badge and tv_title are both absent, the exception names tv_badge.
    missingId: {
      id = R.id.btn_cancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_fill;
      TextView btnFill = ViewBindings.findChildViewById(rootView, id);
      if (btnFill == null) {
        break missingId;
      }

      id = R.id.ll_missing;
      LinearLayout llMissing = ViewBindings.findChildViewById(rootView, id);
      if (llMissing == null) {
        break missingId;
      }

      id = R.id.tv_badge;
      TextView tvBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvBadge == null) {
        break missingId;
      }

      id = R.id.tv_close;
      TextView tvClose = ViewBindings.findChildViewById(rootView, id);
      if (tvClose == null) {
        break missingId;
      }

      id = R.id.tv_subtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all seven lookups returned non-null; the root must also be a
      // LinearLayout for the cast to succeed.
      return new DialogRequiredFieldsBinding((LinearLayout) rootView, btnCancel, btnFill, llMissing,
          tvBadge, tvClose, tvSubtitle, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message ends with the resource name that getResourceName built from id, in
    // package:type/entry form.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
