/*
 * Lets the user pick a person to invite into a committee. The list starts as the user's friends
 * and switches to platform-user search whenever the search box holds text, with each change
 * sending a new search; responses whose keyword no longer matches the box are dropped. Both
 * sources build rows through addRow, whose invite button leads to confirmInvite and then doInvite.
 * doInvite picks the lineage or family invite call by masterId and finishes with RESULT_OK on
 * success.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityCommitteePickBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.AvatarBadgeHelper
import com.obdavia.jiapu.util.ConfirmDialogHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toLongSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 从好友列表或平台用户搜索中选人，邀请进编委会（家谱用 familyId，师承谱用 masterId），
 * 职务由调用方传入（role / roleName）。邀请发出后带 RESULT_OK 返回。
 */
class CommitteePickActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCommitteePickBinding
    private lateinit var session: SessionManager

    /**
     * Used only when masterId is 0 or less.
     */
    private var familyId = 0L
    /** 大于 0 时走师承谱编委会的邀请接口 */
    private var masterId = 0L
    /**
     * Committee role code sent with the invite; 4 and "成员" are the defaults when the caller passes
     * none.
     */
    private var role = 4
    private var roleName = "成员"
    /**
     * Cached from the session for the friend list, the search and the invite, and used to keep the
     * user out of their own results.
     */
    private var myUserId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCommitteePickBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        myUserId = session.userId

        familyId = intent.getLongExtra("familyId", 0)
        masterId = intent.getLongExtra("masterId", 0)
        role = intent.getIntExtra("role", 4)
        roleName = intent.getStringExtra("roleName") ?: "成员"

        binding.ivBack.setOnClickListener { finish() }
        binding.tvTitle.text = "邀请$roleName"
        binding.tvTip.text = "邀请为：$roleName"
        // Hidden until the box has text; afterTextChanged toggles it.
        binding.tvClear.visibility = View.GONE
        // Clearing the text fires afterTextChanged with an empty keyword, which reloads the friend
        // list.
        binding.tvClear.setOnClickListener { binding.etSearch.setText("") }

        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // 空关键字回到好友列表，否则每次变化搜一次平台用户
            override fun afterTextChanged(s: Editable?) {
                val kw = s?.toString()?.trim().orEmpty()
                binding.tvClear.visibility = if (kw.isEmpty()) View.GONE else View.VISIBLE
                // Each change sends its own request; searchUsers filters out answers that have
                // gone stale.
                if (kw.isEmpty()) loadFriends() else searchUsers(kw)
            }
        })

        loadFriends()
    }

    private fun loadFriends() {
        // The section label changes at once, before the friend list arrives.
        binding.tvSection.text = "我的好友"
        RetrofitClient.api.friendList(myUserId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // An unreadable body or a non-200 code leaves the current list unchanged and shows
                // no message.
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] != 200.0) return
                val list = (body["data"] as? List<*>) ?: emptyList<Any>()
                runOnUiThread {
                    // A search typed meanwhile owns the list; its results are not replaced.
                    if (binding.etSearch.text.toString().trim().isNotEmpty()) return@runOnUiThread
                    binding.llList.removeAllViews()
                    for (item in list) {
                        val f = item as? Map<*, *> ?: continue
                        // userId 缺失时用 friendId；有备注显示备注
                        val uid = toLongSafe(f["userId"]).let { if (it > 0) it else toLongSafe(f["friendId"]) }
                        val remark = f["remark"] as? String ?: ""
                        // A non-empty remark takes precedence over the nickname.
                        val name = remark.ifEmpty { f["nickname"] as? String ?: "" }
                        // A missing level defaults to 1 for the avatar badge.
                        addRow(uid, name, f["phone"] as? String ?: "", f["avatar"] as? String ?: "",
                            (f["level"] as? Double)?.toInt() ?: 1, f["surname"] as? String ?: "", "好友")
                    }
                    // Counts only the rows actually added, so a list holding only the user or
                    // entries without ids also shows the hint.
                    if (binding.llList.childCount == 0) addEmptyHint("还没有好友，可以搜索平台用户")
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun searchUsers(kw: String) {
        RetrofitClient.api.userSearch(kw, myUserId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                // On failure the list is cleared and the server message shown, but only if the
                // keyword is still current.
                if (body?.get("code") != 200.0) {
                    runOnUiThread {
                        if (binding.etSearch.text.toString().trim() != kw) return@runOnUiThread
                        binding.tvSection.text = "搜索结果"
                        binding.llList.removeAllViews()
                        toast(body?.get("msg")?.toString() ?: "搜索失败")
                    }
                    return
                }
                // The list is accepted either as data.list or as data itself being a list.
                val list = ((body["data"] as? Map<*, *>)?.get("list") as? List<*>)
                    ?: (body["data"] as? List<*>) ?: emptyList<Any>()
                runOnUiThread {
                    // Only the answer for the keyword still in the box is shown.
                    if (binding.etSearch.text.toString().trim() != kw) return@runOnUiThread
                    binding.tvSection.text = "搜索结果"
                    binding.llList.removeAllViews()
                    for (item in list) {
                        val u = item as? Map<*, *> ?: continue
                        // 显示名：昵称 → 真实姓名 → 姓 + 名
                        var name = (u["nickname"] as? String ?: "").trim()
                        if (name.isEmpty()) name = (u["realName"] as? String ?: "").trim()
                        if (name.isEmpty()) name = ((u["surname"] as? String ?: "") + (u["givenName"] as? String ?: "")).trim()
                        // The raw name field is the last fallback and may still be empty.
                        if (name.isEmpty()) name = u["name"] as? String ?: ""
                        addRow(toLongSafe(u["userId"]), name, u["phone"] as? String ?: "", u["avatar"] as? String ?: "",
                            (u["level"] as? Double)?.toInt() ?: 1, u["surname"] as? String ?: "", "平台用户")
                    }
                    if (binding.llList.childCount == 0) addEmptyHint("没有找到相关用户")
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun addEmptyHint(text: String) {
        binding.llList.addView(TextView(this).apply {
            this.text = text
            setTextColor(getColor(R.color.gray_text))
            textSize = 13f
            setPadding(40, 24, 0, 24)
        })
    }

    private fun addRow(uid: Long, name: String, phone: String, avatarUrl: String, level: Int, surname: String, tag: String) {
        // 没有有效 id 的行和自己都不列出
        if (uid <= 0 || uid == myUserId) return
        val row = layoutInflater.inflate(R.layout.item_committee_row, binding.llList, false)
        row.findViewById<TextView>(R.id.tv_name).text = name
        // The detail text is the source tag alone, or the tag and the phone joined by " · " when a
        // phone is present.
        row.findViewById<TextView>(R.id.tv_detail).text = buildList {
            add(tag)
            if (phone.isNotEmpty()) add(phone)
        }.joinToString(" · ")
        AvatarBadgeHelper.applySmall(row.findViewById<FrameLayout>(R.id.fl_avatar), avatarUrl, level, surname)
        // The shared row layout's revoke button is hidden, and its transfer button is reused as
        // the invite button.
        row.findViewById<TextView>(R.id.tv_revoke).visibility = View.GONE
        val invite = row.findViewById<TextView>(R.id.tv_transfer)
        invite.visibility = View.VISIBLE
        invite.text = "邀请"
        invite.setOnClickListener { confirmInvite(uid, name) }
        binding.llList.addView(row)
    }

    private fun confirmInvite(targetUserId: Long, name: String) {
        ConfirmDialogHelper.show(this, "邀请$roleName", "邀请 $name 担任「$roleName」？\n对方同意后加入编委会。", "发送邀请", "再想想") {
            doInvite(targetUserId)
        }
    }

    private fun doInvite(targetUserId: Long) {
        // A positive masterId selects the lineage committee call, and familyId is then not sent.
        val call = if (masterId > 0) RetrofitClient.api.masterCommitteeInviteByUser(masterId, targetUserId, myUserId, role)
            else RetrofitClient.api.committeeInviteByUser(familyId, targetUserId, myUserId, role)
        call.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                runOnUiThread {
                    if (body?.get("code") != 200.0) {
                        toast(body?.get("msg")?.toString() ?: "邀请失败")
                        return@runOnUiThread
                    }
                    // needApprove 缺省按需要对方同意处理
                    val d = body["data"] as? Map<*, *>
                    toast(if (d?.get("needApprove") as? Boolean ?: true) "邀请已发送，等待对方同意" else "已加入")
                    // RESULT_OK is set on every successful invite, whether the person joined
                    // directly or still has to approve.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
