/*
 * Gives typed access to the views of the contribution-detail layout: eleven child views plus the
 * ConstraintLayout root. Control runs from either inflate overload into bind, which looks each id
 * up in a fixed order and, once all are found, passes them to the private constructor. Its views
 * are text, image and container views only, with no editable field. Any id missing from the
 * inflated tree makes bind throw, so a caller never sees a binding with absent views.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityContributionDetailBinding implements ViewBinding {
  /**
   * The layout's top view, returned by getRoot; bind casts its argument to ConstraintLayout, so
   * another root type fails with ClassCastException once all child ids have been found.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final LinearLayout llExtraTitle;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvExtra;

  @NonNull
  public final TextView tvExtraLabel;

  @NonNull
  public final TextView tvGender;

  @NonNull
  public final TextView tvIntro;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvRegion;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, and called only from bind; the arguments are stored unchecked because bind has
   * already turned every null into an exception.
   */
  private ActivityContributionDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivBack, @NonNull ImageView ivCover, @NonNull LinearLayout llExtraTitle,
      @NonNull ConstraintLayout topBar, @NonNull TextView tvExtra, @NonNull TextView tvExtraLabel,
      @NonNull TextView tvGender, @NonNull TextView tvIntro, @NonNull TextView tvName,
      @NonNull TextView tvRegion, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.ivCover = ivCover;
    this.llExtraTitle = llExtraTitle;
    this.topBar = topBar;
    this.tvExtra = tvExtra;
    this.tvExtraLabel = tvExtraLabel;
    this.tvGender = tvGender;
    this.tvIntro = tvIntro;
    this.tvName = tvName;
    this.tvRegion = tvRegion;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityContributionDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root receives no container layout params and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContributionDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the call returns the layout's root; parent only shapes the layout
    // params, and attaching is done below when asked.
    View root = inflater.inflate(R.layout.activity_contribution_detail, parent, false);
    if (attachToParent) {
      // parent is @Nullable, but passing null together with attachToParent true throws
      // NullPointerException on the next line.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContributionDetailBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      id = R.id.iv_back;
      // Lookups stop at the first null, so with both iv_cover and tv_name absent the error names
      // iv_cover, the earlier of the two.
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.ll_extra_title;
      LinearLayout llExtraTitle = ViewBindings.findChildViewById(rootView, id);
      if (llExtraTitle == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_extra;
      // The local's declared type adds a cast to the lookup result, so a view under tv_extra that
      // is not a TextView throws ClassCastException instead of reaching the null check.
      TextView tvExtra = ViewBindings.findChildViewById(rootView, id);
      if (tvExtra == null) {
        break missingId;
      }

      id = R.id.tv_extra_label;
      TextView tvExtraLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvExtraLabel == null) {
        break missingId;
      }

      id = R.id.tv_gender;
      TextView tvGender = ViewBindings.findChildViewById(rootView, id);
      if (tvGender == null) {
        break missingId;
      }

      id = R.id.tv_intro;
      TextView tvIntro = ViewBindings.findChildViewById(rootView, id);
      if (tvIntro == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_region;
      TextView tvRegion = ViewBindings.findChildViewById(rootView, id);
      if (tvRegion == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Runs only after all eleven lookups succeed; only then is rootView cast.
      return new ActivityContributionDetailBinding((ConstraintLayout) rootView, ivBack, ivCover,
          llExtraTitle, topBar, tvExtra, tvExtraLabel, tvGender, tvIntro, tvName, tvRegion,
          tvTitle);
    }
    // Yields a message such as "Missing required view with ID: com.obdavia.jiapu:id/iv_back". It
    // names only the first failure in the fixed order above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
