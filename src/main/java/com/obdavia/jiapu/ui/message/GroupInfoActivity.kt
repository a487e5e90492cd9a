/*
 * Builds the group details screen for the group whose id arrives as the "groupId" intent extra. It
 * shows the group's name, announcement and member list, the current user's nickname in this group,
 * and two local switches. It also offers the user's actions on the group: rename, edit the
 * announcement, remove or invite members, quit or disband. onCreate wires the click handlers and
 * loads the local switch state, then starts the detail and member requests. The detail response
 * sets the isOwner and groupName fields, and every later owner-only button, member row and
 * confirmation dialog reads those fields. Each server call goes through RetrofitClient.api and
 * treats a map body with "code" equal to 200.0 as success; the UI changes that follow run through
 * runOnUiThread.
 */
package com.obdavia.jiapu.ui.message

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityGroupInfoBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.ComplaintHelper
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.SurnameAvatar
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toIntSafe
import com.obdavia.jiapu.util.toLongSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 群详情：群信息 / 群成员（支持踢人，仅群主）/ 设置 / 退出与解散
 * intent: groupId
 */
class GroupInfoActivity : AppCompatActivity() {

    /**
     * View binding for the group info layout; it is assigned in onCreate before any click handler
     * or network callback can touch a view.
     */
    private lateinit var binding: ActivityGroupInfoBinding
    private lateinit var session: SessionManager
    /**
     * Id of the group on screen, read once in onCreate; with no "groupId" extra it stays 0 and is
     * still sent in every request and used in preference keys such as "mute_0".
     */
    private var groupId = 0L
    /**
     * False until bindDetail runs, so before the detail arrives, or if that request fails, the
     * name and announcement taps do nothing and the quit button asks to quit rather than disband.
     */
    private var isOwner = false
    /**
     * Last known group name; it fills the quit, disband and complaint texts and is replaced after
     * a successful rename.
     */
    private var groupName = ""

