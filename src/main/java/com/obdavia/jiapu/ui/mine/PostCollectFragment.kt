/*
 * Shows the user's collected posts of one type in a vertical list that is fetched from the server
 * when the view is created and again on each resume. Tapping a post opens either a video feed or a
 * detail screen. Like and collect taps call the API and then reload the whole list, while stats
 * changed on the detail screen are patched into the adapter through the launcher callback. The
 * binding exists only between onCreateView and onDestroyView, so async callbacks check it, or the
 * context, before touching the UI. session and adapter are assigned in onViewCreated and must be
 * set before any request runs.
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

class PostCollectFragment : Fragment() {
    private var _binding: FragmentCollectPostBinding? = null
    /**
     * Non-null view of _binding, valid only between onCreateView and onDestroyView; reading it
     * outside that window throws.
     */
    private val binding get() = _binding!!

    private lateinit var session: SessionManager
    private lateinit var adapter: PostAdapter
    /**
     * Filter value sent to postCollectMy; it stays 12 unless the arguments supply another.
     */
    private var type: Int = 12

    // Applies stats changed on the detail screen back to the list item
    private val detailLauncher = PostStatsSync.launcherFor(this) { id, likes, comments, liked, collected ->
        if (::adapter.isInitialized) adapter.updateStats(id, likes, comments, liked, collected)
    }

    companion object {
        private const val ARG_TYPE = "type"
        /**
         * Storing type in the arguments Bundle lets it survive fragment recreation; onViewCreated
         * reads it back.
         */
        fun newInstance(type: Int): PostCollectFragment {
            return PostCollectFragment().apply {
                arguments = Bundle().apply { putInt(ARG_TYPE, type) }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentCollectPostBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        session = SessionManager(requireContext())
        // Falls back to 12 both when there is no Bundle and when the key is absent.
        type = arguments?.getInt(ARG_TYPE, 12) ?: 12

        adapter = PostAdapter(
            onClick = { onPostClick(it) },
            onLikeClick = { onLike(it) },
            onCollectClick = { onCollect(it) }
        )
        binding.rvPosts.adapter = adapter
        adapter.isVideoGrid = false
        binding.rvPosts.layoutManager = LinearLayoutManager(requireContext())
        loadList()
    }

    private fun onCollect(item: PostItem) {
        // Taps from a signed-out user are ignored without any message.
        if (!session.isLoggedIn()) return
        RetrofitClient.api.postCollectToggle(item.id, session.getUserId()).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                // Only a body that ApiErrorHelper.check accepts triggers a reload, which refetches
                // the server's current list instead of editing the item locally.
                if (ApiErrorHelper.check(context, response.body())) loadList()
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                context?.let { Toast.makeText(it, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Skips the request while no view exists, because loadList's callback writes to the
        // binding.
        if (_binding != null) loadList()
    }

    private fun loadList() {
        RetrofitClient.api.postCollectMy(session.getUserId(), type)
            .enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    val body = response.body()
                    // Numbers in these untyped maps arrive as Double, so the code is compared with
                    // 200.0. A null body or any other code leaves the shown list unchanged.
                    if (body != null && body["code"] == 200.0) {
                        val data = body["data"] as? Map<String, Any>
                        if (data != null) {
                            // A missing or non-list "list" becomes empty, which shows llEmpty and
                            // hides the RecyclerView.
                            val list = (data["list"] as? List<Map<String, Any>>) ?: emptyList()
                            val posts = list.map { parsePost(it) }
                            // If the fragment has no activity by the time the response arrives,
                            // the update is dropped.
                            activity?.runOnUiThread {
                                // The view may have been destroyed while the request was in
                                // flight.
                                if (_binding == null) return@runOnUiThread
                                if (posts.isEmpty()) {
                                    binding.llEmpty.visibility = View.VISIBLE
                                    binding.rvPosts.visibility = View.GONE
                                } else {
                                    binding.llEmpty.visibility = View.GONE
                                    binding.rvPosts.visibility = View.VISIBLE
                                }
                                adapter.submit(posts)
                            }
                        }
                    }
                }

                // Network failures leave the current list in place and show nothing.
                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {}
            })
    }

    /**
     * Each field falls back to a default when its key is missing or holds another type. Numbers
     * are read as Double and then narrowed, so 42.0 becomes id 42L. type and authorLevel default
     * to 1, counts default to 0, and authorId is read from "userId".
     */
    private fun parsePost(m: Map<String, Any>): PostItem {
        return PostItem(
            id = (m["id"] as? Double)?.toLong() ?: 0L,
            type = (m["type"] as? Double)?.toInt() ?: 1,
            title = (m["title"] as? String) ?: "",
            content = (m["content"] as? String) ?: "",
            images = (m["images"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
            videoUrl = (m["videoUrl"] as? String) ?: "",
            coverUrl = (m["coverUrl"] as? String) ?: "",
            coverWidth = (m["coverWidth"] as? Double)?.toInt() ?: 0,
            coverHeight = (m["coverHeight"] as? Double)?.toInt() ?: 0,
            likeCount = (m["likeCount"] as? Double)?.toInt() ?: 0,
            commentCount = (m["commentCount"] as? Double)?.toInt() ?: 0,
            viewCount = (m["viewCount"] as? Double)?.toInt() ?: 0,
            createdAt = (m["createdAt"] as? String) ?: "",
            authorId = (m["userId"] as? Double)?.toLong() ?: 0L,
            authorName = (m["authorName"] as? String) ?: "",
            authorAvatar = (m["authorAvatar"] as? String) ?: "",
            authorLevel = (m["authorLevel"] as? Double)?.toInt() ?: 1,
            authorSurname = (m["authorSurname"] as? String) ?: "",
            liked = (m["liked"] as? Boolean) ?: false
        )
    }

    private fun onPostClick(item: PostItem) {
        // Type 2 posts open VideoFeedActivity at this post and return no result, so nothing is
        // patched afterwards. All other posts go through detailLauncher, whose result updates the
        // item through adapter.updateStats.
        if (item.type == 2) {
            startActivity(Intent(requireContext(), VideoFeedActivity::class.java).apply {
                putExtra("startPostId", item.id)
            })
        } else {
            detailLauncher.launch(Intent(requireContext(), PostDetailActivity::class.java).apply {
                putExtra("postId", item.id)
            })
        }
    }

    private fun onLike(item: PostItem) {
        RetrofitClient.api.postLike(item.id, session.getUserId())
            .enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    // Reloads on any HTTP response, without inspecting the body.
                    loadList()
                }
                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                    context?.let { Toast.makeText(it, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the binding so the fragment no longer holds destroyed views; pending callbacks
        // check _binding for this.
        _binding = null
    }
}
