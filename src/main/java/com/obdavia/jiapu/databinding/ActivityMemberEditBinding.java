/*
 * Binds the member-edit layout to typed references for its form fields, radio groups, avatar and
 * photo views, and bars. inflate builds the layout, optionally adds it to a parent, and passes the
 * root to bind. bind looks up every required child by id, in a fixed order, and hands them all to
 * the private constructor. The first id that cannot be found makes bind throw instead of returning
 * a partly filled binding. Every public field is final and is assigned once, in that constructor.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityMemberEditBinding implements ViewBinding {

  /**
   * Returned by getRoot; bind casts the inflated root to ConstraintLayout to fill it.
   */
  private final ConstraintLayout rootView;

  public final TextView btnSave;

  public final TextView btnWufu;

  public final EditText etBirth;

  public final EditText etDeath;

  public final EditText etGenerationName;

  public final EditText etGivenName;

  public final EditText etIntro;

  public final EditText etRegion;

  public final EditText etSurname;

  public final FrameLayout flAvatar;

  public final GridLayout glPhotos;

  public final ImageView ivAvatar;

  /**
   * Although its name starts with iv, this field is a TextView: bind looks it up and assigns it as
   * a TextView, and callers must treat it that way.
   */
  public final TextView ivAvatarClear;

  public final ImageView ivBack;

  public final LinearLayout llBottomButtons;

  public final LinearLayout llDeath;

  public final LinearLayout llSelf;

  public final NestedScrollView nsvForm;

  public final RadioButton rbAliveNo;

  public final RadioButton rbAliveYes;

  public final RadioButton rbSelfNo;

  public final RadioButton rbSelfYes;

  public final RadioGroup rgAlive;

  public final RadioGroup rgSelf;

  public final ConstraintLayout topBar;

  public final TextView tvEditIntro;

  public final TextView tvTitle;

  /**
   * The 28 parameters, rootView plus 27 children, are stored in the order given. Many share a
   * type, for example seven EditText and four RadioButton, so swapping two arguments in bind would
   * still compile but wire the wrong views to the fields.
   */
  private ActivityMemberEditBinding(ConstraintLayout rootView, TextView btnSave, TextView btnWufu,
      EditText etBirth, EditText etDeath, EditText etGenerationName, EditText etGivenName,
      EditText etIntro, EditText etRegion, EditText etSurname, FrameLayout flAvatar,
      GridLayout glPhotos, ImageView ivAvatar, TextView ivAvatarClear, ImageView ivBack,
      LinearLayout llBottomButtons, LinearLayout llDeath, LinearLayout llSelf,
      NestedScrollView nsvForm, RadioButton rbAliveNo, RadioButton rbAliveYes,
      RadioButton rbSelfNo, RadioButton rbSelfYes, RadioGroup rgAlive, RadioGroup rgSelf,
      ConstraintLayout topBar, TextView tvEditIntro, TextView tvTitle) {
    this.rootView = rootView;
    this.btnSave = btnSave;
    this.btnWufu = btnWufu;
    this.etBirth = etBirth;
    this.etDeath = etDeath;
    this.etGenerationName = etGenerationName;
    this.etGivenName = etGivenName;
    this.etIntro = etIntro;
    this.etRegion = etRegion;
    this.etSurname = etSurname;
    this.flAvatar = flAvatar;
    this.glPhotos = glPhotos;
    this.ivAvatar = ivAvatar;
    this.ivAvatarClear = ivAvatarClear;
    this.ivBack = ivBack;
    this.llBottomButtons = llBottomButtons;
    this.llDeath = llDeath;
    this.llSelf = llSelf;
    this.nsvForm = nsvForm;
    this.rbAliveNo = rbAliveNo;
    this.rbAliveYes = rbAliveYes;
    this.rbSelfNo = rbSelfNo;
    this.rbSelfYes = rbSelfYes;
    this.rgAlive = rgAlive;
    this.rgSelf = rgSelf;
    this.topBar = topBar;
    this.tvEditIntro = tvEditIntro;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Narrows ViewBinding's View return type to ConstraintLayout, so callers get the concrete root
    // type without a cast.
    return rootView;
  }

  @NonNull
  public static ActivityMemberEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Use this overload when the caller adds the view itself. Passing a null parent means the
    // root's layout_ attributes produce no LayoutParams here.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMemberEditBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent
  ) {
    // The parent supplies LayoutParams while false keeps the return value the inflated root.
    // Attachment, when requested, is done by addView just below, and fails on a null parent.
    View root = inflater.inflate(R.layout.activity_member_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind throws if the inflated layout lacks any required id, so a returned binding is always
    // complete.
    return bind(root);
  }

  @NonNull
  public static ActivityMemberEditBinding bind(@NonNull View rootView) {
    // After a break, this still names the lookup that failed, so the message points at that view.
    int id;
    // Lookups run top to bottom in a fixed order, and only the first missing id is reported. If
    // both et_death and rg_self are absent, the lookup for et_death breaks first, so rg_self is
    // never checked and the error names et_death.
    missingId: {
    id = R.id.btn_save;
    // findChildViewById is generic, and the result is cast to the declared type on assignment. A
    // view with this id but a different class would throw ClassCastException rather than yield
    // null.
    TextView btnSave = ViewBindings.findChildViewById(rootView, id);
    if (btnSave == null) break missingId;

    id = R.id.btn_wufu;
    TextView btnWufu = ViewBindings.findChildViewById(rootView, id);
    if (btnWufu == null) break missingId;

    id = R.id.et_birth;
    EditText etBirth = ViewBindings.findChildViewById(rootView, id);
    if (etBirth == null) break missingId;

    id = R.id.et_death;
    EditText etDeath = ViewBindings.findChildViewById(rootView, id);
    if (etDeath == null) break missingId;

    id = R.id.et_generation_name;
    EditText etGenerationName = ViewBindings.findChildViewById(rootView, id);
    if (etGenerationName == null) break missingId;

    id = R.id.et_given_name;
    EditText etGivenName = ViewBindings.findChildViewById(rootView, id);
    if (etGivenName == null) break missingId;

    id = R.id.et_intro;
    EditText etIntro = ViewBindings.findChildViewById(rootView, id);
    if (etIntro == null) break missingId;

    id = R.id.et_region;
    EditText etRegion = ViewBindings.findChildViewById(rootView, id);
    if (etRegion == null) break missingId;

    id = R.id.et_surname;
    EditText etSurname = ViewBindings.findChildViewById(rootView, id);
    if (etSurname == null) break missingId;

    id = R.id.fl_avatar;
    FrameLayout flAvatar = ViewBindings.findChildViewById(rootView, id);
    if (flAvatar == null) break missingId;

    id = R.id.gl_photos;
    GridLayout glPhotos = ViewBindings.findChildViewById(rootView, id);
    if (glPhotos == null) break missingId;

    id = R.id.iv_avatar;
    ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
    if (ivAvatar == null) break missingId;

    id = R.id.iv_avatar_clear;
    // Looked up as a TextView, matching the field's declared type.
    TextView ivAvatarClear = ViewBindings.findChildViewById(rootView, id);
    if (ivAvatarClear == null) break missingId;

    id = R.id.iv_back;
    ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
    if (ivBack == null) break missingId;

    id = R.id.ll_bottom_buttons;
    LinearLayout llBottomButtons = ViewBindings.findChildViewById(rootView, id);
    if (llBottomButtons == null) break missingId;

    id = R.id.ll_death;
    LinearLayout llDeath = ViewBindings.findChildViewById(rootView, id);
    if (llDeath == null) break missingId;

    id = R.id.ll_self;
    LinearLayout llSelf = ViewBindings.findChildViewById(rootView, id);
    if (llSelf == null) break missingId;

    id = R.id.nsv_form;
    NestedScrollView nsvForm = ViewBindings.findChildViewById(rootView, id);
    if (nsvForm == null) break missingId;

    // The four radio buttons are bound individually, separately from rgAlive and rgSelf, so
    // callers can reach each button directly as well as through its group.
    id = R.id.rb_alive_no;
    RadioButton rbAliveNo = ViewBindings.findChildViewById(rootView, id);
    if (rbAliveNo == null) break missingId;

    id = R.id.rb_alive_yes;
    RadioButton rbAliveYes = ViewBindings.findChildViewById(rootView, id);
    if (rbAliveYes == null) break missingId;

    id = R.id.rb_self_no;
    RadioButton rbSelfNo = ViewBindings.findChildViewById(rootView, id);
    if (rbSelfNo == null) break missingId;

    id = R.id.rb_self_yes;
    RadioButton rbSelfYes = ViewBindings.findChildViewById(rootView, id);
    if (rbSelfYes == null) break missingId;

    id = R.id.rg_alive;
    RadioGroup rgAlive = ViewBindings.findChildViewById(rootView, id);
    if (rgAlive == null) break missingId;

    id = R.id.rg_self;
    RadioGroup rgSelf = ViewBindings.findChildViewById(rootView, id);
    if (rgSelf == null) break missingId;

    id = R.id.top_bar;
    ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
    if (topBar == null) break missingId;

    id = R.id.tv_edit_intro;
    TextView tvEditIntro = ViewBindings.findChildViewById(rootView, id);
    if (tvEditIntro == null) break missingId;

    id = R.id.tv_title;
    TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
    if (tvTitle == null) break missingId;

      // Reached only when all 27 lookups succeeded. The cast requires the layout's root to be a
      // ConstraintLayout.
      return new ActivityMemberEditBinding((ConstraintLayout) rootView, btnSave, btnWufu, etBirth,
          etDeath, etGenerationName, etGivenName, etIntro, etRegion, etSurname, flAvatar, glPhotos,
          ivAvatar, ivAvatarClear, ivBack, llBottomButtons, llDeath, llSelf, nsvForm, rbAliveNo,
          rbAliveYes, rbSelfNo, rbSelfYes, rgAlive, rgSelf, topBar, tvEditIntro, tvTitle);
    }
    // Converts the failed numeric id into its resource name so the error message identifies which
    // required view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is reported as a NullPointerException, so callers that catch by type must catch
    // that class.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
