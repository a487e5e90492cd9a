/*
 * Gives typed access to the views of the fragment_message layout, so callers don't repeat id
 * lookups. Callers get an instance from inflate, which inflates the layout and passes the root to
 * bind, or they call bind on a root that is already inflated. bind looks up each required child by
 * id and calls the private constructor only after every lookup has succeeded. The fields are final
 * and set once, so the binding reflects the view tree as it was at bind time. If a required child
 * is absent, bind throws rather than returning a partly filled binding.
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
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

/**
 * Implements ViewBinding so that generic code can reach the root through getRoot without knowing
 * this concrete type. Instances come only from bind, because the constructor is private.
 */
public final class FragmentMessageBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. The type is ConstraintLayout because bind casts
   * the root it receives, so the layout's top element must be a ConstraintLayout or a subclass of
   * it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field is non-null for the life of the binding, because bind builds an instance
   * only after every lookup returned a view.
   */
  @NonNull
  public final TextView badgeContact;

  @NonNull
  public final TextView badgeMsg;

  @NonNull
  public final TextView btnGoLogin;

  @NonNull
  public final LinearLayout entryBlacklist;

  @NonNull
  public final LinearLayout entryFriend;

  @NonNull
  public final LinearLayout entryGroup;

  @NonNull
  public final LinearLayout entryNewFriend;

  @NonNull
  public final LinearLayout entrySystem;

  @NonNull
  public final FrameLayout flContent;

  /**
   * Declared as a plain View, so any view class with this id is accepted, and callers get only the
   * View methods without a cast.
   */
  @NonNull
  public final View indicatorContact;

  @NonNull
  public final View indicatorMsg;

  @NonNull
  public final ImageView ivAdd;

  @NonNull
  public final ImageView ivBlacklistArrow;

  @NonNull
  public final ImageView ivFriendArrow;

  @NonNull
  public final ImageView ivGroupArrow;

  @NonNull
  public final LinearLayout llBlacklistExpand;

  @NonNull
  public final LinearLayout llFriendExpand;

  @NonNull
  public final LinearLayout llGroupExpand;

  @NonNull
  public final LinearLayout llMsgEmpty;

  @NonNull
  public final LinearLayout llNotLogin;

  @NonNull
  public final LinearLayout llSearch;

  @NonNull
  public final LinearLayout llTabs;

  @NonNull
  public final NestedScrollView nsvContact;

  @NonNull
  public final NestedScrollView nsvMsg;

  /**
   * Only the RecyclerView reference is held here; no adapter or layout manager is set by this
   * class.
   */
  @NonNull
  public final RecyclerView rvSessions;

  @NonNull
  public final LinearLayout tabContact;

  @NonNull
  public final LinearLayout tabMsg;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvBlacklistCount;

  @NonNull
  public final TextView tvFriendCount;

  @NonNull
  public final TextView tvGroupCount;

  @NonNull
  public final TextView tvNewFriendCount;

  @NonNull
  public final TextView tvPageTitle;

  @NonNull
  public final TextView tvSystemBadge;

  @NonNull
  public final TextView tvSystemLast;

  @NonNull
  public final TextView tvSystemTime;

  @NonNull
  public final TextView tvTabContact;

  @NonNull
  public final TextView tvTabMsg;

  /**
   * Arguments are taken in the same order as the call in bind. Many parameters share a type, such
   * as TextView or LinearLayout, so swapping two of them in either place would still compile but
   * would bind fields to the wrong views.
   */
  private FragmentMessageBinding(@NonNull ConstraintLayout rootView, @NonNull TextView badgeContact,
      @NonNull TextView badgeMsg, @NonNull TextView btnGoLogin,
      @NonNull LinearLayout entryBlacklist, @NonNull LinearLayout entryFriend,
      @NonNull LinearLayout entryGroup, @NonNull LinearLayout entryNewFriend,
      @NonNull LinearLayout entrySystem, @NonNull FrameLayout flContent,
      @NonNull View indicatorContact, @NonNull View indicatorMsg, @NonNull ImageView ivAdd,
      @NonNull ImageView ivBlacklistArrow, @NonNull ImageView ivFriendArrow,
      @NonNull ImageView ivGroupArrow, @NonNull LinearLayout llBlacklistExpand,
      @NonNull LinearLayout llFriendExpand, @NonNull LinearLayout llGroupExpand,
      @NonNull LinearLayout llMsgEmpty, @NonNull LinearLayout llNotLogin,
      @NonNull LinearLayout llSearch, @NonNull LinearLayout llTabs,
      @NonNull NestedScrollView nsvContact, @NonNull NestedScrollView nsvMsg,
      @NonNull RecyclerView rvSessions, @NonNull LinearLayout tabContact,
      @NonNull LinearLayout tabMsg, @NonNull ConstraintLayout topBar,
      @NonNull TextView tvBlacklistCount, @NonNull TextView tvFriendCount,
      @NonNull TextView tvGroupCount, @NonNull TextView tvNewFriendCount,
      @NonNull TextView tvPageTitle, @NonNull TextView tvSystemBadge,
      @NonNull TextView tvSystemLast, @NonNull TextView tvSystemTime,
      @NonNull TextView tvTabContact, @NonNull TextView tvTabMsg) {
    // Plain assignments with no checks; the non-null guarantee comes from bind, which is the only
    // caller.
    this.rootView = rootView;
    this.badgeContact = badgeContact;
    this.badgeMsg = badgeMsg;
    this.btnGoLogin = btnGoLogin;
    this.entryBlacklist = entryBlacklist;
    this.entryFriend = entryFriend;
    this.entryGroup = entryGroup;
    this.entryNewFriend = entryNewFriend;
    this.entrySystem = entrySystem;
    this.flContent = flContent;
    this.indicatorContact = indicatorContact;
    this.indicatorMsg = indicatorMsg;
    this.ivAdd = ivAdd;
    this.ivBlacklistArrow = ivBlacklistArrow;
    this.ivFriendArrow = ivFriendArrow;
    this.ivGroupArrow = ivGroupArrow;
    this.llBlacklistExpand = llBlacklistExpand;
    this.llFriendExpand = llFriendExpand;
    this.llGroupExpand = llGroupExpand;
    this.llMsgEmpty = llMsgEmpty;
    this.llNotLogin = llNotLogin;
    this.llSearch = llSearch;
    this.llTabs = llTabs;
    this.nsvContact = nsvContact;
    this.nsvMsg = nsvMsg;
    this.rvSessions = rvSessions;
    this.tabContact = tabContact;
    this.tabMsg = tabMsg;
    this.topBar = topBar;
    this.tvBlacklistCount = tvBlacklistCount;
    this.tvFriendCount = tvFriendCount;
    this.tvGroupCount = tvGroupCount;
    this.tvNewFriendCount = tvNewFriendCount;
    this.tvPageTitle = tvPageTitle;
    this.tvSystemBadge = tvSystemBadge;
    this.tvSystemLast = tvSystemLast;
    this.tvSystemTime = tvSystemTime;
    this.tvTabContact = tvTabContact;
    this.tvTabMsg = tvTabMsg;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same root object that was passed to bind, so adding it to a parent or removing
    // it affects the live view tree.
    return rootView;
  }

  @NonNull
  public static FragmentMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to generate layout params from, so the layout_
    // attributes on the XML root are not applied until the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false. The parent is still passed so that layout params
    // for the root are generated from it, and attaching is then done by hand below, which keeps
    // the returned view the layout root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_message, parent, false);
    if (attachToParent) {
      // A true flag requires a non-null parent; with a null parent this call throws
      // NullPointerException.
      parent.addView(root);
    }
    // Binding happens after attaching, so if a view is missing the exception is thrown while the
    // root is already inside the parent.
    return bind(root);
  }

  @NonNull
  public static FragmentMessageBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by resource name.
    int id;
    // Labeled block: each failed lookup breaks out to the error code after the block, and the
    // success path returns from inside it. Reaching the code after the block therefore always
    // means that the id in the id variable was not found. Lookups run in a fixed order and the
    // first miss decides the message: if both badge_msg and tv_tab_msg were absent, the error
    // would name badge_msg, because the block exits before the later lookup runs.
    missingId: {
      id = R.id.badge_contact;
      // findChildViewById searches the root's descendants, not the root itself. The result type is
      // inferred from the local variable, so a view that has this id but a different class fails
      // with ClassCastException here instead of taking the missing-view path.
      TextView badgeContact = ViewBindings.findChildViewById(rootView, id);
      if (badgeContact == null) {
        break missingId;
      }

      id = R.id.badge_msg;
      TextView badgeMsg = ViewBindings.findChildViewById(rootView, id);
      if (badgeMsg == null) {
        break missingId;
      }

      id = R.id.btn_go_login;
      TextView btnGoLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnGoLogin == null) {
        break missingId;
      }

      id = R.id.entry_blacklist;
      LinearLayout entryBlacklist = ViewBindings.findChildViewById(rootView, id);
      if (entryBlacklist == null) {
        break missingId;
      }

      id = R.id.entry_friend;
      LinearLayout entryFriend = ViewBindings.findChildViewById(rootView, id);
      if (entryFriend == null) {
        break missingId;
      }

      id = R.id.entry_group;
      LinearLayout entryGroup = ViewBindings.findChildViewById(rootView, id);
      if (entryGroup == null) {
        break missingId;
      }

      id = R.id.entry_new_friend;
      LinearLayout entryNewFriend = ViewBindings.findChildViewById(rootView, id);
      if (entryNewFriend == null) {
        break missingId;
      }

      id = R.id.entry_system;
      LinearLayout entrySystem = ViewBindings.findChildViewById(rootView, id);
      if (entrySystem == null) {
        break missingId;
      }

      id = R.id.fl_content;
      FrameLayout flContent = ViewBindings.findChildViewById(rootView, id);
      if (flContent == null) {
        break missingId;
      }

      id = R.id.indicator_contact;
      // Because the variable type is View, this lookup cannot fail on class; only a missing id
      // sends it to the error path.
      View indicatorContact = ViewBindings.findChildViewById(rootView, id);
      if (indicatorContact == null) {
        break missingId;
      }

      id = R.id.indicator_msg;
      View indicatorMsg = ViewBindings.findChildViewById(rootView, id);
      if (indicatorMsg == null) {
        break missingId;
      }

      id = R.id.iv_add;
      ImageView ivAdd = ViewBindings.findChildViewById(rootView, id);
      if (ivAdd == null) {
        break missingId;
      }

      id = R.id.iv_blacklist_arrow;
      ImageView ivBlacklistArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivBlacklistArrow == null) {
        break missingId;
      }

      id = R.id.iv_friend_arrow;
      ImageView ivFriendArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivFriendArrow == null) {
        break missingId;
      }

      id = R.id.iv_group_arrow;
      ImageView ivGroupArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivGroupArrow == null) {
        break missingId;
      }

      // The expandable containers are required like every other view. A layout variant that leaves
      // one out will fail to bind at all, not just hide that section.
      id = R.id.ll_blacklist_expand;
      LinearLayout llBlacklistExpand = ViewBindings.findChildViewById(rootView, id);
      if (llBlacklistExpand == null) {
        break missingId;
      }

      id = R.id.ll_friend_expand;
      LinearLayout llFriendExpand = ViewBindings.findChildViewById(rootView, id);
      if (llFriendExpand == null) {
        break missingId;
      }

      id = R.id.ll_group_expand;
      LinearLayout llGroupExpand = ViewBindings.findChildViewById(rootView, id);
      if (llGroupExpand == null) {
        break missingId;
      }

      id = R.id.ll_msg_empty;
      LinearLayout llMsgEmpty = ViewBindings.findChildViewById(rootView, id);
      if (llMsgEmpty == null) {
        break missingId;
      }

      id = R.id.ll_not_login;
      LinearLayout llNotLogin = ViewBindings.findChildViewById(rootView, id);
      if (llNotLogin == null) {
        break missingId;
      }

      id = R.id.ll_search;
      LinearLayout llSearch = ViewBindings.findChildViewById(rootView, id);
      if (llSearch == null) {
        break missingId;
      }

      id = R.id.ll_tabs;
      LinearLayout llTabs = ViewBindings.findChildViewById(rootView, id);
      if (llTabs == null) {
        break missingId;
      }

      // The variable type must be the XML element's class or one of its superclasses; declaring a
      // subclass would fail with a cast error at this point.
      id = R.id.nsv_contact;
      NestedScrollView nsvContact = ViewBindings.findChildViewById(rootView, id);
      if (nsvContact == null) {
        break missingId;
      }

      id = R.id.nsv_msg;
      NestedScrollView nsvMsg = ViewBindings.findChildViewById(rootView, id);
      if (nsvMsg == null) {
        break missingId;
      }

      id = R.id.rv_sessions;
      RecyclerView rvSessions = ViewBindings.findChildViewById(rootView, id);
      if (rvSessions == null) {
        break missingId;
      }

      id = R.id.tab_contact;
      LinearLayout tabContact = ViewBindings.findChildViewById(rootView, id);
      if (tabContact == null) {
        break missingId;
      }

      id = R.id.tab_msg;
      LinearLayout tabMsg = ViewBindings.findChildViewById(rootView, id);
      if (tabMsg == null) {
        break missingId;
      }

      id = R.id.top_bar;
      // This nested ConstraintLayout is found like any other child. The cast to ConstraintLayout
      // at the end of the block applies only to the root.
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_blacklist_count;
      TextView tvBlacklistCount = ViewBindings.findChildViewById(rootView, id);
      if (tvBlacklistCount == null) {
        break missingId;
      }

      id = R.id.tv_friend_count;
      TextView tvFriendCount = ViewBindings.findChildViewById(rootView, id);
      if (tvFriendCount == null) {
        break missingId;
      }

      id = R.id.tv_group_count;
      TextView tvGroupCount = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupCount == null) {
        break missingId;
      }

      id = R.id.tv_new_friend_count;
      TextView tvNewFriendCount = ViewBindings.findChildViewById(rootView, id);
      if (tvNewFriendCount == null) {
        break missingId;
      }

      id = R.id.tv_page_title;
      TextView tvPageTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPageTitle == null) {
        break missingId;
      }

      id = R.id.tv_system_badge;
      TextView tvSystemBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvSystemBadge == null) {
        break missingId;
      }

      id = R.id.tv_system_last;
      TextView tvSystemLast = ViewBindings.findChildViewById(rootView, id);
      if (tvSystemLast == null) {
        break missingId;
      }

      id = R.id.tv_system_time;
      TextView tvSystemTime = ViewBindings.findChildViewById(rootView, id);
      if (tvSystemTime == null) {
        break missingId;
      }

      id = R.id.tv_tab_contact;
      TextView tvTabContact = ViewBindings.findChildViewById(rootView, id);
      if (tvTabContact == null) {
        break missingId;
      }

      id = R.id.tv_tab_msg;
      TextView tvTabMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvTabMsg == null) {
        break missingId;
      }

      // Reached only when every lookup above returned non-null. The root cast is unchecked by the
      // lookups, so a root of another type throws ClassCastException here rather than a
      // missing-view error.
      return new FragmentMessageBinding((ConstraintLayout) rootView, badgeContact, badgeMsg,
          btnGoLogin, entryBlacklist, entryFriend, entryGroup, entryNewFriend, entrySystem,
          flContent, indicatorContact, indicatorMsg, ivAdd, ivBlacklistArrow, ivFriendArrow,
          ivGroupArrow, llBlacklistExpand, llFriendExpand, llGroupExpand, llMsgEmpty, llNotLogin,
          llSearch, llTabs, nsvContact, nsvMsg, rvSessions, tabContact, tabMsg, topBar,
          tvBlacklistCount, tvFriendCount, tvGroupCount, tvNewFriendCount, tvPageTitle,
          tvSystemBadge, tvSystemLast, tvSystemTime, tvTabContact, tvTabMsg);
    }
    // Turns the failing id into its full resource name for the message, in package:type/entry
    // form, for example com.obdavia.jiapu:id/badge_msg for the badge_msg lookup.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing required view is reported as NullPointerException, which matches the non-null
    // contract that the fields declare.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
