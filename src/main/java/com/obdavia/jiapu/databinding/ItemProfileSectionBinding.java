/*
 * Holds typed references into the item_profile_section layout: a root LinearLayout holding a
 * section title text and a section state text. The inflate overloads create the view tree and hand
 * it to bind, which resolves both children by ID and throws if either is missing.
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

public final class ItemProfileSectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvSection;

  @NonNull
  public final TextView tvSectionState;

  private ItemProfileSectionBinding(@NonNull LinearLayout rootView, @NonNull TextView tvSection,
      @NonNull TextView tvSectionState) {
    this.rootView = rootView;
    this.tvSection = tvSection;
    this.tvSectionState = tvSectionState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProfileSectionBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProfileSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the root pick up the parent's layout params;
    // the manual addView below then needs a non-null parent.
    View root = inflater.inflate(R.layout.item_profile_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProfileSectionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // tv_section is searched first; if it is missing, id still holds its value and
    // tv_section_state is not looked up, so the message below names only the first absent view.
    missingId: {
      id = R.id.tv_section;
      TextView tvSection = ViewBindings.findChildViewById(rootView, id);
      if (tvSection == null) {
        break missingId;
      }

      id = R.id.tv_section_state;
      TextView tvSectionState = ViewBindings.findChildViewById(rootView, id);
      if (tvSectionState == null) {
        break missingId;
      }

      return new ItemProfileSectionBinding((LinearLayout) rootView, tvSection, tvSectionState);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
