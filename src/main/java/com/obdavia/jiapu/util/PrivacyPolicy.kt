package com.obdavia.jiapu.util

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.text.method.ScrollingMovementMethod
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 隐私政策对话框；showText 也供其他说明文字（如 PrivacyLists）复用。
 */
object PrivacyPolicy {

    const val TITLE = "隐私政策"

    /**
     * The policy's text is not part of the app's code, so this dialog shows only its title.
     */
    fun show(activity: Activity) {
        showText(activity, TITLE, "")
    }

    /**
     * 以标题 + 可滚动正文弹出对话框；正文为空时只显示标题。
     * @param activity 当前 Activity，已 finish 时不弹出
     */
    fun showText(activity: Activity, title: String, content: String) {
        // Same guard as MembershipAgreement.show: nothing is shown on a finishing Activity.
        if (activity.isFinishing) return
        val density = activity.resources.displayMetrics.density
        fun dp(v: Int) = (v * density).toInt()

        val builder = AlertDialog.Builder(activity).setTitle(title)
        if (content.isNotBlank()) {
            val tv = TextView(activity).apply {
                text = content
                textSize = 13f
                setTextColor(Color.parseColor("#3A2B1C"))
                setLineSpacing(dp(4).toFloat(), 1f)
                setPadding(dp(18), dp(14), dp(18), dp(14))
                movementMethod = ScrollingMovementMethod()
            }
            val container = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(tv)
            }
            builder.setView(container)
        }
        builder.setPositiveButton("关闭", null).show()
    }
}
