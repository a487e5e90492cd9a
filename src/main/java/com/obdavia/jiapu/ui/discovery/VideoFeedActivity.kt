/*
 * Shows posts as a vertical, swipeable video feed, starting at the post whose id arrives in the
 * "startPostId" extra. It fetches the post list, keeps only posts that have a video, and hands
 * them to a VideoFeedAdapter along with callbacks for like, collect, comment, share, author and
 * follow. Each selected page tells the adapter to switch playback, starts caching the next video
 * on a background thread, and reports a view once per position. Like and collect update the page
 * at once and are then set to the server's answer or rolled back. The adapter's players are
 * released on pause, stop and destroy and resumed on resume.
 */
package com.obdavia.jiapu.ui.discovery

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.viewpager2.widget.ViewPager2
import com.obdavia.jiapu.databinding.ActivityVideoFeedBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.auth.LoginActivity
import com.obdavia.jiapu.ui.message.UserProfileActivity
import com.obdavia.jiapu.util.FollowCacheManager
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.MyApp
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.ShareHelper
import com.obdavia.jiapu.util.VideoCacheManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every network callback reads the body as a Map and checks "code" against 200.0, so numeric JSON
 * fields are expected to arrive as Double and are converted with toInt or toLong.
 */
class VideoFeedActivity : AppCompatActivity() {

    private lateinit var binding: ActivityVideoFeedBinding
    private lateinit var adapter: VideoFeedAdapter
    private lateinit var session: SessionManager
    /**
     * Holds only posts with a non-empty videoUrl. Pager positions index into this list, so
     * callbacks find a post's page with indexOfFirst on it.
     */
    private var posts: List<PostItem> = emptyList()
    /**
     * Defaults to 0 when the extra is absent. No post then matches unless one parsed with the
     * default id 0, so the feed opens at the first page.
     */
    private var startPostId: Long = 0L
    /**
     * Pager positions whose view has already been reported during this activity's lifetime.
     * incViewAt adds a position before its request finishes, so a failed report is not retried.
     */
    private val countedPositions = mutableSetOf<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVideoFeedBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        startPostId = intent.getLongExtra("startPostId", 0L)

        binding.ivBack.setOnClickListener { finish() }
        binding.ivReport.setOnClickListener { showReportDialog() }
        binding.vpVideos.orientation = ViewPager2.ORIENTATION_VERTICAL

