/*
 * Shows one short play's details, fetched by the id passed in the intent, and launches the player
 * from them. Each onResume reloads the detail, and render copies the response into fields such as
 * lastEpisodeNo and the episode-number list before filling the views. Those fields then feed the
 * play button, the episode grid and the collect toggle. Every network callback works on the
 * response map and moves its view changes onto the UI thread. The collect toggle rewrites the
 * collect button and the follower count in the stats line without reloading the page.
 */
package com.obdavia.jiapu.ui.shortplay

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityShortPlayDetailBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toIntSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 短剧详情页：海报、标题、分类、演员导演、统计、简介、剧集列表、播放按钮。
 * 点击剧集直接进入播放器；可收藏追剧。
 */
class ShortPlayDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityShortPlayDetailBinding
    private lateinit var session: SessionManager

    /**
     * Read from the "playId" extra; the default of 0 means nothing is loaded and no request is
     * ever sent.
     */
    private var playId: Long = 0
    private var playTitle = ""
    private var playCover = ""
    private var playIntro = ""
    private var totalEpisodes = 0
    /**
     * Set by render and again by toggleCollect; updateCollectUI draws the collect button from it.
     */
    private var collected = false
    private var hasProgress = false
    /**
     * Zero when the server sends none; openPlayer then turns it into episode 1.
     */
    private var lastEpisodeNo = 0
    private val episodes = mutableListOf<Int>()  // 全集的 episodeNo 列表

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShortPlayDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        playId = intent.getLongExtra("playId", 0)
        binding.ivBack.setOnClickListener { finish() }
        // Uses the lastEpisodeNo saved by the latest render, so a tap before the first load
        // finishes hits the empty-list guard in openPlayer.
        binding.btnPlay.setOnClickListener { openPlayer(lastEpisodeNo, 0L) }
        binding.llCollect.setOnClickListener { toggleCollect() }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume, not only in onCreate, refreshes progress and collect state
        // when the user comes back from the player.
        if (playId > 0) {
            loadDetail()
        }
    }

    private fun loadDetail() {
        RetrofitClient.api
            .shortPlayDetail(playId, session.userId)
            .enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    // A missing body ends the call silently, with no toast.
                    val body = response.body() ?: return
                    // The check is against the Double 200.0, so an Int 200 in the map would count
                    // as a failure.
                    if (body["code"] != 200.0) {
                        // A server-side error closes the page after the toast, while a network
                        // failure below only shows a toast and keeps the page open.
                        runOnUiThread { toast(body["msg"]?.toString() ?: "加载失败"); finish() }
                        return
                    }
                    @Suppress("UNCHECKED_CAST")
                    val data = body["data"] as? Map<String, Any> ?: return
                    // render touches views, so it is posted to the UI thread.
                    runOnUiThread { render(data) }
                }

                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                    runOnUiThread { toast("网络错误：${t.message}") }
                }
            })
    }

    @Suppress("UNCHECKED_CAST")
    private fun render(data: Map<String, Any>) {
        // Title, intro and cover are kept in fields because openPlayer forwards them to the
        // player; the other values are only displayed.
        playTitle = data["title"] as? String ?: ""
        playIntro = data["intro"] as? String ?: ""
        playCover = data["coverUrl"] as? String ?: ""
        val category = data["category"] as? String ?: ""
        val intro = data["intro"] as? String ?: ""
        val actor = data["actorNames"] as? String ?: ""
        val director = data["director"] as? String ?: ""
        val year = data["year"].toIntSafe()
        val statusText = data["statusText"] as? String ?: ""
        // Counts are read as Double and cut to Long; a missing or non-Double value shows as 0.
        val view = (data["viewCount"] as? Double)?.toLong() ?: 0L
        val collectCount = (data["collectCount"] as? Double)?.toLong() ?: 0L
        totalEpisodes = data["totalEpisodes"].toIntSafe()
        collected = data["collected"] as? Boolean ?: false
        hasProgress = data["hasProgress"] as? Boolean ?: false
        lastEpisodeNo = data["lastEpisodeNo"].toIntSafe()

        if (playCover.isNotEmpty()) {
            GlideSafe.of(this).load(ImageUrlHelper.thumb(playCover, 800))
                .placeholder(android.R.drawable.ic_menu_gallery)
                .into(binding.ivCover)
        }
        binding.tvTitle.text = playTitle
        binding.tvCategory.text = category
        binding.tvStatus.text = statusText
        binding.tvYear.text = if (year > 0) "${year}年" else ""
        binding.tvActor.text = if (actor.isNotEmpty()) "主演：$actor" else ""
        binding.tvDirector.text = if (director.isNotEmpty()) "导演：$director" else ""
        binding.tvStats.text = "${formatCount(view)}次播放 · ${formatCount(collectCount)}人追剧"
        binding.tvIntro.text = intro.ifEmpty { "暂无简介" }

        updateCollectUI()

        // Progress counts only when both the flag is set and the episode number is positive;
        // hasProgress true with lastEpisodeNo 0 still shows the first-episode label.
        if (hasProgress && lastEpisodeNo > 0) {
            binding.btnPlay.text = "▶ 继续观看 第${lastEpisodeNo}集"
        } else {
            binding.btnPlay.text = "▶ 观看第1集"
        }

        // 剧集列表
        val episodesList = data["episodes"] as? List<Map<String, Any>> ?: emptyList()
        // The list is cleared before refilling, because each resume calls render again and would
        // otherwise add duplicates.
        episodes.clear()
        episodesList.forEach { episodes.add(it["episodeNo"].toIntSafe()) }
        renderEpisodes(episodesList)
    }

    /**
     * Rebuilds the grid from scratch on every render; an empty list hides the whole episode
     * section.
     */
    private fun renderEpisodes(list: List<Map<String, Any>>) {
        binding.glEpisodes.removeAllViews()
        if (list.isEmpty()) {
            binding.llEpisodesWrap.visibility = View.GONE
            return
        }
        binding.llEpisodesWrap.visibility = View.VISIBLE
        binding.tvEpisodesTitle.text = "选集（共${list.size}集）"

        val cols = 5
        val density = resources.displayMetrics.density
        val screenW = resources.displayMetrics.widthPixels
        val padDp = (16 * density).toInt()
        val cardPadDp = (8 * density).toInt()
        // At density 3 and 1080px width: 1080 - 48*2 - 24*5 = 864, so cellW is 172 and the height
        // is 137.
        val totalWidth = screenW - padDp * 2 - cardPadDp * cols
        // Integer division drops the remainder, so five cells can be a few pixels narrower than
        // the space available.
        val cellW = totalWidth / cols

        list.forEach { ep ->
            val no = ep["episodeNo"].toIntSafe()
            val tv = TextView(this).apply {
                text = no.toString()
                gravity = android.view.Gravity.CENTER
                textSize = 14f
                setTextColor(getColor(R.color.dark_brown))
                setBackgroundResource(R.drawable.bg_search)
                val params = GridLayout.LayoutParams().apply {
                    width = cellW; height = (cellW * 0.8f).toInt()
                    setMargins(cardPadDp / 2, cardPadDp / 2, cardPadDp / 2, cardPadDp / 2)
                }
                layoutParams = params
                // Only the episode that matches saved progress is drawn in the highlight colour
                // and bold, so the user can see where they stopped.
                if (hasProgress && no == lastEpisodeNo) {
                    setTextColor(getColor(R.color.primary_brown))
                    paint.isFakeBoldText = true
                }
                setOnClickListener {
                    // Each cell opens the player at its own episode, starting from position zero.
                    openPlayer(no, 0L, episodes.indexOf(no))
                }
            }
            binding.glEpisodes.addView(tv)
        }
    }

    private fun openPlayer(episodeNo: Int, positionMs: Long, forceIndex: Int = -1) {
        // An empty episode list blocks the launch, and this guard also covers taps that come
        // before any detail has loaded.
        if (episodes.isEmpty()) { toast("暂无剧集"); return }
        val intent = Intent(this, ShortPlayPlayerActivity::class.java).apply {
            putExtra("playId", playId)
            putExtra("playTitle", playTitle)
            putExtra("coverUrl", playCover)
            putExtra("playIntro", playIntro)
            // An episode number of 0 or less becomes 1, so a play with no progress starts at the
            // first episode.
            putExtra("startEpisodeNo", episodeNo.takeIf { it > 0 } ?: 1)
            putExtra("startPositionMs", positionMs)
        }
        startActivity(intent)
    }

    private fun toggleCollect() {
        // Returns without a request when LoginPrompt.require returns false.
        if (!LoginPrompt.require(this)) return
        RetrofitClient.api
            .shortPlayCollectToggle(playId, session.userId)
            .enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    val body = response.body() ?: return
                    // A missing body or any code other than 200.0 leaves the current collect state
                    // as it is.
                    if (body["code"] != 200.0) return
                    @Suppress("UNCHECKED_CAST")
                    val data = body["data"] as? Map<String, Any>
                    // A missing data map or flag resets the state to not collected.
                    collected = data?.get("collected") as? Boolean ?: false
                    runOnUiThread {
                        updateCollectUI()
                        // 更新追剧人数
                        val count = (data?.get("collectCount") as? Double)?.toLong() ?: 0
                        // The text before the first "·" is kept and the count after it is
                        // replaced, so "12.0万次播放 · 3人追剧" becomes "12.0万次播放 · 5人追剧" when the new
                        // count is 5.
                        binding.tvStats.text = binding.tvStats.text.toString().substringBefore("·") + "· ${formatCount(count)}人追剧"
                    }
                }
                // A failed toggle changes nothing on screen.
                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {}
            })
    }

    private fun updateCollectUI() {
        if (collected) {
            binding.ivCollect.setImageResource(android.R.drawable.btn_star_big_on)
            binding.ivCollect.setColorFilter(0xFFFFC94A.toInt())
            binding.tvCollect.text = "已追剧"
        } else {
            binding.ivCollect.setImageResource(android.R.drawable.btn_star_big_off)
            binding.ivCollect.setColorFilter(0xFF999999.toInt())
            binding.tvCollect.text = "追剧"
        }
    }

    /**
     * Values of 10000 and above are scaled to one decimal: 12345 becomes "1.2万", 150000000 becomes
     * "1.5亿", and 9999 stays "9999".
     */
    private fun formatCount(n: Long): String {
        return when {
            n >= 100000000 -> "%.1f亿".format(n / 100000000.0)
            n >= 10000 -> "%.1f万".format(n / 10000.0)
            else -> n.toString()
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
