/*
 * Wraps the dialog_master_member_actions layout, with fourteen views under a LinearLayout root.
 * These are nine TextView actions for adding disciples and siblings, deleting, editing and sorting
 * same-level entries, plus an avatar ImageView, two LinearLayout containers, and name and gender
 * TextViews. inflate produces the tree and bind resolves every child in one pass, failing on the
 * first missing ID. The object therefore holds all fourteen views or is never created. Callers
 * take the root from getRoot and reach the children through the public fields.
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

public final class DialogMasterMemberActionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAddDiscipleFemale;

  @NonNull
  public final TextView btnAddDiscipleMale;

  @NonNull
  public final TextView btnAddElderBrother;

  @NonNull
  public final TextView btnAddElderSister;

  @NonNull
  public final TextView btnAddYoungerBrother;

  @NonNull
  public final TextView btnAddYoungerSister;

  @NonNull
  public final TextView btnDelete;

  @NonNull
  public final TextView btnEditInfo;

  @NonNull
  public final TextView btnSortSameLevel;

  /**
   * bind only locates this view; nothing here loads an image into it.
   */
  @NonNull
  public final ImageView ivAvatar;

  /**
   * Both containers are found by ID only, and bind does not check which buttons sit inside which
   * container.
   */
  @NonNull
  public final LinearLayout llDisciples;

  @NonNull
  public final LinearLayout llSameLevel;

  @NonNull
  public final TextView tvGender;

  @NonNull
  public final TextView tvName;

  /**
   * Takes the fourteen children in the order bind looks them up, which is alphabetical by ID; only
   * bind calls it.
   */
  private DialogMasterMemberActionsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnAddDiscipleFemale, @NonNull TextView btnAddDiscipleMale,
      @NonNull TextView btnAddElderBrother, @NonNull TextView btnAddElderSister,
      @NonNull TextView btnAddYoungerBrother, @NonNull TextView btnAddYoungerSister,
      @NonNull TextView btnDelete, @NonNull TextView btnEditInfo,
      @NonNull TextView btnSortSameLevel, @NonNull ImageView ivAvatar,
      @NonNull LinearLayout llDisciples, @NonNull LinearLayout llSameLevel,
      @NonNull TextView tvGender, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.btnAddDiscipleFemale = btnAddDiscipleFemale;
    this.btnAddDiscipleMale = btnAddDiscipleMale;
    this.btnAddElderBrother = btnAddElderBrother;
    this.btnAddElderSister = btnAddElderSister;
    this.btnAddYoungerBrother = btnAddYoungerBrother;
    this.btnAddYoungerSister = btnAddYoungerSister;
    this.btnDelete = btnDelete;
    this.btnEditInfo = btnEditInfo;
    this.btnSortSameLevel = btnSortSameLevel;
    this.ivAvatar = ivAvatar;
    this.llDisciples = llDisciples;
    this.llSameLevel = llSameLevel;
    this.tvGender = tvGender;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMasterMemberActionsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so layout attributes on the XML root are not turned into layout params
    // until the caller attaches the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMasterMemberActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater receives parent for layout params only. Attaching happens through addView
    // below, so the inflated root, rather than parent, reaches bind.
    View root = inflater.inflate(R.layout.dialog_master_member_actions, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMasterMemberActionsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Fourteen lookups run in field order, each storing its ID in id first, and the first null
    // breaks out. For example, if btn_delete and tv_name are both missing, the six add-button
    // lookups succeed and btn_delete fails seventh. The exception then names btn_delete, and
    // tv_name is never checked.
    missingId: {
      id = R.id.btn_add_disciple_female;
      TextView btnAddDiscipleFemale = ViewBindings.findChildViewById(rootView, id);
      if (btnAddDiscipleFemale == null) {
        break missingId;
      }

      id = R.id.btn_add_disciple_male;
      TextView btnAddDiscipleMale = ViewBindings.findChildViewById(rootView, id);
      if (btnAddDiscipleMale == null) {
        break missingId;
      }

      id = R.id.btn_add_elder_brother;
      TextView btnAddElderBrother = ViewBindings.findChildViewById(rootView, id);
      if (btnAddElderBrother == null) {
        break missingId;
      }

      id = R.id.btn_add_elder_sister;
      TextView btnAddElderSister = ViewBindings.findChildViewById(rootView, id);
      if (btnAddElderSister == null) {
        break missingId;
      }

      id = R.id.btn_add_younger_brother;
      TextView btnAddYoungerBrother = ViewBindings.findChildViewById(rootView, id);
      if (btnAddYoungerBrother == null) {
        break missingId;
      }

      id = R.id.btn_add_younger_sister;
      TextView btnAddYoungerSister = ViewBindings.findChildViewById(rootView, id);
      if (btnAddYoungerSister == null) {
        break missingId;
      }

      id = R.id.btn_delete;
      TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_edit_info;
      TextView btnEditInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnEditInfo == null) {
        break missingId;
      }

      id = R.id.btn_sort_same_level;
      TextView btnSortSameLevel = ViewBindings.findChildViewById(rootView, id);
      if (btnSortSameLevel == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ll_disciples;
      LinearLayout llDisciples = ViewBindings.findChildViewById(rootView, id);
      if (llDisciples == null) {
        break missingId;
      }

      id = R.id.ll_same_level;
      LinearLayout llSameLevel = ViewBindings.findChildViewById(rootView, id);
      if (llSameLevel == null) {
        break missingId;
      }

      id = R.id.tv_gender;
      TextView tvGender = ViewBindings.findChildViewById(rootView, id);
      if (tvGender == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups returned non-null. The cast throws
      // ClassCastException if rootView is not a LinearLayout.
      return new DialogMasterMemberActionsBinding((LinearLayout) rootView, btnAddDiscipleFemale,
          btnAddDiscipleMale, btnAddElderBrother, btnAddElderSister, btnAddYoungerBrother,
          btnAddYoungerSister, btnDelete, btnEditInfo, btnSortSameLevel, ivAvatar, llDisciples,
          llSameLevel, tvGender, tvName);
    }
    // The thrown text is Missing required view with ID: plus the entry's full resource name, such
    // as com.obdavia.jiapu:id/btn_delete in the example above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
