package com.obdavia.jiapu.util

/** 日期文本处理 */
object DateTextHelper {

    /**
     * 只取日期部分：「2024-04-05 10:30:00」或「2024-04-05T10:30:00」→「2024-04-05」；空白 → ""。
     */
    fun dateOnly(s: String?): String {
        val t = s?.trim().orEmpty()
        if (t.isEmpty()) return ""
        return t.substringBefore('T').substringBefore(' ')
    }
}
