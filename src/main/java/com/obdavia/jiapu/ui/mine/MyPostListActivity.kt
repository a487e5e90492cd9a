/*
 * Shows the signed-in user's own posts as a paged list that is fetched with a cursor. The list
 * reloads from the first page on resume, on pull-to-refresh, on a tab switch, and after a like,
 * collect or delete. onCreate reads the extras, picks a single-column or two-column staggered
 * layout, and connects scroll, refresh and tab events to loadList. loadList shares lastId,
 * loading, hasMore and listGen with its callbacks: loading stops overlapping requests, and listGen
 * lets a tab switch throw away responses for the previous tab. Adapter callbacks open the detail,
 * video feed or edit screens, or the delete dialog.
 */
package com.obdavia.jiapu.ui.mine

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityMyPostListBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.discovery.PostAdapter
import com.obdavia.jiapu.ui.discovery.PostCreateImageTextActivity
import com.obdavia.jiapu.ui.discovery.PostCreateSurnameActivity
import com.obdavia.jiapu.ui.discovery.PostCreateVideoActivity
import com.obdavia.jiapu.ui.discovery.PostDetailActivity
import com.obdavia.jiapu.ui.discovery.PostItem
import com.obdavia.jiapu.ui.discovery.PostStatsSync
import com.obdavia.jiapu.ui.discovery.VideoFeedActivity
import com.obdavia.jiapu.util.ApiErrorHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 我的帖子列表（图文/视频/百家姓 共用）
 *
 * Intent extras:
 *   title: String       页面标题（如"我的文章"）
 *   kind: Int           列表类别参数（默认0）
 *   types: String       帖子类型参数（"1":图文, "2":视频, "1,2":图文/视频 Tab 切换）
 */
class MyPostListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMyPostListBinding
    private lateinit var session: SessionManager
    private lateinit var adapter: PostAdapter

    /**
     * It is created as a field initializer, so it exists before the activity starts, as the
     * Activity Result API requires. The isInitialized check is needed because this field is built
     * before onCreate assigns adapter. Stats returned for a post id are patched into the adapter
     * in place.
     */
    private val detailLauncher: ActivityResultLauncher<Intent> = PostStatsSync.launcherFor(this) { id, l, c, v, liked ->
        if (::adapter.isInitialized) adapter.updateStats(id, l, c, v, liked)
    }
    /**
     * Cursor for the next page: the id of the last item received, reset to 0 for a fresh load.
     */
    private var lastId = 0L
    private var loading = false
    private var hasMore = true
    private var kind = 0
    private var types = ""
    private var pageTitle = ""

    // 图文动态 Tab 状态
    private var currentTab = 0 // 0=图文, 1=视频
    /**
     * Generation counter: each request captures it, and its callbacks return early if switchTab
     * has raised it since.
     */
    private var listGen = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMyPostListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        session = SessionManager(this)

        // 从 Intent 获取参数
        pageTitle = intent.getStringExtra("title") ?: "我的内容"
        kind = intent.getIntExtra("kind", 0)
        types = intent.getStringExtra("types") ?: ""

        binding.tvTitle.text = pageTitle
        binding.ivBack.setOnClickListener { finish() }
        // Strips a leading "我的" from the title, so "我的文章" gives "还没有文章".
        binding.tvEmpty.text = "还没有${pageTitle.removePrefix("我的")}"

        adapter = PostAdapter(
            onClick = { onPostClick(it) },
            onLikeClick = { onLike(it) },
            onCollectClick = { onCollect(it) },
            onDeleteClick = { confirmDelete(it) },
            onEditClick = { openEditPost(it) }
        )

        // 图文动态：多类型 Tab 切换（types="1,2" 时显示）
        val isMultiType = types == "1,2"
        binding.llTabs.visibility = if (isMultiType) android.view.View.VISIBLE else android.view.View.GONE
        // The value "1,2" never reaches the API. It is replaced with "1" here, before the layout
        // check below, so a multi-type page starts on the image-text tab in a single column,
        // matching currentTab = 0.
        if (isMultiType) {
            types = "1" // 默认图文
            binding.tabText.setOnClickListener { switchTab(0) }
            binding.tabVideo.setOnClickListener { switchTab(1) }
        }

        // 视频用双列瀑布流，其他用单列
        val isVideo = types == "2"
        if (isVideo) {
            adapter.isVideoGrid = true
            binding.rvPosts.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        } else {
            adapter.isVideoGrid = false
            binding.rvPosts.layoutManager = LinearLayoutManager(this)
        }
        binding.rvPosts.adapter = adapter

        binding.rvPosts.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // A page load can start only on a downward scroll, with no request running and
                // more pages left.
                if (dy <= 0 || loading || !hasMore) return
                val lm = rv.layoutManager
                // A staggered grid reports one last position per span, and the largest is used; -1
                // means nothing was found.
                val last = when (lm) {
                    is LinearLayoutManager -> lm.findLastVisibleItemPosition()
                    is StaggeredGridLayoutManager -> lm.findLastVisibleItemPositions(null).maxOrNull() ?: -1
                    else -> -1
                }
                // Prefetch threshold: with 20 items, reaching position 16 loads the next page.
                if (last >= adapter.itemCount - 4) loadList(false)
            }
        })

        // Pull-to-refresh reloads from the first page. The spinner is cleared in both callbacks
        // unless the response is stale.
        binding.swipeRefresh.setOnRefreshListener { loadList() }
        loadList()
    }

    override fun onResume() {
        super.onResume()
        // This also runs right after onCreate; if that first request is still in flight, loading
        // makes this call return at once. Later resumes reload from the first page.
        loadList()
    }

    private fun switchTab(tab: Int) {
        if (currentTab == tab) return
        currentTab = tab
        binding.tabText.setTextColor(getColor(if (tab == 0) R.color.dark_brown else R.color.gray_text))
        binding.tabText.setTypeface(null, if (tab == 0) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        binding.tabVideo.setTextColor(getColor(if (tab == 1) R.color.dark_brown else R.color.gray_text))
        binding.tabVideo.setTypeface(null, if (tab == 1) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        if (tab == 0) {
            types = "1"
            adapter.isVideoGrid = false
            binding.rvPosts.layoutManager = LinearLayoutManager(this)
        } else {
            types = "2"
            adapter.isVideoGrid = true
            binding.rvPosts.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        }
        binding.tvEmpty.text = if (tab == 0) "还没有图文动态" else "还没有视频动态"
        // Clears the old tab's items and hides the empty view, so stale content is not shown while
        // the new tab loads.
        adapter.submit(emptyList())
        binding.llEmpty.visibility = android.view.View.GONE
        // Raising listGen orphans any request still running for the old tab. Resetting loading
        // lets the new loadList start even though that request has not returned.
        listGen++
        loading = false
        loadList()
    }

    private fun loadList(reset: Boolean = true) {
        // A reset load ignores hasMore but still waits for a running request; an append stops once
        // the last page is reached.
        if (loading || (!reset && !hasMore)) return
        // The cursor is reset before the request is built, so a reset load asks for the first
        // page.
        if (reset) { lastId = 0L; hasMore = true }
        loading = true
        val gen = listGen
        RetrofitClient.api.myPosts(
            session.userId, kind, types, lastId, session.userId
        ).enqueue(object : Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // A stale response from before a tab switch is dropped without touching loading or
                // the list.
                if (gen != listGen) return
                loading = false
                binding.swipeRefresh.isRefreshing = false
                // A missing body, a code other than 200, or a missing data map ends the callback
                // here, with loading already cleared and the list unchanged.
                val body = response.body() as? Map<String, Any> ?: return
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<String, Any> ?: return
                val listItems = (data["list"] as? List<Map<String, Any>>) ?: emptyList()
                val items = listItems.map { parsePost(it) }
                // When the server sends no hasMore flag, a full page of 20 is taken to mean more
                // pages exist: 20 items gives true, 13 gives false.
                hasMore = data["hasMore"] as? Boolean ?: (items.size >= 20)
                // An empty page keeps the previous cursor.
                if (items.isNotEmpty()) lastId = items.last().id
                runOnUiThread {
                    // A reset replaces the list and an append adds to it. The empty view depends
                    // on the adapter's total, so an empty later page does not hide the list.
                    if (reset) adapter.submit(items) else adapter.append(items)
                    // 空状态
                    if (adapter.itemCount == 0) {
                        binding.llEmpty.visibility = android.view.View.VISIBLE
                        binding.rvPosts.visibility = android.view.View.GONE
                    } else {
                        binding.llEmpty.visibility = android.view.View.GONE
                        binding.rvPosts.visibility = android.view.View.VISIBLE
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                if (gen != listGen) return
                loading = false
                binding.swipeRefresh.isRefreshing = false
            }
        })
    }

    /**
     * Numbers in the untyped map are read as Double and narrowed to Long or Int. A missing or
     * mistyped field falls back to a default: 0 for counts and ids, 1 for type and authorLevel,
     * false for flags, and empty text or lists.
     */
    private fun parsePost(m: Map<String, Any>): PostItem = PostItem(
        id = (m["id"] as? Double)?.toLong() ?: 0,
        type = ((m["type"] as? Double)?.toInt()) ?: 1,
        title = m["title"] as? String ?: "",
        content = m["content"] as? String ?: "",
        images = (m["images"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
        videoUrl = m["videoUrl"] as? String ?: "",
        coverUrl = m["coverUrl"] as? String ?: "",
        coverWidth = ((m["coverWidth"] as? Double)?.toInt()) ?: 0,
        coverHeight = ((m["coverHeight"] as? Double)?.toInt()) ?: 0,
        likeCount = ((m["likeCount"] as? Double)?.toInt()) ?: 0,
        commentCount = ((m["commentCount"] as? Double)?.toInt()) ?: 0,
        viewCount = ((m["viewCount"] as? Double)?.toInt()) ?: 0,
        createdAt = m["createdAt"] as? String ?: "",
        authorId = (m["userId"] as? Double)?.toLong() ?: 0,
        authorName = m["authorName"] as? String ?: "",
        authorAvatar = m["authorAvatar"] as? String ?: "",
        authorLevel = ((m["authorLevel"] as? Double)?.toInt()) ?: 1,
        authorSurname = m["authorSurname"] as? String ?: "",
        liked = m["liked"] as? Boolean ?: false,
        collected = m["collected"] as? Boolean ?: false
    )

    private fun onPostClick(item: PostItem) {
        // Video posts open the feed at that post with a plain start, so only non-video posts
        // report stats back through detailLauncher.
        if (item.type == 2) {
            startActivity(Intent(this, VideoFeedActivity::class.java).apply {
                putExtra("startPostId", item.id)
            })
        } else {
            detailLauncher.launch(Intent(this, PostDetailActivity::class.java).apply {
                putExtra("postId", item.id)
            })
        }
    }

    private fun openEditPost(item: PostItem) {
        // Type 2 is edited as a video, type 3 as a surname post, and any other type as image-text.
        val intent = when (item.type) {
            2 -> Intent(this, PostCreateVideoActivity::class.java)
            3 -> Intent(this, PostCreateSurnameActivity::class.java)
            else -> Intent(this, PostCreateImageTextActivity::class.java)
        }
        intent.putExtra("postId", item.id)
        startActivity(intent)
    }

    private fun onLike(item: PostItem) {
        RetrofitClient.api.postLike(item.id, session.userId).enqueue(object : Callback<Any> {
            // Reloads from the first page whatever the response says.
            override fun onResponse(call: Call<Any>, response: Response<Any>) { loadList() }
            override fun onFailure(call: Call<Any>, t: Throwable) { runOnUiThread { toast("网络错误：${t.message}") } }
        })
    }

    private fun onCollect(item: PostItem) {
        // Collecting needs a login; the request is skipped when LoginPrompt.require returns false.
        if (!LoginPrompt.require(this)) return
        RetrofitClient.api.postCollectToggle(item.id, session.userId).enqueue(object : Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // The list reloads only when ApiErrorHelper.check accepts the body.
                if (ApiErrorHelper.check(this@MyPostListActivity, response.body() as? Map<String, Any>)) loadList()
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { runOnUiThread { toast("网络错误：${t.message}") } }
        })
    }

    private fun confirmDelete(item: PostItem) {
        // Deletion happens only after the positive button is pressed.
        AlertDialog.Builder(this)
            .setTitle("删除")
            .setMessage("确定删除这条内容吗？\n\n删除后不可恢复。")
            .setPositiveButton("删除") { _, _ ->
                doDelete(item)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doDelete(item: PostItem) {
        RetrofitClient.api.postDelete(item.id, session.userId).enqueue(object : Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any>
                runOnUiThread {
                    // Success requires code 200. Otherwise the server's msg is shown, or a default
                    // text when the body or msg is absent.
                    if (body?.get("code") == 200.0) {
                        toast("已删除")
                        loadList()
                    } else {
                        toast(body?.get("msg")?.toString() ?: "删除失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Short toast helper; callers in network callbacks wrap it in runOnUiThread.
     */
    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
