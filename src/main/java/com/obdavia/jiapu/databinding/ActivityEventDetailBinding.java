/*
 * Gives typed access to the seven named views of the activity_event_detail layout under a
 * LinearLayout root: a cover ImageView and text views for the title, date, family name, content
 * and two header controls. inflate builds the tree and passes it to bind. bind resolves all seven
 * views in order and returns an instance only when none is missing; otherwise it throws, naming
 * the first absent id.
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

public final class ActivityEventDetailBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Typed as TextView despite the iv_ prefix, so the view with id iv_back must be a TextView or
     * subclass and callers get TextView methods; ivMore below follows the same rule.
     */
    @NonNull
    public final TextView ivBack;

    @NonNull
    public final ImageView ivCover;

    @NonNull
    public final TextView ivMore;

    @NonNull
    public final TextView tvContent;

    @NonNull
    public final TextView tvDate;

    @NonNull
    public final TextView tvFamilyName;

    @NonNull
    public final TextView tvTitle;

    private ActivityEventDetailBinding(@NonNull LinearLayout rootView, @NonNull TextView ivBack,
            @NonNull ImageView ivCover, @NonNull TextView ivMore, @NonNull TextView tvContent,
            @NonNull TextView tvDate, @NonNull TextView tvFamilyName, @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.ivBack = ivBack;
        this.ivCover = ivCover;
        this.ivMore = ivMore;
        this.tvContent = tvContent;
        this.tvDate = tvDate;
        this.tvFamilyName = tvFamilyName;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityEventDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing a null parent means the root receives no container layout parameters and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityEventDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating without attaching keeps the returned view the layout's own root, which bind
        // casts; the optional attach is done separately so parent can still supply layout
        // parameters.
        View root = inflater.inflate(R.layout.activity_event_detail, parent, false);
        if (attachToParent) {
            // Throws a NullPointerException if attachToParent is true but parent is null.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityEventDetailBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // Each step stores its id first, so breaking out leaves id pointing at the missing view,
        // and no later lookup runs.
        missingId: {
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

            id = R.id.iv_more;
            TextView ivMore = ViewBindings.findChildViewById(rootView, id);
            if (ivMore == null) {
                break missingId;
            }

            id = R.id.tv_content;
            TextView tvContent = ViewBindings.findChildViewById(rootView, id);
            if (tvContent == null) {
                break missingId;
            }

            id = R.id.tv_date;
            TextView tvDate = ViewBindings.findChildViewById(rootView, id);
            if (tvDate == null) {
                break missingId;
            }

            id = R.id.tv_family_name;
            TextView tvFamilyName = ViewBindings.findChildViewById(rootView, id);
            if (tvFamilyName == null) {
                break missingId;
            }

            id = R.id.tv_title;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // The root must be a LinearLayout; any other root class fails this cast with a
            // ClassCastException.
            return new ActivityEventDetailBinding((LinearLayout) rootView, ivBack, ivCover, ivMore,
                    tvContent, tvDate, tvFamilyName, tvTitle);
        }
        // Example: if iv_cover is absent, iv_back is found, id becomes R.id.iv_cover, and the
        // exception message ends with a name of the form package:id/iv_cover.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
