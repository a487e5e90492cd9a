/*
 * Exposes the thirteen children of the item_post_image_text layout as typed final fields,
 * alongside its LinearLayout root. The children are a FrameLayout, a GridLayout, two ImageViews
 * and nine TextViews. The inflate overloads create the tree and pass it to bind, which looks up
 * all thirteen ids in a fixed order. The instance is constructed only after every lookup succeeds.
 * The first missing id stops the lookups and makes bind throw a NullPointerException carrying that
 * id's resource name.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ItemPostImageTextBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * A FrameLayout, not an ImageView; any content for it is placed inside this container.
     */
    @NonNull
    public final FrameLayout flAuthorAvatar;

    /**
     * Typed as android.widget.GridLayout, so the gl_images element must be that class or a
     * subclass, or the assignment in bind throws ClassCastException.
     */
    @NonNull
    public final GridLayout glImages;

    @NonNull
    public final ImageView ivCollect;

    /**
     * Declared as a TextView, matching the TextView variable bind assigns from the iv_delete
     * lookup. If the layout element were an ImageView, that assignment would throw
     * ClassCastException.
     */
    @NonNull
    public final TextView ivDelete;

    /**
     * Like ivDelete, this field holds a TextView found by the iv_edit id.
     */
    @NonNull
    public final TextView ivEdit;

    @NonNull
    public final ImageView ivLike;

    @NonNull
    public final TextView tvAuthorName;

    @NonNull
    public final TextView tvCommentCount;

    @NonNull
    public final TextView tvLikeCount;

    @NonNull
    public final TextView tvTag;

    @NonNull
    public final TextView tvTime;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final TextView tvViewCount;

    /**
     * All fourteen arguments are positional, and their order must match the single call in bind
     * exactly. Several share the TextView type, so a swap would still compile but bind views to
     * the wrong fields.
     */
    private ItemPostImageTextBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout flAuthorAvatar,
            @NonNull GridLayout glImages, @NonNull ImageView ivCollect, @NonNull TextView ivDelete,
            @NonNull TextView ivEdit, @NonNull ImageView ivLike, @NonNull TextView tvAuthorName,
            @NonNull TextView tvCommentCount, @NonNull TextView tvLikeCount, @NonNull TextView tvTag,
            @NonNull TextView tvTime, @NonNull TextView tvTitle, @NonNull TextView tvViewCount) {
        this.rootView = rootView;
        this.flAuthorAvatar = flAuthorAvatar;
        this.glImages = glImages;
        this.ivCollect = ivCollect;
        this.ivDelete = ivDelete;
        this.ivEdit = ivEdit;
        this.ivLike = ivLike;
        this.tvAuthorName = tvAuthorName;
        this.tvCommentCount = tvCommentCount;
        this.tvLikeCount = tvLikeCount;
        this.tvTag = tvTag;
        this.tvTime = tvTime;
        this.tvTitle = tvTitle;
        this.tvViewCount = tvViewCount;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemPostImageTextBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates detached from any parent, so the root has no container layout parameters until
        // it is added somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPostImageTextBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing parent with attach false gives the root layout parameters from the parent and
        // returns the root itself, not the parent.
        View root = inflater.inflate(R.layout.item_post_image_text, parent, false);
        // attachToParent true requires a non-null parent, since addView is then called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPostImageTextBinding bind(@NonNull View rootView) {
        int id;
        // Each of the thirteen null checks that fails drops out to the end of this block, and the
        // throw after it reads whatever id was assigned last.
        missingId:
        {
            // Lookups go from fl_author_avatar to tv_view_count and stop at the first miss. For
            // example, with iv_like and tv_tag both absent, id is R.id.iv_like when the block
            // exits and only that view is named.
            id = R.id.fl_author_avatar;
            FrameLayout flAuthorAvatar = ViewBindings.findChildViewById(rootView, id);
            if (flAuthorAvatar != null) {
                id = R.id.gl_images;
                GridLayout glImages = ViewBindings.findChildViewById(rootView, id);
                if (glImages != null) {
                    id = R.id.iv_collect;
                    ImageView ivCollect = ViewBindings.findChildViewById(rootView, id);
                    if (ivCollect != null) {
                        id = R.id.iv_delete;
                        TextView ivDelete = ViewBindings.findChildViewById(rootView, id);
                        if (ivDelete != null) {
                            id = R.id.iv_edit;
                            TextView ivEdit = ViewBindings.findChildViewById(rootView, id);
                            if (ivEdit != null) {
                                id = R.id.iv_like;
                                ImageView ivLike = ViewBindings.findChildViewById(rootView, id);
                                if (ivLike != null) {
                                    id = R.id.tv_author_name;
                                    TextView tvAuthorName = ViewBindings.findChildViewById(rootView, id);
                                    if (tvAuthorName != null) {
                                        id = R.id.tv_comment_count;
                                        TextView tvCommentCount = ViewBindings.findChildViewById(rootView, id);
                                        if (tvCommentCount != null) {
                                            id = R.id.tv_like_count;
                                            TextView tvLikeCount = ViewBindings.findChildViewById(rootView, id);
                                            if (tvLikeCount != null) {
                                                id = R.id.tv_tag;
                                                TextView tvTag = ViewBindings.findChildViewById(rootView, id);
                                                if (tvTag != null) {
                                                    id = R.id.tv_time;
                                                    TextView tvTime = ViewBindings.findChildViewById(rootView, id);
                                                    if (tvTime != null) {
                                                        id = R.id.tv_title;
                                                        TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
                                                        if (tvTitle != null) {
                                                            id = R.id.tv_view_count;
                                                            TextView tvViewCount = ViewBindings.findChildViewById(rootView, id);
                                                            if (tvViewCount != null) {
                                                                // Reached only when all thirteen children were
                                                                // found. The root must also be a LinearLayout, or
                                                                // the cast throws ClassCastException.
                                                                return new ItemPostImageTextBinding(
                                                                        (LinearLayout) rootView, flAuthorAvatar,
                                                                        glImages, ivCollect, ivDelete, ivEdit, ivLike,
                                                                        tvAuthorName, tvCommentCount, tvLikeCount, tvTag,
                                                                        tvTime, tvTitle, tvViewCount);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            break missingId;
        }
        // Resolves the failed id to its package-qualified resource name, which is appended to the
        // fixed message prefix.
        String missingId2 = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId2));
    }
}
