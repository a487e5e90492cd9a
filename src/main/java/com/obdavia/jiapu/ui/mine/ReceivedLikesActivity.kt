/*
 * Shows the signed-in user's posts that have received likes, one card per post, filtered by one of
 * four category tabs. onCreate connects the tabs and pull-to-refresh to load. load calls the
 * received-likes endpoint with the user id and the current type, then hands the returned list to
 * the inner Adapter. Each row is built from an untyped server map, so every field is cast
 * defensively; pickCover, stripHtml and renderLikers work out the cover, title and liker row.
 * currentType is shared state: load captures it for each request and throws away any response
 * whose captured type no longer matches.
 */
package com.obdavia.jiapu.ui.mine

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityReceivedLikesBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.discovery.PostDetailActivity
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.SurnameAvatar
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toIntSafe
import com.obdavia.jiapu.util.toLongSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 收到的赞 · 卡片式
 *
 * 每条卡片包含：帖子封面 / 标题摘要 / 时间 / 赞人头像列 / 获赞数 /
 * 前几个赞人昵称 + 「等N人赞过」。点击整卡跳到 PostDetailActivity。
 */
class ReceivedLikesActivity : AppCompatActivity() {

    private lateinit var binding: ActivityReceivedLikesBinding
    private lateinit var session: SessionManager
    private lateinit var adapter: Adapter

    private var currentType: Int = 0   // 0 全部 / 1 图文 / 2 视频 / 3 姓文化

    /**
     * Order matters here. The adapter and listeners must exist before the first load, because the
     * callback calls adapter.setData. updateTabs runs first so the starting highlight matches type
     * 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityReceivedLikesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        session = SessionManager(this)

        binding.ivBack.setOnClickListener { finish() }

        adapter = Adapter()
        binding.rvLikes.layoutManager = LinearLayoutManager(this)
        binding.rvLikes.adapter = adapter

        binding.tabAll.setOnClickListener { switchType(0) }
        binding.tabImage.setOnClickListener { switchType(1) }
        binding.tabVideo.setOnClickListener { switchType(2) }
        binding.tabSurname.setOnClickListener { switchType(3) }
        binding.srl.setOnRefreshListener { load(reset = true) }

        updateTabs()
        load(reset = true)
    }

    private fun switchType(type: Int) {
        // Tapping the tab that is already selected does nothing, so it neither resets nor
        // refetches; pull-to-refresh is how the same type is reloaded.
        if (currentType == type) return
        currentType = type
        updateTabs()
        load(reset = true)
    }

    private fun updateTabs() {
        // The list order must match the type codes, since index i is highlighted when it equals
        // currentType. For example, type 2 bolds tabVideo and greys the other three.
        listOf(binding.tabAll, binding.tabImage, binding.tabVideo, binding.tabSurname)
            .forEachIndexed { i, tab ->
                val sel = (i == currentType)
                tab.setTextColor(if (sel) getColor(R.color.primary_brown) else getColor(R.color.gray_text))
                tab.paint.isFakeBoldText = sel
            }
    }

    private fun load(reset: Boolean) {
        val userId = session.getUserId()
        // A non-positive id is treated as signed out. No request is sent, so the spinner is
        // stopped here because no callback will stop it.
        if (userId <= 0) {
            binding.srl.isRefreshing = false
            showEmpty("登录后才能看到获赞")
            return
        }
        // Captured per request so the callbacks can tell whether the user switched tabs while this
        // call was in flight.
        val reqType = currentType
        RetrofitClient.api.postReceivedLikes(userId, reqType)
            .enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    // A late reply for a previous tab is dropped entirely, including its spinner
                    // handling, so it cannot overwrite the list of the tab now shown.
                    if (reqType != currentType) return
                    binding.srl.isRefreshing = false
                    val body = response.body()
                    // Gson parses untyped JSON numbers into Double, so a code of 200 arrives as
                    // 200.0. Any other code, or a null body such as on an HTTP error, shows the
                    // retry hint.
                    if (body == null || body["code"] != 200.0) {
                        showEmpty("加载失败，请下拉重试"); return
                    }
                    @Suppress("UNCHECKED_CAST")
                    val data = body["data"] as? Map<String, Any?> ?: run {
                        showEmpty("加载失败，请下拉重试"); return
                    }
                    @Suppress("UNCHECKED_CAST")
                    val list = data["list"] as? List<Map<String, Any?>> ?: emptyList()
                    // likeTotal is the overall like count, while list.size counts posts. With
                    // three posts and 12 likes, the summary reports 3 posts and 12 likes.
                    val totalLikes = data["likeTotal"].toIntSafe()

                    runOnUiThread {
                        // The activity may have closed while the request ran; in that case nothing
                        // is written to its views.
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        adapter.setData(list)
                        if (list.isEmpty()) {
                            binding.tvSummary.text = ""
                            val hint = if (currentType == 0) "还没有人给你的帖子点赞" else "这个分类下还没有收到赞"
                            showEmpty(hint)
                        } else {
                            binding.llEmpty.visibility = View.GONE
                            binding.rvLikes.visibility = View.VISIBLE
                            binding.tvSummary.text = "${list.size} 个帖子被赞过，共收到 $totalLikes 个赞"
                        }
                    }
                }

                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                    if (reqType != currentType) return
                    binding.srl.isRefreshing = false
                    runOnUiThread { showEmpty("网络错误：${t.message}") }
                }
            })
    }

    /**
     * Only swaps visibility and sets the message; the adapter keeps whatever rows it last held.
     */
    private fun showEmpty(msg: String) {
        binding.llEmpty.visibility = View.VISIBLE
        binding.rvLikes.visibility = View.GONE
        binding.tvEmpty.text = msg
    }

