/*
 * Wraps the item_profile_simple layout: a root LinearLayout with a badge text and a name text.
 * Inflation and binding are split, so a view inflated elsewhere can be passed straight to bind,
 * while the inflate overloads inflate first and then call bind.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ItemProfileSimpleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvItemBadge;

  @NonNull
  public final TextView tvItemName;

  private ItemProfileSimpleBinding(@NonNull LinearLayout rootView, @NonNull TextView tvItemBadge,
      @NonNull TextView tvItemName) {
    this.rootView = rootView;
    this.tvItemBadge = tvItemBadge;
    this.tvItemName = tvItemName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Narrows the ViewBinding root type to LinearLayout, so callers can use it as one without a
    // cast.
    return rootView;
  }

  @NonNull
  public static ItemProfileSimpleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProfileSimpleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled by addView rather than by the inflater; passing it as true with a
    // null parent fails at that call.
    View root = inflater.inflate(R.layout.item_profile_simple, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProfileSimpleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.tv_item_badge;
      TextView tvItemBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvItemBadge == null) {
        break missingId;
      }

      id = R.id.tv_item_name;
      TextView tvItemName = ViewBindings.findChildViewById(rootView, id);
      if (tvItemName == null) {
        break missingId;
      }

      return new ItemProfileSimpleBinding((LinearLayout) rootView, tvItemBadge, tvItemName);
    }
    // Reached only after a break; getResourceName turns the numeric ID of the first missing view
    // into its resource name for the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
