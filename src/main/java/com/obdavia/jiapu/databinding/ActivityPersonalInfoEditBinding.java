/*
 * Gives typed access to the views of the personal-info edit layout. inflate expands
 * R.layout.activity_personal_info_edit, attaches it to a parent only on request, and passes the
 * root to bind. bind looks up each required child by id and hands them to the private constructor.
 * It either returns a binding whose every field is non-null or throws naming the first id it could
 * not find, so callers never need to null-check the fields.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

/**
 * Holds view references only and adds no listeners or logic, so behaviour for these views lives in
 * whatever code uses the binding.
 */
public final class ActivityPersonalInfoEditBinding implements ViewBinding {
  /**
   * Private and reached through getRoot; its ConstraintLayout type matches the cast bind applies
   * to the root.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final EditText etAge;

  @NonNull
  public final EditText etName;

  @NonNull
  public final EditText etNickname;

  @NonNull
  public final EditText etRegion;

  @NonNull
  public final EditText etSurname;

  @NonNull
  public final FrameLayout flAvatar;

  @NonNull
  public final GridLayout glPhotos;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llChangePassword;

  @NonNull
  public final RadioButton rbFemale;

  @NonNull
  public final RadioButton rbMale;

  @NonNull
  public final RadioGroup rgGender;

  @NonNull
  public final ConstraintLayout topBar;

  /**
   * Private, so every instance comes from bind after all lookups succeeded; it stores its
   * arguments as given without checking them.
   */
  private ActivityPersonalInfoEditBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnSave,
      @NonNull EditText etAge, @NonNull EditText etName, @NonNull EditText etNickname,
      @NonNull EditText etRegion, @NonNull EditText etSurname, @NonNull FrameLayout flAvatar,
      @NonNull GridLayout glPhotos, @NonNull ImageView ivAvatar, @NonNull ImageView ivBack,
      @NonNull LinearLayout llChangePassword, @NonNull RadioButton rbFemale,
      @NonNull RadioButton rbMale, @NonNull RadioGroup rgGender, @NonNull ConstraintLayout topBar) {
    this.rootView = rootView;
    this.btnSave = btnSave;
    this.etAge = etAge;
    this.etName = etName;
    this.etNickname = etNickname;
    this.etRegion = etRegion;
    this.etSurname = etSurname;
    this.flAvatar = flAvatar;
    this.glPhotos = glPhotos;
    this.ivAvatar = ivAvatar;
    this.ivBack = ivBack;
    this.llChangePassword = llChangePassword;
    this.rbFemale = rbFemale;
    this.rbMale = rbMale;
    this.rgGender = rgGender;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so layout attributes on the XML root are not resolved against any
   * container and nothing is attached.
   */
  @NonNull
  public static ActivityPersonalInfoEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent goes to the inflater only so it can build matching layout params; attaching is
   * always done here by addView instead.
   */
  @NonNull
  public static ActivityPersonalInfoEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_personal_info_edit, parent, false);
    // A true attachToParent with a null parent throws NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPersonalInfoEditBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view so its id can be reported.
    int id;
    missingId: {
      // id is overwritten before every lookup, and the lookups run in this fixed order, so with
      // several views missing only the earliest is reported; if et_age and et_name are both
      // absent, the message names et_age.
      id = R.id.btn_save;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.et_age;
      // Typed by assignment, so a view with this id that is not an EditText causes a
      // ClassCastException instead of a break.
      EditText etAge = ViewBindings.findChildViewById(rootView, id);
      if (etAge == null) {
        break missingId;
      }

      id = R.id.et_name;
      EditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.et_nickname;
      EditText etNickname = ViewBindings.findChildViewById(rootView, id);
      if (etNickname == null) {
        break missingId;
      }

      id = R.id.et_region;
      EditText etRegion = ViewBindings.findChildViewById(rootView, id);
      if (etRegion == null) {
        break missingId;
      }

      id = R.id.et_surname;
      EditText etSurname = ViewBindings.findChildViewById(rootView, id);
      if (etSurname == null) {
        break missingId;
      }

      id = R.id.fl_avatar;
      FrameLayout flAvatar = ViewBindings.findChildViewById(rootView, id);
      if (flAvatar == null) {
        break missingId;
      }

      id = R.id.gl_photos;
      GridLayout glPhotos = ViewBindings.findChildViewById(rootView, id);
      if (glPhotos == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_change_password;
      LinearLayout llChangePassword = ViewBindings.findChildViewById(rootView, id);
      if (llChangePassword == null) {
        break missingId;
      }

      id = R.id.rb_female;
      RadioButton rbFemale = ViewBindings.findChildViewById(rootView, id);
      if (rbFemale == null) {
        break missingId;
      }

      id = R.id.rb_male;
      RadioButton rbMale = ViewBindings.findChildViewById(rootView, id);
      if (rbMale == null) {
        break missingId;
      }

      id = R.id.rg_gender;
      RadioGroup rgGender = ViewBindings.findChildViewById(rootView, id);
      if (rgGender == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // Runs only after every lookup succeeded; the cast throws ClassCastException if rootView is
      // not a ConstraintLayout, a check made only after the ids were found.
      return new ActivityPersonalInfoEditBinding((ConstraintLayout) rootView, btnSave, etAge,
          etName, etNickname, etRegion, etSurname, flAvatar, glPhotos, ivAvatar, ivBack,
          llChangePassword, rbFemale, rbMale, rgGender, topBar);
    }
    // getResourceName returns the full package:type/entry name, so the message ends in a form like
    // package:id/btn_save.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the @NonNull contract on bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