    /** 解出帖子封面 URL：视频封面（仅视频帖）→ images 第一张 → 内容首图 → ""（走文字占位） */
    private fun pickCover(m: Map<String, Any?>, type: Int): String {
        // Only video posts (type 2) look at coverUrl. For a video with an empty coverUrl, and for
        // every other type, the first entry of images is tried, then the first img tag in content.
        if (type == 2) {
            val cov = m["coverUrl"] as? String ?: ""
            if (cov.isNotEmpty()) return cov
        }
        val imgs = imagesFirst(m["images"])
        if (imgs.isNotEmpty()) return imgs
        return firstImageInContent(m["content"] as? String ?: "")
    }

    private fun imagesFirst(raw: Any?): String {
        if (raw == null) return ""
        // images may arrive as a parsed JSON array or as a JSON string, and both yield the first
        // non-empty string entry. For example, ["", "a.jpg"] gives a.jpg.
        if (raw is List<*>) {
            return raw.filterIsInstance<String>().firstOrNull { it.isNotEmpty() } ?: ""
        }
        if (raw is String) {
            val s = raw.trim()
            // "[]" and "null" return empty at once. Text that Gson cannot read as a string array
            // throws, and that is also turned into an empty result.
            if (s.isEmpty() || s == "[]" || s == "null") return ""
            return try {
                val type = object : TypeToken<List<String>>() {}.type
                val arr: List<String>? = Gson().fromJson(s, type)
                arr?.firstOrNull { it.isNotEmpty() } ?: ""
            } catch (e: Exception) { "" }
        }
        return ""
    }

    private fun firstImageInContent(content: String): String {
        if (content.isEmpty()) return ""
        return try {
            // Case-insensitive, with dot matching newlines. It captures the quoted src of the
            // first img tag, so <IMG alt=x src='a.png'> yields a.png, while an unquoted src is not
            // matched.
            val r = Regex("""(?is)<\s*img[^>]*?src\s*=\s*["']([^"']+)["']""")
            r.find(content)?.groupValues?.getOrNull(1)?.trim() ?: ""
        } catch (e: Exception) { "" }
    }

    private fun stripHtml(raw: String): String {
        if (raw.isEmpty()) return ""
        var s = raw
        // Line breaks, closing block tags and images become spaces first, so words from adjacent
        // blocks do not run together once the tags are removed.
        s = s.replace(Regex("""(?i)<br\s*/?>"""), " ")
        s = s.replace(Regex("""(?i)</(p|div|h[1-6]|li|tr)>"""), " ")
        s = s.replace(Regex("""(?is)<\s*img[^>]*>"""), " ")
        // Every remaining tag becomes a space before entities are decoded. Text such as
        // "&lt;b&gt;" therefore survives as literal "<b>" instead of being stripped as a tag.
        s = s.replace(Regex("""(?is)<[^>]*>"""), " ")
        // Entities are decoded only after every tag is gone. The bracketed image markers are then
        // removed without leaving a space.
        s = s.replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("[img]", "").replace("[/img]", "").replace("[图片]", "")
        // Runs of spaces, tabs and no-break spaces collapse to one space while newlines are kept;
        // the next step caps three or more newlines at two.
        s = s.replace(Regex("""[ \t\u00A0]+"""), " ")
        s = s.replace(Regex("""\n{3,}"""), "\n\n")
        return s.trim()
    }

