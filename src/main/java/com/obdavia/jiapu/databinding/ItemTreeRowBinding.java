/*
 * Binds the item_tree_row layout to typed view fields. Either inflate method builds the view tree
 * and hands its root to bind, which looks up the two required children and creates the object
 * through the private constructor. The object holds only these view references, and getRoot
 * returns the outer LinearLayout.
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

public final class ItemTreeRowBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout llNodes;

    @NonNull
    public final TextView tvGenerationLabel;

    private ItemTreeRowBinding(@NonNull LinearLayout rootView,
                               @NonNull LinearLayout llNodes,
                               @NonNull TextView tvGenerationLabel) {
        this.rootView = rootView;
        this.llNodes = llNodes;
        this.tvGenerationLabel = tvGenerationLabel;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemTreeRowBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's layout_ attributes produce no layout parameters until some
        // container adds the view.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTreeRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so inflate returns the layout's own root rather than the
        // parent. The parent only supplies layout parameters, and attaching happens below, which
        // needs a non-null parent.
        View root = inflater.inflate(R.layout.item_tree_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTreeRowBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup stores its ID in id before searching, so a break leaves the first missing ID
        // there for the exception. For example, with ll_nodes found and tv_generation_label
        // absent, the message names tv_generation_label.
        missingId:
        {
            id = R.id.ll_nodes;
            LinearLayout llNodes = ViewBindings.findChildViewById(rootView, id);
            if (llNodes == null) {
                break missingId;
            }

            id = R.id.tv_generation_label;
            TextView tvGenerationLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvGenerationLabel == null) {
                break missingId;
            }

            return new ItemTreeRowBinding((LinearLayout) rootView, llNodes, tvGenerationLabel);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
