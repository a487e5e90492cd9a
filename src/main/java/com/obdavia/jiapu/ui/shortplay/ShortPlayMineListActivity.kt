/*
 * Shows one of the signed-in user's short-play lists (likes, own comments, comments received or
 * shares), chosen by the "type" intent extra, and opens the detail screen for a tapped row.
 * onCreate reads the extras, wires the RecyclerView and calls load once. load picks the API call
 * by type, and its callback replaces the shared items list, then either refreshes the adapter or
 * shows a tip. The adapter reads the same items and type fields, so each row's layout follows the
 * list's type.
 */
package com.obdavia.jiapu.ui.shortplay

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityShortPlayMineListBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toLongSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ShortPlayMineListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityShortPlayMineListBinding
    private lateinit var session: SessionManager
    /**
     * Selects both the API call in load and the row layout in onBindViewHolder, so it must be set
     * before load runs.
     */
    private var type: String = "likes"
    private var title: String = "我的"
    /**
     * Raw response rows shared between the network callback, which replaces them, and the adapter,
     * which reads them by position.
     */
    private val items = mutableListOf<Map<String, Any>>()
    /**
     * Created at field init; as an inner class it reads items and type from this activity on every
     * bind.
     */
    private val adapter = ItemAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShortPlayMineListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        session = SessionManager(this)
        // A missing extra falls back to "likes", and a missing title falls back to the default
        // heading.
        type = intent?.getStringExtra("type") ?: "likes"
        title = intent?.getStringExtra("title") ?: "我的"

        binding.ivBack.setOnClickListener { finish() }
        binding.tvTitle.text = title

        binding.rvList.layoutManager = LinearLayoutManager(this)
        binding.rvList.adapter = adapter
        load()
    }

    /**
     * Single place for status messages: it hides the spinner, so it is used for logged-out, empty,
     * error and network-failure cases alike.
     */
    private fun tip(msg: String) {
        binding.tvTip.text = msg
        binding.tvTip.visibility = View.VISIBLE
        binding.pbLoading.visibility = View.GONE
    }

    /**
     * No retry or paging here; onCreate calls it once and each success replaces the whole list.
     */
    private fun load() {
        // A logged-out user gets the tip and no request is sent.
        if (!session.isLoggedIn) {
            tip("请先登录")
            return
        }
        binding.tvTip.visibility = View.GONE
        binding.pbLoading.visibility = View.VISIBLE
        val uid = session.getUserId()
        // Any unrecognised type loads the likes endpoint.
        val call = when (type) {
            "likes" -> RetrofitClient.api.shortPlayMyLikes(uid)
            "comments" -> RetrofitClient.api.shortPlayMyComments(uid)
            "received" -> RetrofitClient.api.shortPlayCommentReceived(uid)
            "shares" -> RetrofitClient.api.shortPlayMyShares(uid)
            else -> RetrofitClient.api.shortPlayMyLikes(uid)
        }
        call.enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                // Posts the UI updates to the main thread whichever thread the callback arrives
                // on.
                runOnUiThread {
                    binding.pbLoading.visibility = View.GONE
                    val body = response.body()
                    // The code is compared as the Double 200.0, so a code held as Int 200 would
                    // not be equal and would take the failure branch.
                    if (body != null && body["code"] == 200.0) {
                        @Suppress("UNCHECKED_CAST")
                        val data = body["data"] as? Map<String, Any>
                        @Suppress("UNCHECKED_CAST")
                        val list = (data?.get("list") as? List<Map<String, Any>>) ?: emptyList()
                        items.clear()
                        items.addAll(list)
                        // Full rebind, because the list is cleared and refilled wholesale rather
                        // than diffed.
                        adapter.notifyDataSetChanged()
                        if (items.isEmpty()) {
                            val emptyText = when (type) {
                                "likes" -> "还没有点赞过短剧\n在短剧播放页点 ❤️ 试试"
                                "comments" -> "还没有发表过评论"
                                "received" -> "还没有人评论你"
                                "shares" -> "还没有分享过短剧\n在短剧播放页点「分享」试试"
                                else -> "暂无内容"
                            }
                            tip(emptyText)
                        } else {
                            binding.tvTip.visibility = View.GONE
                        }
                    } else {
                        // Shows the server's msg when present, otherwise a generic retry hint.
                        tip("加载失败：${body?.get("msg") ?: "请稍后重试"}")
                    }
                }
            }

            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread {
                    binding.pbLoading.visibility = View.GONE
                    tip("网络异常：${t.message ?: "请检查网络"}")
                }
            }
        })
    }

    private inner class ItemAdapter : RecyclerView.Adapter<ItemAdapter.VH>() {
        /**
         * Caches the four row views so binding does not look them up again.
         */
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val ivCover: ImageView = v.findViewById(R.id.iv_cover)
            val tvTitle: TextView = v.findViewById(R.id.tv_title)
            val tvContent: TextView = v.findViewById(R.id.tv_content)
            val tvMeta: TextView = v.findViewById(R.id.tv_meta)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_short_play_mine_item, parent, false)
            return VH(v)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            // 优先取 playId，缺失时回退到 id
            val playId = item["playId"].toLongSafe().takeIf { it > 0 } ?: item["id"].toLongSafe()
            val playTitle = (item["playTitle"] as? String)
                ?: (item["title"] as? String)
                ?: "短剧"
            val coverUrl = ImageUrlHelper.fix((item["coverUrl"] as? String) ?: "")

            // Rows are recycled, so visibility is set in both branches to clear what an earlier
            // row left.
            if (coverUrl.isEmpty()) {
                holder.ivCover.visibility = View.GONE
            } else {
                holder.ivCover.visibility = View.VISIBLE
                GlideSafe.of(this@ShortPlayMineListActivity)
                    .load(coverUrl)
                    .placeholder(R.color.bg_color)
                    .into(holder.ivCover)
            }

            when (type) {
                "likes" -> {
                    holder.tvTitle.text = playTitle
                    val intro = ((item["intro"] as? String) ?: "").trim()
                    holder.tvContent.text = intro
                    val category = ((item["category"] as? String) ?: "").trim()
                    // Episode count only appears when positive; a non-numeric value counts as 0.
                    val episodes = (item["totalEpisodes"] as? Number)?.toInt() ?: 0
                    val parts = mutableListOf<String>()
                    if (category.isNotEmpty()) parts.add(category)
                    if (episodes > 0) parts.add("共 $episodes 集")
                    // Empty parts are skipped, so category "古装" with 80 episodes gives "古装 · 共 80
                    // 集", and neither gives an empty meta line.
                    holder.tvMeta.text = parts.joinToString(" · ")
                }
                "shares" -> {
                    holder.tvTitle.text = playTitle
                    val intro = ((item["intro"] as? String) ?: "").trim()
                    holder.tvContent.text = intro
                    val category = ((item["category"] as? String) ?: "").trim()
                    val episodes = (item["totalEpisodes"] as? Number)?.toInt() ?: 0
                    val shareTime = ((item["shareTime"] as? String) ?: "").trim()
                    val parts = mutableListOf<String>()
                    if (category.isNotEmpty()) parts.add(category)
                    if (episodes > 0) parts.add("共 $episodes 集")
                    // Share time is added last, after category and episode count.
                    if (type == "shares" && shareTime.isNotEmpty()) parts.add("分享于 $shareTime")
                    holder.tvMeta.text = parts.joinToString(" · ")
                }
                "comments" -> {
                    holder.tvTitle.text = playTitle
                    val content = (item["content"] as? String) ?: ""
                    holder.tvContent.text = content
                    val createdAt = ((item["createdAt"] as? String) ?: "").trim()
                    val likeCount = (item["likeCount"] as? Number)?.toInt() ?: 0
                    val parts = mutableListOf<String>()
                    // The play title always starts the meta line here, so it is never empty even
                    // without likes or a timestamp.
                    parts.add("评论了《$playTitle》")
                    if (likeCount > 0) parts.add("👍 $likeCount")
                    if (createdAt.isNotEmpty()) parts.add(createdAt)
                    holder.tvMeta.text = parts.joinToString(" · ")
                }
                "received" -> {
                    // The default name applies only when fromName is missing or not a string; a
                    // blank name stays blank after trim.
                    val fromName = ((item["fromName"] as? String) ?: "有人").trim()
                    holder.tvTitle.text = "$fromName 回复了你 · $playTitle"
                    val content = (item["content"] as? String) ?: ""
                    holder.tvContent.text = content
                    val parentContent = ((item["parentContent"] as? String) ?: "").trim()
                    val createdAt = ((item["createdAt"] as? String) ?: "").trim()
                    val parts = mutableListOf<String>()
                    if (parentContent.isNotEmpty()) parts.add("我的评论：$parentContent")
                    if (createdAt.isNotEmpty()) parts.add(createdAt)
                    // Joined with a newline rather than a dot, so the quoted parent comment and
                    // the time sit on separate lines.
                    holder.tvMeta.text = parts.joinToString("\n")
                }
                else -> {}
            }

            val capturedPlayId = playId
            // Set on every bind because the holder is reused; a row whose playId is 0 or less
            // still gets a listener but opening it does nothing.
            holder.itemView.setOnClickListener {
                if (capturedPlayId > 0) {
                    startActivity(
                        Intent(this@ShortPlayMineListActivity, ShortPlayDetailActivity::class.java)
                            .putExtra("playId", capturedPlayId)
                    )
                }
            }
        }
    }
}
