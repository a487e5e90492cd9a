/*
 * Gives typed access to the item_photo_card layout: a LinearLayout root, three ImageViews for
 * delete, edit and the photo, and one TextView for the description. inflate builds the tree,
 * optionally adds it to a parent, and passes it to bind. bind finds the four children in a fixed
 * order and creates the binding only when all are present. Otherwise it throws naming the first
 * absent id.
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

public final class ItemPhotoCardBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView btnDelete;

    @NonNull
    public final ImageView btnEdit;

    @NonNull
    public final ImageView ivPhoto;

    @NonNull
    public final TextView tvDesc;

    /**
     * Parameters are positional and follow the order used in bind; the fields are final, so the
     * references never change after construction.
     */
    private ItemPhotoCardBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnDelete,
            @NonNull ImageView btnEdit, @NonNull ImageView ivPhoto, @NonNull TextView tvDesc) {
        this.rootView = rootView;
        this.btnDelete = btnDelete;
        this.btnEdit = btnEdit;
        this.ivPhoto = ivPhoto;
        this.tvDesc = tvDesc;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemPhotoCardBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses no parent and no attaching, so the root has no layout parameters until some
        // container adds it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPhotoCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater is given the parent only to build layout parameters, and attaching stays
        // false so the item root is what gets returned.
        View root = inflater.inflate(R.layout.item_photo_card, parent, false);
        // addView is called on parent here, so parent must be non-null when attachToParent is
        // true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPhotoCardBinding bind(@NonNull View rootView) {
        int id;
        // Any null check that fails leaves this block and reaches the throw, with id set to the
        // view that was not found.
        missingId:
        {
            // Order is btn_delete, btn_edit, iv_photo, then tv_desc. If btn_edit and tv_desc are
            // both absent, btn_edit is the one named.
            id = R.id.btn_delete;
            ImageView btnDelete = ViewBindings.findChildViewById(rootView, id);
            if (btnDelete != null) {
                id = R.id.btn_edit;
                ImageView btnEdit = ViewBindings.findChildViewById(rootView, id);
                if (btnEdit != null) {
                    id = R.id.iv_photo;
                    ImageView ivPhoto = ViewBindings.findChildViewById(rootView, id);
                    if (ivPhoto != null) {
                        id = R.id.tv_desc;
                        TextView tvDesc = ViewBindings.findChildViewById(rootView, id);
                        if (tvDesc != null) {
                            // The root must be a LinearLayout, or the cast throws
                            // ClassCastException.
                            return new ItemPhotoCardBinding((LinearLayout) rootView, btnDelete, btnEdit, ivPhoto,
                                    tvDesc);
                        }
                    }
                }
            }
            break missingId;
        }
        String missingId2 = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId2));
    }
}
