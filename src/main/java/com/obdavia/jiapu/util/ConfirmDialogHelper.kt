/*
 * Shows a title-less custom dialog from the dialog_confirm_revoke layout, with caller-supplied
 * title, message and button labels. Cancel only dismisses it, while confirm dismisses it and then
 * runs onConfirm.
 */
package com.obdavia.jiapu.util

import android.app.Activity
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.obdavia.jiapu.R

object ConfirmDialogHelper {

    fun show(
        activity: Activity,
        title: String,
        message: String,
        confirmText: String = "确认",
        cancelText: String = "再想想",
        onConfirm: () -> Unit
    ) {
        val dialog = Dialog(activity)
        // Called before setContentView, because window features must be requested before content
        // is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val root = LayoutInflater.from(activity).inflate(R.layout.dialog_confirm_revoke, null, false)
        root.findViewById<TextView>(R.id.tv_title).text = title
        root.findViewById<TextView>(R.id.tv_message).text = message
        root.findViewById<TextView>(R.id.btn_confirm).text = confirmText
        root.findViewById<TextView>(R.id.btn_cancel).text = cancelText

        root.findViewById<TextView>(R.id.btn_cancel).setOnClickListener { dialog.dismiss() }
        root.findViewById<TextView>(R.id.btn_confirm).setOnClickListener {
            // Dismisses first, so the dialog is already closed when onConfirm runs.
            dialog.dismiss()
            onConfirm()
        }

        dialog.setContentView(root)
        dialog.window?.apply {
            // The transparent window background lets the layout's own shape show instead of the
            // default dialog frame.
            setBackgroundDrawable(ColorDrawable(0x00000000))
            // Width is 84% of the screen; for example, a 1080 px display gives 907 px, while the
            // height wraps the content.
            val width = (activity.resources.displayMetrics.widthPixels * 0.84f).toInt()
            setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        dialog.show()
    }
}
