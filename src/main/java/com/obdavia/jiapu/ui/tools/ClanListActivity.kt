/*
 * Shows one of four clan-related lists, chosen by the "mode" Intent extra, in a view tree built
 * entirely in code, with a debounced search box, a count line and one tappable card per item.
 * onCreate reads the mode, then buildUi creates the views and load fetches the list through
 * RetrofitClient. The response callback passes the parsed items to render, which rebuilds the
 * cards through buildItemCard. The loading and pendingReload flags collapse overlapping reload
 * requests into one follow-up request. Returning from the detail or publish screen triggers
 * another load.
 */
package com.obdavia.jiapu.ui.tools

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 统一列表页。
 * 通过 Intent extra "mode" 决定走哪个接口：
 *   hall     -> 全国祠堂宗庙
 *   seek     -> 寻亲续谱信息
 *   assoc    -> 各姓宗亲会
 *   activity -> 寻根文化活动
 *
 * 列表为空时显示中性文案，
 * 等运营录入后会自动显示。寻亲续谱的"发布"按钮需要登录。
 */
class ClanListActivity : AppCompatActivity() {

    /**
     * Lazy, so resources are first read when buildUi runs, after the Activity has its context.
     */
    private val dm by lazy { resources.displayMetrics.density }
    /**
     * Truncates rather than rounds; for example, 10 dp at density 2.75 gives 27.5, which becomes
     * 27 px.
     */
    private fun dpToPx(v: Int) = (v * dm).toInt()

    private val cPrimary = 0xFFB58B5E.toInt()
    private val cDark = 0xFF3E2723.toInt()
    private val cSub = 0xFF8A7A6A.toInt()
    private val cBg = 0xFFF7F2EA.toInt()

    private lateinit var session: SessionManager
    /**
     * Bound to the main looper, so the debounced search Runnable runs load on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var tvTitle: TextView
    private lateinit var llList: LinearLayout
    private lateinit var tvEmpty: TextView
    private lateinit var tvCount: TextView
    private lateinit var etSearch: EditText

    private var mode: String = MODE_HALL
    /**
     * The trimmed search text, sent as the first argument of every list request; it is empty when
     * the box is blank.
     */
    private var keyword: String = ""
    /**
     * While true, a request is in flight, and any further load call only sets pendingReload.
     */
    private var loading = false
    /**
     * Set when load is called during a request; the callback then runs exactly one more load,
     * however many calls were made.
     */
    private var pendingReload = false
    /**
     * The last scheduled search, kept so the next keystroke can cancel it.
     */
    private var searchRunnable: Runnable? = null

    /**
     * Reloads on any result code, so changes made on the detail screen show up when the user
     * returns.
     */
    private val detailLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { load() }
    private val publishLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { load() }

