/*
 * Gives typed access to the views of the activity_add_friend layout. inflate builds the view tree
 * from that layout and passes its root to bind. bind looks up nine required child views by ID and
 * stores them, with the root, in one holder whose fields the private constructor sets once. bind
 * can also be called on its own for a root inflated elsewhere, provided that root is a
 * ConstraintLayout containing every listed ID; otherwise it throws.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityAddFriendBinding implements ViewBinding {
    public final TextView btnSearch;
    public final EditText etPhone;
    public final ImageView ivBack;
    public final LinearLayout llEmpty;
    public final LinearLayout llResult;
    public final LinearLayout llSearchBar;
    /**
     * Root of the bound tree, reachable only through getRoot.
     */
    private final ConstraintLayout rootView;
    public final ConstraintLayout topBar;
    public final TextView tvEmptyText;
    public final TextView tvTitle;

    private ActivityAddFriendBinding(ConstraintLayout rootView, TextView btnSearch, EditText etPhone, ImageView ivBack, LinearLayout llEmpty, LinearLayout llResult, LinearLayout llSearchBar, ConstraintLayout topBar, TextView tvEmptyText, TextView tvTitle) {
        this.rootView = rootView;
        this.btnSearch = btnSearch;
        this.etPhone = etPhone;
        this.ivBack = ivBack;
        this.llEmpty = llEmpty;
        this.llResult = llResult;
        this.llSearchBar = llSearchBar;
        this.topBar = topBar;
        this.tvEmptyText = tvEmptyText;
        this.tvTitle = tvTitle;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityAddFriendBinding inflate(LayoutInflater inflater) {
        // With a null parent the root gets no parent layout parameters and stays detached for the
        // caller to place.
        return inflate(inflater, null, false);
    }

    public static ActivityAddFriendBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is passed as false so the call returns the layout's own root rather than
        // the parent; parent, when given, only supplies layout parameters, and attaching is done
        // by hand below.
        View root = inflater.inflate(R.layout.activity_add_friend, parent, false);
        if (attachToParent) {
            // attachToParent set to true needs a non-null parent, because addView is called on it
            // directly.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityAddFriendBinding bind(View rootView) {
        // id is reassigned before each lookup, so when a lookup returns null and control falls out
        // of the nested checks, it still holds the failing ID. For example, if btn_search and
        // et_phone are found but iv_back is not, the exception names iv_back and the later IDs are
        // never looked up.
        int id = R.id.btn_search;
        TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (textView != null) {
            id = R.id.et_phone;
            EditText editText = (EditText) ViewBindings.findChildViewById(rootView, id);
            if (editText != null) {
                id = R.id.iv_back;
                ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
                if (imageView != null) {
                    id = R.id.ll_empty;
                    LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                    if (linearLayout != null) {
                        id = R.id.ll_result;
                        LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                        if (linearLayout2 != null) {
                            id = R.id.ll_search_bar;
                            LinearLayout linearLayout3 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                            if (linearLayout3 != null) {
                                id = R.id.top_bar;
                                ConstraintLayout constraintLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
                                if (constraintLayout != null) {
                                    id = R.id.tv_empty_text;
                                    TextView textView2 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                    if (textView2 != null) {
                                        id = R.id.tv_title;
                                        TextView textView3 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                        if (textView3 != null) {
                                            // The cast requires the root to be a ConstraintLayout;
                                            // another root type throws ClassCastException even
                                            // when every child was found.
                                            return new ActivityAddFriendBinding((ConstraintLayout) rootView, textView, editText, imageView, linearLayout, linearLayout2, linearLayout3, constraintLayout, textView2, textView3);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric ID into its package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
