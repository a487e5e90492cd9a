/*
 * Keeps the flower animation entry points callable while showing nothing: timeText builds a label
 * string, and play returns at once.
 */
package com.obdavia.jiapu.util

import android.app.Activity
import android.view.View
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 兼容旧调用的 no-op 壳。
 *
 * 实际不挂 overlay、不创建动画、不 post 任何任务。
 */
object FlowerAnim {

    private const val ENABLED = false

    /**
     * Puts the current local time, formatted as month-day hour:minute, after a fixed prefix.
     */
    fun timeText(): String =
        "最近献花 " + SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date())

    fun play(
        activity: Activity,
        anchor: View?,
        countView: TextView? = null,
        texts: List<String> = emptyList()
    ) {
        // 动画已关闭
        if (!ENABLED) return
    }
}
