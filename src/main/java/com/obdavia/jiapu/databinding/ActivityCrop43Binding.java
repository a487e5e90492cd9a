/*
 * Binds the activity_crop43 layout: a ConstraintLayout root holding the app's Crop43View in a
 * FrameLayout, a zoom SeekBar, a bottom LinearLayout with two buttons and a RelativeLayout top bar
 * with a cancel label. The inflate methods build the tree and hand it to bind, which looks up all
 * eight views and only then constructs the object. Every public field is therefore non-null once
 * an instance exists.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;
import com.obdavia.jiapu.widget.Crop43View;

public final class ActivityCrop43Binding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView btnCancel;

    @NonNull
    public final TextView btnOk;

    @NonNull
    public final Crop43View cropView;

    @NonNull
    public final FrameLayout flCrop;

    @NonNull
    public final LinearLayout llBottom;

    @NonNull
    public final SeekBar sbZoom;

    /**
     * This binding expects top_bar to be a RelativeLayout; the view with that id in this layout
     * must be of that class or bind throws a ClassCastException.
     */
    @NonNull
    public final RelativeLayout topBar;

    @NonNull
    public final TextView tvCancelTop;

    private ActivityCrop43Binding(@NonNull ConstraintLayout rootView, @NonNull TextView btnCancel,
            @NonNull TextView btnOk, @NonNull Crop43View cropView, @NonNull FrameLayout flCrop,
            @NonNull LinearLayout llBottom, @NonNull SeekBar sbZoom, @NonNull RelativeLayout topBar,
            @NonNull TextView tvCancelTop) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btnOk = btnOk;
        this.cropView = cropView;
        this.flCrop = flCrop;
        this.llBottom = llBottom;
        this.sbZoom = sbZoom;
        this.topBar = topBar;
        this.tvCancelTop = tvCancelTop;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCrop43Binding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root is inflated without container layout parameters and left
        // unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCrop43Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false keeps the returned view the layout root that bind
        // expects, while parent still provides layout parameters; attaching happens afterwards by
        // hand.
        View root = inflater.inflate(R.layout.activity_crop43, parent, false);
        if (attachToParent) {
            // parent must be non-null whenever attachToParent is true, or addView throws a
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCrop43Binding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // id is set before every lookup, so a break leaves it holding the first view found
        // missing; the views after it are not searched.
        missingId: {
            id = R.id.btn_cancel;
            TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.btn_ok;
            TextView btnOk = ViewBindings.findChildViewById(rootView, id);
            if (btnOk == null) {
                break missingId;
            }

            id = R.id.crop_view;
            // Crop43View comes from the app's widget package; the view under crop_view must be
            // that class or a subclass for this assignment to succeed.
            Crop43View cropView = ViewBindings.findChildViewById(rootView, id);
            if (cropView == null) {
                break missingId;
            }

            id = R.id.fl_crop;
            FrameLayout flCrop = ViewBindings.findChildViewById(rootView, id);
            if (flCrop == null) {
                break missingId;
            }

            id = R.id.ll_bottom;
            LinearLayout llBottom = ViewBindings.findChildViewById(rootView, id);
            if (llBottom == null) {
                break missingId;
            }

            id = R.id.sb_zoom;
            SeekBar sbZoom = ViewBindings.findChildViewById(rootView, id);
            if (sbZoom == null) {
                break missingId;
            }

            id = R.id.top_bar;
            RelativeLayout topBar = ViewBindings.findChildViewById(rootView, id);
            if (topBar == null) {
                break missingId;
            }

            id = R.id.tv_cancel_top;
            TextView tvCancelTop = ViewBindings.findChildViewById(rootView, id);
            if (tvCancelTop == null) {
                break missingId;
            }

            // Fails with a ClassCastException if the layout root is not a ConstraintLayout.
            return new ActivityCrop43Binding((ConstraintLayout) rootView, btnCancel, btnOk, cropView,
                    flCrop, llBottom, sbZoom, topBar, tvCancelTop);
        }
        // Example: with btn_cancel and btn_ok present but crop_view absent, id holds
        // R.id.crop_view and the message reports a name of the form package:id/crop_view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
