/*
 * Gives typed access to the received likes screen: a RecyclerView, a SwipeRefreshLayout, four tab
 * TextViews, empty-state and summary views and a back ImageView under a LinearLayout root. Callers
 * get an instance from inflate or bind, and bind resolves all ten children in alphabetical ID
 * order before building it, so any missing one stops construction. The fields are final, so the
 * same views are shared by every reader of the binding.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityReceivedLikesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llEmpty;

  @NonNull
  public final RecyclerView rvLikes;

  @NonNull
  public final SwipeRefreshLayout srl;

  /**
   * The four tabs are separate TextView fields with separate IDs, so the layout must define every
   * one; dropping a tab from the layout makes bind throw even if callers no longer use it.
   */
  @NonNull
  public final TextView tabAll;

  @NonNull
  public final TextView tabImage;

  @NonNull
  public final TextView tabSurname;

  @NonNull
  public final TextView tabVideo;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvSummary;

  private ActivityReceivedLikesBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivBack,
      @NonNull LinearLayout llEmpty, @NonNull RecyclerView rvLikes, @NonNull SwipeRefreshLayout srl,
      @NonNull TextView tabAll, @NonNull TextView tabImage, @NonNull TextView tabSurname,
      @NonNull TextView tabVideo, @NonNull TextView tvEmpty, @NonNull TextView tvSummary) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.llEmpty = llEmpty;
    this.rvLikes = rvLikes;
    this.srl = srl;
    this.tabAll = tabAll;
    this.tabImage = tabImage;
    this.tabSurname = tabSurname;
    this.tabVideo = tabVideo;
    this.tvEmpty = tvEmpty;
    this.tvSummary = tvSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReceivedLikesBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReceivedLikesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the inflater returning this layout's own root, which bind needs;
    // adding to the parent happens below, and only on request.
    View root = inflater.inflate(R.layout.activity_received_likes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReceivedLikesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id always holds the ID being searched, so a break carries the first missing ID out to the
    // error path.
    missingId: {
      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_empty;
      LinearLayout llEmpty = ViewBindings.findChildViewById(rootView, id);
      if (llEmpty == null) {
        break missingId;
      }

      id = R.id.rv_likes;
      RecyclerView rvLikes = ViewBindings.findChildViewById(rootView, id);
      if (rvLikes == null) {
        break missingId;
      }

      id = R.id.srl;
      SwipeRefreshLayout srl = ViewBindings.findChildViewById(rootView, id);
      if (srl == null) {
        break missingId;
      }

      id = R.id.tab_all;
      TextView tabAll = ViewBindings.findChildViewById(rootView, id);
      if (tabAll == null) {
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

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tv_summary;
      TextView tvSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvSummary == null) {
        break missingId;
      }

      // Arguments are positional: the six TextViews share a type, so swapping two in this call
      // still compiles but binds each field to the wrong view.
      return new ActivityReceivedLikesBinding((LinearLayout) rootView, ivBack, llEmpty, rvLikes,
          srl, tabAll, tabImage, tabSurname, tabVideo, tvEmpty, tvSummary);
    }
    // Reached only through a break; the resource name gives the full ID in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
