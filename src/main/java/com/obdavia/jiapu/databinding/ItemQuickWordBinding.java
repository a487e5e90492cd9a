/*
 * Exposes the item_quick_word layout: a root LinearLayout with a word text and a send control that
 * is itself a LinearLayout. bind resolves both children by ID after the inflate overloads build
 * the tree, and throws a NullPointerException naming the first one it cannot find.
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

public final class ItemQuickWordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout btnSend;

  @NonNull
  public final TextView tvWord;

  private ItemQuickWordBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout btnSend,
      @NonNull TextView tvWord) {
    this.rootView = rootView;
    this.btnSend = btnSend;
    this.tvWord = tvWord;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQuickWordBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQuickWordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_quick_word, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQuickWordBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btn_send;
      // The generic lookup is cast to LinearLayout on assignment, so a btn_send of another view
      // type throws ClassCastException here instead of taking the missing-ID path.
      LinearLayout btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.tv_word;
      TextView tvWord = ViewBindings.findChildViewById(rootView, id);
      if (tvWord == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded; the root cast requires the layout's top element
      // to be a LinearLayout.
      return new ItemQuickWordBinding((LinearLayout) rootView, btnSend, tvWord);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
