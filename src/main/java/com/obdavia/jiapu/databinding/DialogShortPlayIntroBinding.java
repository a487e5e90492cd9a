/*
 * Binds the dialog_short_play_intro layout: a LinearLayout root with two TextView children kept in
 * final fields. inflate builds the tree and passes it to bind, which builds the holder only when
 * both ids are found.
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

public final class DialogShortPlayIntroBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvIntroFull;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private; bind passes only views it has already checked for null.
   */
  private DialogShortPlayIntroBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvIntroFull, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.tvIntroFull = tvIntroFull;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogShortPlayIntroBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument overload with a null parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogShortPlayIntroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; addView below attaches root once, which needs a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_short_play_intro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogShortPlayIntroBinding bind(@NonNull View rootView) {
    // id is updated before each lookup, so when the labelled block is left early it names the view
    // that was not found.
    int id;
    missingId: {
      // tv_intro_full is checked before tv_title, so if both are missing the error names
      // tv_intro_full.
      id = R.id.tv_intro_full;
      TextView tvIntroFull = ViewBindings.findChildViewById(rootView, id);
      if (tvIntroFull == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when both lookups succeed; the root must be a LinearLayout for the cast.
      return new DialogShortPlayIntroBinding((LinearLayout) rootView, tvIntroFull, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning a partly filled holder.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
