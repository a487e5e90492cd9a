/*
 * Static helpers for a comment BottomSheetDialog and the list it shows. pinHalfScreen() fixes the
 * sheet at a fraction of the screen height and installs an insets listener that shrinks it when
 * the keyboard is up. hideKeyboard() clears focus and hides the keyboard. scrollToPostedText()
 * searches the activity's view tree several times for a TextView whose trimmed text equals a
 * just-posted comment and scrolls that TextView's ScrollView to it. scrollToText() does the same
 * lookup inside a known list container.
 */
package com.obdavia.jiapu.util

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView

import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * 评论底部面板通用控制：
 *   - 面板固定为半屏高度（默认 0.5），键盘弹起时随键盘收缩，最低 200dp
 *   - 收起键盘
 *   - 发布成功后把 ScrollView 平滑滚到刚发出的那条文本
 *
 * 用法：
 *   CommentSheetHelper.pinHalfScreen(activity, dialog, CommentSheetHelper.HALF)
 *   CommentSheetHelper.hideKeyboard(inputView)   // 任意位置调用，确保键盘收起
 *   CommentSheetHelper.scrollToText(scrollView, contentLayout, postedText)  // 滚回位置
 */
object CommentSheetHelper {

    /** 默认半屏比例 */
    const val HALF = 0.5f

    /**
     * Lower bound for the sheet height, in dp, while the keyboard is up; the insets listener
     * converts it to px with the display density.
     */
    private const val MIN_DP = 200

    /**
     * 固定面板为半屏高度；键盘抬起时与键盘同步收缩（最低 200dp）。
     */
    fun pinHalfScreen(activity: Activity, dialog: BottomSheetDialog, ratio: Float = HALF) {
        // 键盘弹出时调整窗口大小
        try {
            // Asks the dialog window to resize rather than pan when the keyboard opens; a failure
            // is ignored.
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        } catch (_: Exception) {}

        val sheet: FrameLayout? = try {
            dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
        } catch (_: Exception) { null }
        // Without the material sheet container nothing is pinned, and only the soft input mode has
        // been applied.
        if (sheet == null) return
        val dm = activity.resources.displayMetrics
        val screenH = dm.heightPixels
        // 面板高度：屏高 × ratio
        val targetH = (screenH * ratio).toInt()
        // The target height is written straight into the sheet's layout params; for example, a
        // 2400 px screen at ratio 0.5 gives 1200 px.
        val lp = sheet.layoutParams
        lp.height = targetH
        sheet.layoutParams = lp
        // 不让 BottomSheet 根据内容自己长高
        try {
            // Disabling fit-to-contents, setting peek to the target and expanding the sheet keep
            // it at targetH instead of sizing it to its content.
            BottomSheetBehavior.from(sheet).apply {
                isFitToContents = false
                peekHeight = targetH
                state = BottomSheetBehavior.STATE_EXPANDED
            }
        } catch (_: Exception) {}
        // 键盘抬起时按键盘实际高度压缩面板，最低 MIN_DP
        sheet.setOnApplyWindowInsetsListener { v, insets ->
            val imeH = when {
                // API 30 and later read the IME inset directly; older versions use the bottom
                // system window inset.
                Build.VERSION.SDK_INT >= 30 ->
                    insets.getInsets(WindowInsets.Type.ime()).bottom
                else ->
                    @Suppress("DEPRECATION")
                    insets.systemWindowInsetBottom
            }
            // Example with screenH 2400, targetH 1200 and density 3: a 900 px keyboard gives
            // min(1200, 1500) = 1200, unchanged; a 1500 px keyboard gives 900; a 2000 px keyboard
            // gives 400, which is raised to the 600 px floor.
            val newH = minOf(targetH, screenH - imeH).coerceAtLeast((MIN_DP * dm.density).toInt())
            val mlp = v.layoutParams
            // Layout params are reassigned only when the height actually changes, which avoids a
            // relayout on every insets dispatch.
            if (mlp != null && mlp.height != newH) {
                mlp.height = newH
                v.layoutParams = mlp
            }
            // The insets are returned unconsumed so child views still receive them.
            insets
        }
        // Requests an insets pass so the listener runs with the current insets.
        sheet.requestApplyInsets()
    }

