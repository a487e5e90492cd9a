/*
 * Edits the single master figure entry of one kind for a master. It loads the first section of
 * that kind and lets the user change the name, or open MasterSectionEditActivity for the life text
 * and photos. It then saves or deletes through the server and finishes with RESULT_OK. buildUi
 * creates the whole screen in code before loadFigure runs, so loaded values land in existing
 * views. content and images live only in fields until doSave sends them with the name.
 */
package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toLongSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 祖师爷编辑页：姓名 + 生平文字与照片（在 MasterSectionEditActivity 中编辑），
 * 保存或删除后 RESULT_OK 返回。册谱只取该板块的第一条，这里也只编辑第一条。
 */
class MasterFigureEditActivity : AppCompatActivity() {

    private var masterId = 0L
    private var kind = "patriarch"
    /**
     * Stays zero until loadFigure finds an entry; doSave sends it as is, and while it is zero the
     * delete button stays hidden.
     */
    private var sectionId = 0L
    private var content = ""
    /**
     * A JSON array string; every assignment turns an empty value into "[]", so imageCount always
     * has something to parse.
     */
    private var images = "[]"

    private lateinit var etName: EditText
    private lateinit var tvContent: TextView
    private lateinit var btnDelete: TextView

    /**
     * Lazy so that resources are read on first use in buildUi, not at construction. dp truncates:
     * with density 2.625, dp(15) is 39.375 and becomes 39 pixels.
     */
    private val dm by lazy { resources.displayMetrics.density }
    private fun dp(v: Int) = (v * dm).toInt()
    private val cDark = 0xFF2B1B12.toInt()
    private val cSub = 0xFF7A6650.toInt()
    private val cPrimary = 0xFFB58B5E.toInt()

