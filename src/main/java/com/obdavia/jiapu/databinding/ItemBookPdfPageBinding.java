/*
 * Gives typed access to the book PDF page item layout: a ConstraintLayout root with four children,
 * a divider View, the content LinearLayout and two text views for the chapter title and page.
 * inflate builds the tree and hands its root to bind. bind resolves each id in turn and either
 * returns a binding holding all four plus the root, or throws naming the first id it could not
 * find.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ItemBookPdfPageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as plain View, so any view class placed under the divider id passes the lookup.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final LinearLayout llContent;

  @NonNull
  public final TextView tvChapterTitle;

  @NonNull
  public final TextView tvPage;

  private ItemBookPdfPageBinding(@NonNull ConstraintLayout rootView, @NonNull View divider,
      @NonNull LinearLayout llContent, @NonNull TextView tvChapterTitle, @NonNull TextView tvPage) {
    this.rootView = rootView;
    this.divider = divider;
    this.llContent = llContent;
    this.tvChapterTitle = tvChapterTitle;
    this.tvPage = tvPage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBookPdfPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBookPdfPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so that bind receives the ConstraintLayout root; addView runs only when
    // attachToParent is true and then needs a non-null parent.
    View root = inflater.inflate(R.layout.item_book_pdf_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBookPdfPageBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in `id`.
    int id;
    missingId: {
      // Lookup order is divider, ll_content, tv_chapter_title, tv_page; with ll_content and
      // tv_page both absent, the thrown message names ll_content.
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.ll_content;
      LinearLayout llContent = ViewBindings.findChildViewById(rootView, id);
      if (llContent == null) {
        break missingId;
      }

      id = R.id.tv_chapter_title;
      TextView tvChapterTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvChapterTitle == null) {
        break missingId;
      }

      id = R.id.tv_page;
      TextView tvPage = ViewBindings.findChildViewById(rootView, id);
      if (tvPage == null) {
        break missingId;
      }

      // All four lookups succeeded to get here; the cast throws ClassCastException if the root is
      // not a ConstraintLayout.
      return new ItemBookPdfPageBinding((ConstraintLayout) rootView, divider, llContent,
          tvChapterTitle, tvPage);
    }
    // id still holds the lookup that broke out, so its resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
