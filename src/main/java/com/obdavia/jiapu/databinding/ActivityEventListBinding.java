/*
 * Binds the activity_event_list layout: a LinearLayout root with an add button, a back control, a
 * title and two LinearLayouts, one for list content and one for the empty state. inflate builds
 * the tree and passes it to bind. bind finds the five views in order and only then builds the
 * instance; otherwise it throws with the name of the first missing id.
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

public final class ActivityEventListBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView btnAdd;

    /**
     * Typed as TextView, so the layout's iv_back must be a TextView or subclass for bind to
     * succeed.
     */
    @NonNull
    public final TextView ivBack;

    @NonNull
    public final LinearLayout llEmpty;

    @NonNull
    public final LinearLayout llList;

    @NonNull
    public final TextView tvTitle;

    private ActivityEventListBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAdd,
            @NonNull TextView ivBack, @NonNull LinearLayout llEmpty, @NonNull LinearLayout llList,
            @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnAdd = btnAdd;
        this.ivBack = ivBack;
        this.llEmpty = llEmpty;
        this.llList = llList;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityEventListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityEventListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the returned view is the layout root that bind casts; parent only
        // contributes layout parameters until the optional addView below.
        View root = inflater.inflate(R.layout.activity_event_list, parent, false);
        if (attachToParent) {
            // A null parent with attachToParent true throws a NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityEventListBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // Because id is set before each lookup, a break leaves the missing view's id for the error
        // message below; lookups after the first absent view are skipped.
        missingId: {
            id = R.id.btn_add;
            TextView btnAdd = ViewBindings.findChildViewById(rootView, id);
            if (btnAdd == null) {
                break missingId;
            }

            id = R.id.iv_back;
            TextView ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                break missingId;
            }

            id = R.id.ll_empty;
            LinearLayout llEmpty = ViewBindings.findChildViewById(rootView, id);
            if (llEmpty == null) {
                break missingId;
            }

            id = R.id.ll_list;
            LinearLayout llList = ViewBindings.findChildViewById(rootView, id);
            if (llList == null) {
                break missingId;
            }

            id = R.id.tv_title;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // Throws a ClassCastException if the root is not a LinearLayout.
            return new ActivityEventListBinding((LinearLayout) rootView, btnAdd, ivBack, llEmpty, llList,
                    tvTitle);
        }
        // Example: if ll_empty is absent, btn_add and iv_back are found first, id is
        // R.id.ll_empty, and the message ends with a name of the form package:id/ll_empty.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
