/*
 * Builds a half-screen bottom sheet in code with a title, a paged comment list and an input bar,
 * and keeps the list in step with the server for one play. show() creates every view and must run
 * before any other method, because the adapter, list and input fields are set there. All list
 * loads go through loadComments, which shares page, loading, hasMore and loadSeq so that only the
 * newest response is applied. Sending, liking and deleting each call the API and then reload from
 * page 0, which replaces the whole list.
 */
package com.obdavia.jiapu.ui.shortplay

import com.obdavia.jiapu.network.enqueue
import android.app.AlertDialog
import android.content.Intent
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.obdavia.jiapu.R
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.message.UserProfileActivity
import com.obdavia.jiapu.util.CommentInputHelper
import com.obdavia.jiapu.util.CommentSheetHelper
import com.obdavia.jiapu.util.CommentThread
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.SessionManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** 短剧评论弹窗（半屏底部面板，含输入框），分页加载 */
class ShortPlayCommentSheet(
    private val activity: AppCompatActivity,
    private val playId: Long,
    private val session: SessionManager
) {
    private val dialog = BottomSheetDialog(activity, R.style.CommentSheetStyle)
    private lateinit var adapter: CommentAdapter
    private lateinit var rvComments: RecyclerView
    private lateinit var etInput: EditText
    /**
     * Set in show() once the input bar exists; reply taps and the send button reach it through
     * safe calls, so they do nothing before then.
     */
    private var inputHelper: CommentInputHelper? = null
    private var onDismiss: (() -> Unit)? = null
    /** Index of the last page loaded; a refresh restarts at 0. */
    private var page = 0
    /**
     * Guards appends only; a refresh starts even while a load is in flight and relies on loadSeq
     * to drop the older response.
     */
    private var loading = false
    /**
     * Comes from the server's hasMore flag; once it is false, scroll-triggered appends stop until
     * a refresh sets it again.
     */
    private var hasMore = true
    /** Set by a successful top-level send and consumed by the following refresh. */
    private var pendingScrollToTop = false
    /** Sequence number of the latest list request; earlier responses are ignored. */
    private var loadSeq = 0

    private companion object {
        const val PAGE_SIZE = 20
    }

    /**
     * Stores a single callback and replaces any earlier one; the dialog's dismiss listener runs it
     * after the keyboard is hidden.
     */
    fun setOnDismiss(cb: () -> Unit) {
        onDismiss = cb
    }

    fun show() {
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(android.graphics.Color.WHITE)
        }

        // 标题
        root.addView(TextView(activity).apply {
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
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            setBackgroundColor(activity.getColor(R.color.bg_color))
        }
        // Row callbacks send likes and deletes to the network methods below and replies to the
        // input helper; avatar taps open a profile only for a positive userId.
        adapter = CommentAdapter(
            onLikeClick = { node -> doLikeComment(node) },
            onReplyClick = { node -> inputHelper?.replyTo(node) },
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
        root.addView(rvComments)

        // 输入栏
        val commentBar = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(24, 20, 24, 20)
            setBackgroundColor(android.graphics.Color.WHITE)
            gravity = Gravity.CENTER_VERTICAL
        }
        etInput = EditText(activity).apply {
            hint = "说点什么..."
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            setBackgroundResource(R.drawable.bg_search)
            setPadding(24, 16, 24, 16)
            textSize = 14f
            setTextColor(activity.getColor(R.color.dark_brown))
            setHintTextColor(activity.getColor(R.color.gray_text))
        }
        commentBar.addView(etInput)
        val btnSend = TextView(activity).apply {
            text = "发送"
            textSize = 14f
            setTextColor(activity.getColor(R.color.primary_brown))
            setPadding(32, 16, 32, 16)
            setTypeface(null, android.graphics.Typeface.BOLD)
        }
        commentBar.addView(btnSend)
        root.addView(commentBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The helper's callback supplies parentId first, but sendComment takes the text first, so
        // the lambda reorders the arguments.
        inputHelper = CommentInputHelper.attach(activity, etInput) { parentId, replyUserId, replyUserName, text ->
            sendComment(text, parentId, replyUserId, replyUserName)
        }
        btnSend.setOnClickListener { inputHelper?.submit() }

        rvComments.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(r: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls count. Example: with 20 rows the threshold is 17, so page
                // 1 is requested once row 17 is the last visible one; repeats while loading or
                // with hasMore false are dropped by loadComments.
                if (dy <= 0) return
                val lm = r.layoutManager as? LinearLayoutManager ?: return
                if (lm.findLastVisibleItemPosition() >= adapter.itemCount - 3) loadComments(append = true)
            }
        })

        dialog.setContentView(root)
        dialog.setOnDismissListener {
            inputHelper?.hideKeyboard()
            onDismiss?.invoke()
        }
        dialog.show()
        // Runs after show, once the sheet view exists.
        CommentSheetHelper.pinHalfScreen(activity, dialog)

        loadComments()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    /**
     * append=true asks for page+1 and adds rows; false restarts at page 0 and replaces them. Each
     * call takes a new loadSeq, and a reply that arrives after a newer request has started is
     * discarded without touching state. Example: an append with seq 3 is in flight when a send
     * triggers a refresh with seq 4; the seq 3 reply returns at the first check, and the seq 4
     * reply is applied.
     */
    private fun loadComments(append: Boolean = false) {
        if (append && (loading || !hasMore)) return
        loading = true
        val seq = ++loadSeq
        val requestPage = if (append) page + 1 else 0
        RetrofitClient.api.shortPlayCommentList(playId, session.userId, requestPage, PAGE_SIZE)
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (seq != loadSeq) return
                    // Cleared before the body checks, so a malformed or non-200 reply still
                    // unblocks later appends.
                    loading = false
                    @Suppress("UNCHECKED_CAST")
                    val result = response.body() as? Map<String, Any?> ?: return
                    // The code must equal the Double 200.0; any other reply leaves the list and
                    // page unchanged.
                    if (result["code"] != 200.0) return
                    @Suppress("UNCHECKED_CAST")
                    val d = result["data"] as? Map<String, Any?> ?: return
                    @Suppress("UNCHECKED_CAST")
                    val list = d["list"] as? List<Map<String, Any?>> ?: emptyList()
                    // page moves only on success, so a failed append asks for the same page again
                    // on the next scroll.
                    page = requestPage
                    // A missing or non-Boolean hasMore counts as false.
                    hasMore = d["hasMore"] as? Boolean ?: false
                    activity.runOnUiThread {
                        if (append) adapter.appendMaps(list) else adapter.submitMaps(list)
                        // Only a refresh consumes the flag; an append leaves it set. The scroll is
                        // posted to the view's queue so that it runs after the list update above.
                        if (!append && pendingScrollToTop) {
                            pendingScrollToTop = false
                            rvComments.post { rvComments.scrollToPosition(0) }
                        }
                    }
                }
                // Only the current request clears loading; a stale failure is ignored in the same
                // way as a stale response.
                override fun onFailure(call: Call<Any>, t: Throwable) { if (seq == loadSeq) loading = false }
            })
    }

    private fun sendComment(content: String, parentId: Long, replyToUserId: Long, replyToName: String) {
        // Nothing is sent when LoginPrompt.require returns false. A parentId of 0 marks a
        // top-level comment, and the reply fields go into the body as given.
        if (!LoginPrompt.require(activity)) return
        val body = mutableMapOf<String, Any>(
            "playId" to playId,
            "userId" to session.userId,
            "content" to content,
            "parentId" to parentId,
            "replyUserId" to replyToUserId,
            "replyUserName" to replyToName
        )
        RetrofitClient.api.shortPlayCommentAdd(body).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                @Suppress("UNCHECKED_CAST")
                val result = response.body() as? Map<String, Any?>
                activity.runOnUiThread {
                    // On success the input is reset and the list is reloaded from page 0;
                    // otherwise the server's msg is shown, or a generic text when the body has
                    // none.
                    if (result != null && result["code"] == 200.0) {
                        Toast.makeText(activity, "评论成功", Toast.LENGTH_SHORT).show()
                        inputHelper?.reset()
                        // Top-level comments jump to the top after reload; replies keep the
                        // scroll position.
                        pendingScrollToTop = (parentId == 0L)
                        loadComments()
                    } else {
                        Toast.makeText(activity, result?.get("msg")?.toString() ?: "失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                activity.runOnUiThread { Toast.makeText(activity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * Any server response, successful or not, triggers a full refresh from page 0, and that
     * refresh is how the new like state reaches the list; network failures are silent.
     */
    private fun doLikeComment(node: CommentThread.Node) {
        RetrofitClient.api.shortPlayCommentLike(node.id, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) { loadComments() }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    /**
     * Asks for confirmation first. The delete call then reloads the list on every server response
     * and shows the server's message when the code is not 200.0; a network failure only shows a
     * toast.
     */
    private fun confirmDelete(node: CommentThread.Node) {
        AlertDialog.Builder(activity).setTitle("删除评论").setMessage("确定删除吗？")
            .setPositiveButton("删除") { _, _ ->
                RetrofitClient.api.shortPlayCommentDelete(node.id, session.userId).enqueue(object : Callback<Any> {
                    override fun onResponse(call: Call<Any>, response: Response<Any>) {
                        @Suppress("UNCHECKED_CAST")
                        val result = response.body() as? Map<String, Any?>
                        if (result == null || result["code"] != 200.0) {
                            activity.runOnUiThread {
                                Toast.makeText(activity, result?.get("msg")?.toString() ?: "删除失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                        loadComments()
                    }
                    override fun onFailure(call: Call<Any>, t: Throwable) {
                        activity.runOnUiThread { Toast.makeText(activity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
                    }
                })
            }
            .setNegativeButton("取消", null).show()
    }
}
