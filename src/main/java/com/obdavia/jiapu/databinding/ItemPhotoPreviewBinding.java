/*
 * Binds the item_photo_preview layout, a FrameLayout root with a PhotoView from the chrisbanes
 * PhotoView library and a description TextView. inflate builds the view tree and calls bind. bind
 * returns a binding only if both children are found, and otherwise throws naming the missing one.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.chrisbanes.photoview.PhotoView;
import com.obdavia.jiapu.R;

public final class ItemPhotoPreviewBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final PhotoView ivPreview;

    @NonNull
    public final TextView tvDescPreview;

    /**
     * Stores the root and the two children in the order bind supplies them.
     */
    private ItemPhotoPreviewBinding(@NonNull FrameLayout rootView, @NonNull PhotoView ivPreview,
            @NonNull TextView tvDescPreview) {
        this.rootView = rootView;
        this.ivPreview = ivPreview;
        this.tvDescPreview = tvDescPreview;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemPhotoPreviewBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root stays detached and has no layout parameters from a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPhotoPreviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attaching stays false so the root is returned; the parent is passed only so the root
        // gets layout parameters built from it.
        View root = inflater.inflate(R.layout.item_photo_preview, parent, false);
        // parent must be non-null here, or addView throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPhotoPreviewBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            // iv_preview is checked before tv_desc_preview, so if both are missing only iv_preview
            // is named. The assignment to a PhotoView variable also requires that element to be a
            // PhotoView.
            id = R.id.iv_preview;
            PhotoView ivPreview = ViewBindings.findChildViewById(rootView, id);
            if (ivPreview != null) {
                id = R.id.tv_desc_preview;
                TextView tvDescPreview = ViewBindings.findChildViewById(rootView, id);
                if (tvDescPreview != null) {
                    // Unlike the LinearLayout-rooted items, this layout's root must be a
                    // FrameLayout, or the cast throws ClassCastException.
                    return new ItemPhotoPreviewBinding((FrameLayout) rootView, ivPreview, tvDescPreview);
                }
            }
            break missingId;
        }
        String missingId2 = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId2));
    }
}
