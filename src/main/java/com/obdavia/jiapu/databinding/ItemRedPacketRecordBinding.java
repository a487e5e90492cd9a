/*
 * Connects the item_red_packet_record layout to typed fields: a root LinearLayout with an avatar
 * image and the text views tvRpBest, tvRpCoin and tvRpName. The inflate overloads create the tree
 * and delegate to bind, which resolves the four children by ID and throws on the first one
 * missing.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ItemRedPacketRecordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivRpAvatar;

  @NonNull
  public final TextView tvRpBest;

  @NonNull
  public final TextView tvRpCoin;

  @NonNull
  public final TextView tvRpName;

  /**
   * Private; bind is the only caller and passes views it has already found.
   */
  private ItemRedPacketRecordBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivRpAvatar, @NonNull TextView tvRpBest, @NonNull TextView tvRpCoin,
      @NonNull TextView tvRpName) {
    this.rootView = rootView;
    this.ivRpAvatar = ivRpAvatar;
    this.tvRpBest = tvRpBest;
    this.tvRpCoin = tvRpCoin;
    this.tvRpName = tvRpName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRedPacketRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRedPacketRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never left to the inflater; the parent only lends layout params, and
    // attachToParent true with a null parent fails at addView below.
    View root = inflater.inflate(R.layout.item_red_packet_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRedPacketRecordBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup and survives the break, so it identifies the first missing
    // view; for example, a layout without tv_rp_coin yields a message naming tv_rp_coin, after
    // iv_rp_avatar and tv_rp_best were found and before tv_rp_name is tried.
    missingId: {
      id = R.id.iv_rp_avatar;
      ImageView ivRpAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivRpAvatar == null) {
        break missingId;
      }

      id = R.id.tv_rp_best;
      TextView tvRpBest = ViewBindings.findChildViewById(rootView, id);
      if (tvRpBest == null) {
        break missingId;
      }

      id = R.id.tv_rp_coin;
      TextView tvRpCoin = ViewBindings.findChildViewById(rootView, id);
      if (tvRpCoin == null) {
        break missingId;
      }

      id = R.id.tv_rp_name;
      TextView tvRpName = ViewBindings.findChildViewById(rootView, id);
      if (tvRpName == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a LinearLayout, else it throws
      // ClassCastException.
      return new ItemRedPacketRecordBinding((LinearLayout) rootView, ivRpAvatar, tvRpBest,
          tvRpCoin, tvRpName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
