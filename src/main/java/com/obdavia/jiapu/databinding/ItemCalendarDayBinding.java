/*
 * Gives typed access to the calendar day cell layout: a LinearLayout root with two text views,
 * tvDay and tvLunar. inflate creates the cell, attaches it only when asked, and hands the root to
 * bind. bind finds both text views by id and returns them in one immutable binding, or throws
 * naming the first one absent.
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

public final class ItemCalendarDayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvDay;

  @NonNull
  public final TextView tvLunar;

  private ItemCalendarDayBinding(@NonNull LinearLayout rootView, @NonNull TextView tvDay,
      @NonNull TextView tvLunar) {
    this.rootView = rootView;
    this.tvDay = tvDay;
    this.tvLunar = tvLunar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCalendarDayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCalendarDayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that inflate returns the cell root itself; attaching is done
    // by addView, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_calendar_day, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCalendarDayBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in `id`.
    int id;
    missingId: {
      // tv_day is checked before tv_lunar, so a cell missing both reports tv_day.
      id = R.id.tv_day;
      TextView tvDay = ViewBindings.findChildViewById(rootView, id);
      if (tvDay == null) {
        break missingId;
      }

      id = R.id.tv_lunar;
      TextView tvLunar = ViewBindings.findChildViewById(rootView, id);
      if (tvLunar == null) {
        break missingId;
      }

      // Runs only after both lookups succeed; a root of any type other than LinearLayout throws
      // ClassCastException here.
      return new ItemCalendarDayBinding((LinearLayout) rootView, tvDay, tvLunar);
    }
    // For a missing tv_lunar this yields a resource name ending in id/tv_lunar, which is appended
    // to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
