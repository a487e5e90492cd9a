/*
 * Binds R.layout.dialog_add_figure, whose root is a LinearLayout, and exposes two EditTexts, a
 * FrameLayout, an ImageView and a TextView from it as final fields. The inflate overloads inflate
 * the layout and delegate to bind; bind looks up all five children by ID in a fixed order and
 * throws NullPointerException with the resource name of the first one missing. A returned instance
 * therefore always holds five non-null views.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class DialogAddFigureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etIntro;

  @NonNull
  public final EditText etName;

  /**
   * flAvatar and ivAvatar are each looked up from rootView on their own; bind does not check that
   * one sits inside the other.
   */
  @NonNull
  public final FrameLayout flAvatar;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final TextView tvAddAvatar;

  private DialogAddFigureBinding(@NonNull LinearLayout rootView, @NonNull EditText etIntro,
      @NonNull EditText etName, @NonNull FrameLayout flAvatar, @NonNull ImageView ivAvatar,
      @NonNull TextView tvAddAvatar) {
    this.rootView = rootView;
    this.etIntro = etIntro;
    this.etName = etName;
    this.flAvatar = flAvatar;
    this.ivAvatar = ivAvatar;
    this.tvAddAvatar = tvAddAvatar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAddFigureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAddFigureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so bind receives the layout's root; parent must be non-null if
    // attachToParent is true, since addView is called on it.
    View root = inflater.inflate(R.layout.dialog_add_figure, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAddFigureBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks here with id still naming the missing view, e.g. a missing et_name
    // leaves id at R.id.et_name and skips the remaining three lookups.
    missingId: {
      id = R.id.et_intro;
      EditText etIntro = ViewBindings.findChildViewById(rootView, id);
      if (etIntro == null) {
        break missingId;
      }

      id = R.id.et_name;
      EditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.fl_avatar;
      FrameLayout flAvatar = ViewBindings.findChildViewById(rootView, id);
      if (flAvatar == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.tv_add_avatar;
      TextView tvAddAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvAddAvatar == null) {
        break missingId;
      }

      // Casts the root to LinearLayout, so a layout with a different root element fails here with
      // ClassCastException.
      return new DialogAddFigureBinding((LinearLayout) rootView, etIntro, etName, flAvatar,
          ivAvatar, tvAddAvatar);
    }
    // Converts the ID to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
