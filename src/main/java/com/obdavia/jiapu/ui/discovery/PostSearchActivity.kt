/*
 * Searches posts by keyword and shows one of three exclusive states: a tip, an empty notice, or a
 * results list. The keyboard's search action runs doSearch, which hides the keyboard, requests
 * page 0 through Retrofit, turns each raw map into a PostItem with parsePost, and renders on the
 * UI thread. Like and collect taps call the API and then rerun the whole search to refresh counts.
 * Opening a non-video post goes through detailLauncher, so stats returned from the detail screen
 * are patched into the adapter in place.
 */
package com.obdavia.jiapu.ui.discovery

import com.obdavia.jiapu.network.enqueue
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.obdavia.jiapu.databinding.ActivityPostSearchBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.ApiErrorHelper
import com.obdavia.jiapu.util.KeyboardHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PostSearchActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPostSearchBinding
    private lateinit var session: SessionManager
    private var adapter: PostAdapter? = null

    /**
     * Declared as a property initializer, so the result registration happens before the activity
     * starts. The adapter is nullable because it is only created later in onCreate, and the safe
     * call skips results that arrive before it exists.
     */
    private val detailLauncher = PostStatsSync.launcherFor(this) { postId, commentCount, likeCount, collected, liked ->
        adapter?.updateStats(postId, commentCount, likeCount, collected, liked)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPostSearchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        adapter = PostAdapter(
            onClick = { onPostClick(it) },
            onLikeClick = { onLike(it) },
            onCollectClick = { onCollect(it) }
        )
        binding.rvResults.layoutManager = LinearLayoutManager(this)
        binding.rvResults.adapter = adapter

        binding.ivBack.setOnClickListener { finish() }
        // Clearing the text returns to the tip state, which also hides this button. The button
        // shows again only when a non-empty search starts.
        binding.ivClear.setOnClickListener {
            binding.etSearch.setText("")
            binding.etSearch.requestFocus()
            showTip()
        }

        // 软键盘搜索按钮
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { doSearch(); true } else false
        }

        // Focus followed by an implicit show request opens the keyboard as soon as the screen
        // appears.
        binding.etSearch.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.etSearch, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun onCollect(post: PostItem) {
        // Guests are ignored without a request or a prompt.
        if (!session.isLoggedIn()) return
        RetrofitClient.api.postCollectToggle(post.id, session.userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, res: Response<Map<String, Any>>) {
                // The search is rerun only when ApiErrorHelper.check returns true, and the rerun
                // re-fetches the list from the server.
                if (ApiErrorHelper.check(this@PostSearchActivity, res.body())) { doSearch() }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) { runOnUiThread { Toast.makeText(this@PostSearchActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() } }
        })
    }

    @Suppress("UNCHECKED_CAST")
    private fun doSearch() {
        KeyboardHelper.hide(this, binding.etSearch)
        val keyword = binding.etSearch.text.toString().trim()
        // Input that is only whitespace counts as empty and goes back to the tip without sending a
        // request.
        if (keyword.isEmpty()) { showTip(); return }
        binding.ivClear.visibility = View.VISIBLE
        // Always asks for page 0 with the current user id, so only the first page of results is
        // ever shown.
        RetrofitClient.api.postSearch(keyword, 0, session.userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, res: Response<Map<String, Any>>) {
                val m = res.body() ?: return
                // Numbers in these maps are Doubles, so the success code is compared as 200.0. A
                // null body, any other code, or a missing data map leaves the screen unchanged.
                if (m["code"] != 200.0) return
                val data = m["data"] as? Map<String, Any> ?: return
                // A missing or mistyped list becomes empty and ends in the empty state.
                val list = (data["list"] as? List<Map<String, Any>>) ?: emptyList()
                val posts = list.map { parsePost(it) }
                runOnUiThread { renderResult(posts) }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) { runOnUiThread { Toast.makeText(this@PostSearchActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() } }
        })
    }

    /**
     * The tip is hidden first. An empty result shows the notice and only hides the list, so the
     * adapter keeps its previous items.
     */
    private fun renderResult(posts: List<PostItem>) {
        binding.llTip.visibility = View.GONE
        if (posts.isEmpty()) {
            binding.llEmpty.visibility = View.VISIBLE
            binding.rvResults.visibility = View.GONE
        } else {
            binding.llEmpty.visibility = View.GONE
            binding.rvResults.visibility = View.VISIBLE
            adapter?.submit(posts)
        }
    }

    private fun showTip() {
        binding.llTip.visibility = View.VISIBLE
        binding.llEmpty.visibility = View.GONE
        binding.rvResults.visibility = View.GONE
        binding.ivClear.visibility = View.GONE
    }

    /**
     * Each field falls back to a default when it is absent or has the wrong type, for example id
     * 0, type 1 and authorLevel 1. Numbers are read as Double and truncated, so {"id": 42.0,
     * "type": 2.0} gives id 42 and a video post. The author id comes from the key userId.
     */
    @Suppress("UNCHECKED_CAST")
    private fun parsePost(m: Map<String, Any>): PostItem {
        return PostItem(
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
            collected = m["collected"] as? Boolean ?: false,
            liked = m["liked"] as? Boolean ?: false
        )
    }

    private fun onPostClick(post: PostItem) {
        // Type 2 opens the video feed at this post with a plain startActivity, so no stats come
        // back. Every other type goes through detailLauncher.
        if (post.type == 2) {
            val intent = Intent(this, VideoFeedActivity::class.java)
            intent.putExtra("startPostId", post.id)
            startActivity(intent)
        } else {
            val intent = Intent(this, PostDetailActivity::class.java)
            intent.putExtra("postId", post.id)
            detailLauncher.launch(intent)
        }
    }

    private fun onLike(post: PostItem) {
        if (!session.isLoggedIn()) return
        RetrofitClient.api.postLike(post.id, session.userId).enqueue(object : Callback<Map<String, Any>> {
            // Unlike onCollect, any response, including an error body, triggers a full re-search.
            override fun onResponse(call: Call<Map<String, Any>>, res: Response<Map<String, Any>>) { doSearch() }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) { runOnUiThread { Toast.makeText(this@PostSearchActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() } }
        })
    }
}
