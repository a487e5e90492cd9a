/*
 * Binds the item_user_message layout to seven typed child views plus its LinearLayout root.
 * Callers use inflate, optionally attaching to a parent, or call bind on a view inflated
 * elsewhere. Both paths end in bind, which checks every child in a fixed order and only then calls
 * the private constructor, so an instance never exists with a missing view. The object keeps no
 * state beyond these references.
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

public final class ItemUserMessageBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView btnDelete;

    @NonNull
    public final ImageView ivAvatar;

    @NonNull
    public final TextView tvAvatarLetter;

    @NonNull
    public final TextView tvContent;

    @NonNull
    public final TextView tvTime;

    @NonNull
    public final TextView tvTypeTag;

    @NonNull
    public final View viewUnreadDot;

    /**
     * Private, so bind is the only way an instance is made; it stores the references as given.
     */
    private ItemUserMessageBinding(@NonNull LinearLayout rootView,
                                   @NonNull TextView btnDelete,
                                   @NonNull ImageView ivAvatar,
                                   @NonNull TextView tvAvatarLetter,
                                   @NonNull TextView tvContent,
                                   @NonNull TextView tvTime,
                                   @NonNull TextView tvTypeTag,
                                   @NonNull View viewUnreadDot) {
        this.rootView = rootView;
        this.btnDelete = btnDelete;
        this.ivAvatar = ivAvatar;
        this.tvAvatarLetter = tvAvatarLetter;
        this.tvContent = tvContent;
        this.tvTime = tvTime;
        this.tvTypeTag = tvTypeTag;
        this.viewUnreadDot = viewUnreadDot;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemUserMessageBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing no parent means the root's layout_ attributes are not turned into layout
        // parameters at inflation time.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemUserMessageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToRoot false the call returns the inflated root itself, which is what bind
        // expects, and the parent is used only for layout parameters. Passing attachToParent true
        // requires a non-null parent, since addView is then called on it.
        View root = inflater.inflate(R.layout.item_user_message, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemUserMessageBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup first stores its ID in id, then leaves the block on a null result. For
        // example, if btn_delete and iv_avatar are found but tv_avatar_letter is not, the block
        // stops there and the exception names tv_avatar_letter, without checking the remaining
        // four.
        missingId:
        {
            id = R.id.btn_delete;
            TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
            if (btnDelete == null) {
                break missingId;
            }

            id = R.id.iv_avatar;
            ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
            if (ivAvatar == null) {
                break missingId;
            }

            id = R.id.tv_avatar_letter;
            TextView tvAvatarLetter = ViewBindings.findChildViewById(rootView, id);
            if (tvAvatarLetter == null) {
                break missingId;
            }

            id = R.id.tv_content;
            TextView tvContent = ViewBindings.findChildViewById(rootView, id);
            if (tvContent == null) {
                break missingId;
            }

            id = R.id.tv_time;
            TextView tvTime = ViewBindings.findChildViewById(rootView, id);
            if (tvTime == null) {
                break missingId;
            }

            id = R.id.tv_type_tag;
            TextView tvTypeTag = ViewBindings.findChildViewById(rootView, id);
            if (tvTypeTag == null) {
                break missingId;
            }

            id = R.id.view_unread_dot;
            View viewUnreadDot = ViewBindings.findChildViewById(rootView, id);
            if (viewUnreadDot == null) {
                break missingId;
            }

            // The cast needs the layout's root to be a LinearLayout; any other root type raises
            // ClassCastException here, after all children were found.
            return new ItemUserMessageBinding((LinearLayout) rootView, btnDelete, ivAvatar, tvAvatarLetter,
                    tvContent, tvTime, tvTypeTag, viewUnreadDot);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
