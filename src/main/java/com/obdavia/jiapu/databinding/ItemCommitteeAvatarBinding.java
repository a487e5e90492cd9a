/*
 * Inflates the item_committee_avatar layout and binds its LinearLayout root, one FrameLayout and
 * two TextViews. Both inflate overloads return through bind, which throws on the first missing
 * child, so no instance exists without all three.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ItemCommitteeAvatarBinding implements ViewBinding {
  /**
   * Returned by getRoot; the layout's top element must be a LinearLayout for bind's cast to
   * succeed.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout flAvatar;

  @NonNull
  public final TextView tvAvatarName;

  @NonNull
  public final TextView tvRemove;

  private ItemCommitteeAvatarBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout flAvatar, @NonNull TextView tvAvatarName, @NonNull TextView tvRemove) {
    this.rootView = rootView;
    this.flAvatar = flAvatar;
    this.tvAvatarName = tvAvatarName;
    this.tvRemove = tvRemove;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCommitteeAvatarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCommitteeAvatarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false still lets the inflater use parent for layout params; attaching is done here
    // only on request and requires a non-null parent.
    View root = inflater.inflate(R.layout.item_committee_avatar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCommitteeAvatarBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // If fl_avatar is missing, neither tv_avatar_name nor tv_remove is looked up, and fl_avatar is
    // the id named.
    missingId: {
      id = R.id.fl_avatar;
      FrameLayout flAvatar = ViewBindings.findChildViewById(rootView, id);
      if (flAvatar == null) {
        break missingId;
      }

      id = R.id.tv_avatar_name;
      TextView tvAvatarName = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatarName == null) {
        break missingId;
      }

      id = R.id.tv_remove;
      TextView tvRemove = ViewBindings.findChildViewById(rootView, id);
      if (tvRemove == null) {
        break missingId;
      }

      // All three lookups have passed here; a root of another type makes this cast throw
      // ClassCastException.
      return new ItemCommitteeAvatarBinding((LinearLayout) rootView, flAvatar, tvAvatarName,
          tvRemove);
    }
    // Converts the stored int id of the failed lookup into its resource name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
