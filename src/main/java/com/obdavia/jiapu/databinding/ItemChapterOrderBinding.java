/*
 * Gives typed access to the chapter order row layout: a LinearLayout root with two image views,
 * btnUp and btnDown, and a name text view. inflate creates the row and passes its root to bind.
 * bind finds the three views by id and returns them in one binding tied to that row, or throws
 * naming the first id that is absent.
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

public final class ItemChapterOrderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnDown;

  @NonNull
  public final ImageView btnUp;

  @NonNull
  public final TextView tvName;

  /**
   * The constructor is private, so bindings come only from bind, directly or through inflate,
   * after each view has been found.
   */
  private ItemChapterOrderBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnDown,
      @NonNull ImageView btnUp, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.btnDown = btnDown;
    this.btnUp = btnUp;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChapterOrderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChapterOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that the row root comes back; the row is attached by addView
    // only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_chapter_order, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChapterOrderBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in `id`.
    int id;
    missingId: {
      // btn_down is checked before btn_up and tv_name, so when several are absent the error names
      // the first of them in that order.
      id = R.id.btn_down;
      ImageView btnDown = ViewBindings.findChildViewById(rootView, id);
      if (btnDown == null) {
        break missingId;
      }

      id = R.id.btn_up;
      ImageView btnUp = ViewBindings.findChildViewById(rootView, id);
      if (btnUp == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // All three lookups succeeded to get here; a root that is not a LinearLayout throws
      // ClassCastException at this cast.
      return new ItemChapterOrderBinding((LinearLayout) rootView, btnDown, btnUp, tvName);
    }
    // id still holds the lookup that broke out, which is turned into its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
