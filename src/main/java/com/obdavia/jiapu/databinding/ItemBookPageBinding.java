/*
 * Gives typed access to the book page item layout: a NestedScrollView root holding one
 * LinearLayout, llBookPage. inflate creates the tree and passes its root to bind, which finds that
 * layout by id and stores it next to the root in an immutable binding.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ItemBookPageBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout llBookPage;

  private ItemBookPageBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout llBookPage) {
    this.rootView = rootView;
    this.llBookPage = llBookPage;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBookPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBookPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the NestedScrollView itself; the parent lends
    // only layout params unless attachToParent adds the root explicitly.
    View root = inflater.inflate(R.layout.item_book_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBookPageBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in `id`.
    int id;
    missingId: {
      // This is the only id lookup, so ll_book_page is the only id bind can report as missing; if
      // it is found but the root is not a NestedScrollView, the cast on the return throws
      // ClassCastException instead.
      id = R.id.ll_book_page;
      LinearLayout llBookPage = ViewBindings.findChildViewById(rootView, id);
      if (llBookPage == null) {
        break missingId;
      }

      return new ItemBookPageBinding((NestedScrollView) rootView, llBookPage);
    }
    // Reached only through the break, with id still holding R.id.ll_book_page.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
