/*
 * Gives typed access to the login form: phone, password and code inputs, tab and link TextViews,
 * an agreement CheckBox and a back ImageView under a ScrollView root. The inflate methods feed
 * bind, bind finds all fourteen children before calling the private constructor, and the
 * constructor only copies references, so a returned binding never has an unset field. Callers then
 * read the public final fields directly; the class keeps no other state.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import com.obdavia.jiapu.R;

/**
 * Binding for R.layout.activity_login. The root is a ScrollView whose single child holds the
 * form, so the screen can scroll the focused field above the keyboard.
 */
public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Typed TextView, so any TextView or subclass under btn_login satisfies bind; a view of another
   * class there fails the cast at lookup.
   */
  @NonNull
  public final TextView btnLogin;

  @NonNull
  public final CheckBox cbAgree;

  /**
   * The input fields are declared with the Material TextInputEditText class, so replacing one in
   * the layout with a plain EditText makes the assignment in bind throw ClassCastException instead
   * of the missing-view error.
   */
  @NonNull
  public final TextInputEditText etLoginCode;

  @NonNull
  public final TextInputEditText etLoginPassword;

  @NonNull
  public final TextInputEditText etLoginPhone;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llCodeContainer;

  /**
   * The TextInputLayout is looked up on its own ID, independently of the edit texts, so removing
   * it from the layout breaks bind even if no caller reads this field.
   */
  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextView tvAgreement;

  @NonNull
  public final TextView tvForgotPassword;

  @NonNull
  public final TextView tvLoginGetCode;

  @NonNull
  public final TextView tvTabCode;

  @NonNull
  public final TextView tvTabPassword;

  @NonNull
  public final TextView tvToRegister;

  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull TextView btnLogin,
      @NonNull CheckBox cbAgree, @NonNull TextInputEditText etLoginCode,
      @NonNull TextInputEditText etLoginPassword, @NonNull TextInputEditText etLoginPhone,
      @NonNull ImageView ivBack, @NonNull LinearLayout llCodeContainer,
      @NonNull TextInputLayout tilPassword, @NonNull TextView tvAgreement,
      @NonNull TextView tvForgotPassword, @NonNull TextView tvLoginGetCode,
      @NonNull TextView tvTabCode, @NonNull TextView tvTabPassword,
      @NonNull TextView tvToRegister) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.cbAgree = cbAgree;
    this.etLoginCode = etLoginCode;
    this.etLoginPassword = etLoginPassword;
    this.etLoginPhone = etLoginPhone;
    this.ivBack = ivBack;
    this.llCodeContainer = llCodeContainer;
    this.tilPassword = tilPassword;
    this.tvAgreement = tvAgreement;
    this.tvForgotPassword = tvForgotPassword;
    this.tvLoginGetCode = tvLoginGetCode;
    this.tvTabCode = tvTabCode;
    this.tvTabPassword = tvTabPassword;
    this.tvToRegister = tvToRegister;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root without a parent, for callers that will hand getRoot to a container
    // themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the view returned by the inflater is always the ScrollView root
    // itself; attaching by hand when requested keeps bind working on that root, and requires
    // parent to be non-null.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup records its ID before searching, so after a break id names the first missing
    // child; the checks run in alphabetical order of ID name, which decides which ID is reported
    // when several are absent.
    missingId: {
      id = R.id.btn_login;
      TextView btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.cb_agree;
      CheckBox cbAgree = ViewBindings.findChildViewById(rootView, id);
      if (cbAgree == null) {
        break missingId;
      }

      id = R.id.et_login_code;
      TextInputEditText etLoginCode = ViewBindings.findChildViewById(rootView, id);
      if (etLoginCode == null) {
        break missingId;
      }

      id = R.id.et_login_password;
      TextInputEditText etLoginPassword = ViewBindings.findChildViewById(rootView, id);
      if (etLoginPassword == null) {
        break missingId;
      }

      id = R.id.et_login_phone;
      TextInputEditText etLoginPhone = ViewBindings.findChildViewById(rootView, id);
      if (etLoginPhone == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_code_container;
      LinearLayout llCodeContainer = ViewBindings.findChildViewById(rootView, id);
      if (llCodeContainer == null) {
        break missingId;
      }

      id = R.id.til_password;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.tv_agreement;
      TextView tvAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreement == null) {
        break missingId;
      }

      id = R.id.tv_forgot_password;
      TextView tvForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (tvForgotPassword == null) {
        break missingId;
      }

      id = R.id.tv_login_get_code;
      TextView tvLoginGetCode = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginGetCode == null) {
        break missingId;
      }

      id = R.id.tv_tab_code;
      TextView tvTabCode = ViewBindings.findChildViewById(rootView, id);
      if (tvTabCode == null) {
        break missingId;
      }

      id = R.id.tv_tab_password;
      TextView tvTabPassword = ViewBindings.findChildViewById(rootView, id);
      if (tvTabPassword == null) {
        break missingId;
      }

      id = R.id.tv_to_register;
      TextView tvToRegister = ViewBindings.findChildViewById(rootView, id);
      if (tvToRegister == null) {
        break missingId;
      }

      // Arguments are positional and several share the TextView or TextInputEditText type, so
      // reordering them still compiles but wires views to the wrong fields; the ScrollView cast
      // also fails if the layout root changes type.
      return new ActivityLoginBinding((ScrollView) rootView, btnLogin, cbAgree, etLoginCode,
          etLoginPassword, etLoginPhone, ivBack, llCodeContainer, tilPassword, tvAgreement,
          tvForgotPassword, tvLoginGetCode, tvTabCode, tvTabPassword, tvToRegister);
    }
    // Reached only through a break; getResourceName turns the stored ID into a package:id/name
    // string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
