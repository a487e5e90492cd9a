/*
 * Holds the dialog_post_type layout's LinearLayout root and its three LinearLayout children in
 * final fields. Both inflate overloads funnel into bind. bind finds each child by id and throws on
 * the first one that is absent, so a built instance always has all three fields set.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class DialogPostTypeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout btnImageText;

  @NonNull
  public final LinearLayout btnSurname;

  @NonNull
  public final LinearLayout btnVideo;

  /**
   * Called only from bind, after each argument has been checked for null.
   */
  private DialogPostTypeBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout btnImageText, @NonNull LinearLayout btnSurname,
      @NonNull LinearLayout btnVideo) {
    this.rootView = rootView;
    this.btnImageText = btnImageText;
    this.btnSurname = btnSurname;
    this.btnVideo = btnVideo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root as a LinearLayout, the type bind cast it to.
    return rootView;
  }

  @NonNull
  public static DialogPostTypeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, so the caller is responsible for placing the returned
    // root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPostTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; a given parent only supplies layout parameters, and the
    // addView below attaches root once when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_post_type, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPostTypeBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    // Lookup order is btn_image_text, btn_surname, btn_video; if btn_image_text is missing, the
    // other two are never searched.
    missingId: {
      id = R.id.btn_image_text;
      LinearLayout btnImageText = ViewBindings.findChildViewById(rootView, id);
      if (btnImageText == null) {
        break missingId;
      }

      id = R.id.btn_surname;
      LinearLayout btnSurname = ViewBindings.findChildViewById(rootView, id);
      if (btnSurname == null) {
        break missingId;
      }

      id = R.id.btn_video;
      LinearLayout btnVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnVideo == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout.
      return new DialogPostTypeBinding((LinearLayout) rootView, btnImageText, btnSurname, btnVideo);
    }
    // id is the last one assigned, which is always the one whose lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
