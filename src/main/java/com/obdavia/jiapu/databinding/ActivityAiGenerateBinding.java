/*
 * Maps the activity_ai_generate layout, whose root is a LinearLayout, onto typed fields.
 * Construction runs inflate, then bind, then the private constructor. inflate produces the tree,
 * bind finds eighteen required child views in a fixed order, and the constructor stores each of
 * them, with the root, in a final field. Nothing here changes after construction, and getRoot
 * hands back the stored root. A missing ID ends bind with a NullPointerException naming that ID; a
 * view of the wrong type ends it with a ClassCastException.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ActivityAiGenerateBinding implements ViewBinding {
    public final TextView btnCopy;
    public final TextView btnGenerate;
    public final TextView btnSaveToFamily;
    public final EditText etHallName;
    public final EditText etRegion;
    public final EditText etResult;
    public final EditText etSurname;
    /**
     * Bound from iv_back and typed as TextView, so the layout must put a TextView or a subclass of
     * it under that ID.
     */
    public final TextView ivBack;
    public final LinearLayout llFamilyPicker;
    public final LinearLayout llHallName;
    public final LinearLayout llMemberPicker;
    public final LinearLayout llRegion;
    public final LinearLayout llSurname;
    /**
     * Unlike the child views, the root is not looked up by ID; bind receives it and only casts it.
     */
    private final LinearLayout rootView;
    public final TextView tvFamilyPick;
    public final TextView tvHallNameLabel;
    public final TextView tvMemberPick;
    public final TextView tvSurnameLabel;
    public final TextView tvTopTitle;

    /**
     * Parameter order is fixed by the single call in bind; many neighbouring parameters share a
     * type, so a swapped pair would compile and store views in the wrong fields.
     */
    private ActivityAiGenerateBinding(LinearLayout rootView, TextView btnCopy, TextView btnGenerate, TextView btnSaveToFamily, EditText etHallName, EditText etRegion, EditText etResult, EditText etSurname, TextView ivBack, LinearLayout llFamilyPicker, LinearLayout llHallName, LinearLayout llMemberPicker, LinearLayout llRegion, LinearLayout llSurname, TextView tvFamilyPick, TextView tvHallNameLabel, TextView tvMemberPick, TextView tvSurnameLabel, TextView tvTopTitle) {
        this.rootView = rootView;
        this.btnCopy = btnCopy;
        this.btnGenerate = btnGenerate;
        this.btnSaveToFamily = btnSaveToFamily;
        this.etHallName = etHallName;
        this.etRegion = etRegion;
        this.etResult = etResult;
        this.etSurname = etSurname;
        this.ivBack = ivBack;
        this.llFamilyPicker = llFamilyPicker;
        this.llHallName = llHallName;
        this.llMemberPicker = llMemberPicker;
        this.llRegion = llRegion;
        this.llSurname = llSurname;
        this.tvFamilyPick = tvFamilyPick;
        this.tvHallNameLabel = tvHallNameLabel;
        this.tvMemberPick = tvMemberPick;
        this.tvSurnameLabel = tvSurnameLabel;
        this.tvTopTitle = tvTopTitle;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        // Returns the same root that was passed to bind, typed as LinearLayout.
        return this.rootView;
    }

    public static ActivityAiGenerateBinding inflate(LayoutInflater inflater) {
        // Delegates with no parent and no attaching, so the returned root is detached and has no
        // parent layout parameters.
        return inflate(inflater, null, false);
    }

    public static ActivityAiGenerateBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the inflater returns the layout root itself, which bind needs;
        // with true it would return parent. parent, if given, still shapes the root's layout
        // parameters.
        View root = inflater.inflate(R.layout.activity_ai_generate, parent, false);
        if (attachToParent) {
            // Attachment happens after inflation, and parent must be non-null here.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityAiGenerateBinding bind(View rootView) {
        // The id variable tracks the ID of the lookup in progress; every branch that finds null
        // skips to the throw with id unchanged. Traced example: btn_copy, btn_generate and
        // btn_save_to_family are found but et_hall_name is missing, so id equals R.id.et_hall_name
        // at the throw and the remaining fourteen lookups never run.
        int id = R.id.btn_copy;
        TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (textView != null) {
            id = R.id.btn_generate;
            TextView textView2 = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textView2 != null) {
                id = R.id.btn_save_to_family;
                TextView textView3 = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (textView3 != null) {
                    id = R.id.et_hall_name;
                    EditText editText = (EditText) ViewBindings.findChildViewById(rootView, id);
                    if (editText != null) {
                        id = R.id.et_region;
                        EditText editText2 = (EditText) ViewBindings.findChildViewById(rootView, id);
                        if (editText2 != null) {
                            id = R.id.et_result;
                            EditText editText3 = (EditText) ViewBindings.findChildViewById(rootView, id);
                            if (editText3 != null) {
                                id = R.id.et_surname;
                                EditText editText4 = (EditText) ViewBindings.findChildViewById(rootView, id);
                                if (editText4 != null) {
                                    id = R.id.iv_back;
                                    // Cast to TextView to match the type of the ivBack field.
                                    TextView textView4 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                    if (textView4 != null) {
                                        id = R.id.ll_family_picker;
                                        // The five LinearLayout containers are fetched one after
                                        // another, each checked before the next lookup, so a
                                        // missing ll_family_picker stops the chain before
                                        // ll_hall_name is searched.
                                        LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                        if (linearLayout != null) {
                                            id = R.id.ll_hall_name;
                                            LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                            if (linearLayout2 != null) {
                                                id = R.id.ll_member_picker;
                                                LinearLayout linearLayout3 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                if (linearLayout3 != null) {
                                                    id = R.id.ll_region;
                                                    LinearLayout linearLayout4 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                    if (linearLayout4 != null) {
                                                        id = R.id.ll_surname;
                                                        LinearLayout linearLayout5 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                        if (linearLayout5 != null) {
                                                            id = R.id.tv_family_pick;
                                                            TextView textView5 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                            if (textView5 != null) {
                                                                id = R.id.tv_hall_name_label;
                                                                TextView textView6 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                if (textView6 != null) {
                                                                    id = R.id.tv_member_pick;
                                                                    TextView textView7 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                    if (textView7 != null) {
                                                                        id = R.id.tv_surname_label;
                                                                        TextView textView8 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                        if (textView8 != null) {
                                                                            id = R.id.tv_top_title;
                                                                            TextView textView9 = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                            if (textView9 != null) {
                                                                                // Only reached when all eighteen lookups succeed;
                                                                                // the root cast requires a LinearLayout, so a root
                                                                                // of any other type throws ClassCastException here.
                                                                                return new ActivityAiGenerateBinding((LinearLayout) rootView, textView, textView2, textView3, editText, editText2, editText3, editText4, textView4, linearLayout, linearLayout2, linearLayout3, linearLayout4, linearLayout5, textView5, textView6, textView7, textView8, textView9);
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
                        }
                    }
                }
            }
        }
        // The resource name, in package:type/entry form, lets the message point to the missing
        // view in the layout.
        String missingId = rootView.getResources().getResourceName(id);
        // NullPointerException is thrown instead of returning null, so callers of bind and inflate
        // never receive a partly filled binding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
