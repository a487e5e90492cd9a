/*
 * Shows one family's surname-origin record and its comment thread, and lets committee members edit
 * it. On creation it reads familyId from the intent and calls loadDetail, whose response goes
 * through bindData into the text, the image grid, the counters and the comment list. Page-level
 * likes update the local liked and likeCount fields in place. Saving edits, posting comments,
 * liking a comment and deleting a comment all end in another loadDetail, so the screen is rebuilt
 * from the server rather than patched. The current* fields hold what bindData last received, and
 * openEditPage forwards them to the edit page.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.databinding.ActivitySurnameOriginViewBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.CommentInputHelper
import com.obdavia.jiapu.util.CommentThread
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toIntSafe
import com.obdavia.jiapu.util.toLongSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 姓氏始祖浏览页。
 *
 * 与 [SurnameOriginEditActivity] 配对：编辑完成后由本页保存并刷新。
 * 点击浏览页的"编辑"按钮（仅 isCommittee=true 时显示）跳编辑页。
 */
class SurnameOriginViewActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySurnameOriginViewBinding
    private lateinit var session: SessionManager
    /**
     * Read once from the intent in onCreate and sent with every request; it stays 0 when the extra
     * is missing.
     */
    private var familyId = 0L
    /**
     * Page-level like state: set by bindData and by toggleLike's response, then drawn by
     * updateLikeUI.
     */
    private var liked = false
    private var likeCount = 0
    private var viewCount = 0
    private var commentCount = 0
    /**
     * The current* fields are filled only by bindData; until the first detail arrives they are
     * empty or false and carry those values into the edit page.
     */
    private var currentIsCommittee = false
    private var currentContent: String = ""
    private val currentImages = mutableListOf<String>()
    private var currentSurname: String = ""

    /** 编辑页结果回调 */
    private val editLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK && result.data != null) {
            // The edited text comes back under "surnameOrigin", while openEditPage sends it out
            // under "content"; a missing extra becomes an empty string and still reaches
            // saveSurnameOrigin.
            val content = result.data?.getStringExtra("surnameOrigin") ?: ""
            val images = result.data?.getStringArrayListExtra("images") ?: arrayListOf()
            // Any RESULT_OK with data is saved to the server at once, without comparing it with
            // currentContent.
            saveSurnameOrigin(content, images)
        }
    }

    /**
     * Filled by bindData only to be passed back to the edit page; nothing on this screen displays
     * them.
     */
    private var currentRegion: String = ""
    private var currentFamilyName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySurnameOriginViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        // The edit launcher is already registered by the property initializer, because
        // registerForActivityResult must be called before the activity reaches STARTED.
        familyId = intent.getLongExtra("familyId", 0L)

        binding.ivBack.setOnClickListener { finish() }
        binding.btnLike.setOnClickListener { toggleLike() }

        // 编辑按钮：跳编辑页
        binding.ivEdit.setOnClickListener { openEditPage() }

        // 发表评论
        binding.btnSendComment.setOnClickListener { sendComment() }
        // The callback routes the helper's submissions (top-level or reply, with parent and reply
        // target) into the four-argument sendComment.
        commentInput = CommentInputHelper.attach(
            this, binding.etComment
        ) { parentId, replyToUserId, replyToName, text ->
            sendComment(parentId, replyToUserId, replyToName, text)
        }

        // Called last so every listener and the commentInput helper exist before the first
        // response can bind data.
        loadDetail()
    }

    /**
     * Null until onCreate attaches it, so the safe calls on it do nothing before then.
     */
    private var commentInput: CommentInputHelper? = null

    /**
     * Also called after every successful save, comment, comment like and delete, so each of those
     * rebuilds the whole screen.
     */
    fun loadDetail() {
        RetrofitClient.api.surnameOriginDetail(familyId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // A missing body, a non-map body or a missing data map leaves the screen as it
                // was, with no message shown.
                val body = response.body() as? Map<String, Any> ?: return
                // The code is compared to the Double 200.0, so it only matches when the parsed
                // number is a Double; an Int 200 would not be equal.
                if (body["code"] != 200.0) return
                val d = body["data"] as? Map<String, Any> ?: return
                // Binding touches views, so it is posted to the main thread whatever thread the
                // callback arrives on.
                runOnUiThread { bindData(d) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { }
        })
    }

    /**
     * Stores the snapshot used by openEditPage, then redraws every section; running it again
     * replaces the earlier views instead of adding to them.
     */
    private fun bindData(d: Map<String, Any>) {
        // 保存当前数据，用于编辑回显
        currentContent = d["content"] as? String ?: ""
        currentRegion = d["region"] as? String ?: ""
        currentFamilyName = d["familyName"] as? String ?: ""
        currentIsCommittee = d["isCommittee"] as? Boolean ?: false
        @Suppress("UNCHECKED_CAST")
        val imgs = d["images"] as? List<String> ?: emptyList()
        currentImages.clear()
        currentImages.addAll(imgs)
        // Keeps only the first character of the title, for example "王氏始祖" gives "王"; an empty or
        // missing title gives "".
        currentSurname = (d["title"] as? String).orEmpty().let { if (it.length >= 1) it.take(1) else "" }

        // 编辑按钮仅 committee 可见
        binding.ivEdit.visibility = if (currentIsCommittee) android.view.View.VISIBLE else android.view.View.GONE

        // 内容
        val content = currentContent
        // The placeholder is shown only when the content is empty; the empty value stays in
        // currentContent for the edit page.
        binding.tvContent.text = content.ifEmpty { "暂无内容" }

        // 图片
        imageUrls.clear()
        @Suppress("UNCHECKED_CAST")
        imageUrls.addAll(d["images"] as? List<String> ?: emptyList())

        // 状态
        liked = d["liked"] as? Boolean ?: false
        // The three counters go through toIntSafe because the parsed map may hold them as non-Int
        // numbers or omit them.
        likeCount = d["likeCount"].toIntSafe()
        viewCount = d["viewCount"].toIntSafe()
        commentCount = d["commentCount"].toIntSafe()
        updateLikeUI()

        // The view count goes through formatCount, but the comment count is shown raw inside the
        // heading.
        binding.tvViewCount.text = formatCount(viewCount)
        binding.tvCommentCount.text = "热门评论（$commentCount）"

        renderImages()

        // Comments are drawn from the same detail map, so each reload also rebuilds the thread.
        renderComments(d)
    }

    /** 打开编辑页 */
    private fun openEditPage() {
        // hallName and branch are always sent empty; the other extras come from the last bindData.
        val intent = Intent(this, SurnameOriginEditActivity::class.java).apply {
            putExtra("content", currentContent)
            putExtra("surname", currentSurname)
            putExtra("region", currentRegion)
            putExtra("familyName", currentFamilyName)
            putExtra("hallName", "")
            putExtra("branch", "")
            putExtra("familyId", familyId)
            // Passes a copy of currentImages, because putStringArrayListExtra needs an ArrayList
            // and the original list is cleared on the next bind.
            putStringArrayListExtra("images", ArrayList(currentImages))
        }
        editLauncher.launch(intent)
    }

    /** 保存姓氏始祖 */
    private fun saveSurnameOrigin(content: String, images: List<String>) {
        // The save sends the content and image list exactly as the edit page returned them, keyed
        // by familyId and the session user.
        val payload = mapOf(
            "familyId" to familyId,
            "userId" to session.userId,
            "content" to content,
            "images" to images
        )
        RetrofitClient.api.surnameOriginSave(payload).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any>
                runOnUiThread {
                    // On success a fresh loadDetail shows the saved text and images; on failure
                    // the server's msg is shown, or a generic message when there is none.
                    if (body != null && body["code"] == 200.0) {
                        Toast.makeText(this@SurnameOriginViewActivity, "保存成功", Toast.LENGTH_SHORT).show()
                        loadDetail()
                    } else {
                        Toast.makeText(this@SurnameOriginViewActivity,
                            body?.get("msg")?.toString() ?: "保存失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { Toast.makeText(this@SurnameOriginViewActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * The URLs the grid draws, replaced as a whole by each bindData.
     */
    private val imageUrls = mutableListOf<String>()

    /**
     * Clears the grid first so a reload does not stack duplicate tiles, and hides the grid when
     * there are no URLs.
     */
    private fun renderImages() {
        binding.glImages.removeAllViews()
        if (imageUrls.isEmpty()) {
            binding.glImages.visibility = android.view.View.GONE
            return
        }
        binding.glImages.visibility = android.view.View.VISIBLE
        val dp = resources.displayMetrics.density
        val screenWidth = resources.displayMetrics.widthPixels
        val cols = 3
        // Three square tiles across the screen width minus 48dp; for example, 1080px wide at
        // density 3 gives (1080 − 96 − 48) / 3 = 312px per tile, with 2dp margins on every side.
        val itemSize = ((screenWidth - (32 * dp) - (16 * dp)) / cols).toInt()

        imageUrls.forEachIndexed { _, url ->
            val container = android.widget.FrameLayout(this).apply {
                layoutParams = GridLayout.LayoutParams().apply {
                    width = itemSize
                    height = itemSize
                    setMargins((2 * dp).toInt(), (2 * dp).toInt(), (2 * dp).toInt(), (2 * dp).toInt())
                }
            }
            val iv = ImageView(this).apply {
                layoutParams = android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            // Each URL passes through ImageUrlHelper.fix before loading, both here and in the
            // full-screen preview.
            GlideSafe.of(this).load(ImageUrlHelper.fix(url)).into(iv)
            container.addView(iv)
            // The unfixed URL is handed to openPreview, which applies the fix itself.
            container.setOnClickListener { openPreview(url) }
            binding.glImages.addView(container)
        }
    }

    private fun openPreview(url: String) {
        // A full-screen dialog with one FIT_CENTER image, so the whole picture shows instead of
        // the grid's CENTER_CROP.
        val dialog = android.app.Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            val iv = ImageView(this@SurnameOriginViewActivity).apply {
                layoutParams = android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            GlideSafe.of(this@SurnameOriginViewActivity).load(ImageUrlHelper.fix(url)).into(iv)
            val container = android.widget.FrameLayout(this@SurnameOriginViewActivity).apply {
                addView(iv)
                // A tap anywhere on the image area closes the preview.
                setOnClickListener { dismiss() }
            }
            setContentView(container)
        }
        dialog.show()
    }

    /**
     * Redraws the like icon and count from the fields alone, so it must run after liked and
     * likeCount are updated.
     */
    private fun updateLikeUI() {
        binding.btnLike.setImageResource(com.obdavia.jiapu.R.drawable.ic_thumb_up)
        // The ARGB literals are Longs because their alpha byte does not fit in a signed Int, hence
        // toInt before passing them as colors.
        binding.btnLike.setColorFilter(if (liked) 0xFFE53935.toInt() else 0xFF999999.toInt())
        binding.tvLikeCount.text = formatCount(likeCount)
    }

    /**
     * The server toggles the like and returns the new state; nothing changes locally until it
     * answers, and failures are ignored.
     */
    private fun toggleLike() {
        RetrofitClient.api.surnameOriginLike(familyId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any> ?: return
                if (body["code"] != 200.0) return
                val d = body["data"] as? Map<String, Any> ?: return
                // The fields are set inside the callback and only the view update is posted to the
                // main thread.
                liked = d["liked"] as? Boolean ?: false
                likeCount = d["likeCount"].toIntSafe()
                runOnUiThread { updateLikeUI() }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { }
        })
    }

    /**
     * An empty or missing comment list hides the container after clearing it, so old comments
     * never remain.
     */
    @Suppress("UNCHECKED_CAST")
    private fun renderComments(d: Map<String, Any>) {
        binding.llComments.removeAllViews()
        val list = d["comments"] as? List<Map<String, Any>> ?: emptyList()
        if (list.isEmpty()) {
            binding.llComments.visibility = android.view.View.GONE
            return
        }
        binding.llComments.visibility = android.view.View.VISIBLE
        // CommentThread does the layout; this activity only supplies what reply, like, delete and
        // avatar taps do.
        CommentThread.render(binding.llComments, list, object : CommentThread.Actions {
            override fun onReply(node: CommentThread.Node) {
                // Points the shared input helper at the chosen comment, so the next send becomes a
                // reply to it.
                commentInput?.replyTo(node)
                // 弹出键盘，聚焦输入框
                focusCommentInput()
            }
            override fun onLike(node: CommentThread.Node) { toggleCommentLike(node.id) }
            override fun onDelete(node: CommentThread.Node) { deleteComment(node.id) }
            override fun onAvatar(node: CommentThread.Node) { openUserProfile(node.userId) }
        })
    }

    private fun openUserProfile(userId: Long) {
        // Ids of zero or below are ignored, so a comment with no usable userId opens no profile.
        if (userId <= 0) return
        val intent = Intent(this, com.obdavia.jiapu.ui.message.UserProfileActivity::class.java)
            .putExtra("userId", userId)
        startActivity(intent)
    }

    /** 聚焦评论输入框并弹出键盘 */
    private fun focusCommentInput() {
        binding.etComment.requestFocus()
        // The keyboard request is best effort: a missing service or an exception leaves only the
        // focus change.
        try {
            val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
            imm?.showSoftInput(binding.etComment, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
        } catch (_: Exception) { }
    }

    @Suppress("UNCHECKED_CAST")
    private fun createCommentView(c: Map<String, Any>): android.view.View {
        // Inflating with llComments as parent but not attaching gives the item the container's
        // layout params while the caller decides where it goes.
        val view = layoutInflater.inflate(com.obdavia.jiapu.R.layout.item_surname_comment, binding.llComments, false)
        bindCommentBase(view, c)

        // 渲染回复子列表
        val llReplies = view.findViewById<LinearLayout>(com.obdavia.jiapu.R.id.ll_replies)
        // Direct replies are built with createReplyView, which recurses for deeper levels.
        val replies = c["replies"] as? List<Map<String, Any>> ?: emptyList()
        if (replies.isEmpty()) {
            llReplies.visibility = android.view.View.GONE
        } else {
            llReplies.visibility = android.view.View.VISIBLE
            replies.forEach { reply ->
                llReplies.addView(createReplyView(reply))
            }
        }
        return view
    }

    @Suppress("UNCHECKED_CAST")
    private fun createReplyView(c: Map<String, Any>): android.view.View {
        // Builds one reply row as a single spanned line "author：回复 @target content", plus its own
        // like, reply, delete and nested replies.
        val view = layoutInflater.inflate(com.obdavia.jiapu.R.layout.item_surname_comment_reply, binding.llComments, false)
        val replyId = c["id"].toLongSafe()
        val author = c["name"] as? String ?: ""
        val replyContent = c["content"] as? String ?: ""
        val replyUserName = c["replyUserName"] as? String

        // 模仿 rich text：作者：回复 @被回复人 内容
        val tvContent = view.findViewById<TextView>(com.obdavia.jiapu.R.id.tv_content)
        val ssb = android.text.SpannableStringBuilder()
        ssb.append(author)
        // The first span colors only the author's name, because it ends at the length before the
        // colon is appended.
        ssb.setSpan(android.text.style.ForegroundColorSpan(0xFF8B5E3C.toInt()), 0, ssb.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ssb.append("：")
        if (!replyUserName.isNullOrEmpty()) {
            ssb.append("回复 @").append(replyUserName).append(" ")
            // The second span also starts at 0, so it covers the author, the colon and the mention
            // up to the trailing space; the reply text after it stays uncolored.
            ssb.setSpan(android.text.style.ForegroundColorSpan(0xFF8B7355.toInt()), 0, ssb.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        ssb.append(replyContent)
        tvContent.text = ssb

        // 点赞交互 —— 和父评论一样 toggle
        val ivLike = view.findViewById<ImageView>(com.obdavia.jiapu.R.id.iv_like)
        ivLike.setImageResource(com.obdavia.jiapu.R.drawable.ic_thumb_up)
        val likeCount = c["likeCount"].toIntSafe()
        val isLiked = c["liked"] as? Boolean ?: false
        ivLike.setColorFilter(if (isLiked) 0xFFE53935.toInt() else 0xFF999999.toInt())
        val tvLikeCount = view.findViewById<TextView>(com.obdavia.jiapu.R.id.tv_like_count)
        // A zero count shows as blank here, while bindCommentBase shows "0".
        tvLikeCount.text = if (likeCount > 0) likeCount.toString() else ""
        view.findViewById<LinearLayout>(com.obdavia.jiapu.R.id.ll_like).setOnClickListener { toggleCommentLike(replyId) }
        // 回复按钮：弹出回复对话框
        view.findViewById<TextView>(com.obdavia.jiapu.R.id.btn_reply).setOnClickListener {
            // Replies answered from here go through the dialog path, not the shared input helper.
            showReplyDialog(c)
        }

        // 删除按钮（仅自己可见）
        view.findViewById<TextView>(com.obdavia.jiapu.R.id.btn_delete).apply {
            val isMine = c["isMine"] as? Boolean ?: false
            if (isMine) {
                visibility = android.view.View.VISIBLE
                setOnClickListener { deleteComment(replyId) }
            } else {
                visibility = android.view.View.GONE
            }
        }

        // 子回复也可以有嵌套回复
        val llSubReplies = view.findViewById<LinearLayout>(com.obdavia.jiapu.R.id.ll_replies)
        // Recursion depth follows the nesting in the data; each level adds its own container.
        val subReplies = c["replies"] as? List<Map<String, Any>> ?: emptyList()
        if (subReplies.isEmpty()) {
            llSubReplies.visibility = android.view.View.GONE
        } else {
            llSubReplies.visibility = android.view.View.VISIBLE
            subReplies.forEach { llSubReplies.addView(createReplyView(it)) }
        }

        return view
    }

    /**
     * Fills the shared parts of a top-level comment item and wires like, reply and delete to this
     * comment's id.
     */
    private fun bindCommentBase(view: android.view.View, c: Map<String, Any>) {
        val commentId = c["id"].toLongSafe()
        val author = c["name"] as? String ?: ""
        val cmtContent = c["content"] as? String ?: ""
        val time = c["time"] as? String ?: ""
        val likeCount = c["likeCount"].toIntSafe()
        val isLiked = c["liked"] as? Boolean ?: false
        val isMine = c["isMine"] as? Boolean ?: false

        // 头像 + 徽章
        val fl = view.findViewById<android.widget.FrameLayout>(com.obdavia.jiapu.R.id.fl_avatar)
        // The avatar falls back from authorAvatar to avatar to "", and the level from a Double, to
        // any Number, to 1.
        com.obdavia.jiapu.util.AvatarBadgeHelper.applyComment(
            fl,
            c["authorAvatar"] as? String ?: (c["avatar"] as? String ?: ""),
            (c["authorLevel"] as? Double)?.toInt() ?: (c["authorLevel"] as? Number)?.toInt() ?: 1,
            c["authorSurname"] as? String ?: "",
            c["authorIsPromoter"] as? Boolean ?: false,
            c["authorIsPermanent"] as? Boolean ?: false,
            40
        )

        view.findViewById<TextView>(com.obdavia.jiapu.R.id.tv_author).text = author
        view.findViewById<TextView>(com.obdavia.jiapu.R.id.tv_time).text = time
        view.findViewById<TextView>(com.obdavia.jiapu.R.id.tv_content).text = cmtContent

        // 点赞
        val ivLike = view.findViewById<ImageView>(com.obdavia.jiapu.R.id.iv_like)
        ivLike.setImageResource(com.obdavia.jiapu.R.drawable.ic_thumb_up)
        ivLike.setColorFilter(if (isLiked) 0xFFE53935.toInt() else 0xFF999999.toInt())
        view.findViewById<TextView>(com.obdavia.jiapu.R.id.tv_like_count).text =
            if (likeCount > 0) likeCount.toString() else "0"
        view.findViewById<LinearLayout>(com.obdavia.jiapu.R.id.ll_like)
            .setOnClickListener { toggleCommentLike(commentId) }

        // 回复按钮
        view.findViewById<TextView>(com.obdavia.jiapu.R.id.btn_reply)
            .setOnClickListener { showReplyDialog(c) }

        // 删除按钮
        val btnDelete = view.findViewById<TextView>(com.obdavia.jiapu.R.id.btn_delete)
        if (isMine) {
            btnDelete.visibility = android.view.View.VISIBLE
            btnDelete.setOnClickListener { deleteComment(commentId) }
        } else {
            btnDelete.visibility = android.view.View.GONE
        }
    }

    /**
     * Returns early when LoginPrompt.require gives false; otherwise it shows a dialog with a 2–4
     * line input.
     */
    private fun showReplyDialog(targetComment: Map<String, Any>) {
        if (!com.obdavia.jiapu.util.LoginPrompt.require(this)) return
        val context = this
        val layout = android.widget.FrameLayout(context)
        val padding = (16 * resources.displayMetrics.density).toInt()
        layout.setPadding(padding, padding, padding, padding)

        val input = android.widget.EditText(context)
        input.hint = "回复 @${targetComment["name"]}"
        input.minLines = 2
        input.maxLines = 4
        layout.addView(input)

        android.app.AlertDialog.Builder(context)
            .setTitle("回复")
            .setView(layout)
            .setPositiveButton("发送") { _, _ ->
                val text = input.text.toString().trim()
                // Blank or whitespace-only text shows a toast, sends nothing and still closes the
                // dialog.
                if (text.isEmpty()) {
                    Toast.makeText(context, "请输入内容", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                doSendReply(targetComment, text)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    @Suppress("UNCHECKED_CAST")
    private fun doSendReply(targetComment: Map<String, Any>, content: String) {
        // Builds a reply whose parentId is always a top-level id, so a thread stays two levels
        // deep on the server side.
        val originalId = targetComment["id"].toLongSafe()
        val replyToUserId = targetComment["userId"].toLongSafe()
        val replyToName = targetComment["name"] as? String ?: ""
        // 回复的回复：parentId 指向父评论。如果本条已经带 parentId，
        // 则用它，否则用当前评论 id
        val existingParentId = targetComment["parentId"].toLongSafe()
        // For example, replying to top-level comment 12 (no parentId) sends parentId 12, and
        // replying to reply 30 whose parentId is 12 also sends 12.
        val parentId = if (existingParentId > 0) existingParentId else originalId
        val payload = mapOf(
            "familyId" to familyId,
            "userId" to session.userId,
            "content" to content,
            "parentId" to parentId,
            "replyUserId" to replyToUserId,
            "replyUserName" to replyToName
        )
        RetrofitClient.api.surnameOriginComment(payload).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any>
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        Toast.makeText(this@SurnameOriginViewActivity, "回复成功", Toast.LENGTH_SHORT).show()
                        loadDetail()
                    } else {
                        Toast.makeText(this@SurnameOriginViewActivity,
                            body?.get("msg")?.toString() ?: "回复失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { Toast.makeText(this@SurnameOriginViewActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * A plain comment row: every lookup is null-safe, so a layout without some of these ids still
     * binds, and the reply button is hidden.
     */
    private fun buildCommentView(c: Map<String, Any>): android.view.View {
        val commentId = c["id"].toLongSafe()
        val author = c["name"] as? String ?: ""
        val cmtContent = c["content"] as? String ?: ""
        val time = c["time"] as? String ?: ""
        val likeCount = c["likeCount"].toIntSafe()
        val isLiked = c["liked"] as? Boolean ?: false
        val isMine = c["isMine"] as? Boolean ?: false

        val view = layoutInflater.inflate(com.obdavia.jiapu.R.layout.item_comment, binding.llComments, false)

        // 头像 + 徽章
        view.findViewById<android.widget.FrameLayout>(com.obdavia.jiapu.R.id.fl_avatar)?.let { fl ->
            com.obdavia.jiapu.util.AvatarBadgeHelper.applyComment(
                fl,
                c["authorAvatar"] as? String ?: "",
                (c["authorLevel"] as? Double)?.toInt() ?: (c["authorLevel"] as? Number)?.toInt() ?: 1,
                c["authorSurname"] as? String ?: "",
                c["authorIsPromoter"] as? Boolean ?: false,
                c["authorIsPermanent"] as? Boolean ?: false,
                40
            )
        }

        view.findViewById<TextView>(com.obdavia.jiapu.R.id.tv_author)?.text = author
        view.findViewById<TextView>(com.obdavia.jiapu.R.id.tv_time)?.text = time
        view.findViewById<TextView>(com.obdavia.jiapu.R.id.tv_content)?.text = cmtContent
        view.findViewById<TextView>(com.obdavia.jiapu.R.id.tv_like_count)?.text =
            if (likeCount > 0) likeCount.toString() else ""
        view.findViewById<ImageView>(com.obdavia.jiapu.R.id.iv_like)?.let { iv ->
            iv.setImageResource(com.obdavia.jiapu.R.drawable.ic_thumb_up)
            iv.setColorFilter(if (isLiked) 0xFFE53935.toInt() else 0xFF999999.toInt())
        }
        view.findViewById<LinearLayout>(com.obdavia.jiapu.R.id.ll_like)?.setOnClickListener {
            toggleCommentLike(commentId)
        }

        // 删除按钮（仅自己的评论）
        view.findViewById<TextView>(com.obdavia.jiapu.R.id.btn_delete)?.apply {
            if (isMine) {
                visibility = android.view.View.VISIBLE
                setOnClickListener { deleteComment(commentId) }
            } else {
                visibility = android.view.View.GONE
            }
        }

        // 隐藏回复按钮
        view.findViewById<TextView>(com.obdavia.jiapu.R.id.btn_reply)?.visibility = android.view.View.GONE

        return view
    }

    /**
     * The response is not inspected; any answer reloads the detail so the count and tint come from
     * the server, and failures are ignored.
     */
    private fun toggleCommentLike(commentId: Long) {
        RetrofitClient.api.surnameOriginCommentLike(commentId, session.userId)
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    // loadDetail only enqueues a request, so it can be called from this callback
                    // directly.
                    loadDetail()
                }
                override fun onFailure(call: Call<Any>, t: Throwable) { }
            })
    }

    /**
     * Asks for confirmation first; only the positive button sends the delete request.
     */
    private fun deleteComment(commentId: Long) {
        android.app.AlertDialog.Builder(this)
            .setTitle("删除评论")
            .setMessage("确定删除这条评论吗？")
            .setPositiveButton("删除") { _, _ ->
                RetrofitClient.api.surnameOriginCommentDelete(commentId, session.userId)
                    .enqueue(object : Callback<Any> {
                        override fun onResponse(call: Call<Any>, response: Response<Any>) {
                            // Any response, successful or not, triggers a reload; only a network
                            // failure shows a message.
                            runOnUiThread { loadDetail() }
                        }
                        override fun onFailure(call: Call<Any>, t: Throwable) {
                            runOnUiThread { Toast.makeText(this@SurnameOriginViewActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
                        }
                    })
            }
            .setNegativeButton("取消", null).show()
    }

    /**
     * The send button defers to the helper, which holds the current text and reply target.
     */
    private fun sendComment() {
        commentInput?.submit()
    }

    /**
     * parentId, replyToUserId and replyToName come from the helper, so the same method posts both
     * top-level comments and replies.
     */
    private fun sendComment(parentId: Long, replyToUserId: Long, replyToName: String, text: String) {
        if (text.isEmpty()) {
            Toast.makeText(this, "请输入评论内容", Toast.LENGTH_SHORT).show()
            return
        }
        val payload = mapOf(
            "familyId" to familyId,
            "userId" to session.userId,
            "content" to text,
            "parentId" to parentId,
            "replyUserId" to replyToUserId,
            "replyUserName" to replyToName
        )
        RetrofitClient.api.surnameOriginComment(payload).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any>
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        // The input is reset only after the server accepts the comment, so a
                        // failed send keeps the typed text.
                        commentInput?.reset()
                        loadDetail()
                    } else {
                        Toast.makeText(this@SurnameOriginViewActivity,
                            body?.get("msg")?.toString() ?: "评论失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { Toast.makeText(this@SurnameOriginViewActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * Counts up to 999 are shown as-is; 1000 and above all show "999+".
     */
    private fun formatCount(count: Int): String {
        return if (count >= 1000) "999+" else count.toString()
    }
}
