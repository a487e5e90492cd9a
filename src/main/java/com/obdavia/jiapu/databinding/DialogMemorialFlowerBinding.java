/*
 * Keeps typed references to the memorial flower layout: a close image, three flower containers and
 * three text views. inflate builds the layout and hands its root to bind. bind resolves each view
 * by id in order and throws on the first one that is missing.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

/**
 * 纪念献花弹窗
 */
public final class DialogMemorialFlowerBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts its argument to LinearLayout to fill this field.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * An ImageView, so text APIs such as setText are not available on it.
   */
  @NonNull
  public final ImageView btnClose;

  /**
   * The flower entries are LinearLayout containers rather than text views, so any click or
   * selection handling attaches to the whole container.
   */
  @NonNull
  public final LinearLayout btnFlower1;

  @NonNull
  public final LinearLayout btnFlower2;

  @NonNull
  public final LinearLayout btnFlower3;

  @NonNull
  public final TextView btnGive1;

  @NonNull
  public final TextView btnGive2;

  @NonNull
  public final TextView btnGive3;

  /**
   * Only bind calls this, after confirming every view exists.
   */
  private DialogMemorialFlowerBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnClose,
      @NonNull LinearLayout btnFlower1, @NonNull LinearLayout btnFlower2,
      @NonNull LinearLayout btnFlower3, @NonNull TextView btnGive1, @NonNull TextView btnGive2,
      @NonNull TextView btnGive3) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnFlower1 = btnFlower1;
    this.btnFlower2 = btnFlower2;
    this.btnFlower3 = btnFlower3;
    this.btnGive1 = btnGive1;
    this.btnGive2 = btnGive2;
    this.btnGive3 = btnGive3;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMemorialFlowerBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the view unattached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMemorialFlowerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the view; the parent only supplies layout params, and attaching
    // is done below.
    View root = inflater.inflate(R.layout.dialog_memorial_flower, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true, or NullPointerException is thrown
      // here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMemorialFlowerBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup breaks out to the exception, which names the last id tried. If btn_flower_2
    // and btn_give_3 were both absent, it would report btn_flower_2.
    missingId: {
      id = R.id.btn_close;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_flower_1;
      LinearLayout btnFlower1 = ViewBindings.findChildViewById(rootView, id);
      if (btnFlower1 == null) {
        break missingId;
      }

      id = R.id.btn_flower_2;
      LinearLayout btnFlower2 = ViewBindings.findChildViewById(rootView, id);
      if (btnFlower2 == null) {
        break missingId;
      }

      id = R.id.btn_flower_3;
      LinearLayout btnFlower3 = ViewBindings.findChildViewById(rootView, id);
      if (btnFlower3 == null) {
        break missingId;
      }

      id = R.id.btn_give_1;
      TextView btnGive1 = ViewBindings.findChildViewById(rootView, id);
      if (btnGive1 == null) {
        break missingId;
      }

      id = R.id.btn_give_2;
      TextView btnGive2 = ViewBindings.findChildViewById(rootView, id);
      if (btnGive2 == null) {
        break missingId;
      }

      id = R.id.btn_give_3;
      TextView btnGive3 = ViewBindings.findChildViewById(rootView, id);
      if (btnGive3 == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a LinearLayout.
      return new DialogMemorialFlowerBinding((LinearLayout) rootView, btnClose, btnFlower1,
          btnFlower2, btnFlower3, btnGive1, btnGive2, btnGive3);
    }
    // Turns the failing id into a readable resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
