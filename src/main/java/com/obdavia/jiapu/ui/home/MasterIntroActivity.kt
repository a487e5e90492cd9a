package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.databinding.DialogMasterLongtextBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.message.UserProfileActivity
import com.obdavia.jiapu.util.AiWriteHelper
import com.obdavia.jiapu.util.CommentInputHelper
import com.obdavia.jiapu.util.CommentThread
import com.obdavia.jiapu.util.KeyboardHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 师承谱简介浏览页：全文、观看 / 点赞 / 评论统计、点赞、评论（可回复、删除）；
 * 编委会可编辑简介（可 AI 编写）。
 */
class MasterIntroActivity : AppCompatActivity() {

    private lateinit var session: SessionManager
    private var masterId = 0L
    private var isCommittee = false
    private var intro = ""
    private var masterName = ""
    private var industry = ""
    private var branch = ""
    private var region = ""
    private var firstPersonName = ""
    private var generation = 1

    private var viewCount = 0; private var likeCount = 0
    private var commentCount = 0; private var liked = false

    private lateinit var tvIntro: TextView
    private lateinit var wvIntro: WebView
    private lateinit var tvStats: TextView
    private lateinit var tvLike: TextView
    private lateinit var llComments: LinearLayout
    private lateinit var etComment: EditText
    private lateinit var btnSend: TextView
    private var commentInput: CommentInputHelper? = null
    private val aiWriter by lazy { AiWriteHelper(this) }

    private val dm by lazy { resources.displayMetrics.density }
    private fun dp(v: Int) = (v * dm).toInt()
    private val cDark = 0xFF2B1B12.toInt()
    private val cSub = 0xFF7A6650.toInt()
    private val cPrimary = 0xFFB58B5E.toInt()

    override fun onDestroy() { try { aiWriter.cancel() } catch (e: Exception) {}; super.onDestroy() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionManager(this)
        intro = intent.getStringExtra("intro") ?: ""
        viewCount = intent.getIntExtra("viewCount", 0)
        likeCount = intent.getIntExtra("likeCount", 0)
        commentCount = intent.getIntExtra("commentCount", 0)
        masterId = intent.getLongExtra("masterId", 0L)
        isCommittee = intent.getBooleanExtra("isCommittee", false)
        masterName = intent.getStringExtra("masterName") ?: ""
        industry = intent.getStringExtra("industry") ?: ""
        branch = intent.getStringExtra("branch") ?: ""
        region = intent.getStringExtra("region") ?: ""
        firstPersonName = intent.getStringExtra("firstPersonName") ?: ""
        generation = intent.getIntExtra("generation", 1)

        buildUi()
        renderIntro()
        renderStats()
        loadComments()
    }

