/*
 * Gives typed, non-null access to the fifteen child views of the dialog_open_red_packet layout and
 * to its LinearLayout root. Both inflate overloads end in bind, and a caller can also pass an
 * already inflated root to bind directly. bind looks up every required id under the root in a
 * fixed order. It then either builds the holder through the private constructor or throws, so no
 * instance exists with a field left unset.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class DialogOpenRedPacketBinding implements ViewBinding {
  /**
   * The same object that was passed to bind, cast to LinearLayout; it is private and reached only
   * through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnClose;

  /**
   * Declared as plain View, so any view class carrying this id passes the lookup.
   */
  @NonNull
  public final View dividerRecords;

  @NonNull
  public final FrameLayout flOpenBtn;

  @NonNull
  public final ImageView ivSenderAvatar;

  @NonNull
  public final LinearLayout llCanGrab;

  @NonNull
  public final LinearLayout llExpired;

  @NonNull
  public final LinearLayout llRecords;

  @NonNull
  public final LinearLayout llRecordsWrap;

  @NonNull
  public final LinearLayout llResult;

  @NonNull
  public final TextView tvBlessing;

  @NonNull
  public final TextView tvExpiredText;

  @NonNull
  public final TextView tvMyCoin;

  @NonNull
  public final TextView tvRecordTitle;

  @NonNull
  public final TextView tvRpStatus;

  @NonNull
  public final TextView tvSenderName;

  /**
   * Private, so bind is the only way to build an instance; it stores each view as given and does
   * no checks, because bind has already rejected nulls.
   */
  private DialogOpenRedPacketBinding(@NonNull LinearLayout rootView, @NonNull TextView btnClose,
      @NonNull View dividerRecords, @NonNull FrameLayout flOpenBtn,
      @NonNull ImageView ivSenderAvatar, @NonNull LinearLayout llCanGrab,
      @NonNull LinearLayout llExpired, @NonNull LinearLayout llRecords,
      @NonNull LinearLayout llRecordsWrap, @NonNull LinearLayout llResult,
      @NonNull TextView tvBlessing, @NonNull TextView tvExpiredText, @NonNull TextView tvMyCoin,
      @NonNull TextView tvRecordTitle, @NonNull TextView tvRpStatus,
      @NonNull TextView tvSenderName) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.dividerRecords = dividerRecords;
    this.flOpenBtn = flOpenBtn;
    this.ivSenderAvatar = ivSenderAvatar;
    this.llCanGrab = llCanGrab;
    this.llExpired = llExpired;
    this.llRecords = llRecords;
    this.llRecordsWrap = llRecordsWrap;
    this.llResult = llResult;
    this.tvBlessing = tvBlessing;
    this.tvExpiredText = tvExpiredText;
    this.tvMyCoin = tvMyCoin;
    this.tvRecordTitle = tvRecordTitle;
    this.tvRpStatus = tvRpStatus;
    this.tvSenderName = tvSenderName;
  }

  /**
   * Returns the narrowed LinearLayout type instead of View, so callers can use LinearLayout
   * methods without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument overload with a null parent and no attach, so the caller must place
   * getRoot into a dialog or container itself.
   */
  @NonNull
  public static DialogOpenRedPacketBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOpenRedPacketBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always false here, so parent only supplies layout parameters and the addView
    // below does any attaching, exactly once; attachToParent true needs a non-null parent, or
    // addView fails.
    View root = inflater.inflate(R.layout.dialog_open_red_packet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the attach, so when an id is missing the exception is thrown with root
    // already added to parent.
    return bind(root);
  }

  /**
   * rootView must contain every id checked below and must itself be a LinearLayout, because the
   * constructor call casts it.
   */
  @NonNull
  public static DialogOpenRedPacketBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    // Ids are checked alphabetically from btn_close to tv_sender_name. If both ll_expired and
    // tv_my_coin are absent, the error names ll_expired and tv_my_coin is never looked up.
    missingId: {
      id = R.id.btn_close;
      TextView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.divider_records;
      View dividerRecords = ViewBindings.findChildViewById(rootView, id);
      if (dividerRecords == null) {
        break missingId;
      }

      id = R.id.fl_open_btn;
      FrameLayout flOpenBtn = ViewBindings.findChildViewById(rootView, id);
      if (flOpenBtn == null) {
        break missingId;
      }

      id = R.id.iv_sender_avatar;
      ImageView ivSenderAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivSenderAvatar == null) {
        break missingId;
      }

      id = R.id.ll_can_grab;
      LinearLayout llCanGrab = ViewBindings.findChildViewById(rootView, id);
      if (llCanGrab == null) {
        break missingId;
      }

      id = R.id.ll_expired;
      LinearLayout llExpired = ViewBindings.findChildViewById(rootView, id);
      if (llExpired == null) {
        break missingId;
      }

      id = R.id.ll_records;
      LinearLayout llRecords = ViewBindings.findChildViewById(rootView, id);
      if (llRecords == null) {
        break missingId;
      }

      id = R.id.ll_records_wrap;
      LinearLayout llRecordsWrap = ViewBindings.findChildViewById(rootView, id);
      if (llRecordsWrap == null) {
        break missingId;
      }

      id = R.id.ll_result;
      LinearLayout llResult = ViewBindings.findChildViewById(rootView, id);
      if (llResult == null) {
        break missingId;
      }

      id = R.id.tv_blessing;
      TextView tvBlessing = ViewBindings.findChildViewById(rootView, id);
      if (tvBlessing == null) {
        break missingId;
      }

      id = R.id.tv_expired_text;
      TextView tvExpiredText = ViewBindings.findChildViewById(rootView, id);
      if (tvExpiredText == null) {
        break missingId;
      }

      id = R.id.tv_my_coin;
      TextView tvMyCoin = ViewBindings.findChildViewById(rootView, id);
      if (tvMyCoin == null) {
        break missingId;
      }

      id = R.id.tv_record_title;
      TextView tvRecordTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordTitle == null) {
        break missingId;
      }

      id = R.id.tv_rp_status;
      TextView tvRpStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvRpStatus == null) {
        break missingId;
      }

      id = R.id.tv_sender_name;
      TextView tvSenderName = ViewBindings.findChildViewById(rootView, id);
      if (tvSenderName == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups returned non-null.
      return new DialogOpenRedPacketBinding((LinearLayout) rootView, btnClose, dividerRecords,
          flOpenBtn, ivSenderAvatar, llCanGrab, llExpired, llRecords, llRecordsWrap, llResult,
          tvBlessing, tvExpiredText, tvMyCoin, tvRecordTitle, tvRpStatus, tvSenderName);
    }
    // id still holds the value assigned just before the failed lookup; getResourceName turns it
    // into a name in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    // Fails instead of returning null, so a caller gets either a binding with every field filled
    // or an exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