    /**
     * The setup order matters: session must exist before any request reads session.userId, and
     * initSettings attaches the switch listeners before it pushes stored values into the switches.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGroupInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        // A missing extra falls back to 0 rather than failing, so the screen still opens.
        groupId = intent.getLongExtra("groupId", 0)

        binding.ivBack.setOnClickListener { finish() }
        // Renaming is owner-only; for other users the row stays clickable but the tap is ignored.
        binding.llGroupName.setOnClickListener { if (isOwner) showEditNameDialog() }
        binding.btnEditAnnouncement.setOnClickListener { if (isOwner) showEditAnnouncementDialog() }
        initSettings()
        binding.llReport.setOnClickListener {
            // An empty name is replaced by the generic label, so for group 42 with no name loaded
            // yet the text is "群聊：群聊（群ID 42）".
            ComplaintHelper.show(this, "群聊：${groupName.ifEmpty { "群聊" }}（群ID $groupId）")
        }
        // The choice is made at click time, so it follows whatever isOwner holds when the button
        // is pressed.
        binding.btnQuit.setOnClickListener {
            if (isOwner) confirmDisband() else confirmQuit()
        }

        // Both requests run in parallel and either may finish first, which is why bindDetail can
        // ask for the members again.
        loadDetail()
        loadMembers()
    }

    /**
     * Fetches the group detail for this user and hands the data map to bindDetail. A non-map body,
     * a code other than 200.0, a missing data map or a network failure is dropped silently, and
     * the screen keeps its default state.
     */
    private fun loadDetail() {
        RetrofitClient.api.groupDetail(groupId, session.userId).enqueue(object : Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // The body is treated as an untyped map; anything else ends the callback without
                // changing the screen.
                val body = response.body() as? Map<String, Any> ?: return
                // The code is compared as a Double, so only a value that parsed to exactly 200.0
                // counts as success.
                if (body["code"] == 200.0) {
                    val d = body["data"] as? Map<String, Any> ?: return
                    runOnUiThread { bindDetail(d) }
                }
            }
            // A failed detail load shows no message and sets no state.
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    /**
     * Copies name, owner flag, membership and announcement from the detail map into the fields and
     * views, then refreshes the settings section. Missing or wrongly typed entries fall back to ""
     * or false, so a partial map still renders as a non-owner view.
     */
    private fun bindDetail(d: Map<String, Any>) {
        groupName = d["name"] as? String ?: ""
        isOwner = d["isOwner"] as? Boolean ?: false
        // Used only here, to decide whether the quit or disband button is shown at all.
        val isMember = d["isMember"] as? Boolean ?: false
        val announcement = d["announcement"] as? String ?: ""
        binding.tvGroupName.text = groupName
        // 获取后立即写缓存
        getSharedPreferences("group_names", MODE_PRIVATE).edit()
            .putString("name_${groupId}", groupName).apply()

        // 公告
        binding.tvAnnouncement.text = if (announcement.isEmpty()) "暂无公告" else announcement
        // The arrow beside the name and the announcement edit button are shown only to the owner,
        // matching the checks in the click handlers.
        if (isOwner) {
            binding.ivNameArrow.visibility = View.VISIBLE
            binding.btnEditAnnouncement.visibility = View.VISIBLE
        } else {
            binding.ivNameArrow.visibility = View.GONE
            binding.btnEditAnnouncement.visibility = View.GONE
        }

        // 退出/解散按钮：仅成员可见；群主显示"解散群聊"
        binding.btnQuit.visibility = if (isMember) View.VISIBLE else View.GONE
        // The same button serves both actions: its label follows isOwner here, and its click
        // handler also checks isOwner.
        binding.btnQuit.text = if (isOwner) "解散群聊" else "退出群聊"

        // 群设置：免打扰/置顶初值 + 本群昵称
        loadLocalSettings()
        // Fetches the nickname again as well as reloading the switches, so the settings section
        // reflects the state when the detail arrived.
        loadMyNickname()
        if (isOwner) loadMembers() // members drawn before the detail came lack the owner's remove buttons
    }

    /**
     * Fetches the member list and redraws it through renderMembers. A data entry that is missing
     * or not a list renders as an empty list with count 0; a failed call or a non-200 code leaves
     * the current rows untouched.
     */
    private fun loadMembers() {
        RetrofitClient.api.groupMembers(groupId).enqueue(object : Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any> ?: return
                if (body["code"] == 200.0) {
                    // An empty or missing list still reaches renderMembers, which then shows "群成员
                    // (0)" and only the invite tile.
                    val list = body["data"] as? List<Map<String, Any>> ?: emptyList()
                    runOnUiThread { renderMembers(list) }
                }
            }
            // Member load failures are ignored; the last drawn list stays on screen.
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    /**
     * Rebuilds the whole member container from the list. For each member it draws one row with an
     * avatar, a name marked "(我)" for the current user, an owner tag for role 1, an owner-only
     * remove button and a tap to open that user's profile. It finishes with an invite tile.
     */
    @Suppress("UNCHECKED_CAST")
    private fun renderMembers(list: List<Map<String, Any>>) {
        // The count covers only the server list; the invite tile added at the end is not counted.
        binding.tvMemberCount.text = "群成员 (${list.size})"
        // Clearing first makes repeated calls, from the second load or after a remove or invite,
        // replace the rows instead of appending duplicates.
        binding.llMembers.removeAllViews()
        for (m in list) {
            val uid = m["userId"].toLongSafe()
            val name = m["name"] as? String ?: ""
            val role = m["role"].toIntSafe()
            val isMe = uid == session.userId
            val v = layoutInflater.inflate(R.layout.item_group_member, binding.llMembers, false)

            // 成员缩略头像用真实头像（圆形），无头像回退姓氏头像
            val tvAvatar = v.findViewById<TextView>(R.id.tv_avatar)
            val ivAvatar = v.findViewById<android.widget.ImageView>(R.id.iv_avatar)
            val avatarUrl = m["avatar"] as? String ?: ""
            // A blank or missing surname falls back to the first character of the name: name "张三"
            // with no surname gives "张", and an empty name gives "".
            val surName = (m["surname"] as? String)?.ifEmpty { null } ?: name.take(1)
            tvAvatar.visibility = View.GONE
            ivAvatar.visibility = View.VISIBLE
            // The surname avatar is set before any image request, so members without an avatar URL
            // still show it.
            ivAvatar.setImageDrawable(SurnameAvatar.fallback(this, surName, 96))
            // Only a non-empty URL starts a load; the same fallback serves as placeholder while
            // loading and as the image on error.
            if (avatarUrl.isNotEmpty()) {
                GlideSafe.of(this).load(ImageUrlHelper.fix(avatarUrl)).circleCrop()
                    .placeholder(SurnameAvatar.fallback(this, surName, 96))
                    .error(SurnameAvatar.fallback(this, surName, 96))
                    .into(ivAvatar)
            }
            // The current user is matched by comparing the row's userId with session.userId.
            v.findViewById<TextView>(R.id.tv_name).text = if (isMe) "$name (我)" else name

            val tvRole = v.findViewById<TextView>(R.id.tv_role)
            // Role 1 is the only value that gets the owner tag; every other role shows no tag.
            if (role == 1) { tvRole.visibility = View.VISIBLE; tvRole.text = "群主" }
            else tvRole.visibility = View.GONE

            // 踢人：仅群主可见，不对群主本人显示
            val btnKick = v.findViewById<ImageView>(R.id.btn_kick)
            // Shown only when the viewer is the owner and the row is not a role-1 member, which
            // also hides it on the owner's own row.
            if (isOwner && role != 1) {
                btnKick.visibility = View.VISIBLE
                btnKick.setOnClickListener { confirmKick(uid, name) }
            } else btnKick.visibility = View.GONE

            // 点击成员查看用户资料（自己除外）
            v.setOnClickListener {
                // Tapping your own row does nothing; any other row opens UserProfileActivity with
                // that member's userId.
                if (!isMe) {
                    val intent = Intent(this, UserProfileActivity::class.java)
                    intent.putExtra("userId", uid)
                    startActivity(intent)
                }
            }

            binding.llMembers.addView(v)
        }
        // 邀请成员入口
        val invite = layoutInflater.inflate(R.layout.item_group_member, binding.llMembers, false)
        // The invite tile reuses the member row layout, hiding the image avatar and showing a "+"
        // in the text avatar.
        invite.findViewById<ImageView>(R.id.iv_avatar).visibility = View.GONE
        invite.findViewById<TextView>(R.id.tv_avatar).apply {
            visibility = View.VISIBLE
            text = "+"
        }
        invite.findViewById<TextView>(R.id.tv_name).text = "邀请成员"
        invite.findViewById<TextView>(R.id.tv_role).visibility = View.GONE
        invite.findViewById<ImageView>(R.id.btn_kick).visibility = View.GONE
        // Unlike the kick button, the invite entry is offered to every viewer, owner or not.
        invite.setOnClickListener { showInviteFriendDialog() }
        binding.llMembers.addView(invite)
    }

    // 群名编辑（群主）
    private fun showEditNameDialog() {
        // Opens an input dialog prefilled with the current name and limited to 20 characters; an
        // empty result shows a toast and sends nothing.
        com.obdavia.jiapu.util.NiceDialog.input(this, "\u270e", "修改群名",
            "群名会显示在所有成员的聊天列表里", groupName, "请输入新的群名", "保存", { name ->
            if (name.isEmpty()) {
                android.widget.Toast.makeText(this, "群名不能为空", android.widget.Toast.LENGTH_SHORT).show()
            } else doUpdateName(name)
        }, maxLen = 20)
    }

    /**
     * Sends the new name to the server; only a 200.0 reply updates groupName and the title, and
     * other replies show the server's "msg" or a generic failure text.
     */
    private fun doUpdateName(name: String) {
        RetrofitClient.api.groupUpdateName(groupId, session.userId, name).enqueue(object : Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any>
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        // Updating the field keeps later quit, disband and complaint texts
                        // consistent with the new name.
                        groupName = name
                        binding.tvGroupName.text = name
                        android.widget.Toast.makeText(this@GroupInfoActivity, "修改成功", android.widget.Toast.LENGTH_SHORT).show()
                    } else android.widget.Toast.makeText(this@GroupInfoActivity,
                        body?.get("msg")?.toString() ?: "修改失败", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { android.widget.Toast.makeText(this@GroupInfoActivity, "网络错误：${t.message}", android.widget.Toast.LENGTH_SHORT).show() }
            }
        })
    }

