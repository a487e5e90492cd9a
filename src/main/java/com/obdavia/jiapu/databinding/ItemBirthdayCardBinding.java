/*
 * Gives typed access to the views of the birthday card item layout. inflate builds the view tree
 * from that layout and passes its root to bind. bind looks up five text views by id and wraps
 * them, together with the CardView root, in one immutable object. Callers then reach each view
 * through a public field and use getRoot() for the card itself, with no further id lookups.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

/**
 * Each final field is filled once in bind and never reassigned; the binding holds no other state
 * than these view references.
 */
public final class ItemBirthdayCardBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvDays;

  @NonNull
  public final TextView tvDaysSub;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvRelation;

  private ItemBirthdayCardBinding(@NonNull CardView rootView, @NonNull TextView tvDate,
      @NonNull TextView tvDays, @NonNull TextView tvDaysSub, @NonNull TextView tvName,
      @NonNull TextView tvRelation) {
    this.rootView = rootView;
    this.tvDate = tvDate;
    this.tvDays = tvDays;
    this.tvDaysSub = tvDaysSub;
    this.tvName = tvName;
    this.tvRelation = tvRelation;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBirthdayCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Calls the three-argument form with no parent, so the inflated root is neither attached nor
    // given layout params by a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBirthdayCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, because LayoutInflater would otherwise return the parent
    // rather than the inflated root that bind needs; the parent still supplies layout params, and
    // attaching is done by addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_birthday_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBirthdayCardBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in `id`.
    int id;
    // Ids are checked in the order tv_date, tv_days, tv_days_sub, tv_name, tv_relation, so a
    // layout lacking both tv_days and tv_name reports tv_days.
    missingId: {
      id = R.id.tv_date;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tv_days;
      TextView tvDays = ViewBindings.findChildViewById(rootView, id);
      if (tvDays == null) {
        break missingId;
      }

      id = R.id.tv_days_sub;
      TextView tvDaysSub = ViewBindings.findChildViewById(rootView, id);
      if (tvDaysSub == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_relation;
      TextView tvRelation = ViewBindings.findChildViewById(rootView, id);
      if (tvRelation == null) {
        break missingId;
      }

      // Reached only when all five lookups found a view; the cast throws ClassCastException if the
      // root is not a CardView.
      return new ItemBirthdayCardBinding((CardView) rootView, tvDate, tvDays, tvDaysSub, tvName,
          tvRelation);
    }
    // getResourceName turns the int id into its full resource name, so the message names the
    // missing view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
