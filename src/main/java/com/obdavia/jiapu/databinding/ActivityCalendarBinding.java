/*
 * Inflates or adopts the activity_calendar layout and holds typed references to its
 * ConstraintLayout root and its thirteen required child views. Callers either call inflate, which
 * builds the hierarchy and hands its root to bind, or call bind directly on a view that already
 * holds this layout. bind resolves every child before the constructor runs, so an instance exists
 * only when all of them were found, and its fields never change afterward. A missing child ends
 * binding with a NullPointerException that names the first ID whose lookup failed.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityCalendarBinding implements ViewBinding {
  /**
   * Kept private; callers reach it through getRoot, which returns it already typed as
   * ConstraintLayout so no cast is needed.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The public view fields are final and set once in the constructor, so they stay tied to the
   * hierarchy that was passed to bind.
   */
  @NonNull
  public final TextView btnToday;

  @NonNull
  public final GridLayout glDays;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivNextMonth;

  @NonNull
  public final ImageView ivPrevMonth;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvGanZhi;

  @NonNull
  public final TextView tvJi;

  @NonNull
  public final TextView tvJieQi;

  @NonNull
  public final TextView tvLunarDate;

  @NonNull
  public final TextView tvSolarDate;

  @NonNull
  public final TextView tvYearMonth;

  @NonNull
  public final TextView tvYi;

  /**
   * Private so that bind is the only way to build an instance, and bind calls it only after every
   * argument has been checked for null.
   */
  private ActivityCalendarBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnToday,
      @NonNull GridLayout glDays, @NonNull ImageView ivBack, @NonNull ImageView ivNextMonth,
      @NonNull ImageView ivPrevMonth, @NonNull ConstraintLayout topBar, @NonNull TextView tvGanZhi,
      @NonNull TextView tvJi, @NonNull TextView tvJieQi, @NonNull TextView tvLunarDate,
      @NonNull TextView tvSolarDate, @NonNull TextView tvYearMonth, @NonNull TextView tvYi) {
    this.rootView = rootView;
    this.btnToday = btnToday;
    this.glDays = glDays;
    this.ivBack = ivBack;
    this.ivNextMonth = ivNextMonth;
    this.ivPrevMonth = ivPrevMonth;
    this.topBar = topBar;
    this.tvGanZhi = tvGanZhi;
    this.tvJi = tvJi;
    this.tvJieQi = tvJieQi;
    this.tvLunarDate = tvLunarDate;
    this.tvSolarDate = tvSolarDate;
    this.tvYearMonth = tvYearMonth;
    this.tvYi = tvYi;
  }

  /**
   * Returns the top of the bound hierarchy, the view a caller hands to setContentView or attaches
   * elsewhere.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root's layout_ attributes get no LayoutParams from a container
   * and the caller must attach the returned root itself.
   */
  @NonNull
  public static ActivityCalendarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCalendarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when attaching, because inflating with attach true
    // would return the parent instead of the layout root, and bind needs the root; a non-null
    // parent still supplies LayoutParams for it.
    View root = inflater.inflate(R.layout.activity_calendar, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the root of this layout; the cast at the return throws ClassCastException for
   * any root that is not a ConstraintLayout.
   */
  @NonNull
  public static ActivityCalendarBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing breaks out to report its ID.
    int id;
    missingId: {
      // Checks run in a fixed order, which decides the error: if both tv_ji and tv_yi were absent,
      // the message would name tv_ji because it is reached first.
      id = R.id.btn_today;
      TextView btnToday = ViewBindings.findChildViewById(rootView, id);
      if (btnToday == null) {
        break missingId;
      }

      id = R.id.gl_days;
      GridLayout glDays = ViewBindings.findChildViewById(rootView, id);
      if (glDays == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_next_month;
      ImageView ivNextMonth = ViewBindings.findChildViewById(rootView, id);
      if (ivNextMonth == null) {
        break missingId;
      }

      id = R.id.iv_prev_month;
      ImageView ivPrevMonth = ViewBindings.findChildViewById(rootView, id);
      if (ivPrevMonth == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_gan_zhi;
      TextView tvGanZhi = ViewBindings.findChildViewById(rootView, id);
      if (tvGanZhi == null) {
        break missingId;
      }

      id = R.id.tv_ji;
      TextView tvJi = ViewBindings.findChildViewById(rootView, id);
      if (tvJi == null) {
        break missingId;
      }

      id = R.id.tv_jie_qi;
      TextView tvJieQi = ViewBindings.findChildViewById(rootView, id);
      if (tvJieQi == null) {
        break missingId;
      }

      id = R.id.tv_lunar_date;
      TextView tvLunarDate = ViewBindings.findChildViewById(rootView, id);
      if (tvLunarDate == null) {
        break missingId;
      }

      id = R.id.tv_solar_date;
      TextView tvSolarDate = ViewBindings.findChildViewById(rootView, id);
      if (tvSolarDate == null) {
        break missingId;
      }

      id = R.id.tv_year_month;
      TextView tvYearMonth = ViewBindings.findChildViewById(rootView, id);
      if (tvYearMonth == null) {
        break missingId;
      }

      id = R.id.tv_yi;
      TextView tvYi = ViewBindings.findChildViewById(rootView, id);
      if (tvYi == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups returned a view, so the constructor never receives
      // a null argument.
      return new ActivityCalendarBinding((ConstraintLayout) rootView, btnToday, glDays, ivBack,
          ivNextMonth, ivPrevMonth, topBar, tvGanZhi, tvJi, tvJieQi, tvLunarDate, tvSolarDate,
          tvYearMonth, tvYi);
    }
    // id still holds the ID whose lookup failed; getResourceName turns that int into its
    // package:id/name form, for example one ending in id/tv_yi when tv_yi was absent.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as an exception instead of returning a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
