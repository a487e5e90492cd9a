/*
 * Shows the posts for one surname, taken from the "surname" extra, in a RecyclerView and lets a
 * logged-in user add, like, collect or delete them. Every change ends in loadList, which
 * re-fetches the whole list from the server rather than patching rows. The exception is returning
 * from the detail screen, where PostStatsSync hands back new counts that are patched into the
 * adapter in place. The session's user id drives several things: what the server marks as liked or
 * collected, whether a delete callback exists, and whether actions are allowed.
 */
package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.obdavia.jiapu.databinding.ActivitySurnamePostListBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.discovery.PostAdapter
import com.obdavia.jiapu.ui.discovery.PostCreateSurnameActivity
import com.obdavia.jiapu.ui.discovery.PostDetailActivity
import com.obdavia.jiapu.ui.discovery.PostItem
import com.obdavia.jiapu.ui.discovery.PostStatsSync
import com.obdavia.jiapu.util.ApiErrorHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SurnamePostListActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySurnamePostListBinding
    private lateinit var adapter: PostAdapter
    private lateinit var session: SessionManager
    /**
     * Stays empty when the extra is missing; onResume then skips reloading, though onCreate still
     * loads once.
     */
    private var surname = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySurnamePostListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        surname = intent.getStringExtra("surname") ?: ""
        binding.tvTitle.text = "${surname}氏文化贴"
        binding.ivBack.setOnClickListener { finish() }
        binding.ivAdd.setOnClickListener {
            // Guests get a login prompt instead of the create screen.
            if (!session.isLoggedIn()) { LoginPrompt.require(this); return@setOnClickListener }
            val intent = Intent(this, PostCreateSurnameActivity::class.java)
            intent.putExtra("surname", surname)
            createLauncher.launch(intent)
        }
        val me = session.getUserId()
        adapter = PostAdapter(
            onClick = { item ->
                val intent = Intent(this, PostDetailActivity::class.java).apply { putExtra("postId", item.id) }
                detailLauncher.launch(intent)
            },
            onLikeClick = { onLike(it) },
            onCollectClick = { onCollect(it) },
            onDeleteClick = if (me > 0) { item -> confirmDelete(item) } else null,
            currentUserId = me
        )
        binding.rvPosts.layoutManager = LinearLayoutManager(this)
        binding.rvPosts.adapter = adapter
        loadList()
    }

    /**
     * Registered as a property initializer so it exists before the activity starts, as the result
     * API needs. The guard covers a result arriving before onCreate has built the adapter.
     */
    private val detailLauncher = PostStatsSync.launcherFor(this) { id, likeCount, commentCount, liked, collected ->
        if (::adapter.isInitialized) {
            adapter.updateStats(id, likeCount, commentCount, liked, collected)
        }
    }

    private val createLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == AppCompatActivity.RESULT_OK) {
            loadList()
        }
    }

    override fun onResume() {
        super.onResume()
        if (surname.isNotEmpty()) loadList()
    }

    /**
     * Replies without code 200, without a data map, or that fail outright leave the current list
     * and views untouched.
     */
    private fun loadList() {
        RetrofitClient.api.postBySurname(surname, session.getUserId()).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val doc = response.body() as? Map<*, *> ?: return
                // JSON numbers arrive as Double here, so the code is compared with 200.0 rather
                // than 200.
                if (doc["code"] == 200.0) {
                    val data = doc["data"] as? Map<*, *> ?: return
                    // A missing list counts as empty, which switches the screen to the empty view
                    // below.
                    val list = (data["list"] as? List<*> ?: emptyList<Any>()).map { parsePost(it as Map<String, *>) }
                    runOnUiThread {
                        adapter.submit(list)
                        if (list.isEmpty()) {
                            binding.llEmpty.visibility = android.view.View.VISIBLE
                            binding.rvPosts.visibility = android.view.View.GONE
                        } else {
                            binding.llEmpty.visibility = android.view.View.GONE
                            binding.rvPosts.visibility = android.view.View.VISIBLE
                        }
                    }
                }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    /** HTML → 纯文本，供 Adapter 展示用 */
    private fun stripHtml(raw: String): String {
        // Tags are removed before entities are decoded, so "&lt;b&gt;" survives as the text "<b>".
        // Because &amp; is decoded before &lt;, "&amp;lt;" ends up as "<".
        if (raw.isEmpty()) return ""
        // br and closing block tags become spaces, not newlines. Only newlines already in the raw
        // text survive, and runs of three or more shrink to a blank line.
        return raw
            .replace(Regex("(?i)<br\\s*/?>"), " ")
            .replace(Regex("(?i)</(p|div|h[1-6]|li|tr)>"), " ")
            .replace(Regex("(?is)<\\s*img[^>]*>"), " ")
            .replace(Regex("(?is)<[^>]*>"), " ")
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("[img]", "")
            .replace("[/img]", "")
            .replace("[图片]", "")
            .replace(Regex("[ \\t\\u00A0]+"), " ")
            .replace(Regex("\\n{3,}"), "\n\n")
            .trim()
    }

    /**
     * Missing or mistyped fields fall back to defaults: type 3, authorLevel 1, and zero or empty
     * for the rest. The author id is read from "userId", and Double values are truncated to Long
     * or Int.
     */
    private fun parsePost(m: Map<String, *>): PostItem = PostItem(
        id = (m["id"] as? Double)?.toLong() ?: 0L,
        type = (m["type"] as? Double)?.toInt() ?: 3,
        title = m["title"] as? String ?: "",
        content = stripHtml(m["content"] as? String ?: ""),
        images = (m["images"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
        videoUrl = m["videoUrl"] as? String ?: "",
        coverUrl = m["coverUrl"] as? String ?: "",
        coverWidth = (m["coverWidth"] as? Double)?.toInt() ?: 0,
        coverHeight = (m["coverHeight"] as? Double)?.toInt() ?: 0,
        likeCount = (m["likeCount"] as? Double)?.toInt() ?: 0,
        commentCount = (m["commentCount"] as? Double)?.toInt() ?: 0,
        viewCount = (m["viewCount"] as? Double)?.toInt() ?: 0,
        createdAt = m["createdAt"] as? String ?: "",
        authorId = (m["userId"] as? Double)?.toLong() ?: 0L,
        authorName = m["authorName"] as? String ?: "",
        authorAvatar = m["authorAvatar"] as? String ?: "",
        authorLevel = (m["authorLevel"] as? Double)?.toInt() ?: 1,
        authorSurname = m["authorSurname"] as? String ?: "",
        liked = m["liked"] as? Boolean ?: false,
        collected = m["collected"] as? Boolean ?: false
    )

    private fun onLike(item: PostItem) {
        // Guests are ignored here without a prompt, unlike the add button.
        if (!session.isLoggedIn()) return
        RetrofitClient.api.postLike(item.id, session.getUserId()).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // Any HTTP reply reloads the list, without checking the code, so the server's view
                // of the like replaces the local one.
                loadList()
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun onCollect(item: PostItem) {
        if (!session.isLoggedIn()) return
        RetrofitClient.api.postCollectToggle(item.id, session.getUserId()).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // A reload happens only when ApiErrorHelper.check accepts the body; otherwise the
                // helper decides what the user sees.
                if (ApiErrorHelper.check(this@SurnamePostListActivity, response.body() as? Map<*, *>)) {
                    loadList()
                }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    // ==================== 本人删除 ====================
    private fun confirmDelete(item: PostItem) {
        // Deletion needs an explicit confirm; cancelling simply closes the dialog.
        android.app.AlertDialog.Builder(this)
            .setTitle("删除文化贴")
            .setMessage("确定删除这条内容吗？\n\n删除后不可恢复。")
            .setPositiveButton("删除") { _, _ -> doDelete(item) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doDelete(item: PostItem) {
        val uid = session.getUserId()
        // Checks login again at the moment of deletion rather than relying on the id captured when
        // the adapter was built.
        if (uid <= 0) { LoginPrompt.require(this); return }
        RetrofitClient.api.postDelete(item.id, uid).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val doc = response.body() as? Map<*, *>
                runOnUiThread {
                    if (doc != null && doc["code"] == 200.0) {
                        toast("已删除")
                        loadList()
                    } else {
                        // Shows the server's msg when the body has one, else a generic failure
                        // text. A null body also lands here.
                        toast(doc?.get("msg")?.toString() ?: "删除失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Touches the UI, so callbacks reach it through runOnUiThread.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
