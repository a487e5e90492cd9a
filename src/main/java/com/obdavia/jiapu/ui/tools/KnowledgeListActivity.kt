/*
 * Shows a list of knowledge articles, filtered by a row of category tabs. onCreate adds only the
 * "全部" tab and calls loadList. loadList fetches articles for currentCategory and renders them with
 * renderList. A non-200 code, a failed call or an empty list falls back to renderFallback, which
 * uses local KnowledgeData. The remaining tabs are added once, by whichever render first runs
 * while "全部" is the only tab. Tapping an article opens KnowledgeDetailActivity, passing either the
 * server id or the full local text.
 */
package com.obdavia.jiapu.ui.tools

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityKnowledgeListBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** 族谱知识百科列表 */
class KnowledgeListActivity : AppCompatActivity() {
    private lateinit var binding: ActivityKnowledgeListBinding
    /**
     * An empty string means all categories; loadList sends it to the server as null.
     */
    private var currentCategory = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityKnowledgeListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        binding.ivBack.setOnClickListener { finish() }

        // 先建分类标签
        binding.llCategories.removeAllViews()
        // This lone tab is what the later childCount == 1 checks look for, so the other tabs are
        // added only once.
        addCategoryTab("全部", true)

        loadList()
    }

    private fun addCategoryTab(name: String, isSelected: Boolean) {
        val tabView = layoutInflater.inflate(R.layout.item_knowledge_category, binding.llCategories, false)
        val tv = tabView.findViewById<TextView>(R.id.tv_category_name)
        tv.text = name
        if (isSelected) {
            tv.setTextColor(getColor(R.color.primary_brown))
            tv.paint.isFakeBoldText = true
        } else {
            tv.setTextColor(getColor(R.color.gray_text))
            tv.paint.isFakeBoldText = false
        }
        tabView.setOnClickListener {
            // Maps the "全部" label back to the empty all-categories value before reloading.
            currentCategory = if (name == "全部") "" else name
            refreshCategoryUI()
            loadList()
        }
        binding.llCategories.addView(tabView)
    }

    private fun refreshCategoryUI() {
        for (i in 0 until binding.llCategories.childCount) {
            val tv = binding.llCategories.getChildAt(i).findViewById<TextView>(R.id.tv_category_name)
            val name = tv.text.toString()
            // Selection is matched by tab text, so each tab whose label equals currentCategory is
            // highlighted.
            if ((name == "全部" && currentCategory.isEmpty()) || name == currentCategory) {
                tv.setTextColor(getColor(R.color.primary_brown))
                tv.paint.isFakeBoldText = true
            } else {
                tv.setTextColor(getColor(R.color.gray_text))
                tv.paint.isFakeBoldText = false
            }
        }
    }

    private fun loadList() {
        binding.llList.removeAllViews()
        // Captures the category at request time so late responses can be dropped. If the user taps
        // A and then B, A's response still carries "A", which no longer equals "B", so it is
        // ignored.
        val requestCategory = currentCategory
        RetrofitClient.api.knowledgeList(if (currentCategory.isEmpty()) null else currentCategory).enqueue(object : Callback<Map<String, Any>> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                // With a null body the method returns without rendering, and the list cleared at
                // the top of loadList stays empty.
                val body = response.body() ?: return
                // The check passes only when the parsed code equals the Double 200.0; an Int 200
                // would fall to the fallback branch.
                if (body["code"] == 200.0) {
                    val data = body["data"] as? Map<String, Any> ?: return
                    val list = data["list"] as? List<Map<String, Any>> ?: emptyList()
                    val categories = (data["categories"] as? List<String> ?: emptyList())
                    runOnUiThread {
                        if (requestCategory != currentCategory) return@runOnUiThread
                        // 分类标签
                        val catList = categories.ifEmpty { KnowledgeData.categories() }
                        // True only before any extra tabs exist, so only the first successful load
                        // builds them.
                        if (binding.llCategories.childCount == 1) {
                            for (cat in catList) {
                                addCategoryTab(cat, false)
                            }
                        }
                        // 文章列表
                        renderList(list)
                    }
                } else {
                    // Even with the same category check, a non-200 code shows local articles
                    // instead of leaving the list blank.
                    runOnUiThread { if (requestCategory == currentCategory) renderFallback() }
                }
            }

            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { if (requestCategory == currentCategory) renderFallback() }
            }
        })
    }

    /**
     * Filters local articles by currentCategory; an empty value presumably returns all of them.
     */
    private fun renderFallback() {
        val articles = KnowledgeData.byCategory(currentCategory)
        // 本地分类
        if (binding.llCategories.childCount == 1) {
            for (cat in KnowledgeData.categories()) {
                addCategoryTab(cat, false)
            }
        }
        // Shows the empty-state view only when no local article matches.
        binding.llEmpty.visibility = if (articles.isEmpty()) View.VISIBLE else View.GONE

        binding.llList.removeAllViews()
        for (article in articles) {
            val itemView = layoutInflater.inflate(R.layout.item_knowledge, binding.llList, false)
            itemView.findViewById<TextView>(R.id.tv_ks_category).text = article.category
            itemView.findViewById<TextView>(R.id.tv_ks_title).text = article.title
            itemView.findViewById<TextView>(R.id.tv_ks_summary).text = article.summary
            itemView.findViewById<TextView>(R.id.tv_ks_view).text = "" // 本地数据不显示阅读量
            itemView.setOnClickListener {
                val intent = Intent(this, KnowledgeDetailActivity::class.java)
                intent.putExtra("localTitle", article.title)
                intent.putExtra("localCategory", article.category)
                // The whole article text travels in the extras, so the detail screen does not need
                // the network for local entries.
                intent.putExtra("localContent", article.content)
                startActivity(intent)
            }
            binding.llList.addView(itemView)
        }
    }

    private fun renderList(list: List<Map<String, Any>>) {
        // An empty server list hands off to the local data, so the two checks below always see a
        // non-empty list, and the empty view ends up hidden.
        if (list.isEmpty()) { renderFallback(); return }
        binding.llList.removeAllViews()
        binding.llEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        if (list.isEmpty()) return

        for (item in list) {
            val itemView = layoutInflater.inflate(R.layout.item_knowledge, binding.llList, false)
            // Numbers in the response map are read as Double, so 12.0 becomes 12L; a missing or
            // non-numeric id becomes 0L.
            val id = (item["id"] as? Double)?.toLong() ?: 0L
            val title = item["title"] as? String ?: ""
            val summary = item["summary"] as? String ?: ""
            val category = item["category"] as? String ?: ""
            // A missing count is shown as "阅读 0".
            val viewCount = (item["viewCount"] as? Double)?.toInt() ?: 0

            itemView.findViewById<TextView>(R.id.tv_ks_category).text = category
            itemView.findViewById<TextView>(R.id.tv_ks_title).text = title
            itemView.findViewById<TextView>(R.id.tv_ks_summary).text = summary
            itemView.findViewById<TextView>(R.id.tv_ks_view).text = "阅读 $viewCount"
            itemView.setOnClickListener {
                val intent = Intent(this, KnowledgeDetailActivity::class.java)
                // Only the id is passed, unlike local articles, whose text is sent in the extras.
                intent.putExtra("knowledgeId", id)
                startActivity(intent)
            }
            binding.llList.addView(itemView)
        }
    }
}
