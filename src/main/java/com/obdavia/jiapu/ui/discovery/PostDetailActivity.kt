/*
 * Shows one discovery post with its comment thread and bottom action bar, for the post id passed
 * in the launching intent. onCreate wires the listeners and then starts three separate Retrofit
 * calls. The detail call goes through parsePost into the post field and then renderDetail. The
 * comment call feeds CommentAdapter. A one-shot view report may patch the view count. Like,
 * collect, comment and delete do not edit the screen themselves; on success they re-run loadDetail
 * and/or loadComments, so the server's numbers replace local ones. The post field is shared state
 * read by sharing, the view-count patch and finish, which hands the latest counts back to the
 * caller.
 */
package com.obdavia.jiapu.ui.discovery

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityPostDetailBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.auth.LoginActivity
import com.obdavia.jiapu.ui.family.FamilyDetailActivity
import com.obdavia.jiapu.ui.family.PhotoPreviewActivity
import com.obdavia.jiapu.ui.home.MasterDetailActivity
import com.obdavia.jiapu.ui.message.UserProfileActivity
import com.obdavia.jiapu.ui.message.VideoPlayDialog
import com.obdavia.jiapu.ui.shortplay.ShortPlayPlayerActivity
import com.obdavia.jiapu.util.ApiErrorHelper
import com.obdavia.jiapu.util.AvatarBadgeHelper
import com.obdavia.jiapu.util.BitmapDecodeHelper
import com.obdavia.jiapu.util.CommentInputHelper
import com.obdavia.jiapu.util.CommentThread
import com.obdavia.jiapu.util.FollowCacheManager
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.KeyboardHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.ShareHelper

