/*
 * Gives typed access to the master book screen: a ViewPager2, a HorizontalScrollView, a
 * LinearLayout, two ImageViews and a TextView under a LinearLayout root. Instances come only from
 * bind, reached directly or through inflate, and bind builds nothing until all six children
 * resolve. The fields are final, so every reader of the binding sees the same views for its whole
 * life.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.obdavia.jiapu.R;

/**
 * Binding for activity_master_book. All fields are set once, never null, and reference views found
 * beneath the root.
 */
public final class ActivityMasterBookBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnEditPage;

  /**
   * hsvTabs and llTabs are separate lookups, so each ID must exist in the layout regardless of how
   * the two views are nested.
   */
  @NonNull
  public final HorizontalScrollView hsvTabs;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivDownload;

  @NonNull
  public final LinearLayout llTabs;

  /**
   * ViewPager2 is the AndroidX widget, so the view under vp_book must be that class or a subclass,
   * or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final ViewPager2 vpBook;

  private ActivityMasterBookBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnEditPage, @NonNull HorizontalScrollView hsvTabs,
      @NonNull ImageView ivBack, @NonNull ImageView ivDownload, @NonNull LinearLayout llTabs,
      @NonNull ViewPager2 vpBook) {
    this.rootView = rootView;
    this.btnEditPage = btnEditPage;
    this.hsvTabs = hsvTabs;
    this.ivBack = ivBack;
    this.ivDownload = ivDownload;
    this.llTabs = llTabs;
    this.vpBook = vpBook;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMasterBookBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMasterBookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only shapes the root's layout params here; attachment happens
    // afterwards and only when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_master_book, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMasterBookBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // id is written before each search so the code after the block can report it; the search order
    // is alphabetical by ID name.
    missingId: {
      id = R.id.btn_edit_page;
      TextView btnEditPage = ViewBindings.findChildViewById(rootView, id);
      if (btnEditPage == null) {
        break missingId;
      }

      id = R.id.hsv_tabs;
      HorizontalScrollView hsvTabs = ViewBindings.findChildViewById(rootView, id);
      if (hsvTabs == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_download;
      ImageView ivDownload = ViewBindings.findChildViewById(rootView, id);
      if (ivDownload == null) {
        break missingId;
      }

      id = R.id.ll_tabs;
      LinearLayout llTabs = ViewBindings.findChildViewById(rootView, id);
      if (llTabs == null) {
        break missingId;
      }

      id = R.id.vp_book;
      ViewPager2 vpBook = ViewBindings.findChildViewById(rootView, id);
      if (vpBook == null) {
        break missingId;
      }

      // Reached only when all six lookups returned views; the cast expects the layout root to stay
      // a LinearLayout.
      return new ActivityMasterBookBinding((LinearLayout) rootView, btnEditPage, hsvTabs, ivBack,
          ivDownload, llTabs, vpBook);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