    /**
     * mode must be set before buildUi, which reads it for the title, the hint and the publish
     * button. load runs last because render writes into views that buildUi creates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionManager(this)
        // An unknown or missing mode keeps that value, and every when below then falls through to
        // the hall behaviour.
        mode = intent.getStringExtra("mode") ?: MODE_HALL
        buildUi()
        load()
    }

    private val titleOf: String
        get() = when (mode) {
            MODE_SEEK -> "寻亲续谱信息"
            MODE_ASSOC -> "各姓宗亲会"
            MODE_ACTIVITY -> "寻根文化活动"
            else -> "全国祠堂宗庙"
        }

    private val hintOf: String
        get() = when (mode) {
            MODE_SEEK -> "搜标题 / 地区 / 姓氏"
            MODE_ASSOC -> "搜宗亲会名称 / 省市 / 姓氏"
            MODE_ACTIVITY -> "搜活动名称 / 省市 / 主办方"
            else -> "搜祠堂名称 / 省市 / 姓氏"
        }

    /**
     * Creates a header, a search row, a count line and a scrollable list, in that vertical order.
     */
    private fun buildUi() {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(cBg) }

        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(dpToPx(10), dpToPx(8), dpToPx(12), dpToPx(8))
        }
        header.addView(TextView(this).apply {
            text = "‹"; setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f); setTextColor(cDark)
            gravity = Gravity.CENTER; setPadding(dpToPx(6), 0, dpToPx(8), dpToPx(4))
            setOnClickListener { finish() }
        })
        tvTitle = TextView(this).apply {
            text = titleOf
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f); setTextColor(cDark); typeface = Typeface.DEFAULT_BOLD
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        header.addView(tvTitle)
        // Only the seek list gets a publish button.
        if (mode == MODE_SEEK) {
            header.addView(TextView(this).apply {
                text = "＋ 发布"; setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f); setTextColor(Color.WHITE)
                background = GradientDrawable().apply { cornerRadius = dpToPx(15).toFloat(); setColor(cPrimary) }
                setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6))
                setOnClickListener { startPublish() }
            })
        }
        root.addView(header)

        // 搜索框
        val searchRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(dpToPx(14), 0, dpToPx(14), dpToPx(10))
        }
        etSearch = EditText(this).apply {
            setHint(hintOf); setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setSingleLine(true); setTextColor(cDark); setHintTextColor(cSub)
            setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8))
            background = GradientDrawable().apply {
                cornerRadius = dpToPx(18).toFloat(); setColor(0xFFF4EFE7.toInt())
            }
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        searchRow.addView(etSearch)
        root.addView(searchRow)

        // 顶部统计
        tvCount = TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f); setTextColor(cSub)
            setPadding(dpToPx(16), dpToPx(8), dpToPx(16), 0)
        }
        root.addView(tvCount)

        // 列表
        llList = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(16))
        }
        // tvEmpty is a child of llList itself, so render must add it back after clearing the list.
        tvEmpty = TextView(this).apply {
            text = "暂无数据"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f); setTextColor(cSub)
            gravity = Gravity.CENTER; setPadding(0, dpToPx(40), 0, 0)
            visibility = View.GONE
        }
        llList.addView(tvEmpty)
        // A height of 0 with weight 1 lets the scroll area take all the space left below the fixed
        // rows.
        root.addView(ScrollView(this).apply {
            isFillViewport = true
            addView(llList)
        }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        WindowInsetsHelper.apply(root)

        // Debounces typing: each edit cancels the pending search and schedules a new one.
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                keyword = s?.toString()?.trim().orEmpty()
                searchRunnable?.let { handler.removeCallbacks(it) }
                searchRunnable = Runnable { load() }
                // Typing three characters 100 ms apart cancels two runnables, so a single load
                // runs 400 ms after the last key.
                handler.postDelayed(searchRunnable!!, 400)
            }
        })
    }

    /**
     * Picks the endpoint by mode and sends the current keyword. Every outcome, success or failure,
     * goes through render and then replays one queued reload.
     */
    private fun load() {
        if (loading) {
            pendingReload = true
            return
        }
        loading = true
        val api = RetrofitClient.api
        // Apart from the keyword, every mode passes the same fixed arguments: empty strings, or 0
        // for the seek call, and then 100.
        val call = when (mode) {
            MODE_HALL -> api.clanHallList(keyword, "", "", 100)
            MODE_SEEK -> api.clanSeekList(keyword, "", 0, 100)
            MODE_ASSOC -> api.clanAssocList(keyword, "", "", 100)
            MODE_ACTIVITY -> api.clanActivityList(keyword, "", "", 100)
            else -> api.clanHallList(keyword, "", "", 100)
        }
        call.enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                loading = false
                val body = response.body()
                // The code field must equal the Double 200.0. A null body or any other code is
                // rendered as a load failure.
                if (body != null && body["code"] == 200.0) {
                    // Unchecked casts. A missing or mistyped "data" or "list" yields an empty list
                    // rather than an exception.
                    val items = ((body["data"] as? Map<String, Any>)?.get("list") as? List<Map<String, Any>>)
                        ?: emptyList()
                    runOnUiThread {
                        render(items, null)
                        // Runs after rendering, so the follow-up request uses the keyword that was
                        // typed during the previous request.
                        if (pendingReload) {
                            pendingReload = false
                            load()
                        }
                    }
                } else {
                    runOnUiThread {
                        render(emptyList(), "加载失败")
                        if (pendingReload) {
                            pendingReload = false
                            load()
                        }
                    }
                }
            }

            // Transport errors put the exception message into both the count line and the
            // empty-state text.
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                loading = false
                runOnUiThread {
                    render(emptyList(), "网络错误：${t.message}")
                    if (pendingReload) {
                        pendingReload = false
                        load()
                    }
                }
            }
        })
    }

    /**
     * Rebuilds the list from scratch on each call. An error message takes priority over the item
     * count.
     */
    private fun render(items: List<Map<String, Any>>, errorMsg: String?) {
        llList.removeAllViews()
        llList.addView(tvEmpty)
        tvCount.text = when {
            errorMsg != null -> errorMsg
            items.isEmpty() -> "共 0 条"
            else -> "共 ${items.size} 条"
        }
        // Both the error case and the empty case show tvEmpty and add no cards. The neutral text
        // appears only when errorMsg is null.
        if (errorMsg != null || items.isEmpty()) {
            tvEmpty.visibility = View.VISIBLE
            tvEmpty.text = errorMsg ?: "暂时没有资料\n运营录入后这里就会显示"
            return
        }
        tvEmpty.visibility = View.GONE
        items.forEach { llList.addView(buildItemCard(it)) }
    }

    /**
     * Chooses which map keys feed the title, badge, meta line and description, according to mode.
     */
    private fun buildItemCard(m: Map<String, Any?>): View {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12))
            background = GradientDrawable().apply {
                cornerRadius = dpToPx(14).toFloat(); setColor(Color.WHITE)
                setStroke(dpToPx(1), 0xFFEDE3D4.toInt())
            }
            layoutParams = LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dpToPx(10)
            }
        }
        // A missing or unparsable id becomes 0, which openDetail ignores.
        val id = num(m["id"])
        val title = when (mode) {
            MODE_SEEK, MODE_ACTIVITY -> asStr(m["title"])
            else -> asStr(m["name"])
        }
        // Hall cards show the surname with "氏" appended, and no badge when the surname is empty.
        val category = when (mode) {
            MODE_ASSOC -> asStr(m["scope"])
            MODE_SEEK -> postTypeName(intOf(m["postType"]))
            MODE_ACTIVITY -> asStr(m["activityType"])
            else -> { val s = asStr(m["surname"]); if (s.isEmpty()) "" else "${s}氏" }
        }
        // Joins province and city with " · ": "广东" and "广州" give "广东 · 广州", and a city alone gives
        // just the city.
        val pl = StringBuilder().apply {
            val prov = asStr(m["province"]); val city = asStr(m["city"])
            if (prov.isNotEmpty()) append(prov)
            if (city.isNotEmpty()) { if (isNotEmpty()) append(" · "); append(city) }
        }.toString()
        // Empty parts, including an empty place line, are filtered out so no separator hangs at
        // either end.
        val meta = when (mode) {
            MODE_ASSOC -> buildList {
                add(pl)
                val fy = asStr(m["foundedYear"]); if (fy.isNotEmpty()) add("成立于 $fy")
            }.filter { it.isNotEmpty() }.joinToString(" · ")
            MODE_SEEK -> buildList {
                add(pl)
                val region = asStr(m["region"]); if (region.isNotEmpty()) add(region)
                val author = asStr(m["authorName"]); if (author.isNotEmpty()) add(author)
                val ts = asStr(m["createdAt"]); if (ts.isNotEmpty()) add(ts)
            }.filter { it.isNotEmpty() }.joinToString(" · ")
            MODE_ACTIVITY -> buildList {
                val st = asStr(m["startTime"]); if (st.isNotEmpty()) add(st)
                val venue = asStr(m["venue"]); if (venue.isNotEmpty()) add(venue)
                val org = asStr(m["organizer"]); if (org.isNotEmpty()) add(org)
            }.filter { it.isNotEmpty() }.joinToString(" · ")
            else -> buildList {
                add(pl)
                val by = asStr(m["builtYear"]); if (by.isNotEmpty()) add(by)
            }.filter { it.isNotEmpty() }.joinToString(" · ")
        }
        // Newlines become spaces so the two-line limit below counts visual lines, not source
        // lines.
        val desc = when (mode) {
            MODE_SEEK -> asStr(m["summary"])
            else -> asStr(m["intro"])
        }.replace("\n", " ")

        card.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(TextView(this@ClanListActivity).apply {
                text = if (title.isBlank()) "未命名" else title
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f); setTextColor(cDark); typeface = Typeface.DEFAULT_BOLD
                setMaxLines(2); ellipsize = TextUtils.TruncateAt.END
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            // The badge is only added when the category has text, so the title then takes the full
            // row.
            if (category.isNotBlank()) {
                addView(TextView(this@ClanListActivity).apply {
                    text = category
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f); setTextColor(cPrimary)
                    background = GradientDrawable().apply {
                        cornerRadius = dpToPx(8).toFloat(); setColor(0x1FB58B5E)
                    }
                    setPadding(dpToPx(7), dpToPx(2), dpToPx(7), dpToPx(2))
                })
            }
        })
        if (meta.isNotBlank()) {
            card.addView(TextView(this).apply {
                text = meta
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f); setTextColor(cSub)
                setPadding(0, dpToPx(6), 0, 0)
            })
        }
        if (desc.isNotBlank()) {
            card.addView(TextView(this).apply {
                // A 120-character description is cut to its first 90 characters plus "…", before
                // the two-line ellipsis applies.
                text = if (desc.length > 90) desc.substring(0, 90) + "…" else desc
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); setTextColor(0xFF5A4A3A.toInt())
                setPadding(0, dpToPx(6), 0, 0)
                setMaxLines(2); ellipsize = TextUtils.TruncateAt.END
            })
        }
        card.setOnClickListener { openDetail(id) }
        return card
    }

    private fun openDetail(id: Long) {
        // Ids of 0 or below, for example from num("12.5"), do not open a detail screen.
        if (id <= 0) return
        val intent = Intent(this, ClanDetailActivity::class.java).apply {
            // Forwards the mode, so the detail screen knows which kind of record the id belongs
            // to.
            putExtra("mode", mode)
            putExtra("id", id)
        }
        detailLauncher.launch(intent)
    }

    private fun startPublish() {
        // When LoginPrompt.require returns false, the publish screen is not launched.
        if (!LoginPrompt.require(this)) return
        val intent = Intent(this, SeekPublishActivity::class.java)
        publishLauncher.launch(intent)
    }

    /**
     * Any code other than 2 or 3 shows the same label as 1; for example, 7 gives "寻亲".
     */
    private fun postTypeName(type: Int): String = when (type) {
        1 -> "寻亲"
        2 -> "续谱"
        3 -> "寻根求助"
        else -> "寻亲"
    }

    /**
     * Only String values are kept, so a year sent as a JSON number becomes "" and is left out of
     * the meta line.
     */
    private fun asStr(v: Any?): String = (v as? String)?.trim().orEmpty()
    /**
     * Strings must be whole numbers: "12" gives 12, but "12.0" gives 0.
     */
    private fun num(v: Any?): Long = when (v) {
        null -> 0
        is Number -> v.toLong()
        is String -> v.trim().toLongOrNull() ?: 0
        else -> 0
    }
    /**
     * Unlike num, strings go through Double, so "2.0" gives 2.
     */
    private fun intOf(v: Any?): Int = when (v) {
        null -> 0
        is Number -> v.toInt()
        is String -> v.trim().toDoubleOrNull()?.toInt() ?: 0
        else -> 0
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /**
     * These values are read from the incoming "mode" extra and passed on to the detail screen.
     */
    companion object {
        const val MODE_HALL = "hall"
        const val MODE_SEEK = "seek"
        const val MODE_ASSOC = "assoc"
        const val MODE_ACTIVITY = "activity"
    }
}
