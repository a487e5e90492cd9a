/*
 * Binds the activity_ai_assistant layout to typed fields: inflate creates the view tree, and bind
 * checks that the root holds twelve required child views and wraps them, with the root, in an
 * immutable holder. The lookups run in a fixed order and stop at the first missing ID, which is
 * reported by name in a NullPointerException, so a returned binding has no null child field. The
 * root must be a ConstraintLayout and each found view must match its field type, or a
 * ClassCastException is thrown.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityAiAssistantBinding implements ViewBinding {
    public final TextView btnMic;
    public final TextView btnSend;
    public final EditText etQuestion;
    public final ImageView ivBack;
    public final LinearLayout llBottom;
    public final LinearLayout llChips;
    public final LinearLayout llMessages;
    /**
     * Kept private; callers reach it through getRoot, which returns this same instance.
     */
    private final ConstraintLayout rootView;
    /**
     * The scroll container from nsv_chat; bind casts it to the androidx NestedScrollView, so the
     * layout must declare that class or a subclass.
     */
    public final NestedScrollView nsvChat;
    public final ConstraintLayout topBar;
    public final TextView tvClear;
    public final TextView tvInfo;
    public final TextView tvTitle;

    private ActivityAiAssistantBinding(ConstraintLayout rootView, TextView btnMic, TextView btnSend, EditText etQuestion, ImageView ivBack, LinearLayout llBottom, LinearLayout llChips, LinearLayout llMessages, NestedScrollView nsvChat, ConstraintLayout topBar, TextView tvClear, TextView tvInfo, TextView tvTitle) {
        this.rootView = rootView;
        this.btnMic = btnMic;
        this.btnSend = btnSend;
        this.etQuestion = etQuestion;
        this.ivBack = ivBack;
        this.llBottom = llBottom;
        this.llChips = llChips;
        this.llMessages = llMessages;
        this.nsvChat = nsvChat;
        this.topBar = topBar;
        this.tvClear = tvClear;
        this.tvInfo = tvInfo;
        this.tvTitle = tvTitle;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityAiAssistantBinding inflate(LayoutInflater inflater) {
        // Same as the three-argument form with no parent: the root is inflated without parent
        // layout parameters and left detached.
        return inflate(inflater, null, false);
    }

    public static ActivityAiAssistantBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // false is passed so inflate returns the new root instead of parent; attaching, if asked
        // for, happens on the next lines, and bind then works on the root either way.
        View root = inflater.inflate(R.layout.activity_ai_assistant, parent, false);
        if (attachToParent) {
            // Needs parent to be non-null whenever attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityAiAssistantBinding bind(View rootView) {
        // Each lookup first stores its ID in id; the failure path after the nested checks reads
        // id, so it names the first view that was not found. Example: if btn_mic and btn_send are
        // present but et_question is absent, the remaining nine lookups are skipped and the
        // message names et_question.
        int id = R.id.btn_mic;
        TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (textView != null) {
            id = R.id.btn_send;
            TextView textView2 = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textView2 != null) {
                id = R.id.et_question;
                EditText editText = (EditText) ViewBindings.findChildViewById(rootView, id);
                if (editText != null) {
                    id = R.id.iv_back;
                    ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
                    if (imageView != null) {
                        id = R.id.ll_bottom;
                        LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                        if (linearLayout != null) {
                            id = R.id.ll_chips;
                            LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                            if (linearLayout2 != null) {
                                id = R.id.ll_messages;
                                LinearLayout linearLayout3 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                if (linearLayout3 != null) {
                                    id = R.id.nsv_chat;
                                    NestedScrollView nestedScrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
                                    if (nestedScrollView != null) {
                                        id = R.id.top_bar;
                                        ConstraintLayout constraintLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
                                        if (constraintLayout != null) {
                                            id = R.id.tv_clear;
                                            TextView textView3 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                            if (textView3 != null) {
                                                id = R.id.tv_info;
                                                TextView textView4 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                if (textView4 != null) {
                                                    id = R.id.tv_title;
                                                    TextView textView5 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                    if (textView5 != null) {
                                                        // Arguments follow the constructor's parameter
                                                        // order; because five of them are TextViews,
                                                        // reordering them would still compile but bind the
                                                        // wrong views to the fields.
                                                        return new ActivityAiAssistantBinding((ConstraintLayout) rootView, textView, textView2, editText, imageView, linearLayout, linearLayout2, linearLayout3, nestedScrollView, constraintLayout, textView3, textView4, textView5);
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
        // Reached only after some lookup returned null; getResourceName gives the ID's
        // package:type/entry name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
