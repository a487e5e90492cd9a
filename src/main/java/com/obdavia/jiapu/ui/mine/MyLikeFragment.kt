/*
 * Shows the current user's liked posts as a vertical list inside a fragment whose list type comes
 * from its arguments. loadList asks the server for the posts, turns each returned map into a
 * PostItem and hands them to PostAdapter, switching between the list and an empty view. Like and
 * collect taps send a request and then reload the list. Returning from the detail screen patches
 * one card's counts through the launcher, without a reload.
 */
package com.obdavia.jiapu.ui.mine

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.obdavia.jiapu.databinding.FragmentCollectPostBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.discovery.PostAdapter
import com.obdavia.jiapu.ui.discovery.PostDetailActivity
import com.obdavia.jiapu.ui.discovery.PostItem
import com.obdavia.jiapu.ui.discovery.PostStatsSync
import com.obdavia.jiapu.ui.discovery.VideoFeedActivity
import com.obdavia.jiapu.util.ApiErrorHelper
import com.obdavia.jiapu.util.SessionManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyLikeFragment : Fragment() {

    companion object {
        private const val ARG_TYPE = "type"
        /**
         * The type goes into the arguments bundle, so it is still there when the system recreates
         * the fragment; onViewCreated reads it back.
         */
        fun newInstance(type: Int) = MyLikeFragment().apply {
            arguments = Bundle().apply { putInt(ARG_TYPE, type) }
        }
    }

    private var _binding: FragmentCollectPostBinding? = null
    /**
     * The binding only exists between onCreateView and onDestroyView, so async callbacks check
     * _binding instead of using this getter.
     */
    private val binding get() = _binding!!
    private lateinit var adapter: PostAdapter
    private lateinit var session: SessionManager
    private var type = 1

    /**
     * The detail screen returns the post id, the like and comment counts and the liked and
     * collected flags; the isInitialized check keeps a result from touching an adapter that
     * onViewCreated has not yet created.
     */
    private val detailLauncher = PostStatsSync.launcherFor(this) { id, likeN, cmtN, liked, coll ->
        // 返回时同步卡片计数
        if (::adapter.isInitialized) adapter.updateStats(id, likeN, cmtN, liked, coll)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentCollectPostBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        session = SessionManager(requireContext())
        // Falls back to 1 both when the arguments are null and when the key is absent.
        type = arguments?.getInt(ARG_TYPE, 1) ?: 1

        adapter = PostAdapter(
            onClick = { onPostClick(it) },
            onLikeClick = { onLike(it) },
            onCollectClick = { onCollect(it) }
        )
        binding.rvPosts.adapter = adapter
        // Not a video grid, so cards use the row layout that matches the LinearLayoutManager set
        // below.
        adapter.isVideoGrid = false
        binding.rvPosts.layoutManager = LinearLayoutManager(requireContext())

        loadList()
    }

    /** 页面恢复时刷新列表 */
    override fun onResume() {
        super.onResume()
        // Reloads only while a view exists, so counts changed on other screens show up when the
        // user comes back.
        if (_binding != null) loadList()
    }

    private fun loadList() {
        RetrofitClient.api.postMyLikes(session.getUserId(), type)
            .enqueue(object : Callback<Map<String, Any?>> {
                override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                    val body = response.body() ?: return
                    // Numbers in the untyped map are compared as Double, so a success code must
                    // equal 200.0; on any other code the list is left as it was.
                    if (body["code"] != 200.0) return
                    val data = body["data"] as? Map<*, *> ?: return
                    // A missing list is treated as empty, which shows the empty view rather than
                    // keeping stale rows.
                    val listRaw = data["list"] as? List<*> ?: emptyList<Any>()
                    val items = listRaw.map { parsePost(it as Map<String, Any?>) }
                    activity?.runOnUiThread {
                        // The response can arrive after onDestroyView, and touching views then
                        // would crash on the null binding.
                        if (_binding == null) return@runOnUiThread
                        if (items.isEmpty()) {
                            binding.llEmpty.visibility = View.VISIBLE
                            binding.rvPosts.visibility = View.GONE
                        } else {
                            binding.llEmpty.visibility = View.GONE
                            binding.rvPosts.visibility = View.VISIBLE
                        }
                        adapter.submit(items)
                    }
                }
                // A failed load shows no message and keeps the current rows.
                override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {}
            })
    }

    /**
     * Numeric fields arrive as Double and are narrowed, and missing or mistyped fields fall back
     * to defaults. For example, likeCount 12.0 becomes 12 and an absent authorLevel becomes 1. The
     * author id is read from "userId".
     */
    private fun parsePost(m: Map<String, Any?>) = PostItem(
        id = (m["id"] as? Double)?.toLong() ?: 0,
        type = (m["type"] as? Double)?.toInt() ?: 1,
        title = m["title"] as? String ?: "",
        content = m["content"] as? String ?: "",
        images = (m["images"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
        videoUrl = m["videoUrl"] as? String ?: "",
        coverUrl = m["coverUrl"] as? String ?: "",
        coverWidth = (m["coverWidth"] as? Double)?.toInt() ?: 0,
        coverHeight = (m["coverHeight"] as? Double)?.toInt() ?: 0,
        likeCount = (m["likeCount"] as? Double)?.toInt() ?: 0,
        commentCount = (m["commentCount"] as? Double)?.toInt() ?: 0,
        viewCount = (m["viewCount"] as? Double)?.toInt() ?: 0,
        createdAt = m["createdAt"] as? String ?: "",
        authorId = (m["userId"] as? Double)?.toLong() ?: 0,
        authorName = m["authorName"] as? String ?: "",
        authorAvatar = m["authorAvatar"] as? String ?: "",
        authorLevel = (m["authorLevel"] as? Double)?.toInt() ?: 1,
        authorSurname = m["authorSurname"] as? String ?: "",
        liked = m["liked"] as? Boolean ?: false,
        collected = m["collected"] as? Boolean ?: false
    )

    private fun onPostClick(item: PostItem) {
        // Type 2 posts open the video feed at this post; that path gets no stats result back, so
        // those cards refresh only on the next load.
        if (item.type == 2) {
            startActivity(
                Intent(requireContext(), VideoFeedActivity::class.java)
                    .putExtra("startPostId", item.id)
            )
        } else {
            detailLauncher.launch(
                Intent(requireContext(), PostDetailActivity::class.java)
                    .putExtra("postId", item.id)
            )
        }
    }

    private fun onLike(item: PostItem) {
        RetrofitClient.api.postLike(item.id, session.getUserId())
            .enqueue(object : Callback<Map<String, Any?>> {
                override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                    // Reloads whatever the response says, so the card shows the server's state,
                    // and an unliked post drops out of this list.
                    loadList()
                }
                override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                    context?.let { Toast.makeText(it, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
                }
            })
    }

    private fun onCollect(item: PostItem) {
        RetrofitClient.api.postCollectToggle(item.id, session.getUserId())
            .enqueue(object : Callback<Map<String, Any?>> {
                override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                    // Reloads only when ApiErrorHelper.check accepts the body.
                    if (ApiErrorHelper.check(context, response.body()))
                        loadList() // 取消收藏后从列表消失，自动刷新
                }
                override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                    context?.let { Toast.makeText(it, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
                }
            })
    }

    /**
     * Drops the binding so views are not held after destruction; the callbacks above then skip
     * their UI work.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
