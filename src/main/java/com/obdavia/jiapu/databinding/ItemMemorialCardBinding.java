/*
 * Gives typed access to the item_memorial_card layout: a LinearLayout root with eleven required
 * children, namely three LinearLayouts, one ImageView and seven TextViews. Both inflate overloads
 * build the tree and hand it to bind. bind looks up the children one by one and either constructs
 * the binding with all eleven or throws, naming the first id it could not find. The fields are
 * final and assigned only in the private constructor, so each binding refers to one fixed set of
 * views.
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

public final class ItemMemorialCardBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, which returns the root passed to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * btnBow, btnComment and btnFlower are typed as LinearLayout, not as a button class. If the
   * layout changes any of them to another class, bind throws ClassCastException at the assignment.
   */
  @NonNull
  public final LinearLayout btnBow;

  @NonNull
  public final LinearLayout btnComment;

  @NonNull
  public final LinearLayout btnFlower;

  /**
   * The only ImageView in this binding; every other leaf view here is a TextView.
   */
  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final TextView tvBowCount;

  @NonNull
  public final TextView tvBowHint;

  @NonNull
  public final TextView tvCommentCount;

  @NonNull
  public final TextView tvFlowerCount;

  @NonNull
  public final TextView tvFlowerHint;

  @NonNull
  public final TextView tvMemorialDate;

  @NonNull
  public final TextView tvName;

  private ItemMemorialCardBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout btnBow,
      @NonNull LinearLayout btnComment, @NonNull LinearLayout btnFlower, @NonNull ImageView ivCover,
      @NonNull TextView tvBowCount, @NonNull TextView tvBowHint, @NonNull TextView tvCommentCount,
      @NonNull TextView tvFlowerCount, @NonNull TextView tvFlowerHint,
      @NonNull TextView tvMemorialDate, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.btnBow = btnBow;
    this.btnComment = btnComment;
    this.btnFlower = btnFlower;
    this.ivCover = ivCover;
    this.tvBowCount = tvBowCount;
    this.tvBowHint = tvBowHint;
    this.tvCommentCount = tvCommentCount;
    this.tvFlowerCount = tvFlowerCount;
    this.tvFlowerHint = tvFlowerHint;
    this.tvMemorialDate = tvMemorialDate;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMemorialCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent for layout params, leaving the caller to place getRoot()
    // in a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMemorialCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false for attachToRoot, so attaching rests on the addView call
    // below. That call requires a non-null parent.
    View root = inflater.inflate(R.layout.item_memorial_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMemorialCardBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found.
    int id;
    // Lookups follow field order, from btn_bow to tv_name, and stop at the first null. Example: if
    // tv_bow_hint is absent, the four lookups before it succeed, id is left as R.id.tv_bow_hint,
    // and the five later ids are not searched.
    missingId: {
      id = R.id.btn_bow;
      // Only views beneath rootView are searched, and the result is assigned as a LinearLayout.
      LinearLayout btnBow = ViewBindings.findChildViewById(rootView, id);
      if (btnBow == null) {
        break missingId;
      }

      id = R.id.btn_comment;
      LinearLayout btnComment = ViewBindings.findChildViewById(rootView, id);
      if (btnComment == null) {
        break missingId;
      }

      id = R.id.btn_flower;
      LinearLayout btnFlower = ViewBindings.findChildViewById(rootView, id);
      if (btnFlower == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.tv_bow_count;
      TextView tvBowCount = ViewBindings.findChildViewById(rootView, id);
      if (tvBowCount == null) {
        break missingId;
      }

      id = R.id.tv_bow_hint;
      TextView tvBowHint = ViewBindings.findChildViewById(rootView, id);
      if (tvBowHint == null) {
        break missingId;
      }

      id = R.id.tv_comment_count;
      TextView tvCommentCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCommentCount == null) {
        break missingId;
      }

      id = R.id.tv_flower_count;
      TextView tvFlowerCount = ViewBindings.findChildViewById(rootView, id);
      if (tvFlowerCount == null) {
        break missingId;
      }

      id = R.id.tv_flower_hint;
      TextView tvFlowerHint = ViewBindings.findChildViewById(rootView, id);
      if (tvFlowerHint == null) {
        break missingId;
      }

      id = R.id.tv_memorial_date;
      TextView tvMemorialDate = ViewBindings.findChildViewById(rootView, id);
      if (tvMemorialDate == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // Reached only when all eleven lookups found a view. The cast requires the layout root
      // itself to be a LinearLayout.
      return new ItemMemorialCardBinding((LinearLayout) rootView, btnBow, btnComment, btnFlower,
          ivCover, tvBowCount, tvBowHint, tvCommentCount, tvFlowerCount, tvFlowerHint,
          tvMemorialDate, tvName);
    }
    // getResourceName maps the int id to a package:id/entry name, which is appended to the
    // NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
