/*
 * Connects a comment EditText to a reply workflow. attach() builds the helper, restyles the field
 * so it grows from one to five lines, and tries to insert a hidden reply banner above it inside a
 * vertical LinearLayout. replyTo() stores the target node and shows the banner; when no banner
 * could be inserted, it rewrites the hint instead. cancel() clears both. submit() and body() read
 * the shared target to get the parent id, the reply-to user id and the name, falling back to 0L
 * and an empty string for a top-level comment. After a successful post, reset() clears the text,
 * drops the target, hides the keyboard and asks CommentSheetHelper to scroll to the posted text.
 */
package com.obdavia.jiapu.util

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/** 评论输入框辅助：输入框随内容增高、回复提示条（挂不上时退回改 hint 模式）、提交内容 */
class CommentInputHelper private constructor(
    private val activity: Activity,
    private val input: EditText,
    private val onSubmit: (parentId: Long, replyToUserId: Long, replyToName: String, content: String) -> Unit
) {

    /**
     * Current reply target; null means a top-level comment. Only replyTo() sets it. cancel()
     * clears it, and cancel() is also reached through reset() and the banner's close button, so
     * submit() and body() always see the latest choice.
     */
    var target: CommentThread.Node? = null
        private set
    /**
     * Captured once at construction so hideBar() can restore the original hint after a fallback
     * reply hint replaced it; a null hint becomes an empty string.
     */
    private val defaultHint: CharSequence = input.hint ?: ""
    /**
     * Both stay null when installBar() finds no vertical container or addView throws; showBar()
     * and hideBar() test them to choose banner mode or hint mode.
     */
    private var bar: LinearLayout? = null
    private var barText: TextView? = null

    companion object {
        fun attach(
            activity: Activity,
            input: EditText,
            onSubmit: (parentId: Long, replyToUserId: Long, replyToName: String, content: String) -> Unit
        ): CommentInputHelper {
            // Order matters: applyGrowthStyle() rewrites the layout params of the input's parent
            // first, then installBar() inspects that same parent hierarchy to place the banner.
            return CommentInputHelper(activity, input, onSubmit).apply {
                applyGrowthStyle()
                installBar()
            }
        }
    }

    /** 让输入框自动随内容增高，但最多不超过 5 行（超过后内部滚动） */
    private fun applyGrowthStyle() {
        val density = input.context.resources.displayMetrics.density
        // Any failure while restyling is swallowed, and the attributes already applied up to that
        // point remain in place.
        try {
            input.inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            input.isSingleLine = false
            input.ellipsize = null
            input.setHorizontallyScrolling(false)
            input.gravity = android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL
            // 高度范围：最少 1 行起，最多 5 行，超过后滚动
            input.minLines = 1
            input.maxLines = 5
            // Height is clamped to 38–120dp, which is 114–360 px at density 3.0; maxLines caps the
            // growth so longer text scrolls inside the field.
            input.minHeight = dpToPx(density, 38f)
            input.maxHeight = dpToPx(density, 120f)
            input.isVerticalScrollBarEnabled = true
            // 确保内边距够
            if (input.paddingTop < dpToPx(density, 8f) || input.paddingBottom < dpToPx(density, 8f)) {
                input.setPadding(
                    input.paddingLeft,
                    maxOf(input.paddingTop, dpToPx(density, 8f)),
                    input.paddingRight,
                    maxOf(input.paddingBottom, dpToPx(density, 8f))
                )
            }
            // 让 layoutParams 留出增长空间
            input.layoutParams?.let { lp ->
                lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                // Reassigning the same params object triggers a relayout so WRAP_CONTENT takes
                // effect.
                input.layoutParams = lp
            }
            // 输入框的父级（LinearLayout 包输入框+发送按钮）：横向时底部对齐
            (input.parent as? LinearLayout)?.let { parent ->
                parent.layoutParams?.let { lp ->
                    lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                    parent.layoutParams = lp
                }
                // In a horizontal row, bottom gravity keeps the sibling views aligned with the
                // last line as the field grows taller.
                if (parent.orientation == LinearLayout.HORIZONTAL) {
                    parent.gravity = android.view.Gravity.BOTTOM
                    parent.setPadding(
                        parent.paddingLeft,
                        maxOf(parent.paddingTop, dpToPx(density, 8f)),
                        parent.paddingRight,
                        maxOf(parent.paddingBottom, dpToPx(density, 8f))
                    )
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Builds a hidden banner from a stretching label and a close button that calls cancel(). It
     * then inserts the banner into the first vertical LinearLayout found among the input's parent
     * and grandparent. In the parent, the banner goes directly before the input; in the
     * grandparent, it goes before the input's parent row.
     */
    private fun installBar() {
        val ctx = input.context
        val d = ctx.resources.displayMetrics.density
        val ll = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(dpToPx(d, 12f), dpToPx(d, 6f), dpToPx(d, 12f), dpToPx(d, 6f))
            setBackgroundColor(0xFFF6EFE3.toInt())
            visibility = View.GONE
        }
        val tv = TextView(ctx).apply {
            textSize = 12.5f
            setTextColor(0xFF8B5E3C.toInt())
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        val close = TextView(ctx).apply {
            text = "✕"
            textSize = 14f
            setTextColor(0xFF9A8A76.toInt())
            setPadding(dpToPx(d, 8f), 0, 0, 0)
            isClickable = true
            setOnClickListener { cancel() }
        }
        ll.addView(tv)
        ll.addView(close)

        // 插到 input 的父级布局（LinearLayout 包起来输入框 + 发送按钮）的上方
        val parentLayout = input.parent as? ViewGroup
        val outer = parentLayout?.parent as? ViewGroup
        // 找到一个能容纳 bar 的纵向 LinearLayout（父级优先，其次再上一层）
        val container: ViewGroup? = when {
            parentLayout is LinearLayout && parentLayout.orientation == LinearLayout.VERTICAL -> parentLayout
            outer is LinearLayout && outer.orientation == LinearLayout.VERTICAL -> outer
            else -> null
        }
        if (container != null) {
            val anchor = (if (container === parentLayout) input else parentLayout) as View
            // coerceAtLeast(0) keeps the index valid even if indexOfChild returns -1, placing the
            // banner at the top.
            val idx = container.indexOfChild(anchor).coerceAtLeast(0)
            try {
                container.addView(ll, idx)
                // The fields are set only after addView succeeds, so a failed insertion leaves the
                // helper in hint mode.
                bar = ll
                barText = tv
            } catch (_: Exception) {}
        }
    }

    /**
     * In banner mode the hint is left untouched; without a banner, the hint itself carries the
     * reply prompt.
     */
    private fun showBar(name: String) {
        val b = bar; val t = barText
        if (b != null && t != null) {
            t.text = "回复 @${name}"
            b.visibility = View.VISIBLE
        } else {
            input.hint = "回复 @$name："
        }
    }
    private fun hideBar() {
        bar?.visibility = View.GONE
        // In banner mode the hint was never changed, so it is restored only in fallback mode.
        if (bar == null) input.hint = defaultHint
    }

    fun replyTo(node: CommentThread.Node) {
        target = node
        // A blank or null author name shows a generic label; the stored target keeps the raw name.
        showBar(if (node.authorName.isNullOrBlank()) "用户" else node.authorName!!)
        input.requestFocus()
        try {
            val imm = input.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
            // Requested after requestFocus() so the keyboard targets this field; SHOW_IMPLICIT
            // lets the system decline, and any exception is ignored.
            imm?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        } catch (_: Exception) {}
    }

    fun cancel() {
        target = null
        hideBar()
    }

    /** 发布成功后调用：清空输入框、收起键盘、滚回刚发出的评论位置 */
    fun reset() {
        // The text is read before clearing because scrollToPostedText() later matches it against
        // the trimmed text of rendered TextViews.
        val posted = input.text.toString().trim()
        input.setText("")
        cancel()
        hideKeyboard()
        // Empty text skips scrolling, since there is nothing to look for.
        if (posted.isNotEmpty()) CommentSheetHelper.scrollToPostedText(activity, posted)
    }

    fun hideKeyboard() {
        // 清除输入框焦点
        input.clearFocus()
        // 用全局工具收起键盘
        KeyboardHelper.hide(activity, input)
    }

    /**
     * Carries the same three reply values that submit() passes to onSubmit, as a map; with no
     * target it yields 0L, 0L and an empty name.
     */
    fun body(): Map<String, Any> = mapOf(
        "parentId" to (target?.id ?: 0L),
        "replyToUserId" to (target?.userId ?: 0L),
        "replyToName" to (target?.authorName ?: "")
    )

    fun submit() {
        val content = input.text.toString().trim()
        // Whitespace-only input is rejected with a toast, onSubmit is not called, and the target
        // stays set.
        if (content.isEmpty()) {
            Toast.makeText(input.context, "请写点内容", Toast.LENGTH_SHORT).show()
            return
        }
        // The input is not cleared here; reset() does that once the post has succeeded.
        onSubmit(target?.id ?: 0L, target?.userId ?: 0L, target?.authorName ?: "", content)
    }

    /**
     * The conversion truncates toward zero, so 8dp at density 2.75 gives 22 px and 38dp at density
     * 1.3 gives 49 px.
     */
    private fun dpToPx(density: Float, dp: Float): Int = (dp * density).toInt()
}
