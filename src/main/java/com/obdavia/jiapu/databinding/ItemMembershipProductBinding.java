/*
 * Gives typed access to the item_membership_product layout, whose root is a LinearLayout holding
 * five required TextViews. inflate builds the tree and passes it to bind. bind resolves the ids in
 * the order btn_buy, tv_gift, tv_name, tv_original, tv_price and returns a binding holding them,
 * or throws a NullPointerException naming the first id not found.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ItemMembershipProductBinding implements ViewBinding {
  /**
   * Returned unchanged by getRoot, and it is the view a caller attaches when it inflates without a
   * parent.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * btnBuy is typed as TextView, so bind fails with ClassCastException if the layout gives btn_buy
   * another view class.
   */
  @NonNull
  public final TextView btnBuy;

  @NonNull
  public final TextView tvGift;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvOriginal;

  @NonNull
  public final TextView tvPrice;

  private ItemMembershipProductBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBuy,
      @NonNull TextView tvGift, @NonNull TextView tvName, @NonNull TextView tvOriginal,
      @NonNull TextView tvPrice) {
    this.rootView = rootView;
    this.btnBuy = btnBuy;
    this.tvGift = tvGift;
    this.tvName = tvName;
    this.tvOriginal = tvOriginal;
    this.tvPrice = tvPrice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMembershipProductBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false, so no layout params come from a container and the
    // root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMembershipProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A null parent is allowed only while attachToParent is false, since addView below is called
    // on parent.
    View root = inflater.inflate(R.layout.item_membership_product, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMembershipProductBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found.
    int id;
    // Example: for a root that holds every id except tv_original, three lookups succeed, the break
    // leaves id as R.id.tv_original, and tv_price is never searched for.
    missingId: {
      id = R.id.btn_buy;
      TextView btnBuy = ViewBindings.findChildViewById(rootView, id);
      if (btnBuy == null) {
        break missingId;
      }

      id = R.id.tv_gift;
      TextView tvGift = ViewBindings.findChildViewById(rootView, id);
      if (tvGift == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_original;
      TextView tvOriginal = ViewBindings.findChildViewById(rootView, id);
      if (tvOriginal == null) {
        break missingId;
      }

      id = R.id.tv_price;
      TextView tvPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvPrice == null) {
        break missingId;
      }

      // The cast makes a LinearLayout root a precondition of bind.
      return new ItemMembershipProductBinding((LinearLayout) rootView, btnBuy, tvGift, tvName,
          tvOriginal, tvPrice);
    }
    // The message carries the resource name of the first absent id, not its int value, which makes
    // the failing entry readable in logs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
