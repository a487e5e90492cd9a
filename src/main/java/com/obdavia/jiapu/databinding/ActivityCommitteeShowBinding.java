/*
 * Binds the committee display layout to typed references for a back icon, a members container, a
 * build button and a nested top bar. Both inflate overloads end in bind. bind resolves the four
 * child views by id and stops at the first one missing. Otherwise it wraps them, with the
 * ConstraintLayout root, in a binding whose fields never change.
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

/**
 * 委员会展示页：成员列表 + 组建按钮。
 */
public final class ActivityCommitteeShowBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnBuildCommittee;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llMembers;

  /**
   * A ConstraintLayout nested inside the root and looked up with that type, separate from the root
   * itself.
   */
  @NonNull
  public final ConstraintLayout topBar;

  private ActivityCommitteeShowBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnBuildCommittee, @NonNull ImageView ivBack,
      @NonNull LinearLayout llMembers, @NonNull ConstraintLayout topBar) {
    this.rootView = rootView;
    this.btnBuildCommittee = btnBuildCommittee;
    this.ivBack = ivBack;
    this.llMembers = llMembers;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCommitteeShowBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument overload with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCommitteeShowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_committee_show, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCommitteeShowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run btn_build_committee, iv_back, ll_members, top_bar in that order; id always holds
    // the one being tried, so the break reports the first absent view.
    missingId: {
      id = R.id.btn_build_committee;
      TextView btnBuildCommittee = ViewBindings.findChildViewById(rootView, id);
      if (btnBuildCommittee == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_members;
      LinearLayout llMembers = ViewBindings.findChildViewById(rootView, id);
      if (llMembers == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // Only reached when all four views were found; the cast requires the root passed in to be a
      // ConstraintLayout.
      return new ActivityCommitteeShowBinding((ConstraintLayout) rootView, btnBuildCommittee,
          ivBack, llMembers, topBar);
    }
    // The failure is raised as a NullPointerException whose message carries the missing view's
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