    /** 收起键盘 */
    fun hideKeyboard(v: View?) {
        if (v == null) return
        try {
            v.clearFocus()
            val ctx = v.context
            // Activity 上下文走全局收键盘工具
            if (ctx is Activity) {
                // An Activity context is delegated to KeyboardHelper.hide(); any other context
                // falls back to InputMethodManager with the view's window token.
                KeyboardHelper.hide(ctx, v)
                return
            }
            val imm = ctx.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        } catch (_: Exception) {}
    }

    /**
     * 新增评论发布成功后：在界面中的滚动容器里，按文本定位刚发出的那一条，
     * 平滑滚动让它落在可视区顶部。
     *
     * 内容可能尚未重新渲染，所以分别在 400/900/1600/2600ms 后各尝试一次定位。
     */
    fun scrollToPostedText(activity: Activity?, text: String) {
        if (activity == null || text.isBlank()) return
        // Several delayed attempts cover a list that is re-rendered after posting; each attempt
        // runs on its own, so a match can be scrolled to more than once.
        val delays = longArrayOf(400, 900, 1600, 2600)
        // 以整个 Activity 的 decorView 为根节点查找
        val root = activity.window?.decorView as? ViewGroup ?: return
        delays.forEach { d ->
            root.postDelayed({
                try {
                    // 在根节点下逐个尝试每个 ScrollView，找到承载该文本的那个再定位
                    val scrolls = mutableListOf<ScrollView>()
                    collectScrollViews(root, scrolls)
                    // ScrollViews are tried in depth-first order, and the first one containing a
                    // matching TextView wins; the labelled break stops the loop there.
                    outer@ for (sc in scrolls) {
                        val hit = findViewByText(sc, text) ?: continue
                        scrollInto(sc, hit); break@outer
                    }
                } catch (_: Exception) {}
            }, d)
        }
    }

    /**
     * Depth-first collection that also descends into each ScrollView, so a nested ScrollView is
     * listed after its parent.
     */
    private fun collectScrollViews(root: ViewGroup, out: MutableList<ScrollView>) {
        for (i in 0 until root.childCount) {
            val c = root.getChildAt(i)
            if (c is ScrollView) out.add(c)
            if (c is ViewGroup) collectScrollViews(c, out)
        }
    }

    private fun scrollInto(scroll: ScrollView, target: View) {
        var y = 0; var ve: View? = target
        // Sums each ancestor's top up to the ScrollView to get the target's y within the scrolled
        // content; a TextView at top 300 inside a row at top 1500 gives 1800.
        while (ve != null && ve != scroll) { y += ve.top; ve = ve.parent as? View }
        val density = scroll.resources.displayMetrics.density
        // Leaves a 12dp margin above the target, so 1800 − 36 = 1764 px at density 3, and never
        // scrolls below 0.
        scroll.smoothScrollTo(0, (y - (12 * density).toInt()).coerceAtLeast(0))
    }

    /** 在指定 ViewGroup 子树里按 text 找到第一个匹配的 TextView */
    private fun findViewByText(root: ViewGroup, text: String): View? {
        for (i in 0 until root.childCount) {
            val c = root.getChildAt(i)
            // The view's text is trimmed before comparing, but the search text is compared exactly
            // as given; reset() has already trimmed it.
            if (c is TextView && c.text?.toString()?.trim() == text) return c
            if (c is ViewGroup) {
                val found = findViewByText(c, text)
                if (found != null) return found
            }
        }
        return null
    }

    /** 在指定 ViewGroup 子树里按 text 找到第一个匹配的 TextView，并平滑滚动让它露在 ScrollView 顶部 */
    fun scrollToText(scroll: ScrollView, listBox: ViewGroup, text: String) {
        // Offsets are summed up to listBox rather than the ScrollView, so listBox is treated as
        // the origin of the scrolled content.
        val hit = findViewByText(listBox, text) ?: return
        var y = 0; var ve: View? = hit
        while (ve != null && ve != listBox) { y += ve.top; ve = ve.parent as? View }
        val density = scroll.resources.displayMetrics.density
        scroll.smoothScrollTo(0, (y - (12 * density).toInt()).coerceAtLeast(0))
    }
}
