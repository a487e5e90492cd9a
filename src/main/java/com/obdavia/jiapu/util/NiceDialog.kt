/*
 * Builds and shows rounded-card dialogs entirely in code, with confirm, choice-list, text-input,
 * three-button and single-button variants. Each public entry point returns early if the activity
 * is finishing or destroyed. Otherwise it creates a title-less Dialog and fills a vertical card
 * with the private builders in top-to-bottom order: icon, title, optional body, then buttons. It
 * hands the card to show(), which wraps it, sizes the window and displays it. Every button
 * dismisses the dialog before running its callback, so the dialog is already closing when caller
 * code runs.
 */
package com.obdavia.jiapu.util

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 美观圆角对话框 —— 统一弹窗样式。
 * 代码构建，白色圆角卡片 + 图标 + 标题 + 说明 + 颜色按钮。
 *
 * 【显示安全】所有入口均检查 Activity.isFinishing / isDestroyed，已销毁直接返回。
 */
object NiceDialog {

    // 统一配色
    private const val COLOR_TITLE = 0xFF3E2723.toInt()
    private const val COLOR_BODY = 0xFF666666.toInt()
    private const val COLOR_PRIMARY = 0xFF8D6E63.toInt()
    private const val COLOR_HINT = 0xFF999999.toInt()
    private const val COLOR_LINE = 0xFFF0EAE4.toInt()
    /**
     * Besides the icon circle, this color also fills the input field background in input(), so
     * changing it restyles both.
     */
    private const val COLOR_ICON_BG = 0xFFF7F3EE.toInt()

    /**
     * 确认弹窗（图标 + 标题 + 说明 + 主按钮 + 取消按钮）
     */
    fun confirm(
        activity: Activity,
        icon: String,
        title: String,
        message: String,
        primaryText: String,
        onPrimary: () -> Unit,
        secondaryText: String = "取消",
        onSecondary: (() -> Unit)? = null
    ) {
        // A Dialog attached to a finishing or destroyed activity cannot be shown reliably, so
        // nothing is built in that case.
        if (activity.isFinishing || activity.isDestroyed) return
        val density = activity.resources.displayMetrics.density
        // Converts dp to pixels by truncating; at density 2.75, dp(13) = 35.75 → 35 px. The
        // builders receive it as a function reference so they share this activity's density.
        fun dp(value: Int) = (value * density).toInt()

        val dialog = Dialog(activity)
        // requestWindowFeature must run before setContentView, which only happens later inside
        // show().
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val card = card(activity, ::dp)
        card.addView(iconView(activity, icon, ::dp))
        card.addView(titleView(activity, title, ::dp))
        // Unlike the other variants, confirm adds the body view even when message is empty,
        // leaving its padding as blank space.
        card.addView(bodyView(activity, message, ::dp))

        val primary = primaryButton(activity, primaryText, ::dp)
        card.addView(primary)
        // The dialog is dismissed first, so onPrimary can safely open another dialog on the same
        // activity.
        primary.setOnClickListener { dialog.dismiss(); onPrimary() }

        val secondary = textButton(activity, secondaryText, COLOR_HINT, ::dp)
        card.addView(secondary)
        // onSecondary fires only from this button; a tap outside or the back key cancels the
        // dialog without calling it.
        secondary.setOnClickListener { dialog.dismiss(); onSecondary?.invoke() }

        show(activity, dialog, card, ::dp)
    }

