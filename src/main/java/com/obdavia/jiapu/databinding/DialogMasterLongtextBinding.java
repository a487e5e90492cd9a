/*
 * Wraps the dialog_master_longtext layout: a LinearLayout root with one content EditText,
 * TextViews serving as AI, cancel, close and save buttons, and a hint and a title. inflate creates
 * the tree and optionally attaches it. bind then resolves all seven children and passes them to
 * the private constructor.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class DialogMasterLongtextBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAi;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnClose;

  @NonNull
  public final TextView btnSave;

  /**
   * The only editable view in this binding; the other six children are TextViews.
   */
  @NonNull
  public final EditText etContent;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvTitle;

  private DialogMasterLongtextBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAi,
      @NonNull TextView btnCancel, @NonNull TextView btnClose, @NonNull TextView btnSave,
      @NonNull EditText etContent, @NonNull TextView tvHint, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnAi = btnAi;
    this.btnCancel = btnCancel;
    this.btnClose = btnClose;
    this.btnSave = btnSave;
    this.etContent = etContent;
    this.tvHint = tvHint;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMasterLongtextBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the root with no parent, so the caller must attach it itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMasterLongtextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // If attachToParent is true, parent must be non-null, since the inflater call accepts null but
    // addView below does not.
    View root = inflater.inflate(R.layout.dialog_master_longtext, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMasterLongtextBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each of the seven steps records its ID before the lookup, so whichever lookup comes back
    // null first decides the reported name. btn_ai is checked first and tv_title last.
    missingId: {
      id = R.id.btn_ai;
      TextView btnAi = ViewBindings.findChildViewById(rootView, id);
      if (btnAi == null) {
        break missingId;
      }

      id = R.id.btn_cancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_close;
      TextView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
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

      id = R.id.tv_hint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // All seven views have been found at this point, but the root must still be a LinearLayout
      // for the cast to succeed.
      return new DialogMasterLongtextBinding((LinearLayout) rootView, btnAi, btnCancel, btnClose,
          btnSave, etContent, tvHint, tvTitle);
    }
    // getResourceName turns the numeric ID into a readable package:id/name string for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
