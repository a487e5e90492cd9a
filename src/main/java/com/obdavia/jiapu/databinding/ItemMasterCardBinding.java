/*
 * Gives typed access to the fourteen required child views of the item_master_card layout, whose
 * root is a LinearLayout. Each inflate path ends in bind, which looks up every id in a fixed order
 * and builds the binding only when all of them are found. The fields are final and set once in the
 * private constructor. A binding therefore points at the exact view instances found at bind time,
 * and callers read and change those views directly.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ItemMasterCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field below holds the view found under the root for the matching id, and none is
   * null once construction succeeds.
   */
  @NonNull
  public final TextView btnDelete;

  @NonNull
  public final ImageView ivBook;

  /**
   * Typed as LinearLayout rather than TextView. If the layout declares ll_committee_list with
   * another class, the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayout llCommitteeList;

  @NonNull
  public final TextView tvActiveCount;

  @NonNull
  public final TextView tvBookTitle;

  @NonNull
  public final TextView tvBranch;

  @NonNull
  public final TextView tvCode;

  @NonNull
  public final TextView tvIndustry;

  @NonNull
  public final TextView tvMemberCount;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvRegion;

  @NonNull
  public final TextView tvRelationTag;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvVisibility;

  private ItemMasterCardBinding(@NonNull LinearLayout rootView, @NonNull TextView btnDelete,
      @NonNull ImageView ivBook, @NonNull LinearLayout llCommitteeList,
      @NonNull TextView tvActiveCount, @NonNull TextView tvBookTitle, @NonNull TextView tvBranch,
      @NonNull TextView tvCode, @NonNull TextView tvIndustry, @NonNull TextView tvMemberCount,
      @NonNull TextView tvName, @NonNull TextView tvRegion, @NonNull TextView tvRelationTag,
      @NonNull TextView tvTime, @NonNull TextView tvVisibility) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.ivBook = ivBook;
    this.llCommitteeList = llCommitteeList;
    this.tvActiveCount = tvActiveCount;
    this.tvBookTitle = tvBookTitle;
    this.tvBranch = tvBranch;
    this.tvCode = tvCode;
    this.tvIndustry = tvIndustry;
    this.tvMemberCount = tvMemberCount;
    this.tvName = tvName;
    this.tvRegion = tvRegion;
    this.tvRelationTag = tvRelationTag;
    this.tvTime = tvTime;
    this.tvVisibility = tvVisibility;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMasterCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached root, with no parent to supply layout params, so the caller must add
    // getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMasterCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, and the manual addView below does the attaching. A null
    // parent with attachToParent true fails at that call.
    View root = inflater.inflate(R.layout.item_master_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMasterCardBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found.
    int id;
    // Each step sets id before its lookup, so a null result breaks out with id naming the absent
    // view. The checks run in field order and stop at the first gap, so later ids are never
    // searched. Example: if tv_code is absent but the six ids before it exist, id equals
    // R.id.tv_code at the break.
    missingId: {
      id = R.id.btn_delete;
      // findChildViewById searches the views beneath rootView. Its result is assigned to the
      // declared type, so a view of another class under this id throws ClassCastException rather
      // than breaking out.
      TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.iv_book;
      ImageView ivBook = ViewBindings.findChildViewById(rootView, id);
      if (ivBook == null) {
        break missingId;
      }

      id = R.id.ll_committee_list;
      LinearLayout llCommitteeList = ViewBindings.findChildViewById(rootView, id);
      if (llCommitteeList == null) {
        break missingId;
      }

      id = R.id.tv_active_count;
      TextView tvActiveCount = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveCount == null) {
        break missingId;
      }

      id = R.id.tv_book_title;
      TextView tvBookTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBookTitle == null) {
        break missingId;
      }

      id = R.id.tv_branch;
      TextView tvBranch = ViewBindings.findChildViewById(rootView, id);
      if (tvBranch == null) {
        break missingId;
      }

      id = R.id.tv_code;
      TextView tvCode = ViewBindings.findChildViewById(rootView, id);
      if (tvCode == null) {
        break missingId;
      }

      id = R.id.tv_industry;
      TextView tvIndustry = ViewBindings.findChildViewById(rootView, id);
      if (tvIndustry == null) {
        break missingId;
      }

      id = R.id.tv_member_count;
      TextView tvMemberCount = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberCount == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_region;
      TextView tvRegion = ViewBindings.findChildViewById(rootView, id);
      if (tvRegion == null) {
        break missingId;
      }

      id = R.id.tv_relation_tag;
      TextView tvRelationTag = ViewBindings.findChildViewById(rootView, id);
      if (tvRelationTag == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tv_visibility;
      TextView tvVisibility = ViewBindings.findChildViewById(rootView, id);
      if (tvVisibility == null) {
        break missingId;
      }

      // This cast requires the layout root to be a LinearLayout, and all fourteen lookups above
      // have already succeeded by this point.
      return new ItemMasterCardBinding((LinearLayout) rootView, btnDelete, ivBook, llCommitteeList,
          tvActiveCount, tvBookTitle, tvBranch, tvCode, tvIndustry, tvMemberCount, tvName, tvRegion,
          tvRelationTag, tvTime, tvVisibility);
    }
    // getResourceName turns the int id into a readable package:id/entry name. In the example above
    // that name ends in id/tv_code, and it is appended to the NullPointerException message thrown
    // to the caller.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
