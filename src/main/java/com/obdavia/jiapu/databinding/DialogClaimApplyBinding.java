/*
 * Wraps the dialog_claim_apply layout: both inflate overloads build the view tree and pass it to
 * bind. bind finds the phone and real-name EditText fields and the tip TextView by ID, then hands
 * them to the private constructor. Because only bind reaches that constructor, an instance never
 * exists with one of these views missing.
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

public final class DialogClaimApplyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etPhone;

  @NonNull
  public final EditText etRealName;

  @NonNull
  public final TextView tvTip;

  private DialogClaimApplyBinding(@NonNull LinearLayout rootView, @NonNull EditText etPhone,
      @NonNull EditText etRealName, @NonNull TextView tvTip) {
    this.rootView = rootView;
    this.etPhone = etPhone;
    this.etRealName = etRealName;
    this.tvTip = tvTip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogClaimApplyBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent gives the root no layout params from a parent, so layout attributes set on the
    // XML root are not applied until the caller attaches the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogClaimApplyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_claim_apply, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogClaimApplyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so when a view is absent the break leaves id holding that
    // view's ID. Checks run in field order, so et_phone is the one reported if several views are
    // absent.
    missingId: {
      id = R.id.et_phone;
      EditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.et_real_name;
      EditText etRealName = ViewBindings.findChildViewById(rootView, id);
      if (etRealName == null) {
        break missingId;
      }

      id = R.id.tv_tip;
      TextView tvTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTip == null) {
        break missingId;
      }

      return new DialogClaimApplyBinding((LinearLayout) rootView, etPhone, etRealName, tvTip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
