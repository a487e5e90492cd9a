/*
 * Wraps the dialog_generation layout, whose LinearLayout root holds name and sequence EditText
 * fields and title and sequence-label TextViews. Both inflate overloads delegate to bind. bind can
 * also be called on a root inflated elsewhere, provided it is a LinearLayout that carries all four
 * IDs.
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

public final class DialogGenerationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etName;

  @NonNull
  public final EditText etSeq;

  @NonNull
  public final TextView tvDialogTitle;

  @NonNull
  public final TextView tvSeqLabel;

  private DialogGenerationBinding(@NonNull LinearLayout rootView, @NonNull EditText etName,
      @NonNull EditText etSeq, @NonNull TextView tvDialogTitle, @NonNull TextView tvSeqLabel) {
    this.rootView = rootView;
    this.etName = etName;
    this.etSeq = etSeq;
    this.tvDialogTitle = tvDialogTitle;
    this.tvSeqLabel = tvSeqLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root that contains every other bound view, which is the view to add to a
    // container or window.
    return rootView;
  }

  @NonNull
  public static DialogGenerationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGenerationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and then adding the view by hand keeps the returned view as the
    // inflated root, because inflating with true would return parent instead.
    View root = inflater.inflate(R.layout.dialog_generation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGenerationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order et_name, et_seq, tv_dialog_title, tv_seq_label. The first null
    // breaks out, so a later missing view is reported only once the earlier ones are present.
    missingId: {
      id = R.id.et_name;
      EditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.et_seq;
      EditText etSeq = ViewBindings.findChildViewById(rootView, id);
      if (etSeq == null) {
        break missingId;
      }

      id = R.id.tv_dialog_title;
      TextView tvDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogTitle == null) {
        break missingId;
      }

      id = R.id.tv_seq_label;
      TextView tvSeqLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSeqLabel == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded. The cast throws ClassCastException if the
      // root is not a LinearLayout.
      return new DialogGenerationBinding((LinearLayout) rootView, etName, etSeq, tvDialogTitle,
          tvSeqLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