    /**
     * A cancelled editor leaves content and images untouched; a RESULT_OK result replaces both,
     * even with empty values.
     */
    private val contentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == RESULT_OK) {
            content = r.data?.getStringExtra("text") ?: ""
            images = r.data?.getStringExtra("images")?.ifEmpty { "[]" } ?: "[]"
            renderContent()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        masterId = intent.getLongExtra("masterId", 0L)
        kind = intent.getStringExtra("kind") ?: "patriarch"
        buildUi()
        loadFigure()
    }

    private fun buildUi() {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFFF7F2EA.toInt()) }
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(dp(10), dp(8), dp(12), dp(8))
        }
        header.addView(TextView(this).apply {
            text = "‹"; textSize = 30f; setTextColor(cDark)
            setPadding(dp(6), 0, dp(8), dp(4))
            setOnClickListener { finish() }
        })
        header.addView(TextView(this).apply {
            text = "祖师爷"; textSize = 17f; setTextColor(cDark); typeface = Typeface.DEFAULT_BOLD
            // Zero width with weight 1 makes the title take the free space, which pushes the save
            // button to the right edge.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        header.addView(TextView(this).apply {
            text = "保存"; textSize = 14f; setTextColor(Color.WHITE)
            background = GradientDrawable().apply { cornerRadius = dp(15).toFloat(); setColor(cPrimary) }
            setPadding(dp(14), dp(6), dp(14), dp(6))
            setOnClickListener { doSave() }
        })
        root.addView(header)

        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(14), dp(16), dp(16)) }
        body.addView(label("姓名"))
        etName = EditText(this).apply {
            hint = "请输入祖师爷姓名"; textSize = 15f; setSingleLine(true)
            background = card(); setPadding(dp(12), dp(10), dp(12), dp(10))
        }
        body.addView(etName)
        body.addView(label("生平与照片"))
        tvContent = TextView(this).apply {
            textSize = 14f; setTextColor(cDark); minLines = 3
            background = card(); setPadding(dp(12), dp(10), dp(12), dp(10))
            setOnClickListener { openContentEditor() }
        }
        body.addView(tvContent)
        btnDelete = TextView(this).apply {
            text = "删除"; textSize = 14f; setTextColor(0xFFD32F2F.toInt()); gravity = Gravity.CENTER
            setPadding(0, dp(24), 0, dp(8)); visibility = View.GONE
            setOnClickListener { confirmDelete() }
        }
        body.addView(btnDelete)
        // Height 0 with weight 1 lets the scroll area fill whatever space the header leaves.
        root.addView(ScrollView(this).apply { addView(body) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        WindowInsetsHelper.apply(root)
        // Shows the placeholder right away, before loadFigure answers.
        renderContent()
    }

    private fun label(t: String) = TextView(this).apply {
        text = t; textSize = 13f; setTextColor(cSub); setPadding(0, dp(12), 0, dp(6))
    }

    private fun card() = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dp(10).toFloat() }

    /**
     * Only the element count matters; a string that is not a JSON array, or fails to parse, counts
     * as 0. Example: ["a.jpg","b.jpg"] gives 2.
     */
    private fun imageCount(): Int = try {
        (Gson().fromJson(images, List::class.java) as? List<*>)?.size ?: 0
    } catch (_: Exception) { 0 }

    private fun renderContent() {
        val count = imageCount()
        // Blank text shows a prompt in a lighter colour; with 2 images, a blank line and a photo
        // count of 2 follow the text.
        tvContent.text = (if (content.isBlank()) "点击填写生平" else content) + if (count > 0) "\n\n照片 $count 张" else ""
        tvContent.setTextColor(if (content.isBlank()) 0xFFA89880.toInt() else cDark)
    }

    /**
     * The current text and images go in as starting values, so the editor works on the unsaved
     * local copy, not on the server's.
     */
    private fun openContentEditor() {
        val i = Intent(this, MasterSectionEditActivity::class.java)
        i.putExtra("title", "祖师爷")
        i.putExtra("initialText", content)
        i.putExtra("initialImages", images)
        contentLauncher.launch(i)
    }

    private fun loadFigure() {
        // data is read as a list of maps and only its first element is used; an empty list or a
        // non-200 code leaves the page in create state with no message.
        RetrofitClient.api.masterSectionList(masterId, kind).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body() ?: return
                if (body["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val first = (body["data"] as? List<Map<String, Any?>>)?.firstOrNull() ?: return
                runOnUiThread {
                    sectionId = first["id"].toLongSafe()
                    etName.setText(first["name"] as? String ?: "")
                    content = first["content"] as? String ?: ""
                    images = (first["images"] as? String)?.ifEmpty { "[]" } ?: "[]"
                    btnDelete.visibility = if (sectionId > 0) View.VISIBLE else View.GONE
                    renderContent()
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun doSave() {
        val name = etName.text.toString().trim()
        if (name.isEmpty()) { toast("请输入祖师爷姓名"); return }
        // content and images are sent as they stand, including values unchanged since loadFigure;
        // sectionId is 0 if nothing was loaded.
        RetrofitClient.api.masterSectionSave(masterId, sectionId, kind, name, content, images).enqueue(doneCallback("已保存", "保存失败"))
    }

    private fun confirmDelete() {
        // Reachable only from the delete button, which becomes visible only once sectionId is
        // above zero.
        AlertDialog.Builder(this)
            .setTitle("删除祖师爷")
            .setMessage("确定删除吗？")
            .setPositiveButton("删除") { _, _ ->
                RetrofitClient.api.masterSectionDelete(masterId, sectionId).enqueue(doneCallback("已删除", "删除失败"))
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** A 200 reply closes the page with RESULT_OK; anything else shows the server message. */
    private fun doneCallback(okMsg: String, failMsg: String) = object : Callback<Map<String, Any>> {
        // Shared by save and delete; response.body() is null for non-2xx replies, which therefore
        // show failMsg. On a network failure the page stays open so the user can retry.
        override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
            val body = response.body()
            runOnUiThread {
                if (body != null && body["code"] == 200.0) {
                    toast(okMsg); setResult(RESULT_OK); finish()
                } else toast(body?.get("msg")?.toString() ?: failMsg)
            }
        }
        override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
            runOnUiThread { toast("网络错误：${t.message}") }
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
