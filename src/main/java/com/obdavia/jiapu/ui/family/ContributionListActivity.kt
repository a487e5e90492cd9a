/*
 * Shows one family's contributions in three categories and renders them as cards in a GridLayout:
 * donations (1), documents (2) and notable people (3). onCreate reads the extras and calls
 * switchTab, which stores currentType, restyles the tabs and calls loadList. loadList fetches the
 * list and hands it to render, which picks the two-column or single-column renderer; each card
 * then gets bindActions and bindCardClick. The server's isCommittee flag decides whether add, edit
 * and delete are shown. Adds and edits return through addLauncher, which reloads the list on
 * success; a successful delete reloads it directly.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityContributionListBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** 贡献列表页（三 Tab 共用入口） */
class ContributionListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityContributionListBinding
    private lateinit var session: SessionManager

    /**
     * Defaults to 0 when the extra is missing, and is passed unchanged to the server and to the
     * add/edit screen.
     */
    private var familyId = 0L
    /**
     * Click listeners read this when they fire, not when they are bound, so it always reflects the
     * tab selected at click time.
     */
    private var currentType = 1   // 1捐款 2文献 3名人
    /**
     * Stays false until a successful list response says otherwise, so the committee-only controls
     * start hidden.
     */
    private var isCommittee = false

    /**
     * Registered as a property initializer because registration must happen before the activity
     * starts. Only RESULT_OK reloads the current tab; a cancelled add or edit leaves the cards as
     * they are.
     */
    private val addLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) loadList()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityContributionListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        familyId = intent.getLongExtra("familyId", 0L)
        binding.ivBack.setOnClickListener { finish() }

        binding.tvTab1.setOnClickListener { switchTab(1) }
        binding.tvTab2.setOnClickListener { switchTab(2) }
        binding.tvTab3.setOnClickListener { switchTab(3) }

        // 初始化显示：根据传入的 titleOverride 与 type 设置标题
        val initialType = intent.getIntExtra("type", 1).coerceIn(1, 3)
        val override = intent.getStringExtra("titleOverride")
        // A null or empty override both fall back to the title for the type.
        binding.tvPageTitle.text = if (!override.isNullOrEmpty()) override else when (initialType) {
            1 -> "捐款贡献"
            2 -> "文献贡献"
            else -> "家族名人"
        }

        // 如果带有 singleMode 或 singleTab，则隐藏 Tab
        val single = intent.getBooleanExtra("singleMode", false)
        // Either flag hides the tab row and its indicator, but the initial type still loads
        // through switchTab below.
        if (single || intent.getBooleanExtra("singleTab", false)) {
            binding.llTabs.visibility = View.GONE
            binding.tabIndicator.visibility = View.GONE
        }

        // Sets the title, the tab styling and currentType, and starts the first load.
        switchTab(initialType)
    }

    private fun switchTab(type: Int) {
        currentType = type
        // 更新页面标题以反映切换
        try {
            binding.tvPageTitle.text = when (type) {
                1 -> "捐款贡献"
                2 -> "文献贡献"
                else -> "家族名人"
            }
        } catch (e: Exception) {
            // 忽略视图绑定异常
        }
        // The ARGB literal is larger than Int.MAX_VALUE, so Kotlin types it as a Long; toInt keeps
        // the bit pattern, including the opaque alpha byte.
        val activeColor = 0xFFC9A961.toInt()
        val inactiveColor = 0xFF333333.toInt()
        binding.tvTab1.setTextColor(if (type == 1) activeColor else inactiveColor)
        binding.tvTab2.setTextColor(if (type == 2) activeColor else inactiveColor)
        binding.tvTab3.setTextColor(if (type == 3) activeColor else inactiveColor)
        // 指示器：仅激活 Tab 下方显示金色横条
        binding.indicator1.setBackgroundColor(if (type == 1) activeColor else 0)
        binding.indicator2.setBackgroundColor(if (type == 2) activeColor else 0)
        binding.indicator3.setBackgroundColor(if (type == 3) activeColor else 0)
        // Every switch reloads, even a tap on the tab that is already active.
        loadList()
    }

    private fun loadList() {
        // Captures the type at request time so that a late response can be matched against the tab
        // now shown.
        val reqType = currentType
        RetrofitClient.api.contributionList(familyId, reqType, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // Example: the user taps tab 2 while the tab 1 request is in flight. reqType is 1
                // and currentType is 2, so the stale list is dropped.
                if (reqType != currentType) return
                val body = response.body() as? Map<String, Any?> ?: return
                // Numbers in the untyped body are compared as Double, so code must equal 200.0.
                // Any other code, or missing data, returns silently and leaves the old cards on
                // screen.
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<String, Any?> ?: return
                // A missing or wrongly typed list counts as empty, which shows the empty state.
                val list = (data["list"] as? List<Map<String, Any?>>) ?: emptyList()
                // Set before render runs, because render and bindActions read it to decide
                // visibility.
                isCommittee = (data["isCommittee"] as? Boolean) ?: false
                runOnUiThread { render(list) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                // On failure only a toast appears; the current cards and isCommittee are left
                // unchanged.
                runOnUiThread { Toast.makeText(this@ContributionListActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    private fun render(list: List<Map<String, Any?>>) {
        // 用 GridLayout 动态渲染卡片
        binding.glList.removeAllViews()
        binding.llEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        binding.glList.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE

        // 添加按钮：仅族委显示，文案随 Tab
        binding.btnAdd.visibility = if (isCommittee) View.VISIBLE else View.GONE
        // Types 1 and 2 share one label; only notable people gets its own.
        binding.btnAdd.text = when (currentType) {
            1 -> "添加贡献信息"
            2 -> "添加贡献信息"
            else -> "添加家族名人"
        }
        // The listener is replaced on each render, and currentType is read at click time, so the
        // add screen receives the active tab's type.
        binding.btnAdd.setOnClickListener {
            val i = when (currentType) {
                1 -> Intent(this, ContributionAddActivity::class.java).apply {
                    putExtra("familyId", familyId); putExtra("type", 1)
                }
                2 -> Intent(this, ContributionAddActivity::class.java).apply {
                    putExtra("familyId", familyId); putExtra("type", 2)
                }
                else -> Intent(this, ContributionAddActivity::class.java).apply {
                    putExtra("familyId", familyId); putExtra("type", 3)
                }
            }
            addLauncher.launch(i)
        }

        // 让 GridLayout 列数随 tab 切换：捐款/文献为 2 列；名人改为 1 列列表样式
        if (currentType == 3) {
            binding.glList.columnCount = 1
            renderCelebrityList(list)
        } else {
            binding.glList.columnCount = 2
            renderGridList(list)
        }
    }

    /** 捐款 / 文献：每项占一个 grid cell，固定为 width=0 + weight=1 以实现 2 列均分 */
    private fun renderGridList(list: List<Map<String, Any?>>) {
        // Converts 4dp to pixels; at density 2.75 the margin is 11px.
        val dp = resources.displayMetrics.density
        val margin = (4 * dp).toInt()

        for (it in list) {
            val card = layoutInflater.inflate(R.layout.item_contribution_card, binding.glList, false)

            // Numeric fields arrive as Double. A missing id becomes 0, and that 0 is still used
            // for edit, delete and detail.
            val id = (it["id"] as? Double)?.toLong() ?: 0L
            val name = (it["name"] as? String) ?: ""
            // Missing gender defaults to 1. Only the value 2 shows ♀; every other value shows ♂.
            val gender = (it["gender"] as? Double)?.toInt() ?: 1
            val region = (it["region"] as? String) ?: ""
            val amount = (it["amount"] as? String) ?: ""
            val intro = (it["intro"] as? String) ?: ""
            val cover = (it["coverUrl"] as? String) ?: ""

            // 封面
            val iv = card.findViewById<ImageView>(R.id.iv_cover)
            // An empty URL sets the gallery icon directly. Otherwise the URL is passed through
            // ImageUrlHelper.fix and loaded with the same icon as a placeholder.
            if (cover.isNotEmpty()) {
                GlideSafe.of(this).load(ImageUrlHelper.fix(cover)).placeholder(android.R.drawable.ic_menu_gallery).into(iv)
            } else iv.setImageResource(android.R.drawable.ic_menu_gallery)

            // 姓名
            card.findViewById<TextView>(R.id.tv_name).text = name
            // 性别（仅符号：♂ 男 / ♀ 女）
            card.findViewById<TextView>(R.id.tv_gender).text = if (gender == 2) "♀" else "♂"
            // 地区
            card.findViewById<TextView>(R.id.tv_region).text = region.ifEmpty { "—" }
            // 中段：捐款 → 金额；其它 → 简介
            val extraTv = card.findViewById<TextView>(R.id.tv_extra)
            if (currentType == 1) {
                // The string is shown as given, followed by the unit; "500" becomes "500 元".
                extraTv.text = if (amount.isEmpty()) "—" else "$amount 元"
            } else {
                extraTv.text = intro.ifEmpty { "—" }
            }

            // 操作按钮（仅族委可见）
            bindActions(card, id, name)
            // 点击卡片进入详情
            bindCardClick(card, id)

            // GridLayout 布局参数：占满一列，宽度由 columnCount=2 决定
            val lp = GridLayout.LayoutParams().apply {
                // Weight 1 with width 0 makes every card share the row equally. UNDEFINED lets
                // GridLayout put each card in the next free cell.
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f)
                width = 0
                height = GridLayout.LayoutParams.WRAP_CONTENT
                setMargins(margin, margin, margin, margin)
            }
            card.layoutParams = lp
            binding.glList.addView(card)
        }
    }

    /** 名人列表：单列卡片样式，显示封面 + 姓名 + 简介 */
    private fun renderCelebrityList(list: List<Map<String, Any?>>) {
        val dp = resources.displayMetrics.density
        val margin = (4 * dp).toInt()

        for (it in list) {
            // Uses a different card layout, which must still contain iv_cover, tv_name, btn_edit
            // and btn_delete for the shared binding code.
            val card = layoutInflater.inflate(R.layout.item_celebrity_card, binding.glList, false)

            val id = (it["id"] as? Double)?.toLong() ?: 0L
            val name = (it["name"] as? String) ?: ""
            val intro = (it["intro"] as? String) ?: ""
            val cover = (it["coverUrl"] as? String) ?: ""

            val iv = card.findViewById<ImageView>(R.id.iv_cover)
            if (cover.isNotEmpty()) {
                GlideSafe.of(this).load(ImageUrlHelper.fix(cover)).placeholder(android.R.drawable.ic_menu_gallery).into(iv)
            } else iv.setImageResource(android.R.drawable.ic_menu_gallery)

            card.findViewById<TextView>(R.id.tv_name).text = name
            card.findViewById<TextView>(R.id.tv_intro).text = (intro.ifEmpty { "暂无简介" })

            bindActions(card, id, name)
            bindCardClick(card, id)

            val lp = GridLayout.LayoutParams().apply {
                // With columnCount set to 1, the zero-width weighted card stretches across the
                // whole row.
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f)
                width = 0
                height = GridLayout.LayoutParams.WRAP_CONTENT
                setMargins(margin, margin, margin, margin)
            }
            card.layoutParams = lp
            binding.glList.addView(card)
        }
    }

    // 绑定操作按钮（抽取重用）
    private fun bindActions(card: View, id: Long, name: String) {
        // Both card layouts must define these ids, or setting visibility on the null result
        // throws.
        val btnEdit = card.findViewById<View>(R.id.btn_edit)
        val btnDel = card.findViewById<View>(R.id.btn_delete)
        if (isCommittee) {
            btnEdit.visibility = View.VISIBLE
            btnDel.visibility = View.VISIBLE
        } else {
            btnEdit.visibility = View.GONE
            btnDel.visibility = View.GONE
        }
        // Opens the same screen used for adding, with the card's contributionId added. Its result
        // also goes through addLauncher, so a saved edit reloads the list.
        btnEdit.setOnClickListener {
            val edit = Intent(this, ContributionAddActivity::class.java).apply {
                putExtra("familyId", familyId)
                putExtra("type", currentType)
                putExtra("contributionId", id)
            }
            addLauncher.launch(edit)
        }
        // Deletion is asked for only after confirmation; cancel just dismisses the dialog.
        btnDel.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("删除")
                .setMessage("确定删除【$name】吗？")
                .setPositiveButton("删除") { _, _ -> doDelete(id) }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    // 卡片点击打开详情
    private fun bindCardClick(card: View, id: Long) {
        card.setOnClickListener {
            val i = Intent(this, ContributionDetailActivity::class.java).apply {
                putExtra("contributionId", id); putExtra("type", currentType)
            }
            // Started without the launcher, so coming back from detail does not reload the list.
            startActivity(i)
        }
    }

    private fun doDelete(id: Long) {
        RetrofitClient.api.deleteContribution(id, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // The body is read on the callback thread, and the toast and reload run on the UI
                // thread.
                val body = response.body() as? Map<String, Any?>
                runOnUiThread {
                    // Success reloads the current tab. Otherwise the server's msg is shown if
                    // present, or a fixed fallback text.
                    if (body != null && body["code"] == 200.0) {
                        Toast.makeText(this@ContributionListActivity, "已删除", Toast.LENGTH_SHORT).show()
                        loadList()
                    } else Toast.makeText(this@ContributionListActivity, body?.get("msg")?.toString() ?: "删除失败", Toast.LENGTH_SHORT).show()
                }
            }
            // A network failure shows nothing and leaves the card in place.
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }
}
