/*
 * Lets the current user hand over their committee post, or their founder status when myRole is 1,
 * to a user picked from three lists: committee members, friends, and a platform user search.
 * onCreate reads the target, role and master flag from the intent, then loadMembers and
 * loadFriends fill two lists. Typing in the search box runs a remote search and also hides local
 * rows that don't match. Every row is built by addRow, and its button leads through
 * confirmTransfer to doTransfer. memberIds is filled only by loadMembers, so until that request
 * has answered, a non-founder's clicks only show a hint.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityCommitteeTransferBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.AvatarBadgeHelper
import com.obdavia.jiapu.util.ConfirmDialogHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 转让委员会职务(发起人则转让发起人身份)。
 * 数据源:成员 + 好友 + 平台用户搜索,成员与好友列表同时做本地过滤。
 * 非发起人转让时,目标必须已在委员会,否则点击只提示。
 */
class CommitteeTransferActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCommitteeTransferBinding
    /**
     * Id sent with every committee request, both list and transfer; it is 0 when the intent
     * carries no "targetId" extra.
     */
    private var targetId = 0L
    private var myUserId = 0L
    /**
     * When true, loading and transferring use the master* endpoints instead of the plain committee
     * ones.
     */
    private var isMaster = false
    /** 我的角色:1=发起人,发起人走转让发起人通道 */
    private var myRole = 4
    /** 已在委员会的成员 userId 集合 */
    private val memberIds = mutableSetOf<Long>()
    private lateinit var session: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCommitteeTransferBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        session = SessionManager(this)
        myUserId = session.userId
        // These literal keys are the same strings as the EXTRA_* constants in the companion
        // object.
        isMaster = intent.getBooleanExtra("isMaster", false)
        targetId = intent.getLongExtra("targetId", 0L)
        // With no extra the role is 4. Any value other than 1 takes the ordinary transfer path and
        // is sent as the post being handed over.
        myRole = intent.getIntExtra("myRole", 4)

        binding.ivBack.setOnClickListener { finish() }
        binding.tvTitle.text = if (myRole == 1) "转让发起人" else "转让职务"

        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // A blank or whitespace-only keyword clears the search section. Any other keyword
            // starts one userSearch request per text change and filters the member and friend rows
            // in place.
            override fun afterTextChanged(s: Editable?) {
                val kw = s?.toString()?.trim().orEmpty()
                if (kw.isEmpty()) {
                    binding.tvSearchHeader.visibility = View.GONE
                    binding.llSearch.removeAllViews()
                    filterLocal(kw)
                } else {
                    searchUsers(kw)
                    filterLocal(kw)
                }
            }
        })

        loadMembers()
        loadFriends()
    }

    private fun loadMembers() {
        // Both endpoints return the same shape, data holding lists of people by rank, so one
        // handler parses either.
        val call = if (isMaster) RetrofitClient.api.masterCommitteeList(targetId, myUserId)
        else RetrofitClient.api.committeeList(targetId, myUserId)
        call.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *> ?: return
                // The code field is compared to the Double 200.0, so the parsed body must deliver
                // JSON numbers as Double. An Int 200 would not match and the list would stay
                // empty.
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<*, *> ?: return
                val characters = mutableListOf<Any?>()
                // Ranks are merged in this fixed order, so founders come first on screen. A
                // missing or non-list key adds nothing.
                for (key in listOf("founders", "presidents", "vicePresidents", "members")) {
                    characters.addAll((data[key] as? List<*>) ?: emptyList())
                }
                runOnUiThread {
                    // The container is cleared before rows are added, so a repeated load does not
                    // duplicate rows.
                    binding.llMembers.removeAllViews()
                    for (c in characters) {
                        val m = c as Map<String, Any?>
                        // 收集已在委员会的成员 ID,转让时据此判断
                        val memberUid = numToLong(m["userId"])
                        // Ids that parse to 0 or less are skipped. The set is never cleared, so an
                        // id added here stays until the activity ends.
                        if (memberUid > 0) memberIds.add(memberUid)
                        addRow(binding.llMembers, m, "成员")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    private fun loadFriends() {
        RetrofitClient.api.friendList(myUserId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<String, Any?>
                val list = (data?.get("list") as? List<Any>) ?: (body["data"] as? List<Any>) ?: emptyList()
                runOnUiThread {
                    binding.llFriends.removeAllViews()
                    for (item in list) {
                        val f = item as Map<String, Any?>
                        // userId is preferred. When it is missing or not positive, friendId is
                        // used. If both fail, uid is 0 and addRow drops the row.
                        val uid = numToLong(f["userId"]).let { if (it > 0) it else numToLong(f["friendId"]) }
                        val remark = f["remark"] as? String ?: ""
                        // A non-empty remark wins over the nickname, so the row shows the name the
                        // user gave this friend.
                        val name = if (remark.isNotEmpty()) remark else (f["nickname"] as? String ?: "")
                        // The friend entry is rebuilt into the same keys addRow reads. There is no
                        // "level" key, so the badge falls back to level 1.
                        val m = mutableMapOf<String, Any>(
                            "userId" to uid,
                            "name" to name,
                            "avatar" to (f["avatar"] ?: ""),
                            "phone" to (f["phone"] ?: "")
                        )
                        addRow(binding.llFriends, m, "好友")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    private fun filterLocal(kw: String) {
        val q = kw.lowercase()
        filterList(binding.llMembers, q, "成员")
        filterList(binding.llFriends, q, "好友")
    }

    /**
     * Matching is a case-insensitive substring test on tv_name and tv_detail2. For example,
     * keyword "li" keeps a row named "Li Wei" visible. A row lacking either view treats that text
     * as empty.
     */
    private fun filterList(parent: LinearLayout, kw: String, tag: String) {
        for (i in 0 until parent.childCount) {
            val row = parent.getChildAt(i)
            val name = row.findViewById<TextView>(R.id.tv_name)?.text?.toString()?.lowercase() ?: ""
            val detail = row.findViewById<TextView>(R.id.tv_detail2)?.text?.toString()?.lowercase() ?: ""
            // An empty kw makes every row visible again.
            row.visibility = if (kw.isEmpty() || name.contains(kw) || detail.contains(kw)) View.VISIBLE else View.GONE
        }
    }

    private fun searchUsers(kw: String) {
        RetrofitClient.api.userSearch(kw, myUserId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<String, Any?>
                // The list is accepted either as data.list or as data itself being a list. Any
                // other shape gives an empty list and shows the not-found hint.
                val list = (data?.get("list") as? List<Any>)
                    ?: ((body["data"] as? List<Any>) ?: emptyList())
                runOnUiThread {
                    if (binding.etSearch.text.toString().trim() != kw) return@runOnUiThread
                    binding.tvSearchHeader.visibility = View.VISIBLE
                    // A response for the keyword now in the box replaces the whole search section;
                    // responses for any other keyword are ignored.
                    binding.llSearch.removeAllViews()
                    for (item in list) {
                        val u = item as Map<String, Any?>
                        val uid = numToLong(u["userId"])
                        val name = u["nickname"] as? String ?: (u["name"] as? String ?: "")
                        val m = mutableMapOf<String, Any>(
                            "userId" to uid,
                            "name" to name,
                            "avatar" to (u["avatar"] ?: ""),
                            "phone" to (u["phone"] ?: "")
                        )
                        // The display name is taken from the first non-blank of: nickname, then
                        // realName, then surname followed by givenName. For example, surname
                        // "Wang" and givenName "Fang" give "WangFang".
                        val nick = ((u["nickname"] as? String) ?: "").trim()
                        var realName = nick
                        if (realName.isEmpty()) realName = ((u["realName"] as? String) ?: "").trim()
                        if (realName.isEmpty()) {
                            val s = ((u["surname"] as? String) ?: "")
                            val g = ((u["givenName"] as? String) ?: "")
                            realName = (s + g).trim()
                        }
                        // If all of these are blank, the earlier value from nickname or "name"
                        // stays in the map.
                        if (!realName.isEmpty()) m["name"] = realName
                        addRow(binding.llSearch, m, "平台用户")
                    }
                    // The hint is added only for an empty list. Rows all dropped by addRow still
                    // leave the section blank without it.
                    if (list.isEmpty()) {
                        val tv = android.widget.TextView(this@CommitteeTransferActivity).apply {
                            text = "没有找到相关用户"
                            setTextColor(getColor(R.color.gray_text))
                            textSize = 13f
                            setPadding(40, 24, 0, 24)
                        }
                        binding.llSearch.addView(tv)
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    /** 把各种数字或数字字符串统一提取为 long,无法识别时为 0 */
    private fun numToLong(v: Any?): Long = when (v) {
        is Double -> v.toLong()
        is Long -> v
        is Int -> v.toLong()
        is Float -> v.toLong()
        is String -> v.toLongOrNull() ?: 0L
        is Number -> v.toLong()
        else -> 0L
    }

    private fun addRow(parent: LinearLayout, m: Map<String, Any?>, tag: String) {
        val uid = numToLong(m["userId"])
        // Rows without a positive id are never built, and neither is the user's own row, so a user
        // can never pick themselves as the target.
        if (uid <= 0 || uid == myUserId) return
        val row = layoutInflater.inflate(R.layout.item_committee_row, parent, false)
        val name = (m["name"] as? String) ?: ""
        val phone = (m["phone"] as? String) ?: ""
        val avatarUrl = (m["avatar"] as? String) ?: ""
        // level 缺省为 1,统一用 AvatarBadgeHelper 显示角标
        val level = (m["level"] as? Double)?.toInt() ?: 1
        val surname = (m["surname"] as? String) ?: ""
        row.findViewById<TextView>(R.id.tv_name).text = name
        // The detail line is the source tag followed by the phone when present, joined by " · ".
        // With no phone it is just the tag, for example "好友".
        row.findViewById<TextView>(R.id.tv_detail).text = buildList {
            add(tag)
            if (phone.isNotEmpty()) add(phone)
        }.joinToString(" · ")
        val avatarContainer = row.findViewById<FrameLayout>(R.id.fl_avatar)
        AvatarBadgeHelper.applySmall(avatarContainer, avatarUrl, level, surname)
        row.findViewById<TextView>(R.id.tv_revoke).visibility = View.GONE
        val transfer = row.findViewById<TextView>(R.id.tv_transfer)
        transfer.visibility = View.VISIBLE
        transfer.text = "转让职务"
        // uid and name are captured when the row is built, so later filtering does not change what
        // a click sends.
        transfer.setOnClickListener { confirmTransfer(uid, name) }
        parent.addView(row)
    }

    private fun confirmTransfer(targetUserId: Long, name: String) {
        // Founder transfers skip this check. Non-founders rely on memberIds, which is still empty
        // if loadMembers has not answered or has failed.
        val inCommittee = targetUserId in memberIds
        val msg = when {
            myRole == 1 -> {
                "将「发起人」转让给 $name？\n对方会收到系统消息，同意后 TA 成为发起人，你变为成员。"
            }
            !inCommittee -> {
                "$name 还不在编委会里。\n请先把 TA 邀请进编委会，再转让职务。"
            }
            else -> "把你当前的职务转让给 $name？\n转让后你变为「成员」，TA 接任你的职务。"
        }
        // In this case msg is the "not in committee" text, and it is shown as a toast without a
        // dialog or request.
        if (myRole != 1 && !inCommittee) {
            toast(msg)
            return
        }
        ConfirmDialogHelper.show(
            this,
            if (myRole == 1) "转让发起人" else "转让职务",
            msg,
            "确认转让",
            "再想想"
        ) {
            // This runs only when the user chooses the confirm button.
            doTransfer(targetUserId)
        }
    }

    private fun doTransfer(targetUserId: Long) {
        // Four endpoints are chosen by founder status and master flag. Founder transfers do not
        // send myRole, while post transfers send it as the role being handed over.
        val call = when {
            myRole == 1 && isMaster -> RetrofitClient.api.masterCommitteeTransferFounder(targetId, targetUserId)
            myRole == 1 -> RetrofitClient.api.committeeTransferFounder(targetId, targetUserId)
            isMaster -> RetrofitClient.api.masterCommitteeTransfer(targetId, targetUserId, myRole)
            else -> RetrofitClient.api.committeeTransfer(targetId, targetUserId, myRole)
        }
        call.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                runOnUiThread {
                    // Only code 200.0 counts as success. Success closes the screen, so the caller
                    // sees the change only after reloading.
                    if (body != null && body["code"] == 200.0) {
                        // 发起人转让需对方同意后才生效
                        val toastMsg = if (myRole == 1) "转让邀请已发送，等待对方同意" else "已转让"
                        toast(toastMsg)
                        finish()
                    } else {
                        // The server's msg is shown when present; otherwise a generic failure text
                        // is shown.
                        toast(body?.get("msg")?.toString() ?: "转让失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                // A transport failure leaves the screen open so the user can try again.
                runOnUiThread { toast("网络错误：" + t.message) }
            }
        })
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Intent extra keys for callers opening this screen. onCreate reads the same strings.
     */
    companion object {
        const val EXTRA_TARGET_ID = "targetId"
        const val EXTRA_IS_MASTER = "isMaster"
        const val EXTRA_MY_ROLE = "myRole"
    }
}
