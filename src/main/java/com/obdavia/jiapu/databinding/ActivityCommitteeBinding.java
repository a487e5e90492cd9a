/*
 * Binds the committee layout, R.layout.activity_committee. It exposes four LinearLayout sections,
 * add buttons for presidents, vice presidents and members, a manage button, a back icon and the
 * top bar. The inflate overloads only create and optionally attach the root. bind then resolves
 * all ten required children in a fixed order and constructs the binding, so an instance exists
 * only when the layout is complete.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityCommitteeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The three add controls are ImageViews while btnManage is a TextView, so each ID must sit on a
   * view of the matching class.
   */
  @NonNull
  public final ImageView btnAddMember;

  @NonNull
  public final ImageView btnAddPresident;

  @NonNull
  public final ImageView btnAddVicePresident;

  @NonNull
  public final TextView btnManage;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llFounders;

  @NonNull
  public final LinearLayout llMembers;

  @NonNull
  public final LinearLayout llPresidents;

  @NonNull
  public final LinearLayout llVicePresidents;

  @NonNull
  public final ConstraintLayout topBar;

  /**
   * Stores the references as given; non-null values are ensured by bind, its only caller.
   */
  private ActivityCommitteeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView btnAddMember, @NonNull ImageView btnAddPresident,
      @NonNull ImageView btnAddVicePresident, @NonNull TextView btnManage, @NonNull ImageView ivBack,
      @NonNull LinearLayout llFounders, @NonNull LinearLayout llMembers,
      @NonNull LinearLayout llPresidents, @NonNull LinearLayout llVicePresidents,
      @NonNull ConstraintLayout topBar) {
    this.rootView = rootView;
    this.btnAddMember = btnAddMember;
    this.btnAddPresident = btnAddPresident;
    this.btnAddVicePresident = btnAddVicePresident;
    this.btnManage = btnManage;
    this.ivBack = ivBack;
    this.llFounders = llFounders;
    this.llMembers = llMembers;
    this.llPresidents = llPresidents;
    this.llVicePresidents = llVicePresidents;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCommitteeBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attaching: the root is returned standalone.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCommitteeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater returns the layout's own root rather than the parent;
    // attaching is handled below.
    View root = inflater.inflate(R.layout.activity_committee, parent, false);
    if (attachToParent) {
      // Calling with attachToParent true and a null parent throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCommitteeBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // Each step assigns the target ID to id before searching, which lets the failure path report
      // the right name.
      id = R.id.btn_add_member;
      ImageView btnAddMember = ViewBindings.findChildViewById(rootView, id);
      if (btnAddMember == null) {
        break missingId;
      }

      id = R.id.btn_add_president;
      ImageView btnAddPresident = ViewBindings.findChildViewById(rootView, id);
      if (btnAddPresident == null) {
        break missingId;
      }

      id = R.id.btn_add_vice_president;
      ImageView btnAddVicePresident = ViewBindings.findChildViewById(rootView, id);
      if (btnAddVicePresident == null) {
        break missingId;
      }

      id = R.id.btn_manage;
      TextView btnManage = ViewBindings.findChildViewById(rootView, id);
      if (btnManage == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_founders;
      LinearLayout llFounders = ViewBindings.findChildViewById(rootView, id);
      if (llFounders == null) {
        break missingId;
      }

      id = R.id.ll_members;
      LinearLayout llMembers = ViewBindings.findChildViewById(rootView, id);
      if (llMembers == null) {
        break missingId;
      }

      id = R.id.ll_presidents;
      LinearLayout llPresidents = ViewBindings.findChildViewById(rootView, id);
      if (llPresidents == null) {
        break missingId;
      }

      id = R.id.ll_vice_presidents;
      LinearLayout llVicePresidents = ViewBindings.findChildViewById(rootView, id);
      if (llVicePresidents == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // The root cast requires a ConstraintLayout; a layout with a different top element fails
      // here even when every child exists.
      return new ActivityCommitteeBinding((ConstraintLayout) rootView, btnAddMember,
          btnAddPresident, btnAddVicePresident, btnManage, ivBack, llFounders, llMembers,
          llPresidents, llVicePresidents, topBar);
    }
    // id is the ID of the first missing child. If the four section layouts are found but top_bar
    // is not, the NullPointerException message ends with the resource name of top_bar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
