/*
 * Binds the activity_family_detail layout, whose root is a LinearLayout, to eighteen typed child
 * references: mostly TextViews, plus two ImageViews, two LinearLayouts and one GridLayout. The
 * inflate overloads create the view tree and pass it to bind, and bind can also wrap a tree that
 * was inflated elsewhere. bind resolves each child once in a fixed order and builds the binding
 * only when all eighteen are found, so its public fields are never null once it exists.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityFamilyDetailBinding implements ViewBinding {
  /**
   * Kept private; callers reach it through getRoot, which returns it typed as a LinearLayout
   * rather than a plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as a TextView, so only TextView members are available through this field, whatever
   * its name suggests.
   */
  @NonNull
  public final TextView btnTreeAction;

  @NonNull
  public final GridLayout glActions;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivShare;

  @NonNull
  public final LinearLayout llCommittee;

  @NonNull
  public final LinearLayout llTree;

  @NonNull
  public final TextView tvBranch;

  @NonNull
  public final TextView tvCommitteeMore;

  @NonNull
  public final TextView tvFamilyName;

  @NonNull
  public final TextView tvHall;

  @NonNull
  public final TextView tvLine1;

  @NonNull
  public final TextView tvLine2;

  @NonNull
  public final TextView tvLine3;

  @NonNull
  public final TextView tvLine4;

  @NonNull
  public final TextView tvLog;

  @NonNull
  public final TextView tvOrigin;

  @NonNull
  public final TextView tvOriginMore;

  @NonNull
  public final TextView tvOriginStats;

  /**
   * Private, so an instance can only be obtained through bind, which has already checked every
   * argument for null.
   */
  private ActivityFamilyDetailBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnTreeAction, @NonNull GridLayout glActions, @NonNull ImageView ivBack,
      @NonNull ImageView ivShare, @NonNull LinearLayout llCommittee, @NonNull LinearLayout llTree,
      @NonNull TextView tvBranch, @NonNull TextView tvCommitteeMore, @NonNull TextView tvFamilyName,
      @NonNull TextView tvHall, @NonNull TextView tvLine1, @NonNull TextView tvLine2,
      @NonNull TextView tvLine3, @NonNull TextView tvLine4, @NonNull TextView tvLog,
      @NonNull TextView tvOrigin, @NonNull TextView tvOriginMore, @NonNull TextView tvOriginStats) {
    this.rootView = rootView;
    this.btnTreeAction = btnTreeAction;
    this.glActions = glActions;
    this.ivBack = ivBack;
    this.ivShare = ivShare;
    this.llCommittee = llCommittee;
    this.llTree = llTree;
    this.tvBranch = tvBranch;
    this.tvCommitteeMore = tvCommitteeMore;
    this.tvFamilyName = tvFamilyName;
    this.tvHall = tvHall;
    this.tvLine1 = tvLine1;
    this.tvLine2 = tvLine2;
    this.tvLine3 = tvLine3;
    this.tvLine4 = tvLine4;
    this.tvLog = tvLog;
    this.tvOrigin = tvOrigin;
    this.tvOriginMore = tvOriginMore;
    this.tvOriginStats = tvOriginStats;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFamilyDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment; the root then has no container layout params
    // until it is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFamilyDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, so it returns the layout root instead of the parent, while
    // a non-null parent still supplies layout params. Attaching is done by addView below and needs
    // parent to be non-null.
    View root = inflater.inflate(R.layout.activity_family_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFamilyDetailBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.btn_tree_action;
      // findChildViewById searches the views below rootView, not rootView itself. It returns null
      // when rootView is not a ViewGroup, in which case this first check already fails.
      TextView btnTreeAction = ViewBindings.findChildViewById(rootView, id);
      if (btnTreeAction == null) {
        break missingId;
      }

      id = R.id.gl_actions;
      GridLayout glActions = ViewBindings.findChildViewById(rootView, id);
      if (glActions == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_share;
      ImageView ivShare = ViewBindings.findChildViewById(rootView, id);
      if (ivShare == null) {
        break missingId;
      }

      id = R.id.ll_committee;
      LinearLayout llCommittee = ViewBindings.findChildViewById(rootView, id);
      if (llCommittee == null) {
        break missingId;
      }

      id = R.id.ll_tree;
      LinearLayout llTree = ViewBindings.findChildViewById(rootView, id);
      if (llTree == null) {
        break missingId;
      }

      id = R.id.tv_branch;
      TextView tvBranch = ViewBindings.findChildViewById(rootView, id);
      if (tvBranch == null) {
        break missingId;
      }

      id = R.id.tv_committee_more;
      TextView tvCommitteeMore = ViewBindings.findChildViewById(rootView, id);
      if (tvCommitteeMore == null) {
        break missingId;
      }

      id = R.id.tv_family_name;
      TextView tvFamilyName = ViewBindings.findChildViewById(rootView, id);
      if (tvFamilyName == null) {
        break missingId;
      }

      id = R.id.tv_hall;
      TextView tvHall = ViewBindings.findChildViewById(rootView, id);
      if (tvHall == null) {
        break missingId;
      }

      id = R.id.tv_line1;
      TextView tvLine1 = ViewBindings.findChildViewById(rootView, id);
      if (tvLine1 == null) {
        break missingId;
      }

      id = R.id.tv_line2;
      TextView tvLine2 = ViewBindings.findChildViewById(rootView, id);
      if (tvLine2 == null) {
        break missingId;
      }

      id = R.id.tv_line3;
      TextView tvLine3 = ViewBindings.findChildViewById(rootView, id);
      if (tvLine3 == null) {
        break missingId;
      }

      id = R.id.tv_line4;
      TextView tvLine4 = ViewBindings.findChildViewById(rootView, id);
      if (tvLine4 == null) {
        break missingId;
      }

      id = R.id.tv_log;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      id = R.id.tv_origin;
      TextView tvOrigin = ViewBindings.findChildViewById(rootView, id);
      if (tvOrigin == null) {
        break missingId;
      }

      id = R.id.tv_origin_more;
      TextView tvOriginMore = ViewBindings.findChildViewById(rootView, id);
      if (tvOriginMore == null) {
        break missingId;
      }

      id = R.id.tv_origin_stats;
      TextView tvOriginStats = ViewBindings.findChildViewById(rootView, id);
      if (tvOriginStats == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a LinearLayout.
      return new ActivityFamilyDetailBinding((LinearLayout) rootView, btnTreeAction, glActions,
          ivBack, ivShare, llCommittee, llTree, tvBranch, tvCommitteeMore, tvFamilyName, tvHall,
          tvLine1, tvLine2, tvLine3, tvLine4, tvLog, tvOrigin, tvOriginMore, tvOriginStats);
    }
    // id is still the ID that was last tried. With tv_line2 and tv_log both absent, the checks
    // stop at tv_line2, and the message ends with its resource name in the form
    // package:id/tv_line2.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
