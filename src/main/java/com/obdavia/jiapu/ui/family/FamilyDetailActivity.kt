/*
 * Shows one family's detail page and routes the user to its sub-pages. onCreate wires the fixed
 * listeners and reports one visit; onResume, and a successful return from the edit screen, call
 * loadDetail, which fetches the detail map and hands it to bindData on the UI thread. bindData
 * fills the header, action grid, committee avatars and generation rows, and sets the flags
 * (committee, creator, viewable, collected, surname) that later click handlers read. Users who are
 * not on the committee and cannot view directly go through a view-application state, fetched by
 * loadViewApplyStatus and shown by updateTreeButton. Sharing builds a cover image, opens the share
 * panel and then claims a reward.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityFamilyDetailBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.message.UserProfileActivity
import com.obdavia.jiapu.util.AvatarBadgeHelper
import com.obdavia.jiapu.util.CnNum
import com.obdavia.jiapu.util.FamilyViewApplyHelper
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.ShareCoverGenerator
import com.obdavia.jiapu.util.ShareHelper
import com.obdavia.jiapu.util.WindowInsetsHelper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 家谱详情页（顶部按钮列表 + 编委会 + 统计 + 树图 + 底部添加/编委会管理）
 */
class FamilyDetailActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or request can touch it.
     */
    private lateinit var binding: ActivityFamilyDetailBinding
    private lateinit var session: SessionManager

    /**
     * Read from the launching intent; 0 when the extra is missing, in which case reportVisit and
     * doShareFamily do nothing, but loadDetail still sends its request.
     */
    private var familyId: Long = 0
    /**
     * Set first by bindData from the detail map, then possibly overwritten by the separate
     * collected query and by doCollect; only buildActions reads it, to pick the last button's
     * label.
     */
    private var isCollected: Boolean = false
    /**
     * Stays false until the first bindData, so any click made before the detail arrives takes the
     * non-committee path (for example, tvCommitteeMore opens CommitteeShowActivity).
     */
    private var currentIsCommittee: Boolean = false
    private var currentIsCreator: Boolean = false   // 当前用户是否为创建者
    /**
     * Because the default is true, onTreeButtonClick goes straight to goTree if it is pressed
     * before the first detail response.
     */
    private var canViewDetail: Boolean = true       // 是否可直接查看家谱详情
    /**
     * Not saved across instances, so a recreated activity reports the visit again.
     */
    private var visitReported: Boolean = false      // 进页面只上报一次访问记录
    /**
     * Passed to the share cover generator and to the tree screen.
     */
    private var familySurname: String = ""          // 当前家谱姓氏（用于添加成员时预填）

    /** 查看申请/授权状态（非编委且不可直接查看时使用）*/
    private var viewApplyStatus: Int = -1           // -1 未申请 / 0 待审 / 1 已通过 / 2 已拒绝
    /**
     * Shown on the tree button only when the status is 1 and viewApplyCanView is true.
     */
    private var viewApplyStatusText: String = ""    // 服务端返回的 statusText
    /**
     * Separates an approval that is still valid from one that has expired, both of which have
     * status 1.
     */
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

    /**
     * No loadDetail call is made here; the first load comes from onResume, which always follows
     * onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFamilyDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        familyId = intent.getLongExtra("familyId", 0)

        binding.ivBack.setOnClickListener { finish() }
        binding.tvOriginMore.setOnClickListener { openSurnameOrigin() }
        binding.tvOrigin.setOnClickListener { openSurnameOrigin() }
        // The target is chosen at click time, so it follows whatever currentIsCommittee the latest
        // bindData set.
        binding.tvCommitteeMore.setOnClickListener {
            // 编委进 CommitteeActivity 管理，普通成员进 CommitteeShowActivity 看列表
            val c = if (currentIsCommittee) CommitteeActivity::class.java else CommitteeShowActivity::class.java
            startActivity(Intent(this, c).apply { putExtra("familyId", familyId) })
        }
        binding.btnTreeAction.setOnClickListener { onTreeButtonClick() }
        binding.ivShare.setOnClickListener { doShareFamily() }

        // 先隐藏，bindData 里按是否创建者再决定是否显示
        binding.tvLog.visibility = android.view.View.GONE
        // The listener is attached while the view is hidden; bindData shows the view only for the
        // creator.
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
        // Guards against a missing familyId before any cover is generated.
        if (familyId <= 0) { Toast.makeText(this, "家谱信息未加载完成", Toast.LENGTH_SHORT).show(); return }
        // Before the detail has loaded, the name view is empty, so the title falls back to
        // "邀请你来看《家谱》".
        val familyName = binding.tvFamilyName.text?.toString()?.trim().orEmpty().ifEmpty { "家谱" }
        val title = "邀请你来看《$familyName》"
        val desc = "我正在「谱天下」查看《$familyName》，记录家族世系、续修电子族谱。邀请你一起看看，还能一起添丁入谱。"
        // The first lambda receives an uploaded cover URL and the second handles failure. Both
        // open the same share panel on the UI thread; an empty URL is treated like failure and
        // gives an empty image list. Both paths pass claimShareReward as the callback that
        // receives the share channel.
        ShareCoverGenerator.generateAndUpload(
            this, familySurname, familyName, familyId,
            { url -> runOnUiThread { ShareHelper.show(this, title, desc, session.userId, url.takeIf { it.isNotEmpty() }?.let { listOf(it) } ?: emptyList(), refFamilyId = familyId) { claimShareReward(it) } } },
            { runOnUiThread { ShareHelper.show(this, title, desc, session.userId, emptyList(), refFamilyId = familyId) { claimShareReward(it) } } })
    }

    /** 分享成功回调：上报领取分享奖励 */
    private fun claimShareReward(channel: Int) {
        RetrofitClient.api.shareReward(1, familyId, channel).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // A body that is not a map ends the handling silently.
                val body = response.body() as? Map<*, *> ?: return
                // The code is compared with the Double 200.0, so only a numeric 200 held as a
                // Double counts as success; otherwise the server msg is toasted if it has text.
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
                    // needWechat wins over message; when neither applies, no toast is shown.
                    when {
                        needWechat -> Toast.makeText(this@FamilyDetailActivity, "分享到「微信好友」才能获得 5 个入谱名额哦", Toast.LENGTH_LONG).show()
                        msg.isNotEmpty() -> Toast.makeText(this@FamilyDetailActivity, msg, Toast.LENGTH_LONG).show()
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { /* 上报失败静默（奖励不到账不影响分享成功） */ }
        })
    }

    /**
     * The flag is set before the request, so a failed report is not retried within this instance.
     */
    private fun reportVisit() {
        if (visitReported || familyId <= 0) return
        visitReported = true
        RetrofitClient.api.familyVisit(familyId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // 不做提示
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { /* 静默 */ }
        })
    }

    /**
     * Runs on every onResume and after a successful edit result; each call rebinds the whole page
     * from fresh data.
     */
    private fun loadDetail() {
        val userId = session.userId
        RetrofitClient.api.familyDetail(familyId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                // Success requires both a map body and code equal to Double 200.0.
                if (body != null && body["code"] == 200.0) {
                    @Suppress("UNCHECKED_CAST")
                    val data = body["data"] as? Map<String, Any?> ?: return
                    runOnUiThread { bindData(data) }
                } else {
                    // A missing or non-numeric code becomes -1 and falls to the else branch.
                    // Example: an HTTP 500 with no body gives code -1 and msg "", so the toast
                    // reads "加载失败（HTTP 500）".
                    val code = (body?.get("code") as? Double)?.toInt() ?: -1
                    val msg = (body?.get("msg")?.toString()) ?: ""
                    runOnUiThread {
                        val friendly = when (code) {
                            401 -> "登录已过期，请重新登录"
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
                // Transport failures show the throwable's message, which can be "null".
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun bindData(d: Map<String, Any?>) {
        val name = d["name"] as? String ?: ""
        val familyCode = d["familyCode"] as? String ?: ""
        // Numbers in the map are read as Double and truncated with toInt; a missing or non-numeric
        // value shows as 0.
        val maleCount = (d["maleCount"] as? Double)?.toInt() ?: 0
        val femaleCount = (d["femaleCount"] as? Double)?.toInt() ?: 0
        val memberCount = (d["memberCount"] as? Double)?.toInt() ?: 0
        val activeCount = (d["activeCount"] as? Double)?.toInt() ?: 0
        val region = d["region"] as? String ?: ""
        // When the server omits visibilityText, the line shows "全网公开".
        val visibilityText = d["visibilityText"] as? String ?: "全网公开"
        val createTime = d["createTime"] as? String ?: ""
        val branch = d["branch"] as? String ?: ""
        val hallName = d["hallName"] as? String ?: ""
        val surnameOrigin = d["surnameOrigin"] as? String ?: ""
        val surname = d["surname"] as? String ?: ""

        // 顶部名字 + 4 行信息
        binding.tvFamilyName.text = name
        // Sizing is deferred with post, because the view's width is known only after layout.
        fitFamilyNameText(name)
        binding.tvLine1.text = "男：$maleCount  女：$femaleCount     谱号：$familyCode"
        binding.tvLine2.text = "入谱用户：$memberCount   激活用户：$activeCount"
        binding.tvLine3.text = "所在地区：$region"

        // 编委（第4行的颜色和点击依赖此标志，需先更新）
        currentIsCommittee = d["isCommittee"] as? Boolean ?: false

        // 第4行：访问权限 + 创建时间（编委：红色可改，点击→FamilyProfile；普通成员：白色只读）
        val orange = 0xFFE53935.toInt()       // 红色：编委权限提示
        val white = 0xFFFFFFFF.toInt()        // 普通成员：白色
        // Committee members see both values in the highlight colour as a sign that they can edit;
        // everyone else sees white.
        val valueColor = if (currentIsCommittee) orange else white
        val line4 = SpannableStringBuilder()
        line4.append("访问权限：")
        // s1 marks where the value starts. "访问权限：" is 5 characters, so s1 is 5 and the span covers
        // only visibilityText.
        val s1 = line4.length; line4.append(visibilityText)
        // EXCLUSIVE_EXCLUSIVE keeps the colour from spreading onto text inserted at either edge of
        // the span.
        line4.setSpan(ForegroundColorSpan(valueColor), s1, line4.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        line4.append("   创建时间：")
        val s2 = line4.length; line4.append(createTime)
        line4.setSpan(ForegroundColorSpan(valueColor), s2, line4.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        binding.tvLine4.text = line4

        // 编委点击第4行 → 编辑家谱；普通成员不可点
        if (currentIsCommittee) {
            // The listener is replaced on every bind, so it always opens the editor for the
            // current familyId through editLauncher, whose OK result triggers a reload.
            binding.tvLine4.setOnClickListener {
                editLauncher.launch(Intent(this, FamilyProfileActivity::class.java).apply {
                    putExtra("familyId", familyId)
                })
            }
        } else {
            // Clears any listener left from an earlier bind in which the user was on the
            // committee.
            binding.tvLine4.setOnClickListener(null)
        }

        // 姓氏源流
        binding.tvOrigin.text = if (surnameOrigin.isEmpty()) "暂无姓氏源流信息" else surnameOrigin
        // 姓氏源流统计：浏览 / 点赞 / 评论
        val oViews = (d["surnameOriginViewCount"] as? Double)?.toInt() ?: 0
        val oLikes = (d["surnameOriginLikeCount"] as? Double)?.toInt() ?: 0
        val oComments = (d["surnameOriginCommentCount"] as? Double)?.toInt() ?: 0
        // Missing counts show as 0.
        binding.tvOriginStats.text = "👁 $oViews   👍 $oLikes   💬 $oComments"
        binding.tvBranch.text = "支系：${if (branch.isEmpty()) "—" else branch}"
        binding.tvHall.text = "堂号：${if (hallName.isEmpty()) "—" else hallName}"

        binding.tvCommitteeMore.text = if (currentIsCommittee) "管理" else "更多"

        // 创建者：显示「变更记录」入口
        currentIsCreator = d["isCreator"] as? Boolean ?: false
        // Recomputed on each bind, so losing creator status hides the entry again.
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
                        // A missing collected field counts as not collected.
                        isCollected = data?.get("collected") as? Boolean ?: false
                        runOnUiThread { buildActions() }
                    }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) { /* 不影响主流程 */ }
            })
        }
        // Builds the grid at once from the detail's isCollected; it may be built again when the
        // query above returns.
        buildActions()
        renderCommittee(d, surname)
        renderTree(d)
        promptFirstMemberIfMissing(d)

        // 按钮文案：编委→「增加 / 修改」；可查看详情→「查看家谱」；否则按查看申请状态
        if (currentIsCommittee) {
            // Committee users keep this text; onTreeButtonClick sends them straight to goTree.
            binding.btnTreeAction.text = "增加 / 修改"
        } else if (canViewDetail) {
            binding.btnTreeAction.text = "查看家谱"
            // 9 is outside the -1..2 range, so updateTreeButton and onTreeButtonClick both fall to
            // their else branches ("查看家谱" and goTree).
            viewApplyStatus = 9
            viewApplyCanView = true
        } else {
            // Until the status returns, the button keeps the text from the layout or from an
            // earlier bind.
            loadViewApplyStatus()  // 无权查看 → 按状态显示 申请浏览/申请中…
        }
    }

    /** 家谱还没有首个成员 → 引导编委去创建 */
    private fun promptFirstMemberIfMissing(d: Map<String, Any?>) {
        // Only committee users are prompted, and only when firstPersonName is null or empty.
        if (!currentIsCommittee) return
        val fn = d["firstPersonName"] as? String
        if (!fn.isNullOrEmpty()) return
        // 同一家谱只提醒一次，避免每次回到详情页都弹
        val sp = getSharedPreferences("family_first_member", 0)
        val key = "asked_$familyId"
        if (sp.getBoolean(key, false)) return
        // The flag is written before the editor opens, so backing out of the editor without
        // creating a member still suppresses later prompts.
        sp.edit().putBoolean(key, true).apply()
        startActivity(Intent(this, FamilyProfileActivity::class.java).apply {
            putExtra("familyId", familyId)
            putExtra("openFirstMember", true)
        })
    }

    /**
     * Also runs right after onCreate, which makes it the first load as well as the refresh when
     * the user comes back.
     */
    override fun onResume() {
        super.onResume()
        // 回到页面时重新拉取详情
        loadDetail()
    }

    /**
     * The grid is cleared and rebuilt from scratch, so calling this again never duplicates
     * buttons.
     */
    private fun buildActions() {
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
            // onActionClick dispatches on the label text, so every label here must match one of
            // its when branches exactly.
            view.setOnClickListener { onActionClick(label) }
            val params = GridLayout.LayoutParams().apply {
                // A width of 0 with column weight 1 makes cells share each row's width equally.
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                width = 0; height = GridLayout.LayoutParams.WRAP_CONTENT
                // Adds 2dp of space above and below each cell, converted to pixels with the screen
                // density.
                setMargins(0, (2 * density).toInt(), 0, (2 * density).toInt())
            }
            view.layoutParams = params
            binding.glActions.addView(view)
        }
    }

    private fun onActionClick(label: String) {
        when (label) {
            "查看册谱" -> {
                // Without direct view rights, the catalog opens only through
                // FamilyViewApplyHelper's first callback; its second callback refreshes the
                // application status instead.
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
                // The group screen also receives a fixed title.
                putExtra("familyId", familyId); putExtra("groupName", "家族群")
            })
            "修改家谱" -> {
                // Checked again here, although buildActions shows this label only to committee
                // users.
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
        RetrofitClient.api.familyCollectToggle(session.userId, familyId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        @Suppress("UNCHECKED_CAST")
                        val data = body["data"] as? Map<String, Any?>
                        // The local flag comes from the response's collected field, not from
                        // flipping the old value; a missing field gives false and the toast
                        // "已取消收藏".
                        isCollected = data?.get("collected") as? Boolean ?: false
                        toast(if (isCollected) "已收藏" else "已取消收藏")
                        // 收藏后按钮 label 要从「收藏」变「已收藏」，重新渲染
                        buildActions()
                    } else {
                        // Falls back to "操作失败" when the body or its msg is missing.
                        toast(body?.get("msg")?.toString() ?: "操作失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * fallbackSurname is used only for the placeholder shown when the list is empty.
     */
    private fun renderCommittee(d: Map<String, Any?>, fallbackSurname: String) {
        binding.llCommittee.removeAllViews()
        @Suppress("UNCHECKED_CAST")
        val committeeList = d["committeeList"] as? List<Map<String, Any?>> ?: emptyList()
        // An empty or missing list shows one avatar with no image, level 1 and the family surname.
        if (committeeList.isEmpty()) {
            // 占位：用 AvatarBadgeHelper 生成圆底姓氏
            val view = layoutInflater.inflate(R.layout.item_committee_avatar, binding.llCommittee, false)
            val fl = view.findViewById<FrameLayout>(R.id.fl_avatar)
            view.findViewById<TextView>(R.id.tv_avatar_name).visibility = android.view.View.GONE
            AvatarBadgeHelper.applySmall(fl, "", 1, fallbackSurname)
            binding.llCommittee.addView(view)
            return
        }
        for (c in committeeList) {
            val view = layoutInflater.inflate(R.layout.item_committee_avatar, binding.llCommittee, false)
            val avatar = c["avatar"] as? String ?: ""
            // A missing level is treated as 1.
            val level = (c["level"] as? Double)?.toInt() ?: 1
            val currentName = c["surname"] as? String ?: ""
            // When userId is missing it becomes 0 and the avatar click does nothing.
            val uid = (c["userId"] as? Double)?.toLong() ?: 0
            // 去掉名字文字，只显示头像 + 等级角标
            view.findViewById<TextView>(R.id.tv_avatar_name).visibility = android.view.View.GONE
            val fl = view.findViewById<FrameLayout>(R.id.fl_avatar)
            // 头像外框 56dp，底部留 6dp
            val dp = resources.displayMetrics.density
            // Each avatar frame is 56dp square, and the root gets 6dp of bottom padding below it.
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
        // An empty or missing tree leaves the area blank but still clickable.
        if (tree.isEmpty()) return

        // Members are grouped by generation, and a missing generation counts as 1. toSortedMap
        // orders the rows ascending: generations 3, 1, 2 become rows 1, 2, 3, and members in a row
        // keep the server's order.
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
                // Only gender 2 gets the daughter colour and icon; 1, a missing value or any other
                // value uses the son styling.
                val gender = (m["gender"] as? Double)?.toInt() ?: 1
                val avatar = m["avatar"] as? String ?: ""
                // 编号为空时隐藏整行，避免空白
                val codeView = node.findViewById<TextView>(R.id.tv_member_code)
                // A blank code hides its line so the card has no empty gap; VISIBLE is set again
                // explicitly in the else branch.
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
                    // When the URL fails to load, the same gendered icon used as the placeholder
                    // is shown.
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

    /**
     * Checks run in order: committee first, then direct view rights, and only then the application
     * status.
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
                // Status 1 without canView means the approval has expired, so the user applies
                // again.
                if (viewApplyCanView) goTree() else showApplyDialog()  // 过期 → 重申
            }
            2 -> confirmReapply()              // 被拒绝 → 重申
            else -> goTree()
        }
    }

    /** 拉本人对该家谱的查看申请状态（按钮文案依据） */
    private fun loadViewApplyStatus() {
        // On a non-200 or data-less response, nothing changes and the button text is not
        // refreshed.
        RetrofitClient.api.familyViewMyStatus(familyId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                if (body != null && body["code"] == 200.0) {
                    @Suppress("UNCHECKED_CAST")
                    val data = body["data"] as? Map<String, Any?>
                    if (data != null) {
                        // A missing status becomes -1, which shows "申请浏览" and opens the apply
                        // dialog on click.
                        viewApplyStatus = (data["status"] as? Double)?.toInt() ?: -1
                        viewApplyStatusText = data["statusText"] as? String ?: ""
                        viewApplyCanView = data["canView"] as? Boolean ?: false
                        viewApplyId = (data["applyId"] as? Double)?.toLong() ?: 0
                        runOnUiThread { updateTreeButton() }
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                // On failure the button is redrawn from whatever status values are already stored.
                runOnUiThread { updateTreeButton() }  // 按当前状态刷新文案
            }
        })
    }

    private fun updateTreeButton() {
        binding.btnTreeAction.text = when (viewApplyStatus) {
            -1 -> "申请浏览"
            0 -> "申请中...（点击查看）"
            // The server's statusText is shown as it is; an empty string leaves the button blank.
            1 -> if (viewApplyCanView) viewApplyStatusText else "授权已过期（重新申请）"
            2 -> "申请被拒绝（重新申请）"
            else -> "查看家谱"
        }
    }

    /** 弹出查看申请对话框，提交后刷新申请状态 */
    private fun showApplyDialog() {
        // The helper's callback reloads the status, so the button text follows the new
        // application.
        FamilyViewApplyHelper.showApplyDialog(this, familyId) { loadViewApplyStatus() }
    }

    /** 重新申请确认弹窗（申请被拒绝 → 重新申请） */
    private fun confirmReapply() {
        // Cancelling leaves the status at 2, so the next tap asks again.
        android.app.AlertDialog.Builder(this)
            .setTitle("重新申请")
            .setMessage("上次申请被拒绝，是否重新提交申请？")
            .setPositiveButton("重新申请") { _, _ -> showApplyDialog() }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The method first tries one line, shrinking from 22sp by 1sp down to 12sp. If the name still
     * does not fit, it switches to two lines and shrinks from 18sp against a budget of twice the
     * width times 0.95. Example: 300px available gives a two-line budget of 570px; a name that is
     * still wider at 12sp keeps 12sp.
     */
    private fun fitFamilyNameText(text: String) {
        val tv = binding.tvFamilyName
        tv.post {
            val availableWidth = tv.width - tv.paddingLeft - tv.paddingRight
            // Before layout the width is 0 or less, so the previous size and line count are kept.
            if (availableWidth <= 0) return@post

            val paint = TextPaint(tv.paint)
            val maxTextSize = 22f
            val minTextSize = 12f
            var textSize = maxTextSize
            // The paint measures in pixels, so each sp size is multiplied by scaledDensity;
            // tv.textSize is assigned in sp.
            paint.textSize = maxTextSize * resources.displayMetrics.scaledDensity
            tv.maxLines = 1
            while (textSize > minTextSize && paint.measureText(text) > availableWidth) {
                textSize -= 1f
                paint.textSize = textSize * resources.displayMetrics.scaledDensity
            }
            // This check catches both a fit found by the loop and a fit at exactly 12sp, which the
            // loop stops at without testing.
            if (paint.measureText(text) <= availableWidth) {
                tv.textSize = textSize
                return@post
            }

            tv.maxLines = 2
            textSize = 18f
            paint.textSize = textSize * resources.displayMetrics.scaledDensity
            // measureText measures the whole name on one line, so this only estimates how it
            // wraps; the 0.95 factor leaves room for line-break loss.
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
            // The name is read from the header view, so it is empty if the detail has not loaded
            // yet.
            putExtra("familyId", familyId)
            putExtra("familyName", binding.tvFamilyName.text.toString())
            putExtra("familySurname", familySurname)
            // Edit rights on the tree follow committee membership only.
            putExtra("canEdit", currentIsCommittee)
            putExtra("canViewDetail", canViewDetail)
        })
    }

    /**
     * 把世代数转成中文世代名，每字之间换行，便于竖排从上到下读。
     */
    private fun generationToChinese(g: Int): String = CnNum.generation(g).toCharArray().joinToString("\n")

    /**
     * Always uses the short duration.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
