/*
 * Runs a keyword search against a family search endpoint and, unless the launching intent sets
 * onlyFamily, a master search endpoint too, then shows both result groups as tappable rows.
 * doSearch sends the requests asynchronously and counts finished callbacks so the screen renders
 * once, after all of them have answered. A sequence number drops results that belong to an older
 * search. renderResult builds one row per result map and marks every match of the shared keyword
 * curKw through highlight. Tapping a row opens a detail screen for that row's id.
 */
package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityHomeSearchBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.family.FamilyDetailActivity
import com.obdavia.jiapu.util.KeyboardHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toLongSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 首页搜索页 · 搜家谱 + 搜师傅，两组结果一起展示。
 * 行内容 = "类别 · 地区 · 命中片段(关键词高亮)"。onlyFamily=true 时仅搜家谱;
 * 否则搜家谱+师傅两组。
 */
class HomeSearchActivity : AppCompatActivity() {

    private lateinit var binding: ActivityHomeSearchBinding
    private lateinit var session: SessionManager
    /**
     * Holds the last non-empty trimmed keyword. doSearch sets it before the requests go out, and
     * highlight reads it while rows are built.
     */
    private var curKw = ""
    /**
     * Goes up by one for each search that passes the empty check. Callbacks compare their captured
     * seq against it, so only the newest search renders. For example, if "张" (seq 1) is still in
     * flight when "李" (seq 2) starts, the seq 1 result fails 1 == 2 and is dropped.
     */
    private var searchSeq = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeSearchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        binding.ivBack.setOnClickListener { finish() }
        binding.btnSearch.setOnClickListener { doSearch() }
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { doSearch(); true } else false
        }

        // Focuses the field and asks for the keyboard so the user can type right away.
        binding.etSearch.requestFocus()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.etSearch, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun doSearch() {
        KeyboardHelper.hide(this, binding.etSearch)
        val kw = binding.etSearch.text.toString().trim()
        // Blank or whitespace-only input shows the tip and sends nothing. searchSeq stays
        // unchanged, so an earlier search still in flight can still render afterwards.
        if (kw.isEmpty()) { showTip(); return }
        curKw = kw
        val seq = ++searchSeq
        var userId = session.userId
        // A user id of zero or below is sent as 0.
        if (userId <= 0L) userId = 0L
        // If the intent is null or the extra is missing, this is false, so both groups are
        // searched.
        val onlyFamily = intent?.getBooleanExtra("onlyFamily", false) == true

        // 两个请求都结束后再统一渲染
        var pending = if (onlyFamily) 1 else 2
        var families: List<Map<String, Any?>> = emptyList()
        var masters: List<Map<String, Any?>> = emptyList()

        // Each callback calls this once. Rendering happens only when pending reaches zero.
        // Failures and non-200 replies also count as done, so they leave that group empty instead
        // of blocking the other group.
        fun onDone() {
            pending--
            if (pending > 0) return
            // Posts to the UI thread whatever thread the callback runs on. The seq check happens
            // there, against the current searchSeq.
            runOnUiThread { if (seq == searchSeq) renderResult(families, masters) }
        }

        RetrofitClient.api.familySearch(kw, userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                // The code field is compared with the Double 200.0. Any other body, any other
                // code, or a missing list leaves families empty.
                if (body?.get("code") == 200.0) {
                    val data = body["data"] as? Map<*, *>
                    val list = data?.get("list") as? List<Map<String, Any?>>
                    families = list ?: emptyList()
                }
                onDone()
            }

            override fun onFailure(call: Call<Any>, t: Throwable) = onDone()
        })

        if (!onlyFamily) {
            RetrofitClient.api.masterSearch(kw, userId).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val body = response.body() as? Map<*, *>
                    if (body?.get("code") == 200.0) {
                        val data = body["data"] as? Map<*, *>
                        val list = data?.get("list") as? List<Map<String, Any?>>
                        masters = list ?: emptyList()
                    }
                    onDone()
                }

                override fun onFailure(call: Call<Any>, t: Throwable) = onDone()
            })
        }
    }

    /**
     * Shows the combined outcome. If both groups are empty, only the empty state is shown.
     * Otherwise each group's section is shown only if that group has rows.
     */
    private fun renderResult(families: List<Map<String, Any?>>, masters: List<Map<String, Any?>>) {
        binding.llTip.visibility = View.GONE
        if (families.isEmpty() && masters.isEmpty()) {
            binding.llEmpty.visibility = View.VISIBLE
            binding.nsvResult.visibility = View.GONE
            return
        }
        binding.llEmpty.visibility = View.GONE
        binding.nsvResult.visibility = View.VISIBLE

        // Clears the rows from the previous search before new ones are added.
        binding.llFamilyList.removeAllViews()
        if (families.isEmpty()) binding.llFamilySection.visibility = View.GONE
        else {
            binding.llFamilySection.visibility = View.VISIBLE
            families.forEach { f ->
                val row = layoutInflater.inflate(R.layout.item_search_family, binding.llFamilyList, false)
                val surname = f["surname"] as? String ?: ""
                val name = f["name"] as? String ?: ""
                val hall = f["hallName"] as? String ?: ""
                val region = f["region"] as? String ?: ""
                // The badge shows the first character of the surname, or "谱" when there is no
                // surname.
                row.findViewById<TextView>(R.id.tv_badge).text = surname.take(1).ifEmpty { "谱" }
                highlight(row.findViewById(R.id.tv_name), name)
                val parts = ArrayList<String>()
                if (surname.isNotEmpty()) parts.add("${surname}氏")
                if (hall.isNotEmpty()) parts.add(hall)
                if (region.isNotEmpty()) parts.add(region)
                val hit = f["hit"] as? String ?: ""
                if (hit.isNotEmpty()) parts.add(hit)
                // Only non-empty parts are joined. For example, surname "王", hall "三槐堂", empty
                // region and empty hit give "王氏 · 三槐堂". With no parts at all, the line shows "—".
                highlight(row.findViewById(R.id.tv_info), parts.joinToString(" · ").ifEmpty { "—" })
                val id = f["id"].toLongSafe()
                row.setOnClickListener {
                    startActivity(Intent(this, FamilyDetailActivity::class.java).putExtra("familyId", id))
                }
                binding.llFamilyList.addView(row)
            }
        }

        binding.llMasterList.removeAllViews()
        if (masters.isEmpty()) binding.llMasterSection.visibility = View.GONE
        else {
            binding.llMasterSection.visibility = View.VISIBLE
            masters.forEach { m ->
                val row = layoutInflater.inflate(R.layout.item_search_family, binding.llMasterList, false)
                val name = m["name"] as? String ?: ""
                val industry = m["industry"] as? String ?: ""
                val branch = m["branch"] as? String ?: ""
                val region = m["region"] as? String ?: ""
                // The badge shows the first character of the name, or "师" when there is no name.
                row.findViewById<TextView>(R.id.tv_badge).text = name.take(1).ifEmpty { "师" }
                highlight(row.findViewById(R.id.tv_name), name)
                val parts = ArrayList<String>()
                if (industry.isNotEmpty()) parts.add(industry)
                if (branch.isNotEmpty()) parts.add(branch)
                if (region.isNotEmpty()) parts.add(region)
                val hit = m["hit"] as? String ?: ""
                if (hit.isNotEmpty()) parts.add(hit)
                highlight(row.findViewById(R.id.tv_info), parts.joinToString(" · ").ifEmpty { "—" })
                val id = m["id"].toLongSafe()
                row.setOnClickListener {
                    startActivity(Intent(this, MasterDetailActivity::class.java).putExtra("masterId", id))
                }
                binding.llMasterList.addView(row)
            }
        }
    }

    private fun showTip() {
        binding.llTip.visibility = View.VISIBLE
        binding.llEmpty.visibility = View.GONE
        binding.nsvResult.visibility = View.GONE
    }

    /**
     * Colours every non-overlapping, case-insensitive match of curKw red and makes it bold. For
     * example, with curKw "ab" and the text "xAbab", the ranges 1..3 and 3..5 are marked.
     */
    private fun highlight(tv: TextView, text: String) {
        if (curKw.isEmpty() || text.isEmpty()) { tv.text = text; return }
        val ss = SpannableString(text)
        var idx = 0
        var changed = false
        while (true) {
            val pos = text.indexOf(curKw, idx, ignoreCase = true)
            if (pos < 0) break
            val end = (pos + curKw.length).coerceAtMost(text.length)
            ss.setSpan(ForegroundColorSpan(0xFFE53935.toInt()), pos, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ss.setSpan(StyleSpan(Typeface.BOLD), pos, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            changed = true
            // The search resumes at the end of the last match, so matches never overlap. With "aa"
            // in "aaa", only 0..2 is marked.
            idx = end
        }
        // If nothing matched, the plain string is set instead of the spannable.
        if (changed) tv.text = ss else tv.text = text
    }
}
