/*
 * Searches the chat history with one contact and hands the chosen message back to the screen that
 * opened it. The contact's id and name come from the launching intent. Each edit of the keyword
 * field either clears the list or sends a server search. Results are narrowed to private messages
 * with that contact, stored in the shared results list and drawn by the inner adapter. Tapping a
 * row sets the result extras and closes the screen.
 */
package com.obdavia.jiapu.ui.message

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdavia.jiapu.databinding.ActivityChatSearchBinding
import com.obdavia.jiapu.databinding.ItemSearchCommonBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.network.enqueue
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** 查找与某位好友的聊天记录；点一条结果回传 jumpMessageId / jumpContent / jumpTime。 */
class ChatSearchActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatSearchBinding
    private lateinit var session: SessionManager
    /**
     * Stays 0 when the extra is missing; the filter then keeps items that carry no targetUserId,
     * since those also default to 0.
     */
    private var targetUserId = 0L
    private var targetName = ""
    /**
     * Backing list the adapter reads. It is replaced only inside showSearchResult.
     */
    private val results = mutableListOf<Map<String, Any?>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatSearchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        targetUserId = intent.getLongExtra("targetUserId", 0L)
        targetName = intent.getStringExtra("targetName") ?: ""

        binding.ivBack.setOnClickListener { finish() }
        binding.ivClear.setOnClickListener { binding.etKeyword.setText("") }
        binding.rvResult.layoutManager = LinearLayoutManager(this)
        binding.rvResult.adapter = ResultAdapter()
        binding.etKeyword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val keyword = s?.toString()?.trim().orEmpty()
                binding.ivClear.visibility = if (keyword.isEmpty()) View.GONE else View.VISIBLE
                // An empty keyword clears the list locally without a request. Every non-empty
                // change sends its own request, with no delay or cancelling of earlier ones.
                if (keyword.isEmpty()) showSearchResult(keyword, emptyList()) else doSearchMessages(keyword)
            }
        })
        // The field is still empty at this point, so the guard in showSearchResult passes and the
        // count and empty hint start hidden.
        showSearchResult("", emptyList())
    }

    private fun doSearchMessages(keyword: String) {
        RetrofitClient.getApi().chatSearchMessages(session.userId, keyword).enqueue(object : Callback<Any?> {
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                @Suppress("UNCHECKED_CAST")
                val body = response.body() as? Map<String, Any?> ?: return
                // Numeric fields are read as Double throughout, so the code must equal 200.0. A
                // missing or non-map body returns earlier with no toast.
                if (body["code"] != 200.0) {
                    runOnUiThread {
                        val msg = body["msg"]?.toString() ?: "搜索失败"
                        toast(msg)
                    }
                    return
                }
                // The list may sit under data.list or be data itself; any other shape yields no
                // results.
                @Suppress("UNCHECKED_CAST")
                val list = ((body["data"] as? Map<String, Any?>)?.get("list") as? List<*>)
                    ?: (body["data"] as? List<*>)
                    ?: emptyList<Any?>()

                // 只保留当前会话的消息
                val filtered = list.mapNotNull { item ->
                    @Suppress("UNCHECKED_CAST")
                    val m = item as Map<String, Any?>
                    // A missing type counts as "private". For example, with targetUserId 42,
                    // {targetUserId: 42.0} is kept but {type: "group", targetUserId: 42.0} is
                    // dropped.
                    val type = m["type"] as? String ?: "private"
                    val tid = (m["targetUserId"] as? Double)?.toLong() ?: 0L
                    if (type == "private" && tid == targetUserId) m else null
                }

                runOnUiThread { showSearchResult(keyword, filtered) }
            }
            override fun onFailure(call: Call<Any?>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun showSearchResult(keyword: String, list: List<Map<String, Any?>>) {
        // Drops responses for a keyword that is no longer in the field. For example, typing "ab"
        // sends "a" and then "ab"; if "a" answers last, it is ignored.
        if (keyword != binding.etKeyword.text.toString().trim()) return
        results.clear()
        results.addAll(list)
        binding.rvResult.adapter?.notifyDataSetChanged()
        // The count is hidden for an empty list. The "nothing found" hint appears only when a
        // non-empty keyword returned nothing.
        binding.tvCount.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        binding.tvCount.text = "共 ${list.size} 条"
        binding.llEmpty.visibility = if (keyword.isNotEmpty() && list.isEmpty()) View.VISIBLE else View.GONE
        binding.tvEmpty.text = "没有找到包含「$keyword」的聊天记录"
    }

    private fun pick(item: Map<String, Any?>) {
        // Uses id if present, then serverId, then 0.
        val id = (item["id"] as? Double)?.toLong() ?: (item["serverId"] as? Double)?.toLong() ?: 0L
        setResult(RESULT_OK, Intent()
            .putExtra("jumpMessageId", id)
            .putExtra("jumpContent", item["content"] as? String ?: "")
            .putExtra("jumpTime", item["createdAt"] as? String ?: ""))
        finish()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    private inner class ResultAdapter : RecyclerView.Adapter<ResultAdapter.VH>() {
        inner class VH(val b: ItemSearchCommonBinding) : RecyclerView.ViewHolder(b.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(ItemSearchCommonBinding.inflate(layoutInflater, parent, false))

        override fun getItemCount() = results.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = results[position]
            // A message marked isMine shows the user's own nickname; any other message shows the
            // contact's name. The first character of that name serves as the text avatar.
            val mine = item["isMine"] as? Boolean ?: false
            val name = if (mine) session.nickname else targetName
            holder.b.ivAvatar.visibility = View.GONE
            holder.b.tvAvatar.visibility = View.VISIBLE
            holder.b.tvAvatar.text = name.take(1)
            holder.b.tvTitle.text = item["content"] as? String ?: ""
            // Empty parts are dropped before joining, so a missing time leaves just the name with
            // no trailing spaces.
            holder.b.tvSubtitle.text = listOf(name, item["createdAt"] as? String ?: "").filter { it.isNotEmpty() }.joinToString("  ")
            // Hands this row's map to pick, which returns it to the caller.
            holder.itemView.setOnClickListener { pick(item) }
        }
    }
}
