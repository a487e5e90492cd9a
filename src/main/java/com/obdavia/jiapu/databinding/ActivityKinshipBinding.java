/*
 * Holds typed references to the LinearLayout root and 19 child views of the activity_kinship
 * layout: 16 TextViews, two RadioButtons and a RadioGroup. The inflate methods create the tree and
 * pass its root to bind. bind resolves each child by ID in a fixed order and constructs the
 * binding only when none is missing; otherwise it throws with the first missing ID. As a result,
 * every public field is non-null once a binding exists.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityKinshipBinding implements ViewBinding {
  /**
   * Unlike the two ConstraintLayout-rooted bindings above, this root is a LinearLayout; bind casts
   * the given view to that type, so getRoot returns a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnClear;

  @NonNull
  public final TextView btnDaughter;

  @NonNull
  public final TextView btnElderBrother;

  @NonNull
  public final TextView btnElderSister;

  @NonNull
  public final TextView btnFather;

  @NonNull
  public final TextView btnHusband;

  @NonNull
  public final TextView btnMother;

  @NonNull
  public final TextView btnSon;

  @NonNull
  public final TextView btnUndo;

  @NonNull
  public final TextView btnWife;

  @NonNull
  public final TextView btnYoungerBrother;

  @NonNull
  public final TextView btnYoungerSister;

  /**
   * Declared as a TextView, so bind requires the view with ID iv_back in this layout to be a
   * TextView or subclass; an ImageView there fails the cast in bind.
   */
  @NonNull
  public final TextView ivBack;

  @NonNull
  public final RadioButton rbFemale;

  @NonNull
  public final RadioButton rbMale;

  /**
   * rbFemale, rbMale and rgMySex are each looked up from the root on their own, so bind checks
   * that each exists but not that the buttons sit inside the group.
   */
  @NonNull
  public final RadioGroup rgMySex;

  @NonNull
  public final TextView tvChain;

  @NonNull
  public final TextView tvResult;

  @NonNull
  public final TextView tvReverse;

  /**
   * Private; bind is its only caller and passes views it has already null-checked, in the same
   * order as the fields.
   */
  private ActivityKinshipBinding(@NonNull LinearLayout rootView, @NonNull TextView btnClear,
      @NonNull TextView btnDaughter, @NonNull TextView btnElderBrother,
      @NonNull TextView btnElderSister, @NonNull TextView btnFather, @NonNull TextView btnHusband,
      @NonNull TextView btnMother, @NonNull TextView btnSon, @NonNull TextView btnUndo,
      @NonNull TextView btnWife, @NonNull TextView btnYoungerBrother,
      @NonNull TextView btnYoungerSister, @NonNull TextView ivBack,
      @NonNull RadioButton rbFemale, @NonNull RadioButton rbMale, @NonNull RadioGroup rgMySex,
      @NonNull TextView tvChain, @NonNull TextView tvResult, @NonNull TextView tvReverse) {
    this.rootView = rootView;
    this.btnClear = btnClear;
    this.btnDaughter = btnDaughter;
    this.btnElderBrother = btnElderBrother;
    this.btnElderSister = btnElderSister;
    this.btnFather = btnFather;
    this.btnHusband = btnHusband;
    this.btnMother = btnMother;
    this.btnSon = btnSon;
    this.btnUndo = btnUndo;
    this.btnWife = btnWife;
    this.btnYoungerBrother = btnYoungerBrother;
    this.btnYoungerSister = btnYoungerSister;
    this.ivBack = ivBack;
    this.rbFemale = rbFemale;
    this.rbMale = rbMale;
    this.rgMySex = rgMySex;
    this.tvChain = tvChain;
    this.tvResult = tvResult;
    this.tvReverse = tvReverse;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root LinearLayout is inflated without parent layout params and is not
   * attached anywhere.
   */
  @NonNull
  public static ActivityKinshipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityKinshipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the new root rather than the parent;
    // attaching, when requested, happens through addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_kinship, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityKinshipBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block is a single exit for all 19 null checks: whichever lookup first returns
    // null breaks out with id still holding its ID, and the remaining lookups never run.
    missingId: {
      id = R.id.btn_clear;
      TextView btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btn_daughter;
      TextView btnDaughter = ViewBindings.findChildViewById(rootView, id);
      if (btnDaughter == null) {
        break missingId;
      }

      id = R.id.btn_elder_brother;
      TextView btnElderBrother = ViewBindings.findChildViewById(rootView, id);
      if (btnElderBrother == null) {
        break missingId;
      }

      id = R.id.btn_elder_sister;
      TextView btnElderSister = ViewBindings.findChildViewById(rootView, id);
      if (btnElderSister == null) {
        break missingId;
      }

      id = R.id.btn_father;
      TextView btnFather = ViewBindings.findChildViewById(rootView, id);
      if (btnFather == null) {
        break missingId;
      }

      id = R.id.btn_husband;
      TextView btnHusband = ViewBindings.findChildViewById(rootView, id);
      if (btnHusband == null) {
        break missingId;
      }

      id = R.id.btn_mother;
      TextView btnMother = ViewBindings.findChildViewById(rootView, id);
      if (btnMother == null) {
        break missingId;
      }

      id = R.id.btn_son;
      TextView btnSon = ViewBindings.findChildViewById(rootView, id);
      if (btnSon == null) {
        break missingId;
      }

      id = R.id.btn_undo;
      TextView btnUndo = ViewBindings.findChildViewById(rootView, id);
      if (btnUndo == null) {
        break missingId;
      }

      id = R.id.btn_wife;
      TextView btnWife = ViewBindings.findChildViewById(rootView, id);
      if (btnWife == null) {
        break missingId;
      }

      id = R.id.btn_younger_brother;
      TextView btnYoungerBrother = ViewBindings.findChildViewById(rootView, id);
      if (btnYoungerBrother == null) {
        break missingId;
      }

      id = R.id.btn_younger_sister;
      TextView btnYoungerSister = ViewBindings.findChildViewById(rootView, id);
      if (btnYoungerSister == null) {
        break missingId;
      }

      id = R.id.iv_back;
      // The generic return is cast to TextView on assignment, so a view of another class under
      // iv_back throws ClassCastException instead of reaching the null check.
      TextView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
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

      id = R.id.rg_my_sex;
      RadioGroup rgMySex = ViewBindings.findChildViewById(rootView, id);
      if (rgMySex == null) {
        break missingId;
      }

      id = R.id.tv_chain;
      TextView tvChain = ViewBindings.findChildViewById(rootView, id);
      if (tvChain == null) {
        break missingId;
      }

      id = R.id.tv_result;
      TextView tvResult = ViewBindings.findChildViewById(rootView, id);
      if (tvResult == null) {
        break missingId;
      }

      id = R.id.tv_reverse;
      TextView tvReverse = ViewBindings.findChildViewById(rootView, id);
      if (tvReverse == null) {
        break missingId;
      }

      // Reached only when every lookup found a view; the LinearLayout cast requires the view
      // passed to bind to be one.
      return new ActivityKinshipBinding((LinearLayout) rootView, btnClear, btnDaughter,
          btnElderBrother, btnElderSister, btnFather, btnHusband, btnMother, btnSon, btnUndo,
          btnWife, btnYoungerBrother, btnYoungerSister, ivBack, rbFemale, rbMale, rgMySex, tvChain,
          tvResult, tvReverse);
    }
    // For example, a layout without the sex selector produces "Missing required view with ID:
    // com.obdavia.jiapu:id/rg_my_sex".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
