/*
 * Hides the soft keyboard for an activity and clears focus from the target view.
 */
package com.obdavia.jiapu.util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * 键盘收起统一工具。
 */
object KeyboardHelper {

    /**
     * 收起当前页面键盘并清除输入框焦点。
     * @param view 可选，传一个 View 用来拿 windowToken；不传用 activity.currentFocus。
     */
    fun hide(activity: Activity?, view: View? = null) {
        if (activity == null) return
        // Without a view argument, the focused view is used; if nothing has focus, nothing
        // happens.
        val target = view ?: activity.currentFocus ?: return
        // Each step swallows its own exceptions, so a failed hide still lets clearFocus run.
        try {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
                    as? InputMethodManager
            imm?.hideSoftInputFromWindow(target.windowToken, 0)
        } catch (_: Exception) {
        }
        try {
            target.clearFocus()
        } catch (_: Exception) {
        }
    }
}
