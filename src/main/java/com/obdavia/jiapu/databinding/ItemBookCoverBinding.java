/*
 * Gives typed access to the book cover item layout, whose FrameLayout root is the only view
 * exposed; inflate builds the tree and bind only checks and casts that root, since no child ids
 * are looked up.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obdavia.jiapu.R;

public final class ItemBookCoverBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ItemBookCoverBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBookCoverBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBookCoverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached so that the FrameLayout itself, not the parent, comes back;
    // addView runs only when attachToParent is true and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_book_cover, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBookCoverBinding bind(@NonNull View rootView) {
    // The root is the only view checked: a null root throws here with the message rootView, and a
    // non-FrameLayout root fails at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemBookCoverBinding((FrameLayout) rootView);
  }
}
