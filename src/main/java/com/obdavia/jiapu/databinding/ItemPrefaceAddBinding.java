/*
 * Binds the item_preface_add layout, a CardView root with an add image and a sequence text view.
 * Inflation leads to bind, which finds both children by ID and builds the binding only when both
 * exist; otherwise it throws, naming the first missing ID.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ItemPrefaceAddBinding implements ViewBinding {
  /**
   * Root card, private and returned by getRoot; bind's cast is what makes it a CardView.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView ivAdd;

  @NonNull
  public final TextView tvSeq;

  /**
   * Private; bind is the only caller, and it supplies views it has already null-checked.
   */
  private ItemPrefaceAddBinding(@NonNull CardView rootView, @NonNull ImageView ivAdd,
      @NonNull TextView tvSeq) {
    this.rootView = rootView;
    this.ivAdd = ivAdd;
    this.tvSeq = tvSeq;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPrefaceAddBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPrefaceAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is deferred to the check below, so this returns the layout root; parent only
    // supplies layout params.
    View root = inflater.inflate(R.layout.item_preface_add, parent, false);
    // parent must be non-null when this is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPrefaceAddBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If iv_add is missing, tv_seq is never looked up and id still holds R.id.iv_add at the throw
    // below.
    missingId: {
      id = R.id.iv_add;
      ImageView ivAdd = ViewBindings.findChildViewById(rootView, id);
      if (ivAdd == null) {
        break missingId;
      }

      id = R.id.tv_seq;
      TextView tvSeq = ViewBindings.findChildViewById(rootView, id);
      if (tvSeq == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a CardView.
      return new ItemPrefaceAddBinding((CardView) rootView, ivAdd, tvSeq);
    }
    // Converts the last tried ID into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
