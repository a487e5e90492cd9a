/*
 * Shows the committee of one master lineage, identified by the "masterId" extra, with members
 * grouped into four role codes (1 founder, 2 president, 3 vice president, 4 member). Each onResume
 * calls loadList, whose successful response goes to render. render stores the server's permission
 * flags and the caller's top role in fields, caches the four groups in `groups`, sets which
 * buttons show, and redraws the lists. The invite dialog, the manage bottom sheet and the transfer
 * picker all read those fields, so they reflect the latest render. Every mutating call
 * (self-leave, remove, transfer) reloads the list on success.
 */
package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityCommitteeBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.family.CommitteePickActivity
import com.obdavia.jiapu.ui.family.CommitteeTransferActivity
import com.obdavia.jiapu.util.AvatarBadgeHelper
import com.obdavia.jiapu.util.ConfirmDialogHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.ShareHelper
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toLongSafe

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 师承谱编委会页面：按职位（发起人 / 会长 / 副会长 / 成员）分组展示成员。
 *
 * 入：masterId；邀请 / 卸任权限与 myRole 由后台返回。
 */
class MasterCommitteeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCommitteeBinding
    private lateinit var session: SessionManager
    /**
     * Defaults to 0 when the extra is absent. loadMasterName then returns early, but loadList
     * still sends the 0.
     */
    private var masterId: Long = 0L
    /** 师承谱名（邀请分享时用作标题）。 */
    private var masterName = ""

    /**
     * Written only by render from the response's "permissions" map. A missing or non-Boolean entry
     * becomes false. The invite flags drive the add buttons, and the remove flags drive the remove
     * buttons in showManageSheet.
     */
    private var canInvitePresident = false
    private var canInviteVicePresident = false
    private var canInviteMember = false
    private var canRemovePresident = false
    private var canRemoveVicePresident = false
    private var canRemoveMember = false
    /**
     * Caller's highest role code from "myRole". It stays 0 when absent or not a Double, which
     * hides the manage button and empties the peer list in the sheet.
     */
    private var myTopRole = 0

    /**
     * Cleared and refilled from "pendingList" on every render.
     */
    private val pendingList = mutableListOf<Map<String, Any?>>()
    /**
     * 各职位分组的数据副本：role -> list。
     * 供管理面板与转让选择直接使用。
     */
    private val groups = mutableMapOf<Int, List<Map<String, Any?>>>()

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. Only a RESULT_OK return triggers a reload.
     */
    private val inviteLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == RESULT_OK) loadList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCommitteeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        masterId = intent.getLongExtra("masterId", 0L)
        // Set up front so the caller receives RESULT_OK however this screen is closed, including
        // the back button.
        setResult(RESULT_OK)

        binding.ivBack.setOnClickListener { finish() }
        // Fetched once at creation so the WeChat share usually has a real title. Until it arrives,
        // inviteByWeChat uses its fallback name.
        loadMasterName()

        // The role codes passed here (2, 3, 4) are the same codes used as keys in `groups` and as
        // the role extra for the invite screens.
        binding.btnAddPresident.setOnClickListener { goInvite(2, "会长") }
        binding.btnAddVicePresident.setOnClickListener { goInvite(3, "副会长") }
        binding.btnAddMember.setOnClickListener { goInvite(4, "成员") }
    }

    override fun onDestroy() {
        setResult(RESULT_OK)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Reloading here covers the first display after onCreate and every return from a launched
        // page, such as the transfer page or a profile page.
        loadList()
    }

    private fun loadList() {
        // Only a body whose "code" is 200.0 and whose "data" is a map gets rendered. Any other
        // response is dropped silently and leaves the old lists on screen, while a transport
        // failure shows a toast.
        RetrofitClient.api.masterCommitteeList(masterId, session.userId)
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val body = response.body() as? Map<String, Any?>
                    // The code value is expected as a Double. A body carrying an Int 200 would not
                    // equal 200.0 and would be ignored.
                    if (body?.get("code") == 200.0) {
                        val data = body["data"] as? Map<String, Any?>
                        // Posted to the UI thread so that render touches views on the main thread,
                        // whatever thread the callback runs on.
                        if (data != null) runOnUiThread { render(data) }
                    }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    runOnUiThread { toast("网络错误：${t.message}") }
                }
            })
    }

    /**
     * Order matters here: the flags and myTopRole are set before the button visibilities that read
     * them, and `groups` is filled before renderGroup and before the manage sheet can be opened.
     */
    private fun render(d: Map<String, Any?>) {
        val perms = d["permissions"] as? Map<String, Any?> ?: emptyMap()
        canInvitePresident = perms["canInvitePresident"] as? Boolean ?: false
        canInviteVicePresident = perms["canInviteVicePresident"] as? Boolean ?: false
        canInviteMember = perms["canInviteMember"] as? Boolean ?: false
        canRemovePresident = perms["canRemovePresident"] as? Boolean ?: false
        canRemoveVicePresident = perms["canRemoveVicePresident"] as? Boolean ?: false
        canRemoveMember = perms["canRemoveMember"] as? Boolean ?: false
        // Numeric JSON arrives as a Double. For example, 2.0 becomes 2, and a missing value
        // becomes 0.
        myTopRole = (d["myRole"] as? Double)?.toInt() ?: 0

        pendingList.clear()
        @Suppress("UNCHECKED_CAST")
        val pend = (d["pendingList"] as? List<Map<String, Any?>>) ?: emptyList()
        pendingList.addAll(pend)

        // The president add button needs both the permission and an empty presidents list. With
        // canInvitePresident true and "presidents" set to [], it shows; with one entry, it hides.
        // A missing or non-list value counts as empty.
        binding.btnAddPresident.visibility = if (canInvitePresident && isEmptyList(d["presidents"])) View.VISIBLE else View.GONE
        binding.btnAddVicePresident.visibility = if (canInviteVicePresident) View.VISIBLE else View.GONE
        binding.btnAddMember.visibility = if (canInviteMember) View.VISIBLE else View.GONE

        // 缓存各分组，供「管理编委」BottomSheet 直接从内存渲染、不再二次拉后端
        groups.clear()
        @Suppress("UNCHECKED_CAST")
        groups[1] = (d["founders"] as? List<Map<String, Any?>>) ?: emptyList()
        @Suppress("UNCHECKED_CAST")
        groups[2] = (d["presidents"] as? List<Map<String, Any?>>) ?: emptyList()
        @Suppress("UNCHECKED_CAST")
        groups[3] = (d["vicePresidents"] as? List<Map<String, Any?>>) ?: emptyList()
        @Suppress("UNCHECKED_CAST")
        groups[4] = (d["members"] as? List<Map<String, Any?>>) ?: emptyList()

        // 「管理编委」按钮：任意 top ∈ [1,4]（≤ 成员级）可见
        binding.btnManage.visibility = if (myTopRole in 1..4) View.VISIBLE else View.GONE
        // Reassigning the listener on each render replaces the previous one, so repeated loads do
        // not stack handlers.
        binding.btnManage.setOnClickListener { showManageSheet() }

        // The `?: emptyList()` fallbacks only satisfy the nullable map lookup, since all four keys
        // were just set above.
        renderGroup(binding.llFounders, groups[1] ?: emptyList(), 1, false)
        renderGroup(binding.llPresidents, groups[2] ?: emptyList(), 2, canRemovePresident)
        renderGroup(binding.llVicePresidents, groups[3] ?: emptyList(), 3, canRemoveVicePresident)
        renderGroup(binding.llMembers, groups[4] ?: emptyList(), 4, canRemoveMember)
    }

    /**
     * Treats null and any non-List value the same as an empty list. For example, a String gives
     * true.
     */
    private fun isEmptyList(v: Any?): Boolean {
        val l = v as? List<*>
        return l == null || l.isEmpty()
    }

    /**
     * Clears the container first, so each reload replaces the rows instead of appending to them.
     * An empty list shows only a gray placeholder.
     */
    @Suppress("UNCHECKED_CAST")
    private fun renderGroup(container: LinearLayout, list: List<Map<String, Any?>>, role: Int, canRemove: Boolean) {
        container.removeAllViews()
        if (list.isEmpty()) {
            container.addView(TextView(this).apply {
                text = "暂无"
                setTextColor(getColor(R.color.gray_text))
                textSize = 13f
            })
            return
        }
        // 年龄 / 地区 / 加入时间：副会长、成员分组多于一人时隐藏，其它情况显示
        val showRegionAndJoined = (role != 3 && role != 4) || (list.size <= 1)
        list.forEach { m ->
            val row = layoutInflater.inflate(R.layout.item_committee_row, container, false)
            val name = m["name"] as? String ?: ""
            val avatar = m["avatar"] as? String ?: ""
            // A userId that does not come out positive leaves the avatar without a click handler.
            val userId = m["userId"].toLongSafe()
            val joinedAt = m["joinedAt"] as? String ?: ""
            val roleName = m["roleText"] as? String ?: roleNameOf(role)

            val flAvatar = row.findViewById<android.widget.FrameLayout>(R.id.fl_avatar)
            val tvName   = row.findViewById<TextView>(R.id.tv_name)
            val tvDetail = row.findViewById<TextView>(R.id.tv_detail)      // 地区
            val tvDetail2 = row.findViewById<TextView>(R.id.tv_detail2)    // 加入时间
            val tvRevoke = row.findViewById<TextView>(R.id.tv_revoke)
            val tvTransfer = row.findViewById<TextView>(R.id.tv_transfer)

            // 姓名 + 性别图标拼在一起；展开时再附加年龄。
            val gender = (m["gender"] as? Double)?.toInt() ?: 0
            // Any gender other than 1 or 2, including a missing value, gives an empty icon, which
            // leaves a trailing space after the name.
            val genderIcon = when (gender) { 1 -> "♂"; 2 -> "♀"; else -> "" }
            val age = (m["age"] as? Double)?.toInt() ?: 0
            // An age of 0 or a missing age leaves the label "年龄：" with nothing after it.
            val ageStr = if (age > 0) "$age" else ""
            tvName.text = if (showRegionAndJoined) "$name $genderIcon    年龄：$ageStr" else "$name $genderIcon"

            val region = m["region"] as? String ?: ""
            if (showRegionAndJoined) {
                tvDetail.visibility = View.VISIBLE
                tvDetail.text = "地区：$region"
            } else {
                tvDetail.visibility = View.GONE
            }
            tvDetail2.visibility = if (showRegionAndJoined) View.VISIBLE else View.GONE
            // The text is set even when the view is hidden, so the row is fully filled in either
            // case.
            tvDetail2.text = "加入时间 $joinedAt"

            // Level defaults to 1 when absent. It is passed together with avatar and surname to
            // the badge helper.
            val level = (m["level"] as? Double)?.toInt() ?: 1
            val surname = m["surname"] as? String ?: ""
            AvatarBadgeHelper.applySmall(flAvatar, avatar, level, surname)

            // 头像点击 → 查看个人资料
            if (userId > 0) {
                flAvatar.isClickable = true
                flAvatar.setOnClickListener { openMemberProfile(userId) }
            }

            // 列表内只展示，所有管理操作集中到「管理编委」BottomSheet
            tvRevoke.visibility = View.GONE
            tvTransfer.visibility = View.GONE

            container.addView(row)
        }
    }

    /**
     * Builds the whole dialog in code. Each option row dismisses the dialog and then runs its
     * action. The first two options open invite screens through inviteLauncher, carrying masterId,
     * the role code and the role name. The third option shares through WeChat instead.
     */
    private fun goInvite(role: Int, roleName: String) {
        // 自定义样式的邀请方式选择框
        val density = resources.displayMetrics.density
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // All sizes go through dp, which truncates. For example, a density of 2.75 times 18
            // gives 49.5, which becomes 49 px.
            setPadding(dp(density, 18), dp(density, 8), dp(density, 18), dp(density, 6))
            background = GradientDrawable().apply {
                setColor(0xFFFFFFFF.toInt())
                cornerRadius = dp(density, 18).toFloat()
            }
        }
        // 顶部标题
        card.addView(TextView(this).apply {
            text = "邀请$roleName"
            textSize = 16.5f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(0xFF2B1B12.toInt())
            gravity = Gravity.CENTER
            setPadding(0, dp(density, 14), 0, dp(density, 10))
        })
        // 选项行统一封装：圆形 emoji + 标题 + 副标题 + chevron
        fun optionRow(emoji: String, title: String, sub: String, emojiBgColor: Int, onClick: () -> Unit) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(density, 12), 0, dp(density, 12))
                isClickable = true
            }
            row.addView(TextView(this).apply {
                text = emoji
                textSize = 18f
                gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // The mask keeps the RGB bits and replaces the alpha. For example, 0xFFC9A961
                    // and 0x00FFFFFF gives 0x00C9A961, and or 0x22000000 then gives 0x22C9A961.
                    setColor(emojiBgColor and 0x00FFFFFF or 0x22000000)   // ~13% alpha
                }
                layoutParams = LinearLayout.LayoutParams(dp(density, 40), dp(density, 40))
            })
            val textCol = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(density, 12), 0, 0, 0)
                // Zero width with weight 1 makes the text column take all remaining space, which
                // pushes the chevron to the right edge.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            textCol.addView(TextView(this).apply {
                text = title
                textSize = 15.5f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(0xFF2B1B12.toInt())
            })
            textCol.addView(TextView(this).apply {
                text = sub
                textSize = 13f
                setTextColor(0xFF7A6650.toInt())
                setPadding(0, dp(density, 3), 0, 0)
            })
            row.addView(textCol)
            row.addView(TextView(this).apply {
                text = "›"
                textSize = 22f
                setTextColor(0xFFA8927A.toInt())
                setPadding(dp(density, 6), 0, 0, 0)
            })
            // Dismissing first means a launched activity or share does not return to a dialog that
            // is still open.
            row.setOnClickListener { dialog.dismiss(); onClick() }
            card.addView(row)
        }
        optionRow("👥", "邀请我的好友", "从好友列表选人，或全网搜索",
                  0xFFC9A961.toInt()) {
            val intent = Intent(this, CommitteePickActivity::class.java).apply {
                putExtra("masterId", masterId)
                putExtra("role", role)
                putExtra("roleName", roleName)
            }
            // When the invite screen finishes with RESULT_OK, inviteLauncher reloads the list.
            inviteLauncher.launch(intent)
        }
        optionRow("📱", "手机号邀请", "输入手机号查找用户",
                  0xFF8B5A2B.toInt()) {
            val intent = Intent(this, MasterCommitteeInviteActivity::class.java).apply {
                putExtra("masterId", masterId)
                putExtra("role", role)
                putExtra("roleName", roleName)
            }
            inviteLauncher.launch(intent)
        }
        optionRow("💬", "邀请微信好友", "分享到微信好友 / 群，带下载链接",
                  0xFF07C160.toInt()) {
            inviteByWeChat(roleName)
        }
        // 取消
        card.addView(TextView(this).apply {
            text = "取消"
            textSize = 15f
            setTextColor(0xFF999999.toInt())
            gravity = Gravity.CENTER
            setPadding(0, dp(density, 14), 0, dp(density, 4))
            isClickable = true
            setOnClickListener { dialog.dismiss() }
        })

        // 居中容器：让卡片水平居中 + 左右各留边距
        val root = FrameLayout(this).apply {
            setPadding(dp(density, 24), 0, dp(density, 24), 0)
        }
        val cardParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.CENTER }
        root.addView(card, cardParams)

        dialog.setContentView(root)
        // The transparent window background leaves only the rounded card visible. The window is
        // widened to full width after setContentView, and the rest of the screen is dimmed at
        // 0.45.
        dialog.window?.let { w ->
            w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            w.setDimAmount(0.45f)
        }
        dialog.show()
    }

    /** 拉取师承谱名（用作分享标题）。失败不影响页面。 */
    private fun loadMasterName() {
        // A name that comes back empty is ignored, so masterName keeps its previous value.
        // Failures are swallowed on purpose and leave the page unaffected.
        if (masterId <= 0L) return
        RetrofitClient.api.masterDetail(masterId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any?>
                if (body?.get("code") == 200.0) {
                    val d = body["data"] as? Map<String, Any?>
                    val name = d?.get("name") as? String ?: ""
                    if (name.isNotEmpty()) runOnUiThread { masterName = name }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    /**
     * 分享邀请文案到微信，邀请好友担任 [roleName]。
     */
    private fun inviteByWeChat(roleName: String) {
        // Falls back to a generic title when loadMasterName has not produced a name yet.
        val name = masterName.ifEmpty { "我们的师承谱" }
        val topic = "【$name】邀请你一起修师承谱"
        val desc = "你好，我正在编修「$name」，这是我们共同的师承谱，" +
                "快来和我一起把师父、同门的传承记录下来～（邀请你担任：$roleName）"
        ShareHelper.shareToWeChat(this, topic, desc, session.userId, 0L, masterId)
    }

    // ── 管理编委 BottomSheet ───────────────────────────────────
    /** 点击某成员头像 → 打开其个人资料页。 */
    private fun openMemberProfile(memberUserId: Long) {
        // Guards directly against non-positive ids, in addition to the check renderGroup makes
        // before attaching the click.
        if (memberUserId <= 0) return
        startActivity(Intent(this, com.obdavia.jiapu.ui.message.UserProfileActivity::class.java)
            .putExtra("userId", memberUserId))
    }
    /**
     * Any code other than 1 to 3, including 0 and 4, maps to the member label.
     */
    private fun roleNameOf(r: Int): String = when (r) {
        1 -> "发起人"
        2 -> "会长"
        3 -> "副会长"
        else -> "成员"
    }

    /**
     * Rebuilt from scratch on each open, using only the cached `groups`, the permission flags and
     * myTopRole, so no network call is made. The sheet has three sections: transfer my role,
     * self-leave, and remove others.
     */
    private fun showManageSheet() {
        val density = resources.displayMetrics.density
        val sheet = BottomSheetDialog(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(density, 12), dp(density, 10), dp(density, 12), dp(density, 18))
            background = ContextCompat.getDrawable(this@MasterCommitteeActivity, R.drawable.bg_dialog_sheet)
        }

        // 1) 顶部：转让我的职务（所有 [1,4] 可见）
        run {
            val row = layoutInflater.inflate(R.layout.item_committee_row, root, false)
            row.findViewById<TextView>(R.id.tv_name).text = "转让职务"
            // Only a founder sees the wording that the transfer takes effect after the other side
            // agrees. Every other role sees the generic text.
            val detail = if (myTopRole == 1) "把发起人转让给其他人（对方同意后生效）"
                         else "把你的职务转让给编委会成员"
            row.findViewById<TextView>(R.id.tv_detail).text = detail
            row.findViewById<android.widget.FrameLayout>(R.id.fl_avatar).visibility = View.GONE
            row.findViewById<TextView>(R.id.tv_revoke).visibility = View.GONE
            row.findViewById<TextView>(R.id.tv_transfer).apply {
                visibility = View.VISIBLE
                text = "去转让"
                setOnClickListener {
                    // Dismisses the sheet first. When the transfer page closes, onResume reloads
                    // the list.
                    sheet.dismiss()
                    // 跳转独立转让页
                    startActivity(Intent(this@MasterCommitteeActivity, CommitteeTransferActivity::class.java).apply {
                        putExtra("isMaster", true)
                        putExtra("targetId", masterId)
                        putExtra("myRole", myTopRole)
                    })
                }
            }
            root.addView(row)
        }

        // 2) 自愿离职（仅非发起人）
        if (myTopRole != 1) {
            // Founders never get this row. doSelfLeave also rejects role 1 as a second guard.
            val row = layoutInflater.inflate(R.layout.item_committee_row, root, false)
            row.findViewById<TextView>(R.id.tv_name).text = "自愿离职"
            row.findViewById<TextView>(R.id.tv_detail).text = "离职后不再担任编委会职务"
            row.findViewById<android.widget.FrameLayout>(R.id.fl_avatar).visibility = View.GONE
            row.findViewById<TextView>(R.id.tv_transfer).visibility = View.GONE
            row.findViewById<TextView>(R.id.tv_revoke).apply {
                visibility = View.VISIBLE
                text = "离职"
                setOnClickListener {
                    sheet.dismiss()
                    ConfirmDialogHelper.show(this@MasterCommitteeActivity,
                        "确认自愿离职",
                        "确定要退出编委会吗？\n离职后你不再担任编委会职务，可被重新邀请。",
                        "确认离职", "再想想") { doSelfLeave() }
                }
            }
            root.addView(row)
        }

        // 3) 卸任他人（≤ 我的角色 的所有人，可见按 canRemoveXxx 决定）
        val visiblePeerRoles = when (myTopRole) {
            // Founders (1) and presidents (2) see groups 2 to 4, vice presidents see only members,
            // and anyone else sees none. Group 1 is never listed, so founders cannot be removed
            // from this sheet. Presidents see the president group, which can include themselves.
            1 -> listOf(2, 3, 4)
            2 -> listOf(2, 3, 4)
            3 -> listOf(4)
            else -> emptyList()
        }
        for (pr in visiblePeerRoles) {
            val list = groups[pr] ?: emptyList()
            // An empty group adds neither a header nor rows.
            if (list.isEmpty()) continue
            root.addView(TextView(this).apply {
                text = roleNameOf(pr)
                textSize = 12.5f
                setTextColor(0xFF8A6A45.toInt())
                setPadding(dp(density, 4), dp(density, 12), 0, dp(density, 4))
            })
            for (m in list) {
                val mName = m["name"] as? String ?: ""
                // Here userId is read only as a Double. Any other form gives 0, and the row then
                // gets no remove action.
                val mUid = (m["userId"] as? Double)?.toLong() ?: 0L
                val mPhone = m["phone"] as? String ?: ""
                val mAvatar = m["avatar"] as? String ?: ""
                val mLevel = (m["level"] as? Double)?.toInt() ?: 1
                val mSurname = m["surname"] as? String ?: ""
                val row = layoutInflater.inflate(R.layout.item_committee_row, root, false)
                row.findViewById<TextView>(R.id.tv_name).text = mName
                row.findViewById<TextView>(R.id.tv_detail).text = "${roleNameOf(pr)} · 地区：${(m["region"] as? String ?: "")}"
                // 第三行显示手机号
                row.findViewById<TextView>(R.id.tv_detail2).apply {
                    visibility = View.VISIBLE
                    // With no phone number, the row shows just the label.
                    text = if (mPhone.isEmpty()) "手机号：" else mPhone
                }
                AvatarBadgeHelper.applySmall(row.findViewById(R.id.fl_avatar), mAvatar, mLevel, mSurname)
                row.findViewById<TextView>(R.id.tv_transfer).visibility = View.GONE
                row.findViewById<TextView>(R.id.tv_revoke).apply {
                    // pr is always 2, 3 or 4 here, so the else branch means members.
                    val canRemove = when (pr) {
                        2 -> canRemovePresident
                        3 -> canRemoveVicePresident
                        else -> canRemoveMember
                    }
                    // The button is made visible only when both the permission and a positive id
                    // hold. Otherwise its visibility is left untouched.
                    if (canRemove && mUid > 0L) {
                        visibility = View.VISIBLE
                        setOnClickListener {
                            sheet.dismiss()
                            showRemoveDialog(mName, mUid, pr)
                        }
                    }
                }
                root.addView(row)
            }
        }

        val scroll = ScrollView(this).apply {
            // Fixed height of 460dp. For example, at density 3 that is 1380 px, and longer content
            // scrolls inside it.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (460 * density).toInt())
            addView(root)
        }
        sheet.setContentView(scroll)
        sheet.show()
    }

    /**
     * Builds the same transfer intent as the sheet's transfer row, with isMaster true, the lineage
     * id and the caller's role.
     */
    @Suppress("UNUSED")
    private fun openTransferPage() {
        startActivity(Intent(this, CommitteeTransferActivity::class.java).apply {
            putExtra("isMaster", true)
            putExtra("targetId", masterId)
            putExtra("myRole", myTopRole)
        })
    }

    /**
     * On success it reloads the list. On a non-200 reply it shows the server's "msg" or a fallback
     * text.
     */
    private fun doSelfLeave() {
        if (myTopRole == 1) {
            toast("发起人不能离职，请先把发起人转让给他人"); return
        }
        RetrofitClient.api.masterCommitteeSelfLeave(masterId)
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val body = response.body() as? Map<String, Any?>
                    runOnUiThread {
                        if (body?.get("code") == 200.0) { toast("已离职"); loadList() }
                        else toast(body?.get("msg")?.toString() ?: "操作失败")
                    }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) { runOnUiThread { toast("网络错误：${t.message}") } }
            })
    }

    /**
     * Candidates come from groups 2 to 4 and skip the caller and any non-positive id, so founders
     * are never offered. Each label uses the entry's own "role" field. For example, 3.0 gives
     * "name（副会长）", and a missing role defaults to 4, the member label.
     */
    private fun pickTransferTarget(role: Int) {
        val me = session.userId
        val candidates = mutableListOf<Map<String, Any?>>()
        for (r in intArrayOf(2, 3, 4)) {
            val list = groups[r] ?: emptyList()
            for (m in list) {
                val uid = (m["userId"] as? Double)?.toLong() ?: 0L
                if (uid <= 0L || uid == me) continue
                candidates.add(m)
            }
        }
        // Stops here when nobody else is eligible, so no empty picker is shown.
        if (candidates.isEmpty()) { toast("编委会里还没有其他人可以接收"); return }
        val labels: Array<CharSequence> = candidates.map {
            (it["name"] as? String ?: "") + "（${roleNameOf((it["role"] as? Double)?.toInt() ?: 4)}）"
        }.toTypedArray()
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("把「${roleNameOf(role)}」转让给：")
            .setItems(labels) { _, idx ->
                val target = (candidates[idx]["userId"] as? Double)?.toLong() ?: 0L
                // Recomputes the id from the chosen candidate. Since candidates were filtered to
                // positive ids, the check only guards against the conversion.
                if (target > 0) doTransfer(target, role)
            }
            .setNegativeButton("取消", null).show()
    }

    /**
     * Sends the lineage id, the target user and the role code. On success it reloads the list, and
     * a non-200 reply shows the server's "msg" or a fallback text.
     */
    private fun doTransfer(targetUserId: Long, role: Int) {
        RetrofitClient.api.masterCommitteeTransfer(masterId, targetUserId, role)
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val body = response.body() as? Map<String, Any?>
                    runOnUiThread {
                        if (body?.get("code") == 200.0) { toast("已转让"); loadList() }
                        else toast(body?.get("msg")?.toString() ?: "转让失败")
                    }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) { runOnUiThread { toast("网络错误：${t.message}") } }
            })
    }

    private fun showRemoveDialog(name: String, userId: Long, role: Int) {
        // Uses the same code-to-name mapping as roleNameOf.
        val rn = when (role) { 1 -> "发起人"; 2 -> "会长"; 3 -> "副会长"; else -> "成员" }
        // 卸任前二次确认
        ConfirmDialogHelper.show(this,
            "确认卸任",
            "确定要让「$name」卸任$rn 吗？\n卸任后 TA 将不再是编委会${rn}，可重新邀请。",
            "确认卸任", "再想想") { doRemove(userId, role) }
    }

    /**
     * Sends the signed-in user's id along with the target and the role code. On success it reloads
     * the list so the removed person disappears.
     */
    private fun doRemove(userId: Long, role: Int) {
        RetrofitClient.api.masterCommitteeRemove(masterId, userId, session.userId, role)
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val body = response.body() as? Map<String, Any?>
                    runOnUiThread {
                        if (body?.get("code") == 200.0) { toast("已撤销"); loadList() }
                        else toast(body?.get("msg")?.toString() ?: "撤销失败")
                    }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) { runOnUiThread { toast("网络错误：${t.message}") } }
            })
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    /**
     * Converts dp to pixels by truncating the product rather than rounding it.
     */
    private fun dp(d: Float, v: Int): Int = (v * d).toInt()
}
