package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.app.Dialog
import android.content.Intent
import android.graphics.Gravity
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityFamilyDetailBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.message.GroupChatActivity
import com.obdavia.jiapu.ui.message.UserProfileActivity
import com.obdavia.jiapu.util.AvatarBadgeHelper
import com.obdavia.jiapu.util.CnNum
import com.obdavia.jiapu.util.FamilyViewApplyHelper
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.NiceDialog
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.ShareCoverGenerator
import com.obdavia.jiapu.util.ShareHelper
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toLongSafe

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 家谱详情页（顶部按钮列表 + 编委会 + 统计 + 树图 + 底部添加/编委会管理）
 */
class FamilyDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFamilyDetailBinding
    private lateinit var session: SessionManager

    private var familyId: Long = 0
    private var isCollected: Boolean = false
    private var currentIsCommittee: Boolean = false
    private var currentIsCreator: Boolean = false   // 当前用户是否为创建者
    private var canViewDetail: Boolean = true       // 是否可直接查看家谱详情
    private var visitReported: Boolean = false      // 进页面只上报一次访问记录
    private var familySurname: String = ""          // 当前家谱姓氏（用于添加成员时预填）

    /** 查看申请/授权状态（非编委且不可直接查看时使用）*/
    private var viewApplyStatus: Int = -1           // -1 未申请 / 0 待审 / 1 已通过 / 2 已拒绝
    private var viewApplyStatusText: String = ""    // 服务端返回的 statusText
    private var viewApplyCanView: Boolean = false   // 服务端返回的 canView 标志
    private var viewApplyId: Long = 0

    private val actionList = listOf(
        "查看册谱" to R.drawable.ic_action_catalog,
        "谱序" to R.drawable.ic_action_preface,
        "班辈表" to R.drawable.ic_action_generation,
        "功德榜" to R.drawable.ic_action_merit,
        "照片墙" to R.drawable.ic_action_photo,
        "家风家训" to R.drawable.ic_action_family_rule,
        "家族群" to R.drawable.ic_action_group,
        "修改家谱" to R.drawable.ic_action_edit_family
    )

    // 编辑页（如 FamilyProfileActivity）保存后回到详情，需要刷新界面
    private val editLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) { loadDetail() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFamilyDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        // A missing extra leaves familyId at 0. reportVisit and doShareFamily both refuse to run
        // in that case.
        familyId = intent.getLongExtra("familyId", 0)

        binding.ivBack.setOnClickListener { finish() }
        binding.tvOriginMore.setOnClickListener { openSurnameOrigin() }
        binding.tvOrigin.setOnClickListener { openSurnameOrigin() }
        binding.tvCommitteeMore.setOnClickListener {
            // 编委进 CommitteeActivity 管理，普通成员进 CommitteeShowActivity 看列表
            val c = if (currentIsCommittee) CommitteeActivity::class.java else CommitteeShowActivity::class.java
            // The same button leads committee members to the management screen and everyone else
            // to the read-only list.
            startActivity(Intent(this, c).apply { putExtra("familyId", familyId) })
        }
        binding.btnTreeAction.setOnClickListener { onTreeButtonClick() }
        binding.ivShare.setOnClickListener { doShareFamily() }

        // 先隐藏，bindData 里按是否创建者再决定是否显示
        binding.tvLog.visibility = android.view.View.GONE
        binding.tvLog.setOnClickListener {
            startActivity(Intent(this, FamilyLogActivity::class.java).apply {
                putExtra("familyId", familyId)
            })
        }

        // 进页面先上报一次访问记录（后台静默）
        reportVisit()
    }

    private fun openSurnameOrigin() {
        startActivity(Intent(this, SurnameOriginViewActivity::class.java).apply {
            putExtra("familyId", familyId)
        })
    }

    /**
     * 家谱分享：生成分享封面并上传，再弹出分享面板（封面失败时不带图），
     * 分享成功后领取分享奖励。
     */
    private fun doShareFamily() {
        // familyId is 0 when the intent has no "familyId" extra. Sharing is refused in that case.
        if (familyId <= 0) { Toast.makeText(this, "家谱信息未加载完成", Toast.LENGTH_SHORT).show(); return }
        // A blank name shown on screen falls back to "家谱", so the title and description are never
        // empty.
        val familyName = binding.tvFamilyName.text?.toString()?.trim().orEmpty().ifEmpty { "家谱" }
        val title = "邀请你来看《$familyName》"
        val desc = "我正在「谱天下」查看《$familyName》，记录家族世系、续修电子族谱。邀请你一起看看，还能一起添丁入谱。"
        ShareCoverGenerator.generateAndUpload(
            this, familySurname, familyName, familyId,
            { url -> runOnUiThread { ShareHelper.show(this, title, desc, session.userId, url.takeIf { it.isNotEmpty() }?.let { listOf(it) } ?: emptyList(), refFamilyId = familyId) { claimShareReward(it) } } },
            { runOnUiThread { ShareHelper.show(this, title, desc, session.userId, emptyList(), refFamilyId = familyId) { claimShareReward(it) } } })
    }

    /** 分享成功回调：上报领取分享奖励 */
    private fun claimShareReward(channel: Int) {
        RetrofitClient.api.shareReward(1, familyId, channel).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *> ?: return
                // A missing code also counts as failure. The code is matched only against the
                // Double 200.0, so an Int 200 would not be equal to it.
                if (body["code"] != 200.0) {
                    val msg = body["msg"]?.toString()
                    if (!msg.isNullOrEmpty()) runOnUiThread { Toast.makeText(this@FamilyDetailActivity, msg, Toast.LENGTH_SHORT).show() }
                    return
                }
                @Suppress("UNCHECKED_CAST")
                val d = body["data"] as? Map<String, Any?> ?: return
                val granted = d["granted"] as? Boolean ?: false
                val needWechat = d["needWechat"] as? Boolean ?: false
                val msg = d["message"] as? String ?: ""
                runOnUiThread {
                    when {
                        // needWechat takes precedence over any server message, and only one toast
                        // is shown.
                        needWechat -> Toast.makeText(this@FamilyDetailActivity, "分享到「微信好友」才能获得 5 个入谱名额哦", Toast.LENGTH_LONG).show()
                        msg.isNotEmpty() -> Toast.makeText(this@FamilyDetailActivity, msg, Toast.LENGTH_LONG).show()
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { /* 上报失败静默（奖励不到账不影响分享成功） */ }
        })
    }

    private fun reportVisit() {
        // The flag is set before the request is sent, so the visit is reported at most once per
        // activity instance, even if the request fails. A missing familyId skips the report.
        if (visitReported || familyId <= 0) return
        visitReported = true
        RetrofitClient.api.familyVisit(familyId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // 不做提示
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { /* 静默 */ }
        })
    }

    private fun loadDetail() {
        val userId = session.userId
        RetrofitClient.api.familyDetail(familyId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                if (body != null && body["code"] == 200.0) {
                    @Suppress("UNCHECKED_CAST")
                    val data = body["data"] as? Map<String, Any?> ?: return
                    runOnUiThread { bindData(data) }
                } else {
                    // A missing body or code becomes -1. For example, a non-JSON HTTP 502 reply
                    // gives code -1 and an empty msg, which leads to "加载失败（HTTP 502）".
                    val code = (body?.get("code") as? Double)?.toInt() ?: -1
                    val msg = (body?.get("msg")?.toString()) ?: ""
                    runOnUiThread {
                        val friendly = when (code) {
                            401 -> "登录已过期，请重新登录"
                            // A 403 uses the server's message when one is present. The other
                            // listed codes use fixed text, except that 500 appends the message.
                            403 -> msg.ifEmpty { "无权查看该家谱" }
                            404 -> "家谱不存在或已被删除"
                            500 -> "服务器错误：$msg"
                            else -> if (msg.isNotEmpty()) msg
                                    else if (response.code() != 200) "加载失败（HTTP ${response.code()}）"
                                    else "加载失败，请稍后重试"
                        }
                        toast(friendly)
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun bindData(d: Map<String, Any?>) {
        val name = d["name"] as? String ?: ""
        val familyCode = d["familyCode"] as? String ?: ""
        val maleCount = (d["maleCount"] as? Double)?.toInt() ?: 0
        val femaleCount = (d["femaleCount"] as? Double)?.toInt() ?: 0
        val memberCount = (d["memberCount"] as? Double)?.toInt() ?: 0
        val activeCount = (d["activeCount"] as? Double)?.toInt() ?: 0
        val region = d["region"] as? String ?: ""
        val visibilityText = d["visibilityText"] as? String ?: "全网公开"
        val createTime = d["createTime"] as? String ?: ""
        val branch = d["branch"] as? String ?: ""
        val hallName = d["hallName"] as? String ?: ""
        val surnameOrigin = d["surnameOrigin"] as? String ?: ""
        val surname = d["surname"] as? String ?: ""

        // 顶部名字 + 4 行信息
        binding.tvFamilyName.text = name
        fitFamilyNameText(name)
        binding.tvLine1.text = "男：$maleCount  女：$femaleCount     谱号：$familyCode"
        binding.tvLine2.text = "入谱用户：$memberCount   激活用户：$activeCount"
        binding.tvLine3.text = "所在地区：$region"

        // 编委（第4行的颜色和点击依赖此标志，需先更新）
        currentIsCommittee = d["isCommittee"] as? Boolean ?: false

        // 第4行：访问权限 + 创建时间（编委：红色可改，点击→FamilyProfile；普通成员：白色只读）
        val orange = 0xFFE53935.toInt()       // 红色：编委权限提示
        val white = 0xFFFFFFFF.toInt()        // 普通成员：白色
        val valueColor = if (currentIsCommittee) orange else white
        val line4 = SpannableStringBuilder()
        line4.append("访问权限：")
        // Each span covers only the value just appended, not its label. s1 and s2 are the start
        // offsets taken before each append.
        val s1 = line4.length; line4.append(visibilityText)
        line4.setSpan(ForegroundColorSpan(valueColor), s1, line4.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        line4.append("   创建时间：")
        val s2 = line4.length; line4.append(createTime)
        line4.setSpan(ForegroundColorSpan(valueColor), s2, line4.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        binding.tvLine4.text = line4

        // 编委点击第4行 → 编辑家谱；普通成员不可点
        if (currentIsCommittee) {
            binding.tvLine4.setOnClickListener {
                editLauncher.launch(Intent(this, FamilyProfileActivity::class.java).apply {
                    putExtra("familyId", familyId)
                })
            }
        } else {
            // The listener is cleared explicitly because bindData runs on every reload, and the
            // user's committee status can change between reloads.
            binding.tvLine4.setOnClickListener(null)
        }

        // 姓氏源流
        binding.tvOrigin.text = if (surnameOrigin.isEmpty()) "暂无姓氏源流信息" else surnameOrigin
        // 姓氏源流统计：浏览 / 点赞 / 评论
        val oViews = (d["surnameOriginViewCount"] as? Double)?.toInt() ?: 0
        val oLikes = (d["surnameOriginLikeCount"] as? Double)?.toInt() ?: 0
        val oComments = (d["surnameOriginCommentCount"] as? Double)?.toInt() ?: 0
        binding.tvOriginStats.text = "👁 $oViews   👍 $oLikes   💬 $oComments"
        binding.tvBranch.text = "支系：${if (branch.isEmpty()) "—" else branch}"
        binding.tvHall.text = "堂号：${if (hallName.isEmpty()) "—" else hallName}"

        binding.tvCommitteeMore.text = if (currentIsCommittee) "管理" else "更多"

        // 创建者：显示「变更记录」入口
        currentIsCreator = d["isCreator"] as? Boolean ?: false
        binding.tvLog.visibility = if (currentIsCreator) android.view.View.VISIBLE else android.view.View.GONE

        // 可查看详情标志（缺省为 true）
        canViewDetail = (d["canViewDetail"] as? Boolean) ?: true
        // 当前家谱姓氏（添加/编辑成员、分享封面、树图使用）
        familySurname = (d["surname"] as? String) ?: ""
        // 是否已收藏（服务端返回）
        isCollected = d["isCollected"] as? Boolean ?: false
        // 非编委且已登录 → 再单独查询一次收藏状态
        if (!currentIsCommittee && session.isLoggedIn()) {
            RetrofitClient.api.familyIsCollected(session.userId, familyId).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val body = response.body() as? Map<*, *> ?: return
                    if (body["code"] == 200.0) {
                        @Suppress("UNCHECKED_CAST")
                        val data = body["data"] as? Map<String, Any?>
                        isCollected = data?.get("collected") as? Boolean ?: false
                        runOnUiThread { buildActions() }
                    }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) { /* 不影响主流程 */ }
            })
        }
        // This must come after isCollected and currentIsCommittee are set, because both choose the
        // last button's label and icon.
        buildActions()
        renderCommittee(d, surname)
        renderTree(d)
        promptFirstMemberIfMissing(d)

        // 按钮文案：编委→「增加 / 修改」；可查看详情→「查看家谱」；否则按查看申请状态
        if (currentIsCommittee) {
            binding.btnTreeAction.text = "增加 / 修改"
        } else if (canViewDetail) {
            binding.btnTreeAction.text = "查看家谱"
            // 9 is outside -1..2. That sends both onTreeButtonClick and updateTreeButton to their
            // else branches, which open the tree and show "查看家谱".
            viewApplyStatus = 9
            viewApplyCanView = true
        } else {
            // The status is loaded asynchronously. Until the response arrives, the button keeps
            // whatever text the previous bind left.
            loadViewApplyStatus()  // 无权查看 → 按状态显示 申请浏览/申请中…
        }
    }

    /** 家谱还没有首个成员 → 引导编委去创建 */
    private fun promptFirstMemberIfMissing(d: Map<String, Any?>) {
        if (!currentIsCommittee) return
        val fn = d["firstPersonName"] as? String
        if (!fn.isNullOrEmpty()) return
        // 同一家谱只提醒一次，避免每次回到详情页都弹
        val sp = getSharedPreferences("family_first_member", 0)
        val key = "asked_$familyId"
        if (sp.getBoolean(key, false)) return
        // The flag is written before navigating. Because onResume reloads the detail, without it
        // every return to this page would open the first-member screen again.
        sp.edit().putBoolean(key, true).apply()
        startActivity(Intent(this, FamilyProfileActivity::class.java).apply {
            putExtra("familyId", familyId)
            putExtra("openFirstMember", true)
        })
    }

    /**
     * onCreate never loads the detail; the first load happens here. The page then reloads after
     * returning from any screen, including after editLauncher has already reloaded it on
     * RESULT_OK.
     */
    override fun onResume() {
        super.onResume()
        // 回到页面时重新拉取详情
        loadDetail()
    }

    private fun buildActions() {
        // The grid is rebuilt from scratch each time, both on reload and after a collect toggle,
        // so old buttons must be removed first.
        binding.glActions.removeAllViews()
        val density = resources.displayMetrics.density
        // 最后一个按钮：普通成员=收藏 / 已收藏；编委=修改家谱
        val collectLabel = if (currentIsCommittee) "修改家谱" else if (isCollected) "已收藏" else "收藏"
        val collectIcon = if (currentIsCommittee) R.drawable.ic_action_edit_family
                          else R.drawable.ic_action_star
        val items = mutableListOf<Pair<String, Int>>(
            "查看册谱" to R.drawable.ic_action_catalog,
            "谱序" to R.drawable.ic_action_preface,
            "班辈表" to R.drawable.ic_action_generation,
            "功德榜" to R.drawable.ic_action_merit,
            "照片墙" to R.drawable.ic_action_photo,
            "家风家训" to R.drawable.ic_action_family_rule,
            "家族群" to R.drawable.ic_action_group,
            collectLabel to collectIcon
        )

        for ((label, iconRes) in items) {
            val view = layoutInflater.inflate(R.layout.item_family_action, binding.glActions, false)
            view.findViewById<android.widget.ImageView>(R.id.iv_action_icon).setImageResource(iconRes)
            view.findViewById<TextView>(R.id.tv_action_label).text = label
            view.setOnClickListener { onActionClick(label) }
            val params = GridLayout.LayoutParams().apply {
                // Width 0 with column weight 1 makes every button take an equal share of its row.
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                width = 0; height = GridLayout.LayoutParams.WRAP_CONTENT
                // A 2dp vertical margin, converted to pixels. At density 3 that is 6px.
                setMargins(0, (2 * density).toInt(), 0, (2 * density).toInt())
            }
            view.layoutParams = params
            binding.glActions.addView(view)
        }
    }

    private fun onActionClick(label: String) {
        when (label) {
            "查看册谱" -> {
                if (!canViewDetail) {
                    // 不可直接查看 → 交给查看申请守卫：通过后进入册谱，否则刷新申请状态
                    FamilyViewApplyHelper.checkAndGuide(this, familyId,
                        {
                            startActivity(Intent(this, BookTestActivity::class.java).apply { putExtra("familyId", familyId) })
                        },
                        { loadViewApplyStatus() })
                    return
                }
                startActivity(Intent(this, BookTestActivity::class.java).apply {
                    putExtra("familyId", familyId)
                })
            }
            "谱序" -> startActivity(Intent(this, PrefaceListActivity::class.java).apply {
                putExtra("familyId", familyId)
            })
            "班辈表" -> startActivity(Intent(this, GenerationListActivity::class.java).apply {
                putExtra("familyId", familyId)
            })
            "功德榜" -> startActivity(Intent(this, ContributionListActivity::class.java).apply {
                putExtra("familyId", familyId)
            })
            "照片墙" -> startActivity(Intent(this, PhotoWallActivity::class.java).apply {
                putExtra("familyId", familyId)
            })
            "家风家训" -> startActivity(Intent(this, FamilyRuleActivity::class.java).apply {
                putExtra("familyId", familyId)
            })
            "家族群" -> startActivity(Intent(this, FamilyGroupActivity::class.java).apply {
                putExtra("familyId", familyId); putExtra("groupName", "家族群")
            })
            "修改家谱" -> {
                if (currentIsCommittee) {
                    editLauncher.launch(Intent(this, FamilyProfileActivity::class.java).apply {
                        putExtra("familyId", familyId)
                    })
                } else toast("只有编委会成员才能修改")
            }
            "收藏", "已收藏" -> doCollect()
        }
    }

    private fun doCollect() {
        // 未登录 → 提示使用功能需要登录
        if (!LoginPrompt.require(this)) return
        // One call flips the state. The collected value in the response is taken as the new state,
        // and if it is missing the button shows "收藏".
        RetrofitClient.api.familyCollectToggle(session.userId, familyId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        @Suppress("UNCHECKED_CAST")
                        val data = body["data"] as? Map<String, Any?>
                        isCollected = data?.get("collected") as? Boolean ?: false
                        toast(if (isCollected) "已收藏" else "已取消收藏")
                        // 收藏后按钮 label 要从「收藏」变「已收藏」，重新渲染
                        buildActions()
                    } else {
                        toast(body?.get("msg")?.toString() ?: "操作失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /** 群已解散但有 canRestore → 恢复群聊 */
    private fun restoreGroup(groupId: Long) {
        // Without a valid groupId there is nothing to restore, so no request is made.
        if (groupId <= 0) return
        RetrofitClient.api.groupRestore(groupId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        toast("群聊已恢复")
                        // 重新打开群聊
                        checkAndOpenGroup()
                    } else {
                        toast(body?.get("msg")?.toString() ?: "恢复失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun checkAndOpenGroup() {
        RetrofitClient.api.groupByFamily(familyId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        @Suppress("UNCHECKED_CAST")
                        val data = body["data"] as? Map<String, Any?> ?: return@runOnUiThread
                        val groupId = toLongSafe(data["groupId"])
                        val name = data["name"] as? String ?: ""
                        val isMember = data["isMember"] as? Boolean ?: false
                        val memberCount = (data["memberCount"] as? Double)?.toInt() ?: 0
                        val dissolved = data["dissolved"] as? Boolean ?: false
                        val canRestore = data["canRestore"] as? Boolean ?: false

                        // A dissolved group is handled before membership and returns early.
                        // Members of a dissolved group are therefore never sent into the chat.
                        if (dissolved) {
                            if (canRestore) {
                                // 有权恢复 → 弹框问是否恢复
                                AlertDialog.Builder(this@FamilyDetailActivity)
                                    .setTitle(name)
                                    .setMessage("这个家谱群已被解散，\n历史消息和成员都还保留着，是否恢复？")
                                    .setPositiveButton("恢复群聊") { _, _ ->
                                        restoreGroup(groupId)
                                    }
                                    .setNegativeButton("取消", null)
                                    .show()
                            } else {
                                toast("该家谱群已被解散")
                            }
                            return@runOnUiThread
                        }

                        if (isMember) {
                            // 已经是群成员 → 直接进群聊
                            openGroupChat(groupId, name)
                        } else {
                            // 未加入 → 弹框说明 + 申请加入
                            AlertDialog.Builder(this@FamilyDetailActivity)
                                .setTitle(name)
                                .setMessage("群成员：${memberCount} 人\n\n加入群聊需要群主同意，是否发送申请？")
                                .setPositiveButton("发送申请") { _, _ ->
                                    applyJoinGroup(groupId)
                                }
                                .setNegativeButton("取消", null)
                                .show()
                        }
                    } else {
                        toast("该家谱还没有群")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun applyJoinGroup(groupId: Long) {
        RetrofitClient.api.groupApply(groupId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        // The server's success message is preferred when present.
                        val msg = body["msg"]?.toString() ?: "申请已发送"
                        toast(msg)
                    } else {
                        toast(body?.get("msg")?.toString() ?: "申请失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun openGroupChat(groupId: Long, groupName: String) {
        startActivity(Intent(this, GroupChatActivity::class.java).apply {
            putExtra("groupId", groupId)
            putExtra("title", groupName)
        })
    }

    private fun renderCommittee(d: Map<String, Any?>, fallbackSurname: String) {
        binding.llCommittee.removeAllViews()
        @Suppress("UNCHECKED_CAST")
        val committeeList = d["committeeList"] as? List<Map<String, Any?>> ?: emptyList()
        if (committeeList.isEmpty()) {
            // 占位：用 AvatarBadgeHelper 生成圆底姓氏
            val view = layoutInflater.inflate(R.layout.item_committee_avatar, binding.llCommittee, false)
            val fl = view.findViewById<FrameLayout>(R.id.fl_avatar)
            view.findViewById<TextView>(R.id.tv_avatar_name).visibility = android.view.View.GONE
            // The placeholder uses an empty avatar, level 1 and the family surname, so an empty
            // committee still shows one avatar.
            AvatarBadgeHelper.applySmall(fl, "", 1, fallbackSurname)
            binding.llCommittee.addView(view)
            return
        }
        for (c in committeeList) {
            val view = layoutInflater.inflate(R.layout.item_committee_avatar, binding.llCommittee, false)
            val avatar = c["avatar"] as? String ?: ""
            // A missing level defaults to 1.
            val level = (c["level"] as? Double)?.toInt() ?: 1
            val currentName = c["surname"] as? String ?: ""
            // A missing or non-Double userId becomes 0. Tapping that avatar then does nothing.
            val uid = (c["userId"] as? Double)?.toLong() ?: 0
            // 去掉名字文字，只显示头像 + 等级角标
            view.findViewById<TextView>(R.id.tv_avatar_name).visibility = android.view.View.GONE
            val fl = view.findViewById<FrameLayout>(R.id.fl_avatar)
            // 头像外框 56dp，底部留 6dp
            val dp = resources.displayMetrics.density
            val size = (56 * dp).toInt()
            val pad = (6 * dp).toInt()
            fl.layoutParams = LinearLayout.LayoutParams(size, size)
            // clipChildren = false 让子 view 可超出父边界绘制
            fl.clipChildren = false
            fl.clipToPadding = false
            (view as? ViewGroup)?.clipChildren = false
            (view as? ViewGroup)?.clipToPadding = false
            // 给根布局加底部 padding，让相邻 item 视觉分离
            view.setPadding(0, 0, 0, pad)
            AvatarBadgeHelper.applySmall(fl, avatar, level, currentName)
            view.setOnClickListener {
                if (uid > 0) startActivity(Intent(this, UserProfileActivity::class.java).apply {
                    putExtra("userId", uid)
                })
            }
            binding.llCommittee.addView(view)
        }
    }

    private fun renderTree(d: Map<String, Any?>) {
        binding.llTree.removeAllViews()
        // 整个树图区域点击进入树图
        binding.llTree.isClickable = true
        binding.llTree.isFocusable = true
        binding.llTree.setOnClickListener { goTree() }

        @Suppress("UNCHECKED_CAST")
        val tree = d["tree"] as? List<Map<String, Any?>> ?: emptyList()
        if (tree.isEmpty()) return

        // A missing generation is grouped as 1. toSortedMap puts lower generations at the top, and
        // members within a generation keep the server's order.
        val byGen = tree.groupBy { (it["generation"] as? Double)?.toInt() ?: 1 }
        for ((gen, members) in byGen.toSortedMap()) {
            val row = layoutInflater.inflate(R.layout.item_tree_row, binding.llTree, false)
            val tvLabel = row.findViewById<TextView>(R.id.tv_generation_label)
            // 世代名每字换行竖排
            tvLabel.text = generationToChinese(gen)
            val llNodes = row.findViewById<LinearLayout>(R.id.ll_nodes)
            for (m in members) {
                val node = layoutInflater.inflate(R.layout.item_tree_node, llNodes, false)
                val name = m["name"] as? String ?: ""
                val code = m["memberCode"] as? String ?: ""
                val gender = (m["gender"] as? Double)?.toInt() ?: 1
                val avatar = m["avatar"] as? String ?: ""
                // 编号为空时隐藏整行，避免空白
                val codeView = node.findViewById<TextView>(R.id.tv_member_code)
                // isBlank also hides codes made only of whitespace.
                if (code.isBlank()) {
                    codeView.visibility = android.view.View.GONE
                } else {
                    codeView.visibility = android.view.View.VISIBLE
                    codeView.text = code
                }
                node.findViewById<TextView>(R.id.tv_member_name).text = name
                val iv = node.findViewById<android.widget.ImageView>(R.id.iv_avatar)
                // 背景色（男/女）+ 占位图（无头像时显示）
                val bgColor = if (gender == 2) 0xFFFFE8D6.toInt() else 0xFFDCE6F5.toInt()
                iv.setBackgroundColor(bgColor)
                if (avatar.isNotEmpty()) {
                    GlideSafe.of(this)
                        .load(ImageUrlHelper.fix(avatar))
                        .placeholder(if (gender == 2) R.drawable.ic_avatar_tree_daughter else R.drawable.ic_avatar_tree_son)
                        .error(if (gender == 2) R.drawable.ic_avatar_tree_daughter else R.drawable.ic_avatar_tree_son)
                        .into(iv)
                } else {
                    iv.setImageResource(if (gender == 2) R.drawable.ic_avatar_tree_daughter else R.drawable.ic_avatar_tree_son)
                }
                // 点成员卡片同样进入树图
                node.findViewById<LinearLayout>(R.id.card_member).setOnClickListener { goTree() }
                llNodes.addView(node)
            }
            binding.llTree.addView(row)
        }
    }

    // 拉成员详情后弹出成员操作面板
    private fun showMemberDialog(memberId: Long, isSpouse: Boolean) {
        RetrofitClient.api.memberDetail(memberId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val data = body["data"] as? Map<String, Any?> ?: return
                runOnUiThread { showMemberSheet(data, isSpouse) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { runOnUiThread { toast("加载失败：${t.message}") } }
        })
    }

    private fun showMemberSheet(data: Map<String, Any?>, isSpouse: Boolean) {
        // 非编委 → 只读详情弹窗（不显示编辑入口），避免误入编辑
        if (!currentIsCommittee) { showMemberInfoDialog(data); return }
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_member_actions, null)
        val currentId = toLongSafe(data["id"])
        val name = data["name"] as? String ?: ""
        val code = data["memberCode"] as? String ?: ""
        val gender = (data["gender"] as? Double)?.toInt() ?: 1
        // Presence of a non-null "father" key decides this. The sibling buttons and sibling
        // sorting both require a father.
        val hasFather = data["father"] != null
        val mother = data["mother"]
        val hasSpouse = data["spouse"] != null
        val canDelete = data["canDelete"] as? Boolean ?: false
        // A missing canAddRelation allows adding relations. A missing canDelete hides the delete
        // button.
        val canAddRelation = data["canAddRelation"] as? Boolean ?: true
        val avatar = data["avatar"] as? String ?: ""

        // 兄弟姐妹按钮：有父亲才显示
        view.findViewById<android.view.View>(R.id.btn_add_elder_brother).visibility =
            if (hasFather) android.view.View.VISIBLE else android.view.View.GONE
        view.findViewById<android.view.View>(R.id.btn_add_younger_brother).visibility =
            if (hasFather) android.view.View.VISIBLE else android.view.View.GONE
        view.findViewById<android.view.View>(R.id.btn_add_elder_sister).visibility =
            if (hasFather) android.view.View.VISIBLE else android.view.View.GONE
        view.findViewById<android.view.View>(R.id.btn_add_younger_sister).visibility =
            if (hasFather) android.view.View.VISIBLE else android.view.View.GONE

        view.findViewById<TextView>(R.id.tv_name).text = name
        view.findViewById<TextView>(R.id.tv_code).text = "编号：$code"
        view.findViewById<TextView>(R.id.tv_gender).text = if (gender == 2) "♀ 女" else "♂ 男"

        if (avatar.isNotEmpty()) {
            val iv = view.findViewById<android.widget.ImageView>(R.id.iv_avatar)
            GlideSafe.of(this)
                .load(ImageUrlHelper.fix(avatar))
                .placeholder(android.R.drawable.ic_menu_myplaces)
                .into(iv)
            iv.setOnClickListener { previewImages(listOf(avatar), 0) }
        }

        // 添加关系入口：非配偶卡且允许添加关系时显示
        val showAddBlock = !isSpouse && canAddRelation
        // 编辑按钮：始终显示
        val btnEdit = view.findViewById<android.widget.TextView>(R.id.btn_edit_info)
        btnEdit.visibility = android.view.View.VISIBLE
        btnEdit.setOnClickListener {
            dialog.dismiss()
            startActivity(Intent(this, MemberEditActivity::class.java).apply {
                putExtra("mode", "edit")
                putExtra("familyId", familyId)
                putExtra("memberId", currentId)
                putExtra("familySurname", familySurname)
            })
        }

        // 兄弟姐妹排序：本人有父亲（才有同胞可排）时显示
        val btnSortSiblings = view.findViewById<android.widget.TextView>(R.id.btn_sort_siblings)
        if (hasFather) {
            btnSortSiblings.visibility = android.view.View.VISIBLE
            btnSortSiblings.setOnClickListener {
                dialog.dismiss()
                openSiblingSort(currentId)
            }
        } else {
            btnSortSiblings.visibility = android.view.View.GONE
        }

        // 删除：仅编委 + canDelete=true 时可见
        val btnDelete = view.findViewById<android.view.View>(R.id.btn_delete)
        if (currentIsCommittee && canDelete) {
            btnDelete.visibility = android.view.View.VISIBLE
            btnDelete.setOnClickListener {
                dialog.dismiss()
                confirmDelete(currentId, name, isSpouse)
            }
        } else {
            btnDelete.visibility = android.view.View.GONE
        }

        val llActions = view.findViewById<LinearLayout>(R.id.ll_actions)
        if (!showAddBlock) {
            llActions.visibility = android.view.View.GONE
        } else {
            llActions.visibility = android.view.View.VISIBLE
            // 父亲按钮：已有父亲时隐藏
            view.findViewById<android.view.View>(R.id.btn_add_father).visibility =
                if (hasFather) android.view.View.GONE else android.view.View.VISIBLE
            // 配偶按钮
            val btnSpouse = view.findViewById<TextView>(R.id.btn_add_spouse)
            btnSpouse.visibility = android.view.View.VISIBLE
            btnSpouse.text = if (hasSpouse) "增加配偶（二房/三房…）" else "增加配偶"

            view.findViewById<android.view.View>(R.id.btn_add_father).setOnClickListener {
                dialog.dismiss(); onAddRelation(currentId, "father")
            }
            view.findViewById<android.view.View>(R.id.btn_add_spouse).setOnClickListener {
                dialog.dismiss(); onAddRelation(currentId, "spouse")
            }
            view.findViewById<android.view.View>(R.id.btn_add_elder_brother).setOnClickListener {
                dialog.dismiss(); onAddRelation(currentId, "elder_brother")
            }
            view.findViewById<android.view.View>(R.id.btn_add_younger_brother).setOnClickListener {
                dialog.dismiss(); onAddRelation(currentId, "younger_brother")
            }
            view.findViewById<android.view.View>(R.id.btn_add_elder_sister).setOnClickListener {
                dialog.dismiss(); onAddRelation(currentId, "elder_sister")
            }
            view.findViewById<android.view.View>(R.id.btn_add_younger_sister).setOnClickListener {
                dialog.dismiss(); onAddRelation(currentId, "younger_sister")
            }
            view.findViewById<android.view.View>(R.id.btn_add_son).setOnClickListener {
                dialog.dismiss(); onAddRelation(currentId, "son")
            }
            view.findViewById<android.view.View>(R.id.btn_add_daughter).setOnClickListener {
                dialog.dismiss(); onAddRelation(currentId, "daughter")
            }
        }

        dialog.setContentView(view)
        dialog.show()
    }

    /** 跳转到 MemberEditActivity 的 create 模式，预填关联的人 */
    private fun onAddRelation(targetMemberId: Long, relationType: String) {
        startActivity(Intent(this, MemberEditActivity::class.java).apply {
            putExtra("mode", "create")
            putExtra("familyId", familyId)
            putExtra("targetMemberId", targetMemberId)
            putExtra("relationType", relationType)
            putExtra("familySurname", familySurname)
        })
    }

    /** 删除成员确认：文案区分本族成员/配偶 */
    private fun confirmDelete(memberId: Long, name: String, isSpouseCard: Boolean) {
        // The text depends on the card type because deleting a clan member also removes their
        // spouses and descendants, while deleting a spouse removes only that person.
        val msg = if (isSpouseCard)
            "确定删除【$name】吗？\n\nTA 是嫁入/娶入的配偶，**只会删除 TA 本人**，\n族内其他成员及其后代都不受影响。"
        else
            "确定删除【$name】吗？\n\nTA 是本族成员，删除后 **TA 本人、全部配偶和所有后代** 都会一起删除，\n此操作不可恢复。"

        android.app.AlertDialog.Builder(this)
            .setTitle("删除成员")
            .setMessage(msg)
            .setPositiveButton("删除") { _, _ -> doDeleteMember(memberId) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doDeleteMember(memberId: Long) {
        val userId = session.userId
        RetrofitClient.api.memberDelete(memberId, userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        toast("已删除")
                        loadDetail()
                    } else toast(body?.get("msg")?.toString() ?: "删除失败")
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { runOnUiThread { toast("网络错误：${t.message}") } }
        })
    }

    /**
     * 非编委只读的成员详情弹窗：
     * 头像 / 姓名 / 编号 / 班辈名 / 所在地区 / 出生日期 / 状态(在世/已故+忌日) / 照片墙 / 备注 / 认证按钮 / 五福
     */
    private fun showMemberInfoDialog(data: Map<String, Any?>) {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_member_info, null)
        val name = data["name"] as? String ?: ""
        val avatar = data["avatar"] as? String ?: ""
        val code = data["memberCode"] as? String ?: ""
        val genName = data["generationName"] as? String ?: ""
        val region = data["region"] as? String ?: ""
        val birthDate = data["birthDate"] as? String ?: ""
        val deathDate = data["deathDate"] as? String ?: ""
        val intro = data["intro"] as? String ?: ""
        // A missing isAlive counts as living.
        val alive = ((data["isAlive"] as? Double)?.toInt() ?: 1) == 1

        view.findViewById<TextView>(R.id.tv_name).text = name
        view.findViewById<TextView>(R.id.tv_code).text = "编号：$code"
        if (avatar.isNotEmpty()) {
            val iv = view.findViewById<android.widget.ImageView>(R.id.iv_avatar)
            GlideSafe.of(this)
                .load(ImageUrlHelper.fix(avatar))
                .placeholder(android.R.drawable.ic_menu_myplaces)
                .into(iv)
            iv.setOnClickListener { previewImages(listOf(avatar), 0) }
        }
        view.findViewById<TextView>(R.id.tv_generation_name).text = genName.ifEmpty { "—" }
        view.findViewById<TextView>(R.id.tv_region).text = region.ifEmpty { "—" }
        view.findViewById<TextView>(R.id.tv_birth).text = birthDate.ifEmpty { "—" }

        // 状态行：在世=绿色无忌日 / 已故=灰色带忌日
        val tvAlive = view.findViewById<TextView>(R.id.tv_alive)
        val llDeath = view.findViewById<LinearLayout>(R.id.ll_death)
        val divDeath = view.findViewById<View>(R.id.divider_death)
        if (alive) {
            tvAlive.text = "在世"
            tvAlive.setTextColor(0xFF4CAF50.toInt())
            llDeath.visibility = View.GONE
            divDeath.visibility = View.GONE
        } else {
            tvAlive.text = "已故"
            tvAlive.setTextColor(0xFF9E9E9E.toInt())
            llDeath.visibility = View.VISIBLE
            divDeath.visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tv_death).text = deathDate.ifEmpty { "—" }
        }

        // 照片墙：photos JSON 是 URL 数组
        val photosJson = data["photos"] as? String ?: "[]"
        val photos = mutableListOf<String>()
        // Parsing is skipped for an empty string or "[]". If parsing fails, the list stays empty
        // and the photo section is hidden.
        if (photosJson.isNotEmpty() && photosJson != "[]") {
            try {
                val type = object : TypeToken<List<String>>() {}.type
                val parsed: List<String> = Gson().fromJson(photosJson, type)
                photos.addAll(parsed)
            } catch (_: Exception) {
                // 解析失败时不显示照片
            }
        }
        val llPhotosWrap = view.findViewById<LinearLayout>(R.id.ll_photos_wrap)
        val llPhotos = view.findViewById<LinearLayout>(R.id.ll_photos)
        if (photos.isEmpty()) {
            llPhotosWrap.visibility = View.GONE
        } else {
            llPhotosWrap.visibility = View.VISIBLE
            llPhotos.removeAllViews()
            val dp = resources.displayMetrics.density
            val sizeDp = (80f * dp).toInt()
            photos.forEachIndexed { i, url ->
                val iv = ImageView(this)
                val lp = LinearLayout.LayoutParams(sizeDp, sizeDp)
                lp.marginEnd = (8f * dp).toInt()
                iv.layoutParams = lp
                iv.scaleType = ImageView.ScaleType.CENTER_CROP
                GlideSafe.of(this)
                    .load(ImageUrlHelper.fix(url))
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .into(iv)
                iv.setOnClickListener { previewImages(photos, i) }
                llPhotos.addView(iv)
            }
        }

        // 备注：超过 200 字截断显示
        val llIntroWrap = view.findViewById<LinearLayout>(R.id.ll_intro_wrap)
        if (intro.isEmpty()) {
            llIntroWrap.visibility = View.GONE
        } else {
            llIntroWrap.visibility = View.VISIBLE
            // For example, a 250-character intro shows its first 200 characters followed by "…".
            val txt = if (intro.length > 200) intro.take(200) + "…" else intro
            view.findViewById<TextView>(R.id.tv_intro).text = txt
        }

        // 底部认证按钮：按认证状态显示
        val memberId = (data["id"] as? Double)?.toLong() ?: 0L
        val claimUserId = (data["claimUserId"] as? Double)?.toLong() ?: 0L
        val sessionUserId = session.userId
        val btnVerify = view.findViewById<TextView>(R.id.btn_verify)
        val isActive = ((data["isActive"] as? Double)?.toInt() ?: 0) == 1
        val isAlive = (data["isAlive"] as? Double)?.toInt() ?: 1

        // Requiring claimUserId > 0 keeps an unclaimed member (0) from matching a userId of 0.
        // This branch is checked first, so a user who claimed a deceased member can still edit it
        // or cancel the claim.
        if (claimUserId > 0 && claimUserId == sessionUserId) {
            // 当前用户认证的成员：可编辑、可取消自己的认证（长按也可编辑）
            val btnEditMine = view.findViewById<TextView>(R.id.btn_edit_mine)
            btnEditMine.visibility = android.view.View.VISIBLE
            btnEditMine.setOnClickListener {
                dialog.dismiss()
                startActivity(Intent(this, MemberEditActivity::class.java).apply {
                    putExtra("mode", "edit")
                    putExtra("familyId", familyId)
                    putExtra("memberId", memberId)
                    putExtra("familySurname", familySurname)
                })
            }
            btnVerify.text = "取消我的认证"
            btnVerify.setOnClickListener {
                confirmCancelClaim(memberId, data["name"] as? String ?: "", self = true) { dialog.dismiss() }
            }
            btnVerify.setOnLongClickListener {
                dialog.dismiss()
                startActivity(Intent(this, MemberEditActivity::class.java).apply {
                    putExtra("mode", "edit")
                    putExtra("familyId", familyId)
                    putExtra("memberId", memberId)
                    putExtra("familySurname", familySurname)
                })
                true
            }
        } else if (isAlive == 0) {
            btnVerify.visibility = android.view.View.GONE
        } else if (isActive) {
            // 已被他人认证：编委可点「取消认证」，其他人隐藏
            if (currentIsCommittee) {
                btnVerify.text = "取消认证"
                btnVerify.setOnClickListener {
                    confirmCancelClaim(memberId, data["name"] as? String ?: "", self = false) { dialog.dismiss() }
                }
            } else {
                btnVerify.visibility = android.view.View.GONE
            }
        } else {
            // 未认证：显示「认证本人」，点击弹出填写对话框
            btnVerify.text = "认证本人"
            btnVerify.setOnClickListener {
                dialog.dismiss()
                // The sheet is dismissed before the id check, so a bad id ends with a toast and no
                // sheet.
                if (memberId <= 0) { toast("成员信息有误"); return@setOnClickListener }
                showClaimApplyDialog(memberId, data["name"] as? String ?: "", session.nickname)
            }
        }

        // 推算五福：跳转到五福页
        view.findViewById<TextView>(R.id.btn_wufu).setOnClickListener {
            dialog.dismiss()
            val mid = (data["id"] as? Double)?.toLong() ?: 0
            if (mid <= 0) { toast("成员信息有误"); return@setOnClickListener }
            startActivity(Intent(this, WuFuActivity::class.java).apply {
                putExtra("memberId", mid)
                putExtra("familyId", familyId)
                putExtra("familySurname", familySurname)
            })
        }

        dialog.setContentView(view)
        dialog.show()
    }

    /** 取消认证确认框，确认后调 doCancelClaim。
     *  self=true → 取消自己的认证；self=false → 编委取消他人的认证。 */
    private fun confirmCancelClaim(memberId: Long, memberName: String, self: Boolean, onDone: () -> Unit) {
        val tip = if (self)
            "确定取消您在【$memberName】上的认证吗？\n\n取消后该成员会恢复为「未认证」，不再显示您的认证标记；如需恢复，需要重新提交认证申请。"
        else
            "确定取消【$memberName】的认证吗？\n\n取消后该成员会恢复为「未认证」，原认证人会收到系统消息通知。"
        NiceDialog.confirm(this, "🔓",
            if (self) "取消我的认证" else "取消认证",
            tip, "确定取消",
            { doCancelClaim(memberId, onDone) }, "再想想")
    }

    /** 提交取消认证，成功 → toast + 关闭对话框 + 刷新详情。 */
    private fun doCancelClaim(memberId: Long, onDone: () -> Unit) {
        val body = mapOf("familyId" to familyId, "memberId" to memberId)
        RetrofitClient.api.memberClaimCancel(body).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val resp = response.body() as? Map<*, *>
                runOnUiThread {
                    if (resp != null && resp["code"] == 200.0) {
                        val msg = resp["msg"]?.toString() ?: "已取消认证"
                        toast(msg)
                        // onDone closes the member sheet before the reload, so the sheet never
                        // shows the old claim state.
                        onDone()
                        loadDetail()
                    } else {
                        toast(resp?.get("msg")?.toString() ?: "取消失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /** 成员认证：填写真实姓名 + 手机号后提交申请 */
    private fun showClaimApplyDialog(memberId: Long, memberName: String, myNickname: String) {
        // The login prompt runs before the form is built. Declining it shows nothing.
        if (!LoginPrompt.require(this)) return
        val view = layoutInflater.inflate(R.layout.dialog_claim_apply, null)
        val etName = view.findViewById<EditText>(R.id.et_real_name)
        val etPhone = view.findViewById<EditText>(R.id.et_phone)
        // 姓名预填昵称（用户还可主动改）
        if (myNickname.isNotEmpty()) etName.setText(myNickname)

        android.app.AlertDialog.Builder(this)
            .setTitle("认证【$memberName】")
            .setView(view)
            .setPositiveButton("提交申请") { _, _ ->
                val realName = etName.text.toString().trim()
                val phone = etPhone.text.toString().trim()
                // AlertDialog closes on the button press even when validation fails. A rejected
                // entry means opening the claim form again.
                if (realName.isEmpty()) { toast("请填写姓名"); return@setPositiveButton }
                // Only the length is checked. It must be exactly 11 characters after trimming.
                if (phone.length != 11) { toast("请输入 11 位手机号"); return@setPositiveButton }
                doClaimApply(memberId, realName, phone)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doClaimApply(memberId: Long, realName: String, phone: String) {
        val body = mapOf(
            "familyId" to familyId,
            "memberId" to memberId,
            "userId" to session.userId,
            "realName" to realName,
            "phone" to phone
        )
        RetrofitClient.api.memberClaimApply(body).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val resp = response.body() as? Map<*, *>
                runOnUiThread {
                    if (resp != null && resp["code"] == 200.0) {
                        toast("申请已提交，等待编委会审核")
                    } else {
                        toast(resp?.get("msg")?.toString() ?: "提交失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /** 打开图片预览页（描述统一为空）。 */
    private fun previewImages(urls: List<String>, startIndex: Int) {
        if (urls.isEmpty()) return
        // putStringArrayListExtra takes an ArrayList, so the list is copied into one.
        val normalized = ArrayList(urls)
        // descs is kept the same size as urls, with every entry empty.
        val descs = ArrayList<String>().apply { repeat(urls.size) { add("") } }
        startActivity(Intent(this, PhotoPreviewActivity::class.java).apply {
            putStringArrayListExtra("urls", normalized)
            putStringArrayListExtra("descs", descs)
            putExtra("index", startIndex)
        })
    }

    /**
     * 点"兄弟姐妹排序"按钮：拉本人及其兄弟姐妹，弹 Dialog，
     * 列表支持上移/下移按钮。
     */
    private fun openSiblingSort(targetId: Long) {
        RetrofitClient.api.memberDetail(targetId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val data = body["data"] as? Map<String, Any?> ?: return
                val fatherId = toLongSafe(data["fatherId"])
                // A missing or non-positive fatherId means there are no siblings to order, so the
                // dialog is not opened.
                if (fatherId <= 0) {
                    runOnUiThread { toast("没有父亲，无法排序") }
                    return
                }
                @Suppress("UNCHECKED_CAST")
                val siblings = data["siblings"] as? List<Map<String, Any?>> ?: emptyList()
                // 把本人也加入列表（标记 isSelf），方便和兄弟姐妹一同上移下移
                val all = mutableListOf<MutableMap<String, Any?>>()
                // The member themselves are added with isSelf = true so they can be moved among
                // the siblings. A missing id, gender or sortOrder is filled with a Double so that
                // later `as? Double` reads still succeed.
                all.add(mutableMapOf<String, Any?>(
                    "id" to (data["id"] ?: 0.0),
                    "name" to (data["name"] ?: ""),
                    "gender" to (data["gender"] ?: 1.0),
                    "sortOrder" to (data["sortOrder"] ?: 0.0),
                    "isSelf" to true
                ))
                for (sib in siblings) {
                    all.add(mutableMapOf(
                        "id" to (sib["id"] ?: 0.0),
                        "name" to (sib["name"] ?: ""),
                        "gender" to (sib["gender"] ?: 1.0),
                        "sortOrder" to (sib["sortOrder"] ?: 0.0),
                        "isSelf" to false
                    ))
                }
                // 按当前 sortOrder 升序
                @Suppress("UNCHECKED_CAST")
                val list = all as MutableList<Map<String, Any?>>
                // sortBy is stable. Members with equal or missing sortOrder keep their insertion
                // order, so the member themselves, added first, stays ahead of siblings that tie
                // with them.
                list.sortBy { (it["sortOrder"] as? Double)?.toInt() ?: 0 }
                runOnUiThread { showSiblingSortDialog(list) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    // 兄弟姐妹排序 Dialog 的当前 list（每次打开 Dialog 时重新填充）
    private val siblingOrderList = mutableListOf<Map<String, Any?>>()

    private fun showSiblingSortDialog(list: List<Map<String, Any?>>) {
        // siblingOrderList is one shared field. It is refilled each time the dialog opens, so an
        // earlier, unsaved order never carries over.
        siblingOrderList.clear()
        siblingOrderList.addAll(list)
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_sibling_sort)
        // The dialog is 90% of the screen width, and its height wraps the list.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.9).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT)
        // With a transparent window background, only the layout's own background is drawn.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setGravity(Gravity.CENTER)
        val llSiblings = dialog.findViewById<LinearLayout>(R.id.ll_siblings)
        val btnCancel = dialog.findViewById<TextView>(R.id.btn_cancel)
        val btnConfirm = dialog.findViewById<TextView>(R.id.btn_confirm)

        renderSiblingList(llSiblings)

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnConfirm.setOnClickListener { doSaveSiblingOrder(dialog) }

        dialog.show()
    }

    private fun renderSiblingList(llSiblings: LinearLayout) {
        llSiblings.removeAllViews()
        siblingOrderList.forEachIndexed { idx, sib ->
            val row = layoutInflater.inflate(R.layout.item_sibling_row, llSiblings, false)
            val name = sib["name"] as? String ?: ""
            val gender = (sib["gender"] as? Double)?.toInt() ?: 1
            val isSelf = sib["isSelf"] as? Boolean ?: false
            val tvAvatar = row.findViewById<TextView>(R.id.tv_avatar)
            tvAvatar.text = name.take(1).ifEmpty { "?" }
            val tvName = row.findViewById<TextView>(R.id.tv_name)
            // 本人在名字后标注「(本人)」
            tvName.text = if (isSelf) "$name (本人)" else name
            row.findViewById<TextView>(R.id.tv_gender).text = if (gender == 2) "♀" else "♂"

            // 上移按钮：第一行置灰
            val btnUp = row.findViewById<android.widget.ImageView>(R.id.btn_up)
            val btnDown = row.findViewById<android.widget.ImageView>(R.id.btn_down)
            // The alpha only dims the button. The idx bounds check inside the listener is what
            // actually stops moving the first row up or the last row down.
            btnUp.alpha = if (idx == 0) 0.3f else 1.0f
            // idx is captured when the row is built. Every swap re-renders the whole list, so the
            // captured indexes always match the current order.
            btnUp.setOnClickListener {
                if (idx > 0) {
                    val tmp = siblingOrderList[idx]
                    siblingOrderList[idx] = siblingOrderList[idx - 1]
                    siblingOrderList[idx - 1] = tmp
                    renderSiblingList(llSiblings)
                }
            }
            // 下移按钮：最后一行置灰
            btnDown.alpha = if (idx == siblingOrderList.size - 1) 0.3f else 1.0f
            btnDown.setOnClickListener {
                if (idx < siblingOrderList.size - 1) {
                    val tmp = siblingOrderList[idx]
                    siblingOrderList[idx] = siblingOrderList[idx + 1]
                    siblingOrderList[idx + 1] = tmp
                    renderSiblingList(llSiblings)
                }
            }
            llSiblings.addView(row)
        }
    }

    /** 点确定：按当前顺序把 id 列表发到后端保存 */
    private fun doSaveSiblingOrder(dialog: Dialog) {
        // The saved order is exactly the displayed order. Entries whose id is not a Double are
        // dropped. An empty result is rejected before any request is made.
        val ids = siblingOrderList.mapNotNull { (it["id"] as? Double)?.toLong() }
        if (ids.isEmpty()) { toast("没有可排序的成员"); return }
        val body = mapOf(
            "familyId" to familyId,
            "userId" to session.userId,
            "memberIds" to ids
        )
        RetrofitClient.api.memberReorderSiblings(body).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val resp = response.body() as? Map<*, *>
                runOnUiThread {
                    if (resp != null && resp["code"] == 200.0) {
                        toast("排序已保存")
                        // The dialog is closed only on success. On failure it stays open with the
                        // chosen order, so the user can press confirm again.
                        dialog.dismiss()
                        loadDetail()  // 重新拉取详情，刷新树图顺序
                    } else {
                        toast(resp?.get("msg")?.toString() ?: "保存失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * The order matters. Committee members and users with canViewDetail always open the tree, and
     * only the rest go through the application status.
     */
    private fun onTreeButtonClick() {
        if (currentIsCommittee) {
            goTree()
            return
        }
        // 可查看详情 → 直接进树图
        if (canViewDetail) {
            goTree()
            return
        }
        // 无查看权限 → 按查看申请状态处理
        when (viewApplyStatus) {
            -1 -> showApplyDialog()             // 未申请 → 弹申请
            0 -> toast("申请正在审核中，请耐心等待")   // 待审 → 提示
            1 -> { // 已通过
                // If the application was approved but canView is now false, the grant is treated
                // as expired and the user is asked to apply again.
                if (viewApplyCanView) goTree() else showApplyDialog()  // 过期 → 重申
            }
            2 -> confirmReapply()              // 被拒绝 → 重申
            else -> goTree()
        }
    }

    /** 拉本人对该家谱的查看申请状态（按钮文案依据） */
    private fun loadViewApplyStatus() {
        RetrofitClient.api.familyViewMyStatus(familyId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                if (body != null && body["code"] == 200.0) {
                    @Suppress("UNCHECKED_CAST")
                    val data = body["data"] as? Map<String, Any?>
                    if (data != null) {
                        viewApplyStatus = (data["status"] as? Double)?.toInt() ?: -1
                        viewApplyStatusText = data["statusText"] as? String ?: ""
                        viewApplyCanView = data["canView"] as? Boolean ?: false
                        viewApplyId = (data["applyId"] as? Double)?.toLong() ?: 0
                        runOnUiThread { updateTreeButton() }
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                // On failure the status fields keep their previous values. Before any successful
                // load, that is -1, so the button shows "申请浏览".
                runOnUiThread { updateTreeButton() }  // 按当前状态刷新文案
            }
        })
    }

    private fun updateTreeButton() {
        binding.btnTreeAction.text = when (viewApplyStatus) {
            -1 -> "申请浏览"
            0 -> "申请中...（点击查看）"
            1 -> if (viewApplyCanView) viewApplyStatusText else "授权已过期（重新申请）"
            2 -> "申请被拒绝（重新申请）"
            else -> "查看家谱"
        }
    }

    /** 弹出查看申请对话框，提交后刷新申请状态 */
    private fun showApplyDialog() {
        FamilyViewApplyHelper.showApplyDialog(this, familyId) { loadViewApplyStatus() }
    }

    /** 重新申请确认弹窗（申请被拒绝 → 重新申请） */
    private fun confirmReapply() {
        android.app.AlertDialog.Builder(this)
            .setTitle("重新申请")
            .setMessage("上次申请被拒绝，是否重新提交申请？")
            .setPositiveButton("重新申请") { _, _ -> showApplyDialog() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun fitFamilyNameText(text: String) {
        val tv = binding.tvFamilyName
        // The measuring is posted because the TextView has no width until it has been laid out. If
        // the width is still zero or less, the size is left as it is. bindData runs again on every
        // resume, so maxLines is reset on each pass instead of being kept from the last one.
        tv.post {
            val availableWidth = tv.width - tv.paddingLeft - tv.paddingRight
            if (availableWidth <= 0) return@post

            val paint = TextPaint(tv.paint)
            val maxTextSize = 22f
            val minTextSize = 12f
            var textSize = maxTextSize
            // scaledDensity converts sp to pixels. At 22sp and a scaledDensity of 3, that is 66px.
            paint.textSize = maxTextSize * resources.displayMetrics.scaledDensity
            tv.maxLines = 1
            // Sizes are in sp, and measureText works in pixels, so every step converts with
            // scaledDensity. The size drops 1sp at a time from 22 to no lower than 12. For
            // example, with 600px available, a scaledDensity of 3, and ten characters each about
            // as wide as the text size, 22sp measures 660px, 21sp measures 630px, and 20sp
            // measures 600px. The loop stops at 20sp and that size is applied.
            while (textSize > minTextSize && paint.measureText(text) > availableWidth) {
                textSize -= 1f
                paint.textSize = textSize * resources.displayMetrics.scaledDensity
            }
            // The loop can also stop because it reached 12sp while the text is still too wide.
            // That is why the fit is checked again here before the one-line size is accepted.
            if (paint.measureText(text) <= availableWidth) {
                tv.textSize = textSize
                return@post
            }

            tv.maxLines = 2
            textSize = 18f
            paint.textSize = textSize * resources.displayMetrics.scaledDensity
            // The two-line pass restarts at 18sp and measures against twice the width less 5%,
            // because a wrapped first line rarely fills the whole width. With 600px available the
            // budget is 600 × 2 × 0.95 = 1140px. The final size is applied even if 12sp still
            // exceeds it.
            val twoLineWidth = availableWidth * 2 * 0.95f
            while (textSize > minTextSize && paint.measureText(text) > twoLineWidth) {
                textSize -= 1f
                paint.textSize = textSize * resources.displayMetrics.scaledDensity
            }
            tv.textSize = textSize
        }
    }

    private fun goTree() {
        // 进入树图：传家谱 id、家谱名、姓氏及编辑/查看权限
        startActivity(Intent(this, FamilyTreeActivity::class.java).apply {
            putExtra("familyId", familyId)
            // The name is read from the screen, so it is empty if the detail has not loaded yet.
            putExtra("familyName", binding.tvFamilyName.text.toString())
            putExtra("familySurname", familySurname)
            // Only committee members may edit in the tree.
            putExtra("canEdit", currentIsCommittee)
            putExtra("canViewDetail", canViewDetail)
        })
    }

    /**
     * 把世代数转成中文世代名，每字之间换行，便于竖排从上到下读。
     */
    private fun generationToChinese(g: Int): String = CnNum.generation(g).toCharArray().joinToString("\n")

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
