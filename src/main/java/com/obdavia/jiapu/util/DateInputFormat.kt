/*
 * Makes an EditText accept digits only and reformats every edit into a year-month-day string with
 * hyphens. A guard flag keeps its own setText from re-entering the watcher. On focus loss,
 * validate checks the range of each part and shows the first problem as the field error, which is
 * cleared again on focus.
 */
package com.obdavia.jiapu.util

import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import java.time.LocalDate

/**
 * 日期输入框：实时自动补“-”，并做轻量校验。
 * 支持逐字符加 "-"，如 "1600-05-12"。
 */
object DateInputFormat {

    /**
     * Ten characters is the longest formatted result, four year digits plus two hyphens plus two
     * each for month and day, which also caps setText.
     */
    private const val MAX_LEN = 10
    private const val MAX_DIGITS = 8

    fun attach(et: EditText, onChanged: ((String) -> Unit)? = null) {
        et.inputType = InputType.TYPE_CLASS_NUMBER
        et.filters = arrayOf(InputFilter.LengthFilter(MAX_LEN))
        et.setSingleLine(true)

        // Set around the setText call, because that call fires afterTextChanged again; without it
        // the watcher would recurse.
        var selfChange = false
        et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (selfChange) return
                val raw = s?.toString() ?: ""
                val digits = buildString {
                    for (c in raw) if (c.isDigit()) append(c)
                }.take(MAX_DIGITS)

                val formatted = format(digits)
                // Rewrites only when the text changed and puts the cursor at the end, so onChanged
                // still runs once per user edit with the formatted value.
                if (formatted != raw) {
                    selfChange = true
                    et.setText(formatted)
                    et.setSelection(formatted.length)
                    selfChange = false
                }
                onChanged?.invoke(formatted)
            }
        })

        et.onFocusChangeListener = android.view.View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                et.error = null
            } else {
                val text = et.text?.toString().orEmpty()
                et.error = validate(text)
            }
        }
    }

    /**
     * Takes month and day as two digits only when that pair is a valid number, otherwise one
     * digit, and drops any digits left after the day. Examples: 16000512 gives 1600-05-12, and
     * 160013 gives 1600-1-3 because 13 is not a month.
     */
    fun format(digits: String): String {
        if (digits.isEmpty()) return ""
        if (digits.length <= 4) return digits

        val year = digits.substring(0, 4)
        val rest = digits.substring(4)

        // A single trailing digit is always taken as a one-digit month, even when it is 0.
        val pickMonthTwoDigits = rest.length >= 2 && (rest.substring(0, 2).toIntOrNull() ?: 0) in 1..12
        val monthLen = if (pickMonthTwoDigits) 2 else 1
        val month = rest.substring(0, monthLen)

        val restAfterMonth = rest.substring(month.length)
        if (restAfterMonth.isEmpty()) return "$year-$month"

        val pickDayTwoDigits = restAfterMonth.length >= 2 && (restAfterMonth.substring(0, 2).toIntOrNull() ?: 0) in 1..31
        val dayLen = if (pickDayTwoDigits) 2 else 1
        val day = restAfterMonth.substring(0, dayLen)

        return "$year-$month-$day"
    }

    /**
     * 轻量校验：
     * 返回 null 表示通过；否则返回中文提示。
     */
    fun validate(text: String): String? {
        val t = text.trim()
        if (t.isEmpty()) return null

        // The split is not limited, so "1600-" gives an empty month part and fails the month
        // check, and parts after the third are ignored.
        val parts = t.split("-")
        val year = parts.getOrNull(0)?.toIntOrNull() ?: return "年份只能是数字，例如 1600"
        if (year !in 1000..2999) return "年份请在 1000 ~ 2999 之间"

        if (parts.size == 1) return null

        val month = parts.getOrNull(1)?.toIntOrNull() ?: return "月份格式不对，例如 1600-05"
        if (month !in 1..12) return "月份只能在 1 ~ 12 之间"

        if (parts.size == 2) return null

        val day = parts.getOrNull(2)?.toIntOrNull() ?: return "日期格式不对，例如 1600-05-12"
        if (day !in 1..31) return "日期只能在 1 ~ 31 之间"

        // Checks the real month length; for example, 1600-02-30 returns 2 月只有 29 天 because 1600 is
        // a leap year. The catch falls back to 31.
        val maxDay = try {
            LocalDate.of(year, month, 1).lengthOfMonth()
        } catch (_: Exception) {
            31
        }

        if (day > maxDay) {
            return "$month 月只有 $maxDay 天"
        }

        return null
    }
}
