/*
 * Shows a dimmed, touch-blocking progress card over the current Activity's content view for as
 * long as any upload token is alive. begin records a token and posts overlay creation to the main
 * thread. progress moves the bar and percent text. end drops the token, and once no tokens remain
 * it hides the card, keeping it on screen for at least 260 ms after it was shown. The callbacks
 * registered by attach track the resumed Activity, so begin can fall back to it when given no
 * usable Activity. They also rebuild the card on a newly resumed Activity and drop it when its
 * host is destroyed. A one-second watchdog and a one-shot check clear every token and hide the
 * card after STALE_MS with no progress.
 */
package com.obdavia.jiapu.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.lang.ref.WeakReference

/**
 * 全局上传进度 overlay
 *
 * 设计目标：
 *  1. 上传发起时弹出一个带半透明遮罩的进度卡片（进度条 + 文字 + 百分比），所有页面、所有上传场景通用
 *  2. 处理导航 / Activity 切换场景：
 *      - 用户在哪个 Activity 触发上传，overlay 就显示在那个 Activity
 *      - 用户在上传途中切到别的页面，
 *        overlay 跟随迁移到新页面（destroyed 旧 activity 上 overlay 自动消失，新 activity resume 时自动补显）
 *  3. 兜底超时：8 秒没有进度更新时强制清空活动上传并隐藏，避免异常 token 卡住 overlay
 *
 * 业务侧仅需用法：
 *
 *     val token = UploadProgress.begin(context, "图片")
 *     try {
 *         api.upload(..., progress = { UploadProgress.progress(it) })
 *     } finally { UploadProgress.end(token) }
 *
 * 入参 `context` 随便传（可为 null，begin 内部会自动找到当前可见 Activity）。
 */
object UploadProgress {

    /** 8 秒没有进度事件 → 认为上传异常，强制隐藏 */
    private const val STALE_MS = 8_000L

    /** 卡片标题里的上传内容名称 */
    private var label: String = "文件"

    /**
     * Root of the card (the dim layer); null means nothing is shown. begin and onActivityResumed
     * test it to decide whether to build. The three views below are its children and are reset
     * together with it.
     */
    private var overlay: View? = null
    private var tvTitle: TextView? = null
    private var tvPercent: TextView? = null
    private var pbLinear: ProgressBar? = null

    /**
     * All view work is posted here because begin, progress and end may be called from any thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 当前活动上传的 token 集合（用 sequence 数字做 token）*/
    private val alive = HashSet<Int>()
    /**
     * Changed only inside synchronized(alive), so two concurrent begin calls never get the same
     * token.
     */
    private var seq = 0

    /**
     * shownAt feeds the minimum hold in end. lastProgressAt is written by progress and showOn and
     * read by both stale checks.
     */
    private var shownAt = 0L
    private var lastProgressAt = 0L

    /** 当前显示 overlay 的 activity（WeakRef，防止内存泄漏） */
    private var host: WeakReference<Activity>? = null

    /** 当前正在 resume 的 activity（最近一次 onActivityResumed） */
    private var resumed: WeakReference<Activity>? = null

