/*
 * Full-screen vertical player for one short play: it fetches the episode list, hands it to
 * EpisodeAdapter inside a ViewPager2, and follows page selection to track which episode is
 * current. Each selected page goes through onEpisodeChanged, which sends a view report, reports a
 * starting position and restarts the periodic progress loop for that episode. Two main-looper
 * handlers run side by side: seekTick refreshes the seek bar, the time labels and the local
 * progress store every 500 ms, and progressHandler checks every 3 s and sends server progress at
 * most once per reportInterval. Like, collect, comment and share state is read from server
 * responses into fields, then pushed to the views by the update*UI methods. The adapter must exist
 * before seekTick does any work, and the episode list arrives asynchronously after the pager is
 * set up.
 */
package com.obdavia.jiapu.ui.shortplay

import com.obdavia.jiapu.network.enqueue
import android.app.Dialog
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.exoplayer.ExoPlayer
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityShortPlayPlayerBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.ShareHelper
import com.obdavia.jiapu.util.ShortPlayProgressStore
import com.obdavia.jiapu.util.toIntSafe
import com.obdavia.jiapu.util.toLongSafe

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ShortPlayPlayerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityShortPlayPlayerBinding
    private lateinit var adapter: EpisodeAdapter
    private lateinit var session: SessionManager

    /**
     * Read from the launching intent; a missing playId stays 0, and reportProgress, loadDetail and
     * the share report all skip their server calls when it is 0 or below.
     */
    private var playId: Long = 0
    private var playTitle: String = ""
    private var playCover: String = ""
    private var playIntro: String = ""
    /**
     * Resume target: only the episode whose number equals startEpisodeNo starts at
     * startPositionMs; every other episode starts from 0.
     */
    private var startEpisodeNo: Int = 1
    private var startPositionMs: Long = 0

    /**
     * Filled once by loadEpisodes; currentPos is an index into it and can point past the end
     * before the list arrives, which is why readers use getOrNull.
     */
    private val episodes = mutableListOf<EpisodeItem>()
    private var currentPos = 0

    /**
     * Always one of the values offered by showSpeedDialog, so the exact float match there finds
     * it.
     */
    private var currentSpeed = 1.0f

    // 互动状态
    private var liked = false
    /**
     * These mirror the server: each is overwritten from a response body and only then shown
     * through updateLikeUI, updateCollectUI or updateCountsUI.
     */
    private var collected = false
    private var likeCount = 0L
    private var collectCount = 0L
    private var commentCount = 0L
    private var shareCount = 0L
    /**
     * Drives the 3-second progress check in startProgressReporting; every call there clears it
     * first, so only one check loop runs at a time.
     */
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Shared by all episodes and never reset on a page change, so the first report after switching
     * can come at the next 3-second tick if the last report was 10 s or more ago.
     */
    private var lastReportTime = 0L
    private val reportInterval = 10000L

    // 拖动进度条状态
    private var directPlayer: ExoPlayer? = null
    /**
     * True while the user drags the seek bar, so seekTick leaves the thumb and the current-time
     * label to the drag listener.
     */
    private var seeking = false
    private val seekHandler = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling refresh: whatever happens in the body, the finally block posts it again
     * 500 ms later, so the loop only stops when seekHandler is cleared.
     */
    private val seekTick: Runnable = object : Runnable {
        override fun run() {
            try {
                if (!this@ShortPlayPlayerActivity::adapter.isInitialized) return
                // Prefers the player reported by onPlayerReady, then any adapter player that is
                // playing, then the adapter's current player; a failing isPlaying check counts as
                // not playing.
                var player = directPlayer
                    ?: adapter.allPlayers().firstOrNull { try { it.isPlaying } catch (e: Exception) { false } }
                    ?: adapter.getCurrentPlayer()
                if (player != null) {
                    if (!seeking) {
                        // Duration is negative while the media length is unknown, so it is clamped
                        // to 0 and the total label shows the loading text until it becomes
                        // positive.
                        val d = player.duration
                        val dur = if (d > 0) d else 0L
                        val pos = player.currentPosition.coerceAtLeast(0L)
                        binding.tvCurTime.text = fmtTime(pos)
                        if (dur <= 0) binding.tvTotalTime.text = "读取中"
                        if (dur > 0) {
                            binding.sbProgress.max = 1000
                            // The bar runs 0..1000; for example at 30000 ms of a 120000 ms
                            // episode, 30000 * 1000 / 120000 gives progress 250.
                            binding.sbProgress.progress = (pos * 1000 / dur).toInt()
                            binding.tvTotalTime.text = fmtTime(dur)
                            // 同步保存本地进度
                            val ep = episodes.getOrNull(currentPos)
                            // The pos > 0 guard keeps a player still sitting at 0 from overwriting
                            // a stored position with 0; clearIfFinished is always called right
                            // after save, with the duration.
                            if (ep != null && pos > 0) {
                                ShortPlayProgressStore.save(this@ShortPlayPlayerActivity, ep.videoUrl, ep.episodeNo, pos)
                                ShortPlayProgressStore.clearIfFinished(this@ShortPlayPlayerActivity, ep.videoUrl, ep.episodeNo, dur, pos)
                            }
                        }
                    }
                } else {
                    binding.tvTotalTime.text = "等待播放器"
                }
            } catch (e: Exception) {
                // Any exception during the refresh drops the adapter's active player reference, so
                // the next tick picks a player again.
                try { adapter.activePlayer = null } catch (_: Exception) {}
            } finally {
                // Reposting in finally also covers the early return when the adapter is not
                // initialized, so the loop keeps running until the adapter exists.
                seekHandler.postDelayed(this, 500L)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShortPlayPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Needed before loadEpisodes and the status requests, which read userId and isLoggedIn
        // from it.
        session = SessionManager(this)

        playId = intent.getLongExtra("playId", 0L)
        playTitle = intent.getStringExtra("playTitle") ?: ""
        playCover = intent.getStringExtra("coverUrl") ?: ""
        playIntro = intent.getStringExtra("playIntro") ?: ""
        startEpisodeNo = intent.getIntExtra("startEpisodeNo", 1)
        startPositionMs = intent.getLongExtra("startPositionMs", 0L)

        // Apply system bar insets so content doesn't overlap with the system bars
        val origTopPad = binding.topBar.paddingTop
        // The original paddings are captured once so that repeated inset dispatches add the bar
        // heights to the base value instead of stacking onto the previous result.
        val origBottomPad = binding.bottomBar.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.topBar.setPadding(
                binding.topBar.paddingLeft, origTopPad + sb.top,
                binding.topBar.paddingRight, binding.topBar.paddingBottom
            )
            binding.bottomBar.setPadding(
                binding.bottomBar.paddingLeft, binding.bottomBar.paddingTop,
                binding.bottomBar.paddingRight, origBottomPad + sb.bottom
            )
            insets
        }
        // Forces a first inset pass so the bars are padded even if no inset change happens later.
        ViewCompat.requestApplyInsets(binding.root)

        // 选集按钮圆角背景
        binding.btnEpisodes.background = GradientDrawable().apply {
            // Radius and stroke width are raw pixels here, not density-scaled.
            cornerRadius = 60f
            setColor(0x66000000)
            setStroke(2, 0x66FFFFFF)
        }

        binding.ivBack.setOnClickListener { finish() }

        // 速度显示
        binding.tvSpeed.text = formatSpeed(currentSpeed)
        binding.tvSpeed.setOnClickListener { showSpeedDialog() }

        binding.tvPlayTitle.text = playTitle
        binding.tvIntroSingle.text = if (playIntro.isNotEmpty()) playIntro else "暂无简介"
        binding.tvIntroSingle.setOnClickListener { showIntroDialog() }
        binding.btnEpisodes.setOnClickListener { showEpisodePicker() }

        binding.btnCollect.setOnClickListener { toggleCollect() }
        binding.btnComment.setOnClickListener { openCommentSheet() }
        binding.btnLike.setOnClickListener { toggleLike() }
        binding.btnShare.setOnClickListener { sharePlay() }

        // When an episode finishes, the pager scrolls to the next one with animation, which fires
        // onPageSelected; at the last episode only a toast is shown.
        adapter = EpisodeAdapter(
            onEpisodeEnded = { pos ->
                if (pos + 1 < episodes.size) binding.vpEpisodes.setCurrentItem(pos + 1, true)
                else toast("已是最后一集")
            },
            onDoubleTapLike = { pos -> onDoubleTap(pos) }
        )
        // 播放器就绪时记录下来并重新开始进度刷新
        adapter.onPlayerReady = { p ->
            directPlayer = p
            seekHandler.removeCallbacks(seekTick); seekHandler.post(seekTick)
        }
        // setupSeekBar posts the first seekTick; the tick returns early until the adapter is
        // assigned, which it already is at this point.
        setupSeekBar()
        adapter.setSpeed(currentSpeed)
        binding.vpEpisodes.orientation = ViewPager2.ORIENTATION_VERTICAL
        // Setting the adapter before the list is loaded leaves the pager empty; loadEpisodes fills
        // it later.
        binding.vpEpisodes.setAdapter(adapter)
        binding.vpEpisodes.offscreenPageLimit = 1 // 前后各预加载一页
        binding.vpEpisodes.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = onEpisodeChanged(position)
        })

        // Both loads are asynchronous and independent, so the episode list and the like/collect
        // state can arrive in either order.
        loadEpisodes()
        loadCollectAndLikeStatus()
    }

    private fun loadEpisodes() {
        // A null or non-map body, or a missing data map, ends here silently: no toast, the
        // activity stays open with an empty pager.
        RetrofitClient.api.shortPlayPlayList(playId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *> ?: return
                // The code field is compared with the Double 200.0, so a code parsed as an Int
                // would never match and would take the failure branch.
                if (body["code"] != 200.0) { runOnUiThread { toast("加载失败"); finish() }; return }
                val data = body["data"] as? Map<*, *> ?: return
                // A missing episodes array is treated as an empty list, which leaves startIdx at 0
                // and nothing to play.
                val list = data["episodes"] as? List<*> ?: emptyList<Any>()
                episodes.clear()
                for (item in list) {
                    val m = item as Map<*, *>
                    episodes.add(EpisodeItem(
                        id = toLongSafe(m["id"]),
                        episodeNo = toIntSafe(m["episodeNo"]),
                        title = m["title"] as? String ?: "",
                        videoUrl = m["videoUrl"] as? String ?: ""
                    ))
                }
                // Falls back to index 0 when no episode carries startEpisodeNo, e.g. start episode
                // 12 in a 10-episode list opens episode index 0 from the start of playback.
                val startIdx = episodes.indexOfFirst { it.episodeNo == startEpisodeNo }.let { if (it >= 0) it else 0 }
                runOnUiThread {
                    val prevItem = binding.vpEpisodes.currentItem
                    // The adapter receives the start index, episode number and position as well,
                    // so it can seek the first player to the resume point itself.
                    adapter.setData(episodes, startIdx, startEpisodeNo, startPositionMs)
                    binding.vpEpisodes.setCurrentItem(startIdx, false)
                    currentPos = startIdx
                    // Called directly only when setCurrentItem raises no page change, so the start
                    // episode gets its view report and progress reporting exactly once.
                    if (prevItem == startIdx) onEpisodeChanged(currentPos)
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}"); finish() }
            }
        })
    }

    // 启动时查询当前用户的收藏、点赞状态和各项计数，初始化按钮状态
    private fun loadCollectAndLikeStatus() {
        // Guests get no status request at all, so the buttons keep their default look and every
        // count stays 0.
        if (!session.isLoggedIn) return
        // Both requests below write collected; whichever response lands last decides the star, and
        // the detail request keeps the list's value only if its own collected field is absent.
        RetrofitClient.api.shortPlayMyCollects(session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<*, *> ?: return
                val list = data["list"] as? List<*> ?: return
                // Collected means the play's id appears in the user's collect list.
                collected = list.any { toLongSafe((it as Map<*, *>)["id"]) == playId }
                runOnUiThread { updateCollectUI() }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })

        RetrofitClient.api.shortPlayDetail(playId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<*, *> ?: return
                // Missing fields here reset liked to false and counts to 0, unlike loadDetail,
                // which keeps the current values.
                liked = data["liked"] as? Boolean ?: false
                collected = data["collected"] as? Boolean ?: collected
                likeCount = (data["likeCount"] as? Double)?.toLong() ?: 0L
                collectCount = (data["collectCount"] as? Double)?.toLong() ?: 0L
                commentCount = (data["commentCount"] as? Double)?.toLong() ?: 0L
                shareCount = (data["shareCount"] as? Double)?.toLong() ?: 0L
                runOnUiThread { updateLikeUI(); updateCollectUI(); updateCountsUI() }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    // ================================================================
    //  拖动进度条（按比例 seek）+ 实时时间刷新
    // ================================================================
    private fun setupSeekBar() {
        // seekTick 由 handler 持续调度
        binding.sbProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // While dragging, only the current-time label follows the thumb, e.g. progress 500 of
            // a 90000 ms episode shows 45000 ms as 00:45; the actual seek waits for release.
            override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
                if (fromUser) {
                    val player = adapter.getCurrentPlayer()
                    if (player != null) {
                        val d = player.duration.coerceAtLeast(0L)
                        if (d > 0) binding.tvCurTime.text = fmtTime(d * p / 1000)
                    }
                }
            }
            // Raising the flag stops seekTick from moving the thumb back under the user's finger.
            override fun onStartTrackingTouch(sb: SeekBar) { seeking = true }
            override fun onStopTrackingTouch(sb: SeekBar) {
                val player = adapter.getCurrentPlayer()
                val d = player?.duration?.coerceAtLeast(0L) ?: 0L
                if (player != null && d > 0) {
                    // Same 0..1000 scale as seekTick, e.g. progress 250 of 120000 ms seeks to
                    // 30000 ms; when the duration is still unknown no seek is made.
                    val target = d * sb.progress / 1000
                    player.seekTo(target)
                    // 立即保存 seek 后的位置
                    episodes.getOrNull(currentPos)?.let {
                        ShortPlayProgressStore.save(this@ShortPlayPlayerActivity, it.videoUrl, it.episodeNo, target)
                    }
                }
                // Cleared even when no seek happened, so seekTick resumes updating the bar.
                seeking = false
            }
        })
        // Starts the refresh chain; onPlayerReady and onResume remove pending ticks before
        // posting, so only one chain is normally running.
        seekHandler.post(seekTick)
    }

    /**
     * Minutes are not wrapped into hours: 125000 ms gives 02:05 and 3725000 ms gives 62:05.
     */
    private fun fmtTime(ms: Long): String {
        val s = (ms / 1000) % 60
        val m = (ms / 1000) / 60
        return "%02d:%02d".format(m, s)
    }

    private fun onEpisodeChanged(position: Int) {
        // currentPos is updated before the range check, so an out-of-range position is still
        // recorded but triggers nothing else.
        currentPos = position
        if (position < 0 || position >= episodes.size) return
        val ep = episodes[position]
        binding.tvEpNo.text = "第${ep.episodeNo}集"
        // Fire-and-forget view report; its response and failures are ignored.
        RetrofitClient.api.shortPlayEpisodeView(ep.id).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {}
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
        // 续播只作用于"定位时的第一集"；滑到别的集从头
        val startMs = if (ep.episodeNo == startEpisodeNo && startPositionMs > 0) startPositionMs else 0L
        // Immediately records the starting point of the newly selected episode, before the
        // periodic loop takes over.
        reportProgress(ep.episodeNo, startMs)
        // Tells the adapter which page is current so it can switch playback to it.
        adapter.setCurrentPosition(position)
        // Restarting the loop here makes it report under the new episode number; it also clears
        // pending seekTick posts, which start again on the next onPlayerReady or onResume.
        startProgressReporting(ep.episodeNo)
    }

    private fun onDoubleTap(position: Int) {
        // The heart animation plays on every double tap, whether or not a like request is sent.
        adapter.playHeartAt(position)
        // 双击 = 点赞（避免点两次抵消），不取消
        if (!liked) toggleLike()
    }

    private fun toggleLike() {
        // LoginPrompt.require returns false when the action must not continue, in which case no
        // request is sent.
        if (!LoginPrompt.require(this)) return
        RetrofitClient.api.shortPlayLikeToggle(playId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<*, *>
                // The new state is taken from the server's answer rather than flipped locally, so
                // the icon follows what the server stored.
                liked = data?.get("liked") as? Boolean ?: false
                likeCount = (data?.get("likeCount") as? Double)?.toLong() ?: 0L
                runOnUiThread { updateLikeUI(); updateCountsUI() }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    private fun updateLikeUI() {
        if (liked) {
            binding.ivLike.setColorFilter(0xFFE53935.toInt())
        } else {
            binding.ivLike.setColorFilter(0xFFFFFFFF.toInt())
        }
    }

    private fun toggleCollect() {
        if (!LoginPrompt.require(this)) return
        RetrofitClient.api.shortPlayCollectToggle(playId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<*, *>
                collected = data?.get("collected") as? Boolean ?: false
                // Unlike likeCount, a missing collectCount keeps the previous value instead of
                // dropping to 0.
                collectCount = (data?.get("collectCount") as? Double)?.toLong() ?: collectCount
                runOnUiThread { updateCollectUI(); updateCountsUI(); toast(if (collected) "已收藏" else "已取消收藏") }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    private fun updateCollectUI() {
        if (collected) {
            binding.ivCollect.setImageResource(android.R.drawable.btn_star_big_on)
            binding.ivCollect.setColorFilter(0xFFFFC94A.toInt())
        } else {
            binding.ivCollect.setImageResource(android.R.drawable.btn_star_big_off)
            binding.ivCollect.setColorFilter(0xFFFFFFFF.toInt())
        }
    }

    private fun updateCountsUI() {
        binding.tvCollectCount.text = formatCount(collectCount)
        binding.tvCommentCount.text = formatCount(commentCount)
        binding.tvLikeCount.text = formatCount(likeCount)
        binding.tvShareCount.text = formatCount(shareCount)
    }

    /**
     * Values of 10000 and up use the w suffix and 100000000 and up the 亿 suffix with one decimal,
     * e.g. 12345 becomes 1.2w and 150000000 becomes 1.5亿; smaller values print as is.
     */
    private fun formatCount(v: Long): String {
        return when {
            v >= 100000000L -> "%.1f亿".format(v / 100000000.0)
            v >= 10000L -> "%.1fw".format(v / 10000.0)
            else -> "$v"
        }
    }

    private fun openCommentSheet() {
        if (!LoginPrompt.require(this)) return
        // The comment sheet changes the comment count on the server, so closing it triggers
        // loadDetail to fetch the new count.
        val sheet = ShortPlayCommentSheet(this, playId, session)
        sheet.setOnDismiss {
            // 关闭时刷新评论数
            loadDetail()
        }
        sheet.show()
    }

    private fun loadDetail() {
        // Each missing field below keeps the value already held instead of resetting it, so a
        // partial detail response only updates what it contains.
        if (playId <= 0) return
        RetrofitClient.api.shortPlayDetail(playId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<*, *> ?: return
                liked = data["liked"] as? Boolean ?: liked
                collected = data["collected"] as? Boolean ?: collected
                likeCount = (data["likeCount"] as? Double)?.toLong() ?: likeCount
                collectCount = (data["collectCount"] as? Double)?.toLong() ?: collectCount
                commentCount = (data["commentCount"] as? Double)?.toLong() ?: commentCount
                shareCount = (data["shareCount"] as? Double)?.toLong() ?: shareCount
                runOnUiThread { updateLikeUI(); updateCollectUI(); updateCountsUI() }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    private fun sharePlay() {
        // The share sheet opens first; the share report below runs independently and does not wait
        // for the user to pick a target.
        ShareHelper.show(
            this, "推荐你看《$playTitle》", "正在「谱天下」看《$playTitle》，短剧讲的是家族故事，挺好看的。",
            SessionManager(this).userId,
            if (playCover.isNotEmpty()) listOf(playCover) else emptyList(),
            contentType = 1,
            refPlayId = playId
        )
        // 上报一次分享并刷新分享数
        if (playId > 0) {
            RetrofitClient.api.shortPlayShare(playId).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val body = response.body() as? Map<*, *> ?: return
                    if (body["code"] != 200.0) return
                    val data = body["data"] as? Map<*, *>
                    // Uses the server's count when present, otherwise adds one to the local count.
                    shareCount = (data?.get("shareCount") as? Double)?.toLong() ?: (shareCount + 1)
                    runOnUiThread { updateCountsUI() }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {}
            })
        }
    }

    private fun startProgressReporting(episodeNo: Int) {
        // Removes every pending message on both handlers, so the previous episode's loop stops
        // before a new one is posted.
        progressHandler.removeCallbacksAndMessages(null)
        seekHandler.removeCallbacksAndMessages(null)
        // 每 3 秒检查一次；播放中每 10 秒上报服务器
        progressHandler.post(object : Runnable {
            override fun run() {
                // With no current player the runnable returns without reposting, so checks stop
                // until the next startProgressReporting call.
                val player = adapter.getCurrentPlayer() ?: return
                if (player.isPlaying) {
                    val position = player.currentPosition
                    val now = System.currentTimeMillis()
                    // Checked every 3 s but sent at most every 10 s: with a report at 0 s, ticks
                    // at 3, 6 and 9 s are skipped and the tick at 12 s reports.
                    if (now - lastReportTime >= reportInterval) {
                        lastReportTime = now
                        reportProgress(episodeNo, position)
                    }
                }
                progressHandler.postDelayed(this, 3000)
            }
        })
    }

    private fun reportProgress(episodeNo: Int, positionMs: Long) {
        // Guests and a missing playId send nothing; all callers go through this check.
        if (!session.isLoggedIn || playId <= 0) return
        val req = mapOf(
            "userId" to session.userId,
            "playId" to playId,
            "episodeNo" to episodeNo,
            "positionMs" to positionMs
        )
        RetrofitClient.api.shortPlayProgress(req).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {}
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    // ================================================================
    //  速度控制
    // ================================================================
    private fun showSpeedDialog() {
        val items = arrayOf("0.5x", "0.75x", "1.0x", "1.25x", "1.5x", "2.0x")
        val values = floatArrayOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
        // Exact float comparison; a speed outside the list would fall back to checking the first
        // entry.
        val idx = values.indexOfFirst { it == currentSpeed }.coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle("播放速度")
            .setSingleChoiceItems(items, idx) { dialog, which ->
                applySpeed(values[which])
                dialog.dismiss()
            }
            .show()
    }

    private fun applySpeed(speed: Float) {
        currentSpeed = speed
        binding.tvSpeed.text = formatSpeed(speed)
        adapter.setSpeed(speed)
    }

    private fun formatSpeed(speed: Float): String {
        // Whole speeds get a forced .0, e.g. 2.0f shows 2.0x, while 1.25f shows 1.25x and 0.5f
        // shows 0.5x.
        return if (speed == speed.toInt().toFloat()) "${speed.toInt()}.0x" else "${speed}x"
    }

    // ================================================================
    //  剧情简介（底部对话框）
    // ================================================================
    private fun showIntroDialog() {
        // Translucent no-title theme with a full-width layout at the bottom makes the dialog
        // behave like a bottom sheet.
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        val contentView = LayoutInflater.from(this).inflate(R.layout.dialog_short_play_intro, null)
        contentView.findViewById<TextView>(R.id.tv_title).text = playTitle
        contentView.findViewById<TextView>(R.id.tv_intro_full).text = if (playIntro.isNotEmpty()) playIntro else "暂无简介"
        dialog.setContentView(contentView)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.setCanceledOnTouchOutside(true)
        // A tap anywhere on the content closes it, as does a tap outside.
        contentView.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    // ================================================================
    //  选集面板（BottomSheet 网格）
    // ================================================================
    private fun showEpisodePicker() {
        val sheet = BottomSheetDialog(this)
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 40, 40, 60)
            setBackgroundColor(0xFFFFFFFF.toInt())
        }
        // 标题
        val title = TextView(this).apply {
            text = "选集（共${episodes.size}集）"
            textSize = 16f
            setTextColor(getColor(R.color.dark_brown))
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER
        }
        container.addView(title)

        // 网格
        val grid = GridLayout(this).apply {
            columnCount = 5
            setPadding(0, 30, 0, 0)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        val density = resources.displayMetrics.density
        val screenW = resources.displayMetrics.widthPixels
        val gap = (8 * density).toInt()
        // Five cells share the screen width after the side padding and four gaps; on a 1080 px
        // screen at density 3, gap is 24 and cellW is (1080 - 240 - 96) / 5 = 148, with height
        // 118.
        val cellW = (screenW - (40 * 2 * density).toInt() - gap * 4) / 5
        for ((i, ep) in episodes.withIndex()) {
            val tv = TextView(this).apply {
                text = "${ep.episodeNo}"
                gravity = Gravity.CENTER
                textSize = 14f
                setTextColor(getColor(R.color.dark_brown))
                setBackgroundResource(R.drawable.bg_search)
                layoutParams = GridLayout.LayoutParams().apply {
                    width = cellW
                    height = (cellW * 0.8f).toInt()
                    setMargins(gap / 2, gap / 2, gap / 2, gap / 2)
                }
            }
            // The current episode is marked by color and bold text.
            if (i == currentPos) {
                tv.setTextColor(getColor(R.color.primary_brown))
                tv.paint.isFakeBoldText = true
            }
            tv.setOnClickListener {
                sheet.dismiss()
                // Jumping without animation still fires onPageSelected when the index changes, so
                // onEpisodeChanged runs for the picked episode.
                binding.vpEpisodes.setCurrentItem(i, false)
            }
            grid.addView(tv)
        }
        container.addView(grid)

        val scroll = ScrollView(this).apply {
            addView(container)
            // The scroll area is capped at 60 percent of the screen height so long episode lists
            // scroll inside the sheet.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (resources.displayMetrics.heightPixels * 0.6f).toInt()
            )
        }
        sheet.setContentView(scroll)
        sheet.show()
    }

    override fun onPause() {
        super.onPause()
        // Players are paused before the position is read, so the reported and saved value is where
        // playback stopped.
        adapter.pauseAll()
        // 离开前上报当前进度并保存到本地
        val ep = episodes.getOrNull(currentPos)
        val player = adapter.getCurrentPlayer()
        if (ep != null && player != null) {
            // The same position goes to the server and to the local store, keyed by video URL and
            // episode number.
            reportProgress(ep.episodeNo, player.currentPosition)
            ShortPlayProgressStore.save(this, ep.videoUrl, ep.episodeNo, player.currentPosition)
        }
    }

    override fun onResume() {
        super.onResume()
        if (this::adapter.isInitialized) {
            // Removing before posting keeps a single tick chain when the activity resumes.
            seekHandler.removeCallbacks(seekTick); seekHandler.post(seekTick)
        }
        adapter.resumeCurrent()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both handlers are cleared before the players are released, so no pending tick runs
        // against a released player.
        progressHandler.removeCallbacksAndMessages(null)
        seekHandler.removeCallbacksAndMessages(null)
        adapter.releaseAll()
    }

    private fun toast(msg: String) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
}
