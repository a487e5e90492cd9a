/*
 * Wraps the item_museum_surname layout, a LinearLayout root holding seven TextViews, and exposes
 * each as a final public field. The inflate overloads create the view tree and hand it to bind,
 * which looks up the seven children in a fixed order and builds the instance only if all of them
 * exist. If any child is absent, bind throws a NullPointerException naming that child's resource,
 * so a returned binding always has every field set.
 */
package com.obdavia.jiapu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdavia.jiapu.R;

public final class ItemMuseumSurnameBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView tvActiveCount;

    @NonNull
    public final TextView tvFamilyCount;

    @NonNull
    public final TextView tvLine1;

    @NonNull
    public final TextView tvLine2;

    @NonNull
    public final TextView tvMemberCount;

    @NonNull
    public final TextView tvSurname;

    @NonNull
    public final TextView tvVisitCount;

    /**
     * Takes the root and the seven TextViews positionally, in the same order bind supplies them;
     * each parameter goes to the field of the same name.
     */
    private ItemMuseumSurnameBinding(@NonNull LinearLayout rootView, @NonNull TextView tvActiveCount,
            @NonNull TextView tvFamilyCount, @NonNull TextView tvLine1, @NonNull TextView tvLine2,
            @NonNull TextView tvMemberCount, @NonNull TextView tvSurname, @NonNull TextView tvVisitCount) {
        this.rootView = rootView;
        this.tvActiveCount = tvActiveCount;
        this.tvFamilyCount = tvFamilyCount;
        this.tvLine1 = tvLine1;
        this.tvLine2 = tvLine2;
        this.tvMemberCount = tvMemberCount;
        this.tvSurname = tvSurname;
        this.tvVisitCount = tvVisitCount;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemMuseumSurnameBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attaching, so the returned root carries no container
        // layout parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemMuseumSurnameBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is handed to the inflater only so it can build layout parameters. Attaching
        // is kept false so the call returns the item root, not the parent.
        View root = inflater.inflate(R.layout.item_museum_surname, parent, false);
        // This branch dereferences parent, so parent must be non-null whenever attachToParent is
        // true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemMuseumSurnameBinding bind(@NonNull View rootView) {
        int id;
        // Every null check that fails falls out of this block to the throw below. At that point id
        // still holds the id that was being looked up.
        missingId:
        {
            // Lookups run tv_active_count first and tv_visit_count last and stop at the first
            // miss. For example, if both tv_line2 and tv_surname are absent, only tv_line2 is
            // reported.
            id = R.id.tv_active_count;
            TextView tvActiveCount = ViewBindings.findChildViewById(rootView, id);
            if (tvActiveCount != null) {
                id = R.id.tv_family_count;
                TextView tvFamilyCount = ViewBindings.findChildViewById(rootView, id);
                if (tvFamilyCount != null) {
                    id = R.id.tv_line1;
                    TextView tvLine1 = ViewBindings.findChildViewById(rootView, id);
                    if (tvLine1 != null) {
                        id = R.id.tv_line2;
                        TextView tvLine2 = ViewBindings.findChildViewById(rootView, id);
                        if (tvLine2 != null) {
                            id = R.id.tv_member_count;
                            TextView tvMemberCount = ViewBindings.findChildViewById(rootView, id);
                            if (tvMemberCount != null) {
                                id = R.id.tv_surname;
                                TextView tvSurname = ViewBindings.findChildViewById(rootView, id);
                                if (tvSurname != null) {
                                    id = R.id.tv_visit_count;
                                    TextView tvVisitCount = ViewBindings.findChildViewById(rootView, id);
                                    if (tvVisitCount != null) {
                                        // The root must be a LinearLayout for this cast to
                                        // succeed; otherwise ClassCastException is thrown after
                                        // all seven lookups have passed.
                                        return new ItemMuseumSurnameBinding((LinearLayout) rootView, tvActiveCount,
                                                tvFamilyCount, tvLine1, tvLine2, tvMemberCount, tvSurname, tvVisitCount);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            break missingId;
        }
        // getResourceName gives the package-qualified name of the missing id, which the exception
        // message uses.
        String missingId2 = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId2));
    }
}
