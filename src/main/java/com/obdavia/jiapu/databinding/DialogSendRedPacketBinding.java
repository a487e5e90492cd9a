/*
 * Binds the dialog_send_red_packet layout's LinearLayout root and seven children: two TextView
 * buttons, three EditText inputs, a LinearLayout wrapper and a balance TextView. Both inflate
 * overloads pass the new tree to bind. bind verifies every id before it constructs the holder, so
 * each final field is non-null in any instance. The class reads nothing from the inputs; it only
 * exposes them.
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

public final class DialogSendRedPacketBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnSend;

  /**
   * The three EditText fields return whatever text the user typed; nothing in this class parses or
   * limits etCoin or etCount.
   */
  @NonNull
  public final EditText etBlessing;

  @NonNull
  public final EditText etCoin;

  @NonNull
  public final EditText etCount;

  /**
   * Typed as a LinearLayout, separate from etCount, so the wrapper and the input inside it can be
   * handled as different views.
   */
  @NonNull
  public final LinearLayout llCountWrap;

  @NonNull
  public final TextView tvBalance;

  /**
   * Private; every argument comes from a lookup in bind that has already passed its null check.
   */
  private DialogSendRedPacketBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCancel,
      @NonNull TextView btnSend, @NonNull EditText etBlessing, @NonNull EditText etCoin,
      @NonNull EditText etCount, @NonNull LinearLayout llCountWrap, @NonNull TextView tvBalance) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSend = btnSend;
    this.etBlessing = etBlessing;
    this.etCoin = etCoin;
    this.etCount = etCount;
    this.llCountWrap = llCountWrap;
    this.tvBalance = tvBalance;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSendRedPacketBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the returned root is not placed anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSendRedPacketBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; parent only supplies layout parameters, and the addView below
    // attaches root once, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_send_red_packet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSendRedPacketBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    // Lookup order is btn_cancel, btn_send, et_blessing, et_coin, et_count, ll_count_wrap,
    // tv_balance; with et_coin and tv_balance both missing, the error reports et_coin.
    missingId: {
      id = R.id.btn_cancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_send;
      TextView btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.et_blessing;
      EditText etBlessing = ViewBindings.findChildViewById(rootView, id);
      if (etBlessing == null) {
        break missingId;
      }

      id = R.id.et_coin;
      EditText etCoin = ViewBindings.findChildViewById(rootView, id);
      if (etCoin == null) {
        break missingId;
      }

      id = R.id.et_count;
      EditText etCount = ViewBindings.findChildViewById(rootView, id);
      if (etCount == null) {
        break missingId;
      }

      id = R.id.ll_count_wrap;
      LinearLayout llCountWrap = ViewBindings.findChildViewById(rootView, id);
      if (llCountWrap == null) {
        break missingId;
      }

      id = R.id.tv_balance;
      TextView tvBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvBalance == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout.
      return new DialogSendRedPacketBinding((LinearLayout) rootView, btnCancel, btnSend, etBlessing,
          etCoin, etCount, llCountWrap, tvBalance);
    }
    // id at this point is always the id whose lookup just failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
