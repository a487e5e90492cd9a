/*
 * Fits a root view's padding to the system bar and keyboard insets, and wires the EditTexts found
 * in its tree so that focus, dragging and typing keep the caret in view. apply saves the root's
 * starting padding once, then installs an insets listener that recomputes the padding, strips
 * temporary bottom padding when the keyboard height is zero, and rechecks the caret of any focused
 * registered edit. apply then calls installInputGesture, which scans each root only once per scan
 * trigger. installInputGesture runs wireInputs soon after, at 600 ms, at 1500 ms, and on later
 * global layouts. wireInputs binds each EditText once: multi-line edits get a drag-scroll touch
 * listener and a caret-following text watcher, and edits next to a scroll container get focus
 * handling. State is shared through weak-keyed maps and view tags, so re-running apply or a scan
 * does not bind twice.
 */
package com.obdavia.jiapu.util

import android.app.Activity
import android.app.Application
import android.graphics.Rect
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlin.math.abs

/**
 * 让系统的 WindowInsets（状态栏 / 导航栏 / 输入法）作用于根布局的内边距，
 * 并自动接管界面中的输入框：获得焦点时滚动到可见区、多行输入框拖动滚动、
 * 输入时把光标保持在键盘上方。
 */
object WindowInsetsHelper {

    /**
     * Starting padding of each root as left, top, right, bottom; getOrPut keeps the first capture,
     * so repeated apply calls add insets to that base instead of to padding already adjusted.
     */
    private val originalPadding = WeakHashMap<View, IntArray>()

    // 避免重复绑定同一个控件的监听
    private val boundEdits = WeakHashMap<View, Boolean>()

    // 已安装注入器的根视图（保证只装一次）
    private val gestureInstalled = WeakHashMap<View, Boolean>()

    // 自定义 tag（避免和其它库冲突）
    private const val TAG_SCROLL_BOUND = 2124877841
    /**
     * Tag keys marking an EditText that already has the drag listener (this one) or the focus
     * listener (TAG_SCROLL_BOUND), so attachDragScroll and bindFocusScroll never attach twice.
     */
    private const val TAG_TOUCH_BOUND = 2124877842

    /**
     * 给根视图打补丁：顶部留出状态栏，底部留出导航栏与输入法留白；
     * 同时安装"自动接管输入框"的触摸注入器。
     */
    fun apply(
        rootView: View,
        applyTop: Boolean = true,
        applyBottom: Boolean = true,
        handleIme: Boolean = true
    ) {
        // 记录原始内边距
        val initial = originalPadding.getOrPut(rootView) {
            intArrayOf(rootView.paddingLeft, rootView.paddingTop, rootView.paddingRight, rootView.paddingBottom)
        }

        // —— 1) 常规的 insets 监听器 ——
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // With handleIme off the keyboard counts as zero, so the bottom padding follows only
            // the navigation bar and the reset below runs on every insets pass.
            val imeInsets = if (handleIme) insets.getInsets(WindowInsetsCompat.Type.ime()) else Insets.NONE

            val top = if (applyTop) initial[1] + systemInsets.top else initial[1]
            // The larger inset wins, not the sum. With base 16, nav bar 48 and keyboard 800 the
            // bottom is 816; once the keyboard hides it is 16 + 48 = 64.
            val bottom = if (applyBottom) {
                val navBottom = systemInsets.bottom
                val imeBottom = imeInsets.bottom
                // 取导航栏与输入法的较大值，避免双重填充
                initial[3] + maxOf(navBottom, imeBottom)
            } else initial[3]

            // Left and right keep their original values; side system-bar insets are not applied.
            v.setPadding(initial[0], top, initial[2], bottom)
            // 键盘收起的时候回退到原来的 padding，避免被弹上去的那段空白还留着；
            if (imeInsets.bottom == 0) { try { resetBottomSpace(v) } catch (t: Throwable) { /* ignore */ } }
            // 键盘状态变化后，把当前正在编辑的输入保持在键盘上方（延迟确保布局稳定）
            try {
                // The keys of caretTargets are the multi-line edits registered by bindCaretFollow;
                // only the first one holding focus is rechecked.
                val focused = caretTargets.keys.firstOrNull { it.hasFocus() }
                if (focused != null) scheduleCaretChecks(focused)
            } catch (t: Throwable) { /* ignore */ }

            // Insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Requests a pass right away so the padding is set without waiting for the next insets
        // change.
        ViewCompat.requestApplyInsets(rootView)

        // —— 2) 根级触摸/布局注入 ——
        installInputGesture(rootView)
    }

