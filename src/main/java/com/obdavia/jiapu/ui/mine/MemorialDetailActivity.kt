/*
 * Shows one memorial entry by id: its details, a photo strip, bow and flower actions, a threaded
 * comment list and a creator-only edit/delete menu. onCreate wires the views and the comment input
 * helper, and onResume reloads both the detail and the comments each time the screen comes back,
 * so edits made elsewhere show up on return. Every request is enqueued with a callback and counts
 * as a success only when the body's "code" equals 200.0, because numbers in these maps arrive as
 * Double. After an action succeeds, the code re-fetches from the server rather than patching local
 * state; item holds the last parsed detail, and the bow action and the more menu depend on it.
 */
package com.obdavia.jiapu.ui.mine

import com.obdavia.jiapu.network.enqueue
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityMemorialDetailBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.family.PhotoPreviewActivity
import com.obdavia.jiapu.ui.message.UserProfileActivity
import com.obdavia.jiapu.util.CommentInputHelper
import com.obdavia.jiapu.util.CommentThread
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.KeyboardHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Screen for one memorial, opened with the "memorialId" extra and optionally "focusComment".
 */
class MemorialDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMemorialDetailBinding
    private lateinit var session: SessionManager
    private lateinit var commentAdapter: MemorialCommentAdapter
    /**
     * Stays 0 when the extra is missing, and is passed unchanged to every request.
     */
    private var memorialId = 0L
    /**
     * Null until the first successful detail load. doBow and showMoreMenu return early while it is
     * null.
     */
    private var item: MemorialItem? = null
    /**
     * Kept as a field so that thumbnail click listeners preview the list from the latest render.
     */
    private val photoUrls = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMemorialDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        memorialId = intent.getLongExtra("memorialId", 0)
        val focusComment = intent.getBooleanExtra("focusComment", false)
        binding.ivBack.setOnClickListener { finish() }
        binding.ivMore.setOnClickListener { showMoreMenu() }
        // RecyclerView 评论列表
        commentAdapter = MemorialCommentAdapter(
            likeCb = { doLikeComment(it) },
            replyCb = { showReplyHint(it) },
            deleteCb = { confirmDeleteComment(it) },
            avatarCb = { openUserProfile(it.userId) },
        )
        binding.rvComments.layoutManager = LinearLayoutManager(this)
        binding.rvComments.adapter = commentAdapter
        // 评论输入框
        commentInput = CommentInputHelper.attach(this, binding.etComment) { parentId, replyToUserId, replyToName, text ->
            sendComment(parentId, replyToUserId, replyToName, text)
        }
        // layout 中有 btn_comment 按钮，显式绑定保证焦点 + 弹键盘
        try {
            findViewById<View>(R.id.btn_comment)?.setOnClickListener { focusCommentInput() }
        } catch (_: Exception) {}
        // The send button goes through the no-arg sendComment, which asks the helper to submit.
        // The helper then calls back into the four-arg sendComment that was registered above.
        binding.btnSend.setOnClickListener { sendComment() }
        binding.btnBow.setOnClickListener { doBow() }
        binding.btnFlower.setOnClickListener {
            // The dialog reports the chosen flower type as an Int, and that value is passed
            // straight to the request.
            MemorialFlowerDialog(this) { type -> doFlower(type) }.show()
        }
        binding.btnComment.setOnClickListener { focusCommentInput() }
        // 若带 focusComment 参数进入，延迟聚焦评论输入框
        if (focusComment) {
            // The 200 ms delay lets the first layout finish before focusing. The guard skips the
            // call if the activity has been closed in the meantime.
            binding.root.postDelayed({
                if (!isFinishing && !isDestroyed) focusCommentInput()
            }, 200L)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and again whenever the user returns from editing, previewing or a
        // profile, so both requests repeat on every resume.
        loadDetail()
        loadComments()
    }

    private fun loadDetail() {
        RetrofitClient.api.memorialDetail(memorialId, session.userId).enqueue(object : Callback<Map<String, Any>> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body() ?: return
                // Anything other than code 200.0, and a null body, is dropped silently here; only
                // a transport failure shows a toast.
                if (body["code"] == 200.0) {
                    val data = body["data"] as? Map<String, Any?> ?: return
                    val m = parse(data)
                    item = m
                    // Stores item first, then renders on the UI thread, so the more menu and bow
                    // button can use the new data.
                    runOnUiThread { render(m) }
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Each field falls back to 0, "", false or an empty list when it is missing or has another
     * type. Numeric fields are read as Double and then converted, and photos keeps only its String
     * entries.
     */
    private fun parse(m: Map<String, Any?>): MemorialItem {
        return MemorialItem(
            id = (m["id"] as? Double)?.toLong() ?: 0,
            name = m["name"] as? String ?: "",
            birthDate = m["birthDate"] as? String ?: "",
            memorialDate = m["memorialDate"] as? String ?: "",
            coverUrl = m["coverUrl"] as? String ?: "",
            intro = m["intro"] as? String ?: "",
            photos = (m["photos"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
            bowCount = (m["bowCount"] as? Double)?.toInt() ?: 0,
            flowerCount = (m["flowerCount"] as? Double)?.toInt() ?: 0,
            commentCount = (m["commentCount"] as? Double)?.toInt() ?: 0,
            createdAt = m["createdAt"] as? String ?: "",
            bowDone = m["bowDone"] as? Boolean ?: false,
            flowerDone = m["flowerDone"] as? Boolean ?: false,
            isMine = m["isMine"] as? Boolean ?: false,
        )
    }

    private fun render(m: MemorialItem) {
        binding.tvTitle.text = m.name
        binding.tvMemorialDate.text = m.memorialDate.ifEmpty { "—" }
        // Counts are shown in parentheses, for example a bowCount of 3 is shown as "(3)".
        binding.tvBowCount.text = "(${m.bowCount})"
        binding.tvFlowerCount.text = "(${m.flowerCount})"
        binding.tvCommentCount.text = "(${m.commentCount})"
        // Uses the detail's commentCount. loadComments later writes the list's total into the same
        // view, so whichever response arrives last decides the number shown.
        binding.tvCommentSection.text = "全部评论（${m.commentCount}）"
        binding.tvBowHint.text = "可重复鞠躬"
        binding.tvFlowerHint.text = "可重复献花"

        // 两个按钮始终完全不透明（可重复操作）
        binding.btnBow.alpha = 1f
        binding.btnFlower.alpha = 1f

        // 封面图：高度超过屏幕高度 60% 时限制，大图不会塞满屏幕
        if (m.coverUrl.isNotEmpty()) {
            GlideSafe.of(this).load(ImageUrlHelper.fix(m.coverUrl)).into(binding.ivCover)
            // Caps the cover height at 60% of the screen height. For example, on a 2000 px screen
            // the cap is 1200 px, so a cover laid out at 1500 px is set to 1200 px, while one at
            // 900 px is left as it is. A new listener is added on each render.
            binding.ivCover.addOnLayoutChangeListener(object : android.view.View.OnLayoutChangeListener {
                override fun onLayoutChange(v: android.view.View, left: Int, top: Int, right: Int, bottom: Int,
                                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    val maxPx = (resources.displayMetrics.heightPixels * 0.6f).toInt()
                    val actualH = bottom - top
                    if (actualH > maxPx) {
                        // The listener is removed before the new params are applied, so the
                        // relayout those params trigger does not run it again.
                        v.removeOnLayoutChangeListener(this)
                        val lp = v.layoutParams
                        lp.height = maxPx
                        v.layoutParams = lp
                    }
                }
            })
        }

        // 生辰
        if (m.birthDate.isNotEmpty()) {
            binding.llBirthWrap.visibility = android.view.View.VISIBLE
            binding.tvBirthDate.text = m.birthDate
        } else binding.llBirthWrap.visibility = android.view.View.GONE

        // 生平
        if (m.intro.isNotEmpty()) {
            binding.llIntroWrap.visibility = android.view.View.VISIBLE
            binding.tvIntro.text = m.intro
        } else binding.llIntroWrap.visibility = android.view.View.GONE

        // 照片列表
        if (m.photos.isNotEmpty()) {
            binding.llPhotosWrap.visibility = android.view.View.VISIBLE
            renderPhotos(m.photos)
        } else binding.llPhotosWrap.visibility = android.view.View.GONE
    }

    /**
     * Rebuilds the thumbnail row on every render as 80 dp squares with an 8 dp end margin. At a
     * density of 2.0 that gives 160 px squares and a 16 px gap.
     */
    private fun renderPhotos(urls: List<String>) {
        binding.llPhotos.removeAllViews()
        val density = resources.displayMetrics.density
        val sz = (80f * density).toInt()
        photoUrls.clear()
        photoUrls.addAll(urls)
        urls.forEachIndexed { i, u ->
            val iv = ImageView(this)
            val lp = LinearLayout.LayoutParams(sz, sz)
            lp.marginEnd = (8f * density).toInt()
            iv.layoutParams = lp
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            GlideSafe.of(this).load(ImageUrlHelper.fix(u)).placeholder(android.R.drawable.ic_menu_gallery).into(iv)
            // Captures index i and opens the preview on the whole list, starting at that photo.
            iv.setOnClickListener { previewImages(photoUrls, i) }
            binding.llPhotos.addView(iv)
        }
    }

    private fun previewImages(urls: List<String>, startIndex: Int) {
        val intent = Intent(this, PhotoPreviewActivity::class.java)
        intent.putStringArrayListExtra("urls", ArrayList(urls))
        // The preview takes a list of descriptions the same size as urls; here every description
        // is empty.
        intent.putStringArrayListExtra("descs", ArrayList(urls.map { "" }))
        intent.putExtra("index", startIndex)
        startActivity(intent)
    }

    private fun doBow() {
        // Returns when LoginPrompt.require reports false, before any request is made.
        if (!LoginPrompt.require(this)) return
        if (item == null) return
        RetrofitClient.api.memorialBow(memorialId, session.userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val b = response.body()
                runOnUiThread {
                    // On failure this shows the server's "msg" if it is a String, otherwise a
                    // generic text.
                    toast(if (b != null && b["code"] == 200.0) "已鞠躬" else (b?.get("msg") as? String ?: "操作失败"))
                    // Reloads the detail whether the bow succeeded or not, so the counts come from
                    // the server.
                    loadDetail()
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Unlike doBow, this does not check that item has been loaded.
     */
    private fun doFlower(flowerType: Int) {
        if (!LoginPrompt.require(this)) return
        RetrofitClient.api.memorialFlower(memorialId, session.userId, flowerType).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val b = response.body()
                runOnUiThread {
                    toast(if (b != null && b["code"] == 200.0) "已献花" else (b?.get("msg") as? String ?: "操作失败"))
                    loadDetail()
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Used after posting a comment, so the new comment is scrolled into view.
     */
    private fun loadCommentsAndScroll() { loadComments(scrollToTop = true) }

    private fun loadComments(scrollToTop: Boolean = false) {
        RetrofitClient.api.memorialCommentList(memorialId, session.userId).enqueue(object : Callback<Map<String, Any>> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body() ?: return
                if (body["code"] == 200.0) {
                    val data = body["data"] as? Map<String, Any?> ?: return
                    // A missing or ill-typed "list" becomes an empty list, and a missing "total"
                    // becomes 0.
                    val list = (data["list"] as? List<Map<String, Any?>>) ?: emptyList()
                    val total = (data["total"] as? Double)?.toInt() ?: 0
                    runOnUiThread {
                        commentAdapter.submitMaps(list)
                        binding.tvCommentSection.text = "全部评论（$total）"
                        // Checked after submitMaps, so the empty placeholder reflects the list
                        // that was just submitted.
                        binding.tvNoComment.visibility = if (commentAdapter.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
                        if (scrollToTop) scrollToComments()
                    }
                }
            }
            // A failed load is silent and leaves the current list as it was.
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {}
        })
    }

    /** 滚动到评论区（尽量让"全部评论"标题置顶） */
    private fun scrollToComments() {
        // Posted so that the heights are measured after layout. For example, with a child height
        // of 3000, a view height of 1800 and a header top of 1500, maxScroll is 1200 and the
        // target 1492 is clamped to 1200.
        binding.nsv.post {
            val childHeight = binding.nsv.getChildAt(0)?.height ?: 0
            val maxScroll = (childHeight - binding.nsv.height).coerceAtLeast(0)
            val target = (binding.tvCommentSection.top - 8).coerceIn(0, maxScroll)
            binding.nsv.smoothScrollTo(0, target)
            // Also resets the inner list to its first item, so the newest items are at the top of
            // the comment section.
            binding.rvComments.scrollToPosition(0)
        }
    }

    private fun openUserProfile(userId: Long) {
        // Ignores ids of 0 or less, which include the 0 the parser falls back to when a userId is
        // missing.
        if (userId <= 0) return
        startActivity(Intent(this, UserProfileActivity::class.java).putExtra("userId", userId))
    }

    /** 解析单条评论，含嵌套 replies */
    @Suppress("UNCHECKED_CAST")
    private fun parseComment(m: Map<String, Any?>): MemorialCommentItem {
        // Calls itself on each map in "replies", so a nested thread of any depth is turned into
        // items. A missing authorLevel defaults to 1, while replyUserId and replyUserName stay
        // null when absent.
        return MemorialCommentItem(
            id = (m["id"] as? Double)?.toLong() ?: 0,
            userId = (m["userId"] as? Double)?.toLong() ?: 0,
            parentId = (m["parentId"] as? Double)?.toLong() ?: 0,
            replyUserId = (m["replyUserId"] as? Double)?.toLong(),
            replyUserName = m["replyUserName"] as? String,
            content = m["content"] as? String ?: "",
            likeCount = (m["likeCount"] as? Double)?.toInt() ?: 0,
            createdAt = m["createdAt"] as? String ?: "",
            authorName = m["authorName"] as? String ?: "",
            authorAvatar = m["authorAvatar"] as? String ?: "",
            authorLevel = (m["authorLevel"] as? Double)?.toInt()
                ?: (m["authorLevel"] as? Number)?.toInt() ?: 1,
            authorSurname = m["authorSurname"] as? String ?: "",
            authorIsPermanent = m["authorIsPermanent"] as? Boolean ?: false,
            authorIsPromoter = m["authorIsPromoter"] as? Boolean ?: false,
            liked = m["liked"] as? Boolean ?: false,
            isMine = m["isMine"] as? Boolean ?: false,
            replies = (m["replies"] as? List<*>)?.mapNotNull { it as? Map<String, Any?> }
                ?.map( ::parseComment) ?: emptyList(),
        )
    }

    /**
     * Assigned in onCreate before any click can reach sendComment or showReplyHint. The ?. calls
     * make them do nothing while it is null.
     */
    private var commentInput: CommentInputHelper? = null

    private fun sendComment() {
        if (!LoginPrompt.require(this)) return
        commentInput?.submit()
    }

    /**
     * The helper supplies parentId, replyToUserId and replyToName, and the server receives them
     * unchanged. An empty text is rejected locally before any request is made.
     */
    private fun sendComment(parentId: Long, replyToUserId: Long, replyToName: String, text: String) {
        if (!LoginPrompt.require(this)) return
        if (text.isEmpty()) { toast("请输入内容"); return }
        RetrofitClient.api.memorialCommentAdd(mutableMapOf<String, Any>(
            "memorialId" to memorialId,
            "userId" to session.userId,
            "content" to text,
            "parentId" to parentId,
            "replyUserId" to replyToUserId,
            "replyUserName" to replyToName,
        )).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                runOnUiThread {
                    // On success this resets the input, hides the keyboard, reloads the comments
                    // with a scroll and reloads the detail so its comment count updates.
                    if (body != null && body["code"] == 200.0) {
                        commentInput?.reset()
                        KeyboardHelper.hide(this@MemorialDetailActivity, binding.etComment)
                        loadCommentsAndScroll()
                        loadDetail()
                        toast("评论成功")
                    } else toast(body?.get("msg")?.toString() ?: "失败")
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun showReplyHint(node: CommentThread.Node) {
        // Hands the tapped node to the helper so that the next submit is sent as a reply to it.
        commentInput?.replyTo(node)
    }

    /** 点赞评论 */
    private fun doLikeComment(node: CommentThread.Node) {
        if (!LoginPrompt.require(this)) return
        val id = node.id
        RetrofitClient.api.memorialCommentLike(id, session.userId).enqueue(object : Callback<Map<String, Any>> {
            // Reloads the list after any HTTP response, whatever its code, so the like state and
            // count come from the server. A transport failure changes nothing.
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) { loadComments() }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {}
        })
    }

    private fun confirmDeleteComment(node: CommentThread.Node) {
        AlertDialog.Builder(this)
            .setTitle("删除评论")
            .setMessage("确定删除这条评论吗？\n（有回复会一起删除）")
            .setPositiveButton("删除") { _, _ -> doDeleteComment(node) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doDeleteComment(node: CommentThread.Node) {
        val id = node.id
        RetrofitClient.api.memorialCommentDelete(id, session.userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val b = response.body()
                runOnUiThread {
                    // After deleting, this reloads both the list and the detail, so the section
                    // header and the count update.
                    if (b != null && b["code"] == 200.0) { toast("已删除"); loadComments(); loadDetail() }
                    else toast(b?.get("msg") as? String ?: "操作失败")
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    // ---- 编辑 / 删除 ----

    private fun showMoreMenu() {
        // Does nothing until the detail has loaded. Only entries the server marks as isMine get
        // the menu.
        val m = item ?: return
        if (!m.isMine) { toast("只有创建者可以编辑"); return }
        AlertDialog.Builder(this)
            .setItems(arrayOf("编辑", "删除")) { _, which ->
                when (which) {
                    // Item 0 opens the editor. When the user comes back, onResume reloads the
                    // edited detail.
                    0 -> startActivity(Intent(this, MemorialEditActivity::class.java).apply { putExtra("memorialId", memorialId) })
                    1 -> confirmDelete()
                }
            }.show()
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setTitle("删除怀念")
            .setMessage("确定删除这条怀念吗？")
            .setPositiveButton("删除") { _, _ -> doDelete() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doDelete() {
        RetrofitClient.api.memorialDelete(memorialId, session.userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val b = response.body()
                runOnUiThread {
                    // Closes the screen only when the delete succeeds. Otherwise it stays open and
                    // shows the server's message.
                    if (b != null && b["code"] == 200.0) { toast("已删除"); finish() }
                    else toast(b?.get("msg") as? String ?: "操作失败")
                }
            }
            // A transport failure gives no feedback and the screen stays open.
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {}
        })
    }

    /** 聚焦评论输入框 + 自动拉起键盘 + 延迟滚动使输入框可见 */
    private fun focusCommentInput() {
        // Focuses the field and asks for the soft keyboard straight away.
        binding.etComment.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.etComment, InputMethodManager.SHOW_IMPLICIT)
        // After 300 ms, which gives the keyboard time to appear, this asks the scroll parents to
        // bring the field into view. The rectangle is given in the field's own coordinates and
        // extends 600 px below the field, so the area beneath it is scrolled into view as well.
        binding.root.postDelayed({
            if (!isFinishing && !isDestroyed) {
                try {
                    binding.etComment.requestRectangleOnScreen(
                        Rect(0, 0, binding.etComment.width, binding.etComment.height + 600),
                        true
                    )
                } catch (_: Exception) {}
            }
        }, 300L)
    }

    /**
     * Short toast shared by every message on this screen.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
