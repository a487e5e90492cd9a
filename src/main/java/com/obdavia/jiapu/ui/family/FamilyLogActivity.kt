/*
 * Shows one family's operation log as a paged list of cards. onCreate reads the family id from the
 * intent, builds a header and a scrollable vertical container, then asks for page 1. load sends
 * the request through RetrofitClient. Its callback moves to the UI thread, clears the loading
 * flag, and either appends rows with a "load more" button or shows a message. The fields page,
 * hasMore, loading and btnMore carry state between calls: loading blocks overlapping requests, and
 * page moves forward only after a successful response.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.WindowInsetsHelper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 家谱操作日志。
 */
class FamilyLogActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_FAMILY_ID = "familyId"
        const val EXTRA_TITLE = "title"
    }

    private val dm by lazy { resources.displayMetrics.density }
    /**
     * Multiplies by screen density and truncates toward zero, so 14dp at density 2.75 gives 38.5
     * and becomes 38px.
     */
    private fun dpToPx(v: Int) = (v * dm).toInt()

    private val cDark = 0xFF2B1B12.toInt()
    private val cLabel = 0xFF9A8A76.toInt()
    private val cText = 0xFF3E2A1C.toInt()

    /**
     * Stays 0 when the extra is absent, and load refuses any id of 0 or below, so the screen then
     * stays empty.
     */
    private var familyId = 0L
    private lateinit var content: LinearLayout
    /**
     * Holds the current "load more" view so append can take it out before adding new rows, which
     * keeps it at the bottom of the list.
     */
    private var btnMore: TextView? = null
    /**
     * This is the number of the next page to request, not the last one received.
     */
    private var page = 1
    private var hasMore = false
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        familyId = intent.getLongExtra(EXTRA_FAMILY_ID, 0L)
        buildUi()
        load(reset = true)
    }

    private fun buildUi() {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFFF8F4EC.toInt()) }
        // header
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(0xFFFFFFFF.toInt())
            setPadding(dpToPx(6), dpToPx(8), dpToPx(14), dpToPx(8))
        }
        header.addView(TextView(this).apply {
            text = "‹"; textSize = 30f; setTextColor(cDark); gravity = Gravity.CENTER
            setPadding(dpToPx(10), 0, dpToPx(10), dpToPx(4)); setOnClickListener { finish() }
        })
        header.addView(TextView(this).apply {
            text = "操作日志"; textSize = 17f; setTextColor(cDark); typeface = Typeface.DEFAULT_BOLD
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        root.addView(header)

        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(24))
        }
        // Width -1 (MATCH_PARENT) with height 0 and weight 1 makes the scroll area fill whatever
        // space the header leaves.
        root.addView(ScrollView(this).apply { addView(content) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        WindowInsetsHelper.apply(root)
    }

    private fun load(reset: Boolean) {
        // Returns while a request is in flight, so repeated taps on "load more" cannot fetch the
        // same page twice.
        if (loading || familyId <= 0L) return
        loading = true
        if (reset) { page = 1; content.removeAllViews() }
        // Requests 50 entries per page.
        RetrofitClient.api.familyOpLog(familyId, page, 50)
            .enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    val body = response.body()
                    runOnUiThread {
                        loading = false
                        // Compares with the Double 200.0, so an integer 200 in the body would not
                        // match and would fall through to the error branch.
                        if (body != null && body["code"] == 200.0) {
                            // A missing data object returns quietly, with no message and no page
                            // advance; loading is already cleared above.
                            val data = body["data"] as? Map<*, *> ?: return@runOnUiThread
                            @Suppress("UNCHECKED_CAST")
                            val logs = (data["list"] as? List<Map<String, Any>>) ?: emptyList()
                            hasMore = data["hasMore"] as? Boolean ?: false
                            // Only an empty first page shows the placeholder text; an empty later
                            // page appends nothing but still updates the button from hasMore.
                            if (page == 1 && logs.isEmpty()) showError("还没有操作记录") else append(logs)
                            // After the first successful page, page becomes 2, so the next
                            // load(false) fetches the following page.
                            page++
                        } else showError(body?.get("msg")?.toString() ?: "加载失败")
                    }
                }
                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                    // Clears loading so the user can retry from the button.
                    runOnUiThread { loading = false; showError("网络错误：${t.message}") }
                }
            })
    }

    private fun showError(msg: String) {
        // Once rows are shown, errors become a toast so the list stays in place; on an empty
        // container the message is placed inline, 70dp from the top.
        if (content.childCount > 0) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); return }
        content.addView(TextView(this).apply { text = msg; textSize = 13.5f; setTextColor(cLabel); gravity = Gravity.CENTER; setPadding(0, dpToPx(70), 0, 0) })
    }

    private fun append(list: List<Map<String, Any>>) {
        // The old button is removed first so the new rows are added after the existing rows and
        // not after the button.
        btnMore?.let { content.removeView(it) }
        btnMore = null
        list.forEach { content.addView(rowOf(it)) }
        // hasMore is set from the response before append runs, so the button reflects the page
        // just received.
        if (hasMore) {
            btnMore = TextView(this).apply {
                text = "加载更多"; textSize = 13.5f; setTextColor(0xFFB58B5E.toInt()); gravity = Gravity.CENTER
                setPadding(0, dpToPx(14), 0, dpToPx(6)); setOnClickListener { load(false) }
            }
            content.addView(btnMore)
        }
    }

    private fun rowOf(l: Map<String, Any>): LinearLayout {
        val createdAt = l["createdAt"] as? String ?: ""
        val u = l["userName"] as? String ?: ""
        val role = l["userRole"] as? String ?: ""
        val action = l["action"] as? String ?: ""
        val tt = l["targetType"] as? String ?: ""
        val tn0 = l["targetName"] as? String ?: ""
        // An unknown action code is shown as its raw string.
        val actionLabel = mapOf("add" to "添加", "update" to "修改", "delete" to "删除")[action] ?: action
        val typeLabel = mapOf("preface" to "谱序", "origin" to "源流", "generation" to "班辈", "rule" to "家风家训",
            "visibility" to "访问权限", "photo" to "照片", "contribution" to "功德榜",
            "committee" to "编委会", "member" to "成员")[tt] ?: ""
        // With no targetName, the type label is used, so action "update" on type "photo" reads
        // "修改照片"; an unknown type leaves only the action label.
        val tn = if (tn0.isNotEmpty()) tn0 else typeLabel

        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply { cornerRadius = dpToPx(14).toFloat(); setColor(0xFFFFFFFF.toInt()); setStroke(dpToPx(1), 0xFFEDE1CE.toInt()) }
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpToPx(10) }
            setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12))
            addView(TextView(this@FamilyLogActivity).apply {
                // Time and user are joined by a full-width space, and the role is added in
                // full-width brackets only when it is non-empty.
                text = "$createdAt　$u${if (role.isNotEmpty()) "（$role）" else ""}"
                textSize = 12.5f; setTextColor(cLabel)
            })
            addView(TextView(this@FamilyLogActivity).apply {
                text = "$actionLabel$tn"; textSize = 15f; setTextColor(cText); setPadding(0, dpToPx(6), 0, 0)
            })
        }
    }
}
