/*
 * Binds the committee transfer layout, which holds a search field, a back icon, three LinearLayout
 * containers and four TextViews. inflate builds the tree and calls bind. bind resolves nine child
 * views by id in a fixed order and throws on the first one that is absent. Otherwise it passes
 * them, with the LinearLayout root, to the private constructor. Callers reach the containers
 * through the public final fields and reach the root through getRoot.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

/**
 * 委员会转让页：搜索结果、成员与好友分组。
 */
public final class ActivityCommitteeTransferBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llFriends;

  @NonNull
  public final LinearLayout llMembers;

  /**
   * The binding only holds llFriends, llMembers and llSearch; it adds and removes no children
   * itself.
   */
  @NonNull
  public final LinearLayout llSearch;

  @NonNull
  public final TextView tvFriendHeader;

  @NonNull
  public final TextView tvMemberHeader;

  @NonNull
  public final TextView tvSearchHeader;

  @NonNull
  public final TextView tvTitle;

  /**
   * The argument order must match the call in bind exactly. Three LinearLayouts and four TextViews
   * share types, so swapping two of them would still compile but bind the wrong views.
   */
  private ActivityCommitteeTransferBinding(@NonNull LinearLayout rootView,
      @NonNull EditText etSearch, @NonNull ImageView ivBack, @NonNull LinearLayout llFriends,
      @NonNull LinearLayout llMembers, @NonNull LinearLayout llSearch,
      @NonNull TextView tvFriendHeader, @NonNull TextView tvMemberHeader,
      @NonNull TextView tvSearchHeader, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.etSearch = etSearch;
    this.ivBack = ivBack;
    this.llFriends = llFriends;
    this.llMembers = llMembers;
    this.llSearch = llSearch;
    this.tvFriendHeader = tvFriendHeader;
    this.tvMemberHeader = tvMemberHeader;
    this.tvSearchHeader = tvSearchHeader;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCommitteeTransferBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCommitteeTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. When attachToParent is true, parent must be non-null
    // because addView is called on it next.
    View root = inflater.inflate(R.layout.activity_committee_transfer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCommitteeTransferBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Nine lookups in the order shown. If both ll_friends and tv_title are absent, the break
    // happens at ll_friends, and only that id is named.
    missingId: {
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

      id = R.id.ll_members;
      LinearLayout llMembers = ViewBindings.findChildViewById(rootView, id);
      if (llMembers == null) {
        break missingId;
      }

      id = R.id.ll_search;
      LinearLayout llSearch = ViewBindings.findChildViewById(rootView, id);
      if (llSearch == null) {
        break missingId;
      }

      id = R.id.tv_friend_header;
      TextView tvFriendHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvFriendHeader == null) {
        break missingId;
      }

      id = R.id.tv_member_header;
      TextView tvMemberHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberHeader == null) {
        break missingId;
      }

      id = R.id.tv_search_header;
      TextView tvSearchHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchHeader == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only after all nine lookups succeed; the cast requires the root to be a
      // LinearLayout.
      return new ActivityCommitteeTransferBinding((LinearLayout) rootView, etSearch, ivBack,
          llFriends, llMembers, llSearch, tvFriendHeader, tvMemberHeader, tvSearchHeader, tvTitle);
    }
    // Converts the id held at the break into its resource name, such as one ending in
    // ":id/ll_search", for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
