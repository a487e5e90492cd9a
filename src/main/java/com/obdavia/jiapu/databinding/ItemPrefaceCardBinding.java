/*
 * Exposes the views of the item_preface_card layout as final typed fields: a CardView root, edit
 * and delete text views, an avatar image and several text fields. Inflation hands the root to
 * bind, which checks each child by ID and calls the private constructor only when all are present.
 * The root is stored twice, as rootView and as cardRoot, so both refer to the same card. A missing
 * child stops bind with an exception naming its ID.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ItemPrefaceCardBinding implements ViewBinding {
  /**
   * Private root, returned by getRoot; it is the same object as cardRoot.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView btnDelete;

  @NonNull
  public final TextView btnEdit;

  /**
   * Holds the root itself rather than a child, so getRoot() and cardRoot are the same instance and
   * changes through either affect the whole card.
   */
  @NonNull
  public final CardView cardRoot;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvPublisher;

  @NonNull
  public final TextView tvSeq;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so only bind constructs it, and only after its null checks pass.
   */
  private ItemPrefaceCardBinding(@NonNull CardView rootView, @NonNull TextView btnDelete,
      @NonNull TextView btnEdit, @NonNull CardView cardRoot, @NonNull ImageView ivAvatar,
      @NonNull TextView tvContent, @NonNull TextView tvMeta, @NonNull TextView tvPublisher,
      @NonNull TextView tvSeq, @NonNull TextView tvTime, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.btnEdit = btnEdit;
    this.cardRoot = cardRoot;
    this.ivAvatar = ivAvatar;
    this.tvContent = tvContent;
    this.tvMeta = tvMeta;
    this.tvPublisher = tvPublisher;
    this.tvSeq = tvSeq;
    this.tvTime = tvTime;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPrefaceCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the card is returned detached and without layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPrefaceCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the result the layout root; parent, if given, only supplies layout params.
    View root = inflater.inflate(R.layout.item_preface_card, parent, false);
    // Requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPrefaceCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in order, and a null result breaks out with id naming that view; for example, a
    // missing tv_meta means tv_publisher and the lookups after it are skipped.
    missingId: {
      id = R.id.btn_delete;
      TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_edit;
      TextView btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      // No lookup is needed, since this view is the root; a root that is not a CardView fails here
      // with ClassCastException, before the lookups that follow run.
      CardView cardRoot = (CardView) rootView;

      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.tv_content;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tv_meta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tv_publisher;
      TextView tvPublisher = ViewBindings.findChildViewById(rootView, id);
      if (tvPublisher == null) {
        break missingId;
      }

      id = R.id.tv_seq;
      TextView tvSeq = ViewBindings.findChildViewById(rootView, id);
      if (tvSeq == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as cardRoot, so both fields hold the
      // same CardView.
      return new ItemPrefaceCardBinding((CardView) rootView, btnDelete, btnEdit, cardRoot, ivAvatar,
          tvContent, tvMeta, tvPublisher, tvSeq, tvTime, tvTitle);
    }
    // id holds the first ID whose lookup failed; its resource name becomes part of the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
