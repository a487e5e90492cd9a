/*
 * Checks, strips and filters text down to the Han characters recognised by isHan; applyTo installs
 * that filter together with a length limit.
 */
package com.obdavia.jiapu.util

import android.text.InputFilter
import android.widget.EditText

/**
 * 只能中文输入工具。
 */
object ChineseTextHelper {
    fun isChineseOnly(s: String): Boolean = s.isNotEmpty() && s.all { it.isHan() }

    fun keepChineseOnly(s: String): String = buildString {
        s.forEach { ch -> if (ch.isHan()) append(ch) }
    }

    fun chineseFilter(): InputFilter = InputFilter { source, start, end, _, _, _ ->
        if (source.isEmpty()) null else buildString {
            for (i in start until end) {
                val ch = source[i]
                if (ch.isHan()) append(ch)
            }
        }.let { if (it.length == end - start) null else it }
    }

    fun applyTo(et: EditText, maxLength: Int = 20) {
        // Replaces any filters the EditText already had.
        et.filters = arrayOf(chineseFilter(), InputFilter.LengthFilter(maxLength))
    }

    private fun Char.isHan(): Boolean = this in '\u4E00'..'\u9FFF' || this == '\u3006' || this == '〇' || this in '㐀'..'䶿' || this in '豈'..'﫿'
}
