/*
 * Shows the signed-in user's system messages as a list and sends each one on to a detail screen,
 * and then to the action its type calls for. onResume reloads the list from the server.
 * renderMessages builds one row per message with a type tag and an unread dot, and tapping a row
 * opens SystemMessageDetailActivity through detailLauncher. The tapped message is parked in the
 * pending fields; if the detail screen returns OK with goHandle, handleMessageAction dispatches by
 * type to a profile, chat, confirm dialog or detail screen. Accept or reject calls that succeed
 * mark the message in HandledMessageStore through handlingMessageId and then reload the list.
 */
package com.obdavia.jiapu.ui.message

import com.obdavia.jiapu.network.enqueue
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.obdavia.jiapu.MainActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivitySystemMessageBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.discovery.PostDetailActivity
import com.obdavia.jiapu.ui.home.MasterViewApplyListActivity
import com.obdavia.jiapu.ui.mine.MemorialDetailActivity
import com.obdavia.jiapu.util.HandledMessageStore
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.NiceDialog
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds no list state of its own: every reload rebuilds the rows from the server response. The
 * only state kept between calls is the message being opened or handled.
 */
class SystemMessageActivity : AppCompatActivity() {
    /**
     * The row map, content and id that openMessageDetail saves before launching the detail screen,
     * so the result callback acts on the same message. The item is cleared after every result,
     * whether or not it was handled.
     */
    private var pendingHandleItem: Map<String, Any?>? = null
    private var pendingHandleContent = ""
    private var pendingHandleMessageId: Long = 0L
    /**
     * Id of the message whose action is under way. It is copied from pendingHandleMessageId when
     * handling starts and read by markHandledCurrent once a server call succeeds; zero means
     * nothing gets marked.
     */
    private var handlingMessageId: Long = 0L

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * activity result API requires. Handling runs only when the result is RESULT_OK and goHandle
     * is true; any other result, including pressing back, just drops the pending item.
     */
    private val detailLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data?.getBooleanExtra("goHandle", false) == true) {
            val item = pendingHandleItem
            if (item != null) {
                // Copied before dispatch, because the dialogs and server calls that follow finish
                // later and read handlingMessageId, not the pending id.
                handlingMessageId = pendingHandleMessageId
                handleMessageAction(item, pendingHandleContent)
            }
        }
        pendingHandleItem = null
    }
    private lateinit var binding: ActivitySystemMessageBinding
    private lateinit var session: SessionManager
    private lateinit var handledStore: HandledMessageStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySystemMessageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        handledStore = HandledMessageStore(this)
        binding.ivBack.setOnClickListener { finish() }
    }

    /**
     * Asks the main screen, if one is alive, to fetch its unread count again, since reads and
     * deletes made here change it.
     */
    override fun onDestroy() {
        super.onDestroy()
        MainActivity.instance?.refreshUnreadFromServer()
    }

    /**
     * Reloading on every resume also refreshes the list after returning from the detail screen or
     * any screen that handleMessageAction opened.
     */
    override fun onResume() {
        super.onResume()
        loadMessages()
    }

    /**
     * Fetches the list for the session user and renders it on the UI thread. A user id of zero or
     * less shows a login hint without calling the server.
     */
    private fun loadMessages() {
        val userId = session.userId
        if (userId <= 0) { renderEmpty("请先登录"); return }
        RetrofitClient.api.messageList(userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                // The decoded map holds numbers as Double, so success is checked against 200.0. A
                // missing body or any other code shows a load-failure placeholder instead of rows.
                if (body == null || body["code"] != 200.0) {
                    runOnUiThread { renderEmpty("加载失败") }
                    return
                }
                // A response with no data map returns here and leaves the current rows as they
                // were; a missing or non-list data.list renders as the empty state.
                val data = body["data"] as? Map<*, *> ?: return
                @Suppress("UNCHECKED_CAST")
                val list = data["list"] as? List<Map<String, Any>> ?: emptyList()
                runOnUiThread {
                    // The callback can arrive after the activity has closed, so rendering is
                    // skipped then to avoid touching a view tree that is being torn down.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    renderMessages(list)
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { renderEmpty("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Rebuilds the whole list. Old rows are removed first, so repeated reloads from onResume and
     * after each action never duplicate entries.
     */
    private fun renderMessages(list: List<Map<String, Any>>) {
        if (isFinishing || isDestroyed) return
        binding.llList.removeAllViews()
        if (list.isEmpty()) { renderEmpty("暂无系统消息"); return }

        list.forEach { item ->
            val view = layoutInflater.inflate(R.layout.item_user_message, binding.llList, false)
            val fromName = item["fromName"] as? String ?: "用户"
            val fromAvatar = item["fromAvatar"] as? String ?: ""
            val content = item["content"] as? String ?: ""
            val time = item["createdAt"] as? String ?: ""
            // Type and id arrive as Double and are truncated. A missing id becomes 0, which
            // markOneRead and markHandledCurrent both ignore.
            val type = (item["type"] as? Double)?.toInt() ?: 0
            val messageId = (item["id"] as? Double)?.toLong() ?: 0L
            // A missing isRead flag counts as read, so the dot stays hidden rather than showing
            // for every message.
            val isRead = item["isRead"] as? Boolean ?: true
            val unreadDot = view.findViewById<View>(R.id.view_unread_dot)
            unreadDot.visibility = if (isRead) View.GONE else View.VISIBLE

            val tvAvatarLetter = view.findViewById<TextView>(R.id.tv_avatar_letter)
            val ivAvatar = view.findViewById<ImageView>(R.id.iv_avatar)
            // A non-empty avatar URL is loaded through Glide with the application context and
            // cropped to a circle. Otherwise the first character of the sender name is shown, or a
            // fixed fallback character if the name is empty.
            if (fromAvatar.isNotEmpty()) {
                ivAvatar.visibility = View.VISIBLE; tvAvatarLetter.visibility = View.GONE
                Glide.with(applicationContext).load(ImageUrlHelper.fix(fromAvatar)).circleCrop().into(ivAvatar)
            } else {
                ivAvatar.visibility = View.GONE; tvAvatarLetter.visibility = View.VISIBLE
                tvAvatarLetter.text = fromName.take(1).ifEmpty { "用" }
            }
            view.findViewById<TextView>(R.id.tv_content).text = content
            view.findViewById<TextView>(R.id.tv_time).text = time

            val tvTypeTag = view.findViewById<TextView>(R.id.tv_type_tag)
            // Maps the numeric type to a label plus background and text colors. Several types
            // share a tag in pairs, for example 10 and 18, or 16 and 24, and any unknown type
            // falls back to the generic notice tag.
            val (tagText, tagBg, tagFg) = when (type) {
                2 -> Triple("点赞", 0xFFFFEBEE.toInt(), 0xFFE53935.toInt())
                1, 9 -> Triple("评论", 0xFFFFF3E0.toInt(), 0xFFFF9800.toInt())
                4 -> Triple("点赞评论", 0xFFFFF3E0.toInt(), 0xFFFF9800.toInt())
                3, 8 -> Triple("回复", 0xFFE3F2FD.toInt(), 0xFF1976D2.toInt())
                5 -> Triple("收藏", 0xFFF3E5F5.toInt(), 0xFF7B1FA2.toInt())
                6 -> Triple("鞠躬", 0xFFE8F5E9.toInt(), 0xFF4CAF50.toInt())
                7 -> Triple("献花", 0xFFFCE4EC.toInt(), 0xFFE91E63.toInt())
                10, 18 -> Triple("认领申请", 0xFFE3F2FD.toInt(), 0xFF1976D2.toInt())
                11, 19 -> Triple("认领结果", 0xFFE8F5E9.toInt(), 0xFF4CAF50.toInt())
                12, 20 -> Triple("编委会邀请", 0xFFE3F2FD.toInt(), 0xFF1976D2.toInt())
                13, 21 -> Triple("邀请结果", 0xFFE8F5E9.toInt(), 0xFF4CAF50.toInt())
                14 -> Triple("入群申请", 0xFFFFF3E0.toInt(), 0xFFFF9800.toInt())
                15 -> Triple("入群结果", 0xFFE8F5E9.toInt(), 0xFF4CAF50.toInt())
                16, 24 -> Triple("浏览申请", 0xFFE3F2FD.toInt(), 0xFF1976D2.toInt())
                17 -> Triple("浏览结果", 0xFFE8F5E9.toInt(), 0xFF4CAF50.toInt())
                22 -> Triple("好友验证", 0xFFE8F5E9.toInt(), 0xFF4CAF50.toInt())
                23 -> Triple("关注", 0xFFFFEBEE.toInt(), 0xFFE53935.toInt())
                else -> Triple("通知", 0xFFF5F5F5.toInt(), 0xFF666666.toInt())
            }
            // Result and notice types count as handled without a stored mark
            val handledByTimeline = type in setOf(11, 13, 15, 17, 19, 21, 22, 23)
            // The handled state is kept per user and message id in the local store, not reported
            // by the server.
            val isHandled = handledByTimeline || handledStore.isHandled(session.userId, messageId)
            // The handled suffix is shown only for stored marks: a type 14 message marked in the
            // store gets the suffix, while a type 15 message counts as handled but keeps its plain
            // tag.
            tvTypeTag.text = if (isHandled && !handledByTimeline) "$tagText · 已处理" else tagText
            tvTypeTag.setBackgroundColor(tagBg)
            tvTypeTag.setTextColor(tagFg)

            // Uses the values captured when the row was rendered. The tap hides the dot at once
            // and starts the server read-mark without waiting for it, then opens the detail
            // screen.
            view.setOnClickListener {
                if (!isRead) {
                    unreadDot.visibility = View.GONE
                    markOneRead(messageId)
                }
                openMessageDetail(item, tagText, tagBg, tagFg, isHandled)
            }
            // Delete goes through a confirmation dialog first; the list reloads once the server
            // answers.
            view.findViewById<TextView>(R.id.btn_delete).setOnClickListener { confirmDelete(messageId) }
            binding.llList.addView(view)
        }
    }

    /**
     * Passes display fields to SystemMessageDetailActivity and records the message in the pending
     * fields, so detailLauncher can act on it if the user chooses to handle it.
     */
    private fun openMessageDetail(
        item: Map<String, Any?>,
        tagText: String,
        tagBg: Int,
        tagFg: Int,
        handled: Boolean
    ) {
        val content = item["content"] as? String ?: ""
        val time = item["createdAt"] as? String ?: ""
        val fromName = item["fromName"] as? String ?: "通知"
        val fromAvatar = item["fromAvatar"] as? String ?: ""
        val fromUserId = (item["fromUserId"] as? Double)?.toLong() ?: 0L
        val claimId = (item["claimId"] as? Double)?.toLong() ?: 0L
        val postId = (item["postId"] as? Double)?.toLong() ?: 0L
        val memorialId = (item["memorialId"] as? Double)?.toLong() ?: 0L
        // The detail screen offers handling only for an unhandled message that carries at least
        // one positive target id. For example, fromUserId 0 with claimId 5 gives true unless the
        // message is already handled.
        val canHandle = !handled && (fromUserId > 0 || claimId > 0 || postId > 0 || memorialId > 0)

        val messageId = (item["id"] as? Double)?.toLong() ?: 0L
        pendingHandleItem = item
        pendingHandleContent = content
        pendingHandleMessageId = messageId
        val intent = Intent(this, SystemMessageDetailActivity::class.java)
        intent.putExtra("content", content)
        intent.putExtra("time", time)
        intent.putExtra("fromName", fromName)
        intent.putExtra("fromAvatar", fromAvatar)
        intent.putExtra("fromUserId", fromUserId)
        intent.putExtra("tagText", tagText)
        intent.putExtra("tagBg", tagBg)
        intent.putExtra("tagFg", tagFg)
        intent.putExtra("canHandle", canHandle)
        intent.putExtra("handled", handled)
        detailLauncher.launch(intent)
    }

    /**
     * Dispatches on type first and then falls back to whichever target id is positive, in the
     * order claim, memorial, post. The order of checks lets type-specific branches win: a type 16
     * message with a claimId opens the view-apply dialog, not ClaimDetailActivity.
     */
    private fun handleMessageAction(item: Map<String, Any?>, content: String) {
        val memorialId = (item["memorialId"] as? Double)?.toLong() ?: 0L
        val fromUserId = (item["fromUserId"] as? Double)?.toLong() ?: 0L
        val commentId = (item["commentId"] as? Double)?.toLong() ?: 0L
        val claimId = (item["claimId"] as? Double)?.toLong() ?: 0L
        val postId = (item["postId"] as? Double)?.toLong() ?: 0L
        val type = (item["type"] as? Double)?.toInt() ?: 0

        if (type == 23 && fromUserId > 0) {
            val intent = Intent(this, UserProfileActivity::class.java)
            intent.putExtra("userId", fromUserId)
            startActivity(intent)
            return
        }
        if (type == 22 && fromUserId > 0) {
            val intent = Intent(this, ChatActivity::class.java)
            intent.putExtra("userId", fromUserId)
            intent.putExtra("title", "")
            startActivity(intent)
            return
        }
        // Type 24 is marked handled as soon as the apply list opens, without waiting for any
        // server call.
        if (type == 24 && claimId > 0) {
            val intent = Intent(this, MasterViewApplyListActivity::class.java)
            intent.putExtra("masterId", claimId)
            startActivity(intent)
            handledStore.mark(session.userId, handlingMessageId)
            return
        }
        if (type == 16 && claimId > 0) {
            showViewApplyDialog(claimId)
            return
        }
        // Result types 17, 19, 21, 15 and 13 return early, so their claimId never reaches the
        // generic claim fallback below.
        if (type == 17) {
            return
        }
        if (type == 18 && claimId > 0) {
            showMasterClaimDialog(claimId)
            return
        }
        if (type == 19) {
            return
        }
        if (type == 20 && claimId > 0) {
            showMasterCommitteeInviteDialog(claimId, content)
            return
        }
        if (type == 21) {
            return
        }
        // The applicant passed on is commentId when that is positive, otherwise the sender. For
        // example, commentId 0 and fromUserId 42 sends 42.
        if (type == 14 && claimId > 0 && fromUserId > 0) {
            showGroupJoinDialog(claimId, if (commentId > 0) commentId else fromUserId, content)
            return
        }
        if (type == 15) {
            return
        }
        if (type == 12 && claimId > 0) {
            showCommitteeInviteDialog(claimId, content)
            return
        }
        if (type == 13) {
            return
        }
        // Fallback for types with no branch above. A message carrying both claimId and postId
        // opens the claim, not the post.
        if (claimId > 0) {
            startActivity(Intent(this, ClaimDetailActivity::class.java).apply {
                putExtra("claimId", claimId)
            })
            return
        }
        if (memorialId > 0) {
            startActivity(Intent(this, MemorialDetailActivity::class.java).apply {
                putExtra("memorialId", memorialId)
            })
            return
        }
        if (postId > 0) {
            val intent = Intent(this, PostDetailActivity::class.java)
            intent.putExtra("postId", postId)
            // The comment focus extra is added only for a positive commentId, so the post screen
            // gets no focus target otherwise.
            if (commentId > 0) intent.putExtra("focusCommentId", commentId)
            startActivity(intent)
        }
    }

    /**
     * Shows accept and reject choices with the message content as body. Nothing is shown when
     * LoginPrompt.require returns false.
     */
    private fun showMasterCommitteeInviteDialog(inviteId: Long, content: String) {
        if (!LoginPrompt.require(this)) return
        NiceDialog.confirm(
            this,
            "📜",
            "师承谱编委会邀请",
            content,
            "同意",
            { doMasterInviteHandle(inviteId, true) },
            "拒绝",
            { doMasterInviteHandle(inviteId, false) }
        )
    }

    /**
     * The call is not awaited: any response, even an error code, triggers an unread refresh on the
     * main screen, and failures are ignored. The dot was already hidden locally before this call.
     */
    private fun markOneRead(messageId: Long) {
        if (messageId <= 0) return
        val userId = session.userId
        if (userId <= 0) return
        RetrofitClient.api.messageMarkOneRead(messageId, userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                runOnUiThread { MainActivity.instance?.refreshUnreadFromServer() }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {}
        })
    }

    /**
     * Accept and reject use separate endpoints. Only a 200 code marks the message handled and
     * reloads the list; any other code shows the server's msg or a generic failure text.
     */
    private fun doMasterInviteHandle(inviteId: Long, accept: Boolean) {
        val call = if (accept) {
            RetrofitClient.api.masterCommitteeAccept(inviteId, session.userId)
        } else {
            RetrofitClient.api.masterCommitteeReject(inviteId, session.userId)
        }
        call.enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        toast(if (accept) "已同意" else "已拒绝")
                        markHandledCurrent()
                        loadMessages()
                    } else {
                        toast(body?.get("msg")?.toString() ?: "操作失败")
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Fetches the claim's current state before choosing a dialog, so a claim already decided
     * elsewhere shows as a status note instead of offering actions again.
     */
    private fun showMasterClaimDialog(claimId: Long) {
        if (!LoginPrompt.require(this)) return
        RetrofitClient.api.masterMemberClaimDetail(claimId, session.userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                if (body == null || body["code"] != 200.0) {
                    runOnUiThread { toast(body?.get("msg")?.toString() ?: "加载失败") }
                    return
                }
                val data = body["data"] as? Map<*, *> ?: return
                @Suppress("UNCHECKED_CAST")
                runOnUiThread { showMasterClaimActionDialog(claimId, data as Map<String, Any?>) }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Status 0 means pending. Status 1 and 2 show a read-only note, with the reject reason
     * appended for 2 when one is present, and any other value shows a generic note. Only a pending
     * claim whose isCommittee is exactly true gets the accept and reject buttons; null or false
     * shows a toast.
     */
    private fun showMasterClaimActionDialog(claimId: Long, data: Map<String, Any?>) {
        val status = (data["status"] as? Double)?.toInt() ?: 0
        val memberName = data["memberName"] as? String ?: ""
        val applicantName = data["realName"] as? String ?: ""
        val applicantPhone = data["phone"] as? String ?: ""
        val masterName = data["masterName"] as? String ?: ""
        if (status != 0) {
            val statusText = when (status) {
                1 -> "该申请已同意"
                2 -> {
                    val reason = data["rejectReason"] as? String ?: ""
                    if (reason.isEmpty()) "该申请已被拒绝" else "该申请已被拒绝\n理由：$reason"
                }
                else -> "该申请已处理"
            }
            NiceDialog.confirm(this, "🪪", "认领申请", statusText, "知道了", {}, "关闭", null)
            return
        }
        val isCommittee = data["isCommittee"] as? Boolean
        if (isCommittee != true) {
            toast("只有编委会成员才能处理")
            return
        }
        // The applicant's phone passes through maskPhone before it is shown.
        val msg = "申请人：${applicantName}\n手机号：${maskPhone(applicantPhone)}\n师承谱：《${masterName}》\n认领对象：${memberName}"
        NiceDialog.confirm(
            this,
            "🪪",
            "认领申请",
            msg,
            "同意认领",
            { doMasterClaimAccept(claimId) },
            "拒绝",
            { doMasterClaimReject(claimId) }
        )
    }

    /**
     * Unlike the other handlers, a failed code here still reloads the list, so the rows reflect
     * the claim's state on the server.
     */
    private fun doMasterClaimAccept(claimId: Long) {
        RetrofitClient.api.masterMemberClaimAccept(claimId, session.userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        toast("已同意")
                        markHandledCurrent()
                        loadMessages()
                    } else {
                        toast(body?.get("msg")?.toString() ?: "操作失败")
                        loadMessages()
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Asks for an optional reason. The text is trimmed and may be sent empty.
     */
    private fun doMasterClaimReject(claimId: Long) {
        val reasonInput = EditText(this).apply {
            hint = "拒绝理由（选填）"
            setTextSize(15f)
            setPadding(28, 20, 28, 20)
        }
        AlertDialog.Builder(this)
            .setTitle("拒绝认证申请")
            .setView(reasonInput)
            .setPositiveButton("确定拒绝") { _, _ ->
                doMasterClaimRejectWithReason(claimId, reasonInput.text.toString().trim())
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doMasterClaimRejectWithReason(claimId: Long, reason: String) {
        RetrofitClient.api.masterMemberClaimReject(claimId, session.userId, reason).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        toast("已拒绝")
                        markHandledCurrent()
                        loadMessages()
                    } else {
                        toast(body?.get("msg")?.toString() ?: "操作失败")
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Shared by every successful accept or reject. It relies on detailLauncher having set
     * handlingMessageId before the dialog chain began.
     */
    private fun markHandledCurrent() {
        if (handlingMessageId > 0) {
            handledStore.mark(session.userId, handlingMessageId)
        }
    }

    /**
     * Only 11-character numbers are masked: "12345678901" becomes "123****8901". Any other length
     * is shown unchanged.
     */
    private fun maskPhone(phone: String): String {
        return if (phone.length == 11) phone.substring(0, 3) + "****" + phone.substring(7) else phone
    }

    private fun showCommitteeInviteDialog(inviteId: Long, content: String) {
        if (!LoginPrompt.require(this)) return
        NiceDialog.confirm(
            this,
            "🏛",
            "编委会邀请",
            content,
            "同意加入",
            { doHandleInvite(inviteId, true) },
            "拒绝",
            { doHandleInvite(inviteId, false) }
        )
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Same two-step flow as the claim dialog: fetch the application's current state, then show a
     * status note or actions on the UI thread.
     */
    private fun showViewApplyDialog(applyId: Long) {
        if (!LoginPrompt.require(this)) return
        RetrofitClient.api.familyViewDetail(applyId, session.userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                if (body == null || body["code"] != 200.0) {
                    runOnUiThread { toast(body?.get("msg")?.toString() ?: "加载失败") }
                    return
                }
                val data = body["data"] as? Map<*, *> ?: return
                @Suppress("UNCHECKED_CAST")
                runOnUiThread { showApplyActionDialog(applyId, data as Map<String, Any?>) }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Status 1 shows the granted duration, where -1 reads as permanent and 48 as 48 hours. A
     * pending request needs isCommittee to be exactly true before actions are offered.
     */
    private fun showApplyActionDialog(applyId: Long, data: Map<String, Any?>) {
        val status = (data["status"] as? Double)?.toInt() ?: 0
        if (status != 0) {
            val statusText = when (status) {
                1 -> {
                    val dur = (data["durationHours"] as? Double)?.toInt()
                    val durText = if (dur == -1) "永久" else "${dur} 小时"
                    "该申请已同意，有效期：$durText"
                }
                2 -> "该申请已被拒绝"
                else -> "该申请已处理"
            }
            NiceDialog.confirm(this, "📋", "浏览申请", statusText, "知道了", {}, "关闭", null)
            return
        }
        val isCommittee = data["isCommittee"] as? Boolean
        if (isCommittee != true) {
            toast("只有编委会成员才能处理")
            return
        }
        val applicantName = data["applicantName"] as? String ?: "用户"
        val familyName = data["familyName"] as? String ?: "家谱"
        val reason = data["reason"] as? String ?: ""
        val createdAt = data["createdAt"] as? String ?: ""
        val realName = data["realName"] as? String ?: ""
        val phone = data["phone"] as? String ?: ""
        // The real-name and phone lines are added only when non-empty, and an empty reason shows a
        // placeholder instead.
        val sb = StringBuilder()
        sb.append("申请人：").append(applicantName).append('\n')
        if (realName.isNotEmpty()) sb.append("真实姓名：").append(realName).append('\n')
        if (phone.isNotEmpty()) sb.append("手机号：").append(phone).append('\n')
        sb.append("家谱：").append(familyName).append("\n时间：").append(createdAt)
        sb.append("\n\n理由：\n").append(if (reason.isEmpty()) "（未填写）" else reason)
        val msg = sb.toString()
        NiceDialog.confirm(
            this,
            "🔐",
            "浏览申请",
            msg,
            "同意浏览",
            { showDurationDialog(applyId) },
            "拒绝",
            { promptRejectReason(applyId) }
        )
    }

    /**
     * options and durations are index-aligned: picking the third entry sends 72 and the fourth
     * sends -1, the same permanent value that showApplyActionDialog reads back.
     */
    private fun showDurationDialog(applyId: Long) {
        val options = arrayOf("24 小时", "48 小时", "72 小时", "永久有效")
        val durations = intArrayOf(24, 48, 72, -1)
        NiceDialog.choose(
            this,
            "⏳",
            "选择授权时长",
            "授权到期后，对方需要重新申请才能查看世系图与册谱",
            options.toList(),
            { which -> doAcceptApply(applyId, durations[which]) }
        )
    }

    /**
     * Sends the ids and duration as a map body. Only a 200 code marks the message handled and
     * reloads the list.
     */
    private fun doAcceptApply(applyId: Long, durationHours: Int) {
        val body = mapOf("applyId" to applyId, "userId" to session.userId, "durationHours" to durationHours)
        RetrofitClient.api.familyViewAccept(body).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val resp = response.body()
                runOnUiThread {
                    if (resp != null && resp["code"] == 200.0) {
                        toast("已同意")
                        markHandledCurrent()
                        loadMessages()
                    } else toast(resp?.get("msg")?.toString() ?: "操作失败")
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun promptRejectReason(applyId: Long) {
        // Converts dp to pixels with the screen density; for example, 12 dp at density 3.0 gives
        // 36 px.
        val dp = { value: Int -> (value * resources.displayMetrics.density).toInt() }
        val input = android.widget.EditText(this).apply {
            hint = "拒绝理由（选填，申请人能看到）"
            minLines = 2
            maxLines = 4
            gravity = android.view.Gravity.TOP or android.view.Gravity.START
            // Caps the reason at 200 characters as it is typed.
            filters = arrayOf(InputFilter.LengthFilter(200))
            setBackgroundResource(R.drawable.bg_apply_input)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setTextColor(getColor(R.color.dark_brown))
            setHintTextColor(0xFF9E9E9E.toInt())
            textSize = 14f
        }
        // Wraps the input in a padded vertical container, so the field gets side margins inside
        // the dialog.
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(6), dp(18), 0)
            addView(input, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
        }
        android.app.AlertDialog.Builder(this)
            .setTitle("拒绝浏览申请")
            .setMessage("可以填写拒绝理由，申请人会收到通知。留空直接拒绝。")
            .setView(container)
            .setPositiveButton("确定拒绝") { _, _ ->
                doRejectApply(applyId, input.text.toString().trim())
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The reason defaults to empty, matching an empty prompt, which rejects without a reason.
     */
    private fun doRejectApply(applyId: Long, reason: String = "") {
        val body = mapOf("applyId" to applyId, "userId" to session.userId, "reason" to reason)
        RetrofitClient.api.familyViewReject(body).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val resp = response.body()
                runOnUiThread {
                    if (resp != null && resp["code"] == 200.0) {
                        toast("已拒绝")
                        markHandledCurrent()
                        loadMessages()
                    } else toast(resp?.get("msg")?.toString() ?: "操作失败")
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Same accept and reject pattern as doMasterInviteHandle, but against the committee endpoints.
     */
    private fun doHandleInvite(inviteId: Long, accept: Boolean) {
        val call = if (accept) {
            RetrofitClient.api.committeeAccept(inviteId, session.userId)
        } else {
            RetrofitClient.api.committeeReject(inviteId, session.userId)
        }
        call.enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        Toast.makeText(this@SystemMessageActivity, if (accept) "已同意" else "已拒绝", Toast.LENGTH_SHORT).show()
                        markHandledCurrent()
                        loadMessages()
                    } else Toast.makeText(this@SystemMessageActivity, body?.get("msg")?.toString() ?: "操作失败", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { Toast.makeText(this@SystemMessageActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * The confirm dialog's buttons both go to doHandleGroupJoin and differ only in the accept
     * flag.
     */
    private fun showGroupJoinDialog(groupId: Long, applicantId: Long, content: String) {
        if (!LoginPrompt.require(this)) return
        NiceDialog.confirm(
            this,
            "👥",
            "入群申请",
            content,
            "同意入群",
            { doHandleGroupJoin(groupId, applicantId, true) },
            "拒绝",
            { doHandleGroupJoin(groupId, applicantId, false) }
        )
    }

    /**
     * groupId comes from the message's claimId, and applicantId from commentId or fromUserId, as
     * chosen in handleMessageAction.
     */
    private fun doHandleGroupJoin(groupId: Long, applicantId: Long, accept: Boolean) {
        val call = if (accept) {
            RetrofitClient.api.groupApprove(groupId, session.userId, applicantId)
        } else {
            RetrofitClient.api.groupReject(groupId, session.userId, applicantId)
        }
        call.enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        Toast.makeText(this@SystemMessageActivity, if (accept) "已同意入群" else "已拒绝", Toast.LENGTH_SHORT).show()
                        markHandledCurrent()
                        loadMessages()
                    } else Toast.makeText(this@SystemMessageActivity, body?.get("msg")?.toString() ?: "操作失败", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { Toast.makeText(this@SystemMessageActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * Replaces all rows with one centered text line. Used for the login, load-failure,
     * network-error and empty states.
     */
    private fun renderEmpty(text: String) {
        binding.llList.removeAllViews()
        binding.llList.addView(TextView(this).apply {
            this.text = text
            setTextColor(getColor(R.color.gray_text))
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(0, 120, 0, 0)
        })
    }

    /**
     * Any server response reloads the list, whatever its code, so the rows reflect the server's
     * state. Only a network failure shows a toast.
     */
    private fun confirmDelete(messageId: Long) {
        AlertDialog.Builder(this)
            .setTitle("删除消息")
            .setMessage("确定删除这条消息吗？")
            .setPositiveButton("删除") { _, _ ->
                RetrofitClient.api.messageDelete(messageId, session.userId)
                    .enqueue(object : Callback<Map<String, Any>> {
                        override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                            runOnUiThread { loadMessages() }
                        }
                        override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                            runOnUiThread { toast("网络错误：${t.message}") }
                        }
                    })
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
