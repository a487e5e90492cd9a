/*
 * Binds the activity_birthday_list layout, whose root is a LinearLayout, to an object holding five
 * child views. bind finds them and a private constructor stores them, and a NullPointerException
 * names the first ID that is missing.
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

/**
 * Every instance is built by bind after all five lookups succeed, so the final fields are never
 * null.
 */
public final class ActivityBirthdayListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAdd;

  @NonNull
  public final TextView ivBack;

  @NonNull
  public final LinearLayout llEmpty;

  @NonNull
  public final LinearLayout llList;

  /**
   * Also checked as a TextView, so bind fails with ClassCastException if tv_notify_switch is
   * another kind of view.
   */
  @NonNull
  public final TextView tvNotifySwitch;

  private ActivityBirthdayListBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAdd,
      @NonNull TextView ivBack, @NonNull LinearLayout llEmpty, @NonNull LinearLayout llList,
      @NonNull TextView tvNotifySwitch) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.ivBack = ivBack;
    this.llEmpty = llEmpty;
    this.llList = llList;
    this.tvNotifySwitch = tvNotifySwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBirthdayListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout root is inflated against parent without attaching, then added by hand when
   * attachToParent is true, which needs a non-null parent.
   */
  @NonNull
  public static ActivityBirthdayListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_birthday_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBirthdayListBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with id holding its resource ID.
    int id;
    // The order btn_add, iv_back, ll_empty, ll_list, tv_notify_switch decides which ID the error
    // names when more than one is absent.
    missingId: {
      id = R.id.btn_add;
      TextView btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.iv_back;
      TextView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_empty;
      LinearLayout llEmpty = ViewBindings.findChildViewById(rootView, id);
      if (llEmpty == null) {
        break missingId;
      }

      id = R.id.ll_list;
      LinearLayout llList = ViewBindings.findChildViewById(rootView, id);
      if (llList == null) {
        break missingId;
      }

      id = R.id.tv_notify_switch;
      TextView tvNotifySwitch = ViewBindings.findChildViewById(rootView, id);
      if (tvNotifySwitch == null) {
        break missingId;
      }

      return new ActivityBirthdayListBinding((LinearLayout) rootView, btnAdd, ivBack, llEmpty,
          llList, tvNotifySwitch);
    }
    // Reached only through a break, with id set to the failing lookup's ID, for example
    // R.id.ll_list when only ll_list is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
