/*
 * Gives typed access to the views of the fragment_ancestor_seek layout: a TextView, an EditText,
 * two LinearLayouts, a RecyclerView and a ViewPager2. The inflate overloads route through bind.
 * bind resolves the six views by id and throws a NullPointerException naming the first absent id
 * rather than returning a partial binding.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.obdavia.jiapu.R;

public final class FragmentAncestorSeekBinding implements ViewBinding {
  /**
   * Root passed to bind; a layout whose root is not a LinearLayout fails on the cast after the
   * lookups.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnSearch;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final LinearLayout llEmpty;

  /**
   * Bound as a plain container; nothing in this class adds children to it or links it to the
   * pager.
   */
  @NonNull
  public final LinearLayout llIndicator;

  @NonNull
  public final RecyclerView rvList;

  /**
   * Bound without an adapter; this class only hands out the reference.
   */
  @NonNull
  public final ViewPager2 vpBanner;

  private FragmentAncestorSeekBinding(@NonNull LinearLayout rootView, @NonNull TextView btnSearch,
      @NonNull EditText etSearch, @NonNull LinearLayout llEmpty,
      @NonNull LinearLayout llIndicator, @NonNull RecyclerView rvList,
      @NonNull ViewPager2 vpBanner) {
    this.rootView = rootView;
    this.btnSearch = btnSearch;
    this.etSearch = etSearch;
    this.llEmpty = llEmpty;
    this.llIndicator = llIndicator;
    this.rvList = rvList;
    this.vpBanner = vpBanner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAncestorSeekBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so layout attributes on the layout's root element are dropped during
    // inflation.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAncestorSeekBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so this returns the root itself; it is added to parent only
    // on request, which then requires parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_ancestor_seek, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAncestorSeekBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      id = R.id.btn_search;
      TextView btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.ll_empty;
      LinearLayout llEmpty = ViewBindings.findChildViewById(rootView, id);
      if (llEmpty == null) {
        break missingId;
      }

      id = R.id.ll_indicator;
      LinearLayout llIndicator = ViewBindings.findChildViewById(rootView, id);
      if (llIndicator == null) {
        break missingId;
      }

      id = R.id.rv_list;
      RecyclerView rvList = ViewBindings.findChildViewById(rootView, id);
      if (rvList == null) {
        break missingId;
      }

      // Last lookup; getting past it means all six views exist.
      id = R.id.vp_banner;
      ViewPager2 vpBanner = ViewBindings.findChildViewById(rootView, id);
      if (vpBanner == null) {
        break missingId;
      }

      return new FragmentAncestorSeekBinding((LinearLayout) rootView, btnSearch, etSearch, llEmpty,
          llIndicator, rvList, vpBanner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