    /**
     * 在根视图上安装输入框注入器：扫描视图树并为其中的输入框绑定焦点滚动、拖动滚动与光标跟随。
     */
    fun installInputGesture(root: View) {
        // The guard is keyed per root, so decor views reached from both activity callbacks get one
        // set of scans and listeners.
        if (gestureInstalled.containsKey(root)) return
        gestureInstalled[root] = true

        // 初次立即扫描，然后在若干延迟点再扫描以覆盖异步布局
        root.post { try { wireInputs(root) } catch (_: Throwable) {} }
        // Later scans pick up views inflated or attached after the first pass; boundEdits stops
        // them from binding an edit again.
        root.postDelayed({ try { wireInputs(root) } catch (_: Throwable) {} }, 600)
        root.postDelayed({ try { wireInputs(root) } catch (_: Throwable) {} }, 1500)

        // Throttle state captured by this root's layout listener only; the posted scans above do
        // not update it.
        var lastScan = 0L
        root.viewTreeObserver.addOnGlobalLayoutListener {
            val now = SystemClock.uptimeMillis()
            // Layouts within 800 ms of the last listener-driven scan are skipped. For example, a
            // scan at t=1000, a layout at 1500 (skipped) and one at 1900 (scans).
            if (now - lastScan < 800) return@addOnGlobalLayoutListener
            lastScan = now
            try { wireInputs(root) } catch (_: Throwable) {}
        }
    }

