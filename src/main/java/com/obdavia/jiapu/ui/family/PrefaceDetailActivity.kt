/*
 * Shows one preface record, chosen by the "prefaceId" long extra, with its text, publisher byline,
 * view/like/comment counters and a threaded comment section underneath. onCreate reads the id and
 * calls loadDetail; that request feeds fill, which renders the page, builds the comment widgets
 * once and then calls loadComments. The counters live in the liked, likeCount, viewCount and
 * commentCount fields, and refreshActions is the single place that copies them into the action bar
 * after any request changes them. Comment views are stored in fields by buildCommentsSection, and
 * loadComments and sendComment quietly do nothing until those fields are set. Retrofit callbacks
 * wrap their UI work in runOnUiThread before touching views or these fields.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityPrefaceDetailBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.CommentInputHelper
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.PrefaceBlocks
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 族谱谱首详情页
 */
class PrefaceDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPrefaceDetailBinding
    private lateinit var session: SessionManager
    /** @ 提及辅助（处理回复楼中楼的逻辑） */
    var commentInputHelper: CommentInputHelper? = null

    /** 评论输入框引用（由 buildCommentsSection 赋值） */
    var commentEt: android.widget.EditText? = null

    private var prefaceId = 0L
    private var liked = false
    private var likeCount = 0L
    private var viewCount = 0L
    private var commentCount = 0

    /** 评论刷新后要定位的内容 */
    private var pendingScrollText: String? = null

    // 由 buildCommentsSection 填充：评论区视图
    private var commentTitle: TextView? = null
    private var commentListBox: LinearLayout? = null
    private var commentSend: TextView? = null
    private var commentsBuilt = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPrefaceDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        // A missing extra leaves the id at 0, and that 0 is still sent to the detail request.
        prefaceId = intent.getLongExtra("prefaceId", 0L)

        binding.ivBack.setOnClickListener { finish() }
        binding.tvLike.setOnClickListener { toggleLike() }
        binding.tvCommentCount.setOnClickListener { scrollToComments() }

        loadDetail()
    }

    private fun loadDetail() {
        RetrofitClient.api.prefaceDetail(prefaceId, session.getUserId())
            .enqueue(object : Callback<Any> {
                @Suppress("UNCHECKED_CAST")
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    // A body that is not a map, or has no "data" map, ends the callback silently,
                    // leaving the page blank and open. The success code is compared with 200.0, so
                    // the code is expected to arrive decoded as a Double.
                    val res = response.body() as? Map<String, Any> ?: return
                    // Any other code shows the server message, or a fallback text, and closes the
                    // screen.
                    if (res["code"] != 200.0) return finishWithMsg(res["msg"]?.toString())
                    val d = res["data"] as? Map<String, Any> ?: return
                    runOnUiThread { fill(d) }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    runOnUiThread { toast("网络错误：${t.message}") }
                }
            })
    }

    private fun finishWithMsg(msg: String?) {
        runOnUiThread {
            toast(msg ?: "加载失败")
            finish()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun fill(d: Map<String, Any>) {
        binding.tvTitle.text = d["title"] as? String ?: ""

        // The sequence number arrives as a Double and is truncated, so 3.0 shows as "序 3". A
        // missing or non-number value gives 0, and the "序" part is left out.
        val seq = (d["seqNo"] as? Double)?.toInt() ?: 0
        val author = d["author"] as? String ?: ""
        val date = d["prefaceDate"] as? String ?: ""
        val sb = StringBuilder()
        if (seq > 0) sb.append("序 $seq")
        // Parts are joined by a full-width space, and a separator is added only after an earlier
        // part. With seq 0, no author and a date, the line is just the date, with no leading
        // space.
        if (author.isNotEmpty()) { if (sb.isNotEmpty()) sb.append("　"); sb.append("作者：$author") }
        if (date.isNotEmpty()) { if (sb.isNotEmpty()) sb.append("　"); sb.append(date) }
        binding.tvSeq.text = sb.toString()

        // 谱首正文：由 PrefaceBlocks 渲染段落
        PrefaceBlocks.renderInto(
            binding.llContent,
            d["content"] as? String ?: "",
            0xFF33302B.toInt(), 16f
        )

        // 编委会署名：名字 + 头像 + 发布时间
        val publisher = d["publisherName"] as? String ?: "编委会"
        val pAvatar = d["publisherAvatar"] as? String ?: ""
        val createdAt = d["createdAt"] as? String ?: ""
        binding.tvPublisher.text = publisher
        binding.tvMeta.text = createdAt
        // An empty avatar string skips Glide and sets the default drawable directly, so the view
        // never keeps an image from before.
        if (pAvatar.isNotEmpty()) {
            GlideSafe.of(this)
                .load(ImageUrlHelper.fix(pAvatar))
                .transform(CircleCrop())
                .placeholder(R.drawable.ic_avatar_default)
                .error(R.drawable.ic_avatar_default)
                .into(binding.ivAvatar)
        } else {
            binding.ivAvatar.setImageResource(R.drawable.ic_avatar_default)
        }

        // toLong accepts Long, Int, Double, other numbers or numeric strings. Anything else, or a
        // missing key, becomes 0.
        viewCount = toLong(d["viewCount"])
        likeCount = toLong(d["likeCount"])
        commentCount = toLong(d["commentCount"]).toInt()
        liked = d["liked"] as? Boolean ?: false
        // buildCommentsSection must run before loadComments, because loadComments returns at once
        // while commentListBox is still null.
        refreshActions()
        buildCommentsSection()
        loadComments()
    }

    private fun refreshActions() {
        // fmt shortens large counts, for example 12345 views show as "1.2万".
        binding.tvViewCount.text = "👁 阅读 ${fmt(viewCount)}"
        binding.tvCommentCount.text = "💬 评论 ${fmt(commentCount.toLong())}"
        binding.tvLike.text = (if (liked) "♥ 已赞 " else "♡ 点赞 ") + fmt(likeCount)
        // The red colour marks the liked state and the brown colour the unliked one, matching the
        // heart glyph chosen above.
        binding.tvLike.setTextColor(if (liked) 0xFFD9534F.toInt() else 0xFF8A7A66.toInt())
    }

    private fun toggleLike() {
        // Nothing is changed locally before the reply. The liked flag and the count come only from
        // the server's "data" map, so the state shown is whatever the server reports after the
        // toggle.
        if (!session.isLoggedIn()) { toast("请先登录"); return }
        RetrofitClient.api.prefaceLike(prefaceId).enqueue(object : Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val res = response.body() as? Map<String, Any> ?: return
                if (res["code"] != 200.0) {
                    runOnUiThread { toast(res["msg"]?.toString() ?: "操作失败") }; return
                }
                // A success reply without a "data" map leaves the old liked state and count on
                // screen.
                val d = res["data"] as? Map<String, Any> ?: return
                runOnUiThread {
                    liked = d["liked"] as? Boolean ?: false
                    likeCount = toLong(d["likeCount"])
                    refreshActions()
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    // ---- 评论区（标题 + 列表 + 输入框）----
    private fun buildCommentsSection() {
        // The flag makes the method run once. scrollToComments can build the section before the
        // detail arrives, and the later call from fill then returns here instead of adding a
        // second title, list and input row.
        if (commentsBuilt) return
        commentsBuilt = true
        // Converts dp to pixels by truncating, for example 6f at density 2.75 gives 16.5, which
        // becomes 16 px.
        val dp = { v: Float -> (v * resources.displayMetrics.density).toInt() }
        val host = binding.llCommentsHost
        host.removeAllViews()

        val title = TextView(this).apply {
            // If the section is built early through scrollToComments, this shows the count at that
            // moment, often 0. loadComments rewrites the title after each refresh.
            text = "评论（$commentCount）"
            setTextColor(0xFF2B1B12.toInt()); textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
        }
        commentTitle = title
        host.addView(title)

        commentListBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(6f), 0, dp(6f)) }
        host.addView(commentListBox)

        val input = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(8f), 0, dp(4f))
        }
        val et = EditText(this).apply {
            hint = "说点什么…"; setHintTextColor(0xFFA89880.toInt()); textSize = 14f; maxLines = 3
            setBackgroundResource(R.drawable.bg_search)
            setPadding(dp(12f), dp(8f), dp(12f), dp(8f))
            // Zero width with weight 1 makes the EditText take all the row width left after the
            // send button.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        commentEt = et

        val send = TextView(this).apply {
            text = "发送"; textSize = 14f; setTextColor(0xFFFFFFFF.toInt())
            setBackgroundResource(R.drawable.bg_save_button)
            setPadding(dp(16f), dp(9f), dp(16f), dp(9f))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { marginStart = dp(8f) }
        }
        commentSend = send
        input.addView(et); input.addView(send)
        host.addView(input)
        // 输入辅助的提交回调直接触发发送按钮
        commentInputHelper = CommentInputHelper.attach(this, et) { _, _, _, _ -> send.performClick() }

        send.setOnClickListener { sendComment() }
    }

    /** 滚动到评论区并聚焦输入框（需登录） */
    private fun scrollToComments() {
        if (!session.isLoggedIn()) { toast("请先登录"); return }
        buildCommentsSection()
        // Posting waits until the scroll view has laid out, so the offsets read by scrollToTarget
        // are real. The 240 ms delay lets the smooth scroll move before focus and the keyboard
        // appear.
        binding.svContent.post {
            scrollToTarget(binding.llCommentsHost)
            // 稍等滚动后再聚焦并弹出键盘
            binding.svContent.postDelayed({
                commentEt?.requestFocus()
                commentEt?.let { showKeyboard(it) }
            }, 240L)
        }
    }

    /**
     * 切换评论点赞（type 为评论所属类型）
     */
    fun toggleCommentLike(type: String, commentId: Long) {
        if (!session.isLoggedIn()) { toast("请先登录"); return }
        // The server decides the new like state for the comment. On success the whole list is
        // fetched again instead of changing one row, so the comment's like count and state both
        // come from the server.
        RetrofitClient.api.commentLike(type, commentId)
            .enqueue(object : Callback<Any> {
                @Suppress("UNCHECKED_CAST")
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val res = response.body() as? Map<String, Any>
                    runOnUiThread {
                        if (res?.get("code") == 200.0) {
                            loadComments()
                        } else {
                            toast(res?.get("msg")?.toString() ?: "操作失败")
                        }
                    }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    runOnUiThread { toast("网络错误：${t.message}") }
                }
            })
    }

    /** 刷新评论列表（楼中楼渲染） */
    @Suppress("UNCHECKED_CAST")
    fun loadComments() {
        // The list box is captured before the request, so the response renders into the box that
        // existed when the call started.
        val box = commentListBox ?: return
        val dp = { v: Float -> (v * resources.displayMetrics.density).toInt() }
        RetrofitClient.api.prefaceComments(prefaceId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val res = response.body() as? Map<String, Any> ?: return
                if (res["code"] != 200.0) return
                val data = res["data"] as? Map<String, Any> ?: return
                // A missing or wrongly typed "list" is treated as empty, so the placeholder text
                // is shown instead of stale rows.
                val list = data["list"] as? List<Map<String, Any>> ?: emptyList()
                runOnUiThread {
                    box.removeAllViews()
                    if (list.isEmpty()) {
                        box.addView(TextView(this@PrefaceDetailActivity).apply {
                            text = "还没有评论，来说两句吧～"; setTextColor(0xFFA89880.toInt()); textSize = 13f
                            gravity = Gravity.CENTER; setPadding(0, dp(22f), 0, dp(22f))
                        })
                    } else {
                        // CommentThread.render builds the nested rows, and each row action calls
                        // back here. Likes use the "preface" type, and replies put the helper into
                        // reply mode so the next send carries that node as its parent.
                        com.obdavia.jiapu.util.CommentThread.render(box, list, object : com.obdavia.jiapu.util.CommentThread.Actions {
                            override fun onLike(node: com.obdavia.jiapu.util.CommentThread.Node) {
                                toggleCommentLike("preface", node.id)
                            }
                            override fun onReply(node: com.obdavia.jiapu.util.CommentThread.Node) {
                                commentInputHelper?.replyTo(node)
                                commentEt?.requestFocus()
                                commentEt?.let { showKeyboard(it) }
                            }
                            override fun onDelete(node: com.obdavia.jiapu.util.CommentThread.Node) {
                                // A delete that succeeds shows a toast and reloads the whole list.
                                // A failure leaves the list unchanged and shows the server
                                // message.
                                com.obdavia.jiapu.network.RetrofitClient.api.prefaceCommentDelete(node.id)
                                    .enqueue(object : Callback<Any> {
                                        override fun onResponse(c2: Call<Any>, r2: Response<Any>) {
                                            runOnUiThread {
                                                val res = r2.body() as? Map<String, Any>
                                                if (res?.get("code") == 200.0) { toast("已删除"); loadComments() }
                                                else toast(res?.get("msg")?.toString() ?: "删除失败")
                                            }
                                        }
                                        override fun onFailure(c2: Call<Any>, t: Throwable) { runOnUiThread { toast("网络错误：${t.message}") } }
                                    })
                            }
                        })
                    }
                    // The count shown is replaced by the number of entries in "list", which
                    // overrides the count set by fill or sendComment.
                    commentCount = list.size
                    commentTitle?.text = "评论（$commentCount）"
                    refreshActions()
                    // 发送评论后：滚动到新评论
                    pendingScrollText?.let {
                        pendingScrollText = null
                        binding.svContent.post { scrollToCommentByText(it) }
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("评论加载失败：${t.message}") }
            }
        })
    }

    private fun sendComment() {
        val et = commentEt ?: return
        val send = commentSend ?: return
        val content = et.text.toString().trim()
        if (content.isEmpty()) { toast("请输入评论内容"); return }
        // The button stays disabled until this request ends, so taps in the meantime do not send
        // the same comment twice. Both callbacks turn it back on.
        send.isEnabled = false
        // 回复时的 parentId 由 CommentInputHelper 提供
        val parentId = (commentInputHelper?.body()?.get("parentId") as? Long) ?: 0L

        RetrofitClient.api.prefaceComment(prefaceId, content, parentId)
            .enqueue(object : Callback<Any> {
                @Suppress("UNCHECKED_CAST")
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val res = response.body() as? Map<String, Any>
                    runOnUiThread {
                        send.isEnabled = true
                        if (res?.get("code") == 200.0) {
                            commentInputHelper?.reset()
                            et.setText(""); et.clearFocus(); hideKeyboard(et)
                            // 记录刚发送的内容，刷新后滚动定位到它
                            pendingScrollText = content
                            val cc = (res?.get("data") as? Map<String, Any>)?.get("commentCount")
                            // A reply without "data.commentCount" sets the count to 0 until
                            // loadComments replaces it with the list size.
                            commentCount = toLong(cc).toInt()
                            refreshActions()
                            loadComments()
                            toast("评论成功")
                        } else {
                            toast(res?.get("msg")?.toString() ?: "评论失败")
                        }
                    }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    runOnUiThread { send.isEnabled = true; toast("网络错误：${t.message}") }
                }
            })
    }

    // ---- 键盘 ----
    fun showKeyboard(v: View) {
        // Any exception from the input method manager is swallowed, so a failure only means the
        // keyboard does not appear.
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
        } catch (e: Exception) {
        }
    }

    private fun hideKeyboard(v: View?) {
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // With a null view, the decor view's window token is used, so the keyboard is still
            // hidden for this window.
            imm.hideSoftInputFromWindow(v?.windowToken ?: window.decorView.windowToken, 0)
        } catch (e: Exception) {
        }
    }

    // ---- 滚动评论 + 定位 ----

    /** 滚到指定目标 View */
    private fun scrollToTarget(target: View?) {
        var y = 0
        var v: View? = target
        // Adds each view's top offset while walking up the parents until the scroll view, which
        // gives the target's y in the scroll content. For example, a child at top 300 inside a
        // host at top 1200 gives y = 1500. If the chain never reaches svContent, the walk ends at
        // the root.
        while (v != null && v !== binding.svContent) { y += v.top; v = v.parent as? View }
        val pad = (10 * resources.displayMetrics.density).toInt()
        // The padding keeps a gap above the target, for example 10 dp at density 3 is 30 px, so
        // the scroll goes to 1470. The result is clamped at 0 for targets near the top.
        binding.svContent.smoothScrollTo(0, (y - pad).coerceAtLeast(0))
    }

    /**
     * 发送评论后滚到新评论位置
     */
    private fun scrollToCommentByText(text: String) {
        val box = commentListBox ?: return
        // Returns without scrolling if the new comment's text is not found, for example when the
        // server changed the text.
        val target = findViewByText(box, text) ?: return
        // 测该 View 在 ScrollView 内容坐标中的 y
        var y = 0
        var v: View? = target
        while (v != null && v !== binding.svContent) { y += v.top; v = v.parent as? View }
        val pad = (12 * resources.displayMetrics.density).toInt()
        binding.svContent.smoothScrollTo(0, (y - pad).coerceAtLeast(0))
    }

    private fun scrollToCommentBox(scroll: ScrollView, listBox: LinearLayout, text: String) {
        // 遍历 listBox 子 View，找到包含该文本的评论项，测其相对 listBox 的 y
        val target = findViewByText(listBox, text) ?: return
        var y = 0; var v: View? = target
        while (v != null && v !== listBox) { y += v.top; v = v.parent as? View }
        val pad = (12 * resources.displayMetrics.density).toInt()
        scroll.smoothScrollTo(0, (y - pad).coerceAtLeast(0))
    }

    /**
     * 在 ViewGroup 子树中找到首个能匹配 text 的 TextView（递归）
     */
    private fun findViewByText(root: ViewGroup, text: String): View? {
        // Searches children in order and goes depth-first into nested groups, so the first match
        // in layout order is returned.
        for (i in 0 until root.childCount) {
            val c = root.getChildAt(i)
            if (c is TextView && c.text?.toString()?.trim() == text) return c
            if (c is ViewGroup) {
                val found = findViewByText(c, text)
                if (found != null) return found
            }
        }
        return null
    }

    private fun commentRow(c: Map<String, Any>, dp: (Float) -> Int): View =
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(8f), 0, dp(8f))
            // 头像（40dp，带徽章）
            val avSize = dp(40f)
            addView(FrameLayout(this@PrefaceDetailActivity).apply {
                layoutParams = LinearLayout.LayoutParams(avSize, avSize)
                // Turning off clipping lets the badge drawn by AvatarBadgeHelper reach past the 40
                // dp frame.
                clipChildren = false; clipToPadding = false
                com.obdavia.jiapu.util.AvatarBadgeHelper.applyComment(this,
                    (c["avatar"] as? String).orEmpty(),
                    (c["authorLevel"] as? Double)?.toInt() ?: ((c["authorLevel"] as? Number)?.toInt() ?: 1),
                    (c["authorSurname"] as? String).orEmpty(),
                    c["authorIsPromoter"] as? Boolean ?: false,
                    c["authorIsPermanent"] as? Boolean ?: false,
                    sizeDp = 40)
            })
            // 中间：姓名·时间 / 正文
            addView(LinearLayout(this@PrefaceDetailActivity).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                setPadding(dp(10f), 0, 0, 0)
                addView(TextView(this@PrefaceDetailActivity).apply {
                    text = "${c["name"] as? String ?: ""}　${c["createdAt"] as? String ?: ""}"
                    setTextColor(0xFF8A6A45.toInt()); textSize = 12f
                })
                addView(TextView(this@PrefaceDetailActivity).apply {
                    text = c["content"] as? String ?: ""
                    setTextColor(0xFF2B1B12.toInt()); textSize = 14f
                    setPadding(0, dp(2f), 0, 0)
                })
            })
        }

    /**
     * Fractions are truncated, so 3.9 becomes 3. Strings are trimmed before parsing, and a
     * non-integer string such as "12.7" gives 0.
     */
    private fun toLong(v: Any?): Long = when (v) {
        is Long -> v; is Int -> v.toLong(); is Double -> v.toLong()
        is Float -> v.toLong(); is Number -> v.toLong()
        is String -> v.trim().toLongOrNull() ?: 0
        else -> 0
    }

    /**
     * Counts from 10,000 use one decimal of 万 and counts from 100,000,000 use 亿, for example
     * 150,000,000 becomes "1.5亿". The %.1f format rounds, so 99,999 shows as "10.0万". Smaller
     * counts are printed as plain integers.
     */
    private fun fmt(n: Long): String = when {
        n >= 100_000_000L -> "%.1f亿".format(n / 100_000_000.0)
        n >= 10_000 -> "%.1f万".format(n / 10_000.0)
        else -> n.toString()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
