/*
 * Binds the four views of the ancestor figure list layout to typed fields under a LinearLayout
 * root. inflate builds the tree and passes it to bind, which either returns a full binding or
 * throws, naming the first missing id.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityAncestorFigureListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView ivBack;

  @NonNull
  public final LinearLayout llEmpty;

  @NonNull
  public final RecyclerView rvFigures;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so each instance comes from bind with all four views found.
   */
  private ActivityAncestorFigureListBinding(@NonNull LinearLayout rootView,
      @NonNull TextView ivBack, @NonNull LinearLayout llEmpty, @NonNull RecyclerView rvFigures,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.llEmpty = llEmpty;
    this.rvFigures = rvFigures;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAncestorFigureListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only provides layout params to the inflater; attaching is a separate addView, which
   * needs a non-null parent when attachToParent is true.
   */
  @NonNull
  public static ActivityAncestorFigureListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_ancestor_figure_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The ids are checked in the order iv_back, ll_empty, rv_figures, tv_title. If ll_empty is
   * absent, id still holds R.id.ll_empty at the break, and that name is reported even if later ids
   * are missing too.
   */
  @NonNull
  public static ActivityAncestorFigureListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.iv_back;
      TextView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_empty;
      LinearLayout llEmpty = ViewBindings.findChildViewById(rootView, id);
      if (llEmpty == null) {
        break missingId;
      }

      id = R.id.rv_figures;
      RecyclerView rvFigures = ViewBindings.findChildViewById(rootView, id);
      if (rvFigures == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only here, after all four lookups succeed.
      return new ActivityAncestorFigureListBinding((LinearLayout) rootView, ivBack, llEmpty,
          rvFigures, tvTitle);
    }
    // getResourceName throws Resources.NotFoundException for an id with no name, replacing the
    // missing-view message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
