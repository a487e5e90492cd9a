/*
 * Binds the activity_birthday_edit layout, whose root is a LinearLayout, to an object with a
 * final, non-null reference to each of its 14 child views. inflate inflates the layout and hands
 * the root to bind, which looks the views up in a fixed order and only then calls the private
 * constructor. The first absent ID ends the lookups with a NullPointerException that names it.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

/**
 * A view binding class for the "activity_birthday_edit.xml" layout file.
 */
public final class ActivityBirthdayEditBinding implements ViewBinding {
  /**
   * The inflated or supplied root, narrowed to LinearLayout in bind and returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnDelete;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final EditText etName;

  @NonNull
  public final EditText etNote;

  @NonNull
  public final EditText etRemindDays;

  @NonNull
  public final TextView ivBack;

  @NonNull
  public final LinearLayout llDate;

  @NonNull
  public final LinearLayout llRelation;

  @NonNull
  public final RadioButton rbLunar;

  @NonNull
  public final RadioButton rbSolar;

  @NonNull
  public final RadioGroup rgLunar;

  /**
   * Typed EditText, so bind requires the view with R.id.tv_date to be an EditText or a subclass,
   * or the assignment there throws ClassCastException.
   */
  @NonNull
  public final EditText tvDate;

  @NonNull
  public final TextView tvRelation;

  @NonNull
  public final TextView tvTopTitle;

  /**
   * Copies the 15 references in without checks; bind has already ruled out nulls.
   */
  private ActivityBirthdayEditBinding(@NonNull LinearLayout rootView, @NonNull TextView btnDelete,
      @NonNull TextView btnSave, @NonNull EditText etName, @NonNull EditText etNote,
      @NonNull EditText etRemindDays, @NonNull TextView ivBack, @NonNull LinearLayout llDate,
      @NonNull LinearLayout llRelation, @NonNull RadioButton rbLunar, @NonNull RadioButton rbSolar,
      @NonNull RadioGroup rgLunar, @NonNull EditText tvDate, @NonNull TextView tvRelation,
      @NonNull TextView tvTopTitle) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.btnSave = btnSave;
    this.etName = etName;
    this.etNote = etNote;
    this.etRemindDays = etRemindDays;
    this.ivBack = ivBack;
    this.llDate = llDate;
    this.llRelation = llRelation;
    this.rbLunar = rbLunar;
    this.rbSolar = rbSolar;
    this.rgLunar = rgLunar;
    this.tvDate = tvDate;
    this.tvRelation = tvRelation;
    this.tvTopTitle = tvTopTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Works like the three-argument form with no parent and no attach, so the root's layout_
   * attributes get no LayoutParams and the caller must place getRoot.
   */
  @NonNull
  public static ActivityBirthdayEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBirthdayEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root; when attaching, parent
    // must be non-null or the addView below throws.
    View root = inflater.inflate(R.layout.activity_birthday_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException when one of the 14 IDs is not found under rootView, and
   * ClassCastException when a view or the root has another type.
   */
  @NonNull
  public static ActivityBirthdayEditBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with id holding its resource ID.
    int id;
    // Checks run from btn_delete to tv_top_title; when several views are absent, the message names
    // the earliest, for example et_name when both et_name and tv_date are missing.
    missingId: {
      id = R.id.btn_delete;
      TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_save;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.et_name;
      EditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.et_note;
      EditText etNote = ViewBindings.findChildViewById(rootView, id);
      if (etNote == null) {
        break missingId;
      }

      id = R.id.et_remind_days;
      EditText etRemindDays = ViewBindings.findChildViewById(rootView, id);
      if (etRemindDays == null) {
        break missingId;
      }

      id = R.id.iv_back;
      TextView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_date;
      LinearLayout llDate = ViewBindings.findChildViewById(rootView, id);
      if (llDate == null) {
        break missingId;
      }

      id = R.id.ll_relation;
      LinearLayout llRelation = ViewBindings.findChildViewById(rootView, id);
      if (llRelation == null) {
        break missingId;
      }

      id = R.id.rb_lunar;
      RadioButton rbLunar = ViewBindings.findChildViewById(rootView, id);
      if (rbLunar == null) {
        break missingId;
      }

      id = R.id.rb_solar;
      RadioButton rbSolar = ViewBindings.findChildViewById(rootView, id);
      if (rbSolar == null) {
        break missingId;
      }

      // rg_lunar is looked up after rb_lunar and rb_solar, but the checks test only presence and
      // type, not that the radio buttons sit inside this RadioGroup.
      id = R.id.rg_lunar;
      RadioGroup rgLunar = ViewBindings.findChildViewById(rootView, id);
      if (rgLunar == null) {
        break missingId;
      }

      id = R.id.tv_date;
      EditText tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tv_relation;
      TextView tvRelation = ViewBindings.findChildViewById(rootView, id);
      if (tvRelation == null) {
        break missingId;
      }

      id = R.id.tv_top_title;
      TextView tvTopTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTopTitle == null) {
        break missingId;
      }

      // Reached only after all 14 lookups succeeded; the cast requires the root to be a
      // LinearLayout.
      return new ActivityBirthdayEditBinding((LinearLayout) rootView, btnDelete, btnSave, etName,
          etNote, etRemindDays, ivBack, llDate, llRelation, rbLunar, rbSolar, rgLunar, tvDate,
          tvRelation, tvTopTitle);
    }
    // id still holds the ID whose lookup returned null, and getResourceName turns it into a
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
