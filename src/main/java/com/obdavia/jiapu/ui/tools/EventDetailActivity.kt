/*
 * Shows one event fetched from the server by id, with a tappable cover image and, for committee
 * members only, a menu to edit or delete it. onCreate reads the id and either closes at once or
 * calls loadDetail. onResume and the edit launcher call loadDetail again. Each response sets
 * isCommittee before render runs, so the menu button's visibility follows the latest server
 * answer. Deleting asks for confirmation, calls the server, and then closes the screen.
 */
package com.obdavia.jiapu.ui.tools

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.databinding.ActivityEventDetailBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.family.PhotoPreviewActivity
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EventDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityEventDetailBinding
    /**
     * Stays 0 when the intent has no "eventId" extra; any value of 0 or below is treated as no
     * event.
     */
    private var eventId = 0L
    /**
     * Starts false and is written only by the loadDetail callback, so the more-menu stays hidden
     * until the server reports committee rights.
     */
    private var isCommittee = false
    private lateinit var session: SessionManager

    private val editLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        when {
            result.resultCode == RESULT_OK -> loadDetail()
            // RESULT_OK reloads the detail. RESULT_CANCELED also reloads, and loadDetail closes
            // this screen if the event no longer exists.
            result.resultCode == RESULT_CANCELED -> loadDetail()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEventDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        eventId = intent.getLongExtra("eventId", 0L)

        binding.ivBack.setOnClickListener { finish() }
        binding.ivMore.setOnClickListener { showMoreMenu() }
        binding.ivMore.visibility = View.GONE

        // A missing extra gives 0 here, so the screen closes before any request is sent.
        if (eventId <= 0L) {
            toast("事件不存在")
            finish()
            return
        }
        loadDetail()
    }

    override fun onResume() {
        super.onResume()
        if (eventId > 0L) loadDetail()
    }

    private fun loadDetail() {
        RetrofitClient.api.eventDetail(eventId, session.userId)
            .enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    // With no body the method returns silently and the screen keeps whatever it
                    // last showed.
                    val resp = response.body() ?: return
                    // The untyped map holds numbers as Double, so the check is against 200.0; an
                    // Int 200 would not be equal to it. Any other code, such as for an event that
                    // no longer exists, shows the server message and closes the screen.
                    if (resp["code"] != 200.0) {
                        runOnUiThread { toast(resp["msg"]?.toString() ?: "加载失败"); finish() }
                        return
                    }
                    @Suppress("UNCHECKED_CAST")
                    val data = resp["data"] as? Map<String, Any> ?: return
                    // A missing or non-Boolean flag counts as false.
                    isCommittee = data["isCommittee"] as? Boolean ?: false
                    runOnUiThread { render(data) }
                }
                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                    runOnUiThread { toast("网络错误：${t.message}") }
                }
            })
    }

    private fun render(d: Map<String, Any>) {
        binding.tvTitle.text = d["title"] as? String ?: ""
        // A null or empty date shows a dash instead of a blank.
        binding.tvDate.text = (d["eventDate"] as? String).orEmpty().ifEmpty { "—" }
        binding.tvContent.text = (d["content"] as? String).orEmpty().ifEmpty { "暂无详情" }
        binding.tvFamilyName.text = d["familyName"] as? String ?: ""

        val cover = d["coverUrl"] as? String ?: ""
        if (cover.isNotEmpty()) {
            binding.ivCover.visibility = View.VISIBLE
            GlideSafe.of(this)
                .load(ImageUrlHelper.fix(cover))
                .placeholder(android.R.drawable.ic_menu_gallery)
                .into(binding.ivCover)
            // The click listener captures this value. Note that the preview gets the unfixed URL,
            // while Glide loads the result of ImageUrlHelper.fix.
            val coverUrl = cover
            binding.ivCover.setOnClickListener {
                val i = Intent(this, PhotoPreviewActivity::class.java)
                // The preview receives parallel single-item lists, one URL and one empty
                // description, and opens at index 0.
                i.putStringArrayListExtra("urls", arrayListOf(coverUrl))
                i.putStringArrayListExtra("descs", arrayListOf(""))
                i.putExtra("index", 0)
                startActivity(i)
            }
        } else {
            binding.ivCover.visibility = View.GONE
        }

        // This runs last, after isCommittee has been set from the same response.
        binding.ivMore.visibility = if (isCommittee) View.VISIBLE else View.GONE
    }

    private fun showMoreMenu() {
        AlertDialog.Builder(this)
            .setItems(arrayOf("编辑", "删除")) { _, w ->
                when (w) {
                    0 -> {
                        val i = Intent(this, EventEditActivity::class.java)
                        i.putExtra("eventId", eventId)
                        // The screen is started through editLauncher, so returning from it
                        // triggers a reload.
                        editLauncher.launch(i)
                    }
                    1 -> confirmDelete()
                }
            }.show()
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setTitle("删除大事记")
            .setMessage("确定删除这条大事记吗？")
            .setPositiveButton("删除") { _, _ -> doDelete() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doDelete() {
        RetrofitClient.api.eventDelete(eventId, session.userId)
            .enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    val resp = response.body()
                    runOnUiThread {
                        // A null body counts as a failure, and the code is compared as a Double,
                        // as in loadDetail.
                        if (resp != null && resp["code"] == 200.0) {
                            // RESULT_CANCELED is what the caller receives after a successful
                            // delete.
                            toast("已删除"); setResult(RESULT_CANCELED); finish()
                        } else {
                            toast(resp?.get("msg")?.toString() ?: "删除失败")
                        }
                    }
                }
                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                    runOnUiThread { toast("网络错误：${t.message}") }
                }
            })
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
