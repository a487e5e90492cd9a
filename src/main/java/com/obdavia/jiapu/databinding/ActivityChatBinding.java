/*
 * Gives typed access to the 22 required views of the activity_chat layout, rooted at a
 * ConstraintLayout. inflate creates the hierarchy, optionally adds it to a parent, and hands the
 * root to bind; bind may also be called on a view that already contains this layout. bind resolves
 * each child in a fixed order and builds the object only after all 22 are found, so every public
 * field is non-null and final from then on. If any child is absent, the result is a
 * NullPointerException carrying the resource name of the first missing ID rather than a partly
 * filled object.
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

public final class ActivityChatBinding implements ViewBinding {
  /**
   * Private; exposed only through getRoot as a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnSend;

  @NonNull
  public final TextView btnSendVerify;

  /**
   * Declared as EditText, so whatever sits at et_input must be an EditText or a subclass; another
   * widget type there fails with ClassCastException at the assignment in bind.
   */
  @NonNull
  public final EditText etInput;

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
  public final LinearLayout llNotice;

  @NonNull
  public final LinearLayout llPanel;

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
  public final TextView tvNotice;

  @NonNull
  public final TextView tvTitle;

  /**
   * Takes the root followed by the children in the same order bind looks them up; swapping two
   * arguments of the same type, such as two of the LinearLayouts, would still compile but bind the
   * wrong views to the fields.
   */
  private ActivityChatBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnSend,
      @NonNull TextView btnSendVerify, @NonNull EditText etInput, @NonNull ImageView ivBack,
      @NonNull ImageView ivEmoji, @NonNull ImageView ivMore, @NonNull ImageView ivPlus,
      @NonNull ImageView ivVoice, @NonNull LinearLayout llEmojiGrid,
      @NonNull LinearLayout llEmojiPanel, @NonNull LinearLayout llEmojiTabs,
      @NonNull LinearLayout llInput, @NonNull LinearLayout llMessages,
      @NonNull LinearLayout llNotice, @NonNull LinearLayout llPanel,
      @NonNull NestedScrollView nsvMessages, @NonNull LinearLayout panelAlbum,
      @NonNull LinearLayout panelCamera, @NonNull LinearLayout panelRedpacket,
      @NonNull ConstraintLayout topBar, @NonNull TextView tvNotice, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnSend = btnSend;
    this.btnSendVerify = btnSendVerify;
    this.etInput = etInput;
    this.ivBack = ivBack;
    this.ivEmoji = ivEmoji;
    this.ivMore = ivMore;
    this.ivPlus = ivPlus;
    this.ivVoice = ivVoice;
    this.llEmojiGrid = llEmojiGrid;
    this.llEmojiPanel = llEmojiPanel;
    this.llEmojiTabs = llEmojiTabs;
    this.llInput = llInput;
    this.llMessages = llMessages;
    this.llNotice = llNotice;
    this.llPanel = llPanel;
    this.nsvMessages = nsvMessages;
    this.panelAlbum = panelAlbum;
    this.panelCamera = panelCamera;
    this.panelRedpacket = panelRedpacket;
    this.topBar = topBar;
    this.tvNotice = tvNotice;
    this.tvTitle = tvTitle;
  }

  /**
   * Returns the top of the bound hierarchy, the view to hand to setContentView or attach
   * elsewhere.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent, so the root receives no LayoutParams from a container and the caller must
   * attach it.
   */
  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so inflate returns the layout root, which bind needs; with attach true
    // it would return the parent instead. A non-null parent still supplies LayoutParams.
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    // attachToParent true requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the ConstraintLayout root of this layout, or the cast at the return throws
   * ClassCastException.
   */
  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing breaks out to report its ID.
    int id;
    missingId: {
      // The lookup order fixes which ID the error names: if both panel_camera and tv_title were
      // missing, the message would name panel_camera, because it is checked earlier.
      id = R.id.btn_send;
      TextView btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btn_send_verify;
      TextView btnSendVerify = ViewBindings.findChildViewById(rootView, id);
      if (btnSendVerify == null) {
        break missingId;
      }

      id = R.id.et_input;
      EditText etInput = ViewBindings.findChildViewById(rootView, id);
      if (etInput == null) {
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

      id = R.id.ll_notice;
      LinearLayout llNotice = ViewBindings.findChildViewById(rootView, id);
      if (llNotice == null) {
        break missingId;
      }

      id = R.id.ll_panel;
      LinearLayout llPanel = ViewBindings.findChildViewById(rootView, id);
      if (llPanel == null) {
        break missingId;
      }

      // findChildViewById searches every descendant of rootView, not only its direct children, so
      // nsv_messages and the views nested inside it are found at any depth.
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

      id = R.id.tv_notice;
      TextView tvNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvNotice == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all 22 lookups succeeded, so the constructor never gets a null argument.
      return new ActivityChatBinding((ConstraintLayout) rootView, btnSend, btnSendVerify, etInput,
          ivBack, ivEmoji, ivMore, ivPlus, ivVoice, llEmojiGrid, llEmojiPanel, llEmojiTabs, llInput,
          llMessages, llNotice, llPanel, nsvMessages, panelAlbum, panelCamera, panelRedpacket,
          topBar, tvNotice, tvTitle);
    }
    // id still holds the ID whose lookup failed; getResourceName converts it to its
    // package:id/name form, for example one ending in id/tv_notice when tv_notice was absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here keeps the rule that a returned binding always has every view present.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