    private fun buildUi() {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFFF7F2EA.toInt()) }
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.WHITE); setPadding(dp(10), dp(8), dp(12), dp(8))
        }
        header.addView(TextView(this).apply {
            text = "‹"; textSize = 30f; setTextColor(cDark); setPadding(dp(6), 0, dp(8), dp(4))
            setOnClickListener { finish() }
        })
        header.addView(TextView(this).apply {
            text = "${masterName.ifEmpty { "师承谱" }}简介"; textSize = 17f; setTextColor(cDark); typeface = Typeface.DEFAULT_BOLD
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        if (isCommittee) header.addView(TextView(this).apply {
            text = "编辑"; textSize = 14f; setTextColor(Color.WHITE)
            background = GradientDrawable().apply { cornerRadius = dp(15).toFloat(); setColor(cPrimary) }
            setPadding(dp(14), dp(6), dp(14), dp(6))
            setOnClickListener { showEditor() }
        })
        root.addView(header)

        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(14), dp(16), dp(16)) }
        tvIntro = TextView(this).apply { textSize = 15f; setTextColor(cDark); setLineSpacing(dp(4).toFloat(), 1f) }
        body.addView(tvIntro)
        wvIntro = WebView(this).apply { settings.javaScriptEnabled = false; visibility = View.GONE }
        body.addView(wvIntro)
        val statsRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(16), 0, 0)
        }
        tvStats = TextView(this).apply {
            textSize = 13f; setTextColor(cSub)
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        statsRow.addView(tvStats)
        tvLike = TextView(this).apply { textSize = 14f; setPadding(dp(10), dp(6), dp(4), dp(6)); setOnClickListener { doLike() } }
        statsRow.addView(tvLike)
        body.addView(statsRow)
        body.addView(TextView(this).apply {
            text = "评论"; textSize = 15f; setTextColor(cDark); typeface = Typeface.DEFAULT_BOLD; setPadding(0, dp(20), 0, dp(6))
        })
        llComments = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(llComments)
        root.addView(ScrollView(this).apply { addView(body) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.WHITE); setPadding(dp(12), dp(8), dp(12), dp(8))
        }
        etComment = EditText(this).apply {
            hint = "写评论…"; textSize = 14f
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        bar.addView(etComment)
        btnSend = TextView(this).apply {
            text = "发送"; textSize = 14f; setTextColor(Color.WHITE)
            background = GradientDrawable().apply { cornerRadius = dp(15).toFloat(); setColor(cPrimary) }
            setPadding(dp(14), dp(6), dp(14), dp(6))
            setOnClickListener { if (LoginPrompt.require(this@MasterIntroActivity)) commentInput?.submit() }
        }
        bar.addView(btnSend)
        root.addView(bar)
        setContentView(root)
        WindowInsetsHelper.apply(root)
        commentInput = CommentInputHelper.attach(this, etComment) { pid, rid, rname, content ->
            sendComment(pid, rid, rname, content)
        }
    }

    /** Rich intros (images, bold, fonts, paragraphs) go to the WebView, plain text to the TextView. */
    private fun renderIntro() {
        val rich = intro.contains("<img") || intro.contains("<b>") || intro.contains("<font") || intro.contains("<p>") || intro.contains("<div>")
        if (rich) {
            tvIntro.visibility = View.GONE; wvIntro.visibility = View.VISIBLE
            val html = """<html><head><meta charset='utf-8'><style>body{margin:0;padding:0;font-size:15px;line-height:1.7;color:#2B1B12;}img{max-width:100%;height:auto;border-radius:6px;}</style></head><body>$intro</body></html>"""
            wvIntro.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        } else {
            wvIntro.visibility = View.GONE; tvIntro.visibility = View.VISIBLE
            tvIntro.text = intro.ifEmpty { "暂无简介" }
            tvIntro.setTextColor(if (intro.isEmpty()) 0xFF9A8A76.toInt() else cDark)
        }
    }

    private fun renderStats() {
        tvStats.text = "观看 $viewCount · 评论 $commentCount"
        tvLike.text = (if (liked) "👍 已赞 " else "👍 点赞 ") + likeCount
        tvLike.setTextColor(if (liked) 0xFFE05A5A.toInt() else 0xFF8A6A45.toInt())
    }

    private fun doLike() {
        if (!LoginPrompt.require(this)) return
        RetrofitClient.api.masterIntroLike(masterId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        val data = body["data"] as? Map<*, *>
                        // Without "liked" the local flag flips; without "likeCount" the count stays.
                        liked = data?.get("liked") as? Boolean ?: !liked
                        likeCount = (data?.get("likeCount") as? Double)?.toInt() ?: likeCount
                        renderStats()
                    } else toast(body?.get("msg")?.toString() ?: "操作失败")
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun loadComments() {
        RetrofitClient.api.masterIntroComments(masterId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                if (body == null || body["code"] != 200.0) {
                    runOnUiThread { toast(body?.get("msg")?.toString() ?: "评论加载失败") }
                    return
                }
                // data is the list itself, or a map holding it under "list".
                val raw = body["data"]
                @Suppress("UNCHECKED_CAST")
                val list = (raw as? List<Map<String, Any?>>)
                    ?: ((raw as? Map<*, *>)?.get("list") as? List<Map<String, Any?>>) ?: emptyList()
                runOnUiThread { renderComments(list) }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun renderComments(list: List<Map<String, Any?>>) {
        llComments.removeAllViews()
        if (list.isEmpty()) {
            llComments.addView(TextView(this).apply { text = "暂无评论"; textSize = 13f; setTextColor(0xFFA89880.toInt()) })
            commentCount = 0; renderStats()
            return
        }
        CommentThread.render(llComments, list, object : CommentThread.Actions {
            override fun onReply(node: CommentThread.Node) { commentInput?.replyTo(node) }
            override fun onDelete(node: CommentThread.Node) { confirmDeleteComment(node.id) }
            override fun onAvatar(node: CommentThread.Node) {
                if (node.userId > 0) startActivity(Intent(this@MasterIntroActivity, UserProfileActivity::class.java).putExtra("userId", node.userId))
            }
        })
        commentCount = list.size
        renderStats()
    }

    private fun sendComment(parentId: Long, replyToUserId: Long, replyToName: String, text: String) {
        if (!LoginPrompt.require(this)) return
        // Send is disabled against double submits and re-enabled in both callbacks.
        btnSend.isEnabled = false
        val body = mutableMapOf<String, Any>(
            "masterId" to masterId, "content" to text,
            "parentId" to parentId, "replyToUserId" to replyToUserId, "replyToName" to replyToName
        )
        RetrofitClient.api.masterIntroCommentAdd(body).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val r = response.body()
                runOnUiThread {
                    btnSend.isEnabled = true
                    if (r != null && r["code"] == 200.0) {
                        commentInput?.reset()
                        KeyboardHelper.hide(this@MasterIntroActivity, etComment)
                        toast("评论成功")
                        loadComments()
                    } else toast(r?.get("msg")?.toString() ?: "评论失败")
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { btnSend.isEnabled = true; toast("网络错误：${t.message}") }
            }
        })
    }

    private fun confirmDeleteComment(commentId: Long) {
        AlertDialog.Builder(this)
            .setTitle("删除评论")
            .setMessage("确定删除这条评论吗？")
            .setPositiveButton("删除") { _, _ -> doDeleteComment(commentId) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doDeleteComment(commentId: Long) {
        RetrofitClient.api.masterIntroCommentDelete(commentId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val r = response.body()
                runOnUiThread {
                    if (r != null && r["code"] == 200.0) { toast("已删除"); loadComments() }
                    else toast(r?.get("msg")?.toString() ?: "删除失败")
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    // ==================== edit ====================

    private fun showEditor() {
        val b = DialogMasterLongtextBinding.inflate(layoutInflater)
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(b.root)
        b.tvTitle.text = "师承谱简介"
        b.tvHint.visibility = View.GONE
        b.etContent.setText(intro)
        b.etContent.setSelection(b.etContent.text?.length ?: 0)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Full width, 78% of the screen height, anchored to the bottom.
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, (resources.displayMetrics.heightPixels * 0.78f).toInt())
            setGravity(Gravity.BOTTOM)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        b.btnClose.setOnClickListener { dialog.dismiss() }
        b.btnCancel.setOnClickListener { dialog.dismiss() }
        b.btnAi.setOnClickListener {
            aiWriter.run(b.btnAi, b.etContent, "简介") {
                RetrofitClient.api.aiMasterIntro(masterName, industry, branch, region, firstPersonName, generation)
            }
        }
        b.btnSave.setOnClickListener { saveIntro(b.etContent.text.toString().trim()) { dialog.dismiss() } }
        dialog.show()
    }

    private fun saveIntro(value: String, onSaved: () -> Unit) {
        val body = mutableMapOf<String, Any>("masterId" to masterId, "userId" to session.userId, "intro" to value)
        RetrofitClient.api.masterIntroUpdate(body).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val r = response.body()
                runOnUiThread {
                    if (r != null && r["code"] == 200.0) {
                        toast("已保存")
                        intro = value
                        renderIntro()
                        setResult(RESULT_OK)
                        onSaved()
                    } else toast(r?.get("msg")?.toString() ?: "保存失败")
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
