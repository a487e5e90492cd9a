/*
 * Shows the detail screen of one master lineage, whose id arrives as the "masterId" intent extra.
 * Each time the screen resumes, loadDetail fetches the lineage, and bindData fills the book card,
 * info lines, intro, stats, committee avatars, generation tree and action grid from the returned
 * map. bindData also stores the name, permission flags, follow state, group id and approval mode
 * in fields, and the later click handlers read those fields, so they act on whatever the last
 * successful load returned. Viewing actions can pass through MasterViewApplyHelper when approval
 * mode is on. Sharing builds a cover first, then opens the share sheet, and can claim a share
 * reward afterwards.
 */
package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityMasterDetailBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.AvatarBadgeHelper
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.MasterViewApplyHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.ShareCoverGenerator
import com.obdavia.jiapu.util.ShareHelper
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toIntSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MasterDetailActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMasterDetailBinding
    private lateinit var session: SessionManager
    /**
     * masterId stays 0 when the extra is missing, and several handlers refuse to act while it is
     * not positive; groupId is 0 until a load supplies one.
     */
    private var masterId = 0L; private var groupId = 0L
    /**
     * Set by each bindData; either flag being true switches the action grid, the committee link
     * text and the tree button to their manage variants.
     */
    private var isCommittee = false; private var isOwner = false
    private var isFollowing = false
    private var needApplyMode = false  // true=要看谱需审批，false=直接可看
    private var masterName = ""
    // 谱简介统计（观看 / 点赞 / 评论）
    private var masterViewCount = 0
    private var masterLikeCount = 0
    private var masterCommentCount = 0

    /**
     * Registered as a property initializer so registration happens before the activity starts,
     * which the Activity Result API requires; only MasterProfileActivity is launched through it.
     */
    private val editLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // 从编辑页返回，重新加载
            loadDetail()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMasterDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        // Read only here; every later request and intent uses this value.
        masterId = intent.getLongExtra("masterId", 0)

        binding.ivBack.setOnClickListener { finish() }
        binding.tvCommitteeMore.setOnClickListener { goCommittee() }
        binding.btnTreeAction.setOnClickListener { onViewTree() }
        binding.ivShare.setOnClickListener { doShareMaster() }
    }

    /** 分享师承谱 */
    private fun doShareMaster() {
        // masterId comes from the intent, but the title is read from the TextView that bindData
        // fills, so a share before the first load falls back to the default name.
        if (masterId <= 0) { toast("师承谱信息未加载完成"); return }
        val name = binding.tvMasterName.text?.toString()?.trim().orEmpty().ifEmpty { "师承谱" }
        val url = ""
        val title = "邀请你来看《$name》"
        val subtitle = "我正在「谱天下」查看师承谱《$name》，记录师承世系、续修谱牒。邀请你一起看看，还能一起添丁入谱。"
        // Both callbacks open the same share sheet and differ only in the image list: one cover
        // URL when generation succeeded and returned a non-empty URL, otherwise none.
        // runOnUiThread keeps the dialog on the main thread whichever thread the generator calls
        // back on.
        ShareCoverGenerator.generateAndUpload(this, url, name, 0L,
            onDone = { coverUrl -> runOnUiThread { ShareHelper.show(this, title, subtitle, session.getUserId(), if (coverUrl.isEmpty()) emptyList() else listOf(coverUrl), onShared = { ch -> claimShareReward(ch) }, refMasterId = masterId) } },
            onError = { runOnUiThread { ShareHelper.show(this, title, subtitle, session.getUserId(), emptyList(), onShared = { ch -> claimShareReward(ch) }, refMasterId = masterId) } }
        )
    }

    /** 领取分享奖励 */
    private fun claimShareReward(channel: Int) {
        // Called from the share sheet with the chosen channel; the first argument is passed to the
        // API as is.
        RetrofitClient.api.shareReward(2, masterId, channel).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                // A null body is dropped silently, and so is a network failure below, so a missed
                // reward never interrupts the user.
                val r = response.body() ?: return
                // Gson parses untyped JSON numbers into Double, so the code is compared with
                // 200.0; an Int 200 would never match.
                if (r["code"] != 200.0) {
                    val msg = r["msg"]?.toString()
                    if (!msg.isNullOrEmpty()) runOnUiThread { Toast.makeText(this@MasterDetailActivity, msg, Toast.LENGTH_SHORT).show() }
                    return
                }
                val d = r["data"] as? Map<String, Any> ?: return
                // needWechat wins over message: when it is true, only the fixed hint is shown,
                // even if the server also sent a message.
                val needWechat = d["needWechat"] as? Boolean ?: false
                val message = d["message"] as? String ?: ""
                runOnUiThread {
                    if (needWechat) Toast.makeText(this@MasterDetailActivity, "分享到「微信好友」才能获得 5 个入谱名额哦", Toast.LENGTH_LONG).show()
                    else if (message.isNotEmpty()) Toast.makeText(this@MasterDetailActivity, message, Toast.LENGTH_LONG).show()
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {}
        })
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the screen after returning from any pushed page, for
        // example after toggling items in the book or section editors.
        loadDetail()
    }

    private fun loadDetail() {
        RetrofitClient.api.masterDetail(masterId, session.getUserId()).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                // A missing body or a code other than 200.0 closes the screen; a 200 whose data is
                // not a map returns without any UI change.
                if (body != null && body["code"] == 200.0) {
                    val d = body["data"] as? Map<String, Any> ?: return
                    runOnUiThread { bindData(d) }
                } else { runOnUiThread { toast("师承谱不存在"); finish() } }
            }
            // A network failure only shows a toast and keeps the screen open with whatever it
            // showed before.
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) { runOnUiThread { toast("网络错误：" + t.message) } }
        })
    }

    /**
     * Runs on every successful load, so each container it renders is cleared first to avoid
     * duplicated rows after repeated resumes.
     */
    private fun bindData(d: Map<String, Any?>) {
        val name = d["name"] as? String ?: ""
        masterName = name
        val coverUrl = d["coverUrl"] as? String ?: ""
        val industry = d["industry"] as? String ?: ""
        val branch = d["branch"] as? String ?: ""
        val region = d["region"] as? String ?: ""
        val intro = d["intro"] as? String ?: ""
        val firstPerson = d["firstPersonName"] as? String ?: ""
        val familyCode = d["familyCode"] as? String ?: ""
        val memberCount = d["memberCount"].toIntSafe()
        val maleCount = d["maleCount"].toIntSafe()
        val femaleCount = d["femaleCount"].toIntSafe()
        isCommittee = d["isCommittee"] as? Boolean ?: false
        isOwner = d["isOwner"] as? Boolean ?: false
        binding.tvCommitteeMore.text = if (isCommittee || isOwner) "管理" else "更多"
        isFollowing = d["isFollowing"] as? Boolean ?: false
        // Numeric fields arrive as Double from Gson, so groupId is cast through Double; any other
        // type yields 0 and disables the chat entry.
        groupId = (d["groupId"] as? Double)?.toLong() ?: 0L
        needApplyMode = d["needApply"] as? Boolean == true

        // 书籍卡片
        binding.tvMasterName.text = name
        // Names longer than five characters are cut to four plus an ellipsis: "ABCDEFG" becomes
        // "ABCD…", while a five-character name stays whole.
        val shortTitle = if (name.length > 5) name.substring(0, 4) + "…" else name
        // Joining characters with newlines stacks the title vertically on the book spine, one
        // character per line.
        binding.tvBookTitle.text = shortTitle.toCharArray().joinToString("\n")
        // A cover image hides the vertical title; without one the placeholder cover shows and the
        // title overlays it.
        if (coverUrl.isNotEmpty()) {
            binding.tvBookTitle.visibility = View.GONE
            GlideSafe.of(this).load(ImageUrlHelper.fix(coverUrl))
                .placeholder(R.drawable.img_book_cover)
                .into(binding.ivCover)
        } else {
            binding.tvBookTitle.visibility = View.VISIBLE
            binding.ivCover.setImageResource(R.drawable.img_book_cover)
        }
        // 信息行（简洁版：谱号、可见性、行业、派系、地区、首人、更新时间 + 底部统计）
        binding.tvLine1.text = "谱号：" + familyCode.ifEmpty { "—" }
        // 可见性标签（全网公开 / 不公开）
        val visibility = (d["visibility"] as? Double)?.toInt() ?: 1
        binding.tvVisibility.visibility = View.VISIBLE
        // Only the value 3 gives the private label; any other value, including a missing field
        // which defaults to 1, shows the public label.
        when (visibility) {
            3 -> { binding.tvVisibility.text = "不公开"; binding.tvVisibility.setTextColor(0xFFFFB4B4.toInt()); binding.tvVisibility.background = android.graphics.drawable.GradientDrawable().apply { cornerRadius = resources.displayMetrics.density * 8f; setColor(0x33FF6B6B) } }
            else -> { binding.tvVisibility.text = "全网公开"; binding.tvVisibility.setTextColor(0xFFBFE9C6.toInt()); binding.tvVisibility.background = android.graphics.drawable.GradientDrawable().apply { cornerRadius = resources.displayMetrics.density * 8f; setColor(0x339BE8A8) } }
        }
        // 审批模式下，点击可见性标签打开申请引导
        if (needApplyMode) {
            // The listener is attached only in approval mode; both callbacks reload the detail so
            // the screen reflects the outcome of the apply flow.
            binding.tvVisibility.isClickable = true
            binding.tvVisibility.setOnClickListener { MasterViewApplyHelper.guideIfNeeded(this, masterId, false, { loadDetail() }, { loadDetail() }) }
        }
        binding.tvLine2.text = "行业：" + industry.ifEmpty { "—" }
        binding.tvLine3.text = "派系：" + branch.ifEmpty { "—" }
        binding.tvLine4.text = "地区：" + region.ifEmpty { "—" }
        binding.tvLine5.text = "入谱第一人：" + firstPerson.ifEmpty { "—" }
        // 更新时间
        val updateTime = d["updateTime"] as? String ?: ""
        binding.tvLine6.text = "更新时间：" + updateTime.ifEmpty { "—" }
        binding.tvStatsMember.text = "入谱：$memberCount"
        binding.tvStatsMale.text = "男：$maleCount"
        binding.tvStatsFemale.text = "女：$femaleCount"

        // 谱简介：含 <img> / <b> / <font> / <p> / <div> 时用 WebView，否则 TextView
        binding.llIntroWrap.visibility = View.VISIBLE
        // The checks are exact substrings, so "<p>" counts as rich content but "<p class='x'>"
        // alone does not and would go to the plain TextView.
        val hasRichContent = intro.contains("<img") || intro.contains("<b>") || intro.contains("<font") || intro.contains("<p>") || intro.contains("<div>")
        if (hasRichContent && intro.isNotEmpty()) {
            binding.tvIntro.visibility = View.GONE; binding.wvIntro.visibility = View.VISIBLE
            // The intro is inserted into the HTML template as is.
            binding.wvIntro.settings.javaScriptEnabled = false
            binding.wvIntro.isVerticalScrollBarEnabled = false
            binding.wvIntro.isHorizontalScrollBarEnabled = false
            // Returning false leaves the touch for the WebView's own handling, and allowing the
            // parent to intercept keeps the scroll container in control of scrolling.
            binding.wvIntro.setOnTouchListener { v, event ->
                v.parent?.requestDisallowInterceptTouchEvent(false)
                false  // 不消费事件，让父布局正常分发（点击进入浏览页）
            }
            // 内容控制在约 3 行高：max-height 按行高算（13px*1.6*3 ≈ 62px，略放宽 66px）；图片最大宽 38%
            val html = """<html><head><meta charset='utf-8'><style>body{margin:0;padding:0;font-size:13px;line-height:1.6;color:#2B1B12;}img{max-width:38%;height:auto;border-radius:6px;margin:2px 4px 2px 0;display:inline-block;}#c{max-height:66px;overflow:hidden;}</style></head><body><div id='c'>$intro</div></body></html>"""
            // A null base URL loads the string as a standalone document.
            binding.wvIntro.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            // For rich content the more link is always shown, because the clipped HTML height
            // cannot be measured like TextView lines.
            binding.tvIntroMore.visibility = View.VISIBLE
        } else {
            binding.tvIntro.visibility = View.VISIBLE; binding.wvIntro.visibility = View.GONE
            binding.tvIntro.text = intro.ifEmpty { "暂无简介" }
            // The placeholder text and the real intro use different colors, chosen by whether the
            // intro is empty.
            binding.tvIntro.setTextColor(if (intro.isEmpty()) 0xFF9A8A76.toInt() else 0xFF2B1B12.toInt())
        }
        // 读取服务端数据
        masterViewCount = (d["viewCount"] as? Double)?.toInt() ?: 0
        masterLikeCount = (d["likeCount"] as? Double)?.toInt() ?: 0
        masterCommentCount = (d["commentCount"] as? Double)?.toInt() ?: 0
        // 判断是否需要显示"详情"按钮（纯文本 3 行以上或超 90 字）
        if (!hasRichContent) {
            // 纯文本：post 确保布局完成后判断行数
            binding.tvIntro.post {
                // layout is null until the TextView has been measured, and then the line count
                // reads as 0; posting runs this after layout so the count is real.
                val lines = binding.tvIntro.layout?.lineCount ?: 0
                // Shown when the intro is non-empty and either wraps to at least three lines or
                // exceeds 90 characters: a 100-character intro on two lines shows it, and a
                // 40-character intro on one line does not.
                binding.tvIntroMore.visibility = if (intro.length > 0 && (lines >= 3 || intro.length > 90)) View.VISIBLE else View.GONE
            }
        }
        // 底部统计拼到一行（只用服务端返回的真实数据）
        binding.tvIntroStats.text = "观看 $masterViewCount · 点赞 $masterLikeCount · 评论 $masterCommentCount"
        // 点击跳转简介详情页
        val goIntro = { 
            val i = android.content.Intent(this, MasterIntroActivity::class.java)
            i.putExtra("intro", intro)
            i.putExtra("viewCount", masterViewCount)
            i.putExtra("likeCount", masterLikeCount)
            i.putExtra("commentCount", masterCommentCount)
            i.putExtra("masterId", masterId)
            i.putExtra("isCommittee", isCommittee)
            i.putExtra("masterName", masterName)
            i.putExtra("industry", d["industry"] as? String ?: "")
            i.putExtra("branch", d["branch"] as? String ?: "")
            i.putExtra("region", d["region"] as? String ?: "")
            i.putExtra("firstPersonName", d["firstPersonName"] as? String ?: "")
            i.putExtra("generation", (d["generation"] as? Double)?.toInt() ?: 1)
            startActivity(i)
        }
        // All three views open the same intro page, so a tap anywhere on the intro area navigates.
        binding.tvIntroMore.setOnClickListener { goIntro() }
        binding.tvIntro.setOnClickListener { goIntro() }
        binding.wvIntro.setOnClickListener { goIntro() }

        // 渲染各块
        renderSections(d)
        // Order matters little, but buildActions must come after the flags above are set because
        // it reads isCommittee, isOwner, isFollowing and needApplyMode.
        renderCommittee(d)
        renderTree(d)
        buildActions()

        // 世系按钮文案按权限区分
        binding.btnTreeAction.text = if (isCommittee || isOwner) "修改/添加师承谱" else "查看师承谱"
    }

    /**
     * Opens the news list for this lineage and does not check permissions; the list page receives
     * only the id.
     */
    private fun onOpenNews() {
        if (masterId <= 0) { toast("师承谱ID无效"); return }
        val intent = Intent(this, MasterNewsListActivity::class.java)
        intent.putExtra("masterId", masterId)
        startActivity(intent)
    }

    /**
     * canEdit is computed at click time from the flags of the last load.
     */
    private fun openCelebrityList() {
        if (masterId <= 0) { toast("师承谱ID无效"); return }
        val intent = Intent(this, MasterSectionListActivity::class.java)
        intent.putExtra("masterId", masterId)
        intent.putExtra("kind", "celebrity")
        intent.putExtra("title", "名家")
        intent.putExtra("canEdit", isCommittee || isOwner)
        startActivity(intent)
    }

    /**
     * Non-managers get the read-only section list under viewKind, while managers go to the figure
     * editor with kind; in this file both callers pass "patriarch" for both.
     */
    private fun openFigure(kind: String, viewKind: String, title: String) {
        if (!isCommittee && !isOwner) { openSection(viewKind, title); return }
        val intent = Intent(this, MasterFigureEditActivity::class.java)
        intent.putExtra("masterId", masterId)
        intent.putExtra("kind", kind)
        startActivity(intent)
    }

    private fun openPrefaceList() {
        val intent = Intent(this, MasterSectionListActivity::class.java)
        intent.putExtra("masterId", masterId)
        intent.putExtra("kind", "preface")
        intent.putExtra("title", "谱序")
        intent.putExtra("canEdit", isCommittee || isOwner)
        startActivity(intent)
    }

    /**
     * Shared by the generation table and the read-only figure view; kind selects the content and
     * title labels the list page.
     */
    private fun openSection(kind: String, title: String) {
        if (masterId <= 0) { toast("师承谱ID无效"); return }
        val intent = Intent(this, MasterSectionListActivity::class.java)
        intent.putExtra("masterId", masterId)
        intent.putExtra("title", title)
        intent.putExtra("kind", kind)
        intent.putExtra("canEdit", isCommittee || isOwner)
        startActivity(intent)
    }

    // ═════════════ 操作按钮 ═════════════

    private fun onViewApplyList() {
        if (masterId <= 0) { toast("师承谱ID无效"); return }
        val intent = Intent(this, MasterViewApplyListActivity::class.java)
        intent.putExtra("masterId", masterId)
        startActivity(intent)
    }

    // 服务端返回 true=审批模式；false=直接可看；非把控人且开启审批 → 弹申请弹窗后才能继续
    private fun buildActions() {
        // Clearing first lets onToggleFollow call this again to refresh the follow label without
        // duplicating cells.
        binding.glActions.removeAllViews()
        val density = resources.displayMetrics.density
        // Each cell gets a column spec with weight 1 and width 0, so the grid splits its columns
        // evenly. Margins are 2dp horizontal and 6dp vertical; at density 3 that is 6px and 18px.
        fun row(label: String, iconRes: Int, action: () -> Unit) {
            val v = layoutInflater.inflate(com.obdavia.jiapu.R.layout.item_family_action, binding.glActions, false)
            v.findViewById<android.widget.ImageView>(com.obdavia.jiapu.R.id.iv_action_icon).setImageResource(iconRes)
            v.findViewById<android.widget.TextView>(com.obdavia.jiapu.R.id.tv_action_label).text = label
            v.setOnClickListener { action() }
            val lp = android.widget.GridLayout.LayoutParams()
            lp.columnSpec = android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED, 1f)
            lp.width = 0; lp.height = android.widget.GridLayout.LayoutParams.WRAP_CONTENT
            val m = (2f * density).toInt(); val vm = (6f * density).toInt()
            lp.setMargins(m, vm, m, vm)
            v.layoutParams = lp
            binding.glActions.addView(v)
        }
        // 需要审批：先走申请引导；直接可看：直接执行
        fun guarded(action: () -> Unit) {
            // Outside approval mode the action runs at once; in approval mode the helper gets
            // loadDetail as its first callback and the action as its second.
            if (needApplyMode) {
                MasterViewApplyHelper.guideIfNeeded(
                    this, masterId, false,
                    { loadDetail() },
                    { action() }
                )
            } else { action() }
        }

        // Managers get editing entries, including profile edit as the last cell; other users get
        // viewing entries and a follow toggle whose label reflects isFollowing.
        if (isCommittee || isOwner) {
            row("修改册谱", com.obdavia.jiapu.R.drawable.ic_action_catalog) { onEditBook() }
            row("谱序", com.obdavia.jiapu.R.drawable.ic_action_preface) { openPrefaceList() }
            row("班辈表", com.obdavia.jiapu.R.drawable.ic_action_generation) { openSection("generation", "班辈表") }
            row("祖师爷", com.obdavia.jiapu.R.drawable.ic_action_merit) { openFigure("patriarch", "patriarch", "祖师爷") }
            row("名家", com.obdavia.jiapu.R.drawable.ic_action_photo) { openCelebrityList() }
            row("新闻中心", com.obdavia.jiapu.R.drawable.ic_action_merit) { onOpenNews() }
            row("聊天群", com.obdavia.jiapu.R.drawable.ic_action_group) { onChatGroup() }
            row("修改师承谱", com.obdavia.jiapu.R.drawable.ic_action_edit_family) { onEditMasterMore() }
        } else {
            // Only this viewing entry is wrapped in guarded, and onViewBook also calls the apply
            // helper itself.
            row("查看册谱", com.obdavia.jiapu.R.drawable.ic_action_catalog) { guarded { onViewBook() } }
            row("谱序", com.obdavia.jiapu.R.drawable.ic_action_preface) { openPrefaceList() }
            row("班辈表", com.obdavia.jiapu.R.drawable.ic_action_generation) { openSection("generation", "班辈表") }
            row("祖师爷", com.obdavia.jiapu.R.drawable.ic_action_merit) { openFigure("patriarch", "patriarch", "祖师爷") }
            row("名家", com.obdavia.jiapu.R.drawable.ic_action_photo) { openCelebrityList() }
            row("新闻动态", com.obdavia.jiapu.R.drawable.ic_action_merit) { onOpenNews() }
            row("聊天群", com.obdavia.jiapu.R.drawable.ic_action_group) { onChatGroup() }
            row(if (isFollowing) "已收藏" else "收藏", com.obdavia.jiapu.R.drawable.ic_action_star) { onToggleFollow() }
        }
    }

    private fun onEditMaster() {
        openProfileEdit()
    }

    /**
     * Launched through editLauncher so an OK result triggers a reload.
     */
    private fun openProfileEdit() {
        val intent = android.content.Intent(this, MasterProfileActivity::class.java)
        intent.putExtra("masterId", masterId)
        editLauncher.launch(intent)
    }

    // 修改册谱
    private fun onEditBook() {
        val intent = android.content.Intent(this, MasterBookActivity::class.java)
        intent.putExtra("masterId", masterId)
        intent.putExtra("title", masterName)
        startActivity(intent)
    }

    // 修改师承谱基本信息
    private fun onEditMasterMore() {
        openProfileEdit()
    }

    /**
     * The tree page is opened from the callback that MasterViewApplyHelper is given; the button,
     * the tree container and every tree node all come here.
     */
    private fun onViewTree() {
        // 经看谱审批引导后进入世系页
        MasterViewApplyHelper.guideIfNeeded(this, masterId, false) {
            val intent = android.content.Intent(this, MasterTreeActivity::class.java)
            intent.putExtra("masterId", masterId)
            intent.putExtra("masterName", masterName)
            startActivity(intent)
        }
    }

    // 查看册谱
    private fun onViewBook() {
        MasterViewApplyHelper.guideIfNeeded(this, masterId, false) {
            val intent = android.content.Intent(this, MasterBookActivity::class.java)
            intent.putExtra("masterId", masterId)
            intent.putExtra("title", masterName)
            startActivity(intent)
        }
    }

    /**
     * LoginPrompt.require gates the call; when it returns false nothing is sent.
     */
    private fun onToggleFollow() {
        if (!com.obdavia.jiapu.util.LoginPrompt.require(this)) return
        // The request is chosen from the current state: unfollow when following, follow otherwise.
        val call = if (isFollowing) RetrofitClient.api.masterUnfollow(masterId,
            session.getUserId()) else RetrofitClient.api.masterFollow(masterId, session.getUserId())
        call.enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        val d = body["data"] as? Map<*, *>
                        // The server's "following" value is preferred; if it is absent the local
                        // state is simply flipped.
                        isFollowing = d?.get("following") as? Boolean ?: !isFollowing
                        toast(if (isFollowing) "已收藏" else "已取消收藏")
                        // Rebuilding the grid updates the follow cell's label, which is fixed when
                        // the cell is created.
                        buildActions()
                    } else { toast(body?.get("msg")?.toString() ?: "操作失败") }
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：" + t.message) }
            }
        })
    }

    /**
     * Requires login and a positive groupId from the last load before opening the family group
     * page with the lineage name as title.
     */
    private fun onChatGroup() {
        if (!com.obdavia.jiapu.util.LoginPrompt.require(this)) return
        if (groupId <= 0) { toast("该师承谱还没有群"); return }
        val intent = android.content.Intent(this, com.obdavia.jiapu.ui.family.FamilyGroupActivity::class.java)
        intent.putExtra("groupId", groupId)
        intent.putExtra("title", masterName + " 群")
        startActivity(intent)
    }

    private fun applyJoinGroup() {
        // Sends a join request for groupId; the server message is shown when present, with fixed
        // texts otherwise.
        RetrofitClient.api.groupApply(groupId, session.getUserId()).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) { toast(body["msg"]?.toString() ?: "申请已发送，等待群主同意") }
                    else { toast(body?.get("msg")?.toString() ?: "申请失败") }
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：" + t.message) }
            }
        })
    }

    private fun openGroupChat() {
        val intent = android.content.Intent(this,
            com.obdavia.jiapu.ui.message.GroupChatActivity::class.java)
        intent.putExtra("groupId", groupId)
        intent.putExtra("title", masterName + " 群")
        startActivity(intent)
    }

    // ═════════════ 板块渲染（当前隐藏） ═════════════

    private fun renderSections(d: Map<String, Any?>) {
        // The sections container is emptied and hidden on every bind, so the map passed in is not
        // read.
        binding.llSections.removeAllViews()
        binding.llSections.visibility = View.GONE
    }

    // 点击放大看图（全屏深色背景，再点关闭）
    private fun showImagePreview(url: String) {
        // An empty URL shows nothing; otherwise the image fills a full-screen black dialog, and
        // tapping it closes the dialog.
        if (url.isEmpty()) return
        val density = resources.displayMetrics.density
        val iv = android.widget.ImageView(this).apply {
            adjustViewBounds = true
            scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(0xFF000000.toInt())
            // At density 2 the 4dp padding is 8px on each side.
            setPadding(4.dp(density), 4.dp(density), 4.dp(density), 4.dp(density))
        }
        GlideSafe.of(this).load(ImageUrlHelper.fix(url)).into(iv)
        val dialog = Dialog(this).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(iv)
            window?.apply {
                setBackgroundDrawable(android.graphics.drawable.ColorDrawable(0xFF000000.toInt()))
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }
        iv.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    // ════════════ 解析 ════════════

    // 解析图片 JSON 数组
    private fun parseImageList(json: String): List<String> {
        // Empty input and "[]" return early; malformed JSON falls into the catch, and a null
        // result from Gson, for example for the JSON text null, also becomes an empty list.
        if (json.isEmpty() || json == "[]") return emptyList()
        return try {
            val type = object : com.google.gson.reflect.TypeToken<List<String>>() {}.type
            Gson().fromJson<List<String>>(json, type) ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    // ════════════ 委员 ════════════

    private fun renderCommittee(d: Map<String, Any?>) {
        // Cleared first because bindData runs again on every resume.
        binding.llCommittee.removeAllViews()
        val list = d["committeeList"] as? List<Map<String, Any?>> ?: emptyList()
        // With no committee members, one placeholder avatar is drawn with an empty URL, level 1
        // and an empty surname, and it has no click handler.
        if (list.isEmpty()) {
            // 空占位
            val v = layoutInflater.inflate(R.layout.item_committee_avatar, binding.llCommittee, false)
            val fl = v.findViewById<FrameLayout>(R.id.fl_avatar)
            v.findViewById<TextView>(R.id.tv_avatar_name).visibility = View.GONE
            AvatarBadgeHelper.applySmall(fl, "", 1, "")
            binding.llCommittee.addView(v)
            return
        }
        for (m in list) {
            val v = layoutInflater.inflate(R.layout.item_committee_avatar, binding.llCommittee, false)
            val avatar = m["avatar"] as? String ?: ""
            // level defaults to 1 and userId to 0 when the fields are missing or not numeric.
            val level = (m["level"] as? Double)?.toInt() ?: 1
            val surname = m["surname"] as? String ?: ""
            val userId = (m["userId"] as? Double)?.toLong() ?: 0L
            // 隐藏下方文字
            v.findViewById<TextView>(R.id.tv_avatar_name).visibility = View.GONE
            // 不裁剪子视图，并在底部留出空间
            val fl = v.findViewById<FrameLayout>(R.id.fl_avatar)
            val density = resources.displayMetrics.density
            // The avatar frame is a 56dp square, 168px at density 3, with 6dp, 18px, of bottom
            // padding on the item.
            val avatarSize = (56f * density).toInt()
            val extraPad = (6f * density).toInt()
            fl.layoutParams = android.widget.LinearLayout.LayoutParams(avatarSize, avatarSize)
            fl.clipChildren = false; fl.clipToPadding = false
            (v as? ViewGroup)?.clipChildren = false; (v as? ViewGroup)?.clipToPadding = false
            v.setPadding(0, 0, 0, extraPad)
            AvatarBadgeHelper.applySmall(fl, avatar, level, surname)
            val targetUserId = userId
            // Only members with a positive userId open a profile; for others the tap does nothing.
            v.setOnClickListener {
                if (targetUserId > 0) {
                    val intent = android.content.Intent(this,
                        com.obdavia.jiapu.ui.message.UserProfileActivity::class.java)
                    intent.putExtra("userId", targetUserId)
                    startActivity(intent)
                }
            }
            binding.llCommittee.addView(v)
        }
    }

    /**
     * Reached from the link whose text is "管理" for managers and "更多" otherwise; both open the same
     * committee page.
     */
    private fun goCommittee() {
        if (masterId <= 0) { toast("师承谱ID无效"); return }
        val intent = android.content.Intent(this,
            com.obdavia.jiapu.ui.home.MasterCommitteeActivity::class.java)
        intent.putExtra("masterId", masterId)
        startActivity(intent)
    }

    // ════════════ 世系树 ════════════

    private fun renderTree(d: Map<String, Any?>) {
        binding.llTree.removeAllViews()
        // 世系容器点击 → 查看师承谱
        binding.llTree.isClickable = true
        binding.llTree.isFocusable = true
        binding.llTree.setOnClickListener { onViewTree() }
        val tree = d["tree"] as? List<Map<String, Any?>> ?: emptyList()
        if (tree.isEmpty()) { return }
        // 按代分组排序
        val grouped = sortedMapOf<Int, MutableList<Map<String, Any?>>>()
        for (t in tree) {
            val gen = (t["generation"] as? Double)?.toInt() ?: 1
            grouped.getOrPut(gen) { mutableListOf() }.add(t)
        }
        for ((gen, list) in grouped) {
            val v = layoutInflater.inflate(R.layout.item_tree_row, binding.llTree, false)
            val tvGen = v.findViewById<TextView>(R.id.tv_generation_label)
            tvGen.text = generationToChinese(gen)
            val llNodes = v.findViewById<LinearLayout>(R.id.ll_nodes)
            for (t in list) {
                val node = layoutInflater.inflate(R.layout.item_tree_node, llNodes, false)
                val displayName = t["name"] as? String ?: ""
                // Only the value 2 selects the daughter drawables; any other value, including a
                // missing gender which defaults to 1, uses the son drawables.
                val gender = (t["gender"] as? Double)?.toInt() ?: 1
                val avatar = t["avatar"] as? String ?: ""
                val artName = t["artName"] as? String ?: ""
                // 隐藏编号，头像下方显示艺名（无则姓名）
                node.findViewById<TextView>(R.id.tv_member_code).visibility = View.GONE
                // The art name is shown when it is not blank; otherwise the real name is shown,
                // which may itself be empty.
                node.findViewById<TextView>(R.id.tv_member_name).text = if (artName.isNotBlank()) artName else displayName
                val iv = node.findViewById<ImageView>(R.id.iv_avatar)
                // 头像底色：男浅蓝、女浅粉
                val avatarColor = if (gender == 2) 0xFFFFE8D6.toInt() else 0xFFDCE6F5.toInt()
                iv.setBackgroundColor(avatarColor)
                if (avatar.isNotEmpty()) {
                    // The gender drawable serves as both placeholder and error image, so a failed
                    // load looks like a node without an avatar.
                    GlideSafe.of(this).load(ImageUrlHelper.fix(avatar))
                        .placeholder(if (gender == 2) R.drawable.ic_avatar_tree_daughter else R.drawable.ic_avatar_tree_son)
                        .error(if (gender == 2) R.drawable.ic_avatar_tree_daughter else R.drawable.ic_avatar_tree_son)
                        .into(iv)
                } else {
                    iv.setImageResource(if (gender == 2) R.drawable.ic_avatar_tree_daughter else R.drawable.ic_avatar_tree_son)
                }
                // 点击整个节点 → 查看师承谱世系（有要看谱审批）
                node.setOnClickListener { onViewTree() }
                // The avatar and the two text views get the same handler as the node, so a tap on
                // any part of the node leads to the tree.
                iv.setOnClickListener { onViewTree() }
                node.findViewById<TextView>(R.id.tv_member_name).setOnClickListener { onViewTree() }
                node.findViewById<TextView>(R.id.tv_member_code).setOnClickListener { onViewTree() }
                llNodes.addView(node)
            }
            binding.llTree.addView(v)
        }
    }

    /**
     * CnNum.generation supplies the label, and the characters are stacked one per line to fit the
     * narrow label column.
     */
    private fun generationToChinese(g: Int): String {
        val zh = com.obdavia.jiapu.util.CnNum.generation(g)
        return zh.toCharArray().joinToString("\n")
    }

    private fun toast(msg: String) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
    /**
     * Converts dp to pixels by truncating, for example 4 at density 2.75 gives 11.
     */
    private fun Int.dp(density: Float): Int = (this * density).toInt()
}
