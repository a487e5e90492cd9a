/*
 * Holds typed references to the activity_settings layout: two text buttons, a back image, a
 * version label and nine rows, each row wrapped in a nested binding. The inflate overloads inflate
 * the layout and pass its root to bind. bind finds each required child by id in a fixed order and
 * wraps each row view with ItemSettingArrowBinding.bind or ItemSettingSwitchBinding.bind. It then
 * either builds the instance or throws, naming the first missing id. Six rows use the arrow
 * binding and three use the switch binding.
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

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * The root must be a LinearLayout, because bind casts the passed view to that type; a root of
   * another type fails there with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCancelAccount;

  @NonNull
  public final TextView btnLogout;

  @NonNull
  public final ImageView ivBack;

  /**
   * Row fields hold nested binding objects, built in bind from the row's found view, rather than
   * the views themselves.
   */
  @NonNull
  public final ItemSettingArrowBinding rowAgreement;

  @NonNull
  public final ItemSettingArrowBinding rowBlacklist;

  @NonNull
  public final ItemSettingArrowBinding rowClearCache;

  @NonNull
  public final ItemSettingArrowBinding rowFeedback;

  /**
   * rowNotify, rowSound and rowVibrate use ItemSettingSwitchBinding while the other six rows use
   * ItemSettingArrowBinding. Changing a row's kind therefore means changing both its field type
   * and its bind call.
   */
  @NonNull
  public final ItemSettingSwitchBinding rowNotify;

  @NonNull
  public final ItemSettingArrowBinding rowPrivacy;

  @NonNull
  public final ItemSettingArrowBinding rowPrivacyLists;

  @NonNull
  public final ItemSettingSwitchBinding rowSound;

  @NonNull
  public final ItemSettingSwitchBinding rowVibrate;

  @NonNull
  public final TextView tvVersion;

  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnCancelAccount, @NonNull TextView btnLogout, @NonNull ImageView ivBack,
      @NonNull ItemSettingArrowBinding rowAgreement, @NonNull ItemSettingArrowBinding rowBlacklist,
      @NonNull ItemSettingArrowBinding rowClearCache, @NonNull ItemSettingArrowBinding rowFeedback,
      @NonNull ItemSettingSwitchBinding rowNotify, @NonNull ItemSettingArrowBinding rowPrivacy,
      @NonNull ItemSettingArrowBinding rowPrivacyLists, @NonNull ItemSettingSwitchBinding rowSound,
      @NonNull ItemSettingSwitchBinding rowVibrate, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.btnCancelAccount = btnCancelAccount;
    this.btnLogout = btnLogout;
    this.ivBack = ivBack;
    this.rowAgreement = rowAgreement;
    this.rowBlacklist = rowBlacklist;
    this.rowClearCache = rowClearCache;
    this.rowFeedback = rowFeedback;
    this.rowNotify = rowNotify;
    this.rowPrivacy = rowPrivacy;
    this.rowPrivacyLists = rowPrivacyLists;
    this.rowSound = rowSound;
    this.rowVibrate = rowVibrate;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attaching, so parent only supplies layout params here and the add
    // happens explicitly below.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it directly;
    // the view is attached before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error path below when a required view is missing.
    int id;
    // id tracks the latest lookup, so after a break it identifies the view that was absent, and
    // later ids are not checked.
    missingId: {
      id = R.id.btn_cancel_account;
      TextView btnCancelAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelAccount == null) {
        break missingId;
      }

      id = R.id.btn_logout;
      TextView btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.row_agreement;
      // Included rows are first looked up as plain Views, and the nested bind is called only after
      // the null check. A missing row is therefore reported here by its own id instead of being
      // handed to the nested binding as null.
      View rowAgreement = ViewBindings.findChildViewById(rootView, id);
      if (rowAgreement == null) {
        break missingId;
      }
      // The nested binding is created right away, before later lookups, so anything it throws
      // propagates before the remaining ids are checked.
      ItemSettingArrowBinding binding_rowAgreement = ItemSettingArrowBinding.bind(rowAgreement);

      id = R.id.row_blacklist;
      View rowBlacklist = ViewBindings.findChildViewById(rootView, id);
      if (rowBlacklist == null) {
        break missingId;
      }
      ItemSettingArrowBinding binding_rowBlacklist = ItemSettingArrowBinding.bind(rowBlacklist);

      id = R.id.row_clear_cache;
      View rowClearCache = ViewBindings.findChildViewById(rootView, id);
      if (rowClearCache == null) {
        break missingId;
      }
      ItemSettingArrowBinding binding_rowClearCache = ItemSettingArrowBinding.bind(rowClearCache);

      id = R.id.row_feedback;
      View rowFeedback = ViewBindings.findChildViewById(rootView, id);
      if (rowFeedback == null) {
        break missingId;
      }
      ItemSettingArrowBinding binding_rowFeedback = ItemSettingArrowBinding.bind(rowFeedback);

      id = R.id.row_notify;
      View rowNotify = ViewBindings.findChildViewById(rootView, id);
      if (rowNotify == null) {
        break missingId;
      }
      ItemSettingSwitchBinding binding_rowNotify = ItemSettingSwitchBinding.bind(rowNotify);

      id = R.id.row_privacy;
      View rowPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (rowPrivacy == null) {
        break missingId;
      }
      ItemSettingArrowBinding binding_rowPrivacy = ItemSettingArrowBinding.bind(rowPrivacy);

      id = R.id.row_privacy_lists;
      View rowPrivacyLists = ViewBindings.findChildViewById(rootView, id);
      if (rowPrivacyLists == null) {
        break missingId;
      }
      ItemSettingArrowBinding binding_rowPrivacyLists = ItemSettingArrowBinding.bind(rowPrivacyLists);

      id = R.id.row_sound;
      View rowSound = ViewBindings.findChildViewById(rootView, id);
      if (rowSound == null) {
        break missingId;
      }
      ItemSettingSwitchBinding binding_rowSound = ItemSettingSwitchBinding.bind(rowSound);

      id = R.id.row_vibrate;
      View rowVibrate = ViewBindings.findChildViewById(rootView, id);
      if (rowVibrate == null) {
        break missingId;
      }
      ItemSettingSwitchBinding binding_rowVibrate = ItemSettingSwitchBinding.bind(rowVibrate);

      id = R.id.tv_version;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeeded. The root is cast to LinearLayout here,
      // and the nested bindings, not the raw row views, are stored.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnCancelAccount, btnLogout,
          ivBack, binding_rowAgreement, binding_rowBlacklist, binding_rowClearCache,
          binding_rowFeedback, binding_rowNotify, binding_rowPrivacy, binding_rowPrivacyLists,
          binding_rowSound, binding_rowVibrate, tvVersion);
    }
    // Resolves the id of the lookup that broke out into its resource name; for example, a missing
    // row_sound yields a message ending in id/row_sound.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
