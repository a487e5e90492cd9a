/*
 * Binds R.layout.dialog_add_menu and exposes its two child LinearLayouts as final fields next to
 * the LinearLayout root. inflate builds the tree and calls bind, which finds both children by ID
 * or throws NullPointerException naming the first missing one, so a returned instance has both
 * fields set.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class DialogAddMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as LinearLayout, so bind fails with ClassCastException if the view under
   * R.id.btn_add_friend is some other class.
   */
  @NonNull
  public final LinearLayout btnAddFriend;

  @NonNull
  public final LinearLayout btnCreateGroup;

  private DialogAddMenuBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout btnAddFriend,
      @NonNull LinearLayout btnCreateGroup) {
    this.rootView = rootView;
    this.btnAddFriend = btnAddFriend;
    this.btnCreateGroup = btnCreateGroup;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAddMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAddMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the root passed to bind is the layout's own view; when attachToParent
    // is true, parent must be non-null.
    View root = inflater.inflate(R.layout.dialog_add_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAddMenuBinding bind(@NonNull View rootView) {
    int id;
    // On a failed lookup id keeps that view's ID and control jumps past the return to the throw.
    missingId: {
      id = R.id.btn_add_friend;
      LinearLayout btnAddFriend = ViewBindings.findChildViewById(rootView, id);
      if (btnAddFriend == null) {
        break missingId;
      }

      id = R.id.btn_create_group;
      LinearLayout btnCreateGroup = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateGroup == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded; the root must be a LinearLayout for the cast.
      return new DialogAddMenuBinding((LinearLayout) rootView, btnAddFriend, btnCreateGroup);
    }
    // Names the missing view by its resource name rather than its numeric ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
