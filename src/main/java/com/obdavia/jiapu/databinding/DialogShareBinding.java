/*
 * Holds the dialog_share layout's LinearLayout root and its three LinearLayout children in final
 * fields. Callers get an instance from inflate or bind. bind looks up each child by id and throws
 * on the first one absent, so a built holder always has all three views.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class DialogShareBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout btnShareDynamic;

  @NonNull
  public final LinearLayout btnShareMore;

  @NonNull
  public final LinearLayout btnShareWechat;

  /**
   * Only bind calls this, after every lookup has returned non-null.
   */
  private DialogShareBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout btnShareDynamic, @NonNull LinearLayout btnShareMore,
      @NonNull LinearLayout btnShareWechat) {
    this.rootView = rootView;
    this.btnShareDynamic = btnShareDynamic;
    this.btnShareMore = btnShareMore;
    this.btnShareWechat = btnShareWechat;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root as a LinearLayout, the type bind cast it to.
    return rootView;
  }

  @NonNull
  public static DialogShareBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attach, so the caller must add the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach; when attachToParent is true, parent must be non-null for
    // the addView below, which attaches root once.
    View root = inflater.inflate(R.layout.dialog_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogShareBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    // Ids are checked in the order btn_share_dynamic, btn_share_more, btn_share_wechat; if
    // btn_share_more is missing, btn_share_wechat is never searched.
    missingId: {
      id = R.id.btn_share_dynamic;
      LinearLayout btnShareDynamic = ViewBindings.findChildViewById(rootView, id);
      if (btnShareDynamic == null) {
        break missingId;
      }

      id = R.id.btn_share_more;
      LinearLayout btnShareMore = ViewBindings.findChildViewById(rootView, id);
      if (btnShareMore == null) {
        break missingId;
      }

      id = R.id.btn_share_wechat;
      LinearLayout btnShareWechat = ViewBindings.findChildViewById(rootView, id);
      if (btnShareWechat == null) {
        break missingId;
      }

      // Reached only when all three children were found; the root must be a LinearLayout for the
      // cast.
      return new DialogShareBinding((LinearLayout) rootView, btnShareDynamic, btnShareMore,
          btnShareWechat);
    }
    // Converts the id of the failed lookup into a readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
