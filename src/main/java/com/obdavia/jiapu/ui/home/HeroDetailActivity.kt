/*
 * Shows one memorial hero's detail page and lets a logged-in user bow, give flowers or post a
 * preset message, while recent gifts and comments scroll across three danmaku rows. Each request
 * is a Retrofit callback, and its results reach the views through runOnUiThread. loadDetail fills
 * heroItem and the header on every resume. refreshDanmaku and loadLatestComments both lead to
 * renderDanmaku, which merges at most 12 gift records with comment lines and caches the gift list
 * so the toggle and the comment callback can redraw without refetching. A successful action
 * reloads the detail, and finish returns the latest counts to the caller.
 */
package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityHeroDetailBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.mine.MemorialFlowerDialog
import com.obdavia.jiapu.util.AvatarBadgeHelper
import com.obdavia.jiapu.util.DateTextHelper
import com.obdavia.jiapu.util.FlowerAnim
import com.obdavia.jiapu.util.FlowerDanmaku
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toIntSafe
import com.obdavia.jiapu.util.toLongSafe

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Reads a "heroId" long extra, which defaults to 0 and is passed unchanged to every request. An
 * "openQuickWords" boolean extra opens the message dialog shortly after creation.
 */
class HeroDetailActivity : AppCompatActivity() {
    lateinit var binding: ActivityHeroDetailBinding
    private lateinit var session: SessionManager
    private var heroId: Long = 0
    /**
     * Null until the first detail response is parsed. While it is null, doBow does nothing and
     * pushResultBack sets no result.
     */
    private var heroItem: HeroItem? = null

    // 自己最近一次献花/鞠躬的图标与名称
    private var myFlowerIcon: String? = null
    private var myFlowerName: String? = null

    // 弹幕轨
    class DanmuTrack(
        val view: View,
        val flAvatar: FrameLayout,
        val tvName: TextView,
        val tvContent: TextView,
        val tvTime: TextView,
        var nextIndex: Int,
        var anim: ObjectAnimator? = null
    )
    /**
     * Filled once by setupDanmuTracks, which returns early when the list is not empty. onDestroy
     * clears it after cancelling each track's animator.
     */
    private val danmuTracks = mutableListOf<DanmuTrack>()
    /**
     * Bound to the main looper, so posted replays run on the UI thread. onDestroy removes every
     * pending callback from it.
     */
    private val danmuHandler = Handler(Looper.getMainLooper())
    /**
     * Replaced as a whole by each successful loadLatestComments response. renderDanmaku and
     * playDanmu read it.
     */
    private var danmuComments: List<HeroCommentItem> = emptyList()
    private var danmuStarted = false

    companion object {
        /**
         * With one track, the start delay i * DANMU_STAGGER_MS is 0 for that track.
         */
        private const val DANMU_TRACKS = 1      // 单轨
        private const val DANMU_GAP_MS = 600L   // 上一条消失后多久播下一条
        private const val DANMU_STAGGER_MS = 900L // 轨间错开启动的间隔
    }

    /**
     * Inflates DANMU_TRACKS rows into flDanmuTracks and keeps their child views. Track i starts at
     * comment index i, so several tracks would begin on different comments.
     */
    private fun setupDanmuTracks() {
        if (danmuTracks.isNotEmpty()) return
        binding.flDanmuTracks.let { container ->
            val inflater = layoutInflater
            for (i in 0 until DANMU_TRACKS) {
                val itemView = inflater.inflate(R.layout.item_hero_danmu, container, false)
                val lp = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                lp.topMargin = 0   // 轨间距归零
                itemView.layoutParams = lp
                container.addView(itemView)
                danmuTracks.add(
                    DanmuTrack(
                        view = itemView,
                        flAvatar = itemView.findViewById(R.id.fl_danmu_avatar),
                        tvName = itemView.findViewById(R.id.tv_danmu_name),
                        tvContent = itemView.findViewById(R.id.tv_danmu_content),
                        tvTime = itemView.findViewById(R.id.tv_danmu_time),
                        nextIndex = i
                    )
                )
            }
        }
    }

    private fun hideDanmuTracks() {
        // 旧评论弹幕轨道不再显示：隐藏并清空
        try {
            binding.flDanmuTracks.visibility = View.GONE
            binding.flDanmuTracks.removeAllViews()
        } catch (_: Exception) {
        }
    }

