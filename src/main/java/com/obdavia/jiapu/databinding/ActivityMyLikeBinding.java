/*
 * Binds the activity_my_like layout to typed fields: a plain View, a FrameLayout, an ImageView, a
 * LinearLayout, four TextViews and a nested ConstraintLayout, under a ConstraintLayout root.
 * inflate builds the view tree and passes its root to bind; bind looks up each of the nine
 * children by ID and constructs the binding only when all are present. The first absent ID is
 * reported through a NullPointerException, so a built instance holds no null views.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityMyLikeBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind's cast requires the layout's top element to be a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as plain View, so whatever view class carries the divider ID is accepted without a class
   * mismatch.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llTabs;

  @NonNull
  public final TextView tabComment;

  @NonNull
  public final TextView tabImage;

  @NonNull
  public final TextView tabSurname;

  @NonNull
  public final TextView tabVideo;

  @NonNull
  public final ConstraintLayout topBar;

  /**
   * Stores views bind has already confirmed; no argument is ever null here.
   */
  private ActivityMyLikeBinding(@NonNull ConstraintLayout rootView, @NonNull View divider,
      @NonNull FrameLayout fragmentContainer, @NonNull ImageView ivBack,
      @NonNull LinearLayout llTabs, @NonNull TextView tabComment, @NonNull TextView tabImage,
      @NonNull TextView tabSurname, @NonNull TextView tabVideo,
      @NonNull ConstraintLayout topBar) {
    this.rootView = rootView;
    this.divider = divider;
    this.fragmentContainer = fragmentContainer;
    this.ivBack = ivBack;
    this.llTabs = llTabs;
    this.tabComment = tabComment;
    this.tabImage = tabImage;
    this.tabSurname = tabSurname;
    this.tabVideo = tabVideo;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and attach false, so the caller receives a detached root.
   */
  @NonNull
  public static ActivityMyLikeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMyLikeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing attach false makes the inflater return the layout's root instead of the parent,
    // which is the view bind must search.
    View root = inflater.inflate(R.layout.activity_my_like, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMyLikeBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one breaks out and its ID is reported.
    int id;
    missingId: {
      id = R.id.divider;
      // The lookup is typed as View, so it only checks for presence; the typed lookups below also
      // need the found view to match the declared class, or assignment throws ClassCastException.
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_tabs;
      LinearLayout llTabs = ViewBindings.findChildViewById(rootView, id);
      if (llTabs == null) {
        break missingId;
      }

      // The four tab lookups run in order comment, image, surname, video; if tab_image and
      // tab_video were both absent, only tab_image would be reported.
      id = R.id.tab_comment;
      TextView tabComment = ViewBindings.findChildViewById(rootView, id);
      if (tabComment == null) {
        break missingId;
      }

      id = R.id.tab_image;
      TextView tabImage = ViewBindings.findChildViewById(rootView, id);
      if (tabImage == null) {
        break missingId;
      }

      id = R.id.tab_surname;
      TextView tabSurname = ViewBindings.findChildViewById(rootView, id);
      if (tabSurname == null) {
        break missingId;
      }

      id = R.id.tab_video;
      TextView tabVideo = ViewBindings.findChildViewById(rootView, id);
      if (tabVideo == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // Reached once all nine children are found; the root cast throws ClassCastException for a
      // root of any other class.
      return new ActivityMyLikeBinding((ConstraintLayout) rootView, divider, fragmentContainer,
          ivBack, llTabs, tabComment, tabImage, tabSurname, tabVideo, topBar);
    }
    // id holds the ID that failed, and getResourceName expands it to package:type/entry for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