    /** 头列：全部赞人头像 + 前三个赞人昵称 + 总数 */
    private fun renderLikers(
        ll: LinearLayout, tvNames: TextView,
        likers: List<Map<String, Any?>>, total: Int
    ) {
        // Rows are recycled, so the previous post's avatars must be cleared first. An empty likers
        // list also blanks the names line.
        ll.removeAllViews()
        if (likers.isEmpty()) {
            tvNames.text = ""
            return
        }
        // Avatars are 30dp with a 6dp gap; at density 3.0 that is 90px and 18px.
        val sizePx = (30 * resources.displayMetrics.density).toInt()
        val gapPx = (6 * resources.displayMetrics.density).toInt()
        likers.forEach { l ->
            val iv = ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply {
                    marginEnd = gapPx
                }
            }
            // The surname-based fallback is shown both while the avatar loads and when it fails to
            // load.
            GlideSafe.of(this).load(ImageUrlHelper.fix(l["avatar"] as? String ?: ""))
                .placeholder(SurnameAvatar.fallback(this, l["surname"] as? String ?: ""))
                .error(SurnameAvatar.fallback(this, l["surname"] as? String ?: ""))
                .circleCrop()
                .into(iv)
            ll.addView(iv)
        }
        // Only non-blank names are used, and total rather than the number of names picks the
        // wording. With names A, B, C, D and total 5, the first three are joined and followed by
        // the total. With total 2 only the joined names are shown. With no names and total 4, only
        // the total appears.
        val names = likers.mapNotNull { it["name"] as? String }.filter { it.isNotBlank() }
        val firstName = names.take(3).joinToString("、")
        tvNames.text = when {
            names.isEmpty() -> if (total > 0) "共 $total 人赞过" else ""
            total > 3 -> "$firstName 等 $total 人赞过"
            else -> "$firstName 赞过"
        }
    }

    /**
     * Keeps its own copy of the list. setData replaces it wholesale and redraws every row, since
     * there is no paging or diffing.
     */
    private inner class Adapter : RecyclerView.Adapter<Adapter.VH>() {
        private val items = mutableListOf<Map<String, Any?>>()
        fun setData(list: List<Map<String, Any?>>) {
            items.clear(); items.addAll(list); notifyDataSetChanged()
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            private val ivCover: ImageView = v.findViewById(R.id.iv_cover)
            private val tvCoverText: TextView = v.findViewById(R.id.tv_cover_text)
            private val tvTypeBadge: TextView = v.findViewById(R.id.tv_type_badge)
            private val tvTitle: TextView = v.findViewById(R.id.tv_title)
            private val tvTime: TextView = v.findViewById(R.id.tv_time)
            private val tvLikeCount: TextView = v.findViewById(R.id.tv_like_count)
            private val llLikers: LinearLayout = v.findViewById(R.id.ll_likers)
            private val tvLikerNames: TextView = v.findViewById(R.id.tv_liker_names)

            fun bind(m: Map<String, Any?>) {
                val postId = m["id"].toLongSafe()
                val type = m["type"].toIntSafe()
                // A blank title falls back to the content with HTML stripped and newlines
                // flattened, cut to 60 characters. If that is empty too, a placeholder is shown.
                val title = (m["title"] as? String)?.takeIf { it.isNotBlank() }
                    ?: stripHtml(m["content"] as? String ?: "").replace("\n", " ").take(60)
                tvTitle.text = title.ifEmpty { "（无内容）" }
                tvTypeBadge.text = when (type) { 1 -> "图文"; 2 -> "视频"; 3 -> "姓氏文化贴"; else -> "帖子" }

                // 封面
                val cover = pickCover(m, type)
                if (cover.isNotEmpty()) {
                    ivCover.visibility = View.VISIBLE
                    tvCoverText.visibility = View.GONE
                    GlideSafe.of(this@ReceivedLikesActivity).load(ImageUrlHelper.fix(cover)).centerCrop().into(ivCover)
                } else {
                    ivCover.visibility = View.GONE
                    tvCoverText.visibility = View.VISIBLE
                    // Without a cover, the card shows up to 40 characters of plain content
                    // instead, or the start of the title when the content has no text left.
                    val summary = stripHtml(m["content"] as? String ?: "").replace("\n", " ").trim().take(40)
                    tvCoverText.text = summary.ifBlank { title.take(40) }
                }

                tvTime.text = (m["createdAt"] as? String)?.takeIf { it.isNotBlank() } ?: ""
                tvLikeCount.text = "获赞 ${m["likeCount"].toIntSafe()}"

                @Suppress("UNCHECKED_CAST")
                val likers = m["likers"] as? List<Map<String, Any?>> ?: emptyList()
                // likerTotal is passed apart from the likers list, and renderLikers uses it rather
                // than the list size for the count it reports.
                renderLikers(llLikers, tvLikerNames, likers, m["likerTotal"].toIntSafe())

                // The listener is replaced on every bind; a post without a positive id still
                // renders but ignores taps.
                itemView.setOnClickListener {
                    if (postId > 0) {
                        val intent = Intent(this@ReceivedLikesActivity, PostDetailActivity::class.java)
                        intent.putExtra("postId", postId)
                        startActivity(intent)
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_received_like, parent, false)
            return VH(v)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            // Positions outside the current list are skipped rather than indexing past its end.
            if (position >= 0 && position < items.size) holder.bind(items[position])
        }
    }
}
