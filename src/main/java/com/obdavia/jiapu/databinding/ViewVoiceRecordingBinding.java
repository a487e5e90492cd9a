/*
 * Binds the view_voice_recording layout to ten typed views under a LinearLayout root. Both inflate
 * methods feed the inflated root into bind, which finds the children in a fixed order and casts
 * the root once. That same object is passed as both the private rootView and the public root
 * field. An instance only exists when every lookup succeeded, and it holds no state beyond these
 * references.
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

public final class ViewVoiceRecordingBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout box;

    @NonNull
    public final LinearLayout llWave;

    /**
     * The same object as rootView, because bind passes the cast root for both; getRoot and this
     * field are interchangeable.
     */
    @NonNull
    public final LinearLayout root;

    @NonNull
    public final TextView tvHint;

    @NonNull
    public final TextView tvSeconds;

    @NonNull
    public final View w1;

    @NonNull
    public final View w2;

    @NonNull
    public final View w3;

    @NonNull
    public final View w4;

    @NonNull
    public final View w5;

    private ViewVoiceRecordingBinding(@NonNull LinearLayout rootView,
                                      @NonNull LinearLayout box,
                                      @NonNull LinearLayout llWave,
                                      @NonNull LinearLayout root,
                                      @NonNull TextView tvHint,
                                      @NonNull TextView tvSeconds,
                                      @NonNull View w1,
                                      @NonNull View w2,
                                      @NonNull View w3,
                                      @NonNull View w4,
                                      @NonNull View w5) {
        this.rootView = rootView;
        this.box = box;
        this.llWave = llWave;
        this.root = root;
        this.tvHint = tvHint;
        this.tvSeconds = tvSeconds;
        this.w1 = w1;
        this.w2 = w2;
        this.w3 = w3;
        this.w4 = w4;
        this.w5 = w5;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewVoiceRecordingBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, no layout parameters are built from the root's layout_ attributes at
        // inflation time.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewVoiceRecordingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot false makes inflate return the layout's own root, which bind needs. A given
        // parent only supplies layout parameters, and attachToParent true requires a non-null
        // parent for addView.
        View root = inflater.inflate(R.layout.view_voice_recording, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewVoiceRecordingBinding bind(@NonNull View rootView) {
        int id;
        // Each search first stores its ID in id, and on a null result the break carries that ID to
        // the exception, so only the first missing view is reported. For example, with box,
        // ll_wave and tv_hint present but tv_seconds absent, the message names tv_seconds and w1
        // to w5 are not checked.
        missingId:
        {
            id = R.id.box;
            LinearLayout box = ViewBindings.findChildViewById(rootView, id);
            if (box == null) {
                break missingId;
            }

            id = R.id.ll_wave;
            LinearLayout llWave = ViewBindings.findChildViewById(rootView, id);
            if (llWave == null) {
                break missingId;
            }

            // The root layout itself is also exposed as the "root" view.
            LinearLayout root = (LinearLayout) rootView;

            // The root cast just above runs between lookups. A root that is not a LinearLayout
            // therefore throws ClassCastException only after box and ll_wave were found, and
            // before the remaining views are checked.
            id = R.id.tv_hint;
            TextView tvHint = ViewBindings.findChildViewById(rootView, id);
            if (tvHint == null) {
                break missingId;
            }

            id = R.id.tv_seconds;
            TextView tvSeconds = ViewBindings.findChildViewById(rootView, id);
            if (tvSeconds == null) {
                break missingId;
            }

            id = R.id.w1;
            View w1 = ViewBindings.findChildViewById(rootView, id);
            if (w1 == null) {
                break missingId;
            }

            id = R.id.w2;
            View w2 = ViewBindings.findChildViewById(rootView, id);
            if (w2 == null) {
                break missingId;
            }

            id = R.id.w3;
            View w3 = ViewBindings.findChildViewById(rootView, id);
            if (w3 == null) {
                break missingId;
            }

            id = R.id.w4;
            View w4 = ViewBindings.findChildViewById(rootView, id);
            if (w4 == null) {
                break missingId;
            }

            id = R.id.w5;
            View w5 = ViewBindings.findChildViewById(rootView, id);
            if (w5 == null) {
                break missingId;
            }

            // root appears twice because the constructor takes the root for rootView and again for
            // the public root field.
            return new ViewVoiceRecordingBinding(root, box, llWave, root, tvHint,
                    tvSeconds, w1, w2, w3, w4, w5);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
