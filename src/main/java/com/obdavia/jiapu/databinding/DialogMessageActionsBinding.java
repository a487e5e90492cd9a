/*
 * Keeps typed references to the message actions layout, which has four text buttons under a
 * LinearLayout root. inflate creates the layout and calls bind. bind looks up each button by id
 * and throws NullPointerException naming the first one it cannot find.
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

public final class DialogMessageActionsBinding implements ViewBinding {
  /**
   * The root from bind, exposed through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnDelete;

  @NonNull
  public final TextView btnForward;

  @NonNull
  public final TextView btnReply;

  @NonNull
  public final TextView btnRevoke;

  /**
   * Private; bind creates instances only after all four lookups succeed.
   */
  private DialogMessageActionsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnDelete, @NonNull TextView btnForward, @NonNull TextView btnReply,
      @NonNull TextView btnRevoke) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.btnForward = btnForward;
    this.btnReply = btnReply;
    this.btnRevoke = btnRevoke;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMessageActionsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is used, so the caller must attach the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMessageActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the explicit addView below, so the parent only affects layout params.
    View root = inflater.inflate(R.layout.dialog_message_actions, parent, false);
    // attachToParent true with a null parent throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMessageActionsBinding bind(@NonNull View rootView) {
    int id;
    // The first null lookup breaks here and skips construction. If btn_forward and btn_revoke were
    // both missing, only btn_forward would be reported.
    missingId: {
      id = R.id.btn_delete;
      TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_forward;
      TextView btnForward = ViewBindings.findChildViewById(rootView, id);
      if (btnForward == null) {
        break missingId;
      }

      id = R.id.btn_reply;
      TextView btnReply = ViewBindings.findChildViewById(rootView, id);
      if (btnReply == null) {
        break missingId;
      }

      id = R.id.btn_revoke;
      TextView btnRevoke = ViewBindings.findChildViewById(rootView, id);
      if (btnRevoke == null) {
        break missingId;
      }

      // Needs the layout's root to be a LinearLayout, or ClassCastException is thrown.
      return new DialogMessageActionsBinding((LinearLayout) rootView, btnDelete, btnForward,
          btnReply, btnRevoke);
    }
    // Reports the failing id by its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