    // 群公告编辑（群主）
    private fun showEditAnnouncementDialog() {
        // Builds a multi-line editor for the announcement, top-aligned so a long text reads from
        // the first line.
        val et = android.widget.EditText(this).apply {
            hint = "请输入群公告"
            // Removes the "暂无公告" placeholder so an empty announcement opens as an empty editor
            // rather than as the placeholder text.
            setText(binding.tvAnnouncement.text.toString().replace("暂无公告", ""))
            minLines = 5; maxLines = 12
            gravity = android.view.Gravity.TOP or android.view.Gravity.START
        }
        val container = android.widget.FrameLayout(this).apply {
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            addView(et)
        }
        // On confirm, the trimmed text is sent even when it is empty, which lets the owner clear
        // the announcement.
        AlertDialog.Builder(this)
            .setTitle("编辑群公告")
            .setView(container)
            .setPositiveButton("发布") { _, _ ->
                doUpdateAnnouncement(et.text.toString().trim())
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Publishes the announcement; on success the view shows the text, or the placeholder when it
     * is empty, without reloading the detail.
     */
    private fun doUpdateAnnouncement(announcement: String) {
        RetrofitClient.api.groupUpdateAnnouncement(groupId, session.userId, announcement).enqueue(object : Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any>
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        // Uses the same empty rule as bindDetail, so a cleared announcement
                        // displays as "暂无公告".
                        binding.tvAnnouncement.text = if (announcement.isEmpty()) "暂无公告" else announcement
                        android.widget.Toast.makeText(this@GroupInfoActivity, "已发布", android.widget.Toast.LENGTH_SHORT).show()
                    } else android.widget.Toast.makeText(this@GroupInfoActivity,
                        body?.get("msg")?.toString() ?: "发布失败", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { android.widget.Toast.makeText(this@GroupInfoActivity, "网络错误：${t.message}", android.widget.Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * Asks for confirmation, naming the member, before any request is sent.
     */
    private fun confirmKick(userId: Long, name: String) {
        AlertDialog.Builder(this)
            .setTitle("移除成员")
            .setMessage("确定把【$name】移出群聊吗？")
            .setPositiveButton("移除") { _, _ -> doKick(userId) }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Asks the server to remove the member, sending the current user as the operator.
     */
    private fun doKick(targetUserId: Long) {
        RetrofitClient.api.groupKick(groupId, session.userId, targetUserId).enqueue(object : Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any>
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        Toast.makeText(this@GroupInfoActivity, "已移除", Toast.LENGTH_SHORT).show()
                        // On success the list is fetched again rather than the row being removed
                        // locally, so the count and the rows follow the server.
                        loadMembers()
                    } else Toast.makeText(this@GroupInfoActivity,
                        body?.get("msg")?.toString() ?: "移除失败", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { Toast.makeText(this@GroupInfoActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * Quit confirmation for members who are not the owner; it quotes the last known group name.
     */
    private fun confirmQuit() {
        AlertDialog.Builder(this)
            .setTitle("退出群聊")
            .setMessage("确定退出【$groupName】吗？")
            .setPositiveButton("退出") { _, _ -> doQuit() }
            .setNegativeButton("取消", null)
            .show()
    }

    // 邀请成员：从好友列表选一个拉入群
    @Suppress("UNCHECKED_CAST")
    private fun showInviteFriendDialog() {
        // Loads the user's friends, then shows them as a pick list; one tap invites that friend. A
        // non-map body or a non-200 code ends silently, and an empty list shows "你还没有好友" instead
        // of a dialog.
        RetrofitClient.api.friendList(session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any> ?: return
                // A non-success reply gives the user no message, unlike a network failure below.
                if (body["code"] != 200.0) return
                val list = body["data"] as? List<Map<String, Any>> ?: emptyList()
                // With no friends there is nothing to pick, so only a toast is shown.
                if (list.isEmpty()) {
                    runOnUiThread {
                        android.widget.Toast.makeText(this@GroupInfoActivity, "你还没有好友", android.widget.Toast.LENGTH_SHORT).show()
                    }
                    return
                }
                // Each label is the name with the phone in parentheses when a phone exists, such
                // as "Li (phone)", otherwise just the name; labels keep the list order, so the
                // tapped index also indexes list.
                val names = list.map {
                    val n = it["name"] as? String ?: ""
                    val p = it["phone"] as? String ?: ""
                    if (p.isNotEmpty()) "$n ($p)" else n
                }.toTypedArray()
                // The dialog is built inside runOnUiThread, and its click handler uses the
                // captured list to look up the friend.
                runOnUiThread {
                    AlertDialog.Builder(this@GroupInfoActivity)
                        .setTitle("选择要邀请的好友")
                        .setItems(names) { _, which ->
                            val friendId = list[which]["userId"].let {
                                (it as? Double)?.toLong() ?: 0L
                            }
                            // Only a userId that arrived as a Double and converts to a positive
                            // value is invited; missing or other types become 0 and the tap does
                            // nothing.
                            if (friendId > 0) doInvite(friendId)
                        }
                        .setNegativeButton("取消", null)
                        .show()
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread {
                    android.widget.Toast.makeText(this@GroupInfoActivity, "网络错误：${t.message}", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Sends the invite; the success toast prefers the server's message and falls back to "已邀请".
     */
    private fun doInvite(targetUserId: Long) {
        RetrofitClient.api.groupInvite(groupId, session.userId, targetUserId).enqueue(object : Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any>
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        android.widget.Toast.makeText(this@GroupInfoActivity,
                            body["msg"]?.toString() ?: "已邀请", android.widget.Toast.LENGTH_SHORT).show()
                        // 邀请后成员数变 -> 重新加载
                        if (isOwner) loadMembers()
                    } else android.widget.Toast.makeText(this@GroupInfoActivity,
                        body?.get("msg")?.toString() ?: "邀请失败", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread {
                    android.widget.Toast.makeText(this@GroupInfoActivity, "网络错误：${t.message}", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Leaves the group; on success it sets RESULT_OK and closes the screen, and on failure it
     * stays open with an error toast.
     */
    private fun doQuit() {
        RetrofitClient.api.groupQuit(groupId, session.userId).enqueue(object : Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any>
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        Toast.makeText(this@GroupInfoActivity, "已退出群聊", Toast.LENGTH_SHORT).show()
                        // The result is set before finish so the calling screen can see that the
                        // user left.
                        setResult(RESULT_OK)
                        finish()
                    } else Toast.makeText(this@GroupInfoActivity,
                        body?.get("msg")?.toString() ?: "退出失败", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { Toast.makeText(this@GroupInfoActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    // ===== 群设置 =====

    /** 免打扰/置顶用本地 SharedPreferences 记住（群 ID 区分，改动即存） */
    private fun initSettings() {
        // Each switch writes its own key in the "group_setting" preferences, such as "mute_42" for
        // group 42, as soon as it changes.
        binding.switchMute.setOnCheckedChangeListener { _, on ->
            getSharedPreferences("group_setting", MODE_PRIVATE).edit()
                .putBoolean("mute_$groupId", on).apply()
        }
        binding.switchTop.setOnCheckedChangeListener { _, on ->
            getSharedPreferences("group_setting", MODE_PRIVATE).edit()
                .putBoolean("top_$groupId", on).apply()
        }
        binding.llMyNickname.setOnClickListener { showEditNicknameDialog() }
        // The listeners are already attached, so pushing stored values into the switches can fire
        // them and write the same values back.
        loadLocalSettings()
        loadMyNickname()
    }

    /**
     * Reads this group's mute and top values, defaulting to off when no key exists.
     */
    private fun loadLocalSettings() {
        val sp = getSharedPreferences("group_setting", MODE_PRIVATE)
        binding.switchMute.isChecked = sp.getBoolean("mute_$groupId", false)
        binding.switchTop.isChecked = sp.getBoolean("top_$groupId", false)
    }

    /** 拉我在本群的昵称 */
    @Suppress("UNCHECKED_CAST")
    private fun loadMyNickname() {
        // Fetches the user's nickname in this group; an empty or missing nickname displays as
        // "未设置". Failures and non-success replies leave the row as it was.
        RetrofitClient.api.groupMyNickname(groupId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any> ?: return
                if (body["code"] == 200.0) {
                    val d = body["data"] as? Map<String, Any> ?: return
                    val nickname = d["nickname"] as? String ?: ""
                    runOnUiThread {
                        binding.tvMyNickname.text =
                            if (nickname.isEmpty()) "未设置" else nickname
                        // The colour marks the state: gray text for the unset placeholder, dark
                        // brown for a real nickname.
                        binding.tvMyNickname.setTextColor(
                            if (nickname.isEmpty()) getColor(R.color.gray_text)
                            else getColor(R.color.dark_brown)
                        )
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    /** 编辑本群昵称 */
    private fun showEditNicknameDialog() {
        // Builds a single-line editor prefilled from what the row currently shows.
        val et = android.widget.EditText(this).apply {
            hint = "输入你在本群的昵称（留空 = 用账户昵称）"
            // The "未设置" placeholder is mapped back to an empty field so it is not saved as a
            // nickname.
            setText(binding.tvMyNickname.text.toString().let {
                if (it == "未设置") "" else it
            })
            maxLines = 1
            // Puts the cursor after the prefilled text.
            setSelection(text.length)
        }
        val container = android.widget.FrameLayout(this).apply {
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            addView(et)
        }
        // On save, the trimmed text is sent even if it is empty.
        android.app.AlertDialog.Builder(this)
            .setTitle("我在本群的昵称")
            .setView(container)
            .setPositiveButton("保存") { _, _ ->
                doSetNickname(et.text.toString().trim())
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Saves the nickname; on success it reloads the value from the server instead of showing the
     * typed text, so the row shows what the server returns.
     */
    private fun doSetNickname(nickname: String) {
        RetrofitClient.api.groupSetNickname(groupId, session.userId, nickname).enqueue(object : Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any>
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        android.widget.Toast.makeText(this@GroupInfoActivity, "已保存",
                            android.widget.Toast.LENGTH_SHORT).show()
                        loadMyNickname()
                    } else android.widget.Toast.makeText(this@GroupInfoActivity,
                        body?.get("msg")?.toString() ?: "保存失败",
                        android.widget.Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { android.widget.Toast.makeText(this@GroupInfoActivity,
                    "网络错误：${t.message}", android.widget.Toast.LENGTH_SHORT).show() }
            }
        })
    }

    // ===== 解散群聊（仅群主） =====

    private fun confirmDisband() {
        // Confirmation for the owner, warning that disbanding removes all members and cannot be
        // undone.
        AlertDialog.Builder(this)
            .setTitle("解散群聊")
            .setMessage("确定解散【$groupName】吗？\n\n解散后所有成员将被移出，此操作不可恢复。")
            .setPositiveButton("解散") { _, _ -> doDisband() }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Disbands the group; on success it sets RESULT_OK and closes the screen, and on failure it
     * stays open with the server's message or "解散失败".
     */
    private fun doDisband() {
        RetrofitClient.api.groupDisband(groupId, session.userId).enqueue(object : Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any>
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        android.widget.Toast.makeText(this@GroupInfoActivity, "已解散群聊",
                            android.widget.Toast.LENGTH_SHORT).show()
                        // As with quitting, the result is set before finish so the caller can tell
                        // the group is gone.
                        setResult(RESULT_OK)
                        finish()
                    } else android.widget.Toast.makeText(this@GroupInfoActivity,
                        body?.get("msg")?.toString() ?: "解散失败",
                        android.widget.Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { android.widget.Toast.makeText(this@GroupInfoActivity,
                    "网络错误：${t.message}", android.widget.Toast.LENGTH_SHORT).show() }
            }
        })
    }

    private fun groupSealText(): String {
        val raw = intent.getStringExtra("groupName")
            ?: intent.getStringExtra("name")
            ?: intent.getStringExtra("title")
            ?: ""
        val trimmed = raw.trim()
        return if (trimmed.isNotEmpty()) trimmed.take(1) else ""
    }
}
