/*
 * Shows a family's prefaces as cards and, for committee members, offers adding, editing and
 * deleting them. onCreate reads familyId and calls loadList, which fetches the list and passes the
 * parsed rows to render on the UI thread. render clears and rebuilds the whole container on each
 * call. loadList also sets isCommittee, which render reads, so cards reflect the committee flag
 * from the latest successful load. A reload follows a successful delete or an add or edit screen
 * that returns RESULT_OK.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityPrefaceListBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.PrefaceBlocks
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import android.view.ViewGroup

class PrefaceListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPrefaceListBinding
    private lateinit var session: SessionManager
    private var familyId = 0L
    /**
     * Stays false until a successful load reports otherwise; it controls the add card, the edit
     * and delete buttons and whether the empty-list footer shows.
     */
    private var isCommittee = false

    /**
     * Registered as a property initializer so it exists before the activity starts, as
     * registerForActivityResult requires; a cancelled edit leaves the current cards untouched.
     */
    private val editLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) loadList()
    }

    private val addLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) loadList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPrefaceListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        // Falls back to 0L when the extra is missing, and that id is still sent to the server.
        familyId = intent.getLongExtra("familyId", 0L)
        binding.ivBack.setOnClickListener { finish() }
        loadList()
    }

    /**
     * seqNo is only used for the success toast text; the server call is keyed by prefaceId and the
     * session user.
     */
    private fun deletePreface(prefaceId: Long, seqNo: Int) {
        RetrofitClient.api.deletePreface(prefaceId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val map = response.body() as? Map<*, *>
                runOnUiThread {
                    // Only a parsed value equal to the Double 200.0 counts as success; an Int or
                    // Long 200 would take the error branch.
                    if (map != null && map["code"] == 200.0) {
                        Toast.makeText(this@PrefaceListActivity, "已删除【序 $seqNo】", Toast.LENGTH_SHORT).show()
                        loadList()
                    } else {
                        Toast.makeText(this@PrefaceListActivity, map?.get("msg")?.toString() ?: "删除失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { Toast.makeText(this@PrefaceListActivity, "网络错误：" + t.message, Toast.LENGTH_SHORT).show() }
            }
        })
    }

    private fun loadList() {
        RetrofitClient.api.prefaceList(familyId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val map = response.body() as? Map<*, *>
                // A missing body or a non-200 code returns silently with no toast, so the previous
                // cards stay on screen.
                if (map == null || map["code"] != 200.0) return
                val d = map["data"] as? Map<*, *> ?: return
                // A missing list renders as empty, which still shows the add card and the
                // empty-list footer.
                val list = (d["list"] as? List<Map<*, *>>) ?: emptyList()
                // Defaults to 1 when the server omits nextSeqNo.
                val nextSeqNo = (d["nextSeqNo"] as? Double)?.toInt() ?: 1
                isCommittee = d["isCommittee"] as? Boolean ?: false
                runOnUiThread { render(list, nextSeqNo) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { Toast.makeText(this@PrefaceListActivity, "网络错误：" + t.message, Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * Cards are numbered from the list size rather than from server data, and the add card, when
     * shown, sits first and takes the next number.
     */
    private fun render(list: List<Map<*, *>>, serverNextSeqNo: Int) {
        binding.llList.removeAllViews()
        val dp = resources.displayMetrics.density
        val total = list.size

        if (isCommittee) {
            val addCard = layoutInflater.inflate(R.layout.item_preface_add, binding.llList, false)
            addCard.findViewById<TextView>(R.id.tv_seq).text = "序 " + (total + 1)
            addCard.setOnClickListener {
                val i = Intent(this, CreatePrefaceActivity::class.java)
                i.putExtra("familyId", familyId)
                addLauncher.launch(i)
            }
            binding.llList.addView(addCard)
        }

        list.forEachIndexed { index, p ->
            val seqNo = total - index
            val card = layoutInflater.inflate(R.layout.item_preface_card, binding.llList, false)
            val title = p["title"] as? String ?: ""
            val author = p["author"] as? String ?: ""
            val prefaceDate = p["prefaceDate"] as? String ?: ""
            val content = p["content"] as? String ?: ""
            // A missing id becomes 0L and is still passed to the detail, edit and delete actions.
            val prefaceId = (p["id"] as? Double)?.toLong() ?: 0L

            card.findViewById<TextView>(R.id.tv_seq).text = "序 $seqNo"
            card.findViewById<TextView>(R.id.tv_title).text = title
            val publisherName = p["publisherName"] as? String ?: "编委会"
            val publisherAvatar = p["publisherAvatar"] as? String ?: ""
            val publishedAt = p["createdAt"] as? String ?: ""
            card.findViewById<TextView>(R.id.tv_publisher).text = publisherName
            card.findViewById<TextView>(R.id.tv_time).text = publishedAt
            val viewCount = (p["viewCount"] as? Double)?.toLong() ?: 0L
            val commentCount = (p["commentCount"] as? Double)?.toLong() ?: 0L
            val iv = card.findViewById<ImageView>(R.id.iv_avatar)
            // An empty avatar URL skips Glide and sets the default drawable directly; otherwise
            // that drawable serves as both placeholder and error image.
            if (publisherAvatar.isNotEmpty()) {
                GlideSafe.of(this@PrefaceListActivity)
                    .load(ImageUrlHelper.fix(publisherAvatar))
                    .transform(CircleCrop())
                    .placeholder(R.drawable.ic_avatar_default)
                    .error(R.drawable.ic_avatar_default)
                    .into(iv)
            } else {
                iv.setImageResource(R.drawable.ic_avatar_default)
            }
            // The preview drops images from the content through PrefaceBlocks and trims
            // surrounding whitespace.
            card.findViewById<TextView>(R.id.tv_content).text = PrefaceBlocks.stripImages(content).trim()
            card.findViewById<TextView>(R.id.tv_meta).text =
                "${author.ifEmpty { "佚名" }}${if (prefaceDate.isEmpty()) "" else " · $prefaceDate"}　👁 $viewCount　💬 $commentCount"

            card.setOnClickListener {
                val i = Intent(this, PrefaceDetailActivity::class.java)
                i.putExtra("prefaceId", prefaceId)
                startActivity(i)
            }

            val btnEdit = card.findViewById<TextView>(R.id.btn_edit)
            val btnDelete = card.findViewById<TextView>(R.id.btn_delete)
            // Both branches set visibility explicitly; listeners are attached either way, but
            // hidden buttons cannot be tapped.
            if (isCommittee) {
                btnEdit.visibility = View.VISIBLE
                btnDelete.visibility = View.VISIBLE
            } else {
                btnEdit.visibility = View.GONE
                btnDelete.visibility = View.GONE
            }

            btnEdit.setOnClickListener {
                val i = Intent(this, CreatePrefaceActivity::class.java)
                i.putExtra("familyId", familyId)
                i.putExtra("prefaceId", prefaceId)
                editLauncher.launch(i)
            }
            // Deletion runs only from the dialog's positive button, and the dialog repeats the
            // card's number and title.
            btnDelete.setOnClickListener {
                AlertDialog.Builder(this)
                    .setTitle("删除谱序")
                    .setMessage("确定删除【序 $seqNo · $title】吗？")
                    .setPositiveButton("删除") { _, _ ->
                        deletePreface(prefaceId, seqNo)
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }

            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Converts 16dp to pixels with the screen density; at density 3.0 the margin is 48px.
            lp.bottomMargin = (16 * dp).toInt()
            card.layoutParams = lp
            binding.llList.addView(card)
        }

        // With no prefaces the footer shows only to committee members as a prompt to add; other
        // users see an empty screen.
        if (list.isEmpty()) {
            binding.tvNoMore.visibility = if (isCommittee) View.VISIBLE else View.GONE
            binding.tvNoMore.text = "— 暂无谱序，点上方添加 —"
        } else {
            binding.tvNoMore.visibility = View.VISIBLE
            binding.tvNoMore.text = "— 没有更多了 —"
        }
    }
}
