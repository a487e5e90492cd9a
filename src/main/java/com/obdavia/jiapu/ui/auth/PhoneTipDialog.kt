/*
 * Shows a bottom sheet telling the user whether a phone number is already registered, with one
 * primary action and one plain close action. The two public entry points pick an icon, texts and
 * callback, then hand them to one private builder. That builder lays out the views in code,
 * attaches them to a BottomSheetDialog and shows it. The number in the message is masked first.
 * The primary callback runs only after the sheet has been dismissed; the secondary text, back
 * press or outside tap only close it.
 */
package com.obdavia.jiapu.ui.auth

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * 底部滑出样式的手机号判定提示卡：
 *  - 未注册：图标 + 「这个手机号还没注册」+ 1 主按钮「立即注册」 + 「暂不注册」
 *  - 已注册：图标 + 「这个手机号已经注册过了」+ 1 主按钮「去登录」 + 「取消」
 *
 * 用法：
 *   PhoneTipDialog.unregistered(this, phone) { 跳注册页 }
 *   PhoneTipDialog.registered(this, phone) { 跳登录页 }
 */
object PhoneTipDialog {

    // 配色
    private const val COLOR_PRIMARY = 0xFF8D6E63.toInt()
    private const val COLOR_TITLE = 0xFF3E2723.toInt()
    private const val COLOR_TEXT = 0xFF666666.toInt()
    /**
     * Used for the secondary button text, which is lighter than the message text.
     */
    private const val COLOR_HINT = 0xFF999999.toInt()

    /** 未注册：主按钮「立即注册」，点后调 onRegister */
    fun unregistered(activity: Activity, phone: String, onRegister: () -> Unit) {
        // The phone goes through maskPhone inside the message, and onRegister becomes the
        // primary-button callback.
        show(
            activity = activity,
            icon = "📱",
            iconBg = 0xFFF7F3EE.toInt(),
            title = "这个手机号还没注册",
            message = "${maskPhone(phone)} 还没有谱天下账号\n注册后就能开始修缮家谱了",
            primaryText = "立即注册",
            secondaryText = "暂不注册",
            onPrimary = onRegister
        )
    }

    /** 已注册：主按钮「去登录」，点后调 onLogin */
    fun registered(activity: Activity, phone: String, onLogin: () -> Unit) {
        show(
            activity = activity,
            icon = "✅",
            iconBg = 0xFFE8F5E9.toInt(),
            title = "这个手机号已经注册过了",
            message = "${maskPhone(phone)} 已经有谱天下账号了\n直接登录就能继续修缮家谱",
            primaryText = "去登录",
            secondaryText = "取消",
            onPrimary = onLogin
        )
    }

    /**
     * Builds a fresh view tree and dialog on every call; nothing is cached between calls, so it
     * can be called repeatedly.
     */
    private fun show(
        activity: Activity,
        icon: String,
        iconBg: Int,
        title: String,
        message: String,
        primaryText: String,
        secondaryText: String,
        onPrimary: () -> Unit
    ) {
        val density = activity.resources.displayMetrics.density
        // Converts dp to pixels by multiplying by screen density and truncating, e.g. at density
        // 2.75, dp(24) = 66 and dp(18) = 49.
        fun dp(v: Int) = (v * density).toInt()

        // Created before the views so the button listeners can capture it and dismiss it.
        val dialog = BottomSheetDialog(activity)

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            val padH = dp(24)
            val padV = dp(24)
            setPadding(padH, padV, padH, dp(20))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the two top corners are rounded.
                cornerRadii = floatArrayOf(
                    dp(18).toFloat(), dp(18).toFloat(),
                    dp(18).toFloat(), dp(18).toFloat(),
                    0f, 0f, 0f, 0f
                )
            }
        }

        // 图标
        val iconView = TextView(activity).apply {
            text = icon
            textSize = 26f
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(iconBg)
                shape = GradientDrawable.OVAL
            }
        }
        // Equal width and height make the OVAL background a circle behind the emoji.
        root.addView(iconView, LinearLayout.LayoutParams(dp(64), dp(64)))

        // 标题
        root.addView(TextView(activity).apply {
            text = title
            textSize = 17f
            setTextColor(COLOR_TITLE)
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(0, dp(16), 0, 0)
        })

        // 说明
        root.addView(TextView(activity).apply {
            text = message
            textSize = 13f
            setTextColor(COLOR_TEXT)
            gravity = Gravity.CENTER
            // Adds 4dp of extra space between lines, since each message contains a line break.
            setLineSpacing(dp(4).toFloat(), 1f)
            // The 22dp bottom padding is the gap between the message and the primary button.
            setPadding(dp(4), dp(8), dp(4), dp(22))
        })

        // 主按钮
        root.addView(TextView(activity).apply {
            text = primaryText
            textSize = 15f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setTypeface(null, Typeface.BOLD)
            val padV2 = dp(13)
            setPadding(0, padV2, 0, padV2)
            background = GradientDrawable().apply {
                setColor(COLOR_PRIMARY)
                cornerRadius = dp(24).toFloat()
            }
            isClickable = true
            setOnClickListener {
                // Dismisses before invoking the callback, so the sheet is already closing when the
                // callback runs, for example to open another screen.
                dialog.dismiss()
                onPrimary()
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))

        // 次要按钮（取消）
        root.addView(TextView(activity).apply {
            text = secondaryText
            textSize = 14f
            setTextColor(COLOR_HINT)
            gravity = Gravity.CENTER
            setPadding(0, dp(14), 0, dp(2))
            isClickable = true
            // Only dismisses; no callback is run for the secondary action.
            setOnClickListener { dialog.dismiss() }
        })

        // Back press and outside taps close the sheet without calling onPrimary.
        dialog.setCancelable(true)
        dialog.setContentView(root)
        dialog.show()
    }

    /** 中间脱敏：11 位号码保留前 3 位和后 4 位，中间打 **** */
    private fun maskPhone(phone: String): String {
        val p = phone.trim()
        // Trims, then masks only an exact 11-character string, e.g. " 13812345678 " becomes
        // "138****5678". Other lengths are returned trimmed but unmasked, and a blank input
        // becomes the fallback "该手机号".
        return if (p.length == 11) p.substring(0, 3) + "****" + p.substring(7) else p.ifEmpty { "该手机号" }
    }
}
