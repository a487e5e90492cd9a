/*
 * Builds a horizontal row of three numeric boxes for year, month and day, separated by dash
 * labels, and converts between that row and a date string of the form yyyy, yyyy-MM or yyyy-MM-dd.
 * setValue splits a string into the boxes, and value() joins them back, zero-padding month and
 * day. While setValue writes text, the applying flag stops the auto-advance watchers and any
 * listener added through addOnChangedListener from reacting. Month and day are checked when they
 * lose focus, and attachTo puts a new row in place of an existing view in the same parent.
 */
package com.obdavia.jiapu.util

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.obdavia.jiapu.R
import java.time.LocalDate

/**
 * 用「年 / 月 / 日」三个分离输入框输入日期。
 */
class DateTripleInput(context: Context, private val borderless: Boolean = false) : LinearLayout(context) {

    val etYear: EditText
    val etMonth: EditText
    val etDay: EditText

    /**
     * True only while setValue is writing into the boxes; every watcher checks it, so programmatic
     * text neither moves focus nor triggers change callbacks.
     */
    private var applying = false

    init {
        orientation = HORIZONTAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        // Year accepts at most four characters and month and day two, enforced by each box's
        // LengthFilter.
        etYear = makeBox("年", 4, weight = 1.5f)
        etMonth = makeBox("月", 2, weight = 1f)
        etDay = makeBox("日", 2, weight = 1f)

        if (borderless) {
            // 三框 + "—" 右对齐、垂直居中
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            // In borderless mode the boxes get fixed widths of 48 and 28 dp instead of sharing the
            // row by weight, and the group sits at the end of the row.
            addView(etYear, LayoutParams(dp(48), LayoutParams.WRAP_CONTENT))
            addView(makeDash(), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            addView(etMonth, LayoutParams(dp(28), LayoutParams.WRAP_CONTENT))
            addView(makeDash(), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            addView(etDay, LayoutParams(dp(28), LayoutParams.WRAP_CONTENT))
        } else {
            gravity = Gravity.CENTER_VERTICAL

            // 年
            addView(etYear, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.5f))
            addView(makeDash(), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            // 月
            addView(etMonth, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(makeDash(), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            // 日
            addView(etDay, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }

        // 输入满位自动跳下一框
        etYear.addTextChangedListener(SimpleWatcher { if (!applying && etYear.text.length >= 4) etMonth.requestFocus() })
        // Focus moves to day after two digits, or after one digit above 1, since no month of two
        // digits starts with 2–9; typing 3 jumps at once, while 1 waits for a possible 10–12, and
        // empty text counts as 0 and never jumps.
        etMonth.addTextChangedListener(SimpleWatcher {
            val s = etMonth.text.toString()
            val first = s.firstOrNull()?.let { it - '0' } ?: 0
            if (!applying && (s.length >= 2 || (s.length == 1 && first > 1))) etDay.requestFocus()
        })

        // 月 / 日 离焦校验（弹错误气泡）
        etMonth.setOnFocusChangeListener { _, hasFocus ->
            etMonth.error = if (hasFocus) null else checkMonth()
        }
        // The error is cleared while the box has focus and recomputed when it loses focus;
        // checkDay reads the current year and month, so changing those re-checks the day only
        // after the day box loses focus again.
        etDay.setOnFocusChangeListener { _, hasFocus ->
            etDay.error = if (hasFocus) null else checkDay()
        }
    }

    /** 返回 yyyy-MM-dd / yyyy-MM / yyyy / ""。 */
    fun value(): String {
        // Parts are read in order and reading stops at the first empty one, so a day without a
        // month is dropped: year 2020, empty month, day 5 gives "2020", while month 3 and day 7
        // give "2020-03-07".
        val y = etYear.text.toString().trim()
        if (y.isEmpty()) return ""
        val m = etMonth.text.toString().trim()
        if (m.isEmpty()) return y
        val mm = m.padStart(2, '0')
        val d = etDay.text.toString().trim()
        return if (d.isEmpty()) "$y-$mm" else "$y-$mm-${d.padStart(2, '0')}"
    }

    /**
     * Each dash-separated part is reduced to its digits, cut to the box length, and month and day
     * lose leading zeros, so "1998-03-07" shows 1998, 3, 7 and "1998-00" leaves the month empty;
     * parts after the third are ignored.
     */
    fun setValue(date: String?) {
        val d = (date ?: "").trim()
        // Empty or null input clears all three boxes under the applying guard.
        if (d.isEmpty()) {
            applying = true
            try { etYear.setText(""); etMonth.setText(""); etDay.setText("") } finally { applying = false }
            return
        }
        applying = true
        try {
            val p = d.split("-")
            etYear.setText(p.getOrNull(0)?.let { digitsOnly(it).take(4) } ?: "")
            etMonth.setText(p.getOrNull(1)?.let { digitsOnly(it).take(2).trimStart('0') } ?: "")
            etDay.setText(p.getOrNull(2)?.let { digitsOnly(it).take(2).trimStart('0') } ?: "")
        } finally { applying = false }
    }

    /** 年没填即视为空。 */
    fun isEmpty(): Boolean = etYear.text.toString().trim().isEmpty()

    /** 三个框任意变化都触发回调。 */
    fun addOnChangedListener(cb: (String) -> Unit) {
        // One watcher shared by all three boxes reports the combined value(); it is skipped while
        // applying, so setValue does not notify listeners.
        val w = SimpleWatcher { if (!applying) cb(value()) }
        etYear.addTextChangedListener(w)
        etMonth.addTextChangedListener(w)
        etDay.addTextChangedListener(w)
    }

    private fun digitsOnly(s: String?): String = (s ?: "").filter { it.isDigit() }

    private fun checkMonth(): String? {
        val t = etMonth.text.toString().trim()
        if (t.isEmpty()) return null
        val n = t.toIntOrNull() ?: return "月份请填数字"
        // Returns null for a valid or empty month, which clears the error bubble.
        return if (n !in 1..12) "月份只能在 1~12" else null
    }

    private fun checkDay(): String? {
        val t = etDay.text.toString().trim()
        if (t.isEmpty()) return null
        val n = t.toIntOrNull() ?: return "日期请填数字"
        if (n !in 1..31) return "日期只能在 1~31"
        val y = etYear.text.toString().trim().toIntOrNull()
        val m = etMonth.text.toString().trim().toIntOrNull()
        // The month-length check runs only when year and month are both numeric and the month is
        // 1–12: for 2023 and month 2 lengthOfMonth gives 28, so day 29 is rejected, while 2024
        // allows 29; a year LocalDate rejects falls back to 31.
        if (y != null && m != null && m in 1..12) {
            val max = try { LocalDate.of(y, m, 1).lengthOfMonth() } catch (e: Exception) { 31 }
            if (n > max) return "$m 月只有 $max 天"
        }
        return null
    }

    /**
     * The number input type keeps entry numeric; the borderless style drops the rounded, stroked
     * background and uses slightly larger text with less padding.
     */
    private fun makeBox(hint: String, maxLen: Int, weight: Float): EditText = EditText(context).apply {
        inputType = android.text.InputType.TYPE_CLASS_NUMBER
        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLen))
        this.hint = hint
        setHintTextColor(0xFFB0A090.toInt())
        setTextColor(0xFF2B1B12.toInt())
        gravity = Gravity.CENTER
        isSingleLine = true
        if (borderless) {
            // 无边框，宽度由 LayoutParams 决定
            textSize = 17f
            setPadding(0, dp(8), 0, dp(8))
            background = null
        } else {
            textSize = 16f
            setPadding(0, dp(10), 0, dp(10))
            background = GradientDrawable().apply {
                setColor(0xFFF7F3EE.toInt())
                cornerRadius = dp(8).toFloat()
                setStroke(dp(1), 0xFFDCCDB6.toInt())
            }
        }
    }

    private fun makeDash(): TextView = TextView(context).apply {
        text = "—"
        textSize = if (borderless) 15f else 14f
        setTextColor(0xFF8A7A6A.toInt())
        setPadding(if (borderless) dp(3) else dp(6), 0, if (borderless) dp(3) else dp(6), 0)
        gravity = Gravity.CENTER
    }

    /**
     * Converts dp to pixels, truncating; at density 2.75, dp(8) gives 22.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Adapts TextWatcher to one callback that runs after every text change.
     */
    private class SimpleWatcher(private val action: () -> Unit) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = action()
    }

    companion object {
        /**
         * 隐藏 anchor，在其后插入一个 DateTripleInput，并存到 anchor 的 tag 上。
         * anchor 没有父布局时只返回新建的实例。
         */
        fun attachTo(anchor: View, borderless: Boolean = false): DateTripleInput {
            // Without a parent, a detached row is returned and the anchor is left untouched, so
            // the caller must add the row itself.
            val parent = anchor.parent as? ViewGroup ?: return DateTripleInput(anchor.context, borderless)
            val triple = DateTripleInput(anchor.context, borderless)
            val idx = parent.indexOfChild(anchor)
            val anchorLp = anchor.layoutParams
            // The anchor stays in the parent but is gone, and the row is inserted right after it
            // with the anchor's layout params, so it takes the same slot.
            anchor.visibility = View.GONE
            // 继承 anchor 的 LayoutParams
            if (anchorLp != null) triple.layoutParams = anchorLp
            parent.addView(triple, idx + 1)
            // Storing the row in the anchor's tag lets code that holds only the anchor find its
            // input later.
            anchor.setTag(R.id.tag_edit, triple)
            return triple
        }

        /** 把 yyyy-MM-dd / yyyy-MM / yyyy / "" 规范化为阅读态显示文本。空显示为 "—"。 */
        fun displayText(date: String?): String {
            // Month and day are padded but not validated, so an empty month with a day present
            // gives "2020-00-05" for "2020--5", and a blank year shows the dash whatever follows.
            val d = (date ?: "").trim()
            if (d.isEmpty()) return "—"
            val p = d.split("-")
            val y = p.getOrNull(0)?.trim().orEmpty()
            val m = p.getOrNull(1)?.trim().orEmpty()
            val dd = p.getOrNull(2)?.trim().orEmpty()
            if (y.isEmpty()) return "—"
            return when {
                dd.isNotEmpty() -> "$y-${m.padStart(2, '0')}-${dd.padStart(2, '0')}"
                m.isNotEmpty() -> "$y-${m.padStart(2, '0')}"
                else -> y
            }
        }
    }
}
