/*
 * Shows a bottom-anchored dialog with three gift buttons; tapping one dismisses the dialog and
 * passes 1, 2 or 3 to onGive. The close button only dismisses. show runs the setup inside a try,
 * so any failure becomes a short toast instead of an exception.
 */
package com.obdavia.jiapu.ui.mine

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import com.obdavia.jiapu.R

class MemorialFlowerDialog(
        private val activity: Activity,
        private val onGive: (Int) -> Unit
) {
    /**
     * This field is assigned only in showInternal, so reading it before show has run throws.
     */
    private lateinit var dialog: Dialog

    fun show() {
        try {
            showInternal()
        } catch (e: Exception) {
            // The toast is guarded too, so a failure while reporting is swallowed.
            try {
                Toast.makeText(activity, "打开失败：" + e.message, Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {}
        }
    }

    private fun showInternal() {
        dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_memorial_flower)
        dialog.setCanceledOnTouchOutside(true)

        // The width is 95% of the screen width, truncated; for example, 1080 px gives 1026 px.
        dialog.window?.setLayout(
                (activity.resources.displayMetrics.widthPixels * 0.95).toInt(),
                WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.attributes?.windowAnimations = android.R.style.Animation_Dialog

        dialog.findViewById<View>(R.id.btn_close).setOnClickListener {
            dialog.dismiss()
        }

        dialog.findViewById<View>(R.id.btn_give_1).setOnClickListener {
            // Dismisses first, so the dialog is closed before onGive runs.
            dialog.dismiss()
            onGive(1)
        }

        dialog.findViewById<View>(R.id.btn_give_2).setOnClickListener {
            dialog.dismiss()
            onGive(2)
        }

        dialog.findViewById<View>(R.id.btn_give_3).setOnClickListener {
            dialog.dismiss()
            onGive(3)
        }

        dialog.show()
    }
}
