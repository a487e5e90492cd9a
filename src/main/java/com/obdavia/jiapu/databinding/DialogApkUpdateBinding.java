/*
 * Binds R.layout.dialog_apk_update and exposes its seven children, three Buttons, a ProgressBar
 * and three TextViews, as final fields. Both inflate overloads create the tree and delegate to
 * bind, which looks up every child by ID in a fixed order and throws NullPointerException with the
 * resource name of the first one not found. A returned instance therefore never holds a null view,
 * and the LinearLayout root comes back from getRoot.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class DialogApkUpdateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnBg;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnRetry;

  /**
   * Found by R.id.pb; the view under that ID must be a ProgressBar or bind throws
   * ClassCastException.
   */
  @NonNull
  public final ProgressBar pb;

  @NonNull
  public final TextView tvPercent;

  @NonNull
  public final TextView tvSize;

  /**
   * Shares R.id.tv_status with DialogAiGeneratingBinding; each binding searches only under its own
   * root, so the two lookups never return each other's view.
   */
  @NonNull
  public final TextView tvStatus;

  private DialogApkUpdateBinding(@NonNull LinearLayout rootView, @NonNull Button btnBg,
      @NonNull Button btnCancel, @NonNull Button btnRetry, @NonNull ProgressBar pb,
      @NonNull TextView tvPercent, @NonNull TextView tvSize, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnBg = btnBg;
    this.btnCancel = btnCancel;
    this.btnRetry = btnRetry;
    this.pb = pb;
    this.tvPercent = tvPercent;
    this.tvSize = tvSize;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogApkUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogApkUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached so the layout's own root is bound; if attachToParent is true,
    // addView is called on parent, which must then be non-null.
    View root = inflater.inflate(R.layout.dialog_apk_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogApkUpdateBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so a break leaves id at the view that failed, e.g. a missing
    // btn_retry stops here with the four later lookups skipped.
    missingId: {
      id = R.id.btn_bg;
      Button btnBg = ViewBindings.findChildViewById(rootView, id);
      if (btnBg == null) {
        break missingId;
      }

      id = R.id.btn_cancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_retry;
      Button btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.pb;
      ProgressBar pb = ViewBindings.findChildViewById(rootView, id);
      if (pb == null) {
        break missingId;
      }

      id = R.id.tv_percent;
      TextView tvPercent = ViewBindings.findChildViewById(rootView, id);
      if (tvPercent == null) {
        break missingId;
      }

      id = R.id.tv_size;
      TextView tvSize = ViewBindings.findChildViewById(rootView, id);
      if (tvSize == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // Runs only after all seven lookups succeed; the cast needs the root to be a LinearLayout.
      return new DialogApkUpdateBinding((LinearLayout) rootView, btnBg, btnCancel, btnRetry, pb,
          tvPercent, tvSize, tvStatus);
    }
    // Converts the failing ID to its resource name so the NullPointerException names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
