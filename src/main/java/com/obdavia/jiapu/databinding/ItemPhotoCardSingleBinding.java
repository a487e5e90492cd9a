/*
 * Binds the item_photo_card_single layout using the same four child ids as ItemPhotoCardBinding:
 * btn_delete, btn_edit, iv_photo and tv_desc. Both inflate overloads create this layout's view
 * tree and then call bind. bind requires all four children, plus a LinearLayout root, before it
 * builds the instance. A missing child makes bind throw a NullPointerException with that child's
 * resource name.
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

public final class ItemPhotoCardSingleBinding implements ViewBinding {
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
     * Takes the root and the four children in the order bind passes them; each goes into the field
     * of the same name.
     */
    private ItemPhotoCardSingleBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnDelete,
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
    public static ItemPhotoCardSingleBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates detached and without a parent, so no container layout parameters are applied to
        // the root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPhotoCardSingleBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Supplying parent while keeping attach false gives the root layout parameters from the
        // parent and returns the root, not the parent.
        View root = inflater.inflate(R.layout.item_photo_card_single, parent, false);
        // A true attachToParent with a null parent makes addView throw NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPhotoCardSingleBinding bind(@NonNull View rootView) {
        int id;
        // All failed checks leave through the end of this block and reach the throw, where id
        // names the lookup that returned null.
        missingId:
        {
            // Each assignment to id comes before its lookup, so the error always names the first
            // missing view in this order.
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
                            // The root must be a LinearLayout for this cast to succeed; otherwise
                            // ClassCastException is thrown.
                            return new ItemPhotoCardSingleBinding((LinearLayout) rootView, btnDelete, btnEdit, ivPhoto,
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
