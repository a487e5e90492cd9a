package com.obdavia.jiapu.util

import android.app.Activity
import android.app.AlertDialog

/**
 * 用户协议对话框。
 */
object UserAgreement {

    const val TITLE = "用户协议"

    /**
     * The agreement's text is not part of the app's code, so this dialog shows only its title.
     * @param onAgree 点击「我已阅读并同意」后回调；为 null 时同意只关闭对话框
     */
    fun show(activity: Activity, onAgree: (() -> Unit)? = null) {
        // Same guard as MembershipAgreement.show: no dialog and no onAgree call for a finishing
        // Activity.
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(TITLE)
            .setPositiveButton("我已阅读并同意") { d, _ ->
                d.dismiss()
                // Runs only from the positive button; "关闭", back and outside taps never call it.
                onAgree?.invoke()
            }
            .setNegativeButton("关闭", null)
            .show()
    }
}
