/*
 * Gives typed access to the views of the fragment_ancestor_memorial layout: a TextView, an
 * EditText, five LinearLayouts and a RecyclerView. Both inflate overloads inflate the layout and
 * call bind. bind finds those eight views by id in a fixed order and either returns a binding
 * holding them or throws a NullPointerException naming the first missing id.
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

import com.obdavia.jiapu.R;

public final class FragmentAncestorMemorialBinding implements ViewBinding {
  /**
   * Root of the tree; bind requires it to be a LinearLayout, as the cast there shows.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnSearch;

  /**
   * The four card_category_N fields are separate required children; bind checks them in order 1 to
   * 4, so if card_category_2 and card_category_4 are both missing the exception names
   * card_category_2.
   */
  @NonNull
  public final LinearLayout cardCategory1;

  @NonNull
  public final LinearLayout cardCategory2;

  @NonNull
  public final LinearLayout cardCategory3;

  @NonNull
  public final LinearLayout cardCategory4;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final LinearLayout llEmpty;

  /**
   * Only the view itself is bound; no adapter or layout manager is set here.
   */
  @NonNull
  public final RecyclerView rvHeroes;

  private FragmentAncestorMemorialBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnSearch, @NonNull LinearLayout cardCategory1,
      @NonNull LinearLayout cardCategory2, @NonNull LinearLayout cardCategory3,
      @NonNull LinearLayout cardCategory4, @NonNull EditText etSearch,
      @NonNull LinearLayout llEmpty, @NonNull RecyclerView rvHeroes) {
    this.rootView = rootView;
    this.btnSearch = btnSearch;
    this.cardCategory1 = cardCategory1;
    this.cardCategory2 = cardCategory2;
    this.cardCategory3 = cardCategory3;
    this.cardCategory4 = cardCategory4;
    this.etSearch = etSearch;
    this.llEmpty = llEmpty;
    this.rvHeroes = rvHeroes;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAncestorMemorialBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the caller must add getRoot to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAncestorMemorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout root instead of the parent, while a
    // given parent still supplies layout params; attachToParent true needs a non-null parent for
    // addView.
    View root = inflater.inflate(R.layout.fragment_ancestor_memorial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAncestorMemorialBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      id = R.id.btn_search;
      TextView btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.card_category_1;
      LinearLayout cardCategory1 = ViewBindings.findChildViewById(rootView, id);
      if (cardCategory1 == null) {
        break missingId;
      }

      id = R.id.card_category_2;
      LinearLayout cardCategory2 = ViewBindings.findChildViewById(rootView, id);
      if (cardCategory2 == null) {
        break missingId;
      }

      id = R.id.card_category_3;
      LinearLayout cardCategory3 = ViewBindings.findChildViewById(rootView, id);
      if (cardCategory3 == null) {
        break missingId;
      }

      id = R.id.card_category_4;
      LinearLayout cardCategory4 = ViewBindings.findChildViewById(rootView, id);
      if (cardCategory4 == null) {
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

      id = R.id.rv_heroes;
      RecyclerView rvHeroes = ViewBindings.findChildViewById(rootView, id);
      if (rvHeroes == null) {
        break missingId;
      }

      // All eight views were found, so the constructor receives no nulls; the cast is the last
      // step that can fail.
      return new FragmentAncestorMemorialBinding((LinearLayout) rootView, btnSearch,
          cardCategory1, cardCategory2, cardCategory3, cardCategory4, etSearch, llEmpty, rvHeroes);
    }
    // id still holds the lookup that broke out, so the message carries a name in package:id/entry
    // form, for example ending in id/rv_heroes.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
