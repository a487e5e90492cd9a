/*
 * Wraps the activity_video_feed layout: its ConstraintLayout root, a back image, a report image
 * and a ViewPager2 for videos. inflate builds the tree and hands its root to bind. bind resolves
 * the three ids in order and returns a binding only when all are present, otherwise it throws
 * naming the first absent id.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.obdavia.jiapu.R;

public final class ActivityVideoFeedBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivReport;

  /**
   * The pager arrives from the layout without an adapter; it shows no pages until one is set on
   * it.
   */
  @NonNull
  public final ViewPager2 vpVideos;

  /**
   * Private, so instances exist only after bind has found all three views.
   */
  private ActivityVideoFeedBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivBack,
      @NonNull ImageView ivReport, @NonNull ViewPager2 vpVideos) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.ivReport = ivReport;
    this.vpVideos = vpVideos;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoFeedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is passed only for layout parameters; the root is attached through addView, so a
   * true flag needs a non-null parent.
   */
  @NonNull
  public static ActivityVideoFeedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_video_feed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoFeedBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_report;
      ImageView ivReport = ViewBindings.findChildViewById(rootView, id);
      if (ivReport == null) {
        break missingId;
      }

      id = R.id.vp_videos;
      ViewPager2 vpVideos = ViewBindings.findChildViewById(rootView, id);
      if (vpVideos == null) {
        break missingId;
      }

      // The cast holds only if the layout root is a ConstraintLayout; any other root type throws a
      // ClassCastException here.
      return new ActivityVideoFeedBinding((ConstraintLayout) rootView, ivBack, ivReport, vpVideos);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
