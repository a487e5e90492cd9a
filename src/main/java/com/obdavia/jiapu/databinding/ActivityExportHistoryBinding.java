/*
 * Binds the activity_export_history layout: a ConstraintLayout root with a ConstraintLayout top
 * bar, a back ImageView, an export button, a list LinearLayout and an empty-state LinearLayout.
 * The inflate methods build the tree and call bind, which checks all five views in order. It
 * returns an instance only when every view is present and otherwise throws, naming the first
 * missing id.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityExportHistoryBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView btnExport;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final LinearLayout llEmpty;

    @NonNull
    public final LinearLayout llList;

    /**
     * This binding expects top_bar to be a ConstraintLayout; a view of another class under that id
     * makes bind throw a ClassCastException.
     */
    @NonNull
    public final ConstraintLayout topBar;

    private ActivityExportHistoryBinding(@NonNull ConstraintLayout rootView,
            @NonNull TextView btnExport, @NonNull ImageView ivBack, @NonNull LinearLayout llEmpty,
            @NonNull LinearLayout llList, @NonNull ConstraintLayout topBar) {
        this.rootView = rootView;
        this.btnExport = btnExport;
        this.ivBack = ivBack;
        this.llEmpty = llEmpty;
        this.llList = llList;
        this.topBar = topBar;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityExportHistoryBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent the root gets no container layout parameters and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityExportHistoryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is never handed to the inflater, so the result stays the layout root
        // rather than parent, and bind can cast it.
        View root = inflater.inflate(R.layout.activity_export_history, parent, false);
        if (attachToParent) {
            // parent must be non-null when attachToParent is true, or this throws a
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityExportHistoryBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // Each lookup sets id first, so a break leaves id naming the absent view, and views after
        // it are never searched.
        missingId: {
            id = R.id.btn_export;
            TextView btnExport = ViewBindings.findChildViewById(rootView, id);
            if (btnExport == null) {
                break missingId;
            }

            id = R.id.iv_back;
            ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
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

            id = R.id.top_bar;
            ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
            if (topBar == null) {
                break missingId;
            }

            // The root must itself be a ConstraintLayout or this cast throws a ClassCastException.
            return new ActivityExportHistoryBinding((ConstraintLayout) rootView, btnExport, ivBack,
                    llEmpty, llList, topBar);
        }
        // Example: if btn_export and iv_back exist but ll_list does not, the message ends with a
        // name of the form package:id/ll_list.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
