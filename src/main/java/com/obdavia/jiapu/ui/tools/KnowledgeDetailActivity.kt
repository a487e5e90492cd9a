/*
 * Shows one knowledge article, either fetched from the server or built from intent extras. With a
 * positive knowledgeId, or with no local content, it requests the detail through Retrofit and
 * renders the returned map. Otherwise it renders title, category and content from the extras, with
 * an empty meta line. A body that is not a map, a code other than 200.0 or a missing data map is
 * dropped silently, as is a network failure, which leaves the views as the layout set them.
 */
package com.obdavia.jiapu.ui.tools

import com.obdavia.jiapu.network.enqueue
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.databinding.ActivityKnowledgeDetailBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class KnowledgeDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityKnowledgeDetailBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityKnowledgeDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        val id = intent.getLongExtra("knowledgeId", 0)
        binding.ivBack.setOnClickListener { finish() }

        // 本地资料：没有服务端 id 时，直接拿 intent 里的内容渲染
        val localContent = intent.getStringExtra("localContent")
        // The id defaults to 0 when the extra is absent. Local rendering happens only when id ≤ 0
        // and localContent is non-empty, so a missing id with no content still calls
        // loadDetail(0).
        if (id > 0L || localContent.isNullOrEmpty()) {
            loadDetail(id)
        } else {
            renderLocal(
                intent.getStringExtra("localTitle") ?: "",
                intent.getStringExtra("localCategory") ?: "",
                localContent
            )
        }
    }

    private fun loadDetail(id: Long) {
        RetrofitClient.api.knowledgeDetail(id).enqueue(object : Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any?> ?: return
                // The code is compared with the Double 200.0, so only a Double-valued 200 passes;
                // anything else ends the callback with no render.
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<String, Any?> ?: return
                // render touches views, so it is posted to the main thread.
                runOnUiThread { render(data) }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    private fun renderLocal(title: String, category: String, content: String) {
        binding.tvCategory.text = category
        binding.tvTitle.text = title
        binding.tvMeta.text = ""
        binding.tvContent.text = content
    }

    /**
     * Missing or non-String fields become empty strings rather than failing.
     */
    private fun render(data: Map<String, Any?>) {
        val title = data["title"] as? String ?: ""
        val date = data["createdAt"] as? String ?: ""
        val content = data["content"] as? String ?: ""
        val category = data["category"] as? String ?: ""
        // The view count is read as a Double and truncated, e.g. 12.0 gives 12 and a meta line of
        // "date · 阅读 12"; a missing or non-Double value gives 0.
        val views = (data["viewCount"] as? Double)?.toInt() ?: 0

        binding.tvCategory.text = category
        binding.tvTitle.text = title
        binding.tvMeta.text = "$date · 阅读 $views"
        binding.tvContent.text = content
    }
}
