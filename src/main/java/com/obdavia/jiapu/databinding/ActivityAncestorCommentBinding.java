/*
 * Wraps the activity_ancestor_comment layout in a holder of typed view references. inflate builds
 * the tree and calls bind, which fetches ten required child views by ID in a fixed order and gives
 * them, with the ConstraintLayout root, to the private constructor. A missing ID stops the chain
 * and throws a NullPointerException carrying that ID's resource name, so a returned binding has
 * every child field set.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityAncestorCommentBinding implements ViewBinding {
    public final TextView btnSend;
    public final EditText etComment;
    public final ImageView ivBack;
    public final LinearLayout llInput;
    /**
     * Returned by getRoot; it is not public, so callers cannot reach it as a field.
     */
    private final ConstraintLayout rootView;
    public final NestedScrollView nsv;
    /**
     * bind only looks this RecyclerView up; this class attaches no adapter or layout manager to
     * it.
     */
    public final RecyclerView rvComments;
    public final ConstraintLayout topBar;
    public final TextView tvCommentCount;
    public final TextView tvNoComment;
    public final TextView tvTitle;

    private ActivityAncestorCommentBinding(ConstraintLayout rootView, TextView btnSend, EditText etComment, ImageView ivBack, LinearLayout llInput, NestedScrollView nsv, RecyclerView rvComments, ConstraintLayout topBar, TextView tvCommentCount, TextView tvNoComment, TextView tvTitle) {
        this.rootView = rootView;
        this.btnSend = btnSend;
        this.etComment = etComment;
        this.ivBack = ivBack;
        this.llInput = llInput;
        this.nsv = nsv;
        this.rvComments = rvComments;
        this.topBar = topBar;
        this.tvCommentCount = tvCommentCount;
        this.tvNoComment = tvNoComment;
        this.tvTitle = tvTitle;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityAncestorCommentBinding inflate(LayoutInflater inflater) {
        // No parent is given and nothing is attached, so the root comes back detached.
        return inflate(inflater, null, false);
    }

    public static ActivityAncestorCommentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing false makes inflate return the new root, not parent; attaching is handled
        // separately so that bind always gets the layout root.
        View root = inflater.inflate(R.layout.activity_ancestor_comment, parent, false);
        if (attachToParent) {
            // Needs a non-null parent when attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityAncestorCommentBinding bind(View rootView) {
        // Before each lookup, id is set to that lookup's ID, so the code after the nested ifs
        // reports the first view found missing. Example: with btn_send, et_comment and iv_back
        // present but ll_input absent, id holds R.id.ll_input and the six later lookups are
        // skipped.
        int id = R.id.btn_send;
        TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (textView != null) {
            id = R.id.et_comment;
            EditText editText = (EditText) ViewBindings.findChildViewById(rootView, id);
            if (editText != null) {
                id = R.id.iv_back;
                ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
                if (imageView != null) {
                    id = R.id.ll_input;
                    LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                    if (linearLayout != null) {
                        id = R.id.nsv;
                        NestedScrollView nestedScrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
                        if (nestedScrollView != null) {
                            id = R.id.rv_comments;
                            // Cast to the androidx RecyclerView; a different view class under
                            // rv_comments throws ClassCastException.
                            RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
                            if (recyclerView != null) {
                                id = R.id.top_bar;
                                ConstraintLayout constraintLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
                                if (constraintLayout != null) {
                                    id = R.id.tv_comment_count;
                                    TextView textView2 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                    if (textView2 != null) {
                                        id = R.id.tv_no_comment;
                                        TextView textView3 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                        if (textView3 != null) {
                                            id = R.id.tv_title;
                                            TextView textView4 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                            if (textView4 != null) {
                                                // The root cast needs a ConstraintLayout. Argument
                                                // order must follow the constructor, where several
                                                // TextView parameters sit side by side and a swap
                                                // would still compile.
                                                return new ActivityAncestorCommentBinding((ConstraintLayout) rootView, textView, editText, imageView, linearLayout, nestedScrollView, recyclerView, constraintLayout, textView2, textView3, textView4);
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
        // getResourceName turns the int ID into its package:type/entry name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