    /**
     * App 级注入：装在 Application 生命周期中，对所有 Activity 窗口顶层生效。
     */
    fun installAppWide(app: Application) {
        // Both onActivityCreated and onActivityResumed try to install, and the early return in
        // installInputGesture makes the second call a no-op.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                try { activity.window?.decorView?.let { installInputGesture(it) } } catch (_: Throwable) {}
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                try { activity.window?.decorView?.let { installInputGesture(it) } } catch (_: Throwable) {}
            }
            override fun onActivityDestroyed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
        })
    }

    private fun wireInputs(root: View) {
        // Looked up once per scan as the first ScrollView or NestedScrollView in pre-order, and
        // shared by every edit in this root wherever that edit sits.
        val scrollContainer = findScrollContainer(root)

        walk(root) { v ->
            if (v is EditText && !boundEdits.containsKey(v)) {
                val isMulti = enhanceMultiLine(v)
                // 获取焦点时滚到可视 + 预留底部留白
                if (scrollContainer != null && scrollContainer != v) {
                    bindFocusScroll(scrollContainer, v)
                }
                // 多行输入框：拖动滚动 + 点击定位
                if (isMulti) {
                    attachDragScroll(v, scrollContainer)
                    // 内容变更 + 键盘变化时把光标保持在键盘上方
                    bindCaretFollow(scrollContainer, v)
                }
                // The edit is marked after binding, so later scans skip it even if its inputType
                // or line limits change afterward.
                boundEdits[v] = true
            }
        }
    }

    /** 把看起来是多行的输入框补齐可滚动所需的设置 */
    private fun enhanceMultiLine(et: EditText): Boolean {
        // Any one condition is enough. For example, minLines 2 or maxLines 4 counts as multi-line
        // even without the multi-line input flag.
        val multi = (et.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0 ||
                et.maxLines > 3 || et.minLines > 1
        if (!multi) return false
        // 补齐"内容长了能上下滚动"所需的声明
        try {
            et.isSingleLine = false
            et.isScrollContainer = true
            et.isVerticalScrollBarEnabled = true
            et.scrollBarStyle = View.SCROLLBARS_INSIDE_INSET
            et.overScrollMode = View.OVER_SCROLL_NEVER
            // 不设 minLines / maxLines / minHeight / padding —— 由调用方自行管理。
        } catch (t: Throwable) { }
        return true
    }

    /**
     * 拖动滚动：手指在输入框内上下拖动超过阈值（touch slop 的 1.3 倍）后接管手势。
     *
     * - **优先内部滚动**：EditText 自身内容高于可视区时滚动输入框自身，
     *   否则在外层容器可滚动时滚动外层容器；
     * - **双阶段触摸**：ACTION_DOWN 只记坐标 + `parent.requestDisallowInterceptTouchEvent(true)`，
     *   不消费事件（返回 false），让 EditText 保留默认行为；
     * - **长按保护**：DOWN 后超过系统长按阈值仍未发生拖动，视为"意图选文字"而放弃接管；
     * - **选择保护**：若按下后出现了新的选区（hasSelection），后续 MOVE 不再拦截；
     * - **点击透传**：未识别为拖动的 DOWN → UP 返回 false，并在抬起后按按下位置设置光标。
     */
    private fun attachDragScroll(et: EditText, scrollContainer: ViewGroup?) {
        if (et.getTag(TAG_TOUCH_BOUND) != null) return
        et.setTag(TAG_TOUCH_BOUND, true)

        // The drag threshold is 1.3 × slop; with an 8 px slop a move must pass 10.4 px.
        val slop = ViewConfiguration.get(et.context).scaledTouchSlop
        val longPressTimeout = ViewConfiguration.getLongPressTimeout().toLong()
        var lastY = 0f
        var downOffset = -1     // DOWN 时光标偏移（用于点击透传）
        var dragging = false
        var longPressBlocked = false
        var selectionBefore = false
        // These locals live in the listener's closure and carry state across one gesture from DOWN
        // to UP or CANCEL.
        var pendingLongPress: Runnable? = null

        fun cancelPending() { pendingLongPress?.let { et.removeCallbacks(it) }; pendingLongPress = null }

        et.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // rawY is screen-based, so scrolling the edit itself during a drag does not
                    // shift the reference point.
                    lastY = e.rawY
                    dragging = false
                    longPressBlocked = false
                    // A selection already present at DOWN is remembered so it does not block
                    // dragging; only a selection that appears afterward does.
                    selectionBefore = try { et.hasSelection() } catch (_: Throwable) { false }
                    downOffset = try {
                        // The character offset under the finger, replayed as a cursor position on
                        // a plain tap.
                        et.getOffsetForPosition(e.x, e.y)
                    } catch (_: Throwable) { -1 }
                    // 临时禁止父组件拦截本次手势，避免外层 ScrollView 在我们尚未判定拖动前就抢走 MOVE
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                    cancelPending()
                    // Fires shortly after the system long-press time; if no drag has started, the
                    // gesture is given up to text selection for its remaining moves.
                    val longPressCheck = Runnable { if (!dragging) longPressBlocked = true }
                    pendingLongPress = longPressCheck
                    et.postDelayed(longPressCheck, longPressTimeout + 30)
                    // ACTION_DOWN 返回 false：让 EditText 自身处理默认触摸逻辑（含长按进入文字选择）
                    false
                }

                MotionEvent.ACTION_MOVE -> {
                    // Once blocked, every later MOVE of this gesture returns false, and the flag
                    // is set so the check short-circuits.
                    if (longPressBlocked || (!selectionBefore && try { et.hasSelection() } catch (_: Throwable) { false })) {
                        // 已唤起文字选择/长按 → 全部交给系统
                        longPressBlocked = true
                        return@setOnTouchListener false
                    }
                    // dy is positive when the finger moves up, which raises scrollY and reveals
                    // lower text.
                    val dy = lastY - e.rawY
                    // Once dragging is set it stays set until UP or CANCEL, so later moves skip
                    // the threshold.
                    if (!dragging && abs(dy) > slop * 1.3f) {
                        dragging = true
                        // 已经识别为拖动：取消挂起的长按
                        cancelPending()
                        // 吞掉已经触发但还没分发的长按事件（避免唤起文字选择）
                        try { et.cancelLongPress() } catch (_: Throwable) {}
                        // 重置选区到光标处，防止系统已经进入文字选择模式
                        try { if (et.hasSelection()) { et.setSelection(et.selectionEnd.coerceIn(0, (et.text?.length ?: 0))) } } catch (_: Throwable) {}
                    }
                    if (dragging) {
                        // 优先滚 EditText 自身，让用户"查看更多文字"
                        val canSelfScroll = try {
                            val layout = (v as? EditText)?.layout
                            val textH = layout?.height ?: 0
                            val viewH = ((v as EditText).let { it.height - it.paddingTop - it.paddingBottom })
                            // Self-scroll is possible when the text layout is taller than the
                            // inner height. For example, a layout of 900 in a 400-high edit with
                            // 20 + 20 padding (360 inner).
                            textH - viewH > 0
                        } catch (_: Throwable) { false }
                        if (canSelfScroll) {
                            val taEt = v as EditText
                            val layoutT = taEt.layout
                            val maxScroll = ((layoutT?.height ?: 0) - (taEt.height - taEt.paddingTop - taEt.paddingBottom)).coerceAtLeast(0)
                            // Continuing that example, maxScroll is 540; at scrollY 500 with dy 60
                            // the target 560 is clamped to 540.
                            val target = (v.scrollY + dy.toInt()).coerceIn(0, maxScroll)
                            if (target != v.scrollY) v.scrollTo(v.scrollX, target)
                        } else if (scrollContainer != null && scrollCanScroll(scrollContainer)) {
                            scrollContainer.scrollBy(0, dy.toInt())
                        }
                        // lastY moves only while dragging, so before the threshold dy measures the
                        // total travel since DOWN.
                        lastY = e.rawY
                        // Consuming the moves keeps the EditText from treating the drag as cursor
                        // movement or selection.
                        return@setOnTouchListener true
                    }
                    false
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    cancelPending()
                    val wasDragging = dragging
                    val wasLP = longPressBlocked
                    dragging = false
                    longPressBlocked = false
                    // 恢复父组件拦截能力
                    v.parent?.requestDisallowInterceptTouchEvent(false)
                    if (wasLP) return@setOnTouchListener false
                    // A finished drag consumes UP, so no click or cursor jump follows it.
                    if (wasDragging) return@setOnTouchListener true
                    // 非拖动点击透传：直接 setSelection 到按下位置对应的字符
                    if (e.actionMasked == MotionEvent.ACTION_UP && downOffset >= 0) {
                        val targetOffset = downOffset
                        // 抬起后延后一拍处理，确保不与系统原生 click 冲突
                        et.post {
                            try {
                                if (!et.hasSelection()) {
                                    // The offset is re-clamped because the text may have changed
                                    // since DOWN.
                                    val safe = targetOffset.coerceIn(0, et.text?.length ?: 0)
                                    et.setSelection(safe)
                                }
                            } catch (_: Throwable) { /* ignore */ }
                        }
                    }
                    false
                }

                else -> false
            }
        }
    }

    /**
     * 让滚动容器上的输入框内容变更时（键盘已弹起时按字符删除、输入新内容等），
     * 光标始终在键盘上方可见。
     */
    private val caretTargets = WeakHashMap<EditText, ViewGroup?>()

    // 滚动容器以弱引用保存，避免值强引用到键所在的视图树
    private val caretScrolls = WeakHashMap<EditText, WeakReference<ViewGroup>?>()

    private fun bindCaretFollow(scroll: ViewGroup?, et: EditText) {
        // The value is always null here; the key alone registers the edit for the insets listener
        // in apply.
        caretTargets[et] = null
        caretScrolls[et] = scroll?.let { WeakReference(it) }
        var pending = false
        et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Coalesces edits so the first change schedules one check 80 ms later, and changes
                // made before it runs add nothing.
                if (pending) return
                pending = true
                et.postDelayed({
                    pending = false
                    try { keepCaretAboveKeyboard(caretScrolls[et]?.get(), et) } catch (_: Throwable) {}
                }, 80)
            }
        })
    }

    /**
     * 键盘弹起后多次预定时，分别在布局稳定后再校准一次光标位置。
     * 覆盖：IME 键盘动画、重新测量、异步状态更新等延迟情形。
     */
    private fun scheduleCaretChecks(et: EditText) {
        // Six staggered checks from one trigger; each does work only if the edit still has focus,
        // and repeated focus changes stack further checks.
        val delays = longArrayOf(120L, 260L, 420L, 650L, 900L, 1300L)
        for (d in delays) {
            et.postDelayed({
                try {
                    if (et.hasFocus()) keepCaretAboveKeyboard(caretScrolls[et]?.get(), et)
                } catch (_: Throwable) {}
            }, d)
        }
    }

    private fun keepCaretAboveKeyboard(scroll: ViewGroup?, et: EditText) {
        if (!et.hasFocus() || et.selectionEnd < 0) return
        val layout = et.layout ?: return
        val text = et.text
        val caretOffset = et.selectionEnd.coerceIn(0, text?.length ?: 0)
        // 光标与可视区边缘保留 12dp 的安全边距，避免紧贴键盘顶端
        val safeGap = (12f * et.resources.displayMetrics.density).toInt()
        val caretLine = layout.getLineForOffset(caretOffset)
        val caretBottom = layout.getLineBottom(caretLine)
        val caretTop = layout.getLineTop(caretLine)
        val viewInnerH = et.height - et.paddingTop - et.paddingBottom

        // When the edit scrolls internally, only its own scroll is adjusted and the outer
        // container is left alone.
        if (et.layout.height > viewInnerH) {
            // 输入框自身在滚（内部有内容滚动）
            val targetScroll = (caretBottom - viewInnerH + safeGap).coerceAtLeast(0)
            if (targetScroll != et.scrollY) et.scrollTo(et.scrollX, targetScroll)
            return
        }

        // 输入框自身无需滚，校准外层容器：让光标落在键盘上方可见区域
        if (scroll == null) return
        val displayFrame = Rect()
        // The visible display frame excludes the keyboard area, so its bottom is the top of the
        // keyboard when it is shown.
        et.getWindowVisibleDisplayFrame(displayFrame)
        val visibleBottom = displayFrame.bottom - safeGap
        val outer = IntArray(2)
        et.getLocationInWindow(outer)
        // caret 在窗口中的 Y（输入框窗口位置 - 自身滚动 + 行顶/底）
        val caretScreenBottom = outer[1] - et.scrollY + caretBottom
        val caretScreenTop = outer[1] - et.scrollY + caretTop
        val over = caretScreenBottom - visibleBottom       // 正：光标低于安全界
        val under = (displayFrame.top + safeGap) - caretScreenTop  // 正：光标高于安全顶
        // Overflow at the bottom takes priority. For example, with frame bottom 1200 and gap 36
        // the safe line is 1164, so a caret bottom at 1300 gives dy 136.
        val dy = when { over > 0 -> over; under > 0 -> -under; else -> 0 }
        if (dy != 0) {
            // 需下移时，若底部空间不足，先给容器补底部填充，否则 scroll 到底也无法容下光标
            if (dy > 0) {
                val contentBottom = contentHeight(scroll)
                val scrollable = contentBottom - scroll.height
                // ahead is the scroll distance still left. With content 2000, container 1000 and
                // scrollY 950 it is 50, so dy 136 first adds 86 px of bottom padding.
                val ahead = scrollable - scroll.scrollY
                if (dy > ahead) ensureBottomSpace(scroll, dy - ahead)
            }
            val target = (scroll.scrollY + dy).coerceAtLeast(0)
            // Scroll views animate to the target; any other container jumps there directly.
            if (scroll is NestedScrollView) scroll.smoothScrollTo(0, target)
            else if (scroll is ScrollView) scroll.smoothScrollTo(0, target)
            else scroll.scrollTo(0, target)
        }
    }

    private fun scrollCanScroll(scroll: ViewGroup): Boolean {
        return try {
            val h = contentHeight(scroll)
            // True when the first child is taller than the container's inner height.
            h > scroll.height - scroll.paddingTop - scroll.paddingBottom
        } catch (_: Exception) { false }
    }

    private fun contentHeight(scroll: ViewGroup): Int {
        return try {
            // With no child the container's own height is used, which makes the scrollable range
            // zero.
            val child = scroll.getChildAt(0)
            (child?.height ?: scroll.height)
        } catch (_: Exception) { scroll.height }
    }

    /** 给滚动容器尾部追加额外可滚动距离，让之前到不了底的内容能被上推到键盘上方可见区 */
    private fun ensureBottomSpace(scroll: ViewGroup, extra: Int) {
        if (extra <= 0) return
        // The container's bottom padding before the first extension is stored in a tag, so later
        // calls and resetBottomSpace share that base.
        val basePadding = scroll.getTag(TAG_BOTTOM_BASE) as? Int ?: scroll.paddingBottom.also {
            scroll.setTag(TAG_BOTTOM_BASE, it)
        }
        // 钳位上限，防止异常场景下无限 padding 导致永远滚不到实际底线
        val target = (basePadding + extra).coerceAtMost(basePadding + 600)
        if (scroll.paddingBottom < target) {
            scroll.setPadding(scroll.paddingLeft, scroll.paddingTop, scroll.paddingRight, target)
        }
    }

    /** 键盘收起时把临时填充恢复回去 */
    private fun resetBottomSpace(root: View) {
        walk(root) { v ->
            if (v is ViewGroup) {
                // Only containers that carry a base tag are touched; the tag is kept, so a later
                // extension starts from the same base.
                val base = v.getTag(TAG_BOTTOM_BASE) as? Int ?: return@walk
                if (v.paddingBottom > base) v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, base)
            }
        }
    }

    private const val TAG_BOTTOM_BASE = 2124877844

    /** 输入框获得焦点时滚动到可见区，并自动补底部留白 */
    private fun bindFocusScroll(scrollContainer: ViewGroup, et: EditText) {
        if (et.getTag(TAG_SCROLL_BOUND) != null) return
        et.setTag(TAG_SCROLL_BOUND, true)
        // setOnFocusChangeListener replaces any focus listener set on the edit before this.
        et.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // 多次校准：覆盖键盘弹起过程与异步布局
                scheduleCaretChecks(et)
            } else {
                // 失焦即清除可能追加的底部填充，不污染整体布局/滚动范围
                try { resetBottomSpace(scrollContainer) } catch (_: Throwable) { /* ignore */ }
            }
        }
    }

    private fun findScrollContainer(root: View): ViewGroup? {
        var hit: ViewGroup? = null
        walk(root) { v ->
            if (hit == null && (v is NestedScrollView || v is ScrollView)) {
                // The hit check keeps the first match in pre-order; nested scroll views found
                // later are ignored.
                hit = v as ViewGroup
            }
        }
        return hit
    }

    /**
     * Pre-order recursion over the whole subtree, the root included; recursion depth equals the
     * tree depth.
     */
    private fun walk(v: View, onEach: (View) -> Unit) {
        onEach(v)
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) walk(v.getChildAt(i), onEach)
        }
    }
}
