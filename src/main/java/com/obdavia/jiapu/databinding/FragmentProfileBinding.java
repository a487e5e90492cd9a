/*
 * Gives typed access to the profile layout: forty child views under a NestedScrollView root,
 * mostly LinearLayouts and TextViews plus a CardView, three ImageViews and a plain View. inflate
 * hands its tree to bind; bind looks up every child in alphabetical ID order and, only if all are
 * present, passes them in that same order to the private constructor. The fields are public and
 * final, so callers read views directly and the binding adds no other state.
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
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class FragmentProfileBinding implements ViewBinding {
  /**
   * NestedScrollView is the AndroidX core class; getRoot returns it with that type, so callers
   * need no cast.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Typed LinearLayout, so the view under btn_vip_benefits must be a LinearLayout or subclass, or
   * the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayout btnVipBenefits;

  /**
   * CardView is the AndroidX widget, so a card view in the layout passes only if its class extends
   * it.
   */
  @NonNull
  public final CardView cvVip;

  /**
   * Typed as plain View, so any widget under div_item_promoter satisfies bind; this is the only
   * field here whose type can never cause a ClassCastException.
   */
  @NonNull
  public final View divItemPromoter;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivAvatarBadge;

  /**
   * Each of the three ImageView lookups needs its own ID; an ImageButton would also pass, since it
   * extends ImageView.
   */
  @NonNull
  public final ImageView ivVipShield;

  @NonNull
  public final LinearLayout llComments;

  @NonNull
  public final LinearLayout llItemCollect;

  @NonNull
  public final LinearLayout llItemDownload;

  @NonNull
  public final LinearLayout llItemDynamic;

  @NonNull
  public final LinearLayout llItemMemory;

  @NonNull
  public final LinearLayout llItemPost;

  @NonNull
  public final LinearLayout llItemPromoter;

  @NonNull
  public final LinearLayout llItemService;

  @NonNull
  public final LinearLayout llItemWallet;

  @NonNull
  public final LinearLayout llLikes;

  @NonNull
  public final LinearLayout llMenuFamily;

  @NonNull
  public final LinearLayout llMenuFaq;

  @NonNull
  public final LinearLayout llMenuLike;

  @NonNull
  public final LinearLayout llMenuMaster;

  @NonNull
  public final LinearLayout llMenuSettings;

  @NonNull
  public final LinearLayout llStatFollowers;

  @NonNull
  public final LinearLayout llStatFollowing;

  @NonNull
  public final TextView tvAvatarSurname;

  @NonNull
  public final TextView tvBadgeComments;

  @NonNull
  public final TextView tvBadgeFollowers;

  @NonNull
  public final TextView tvBadgeFollowing;

  @NonNull
  public final TextView tvBadgeLikes;

  @NonNull
  public final TextView tvCommentsCount;

  @NonNull
  public final TextView tvEditProfile;

  @NonNull
  public final TextView tvFollowersCount;

  @NonNull
  public final TextView tvFollowingCount;

  /**
   * Bound separately from llItemPromoter and divItemPromoter; bind requires all three IDs whatever
   * their visibility, since a GONE view is still found.
   */
  @NonNull
  public final TextView tvItemPromoterBadge;

  @NonNull
  public final TextView tvLikesCount;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView tvUserId;

  @NonNull
  public final TextView tvVipAction;

  @NonNull
  public final TextView tvVipDesc;

  @NonNull
  public final TextView tvVipEntry;

  @NonNull
  public final TextView tvVipTitle;

  /**
   * Takes forty-one arguments in the same alphabetical order as the lookups; seventeen are
   * TextViews and eighteen LinearLayouts, so a swap between same-typed neighbours still compiles
   * and silently binds the wrong view. Keep this list, the field list and the call in bind aligned
   * when adding a view.
   */
  private FragmentProfileBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout btnVipBenefits, @NonNull CardView cvVip, @NonNull View divItemPromoter,
      @NonNull ImageView ivAvatar, @NonNull ImageView ivAvatarBadge, @NonNull ImageView ivVipShield,
      @NonNull LinearLayout llComments, @NonNull LinearLayout llItemCollect,
      @NonNull LinearLayout llItemDownload, @NonNull LinearLayout llItemDynamic,
      @NonNull LinearLayout llItemMemory, @NonNull LinearLayout llItemPost,
      @NonNull LinearLayout llItemPromoter, @NonNull LinearLayout llItemService,
      @NonNull LinearLayout llItemWallet, @NonNull LinearLayout llLikes,
      @NonNull LinearLayout llMenuFamily, @NonNull LinearLayout llMenuFaq,
      @NonNull LinearLayout llMenuLike, @NonNull LinearLayout llMenuMaster,
      @NonNull LinearLayout llMenuSettings, @NonNull LinearLayout llStatFollowers,
      @NonNull LinearLayout llStatFollowing, @NonNull TextView tvAvatarSurname,
      @NonNull TextView tvBadgeComments, @NonNull TextView tvBadgeFollowers,
      @NonNull TextView tvBadgeFollowing, @NonNull TextView tvBadgeLikes,
      @NonNull TextView tvCommentsCount, @NonNull TextView tvEditProfile,
      @NonNull TextView tvFollowersCount, @NonNull TextView tvFollowingCount,
      @NonNull TextView tvItemPromoterBadge, @NonNull TextView tvLikesCount,
      @NonNull TextView tvNickname, @NonNull TextView tvUserId, @NonNull TextView tvVipAction,
      @NonNull TextView tvVipDesc, @NonNull TextView tvVipEntry, @NonNull TextView tvVipTitle) {
    // Only copies references; no view is touched, so building the binding changes nothing on
    // screen.
    this.rootView = rootView;
    this.btnVipBenefits = btnVipBenefits;
    this.cvVip = cvVip;
    this.divItemPromoter = divItemPromoter;
    this.ivAvatar = ivAvatar;
    this.ivAvatarBadge = ivAvatarBadge;
    this.ivVipShield = ivVipShield;
    this.llComments = llComments;
    this.llItemCollect = llItemCollect;
    this.llItemDownload = llItemDownload;
    this.llItemDynamic = llItemDynamic;
    this.llItemMemory = llItemMemory;
    this.llItemPost = llItemPost;
    this.llItemPromoter = llItemPromoter;
    this.llItemService = llItemService;
    this.llItemWallet = llItemWallet;
    this.llLikes = llLikes;
    this.llMenuFamily = llMenuFamily;
    this.llMenuFaq = llMenuFaq;
    this.llMenuLike = llMenuLike;
    this.llMenuMaster = llMenuMaster;
    this.llMenuSettings = llMenuSettings;
    this.llStatFollowers = llStatFollowers;
    this.llStatFollowing = llStatFollowing;
    this.tvAvatarSurname = tvAvatarSurname;
    this.tvBadgeComments = tvBadgeComments;
    this.tvBadgeFollowers = tvBadgeFollowers;
    this.tvBadgeFollowing = tvBadgeFollowing;
    this.tvBadgeLikes = tvBadgeLikes;
    this.tvCommentsCount = tvCommentsCount;
    this.tvEditProfile = tvEditProfile;
    this.tvFollowersCount = tvFollowersCount;
    this.tvFollowingCount = tvFollowingCount;
    this.tvItemPromoterBadge = tvItemPromoterBadge;
    this.tvLikesCount = tvLikesCount;
    this.tvNickname = tvNickname;
    this.tvUserId = tvUserId;
    this.tvVipAction = tvVipAction;
    this.tvVipDesc = tvVipDesc;
    this.tvVipEntry = tvVipEntry;
    this.tvVipTitle = tvVipTitle;
  }

  /**
   * Returns the exact view given to bind; the fields belong to that tree and to no other
   * inflation.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the parent shape the root's layout params
    // without adding the root; the addView below runs only when attachToParent is true, and parent
    // must then be non-null.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is updated before each of the forty searches, so a break leaves it naming the first
    // missing child. Each search walks the tree under the root separately, so callers should keep
    // the binding rather than call bind again to reach a view.
    missingId: {
      id = R.id.btn_vip_benefits;
      LinearLayout btnVipBenefits = ViewBindings.findChildViewById(rootView, id);
      if (btnVipBenefits == null) {
        break missingId;
      }

      id = R.id.cv_vip;
      CardView cvVip = ViewBindings.findChildViewById(rootView, id);
      if (cvVip == null) {
        break missingId;
      }

      id = R.id.div_item_promoter;
      View divItemPromoter = ViewBindings.findChildViewById(rootView, id);
      if (divItemPromoter == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.iv_avatar_badge;
      ImageView ivAvatarBadge = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatarBadge == null) {
        break missingId;
      }

      id = R.id.iv_vip_shield;
      ImageView ivVipShield = ViewBindings.findChildViewById(rootView, id);
      if (ivVipShield == null) {
        break missingId;
      }

      // A missing LinearLayout in this run is reported before any missing TextView, since every
      // ll_ ID sorts ahead of every tv_ ID.
      id = R.id.ll_comments;
      LinearLayout llComments = ViewBindings.findChildViewById(rootView, id);
      if (llComments == null) {
        break missingId;
      }

      id = R.id.ll_item_collect;
      LinearLayout llItemCollect = ViewBindings.findChildViewById(rootView, id);
      if (llItemCollect == null) {
        break missingId;
      }

      id = R.id.ll_item_download;
      LinearLayout llItemDownload = ViewBindings.findChildViewById(rootView, id);
      if (llItemDownload == null) {
        break missingId;
      }

      id = R.id.ll_item_dynamic;
      LinearLayout llItemDynamic = ViewBindings.findChildViewById(rootView, id);
      if (llItemDynamic == null) {
        break missingId;
      }

      id = R.id.ll_item_memory;
      LinearLayout llItemMemory = ViewBindings.findChildViewById(rootView, id);
      if (llItemMemory == null) {
        break missingId;
      }

      id = R.id.ll_item_post;
      LinearLayout llItemPost = ViewBindings.findChildViewById(rootView, id);
      if (llItemPost == null) {
        break missingId;
      }

      id = R.id.ll_item_promoter;
      LinearLayout llItemPromoter = ViewBindings.findChildViewById(rootView, id);
      if (llItemPromoter == null) {
        break missingId;
      }

      id = R.id.ll_item_service;
      LinearLayout llItemService = ViewBindings.findChildViewById(rootView, id);
      if (llItemService == null) {
        break missingId;
      }

      id = R.id.ll_item_wallet;
      LinearLayout llItemWallet = ViewBindings.findChildViewById(rootView, id);
      if (llItemWallet == null) {
        break missingId;
      }

      // ll_likes sorts after all the ll_item_ IDs because 'i' precedes 'l', which is why it is
      // looked up here and not beside ll_comments.
      id = R.id.ll_likes;
      LinearLayout llLikes = ViewBindings.findChildViewById(rootView, id);
      if (llLikes == null) {
        break missingId;
      }

      id = R.id.ll_menu_family;
      LinearLayout llMenuFamily = ViewBindings.findChildViewById(rootView, id);
      if (llMenuFamily == null) {
        break missingId;
      }

      id = R.id.ll_menu_faq;
      LinearLayout llMenuFaq = ViewBindings.findChildViewById(rootView, id);
      if (llMenuFaq == null) {
        break missingId;
      }

      id = R.id.ll_menu_like;
      LinearLayout llMenuLike = ViewBindings.findChildViewById(rootView, id);
      if (llMenuLike == null) {
        break missingId;
      }

      id = R.id.ll_menu_master;
      LinearLayout llMenuMaster = ViewBindings.findChildViewById(rootView, id);
      if (llMenuMaster == null) {
        break missingId;
      }

      id = R.id.ll_menu_settings;
      LinearLayout llMenuSettings = ViewBindings.findChildViewById(rootView, id);
      if (llMenuSettings == null) {
        break missingId;
      }

      id = R.id.ll_stat_followers;
      LinearLayout llStatFollowers = ViewBindings.findChildViewById(rootView, id);
      if (llStatFollowers == null) {
        break missingId;
      }

      id = R.id.ll_stat_following;
      LinearLayout llStatFollowing = ViewBindings.findChildViewById(rootView, id);
      if (llStatFollowing == null) {
        break missingId;
      }

      // From here on only TextViews remain; a view under one of these IDs that is not a TextView
      // throws ClassCastException at assignment, not the missing-ID error.
      id = R.id.tv_avatar_surname;
      TextView tvAvatarSurname = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatarSurname == null) {
        break missingId;
      }

      id = R.id.tv_badge_comments;
      TextView tvBadgeComments = ViewBindings.findChildViewById(rootView, id);
      if (tvBadgeComments == null) {
        break missingId;
      }

      id = R.id.tv_badge_followers;
      TextView tvBadgeFollowers = ViewBindings.findChildViewById(rootView, id);
      if (tvBadgeFollowers == null) {
        break missingId;
      }

      id = R.id.tv_badge_following;
      TextView tvBadgeFollowing = ViewBindings.findChildViewById(rootView, id);
      if (tvBadgeFollowing == null) {
        break missingId;
      }

      id = R.id.tv_badge_likes;
      TextView tvBadgeLikes = ViewBindings.findChildViewById(rootView, id);
      if (tvBadgeLikes == null) {
        break missingId;
      }

      id = R.id.tv_comments_count;
      TextView tvCommentsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCommentsCount == null) {
        break missingId;
      }

      id = R.id.tv_edit_profile;
      TextView tvEditProfile = ViewBindings.findChildViewById(rootView, id);
      if (tvEditProfile == null) {
        break missingId;
      }

      id = R.id.tv_followers_count;
      TextView tvFollowersCount = ViewBindings.findChildViewById(rootView, id);
      if (tvFollowersCount == null) {
        break missingId;
      }

      id = R.id.tv_following_count;
      TextView tvFollowingCount = ViewBindings.findChildViewById(rootView, id);
      if (tvFollowingCount == null) {
        break missingId;
      }

      // tv_item_promoter_badge sits between tv_following_count and tv_likes_count because 'i'
      // falls between 'f' and 'l'.
      id = R.id.tv_item_promoter_badge;
      TextView tvItemPromoterBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvItemPromoterBadge == null) {
        break missingId;
      }

      id = R.id.tv_likes_count;
      TextView tvLikesCount = ViewBindings.findChildViewById(rootView, id);
      if (tvLikesCount == null) {
        break missingId;
      }

      id = R.id.tv_nickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      id = R.id.tv_user_id;
      TextView tvUserId = ViewBindings.findChildViewById(rootView, id);
      if (tvUserId == null) {
        break missingId;
      }

      id = R.id.tv_vip_action;
      TextView tvVipAction = ViewBindings.findChildViewById(rootView, id);
      if (tvVipAction == null) {
        break missingId;
      }

      id = R.id.tv_vip_desc;
      TextView tvVipDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvVipDesc == null) {
        break missingId;
      }

      id = R.id.tv_vip_entry;
      TextView tvVipEntry = ViewBindings.findChildViewById(rootView, id);
      if (tvVipEntry == null) {
        break missingId;
      }

      // Last lookup: if tv_vip_title alone is missing, all thirty-nine earlier searches have
      // already run before bind throws.
      id = R.id.tv_vip_title;
      TextView tvVipTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvVipTitle == null) {
        break missingId;
      }

      // Reached only with all forty views found; the cast then requires the layout root to be a
      // NestedScrollView, so a plain ScrollView root would throw ClassCastException here.
      return new FragmentProfileBinding((NestedScrollView) rootView, btnVipBenefits, cvVip,
          divItemPromoter, ivAvatar, ivAvatarBadge, ivVipShield, llComments, llItemCollect,
          llItemDownload, llItemDynamic, llItemMemory, llItemPost, llItemPromoter, llItemService,
          llItemWallet, llLikes, llMenuFamily, llMenuFaq, llMenuLike, llMenuMaster, llMenuSettings,
          llStatFollowers, llStatFollowing, tvAvatarSurname, tvBadgeComments, tvBadgeFollowers,
          tvBadgeFollowing, tvBadgeLikes, tvCommentsCount, tvEditProfile, tvFollowersCount,
          tvFollowingCount, tvItemPromoterBadge, tvLikesCount, tvNickname, tvUserId, tvVipAction,
          tvVipDesc, tvVipEntry, tvVipTitle);
    }
    // getResourceName turns the saved ID into package:id/name, so a missing tv_vip_title, for
    // example, is reported with that entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