        loadVideos()
    }

    /**
     * Sends fixed arguments plus the current user id. On a bad body, a non-200 code or a missing
     * "data" map, it returns quietly and no pager is built.
     */
    private fun loadVideos() {
        RetrofitClient.api.postList(2, 0, session.userId)
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    @Suppress("UNCHECKED_CAST")
                    val result = response.body() as? Map<String, Any> ?: return
                    if (result["code"] != 200.0) return
                    @Suppress("UNCHECKED_CAST")
                    val data = result["data"] as? Map<String, Any> ?: return
                    @Suppress("UNCHECKED_CAST")
                    val list = (data["list"] as? List<Map<String, Any>>) ?: emptyList()
                    // Posts without a video are dropped here. If this leaves nothing, setupPager
                    // shows a toast and closes the activity.
                    posts = list.map { parsePost(it) }.filter { it.videoUrl.isNotEmpty() }
                    runOnUiThread { setupPager() }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    runOnUiThread { toast("网络错误：${t.message}") }
                }
            })
    }

    /**
     * Converts one raw post map into a PostItem, with a default for each missing or wrong-typed
     * field: 0 for ids and counts, "" for text, 2 for type, 1 for authorLevel and false for flags.
     * The author id comes from the "userId" key, and images is always empty.
     */
    private fun parsePost(m: Map<String, Any>): PostItem = PostItem(
        id = (m["id"] as? Double)?.toLong() ?: 0L,
        type = (m["type"] as? Double)?.toInt() ?: 2,
        title = (m["title"] as? String) ?: "",
        content = (m["content"] as? String) ?: "",
        images = emptyList(),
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
        liked = (m["liked"] as? Boolean) ?: false,
        collected = (m["collected"] as? Boolean) ?: false
    )

    /**
     * Builds the adapter only after posts has loaded. This is why the lifecycle methods check
     * ::adapter.isInitialized.
     */
    private fun setupPager() {
        if (posts.isEmpty()) {
            toast("暂无视频")
            finish()
            return
        }

        adapter = VideoFeedAdapter(
            initialPosts = posts,
            onLikeClick = { post -> doLike(post) },
            onCollectClick = { post -> doCollect(post) },
            onCommentClick = { post, _ -> openCommentSheet(post) },
            onShareClick = { post -> sharePost(post) },
            onAuthorClick = { post -> gotoAuthor(post) },
            onFollowChanged = { post, isFollowed -> doToggleFollow(post, isFollowed) }
        )

        binding.vpVideos.adapter = adapter
        // Keeps one page on each side of the current one attached to the pager.
        binding.vpVideos.offscreenPageLimit = 1

        // indexOfFirst gives -1 when no post matches. Both -1 and 0 take the else branch and start
        // at page 0, so only a match further down needs setCurrentItem. For example, a match at
        // index 3 jumps there without animation, starts playback there and counts its view.
        val idx = posts.indexOfFirst { it.id == startPostId }
        if (idx > 0) {
            binding.vpVideos.setCurrentItem(idx, false)
            adapter.switchTo(idx)
            incViewAt(idx)
        } else {
            adapter.switchTo(0)
            incViewAt(0)
        }

        // Registered after the initial page is set up. incViewAt skips positions it has already
        // counted, so a repeated selection of the same page does not report a second view.
        binding.vpVideos.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                adapter.switchTo(position)
                preloadNext(position)
                incViewAt(position)
            }
        })
    }

    /**
     * Optimistic toggle. For example, with collected=false the page shows collected at once. A
     * success sets it to the server's "collected" value, or false if that value is missing. A
     * failed or non-200 response puts item.collected (false) back and shows a message.
     */
    private fun doCollect(item: PostItem) {
        if (!LoginPrompt.require(this)) return
        // The index is found once, before the request, and the callback reuses it. This relies on
        // posts not being reordered while the request is running.
        val idx = posts.indexOfFirst { it.id == item.id }
        if (idx < 0) return
        val newCollected = !item.collected
        adapter.updateCollectUI(idx, newCollected)
        RetrofitClient.api.postCollectToggle(item.id, session.userId)
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    @Suppress("UNCHECKED_CAST")
                    val body = response.body() as? Map<String, Any>
                    runOnUiThread {
                        if (body != null && body["code"] == 200.0) {
                            @Suppress("UNCHECKED_CAST")
                            val data = body["data"] as? Map<String, Any>
                            val serverCollected = data?.get("collected") as? Boolean ?: false
                            adapter.updateCollectUI(idx, serverCollected)
                            toast(if (serverCollected) "已收藏" else "已取消收藏")
                        } else {
                            adapter.updateCollectUI(idx, item.collected)
                            toast((body?.get("msg") ?: "操作失败").toString())
                        }
                    }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    runOnUiThread {
                        adapter.updateCollectUI(idx, item.collected)
                        toast("网络错误：${t.message}")
                    }
                }
            })
    }

    /**
     * Only the page right after the one being viewed is cached. Each selection starts a new
     * thread, and cacheVideo returns early when the cache already holds bytes for that URL.
     */
    private fun preloadNext(position: Int) {
        val nextIdx = position + 1
        if (nextIdx >= posts.size) return
        val videoUrl = ImageUrlHelper.fix(posts[nextIdx].videoUrl)
        if (videoUrl.isEmpty()) return
        Thread { cacheVideo(videoUrl) }.start()
    }

    // Reads up to the first 5 MB of the video into the shared cache, unless part of it is cached already
    private fun cacheVideo(videoUrl: String) {
        try {
            val cache = VideoCacheManager.getCache()
            // Counts cached bytes from offset 0 under the URL key. Any positive count, even a
            // partial one, skips the download.
            val cachedBytes = cache.getCachedBytes(videoUrl, 0, Long.MAX_VALUE)
            if (cachedBytes > 0) return

            val dataSourceFactory = DefaultDataSource.Factory(MyApp.context)
            val cacheDataSourceFactory = CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(dataSourceFactory)

            val dataSource = cacheDataSourceFactory.createDataSource()
            val dataSpec = DataSpec.Builder()
                .setUri(videoUrl)
                .setKey(videoUrl)
                .setLength(1024 * 1024 * 5L)
                .build()

            try {
                dataSource.open(dataSpec)
                val bufferSize = 64 * 1024
                val buffer = ByteArray(bufferSize)
                var totalRead = 0L
                val maxPreload = 1024 * 1024 * 5L

                // Reads are used only to pull data through CacheDataSource, which writes it to the
                // cache. The buffer contents are thrown away. With full 64 KiB reads, reaching 5
                // MB takes 80 passes.
                while (totalRead < maxPreload) {
                    val read = dataSource.read(buffer, 0, bufferSize)
                    if (read < 0) break
                    totalRead += read
                }
            } finally {
                // Closing in finally releases the source even when a read throws. The outer catch
                // then discards that exception, so caching failures never reach the UI.
                dataSource.close()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * isFollowed is the state before the tap and chooses between unfollow and follow. A logged-out
     * user gets a dialog that can open LoginActivity instead of a request.
     */
    private fun doToggleFollow(item: PostItem, isFollowed: Boolean) {
        if (!session.isLoggedIn()) {
            AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("请先登录后再关注")
                .setPositiveButton("去登录") { _, _ ->
                    startActivity(Intent(this, LoginActivity::class.java))
                }
                .setNegativeButton("取消", null)
                .show()
            return
        }
        val userId = session.userId
        val apiCall = if (isFollowed) {
            RetrofitClient.api.unfollow(userId, item.authorId)
        } else {
            RetrofitClient.api.follow(userId, item.authorId)
        }
        apiCall.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                @Suppress("UNCHECKED_CAST")
                val body = response.body() as? Map<String, Any>
                runOnUiThread {
                    if (body?.get("code") == 200.0) {
                        if (isFollowed) {
                            // The shared FollowCacheManager is updated before the page refresh, so
                            // updateFollowUIAt can read the new state from it.
                            FollowCacheManager.removeLocal(item.authorId)
                            toast("已取消关注")
                        } else {
                            FollowCacheManager.addLocal(item.authorId)
                            toast("已关注")
                        }
                        // Only the page of the first post by this author is refreshed.
                        val idx = posts.indexOfFirst { it.authorId == item.authorId }
                        if (idx >= 0) {
                            adapter.updateFollowUIAt(idx)
                        }
                    } else {
                        toast(body?.get("msg")?.toString() ?: "操作失败")
                    }
                }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread {
                    toast("网络错误：${t.message}")
                }
            }
        })
    }

    /**
     * The guard, then the getOrNull bounds check, keep each valid position at one request. On
     * success the page shows the server's "viewCount", or 0 if that field is missing. Failures are
     * ignored.
     */
    private fun incViewAt(position: Int) {
        if (countedPositions.contains(position)) return
        val item = posts.getOrNull(position) ?: return
        countedPositions.add(position)
        RetrofitClient.api.postView(item.id).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                @Suppress("UNCHECKED_CAST")
                val body = response.body() as? Map<String, Any> ?: return
                if (body["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val data = body["data"] as? Map<String, Any> ?: return
                val newCount = (data["viewCount"] as? Double)?.toInt() ?: 0
                runOnUiThread { adapter.updateViewCount(position, newCount) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    private fun openCommentSheet(item: PostItem) {
        CommentSheetDialog(this, item.id, session).show()
    }

    /**
     * Optimistic like. For example, with liked=false and likeCount=10 the page shows true and 11
     * at once. A network failure or non-200 code restores false and 10. A success takes the
     * server's liked and likeCount.
     */
    private fun doLike(item: PostItem) {
        if (!LoginPrompt.require(this)) return
        val idx = posts.indexOfFirst { it.id == item.id }
        if (idx < 0) return
        val newLiked = !item.liked
        val newCount = if (newLiked) item.likeCount + 1 else item.likeCount - 1
        adapter.updateLikeUI(idx, newLiked, newCount)
        RetrofitClient.api.postLike(item.id, session.userId)
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    @Suppress("UNCHECKED_CAST")
                    val serverBody = response.body() as? Map<String, Any>
                    if (serverBody == null || serverBody["code"] != 200.0) {
                        runOnUiThread {
                            adapter.updateLikeUI(idx, item.liked, item.likeCount)
                            toast((serverBody?.get("msg") ?: "操作失败").toString())
                        }
                        return
                    }
                    @Suppress("UNCHECKED_CAST")
                    val data = serverBody["data"] as? Map<String, Any> ?: return
                    val serverCount = (data["likeCount"] as? Double)?.toInt() ?: return
                    val serverLiked = data["liked"] as? Boolean ?: return
                    runOnUiThread { adapter.updateLikeUI(idx, serverLiked, serverCount) }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    runOnUiThread {
                        adapter.updateLikeUI(idx, item.liked, item.likeCount)
                        toast("操作失败：${t.message}")
                    }
                }
            })
    }

    private fun gotoAuthor(item: PostItem) {
        // Posts parsed without a "userId" have authorId 0, so tapping the author does nothing for
        // them.
        if (item.authorId <= 0) return
        val intent = Intent(this, UserProfileActivity::class.java)
        intent.putExtra("userId", item.authorId)
        startActivity(intent)
    }

    private fun sharePost(item: PostItem) {
        // Passes the post's fields through unchanged. images is always empty for posts built by
        // parsePost.
        ShareHelper.show(this, item.title, item.content, session.userId,
            images = item.images, videoUrl = item.videoUrl, coverUrl = item.coverUrl, contentType = item.type, originPostId = item.id,
            originAuthor = item.authorName)
    }

    /**
     * Tapping an option shows a toast with that option's label.
     */
    private fun showReportDialog() {
        val options = arrayOf("垃圾广告", "色情低俗", "违法违规", "侵犯隐私", "骚扰诽谤", "其他")
        AlertDialog.Builder(this)
            .setTitle("投诉")
            .setItems(options) { _, which -> toast("已提交投诉：${options[which]}") }
            .setNegativeButton("取消", null)
            .show()
    }

    override fun onResume() {
        super.onResume()
        // The adapter exists only after the list has loaded, and resume is skipped while there is
        // nothing to play. releaseAll forgot the playing page, so it is recorded again first.
        if (::adapter.isInitialized && posts.isNotEmpty()) { adapter.switchTo(binding.vpVideos.currentItem); adapter.resume() }
    }

    /**
     * All three teardown callbacks release the adapter's players. onPause alone covers the usual
     * path, and the same guard as onResume is needed because the adapter may never have been
     * built.
     */
    override fun onPause() { super.onPause(); if (::adapter.isInitialized) adapter.releaseAll() }
    override fun onStop() { super.onStop(); if (::adapter.isInitialized) adapter.releaseAll() }
    override fun onDestroy() { super.onDestroy(); if (::adapter.isInitialized) adapter.releaseAll() }

    /**
     * Uses the activity as context, so it must run on the UI thread. Callbacks wrap their calls to
     * it in runOnUiThread.
     */
    private fun toast(msg: String) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
}
