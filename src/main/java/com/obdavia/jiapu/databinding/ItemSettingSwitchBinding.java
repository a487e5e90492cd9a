/*
 * Holds typed references to one settings row that pairs a title TextView with a SwitchCompat
 * inside a LinearLayout root. Both inflate overloads build the row from item_setting_switch and
 * then hand the root to bind, so every instance comes out of bind. bind looks up each child by id,
 * and the first one it cannot find ends in a NullPointerException that names that id.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

/**
 * One settings row with a title and a switch; bound through an <include> in activity_settings.
 */
public final class ItemSettingSwitchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SwitchCompat switchItem;

  @NonNull
  public final TextView tvTitle;

  private ItemSettingSwitchBinding(@NonNull LinearLayout rootView, @NonNull SwitchCompat switchItem,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.switchItem = switchItem;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSettingSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSettingSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and added with addView afterwards, so when attachToParent is
    // true, parent must be non-null.
    View root = inflater.inflate(R.layout.item_setting_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSettingSwitchBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Both lookups break out of this labeled block to one shared error path. id still holds the id
    // that failed, so a layout lacking switch_item reports that resource name rather than
    // tv_title.
    missingId: {
      id = R.id.switch_item;
      SwitchCompat switchItem = ViewBindings.findChildViewById(rootView, id);
      if (switchItem == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ItemSettingSwitchBinding((LinearLayout) rootView, switchItem, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
