/*
 * Holds typed references to the fourteen named views of the activity_create_preface layout and its
 * ConstraintLayout root. With these an activity can reach the title, author and date inputs, the
 * block and meta containers, the scroll view and the action buttons without looking them up again.
 * Callers start with one of the inflate methods, which build the view tree and pass it to bind;
 * bind alone can wrap a tree that already exists. bind resolves every view before construction, so
 * a returned instance never holds a null field, and a missing view aborts with an exception naming
 * its id.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityCreatePrefaceBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView btnAi;

    @NonNull
    public final TextView btnInsertImage;

    @NonNull
    public final TextView btnPreview;

    @NonNull
    public final TextView btnSave;

    @NonNull
    public final EditText etAuthor;

    @NonNull
    public final EditText etTitle;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final LinearLayout llBlocks;

    @NonNull
    public final LinearLayout llMeta;

    @NonNull
    public final NestedScrollView svContent;

    @NonNull
    public final ConstraintLayout topBar;

    @NonNull
    public final TextView tvCounter;

    /**
     * Declared as EditText despite the tv_ prefix, so the view that carries tv_date in this layout
     * must be an EditText or subclass; any other class makes the assignment in bind fail with a
     * ClassCastException.
     */
    @NonNull
    public final EditText tvDate;

    @NonNull
    public final TextView tvTopTitle;

    /**
     * Private, so bind is the only way to get an instance; it only stores references that bind has
     * already checked for null.
     */
    private ActivityCreatePrefaceBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnAi,
            @NonNull TextView btnInsertImage, @NonNull TextView btnPreview, @NonNull TextView btnSave,
            @NonNull EditText etAuthor, @NonNull EditText etTitle, @NonNull ImageView ivBack,
            @NonNull LinearLayout llBlocks, @NonNull LinearLayout llMeta, @NonNull NestedScrollView svContent,
            @NonNull ConstraintLayout topBar, @NonNull TextView tvCounter, @NonNull EditText tvDate,
            @NonNull TextView tvTopTitle) {
        this.rootView = rootView;
        this.btnAi = btnAi;
        this.btnInsertImage = btnInsertImage;
        this.btnPreview = btnPreview;
        this.btnSave = btnSave;
        this.etAuthor = etAuthor;
        this.etTitle = etTitle;
        this.ivBack = ivBack;
        this.llBlocks = llBlocks;
        this.llMeta = llMeta;
        this.svContent = svContent;
        this.topBar = topBar;
        this.tvCounter = tvCounter;
        this.tvDate = tvDate;
        this.tvTopTitle = tvTopTitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCreatePrefaceBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout parameters from a container and the
        // caller must place getRoot() itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCreatePrefaceBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is always false here, so parent only supplies layout parameters.
        // Attaching is done by hand below because LayoutInflater returns the parent rather than
        // the layout's own root when it attaches, and bind needs that root.
        View root = inflater.inflate(R.layout.activity_create_preface, parent, false);
        if (attachToParent) {
            // A true attachToParent needs a non-null parent; with null this call throws a
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCreatePrefaceBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // Each lookup records its id before searching the descendants of rootView, so after a
        // break the id variable still names the view that was absent. The checks run in this fixed
        // order and stop at the first null, so only that one view is reported even if several are
        // missing.
        missingId: {
            id = R.id.btn_ai;
            TextView btnAi = ViewBindings.findChildViewById(rootView, id);
            if (btnAi == null) {
                break missingId;
            }

            id = R.id.btn_insert_image;
            TextView btnInsertImage = ViewBindings.findChildViewById(rootView, id);
            if (btnInsertImage == null) {
                break missingId;
            }

            id = R.id.btn_preview;
            TextView btnPreview = ViewBindings.findChildViewById(rootView, id);
            if (btnPreview == null) {
                break missingId;
            }

            id = R.id.btn_save;
            TextView btnSave = ViewBindings.findChildViewById(rootView, id);
            if (btnSave == null) {
                break missingId;
            }

            id = R.id.et_author;
            EditText etAuthor = ViewBindings.findChildViewById(rootView, id);
            if (etAuthor == null) {
                break missingId;
            }

            id = R.id.et_title;
            EditText etTitle = ViewBindings.findChildViewById(rootView, id);
            if (etTitle == null) {
                break missingId;
            }

            id = R.id.iv_back;
            ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                break missingId;
            }

            id = R.id.ll_blocks;
            LinearLayout llBlocks = ViewBindings.findChildViewById(rootView, id);
            if (llBlocks == null) {
                break missingId;
            }

            id = R.id.ll_meta;
            LinearLayout llMeta = ViewBindings.findChildViewById(rootView, id);
            if (llMeta == null) {
                break missingId;
            }

            id = R.id.sv_content;
            NestedScrollView svContent = ViewBindings.findChildViewById(rootView, id);
            if (svContent == null) {
                break missingId;
            }

            id = R.id.top_bar;
            ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
            if (topBar == null) {
                break missingId;
            }

            id = R.id.tv_counter;
            TextView tvCounter = ViewBindings.findChildViewById(rootView, id);
            if (tvCounter == null) {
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

            // The cast requires the root itself to be a ConstraintLayout; any other root type
            // fails here with a ClassCastException even when all fourteen child views were found.
            return new ActivityCreatePrefaceBinding((ConstraintLayout) rootView, btnAi, btnInsertImage,
                    btnPreview, btnSave, etAuthor, etTitle, ivBack, llBlocks, llMeta, svContent, topBar,
                    tvCounter, tvDate, tvTopTitle);
        }
        // Reached only through a break. Example: if the layout lacks btn_preview, btn_ai and
        // btn_insert_image are found, id becomes R.id.btn_preview, that lookup returns null, and
        // the message ends with a name of the form package:id/btn_preview.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
