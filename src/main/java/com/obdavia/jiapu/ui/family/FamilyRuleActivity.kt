/*
 * Shows one family's rule text with its view, like and comment counts, and a threaded comment
 * section below it. onCreate reads familyId from the intent, wires the buttons and starts loadRule
 * and loadComments. Every server call goes through RetrofitClient.api with a callback, and a
 * response map counts as a success only when its code equals 200.0; view updates are then posted
 * with runOnUiThread. The count fields are shared state: loadRule fills all of them, doLike
 * updates liked and likeCount, renderComments replaces commentCount, and renderStats redraws from
 * whatever they hold. Comment text flows from CommentInputHelper into the four-argument
 * sendComment, and any successful add, delete or comment like reloads the whole list.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.databinding.ActivityFamilyRuleBinding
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

class FamilyRuleActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFamilyRuleBinding
    private lateinit var session: SessionManager
    /**
     * Read once in onCreate and 0 when the extra is missing; that value is still sent with every
     * request.
     */
    private var familyId = 0L
    /**
     * Set only by loadRule, where it decides whether the edit button is shown.
     */
    private var isCommittee = false

    /**
     * These mirror the server's counters between loads, so renderStats can redraw without a
     * request; liked picks both the label text and its color.
     */
    private var viewCount = 0;      private var likeCount = 0
    private var commentCount = 0;   private var liked = false
    /**
     * Null until onCreate attaches it, which is why the submit, reply and reset paths use safe
     * calls.
     */
    private var commentInput: CommentInputHelper? = null

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts; the rule reloads only on RESULT_OK, so a cancelled edit keeps the shown
     * text.
     */
    private val editLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK) loadRule()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFamilyRuleBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        familyId = intent.getLongExtra("familyId", 0L)

        binding.ivBack.setOnClickListener { finish() }
        binding.btnEdit.setOnClickListener {
            editLauncher.launch(
                Intent(this, FamilyRuleEditActivity::class.java).putExtra("familyId", familyId)
            )
        }
        binding.tvCommentCount.setOnClickListener { scrollToComments(focusInput = true) }
        binding.tvLike.setOnClickListener { doLike() }
        binding.btnSend.setOnClickListener { sendComment() }
        // The helper holds the reply target and the typed text, and its callback passes parent id,
        // reply-to user id, reply-to name and content to the four-argument sendComment.
        commentInput =
            CommentInputHelper.attach(this, binding.etComment) { pid, rid, rname, content ->
                sendComment(pid, rid, rname, content)
            }

        // The two loads are independent and may finish in either order; commentCount keeps the
        // value from whichever finishes last.
        loadRule()
        loadComments()
    }

    // ===== 族规 =====
    private fun loadRule() {
        RetrofitClient.api.familyRuleDetail(familyId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                // A null body, as Retrofit gives for a non-2xx response, is dropped silently and
                // leaves the previous values on screen.
                val body = response.body() ?: return
                // The parsed map is read as Double, so the status must equal 200.0 and each count
                // is narrowed with toInt, e.g. 15.0 becomes 15; a count that is missing or of
                // another type becomes 0.
                if (body["code"] == 200.0) {
                    val data = body["data"] as? Map<String, Any?> ?: return
                    val rule = data["familyRule"] as? String ?: ""
                    isCommittee = data["isCommittee"] as? Boolean ?: false
                    viewCount = (data["viewCount"] as? Double)?.toInt() ?: 0
                    likeCount = (data["likeCount"] as? Double)?.toInt() ?: 0
                    commentCount = (data["commentCount"] as? Double)?.toInt() ?: 0
                    liked = data["liked"] as? Boolean ?: false
                    // The fields are assigned on the callback thread, but the views are touched
                    // only inside runOnUiThread.
                    runOnUiThread {
                        binding.tvRule.text = if (rule.isEmpty()) "\u6682\u65e0\u6570\u636e" else rule
                        binding.btnEdit.visibility = if (isCommittee) View.VISIBLE else View.GONE
                        renderStats()
                    }
                }
            }

            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("\u7f51\u7edc\u9519\u8bef\uff1a${t.message}") }
            }
        })
    }

    private fun renderStats() {
        binding.tvViewCount.text = "\ud83d\udc41 \u9605\u8bfb $viewCount"
        binding.tvCommentCount.text = "\ud83d\udcac \u8bc4\u8bba $commentCount"
        binding.tvLike.text = (if (liked) "\ud83d\udc4d \u5df2\u8d5e " else "\ud83d\udc4d \u70b9\u8d5e ") + likeCount
        // The two colors are Long literals beyond Int range, so toInt turns each into the ARGB int
        // that setTextColor takes.
        binding.tvLike.setTextColor(if (liked) 0xFFE05A5A.toInt() else 0xFF8A6A45.toInt())
    }

    private fun doLike() {
        // When require returns false, nothing is sent.
        if (!LoginPrompt.require(this)) return
        RetrofitClient.api.familyRuleLike(familyId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        val data = body["data"] as? Map<String, Any?>
                        // Server values win. If data has no liked, the local flag is flipped; if
                        // it has no likeCount, the old count stays, so a bare success toggles the
                        // label without changing the number.
                        liked = data?.get("liked") as? Boolean ?: !liked
                        likeCount = (data?.get("likeCount") as? Double)?.toInt() ?: likeCount
                        renderStats()
                    } else toast(body?.get("msg")?.toString() ?: "\u64cd\u4f5c\u5931\u8d25")
                }
            }

            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("\u7f51\u7edc\u9519\u8bef\uff1a${t.message}") }
            }
        })
    }

    /** 点赞评论 */
    private fun toggleCommentLike(targetType: String, commentId: Long) {
        if (!LoginPrompt.require(this)) return
        RetrofitClient.api.commentLike(targetType, commentId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                runOnUiThread {
                    // Rather than patching one node, a successful like refetches the full list, so
                    // counts and liked states come from the server.
                    if (body != null && body["code"] == 200.0) loadComments()
                    else toast(body?.get("msg")?.toString() ?: "\u64cd\u4f5c\u5931\u8d25")
                }
            }

            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("\u7f51\u7edc\u9519\u8bef\uff1a${t.message}") }
            }
        })
    }

    private fun loadComments() {
        RetrofitClient.api.familyRuleComments(familyId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body() ?: return
                if (body["code"] == 200.0) {
                    val data = body["data"] as? Map<String, Any?> ?: return
                    val list = (data["list"] as? List<Map<String, Any?>>) ?: emptyList()
                    runOnUiThread { renderComments(list) }
                }
            }

            // Failures are ignored, and the current list and count stay on screen.
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {}
        })
    }

    private fun renderComments(list: List<Map<String, Any?>>) {
        // The container is emptied first, so each render starts from no comment views.
        binding.llComments.removeAllViews()
        binding.tvNoComment.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        CommentThread.render(binding.llComments, list, object : CommentThread.Actions {
            override fun onLike(node: CommentThread.Node) {
                // Every comment on this screen is liked with the fixed target type "rule".
                toggleCommentLike("rule", node.id)
            }

            override fun onReply(node: CommentThread.Node) {
                scrollToComments(focusInput = true)
                // The reply target is set after 220 ms: after the scroll has been posted and
                // before the 320 ms focus request in scrollToComments.
                binding.etComment.postDelayed(
                    { commentInput?.replyTo(node) }, 220
                )
            }

            override fun onDelete(node: CommentThread.Node) {
                confirmDeleteComment(node.id)
            }

            override fun onAvatar(node: CommentThread.Node) {
                openUserProfile(node.userId)
            }
        })
        // The count is added to the title only for a non-empty list, e.g. three top-level comments
        // add 3 in full-width brackets.
        binding.tvCommentsTitle.text = "\u8bc4\u8bba" + if (list.isNotEmpty()) "\uff08${list.size}\uff09" else ""
        // The count is the list's top-level size, so an empty list shows zero.
        commentCount = list.size
        renderStats()
    }

    private fun openUserProfile(userId: Long) {
        // An id of zero or below opens nothing.
        if (userId <= 0) return
        startActivity(Intent(this, UserProfileActivity::class.java).putExtra("userId", userId))
    }

    private fun sendComment() {
        if (!LoginPrompt.require(this)) return
        // The helper supplies the reply target and the text to the overload below.
        commentInput?.submit()
    }

    private fun sendComment(parentId: Long, replyToUserId: Long, replyToName: String, text: String) {
        if (!LoginPrompt.require(this)) return
        // This check rejects only an empty string.
        if (text.isEmpty()) {
            toast("\u8bf7\u8f93\u5165\u8bc4\u8bba\u5185\u5bb9"); return
        }
        // The button stays disabled until the request ends, so a double tap cannot post twice;
        // both callbacks enable it again.
        binding.btnSend.isEnabled = false
        val body = mutableMapOf<String, Any>(
            "familyId" to familyId, "content" to text,
            "parentId" to parentId, "replyToUserId" to replyToUserId,
            "replyToName" to replyToName
        )
        RetrofitClient.api.familyRuleCommentAdd(body).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val r = response.body()
                runOnUiThread {
                    binding.btnSend.isEnabled = true
                    if (r != null && r["code"] == 200.0) {
                        // On success the input and reply state are cleared, the keyboard and focus
                        // are dropped, and the list is reloaded. The scroll waits 260 ms and does
                        // not refocus the input.
                        commentInput?.reset()
                        KeyboardHelper.hide(this@FamilyRuleActivity, binding.etComment)
                        binding.etComment.clearFocus()
                        toast("\u8bc4\u8bba\u6210\u529f")
                        loadComments()
                        binding.svContent.postDelayed({ scrollToComments(focusInput = false) }, 260)
                    } else {
                        val msg = r?.get("msg")?.toString() ?: "\u8bc4\u8bba\u5931\u8d25"
                        toast(msg)
                    }
                }
            }

            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread {
                    binding.btnSend.isEnabled = true
                    toast("\u7f51\u7edc\u9519\u8bef\uff1a${t.message}")
                }
            }
        })
    }

    private fun confirmDeleteComment(commentId: Long) {
        // Only the positive button deletes; the negative button just closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("\u5220\u9664\u8bc4\u8bba")
            .setMessage("\u786e\u5b9a\u5220\u9664\u8fd9\u6761\u8bc4\u8bba\u5417\uff1f")
            .setPositiveButton("\u5220\u9664") { _, _ -> doDeleteComment(commentId) }
            .setNegativeButton("\u53d6\u6d88", null)
            .show()
    }

    private fun doDeleteComment(commentId: Long) {
        RetrofitClient.api.familyRuleCommentDelete(commentId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val r = response.body()
                runOnUiThread {
                    if (r != null && r["code"] == 200.0) {
                        toast("\u5df2\u5220\u9664"); loadComments()
                    } else toast(r?.get("msg")?.toString() ?: "\u5220\u9664\u5931\u8d25")
                }
            }

            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("\u7f51\u7edc\u9519\u8bef\uff1a${t.message}") }
            }
        })
    }

    /** 滚动到评论区；focusInput=true 时顺势聚焦输入框并弹出键盘 */
    private fun scrollToComments(focusInput: Boolean) {
        // Posted so that llCommentsSection.top is read after layout. The target sits 12 dp above
        // the section: at density 3.0 the offset is 36 px, so a top of 500 scrolls to 464, and a
        // top under 36 clamps to 0.
        binding.svContent.post {
            val off = (12 * resources.displayMetrics.density).toInt()
            binding.svContent.smoothScrollTo(0, (binding.llCommentsSection.top - off).coerceAtLeast(0))
        }
        if (focusInput) {
            // Focus and the SHOW_IMPLICIT keyboard request come 320 ms later, after the smooth
            // scroll has started.
            binding.etComment.postDelayed({
                binding.etComment.requestFocus()
                (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.showSoftInput(binding.etComment, InputMethodManager.SHOW_IMPLICIT)
            }, 320)
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
