/*
 * Routes the user into a group chat without a layout of its own, using only network calls and
 * dialogs. onCreate picks the path from the extras, checkAndOpenGroup reads the family group's
 * state and branches, and restoreGroup and applyJoinGroup are reached only from dialog buttons.
 * After a successful restore, checkAndOpenGroup runs again, so the chat opens only once the server
 * no longer reports the group as dissolved. Cancel buttons and back-press cancellation of the
 * dialogs call finish, so the page does not stay open with nothing on it.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.message.GroupChatActivity
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.toLongSafe

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 家族群入口（无界面，只做分流）：
 * 已知群 id（师承谱）→ 直接进群聊；家谱 → 查家谱群：已是成员进群聊，未加入弹框申请，
 * 已解散且有权恢复弹框恢复。每条路走完即关闭本页。
 */
class FamilyGroupActivity : AppCompatActivity() {

    private lateinit var session: SessionManager
    private var familyId: Long = 0
    private var groupName: String = ""   // 服务端未给群名时的标题

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionManager(this)
        familyId = intent.getLongExtra("familyId", 0)
        groupName = intent.getStringExtra("groupName") ?: ""
        val groupId = intent.getLongExtra("groupId", 0)
        // A groupId extra takes priority over familyId; when neither is present the activity
        // closes at once.
        when {
            groupId > 0 -> openGroupChat(groupId, intent.getStringExtra("title") ?: "")
            familyId > 0 -> checkAndOpenGroup()
            else -> finish()
        }
    }

    /** 群已解散但有 canRestore → 恢复群聊 */
    private fun restoreGroup(groupId: Long) {
        // Without a valid groupId there is nothing to restore, so no request is made.
        if (groupId <= 0) return
        // Any non-200 reply or network failure closes the page with a message.
        RetrofitClient.api.groupRestore(groupId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                runOnUiThread {
                    // A successful restore keeps the activity open and asks for the group state
                    // again instead of opening the chat directly.
                    if (body != null && body["code"] == 200.0) {
                        toast("群聊已恢复")
                        // 重新打开群聊
                        checkAndOpenGroup()
                    } else {
                        finishWithToast(body?.get("msg")?.toString() ?: "恢复失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { finishWithToast("网络错误：${t.message}") }
            }
        })
    }

    private fun checkAndOpenGroup() {
        // Each call sends a fresh request, so a second call after a restore can show its dialog
        // again if the group is still dissolved.
        RetrofitClient.api.groupByFamily(familyId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        @Suppress("UNCHECKED_CAST")
                        val data = body["data"] as? Map<String, Any?> ?: return@runOnUiThread finish()
                        val groupId = toLongSafe(data["groupId"])
                        // An empty or missing server name falls back to the groupName extra, which
                        // is itself empty when that extra is absent.
                        val name = (data["name"] as? String ?: "").ifEmpty { groupName }
                        val isMember = data["isMember"] as? Boolean ?: false
                        // memberCount arrives as a Double and is truncated to Int; a missing value
                        // shows as 0.
                        val memberCount = (data["memberCount"] as? Double)?.toInt() ?: 0
                        val dissolved = data["dissolved"] as? Boolean ?: false
                        val canRestore = data["canRestore"] as? Boolean ?: false

                        // A dissolved group is handled before membership and returns early.
                        // Members of a dissolved group are therefore never sent into the chat.
                        if (dissolved) {
                            // Only the canRestore flag decides whether restore is offered; without
                            // it the page closes with a notice.
                            if (canRestore) {
                                // 有权恢复 → 弹框问是否恢复
                                AlertDialog.Builder(this@FamilyGroupActivity)
                                    .setTitle(name)
                                    .setMessage("这个家谱群已被解散，\n历史消息和成员都还保留着，是否恢复？")
                                    .setPositiveButton("恢复群聊") { _, _ ->
                                        restoreGroup(groupId)
                                    }
                                    .setNegativeButton("取消") { _, _ -> finish() }
                                .setOnCancelListener { finish() }
                                    .show()
                            } else {
                                finishWithToast("该家谱群已被解散")
                            }
                            return@runOnUiThread
                        }

                        // Members go straight into the chat; anyone else gets a join dialog that
                        // shows the member count.
                        if (isMember) {
                            // 已经是群成员 → 直接进群聊
                            openGroupChat(groupId, name)
                        } else {
                            // 未加入 → 弹框说明 + 申请加入
                            AlertDialog.Builder(this@FamilyGroupActivity)
                                .setTitle(name)
                                .setMessage("群成员：${memberCount} 人\n\n加入群聊需要群主同意，是否发送申请？")
                                .setPositiveButton("发送申请") { _, _ ->
                                    applyJoinGroup(groupId)
                                }
                                .setNegativeButton("取消") { _, _ -> finish() }
                                .setOnCancelListener { finish() }
                                .show()
                        }
                    } else {
                        // Any non-200 response, including a missing body, is reported as the
                        // family having no group.
                        finishWithToast("该家谱还没有群")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { finishWithToast("网络错误：${t.message}") }
            }
        })
    }

    private fun applyJoinGroup(groupId: Long) {
        // Joining needs the owner's approval, so success only ends the flow with a notice and
        // opens no chat.
        RetrofitClient.api.groupApply(groupId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        // The server's success message is preferred when present.
                        val msg = body["msg"]?.toString() ?: "申请已发送"
                        finishWithToast(msg)
                    } else {
                        finishWithToast(body?.get("msg")?.toString() ?: "申请失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { finishWithToast("网络错误：${t.message}") }
            }
        })
    }

    private fun openGroupChat(groupId: Long, groupName: String) {
        // The title extra carries the resolved name; the parameter hides the groupName field.
        startActivity(Intent(this, GroupChatActivity::class.java).apply {
            putExtra("groupId", groupId)
            putExtra("title", groupName)
        })
        finish()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /** 提示后关闭本页：分流到此结束 */
    private fun finishWithToast(msg: String) {
        toast(msg)
        finish()
    }
}
