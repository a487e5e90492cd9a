/*
 * After a 320 ms wait for the keyboard, scrolls a ScrollView or NestedScrollView so a tapped or
 * focused EditText sits a small gap below the top of the scroll area.
 */
package com.obdavia.jiapu.util

import android.content.Context
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView

/**
 * 键盘弹起时自动让点击的输入框露出可见区。
 */
object KeyboardScrollHelper {
    fun bind(scroll: ViewGroup, edit: EditText, topGapDp: Int = 12) {
        val ctx = edit.context
        // Both listeners replace any that the EditText already had. The click listener covers taps
        // on a field that already has focus, since those raise no focus change.
        edit.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) scrollUp(edit, scroll, ctx, topGapDp) }
        edit.setOnClickListener { scrollUp(edit, scroll, ctx, topGapDp) }
    }

    private fun scrollUp(ed: EditText, scroll: ViewGroup, ctx: Context, topGapDp: Int) {
        // 延迟 320ms，等键盘弹起后再算位置
        ed.postDelayed({
            val content = scroll.getChildAt(0) ?: return@postDelayed
            val edLoc = IntArray(2); val contentLoc = IntArray(2)
            ed.getLocationInWindow(edLoc)
            content.getLocationInWindow(contentLoc)
            val gapPx = (topGapDp * ctx.resources.displayMetrics.density).toInt()
            // 目标：让 edit top 落在父 scroll view 顶部以下 gapPx 处
            val targetY = (edLoc[1] - contentLoc[1] - gapPx).coerceAtLeast(0)
            when (scroll) {
                is NestedScrollView -> scroll.smoothScrollTo(0, targetY)
                is ScrollView -> scroll.smoothScrollTo(0, targetY)
                else -> { /* 仅支持 NestedScrollView/ScrollView，其它不动 */ }
            }
        }, 320L)
    }
}
