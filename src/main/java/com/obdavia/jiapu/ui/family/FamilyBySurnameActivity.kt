/*
 * Lists the families registered under one surname, which is passed in the intent. onCreate sets
 * the title and calls loadList. loadList fetches the list asynchronously and, only when the
 * response code is 200, passes the parsed entries to render on the UI thread. render rebuilds the
 * container each time, showing either a placeholder text or one card per family. Tapping a card
 * opens FamilyDetailActivity with that family's id.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityFamilyBySurnameBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.CommitteeListRenderer
import com.obdavia.jiapu.util.WindowInsetsHelper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FamilyBySurnameActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFamilyBySurnameBinding
    private var surname = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFamilyBySurnameBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        // A missing extra becomes an empty string, and the request is still sent with it.
        surname = intent.getStringExtra("surname") ?: ""
        binding.tvTitle.text = "${surname}氏家谱列表"
        binding.ivBack.setOnClickListener { finish() }

        loadList()
    }

    @Suppress("UNCHECKED_CAST")
    private fun loadList() {
        // The body is untyped and is read as a map. JSON numbers arrive as Double, hence the
        // comparison with 200.0 and the Double casts in render.
        RetrofitClient.api.familiesBySurname(surname).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val rawData = response.body() as? Map<*, *>
                // A null body or any other code renders nothing and shows no message. Only a
                // transport failure reaches onFailure.
                if (rawData != null && rawData["code"] == 200.0) {
                    val list = rawData["data"] as? List<Map<String, Any?>> ?: emptyList()
                    runOnUiThread { render(list) }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { Toast.makeText(this@FamilyBySurnameActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    @Suppress("UNCHECKED_CAST")
    private fun render(list: List<Map<String, Any?>>) {
        // Views from an earlier render are cleared so calling this again does not duplicate cards.
        binding.llFamilyList.removeAllViews()
        // Screen density converts dp to pixels for the card spacing, e.g. density 3.0 makes the 12
        // dp gap 36 px.
        val base = resources.displayMetrics.density

        if (list.isEmpty()) {
            binding.llFamilyList.addView(TextView(this).apply {
                text = "暂无该姓氏家谱"
                setTextColor(getColor(R.color.gray_text))
                textSize = 14f
                gravity = android.view.Gravity.CENTER
                // This padding is in raw pixels and is not scaled by density.
                setPadding(0, 80, 0, 0)
            })
            return
        }

        list.forEach { item ->
            val cardView = layoutInflater.inflate(R.layout.item_family_list_card, binding.llFamilyList, false)

            // A missing or non-numeric id becomes 0, and that 0 is still sent to the detail screen
            // on tap.
            val familyId = (item["id"] as? Double)?.toLong() ?: 0L
            val surname  = item["surname"] as? String ?: ""
            val name     = item["name"] as? String ?: ""
            val code     = item["familyCode"] as? String ?: ""
            val time     = item["createTime"] as? String ?: ""
            val region   = item["region"] as? String ?: ""
            val vtext    = item["visibilityText"] as? String ?: "全网公开"
            val memberCount = (item["memberCount"] as? Double)?.toInt() ?: 0
            val activeCount = (item["activeCount"] as? Double)?.toInt() ?: 0
            val committees = item["committeeList"] as? List<Map<String, Any>> ?: emptyList()

            cardView.findViewById<TextView>(R.id.tv_name).text = name
            // Joining the characters with newlines stacks the title vertically, e.g. surname 李
            // gives 李, 氏, 家, 谱 on four lines.
            cardView.findViewById<TextView>(R.id.tv_book_title).text = "${surname}氏家谱".toCharArray().joinToString("\n")
            cardView.findViewById<TextView>(R.id.tv_code).text = "谱号：$code"
            cardView.findViewById<TextView>(R.id.tv_time).text = "修谱时间：$time"
            cardView.findViewById<TextView>(R.id.tv_member_count).text = "入谱人数：${memberCount}人"
            cardView.findViewById<TextView>(R.id.tv_active_count).text = "激活人数：${activeCount}人"
            cardView.findViewById<TextView>(R.id.tv_region).text = "地区：$region"
            cardView.findViewById<TextView>(R.id.tv_visibility).text = "访问权限：$vtext"
            // 委员会列表由共享渲染器填充。
            val llCommittee = cardView.findViewById<LinearLayout>(R.id.ll_committee_list)
            CommitteeListRenderer.render(this, llCommittee, committees)
            // The delete control from the shared card layout is hidden on this list.
            cardView.findViewById<TextView>(R.id.tv_delete).visibility = View.GONE

            cardView.setOnClickListener {
                startActivity(Intent(this, FamilyDetailActivity::class.java).apply {
                    putExtra("familyId", familyId)
                })
            }

            cardView.layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                // childCount is read before this card is added, so the first card gets no top
                // margin and every later card gets 12 dp.
                if (binding.llFamilyList.childCount > 0) topMargin = (12 * base).toInt()
            }
            binding.llFamilyList.addView(cardView)
        }
    }
}
