/*
 * Binds the item_video_feed layout, whose root is a ConstraintLayout, to fifteen typed child views
 * including a media3 PlayerView. inflate creates the view tree and passes its root to bind, and
 * bind may also be called directly on a view inflated elsewhere. bind looks up every child in the
 * order the fields are declared and builds the object only once all are present, so each public
 * field is non-null for the life of the instance. Apart from these view references the class holds
 * no state and does not configure the views.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ItemVideoFeedBinding implements ViewBinding {
    /**
     * Kept private and typed as ConstraintLayout; callers reach it through getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView btnExpand;

    @NonNull
    public final TextView btnFollow;

    @NonNull
    public final FrameLayout flAvatar;

    @NonNull
    public final ImageView ivCollect;

    @NonNull
    public final ImageView ivComment;

    @NonNull
    public final ImageView ivLike;

    @NonNull
    public final ImageView ivPlayPause;

    @NonNull
    public final ImageView ivShare;

    /**
     * A media3 UI view; this class only stores the reference and attaches no player to it.
     */
    @NonNull
    public final PlayerView playerView;

    @NonNull
    public final ScrollView svDesc;

    @NonNull
    public final TextView tvAuthorName;

    @NonNull
    public final TextView tvCommentCount;

    @NonNull
    public final TextView tvLikeCount;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final TextView tvViewCount;

    /**
     * Private, so every instance comes from bind after all lookups have succeeded.
     */
    private ItemVideoFeedBinding(@NonNull ConstraintLayout rootView,
                                 @NonNull TextView btnExpand,
                                 @NonNull TextView btnFollow,
                                 @NonNull FrameLayout flAvatar,
                                 @NonNull ImageView ivCollect,
                                 @NonNull ImageView ivComment,
                                 @NonNull ImageView ivLike,
                                 @NonNull ImageView ivPlayPause,
                                 @NonNull ImageView ivShare,
                                 @NonNull PlayerView playerView,
                                 @NonNull ScrollView svDesc,
                                 @NonNull TextView tvAuthorName,
                                 @NonNull TextView tvCommentCount,
                                 @NonNull TextView tvLikeCount,
                                 @NonNull TextView tvTitle,
                                 @NonNull TextView tvViewCount) {
        this.rootView = rootView;
        this.btnExpand = btnExpand;
        this.btnFollow = btnFollow;
        this.flAvatar = flAvatar;
        this.ivCollect = ivCollect;
        this.ivComment = ivComment;
        this.ivLike = ivLike;
        this.ivPlayPause = ivPlayPause;
        this.ivShare = ivShare;
        this.playerView = playerView;
        this.svDesc = svDesc;
        this.tvAuthorName = tvAuthorName;
        this.tvCommentCount = tvCommentCount;
        this.tvLikeCount = tvLikeCount;
        this.tvTitle = tvTitle;
        this.tvViewCount = tvViewCount;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        // Returns the same ConstraintLayout given to the constructor, which is the view a caller
        // adds to a container.
        return rootView;
    }

    @NonNull
    public static ItemVideoFeedBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root's layout_ attributes yield no layout parameters until a
        // container adds the view.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemVideoFeedBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is never asked to attach, so it returns the inflated ConstraintLayout root
        // rather than the parent; the parent only lets it build matching layout parameters.
        View root = inflater.inflate(R.layout.item_video_feed, parent, false);
        // Attaching is done here by hand, which needs parent to be non-null whenever
        // attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemVideoFeedBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in a fixed order, and each assigns id before searching, so a null result
        // breaks out with that ID still in id. For example, if the first six views are found and
        // iv_play_pause is not, bind stops there and reports iv_play_pause without looking for the
        // later eight.
        missingId:
        {
            id = R.id.btn_expand;
            TextView btnExpand = ViewBindings.findChildViewById(rootView, id);
            if (btnExpand == null) {
                break missingId;
            }

            id = R.id.btn_follow;
            TextView btnFollow = ViewBindings.findChildViewById(rootView, id);
            if (btnFollow == null) {
                break missingId;
            }

            id = R.id.fl_avatar;
            FrameLayout flAvatar = ViewBindings.findChildViewById(rootView, id);
            if (flAvatar == null) {
                break missingId;
            }

            id = R.id.iv_collect;
            ImageView ivCollect = ViewBindings.findChildViewById(rootView, id);
            if (ivCollect == null) {
                break missingId;
            }

            id = R.id.iv_comment;
            ImageView ivComment = ViewBindings.findChildViewById(rootView, id);
            if (ivComment == null) {
                break missingId;
            }

            id = R.id.iv_like;
            ImageView ivLike = ViewBindings.findChildViewById(rootView, id);
            if (ivLike == null) {
                break missingId;
            }

            id = R.id.iv_play_pause;
            ImageView ivPlayPause = ViewBindings.findChildViewById(rootView, id);
            if (ivPlayPause == null) {
                break missingId;
            }

            id = R.id.iv_share;
            ImageView ivShare = ViewBindings.findChildViewById(rootView, id);
            if (ivShare == null) {
                break missingId;
            }

            id = R.id.player_view;
            PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
            if (playerView == null) {
                break missingId;
            }

            id = R.id.sv_desc;
            ScrollView svDesc = ViewBindings.findChildViewById(rootView, id);
            if (svDesc == null) {
                break missingId;
            }

            id = R.id.tv_author_name;
            TextView tvAuthorName = ViewBindings.findChildViewById(rootView, id);
            if (tvAuthorName == null) {
                break missingId;
            }

            id = R.id.tv_comment_count;
            TextView tvCommentCount = ViewBindings.findChildViewById(rootView, id);
            if (tvCommentCount == null) {
                break missingId;
            }

            id = R.id.tv_like_count;
            TextView tvLikeCount = ViewBindings.findChildViewById(rootView, id);
            if (tvLikeCount == null) {
                break missingId;
            }

            id = R.id.tv_title;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            id = R.id.tv_view_count;
            TextView tvViewCount = ViewBindings.findChildViewById(rootView, id);
            if (tvViewCount == null) {
                break missingId;
            }

            // The cast of the root to ConstraintLayout happens only after all fifteen lookups
            // succeed; a different root type fails here with ClassCastException.
            return new ItemVideoFeedBinding((ConstraintLayout) rootView, btnExpand, btnFollow, flAvatar,
                    ivCollect, ivComment, ivLike, ivPlayPause, ivShare, playerView, svDesc, tvAuthorName,
                    tvCommentCount, tvLikeCount, tvTitle, tvViewCount);
        }
        // getResourceName turns the numeric ID into its full resource name, in the
        // package:type/entry form, for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
