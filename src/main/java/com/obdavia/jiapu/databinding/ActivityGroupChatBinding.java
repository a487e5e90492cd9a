/*
 * Gives typed access to the 22 views of the activity_group_chat layout, from its input and send
 * controls to its message list, announcement banner and panels. bind is the only way to build an
 * instance, and inflate is a thin wrapper that creates the view tree and then calls bind. bind
 * checks each id in the order the fields are declared and fails fast on the first missing one,
 * reporting its resource name in a NullPointerException. Every field is final and non-null once
 * construction succeeds, and getRoot hands back the ConstraintLayout the binding was built from.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityGroupChatBinding implements ViewBinding {
  /**
   * Root of the layout, returned by getRoot. bind gets it by casting the view it was given, not by
   * an id lookup.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnSend;

  /**
   * Declared as EditText. findChildViewById returns a generic type, so a view of another class
   * under et_input would fail with ClassCastException at the assignment in bind rather than
   * returning null.
   */
  @NonNull
  public final EditText etInput;

  @NonNull
  public final ImageView ivAnnouncementClose;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivEmoji;

  @NonNull
  public final ImageView ivMore;

  @NonNull
  public final ImageView ivPlus;

  @NonNull
  public final ImageView ivVoice;

  @NonNull
  public final LinearLayout llAnnouncement;

  @NonNull
  public final LinearLayout llEmojiGrid;

  @NonNull
  public final LinearLayout llEmojiPanel;

  @NonNull
  public final LinearLayout llEmojiTabs;

  @NonNull
  public final LinearLayout llInput;

  @NonNull
  public final LinearLayout llMessages;

  @NonNull
  public final LinearLayout llPanel;

  /**
   * Same null check in bind as the framework views; only the declared type differs, and that type
   * must match what the layout places under nsv_messages.
   */
  @NonNull
  public final NestedScrollView nsvMessages;

  @NonNull
  public final LinearLayout panelAlbum;

  @NonNull
  public final LinearLayout panelCamera;

  @NonNull
  public final LinearLayout panelRedpacket;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvAnnouncementBanner;

  @NonNull
  public final TextView tvTitle;

  /**
   * Takes the root plus 22 views in the same order bind finds them. The arguments are positional,
   * so adding a view means changing the field, this parameter, its assignment and the call in bind
   * together.
   */
  private ActivityGroupChatBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnSend,
      @NonNull EditText etInput, @NonNull ImageView ivAnnouncementClose, @NonNull ImageView ivBack,
      @NonNull ImageView ivEmoji, @NonNull ImageView ivMore, @NonNull ImageView ivPlus,
      @NonNull ImageView ivVoice, @NonNull LinearLayout llAnnouncement,
      @NonNull LinearLayout llEmojiGrid, @NonNull LinearLayout llEmojiPanel,
      @NonNull LinearLayout llEmojiTabs, @NonNull LinearLayout llInput,
      @NonNull LinearLayout llMessages, @NonNull LinearLayout llPanel,
      @NonNull NestedScrollView nsvMessages, @NonNull LinearLayout panelAlbum,
      @NonNull LinearLayout panelCamera, @NonNull LinearLayout panelRedpacket,
      @NonNull ConstraintLayout topBar, @NonNull TextView tvAnnouncementBanner,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnSend = btnSend;
    this.etInput = etInput;
    this.ivAnnouncementClose = ivAnnouncementClose;
    this.ivBack = ivBack;
    this.ivEmoji = ivEmoji;
    this.ivMore = ivMore;
    this.ivPlus = ivPlus;
    this.ivVoice = ivVoice;
    this.llAnnouncement = llAnnouncement;
    this.llEmojiGrid = llEmojiGrid;
    this.llEmojiPanel = llEmojiPanel;
    this.llEmojiTabs = llEmojiTabs;
    this.llInput = llInput;
    this.llMessages = llMessages;
    this.llPanel = llPanel;
    this.nsvMessages = nsvMessages;
    this.panelAlbum = panelAlbum;
    this.panelCamera = panelCamera;
    this.panelRedpacket = panelRedpacket;
    this.topBar = topBar;
    this.tvAnnouncementBanner = tvAnnouncementBanner;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGroupChatBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to supply layout params. Whoever calls this attaches
    // getRoot() elsewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGroupChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false here even when attachToParent is true, so the inflater returns the
    // layout root itself instead of parent. The root is then added by hand, which requires a
    // non-null parent in that case.
    View root = inflater.inflate(R.layout.activity_group_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so a missing view throws only after the root has already been
    // added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityGroupChatBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so a missing view can be reported by name.
    int id;
    // Lookups run in declaration order and the first null ends the block. If btn_send through
    // tv_announcement_banner all resolve but tv_title is absent, 21 lookups succeed, the break
    // leaves id at R.id.tv_title, and that is the name reported.
    missingId: {
      id = R.id.btn_send;
      TextView btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.et_input;
      // Ids are looked up under rootView, so a view with the same id elsewhere in the window is
      // not found here.
      EditText etInput = ViewBindings.findChildViewById(rootView, id);
      if (etInput == null) {
        break missingId;
      }

      id = R.id.iv_announcement_close;
      ImageView ivAnnouncementClose = ViewBindings.findChildViewById(rootView, id);
      if (ivAnnouncementClose == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_emoji;
      ImageView ivEmoji = ViewBindings.findChildViewById(rootView, id);
      if (ivEmoji == null) {
        break missingId;
      }

      id = R.id.iv_more;
      ImageView ivMore = ViewBindings.findChildViewById(rootView, id);
      if (ivMore == null) {
        break missingId;
      }

      id = R.id.iv_plus;
      ImageView ivPlus = ViewBindings.findChildViewById(rootView, id);
      if (ivPlus == null) {
        break missingId;
      }

      id = R.id.iv_voice;
      ImageView ivVoice = ViewBindings.findChildViewById(rootView, id);
      if (ivVoice == null) {
        break missingId;
      }

      id = R.id.ll_announcement;
      LinearLayout llAnnouncement = ViewBindings.findChildViewById(rootView, id);
      if (llAnnouncement == null) {
        break missingId;
      }

      id = R.id.ll_emoji_grid;
      LinearLayout llEmojiGrid = ViewBindings.findChildViewById(rootView, id);
      if (llEmojiGrid == null) {
        break missingId;
      }

      id = R.id.ll_emoji_panel;
      LinearLayout llEmojiPanel = ViewBindings.findChildViewById(rootView, id);
      if (llEmojiPanel == null) {
        break missingId;
      }

      id = R.id.ll_emoji_tabs;
      LinearLayout llEmojiTabs = ViewBindings.findChildViewById(rootView, id);
      if (llEmojiTabs == null) {
        break missingId;
      }

      id = R.id.ll_input;
      LinearLayout llInput = ViewBindings.findChildViewById(rootView, id);
      if (llInput == null) {
        break missingId;
      }

      id = R.id.ll_messages;
      LinearLayout llMessages = ViewBindings.findChildViewById(rootView, id);
      if (llMessages == null) {
        break missingId;
      }

      id = R.id.ll_panel;
      LinearLayout llPanel = ViewBindings.findChildViewById(rootView, id);
      if (llPanel == null) {
        break missingId;
      }

      id = R.id.nsv_messages;
      NestedScrollView nsvMessages = ViewBindings.findChildViewById(rootView, id);
      if (nsvMessages == null) {
        break missingId;
      }

      id = R.id.panel_album;
      LinearLayout panelAlbum = ViewBindings.findChildViewById(rootView, id);
      if (panelAlbum == null) {
        break missingId;
      }

      id = R.id.panel_camera;
      LinearLayout panelCamera = ViewBindings.findChildViewById(rootView, id);
      if (panelCamera == null) {
        break missingId;
      }

      id = R.id.panel_redpacket;
      LinearLayout panelRedpacket = ViewBindings.findChildViewById(rootView, id);
      if (panelRedpacket == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_announcement_banner;
      TextView tvAnnouncementBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvAnnouncementBanner == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all 22 lookups returned non-null. The cast of rootView can still throw
      // if the layout root is not a ConstraintLayout.
      return new ActivityGroupChatBinding((ConstraintLayout) rootView, btnSend, etInput,
          ivAnnouncementClose, ivBack, ivEmoji, ivMore, ivPlus, ivVoice, llAnnouncement,
          llEmojiGrid, llEmojiPanel, llEmojiTabs, llInput, llMessages, llPanel, nsvMessages,
          panelAlbum, panelCamera, panelRedpacket, topBar, tvAnnouncementBanner, tvTitle);
    }
    // Converts the int id into its package:type/entry resource name, so the message names the view
    // instead of showing a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so bind and both inflate overloads never yield a partial
    // or null binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