    /**
     * 在 Application.onCreate 注册一次：让 overlay 能跟着 activity 切换走。
     */
    fun attach(app: Application) {
        // Lifecycle tracking is what lets the card follow the user across screens; without attach,
        // resumed stays null.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                resumed = WeakReference(activity)
                // 若有上传进行中但 overlay 因 activity 切换被旧屏幕清理了 → 在新 activity 上重建
                if (alive.isNotEmpty() && overlay == null) {
                    // showOn removes any leftover card before building, so a duplicate post cannot
                    // stack two cards.
                    mainHandler.post { showOn(activity) }
                }
            }
            override fun onActivityPaused(activity: Activity) {
                // Identity check, so a pause for a different Activity does not clear a newer
                // resumed reference.
                if (resumed?.get() === activity) resumed = null
            }
            override fun onActivityDestroyed(activity: Activity) {
                // overlay 所属 activity 被销毁：清空当前 overlay，等新 activity resume 时再建
                if (resumed?.get() === activity) resumed = null
                // Only the views are dropped; alive keeps its tokens, so the next
                // onActivityResumed rebuilds the card there.
                if (host?.get() === activity) clearUi()
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        })
    }

    /**
     * 开始一次上传。返回 token 用于结束时调用 end(token)。
     * 多次并发上传只要保证 end(token) 与 begin:token 一一对应。
     */
    fun begin(context: Context?, what: String): Int {
        val token: Int
        synchronized(alive) {
            seq += 1
            // Wraps around: after token 1,000,000 the next token is 1.
            if (seq > 1_000_000) seq = 1
            token = seq
            alive.add(token)
        }
        // One shared label: the most recent begin names the content for every upload on the card.
        label = what
        mainHandler.post {
            val act = resolveActivity(context)
            if (act != null) {
                // A card already exists, so only the title is refreshed to show the new count.
                if (overlay == null) showOn(act) else updateTexts()
            }
            // act == null：等待 Application.onActivityResumed 自动补建（attach 注册的回调）
        }
        return token
    }

    /**
     * 上报进度（0..100，超出范围会被截断）
     *  - 100：显示"即将完成…"
     */
    fun progress(pct: Int) {
        // Clamps, e.g. 150 becomes 100 and -5 becomes 0.
        val p = pct.coerceIn(0, 100)
        // Stamped on the calling thread before the post, so the stale checks see fresh activity
        // right away.
        lastProgressAt = SystemClock.uptimeMillis()
        mainHandler.post {
            pbLinear?.progress = p
            tvPercent?.text = if (p >= 100) "即将完成…" else "$p%"
        }
    }

    /** 结束本次上传。最后一条请求结束时关闭 overlay（至少显示 260ms） */
    fun end(token: Int) {
        val done: Boolean
        synchronized(alive) {
            alive.remove(token)
            // Removal and the empty check share one lock, so a concurrent begin cannot slip in
            // between them.
            done = alive.isEmpty()
        }
        if (done) {
            val cur = SystemClock.uptimeMillis()
            val elapsed = cur - shownAt
            val minHoldMs = 260L
            // Example: shown 100 ms ago gives a 160 ms delay; shown 500 ms ago gives 0.
            val remain = (minHoldMs - elapsed).coerceAtLeast(0L)
            // Rechecked after the delay because a begin during the wait must keep the card.
            mainHandler.postDelayed({ if (alive.isEmpty()) hide() }, remain)
        } else {
            mainHandler.post { updateTexts() }
        }
    }

    // ─── 内部实现 ─────────────────────────

    private fun resolveActivity(context: Context?): Activity? {
        // A passed Activity wins only if it is still alive; Application or Service contexts fall
        // through.
        if (context is Activity && !context.isFinishing && !context.isDestroyed) return context
        // 否则回退到 Application 注册的"最近一次 resumed"
        val a = resumed?.get()
        return if (a != null && !a.isFinishing && !a.isDestroyed) a else null
    }

    private fun showOn(act: Activity) {
        // Bails out before touching the old card, so a dying Activity leaves the current one in
        // place.
        if (act.isFinishing || act.isDestroyed) return
        // 旧 overlay 仍挂在某个 activity 上 → 先移除，再弹在新 act 上
        try {
            (overlay?.parent as? ViewGroup)?.removeView(overlay)
        } catch (_: Exception) { }
        // References are cleared even if removal threw, so the fields never point at a detached
        // view.
        overlay = null
        tvTitle = null
        tvPercent = null
        pbLinear = null

        // Returning here leaves overlay null; the next resume retries while tokens are alive.
        val content: ViewGroup = act.findViewById(android.R.id.content) ?: return
        val density = act.resources.displayMetrics.density
        fun dp(v: Int) = (v * density).toInt()

        // 半透明遮罩（除卡片外屏蔽点击，避免上传期间误操作）
        val dim = FrameLayout(act).apply {
            setBackgroundColor(0x73000000)
            // A clickable full-screen layer consumes touches, blocking the page beneath.
            isClickable = true
            isFocusable = true
        }
        val card = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(26), dp(24), dp(26), dp(22))
            background = GradientDrawable().apply {
                cornerRadius = dp(18).toFloat()
                setColor(0xFFFDFAF4.toInt())
                setStroke(dp(1), 0xFFEADFC9.toInt())
            }
            elevation = dp(8).toFloat()
        }
        val spinner = ProgressBar(act).apply {
            indeterminateTintList = ColorStateList.valueOf(0xFFB58B5E.toInt())
            layoutParams = LinearLayout.LayoutParams(dp(46), dp(46))
        }
        card.addView(spinner)

        tvTitle = TextView(act).apply {
            text = "正在上传${label}…"
            textSize = 14.5f
            setTextColor(0xFF2B1B12.toInt())
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, dp(14), 0, 0)
        }
        card.addView(tvTitle)

        // 副标题：百分比
        tvPercent = TextView(act).apply {
            text = "0%"
            textSize = 12.5f
            setTextColor(0xFFB58B5E.toInt())
            gravity = Gravity.CENTER
            setPadding(0, dp(6), 0, 0)
        }
        card.addView(tvPercent)

        // 细进度条
        pbLinear = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
            progressTintList = ColorStateList.valueOf(0xFFB58B5E.toInt())
            progressBackgroundTintList = ColorStateList.valueOf(0x33B58B5E)
            layoutParams = LinearLayout.LayoutParams(dp(150), dp(4)).apply {
                topMargin = dp(10)
            }
        }
        card.addView(pbLinear)

        card.addView(TextView(act).apply {
            text = "上传完成后自动关闭"
            textSize = 11f
            setTextColor(0xFF9A8A76.toInt())
            gravity = Gravity.CENTER
            setPadding(0, dp(10), 0, 0)
        })

        val cardLp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ).apply {
            leftMargin = dp(40); rightMargin = dp(40)
        }
        dim.addView(card, cardLp)

        try {
            // If adding fails, the method returns with overlay still null and no watchdog started.
            content.addView(dim, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
        } catch (_: Exception) { return }

        overlay = dim
        host = WeakReference(act)
        // Both timers start from the moment the card is actually attached.
        shownAt = SystemClock.uptimeMillis()
        lastProgressAt = shownAt
        updateTexts()
        startWatchdog()

        // 到期且期间无新进度时强制清空 alive 并隐藏，避免 token 异常卡死
        mainHandler.postDelayed({
            if (SystemClock.uptimeMillis() - lastProgressAt >= STALE_MS) {
                synchronized(alive) { alive.clear() }
                hide()
            }
        }, STALE_MS)
    }

    private fun updateTexts() {
        val n: Int
        synchronized(alive) { n = alive.size }
        // With three tokens alive, the count 3 is added to the title; with one, just the label.
        tvTitle?.text = if (n > 1) "正在上传${label}（$n 个文件）…" else "正在上传${label}…"
    }

    /** stale 心跳自检：每 1 秒检查一次，无活动上传或超过 STALE_MS 无新进度 → 强制隐藏 */
    private fun startWatchdog() {
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                // Once the card is gone, the loop stops instead of rescheduling itself.
                if (overlay == null) return
                val idle = SystemClock.uptimeMillis() - lastProgressAt
                // Covers tokens cleared without end's delayed hide, such as by another stale
                // check.
                if (alive.isEmpty()) { hide(); return }
                if (idle >= STALE_MS) {
                    synchronized(alive) { alive.clear() }
                    hide()
                    return
                }
                // Reposting itself makes this a one-second heartbeat for as long as the card
                // lives.
                mainHandler.postDelayed(this, 1_000L)
            }
        }, 1_000L)
    }

    private fun hide() {
        // Hiding and the host-destroyed path share the same teardown.
        clearUi()
    }

    /**
     * Fields are nulled before removal, so a throwing removeView still leaves the state at "not
     * shown".
     */
    private fun clearUi() {
        val v = overlay
        overlay = null
        tvTitle = null
        tvPercent = null
        pbLinear = null
        host = null
        if (v != null) {
            try {
                (v.parent as? ViewGroup)?.removeView(v)
            } catch (_: Exception) { }
        }
    }
}
