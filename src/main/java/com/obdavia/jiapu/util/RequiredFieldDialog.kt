/*
 * Builds a dialog anchored to the bottom of the screen that lists missing required fields as
 * tappable cards; each card closes the dialog and moves focus to its view. The cards are built in
 * code inside the inflated layout's list container. The close and cancel buttons call the optional
 * onCancel, while the fill button focuses the first item. After the dialog is shown, the window
 * height is capped at 70% of the screen.
 */
package com.obdavia.jiapu.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.obdavia.jiapu.R

/**
 * "还有 X 项没填完" 小弹窗。
 *
 * 用法：
 *   val items = listOf(
 *       Item("姓名", etName),
 *       Item("朝代", etDynasty),
 *       Item("出生日期", etBirth)
 *   )
 *   RequiredFieldDialog.show(this, items)
 *
 * 点任意一项 → 关弹窗 + 对应 view 请求焦点。
 */
object RequiredFieldDialog {

    /**
     * Pairs the label shown on a card with the view to focus; a null view makes the card only
     * close the dialog.
     */
    data class Item(
        val label: String,
        val view: View? = null
    )

    fun show(
        activity: Activity?,
        items: List<Item>,
        subtitle: String = "点下面任意一项，会直接跳到对应输入框",
        titlePrefix: String = "还有",
        onCancel: (() -> Unit)? = null
    ) {
        /**
         * Nothing is shown for a null or finishing activity or an empty list; the non-empty check
         * also keeps items.first() on the fill button from failing.
         */
        if (activity == null || activity.isFinishing || items.isEmpty()) return
        val dp = activity.resources.displayMetrics.density
        /**
         * Converts dp to pixels by the screen density and truncates; for example, 12.s() at
         * density 2.75 gives 33.
         */
        fun Int.s() = (this * dp).toInt()

        val dialog = Dialog(activity)
        /**
         * The no-title feature has to be requested before setContentView; the title text comes
         * from the layout instead, so three items give "还有 3 项没填完".
         */
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val v = activity.layoutInflater.inflate(R.layout.dialog_required_fields, null)
        dialog.setContentView(v)

        v.findViewById<TextView>(R.id.tv_title).text = "$titlePrefix ${items.size} 项没填完"
        v.findViewById<TextView>(R.id.tv_subtitle).text = subtitle

        val ll = v.findViewById<LinearLayout>(R.id.ll_missing)
        for (item in items) {
            // 每一项做成一个横向的小卡片，点击 → 关闭 + 聚焦
            val card = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundResource(R.drawable.bg_claim_target)
                setPadding(14.s(), 12.s(), 12.s(), 12.s())
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 8.s() }
            }
            val bullet = TextView(activity).apply {
                text = "•"
                textSize = 14f
                setTextColor(activity.getColor(R.color.primary_brown))
                setPadding(0, 0, 8.s(), 0)
            }
            card.addView(bullet)
            val tv = TextView(activity).apply {
                text = item.label
                textSize = 15f
                setTextColor(activity.getColor(R.color.dark_brown))
                typeface = Typeface.DEFAULT_BOLD
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            card.addView(tv)
            val go = TextView(activity).apply {
                text = "去填写 ›"
                textSize = 13f
                setTextColor(activity.getColor(R.color.primary_brown))
            }
            card.addView(go)
            card.setOnClickListener {
                dialog.dismiss()
                focusItem(activity, item)
            }
            ll.addView(card)
        }

        v.findViewById<TextView>(R.id.tv_close).setOnClickListener {
            dialog.dismiss()
            onCancel?.invoke()
        }
        v.findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            dialog.dismiss()
            onCancel?.invoke()
        }
        v.findViewById<TextView>(R.id.btn_fill).setOnClickListener {
            // 把焦点落到第一项
            dialog.dismiss()
            focusItem(activity, items.first())
        }

        /**
         * A transparent window background lets the layout's own background show; the window spans
         * the full width at the bottom and resizes for the soft keyboard.
         */
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()

        // ★ 安装输入手势
        try { dialog.window?.decorView?.let { WindowInsetsHelper.installInputGesture(it) } } catch (_: Exception) {}

        // ★ 限高 70%
        val maxHeight = (activity.resources.displayMetrics.heightPixels * 0.7f).toInt()
        /**
         * The check is posted so it runs after layout, when decorView has a real height; the
         * window is only ever shrunk, so a 2400 px screen caps it at 1680 px.
         */
        dialog.window?.decorView?.post {
            val current = dialog.window?.decorView?.height ?: 0
            if (current > maxHeight) {
                dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight)
            }
        }
    }

    /** 聚焦到 view，并闪烁背景提示 */
    private fun focusItem(activity: Activity, item: Item) {
        val v = item.view ?: return
        try {
            // Focus, a cursor at the end of any EditText text and an implicit keyboard request
            // come first; then the background turns a light color for 900 ms before the saved
            // drawable is put back. Any exception here is caught and dropped.
            v.requestFocus()
            if (v is EditText) {
                v.setSelection(v.text?.length ?: 0)
            }
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
                as? InputMethodManager
            imm?.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
            // 闪烁背景提示用户
            val origBg = v.background
            v.setBackgroundColor(0xFFFFF3D6.toInt())
            v.postDelayed({ v.background = origBg }, 900)
        } catch (_: Exception) {}
    }
}
