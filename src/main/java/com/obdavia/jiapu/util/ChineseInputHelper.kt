/*
 * Appends an InputFilter to an EditText that keeps only characters in U+4E00–U+9FA5, checked one
 * UTF-16 char at a time, and replaces the typed or pasted text with what remains.
 */
package com.obdavia.jiapu.util

import android.text.InputFilter
import android.widget.EditText

/**
 * 中文输入过滤：用 InputFilter 在输入瞬间过滤非中文字符（不弹窗、不阻塞粘贴）。
 *
 * 中文判定：CJK Unified Ideographs（U+4E00–U+9FA5）。
 */
object ChineseInputHelper {

    private val CHINESE_REGEX = Regex("[\u4E00-\u9FA5]")

    fun chineseOnly(et: EditText) {
        val filter = InputFilter { source, start, end, dest, dstart, dend ->
            val sb = StringBuilder()
            for (i in start until end) {
                val ch = source[i]
                if (ch.toString().matches(CHINESE_REGEX)) sb.append(ch)
            }
            sb.toString()
        }
        et.filters = et.filters + filter
    }
}
