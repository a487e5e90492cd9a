/*
 * Shows the comment thread for one ancestor record and lets the user post, reply to, like and
 * delete comments. onCreate reads ancestorId, creates the session and adapter, and attaches a
 * CommentInputHelper. onResume then loads the list from the server. Every request is sent with
 * Retrofit's enqueue, and the loosely typed Map bodies are read with numbers as Double. A
 * successful add or delete, and any like response, ends in loadComments, so the screen shows the
 * server's list rather than a locally edited copy.
 */
package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.obdavia.jiapu.databinding.ActivityAncestorCommentBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.message.UserProfileActivity
import com.obdavia.jiapu.util.CommentInputHelper
import com.obdavia.jiapu.util.CommentThread
import com.obdavia.jiapu.util.KeyboardHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AncestorCommentActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAncestorCommentBinding
    private lateinit var session: SessionManager
    private lateinit var adapter: AncestorCommentAdapter
    private var commentInput: CommentInputHelper? = null

    /**
     * Stays 0 when the "ancestorId" extra is missing, and requests are still sent with that 0.
     */
    private var ancestorId = 0L

    /**
     * Covers the unchecked casts of the response bodies to Map<String, Any> and List<Map<String,
     * Any>> below.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAncestorCommentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        // getLongExtra returns the default 0 when the extra was stored as another type, such as an
        // Int.
        ancestorId = intent.getLongExtra("ancestorId", 0)

        binding.ivBack.setOnClickListener { finish() }
        binding.btnSend.setOnClickListener { sendComment() }

        // The four lambdas are positional and must follow the adapter's constructor order: like,
        // reply, delete, then open profile.
        adapter = AncestorCommentAdapter(
            { node -> doLikeComment(node) },
            { node -> showReplyHint(node) },
            { node -> confirmDeleteComment(node) },
            { node -> openUserProfile(node.userId) }
        )
        binding.rvComments.layoutManager = LinearLayoutManager(this)
        binding.rvComments.adapter = adapter

        // The helper calls this lambda on submit with the reply target it holds, and the lambda
        // forwards it to the four-argument sendComment.
        commentInput = CommentInputHelper.attach(this, binding.etComment) { parentId, replyToUserId, replyToName, text ->
            sendComment(parentId, replyToUserId, replyToName, text)
        }
    }

    /**
     * Because onResume also runs after onCreate, this covers the first load as well as refreshes
     * after returning from another screen.
     */
    override fun onResume() { super.onResume(); loadComments() }

    private fun loadComments() {
        RetrofitClient.api.ancestorCommentList(ancestorId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // A null or non-Map body returns quietly, with no toast.
                val body = response.body() as? Map<String, Any> ?: return
                // The code is compared with 200.0, so an Integer 200 would not match.
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<String, Any> ?: return
                // A missing list becomes empty and is still submitted, which clears the adapter.
                val list = data["list"] as? List<Map<String, Any>> ?: emptyList()
                // The count comes from the server's total, not from the list size. For example,
                // total 12 shows 全部评论（12） whatever the list holds.
                val total = (data["total"] as? Double)?.toInt() ?: 0
                runOnUiThread {
                    adapter.submitMaps(list)
                    binding.tvCommentCount.text = "全部评论（$total）"
                    // Checked after submitMaps so the empty state matches the new data.
                    binding.tvNoComment.visibility = if (adapter.isEmpty()) View.VISIBLE else View.GONE
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Builds an item recursively through replies and drops entries that are not maps. Missing
     * numbers default to 0, authorLevel defaults to 1, and replyUserId stays null.
     */
    private fun parseComment(m: Map<String, Any>): AncestorCommentItem {
        val replies = (m["replies"] as? List<*>)?.mapNotNull { reply ->
            (reply as? Map<String, Any>)?.let { parseComment(it) }
        } ?: emptyList()
        return AncestorCommentItem(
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
            authorLevel = (m["authorLevel"] as? Double)?.toInt() ?: 1,
            authorSurname = m["authorSurname"] as? String ?: "",
            liked = m["liked"] as? Boolean ?: false,
            isMine = m["isMine"] as? Boolean ?: false,
            replies = replies
        )
    }

    /**
     * Both branches give Unit. submit goes through the helper and reaches the lambda passed to
     * attach.
     */
    private fun sendComment() =
        if (LoginPrompt.require(this)) commentInput?.submit() else {}

    private fun sendComment(parentId: Long, replyToUserId: Long, replyToName: String, text: String) {
        // Checked again because the helper can call this path directly.
        if (!LoginPrompt.require(this)) return
        // Only a truly empty string is rejected here, so whitespace-only text is still sent.
        if (text.isEmpty()) { toast("请输入内容"); return }

        // parentId and the reply fields are sent exactly as the helper passed them.
        val body = mutableMapOf<String, Any>(
            "ancestorId" to ancestorId,
            "userId" to session.userId,
            "content" to text,
            "parentId" to parentId,
            "replyUserId" to replyToUserId,
            "replyUserName" to replyToName
        )
        RetrofitClient.api.ancestorCommentAdd(body).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val result = response.body() as? Map<String, Any>
                runOnUiThread {
                    // On success the input is cleared, the keyboard hidden, the list scrolled to
                    // the top and then reloaded.
                    if (result?.get("code") == 200.0) {
                        commentInput?.reset()
                        KeyboardHelper.hide(this@AncestorCommentActivity, binding.etComment)
                        binding.rvComments.scrollToPosition(0)
                        loadComments()
                        toast("评论成功")
                    } else toast(result?.get("msg")?.toString() ?: "失败")
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun showReplyHint(node: CommentThread.Node) {
        commentInput?.replyTo(node)
    }

    private fun openUserProfile(userId: Long) {
        // Ignores ids of 0 or below, such as the 0 that parseComment gives for a missing userId.
        if (userId <= 0) return
        startActivity(Intent(this, UserProfileActivity::class.java)
            .putExtra("userId", userId))
    }

    private fun doLikeComment(node: CommentThread.Node) {
        if (!LoginPrompt.require(this)) return
        // The response code is not checked: the list reloads after any response, and a failure
        // does nothing.
        RetrofitClient.api.ancestorCommentLike(node.id, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) { loadComments() }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    private fun confirmDeleteComment(node: CommentThread.Node) {
        // The dialog warns that replies are deleted too, but this code sends only the single node
        // id.
        AlertDialog.Builder(this)
            .setTitle("删除评论")
            .setMessage("确定删除这条评论吗？\n（有回复会一起删除）")
            .setPositiveButton("删除") { _, _ -> doDeleteComment(node) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doDeleteComment(node: CommentThread.Node) {
        // No login check is made here, unlike posting and liking, so the session's userId is sent
        // as it stands.
        RetrofitClient.api.ancestorCommentDelete(node.id, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val result = response.body() as? Map<String, Any>
                runOnUiThread {
                    if (result?.get("code") == 200.0) { toast("已删除"); loadComments() }
                    else toast(result?.get("msg")?.toString() ?: "失败")
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
