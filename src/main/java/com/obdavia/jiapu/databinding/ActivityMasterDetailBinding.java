/*
 * Holds direct references to the views of the activity_master_detail layout so callers can reach
 * them without repeated id lookups. Either inflate overload builds the view tree from that layout
 * and hands its root to bind. bind looks up twenty-six child ids under that root and passes them,
 * with the root cast to LinearLayout, to the private constructor. Because the constructor is
 * private and bind returns only after every lookup succeeds, each public field of a returned
 * binding is non-null, and each successful call to inflate or bind yields a new instance.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityMasterDetailBinding implements ViewBinding {
  /**
   * The layout's top view, kept private and handed out only through getRoot; bind casts it to
   * LinearLayout, so a layout whose top view is another type fails there with a
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnTreeAction;

  @NonNull
  public final GridLayout glActions;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final ImageView ivShare;

  @NonNull
  public final LinearLayout llCommittee;

  @NonNull
  public final LinearLayout llIntroWrap;

  @NonNull
  public final LinearLayout llSections;

  @NonNull
  public final LinearLayout llTree;

  @NonNull
  public final TextView tvBookTitle;

  @NonNull
  public final TextView tvCommitteeMore;

  @NonNull
  public final TextView tvIntro;

  @NonNull
  public final TextView tvIntroMore;

  @NonNull
  public final TextView tvIntroStats;

  /**
   * tvLine1 to tvLine6 are six separate TextViews bound from six distinct ids, tv_line1 through
   * tv_line6, not a list; changing how many there are means changing the fields, the constructor
   * and bind together.
   */
  @NonNull
  public final TextView tvLine1;

  @NonNull
  public final TextView tvLine2;

  @NonNull
  public final TextView tvLine3;

  @NonNull
  public final TextView tvLine4;

  @NonNull
  public final TextView tvLine5;

  @NonNull
  public final TextView tvLine6;

  @NonNull
  public final TextView tvMasterName;

  @NonNull
  public final TextView tvStatsFemale;

  @NonNull
  public final TextView tvStatsMale;

  @NonNull
  public final TextView tvStatsMember;

  @NonNull
  public final TextView tvVisibility;

  /**
   * The last id bind checks, so its absence is reported only when every other required view was
   * found.
   */
  @NonNull
  public final WebView wvIntro;

  /**
   * Does no checking of its own and only stores what bind found, which is why it stays private and
   * bind is the only way to get an instance.
   */
  private ActivityMasterDetailBinding(@NonNull LinearLayout rootView, @NonNull TextView btnTreeAction,
      @NonNull GridLayout glActions, @NonNull ImageView ivBack, @NonNull ImageView ivCover,
      @NonNull ImageView ivShare, @NonNull LinearLayout llCommittee,
      @NonNull LinearLayout llIntroWrap, @NonNull LinearLayout llSections,
      @NonNull LinearLayout llTree, @NonNull TextView tvBookTitle,
      @NonNull TextView tvCommitteeMore, @NonNull TextView tvIntro, @NonNull TextView tvIntroMore,
      @NonNull TextView tvIntroStats, @NonNull TextView tvLine1, @NonNull TextView tvLine2,
      @NonNull TextView tvLine3, @NonNull TextView tvLine4, @NonNull TextView tvLine5,
      @NonNull TextView tvLine6, @NonNull TextView tvMasterName, @NonNull TextView tvStatsFemale,
      @NonNull TextView tvStatsMale, @NonNull TextView tvStatsMember, @NonNull TextView tvVisibility,
      @NonNull WebView wvIntro) {
    this.rootView = rootView;
    this.btnTreeAction = btnTreeAction;
    this.glActions = glActions;
    this.ivBack = ivBack;
    this.ivCover = ivCover;
    this.ivShare = ivShare;
    this.llCommittee = llCommittee;
    this.llIntroWrap = llIntroWrap;
    this.llSections = llSections;
    this.llTree = llTree;
    this.tvBookTitle = tvBookTitle;
    this.tvCommitteeMore = tvCommitteeMore;
    this.tvIntro = tvIntro;
    this.tvIntroMore = tvIntroMore;
    this.tvIntroStats = tvIntroStats;
    this.tvLine1 = tvLine1;
    this.tvLine2 = tvLine2;
    this.tvLine3 = tvLine3;
    this.tvLine4 = tvLine4;
    this.tvLine5 = tvLine5;
    this.tvLine6 = tvLine6;
    this.tvMasterName = tvMasterName;
    this.tvStatsFemale = tvStatsFemale;
    this.tvStatsMale = tvStatsMale;
    this.tvStatsMember = tvStatsMember;
    this.tvVisibility = tvVisibility;
    this.wvIntro = wvIntro;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the very view that was passed to bind, so after inflate it is the top of the freshly
    // inflated activity_master_detail tree.
    return rootView;
  }

  @NonNull
  public static ActivityMasterDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to resolve the root's layout_ attributes against,
    // so they are dropped; use the three-argument form with a parent when those attributes matter.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMasterDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params suited to it; attaching is kept out
    // of this call so the inflater returns the new root rather than the parent, which is the view
    // bind needs.
    View root = inflater.inflate(R.layout.activity_master_detail, parent, false);
    // attachToParent set to true requires a non-null parent, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Any view missing from the inflated tree makes bind throw, so inflate never returns a partly
    // filled binding.
    return bind(root);
  }

  /**
   * Works on any view tree, inflated here or elsewhere, as long as it holds every id checked below
   * and its root is a LinearLayout.
   */
  @NonNull
  public static ActivityMasterDetailBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id, reported below.
    int id;
    // Ids are checked in field-name order, btn_tree_action first and wv_intro last, and only the
    // first missing one is reported: if tv_line3 and wv_intro are both absent, the message names
    // tv_line3.
    missingId: {
      id = R.id.btn_tree_action;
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

      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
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

      id = R.id.ll_intro_wrap;
      LinearLayout llIntroWrap = ViewBindings.findChildViewById(rootView, id);
      if (llIntroWrap == null) {
        break missingId;
      }

      id = R.id.ll_sections;
      LinearLayout llSections = ViewBindings.findChildViewById(rootView, id);
      if (llSections == null) {
        break missingId;
      }

      id = R.id.ll_tree;
      LinearLayout llTree = ViewBindings.findChildViewById(rootView, id);
      if (llTree == null) {
        break missingId;
      }

      id = R.id.tv_book_title;
      TextView tvBookTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBookTitle == null) {
        break missingId;
      }

      id = R.id.tv_committee_more;
      TextView tvCommitteeMore = ViewBindings.findChildViewById(rootView, id);
      if (tvCommitteeMore == null) {
        break missingId;
      }

      id = R.id.tv_intro;
      TextView tvIntro = ViewBindings.findChildViewById(rootView, id);
      if (tvIntro == null) {
        break missingId;
      }

      id = R.id.tv_intro_more;
      TextView tvIntroMore = ViewBindings.findChildViewById(rootView, id);
      if (tvIntroMore == null) {
        break missingId;
      }

      id = R.id.tv_intro_stats;
      TextView tvIntroStats = ViewBindings.findChildViewById(rootView, id);
      if (tvIntroStats == null) {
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

      id = R.id.tv_line5;
      TextView tvLine5 = ViewBindings.findChildViewById(rootView, id);
      if (tvLine5 == null) {
        break missingId;
      }

      id = R.id.tv_line6;
      TextView tvLine6 = ViewBindings.findChildViewById(rootView, id);
      if (tvLine6 == null) {
        break missingId;
      }

      id = R.id.tv_master_name;
      TextView tvMasterName = ViewBindings.findChildViewById(rootView, id);
      if (tvMasterName == null) {
        break missingId;
      }

      id = R.id.tv_stats_female;
      TextView tvStatsFemale = ViewBindings.findChildViewById(rootView, id);
      if (tvStatsFemale == null) {
        break missingId;
      }

      id = R.id.tv_stats_male;
      TextView tvStatsMale = ViewBindings.findChildViewById(rootView, id);
      if (tvStatsMale == null) {
        break missingId;
      }

      id = R.id.tv_stats_member;
      TextView tvStatsMember = ViewBindings.findChildViewById(rootView, id);
      if (tvStatsMember == null) {
        break missingId;
      }

      id = R.id.tv_visibility;
      TextView tvVisibility = ViewBindings.findChildViewById(rootView, id);
      if (tvVisibility == null) {
        break missingId;
      }

      id = R.id.wv_intro;
      WebView wvIntro = ViewBindings.findChildViewById(rootView, id);
      if (wvIntro == null) {
        break missingId;
      }

      // Reached only when all twenty-six lookups succeeded; the root itself is never looked up by
      // id, so the cast is the only check on its type.
      return new ActivityMasterDetailBinding((LinearLayout) rootView, btnTreeAction, glActions,
          ivBack, ivCover, ivShare, llCommittee, llIntroWrap, llSections, llTree, tvBookTitle,
          tvCommitteeMore, tvIntro, tvIntroMore, tvIntroStats, tvLine1, tvLine2, tvLine3, tvLine4,
          tvLine5, tvLine6, tvMasterName, tvStatsFemale, tvStatsMale, tvStatsMember, tvVisibility,
          wvIntro);
    }
    // The resource name, in the form "com.obdavia.jiapu:id/tv_line3", makes the failing id
    // readable in the crash, where the raw int would not be.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as a NullPointerException rather than a null return, so callers of
    // bind and inflate get either a full binding or an exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
