/*
 * Shows one record whose kind comes from the "mode" extra and whose key comes from the "id" extra.
 * buildUi creates a header and an empty scrolling body. load then calls one of four detail
 * endpoints, after which either render fills the body with a card or showMessage puts a single
 * line of text there. render also decides whether the delete action is visible; delete asks for
 * confirmation, calls the seek delete endpoint and, on success, finishes with RESULT_OK.
 */
package com.obdavia.jiapu.ui.tools

import com.obdavia.jiapu.network.enqueue
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toIntSafe
import com.obdavia.jiapu.util.toLongSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 祠堂 / 文化活动 / 宗亲会 / 寻亲续谱 的详情页，由 ClanListActivity 打开（extra "mode"、"id"）。
 * 视图在代码里搭建，样式同列表页。寻亲续谱的发布者可删除自己的信息。
 */
class ClanDetailActivity : AppCompatActivity() {

    /**
     * Lazy because resources are not ready at construction. dpToPx truncates: 12 dp at a density
     * of 2.75 gives 33 px.
     */
    private val dm by lazy { resources.displayMetrics.density }
    private fun dpToPx(v: Int) = (v * dm).toInt()

    /**
     * Opaque ARGB colours shared by the header, the card and the message text.
     */
    private val cPrimary = 0xFFB58B5E.toInt()
    private val cDark = 0xFF3E2723.toInt()
    private val cSub = 0xFF8A7A6A.toInt()
    private val cBg = 0xFFF7F2EA.toInt()

    private lateinit var session: SessionManager
    private lateinit var llBody: LinearLayout
    private lateinit var tvDelete: TextView

