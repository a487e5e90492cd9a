/*
 * Shows a paged post feed with four type tabs, fetching pages through RetrofitClient.api.postList
 * and showing them with PostAdapter. refresh resets the cursor and bumps reqToken, loadMore
 * continues from lastId, and both go through loadPosts, whose callback drops any response whose
 * token or type no longer matches. Swipe refresh, tab clicks, post creation, like, collect, delete
 * and the needRefresh flag all end in refresh. The video tab switches the list to a two-column
 * staggered grid, and the other tabs use one column. Network callbacks check _binding because the
 * view may be destroyed before a response arrives.
 */
package com.obdavia.jiapu.ui.discovery

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.FragmentDiscoveryBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.ApiErrorHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.SessionManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DiscoveryFragment : Fragment() {

    private var _binding: FragmentDiscoveryBinding? = null
    /**
     * Throws once _binding is cleared in onDestroyView, so async callbacks test _binding for null
     * before touching views.
     */
    private val binding get() = _binding!!

    private lateinit var adapter: PostAdapter
    private lateinit var session: SessionManager

    private var currentType = 0  // 0=全部, 1=图文, 2=视频, 3=姓氏
    /**
     * Paging cursor: the id of the last post received, sent as the start point of the next page; 0
     * asks for the first page.
     */
    private var lastId = 0L
    private var hasMore = true
    /**
     * Set before every request and cleared only by a response or failure that passes the token
     * check, so the scroll listener cannot start a second page load meanwhile.
     */
    private var isLoading = false
    /**
     * Incremented by each refresh; a request remembers the value it started with, and a mismatch
     * on return marks its reply as stale.
     */
    private var reqToken = 0

    /**
     * Registered as a field initializer so registration happens before the fragment starts, as the
     * Activity Result API requires; a successful create reloads the first page.
     */
    private val postCreateLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            refresh()
        }
    }

    // 详情页返回时同步点赞/评论/收藏状态到列表卡片
    private val detailLauncher: ActivityResultLauncher<Intent> = PostStatsSync.launcherFor(this) { id, like, comment, liked, collected ->
        adapter.updateStats(id, like, comment, liked, collected)
    }

    // 沉浸式全屏视频页返回时不做刷新
    private val videoFeedLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Binding is created per view and dropped in onDestroyView, so it lives no longer than the
        // fragment's view.
        _binding = FragmentDiscoveryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        session = SessionManager(requireContext())

        // The five lambdas route card actions back into this fragment; the adapter is created
        // here, so the lateinit adapter is only ready from onViewCreated on.
        adapter = PostAdapter(
            { item -> onPostClick(item) },
            { item -> onLike(item) },
            { item -> onCollect(item) },
            { item -> confirmDelete(item) },
            { item -> openEditPost(item) },
            session.userId,
            false
        )

        // 视频为双列瀑布流，其余单列
        binding.rvPosts.adapter = adapter
        // Must run after the adapter is set, because it reads and may change adapter.isVideoGrid.
        updateLayoutManager()

        binding.rvPosts.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls may trigger paging, and never while a request is in flight
                // or after the server reported no more items.
                if (dy <= 0 || isLoading || !hasMore) return
                val lm = rv.layoutManager
                val last = when (lm) {
                    is LinearLayoutManager -> lm.findLastVisibleItemPosition()
                    is StaggeredGridLayoutManager -> {
                        // Passing null lets the grid allocate the array, one entry per span; the
                        // highest position counts as the last visible item.
                        val arr = lm.findLastVisibleItemPositions(null)
                        arr.maxOrNull() ?: 0
                    }
                    else -> 0
                }
                val total = adapter.itemCount
                // Prefetches when the last visible item is within three of the end, e.g. with 20
                // items position 17 triggers loadMore, position 16 does not.
                if (last >= total - 3) loadMore()
            }
        })

        binding.swipeRefresh.setOnRefreshListener { refresh() }

        binding.tabAll.setOnClickListener { switchTab(0) }
        binding.tabImageText.setOnClickListener { switchTab(1) }
        binding.tabVideo.setOnClickListener { switchTab(2) }
        binding.tabSurname.setOnClickListener { switchTab(3) }

        binding.fabAdd.setOnClickListener { showPostMenu() }
        binding.llSearch.setOnClickListener {
            startActivity(Intent(requireContext(), PostSearchActivity::class.java))
        }

        // First load of the default tab; nothing is fetched before the view exists.
        refresh()
    }

    private fun onCollect(item: PostItem) {
        if (!LoginPrompt.require(requireContext())) return
        RetrofitClient.api.postCollectToggle(item.id, session.userId).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                if (_binding == null) return
                // The list is reloaded only when ApiErrorHelper.check returns true for the
                // response body.
                if (ApiErrorHelper.check(requireContext(), response.body())) refresh()
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                if (_binding == null) return
                Toast.makeText(requireContext(), "网络错误：${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before refreshing so one request to refresh yields one reload.
        if (needRefresh) {
            needRefresh = false
            refresh()
        }
    }

    // ==========================================
    // 切换视图布局（视频双列，其余单列）
    // ==========================================
    private fun updateLayoutManager() {
        if (_binding == null) return
        val wantGrid = currentType == 2
        // The adapter is rebound only when the grid mode actually flips, avoiding a full rebind on
        // every call.
        if (adapter.isVideoGrid != wantGrid) {
            adapter.isVideoGrid = wantGrid
            adapter.notifyDataSetChanged()
        }
        // A fresh layout manager is installed on every call, even when the mode did not change.
        binding.rvPosts.layoutManager = if (wantGrid) {
            StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        } else {
            LinearLayoutManager(requireContext())
        }
    }

    private fun switchTab(type: Int) {
        // 再次点击当前 Tab 时回到“全部”
        val target = if (currentType == type) 0 else type
        if (target == currentType) return
        currentType = target
        updateTabUI()
        // Clearing the old type's items first keeps them from showing in the new layout while the
        // new page loads.
        adapter.submit(emptyList())
        updateLayoutManager()
        refresh()
        // Called after refresh has set isLoading, so the empty placeholder stays hidden until the
        // new tab's response arrives.
        updateEmptyState()
    }

    private fun updateTabUI() {
        // Each tab gets the active color and bold text only when its index equals currentType; the
        // indicator of every other tab is set to a fully transparent color.
        val active = requireContext().getColor(R.color.primary_brown)
        val inactive = requireContext().getColor(R.color.gray_text)

        binding.tvTabAll.setTextColor(if (currentType == 0) active else inactive)
        binding.tvTabAll.paint.isFakeBoldText = currentType == 0
        binding.indicatorAll.setBackgroundColor(if (currentType == 0) active else 0x00000000)

        binding.tvTabImageText.setTextColor(if (currentType == 1) active else inactive)
        binding.tvTabImageText.paint.isFakeBoldText = currentType == 1
        binding.indicatorImageText.setBackgroundColor(if (currentType == 1) active else 0x00000000)

        binding.tvTabVideo.setTextColor(if (currentType == 2) active else inactive)
        binding.tvTabVideo.paint.isFakeBoldText = currentType == 2
        binding.indicatorVideo.setBackgroundColor(if (currentType == 2) active else 0x00000000)

        binding.tvTabSurname.setTextColor(if (currentType == 3) active else inactive)
        binding.tvTabSurname.paint.isFakeBoldText = currentType == 3
        binding.indicatorSurname.setBackgroundColor(if (currentType == 3) active else 0x00000000)
    }

    fun refresh() {
        // Bumping the token makes any reply to an earlier request, including a pending loadMore,
        // be ignored on arrival.
        reqToken++
        lastId = 0L
        hasMore = true
        isLoading = true
        loadPosts(true)
    }

    private fun loadMore() {
        isLoading = true
        loadPosts(false)
    }

    private fun loadPosts(isFirstPage: Boolean) {
        val token = reqToken
        // Type and token are captured at send time so the callback can compare them against the
        // current state.
        val type = currentType
        RetrofitClient.api.postList(type, if (isFirstPage) 0L else lastId, session.userId)
            .enqueue(object : Callback<Map<String, Any?>> {
                override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                    // Stale replies return before touching isLoading, leaving the flag owned by
                    // the newest request.
                    if (_binding == null || token != reqToken || type != currentType) return
                    isLoading = false
                    binding.swipeRefresh.isRefreshing = false
                    val body = response.body() ?: return
                    // The code is compared as a Double, so a body whose code arrives as an Int 200
                    // is treated as a failure and leaves the list unchanged.
                    if (body["code"] != 200.0) return
                    @Suppress("UNCHECKED_CAST")
                    val data = body["data"] as? Map<String, Any?> ?: return
                    @Suppress("UNCHECKED_CAST")
                    val list = (data["list"] as? List<Map<String, Any?>>) ?: emptyList()
                    // A missing or non-boolean hasMore stops further paging.
                    hasMore = data["hasMore"] as? Boolean ?: false
                    val posts = list.map { parsePost(it) }
                    // An empty page keeps the previous cursor.
                    if (posts.isNotEmpty()) lastId = posts.last().id
                    if (isFirstPage) {
                        adapter.submit(posts)
                        // A first page replaces the list and jumps to the top; later pages are
                        // appended below the current items.
                        binding.rvPosts.scrollToPosition(0)
                    } else {
                        adapter.append(posts)
                    }
                    updateEmptyState()
                }

                override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                    if (_binding == null || token != reqToken || type != currentType) return
                    isLoading = false
                    binding.swipeRefresh.isRefreshing = false
                    Toast.makeText(requireContext(), "网络错误：${t.message}", Toast.LENGTH_SHORT).show()
                    updateEmptyState()
                }
            })
    }

    private fun updateEmptyState() {
        if (_binding == null) return
        // The placeholder shows only when the list is empty and no load is pending, and the list
        // is hidden in exactly that case.
        val empty = adapter.itemCount == 0
        binding.llEmpty.visibility = if (empty && !isLoading) View.VISIBLE else View.GONE
        binding.rvPosts.visibility = if (empty && !isLoading) View.GONE else View.VISIBLE
    }

    private fun parsePost(m: Map<String, Any?>): PostItem {
        // Numeric fields are read as Double and narrowed; a missing or non-Double value falls back
        // to 1 for level and type and to 0 or an empty string elsewhere.
        val authorLevel = (m["authorLevel"] as? Double)?.toInt() ?: 1
        val authorSurname = m["authorSurname"] as? String ?: ""
        return PostItem(
            id = (m["id"] as? Double)?.toLong() ?: 0L,
            type = (m["type"] as? Double)?.toInt() ?: 1,
            title = m["title"] as? String ?: "",
            content = m["content"] as? String ?: "",
            images = (m["images"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
            videoUrl = m["videoUrl"] as? String ?: "",
            coverUrl = m["coverUrl"] as? String ?: "",
            coverWidth = (m["coverWidth"] as? Double)?.toInt() ?: 0,
            coverHeight = (m["coverHeight"] as? Double)?.toInt() ?: 0,
            autoCoverUrl = m["autoCoverUrl"] as? String ?: "",
            autoCoverWidth = (m["autoCoverWidth"] as? Double)?.toInt() ?: 0,
            autoCoverHeight = (m["autoCoverHeight"] as? Double)?.toInt() ?: 0,
            likeCount = (m["likeCount"] as? Double)?.toInt() ?: 0,
            commentCount = (m["commentCount"] as? Double)?.toInt() ?: 0,
            viewCount = (m["viewCount"] as? Double)?.toInt() ?: 0,
            createdAt = m["createdAt"] as? String ?: "",
            authorId = (m["userId"] as? Double)?.toLong() ?: 0L,
            authorName = m["authorName"] as? String ?: "",
            authorAvatar = m["authorAvatar"] as? String ?: "",
            authorLevel = authorLevel,
            authorSurname = authorSurname,
            liked = m["liked"] as? Boolean ?: false,
            collected = m["collected"] as? Boolean ?: false
        )
    }

    private fun onPostClick(item: PostItem) {
        // Type 2 posts open the full-screen video feed starting at this post; everything else
        // opens the detail page, whose result updates the card via detailLauncher.
        if (item.type == 2) {
            // 视频 → 全屏沉浸式连滑
            val intent = Intent(requireContext(), VideoFeedActivity::class.java)
            intent.putExtra("startPostId", item.id)
            videoFeedLauncher.launch(intent)
        } else {
            val intent = Intent(requireContext(), PostDetailActivity::class.java)
            intent.putExtra("postId", item.id)
            detailLauncher.launch(intent)
        }
    }

    private fun openEditPost(item: PostItem) {
        // Picks the editor by post type, with any type other than 2 or 3 using the image-text
        // editor, and passes the id to edit.
        val intent = when (item.type) {
            2 -> Intent(requireContext(), PostCreateVideoActivity::class.java)
            3 -> Intent(requireContext(), PostCreateSurnameActivity::class.java)
            else -> Intent(requireContext(), PostCreateImageTextActivity::class.java)
        }
        intent.putExtra("postId", item.id)
        // Started without a result, so returning from the editor does not reload this list.
        startActivity(intent)
    }

    private fun confirmDelete(item: PostItem) {
        AlertDialog.Builder(requireContext())
            .setTitle("删除")
            .setMessage("确定删除这条内容吗？\n\n删除后不可恢复。")
            .setPositiveButton("删除") { _, _ -> doDelete(item) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doDelete(item: PostItem) {
        RetrofitClient.api.postDelete(item.id, session.userId).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val body = response.body()
                activity?.runOnUiThread {
                    // On success the list is reloaded; otherwise the server's msg field is shown,
                    // or a generic text when the body or msg is null.
                    if (body != null && body["code"] == 200.0) {
                        Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show()
                        refresh()
                    } else {
                        Toast.makeText(requireContext(), body?.get("msg")?.toString() ?: "删除失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                activity?.runOnUiThread {
                    Toast.makeText(requireContext(), "网络错误：${t.message}", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun onLike(item: PostItem) {
        if (!LoginPrompt.require(requireContext())) return
        RetrofitClient.api.postLike(item.id, session.userId).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                // Any response reloads the first page, without inspecting the body.
                refresh()
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                if (_binding == null) return
                Toast.makeText(requireContext(), "网络错误：${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun showPostMenu() {
        // Requires login before offering the three create options; each dismisses the sheet and
        // starts an editor whose OK result triggers refresh.
        if (!LoginPrompt.require(requireContext())) return
        val dialog = BottomSheetDialog(requireContext())
        val view = layoutInflater.inflate(R.layout.dialog_post_type, null)
        view.findViewById<View>(R.id.btn_image_text).setOnClickListener {
            dialog.dismiss()
            postCreateLauncher.launch(Intent(requireContext(), PostCreateImageTextActivity::class.java))
        }
        view.findViewById<View>(R.id.btn_video).setOnClickListener {
            dialog.dismiss()
            postCreateLauncher.launch(Intent(requireContext(), PostCreateVideoActivity::class.java))
        }
        view.findViewById<View>(R.id.btn_surname).setOnClickListener {
            dialog.dismiss()
            postCreateLauncher.launch(Intent(requireContext(), PostCreateSurnameActivity::class.java))
        }
        dialog.setContentView(view)
        dialog.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding here is what the _binding null checks in the callbacks rely on.
        _binding = null
    }

    companion object {
        // 置位后在下次 onResume 时刷新一次
        @Volatile
        var needRefresh = false
    }
}
