/*
 * Gives typed access to the smart editor layout's back control and four cards. inflate builds the
 * view tree from the layout resource and passes it to bind. bind finds each child by id in
 * declaration order and builds the binding only when all five exist; otherwise it throws with the
 * name of the first id it could not find.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivitySmartEditorBinding implements ViewBinding {
  /**
   * The LinearLayout at the top of the tree, returned by getRoot(); bind casts rootView to this
   * type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView cardBiography;

  @NonNull
  public final CardView cardPreface;

  @NonNull
  public final CardView cardRule;

  @NonNull
  public final CardView cardSurnameOrigin;

  /**
   * Typed as TextView, so it offers text methods rather than image ones.
   */
  @NonNull
  public final TextView ivBack;

  private ActivitySmartEditorBinding(@NonNull LinearLayout rootView,
      @NonNull CardView cardBiography, @NonNull CardView cardPreface, @NonNull CardView cardRule,
      @NonNull CardView cardSurnameOrigin, @NonNull TextView ivBack) {
    this.rootView = rootView;
    this.cardBiography = cardBiography;
    this.cardPreface = cardPreface;
    this.cardRule = cardRule;
    this.cardSurnameOrigin = cardSurnameOrigin;
    this.ivBack = ivBack;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySmartEditorBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySmartEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and adds the view by hand, so inflate returns the new root rather than the
    // parent; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_smart_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySmartEditorBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.card_biography;
      CardView cardBiography = ViewBindings.findChildViewById(rootView, id);
      if (cardBiography == null) {
        break missingId;
      }

      id = R.id.card_preface;
      CardView cardPreface = ViewBindings.findChildViewById(rootView, id);
      if (cardPreface == null) {
        break missingId;
      }

      id = R.id.card_rule;
      CardView cardRule = ViewBindings.findChildViewById(rootView, id);
      if (cardRule == null) {
        break missingId;
      }

      id = R.id.card_surname_origin;
      CardView cardSurnameOrigin = ViewBindings.findChildViewById(rootView, id);
      if (cardSurnameOrigin == null) {
        break missingId;
      }

      id = R.id.iv_back;
      TextView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      // All five lookups succeeded; a rootView that is not a LinearLayout fails here with
      // ClassCastException.
      return new ActivitySmartEditorBinding((LinearLayout) rootView, cardBiography, cardPreface,
          cardRule, cardSurnameOrigin, ivBack);
    }
    // For example, if card_rule is missing, id still holds R.id.card_rule after the break and the
    // message ends in id/card_rule.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
