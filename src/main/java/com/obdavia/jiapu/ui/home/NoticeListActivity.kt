/*
 * Loads the notice list once on creation and draws it as a vertical stack of rows. onCreate
 * inflates the layout, wires the back arrow and fires one asynchronous notices() request. The
 * Retrofit callback unwraps the loosely typed map body, checks the code, pulls data.list and hands
 * it to render on the UI thread. render rebuilds the container from scratch with one inflated row
 * per entry.
 */
package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.databinding.ActivityNoticeListBinding
import com.obdavia.jiapu.databinding.ItemNoticeBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 公告列表：首页公告栏点击进入，逐条显示标题、正文与时间。
 */
class NoticeListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityNoticeListBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNoticeListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        binding.ivBack.setOnClickListener { finish() }
        loadNotices()
    }

    private fun loadNotices() {
        RetrofitClient.api.notices().enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                @Suppress("UNCHECKED_CAST")
                val body = response.body() as? Map<String, Any?> ?: return
                // The success test compares with the Double 200.0, so a numeric code must arrive
                // as a Double to count; any other value shows the server's msg, or a fallback text
                // when msg is absent.
                if (body["code"] != 200.0) {
                    runOnUiThread { toast(body["msg"]?.toString() ?: "加载失败") }
                    return
                }
                @Suppress("UNCHECKED_CAST")
                val data = body["data"] as? Map<String, Any?> ?: return
                @Suppress("UNCHECKED_CAST")
                val list = (data["list"] as? List<Map<String, Any?>>) ?: emptyList()
                runOnUiThread { render(list) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun render(list: List<Map<String, Any?>>) {
        // Clearing first means a second render never duplicates rows; an empty list leaves the
        // container blank and only shows a toast.
        binding.llList.removeAllViews()
        if (list.isEmpty()) { toast("暂无公告"); return }
        for (n in list) {
            val item = ItemNoticeBinding.inflate(layoutInflater, binding.llList, false)
            item.tvTitle.text = n["title"] as? String ?: ""
            val content = n["content"] as? String ?: ""
            item.tvContent.text = content
            // A row with no body text collapses the content view, so only the title and time take
            // space.
            item.tvContent.visibility = if (content.isEmpty()) View.GONE else View.VISIBLE
            // The time falls back from createTime to createdAt and shows the raw value's string
            // form, so a numeric timestamp is printed as the bare number.
            item.tvTime.text = (n["createTime"] ?: n["createdAt"])?.toString() ?: ""
            binding.llList.addView(item.root)
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
