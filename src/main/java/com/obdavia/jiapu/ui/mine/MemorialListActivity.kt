/*
 * Shows the signed-in user's memorial list as cards and lets them bow, send flowers, comment or
 * open details from each card. loadList fetches the list for session.userId, parse turns each raw
 * map into a MemorialItem, and render inflates one card per item into llList. The list reloads in
 * onResume, whenever the edit or detail screen returns, and after every server reply to a bow or
 * flower. Network callbacks switch to the UI thread with runOnUiThread before touching any view.
 */
package com.obdavia.jiapu.ui.mine

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityMemorialListBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MemorialListActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMemorialListBinding
    private lateinit var session: SessionManager

    /**
     * Both launchers ignore the result code, so returning from the edit screen by any path,
     * including back, refetches the list.
     */
    private val editLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        loadList()
    }
    private val detailLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        loadList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMemorialListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        binding.ivBack.setOnClickListener { finish() }
        binding.btnAdd.setOnClickListener {
            editLauncher.launch(Intent(this, MemorialEditActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        loadList()
    }

    /**
     * The current cards are cleared at once, so stale counts vanish while the request is pending.
     * render clears again, so when two requests overlap only the response that arrives last stays
     * on screen.
     */
    private fun loadList() {
        binding.llList.removeAllViews()
        RetrofitClient.api.memorialList(session.userId)
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    // Numbers in the untyped body are read as Double, so code 200 is matched as
                    // 200.0. A body that is not a map, or whose code is not 200, takes the error
                    // branch.
                    val body = response.body() as? Map<String, Any?>
                    if (body != null && (body["code"] as? Double) == 200.0) {
                        // When data is missing, the method returns without calling render, so the
                        // list stays cleared and the empty view keeps its previous visibility.
                        val data = body["data"] as? Map<String, Any?> ?: return
                        // A missing or non-list "list" becomes an empty list, and render then
                        // shows the empty view.
                        val items = ((data["list"] as? List<*>) ?: emptyList<Any?>())
                            .map { parse(it as Map<String, Any?>) }
                        runOnUiThread { render(items) }
                    } else {
                        runOnUiThread {
                            render(emptyList())
                            toast(body?.get("msg") as? String ?: "操作失败")
                        }
                    }
                }
                // On failure the empty view is shown along with the error message.
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    runOnUiThread {
                        render(emptyList())
                        toast("网络错误：${t.message}")
                    }
                }
            })
    }

    /**
     * Each field falls back to a default when its key is missing or has the wrong type. For
     * example, id 12.0 becomes 12L and a missing id becomes 0. photos keeps only its String
     * entries.
     */
    private fun parse(m: Map<String, Any?>) = MemorialItem(
        id = (m["id"] as? Double)?.toLong() ?: 0L,
        name = m["name"] as? String ?: "",
        birthDate = m["birthDate"] as? String ?: "",
        memorialDate = m["memorialDate"] as? String ?: "",
        coverUrl = m["coverUrl"] as? String ?: "",
        intro = m["intro"] as? String ?: "",
        photos = (m["photos"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
        bowCount = (m["bowCount"] as? Double)?.toInt() ?: 0,
        flowerCount = (m["flowerCount"] as? Double)?.toInt() ?: 0,
        commentCount = (m["commentCount"] as? Double)?.toInt() ?: 0,
        createdAt = m["createdAt"] as? String ?: "",
        bowDone = m["bowDone"] as? Boolean ?: false,
        flowerDone = m["flowerDone"] as? Boolean ?: false,
        isMine = m["isMine"] as? Boolean ?: false,
    )

    /**
     * For an empty list, llEmpty is shown and the tvNoMore footer is hidden. Otherwise they swap,
     * and the footer appears under the last card.
     */
    private fun render(list: List<MemorialItem>) {
        binding.llList.removeAllViews()
        if (list.isEmpty()) {
            binding.llEmpty.visibility = View.VISIBLE
            binding.tvNoMore.visibility = View.GONE
            return
        }
        binding.llEmpty.visibility = View.GONE
        binding.tvNoMore.visibility = View.VISIBLE

        for (item in list) {
            val card = layoutInflater.inflate(R.layout.item_memorial_card, binding.llList, false)
            val ivCover = card.findViewById<ImageView>(R.id.iv_cover)
            // An empty coverUrl shows the system gallery icon directly. Otherwise the URL passes
            // through ImageUrlHelper.fix, and the same icon serves as the placeholder while it
            // loads.
            if (item.coverUrl.isNotEmpty()) {
                GlideSafe.of(this).load(ImageUrlHelper.fix(item.coverUrl)).placeholder(android.R.drawable.ic_menu_gallery).into(ivCover)
            } else {
                ivCover.setImageResource(android.R.drawable.ic_menu_gallery)
            }
            card.findViewById<TextView>(R.id.tv_name).text = item.name
            // An empty memorialDate is shown as a dash, for example "纪念日：—".
            card.findViewById<TextView>(R.id.tv_memorial_date).text =
                "纪念日：${item.memorialDate.ifEmpty { "—" }}"
            card.findViewById<TextView>(R.id.tv_bow_count).text = "(${item.bowCount})"
            card.findViewById<TextView>(R.id.tv_flower_count).text = "(${item.flowerCount})"
            card.findViewById<TextView>(R.id.tv_comment_count).text = "(${item.commentCount})"
            // Every card gets the same hint text and full opacity, whatever the values of bowDone
            // and flowerDone, so bow and flower always appear available.
            card.findViewById<TextView>(R.id.tv_bow_hint).text = "可重复"
            card.findViewById<TextView>(R.id.tv_flower_hint).text = "可重复"
            card.findViewById<android.view.View>(R.id.btn_bow).alpha = 1f
            card.findViewById<android.view.View>(R.id.btn_flower).alpha = 1f

            // A tap on the card opens the detail screen for item.id. Its return goes through
            // detailLauncher, which reloads the list.
            card.setOnClickListener {
                detailLauncher.launch(
                    Intent(this, MemorialDetailActivity::class.java).putExtra("memorialId", item.id)
                )
            }
            card.findViewById<android.view.View>(R.id.btn_bow).setOnClickListener {
                doBow(item)
            }
            card.findViewById<android.view.View>(R.id.btn_flower).setOnClickListener {
                MemorialFlowerDialog(this) { flowerType -> doFlower(item, flowerType) }.show()
            }
            // The comment button opens the same detail screen with focusComment set to true.
            card.findViewById<android.view.View>(R.id.btn_comment).setOnClickListener {
                detailLauncher.launch(
                    Intent(this, MemorialDetailActivity::class.java)
                        .putExtra("memorialId", item.id)
                        .putExtra("focusComment", true)
                )
            }
            binding.llList.addView(card)
        }
    }

    /**
     * LoginPrompt.require decides whether to go on; when it returns false, no request is sent. Any
     * server reply shows a toast and reloads the list to refresh the counts, but a network failure
     * only shows a toast.
     */
    private fun doBow(item: MemorialItem) {
        if (!LoginPrompt.require(this)) return
        RetrofitClient.api.memorialBow(item.id, session.userId)
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val body = response.body() as? Map<String, Any?>
                    runOnUiThread {
                        if (body != null && (body["code"] as? Double) == 200.0) toast("已鞠躬")
                        else toast(body?.get("msg") as? String ?: "操作失败")
                        loadList()
                    }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    runOnUiThread { toast("网络错误：${t.message}") }
                }
            })
    }

    /**
     * flowerType comes from the MemorialFlowerDialog callback and is sent unchanged. Replies are
     * handled the same way as in doBow.
     */
    private fun doFlower(item: MemorialItem, flowerType: Int) {
        if (!LoginPrompt.require(this)) return
        RetrofitClient.api.memorialFlower(item.id, session.userId, flowerType)
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val body = response.body() as? Map<String, Any?>
                    runOnUiThread {
                        if (body != null && (body["code"] as? Double) == 200.0) toast("已献花")
                        else toast(body?.get("msg") as? String ?: "操作失败")
                        loadList()
                    }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    runOnUiThread { toast("网络错误：${t.message}") }
                }
            })
    }

    /**
     * Shows msg as a short toast tied to this activity.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
