/*
 * Shows a comment sheet built entirely in code and laid over the activity's content: a title, a
 * paged comment list and an input bar, backed by the comment endpoints on RetrofitClient. show()
 * builds the views, wires window insets, back handling and scroll paging, then loads page 0. The
 * paging fields (page, loading, loadGen, hasMore) are shared by loadComments and the scroll
 * listener. A successful send, and any response to a like or delete, triggers a full refresh from
 * page 0. show() must run before the other methods, since it sets the lateinit fields; dismiss()
 * removes the overlay and the back callback.
 */
package com.obdavia.jiapu.ui.discovery

import com.obdavia.jiapu.network.enqueue
import android.app.AlertDialog
import android.content.Intent
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obdavia.jiapu.R
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.message.UserProfileActivity
import com.obdavia.jiapu.util.CommentInputHelper
import com.obdavia.jiapu.util.CommentThread
import com.obdavia.jiapu.util.KeyboardHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.SessionManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** 评论弹窗（底部弹出，含输入框），增量加载 */
class CommentSheetDialog(
    private val activity: AppCompatActivity,
    private val postId: Long,
    private val session: SessionManager
) {
    /**
     * Non-null only between show() and dismiss().
     */
    private var overlay: FrameLayout? = null
    private lateinit var adapter: CommentAdapter
    private lateinit var etInput: EditText
    private var backCallback: androidx.activity.OnBackPressedCallback? = null
    /**
     * Index of the last page whose response was applied; a refresh sets it back to 0.
     */
    private var page = 0
    private var loading = false
    /**
     * Each request takes a fresh generation, and a response whose generation no longer matches is
     * ignored, so a refresh started while an append is in flight wins.
     */
    private var loadGen = 0
    /**
     * Appends stop once this is false; it follows the server's hasMore and falls back to false
     * when that field is missing.
     */
    private var hasMore = true
    private lateinit var rvComments: RecyclerView
    private lateinit var commentInputBarLp: LinearLayout.LayoutParams
    private var inputHelper: CommentInputHelper? = null

    private companion object {
        /**
         * Sent as the page size on every list request.
         */
        const val PAGE_SIZE = 20
    }

    fun show() {
        val screenHeight = activity.resources.displayMetrics.heightPixels
        // The sheet is half the screen height, e.g. a 2400 px screen gives a 1200 px sheet.
        val sheetHeight = (screenHeight * 0.5f).toInt()

        val sheet = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sheetHeight)
            setBackgroundColor(android.graphics.Color.WHITE)
        }

        // 标题
        sheet.addView(TextView(activity).apply {
            text = "全部评论"
            textSize = 16f
            setTextColor(activity.getColor(R.color.dark_brown))
            gravity = Gravity.CENTER
            setPadding(0, 40, 0, 40)
            setTypeface(null, android.graphics.Typeface.BOLD)
        })

        // 列表
        rvComments = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            // Height 0 with weight 1 lets the list take whatever the title and input bar leave.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
            )
            setBackgroundColor(activity.getColor(R.color.bg_color))
        }
        // Adapter callbacks route to the methods below; the avatar opens a profile only for user
        // ids above 0.
        adapter = CommentAdapter(
            onLikeClick = { node -> doLikeComment(node) },
            onReplyClick = { node -> showReplyHint(node) },
            onDeleteClick = { node -> confirmDelete(node) },
            onAvatarClick = { node ->
                if (node.userId > 0) {
                    activity.startActivity(Intent(activity, UserProfileActivity::class.java).apply {
                        putExtra("userId", node.userId)
                    })
                }
            }
        )
        rvComments.adapter = adapter
        sheet.addView(rvComments)

        // 输入栏（用 lp 引用，insets 时改 bottom margin）
        val commentBar = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(24, 20, 24, 20)
            setBackgroundColor(android.graphics.Color.WHITE)
            gravity = Gravity.CENTER_VERTICAL
        }
        etInput = EditText(activity).apply {
            hint = "说点什么..."
            maxLines = 4
            isSingleLine = false
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            isVerticalScrollBarEnabled = true
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            setBackgroundResource(R.drawable.bg_search)
            setPadding(24, 16, 24, 16)
            textSize = 14f
            setTextColor(activity.getColor(R.color.dark_brown))
            setHintTextColor(activity.getColor(R.color.gray_text))
        }
        commentBar.addView(etInput)
        commentBar.addView(TextView(activity).apply {
            text = "发送"
            textSize = 14f
            setTextColor(activity.getColor(R.color.primary_brown))
            setPadding(32, 16, 32, 16)
            setTypeface(null, android.graphics.Typeface.BOLD)
        })
        // Kept as a field so the insets listener can change its bottom margin and lift the bar
        // above the keyboard.
        commentInputBarLp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        sheet.addView(commentBar, commentInputBarLp)
        // The helper calls back with parent id, reply target and text when submitted, and
        // sendComment posts them.
        inputHelper = CommentInputHelper.attach(activity, etInput) { parentId, replyUserId, replyUserName, text ->
            sendComment(text, parentId, replyUserId, replyUserName)
        }
        // The send label is child 1 because etInput was added first; adding views before it would
        // bind the click to the wrong child.
        commentBar.getChildAt(1).setOnClickListener { inputHelper?.submit() }

        // overlay
        val density = activity.resources.displayMetrics.density

        // The dimmed overlay fills the content area, and a tap on it outside the sheet dismisses.
        // The sheet is clickable so taps inside it are consumed and never reach the overlay's
        // listener.
        overlay = FrameLayout(activity).apply {
            setBackgroundColor(0x66000000)
            isClickable = true
            setOnClickListener { dismiss() }
            sheet.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                sheetHeight,
                Gravity.BOTTOM
            )
            sheet.isClickable = true
            addView(sheet)
        }
        // Added on top of the existing content; dismiss() removes it from this parent.
        activity.addContentView(overlay!!, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))

        // WindowInsets：弹窗避让系统栏，输入栏随键盘上移
        ViewCompat.setOnApplyWindowInsetsListener(overlay!!) { _, insets ->
            val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val lp = sheet.layoutParams
            // The sheet's bottom margin matches the system bar inset so it sits above the
            // navigation bar; it is reassigned only on change to avoid extra layout passes.
            if (lp is FrameLayout.LayoutParams && lp.bottomMargin != systemBars.bottom) {
                lp.bottomMargin = systemBars.bottom
                sheet.layoutParams = lp
            }
            // Caps the lift so the bar stays inside the sheet: sheet height minus bar height, or
            // minus an estimated 56 dp before the bar is measured. E.g. 1200 − 150 = 1050.
            val maxInputGap = (sheetHeight - if (commentBar.height > 0) commentBar.height else (56 * density).toInt()).coerceAtLeast(0)
            // Keyboard height minus the nav bar inset, clamped. E.g. ime 900 and bar 120 give 780;
            // with the keyboard closed, 0 − 120 clamps to 0.
            val desiredGap = (imeBottom - systemBars.bottom).coerceIn(0, maxInputGap)
            commentInputBarLp.bottomMargin = desiredGap
            commentBar.requestLayout()

            // Insets are returned unconsumed.
            insets
        }
        // Forces one pass of the listener so the margins are set before the keyboard ever opens.
        ViewCompat.requestApplyInsets(overlay!!)

        // 拦截返回键
        backCallback = object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { dismiss() }
        }
        activity.onBackPressedDispatcher.addCallback(backCallback!!)

        setupLoadMore()
        loadComments()
    }

    fun dismiss() {
        // Exceptions are swallowed and fields cleared, so a repeated dismiss() finds nulls and
        // does nothing.
        try { backCallback?.isEnabled = false; backCallback?.remove() } catch (_: Exception) {}
        backCallback = null
        try { (overlay?.parent as? ViewGroup)?.removeView(overlay) } catch (_: Exception) {}
        overlay = null
    }

    private fun loadComments(append: Boolean = false) {
        // An append is dropped while a request is in flight or when nothing is left. A refresh
        // always runs and supersedes any request still in flight.
        if (append && (loading || !hasMore)) return
        loading = true
        // Taking the new generation here makes any earlier request's response stale.
        val gen = ++loadGen
        // An append after page 2 asks for page 3; a refresh always asks for page 0.
        val requestPage = if (append) page + 1 else 0
        RetrofitClient.api.postCommentList(postId, session.userId, requestPage, PAGE_SIZE)
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    // A stale response leaves loading alone, because the newer request still owns
                    // it.
                    if (gen != loadGen) return
                    loading = false
                    @Suppress("UNCHECKED_CAST")
                    val result = response.body() as? Map<String, Any?> ?: return
                    // Numbers in the untyped body are compared as Double, so the code must equal
                    // 200.0; any other code returns with page and hasMore unchanged.
                    if (result["code"] != 200.0) return
                    @Suppress("UNCHECKED_CAST")
                    val d = result["data"] as? Map<String, Any?> ?: return
                    @Suppress("UNCHECKED_CAST")
                    val list = d["list"] as? List<Map<String, Any?>> ?: emptyList()
                    // page and hasMore advance only after a body with code 200 and a data map.
                    page = requestPage
                    hasMore = d["hasMore"] as? Boolean ?: false
                    activity.runOnUiThread {
                        if (append) adapter.appendMaps(list) else adapter.submitMaps(list)
                        // pendingScrollToTop is set by sendComment and consumed only by the next
                        // refresh, not by an append.
                        if (!append && pendingScrollToTop) {
                            pendingScrollToTop = false
                            // Posting defers the scroll until after the new list has been laid
                            // out.
                            rvComments.post {
                                rvComments.scrollToPosition(0)
                                keepSheetExpanded()
                            }
                        }
                    }
                }
                // On failure page and hasMore stay as they were, so the next scroll near the end
                // retries the same page.
                override fun onFailure(call: Call<Any>, t: Throwable) { if (gen == loadGen) loading = false }
            })
    }

    private fun setupLoadMore() {
        rvComments.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(r: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger paging.
                if (dy <= 0) return
                val lm = r.layoutManager as? LinearLayoutManager ?: return
                val last = lm.findLastVisibleItemPosition()
                // Fires when the last visible row is within 3 of the end, e.g. 20 items and row 17
                // visible; repeat calls are dropped by the loading guard.
                if (last >= adapter.itemCount - 3) loadComments(append = true)
            }
        })
    }

    /** 重新请求浮层布局 */
    private fun keepSheetExpanded() {
        try {
            overlay?.requestLayout()
        } catch (_: Exception) {}
    }

    /**
     * Converts one raw comment map into a CommentItem, recursing into replies and dropping entries
     * that are not maps. Numbers arrive as Double and are narrowed; missing fields fall back to 0,
     * "", false, or level 1, while replyUserId and replyUserName stay null.
     */
    @Suppress("UNCHECKED_CAST")
    private fun parseComment(m: Map<String, Any?>): CommentItem {
        val replies = (m["replies"] as? List<*>)?.mapNotNull {
            (it as? Map<String, Any?>)?.let { parseComment(it) }
        } ?: emptyList()
        return CommentItem(
            id = (m["id"] as? Double)?.toLong() ?: 0,
            postId = (m["postId"] as? Double)?.toLong() ?: 0,
            userId = (m["userId"] as? Double)?.toLong() ?: 0,
            parentId = (m["parentId"] as? Double)?.toLong() ?: 0,
            replyUserId = (m["replyUserId"] as? Double)?.toLong(),
            replyUserName = m["replyUserName"] as? String,
            content = m["content"] as? String ?: "",
            likeCount = (m["likeCount"] as? Double)?.toInt() ?: 0,
            createdAt = m["createdAt"] as? String ?: "",
            authorName = m["authorName"] as? String ?: "",
            authorAvatar = m["authorAvatar"] as? String ?: "",
            authorLevel = (m["authorLevel"] as? Double)?.toInt() ?: 1,
            authorSurname = m["authorSurname"] as? String ?: "",
            liked = m["liked"] as? Boolean ?: false,
            isMine = m["isMine"] as? Boolean ?: false,
            canDelete = m["canDelete"] as? Boolean ?: false,
            replies = replies
        )
    }

    /**
     * Set to true only when a top-level comment was sent, so its refresh jumps to the top of the
     * list.
     */
    private var pendingScrollToTop = false

    private fun sendComment(content: String, parentId: Long, replyToUserId: Long, replyToName: String) {
        // Nothing is posted if the login check fails.
        if (!LoginPrompt.require(activity)) return
        val body = mutableMapOf<String, Any>(
            "postId" to postId,
            "userId" to session.userId,
            "content" to content,
            "parentId" to parentId,
            "replyUserId" to replyToUserId,
            "replyUserName" to replyToName
        )
        RetrofitClient.api.postCommentAdd(body).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                @Suppress("UNCHECKED_CAST")
                val result = response.body() as? Map<String, Any?>
                activity.runOnUiThread {
                    if (result != null && result["code"] == 200.0) {
                        Toast.makeText(activity, "评论成功", Toast.LENGTH_SHORT).show()
                        // On success the input and reply target are reset, the keyboard hidden,
                        // and the list refreshed from page 0.
                        inputHelper?.reset()
                        KeyboardHelper.hide(activity, etInput)
                        keepSheetExpanded()
                        // A reply (parentId not 0) refreshes without jumping to the top.
                        pendingScrollToTop = (parentId == 0L)
                        loadComments()
                    } else {
                        // Shows the server's msg when present, else the generic failure text.
                        Toast.makeText(activity, result?.get("msg")?.toString() ?: "失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                activity.runOnUiThread { Toast.makeText(activity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    private fun doLikeComment(node: CommentThread.Node) {
        RetrofitClient.api.postCommentLike(node.id, session.userId)
            .enqueue(object : Callback<Any> {
                // Any response, even an error code, triggers a refresh so the like state shown
                // comes from the server; a network failure changes nothing.
                override fun onResponse(call: Call<Any>, response: Response<Any>) { loadComments() }
                override fun onFailure(call: Call<Any>, t: Throwable) {}
            })
    }

    private fun showReplyHint(item: CommentThread.Node) {
        // The helper records the reply target, and the next submit carries its parent and reply
        // user.
        inputHelper?.replyTo(item)
    }

    private fun confirmDelete(item: CommentThread.Node) {
        AlertDialog.Builder(activity).setTitle("删除评论").setMessage("确定删除吗？")
            .setPositiveButton("删除") { _, _ ->
                RetrofitClient.api.postCommentDelete(item.id, session.userId).enqueue(object : Callback<Any> {
                    override fun onResponse(call: Call<Any>, response: Response<Any>) {
                        @Suppress("UNCHECKED_CAST")
                        val result = response.body() as? Map<String, Any?>
                        // A failed delete shows the server message yet still refreshes the list.
                        if (result == null || result["code"] != 200.0) {
                            activity.runOnUiThread {
                                Toast.makeText(activity, result?.get("msg")?.toString() ?: "删除失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                        loadComments()
                    }
                    override fun onFailure(call: Call<Any>, t: Throwable) {
                        // A network failure shows a toast without refreshing.
                        activity.runOnUiThread { Toast.makeText(activity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
                    }
                })
            }
            .setNegativeButton("取消", null).show()
    }
}
