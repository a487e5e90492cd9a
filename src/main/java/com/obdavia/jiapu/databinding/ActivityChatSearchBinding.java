/*
 * Holds direct references to the seven required child views of the chat-search layout so callers
 * reach them without repeated ID lookups. Either inflate overload builds the tree from
 * R.layout.activity_chat_search, optionally attaches it, and passes the root to bind. bind
 * resolves every child by ID and only then calls the private constructor. A binding therefore
 * exists only when all children were found, and its root must be a LinearLayout.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

/**
 * 聊天搜索页的 View Binding。
 */
public final class ActivityChatSearchBinding implements ViewBinding {
    /**
     * Private top-level view, returned by getRoot; it is the very object bind received, cast to
     * LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final EditText etKeyword;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final ImageView ivClear;

    @NonNull
    public final LinearLayout llEmpty;

    @NonNull
    public final RecyclerView rvResult;

    @NonNull
    public final TextView tvCount;

    @NonNull
    public final TextView tvEmpty;

    /**
     * Called only from bind after every lookup succeeded, so it stores references without checking
     * them.
     */
    private ActivityChatSearchBinding(@NonNull LinearLayout rootView,
                                       @NonNull EditText etKeyword,
                                       @NonNull ImageView ivBack,
                                       @NonNull ImageView ivClear,
                                       @NonNull LinearLayout llEmpty,
                                       @NonNull RecyclerView rvResult,
                                       @NonNull TextView tvCount,
                                       @NonNull TextView tvEmpty) {
        this.rootView = rootView;
        this.etKeyword = etKeyword;
        this.ivBack = ivBack;
        this.ivClear = ivClear;
        this.llEmpty = llEmpty;
        this.rvResult = rvResult;
        this.tvCount = tvCount;
        this.tvEmpty = tvEmpty;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityChatSearchBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout parameters from a container and
        // stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityChatSearchBinding inflate(@NonNull LayoutInflater inflater,
                                                    @Nullable ViewGroup parent,
                                                    boolean attachToParent) {
        // Passing parent with attachToRoot false lets the inflater build the root's layout
        // parameters from it, while attaching is left to the step below.
        View root = inflater.inflate(R.layout.activity_chat_search, parent, false);
        if (attachToParent) {
            // A true attachToParent requires a non-null parent, because addView is called on it
            // directly.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityChatSearchBinding bind(@NonNull View rootView) {
        // Looks up each required child; the first missing one is reported by its resource name.
        int id;
        missingId:
        {
            id = R.id.et_keyword;
            // Each lookup's result is assigned to a typed local, so a view with this ID but of
            // another class fails with ClassCastException here rather than reaching the
            // missing-view path.
            EditText etKeyword = ViewBindings.findChildViewById(rootView, id);
            if (etKeyword == null) {
                break missingId;
            }

            id = R.id.iv_back;
            ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                break missingId;
            }

            id = R.id.iv_clear;
            ImageView ivClear = ViewBindings.findChildViewById(rootView, id);
            if (ivClear == null) {
                break missingId;
            }

            id = R.id.ll_empty;
            LinearLayout llEmpty = ViewBindings.findChildViewById(rootView, id);
            if (llEmpty == null) {
                break missingId;
            }

            id = R.id.rv_result;
            RecyclerView rvResult = ViewBindings.findChildViewById(rootView, id);
            if (rvResult == null) {
                break missingId;
            }

            id = R.id.tv_count;
            TextView tvCount = ViewBindings.findChildViewById(rootView, id);
            if (tvCount == null) {
                break missingId;
            }

            id = R.id.tv_empty;
            TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
            if (tvEmpty == null) {
                break missingId;
            }

            return new ActivityChatSearchBinding((LinearLayout) rootView, etKeyword, ivBack, ivClear, llEmpty,
                    rvResult, tvCount, tvEmpty);
        }
        // Reached only through a break, so id still holds the failed lookup's ID. If et_keyword
        // and iv_back resolve but iv_clear does not, the message names iv_clear and the later IDs
        // are never checked.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
