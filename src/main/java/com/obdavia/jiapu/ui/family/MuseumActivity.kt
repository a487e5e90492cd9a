/*
 * Shows a paged list of surnames from the museumList endpoint. Each card shows the surname's first
 * character sized to fit the card, plus population, rank and four counts. Tapping a card opens
 * FamilyBySurnameActivity for that surname, and the search bar opens HomeSearchActivity with
 * onlyFamily set. onCreate wires the listeners and starts the first load. Scrolling near the
 * bottom calls loadNextPage, and each successful response appends to the items list that the
 * adapter reads directly. page, hasMore and isLoading keep requests from overlapping or running
 * past the end, and the error tip's retry restarts from page 1.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityMuseumBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.home.HomeSearchActivity
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 族谱博物馆 · 按姓氏浏览
 *
 * 功能：
 * - 返回按钮 + 搜索入口（跳 HomeSearchActivity）
 * - 每卡片：姓氏字占满视图（取短边 * 0.8），小字两行：人口 / 排名，另有 4 项统计数字
 * - 数据来自 museumList 接口（分页加载）
 */
class MuseumActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMuseumBinding
    private lateinit var adapter: SurnameAdapter
    /**
     * The adapter holds this same list instance, so every change here must be followed by a notify
     * call on the adapter.
     */
    private val items = mutableListOf<Map<String, Any?>>()

    /**
     * This is the next page to request, and it advances only after a successful response.
     */
    private var page = 1
    private var hasMore = true
    /**
     * Set while a request is in flight, so scroll events cannot start a second request for the
     * same page.
     */
    private var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMuseumBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        binding.ivBack.setOnClickListener { finish() }
        binding.llSearch.setOnClickListener {
            val i = Intent(this, HomeSearchActivity::class.java)
            i.putExtra("onlyFamily", true)
            startActivity(i)
        }

        adapter = SurnameAdapter(items) { surname ->
            val i = Intent(this, FamilyBySurnameActivity::class.java)
            i.putExtra("surname", surname)
            startActivity(i)
        }
        binding.rvList.layoutManager = LinearLayoutManager(this)
        binding.rvList.adapter = adapter
        binding.rvList.setHasFixedSize(false)

        // 上拉加载更多
        binding.rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls trigger loading, so upward scrolls and dy of 0 are
                // ignored.
                if (dy <= 0) return
                val lm = rv.layoutManager as? LinearLayoutManager ?: return
                val last = lm.findLastVisibleItemPosition()
                // Loading starts a few rows before the end; with 30 items, it triggers once the
                // last visible index reaches 25.
                if (last >= adapter.itemCount - 5) loadNextPage()
            }
        })

        loadNextPage()
    }

    private fun loadNextPage() {
        if (isLoading || !hasMore) return
        // Captured before the request so the callback still knows which page it answers.
        val isFirstPage = page == 1
        isLoading = true
        if (isFirstPage) {
            showTip("加载中…")
        } else {
            binding.pbMore.visibility = View.VISIBLE
        }
        RetrofitClient.api.museumList(page, PAGE_SIZE).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(
                call: Call<Map<String, Any?>>,
                response: Response<Map<String, Any?>>,
            ) {
                isLoading = false
                // The bottom spinner is hidden on every outcome, including errors.
                binding.pbMore.visibility = View.GONE
                val body = response.body()
                // The code is compared as a Double, matching the Double parsing noted in
                // onBindViewHolder; an Int 200 would not be equal.
                if (body == null || body["code"] != 200.0) {
                    val msg = (body?.get("msg") as? String) ?: "服务返回异常（code=${body?.get("code")}）"
                    // After the first page, an error only hides the tip and keeps the loaded rows;
                    // page is unchanged, so the next downward scroll requests the same page again.
                    if (isFirstPage) showError("加载失败：$msg") else hideTip()
                    return
                }
                @Suppress("UNCHECKED_CAST")
                val data = body["data"] as? Map<String, Any?> ?: run {
                    // A later page with no data map returns silently, and isLoading is already
                    // cleared.
                    if (isFirstPage) showError("数据格式异常")
                    return
                }
                @Suppress("UNCHECKED_CAST")
                val list = (data["list"] as? List<Map<String, Any?>>).orEmpty()
                // If hasMore is missing or is not a Boolean, paging stops.
                hasMore = data["hasMore"] as? Boolean ?: false
                runOnUiThread {
                    if (isFirstPage) {
                        items.clear()
                        binding.rvList.scrollToPosition(0)
                    }
                    items.addAll(list)
                    // The insert start is counted after adding. With 30 existing rows and 30 new
                    // ones, the range is positions 30 to 59; after a first-page clear, it starts
                    // at 0.
                    adapter.notifyItemRangeInserted(items.size - list.size, list.size)
                    // Only the first page can leave items empty here, which shows the empty-state
                    // tip.
                    if (items.isEmpty()) showTip("还没有任何家谱") else hideTip()
                    page++
                }
            }

            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                isLoading = false
                binding.pbMore.visibility = View.GONE
                // A failure on a later page is silent, and the next downward scroll retries it.
                if (isFirstPage) showError("网络错误：${t.message ?: t.javaClass.simpleName}")
            }
        })
    }

    private fun showTip(msg: String) {
        binding.tvTip.visibility = View.VISIBLE
        binding.tvTip.text = msg
        // Removes any retry handler left by showError, so a plain tip cannot be tapped.
        binding.tvTip.setOnClickListener(null)
    }

    private fun hideTip() { binding.tvTip.visibility = View.GONE }

    private fun showError(msg: String) {
        binding.tvTip.visibility = View.VISIBLE
        binding.tvTip.text = "$msg\n\n点击重试"
        binding.tvTip.setOnClickListener {
            // Retry resets paging, so the next response counts as the first page and replaces the
            // list.
            page = 1; hasMore = true
            loadNextPage()
        }
    }

    // ============ Adapter ============

    private inner class SurnameAdapter(
        private val data: List<Map<String, Any?>>,
        private val onClick: (String) -> Unit,
    ) : RecyclerView.Adapter<SurnameAdapter.VH>() {

        /**
         * Looks up all seven text views once per holder instead of on every bind.
         */
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvSurname: TextView = v.findViewById(R.id.tv_surname)
            val tvLine1: TextView   = v.findViewById(R.id.tv_line1)
            val tvLine2: TextView   = v.findViewById(R.id.tv_line2)
            val tvFamilyCount: TextView = v.findViewById(R.id.tv_family_count)
            val tvMemberCount: TextView = v.findViewById(R.id.tv_member_count)
            val tvActiveCount: TextView = v.findViewById(R.id.tv_active_count)
            val tvVisitCount: TextView  = v.findViewById(R.id.tv_visit_count)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_museum_surname, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(h: VH, position: Int) {
            val item = data[position]
            // 数字字段由 JSON 解析为 Double
            val surname = item["surname"] as? String ?: ""
            // The Double is truncated to Int, so 12.7 becomes 12; a missing or non-Double value
            // becomes 0.
            val population = (item["population"] as? Double)?.toInt() ?: 0
            val rank = (item["rank"] as? Double)?.toInt() ?: 0
            val familyCount = (item["familyCount"] as? Double)?.toInt() ?: 0
            val memberCount = (item["memberCount"] as? Double)?.toInt() ?: 0
            val activeCount = (item["activeCount"] as? Double)?.toInt() ?: 0
            val visitCount = (item["visitCount"] as? Double)?.toInt() ?: 0
            // Only the first character is shown; an empty surname shows the placeholder 姓.
            h.tvSurname.text = surname.take(1).ifEmpty { "姓" }
            fitSurnameToGrid(h.tvSurname)
            h.tvLine1.text = if (population > 0) {
                "${surname}姓，全国人口约 $population 万。"
            } else {
                "${surname}姓，全国人口数据暂未收录。"
            }
            // Rank is shown only in 1..100; 0 (missing) or 150 falls back to the line with the
            // family count.
            h.tvLine2.text = if (rank in 1..100) {
                "新百家姓排名第 $rank 位。"
            } else {
                "全国排名暂未收录 · 已有 $familyCount 部家谱"
            }
            h.tvFamilyCount.text  = "总谱数：$familyCount"
            h.tvMemberCount.text  = "入谱人数：$memberCount"
            h.tvActiveCount.text  = "激活人数：$activeCount"
            h.tvVisitCount.text   = "访问次数：$visitCount"
            // The listener is set again on every bind, so a recycled holder reports its current
            // surname.
            h.itemView.setOnClickListener { onClick(surname) }
        }

        override fun getItemCount(): Int = data.size
    }

    /**
     * 姓氏在视图里占满：布局完成后取宽高中的短边，按短边 * 0.8 设置字号（像素）。
     */
    private fun fitSurnameToGrid(tvSurname: TextView) {
        // Deferred until after layout so width and height are measured; if the size is still 0,
        // the earlier text size is kept.
        tvSurname.post {
            val w = tvSurname.width
            val h = tvSurname.height
            val short = minOf(w, h)
            if (short <= 0) return@post
            // For example, a 200×150 px view gives a short side of 150 and a 120 px font.
            tvSurname.setTextSize(TypedValue.COMPLEX_UNIT_PX, short * SURNAME_SIZE_RATIO)
        }
    }

    companion object {
        private const val PAGE_SIZE = 30
        private const val SURNAME_SIZE_RATIO = 0.8f
    }
}
