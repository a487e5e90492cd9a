/*
 * Wraps the activity_user_profile layout: the root ConstraintLayout plus twenty-three child views,
 * among them text views for the name, real name, region, info and counts, header and list
 * containers for two groups, an album container, a dynamic list, and a bottom action bar. inflate
 * builds the tree and passes its root to bind. bind resolves each id in a fixed order and stops at
 * the first miss, throwing with that id's resource name. A returned binding therefore has every
 * field set. Callers read and fill the views through the public final fields and take the root
 * from getRoot().
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityUserProfileBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnAdd;

  @NonNull
  public final TextView btnGreet;

  /**
   * Only the FrameLayout itself is held; nothing inside it is a field of this binding, so reaching
   * its children needs a separate lookup on this view.
   */
  @NonNull
  public final FrameLayout flAvatar;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivFamilyArrow;

  @NonNull
  public final ImageView ivMasterArrow;

  @NonNull
  public final LinearLayout llAlbum;

  @NonNull
  public final LinearLayout llBottomActions;

  @NonNull
  public final LinearLayout llDynamicList;

  /**
   * The header, arrow, count and list views for the family group are separate fields looked up
   * independently. The master group follows the same four-view pattern, so changing one group's
   * views does not touch the other.
   */
  @NonNull
  public final LinearLayout llFamilyHeader;

  @NonNull
  public final LinearLayout llFamilyList;

  @NonNull
  public final LinearLayout llMasterHeader;

  @NonNull
  public final LinearLayout llMasterList;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvAlbumCount;

  /**
   * tvAlbumEmpty and tvDynamicEmpty are bound like any other view. Nothing here ties their
   * visibility to the album or dynamic list contents; callers must do that themselves.
   */
  @NonNull
  public final TextView tvAlbumEmpty;

  @NonNull
  public final TextView tvDynamicEmpty;

  @NonNull
  public final TextView tvFamilyCount;

  @NonNull
  public final TextView tvInfo;

  @NonNull
  public final TextView tvMasterCount;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvRealName;

  @NonNull
  public final TextView tvRegion;

  /**
   * Sixteen of the parameters are TextView or LinearLayout, so reordering arguments in a call
   * still compiles but sends views to the wrong fields. bind must pass them in exactly this order.
   */
  private ActivityUserProfileBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnAdd,
      @NonNull TextView btnGreet, @NonNull FrameLayout flAvatar, @NonNull ImageView ivBack,
      @NonNull ImageView ivFamilyArrow, @NonNull ImageView ivMasterArrow,
      @NonNull LinearLayout llAlbum, @NonNull LinearLayout llBottomActions,
      @NonNull LinearLayout llDynamicList, @NonNull LinearLayout llFamilyHeader,
      @NonNull LinearLayout llFamilyList, @NonNull LinearLayout llMasterHeader,
      @NonNull LinearLayout llMasterList, @NonNull ConstraintLayout topBar,
      @NonNull TextView tvAlbumCount, @NonNull TextView tvAlbumEmpty,
      @NonNull TextView tvDynamicEmpty, @NonNull TextView tvFamilyCount, @NonNull TextView tvInfo,
      @NonNull TextView tvMasterCount, @NonNull TextView tvName, @NonNull TextView tvRealName,
      @NonNull TextView tvRegion) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.btnGreet = btnGreet;
    this.flAvatar = flAvatar;
    this.ivBack = ivBack;
    this.ivFamilyArrow = ivFamilyArrow;
    this.ivMasterArrow = ivMasterArrow;
    this.llAlbum = llAlbum;
    this.llBottomActions = llBottomActions;
    this.llDynamicList = llDynamicList;
    this.llFamilyHeader = llFamilyHeader;
    this.llFamilyList = llFamilyList;
    this.llMasterHeader = llMasterHeader;
    this.llMasterList = llMasterList;
    this.topBar = topBar;
    this.tvAlbumCount = tvAlbumCount;
    this.tvAlbumEmpty = tvAlbumEmpty;
    this.tvDynamicEmpty = tvDynamicEmpty;
    this.tvFamilyCount = tvFamilyCount;
    this.tvInfo = tvInfo;
    this.tvMasterCount = tvMasterCount;
    this.tvName = tvName;
    this.tvRealName = tvRealName;
    this.tvRegion = tvRegion;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUserProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is used only to resolve layout parameters during inflation; attaching happens
   * through addView, so attachToParent true with a null parent throws a NullPointerException
   * before any lookup.
   */
  @NonNull
  public static ActivityUserProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_user_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUserProfileBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      // The order of these blocks decides which id the exception names. If btn_greet and tv_region
      // are both absent, only btn_greet is reported, because the block breaks out at the first
      // miss.
      id = R.id.btn_add;
      TextView btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.btn_greet;
      TextView btnGreet = ViewBindings.findChildViewById(rootView, id);
      if (btnGreet == null) {
        break missingId;
      }

      id = R.id.fl_avatar;
      FrameLayout flAvatar = ViewBindings.findChildViewById(rootView, id);
      if (flAvatar == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_family_arrow;
      ImageView ivFamilyArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivFamilyArrow == null) {
        break missingId;
      }

      id = R.id.iv_master_arrow;
      ImageView ivMasterArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivMasterArrow == null) {
        break missingId;
      }

      id = R.id.ll_album;
      LinearLayout llAlbum = ViewBindings.findChildViewById(rootView, id);
      if (llAlbum == null) {
        break missingId;
      }

      id = R.id.ll_bottom_actions;
      LinearLayout llBottomActions = ViewBindings.findChildViewById(rootView, id);
      if (llBottomActions == null) {
        break missingId;
      }

      id = R.id.ll_dynamic_list;
      LinearLayout llDynamicList = ViewBindings.findChildViewById(rootView, id);
      if (llDynamicList == null) {
        break missingId;
      }

      id = R.id.ll_family_header;
      LinearLayout llFamilyHeader = ViewBindings.findChildViewById(rootView, id);
      if (llFamilyHeader == null) {
        break missingId;
      }

      id = R.id.ll_family_list;
      LinearLayout llFamilyList = ViewBindings.findChildViewById(rootView, id);
      if (llFamilyList == null) {
        break missingId;
      }

      id = R.id.ll_master_header;
      LinearLayout llMasterHeader = ViewBindings.findChildViewById(rootView, id);
      if (llMasterHeader == null) {
        break missingId;
      }

      id = R.id.ll_master_list;
      LinearLayout llMasterList = ViewBindings.findChildViewById(rootView, id);
      if (llMasterList == null) {
        break missingId;
      }

      // Two views share the top_bar id name with other layouts' bindings. This lookup searches
      // only under rootView, so it finds this layout's bar.
      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_album_count;
      TextView tvAlbumCount = ViewBindings.findChildViewById(rootView, id);
      if (tvAlbumCount == null) {
        break missingId;
      }

      id = R.id.tv_album_empty;
      TextView tvAlbumEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvAlbumEmpty == null) {
        break missingId;
      }

      id = R.id.tv_dynamic_empty;
      TextView tvDynamicEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvDynamicEmpty == null) {
        break missingId;
      }

      id = R.id.tv_family_count;
      TextView tvFamilyCount = ViewBindings.findChildViewById(rootView, id);
      if (tvFamilyCount == null) {
        break missingId;
      }

      id = R.id.tv_info;
      TextView tvInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvInfo == null) {
        break missingId;
      }

      id = R.id.tv_master_count;
      TextView tvMasterCount = ViewBindings.findChildViewById(rootView, id);
      if (tvMasterCount == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_real_name;
      TextView tvRealName = ViewBindings.findChildViewById(rootView, id);
      if (tvRealName == null) {
        break missingId;
      }

      id = R.id.tv_region;
      TextView tvRegion = ViewBindings.findChildViewById(rootView, id);
      if (tvRegion == null) {
        break missingId;
      }

      // The argument order here must match the constructor's parameter order. Like-typed views,
      // for example tvName and tvRealName, would otherwise be silently exchanged.
      return new ActivityUserProfileBinding((ConstraintLayout) rootView, btnAdd, btnGreet, flAvatar,
          ivBack, ivFamilyArrow, ivMasterArrow, llAlbum, llBottomActions, llDynamicList,
          llFamilyHeader, llFamilyList, llMasterHeader, llMasterList, topBar, tvAlbumCount,
          tvAlbumEmpty, tvDynamicEmpty, tvFamilyCount, tvInfo, tvMasterCount, tvName, tvRealName,
          tvRegion);
    }
    // Only reachable after a break, with id holding the first id not found; getResourceName gives
    // its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
