/*
 * Binds the dialog_region_picker layout, keeping two TextView buttons, a title TextView and three
 * NumberPicker widgets in final fields under a LinearLayout root. inflate builds the view tree and
 * hands it to bind. bind checks all six ids before it constructs the holder, so every field is
 * non-null once an instance exists. This class sets no ranges or values on the pickers.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class DialogRegionPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnConfirm;

  /**
   * The three pickers are independent widgets; nothing here links the value of one to another.
   */
  @NonNull
  public final NumberPicker npArea;

  @NonNull
  public final NumberPicker npCity;

  @NonNull
  public final NumberPicker npProvince;

  @NonNull
  public final TextView tvTitle;

  /**
   * Only bind reaches this constructor, and only after all six lookups succeed.
   */
  private DialogRegionPickerBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCancel,
      @NonNull TextView btnConfirm, @NonNull NumberPicker npArea, @NonNull NumberPicker npCity,
      @NonNull NumberPicker npProvince, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.npArea = npArea;
    this.npCity = npCity;
    this.npProvince = npProvince;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRegionPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument overload with a null parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRegionPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach; parent, if given, only supplies layout parameters, and
    // the addView below does the attaching when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_region_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRegionPickerBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    // Checks run btn_cancel, btn_confirm, np_area, np_city, np_province, tv_title, stopping at the
    // first miss; a layout lacking both np_city and tv_title reports np_city.
    missingId: {
      id = R.id.btn_cancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      TextView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.np_area;
      NumberPicker npArea = ViewBindings.findChildViewById(rootView, id);
      if (npArea == null) {
        break missingId;
      }

      id = R.id.np_city;
      NumberPicker npCity = ViewBindings.findChildViewById(rootView, id);
      if (npCity == null) {
        break missingId;
      }

      id = R.id.np_province;
      NumberPicker npProvince = ViewBindings.findChildViewById(rootView, id);
      if (npProvince == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Casting rootView means a root that is not a LinearLayout throws ClassCastException even
      // when all six ids are found.
      return new DialogRegionPickerBinding((LinearLayout) rootView, btnCancel, btnConfirm, npArea,
          npCity, npProvince, tvTitle);
    }
    // The resource name comes from the id assigned just before the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
