/*
 * Binds the pick screen's layout to typed references for a search field, a list container and
 * several text views. inflate creates the tree from the layout and delegates to bind. bind
 * resolves seven child views by id in a fixed order and builds the binding through the private
 * constructor, or throws and names the first id it cannot find. getRoot returns the LinearLayout
 * root that bind received.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

/**
 * 选择页：搜索框 + 列表。
 */
public final class ActivityCommitteePickBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etSearch;

  /**
   * Declared as a TextView, and bind assigns the lookup result to that type, so the layout entry
   * with this id must be a TextView or a subclass of it.
   */
  @NonNull
  public final TextView ivBack;

  @NonNull
  public final LinearLayout llList;

  @NonNull
  public final TextView tvClear;

  @NonNull
  public final TextView tvSection;

  @NonNull
  public final TextView tvTip;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so every instance goes through bind's null checks first.
   */
  private ActivityCommitteePickBinding(@NonNull LinearLayout rootView, @NonNull EditText etSearch,
      @NonNull TextView ivBack, @NonNull LinearLayout llList, @NonNull TextView tvClear,
      @NonNull TextView tvSection, @NonNull TextView tvTip, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.etSearch = etSearch;
    this.ivBack = ivBack;
    this.llList = llList;
    this.tvClear = tvClear;
    this.tvSection = tvSection;
    this.tvTip = tvTip;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCommitteePickBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCommitteePickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent here only supplies LayoutParams; attaching happens separately below, and a null
    // parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.activity_committee_pick, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCommitteePickBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // On a null lookup the break skips construction, leaving id set to the missing view's id for
    // the error message below.
    missingId: {
      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.iv_back;
      TextView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_list;
      LinearLayout llList = ViewBindings.findChildViewById(rootView, id);
      if (llList == null) {
        break missingId;
      }

      id = R.id.tv_clear;
      TextView tvClear = ViewBindings.findChildViewById(rootView, id);
      if (tvClear == null) {
        break missingId;
      }

      id = R.id.tv_section;
      TextView tvSection = ViewBindings.findChildViewById(rootView, id);
      if (tvSection == null) {
        break missingId;
      }

      id = R.id.tv_tip;
      TextView tvTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTip == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast means bind accepts only a tree whose top element is a LinearLayout.
      return new ActivityCommitteePickBinding((LinearLayout) rootView, etSearch, ivBack, llList,
          tvClear, tvSection, tvTip, tvTitle);
    }
    // getResourceName gives the "package:id/name" form, so a missing tv_tip is reported as
    // ":id/tv_tip" in the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
