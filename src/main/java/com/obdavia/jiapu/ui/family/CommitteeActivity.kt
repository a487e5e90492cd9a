/*
 * Shows a family's committee in four groups keyed by role code (1 founder, 2 president, 3 vice
 * president, 4 member), with pending invitees listed after each group, and offers inviting,
 * removing, transferring and leaving. Each onResume calls loadList, whose response goes to render.
 * render stores the permission flags, myTopRole, pendingList and groups, then draws each group
 * with renderGroup, which calls appendPending for that role. showManageSheet and
 * pickTransferTarget later read the same fields, so they reflect the last successful render. Every
 * server action that succeeds calls loadList again to redraw the page.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityCommitteeBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.message.UserProfileActivity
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
 * 编委会页面：按发起人/会长/副会长/成员分组展示，
 * 支持邀请、撤销、转让职务与自愿离职
 */
class CommitteeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCommitteeBinding
    private lateinit var session: SessionManager
    /**
     * Defaults to 0 when the intent has no "familyId"; loadFamilyName does nothing for a
     * non-positive id.
     */
    private var familyId: Long = 0
    private var familyName: String = ""

    /**
     * These flags start false and are overwritten on every render from the server's "permissions"
     * map. A missing or non-Boolean entry becomes false, so that button or action stays hidden.
     */
    private var canInvitePresident      = false
    private var canInviteVicePresident  = false
    private var canInviteMember         = false
    private var canRemovePresident      = false
    private var canRemoveVicePresident  = false
    private var canRemoveMember         = false
    /**
     * Highest committee role of the current user: 1–4 as in the groups, 0 when absent. It decides
     * whether the manage button shows, which rows the manage sheet holds, and whether self-leave
     * is refused.
     */
    private var myTopRole = 0

    /** 待确认名单（已邀请、尚未同意） */
    private val pendingList = ArrayList<Map<String, Any?>>()

    /** 当前页面使用的分组数据（发起人/会长/副会长/成员），供管理面板使用 */
    private val groups = LinkedHashMap<Int, List<Map<String, Any?>>>()

    /**
     * Registered as a property initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. Only a RESULT_OK return from the pick screen triggers a
     * reload.
     */
    private val inviteLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) loadList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCommitteeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Setting the result at creation means the caller receives RESULT_OK however this page is
        // closed.
        setResult(RESULT_OK)
        WindowInsetsHelper.apply(binding.root)
        session  = SessionManager(this)
        familyId = intent.getLongExtra("familyId", 0)
        familyName = intent.getStringExtra("familyName") ?: ""
        // 没有传 familyName 时主动拉一次家谱详情兜底
        if (familyName.isEmpty()) loadFamilyName()

        binding.ivBack.setOnClickListener { finish() }
        // These role codes match the keys of groups and the "role" values in pendingList.
        binding.btnAddPresident  .setOnClickListener { goInvite(2, "会长") }
        binding.btnAddVicePresident.setOnClickListener { goInvite(3, "副会长") }
        binding.btnAddMember     .setOnClickListener { goInvite(4, "成员") }
    }

    override fun onDestroy() {
        setResult(RESULT_OK)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up changes made on the transfer, profile or pick
        // screens.
        loadList()
    }

    /**
     * Requests the committee data for this family and user. A missing body or a code other than
     * 200 is ignored, which leaves the current views as they are. A network failure only shows a
     * toast.
     */
    private fun loadList() {
        RetrofitClient.api.committeeList(familyId, session.userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body() ?: return
                // Numbers in this untyped map are compared as Double, so the check is against
                // 200.0; an Int 200 would not be equal.
                if (body["code"] == 200.0) {
                    @Suppress("UNCHECKED_CAST")
                    val d = body["data"] as? Map<String, Any?> ?: return
                    // Rendering is posted with runOnUiThread because render touches views, which
                    // must happen on the main thread.
                    runOnUiThread { render(d) }
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Order matters: pendingList must be filled before renderGroup runs, because appendPending
     * reads it. The permission flags must be set before the buttons and groups that depend on
     * them.
     */
    private fun render(d: Map<String, Any?>) {
        @Suppress("UNCHECKED_CAST")
        val perm = d["permissions"] as? Map<String, Any?> ?: emptyMap()
        canInvitePresident     = perm["canInvitePresident"]     as? Boolean ?: false
        canInviteVicePresident = perm["canInviteVicePresident"] as? Boolean ?: false
        canInviteMember        = perm["canInviteMember"]        as? Boolean ?: false
        canRemovePresident     = perm["canRemovePresident"]     as? Boolean ?: false
        canRemoveVicePresident = perm["canRemoveVicePresident"] as? Boolean ?: false
        canRemoveMember        = perm["canRemoveMember"]        as? Boolean ?: false
        // The role arrives as a Double; for example 3.0 becomes 3. A missing value becomes 0,
        // which hides the manage button.
        myTopRole = (d["myRole"] as? Double)?.toInt() ?: 0

        // 待确认名单
        pendingList.clear()
        // The pending list is replaced wholesale on each render; a missing or non-list
        // "pendingList" leaves it empty.
        @Suppress("UNCHECKED_CAST")
        pendingList.addAll(d["pendingList"] as? List<Map<String, Any?>> ?: emptyList())

        // 邀请按钮：无权限时隐藏；已有会长时不再显示邀请会长
        binding.btnAddPresident      .visibility = if (canInvitePresident     && isEmptyList(d["presidents"]))         View.VISIBLE else View.GONE
        // The president button above also needs the presidents list to be empty or absent. Vice
        // president and member buttons depend only on the permission flag, with no limit on how
        // many people already hold the role.
        binding.btnAddVicePresident  .visibility = if (canInviteVicePresident) View.VISIBLE else View.GONE
        binding.btnAddMember         .visibility = if (canInviteMember)        View.VISIBLE else View.GONE

        // 渲染
        @Suppress("UNCHECKED_CAST")
        groups.clear()
        // Insertion order 1–4 is kept by the LinkedHashMap. A missing or non-list key becomes an
        // empty list, so later lookups of groups[n] never see bad data.
        groups[1] = d["founders"]        as? List<Map<String, Any?>> ?: emptyList()
        groups[2] = d["presidents"]      as? List<Map<String, Any?>> ?: emptyList()
        groups[3] = d["vicePresidents"]  as? List<Map<String, Any?>> ?: emptyList()
        groups[4] = d["members"]         as? List<Map<String, Any?>> ?: emptyList()

        // 右上角"管理"按钮：编委会成员（myRole 1-4）可见
        binding.btnManage.visibility = if (myTopRole in 1..4) View.VISIBLE else View.GONE
        // The listener is set again on each render; it reads groups and myTopRole when clicked,
        // not when it is set.
        binding.btnManage.setOnClickListener { showManageSheet() }

        // The founders group is always drawn with removal off.
        renderGroup(binding.llFounders,       groups[1] ?: emptyList(), 1, false)
        renderGroup(binding.llPresidents,     groups[2] ?: emptyList(), 2, canRemovePresident)
        renderGroup(binding.llVicePresidents, groups[3] ?: emptyList(), 3, canRemoveVicePresident)
        renderGroup(binding.llMembers,        groups[4] ?: emptyList(), 4, canRemoveMember)
    }

    /**
     * Anything that is not a List counts as empty. For example, null gives true, [] gives true and
     * [x] gives false.
     */
    private fun isEmptyList(v: Any?): Boolean = (v as? List<*>)?.isEmpty() ?: true

    /**
     * 渲染分组（发起人/会长/副会长/成员）
     * 行布局：[头像] [姓名/详情]，右侧按钮隐藏；分组为空时显示"暂无"
     */
    private fun renderGroup(
        container: LinearLayout,
        list: List<Map<String, Any?>>,
        role: Int,
        canRemove: Boolean
    ) {
        // Clearing first keeps repeated renders from stacking duplicate rows.
        container.removeAllViews()
        // Pending invitees for a group with no joined members are still appended after "暂无".
        if (list.isEmpty()) {
            // An empty group shows a "暂无" placeholder, then still appends its pending invitees.
            container.addView(TextView(this).apply {
                text      = "暂无"
                setTextColor(getColor(R.color.gray_text))
                textSize  = 13f
            })
            appendPending(container, role, canRemove)
            return
        }
        // 副会长/成员组多于 1 人时用极简模式：只显示头像 + 姓名 + 性别
        val isSimpleStyle = (role == 3 || role == 4) && list.size > 1
        // Simple style applies only to vice presidents or members with more than one entry. For
        // example, three members are drawn as name and gender only, while a single vice president
        // keeps the full layout. Founders and presidents always use the full layout.
        list.forEach { m ->
            val view = layoutInflater.inflate(R.layout.item_committee_row, container, false)
            val name        = m["name"] as? String ?: ""
            val avatar      = m["avatar"] as? String ?: ""
            val mUserId     = toLongSafe(m["userId"])
            val phone       = m["phone"] as? String
            val joinedAt    = m["joinedAt"] as? String ?: ""
            val roleText    = m["roleText"] as? String ?: roleNameOf(role)

            val flAvatar   = view.findViewById<FrameLayout>(R.id.fl_avatar)
            val tvName     = view.findViewById<TextView>(R.id.tv_name)
            val tvDetail   = view.findViewById<TextView>(R.id.tv_detail)
            val tvRevoke   = view.findViewById<TextView>(R.id.tv_revoke)
            val tvTransfer = view.findViewById<TextView>(R.id.tv_transfer)

            // Gender comes as a Double: 1 shows ♂, 2 shows ♀, and any other value or a missing one
            // shows nothing.
            val mGender = (m["gender"] as? Double)?.toInt() ?: 0
            val genderIcon = when (mGender) {
                1 -> "♂"; 2 -> "♀"; else -> ""
            }
            val mAge = (m["age"] as? Double)?.toInt() ?: 0
            // A missing or zero age leaves an empty string, so the full layout still shows the
            // "年龄：" label with no value.
            val ageStr = if (mAge > 0) mAge.toString() else ""
            if (isSimpleStyle) {
                // 仅显示：姓名 性别
                tvName.text = "$name $genderIcon"
            } else {
                // 名字 + 性别 + 年龄
                tvName.text = "$name $genderIcon" + "    年龄：" + ageStr
            }

            // tv_detail：地区
            val region = m["region"] as? String ?: ""
            // A missing region still shows the "地区：" label with nothing after it.
            if (isSimpleStyle) {
                // 极简模式：不显示地区
                tvDetail.visibility = View.GONE
            } else {
                tvDetail.visibility = View.VISIBLE
                tvDetail.text = "地区：$region"
            }

            // tv_detail2：加入时间，极简模式下隐藏
            val tvD2 = view.findViewById<TextView>(R.id.tv_detail2)
            val detail2 = "加入时间 $joinedAt"
            // The join date is hidden in simple style; otherwise an empty joinedAt shows just the
            // label.
            tvD2.visibility = if (isSimpleStyle) View.GONE else View.VISIBLE
            tvD2.text = detail2

            // 头像：有 userId 时点击进成员详情
            val levelInt = (m["level"] as? Double)?.toInt() ?: 1
            val surnameStr = (m["surname"] as? String) ?: ""
            // A missing level falls back to 1 and a missing surname to an empty string before the
            // avatar is drawn.
            AvatarBadgeHelper.applySmall(flAvatar, avatar, levelInt, surnameStr)
            // Only a positive userId makes the avatar tappable; otherwise no listener is attached.
            if (mUserId > 0) {
                flAvatar.isClickable = true
                flAvatar.setOnClickListener { openMemberProfile(mUserId) }
            }

            // 右侧按钮全部隐藏，操作统一收口到顶部「管理」入口
            tvRevoke.visibility   = View.GONE
            // Neither row button is shown here. Removal goes through the manage sheet, or the
            // revoke link on pending entries.
            tvTransfer.visibility = View.GONE

            container.addView(view)
        }

        // 本组的待确认名单，摆在已加入成员之后
        appendPending(container, role, canRemove)
    }

    /** 渲染待确认头像 — 使用 item_committee_avatar 布局，名字改成「待确认」 */
    private fun appendPending(container: LinearLayout, role: Int, canRemove: Boolean) {
        // Keeps only the pending entries whose "role" (a Double) matches this group. For example,
        // an entry with role 3.0 appears under vice presidents.
        pendingList
            .filter { (it["role"] as? Double)?.toInt() == role }
            .forEach { m ->
                val view = layoutInflater.inflate(R.layout.item_committee_avatar, container, false)
                // A missing or non-numeric userId gives 0, which keeps the revoke link hidden
                // below.
                val pendingUserId = (m["userId"] as? Double)?.toLong() ?: 0L
                // The label uses the server's roleText after "待确认的"; it names the person in the
                // confirmation dialog.
                val targetName = "待确认的" + (m["roleText"] as? String ?: "")

                val tvName   = view.findViewById<TextView>(R.id.tv_avatar_name)
                val tvRemove = view.findViewById<TextView>(R.id.tv_remove)
                // 空头像
                val flPending = view.findViewById<FrameLayout>(R.id.fl_avatar)
                // Pending entries get a blank avatar at level 1 with no surname.
                AvatarBadgeHelper.applySmall(flPending, "", 1, "")
                tvName.text = "待确认"
                tvName.setTextColor(0xFFC9A961.toInt())
                // Revoking a pending invite needs this group's removal permission and a positive
                // id; it uses the same confirmation flow as removing a joined member.
                if (canRemove && pendingUserId > 0) {
                    tvRemove.visibility = View.VISIBLE
                    tvRemove.text = "撤销"
                    tvRemove.setOnClickListener {
                        showRemoveDialog(targetName, pendingUserId, role)  // 待确认也走统一二次确认弹窗
                    }
                } else {
                    tvRemove.visibility = View.GONE
                }

                container.addView(view)
            }
    }

    // ── 邀请编委会：居中弹窗 - 选好友 + 微信邀请 ───────────────────────────
    private fun goInvite(role: Int, roleName: String) {
        // dp converts dp values to pixels; for example, at density 3.0 dp(20) gives 60.
        val density = resources.displayMetrics.density
        fun dp(dp: Int) = (dp * density).toInt()
        val ctx = this
        // 白色圆角卡片：标题 + 2 个选项 + 取消
        val dialog = Dialog(ctx).apply {
            // The no-title feature must be requested before setContentView, which is called
            // further down.
            requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        }
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(18), dp(20), dp(12))
            background = GradientDrawable().apply {
                setColor(0xFFFFFFFF.toInt())
                cornerRadius = dp(20).toFloat()
            }
        }
        // 标题
        card.addView(TextView(ctx).apply {
            text = "邀请$roleName"
            textSize = 19f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(0xFF2B1B12.toInt())
            gravity = Gravity.CENTER
        })
        card.addView(TextView(ctx).apply {
            text = "选择一种方式邀请族人加入编委会"
            textSize = 14f
            setTextColor(0xFF8A7A6A.toInt())
            gravity = Gravity.CENTER
            setPadding(0, dp(6), 0, dp(14))
        })

        // Builds one tappable option row and appends it to card. A tap dismisses the dialog first
        // and then runs action.
        fun openRow(emoji: String, title: String, sub: String, ringColor: Int, action: () -> Unit) {
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(14), dp(14), dp(14))
                background = GradientDrawable().apply {
                    setColor(0xFFFFF8EC.toInt())
                    cornerRadius = dp(16).toFloat()
                    setStroke(dp(2), ringColor)
                }
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(10) }
                layoutParams = lp
                isClickable = true
                setOnClickListener { dialog.dismiss(); action() }
            }
            row.addView(TextView(ctx).apply {
                text = emoji
                textSize = 26f
                setPadding(0, 0, dp(12), 0)
            })
            val col = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            col.addView(TextView(ctx).apply {
                text = title; textSize = 17.5f; typeface = Typeface.DEFAULT_BOLD
                setTextColor(0xFF2B1B12.toInt())
            })
            col.addView(TextView(ctx).apply {
                text = sub; textSize = 13.5f
                setTextColor(0xFF7A6650.toInt())
                setPadding(0, dp(3), 0, 0)
            })
            row.addView(col)
            row.addView(TextView(ctx).apply {
                text = "›"
                textSize = 22f
                setTextColor(0xFFA8927A.toInt())
                setPadding(dp(6), 0, 0, 0)
            })
            card.addView(row)
        }

        // Opens the pick screen with the family, role code and role name. It goes through
        // inviteLauncher, so a successful pick reloads the list.
        openRow("👥", "邀请我的好友", "从好友列表选人，或全网搜索", 0xFFC9A961.toInt()) {
            val it = Intent(this, CommitteePickActivity::class.java).apply {
                putExtra("familyId", familyId)
                putExtra("role", role)
                putExtra("roleName", roleName)
            }
            inviteLauncher.launch(it)
        }
        // Sharing needs familyName, which loadFamilyName may still be fetching.
        openRow("💬", "邀请微信好友", "分享到家谱群 / 好友，带下载链接", 0xFF07C160.toInt()) {
            inviteByWeChat(roleName)
        }

        // 取消按钮
        card.addView(TextView(ctx).apply {
            text = "取消"
            textSize = 15f
            setTextColor(0xFF999999.toInt())
            gravity = Gravity.CENTER
            setPadding(0, dp(14), 0, dp(4))
            isClickable = true
            setOnClickListener { dialog.dismiss() }
        })

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the card is centred inside side padding.
        val lp = FrameLayout.LayoutParams(-1, -2).apply { gravity = Gravity.CENTER }
        val wrap = FrameLayout(ctx).apply { setPadding(dp(24), 0, dp(24), 0); addView(card, lp) }
        dialog.setContentView(wrap)
        dialog.window?.apply {
            // A transparent window background lets the card's rounded corners show, with the
            // screen behind dimmed to 45%.
            setBackgroundDrawable(ColorDrawable(0))
            setLayout(-1, -2)
            setDimAmount(0.45f)
        }
        dialog.show()
    }

    /**
     * Refuses to share while familyName is empty, because the title and description are built from
     * it.
     */
    private fun inviteByWeChat(roleName: String) {
        // 家谱信息必须齐备：如果未取到，提示用户重试
        if (familyName.isEmpty()) {
            toast("家谱信息还没取到，请稍后再试")
            return
        }
        val title = "【${familyName}】邀请你一起修家谱"
        val desc  = "你好，我正在编修我们的家谱，家谱名是《${familyName}》，这是我们共同的家谱，快来和我一起修编线上的电子家谱～（邀请你担任：${roleName}）"
        val userId = session.userId
        // The current user id and familyId go to ShareHelper together with the text.
        ShareHelper.shareToWeChat(this, title, desc, userId, familyId)
    }

    /** 没有 intent 传过来 familyName 时主动取一次 */
    private fun loadFamilyName() {
        // Runs only for a positive familyId. Failures, non-200 codes and an empty name are all
        // ignored, so familyName stays empty and WeChat invites keep being refused.
        if (familyId <= 0) return
        RetrofitClient.api.familyDetail(familyId, session.userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body() ?: return
                if (body["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val d = body["data"] as? Map<String, Any?> ?: return
                val name = d["name"] as? String ?: ""
                // The name is assigned on the main thread, where inviteByWeChat reads it.
                if (name.isNotEmpty()) runOnUiThread { familyName = name }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {}
        })
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /** 点击已加入编委会成员头像 → 进成员详情页 */
    private fun openMemberProfile(memberUserId: Long) {
        // Non-positive ids are ignored, so nothing opens.
        if (memberUserId <= 0) return
        val intent = Intent(this, UserProfileActivity::class.java)
            .putExtra("userId", memberUserId)
        startActivity(intent)
    }

    /**
     * Any code other than 1–3, including 0, maps to "成员".
     */
    private fun roleNameOf(role: Int): String = when (role) {
        1 -> "发起人"
        2 -> "会长"
        3 -> "副会长"
        else -> "成员"
    }

    // ── 管理面板 ────────────────────
    //   - 所有编委会成员：转让职务
    //   - 非发起人：自愿离职
    //   - myRole=1/2 → 可见会长/副会长/成员；myRole=3 → 可见成员；有权限时可撤销
    private fun showManageSheet() {
        // Builds the manage bottom sheet from the current groups and flags. It holds a transfer
        // row, a self-leave row for non-founders, then the groups this role may see, each with a
        // removal button where permitted.
        val density = resources.displayMetrics.density
        fun dp(dp: Int) = (dp * density).toInt()
        val ctx = this
        val dialog = BottomSheetDialog(ctx)
        val sheet = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(10), dp(12), dp(18))
            background = ContextCompat.getDrawable(ctx, R.drawable.bg_dialog_sheet)
        }

        // ── 标题行 1：转让职务 + 去转让按钮（用 item_committee_row 布局）──
        val transferRow = layoutInflater.inflate(R.layout.item_committee_row, sheet, false)
        transferRow.findViewById<TextView>(R.id.tv_name).text = "转让职务"
        // A founder sees wording about handing over the founder role; everyone else sees the
        // general transfer text.
        transferRow.findViewById<TextView>(R.id.tv_detail).text =
            if (myTopRole == 1) "把发起人转让给其他人（对方同意后生效）"
            else "把你的职务转让给编委会成员"
        transferRow.findViewById<FrameLayout>(R.id.fl_avatar).visibility = View.GONE
        transferRow.findViewById<TextView>(R.id.tv_revoke).visibility = View.GONE
        val tvTransfer = transferRow.findViewById<TextView>(R.id.tv_transfer)
        tvTransfer.visibility = View.VISIBLE
        tvTransfer.text = "去转让"
        // The sheet is closed, then the transfer page opens for this family with the caller's
        // role.
        tvTransfer.setOnClickListener {
            dialog.dismiss()
            // 跳转到转让页面，默认带上本家谱
            val intent = Intent(this, CommitteeTransferActivity::class.java)
            intent.putExtra("isMaster", false)
            intent.putExtra("targetId", familyId)
            intent.putExtra("myRole",   myTopRole)
            startActivity(intent)
        }
        sheet.addView(transferRow)

        // 非发起人可自愿离职
        // 行复用 item_committee_row：左名字 + 说明；右按钮：离职
        if (myTopRole != 1) {
            // The leave row is added whenever myTopRole is not 1. Since the manage button needs
            // myTopRole in 1..4, in practice that means roles 2–4.
            val selfRow = layoutInflater.inflate(R.layout.item_committee_row, sheet, false)
            selfRow.findViewById<TextView>(R.id.tv_name).text = "自愿离职"
            selfRow.findViewById<TextView>(R.id.tv_detail).text = "离职后不再担任编委会职务"
            selfRow.findViewById<FrameLayout>(R.id.fl_avatar).visibility = View.GONE
            selfRow.findViewById<TextView>(R.id.tv_transfer).visibility = View.GONE
            val tvRevoke = selfRow.findViewById<TextView>(R.id.tv_revoke)
            tvRevoke.visibility = View.VISIBLE
            tvRevoke.text = "离职"
            tvRevoke.setOnClickListener {
                dialog.dismiss()
                // The sheet is dismissed first, and leaving happens only after the user confirms
                // in the dialog.
                ConfirmDialogHelper.show(
                    this,
                    "确认自愿离职",
                    "确定要退出编委会吗？\n离职后你不再担任编委会职务，可被重新邀请。",
                    "确认离职",
                    "再想想"
                ) {
                    doSelfLeave()
                }
            }
            sheet.addView(selfRow)
        }

        // ── 有权限查看的分组列表，有撤销权限时显示撤销按钮 ──
        val roles = when (myTopRole) {
            // Roles 1 and 2 see the president, vice president and member groups; role 3 sees only
            // members. Founders are never listed here.
            1, 2 -> intArrayOf(2, 3, 4)
            3    -> intArrayOf(4)
            else -> intArrayOf()   // 普通成员 → 仅显示上面的操作行
        }
        roles.forEach { role ->
            val list = groups[role] ?: emptyList()
            // An empty group is skipped completely, including its header.
            if (list.isEmpty()) return@forEach
            sheet.addView(TextView(ctx).apply {
                text = roleNameOf(role)
                textSize = 12.5f
                setTextColor(0xFF8A6A45.toInt())
                setPadding(dp(4), dp(12), 0, dp(4))
            })
            list.forEach { m ->
                val name     = m["name"]    as? String ?: ""
                // Here userId is read as a Double; anything else becomes 0, which disables removal
                // for that row.
                val mUserId  = (m["userId"] as? Double)?.toLong() ?: 0L
                val myPhone  = m["phone"]  as? String ?: ""
                val myAvatar = m["avatar"] as? String ?: ""
                val myLevel  = (m["level"] as? Double)?.toInt() ?: 1
                val mySurname = (m["surname"] as? String) ?: ""
                // 复用 item_committee_row：姓名、角色+地区、手机号，头像放左
                val row = layoutInflater.inflate(R.layout.item_committee_row, sheet, false)
                row.findViewById<TextView>(R.id.tv_name).text = name
                row.findViewById<TextView>(R.id.tv_detail).text =
                    "${roleNameOf(role)} · 地区：${(m["region"] as? String) ?: ""}"
                val tvD2 = row.findViewById<TextView>(R.id.tv_detail2)
                tvD2.visibility = View.VISIBLE
                // A non-empty phone is shown as is; an empty one shows only the "手机号：" label.
                tvD2.text = myPhone.ifEmpty { "手机号：" }
                val flAv = row.findViewById<FrameLayout>(R.id.fl_avatar)
                AvatarBadgeHelper.applySmall(flAv, myAvatar, myLevel, mySurname)
                row.findViewById<TextView>(R.id.tv_transfer).visibility = View.GONE
                val tvRemove = row.findViewById<TextView>(R.id.tv_revoke)
                // Each group uses its own removal flag; role 4 falls to the member flag.
                val myCanRemove = when (role) {
                    2 -> canRemovePresident
                    3 -> canRemoveVicePresident
                    else -> canRemoveMember
                }
                // The removal button appears only with permission and a positive id. A tap closes
                // the sheet before asking for confirmation.
                if (myCanRemove && mUserId > 0) {
                    tvRemove.visibility = View.VISIBLE
                    tvRemove.setOnClickListener { dialog.dismiss(); showRemoveDialog(name, mUserId, role) }
                }
                sheet.addView(row)
            }
        }

        // 包一层固定高度的 ScrollView，内容多时可滚动
        val scroll = ScrollView(ctx).apply {
            // The sheet has a fixed height of 460dp, and longer content scrolls inside it.
            layoutParams = LinearLayout.LayoutParams(-1, (460 * density).toInt())
            addView(sheet)
        }
        dialog.setContentView(scroll)
        dialog.show()
    }

    /**
     * Opens the transfer page with the same extras as the manage sheet's transfer row.
     */
    private fun openTransferPage() {
        // 跳转到转让页面，默认带上本家谱
        val intent = Intent(this, CommitteeTransferActivity::class.java)
        intent.putExtra("isMaster", false)
        intent.putExtra("targetId", familyId)
        intent.putExtra("myRole", myTopRole)
        startActivity(intent)
    }

    /** 自愿离职 */
    private fun doSelfLeave() {
        // Founders are refused on the client before any request is sent.
        if (myTopRole == 1) {
            toast("发起人不能离职，请先把发起人转让给他人")
            return
        }
        RetrofitClient.api.committeeSelfLeave(familyId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                runOnUiThread {
                    // On success the page reloads; otherwise the server's "msg" or a fallback text
                    // is shown.
                    if (body != null && body["code"] == 200.0) {
                        toast("已离职"); loadList()
                    } else toast(body?.get("msg")?.toString() ?: "操作失败")
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /** 选择转让目标，选中后发起转让 */
    private fun pickTransferTarget(role: Int) {
        // Candidates come from roles 2–4, skipping the current user and non-positive ids; founders
        // are never offered.
        val myId = session.userId
        // 候选：会长/副会长/成员（排除自己）
        val candidates = ArrayList<Map<String, Any?>>()
        listOf(2, 3, 4).forEach { r ->
            (groups[r] ?: emptyList()).forEach { m ->
                val uid = (m["userId"] as? Double)?.toLong() ?: 0L
                if (uid > 0 && uid != myId) candidates.add(m)
            }
        }
        if (candidates.isEmpty()) { toast("编委会里还没有其他人可以接收"); return }
        // A label's role comes from the entry's own "role" field, not from its group. For example,
        // an entry in groups[3] with no "role" is labelled 成员.
        val labels = candidates.map {
            (it["name"] as? String ?: "") + "（${roleNameOf((it["role"] as? Double)?.toInt() ?: 4)}）"
        }
        AlertDialog.Builder(this)
            .setTitle("把「${roleNameOf(role)}」转让给：")
            .setItems(labels.toTypedArray()) { _, idx ->
                val tid = (candidates[idx]["userId"] as? Double)?.toLong() ?: 0L
                // A picked entry with no valid id is ignored.
                if (tid > 0) doTransfer(tid, role)
            }
            .setNegativeButton("取消", null).show()
    }

    private fun doTransfer(targetUserId: Long, role: Int) {
        // Sends the family, target and role code; success toasts and reloads the page.
        RetrofitClient.api.committeeTransfer(familyId, targetUserId, role).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        toast("已转让"); loadList()
                    } else toast(body?.get("msg")?.toString() ?: "转让失败")
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun showRemoveDialog(name: String, userId: Long, role: Int) {
        // Uses the same mapping as roleNameOf, so both dialogs name roles the same way.
        val roleText = when (role) {
            1 -> "发起人"; 2 -> "会长"; 3 -> "副会长"; else -> "成员"
        }
        // 统一二次确认弹窗（成员 / 副会长 / 会长 / 待确认 撤销都用同一套）
        ConfirmDialogHelper.show(
            this,
            "确认卸任",
            "确定要让「$name」卸任$roleText 吗？\n卸任后 TA 将不再是编委会$roleText，可重新邀请。",
            "确认卸任",
            "再想想"
        ) {
            // The removal request is sent only after the user confirms.
            doRemove(userId, role)
        }
    }

    private fun doRemove(userId: Long, role: Int) {
        // Sends both the target's id and the current user's id, along with the role being removed.
        RetrofitClient.api.committeeRemove(familyId, userId, session.userId, role).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        toast("已撤销"); loadList()
                    } else toast(body?.get("msg")?.toString() ?: "撤销失败")
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }
}
