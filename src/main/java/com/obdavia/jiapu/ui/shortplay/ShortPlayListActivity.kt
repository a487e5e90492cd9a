/*
 * Shows a two-column grid of short plays for a chosen category tab, with a search mode whose
 * keyword results replace the grid contents. A category load first paints any stored snapshot for
 * that category, then fetches from the network, saves the fresh list as the new snapshot and
 * renders it. A failed response code is retried once after a delay before an error panel with a
 * tap-to-retry message appears. Both network paths read the body as a loosely typed map and hand
 * its data.list of maps to the adapter, which turns each map into an item with defaults for
 * missing fields. currentCategory is the shared state that picks the snapshot key, the request
 * parameter and the highlighted tab.
 */
package com.obdavia.jiapu.ui.shortplay

import com.obdavia.jiapu.network.enqueue
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityShortPlayListBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.KeyboardHelper
import com.obdavia.jiapu.util.ListSnapshot
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toLongSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ShortPlayListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityShortPlayListBinding
    private lateinit var adapter: ShortPlayAdapter
    private lateinit var session: SessionManager

    /**
     * Tab labels in display order; each label is also its tab view's tag and the value stored in
     * currentCategory, and the first one is sent to the server as no category.
     */
    private val categories = listOf("推荐", "都市", "古装", "悬疑", "言情", "逆袭", "战神")
    /**
     * Must equal one entry of categories or no tab is highlighted.
     */
    private var currentCategory = "推荐"
    /**
     * One counter shared by every in-flight load, reset to 0 after a success or after the single
     * allowed retry has also failed.
     */
    private var retryCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShortPlayListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        binding.ivBack.setOnClickListener { finish() }
        binding.ivHistory.setOnClickListener {
            startActivity(Intent(this, ShortPlayHistoryActivity::class.java))
        }
        binding.ivCollect.setOnClickListener {
            startActivity(Intent(this, ShortPlayCollectActivity::class.java))
        }
        binding.ivMine.setOnClickListener {
            startActivity(Intent(this, ShortPlayMineActivity::class.java))
        }

        // 搜索
        binding.llSearchEntry.setOnClickListener {
            // The field is focused before showSoftInput is called, because the keyboard is
            // requested for that view.
            binding.llSearchBar.visibility = View.VISIBLE
            binding.llSearchEntry.visibility = View.GONE
            binding.etSearch.requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            imm.showSoftInput(binding.etSearch, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
        }
        // The search icon reuses the entry row's click handler, so both open the bar the same way.
        binding.ivSearch.setOnClickListener { binding.llSearchEntry.performClick() }
        binding.tvSearchCancel.setOnClickListener { exitSearch() }
        // Only the keyboard's search action runs a query; returning false leaves other actions to
        // default handling.
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                doSearch(binding.etSearch.text.toString().trim())
                true
            } else false
        }

        adapter = ShortPlayAdapter { item ->
            val i = Intent(this, ShortPlayDetailActivity::class.java)
            i.putExtra("playId", item.id)
            startActivity(i)
        }
        binding.rvPlays.layoutManager = GridLayoutManager(this, 2)
        binding.rvPlays.adapter = adapter

        buildTabs()
        loadList()
    }

    /**
     * Old children are removed first, so repeated calls do not duplicate tabs; 14dp of padding
     * becomes pixels by density, e.g. 42 px at density 3.0.
     */
    private fun buildTabs() {
        binding.llTabs.removeAllViews()
        val px = (14f * resources.displayMetrics.density).toInt()
        for (c in categories) {
            val tv = TextView(this).apply {
                text = c
                textSize = 15f
                gravity = android.view.Gravity.CENTER
                setPadding(px, 0, px, 0)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setOnClickListener { switchCategory(c) }
                tag = c
            }
            binding.llTabs.addView(tv)
        }
        updateTabUI()
    }

    private fun switchCategory(cat: String) {
        // Tapping the selected tab again neither reloads nor redraws.
        if (currentCategory == cat) return
        currentCategory = cat
        updateTabUI()
        loadList()
    }

    /**
     * Each child is cast to TextView, so llTabs must hold only the views buildTabs adds.
     */
    private fun updateTabUI() {
        for (i in 0 until binding.llTabs.childCount) {
            val tv = binding.llTabs.getChildAt(i) as TextView
            if (tv.tag == currentCategory) {
                tv.setTextColor(getColor(R.color.primary_brown))
                tv.paint.isFakeBoldText = true
            } else {
                tv.setTextColor(getColor(R.color.gray_text))
                tv.paint.isFakeBoldText = false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads the current category every time the activity resumes, but only once the tabs
        // exist, since onCreate builds them before its own first load, and not while search is open.
        if (binding.llTabs.childCount > 0 && binding.llSearchBar.visibility != View.VISIBLE) loadList()
    }

    /**
     * Results go into the same adapter as the category list until exitSearch reloads it, and they
     * are never written to a snapshot.
     */
    private fun doSearch(kw: String) {
        if (kw.isEmpty()) { toast("请输入关键词"); return }
        KeyboardHelper.hide(this, binding.etSearch)
        binding.tvEmpty.visibility = View.GONE
        binding.rvPlays.visibility = View.VISIBLE
        RetrofitClient.api.shortPlaySearch(kw).enqueue(object : Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, resp: Response<Any>) {
                // A body that is missing or not a map is dropped silently, leaving the previous
                // list on screen.
                val m = resp.body() as? Map<String, Any?> ?: return
                runOnUiThread {
                    // The code is compared with the Double 200.0, so it matches only when the
                    // parser delivered the number as a Double.
                    if (m["code"] != 200.0) { toast(m["msg"]?.toString() ?: "搜索失败"); return@runOnUiThread }
                    val data = m["data"] as? Map<String, Any?>
                    val list = data?.get("list") as? List<Map<String, Any?>> ?: emptyList()
                    adapter.submit(list)
                    if (list.isEmpty()) {
                        binding.tvEmpty.text = "没有找到相关短剧\n换个剧名或演员名试试"
                        binding.tvEmpty.visibility = View.VISIBLE
                        binding.rvPlays.visibility = View.GONE
                    } else {
                        binding.tvEmpty.visibility = View.GONE
                        binding.rvPlays.visibility = View.VISIBLE
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun exitSearch() {
        binding.etSearch.setText("")
        KeyboardHelper.hide(this, binding.etSearch)
        binding.llSearchBar.visibility = View.GONE
        binding.llSearchEntry.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE
        binding.rvPlays.visibility = View.VISIBLE
        loadList()
    }

    /**
     * Single entry point for tab switches, resume, leaving search and the retry tap.
     */
    private fun loadList() { loadListInternal() }

    @Suppress("UNCHECKED_CAST")
    private fun loadListInternal() {
        // Each category gets its own snapshot key, and the same string is rebuilt in the callback
        // to detect a response for a tab no longer shown.
        val snapKey = "shortplay_${currentCategory}"
        val cached = ListSnapshot.load(this, snapKey)
        // An empty snapshot paints nothing, so the previous grid stays until the response arrives.
        if (cached.isNotEmpty()) renderFromRaw(cached)
        // The first category is sent as null to request the unfiltered list.
        RetrofitClient.api.shortPlayList(
            if (currentCategory == "推荐") null else currentCategory,
            0L,
            session.getUserId()
        ).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, resp: Response<Any>) {
                val m = resp.body() as? Map<String, Any?>
                // A missing body skips the retry and goes straight to the error panel.
                if (m == null) { runOnUiThread { renderError("服务没有返回内容，请稍后重试") }; return }
                if (m["code"] != 200.0) {
                    val msg = m["msg"]?.toString() ?: "加载失败"
                    // With retryCount 0 a failed code sets it to 1 and reloads after 800 ms on the
                    // main looper; if that reload fails too, the counter returns to 0 and the
                    // error shows. The retry reads currentCategory again, so it loads whichever
                    // tab is selected by then.
                    if (retryCount < 1) {
                        retryCount++
                        runOnUiThread { android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ loadListInternal() }, 800) }
                        return
                    }
                    retryCount = 0
                    runOnUiThread { renderError("加载失败：$msg") }
                    return
                }
                val data = m["data"] as? Map<String, Any?>
                val list = data?.get("list") as? List<Map<String, Any?>> ?: emptyList()
                retryCount = 0
                // Saved before the category check, so a late response still refreshes its own
                // tab's cache.
                ListSnapshot.save(this@ShortPlayListActivity, snapKey, list)
                // A response for one tab arriving after the user switched to another is cached but
                // not rendered.
                runOnUiThread { if (snapKey == "shortplay_$currentCategory") renderFromRaw(list) }
            }
            // Transport failures are not retried and leave retryCount unchanged.
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { renderError("加载失败：${t.message}") }
            }
        })
    }

    /**
     * The list is submitted even when empty, so the adapter is cleared as well as hidden.
     */
    private fun renderFromRaw(list: List<Map<String, Any?>>) {
        if (list.isEmpty()) {
            binding.llEmpty.visibility = View.VISIBLE
            binding.rvPlays.visibility = View.GONE
            binding.tvEmpty.text = "「${currentCategory}」暂时还没有短剧\n\n（内容由编委会/管理员发布，可以下拉刷新或稍后再看）"
        } else {
            binding.llEmpty.visibility = View.GONE
            binding.rvPlays.visibility = View.VISIBLE
        }
        adapter.submit(list)
    }

    private fun renderError(msg: String) {
        binding.llEmpty.visibility = View.VISIBLE
        binding.rvPlays.visibility = View.GONE
        binding.tvEmpty.text = "$msg\n\n点这里重试"
        binding.tvEmpty.isClickable = true
        // Tapping the message calls loadList, which retries whichever category is current.
        binding.tvEmpty.setOnClickListener { loadList() }
        toast(msg)
    }

    private fun toast(s: String) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show() }

    /**
     * Numeric fields default to 0 and text fields to empty when the server map lacks them.
     */
    data class ShortPlayItem(
        val id: Long, val title: String, val coverUrl: String,
        val category: String, val totalEpisodes: Int, val statusText: String,
        val viewCount: Long, val collectCount: Long,
        val hasProgress: Boolean, val lastEpisodeNo: Int
    )

    class ShortPlayAdapter(private val onClick: (ShortPlayItem) -> Unit)
        : RecyclerView.Adapter<ShortPlayAdapter.VH>() {
        private val data = mutableListOf<ShortPlayItem>()

        /**
         * Fractions are truncated toward zero, e.g. 12.9 gives 12 and " 42 " gives 42; null or
         * unparseable text gives 0.
         */
        private fun Any?.numToLong(): Long = when (this) {
            is Long -> this; is Int -> toLong(); is Double -> toLong(); is Float -> toLong()
            is Number -> toLong(); is String -> trim().toLongOrNull() ?: 0L; else -> 0L
        }
        /**
         * Narrows through Long, so values outside Int range wrap rather than clamp.
         */
        private fun Any?.numToInt(): Int = numToLong().toInt()

        /**
         * Replaces the whole list and redraws every row on each call, so search and category
         * results never mix.
         */
        fun submit(list: List<Map<String, Any?>>) {
            data.clear()
            list.forEach { m ->
                data.add(ShortPlayItem(
                    id = m["id"].toLongSafe(),
                    title = m["title"] as? String ?: "",
                    coverUrl = m["coverUrl"] as? String ?: "",
                    category = m["category"] as? String ?: "",
                    totalEpisodes = m["totalEpisodes"].numToInt(),
                    statusText = m["statusText"] as? String ?: "",
                    viewCount = m["viewCount"].numToLong(),
                    collectCount = m["collectCount"].numToLong(),
                    hasProgress = m["hasProgress"] as? Boolean ?: false,
                    lastEpisodeNo = (m["lastEpisodeNo"] as? Double)?.toInt() ?: 0
                ))
            }
            notifyDataSetChanged()
        }

        class VH(v: android.view.View) : RecyclerView.ViewHolder(v) {
            val ivCover: ImageView = v.findViewById(R.id.iv_cover)
            val tvTitle: TextView = v.findViewById(R.id.tv_title)
            val tvEpisodes: TextView = v.findViewById(R.id.tv_episodes)
            val tvProgress: TextView = v.findViewById(R.id.tv_progress)
            val tvInfo: TextView = v.findViewById(R.id.tv_info)
        }

        override fun onCreateViewHolder(p: ViewGroup, vt: Int) = VH(
            android.view.LayoutInflater.from(p.context).inflate(R.layout.item_short_play, p, false)
        )
        override fun onBindViewHolder(h: VH, pos: Int) {
            val item = data[pos]
            val ctx = h.itemView.context
            // An empty URL sets the gallery icon directly, so a recycled holder cannot keep the
            // previous row's cover; otherwise a thumbnail sized 400 is requested with that icon as
            // placeholder.
            if (item.coverUrl.isNotEmpty()) {
                GlideSafe.of(ctx).load(ImageUrlHelper.thumb(item.coverUrl, 400))
                    .placeholder(android.R.drawable.ic_menu_gallery).into(h.ivCover)
            } else h.ivCover.setImageResource(android.R.drawable.ic_menu_gallery)
            h.tvTitle.text = item.title
            // A count of 0 or less clears the text instead of showing zero episodes.
            h.tvEpisodes.text = if (item.totalEpisodes > 0) "更新至 ${item.totalEpisodes} 集" else ""
            // Needs both the flag and a positive episode number; the label is hidden otherwise, so
            // recycled rows show no stale progress.
            if (item.hasProgress && item.lastEpisodeNo > 0) {
                h.tvProgress.visibility = View.VISIBLE
                h.tvProgress.text = "看到${item.lastEpisodeNo}集"
            } else h.tvProgress.visibility = View.GONE
            h.tvInfo.text = "${item.category} · ${formatCount(item.viewCount)}次播放"
            h.itemView.setOnClickListener { onClick(item) }
        }
        override fun getItemCount() = data.size

        /**
         * One decimal place: 123456 gives 12.3456, shown as 12.3 with the ten-thousand suffix, and
         * 250000000 shows 2.5 with the hundred-million suffix. Below 10000 the plain number is
         * shown. String.format uses the default locale, so the decimal separator may vary.
         */
        private fun formatCount(n: Long): String = when {
            n >= 100000000 -> String.format("%.1f亿", n / 100000000.0)
            n >= 10000 -> String.format("%.1f万", n / 10000.0)
            else -> "$n"
        }
    }
}
