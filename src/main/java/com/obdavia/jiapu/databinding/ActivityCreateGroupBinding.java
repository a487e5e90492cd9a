/*
 * Binds the create-group layout, whose root is a LinearLayout rather than a ConstraintLayout, to
 * six typed child views. The inflate overloads build the tree from R.layout.activity_create_group
 * and give the root to bind. bind resolves the ids in a fixed order and builds the binding only
 * when all six are present; otherwise it throws with the first missing id.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityCreateGroupBinding implements ViewBinding {
  /**
   * Returned by getRoot as a LinearLayout; bind casts its argument to that type, so a layout with
   * a different root class fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnConfirm;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llFriends;

  /**
   * A ConstraintLayout nested inside the LinearLayout root; the typed local in bind requires the
   * view under top_bar to be one.
   */
  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvSelected;

  /**
   * Called only from bind, which has already thrown on any missing view, so the fields are stored
   * unchecked.
   */
  private ActivityCreateGroupBinding(@NonNull LinearLayout rootView, @NonNull TextView btnConfirm,
      @NonNull EditText etSearch, @NonNull ImageView ivBack, @NonNull LinearLayout llFriends,
      @NonNull ConstraintLayout topBar, @NonNull TextView tvSelected) {
    this.rootView = rootView;
    this.btnConfirm = btnConfirm;
    this.etSearch = etSearch;
    this.ivBack = ivBack;
    this.llFriends = llFriends;
    this.topBar = topBar;
    this.tvSelected = tvSelected;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCreateGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCreateGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the layout's root is returned; parent only shapes its layout
    // params, and a null parent with attachToParent true throws on the next line.
    View root = inflater.inflate(R.layout.activity_create_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCreateGroupBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      id = R.id.btn_confirm;
      // Order matters for the message: with both btn_confirm and tv_selected absent, only
      // btn_confirm is reported, because it is checked first.
      TextView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_friends;
      LinearLayout llFriends = ViewBindings.findChildViewById(rootView, id);
      if (llFriends == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_selected;
      TextView tvSelected = ViewBindings.findChildViewById(rootView, id);
      if (tvSelected == null) {
        break missingId;
      }

      // Reached only when all six views were found; rootView is cast to LinearLayout here.
      return new ActivityCreateGroupBinding((LinearLayout) rootView, btnConfirm, etSearch, ivBack,
          llFriends, topBar, tvSelected);
    }
    // Names the first missing view, for example "com.obdavia.jiapu:id/et_search". Later ids stay
    // unchecked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
