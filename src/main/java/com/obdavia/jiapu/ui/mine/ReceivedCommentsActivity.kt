/*
 * Shows the comment list that postReceivedComments returns for the session user, where the JSON
 * arrives as loosely typed maps. onCreate wires the back button, the list and pull-to-refresh,
 * then calls load, which also runs again on each refresh. load either hands the list to the inner
 * Adapter or calls showEmpty with a message, and these two branches toggle which of the list and
 * the empty panel is visible. Each row binds author, time, reply badge, comment text and post
 * cover and title, and a tap opens PostDetailActivity with that row's post id.
 */
package com.obdavia.jiapu.ui.mine

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityReceivedCommentsBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.discovery.PostDetailActivity
import com.obdavia.jiapu.util.ApiErrorHelper
import com.obdavia.jiapu.util.AvatarBadgeHelper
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

class ReceivedCommentsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityReceivedCommentsBinding
    private lateinit var adapter: Adapter
    private lateinit var session: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityReceivedCommentsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        binding.ivBack.setOnClickListener { finish() }
        adapter = Adapter()
        binding.rvComments.layoutManager = LinearLayoutManager(this)
        binding.rvComments.adapter = adapter
        binding.srl.setOnRefreshListener { load() }
        load()
    }

    private fun load() {
        // A user id of zero or below is treated as signed out: no request is sent, the refresh
        // spinner is stopped by hand, and the empty panel shows a sign-in prompt.
        val uid = session.userId.toLong()
        if (uid <= 0) {
            binding.srl.isRefreshing = false
            showEmpty("登录后才能看到评论")
            return
        }
        RetrofitClient.api.postReceivedComments(uid).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // The spinner is cleared before any check, so every response, including the error
                // returns below, ends the refresh.
                binding.srl.isRefreshing = false
                // A null body or one that is not a map becomes null here, and ApiErrorHelper
                // decides whether that counts as success.
                val raw = response.body() as? Map<String, Any?>
                if (!ApiErrorHelper.isOk(raw)) {
                    showEmpty(ApiErrorHelper.messageOf(raw))
                    return
                }
                // A successful reply whose data field is missing or not a map shows a
                // pull-to-retry message rather than the list.
                val data = raw?.get("data") as? Map<String, Any?> ?: run {
                    showEmpty("加载失败，请下拉重试")
                    return
                }
                // A missing or non-list field becomes an empty list, so it leads to the
                // no-comments message rather than an error.
                val list = data["list"] as? List<Map<String, Any?>> ?: emptyList()
                runOnUiThread {
                    // Views are only updated while the activity is still alive, since the reply
                    // can arrive after the user has left the screen.
                    if (!isFinishing && !isDestroyed) {
                        adapter.setData(list)
                        if (list.isEmpty()) {
                            binding.tvSummary.text = ""
                            showEmpty("还没有人评论你的帖子")
                        } else {
                            binding.llEmpty.visibility = android.view.View.GONE
                            binding.rvComments.visibility = android.view.View.VISIBLE
                            // For example, three entries give the summary "共 3 条评论".
                            binding.tvSummary.text = "共 ${list.size} 条评论"
                        }
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                binding.srl.isRefreshing = false
                runOnUiThread { showEmpty("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Only swaps visibility and sets the text; the adapter is not cleared, so earlier rows stay in
     * the hidden list until the next setData.
     */
    private fun showEmpty(msg: String) {
        binding.llEmpty.visibility = android.view.View.VISIBLE
        binding.rvComments.visibility = android.view.View.GONE
        binding.tvEmpty.text = msg
    }

    private inner class Adapter : RecyclerView.Adapter<Adapter.VH>() {
        private val items = ArrayList<Map<String, Any?>>()

        /**
         * Replaces every row with the new maps and redraws the whole list, so a refresh never
         * merges with the previous result.
         */
        fun setData(list: List<Map<String, Any?>>) {
            items.clear(); items.addAll(list); notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_received_comment, parent, false)
            return VH(v)
        }
        override fun getItemCount() = items.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            // The index check skips binding for a position outside the current items.
            if (position in items.indices) holder.bind(items[position])
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            private val flAvatar       : FrameLayout = v.findViewById(R.id.fl_avatar)
            private val tvAuthor       : TextView = v.findViewById(R.id.tv_author)
            private val tvTime         : TextView = v.findViewById(R.id.tv_time)
            private val tvReplyBadge   : TextView = v.findViewById(R.id.tv_reply_badge)
            private val tvContent      : TextView = v.findViewById(R.id.tv_content)
            private val ivPostCover    : ImageView = v.findViewById(R.id.iv_post_cover)
            private val tvPostTitle    : TextView = v.findViewById(R.id.tv_post_title)

            fun bind(m: Map<String, Any?>) {
                // An authorLevel that is missing or not above zero falls back to level 1; missing
                // avatar and surname become empty strings.
                AvatarBadgeHelper.applySmall(
                    flAvatar,
                    m["authorAvatar"] as? String ?: "",
                    (m["authorLevel"]).toIntSafe().takeIf { it > 0 } ?: 1,
                    m["authorSurname"] as? String ?: ""
                )
                // A missing or blank author name is shown as "用户".
                tvAuthor.text = (m["authorName"] as? String)?.takeIf { it.isNotBlank() } ?: "用户"
                tvTime.text = m["createdAt"] as? String ?: ""
                // The badge appears only when isReply is a real Boolean true; any other type or
                // absence hides it.
                tvReplyBadge.visibility = if (m["isReply"] as? Boolean == true)
                    android.view.View.VISIBLE else android.view.View.GONE
                tvContent.text = m["content"] as? String ?: ""
                tvPostTitle.text = (m["postTitle"] as? String).orEmpty().ifBlank { "（无标题）" }
                val cover = m["postCover"] as? String ?: ""
                if (cover.isNotEmpty()) {
                    GlideSafe.of(this@ReceivedCommentsActivity).load(ImageUrlHelper.fix(cover))
                        .placeholder(SurnameAvatar.fallback(itemView.context, ""))
                        .error(SurnameAvatar.fallback(itemView.context, ""))
                        .centerCrop().into(ivPostCover)
                } else {
                    // A row with no cover sets the default image explicitly, so a recycled row
                    // does not keep the previous post's cover.
                    ivPostCover.setImageResource(R.drawable.ic_avatar_default)
                }

                // The post id is read once per bind and captured by the listener, which each bind
                // replaces.
                val postId = (m["postId"]).toLongSafe()
                itemView.setOnClickListener {
                    // Rows whose post id is zero or not positive ignore taps instead of opening a
                    // detail page.
                    if (postId > 0) {
                        startActivity(Intent(this@ReceivedCommentsActivity, PostDetailActivity::class.java).apply {
                            putExtra("postId", postId)
                        })
                    }
                }
            }
        }
    }
}
