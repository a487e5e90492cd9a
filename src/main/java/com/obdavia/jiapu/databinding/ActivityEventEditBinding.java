/*
 * Binds the activity_event_edit layout, a LinearLayout root with inputs for title, content and
 * date, a cover area made of a FrameLayout and an ImageView, and save, delete, remove-cover and
 * add controls. Use inflate to build the tree or bind to wrap one already built; both paths end in
 * bind. bind looks up the twelve views in turn and constructs the object only after all are found,
 * so no public field is null. A missing view stops bind with an exception naming the first absent
 * id.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityEventEditBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView btnDelete;

    @NonNull
    public final TextView btnRemoveCover;

    @NonNull
    public final TextView btnSave;

    @NonNull
    public final EditText etContent;

    @NonNull
    public final EditText etTitle;

    @NonNull
    public final FrameLayout flCover;

    /**
     * A TextView despite the iv_ prefix; the layout's iv_back view must be a TextView or subclass,
     * or bind throws a ClassCastException.
     */
    @NonNull
    public final TextView ivBack;

    @NonNull
    public final ImageView ivCover;

    @NonNull
    public final LinearLayout llDate;

    @NonNull
    public final TextView tvAdd;

    /**
     * An EditText despite the tv_ prefix, so the tv_date view must be editable text of that class
     * for bind to succeed.
     */
    @NonNull
    public final EditText tvDate;

    @NonNull
    public final TextView tvTopTitle;

    /**
     * Only bind calls this, after checking each argument for null, so the constructor stores the
     * references without checks of its own.
     */
    private ActivityEventEditBinding(@NonNull LinearLayout rootView, @NonNull TextView btnDelete,
            @NonNull TextView btnRemoveCover, @NonNull TextView btnSave, @NonNull EditText etContent,
            @NonNull EditText etTitle, @NonNull FrameLayout flCover, @NonNull TextView ivBack,
            @NonNull ImageView ivCover, @NonNull LinearLayout llDate, @NonNull TextView tvAdd,
            @NonNull EditText tvDate, @NonNull TextView tvTopTitle) {
        this.rootView = rootView;
        this.btnDelete = btnDelete;
        this.btnRemoveCover = btnRemoveCover;
        this.btnSave = btnSave;
        this.etContent = etContent;
        this.etTitle = etTitle;
        this.flCover = flCover;
        this.ivBack = ivBack;
        this.ivCover = ivCover;
        this.llDate = llDate;
        this.tvAdd = tvAdd;
        this.tvDate = tvDate;
        this.tvTopTitle = tvTopTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityEventEditBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses no parent, so the root is neither attached nor given container layout parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityEventEditBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is never passed to the inflater. Attaching there would make inflate
        // return parent instead of the layout root, which bind needs; parent still shapes the
        // layout parameters.
        View root = inflater.inflate(R.layout.activity_event_edit, parent, false);
        if (attachToParent) {
            // Needs a non-null parent; attachToParent true with a null parent throws a
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityEventEditBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // The id variable is assigned before each search of rootView's descendants, so a break out
        // of this block leaves it naming the first missing view. Order matters only for which id
        // is reported.
        missingId: {
            id = R.id.btn_delete;
            TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
            if (btnDelete == null) {
                break missingId;
            }

            id = R.id.btn_remove_cover;
            TextView btnRemoveCover = ViewBindings.findChildViewById(rootView, id);
            if (btnRemoveCover == null) {
                break missingId;
            }

            id = R.id.btn_save;
            TextView btnSave = ViewBindings.findChildViewById(rootView, id);
            if (btnSave == null) {
                break missingId;
            }

            id = R.id.et_content;
            EditText etContent = ViewBindings.findChildViewById(rootView, id);
            if (etContent == null) {
                break missingId;
            }

            id = R.id.et_title;
            EditText etTitle = ViewBindings.findChildViewById(rootView, id);
            if (etTitle == null) {
                break missingId;
            }

            id = R.id.fl_cover;
            FrameLayout flCover = ViewBindings.findChildViewById(rootView, id);
            if (flCover == null) {
                break missingId;
            }

            id = R.id.iv_back;
            TextView ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                break missingId;
            }

            id = R.id.iv_cover;
            ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
            if (ivCover == null) {
                break missingId;
            }

            id = R.id.ll_date;
            LinearLayout llDate = ViewBindings.findChildViewById(rootView, id);
            if (llDate == null) {
                break missingId;
            }

            id = R.id.tv_add;
            TextView tvAdd = ViewBindings.findChildViewById(rootView, id);
            if (tvAdd == null) {
                break missingId;
            }

            id = R.id.tv_date;
            EditText tvDate = ViewBindings.findChildViewById(rootView, id);
            if (tvDate == null) {
                break missingId;
            }

            id = R.id.tv_top_title;
            TextView tvTopTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTopTitle == null) {
                break missingId;
            }

            // Succeeds only if the layout root is a LinearLayout; otherwise the cast throws a
            // ClassCastException.
            return new ActivityEventEditBinding((LinearLayout) rootView, btnDelete, btnRemoveCover,
                    btnSave, etContent, etTitle, flCover, ivBack, ivCover, llDate, tvAdd, tvDate,
                    tvTopTitle);
        }
        // Example: if all views through fl_cover exist but iv_back does not, id is R.id.iv_back
        // and the message ends with a name of the form package:id/iv_back.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
