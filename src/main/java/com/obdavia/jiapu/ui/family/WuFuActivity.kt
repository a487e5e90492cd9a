/*
 * Shows a member's five-generation kinship chart as a 9×9 colored grid and lets the user open the
 * people in each slot. onCreate reads the member, family and surname extras, then loadData fetches
 * the chart and fills centerData and nodesByKey. Once both are filled, render builds one view per
 * slot and matches each slot key against the fixed WUFU_LAYOUT table. Tapping a filled cell goes
 * through onNodeClick to showMemberDetail, which fetches the member and opens a bottom sheet; from
 * the sheet the user can preview photos, open a new chart centered on that member, or send a claim
 * request. Every network callback moves to the UI thread before it touches views or shows a toast.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityWuFuBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toIntSafe
import com.obdavia.jiapu.util.toLongSafe

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 五服图 Activity
 *
 * 9x9 网格布局 + 颜色分级:
 *   - 后端返回 center + nodes[]
 *   - 每个 node 含 (row, col, members[])
 *   - 前端用 GridLayout 渲染 9x9 网格
 *   - 颜色按服数 level 决定 (0=自己, 1~5=一服~五服)
 */
class WuFuActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWuFuBinding
    private lateinit var session: SessionManager

    /**
     * Sent as-is to memberWuFu; it is 0 when the launching Intent has no "memberId" extra.
     */
    private var memberId: Long = 0
    /**
     * Not used to load the chart; it is only passed on to the next chart screen and into the claim
     * request body.
     */
    private var familyId: Long = 0
    private var familySurname: String = ""

    /**
     * Set by loadData and read by render and createCell for its "name", which titles the page and
     * labels the center cell; when it is null, the title uses "" and the center cell uses its
     * table name.
     */
    private var centerData: Map<String, Any?>? = null
    // key = "row_col"
    private val nodesByKey = mutableMapOf<String, Map<String, Any?>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWuFuBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        memberId = intent.getLongExtra("memberId", 0)
        familyId = intent.getLongExtra("familyId", 0)
        familySurname = intent.getStringExtra("familySurname") ?: ""

        binding.ivBack.setOnClickListener { finish() }

        // Runs once per creation, and the grid stays empty until the response arrives.
        loadData()
    }

    private fun loadData() {
        // The response is untyped, so the body is handled as a map from JSON keys to values.
        RetrofitClient.api.memberWuFu(memberId).enqueue(object : Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any?>
                // JSON numbers arrive as Double in this body, so success is tested against 200.0,
                // because a boxed Int 200 would never equal it. Any other code, or a missing body,
                // closes the screen after a toast with the server's msg, which reads "null" when
                // there is none.
                if (body == null || body["code"] != 200.0) {
                    runOnUiThread {
                        toast("加载失败：" + body?.get("msg"))
                        finish()
                    }
                    return
                }
                // If "data" is not a map, the callback returns with no toast and no render, which
                // leaves the grid empty.
                val data = body["data"] as? Map<String, Any?> ?: return
                centerData = data["center"] as? Map<String, Any?>
                val nodes = data["nodes"] as? List<Map<String, Any?>> ?: emptyList()
                // Cleared first so a reload never mixes old and new slots; if two nodes share a
                // row and col, the later one in the list replaces the earlier one.
                nodesByKey.clear()
                nodes.forEach { n ->
                    val row = toIntSafe(n["row"])
                    // Keys are built as "row_col", so row 3, col 4 gives "3_4", the same format
                    // WUFU_LAYOUT uses. A node only appears if its key also exists in that table.
                    val col = toIntSafe(n["col"])
                    nodesByKey["${row}_$col"] = n
                }
                // render touches views, so it is posted to the UI thread only after nodesByKey is
                // complete.
                runOnUiThread { render() }
            }
            // A transport failure closes the screen after showing the throwable's message.
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread {
                    toast("网络错误：" + t.message)
                    finish()
                }
            }
        })
    }

    /**
     * 网格布局:
     *   - 9 列 × 9 行网格 (行=代, 列=位置)
     *   - 中心格(自己)在第 4 行(0-indexed), 第 4 列
     *   - 中心列左侧为叔伯/兄弟/侄等, 右侧为姑/姐妹/侄女等
     *
     * 后端按 row/col 给出具体人员, 前端据此定位到对应的格子。
     */
    data class WufuCell(val name: String, val level: Int)

    /**
     * The keys of WUFU_LAYOUT form a diamond around "4_4": row r holds columns 4−k to 4+k, with k
     * = min(r, 8−r), so rows 2 and 6 both span columns 2..6. Each entry's level is written here,
     * not computed from its distance; for example "3_4" is level 1 and "2_4" is level 2. The level
     * drives both the cell color and its tag.
     */
    companion object {
        // "代_列" -> 位置名
        // 例如 "高祖父母" 在 第0代第4列(最顶层正中)
        val WUFU_LAYOUT = mapOf(
            // 第 0 代:高祖(只有列4正中一个格子)
            "0_4" to WufuCell("高祖父母", 4),

            // 第 1 代:曾祖(列 3 / 4 / 5)
            "1_3" to WufuCell("叔曾伯祖", 4),
            "1_4" to WufuCell("曾祖父母", 3),
            "1_5" to WufuCell("曾祖姑", 4),

            // 第 2 代:祖(列 2 / 3 / 4 / 5 / 6 各有安排)
            "2_2" to WufuCell("堂爷", 4),
            "2_3" to WufuCell("叔伯爷", 3),
            "2_4" to WufuCell("祖父母", 2),
            "2_5" to WufuCell("祖姑", 3),
            "2_6" to WufuCell("堂祖姑", 4),

            // 第 3 代:父辈(列 1 / 2 / 3、父母、列 5 / 6 / 7)
            "3_1" to WufuCell("从叔伯", 4),
            "3_2" to WufuCell("堂叔伯", 3),
            "3_3" to WufuCell("叔伯", 2),
            "3_4" to WufuCell("父母", 1),
            "3_5" to WufuCell("姑姑", 2),
            "3_6" to WufuCell("堂姑", 3),
            "3_7" to WufuCell("从姑", 4),

            // 第 4 代:同代(全员)
            "4_0" to WufuCell("族兄弟", 5),
            "4_1" to WufuCell("从兄弟", 4),
            "4_2" to WufuCell("堂兄弟", 3),
            "4_3" to WufuCell("兄弟", 2),
            "4_4" to WufuCell("自己", 0),
            "4_5" to WufuCell("姐妹", 2),
            "4_6" to WufuCell("堂姐妹", 3),
            "4_7" to WufuCell("从姐妹", 4),
            "4_8" to WufuCell("族姐妹", 5),

            // 第 5 代:子侄(列 1-7)
            "5_1" to WufuCell("从侄", 4),
            "5_2" to WufuCell("堂侄", 3),
            "5_3" to WufuCell("亲侄", 2),
            "5_4" to WufuCell("子女", 1),
            "5_5" to WufuCell("亲侄女", 2),
            "5_6" to WufuCell("堂侄女", 3),
            "5_7" to WufuCell("从侄女", 4),

            // 第 6 代:孙辈
            "6_2" to WufuCell("堂侄子", 4),
            "6_3" to WufuCell("叔伯子", 4),
            "6_4" to WufuCell("孙子女", 4),
            "6_5" to WufuCell("堂侄女", 4),
            "6_6" to WufuCell("叔伯女", 4),

            // 第 7 代:曾孙
            "7_3" to WufuCell("叔曾伯孙", 4),
            "7_4" to WufuCell("曾孙子女", 4),
            "7_5" to WufuCell("叔曾伯孙女", 4),

            // 第 8 代:玄孙
            "8_4" to WufuCell("玄孙子女", 4)
        )
    }

    /**
     * Rebuilds the whole grid from scratch on each call, using centerData and nodesByKey as they
     * are at that moment.
     */
    private fun render() {
        val centerName = centerData?.get("name") as? String ?: ""
        binding.tvCenterName.text = "以【$centerName】为中心的五服图"

        // Removing the old children first stops a second render from adding another 81 views after
        // the first set.
        binding.glWufu.removeAllViews()
        val density = resources.displayMetrics.density
        // The screen width minus 8dp on each side, split nine ways; for example, 1080px at density
        // 3 gives (1080 − 24·2) / 9 = 1032 / 9 = 114px after integer division.
        val cellWidth = (resources.displayMetrics.widthPixels - (8 * density).toInt() * 2) / 9
        // 高度为宽度的 1.75 倍
        val cellHeight = (cellWidth * 1.75f).toInt()
        // Continuing the example, the height is (114 × 1.75).toInt() = 199px, and this margin is
        // 3px on every side.
        val margin = (1 * density).toInt()

        // Rows and columns are walked in row-major order, and every one of the 81 slots gets a
        // view, so each child is added in its row-and-column sequence.
        for (row in 0..8) {
            for (col in 0..8) {
                val key = "${row}_$col"
                val layoutCell = WUFU_LAYOUT[key]
                val node = nodesByKey[key]

                val view: View
                // A slot missing from WUFU_LAYOUT still gets a blank FrameLayout of full cell
                // size, which keeps the count at 81 and keeps the sequence aligned.
                if (layoutCell == null) {
                    // 空位 — 留个占位格,不渲染
                    view = FrameLayout(this)
                } else {
                    // A table slot is drawn even when nodesByKey has no node for it; createCell
                    // then treats it as vacant.
                    view = createCell(key, layoutCell, node, density)
                }
                val lp = GridLayout.LayoutParams()
                lp.width = cellWidth
                lp.height = cellHeight
                lp.setMargins(margin, margin, margin, margin)
                view.layoutParams = lp
                binding.glWufu.addView(view)
            }
        }
    }

    /**
     * Builds one cell: a rounded block colored by level, the label written top to bottom, an
     * optional level tag and a member-count badge. The members list read here is also the one the
     * click handler uses later.
     */
    @Suppress("UNCHECKED_CAST")
    private fun createCell(
        key: String,
        cell: WufuCell,
        node: Map<String, Any?>?,
        density: Float
    ): View {
        val level = cell.level
        // 中心格(自己)强制显示<成员真名>而非"自己"
        val isCenter = (key == "4_4")
        val cellLabel = if (isCenter) {
            (centerData?.get("name") as? String) ?: cell.name
        } else {
            cell.name
        }
        // A missing node, or a node without a "members" list, counts as vacant.
        val members = (node?.get("members") as? List<Map<String, Any?>>) ?: emptyList()
        val isVacant = members.isEmpty()

        val root = FrameLayout(this)
        val bg = GradientDrawable()
        bg.cornerRadius = 4 * density
        bg.setColor(getLevelColor(level))
        root.background = bg
        // 空位格子淡化(显示但更轻)
        root.alpha = if (isVacant && !isCenter) 0.45f else 1.0f

        val inner = LinearLayout(this)
        inner.orientation = LinearLayout.VERTICAL
        inner.gravity = Gravity.CENTER
        val pad = (1 * density).toInt()
        inner.setPadding(pad, (4 * density).toInt(), pad, (4 * density).toInt())

        val nameTv = TextView(this)
        // Each character goes on its own line, so "父母" becomes "父\n母", which gives a vertical
        // label for the narrow cell.
        nameTv.text = cellLabel.toCharArray().joinToString("\n")
        nameTv.setTextColor(Color.WHITE)
        nameTv.textSize = 10f
        nameTv.gravity = Gravity.CENTER
        nameTv.typeface = Typeface.DEFAULT_BOLD
        nameTv.setLineSpacing(0f, 0.85f)
        inner.addView(nameTv)

        // In the table only "4_4" has level 0, so every other cell gets this tag, with its text
        // from levelToText.
        if (level > 0) {
            // 标签用白底填充,字体用对应颜色,视觉上: 彩块内白字 + 字旁白底色标
            val levelTv = TextView(this)
            levelTv.text = levelToText(level)
            levelTv.setTextColor(getLevelColor(level))
            levelTv.setBackgroundColor(Color.WHITE)
            levelTv.textSize = 8f
            levelTv.gravity = Gravity.CENTER
            val labelPadH = (3 * density).toInt()
            levelTv.setPadding(labelPadH, 0, labelPadH, 0)
            val labelLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            labelLp.topMargin = (2 * density).toInt()
            labelLp.gravity = Gravity.CENTER_HORIZONTAL
            levelTv.layoutParams = labelLp
            inner.addView(levelTv)
        }

        root.addView(inner, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // 多人徽章(右上角角标)
        if (members.isNotEmpty() && key != "4_4") {
            // The center cell never gets a badge, even when it has members.
            val badge = TextView(this)
            // Counts above 99 are capped: 120 members shows "99+", while 7 shows "7".
            badge.text = if (members.size > 99) "99+" else "${members.size}"
            badge.setTextColor(Color.WHITE)
            badge.setBackgroundResource(R.drawable.bg_red_dot)
            badge.textSize = 9f
            badge.gravity = Gravity.CENTER
            val bsize = (14 * density).toInt()
            badge.minWidth = bsize
            val bpad = (3 * density).toInt()
            badge.setPadding(bpad, 0, bpad, 0)
            val bLp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, bsize)
            bLp.gravity = Gravity.TOP or Gravity.END
            badge.layoutParams = bLp
            root.addView(badge)
        }

        // An empty cell, including the center cell when it has no members, only shows a toast with
        // its table name; other cells pass the same list the badge counted to onNodeClick.
        root.setOnClickListener {
            if (members.isEmpty()) {
                toast("暂无${cell.name}")
            } else {
                onNodeClick(members, cell.name)
            }
        }

        return root
    }

    /**
     * One member opens the detail directly, and two or more go through a chooser. An empty list
     * never reaches here because the click handler in createCell catches it first.
     */
    private fun onNodeClick(members: List<Map<String, Any?>>, positionName: String) {
        if (members.size == 1) {
            showMemberDetail(members[0])
        } else {
            // 多人并列(如"兄弟"有5个): 弹出选择列表
            showMemberListDialog(members, positionName)
        }
    }

    private fun showMemberListDialog(members: List<Map<String, Any?>>, positionName: String) {
        // Missing names become "" so the array stays index-aligned with members, which the item
        // click relies on when it picks members[which].
        val names = members.map { (it["name"] as? String) ?: "" }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("$positionName（${members.size}人）")
            .setItems(names) { _, which -> showMemberDetail(members[which]) }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Fetches the full member record by id before the sheet can be shown.
     */
    private fun showMemberDetail(member: Map<String, Any?>) {
        val targetId = toLongSafe(member["id"])
        // An id of 0 or below stops here with no message.
        if (targetId <= 0) return

        RetrofitClient.api.memberDetail(targetId).enqueue(object : Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any?>
                // A non-200 code or missing data is ignored with no message; only transport
                // failures show a toast.
                if (body == null || body["code"] != 200.0) return
                val data = body["data"] as? Map<String, Any?> ?: return
                runOnUiThread { showMemberSheet(data) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("加载失败：" + t.message) }
            }
        })
    }

    /**
     * 弹出底部成员详情卡片
     * 含头像/编号/在世已故/基础信息/简介/照片墙/[ 🔐 申请认证本人 ]/[ 🌳 五服图 ]
     */
    @Suppress("UNCHECKED_CAST")
    private fun showMemberSheet(m: Map<String, Any?>) {
        // The button listeners below capture sheet so each one can dismiss it before acting.
        val sheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_member_info, null)

        val name = m["name"] as? String ?: ""
        val code = m["memberCode"] as? String ?: ""
        val genName = m["generationName"] as? String ?: ""
        val region = m["region"] as? String ?: ""
        val birth = m["birthDate"] as? String ?: ""
        val death = m["deathDate"] as? String ?: ""
        val intro = m["intro"] as? String ?: ""
        // A missing isAlive counts as 1, so such a member shows as living and gets the verify
        // button.
        val isAlive = (m["isAlive"] as? Double)?.toInt() ?: 1
        val avatarUrl = m["avatar"] as? String ?: ""

        view.findViewById<TextView>(R.id.tv_name).text = name
        view.findViewById<TextView>(R.id.tv_code).text = "编号：$code"

        if (avatarUrl.isNotEmpty()) {
            GlideSafe.of(this).load(ImageUrlHelper.fix(avatarUrl))
                .placeholder(android.R.drawable.ic_menu_myplaces)
                .into(view.findViewById(R.id.iv_avatar))
        }

        // Empty text fields show "—" instead of a blank.
        view.findViewById<TextView>(R.id.tv_generation_name).text = if (genName.isEmpty()) "—" else genName
        view.findViewById<TextView>(R.id.tv_region).text = if (region.isEmpty()) "—" else region
        view.findViewById<TextView>(R.id.tv_birth).text = if (birth.isEmpty()) "—" else birth

        val aliveTv = view.findViewById<TextView>(R.id.tv_alive)
        val llDeath = view.findViewById<LinearLayout>(R.id.ll_death)
        val dividerDeath = view.findViewById<View>(R.id.divider_death)
        if (isAlive == 1) {
            aliveTv.text = "在世"
            aliveTv.setTextColor(0xFF4CAF50.toInt())
            llDeath.visibility = View.GONE
            dividerDeath.visibility = View.GONE
        } else {
            aliveTv.text = "已故"
            aliveTv.setTextColor(0xFF9E9E9E.toInt())
            llDeath.visibility = View.VISIBLE
            dividerDeath.visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tv_death).text = if (death.isEmpty()) "—" else death
        }

        // Photos arrive as a JSON array inside a string. A missing field reads as "[]" and is
        // skipped, and a string that fails to parse leaves the list empty, which hides the photo
        // section.
        val photosJson = m["photos"] as? String ?: "[]"
        val photoUrls = mutableListOf<String>()
        if (photosJson.isNotEmpty() && photosJson != "[]") {
            try {
                val type = object : TypeToken<List<String>>() {}.type
                val parsed: List<String> = Gson().fromJson(photosJson, type)
                photoUrls.addAll(parsed)
            } catch (_: Exception) {}
        }
        val photosWrap = view.findViewById<LinearLayout>(R.id.ll_photos_wrap)
        val photosContainer = view.findViewById<LinearLayout>(R.id.ll_photos)
        if (photoUrls.isEmpty()) {
            photosWrap.visibility = View.GONE
        } else {
            photosWrap.visibility = View.VISIBLE
            photosContainer.removeAllViews()
            val density = resources.displayMetrics.density
            val thumbSize = (80 * density).toInt()
            // Each thumbnail keeps its index, so previewImages opens the full list at the tapped
            // photo.
            photoUrls.forEachIndexed { idx, url ->
                val iv = ImageView(this)
                val lp = LinearLayout.LayoutParams(thumbSize, thumbSize)
                lp.marginEnd = (8 * density).toInt()
                iv.layoutParams = lp
                iv.scaleType = ImageView.ScaleType.CENTER_CROP
                GlideSafe.of(this).load(ImageUrlHelper.fix(url))
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .into(iv)
                iv.setOnClickListener { previewImages(photoUrls, idx) }
                photosContainer.addView(iv)
            }
        }

        val llIntroWrap = view.findViewById<LinearLayout>(R.id.ll_intro_wrap)
        if (intro.isEmpty()) {
            llIntroWrap.visibility = View.GONE
        } else {
            llIntroWrap.visibility = View.VISIBLE
            // Intros longer than 200 characters are cut to their first 200 plus "…", so a
            // 250-character intro shows 201 characters.
            val showText = if (intro.length > 200) intro.take(200) + "…" else intro
            view.findViewById<TextView>(R.id.tv_intro).text = showText
        }

        // 申请认证按钮: 仅在世显示
        val btnVerify = view.findViewById<TextView>(R.id.btn_verify)
        // Uses the same isAlive default of 1 as above.
        btnVerify.visibility = if (((m["isAlive"] as? Double)?.toInt() ?: 1) == 1) View.VISIBLE else View.GONE
        btnVerify.setOnClickListener {
            sheet.dismiss()
            val mid = (m["id"] as? Double)?.toLong() ?: 0L
            val claimUserId = (m["claimUserId"] as? Double)?.toLong() ?: 0L
            val isActive = (m["isActive"] as? Double)?.toInt() ?: 0
            val isAliveV = (m["isAlive"] as? Double)?.toInt() ?: 1
            val myUserId = session.userId
            // The checks run in this order, so a bad id is reported first. Then a deceased member,
            // a claim already held by the current user, and a member with isActive 1 are each
            // refused before the form opens.
            when {
                mid <= 0L -> toast("成员信息有误")
                isAliveV == 0 -> toast("该成员已故，无法进行本人认证")
                claimUserId > 0 && claimUserId == myUserId -> toast("您已是该成员的认证本人")
                isActive == 1 -> toast("该成员已被认证")
                else -> {
                    val nm = m["name"] as? String ?: ""
                    // The current nickname is passed along to prefill the name field.
                    showClaimApplyDialog(mid, nm, session.nickname)
                }
            }
        }

        // 五服图按钮: 跳到该成员身上的五服图
        view.findViewById<TextView>(R.id.btn_wufu).setOnClickListener {
            sheet.dismiss()
            val mid = (m["id"] as? Double)?.toLong() ?: 0L
            if (mid <= 0L) { toast("成员信息有误"); return@setOnClickListener }
            // Opens a new instance of this same screen centered on the tapped member. familyId and
            // familySurname are passed along so later claims and charts keep them.
            val intent = Intent(this, WuFuActivity::class.java)
            intent.putExtra("memberId", mid)
            intent.putExtra("familyId", familyId)
            intent.putExtra("familySurname", familySurname)
            startActivity(intent)
        }

        sheet.setContentView(view)
        sheet.show()
    }

    /** 本人认证申请对话框(填写姓名与手机号) */
    private fun showClaimApplyDialog(memberId: Long, memberName: String, myNickname: String) {
        // Returns before building the form whenever LoginPrompt.require returns false.
        if (!LoginPrompt.require(this)) return
        val dv = layoutInflater.inflate(R.layout.dialog_claim_apply, null)
        val etName = dv.findViewById<EditText>(R.id.et_real_name)
        val etPhone = dv.findViewById<EditText>(R.id.et_phone)
        if (myNickname.isNotEmpty()) etName.setText(myNickname)
        AlertDialog.Builder(this)
            .setTitle("认证【$memberName】")
            .setView(dv)
            .setPositiveButton("提交申请") { _, _ ->
                val realName = etName.text.toString().trim()
                val phone = etPhone.text.toString().trim()
                when {
                    realName.isEmpty() -> toast("请填写姓名")
                    // Only the trimmed length is checked: it must be exactly 11 characters,
                    // whatever they are.
                    phone.length != 11 -> toast("请输入 11 位手机号")
                    else -> doClaimApply(memberId, realName, phone)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doClaimApply(memberId: Long, realName: String, phone: String) {
        // The request body joins this screen's familyId and the session's userId with the values
        // entered in the form.
        val body = mapOf<String, Any>(
            "familyId" to familyId,
            "memberId" to memberId,
            "userId" to session.userId,
            "realName" to realName,
            "phone" to phone
        )
        RetrofitClient.api.memberClaimApply(body).enqueue(object : Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val resp = response.body() as? Map<String, Any?>
                runOnUiThread {
                    // Success is again the Double 200.0; otherwise the toast shows the server's
                    // msg, or "提交失败" when there is no body or no msg.
                    if (resp != null && resp["code"] == 200.0) {
                        toast("申请已提交，等待编委会审核")
                    } else {
                        toast(resp?.get("msg")?.toString() ?: "提交失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：" + t.message) }
            }
        })
    }

    /**
     * Passes the URLs, a descs list of the same length and the start index to
     * PhotoPreviewActivity.
     */
    private fun previewImages(urls: List<String>, startIndex: Int) {
        if (urls.isEmpty()) return
        // The list is copied into an ArrayList because putStringArrayListExtra takes that type.
        val pureUrls = ArrayList<String>(urls)
        val descs = ArrayList<String>().apply { for (i in urls.indices) add("") }
        val intent = Intent(this, PhotoPreviewActivity::class.java).apply {
            putStringArrayListExtra("urls", pureUrls)
            putStringArrayListExtra("descs", descs)
            putExtra("index", startIndex)
        }
        startActivity(intent)
    }

    /**
     * Levels outside 0..5 fall back to grey, although WUFU_LAYOUT only uses 0 to 5.
     */
    private fun getLevelColor(level: Int): Int = when (level) {
        0 -> Color.parseColor("#A66E9E")  // 级别0=自己, 柔和的浅木莓紫
        1 -> Color.parseColor("#E85D5D")  // 一服 - 珊瑚红
        2 -> Color.parseColor("#E5A93A")  // 二服 - 蜜橙
        3 -> Color.parseColor("#6FAE47")  // 三服 - 草青
        4 -> Color.parseColor("#5BA8C9")  // 四服 - 浅蓝
        5 -> Color.parseColor("#B58B5E")  // 五服 - 灰棕
        else -> Color.parseColor("#999999")
    }

    /**
     * Any other level returns "", and createCell only calls this for levels above 0.
     */
    private fun levelToText(level: Int): String = when (level) {
        0 -> "自己"
        1 -> "一服"
        2 -> "二服"
        3 -> "三服"
        4 -> "四服"
        5 -> "五服"
        else -> ""
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
