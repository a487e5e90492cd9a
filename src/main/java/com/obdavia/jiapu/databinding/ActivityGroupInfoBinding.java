/*
 * Binds the activity_group_info layout to fifteen typed view fields so callers can set text,
 * toggle switches and attach listeners without looking views up. inflate builds the view tree with
 * the given LayoutInflater, adds it to the parent only when asked, and hands the root to bind.
 * bind finds each view under the root in a fixed order and either builds the binding or throws a
 * NullPointerException naming the first id it could not find. No method mutates the fields after
 * the private constructor has filled them.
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityGroupInfoBinding implements ViewBinding {
  /**
   * Private root, returned unchanged by getRoot. It is cast to ConstraintLayout in bind, so that
   * type is required of the layout's top view.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnEditAnnouncement;

  @NonNull
  public final TextView btnQuit;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivNameArrow;

  @NonNull
  public final LinearLayout llGroupName;

  @NonNull
  public final LinearLayout llMembers;

  @NonNull
  public final LinearLayout llMyNickname;

  @NonNull
  public final LinearLayout llReport;

  /**
   * SwitchCompat from appcompat. The generic lookup in bind casts to this type, so a plain Switch
   * under switch_mute would raise ClassCastException instead of the missing-view error.
   */
  @NonNull
  public final SwitchCompat switchMute;

  @NonNull
  public final SwitchCompat switchTop;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvAnnouncement;

  @NonNull
  public final TextView tvGroupName;

  @NonNull
  public final TextView tvMemberCount;

  @NonNull
  public final TextView tvMyNickname;

  /**
   * Only bind calls this, after null-checking all fifteen views. The parameter order mirrors both
   * the field order and the lookup order.
   */
  private ActivityGroupInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnEditAnnouncement, @NonNull TextView btnQuit, @NonNull ImageView ivBack,
      @NonNull ImageView ivNameArrow, @NonNull LinearLayout llGroupName,
      @NonNull LinearLayout llMembers, @NonNull LinearLayout llMyNickname,
      @NonNull LinearLayout llReport, @NonNull SwitchCompat switchMute,
      @NonNull SwitchCompat switchTop, @NonNull ConstraintLayout topBar,
      @NonNull TextView tvAnnouncement, @NonNull TextView tvGroupName,
      @NonNull TextView tvMemberCount, @NonNull TextView tvMyNickname) {
    this.rootView = rootView;
    this.btnEditAnnouncement = btnEditAnnouncement;
    this.btnQuit = btnQuit;
    this.ivBack = ivBack;
    this.ivNameArrow = ivNameArrow;
    this.llGroupName = llGroupName;
    this.llMembers = llMembers;
    this.llMyNickname = llMyNickname;
    this.llReport = llReport;
    this.switchMute = switchMute;
    this.switchTop = switchTop;
    this.topBar = topBar;
    this.tvAnnouncement = tvAnnouncement;
    this.tvGroupName = tvGroupName;
    this.tvMemberCount = tvMemberCount;
    this.tvMyNickname = tvMyNickname;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGroupInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, leaving the root detached until the caller adds
    // it to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGroupInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated against parent but not attached by the inflater, which returns the
    // layout's own root view. Attachment happens only through addView, so attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_group_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGroupInfoBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so a missing view can be reported by name.
    int id;
    // Each step sets id before its lookup, so a break leaves id naming exactly the view that
    // failed. If llMembers is absent, for example, the five lookups before it succeed, id stays
    // R.id.ll_members, and the nine after it are skipped.
    missingId: {
      id = R.id.btn_edit_announcement;
      TextView btnEditAnnouncement = ViewBindings.findChildViewById(rootView, id);
      if (btnEditAnnouncement == null) {
        break missingId;
      }

      id = R.id.btn_quit;
      TextView btnQuit = ViewBindings.findChildViewById(rootView, id);
      if (btnQuit == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_name_arrow;
      ImageView ivNameArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivNameArrow == null) {
        break missingId;
      }

      id = R.id.ll_group_name;
      LinearLayout llGroupName = ViewBindings.findChildViewById(rootView, id);
      if (llGroupName == null) {
        break missingId;
      }

      id = R.id.ll_members;
      LinearLayout llMembers = ViewBindings.findChildViewById(rootView, id);
      if (llMembers == null) {
        break missingId;
      }

      id = R.id.ll_my_nickname;
      LinearLayout llMyNickname = ViewBindings.findChildViewById(rootView, id);
      if (llMyNickname == null) {
        break missingId;
      }

      id = R.id.ll_report;
      LinearLayout llReport = ViewBindings.findChildViewById(rootView, id);
      if (llReport == null) {
        break missingId;
      }

      id = R.id.switch_mute;
      SwitchCompat switchMute = ViewBindings.findChildViewById(rootView, id);
      if (switchMute == null) {
        break missingId;
      }

      id = R.id.switch_top;
      // switch_top uses the same SwitchCompat cast as switch_mute, so both toggles must have that
      // type in the layout.
      SwitchCompat switchTop = ViewBindings.findChildViewById(rootView, id);
      if (switchTop == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_announcement;
      TextView tvAnnouncement = ViewBindings.findChildViewById(rootView, id);
      if (tvAnnouncement == null) {
        break missingId;
      }

      id = R.id.tv_group_name;
      TextView tvGroupName = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupName == null) {
        break missingId;
      }

      id = R.id.tv_member_count;
      TextView tvMemberCount = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberCount == null) {
        break missingId;
      }

      id = R.id.tv_my_nickname;
      TextView tvMyNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvMyNickname == null) {
        break missingId;
      }

      // Only reached after the fifteenth lookup, tv_my_nickname, has returned non-null. The root
      // cast happens last, so a wrong root type is seen only after every child id is confirmed
      // present.
      return new ActivityGroupInfoBinding((ConstraintLayout) rootView, btnEditAnnouncement, btnQuit,
          ivBack, ivNameArrow, llGroupName, llMembers, llMyNickname, llReport, switchMute,
          switchTop, topBar, tvAnnouncement, tvGroupName, tvMemberCount, tvMyNickname);
    }
    // Resolves the failed int id to its package:type/entry name through the root's resources,
    // giving a readable message such as one ending in id/ll_members.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