    /**
     * An unknown or missing mode falls back to the hall branch here and in every when below.
     */
    private var mode: String = ClanListActivity.MODE_HALL
    /**
     * 0 means no id was passed; load then shows a failure message without calling the server.
     */
    private var id: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionManager(this)
        mode = intent.getStringExtra("mode") ?: ClanListActivity.MODE_HALL
        id = intent.getLongExtra("id", 0L)
        // buildUi runs before load so that llBody and tvDelete exist when the callbacks render
        // into them.
        buildUi()
        load()
    }

    private val titleOf: String
        get() = when (mode) {
            ClanListActivity.MODE_SEEK -> "寻亲续谱信息"
            ClanListActivity.MODE_ASSOC -> "各姓宗亲会"
            ClanListActivity.MODE_ACTIVITY -> "寻根文化活动"
            else -> "全国祠堂宗庙"
        }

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
        header.addView(TextView(this).apply {
            text = titleOf
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f); setTextColor(cDark); typeface = Typeface.DEFAULT_BOLD
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        // Shown only for the publisher's own seek entry, once the detail has loaded.
        tvDelete = TextView(this).apply {
            text = "删除"; setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f); setTextColor(cPrimary)
            setPadding(dpToPx(12), dpToPx(6), dpToPx(4), dpToPx(6))
            visibility = View.GONE
            setOnClickListener { confirmDelete() }
        }
        header.addView(tvDelete)
        root.addView(header)

        llBody = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(16))
        }
        // -1 is MATCH_PARENT; a height of 0 with weight 1 lets the scroll area fill the space the
        // header leaves.
        root.addView(ScrollView(this).apply {
            isFillViewport = true
            addView(llBody)
        }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        WindowInsetsHelper.apply(root)
    }

    private fun load() {
        if (id <= 0) { showMessage("加载失败"); return }
        val api = RetrofitClient.api
        val call = when (mode) {
            ClanListActivity.MODE_SEEK -> api.clanSeekDetail(id)
            ClanListActivity.MODE_ASSOC -> api.clanAssocDetail(id)
            ClanListActivity.MODE_ACTIVITY -> api.clanActivityDetail(id)
            else -> api.clanHallDetail(id)
        }
        call.enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                // Only a code equal to the Double 200.0 with a map under data counts as success;
                // anything else shows the server's msg or a generic failure.
                val data = if (body != null && body["code"] == 200.0) body["data"] as? Map<String, Any?> else null
                runOnUiThread {
                    if (data != null) render(data)
                    else showMessage(body?.get("msg")?.toString() ?: "加载失败")
                }
            }

            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { showMessage("网络错误：${t.message}") }
            }
        })
    }

    private fun showMessage(msg: String) {
        // Replaces whatever the body held before.
        llBody.removeAllViews()
        llBody.addView(TextView(this).apply {
            text = msg
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f); setTextColor(cSub)
            gravity = Gravity.CENTER; setPadding(0, dpToPx(40), 0, 0)
        })
    }

    private fun render(m: Map<String, Any?>) {
        llBody.removeAllViews()
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(16))
            background = GradientDrawable().apply {
                cornerRadius = dpToPx(14).toFloat(); setColor(Color.WHITE)
                setStroke(dpToPx(1), 0xFFEDE3D4.toInt())
            }
        }
        llBody.addView(card, LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Same fields as the list card, here in full.
        val title = when (mode) {
            ClanListActivity.MODE_SEEK, ClanListActivity.MODE_ACTIVITY -> asStr(m["title"])
            else -> asStr(m["name"])
        }
        val category = when (mode) {
            ClanListActivity.MODE_ASSOC -> asStr(m["scope"])
            ClanListActivity.MODE_SEEK -> postTypeName(m["postType"].toIntSafe())
            ClanListActivity.MODE_ACTIVITY -> asStr(m["activityType"])
            else -> { val s = asStr(m["surname"]); if (s.isEmpty()) "" else "${s}氏" }
        }
        // Blank parts are dropped before joining. Example: province "A" with an empty city gives
        // "A", and both filled give "A · B".
        val place = listOf(asStr(m["province"]), asStr(m["city"])).filter { it.isNotEmpty() }.joinToString(" · ")

        card.addView(TextView(this).apply {
            text = if (title.isBlank()) "未命名" else title
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f); setTextColor(cDark); typeface = Typeface.DEFAULT_BOLD
        })
        if (category.isNotBlank()) {
            card.addView(TextView(this).apply {
                text = category
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f); setTextColor(cPrimary)
                background = GradientDrawable().apply { cornerRadius = dpToPx(8).toFloat(); setColor(0x1FB58B5E) }
                setPadding(dpToPx(8), dpToPx(2), dpToPx(8), dpToPx(2))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dpToPx(8)
            })
        }

        val rows = when (mode) {
            ClanListActivity.MODE_ASSOC -> listOf("地区" to place, "成立" to asStr(m["foundedYear"]))
            ClanListActivity.MODE_SEEK -> listOf(
                "姓氏" to asStr(m["surname"]),
                "地区" to listOf(place, asStr(m["region"])).filter { it.isNotEmpty() }.joinToString(" · "),
                "发布人" to asStr(m["authorName"]),
                "时间" to asStr(m["createdAt"])
            )
            ClanListActivity.MODE_ACTIVITY -> listOf(
                "时间" to asStr(m["startTime"]), "地点" to asStr(m["venue"]), "主办" to asStr(m["organizer"])
            )
            else -> listOf("地区" to place, "始建" to asStr(m["builtYear"]))
        }
        // Rows with an empty value are not drawn, so a missing field leaves no bare "label：" line.
        rows.filter { it.second.isNotEmpty() }.forEach { (label, value) ->
            card.addView(TextView(this).apply {
                text = "$label：$value"
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); setTextColor(cSub)
                setPadding(0, dpToPx(6), 0, 0)
            })
        }

        // Seek entries read summary; every other mode reads intro.
        val desc = if (mode == ClanListActivity.MODE_SEEK) asStr(m["summary"]) else asStr(m["intro"])
        if (desc.isNotBlank()) {
            card.addView(TextView(this).apply {
                text = desc
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f); setTextColor(0xFF5A4A3A.toInt())
                setLineSpacing(dpToPx(4).toFloat(), 1f)
                setPadding(0, dpToPx(14), 0, 0)
            })
        }

        // Requires a logged-in user (userId > 0), so two zero ids never match; the record's userId
        // is compared after toLongSafe.
        val mine = mode == ClanListActivity.MODE_SEEK && session.userId > 0 && m["userId"].toLongSafe() == session.userId
        tvDelete.visibility = if (mine) View.VISIBLE else View.GONE
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this).setTitle("删除").setMessage("确定删除这条信息吗？")
            .setPositiveButton("删除") { _, _ -> doDelete() }
            .setNegativeButton("取消", null).show()
    }

    private fun doDelete() {
        // Uses the seek endpoint whatever the mode; tvDelete is only made visible for seek
        // entries.
        RetrofitClient.api.clanSeekDelete(id).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        toast("已删除")
                        // Any result reloads the list.
                        setResult(RESULT_OK)
                        finish()
                    } else toast(body?.get("msg")?.toString() ?: "删除失败")
                }
            }

            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Any type other than 2 or 3 shows the same label as 1.
     */
    private fun postTypeName(type: Int): String = when (type) {
        1 -> "寻亲"
        2 -> "续谱"
        3 -> "寻根求助"
        else -> "寻亲"
    }

    /**
     * Only String values are kept, trimmed; numbers and other types become empty, so any row or
     * chip built from them is hidden.
     */
    private fun asStr(v: Any?): String = (v as? String)?.trim().orEmpty()

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
