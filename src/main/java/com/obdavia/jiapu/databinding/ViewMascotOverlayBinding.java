/*
 * Binds the view_mascot_overlay layout to six typed child views under a LinearLayout root.
 * Inflating and binding share one path: both inflate methods end in bind. bind looks up the
 * children in a fixed order and builds the object only when all six exist; otherwise it throws.
 * Nothing else is stored or set on the views.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ViewMascotOverlayBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final FrameLayout flMascot;

    @NonNull
    public final ImageView ivClose;

    @NonNull
    public final ImageView ivMascot;

    @NonNull
    public final ImageView ivTts;

    @NonNull
    public final LinearLayout llBubble;

    @NonNull
    public final TextView tvTip;

    /**
     * Private; only bind creates instances, after every lookup has succeeded.
     */
    private ViewMascotOverlayBinding(@NonNull LinearLayout rootView,
                                     @NonNull FrameLayout flMascot,
                                     @NonNull ImageView ivClose,
                                     @NonNull ImageView ivMascot,
                                     @NonNull ImageView ivTts,
                                     @NonNull LinearLayout llBubble,
                                     @NonNull TextView tvTip) {
        this.rootView = rootView;
        this.flMascot = flMascot;
        this.ivClose = ivClose;
        this.ivMascot = ivMascot;
        this.ivTts = ivTts;
        this.llBubble = llBubble;
        this.tvTip = tvTip;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewMascotOverlayBinding inflate(@NonNull LayoutInflater inflater) {
        // The no-parent overload leaves the root without layout parameters from its layout_
        // attributes until it is added to a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewMascotOverlayBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the result is the overlay's own root. A parent, if given, only
        // shapes the layout parameters, and attachToParent true then needs that parent to be
        // non-null.
        View root = inflater.inflate(R.layout.view_mascot_overlay, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewMascotOverlayBinding bind(@NonNull View rootView) {
        int id;
        // id is set before each search, so when a search returns null the break leaves that ID in
        // place. If fl_mascot and iv_close exist but iv_mascot does not, the message names
        // iv_mascot, and iv_tts, ll_bubble and tv_tip are never checked.
        missingId:
        {
            id = R.id.fl_mascot;
            FrameLayout flMascot = ViewBindings.findChildViewById(rootView, id);
            if (flMascot == null) {
                break missingId;
            }

            id = R.id.iv_close;
            ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
            if (ivClose == null) {
                break missingId;
            }

            id = R.id.iv_mascot;
            ImageView ivMascot = ViewBindings.findChildViewById(rootView, id);
            if (ivMascot == null) {
                break missingId;
            }

            id = R.id.iv_tts;
            ImageView ivTts = ViewBindings.findChildViewById(rootView, id);
            if (ivTts == null) {
                break missingId;
            }

            id = R.id.ll_bubble;
            LinearLayout llBubble = ViewBindings.findChildViewById(rootView, id);
            if (llBubble == null) {
                break missingId;
            }

            id = R.id.tv_tip;
            TextView tvTip = ViewBindings.findChildViewById(rootView, id);
            if (tvTip == null) {
                break missingId;
            }

            // The root must be a LinearLayout; otherwise the cast throws ClassCastException rather
            // than the NullPointerException below.
            return new ViewMascotOverlayBinding((LinearLayout) rootView, flMascot, ivClose, ivMascot,
                    ivTts, llBubble, tvTip);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