    /**
     * 列表选择弹窗
     * options 为选项文本，点击回调索引。
     */
    fun choose(
        activity: Activity,
        icon: String,
        title: String,
        message: String,
        options: List<String>,
        onPick: (Int) -> Unit,
        cancelText: String = "取消"
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        val density = activity.resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val card = card(activity, ::dp)
        card.addView(iconView(activity, icon, ::dp))
        card.addView(titleView(activity, title, ::dp))
        if (message.isNotEmpty()) card.addView(bodyView(activity, message, ::dp))

        // A 1dp divider goes before every option except the first, so n options produce n−1 lines.
        for (i in options.indices) {
            if (i > 0) {
                val line = View(activity)
                line.setBackgroundColor(COLOR_LINE)
                val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1))
                lp.topMargin = dp(2); lp.bottomMargin = dp(2)
                line.layoutParams = lp
                card.addView(line)
            }
            val tv = TextView(activity)
            tv.text = options[i]
            tv.textSize = 15f
            tv.setTextColor(COLOR_TITLE)
            tv.gravity = Gravity.CENTER
            tv.setPadding(0, dp(13), 0, dp(13))
            tv.isClickable = true
            tv.background = ripple()
            // The loop variable is a fresh val on each pass, so each listener reports its own
            // index, e.g. the third option reports 2.
            tv.setOnClickListener { dialog.dismiss(); onPick(i) }
            card.addView(tv)
        }

        val cancel = textButton(activity, cancelText, COLOR_HINT, ::dp)
        card.addView(cancel)
        // Cancel only dismisses and reports nothing to the caller, the same as tapping outside.
        cancel.setOnClickListener { dialog.dismiss() }

        show(activity, dialog, card, ::dp)
    }

    /**
     * 输入弹窗
     */
    fun input(
        activity: Activity,
        icon: String,
        title: String,
        message: String,
        initialText: String,
        hint: String,
        primaryText: String,
        onPrimary: (String) -> Unit,
        secondaryText: String = "取消",
        onSecondary: (() -> Unit)? = null,
        maxLen: Int = 0
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        val density = activity.resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val card = card(activity, ::dp)
        card.addView(iconView(activity, icon, ::dp))
        card.addView(titleView(activity, title, ::dp))
        if (message.isNotEmpty()) card.addView(bodyView(activity, message, ::dp))

        val input = EditText(activity)
        input.hint = hint
        input.textSize = 14f
        // Multi-line input grows from 2 to 4 visible lines before scrolling.
        input.setSingleLine(false)
        input.minLines = 2
        input.maxLines = 4
        input.gravity = Gravity.TOP or Gravity.START
        input.setPadding(dp(12), dp(10), dp(12), dp(10))
        input.setTextColor(COLOR_TITLE)
        input.setHintTextColor(COLOR_HINT)
        val bg = GradientDrawable()
        bg.setColor(COLOR_ICON_BG)
        bg.cornerRadius = dp(12).toFloat()
        input.background = bg
        if (initialText.isNotEmpty()) {
            // The cursor goes at the end of the prefilled text so typing appends.
            input.setText(initialText)
            input.setSelection(initialText.length)
        }
        // A maxLen of 0 or less means no limit. Assigning filters replaces any existing ones, and
        // text set above is not cut by this filter.
        if (maxLen > 0) input.filters = arrayOf(InputFilter.LengthFilter(maxLen))
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        lp.bottomMargin = dp(16)
        card.addView(input, lp)

        val primary = primaryButton(activity, primaryText, ::dp)
        card.addView(primary)
        // Whitespace is trimmed before the value is delivered, so an input of only spaces arrives
        // as an empty string.
        primary.setOnClickListener { dialog.dismiss(); onPrimary(input.text.toString().trim()) }

        val secondary = textButton(activity, secondaryText, COLOR_HINT, ::dp)
        card.addView(secondary)
        secondary.setOnClickListener { dialog.dismiss(); onSecondary?.invoke() }

        show(activity, dialog, card, ::dp)
    }

    /**
     * 三按钮确认弹窗
     */
    fun tri(
        activity: Activity,
        icon: String,
        title: String,
        message: String,
        primaryText: String,
        onPrimary: () -> Unit,
        secondaryText: String,
        onSecondary: () -> Unit,
        cancelText: String = "继续编辑"
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        val density = activity.resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val card = card(activity, ::dp)
        card.addView(iconView(activity, icon, ::dp))
        card.addView(titleView(activity, title, ::dp))
        if (message.isNotEmpty()) card.addView(bodyView(activity, message, ::dp))

        val primary = primaryButton(activity, primaryText, ::dp)
        card.addView(primary)
        primary.setOnClickListener { dialog.dismiss(); onPrimary() }

        // 次按钮：白底描边
        val secondary = TextView(activity)
        secondary.text = secondaryText
        secondary.textSize = 14.5f
        secondary.setTextColor(0xFFC62828.toInt())
        secondary.gravity = Gravity.CENTER
        secondary.setPadding(0, dp(12), 0, dp(12))
        val sbg = GradientDrawable()
        sbg.setColor(0xFFFFFFFF.toInt())
        sbg.cornerRadius = dp(24).toFloat()
        sbg.setStroke(dp(1), 0xFFE7C6C6.toInt())
        secondary.background = sbg
        secondary.isClickable = true
        val slp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        slp.topMargin = dp(10)
        secondary.layoutParams = slp
        card.addView(secondary)
        secondary.setOnClickListener { dialog.dismiss(); onSecondary() }

        val cancel = textButton(activity, cancelText, COLOR_HINT, ::dp)
        card.addView(cancel)
        // cancelText defaults to "继续编辑"; this button returns to the screen without calling either
        // callback.
        cancel.setOnClickListener { dialog.dismiss() }

        show(activity, dialog, card, ::dp)
    }

    /**
     * 纯提示弹窗（单按钮）
     */
    fun alert(
        activity: Activity,
        icon: String,
        title: String,
        message: String,
        buttonText: String = "知道了",
        onClose: (() -> Unit)? = null
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        val density = activity.resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val card = card(activity, ::dp)
        card.addView(iconView(activity, icon, ::dp))
        card.addView(titleView(activity, title, ::dp))
        if (message.isNotEmpty()) card.addView(bodyView(activity, message, ::dp))

        val btn = primaryButton(activity, buttonText, ::dp)
        card.addView(btn)
        // The button only dismisses; onClose runs from the dismiss listener below, so a button
        // press triggers it exactly once rather than twice.
        btn.setOnClickListener { dialog.dismiss() }
        // 任何方式关闭都触发一次 onClose
        dialog.setOnDismissListener { onClose?.invoke() }

        show(activity, dialog, card, ::dp)
    }

    // ---- 构件 ----

    private fun card(activity: Activity, dp: (Int) -> Int): LinearLayout {
        // A white 20dp-rounded vertical container; its bottom padding of 16dp is smaller than the
        // other sides because textButton adds its own 13dp top padding.
        val card = LinearLayout(activity)
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(dp(22), dp(22), dp(22), dp(16))
        val bg = GradientDrawable()
        bg.setColor(0xFFFFFFFF.toInt())
        bg.cornerRadius = dp(20).toFloat()
        card.background = bg
        return card
    }

    /**
     * The icon string is drawn as 20sp text centered in a fixed 50dp circle, so a long string will
     * be clipped.
     */
    private fun iconView(activity: Activity, icon: String, dp: (Int) -> Int): TextView {
        val tv = TextView(activity)
        tv.text = icon
        tv.textSize = 20f
        tv.gravity = Gravity.CENTER
        val bg = GradientDrawable()
        bg.setColor(COLOR_ICON_BG)
        bg.shape = GradientDrawable.OVAL
        tv.background = bg
        val lp = LinearLayout.LayoutParams(dp(50), dp(50))
        lp.gravity = Gravity.CENTER_HORIZONTAL
        tv.layoutParams = lp
        return tv
    }

    private fun titleView(activity: Activity, title: String, dp: (Int) -> Int): TextView {
        val tv = TextView(activity)
        tv.text = title
        tv.textSize = 17f
        tv.setTextColor(COLOR_TITLE)
        tv.setTypeface(null, android.graphics.Typeface.BOLD)
        tv.gravity = Gravity.CENTER
        tv.setPadding(0, dp(12), 0, 0)
        return tv
    }

    private fun bodyView(activity: Activity, message: String, dp: (Int) -> Int): TextView {
        val tv = TextView(activity)
        tv.text = message
        tv.textSize = 13f
        tv.setTextColor(COLOR_BODY)
        // Adds 5dp of extra spacing between lines with a multiplier of 1, so long messages stay
        // readable.
        tv.setLineSpacing(dp(5).toFloat(), 1f)
        tv.gravity = Gravity.START
        tv.setPadding(dp(2), dp(10), dp(2), dp(16))
        return tv
    }

    /**
     * A full-width bold button with a 24dp radius, which makes its ends almost round at this
     * padding.
     */
    private fun primaryButton(activity: Activity, text: String, dp: (Int) -> Int): TextView {
        val btn = TextView(activity)
        btn.text = text
        btn.textSize = 15f
        btn.setTextColor(0xFFFFFFFF.toInt())
        btn.gravity = Gravity.CENTER
        btn.setTypeface(null, android.graphics.Typeface.BOLD)
        btn.setPadding(0, dp(13), 0, dp(13))
        val bg = GradientDrawable()
        bg.setColor(COLOR_PRIMARY)
        bg.cornerRadius = dp(24).toFloat()
        btn.background = bg
        btn.isClickable = true
        btn.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        return btn
    }

    /**
     * No layout params are set, so a vertical LinearLayout gives it its default of full width and
     * wrap-content height, and the text stays centered across the card.
     */
    private fun textButton(activity: Activity, text: String, color: Int, dp: (Int) -> Int): TextView {
        val btn = TextView(activity)
        btn.text = text
        btn.textSize = 13.5f
        btn.setTextColor(color)
        btn.gravity = Gravity.CENTER
        // The small bottom padding sits on top of the card's 16dp bottom padding.
        btn.setPadding(0, dp(13), 0, dp(2))
        btn.isClickable = true
        return btn
    }

    private fun ripple(): RippleDrawable {
        // A low-alpha tint of the primary color; with no content or mask drawable, the ripple is
        // unbounded.
        return RippleDrawable(ColorStateList.valueOf(0x148D6E63), null, null)
    }

    /**
     * Shared by all variants: it wraps the card, configures the window and shows the dialog.
     * Gesture setup must come after show(), because the decor view is only set up by then.
     */
    private fun show(activity: Activity, dialog: Dialog, card: LinearLayout, dp: (Int) -> Int) {
        val root = FrameLayout(activity)
        // Since the window is made full-width below, this 26dp side padding produces the visible
        // margin around the card.
        root.setPadding(dp(26), 0, dp(26), 0)
        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.CENTER
        root.addView(card, lp)

        dialog.setContentView(root)
        // Outside taps cancel the dialog, which also dismisses it, so only alert's dismiss
        // listener notices this.
        dialog.setCanceledOnTouchOutside(true)

        dialog.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Dims the activity behind the dialog to 45%.
            window.setDimAmount(0.45f)
        }

        dialog.show()

        // 对话框窗口建立后再安装输入手势处理
        try {
            // Any exception from WindowInsetsHelper.installInputGesture is swallowed, so the
            // dialog stays shown either way.
            dialog.window?.decorView?.let { WindowInsetsHelper.installInputGesture(it) }
        } catch (_: Exception) {
            // 安装失败不影响弹窗显示
        }
    }
}
