/*
 * Shows one family's chronicle events as cards with a date, a title and a short preview, and opens
 * the detail screen when a card is tapped. onCreate takes the family from the intent; when no
 * family id is given, pickFamily asks the server for the user's families and chooses one by itself
 * or through a dialog. loadList fetches the events and also sets the committee flag and the view
 * permission, which render uses to show or hide the add button and the empty view. The list
 * reloads after a successful edit, after returning from the detail screen, and on each onResume
 * once a family is set.
 */
package com.obdavia.jiapu.ui.tools

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityEventListBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.MyFamilyParser
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toLongSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 家族大事记：列表（标题 + 时间 + 摘要）。
 * 添加按钮仅编委会可见；点击卡片进入详情。
 */
class EventListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityEventListBinding
    private lateinit var session: SessionManager
    /**
     * A value of 0 or less means no family is chosen yet; pickFamily fills it in from the server.
     */
    private var familyId: Long = 0
    /**
     * Starts false and changes only when a loadList response arrives, so the add button refuses
     * until the first list has loaded.
     */
    private var isCommittee = false
    private var familyName: String = ""

    /**
     * Reloads only when the edit screen returns RESULT_OK, so a cancelled edit leaves the list
     * unchanged.
     */
    private val editLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode == RESULT_OK) loadList()
    }

    /**
     * Unlike editLauncher, this reloads whatever result the detail screen returns.
     */
    private val detailLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { loadList() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEventListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        // A missing extra gives 0, which sends the screen to pickFamily below.
        familyId = intent.getLongExtra("familyId", 0L)
        familyName = intent.getStringExtra("familyName") ?: "家族大事记"

        binding.ivBack.setOnClickListener { finish() }
        binding.btnAdd.setOnClickListener {
            // Checks the flag again on click, because the button is only hidden once render has
            // run.
            if (!isCommittee) {
                toast("只有编委会成员才能添加")
                return@setOnClickListener
            }
            val intent = Intent(this, EventEditActivity::class.java)
            intent.putExtra("familyId", familyId)
            editLauncher.launch(intent)
        }

        // Runs after the listeners are set, and returns before any network call when there is no
        // login.
        if (!LoginPrompt.isLoggedIn(this)) {
            toast("请先登录")
            finish()
            return
        }

        if (familyId > 0) {
            binding.tvTitle.text = familyName
            loadList()
        } else {
            pickFamily()
        }
    }

    private fun pickFamily() {
        RetrofitClient.api.myFamily(session.userId)
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    @Suppress("UNCHECKED_CAST")
                    val body = response.body() as? Map<String, Any?>
                    // This compares against a Double, so a code parsed as Int or Long would not
                    // match. A body that is not a map, or a code other than 200, shows a message
                    // and closes the screen.
                    if (body == null || body["code"] != 200.0) {
                        // Shows the server's msg text when there is one, otherwise a generic
                        // failure message.
                        runOnUiThread {
                            toast(body?.get("msg")?.toString() ?: "加载失败")
                            finish()
                        }
                        return
                    }
                    val families = MyFamilyParser.parseResponse(body)
                    runOnUiThread {
                        // Skips the dialogs and list loading when the screen is already closing.
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        if (families.isEmpty()) {
                            // The dialog cannot be dismissed, so its only way out is the button,
                            // which closes the screen.
                            AlertDialog.Builder(this@EventListActivity)
                                .setTitle("提示")
                                .setMessage("您还没有家谱，请先创建一个家谱")
                                .setPositiveButton("好的") { _, _ -> finish() }
                                .setCancelable(false)
                                .show()
                        } else if (families.size == 1) {
                            // With exactly one family, it is chosen without asking.
                            familyId = families[0]["id"].toLongSafe()
                            familyName = families[0]["name"] as? String ?: "家族大事记"
                            binding.tvTitle.text = familyName
                            loadList()
                        } else {
                            // names keeps the order of families, so the index i in setItems maps
                            // straight back to families[i].
                            val names = families.map { it["name"] as? String ?: "未命名" }.toTypedArray()
                            AlertDialog.Builder(this@EventListActivity)
                                .setTitle("选择家谱")
                                .setItems(names) { _, i ->
                                    familyId = families[i]["id"].toLongSafe()
                                    familyName = families[i]["name"] as? String ?: "家族大事记"
                                    binding.tvTitle.text = familyName
                                    loadList()
                                }
                                .setNegativeButton("取消") { _, _ -> finish() }
                                .setCancelable(false)
                                .show()
                        }
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    runOnUiThread {
                        toast("网络错误：${t.message}")
                        finish()
                    }
                }
            })
    }

    /**
     * onResume also runs right after onCreate, so a screen opened with a family id calls loadList
     * twice on start.
     */
    override fun onResume() {
        super.onResume()
        if (familyId > 0) loadList()
    }

    private fun loadList() {
        // Clears the old cards at once so they do not stay on screen while the request runs;
        // render clears them again.
        binding.llList.removeAllViews()
        RetrofitClient.api.eventList(familyId, session.userId)
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    @Suppress("UNCHECKED_CAST")
                    val body = response.body() as? Map<String, Any?> ?: return
                    // Uses the same Double comparison as pickFamily.
                    if (body["code"] != 200.0) {
                        runOnUiThread { toast(body["msg"]?.toString() ?: "加载失败") }
                        return
                    }
                    @Suppress("UNCHECKED_CAST")
                    val data = body["data"] as? Map<String, Any?> ?: return
                    @Suppress("UNCHECKED_CAST")
                    val list = data["list"] as? List<Map<String, Any?>> ?: emptyList()
                    isCommittee = data["isCommittee"] as? Boolean ?: false
                    // When the server leaves out canViewDetail, the list is shown.
                    val canView = data["canViewDetail"] as? Boolean ?: true
                    runOnUiThread { render(list, canView) }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    runOnUiThread { toast("网络错误：${t.message}") }
                }
            })
    }

    private fun render(list: List<Map<String, Any?>>, canView: Boolean) {
        binding.llList.removeAllViews()
        // Runs before the early returns, so the add button follows the latest flag even when no
        // cards are drawn.
        binding.btnAdd.visibility = if (isCommittee) View.VISIBLE else View.GONE

        // With no view permission the empty view is shown, even when the list has items.
        if (!canView) {
            binding.llEmpty.visibility = View.VISIBLE
            return
        }
        if (list.isEmpty()) {
            binding.llEmpty.visibility = View.VISIBLE
            return
        }
        binding.llEmpty.visibility = View.GONE

        for (it in list) {
            val card = layoutInflater.inflate(R.layout.item_event_card, binding.llList, false)
            // Read from the item and passed to the detail screen when the card is tapped.
            val id = it["id"].toLongSafe()
            val title = it["title"] as? String ?: ""
            val date = it["eventDate"] as? String ?: ""
            val content = it["content"] as? String ?: ""
            card.findViewById<TextView>(R.id.tv_date).text = if (date.isNotEmpty()) date else "—"
            card.findViewById<TextView>(R.id.tv_title).text = title
            // Newlines become spaces before trimming; for example, a 50-character result shows its
            // first 40 characters plus "…", and an empty one shows the placeholder.
            val preview = content.replace("\n", " ").trim()
            card.findViewById<TextView>(R.id.tv_preview).text =
                if (preview.isEmpty()) "暂无详情" else if (preview.length > 40) preview.substring(0, 40) + "…" else preview
            card.setOnClickListener {
                val intent = Intent(this, EventDetailActivity::class.java)
                intent.putExtra("eventId", id)
                detailLauncher.launch(intent)
            }
            binding.llList.addView(card)
        }
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