    /**
     * Starts each track after i * DANMU_STAGGER_MS. The posted block checks the activity state
     * again because it may run after the screen is closed.
     */
    private fun startDanmuLegacy() {
        if (danmuComments.isEmpty()) return
        setupDanmuTracks()
        danmuTracks.forEachIndexed { i, track ->
            danmuHandler.postDelayed({
                if (!isFinishing && !isDestroyed) playDanmu(track)
            }, i * DANMU_STAGGER_MS)
        }
    }

    /**
     * Shows the next comment on a track and cycles with a modulo, so nextIndex can keep growing.
     * With 3 comments, indices 0, 1, 2, 3 pick comments 0, 1, 2, 0. The animator's end listener
     * schedules the next run, so a track loops until the activity finishes.
     */
    private fun playDanmu(track: DanmuTrack) {
        if (danmuComments.isEmpty() || isFinishing || isDestroyed) return
        val c = danmuComments[track.nextIndex % danmuComments.size]
        track.nextIndex++
        AvatarBadgeHelper.applySmall(
            track.flAvatar,
            c.authorAvatar,
            c.authorLevel,
            c.authorSurname,
            c.authorIsPromoter,
            c.authorIsPermanent
        )
        track.tvName.text = c.authorName.ifEmpty { "用户" }
        track.tvContent.text = c.content
        track.tvTime.text = c.shortTime

        track.view.visibility = View.VISIBLE
        track.view.translationX = 0f

        val container = binding.root
        // Posted so the widths are measured after layout. If either width is still 0, the block
        // returns before creating an animator, and no replay is scheduled for this track.
        track.view.post {
            val cw = container.width.toFloat()
            if (cw <= 0) return@post
            val dw = track.view.width.toFloat()
            if (dw <= 0) return@post
            val endX = -dw
            // Travel runs from the right edge (cw) to fully off the left edge (-dw). Example: cw
            // 1080 and dw 400 give 1480 px. At density 3 that is about 493 dp, and at 90 dp/s it
            // takes 5481 ms, which is inside the 4000–14000 ms clamp.
            val totalPx = cw - endX
            val totalDp = totalPx / resources.displayMetrics.density
            val speedDpS = 90f
            val durationMs = (totalDp / speedDpS * 1000f).toLong().coerceIn(4000L, 14000L)

            // Cancels the track's earlier animator so that two animators never move the same view.
            track.anim?.cancel()
            val anim = ObjectAnimator.ofFloat(track.view, View.TRANSLATION_X, cw, endX)
            anim.duration = durationMs
            anim.interpolator = LinearInterpolator()
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // After the item leaves the screen, it is hidden and reset, and the same track
                    // replays after DANMU_GAP_MS.
                    if (isFinishing || isDestroyed) return
                    track.view.visibility = View.GONE
                    track.view.translationX = 0f
                    danmuHandler.postDelayed({
                        if (!isFinishing && !isDestroyed) playDanmu(track)
                    }, DANMU_GAP_MS)
                }
            })
            anim.start()
            track.anim = anim
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHeroDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        session = SessionManager(this)
        heroId = intent.getLongExtra("heroId", 0)

        binding.ivBack.setOnClickListener { finish() }

        // The toggle only flips danmakuOn and redraws from cachedDanmakuList. It sends no request.
        binding.tvDanmakuToggle.setOnClickListener {
            danmakuOn = !danmakuOn
            binding.tvDanmakuToggle.text = if (danmakuOn) "弹幕 开" else "弹幕 关"
            renderDanmaku(cachedDanmakuList)
        }
        binding.btnBow.setOnClickListener { doBow() }
        binding.btnFlower.setOnClickListener { doFlower() }
        binding.btnComment.setOnClickListener { showQuickWords() }

        // 加载最新留言，用于弹幕
        loadLatestComments()

        // 带 openQuickWords 打开时，自动弹出快捷留言弹窗
        if (intent.getBooleanExtra("openQuickWords", false)) {
            // Delayed by 300 ms on the root view, so the dialog opens after the page has been laid
            // out.
            binding.root.postDelayed({ showQuickWords() }, 300)
        }
    }

    /**
     * Reloads the detail and the gift list on every resume, so counts are current after returning
     * from another screen. Comments load only in onCreate and after a message is sent.
     */
    override fun onResume() {
        super.onResume()
        loadDetail()
        refreshDanmaku()
    }

    /**
     * Removes queued replays and cancels animators so that no track keeps animating after
     * destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        danmuHandler.removeCallbacksAndMessages(null)
        for (t in danmuTracks) { t.anim?.cancel(); t.anim = null }
        danmuTracks.clear()
    }

    /**
     * Does nothing on failure, a missing body, a non-200 code or missing data, so the header keeps
     * its previous values.
     */
    private fun loadDetail() {
        RetrofitClient.api.heroDetail(heroId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val resp = response.body() as? Map<*, *> ?: return
                // Matches only when the parsed code equals the Double 200.0.
                if (resp["code"] == 200.0) {
                    @Suppress("UNCHECKED_CAST")
                    val data = resp["data"] as? Map<String, Any> ?: return
                    val item = parseHero(data)
                    heroItem = item
                    runOnUiThread { render(item) }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    /**
     * Sets the result before super.finish so the caller receives it, including when leaving
     * through the back icon.
     */
    override fun finish() {
        pushResultBack()
        super.finish()
    }

    /**
     * Returns without a result while heroItem is null. In that case the caller gets the default
     * canceled result.
     */
    private fun pushResultBack() {
        val h = heroItem ?: return
        val data = Intent()
        data.putExtra("heroId", heroId)
        data.putExtra("bowCount", h.bowCount)
        data.putExtra("flowerCount", h.flowerCount)
        data.putExtra("commentCount", h.commentCount)
        data.putExtra("bowDone", h.bowDone)
        setResult(RESULT_OK, data)
    }

    /**
     * Missing or wrongly typed strings fall back to "", and bowDone falls back to false. Numeric
     * fields go through toIntSafe or toLongSafe.
     */
    private fun parseHero(m: Map<String, Any>): HeroItem {
        return HeroItem(
            id = m["id"].toLongSafe(),
            category = m["category"].toIntSafe(),
            name = m["name"] as? String ?: "",
            memorialDate = m["memorialDate"] as? String ?: "",
            avatar = m["avatar"] as? String ?: "",
            intro = m["intro"] as? String ?: "",
            bowCount = m["bowCount"].toIntSafe(),
            flowerCount = m["flowerCount"].toIntSafe(),
            commentCount = m["commentCount"].toIntSafe(),
            bowDone = m["bowDone"] as? Boolean ?: false,
            viewCount = m["viewCount"].toIntSafe()
        )
    }

    private fun render(it: HeroItem) {
        binding.tvTitle.text = it.name
        binding.tvName.text = it.name
        // The date goes through DateTextHelper.dateOnly, and an empty result is shown as "—".
        val md = DateTextHelper.dateOnly(it.memorialDate)
        binding.tvMemorialDate.text = "纪念日：${md.ifEmpty { "—" }}"
        binding.tvIntro.text = it.intro.ifEmpty { "暂无简介" }
        binding.tvFlowerCount.text = "(${it.flowerCount})"
        binding.tvBowCount.text = "(${it.bowCount})"
        binding.tvCommentCount.text = "(${it.commentCount})"
        binding.tvViewCount.text = "👁 阅读 ${it.viewCount}"
        // An empty avatar leaves ivCover as it was.
        if (it.avatar.isNotEmpty()) {
            GlideSafe.of(this).load(ImageUrlHelper.fix( it.avatar)).placeholder(android.R.drawable.ic_menu_gallery).into(binding.ivCover)
        }
    }

    private fun loadLatestComments() {
        RetrofitClient.api.heroCommentLatest(heroId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val resp = response.body() as? Map<*, *> ?: return
                // A failure, a non-200 code or missing data leaves danmuComments unchanged.
                if (resp["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val data = resp["data"] as? Map<String, Any> ?: return
                @Suppress("UNCHECKED_CAST")
                val list = (data["list"] as? List<Map<String, Any>>) ?: emptyList()
                danmuComments = list.map { parseComment(it) }
                // The old tracks are hidden and the rows redraw only when at least one comment came back. An empty
                // list leaves danmuComments empty, and the rows keep their previous content.
                if (danmuComments.isNotEmpty()) {
                    danmuStarted = true
                    runOnUiThread {
                        // Hides the single-track container and redraws the three rows. The new
                        // comments are merged with the cached gift list.
                        hideDanmuTracks()
                        renderDanmaku(cachedDanmakuList)
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    /**
     * A level of 0 or below, for example from a missing field, becomes 1.
     */
    private fun parseComment(m: Map<String, Any>): HeroCommentItem {
        val lvl = m["authorLevel"].toIntSafe()
        return HeroCommentItem(
            id = m["id"].toLongSafe(),
            heroId = m["heroId"].toLongSafe(),
            userId = m["userId"].toLongSafe(),
            content = m["content"] as? String ?: "",
            likeCount = m["likeCount"].toIntSafe(),
            createdAt = m["createdAt"] as? String ?: "",
            shortTime = m["shortTime"] as? String ?: "",
            authorName = m["authorName"] as? String ?: "",
            authorAvatar = m["authorAvatar"] as? String ?: "",
            liked = m["liked"] as? Boolean ?: false,
            isMine = m["isMine"] as? Boolean ?: false,
            authorLevel = if (lvl <= 0) 1 else lvl,
            authorSurname = m["authorSurname"] as? String ?: "",
            authorIsPromoter = m["authorIsPromoter"] as? Boolean ?: false,
            authorIsPermanent = m["authorIsPermanent"] as? Boolean ?: false
        )
    }

    /**
     * Requires login and a loaded heroItem. The code check goes through Number.toInt, so both 200
     * and 200.0 count as success. Otherwise the server's msg, or a generic text, is shown.
     */
    private fun doBow() {
        if (!LoginPrompt.require(this)) return
        if (heroItem == null) return
        RetrofitClient.api.heroBow(heroId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                if ((body?.get("code") as? Number)?.toInt() != 200) { runOnUiThread { toast(body?.get("msg")?.toString() ?: "操作失败") }; return }
                runOnUiThread {
                    toast("已鞠躬")
                    // 即时反馈：标记已鞠躬 + 刷新「最近赠送」列表
                    markMyBow()
                    // Reloads the detail so the bow count and bowDone reach the header and the
                    // result returned by finish.
                    loadDetail()
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { runOnUiThread { toast("网络错误：${t.message}") } }
        })
    }

    // ===== 最近赠送与鞠躬（详情页）=====
    private var danmakuOn = true
    /**
     * Holds the last gift list passed to renderDanmaku, so the toggle and loadLatestComments can
     * redraw without a request.
     */
    private var cachedDanmakuList: List<Map<String, Any?>> = emptyList()

    /**
     * Asks for 12 recent records. A non-200 code or missing data still renders with an empty list,
     * so comments keep showing. A network failure leaves the rows as they are.
     */
    private fun refreshDanmaku() {
        try {
            RetrofitClient.api.heroRecentFlowers(heroId, 12).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val resp = response.body() as? Map<*, *>
                    val code = (resp?.get("code") as? Number)?.toInt() ?: -1
                    val list = if (code == 200) {
                        @Suppress("UNCHECKED_CAST")
                        resp?.get("data") as? List<Map<String, Any?>> ?: emptyList()
                    } else {
                        emptyList()
                    }
                    runOnUiThread { renderDanmaku(list) }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {}
            })
        } catch (_: Exception) {}
    }

    // 三行弹幕：最多 12 条赠送/鞠躬记录，再补文字留言至最多 16 条
    private fun renderDanmaku(list: List<Map<String, Any?>>) {
        // Cached before the on/off check, so switching back on redraws the latest list.
        cachedDanmakuList = list
        try {
            val rows = listOf(binding.flDanmakuTop, binding.flDanmakuB1, binding.flDanmakuB2)
            // When off, the rows are emptied and hidden. The cached list is kept.
            if (!danmakuOn) {
                rows.forEach { it.removeAllViews() }
                rows.forEach { it.visibility = View.GONE }
                return
            }
            rows.forEach { it.visibility = View.VISIBLE }
            // realName is preferred over nickName, and a record with a blank name is dropped.
            // action defaults to "flower", flowerType to 1 and level to 1.
            val items = list.mapNotNull { m ->
                val realName = (m["realName"] as? String)?.trim()
                val nick = if (!realName.isNullOrEmpty()) realName else (m["nickName"] as? String ?: "")
                val name = nick.trim(); if (name.isEmpty()) return@mapNotNull null
                val avatar = (m["avatar"] as? String ?: "").trim()
                val action = (m["action"] as? String ?: "flower")
                val time = (m["timeText"] as? String ?: "").trim()
                val ft = (m["flowerType"] as? Number)?.toInt() ?: 1
                // A bow uses a fixed emoji and label. Any other action is labelled through
                // FlowerDanmaku.flowerLabel using the flower type.
                val ftl = if (action == "bow") Pair("🙇", "鞠躬") else FlowerDanmaku.flowerLabel(ft)
                FlowerDanmaku.Item(
                    avatarUrl = avatar, nickName = name, timeText = FlowerDanmaku.relativeTime(time),
                    flowerEmoji = ftl.first, flowerName = ftl.second, isMine = false,
                    action = action,
                    surname = (m["surname"] as? String ?: "").trim(),
                    level = (m["level"] as? Number)?.toInt() ?: 1
                )
            }.take(12).toMutableList()
            // 文字留言弹幕：和赠送项一起展示
            val comments = danmuComments.mapNotNull { c ->
                val t = c.content.trim()
                // Comments with blank content are skipped, and the trimmed text is used both as
                // the label and as commentText.
                if (t.isEmpty()) return@mapNotNull null
                FlowerDanmaku.Item(
                    avatarUrl = c.authorAvatar, nickName = c.authorName.ifEmpty { "匿名" }, timeText = FlowerDanmaku.relativeTime(c.shortTime),
                    flowerEmoji = "💬", flowerName = t, isMine = c.isMine,
                    surname = c.authorSurname,
                    level = c.authorLevel,
                    action = "comment",
                    commentText = t
                )
            }.take(16 - items.size)
            // Gift records come first and comments fill the list up to 16 items. With 12 gifts, at
            // most 4 comments are added. With 5 gifts, up to 11 are added. Because items never
            // exceeds 12, the limit is never negative.
            items.addAll(comments)
            FlowerDanmaku.renderMulti(this, rows, items)
            // Runs after renderMulti so it applies to the rows as they end up. Any exception while
            // rendering is swallowed and the rows stay as they were.
            rows.forEach { it.isClickable = false; it.isFocusable = false }
        } catch (_: Exception) {}
    }

    /**
     * Records the bow as the user's latest action and refetches the gift list so the new bow can
     * appear.
     */
    private fun markMyBow() {
        try {
            myFlowerIcon = "🙇"; myFlowerName = "鞠躬"
        } catch (_: Exception) {}
        refreshDanmaku()
    }

    /**
     * Stores the label for the chosen flower type, then refetches the gift list.
     */
    private fun markMyFlower(type: Int) {
        try {
            val label = FlowerDanmaku.flowerLabel(type)
            myFlowerIcon = label.first; myFlowerName = label.second
        } catch (_: Exception) {}
        refreshDanmaku()
    }

    /** 浮幕：自己的「刚刚」一条加上最近的赠送记录，共最多 6 条，交给 FlowerAnim 播放 */
    private fun playFlowerFloatWithOthers() {
        try {
            val act = this
            RetrofitClient.api.heroRecentFlowers(heroId, 6).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val resp = response.body() as? Map<*, *>
                    val code = (resp?.get("code") as? Number)?.toInt() ?: -1
                    // The user's own line always comes first. Bow records and nameless records are
                    // skipped, and the loop stops at 6 lines, so at most 5 other flower givers are
                    // shown.
                    val lines = mutableListOf("我：献了一束花  刚刚")
                    if (code == 200) {
                        @Suppress("UNCHECKED_CAST")
                        val list = resp?.get("data") as? List<Map<String, Any?>> ?: emptyList()
                        for (m in list) {
                            val realName = (m["realName"] as? String)?.trim()
                            val nick = if (!realName.isNullOrEmpty()) realName else (m["nickName"] as? String ?: "")
                            val name = nick.trim()
                            val time = (m["timeText"] as? String ?: "").trim()
                            if (name.isEmpty()) continue
                            if ((m["action"] as? String) == "bow") continue
                            // The time part is left out when timeText is blank.
                            val line = if (time.isEmpty()) "$name：献了一束花" else "$name：献了一束花  $time"
                            lines.add(line)
                            if (lines.size >= 6) break
                        }
                    }
                    act.runOnUiThread { FlowerAnim.play(act, binding.btnFlower, binding.tvFlowerCount, lines) }
                }
                // If the request fails, the animation still plays with only the user's own line.
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    act.runOnUiThread { FlowerAnim.play(act, binding.btnFlower, binding.tvFlowerCount, listOf("我：献了一束花  刚刚")) }
                }
            })
        } catch (_: Exception) {
            // Reached when building or enqueueing the request throws. It plays the same
            // single-line animation directly.
            FlowerAnim.play(this, binding.btnFlower, binding.tvFlowerCount, listOf("我：献了一束花  刚刚"))
        }
    }

    private fun doFlower() {
        if (!LoginPrompt.require(this)) return
        // The dialog passes back the chosen flowerType, and the gift is sent only after a choice
        // is made.
        val d = MemorialFlowerDialog(this) { flowerType ->
            RetrofitClient.api.heroFlower(heroId, session.userId, flowerType).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val body = response.body() as? Map<*, *>
                    if ((body?.get("code") as? Number)?.toInt() != 200) { runOnUiThread { toast(body?.get("msg")?.toString() ?: "操作失败") }; return }
                    runOnUiThread {
                        // First the danmaku is refetched, then the float animation fetches its own
                        // recent list, and then the detail reloads so the flower count updates.
                        markMyFlower(flowerType)
                        playFlowerFloatWithOthers()
                        toast("已献花")
                        loadDetail()
                    }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) { runOnUiThread { toast("网络错误：${t.message}") } }
            })
        }
        d.show()
    }

    private val defaultWords = listOf(
        "一路走好！",
        "好人一生平安！",
        "感谢有您！",
        "生的伟大，死的光荣！"
    )

    /**
     * Requires login. Builds a bottom-aligned dialog that is 95% of the screen width, with one row
     * per preset word.
     */
    private fun showQuickWords() {
        if (!LoginPrompt.require(this)) return
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_hero_quick_words)
        val window = dialog.window
        window?.setLayout((resources.displayMetrics.widthPixels * 0.95).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.setGravity(Gravity.BOTTOM)
        val attrs = window?.attributes
        attrs?.windowAnimations = android.R.style.Animation_Dialog

        dialog.findViewById<View>(R.id.btn_close).setOnClickListener { dialog.dismiss() }

        val container = dialog.findViewById<LinearLayout>(R.id.ll_words)
        container.removeAllViews()
        for (w in defaultWords) {
            val row = LayoutInflater.from(this).inflate(R.layout.item_quick_word, container, false)
            row.findViewById<TextView>(R.id.tv_word).text = w
            // Tapping send closes the dialog and posts that word immediately. No confirmation is
            // asked.
            row.findViewById<View>(R.id.btn_send).setOnClickListener {
                dialog.dismiss()
                sendComment(w)
            }
            container.addView(row)
        }

        // Shown before measuring, because the heights below are only known after layout.
        dialog.show()

        // 内容超出屏幕高度 60% 时，把对话框高度限制为该值
        try {
            val maxH = (resources.displayMetrics.heightPixels * 0.6f).toInt()
            dialog.findViewById<View>(R.id.sv_words)?.post {
                val sv = dialog.findViewById<ScrollView>(R.id.sv_words)
                val contentH = sv?.getChildAt(0)?.height ?: 0
                val titleH = dialog.findViewById<View>(R.id.btn_close)?.height ?: 0
                // Example: a 2000 px tall screen gives maxH 1200. Content of 1100 px plus a title
                // of 80 px plus the fixed 60 is 1240, which exceeds 1200, so the height is capped
                // at 1200.
                val total = contentH + titleH + 60
                if (total > maxH) {
                    dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.95).toInt(), maxH)
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Success means the response code equals the Double 200.0. Success then reloads the detail for
     * the comment count and the latest comments for the danmaku. Otherwise the server's msg, or a
     * generic text, is shown.
     */
    private fun sendComment(content: String) {
        val body = mapOf("heroId" to heroId, "userId" to session.userId, "content" to content)
        RetrofitClient.api.heroCommentAdd(body).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val resp = response.body() as? Map<*, *>
                runOnUiThread {
                    if (resp?.get("code") == 200.0) {
                        toast("已发送")
                        loadDetail()
                        loadLatestComments()
                    } else {
                        toast(resp?.get("msg")?.toString() ?: "发送失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：" + t.message) }
            }
        })
    }

    /**
     * Used from the callbacks only inside runOnUiThread.
     */
    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
