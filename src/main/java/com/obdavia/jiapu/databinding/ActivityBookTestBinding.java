/*
 * Binds the activity_book_test layout, a FrameLayout root holding one BookPreviewView, and fails
 * with a NullPointerException when that view is absent.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;
import com.obdavia.jiapu.book.BookPreviewView;

/**
 * A view binding class for the "activity_book_test.xml" layout file.
 */
public final class ActivityBookTestBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * This is the only looked-up view; bind fails with ClassCastException if the view with
   * R.id.preview is not a BookPreviewView.
   */
  @NonNull
  public final BookPreviewView preview;

  private ActivityBookTestBinding(@NonNull FrameLayout rootView, @NonNull BookPreviewView preview) {
    this.rootView = rootView;
    this.preview = preview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBookTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null; the root is inflated against parent without
   * attaching, so parent supplies its LayoutParams, and is then added by hand.
   */
  @NonNull
  public static ActivityBookTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_book_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBookTestBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with id holding its resource ID.
    int id;
    missingId: {
      id = R.id.preview;
      BookPreviewView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      return new ActivityBookTestBinding((FrameLayout) rootView, preview);
    }
    // With a single lookup, id here is always R.id.preview, turned into its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
