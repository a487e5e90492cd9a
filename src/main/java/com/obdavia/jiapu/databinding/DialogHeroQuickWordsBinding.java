/*
 * Wraps the dialog_hero_quick_words layout: a LinearLayout root with a close ImageView, a
 * ScrollView and a words LinearLayout. inflate produces the tree and bind resolves the three
 * children, so later code reaches them through fields without further lookups.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class DialogHeroQuickWordsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnClose;

  @NonNull
  public final LinearLayout llWords;

  /**
   * svWords and llWords are each found by their own ID, and bind does not check that one is nested
   * in the other.
   */
  @NonNull
  public final ScrollView svWords;

  private DialogHeroQuickWordsBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnClose,
      @NonNull LinearLayout llWords, @NonNull ScrollView svWords) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.llWords = llWords;
    this.svWords = svWords;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogHeroQuickWordsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogHeroQuickWordsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView below means the same inflated root goes to bind
    // whether or not it is attached.
    View root = inflater.inflate(R.layout.dialog_hero_quick_words, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogHeroQuickWordsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A null from any lookup jumps past the return to the throw, with id holding the ID just
    // searched for. For example, id is R.id.ll_words if the close button was found but the word
    // list was not.
    missingId: {
      id = R.id.btn_close;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.ll_words;
      LinearLayout llWords = ViewBindings.findChildViewById(rootView, id);
      if (llWords == null) {
        break missingId;
      }

      id = R.id.sv_words;
      ScrollView svWords = ViewBindings.findChildViewById(rootView, id);
      if (svWords == null) {
        break missingId;
      }

      return new DialogHeroQuickWordsBinding((LinearLayout) rootView, btnClose, llWords, svWords);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
