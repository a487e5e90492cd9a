/*
 * Binds the short-play mine layout to its LinearLayout root, a back TextView and six LinearLayout
 * rows, exposing each as a final field. Both inflate overloads route into bind. bind resolves the
 * seven ids in declaration order and returns a binding only if all are found; otherwise it throws
 * naming the first absent id. Instances therefore never carry a null view.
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

public final class ActivityShortPlayMineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView ivBack;

  @NonNull
  public final LinearLayout rowCollect;

  @NonNull
  public final LinearLayout rowComment;

  @NonNull
  public final LinearLayout rowHistory;

  @NonNull
  public final LinearLayout rowLike;

  @NonNull
  public final LinearLayout rowReceived;

  @NonNull
  public final LinearLayout rowShare;

  /**
   * Private; bind is the only caller and has already confirmed that every view exists.
   */
  private ActivityShortPlayMineBinding(@NonNull LinearLayout rootView, @NonNull TextView ivBack,
      @NonNull LinearLayout rowCollect, @NonNull LinearLayout rowComment,
      @NonNull LinearLayout rowHistory, @NonNull LinearLayout rowLike,
      @NonNull LinearLayout rowReceived, @NonNull LinearLayout rowShare) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.rowCollect = rowCollect;
    this.rowComment = rowComment;
    this.rowHistory = rowHistory;
    this.rowLike = rowLike;
    this.rowReceived = rowReceived;
    this.rowShare = rowShare;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attachment, so the root's layout params come only from the
   * layout itself.
   */
  @NonNull
  public static ActivityShortPlayMineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShortPlayMineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent without attaching lets the inflater pick matching layout params while
    // still returning the layout's own root for bind.
    View root = inflater.inflate(R.layout.activity_short_play_mine, parent, false);
    // Requires a non-null parent when true, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShortPlayMineBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be reported by name.
    int id;
    // Breaking out of this labelled block skips construction and leaves id pointing at the lookup
    // that failed.
    missingId: {
      // With row_like and row_share both missing, row_like is reported, since it is checked first.
      id = R.id.iv_back;
      TextView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.row_collect;
      LinearLayout rowCollect = ViewBindings.findChildViewById(rootView, id);
      if (rowCollect == null) {
        break missingId;
      }

      id = R.id.row_comment;
      LinearLayout rowComment = ViewBindings.findChildViewById(rootView, id);
      if (rowComment == null) {
        break missingId;
      }

      id = R.id.row_history;
      LinearLayout rowHistory = ViewBindings.findChildViewById(rootView, id);
      if (rowHistory == null) {
        break missingId;
      }

      id = R.id.row_like;
      LinearLayout rowLike = ViewBindings.findChildViewById(rootView, id);
      if (rowLike == null) {
        break missingId;
      }

      id = R.id.row_received;
      LinearLayout rowReceived = ViewBindings.findChildViewById(rootView, id);
      if (rowReceived == null) {
        break missingId;
      }

      id = R.id.row_share;
      LinearLayout rowShare = ViewBindings.findChildViewById(rootView, id);
      if (rowShare == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new ActivityShortPlayMineBinding((LinearLayout) rootView, ivBack, rowCollect,
          rowComment, rowHistory, rowLike, rowReceived, rowShare);
    }
    // Converts the failed id to its full resource name so the NullPointerException message
    // identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
