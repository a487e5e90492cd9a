/*
 * Binds R.layout.dialog_ai_generating, a LinearLayout with two TextViews exposed as final fields.
 * inflate builds the tree and passes its root to bind, which finds both TextViews by ID or throws
 * NullPointerException naming the first one missing, so a returned instance has both set.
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

public final class DialogAiGeneratingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvStatus;

  private DialogAiGeneratingBinding(@NonNull LinearLayout rootView, @NonNull TextView tvHint,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.tvHint = tvHint;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAiGeneratingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAiGeneratingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so bind receives the layout's root; parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_ai_generating, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAiGeneratingBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup keeps its ID in id and breaks to the throw below.
    missingId: {
      id = R.id.tv_hint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      // R.id.tv_status is also used by DialogApkUpdateBinding; lookups only search under this
      // binding's rootView, so the shared ID does not mix the two layouts.
      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The layout's root must be a LinearLayout or this cast throws ClassCastException.
      return new DialogAiGeneratingBinding((LinearLayout) rootView, tvHint, tvStatus);
    }
    // Gives the missing view's resource name instead of its numeric ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
