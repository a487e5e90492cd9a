/*
 * Shows the families the signed-in user has collected, as a vertical list of cards. Each time the
 * screen resumes it requests the list for `session.userId`, reads the untyped response as nested
 * maps, and rebuilds `llList` on the UI thread. The response's numbers arrive as `Double`, so they
 * are compared and converted from that type. Tapping a card opens `FamilyDetailActivity` with that
 * family's id as a `Long` extra.
 */
package com.obdavia.jiapu.ui.mine

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityFamilyCollectListBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.family.FamilyDetailActivity
import com.obdavia.jiapu.util.CommitteeListRenderer
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FamilyCollectListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFamilyCollectListBinding
    /**
     * Created in onCreate; loadList reads it in onResume, which the activity lifecycle always runs
     * after onCreate.
     */
    private lateinit var session: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFamilyCollectListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        binding.ivBack.setOnClickListener { finish() }
    }

    /**
     * Runs on every resume, including the first one after onCreate, so the list is fetched again
     * whenever the user comes back to this screen.
     */
    override fun onResume() {
        super.onResume()
        loadList()
    }

    private fun loadList() {
        // Old cards disappear as soon as a reload starts, before the response arrives.
        binding.llList.removeAllViews()
        RetrofitClient.api.familyCollectList(session.userId).enqueue(object : Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // A body that is not a map, a code other than 200, or a missing `data` map all
                // return silently: no toast, and the empty-state view is left unchanged.
                val result = response.body() as? Map<String, Any?> ?: return
                // The code field is decoded as a `Double`, so it is compared with 200.0; an
                // integer 200 would not be equal.
                if (result["code"] != 200.0) return
                val data = result["data"] as? Map<String, Any?> ?: return
                // A missing or mistyped `list` becomes an empty list, so the empty state is shown.
                val list = data["list"] as? List<Map<String, Any?>> ?: emptyList()
                runOnUiThread { render(list) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread {
                    Toast.makeText(this@FamilyCollectListActivity, "加载失败，请检查网络", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun render(list: List<Map<String, Any?>>) {
        // Cleared again because two overlapping loads can each call render; without this the cards
        // would appear twice.
        binding.llList.removeAllViews()
        if (list.isEmpty()) {
            binding.llEmpty.visibility = View.VISIBLE
            return
        }
        binding.llEmpty.visibility = View.GONE

        val density = resources.displayMetrics.density
        for (item in list) {
            val card = layoutInflater.inflate(R.layout.item_family_list_card, binding.llList, false)
            // A missing id becomes 0L, and that value is still passed to the detail screen.
            val familyId = (item["id"] as? Double)?.toLong() ?: 0L
            val surname = item["surname"] as? String ?: ""
            val familyName = item["name"] as? String ?: ""
            val code = item["familyCode"] as? String ?: ""
            val createTime = item["createTime"] as? String ?: ""
            val regionText = item["region"] as? String ?: ""
            // If the server sends no text, the default "全网公开" is shown.
            val visibilityText = item["visibilityText"] as? String ?: "全网公开"
            val memberCount = (item["memberCount"] as? Double)?.toInt() ?: 0
            val activeCount = (item["activeCount"] as? Double)?.toInt() ?: 0
            val managerNames = (item["committeeList"] as? List<*>) ?: emptyList<Any>()

            card.findViewById<TextView>(R.id.tv_name).text = familyName
            // Book title is shown vertically, one character per line
            card.findViewById<TextView>(R.id.tv_book_title).text = "${surname}氏家谱".toCharArray().joinToString("\n")
            card.findViewById<TextView>(R.id.tv_code).text = "谱号：$code"
            card.findViewById<TextView>(R.id.tv_time).text = "修谱时间：$createTime"
            card.findViewById<TextView>(R.id.tv_member_count).text = "入谱人数：${memberCount}人"
            card.findViewById<TextView>(R.id.tv_active_count).text = "激活人数：${activeCount}人"
            card.findViewById<TextView>(R.id.tv_region).text = "地区：$regionText"
            card.findViewById<TextView>(R.id.tv_visibility).text = "访问权限：$visibilityText"
            CommitteeListRenderer.render(this, card.findViewById(R.id.ll_committee_list), managerNames)
            // The delete action on the shared card layout is hidden in this list.
            card.findViewById<TextView>(R.id.tv_delete).visibility = View.GONE

            card.setOnClickListener {
                val intent = Intent(this, FamilyDetailActivity::class.java)
                intent.putExtra("familyId", familyId)
                startActivity(intent)
            }

            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Only cards after the first get a top margin: 12dp converted to pixels, so a density
            // of 3.0 gives 36px.
            if (binding.llList.childCount > 0) params.topMargin = (12 * density).toInt()
            card.layoutParams = params
            binding.llList.addView(card)
        }
    }
}
