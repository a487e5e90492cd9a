/*
 * Holds typed references to the root LinearLayout of the item_message_session layout and to its
 * six children: one ImageView and five TextViews. Both inflate overloads build the view tree and
 * end in bind, and bind can also be called directly on a view that is already inflated. bind sets
 * every public field once and throws instead of returning if any child is absent, so the fields
 * are never null.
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

public final class ItemMessageSessionBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView ivAvatar;

    @NonNull
    public final TextView tvAvatar;

    @NonNull
    public final TextView tvLastMsg;

    @NonNull
    public final TextView tvTime;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final TextView tvUnread;

    /**
     * Arguments are positional and must arrive in the same order bind passes them; the ImageView
     * is stored in ivAvatar.
     */
    private ItemMessageSessionBinding(@NonNull LinearLayout rootView, @NonNull ImageView ageView,
            @NonNull TextView tvAvatar, @NonNull TextView tvLastMsg, @NonNull TextView tvTime,
            @NonNull TextView tvTitle, @NonNull TextView tvUnread) {
        this.rootView = rootView;
        this.ivAvatar = ageView;
        this.tvAvatar = tvAvatar;
        this.tvLastMsg = tvLastMsg;
        this.tvTime = tvTime;
        this.tvTitle = tvTitle;
        this.tvUnread = tvUnread;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemMessageSessionBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout parameters from a container and is
        // not attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemMessageSessionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing parent with attach set to false lets the inflater build layout parameters from
        // the parent but still return the item root rather than the parent. Attaching is then done
        // by hand below.
        View root = inflater.inflate(R.layout.item_message_session, parent, false);
        // When attachToParent is true, parent must be non-null, or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemMessageSessionBinding bind(@NonNull View rootView) {
        int id;
        // The labelled block sends every failed lookup to the one error path below, with id still
        // holding the id of the missing view.
        missingId:
        {
            // Each id is stored before its lookup, so if iv_avatar is absent the message names
            // iv_avatar and no later lookup runs.
            id = R.id.iv_avatar;
            ImageView ageView = ViewBindings.findChildViewById(rootView, id);
            if (ageView != null) {
                id = R.id.tv_avatar;
                TextView tvAvatar = ViewBindings.findChildViewById(rootView, id);
                if (tvAvatar != null) {
                    id = R.id.tv_last_msg;
                    TextView tvLastMsg = ViewBindings.findChildViewById(rootView, id);
                    if (tvLastMsg != null) {
                        id = R.id.tv_time;
                        TextView tvTime = ViewBindings.findChildViewById(rootView, id);
                        if (tvTime != null) {
                            id = R.id.tv_title;
                            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
                            if (tvTitle != null) {
                                id = R.id.tv_unread;
                                TextView tvUnread = ViewBindings.findChildViewById(rootView, id);
                                if (tvUnread != null) {
                                    // The root must be a LinearLayout, or this cast throws
                                    // ClassCastException.
                                    return new ItemMessageSessionBinding((LinearLayout) rootView, ageView, tvAvatar,
                                            tvLastMsg, tvTime, tvTitle, tvUnread);
                                }
                            }
                        }
                    }
                }
            }
            break missingId;
        }
        // Converts the numeric id into its full resource name for the exception text.
        String missingId2 = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId2));
    }
}
