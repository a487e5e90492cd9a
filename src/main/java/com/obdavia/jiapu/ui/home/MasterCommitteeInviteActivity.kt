/*
 * Lets the user look up a person by an 11-digit phone number and invite them into the committee of
 * a master record with the role passed in by the launching screen. doSearch fills the found-user
 * fields through renderResult, and doInvite reads those fields, so a search must succeed before an
 * invite is sent. Both network calls are asynchronous and apply their results to the screen
 * through runOnUiThread. A successful invite sets RESULT_OK and closes the screen.
 */
package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.databinding.ActivityCommitteeInviteBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toLongSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 邀请议事成员页。
 *
 * 流程：输入手机号 → 搜索 → 展示用户 → "邀请"
 *      → 服务端返回 needApprove 时等待对方同意，否则立刻加入 → setResult(RESULT_OK) 并关闭
 */
class MasterCommitteeInviteActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCommitteeInviteBinding
    private lateinit var session: SessionManager

    /**
     * masterId, role and roleName come from intent extras in onCreate; a missing extra leaves 0, 4
     * or "成员" in place.
     */
    private var masterId: Long = 0L
    private var role: Int = 4
    private var roleName: String = "成员"

    /**
     * Only renderResult writes these and only doInvite reads them. A later failed search hides the
     * invite button but keeps the previous user's values.
     */
    private var foundUserId: Long = 0L
    private var foundUserName: String = ""
    private var foundUserPhone: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCommitteeInviteBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        masterId = intent.getLongExtra("masterId", 0L)
        role = intent.getIntExtra("role", 4)
        roleName = intent.getStringExtra("roleName") ?: "成员"

        binding.ivBack.setOnClickListener { finish() }
        binding.tvTitle.text = "邀请$roleName"
        binding.tvRoleHint.text = "邀请为：$roleName"

        binding.btnSearch.setOnClickListener { doSearch() }
        binding.btnInvite.setOnClickListener { doInvite() }
    }

    private fun doSearch() {
        val phone = binding.etPhone.text.toString().trim()
        // Only the length after trimming is checked, not that the characters are digits. For
        // example "138 0013 8000" keeps its inner spaces, counts 13 and is rejected.
        if (phone.length != 11) { toast("请输入 11 位手机号"); return }
        RetrofitClient.api.searchUserByPhone(phone, session.userId)
            .enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    val body = response.body()
                    runOnUiThread {
                        // The code is compared with the Double 200.0, so an Int 200 stored in the
                        // map would not match and would take the not-found branch.
                        if (body != null && body["code"] == 200.0) {
                            @Suppress("UNCHECKED_CAST")
                            val d = body["data"] as? Map<String, Any?> ?: return@runOnUiThread
                            renderResult(d)
                        } else {
                            binding.llResult.visibility = View.GONE
                            binding.btnInvite.visibility = View.GONE
                            binding.tvEmpty.visibility = View.VISIBLE
                            // The server's msg is shown when present; a null body, as with an HTTP
                            // error, falls back to "未找到用户".
                            binding.tvEmpty.text = body?.get("msg")?.toString() ?: "未找到用户"
                        }
                    }
                }
                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                    runOnUiThread { toast("网络错误：${t.message}") }
                }
            })
    }

    private fun renderResult(d: Map<String, Any?>) {
        foundUserId = d["userId"].toLongSafe()
        foundUserName = d["name"] as? String ?: ""
        foundUserPhone = d["phone"] as? String ?: ""
        binding.llResult.visibility = View.VISIBLE
        binding.btnInvite.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE

        binding.tvUserName.text = foundUserName
        binding.tvUserPhone.text = foundUserPhone
        // A non-empty avatar URL is passed through ImageUrlHelper.fix before loading. Otherwise
        // the first letter of the name is shown, or "用" when the name is empty.
        val avatar = d["avatar"] as? String ?: ""
        if (avatar.isNotEmpty()) {
            binding.ivAvatar.visibility = View.VISIBLE
            binding.tvAvatarLetter.visibility = View.GONE
            GlideSafe.of(this).load(ImageUrlHelper.fix(avatar)).circleCrop().into(binding.ivAvatar)
        } else {
            binding.ivAvatar.visibility = View.GONE
            binding.tvAvatarLetter.visibility = View.VISIBLE
            binding.tvAvatarLetter.text = foundUserName.take(1).ifEmpty { "用" }
        }
    }

    private fun doInvite() {
        val phone = foundUserPhone
        // foundUserId stays 0 until a search returns a user whose userId converts to a positive
        // number.
        if (foundUserId <= 0) { toast("请先搜索用户"); return }
        // The button stays disabled while the request is in flight, which blocks duplicate
        // invites. Both callbacks enable it again.
        binding.btnInvite.isEnabled = false
        // The invite uses foundUserPhone from the last successful search, not the phone currently
        // in the field.
        RetrofitClient.api.masterCommitteeInvite(masterId, phone, session.userId, role)
            .enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    binding.btnInvite.isEnabled = true
                    val body = response.body()
                    runOnUiThread {
                        if (body != null && body["code"] == 200.0) {
                            @Suppress("UNCHECKED_CAST")
                            val d = body["data"] as? Map<String, Any?>
                            // A missing or non-Boolean needApprove counts as true, so the user is
                            // told the invite awaits approval rather than that the person joined.
                            val needApprove = d?.get("needApprove") as? Boolean ?: true
                            toast(if (needApprove) "邀请已发送，等待对方同意" else "已加入")
                            setResult(RESULT_OK)
                            finish()
                        } else {
                            // On a rejected invite the screen stays open and keeps the found user,
                            // so the invite can be retried.
                            toast(body?.get("msg")?.toString() ?: "邀请失败")
                        }
                    }
                }
                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                    binding.btnInvite.isEnabled = true
                    runOnUiThread { toast("网络错误：${t.message}") }
                }
            })
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
