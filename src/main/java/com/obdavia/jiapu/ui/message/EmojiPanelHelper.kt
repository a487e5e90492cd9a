/*
 * Builds an emoji picker: a row of group tabs drawn from GROUPS and a grid of eight-column rows
 * for the selected group, where tapping an emoji replaces the input's current selection. setup()
 * must run once to draw the tabs and the first group's grid. A tab click updates groupIndex, then
 * redraws both the tabs and the grid. toggle() runs onBeforeShow, shows the panel and hides the
 * soft keyboard while the input keeps focus.
 */
package com.obdavia.jiapu.ui.message

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.obdavia.jiapu.R
import kotlin.math.max
import kotlin.math.min

/**
 * emoji 面板：分组 tab + 每行 8 个的表情网格，点击表情插入到输入框光标处
 */
class EmojiPanelHelper(
    private val activity: Activity,
    private val etInput: EditText,
    private val llEmojiPanel: View,
    private val llEmojiTabs: LinearLayout,
    private val llEmojiGrid: LinearLayout,
    private val onBeforeShow: (() -> Unit)? = null
) {
    /**
     * Index into GROUPS of the selected tab, which renderTabs uses for styling; only tab clicks
     * change it.
     */
    private var groupIndex: Int = 0

    /** 渲染 tab 与初始 grid */
    fun setup() {
        renderTabs()
        renderGrid(0)
    }

    val isShowing: Boolean get() = llEmojiPanel.visibility == View.VISIBLE

    fun toggle() {
        if (isShowing) hide() else {
            onBeforeShow?.invoke()
            llEmojiPanel.visibility = View.VISIBLE
            // Only the keyboard is dismissed, so the input stays focused and the cursor is kept
            // for insert.
            hideKeyboardKeepFocus()
        }
    }

    fun hide() {
        llEmojiPanel.visibility = View.GONE
    }

    private fun renderTabs() {
        llEmojiTabs.removeAllViews()
        val density = activity.resources.displayMetrics.density
        GROUPS.forEachIndexed { i, (label, _) ->
            val selected = i == groupIndex
            val tab = TextView(activity).apply {
                text = label
                textSize = 13f
                gravity = Gravity.CENTER
                // Converts dp to pixels: at density 2.0, 14 becomes 28 px and 6 becomes 12 px.
                setPadding((14 * density).toInt(), (6 * density).toInt(), (14 * density).toInt(), (6 * density).toInt())
                setTextColor(if (selected) activity.getColor(R.color.dark_brown) else activity.getColor(R.color.gray_text))
                paint.isFakeBoldText = selected
                setOnClickListener {
                    if (groupIndex != i) {
                        groupIndex = i
                        // The whole tab row is rebuilt so the previously selected tab loses its
                        // bold and dark colour.
                        renderTabs()
                        renderGrid(i)
                    }
                }
            }
            llEmojiTabs.addView(tab)
        }
    }

    private fun renderGrid(index: Int) {
        llEmojiGrid.removeAllViews()
        // An out-of-range index leaves the grid empty.
        val (_, list) = GROUPS.getOrNull(index) ?: return
        list.chunked(8).forEach { row ->
            val rowLayout = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                // Zero height with weight 1 splits the grid's height equally among the rows.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
            }
            row.forEach { emoji ->
                val cell = TextView(activity).apply {
                    text = emoji
                    textSize = 24f
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    isClickable = true
                    setOnClickListener { insert(emoji) }
                }
                rowLayout.addView(cell)
            }
            // Pads a short last row: the 12-item family group gives rows of 8 and 4, so 4 spacers
            // keep cell widths equal.
            repeat(8 - row.size) {
                rowLayout.addView(View(activity).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                })
            }
            llEmojiGrid.addView(rowLayout)
        }
    }

    private fun insert(emoji: String) {
        val editable = etInput.text ?: return
        // A selection index of -1 (no cursor) is coerced to 0, so the emoji goes at the start.
        val start = etInput.selectionStart.coerceAtLeast(0)
        val end = etInput.selectionEnd.coerceAtLeast(0)
        // The selection may run backwards, so its ends are ordered before replacing.
        val s = min(start, end); val e = max(start, end)
        editable.replace(s, e, emoji)
        // length counts UTF-16 units, so the cursor lands after multi-unit emoji such as those
        // with variation selectors.
        etInput.setSelection(s + emoji.length)
        etInput.requestFocus()
    }

    private fun hideKeyboardKeepFocus() {
        try {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // A failure is ignored and the panel stays visible.
            imm.hideSoftInputFromWindow(etInput.windowToken, 0)
        } catch (_: Exception) {}
    }

    companion object {
        /**
         * Each pair holds a tab label and its emoji list, and the list order is the grid order.
         */
        val GROUPS = listOf(
            "常用" to listOf("😀","😄","😊","😂","😍","😘","😎","👍","👏","🙏","❤️","🎉","🔥","⭐","💯","👌"),
            "情绪" to listOf("😅","🤔","😢","😭","😡","😴","🤗","😇","😜","😏","🙄","😱","😳","😌","🙌","💗"),
            "互动" to listOf("🤝","💪","👋","✌️","👎","💔","🎁","🎊","🌹","🍵","🍶","🎂","✨","🌸","🌕","☕"),
            "家族" to listOf("🏠","🏡","📖","📜","🖌️","🖼️","🎆","🙇","🌿","📅","🏮","🕊️")
        )
    }
}
