/*
 * Renders 1–99 as Chinese numerals for generation labels: 15 gives 十五, 20 gives 二十, and 37 gives
 * 三十七. Zero or negative input gives 零, and 100 or more falls back to Arabic digits.
 */
package com.obdavia.jiapu.util

/**
 * 中文数字转换：阿拉伯 → 中文（一二三四五六七八九十…九十九）。
 * 用于"第X世"标签渲染。仅支持 0-99 + 兜底返回原数字串。
 */
object CnNum {
    private const val DIGITS = "零一二三四五六七八九"
    fun num(n: Int): String {
        if (n <= 0) return "零"
        if (n < 10) return DIGITS[n].toString()
        if (n < 20) return "十" + (if (n % 10 == 0) "" else DIGITS[n % 10].toString())
        if (n < 100) {
            val tens = DIGITS[n / 10]
            val units = n % 10
            return tens.toString() + "十" + (if (units == 0) "" else DIGITS[units].toString())
        }
        return n.toString()
    }
    fun generation(seq: Int): String = if (seq <= 0) "第零世" else "第" + num(seq) + "世"
}