import java.net.HttpURLConnection
import java.net.URL

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PostDetailActivity : AppCompatActivity() {

    /**
     * View binding, created first in onCreate; every other method reaches views through it, so
     * nothing may run before inflation.
     */
    private lateinit var binding: ActivityPostDetailBinding
    private lateinit var session: SessionManager
    private lateinit var followSp: SharedPreferences
    private lateinit var commentAdapter: CommentAdapter
    /**
     * Stays null until onCreate attaches the helper; every use goes through ?., so before that
     * submit, reset and replyTo do nothing.
     */
    private var commentInput: CommentInputHelper? = null

    /**
     * A value of 0 or less means no usable id. onCreate finishes early in that case, and
     * reportViewOnce and showReportDialog check it again.
     */
    private var postId: Long = 0
    /**
     * The last parsed detail, or null until the first successful loadDetail. While it is null,
     * sharePost returns early and finish sets no result.
     */
    private var post: PostItem? = null
    /**
     * Set before the view request is sent, so a second call never counts twice, even if the first
     * request failed.
     */
    private var viewCounted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPostDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Runs right after setContentView so the insets listener is in place before the first
        // layout pass.
        setupDetailWindow()

        session = SessionManager(this)
        followSp = getSharedPreferences("post_follow", MODE_PRIVATE)

        postId = intent.getLongExtra("postId", 0)
        // focusCommentId is a property declared further down the class; 0 means no comment needs
        // to be brought into view.
        focusCommentId = intent.getLongExtra("focusCommentId", 0)

        binding.ivBack.setOnClickListener { finish() }
        binding.ivReport.setOnClickListener { showReportDialog() }
        binding.llShare.setOnClickListener { sharePost() }
        binding.llLike.setOnClickListener { doLike() }
        binding.llCollect.setOnClickListener { doCollect() }
        binding.btnSend.setOnClickListener { sendComment() }
        // The lambda forwards the four values the helper reports to the four-argument sendComment,
        // which does the login check and the request.
        commentInput = CommentInputHelper.attach(this, binding.etComment) { parentId, replyToUserId, replyToName, content ->
            sendComment(parentId, replyToUserId, replyToName, content)
        }

        // Each callback gets the clicked comment: likes use its id, profile taps its userId, and
        // replies and deletes get the whole node.
        commentAdapter = CommentAdapter(
            onLikeClick = { doLikeComment(it.id) },
            onReplyClick = { showReplyDialog(it) },
            onDeleteClick = { confirmDeleteComment(it) },
            onAvatarClick = { gotoUserProfile(it.userId) }
        )
        binding.rvComments.layoutManager = LinearLayoutManager(this)
        binding.rvComments.adapter = commentAdapter

        // Listeners and the adapter are already wired at this point. The return stops all three
        // network calls from running with an id of 0.
        if (postId <= 0) {
            toast("帖子不存在")
            finish()
            return
        }
        // The three calls run in no fixed order. If the view report answers before the detail, its
        // count is dropped and the detail's own viewCount is shown.
        loadDetail()
        loadComments()
        reportViewOnce()
    }

    /**
     * Gives the page fixed colours and elevation, then sizes the top and bottom bars from the
     * system-bar and keyboard insets.
     */
    private fun setupDetailWindow() {
        val density = resources.displayMetrics.density
        binding.root.setBackgroundColor(Color.WHITE)
        binding.nsvContent.setBackgroundColor(0xFFFDF8F0.toInt())
        binding.topBar.setBackgroundColor(Color.WHITE)
        binding.llBottomBar.setBackgroundColor(Color.WHITE)
        binding.topBar.elevation = dp(density, 8).toFloat()
        binding.llBottomBar.elevation = dp(density, 8).toFloat()

        // Runs on every insets dispatch, including when the keyboard opens or closes, so both bars
        // are resized each time.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // Example: density 3 and a 72 px status bar give 156 + 72 = 228 px. The matching top
            // padding keeps the bar's contents below the status bar.
            val topHeight = dp(density, 52) + bars.top

            val topParams = binding.topBar.layoutParams
            // layoutParams is reassigned only when the height really changes, because each
            // assignment asks for a new layout pass.
            if (topParams.height != topHeight) {
                topParams.height = topHeight
                binding.topBar.layoutParams = topParams
            }
            binding.topBar.setPadding(dp(density, 8), bars.top, dp(density, 8), 0)

            // While the keyboard is showing, its height is used instead of the navigation bar, so
            // the comment bar sits on top of the keyboard. Example: density 3 and a 48 px
            // navigation bar give 174 + 48 = 222 px; a 900 px keyboard gives 174 + 900 = 1074 px.
            val bottomInset = if (ime.bottom > 0) ime.bottom else bars.bottom
            val bottomHeight = dp(density, 58) + bottomInset
            val bottomParams = binding.llBottomBar.layoutParams
            if (bottomParams.height != bottomHeight) {
                bottomParams.height = bottomHeight
                binding.llBottomBar.layoutParams = bottomParams
            }
            binding.llBottomBar.setPadding(dp(density, 12), 0, dp(density, 12), bottomInset)
            // Keeps the top bar drawn above the scrolling content that shares the root.
            binding.topBar.bringToFront()
            // The insets are returned without being consumed, so child views still receive them.
            insets
        }
        // Asks for an insets dispatch now, so the bars are sized without waiting for some other
        // change.
        ViewCompat.requestApplyInsets(binding.root)
    }

    /**
     * Truncates toward zero: at density 2.625, 52 dp becomes 136.5, which is stored as 136 px.
     */
    private fun dp(density: Float, value: Int): Int = (value * density).toInt()

    /** 进入详情记一次浏览量；失败静默，不影响阅读 */
    private fun reportViewOnce() {
        if (viewCounted || postId <= 0) return
        viewCounted = true
        RetrofitClient.api.postView(postId).enqueue(object : Callback<Map<String, Any?>> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                // Numbers in these untyped maps are compared as Double all through this class, so
                // the code is checked against 200.0. A missing body, a different code or a missing
                // data map ends the callback silently.
                val data = response.body()?.takeIf { it["code"] == 200.0 }
                    ?.get("data") as? Map<String, Any?> ?: return
                // A viewCount that is absent or not a Double also ends the callback silently.
                val count = (data["viewCount"] as? Double)?.toInt() ?: return
                runOnUiThread {
                    // 仅在浏览量变化时更新，其余帖子数据保持不变
                    val cur = post
                    // Does nothing while post is still null or already holds the same count.
                    if (cur != null && cur.viewCount != count) {
                        refreshViewCountText(count)
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) { }
        })
    }

    private fun refreshViewCountText(newCount: Int) {
        // copy keeps every other field, so finish later reports the new view count along with the
        // unchanged likes and comments.
        post = post?.copy(viewCount = newCount)
        binding.tvViewCount.text = "$newCount 次观看"
    }

    /**
     * Called on open and again after like, collect, comment and delete. Each success replaces post
     * completely and re-renders it. A null body, such as after an HTTP error, changes nothing. A
     * non-200 code shows the server message and closes the screen.
     */
    private fun loadDetail() {
        RetrofitClient.api.postDetail(postId, session.userId).enqueue(object : Callback<Map<String, Any?>> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val body = response.body()
                if (body != null && body["code"] == 200.0) {
                    // If data is missing, post keeps its old value and nothing is re-rendered.
                    val data = body["data"] as? Map<String, Any?> ?: return
                    val item = parsePost(data)
                    // post is assigned on the callback thread, before renderDetail is queued on
                    // the UI thread.
                    post = item
                    runOnUiThread { renderDetail(item) }
                } else if (body != null) {
                    runOnUiThread { toast(ApiErrorHelper.messageOf(body)); finish() }
                }
            }

            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    @Suppress("UNCHECKED_CAST")
    private fun parsePost(m: Map<String, Any?>): PostItem {
        val images = (m["images"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
        return PostItem(
            id = (m["id"] as? Double)?.toLong() ?: 0,
            type = (m["type"] as? Double)?.toInt() ?: 1,
            title = m["title"] as? String ?: "",
            content = m["content"] as? String ?: "",
            images = images,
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
            collected = m["collected"] as? Boolean ?: false,
            refPlayId = (m["refPlayId"] as? Double)?.toLong() ?: 0,
            refFamilyId = (m["refFamilyId"] as? Double)?.toLong() ?: 0,
            refMasterId = (m["refMasterId"] as? Double)?.toLong() ?: 0
        )
    }

    /** 短剧分享卡片：跳转短剧播放页 */
    private fun openSharedPlay(item: PostItem) {
        // Only posts that point to a short drama open the player. The cover is the first image, or
        // coverUrl when there are no images. Playback always starts at episode 1, position 0.
        if (item.refPlayId <= 0) return
        val intent = Intent(this, ShortPlayPlayerActivity::class.java)
        intent.putExtra("playId", item.refPlayId)
        intent.putExtra("playTitle", item.title)
        intent.putExtra("coverUrl", item.images.firstOrNull() ?: item.coverUrl)
        intent.putExtra("startEpisodeNo", 1)
        intent.putExtra("startPositionMs", 0L)
        startActivity(intent)
    }

    /**
     * Runs after every successful loadDetail, so each branch below sets visibility and click
     * listeners itself, replacing whatever the previous render left.
     */
    private fun renderDetail(item: PostItem) {
        // 作者信息
        AvatarBadgeHelper.applySmall(
            binding.flAuthorAvatar,
            item.authorAvatar,
            item.authorLevel,
            item.authorSurname,
            isPromoter = false,
            isPermanent = false
        )
        binding.tvAuthorName.text = item.authorName
        binding.tvTime.text = item.createdAt
        binding.flAuthorAvatar.setOnClickListener { gotoUserProfile(item.authorId) }
        binding.llAuthorInfo.setOnClickListener { gotoUserProfile(item.authorId) }

        // 标签
        val (label, bg, color) = when {
            item.refPlayId > 0L -> Triple("短剧", 0xFFFFEBEE.toInt(), 0xFFD32F2F.toInt())
            item.type == 2 -> Triple("视频", 0xFFE3F2FD.toInt(), 0xFF1976D2.toInt())
            item.type == 3 -> {
                // 取标题首字作为姓氏
                val familyName = item.title.take(1).ifEmpty { "姓" } + "氏文化贴"
                Triple(familyName, 0xFFF3E5F5.toInt(), 0xFF7B1FA2.toInt())
            }
            else -> Triple("图文", 0xFFFFF3E0.toInt(), 0xFFFF9800.toInt())
        }
        binding.tvTag.text = label
        binding.tvTag.setBackgroundColor(bg)
        binding.tvTag.setTextColor(color)

        // 关注按钮
        setupFollowButton(item.authorId)

        // 标题（文化贴取 " - " 之后的部分；视频和短剧分享显示完整标题）
        if (item.type == 3 && item.title.isNotEmpty()) {
            // Only the text after the first " - " is kept, and then trimmed. A title with no
            // separator gives an empty string and hides the view.
            val topicTitle = item.title.substringAfter(" - ", "").trim()
            if (topicTitle.isNotEmpty()) {
                binding.tvTitle.visibility = View.VISIBLE
                binding.tvTitle.text = topicTitle
            } else {
                binding.tvTitle.visibility = View.GONE
            }
            binding.tvTitle.setOnClickListener(null)
        } else if ((item.type == 2 || item.refPlayId > 0) && item.title.isNotEmpty()) {
            binding.tvTitle.visibility = View.VISIBLE
            // The emoji prefix and the tap-to-play action apply only to short-drama shares; plain
            // video titles get no listener.
            binding.tvTitle.text = if (item.refPlayId > 0) "🎬 ${item.title}" else item.title
            binding.tvTitle.setOnClickListener(
                if (item.refPlayId > 0) View.OnClickListener { openSharedPlay(item) } else null
            )
        } else {
            binding.tvTitle.visibility = View.GONE
            binding.tvTitle.setOnClickListener(null)
        }

        // 分享卡片点击跳转
        if (item.refPlayId > 0) {
            val listener = View.OnClickListener { openSharedPlay(item) }
            binding.tvContent.setOnClickListener(listener)
            binding.glImages.setOnClickListener(listener)
        } else if (item.refFamilyId > 0) {
            val listener = View.OnClickListener {
                startActivity(Intent(this, FamilyDetailActivity::class.java).apply {
                    putExtra("familyId", item.refFamilyId)
                })
            }
            binding.tvContent.setOnClickListener(listener)
            binding.glImages.setOnClickListener(listener)
        } else if (item.refMasterId > 0) {
            val listener = View.OnClickListener {
                startActivity(Intent(this, MasterDetailActivity::class.java).apply {
                    putExtra("masterId", item.refMasterId)
                })
            }
            binding.tvContent.setOnClickListener(listener)
            binding.glImages.setOnClickListener(listener)
        } else {
            binding.tvContent.setOnClickListener(null)
            binding.glImages.setOnClickListener(null)
        }

        // 内容
        val displayContent: String = if (item.type == 3) {
            val rawContent = item.content.trim()
            rawContent.replace(Regex("^[\\u4e00-\\u9fa5]{1,2}氏文化贴[\\s\\n:：-]*"), "").trim()
        } else {
            trimTitleFromContent("", item.content)
        }
        
        // Inline mode is chosen for an [img] marker or a relative /uploads path with an image
        // extension. A bare http URL is not enough to choose it here.
        val hasInlineImages = displayContent.contains("[img]") || Regex("""/uploads/[a-zA-Z0-9_\-./]+?\.(?:jpg|jpeg|png|gif|webp|bmp)""", RegexOption.IGNORE_CASE).containsMatchIn(displayContent)

        // Culture posts and posts with inline images have their text filled in later by a
        // background thread. The image grid is still shown for images.
        if (item.type == 3 || hasInlineImages) {
            binding.tvContent.visibility = View.VISIBLE
            if (item.images.isNotEmpty()) {
                binding.glImages.visibility = View.VISIBLE
                renderImages(item.images, shareImageTap(item))
            } else {
                binding.glImages.visibility = View.GONE
            }
            renderInlineContent(binding.tvContent, displayContent)
        } else {
            // In the plain path the text is set right away, and empty text hides the view.
            val contentText = displayContent.trim()
            if (contentText.isNotEmpty()) {
                binding.tvContent.visibility = View.VISIBLE
                binding.tvContent.text = contentText
            } else {
                binding.tvContent.visibility = View.GONE
            }
            if (item.images.isNotEmpty()) {
                binding.glImages.visibility = View.VISIBLE
                renderImages(item.images, shareImageTap(item))
            } else {
                binding.glImages.visibility = View.GONE
            }
        }

        // The video frame is shown only for type 2 with a URL. The cover loads only when coverUrl
        // is set, and a tap opens the player dialog.
        if (item.type == 2 && item.videoUrl.isNotEmpty()) {
            binding.flVideo.visibility = View.VISIBLE
            if (item.coverUrl.isNotEmpty()) {
                GlideSafe.of(this)
                    .load(ImageUrlHelper.fix(item.coverUrl))
                    .into(binding.ivVideoCover)
            }
            binding.flVideo.setOnClickListener { playVideo(item.videoUrl) }
        }

        // 浏览量、地点标签和话题标签
        binding.tvViewCount.text = "${item.viewCount} 次观看"
        // Tags are read from the raw content, because the cleaned display text has already had its
        // leading # @ [ ] markers removed.
        renderTags(item.content)

        // 互动数据
        binding.tvLikeCount.text = "${item.likeCount}"
        binding.ivLike.setImageResource(R.drawable.ic_thumb_up)
        binding.ivLike.setColorFilter(
            if (item.liked) 0xFFE53935.toInt() else 0xFF999999.toInt()
        )
        binding.ivCollect.setImageResource(
            if (item.collected) android.R.drawable.btn_star_big_on
            else android.R.drawable.btn_star_big_off
        )
        binding.ivCollect.setColorFilter(
            if (item.collected) 0xFFFFC94A.toInt() else 0xFF999999.toInt()
        )
        binding.tvCommentCount.text = "${item.commentCount}"
        // loadComments also writes this header, using the list's total; the call that finishes
        // last decides the number shown.
        binding.tvCommentSection.text = "全部评论（${item.commentCount}）"
    }

    /**
     * 去掉开头的【标题】与话题、地点、方括号前缀，
     * 以及与标题重复的开头部分
     */
    private fun trimTitleFromContent(title: String, content: String): String {
        // Empty input is returned as it is. Otherwise the first 【…】 block is removed, then any
        // leading run of #word, @word and [..] tokens. Example: "【题】\n#家风 @杭州 正文" becomes "正文".
        if (content.isEmpty()) return content
        // 去除多种格式的标题前缀
        var result = content.trim()
            .replace(Regex("^【.+?】\\s*\\n?"), "")
            .trimStart()
            .replace(Regex("^(#[^\\s]+\\s*|@[^\\s]+\\s*|\\[[^\\]]+\\]\\s*)+"), "")
            .trimStart()
        // The title is stripped only when it is non-empty and begins the remaining text; the only
        // caller here passes "".
        if (title.isNotEmpty() && result.startsWith(title)) {
            result = result.substring(title.length).trimStart()
        }
        return result
    }


    /** 解析并展示话题标签、@地点、[话题] */
    private fun renderTags(content: String) {
        // Only the first match of each pattern is used. The # pattern stops at whitespace, @ or [,
        // and the @ pattern stops at whitespace, # or [. Example: "#家风 @杭州 [族谱]" gives 家风, 杭州 and
        // 族谱.
        val regexAt = Regex("""#([^\s@\[]+)""")      // #话题
        val regexLoc = Regex("""@([^\s#\[]+)""")     // @地点
        // The negative lookahead skips [img] and [/img], so image markers never show up as bracket
        // tags.
        val regexBracket = Regex("""\[(?!/?img\])([^\]]+)\]""")  // [话题]，图片的 [img]/[/img] 不算
        val topic = regexAt.find(content)?.groupValues?.get(1) ?: ""
        val location = regexLoc.find(content)?.groupValues?.get(1) ?: ""
        val bracket = regexBracket.find(content)?.groupValues?.get(1) ?: ""

        // 话题 tag（#话题 / [话题]）
        binding.llTags.removeAllViews()
        val tags = mutableListOf<Pair<String, Int>>()
        if (topic.isNotEmpty()) tags.add("#$topic" to 0xFFFF9800.toInt())
        if (bracket.isNotEmpty()) tags.add("[$bracket]" to 0xFF7B1FA2.toInt())
        if (tags.isNotEmpty()) {
            binding.llTags.visibility = View.VISIBLE
            tags.forEach { (text, color) ->
                binding.llTags.addView(TextView(this).apply {
                    this.text = text
                    textSize = 12f
                    setTextColor(color)
                    setBackgroundColor(0x0F000000)
                    // Padding and margin are raw pixel values, not dp.
                    setPadding(16, 6, 16, 6)
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { marginEnd = 8 }
                })
            }
        } else {
            binding.llTags.visibility = View.GONE
        }

        // 地点标签
        if (location.isNotEmpty()) {
            binding.tvLocationTag.visibility = View.VISIBLE
            binding.tvLocationTag.text = "📍 $location"
        } else {
            binding.tvLocationTag.visibility = View.GONE
        }
    }

    /**
     * Applies the same leading-prefix cleanup as trimTitleFromContent. Each call starts a new
     * thread, because buildInlineSpannable downloads images while it runs.
     */
    private fun renderInlineContent(textView: TextView, content: String) {
        // 去除开头的【标题】及话题、地点、方括号标签
        val cleaned = content
            .replace(Regex("^【.+?】\\s*\\n?"), "")
            .replace(Regex("^(#[^\\s]+\\s*|@[^\\s]+\\s*|\\[[^\\]]+\\]\\s*)+"), "")
            .trim()
        // 在子线程下载图片并构建 Spannable，避免阻塞 UI
        Thread {
            val spannable = buildInlineSpannable(cleaned)
            runOnUiThread {
                // When the screen is already finishing, the finished text is not applied.
                if (!isFinishing) {
                    textView.text = spannable
                }
            }
        }.start()
    }

    /** 构建富文本 Spannable：在文字中穿插渲染内联图片 */
    private fun buildInlineSpannable(content: String): SpannableStringBuilder {
        val cleaned = content
            .replace("[img]", "")
            .replace("[/img]", "")
            .replace("[图片]", "")
        // 移除 <img> 标签（保留 src）
        val noImg = cleaned.replace(Regex("""(?is)<\s*img[^>]*src\s*=\s*["']?([^"'>\s]+)[^>]*>"""), " $1 ")
        // 块级标签换行
        val withBreaks = noImg
            .replace(Regex("""(?i)<br\s*/?>"""), "\n")
            .replace(Regex("""(?i)</(p|div|h[1-6]|li|tr)>"""), "\n")
        // 移除剩余标签并还原常见实体
        val textOnly = withBreaks
            .replace(Regex("""(?i)<[^>]+>"""), "")
            .replace("&nbsp;", " ").replace("&amp;", "&")
            .replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&#39;", "'")
            .replace(Regex("""\n{3,}"""), "\n\n").trim()
        // 匹配图片 URL
        val imgUrlPattern = Regex("""(?:https?://[^\s"'）)]+?\.(?:jpg|jpeg|png|gif|webp|bmp)(?:\?[^\s"'）)]*)?)|(?:/uploads/[a-zA-Z0-9_\-./]+?\.(?:jpg|jpeg|png|gif|webp|bmp))""", RegexOption.IGNORE_CASE)
        val sb = SpannableStringBuilder()
        var lastIndex = 0
        imgUrlPattern.findAll(textOnly).forEach { match ->
            // 添加前面的文字
            val nonImg = textOnly.substring(lastIndex, match.range.first)
            sb.append(nonImg)
            val imgUrl = match.value
            // 添加占位符
            val phStart = sb.length
            // U+FFFC is one placeholder character that the ImageSpan covers.
            sb.append("\uFFFC")
            // 下载图片，宽度不超过屏幕宽减去 32dp，按原比例缩放
            val bmp = downloadBitmap(imgUrl)
            if (bmp != null) {
                // Example: a 1080 px wide screen at density 3 gives maxW 984. A 2000×1500 bitmap
                // is drawn at 984×738; a 400×300 bitmap stays 400×300 because targetW never goes
                // above the bitmap's width.
                val maxW = (resources.displayMetrics.widthPixels - 32f * resources.displayMetrics.density).toInt()
                val ratio = bmp.height.toFloat() / bmp.width
                val targetW = minOf(maxW, bmp.width)
                val targetH = (targetW * ratio).toInt()
                val bd = BitmapDrawable(resources, bmp)
                bd.setBounds(0, 0, targetW, targetH)
                val imgSpan = ImageSpan(bd, ImageSpan.ALIGN_BOTTOM)
                sb.setSpan(imgSpan, phStart, phStart + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else {
                // A failed download swaps the one placeholder character for the visible failure
                // text.
                sb.replace(phStart, phStart + 1, "[图片加载失败]")
            }
            // range.last is inclusive, so +1 resumes right after the URL.
            lastIndex = match.range.last + 1
        }
        // 添加剩余文字
        if (lastIndex < textOnly.length) {
            sb.append(textOnly.substring(lastIndex))
        }
        return sb
    }

    /** 下载图片 Bitmap（用于富文本 ImageSpan，按屏幕宽度在 720~1440 像素之间降采样） */
    private fun downloadBitmap(url: String): Bitmap? {
        return try {
            val fullUrl = if (url.startsWith("http://") || url.startsWith("https://")) url
                else ImageUrlHelper.fix(url)
            val conn = URL(fullUrl).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.connect()
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val bytes = conn.inputStream.readBytes()
                    conn.disconnect()
                    val targetMin = resources.displayMetrics.widthPixels.coerceIn(720, 1440)
                    BitmapDecodeHelper.decodeSampled(bytes, targetMin)
                } else {
                    conn.disconnect()
                    null
                }
            } finally {
                // The finally block disconnects on every path, including when reading or decoding
                // throws.
                conn.disconnect()
            }
        } catch (e: Exception) { null }
    }

    private fun playVideo(videoUrl: String) {
        if (videoUrl.isEmpty()) { toast("视频地址为空"); return }
        // The URL goes through ImageUrlHelper.fix before it reaches the dialog.
        val url = ImageUrlHelper.fix(videoUrl)
        val dialog = VideoPlayDialog(this, url)
        dialog.show()
    }

    /**
     * The button is hidden only when a logged-in user views their own post. Otherwise the cached
     * state is shown at once and may be corrected by the server.
     */
    private fun setupFollowButton(authorId: Long) {
        val myId = session.userId
        if (myId > 0 && authorId == myId) {
            binding.btnFollow.visibility = View.GONE
            return
        }
        binding.btnFollow.visibility = View.VISIBLE

        val localFollowed = FollowCacheManager.isFollowing(authorId)
        updateFollowUI(localFollowed)

        // The server is asked only when the follow cache has not been loaded and the user is
        // logged in. A positive answer is added to the cache; a negative one only updates the
        // button.
        if (!FollowCacheManager.loaded && session.isLoggedIn()) {
            RetrofitClient.api.isFollowing(myId, authorId).enqueue(object : Callback<Map<String, Any?>> {
                @Suppress("UNCHECKED_CAST")
                override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                    val body = response.body()
                    if (body != null && body["code"] == 200.0) {
                        val data = body["data"] as? Map<String, Any?>
                        val isFollowed = data?.get("following") as? Boolean ?: false
                        runOnUiThread {
                            if (isFollowed) FollowCacheManager.addLocal(authorId)
                            updateFollowUI(isFollowed)
                        }
                    }
                }
                override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) { }
            })
        }
        // Re-set on every render. A logged-out tap shows the login dialog instead of calling the
        // API.
        binding.btnFollow.setOnClickListener {
            if (!session.isLoggedIn()) {
                showLoginDialog()
                return@setOnClickListener
            }
            toggleFollow(authorId)
        }
    }

    /**
     * The direction comes from the cache at the moment of the tap. The button stays disabled until
     * a response or failure comes back, which blocks double submits.
     */
    private fun toggleFollow(authorId: Long) {
        val myId = session.userId
        val isFollowed = FollowCacheManager.isFollowing(authorId)
        val api = RetrofitClient.api
        val call = if (isFollowed) api.unfollow(myId, authorId)
        else api.follow(myId, authorId)

        binding.btnFollow.isEnabled = false
        call.enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                binding.btnFollow.isEnabled = true
                val body = response.body()
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        // Flips the state captured before the call, so the cache and the label
                        // change together only on success.
                        val newState = !isFollowed
                        if (newState) FollowCacheManager.addLocal(authorId)
                        else FollowCacheManager.removeLocal(authorId)
                        updateFollowUI(newState)
                        toast(if (newState) "已关注" else "已取消关注")
                        loadStats()
                    } else {
                        // Failures show the server's msg field, or a fixed fallback when there is
                        // no body or no msg.
                        val msg = body?.get("msg")?.toString() ?: "操作失败"
                        toast(msg)
                    }
                }
            }

            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                binding.btnFollow.isEnabled = true
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Used only by the follow button; the other actions rely on LoginPrompt.require.
     */
    private fun showLoginDialog() {
        AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage("请先登录后再关注")
            .setPositiveButton("去登录") { _, _ ->
                startActivity(Intent(this, LoginActivity::class.java))
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun updateFollowUI(isFollowed: Boolean) {
        if (isFollowed) {
            binding.btnFollow.text = "已关注"
            binding.btnFollow.setTextColor(0xFF666666.toInt())
            binding.btnFollow.setBackgroundResource(R.drawable.bg_follow_done)
        } else {
            binding.btnFollow.text = "关注"
            binding.btnFollow.setTextColor(0xFFFFFFFF.toInt())
            binding.btnFollow.setBackgroundResource(R.drawable.bg_follow_btn)
        }
    }

    private fun gotoUserProfile(userId: Long) {
        // Ids of 0 or less, such as parse defaults for a missing author, are ignored.
        if (userId <= 0) return
        startActivity(Intent(this, UserProfileActivity::class.java).apply {
            putExtra("userId", userId)
        })
    }

    private fun showReportDialog() {
        // The login check comes first, so a logged-out user is prompted before the id is checked.
        if (!LoginPrompt.require(this)) return
        if (postId <= 0) {
            toast("帖子不存在")
            return
        }
        val reasons = arrayOf("垃圾广告", "色情低俗", "违法违规", "侵犯隐私", "骚扰谩骂", "其他")
        AlertDialog.Builder(this)
            .setTitle("举报内容")
            .setItems(reasons) { _, which ->
                submitReport(reasons[which])
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun submitReport(reason: String) {
        RetrofitClient.api.postReport(postId, reason).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val b = response.body()
                runOnUiThread {
                    if (b != null && b["code"] == 200.0) {
                        // On success the server's msg is preferred over the built-in confirmation.
                        toast(b["msg"]?.toString() ?: "举报已提交，我们会尽快处理")
                    } else {
                        toast(b?.get("msg")?.toString() ?: "举报提交失败")
                    }
                }
            }

            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Returns a tap action only for family or master references. For short-drama shares and plain
     * posts it returns null, so tapping an image opens the photo preview.
     */
    private fun shareImageTap(item: PostItem): (() -> Unit)? = when {
        item.refFamilyId > 0 -> {
            {
                startActivity(Intent(this, FamilyDetailActivity::class.java).apply {
                    putExtra("familyId", item.refFamilyId)
                })
            }
        }
        item.refMasterId > 0 -> {
            {
                startActivity(Intent(this, MasterDetailActivity::class.java).apply {
                    putExtra("masterId", item.refMasterId)
                })
            }
        }
        else -> null
    }

    /**
     * Columns: 1 image → 1, 2 or 4 → 2, anything else → 3. Example at 1080 px and density 3:
     * available is 912 and the gap is 9, so three columns give 304 − 18 = 286 px squares. One
     * column gives 894 wide and min(670, 840) = 670 high.
     */
    private fun renderImages(urls: List<String>, onImageTap: (() -> Unit)? = null) {
        binding.glImages.removeAllViews()
        val density = resources.displayMetrics.density
        val available = resources.displayMetrics.widthPixels - 56f * density
        val gap = 3f * density
        val cols = when {
            urls.size == 1 -> 1
            urls.size == 2 || urls.size == 4 -> 2
            else -> 3
        }
        binding.glImages.columnCount = cols
        // 2×gap is subtracted because each cell has a gap-sized margin on both sides.
        val imgW = (available / cols).toInt() - (2f * gap).toInt()
        val imgH = if (cols == 1) minOf((imgW * 0.75f).toInt(), (280 * density).toInt()) else imgW
        urls.forEach { url ->
            val iv = ImageView(this).apply {
                layoutParams = GridLayout.LayoutParams().apply {
                    width = imgW; height = imgH
                    val margin = gap.toInt()
                    setMargins(margin, margin, margin, margin)
                }
                scaleType = ImageView.ScaleType.CENTER_CROP
                GlideSafe.of(this@PostDetailActivity).load(ImageUrlHelper.fix(url))
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .into(this)
                setOnClickListener {
                    // A reference tap replaces the preview; return keeps the preview from opening
                    // as well.
                    if (onImageTap != null) {
                        onImageTap.invoke()
                        return@setOnClickListener
                    }
                    val intent = android.content.Intent(this@PostDetailActivity, PhotoPreviewActivity::class.java)
                    intent.putStringArrayListExtra("urls", ArrayList(urls))
                    // The description list has the same length as the URL list, with one empty
                    // string for each image.
                    intent.putStringArrayListExtra("descs", ArrayList(urls.map { "" }))
                    // indexOf finds the first occurrence, so a duplicate URL opens the preview at
                    // its first copy.
                    intent.putExtra("index", urls.indexOf(url))
                    startActivity(intent)
                }
            }
            binding.glImages.addView(iv)
        }
    }

    private var focusCommentId = 0L

    /**
     * Scrolls three times, at about 260, 600 and 940 ms, because the rows and images above can
     * still be laying out and moving the target. The target is the first comment row, or the
     * section header when there is none. Its offset is the sum of view.top values up the parent
     * chain to the scroll view, minus 12 px, and never below 0.
     */
    private fun scrollToCommentSection(attempt: Int = 0) {
        binding.nsvContent.postDelayed({
            // Stops if the activity is closing or gone before the delayed action runs.
            if (isFinishing || isDestroyed) return@postDelayed
            val target = binding.rvComments.getChildAt(0) ?: binding.tvCommentSection
            var top = 0
            var view: View? = target
            while (view != null && view !== binding.nsvContent) {
                top += view.top
                view = view.parent as? View
            }
            binding.nsvContent.scrollTo(0, (top - 12).coerceAtLeast(0))
            if (attempt < 2) scrollToCommentSection(attempt + 1)
        }, if (attempt == 0) 260L else 340L)
    }

    /**
     * scrollToTopComment is true only after a comment is posted. The raw maps go straight to the
     * adapter, and the header shows the server's total rather than the list size.
     */
    private fun loadComments(scrollToTopComment: Boolean = false) {
        RetrofitClient.api.postCommentList(postId, session.userId).enqueue(object : Callback<Map<String, Any?>> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val body = response.body()
                if (body != null && body["code"] == 200.0) {
                    val data = body["data"] as? Map<String, Any?> ?: return
                    val list = data["list"] as? List<*> ?: emptyList<Any?>()
                    val total = (data["total"] as? Double)?.toInt() ?: 0
                    runOnUiThread {
                        commentAdapter.submitMaps(list as List<Map<String, Any?>>)
                        binding.tvCommentSection.text = "全部评论（$total）"
                        if (commentAdapter.isEmpty()) {
                            binding.tvNoComment.visibility = View.VISIBLE
                        } else {
                            binding.tvNoComment.visibility = View.GONE
                            if (scrollToTopComment) {
                                scrollToCommentSection()
                                binding.rvComments.scrollToPosition(0)
                            }
                            if (focusCommentId > 0) {
                                val pos = commentAdapter.positionOf(focusCommentId)
                                if (pos >= 0) {
                                    // Posting the call makes the scroll run after the adapter's
                                    // new rows have been laid out.
                                    binding.rvComments.post {
                                        binding.rvComments.smoothScrollToPosition(pos)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) { }
        })
    }

    @Suppress("UNCHECKED_CAST")
    private fun parseComment(m: Map<String, Any?>): CommentItem {
        val replies = (m["replies"] as? List<*>)?.mapNotNull { r ->
            (r as? Map<*, *>)?.let { parseCommentAny(it) }
        } ?: emptyList()
        return CommentItem(
            id = (m["id"] as? Double)?.toLong() ?: 0,
            postId = (m["postId"] as? Double)?.toLong() ?: 0,
            userId = (m["userId"] as? Double)?.toLong() ?: 0,
            parentId = (m["parentId"] as? Double)?.toLong() ?: 0,
            replyUserId = (m["replyUserId"] as? Double)?.toLong(),
            replyUserName = m["replyUserName"] as? String,
            content = m["content"] as? String ?: "",
            authorSurname = m["authorSurname"] as? String ?: "",
            likeCount = (m["likeCount"] as? Double)?.toInt() ?: 0,
            createdAt = m["createdAt"] as? String ?: "",
            authorName = m["authorName"] as? String ?: "",
            authorAvatar = m["authorAvatar"] as? String ?: "",
            authorLevel = (m["authorLevel"] as? Double)?.toInt() ?: 1,
            liked = m["liked"] as? Boolean ?: false,
            isMine = m["isMine"] as? Boolean ?: false,
            canDelete = m["canDelete"] as? Boolean ?: false,
            replies = replies
        )
    }

    @Suppress("UNCHECKED_CAST")
    private fun parseCommentAny(m: Map<*, *>): CommentItem = parseComment(m as Map<String, Any?>)

    private fun doLike() {
        if (!LoginPrompt.require(this)) return
        // After ApiErrorHelper.check accepts the body, the whole detail is reloaded so the count
        // and the icon colour come from the server.
        RetrofitClient.api.postLike(postId, session.userId).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                if (!ApiErrorHelper.check(this@PostDetailActivity, response.body())) return
                loadDetail()
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) { }
        })
    }

    private fun doCollect() {
        if (!LoginPrompt.require(this)) return
        // The toast follows the collected flag returned by the server, and the detail is reloaded
        // afterwards.
        RetrofitClient.api.postCollectToggle(postId, session.userId).enqueue(object : Callback<Map<String, Any?>> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val body = response.body()
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        val data = body["data"] as? Map<String, Any?>
                        val isCollected = data?.get("collected") as? Boolean ?: false
                        toast(if (isCollected) "已收藏" else "已取消收藏")
                        loadDetail()
                    } else {
                        toast(body?.get("msg")?.toString() ?: "操作失败")
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun doLikeComment(commentId: Long) {
        if (!LoginPrompt.require(this)) return
        if (commentId <= 0) return
        // The list is reloaded whatever the response contains; only a transport failure skips it.
        RetrofitClient.api.postCommentLike(commentId, session.userId).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                loadComments()
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) { }
        })
    }

    private fun sendComment() {
        if (!LoginPrompt.require(this)) return
        // The send button only asks the helper to submit; the helper then calls the four-argument
        // overload given in onCreate.
        commentInput?.submit()
    }

    private fun sendComment(parentId: Long, replyToUserId: Long, replyToName: String, content: String) {
        if (!LoginPrompt.require(this)) return
        // Empty content is rejected before any request is made.
        if (content.isEmpty()) { toast("请输入评论内容"); return }
        val params = mutableMapOf<String, Any>(
            "postId" to postId,
            "userId" to session.userId,
            "content" to content,
            "parentId" to parentId,
            "replyUserId" to replyToUserId,
            "replyUserName" to replyToName
        )
        RetrofitClient.api.postCommentAdd(params).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val body = response.body()
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        commentInput?.reset()
                        hideKeyboard()
                        // Bumping the count locally keeps the value finish reports current until
                        // loadDetail returns and replaces post with the server's number.
                        post = post?.copy(commentCount = (post?.commentCount ?: 0) + 1)
                        loadComments(scrollToTopComment = true)
                        loadDetail()
                        toast("评论成功")
                    } else {
                        toast(body?.get("msg")?.toString() ?: "评论失败")
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun hideKeyboard() {
        com.obdavia.jiapu.util.KeyboardHelper.hide(this, binding.etComment)
        // Any exception from clearFocus is swallowed.
        try { binding.etComment.clearFocus() } catch (_: Exception) {}
    }

    /**
     * Only moves the input into reply mode; nothing is sent until the user submits.
     */
    private fun showReplyDialog(reply: CommentThread.Node) { commentInput?.replyTo(reply) }

    private fun confirmDeleteComment(item: CommentThread.Node) {
        AlertDialog.Builder(this)
            .setTitle("删除评论")
            .setMessage("确定删除这条评论吗？\n（如果该评论有回复，也会一起删除）")
            .setPositiveButton("删除") { _, _ -> doDeleteComment(item) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doDeleteComment(item: CommentThread.Node) {
        RetrofitClient.api.postCommentDelete(item.id, session.userId).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val b = response.body()
                runOnUiThread {
                    if (b != null && b["code"] == 200.0) {
                        toast("已删除")
                        // The local decrement is clamped, so a count of 0 stays 0.
                        post = post?.copy(commentCount = ((post?.commentCount ?: 0) - 1).coerceAtLeast(0))
                        loadComments()
                        loadDetail()
                    } else {
                        toast(b?.get("msg")?.toString() ?: "删除失败")
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun sharePost() {
        // Does nothing until the detail has loaded.
        val p = post ?: return
        ShareHelper.show(this, p.title, p.content, session.userId, p.images, p.videoUrl, p.coverUrl, p.type, p.id, p.authorName)
    }

    private fun loadStats() {
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /**
     * Also runs when onCreate rejects a missing id; post is null then, so no result is set.
     * Otherwise the caller receives the counts and flags from the latest post, including local
     * adjustments.
     */
    override fun finish() {
        val p = post
        if (p != null && p.id > 0) {
            val result = android.content.Intent().apply {
                putExtra("postId", p.id)
                putExtra("commentCount", p.commentCount)
                putExtra("likeCount", p.likeCount)
                putExtra("collected", p.collected)
                putExtra("liked", p.liked)
            }
            setResult(RESULT_OK, result)
        }
        super.finish()
    }
}
