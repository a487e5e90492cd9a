/*
 * Shows a family's generation-name table as a grid of four cells per row, one cell per generation
 * number, and lets committee members add or rename entries and edit the intro text. onCreate reads
 * familyId and calls loadList. Its response goes to bindData, which fills the title, emblem and
 * intro, caches the list and renders the grid. loadTreeMaxGeneration then fetches the member tree
 * and re-renders if the tree reaches a deeper generation than the list. isCommittee,
 * currentMaxSeqNo, treeMaxGeneration and lastList are shared across these callbacks. A successful
 * create, update or delete reloads the whole list, while a saved intro only updates its text view.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityGenerationListBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.ChineseTextHelper
import com.obdavia.jiapu.util.CnNum
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.SurnameAvatar
import com.obdavia.jiapu.util.WindowInsetsHelper

import retrofit2.Call
import retrofit2.Response

class GenerationListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityGenerationListBinding
    private lateinit var session: SessionManager
    /**
     * Taken from the intent extra, defaulting to 0 when absent, and sent unchanged in every
     * request.
     */
    private var familyId: Long = 0
    /**
     * False until the first successful load; bindData overwrites it on every load, and it decides
     * whether the add and intro buttons show and whether grid cells react to taps.
     */
    private var isCommittee = false
    /**
     * Set by renderList to the number of grid cells, or 0 for an empty table; showAddDialog
     * proposes this value plus one.
     */
    private var currentMaxSeqNo = 0 // 当前最大行号，用于添加
    /**
     * Only ever raised, never reset, so after a reload the grid keeps at least the depth seen in
     * an earlier tree response.
     */
    private var treeMaxGeneration: Int = 0
    /**
     * Kept so the tree callback can redraw with a new depth without refetching the list.
     */
    private var lastList: List<Map<String, Any?>> = emptyList() // 缓存 list，重渲染用

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGenerationListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        familyId = intent.getLongExtra("familyId", 0L)

        binding.ivBack.setOnClickListener { finish() }
        binding.btnAdd.setOnClickListener { showAddDialog() }
        loadList()
    }

    private fun loadList() {
        // The API returns untyped JSON, so every field below is read from maps by key with safe
        // casts.
        RetrofitClient.api.generationList(familyId, session.userId).enqueue(object : retrofit2.Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any?>
                // The code field is compared with 200.0, so it must arrive as a Double; an Int 200
                // would not be equal. On a missing body, another code or a non-map data field, the
                // callback returns with no message and the screen keeps what it showed before.
                val successCode = if (body != null && body["code"] == 200.0) {
                    body["data"] as? Map<String, Any?> ?: return
                } else return
                // Views are only touched inside runOnUiThread.
                runOnUiThread { bindData(successCode) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread {
                    Toast.makeText(this@GenerationListActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    @Suppress("UNCHECKED_CAST")
    private fun bindData(d: Map<String, Any?>) {
        val family = d["family"] as? Map<String, Any?> ?: emptyMap()
        val firstPerson = d["firstPerson"] as? Map<String, Any?> ?: emptyMap()
        val list = d["list"] as? List<Map<String, Any?>> ?: emptyList()
        // Read again on every load, so button visibility and tap handling follow the latest server
        // answer.
        isCommittee = d["isCommittee"] as? Boolean ?: false

        // The family's surname wins and firstPerson's is the fallback; for example "李" gives the
        // title "李氏班辈表", and no surname gives "班辈表".
        val surname = (family["surname"] as? String).orEmpty().ifEmpty { (firstPerson["surname"] as? String).orEmpty() }
        binding.tvTopTitle.text = if (surname.isEmpty()) "班辈表" else "${surname}氏班辈表"

        // 头像：优先 emblem，若空走 emblemUrl，再空就本地姓氏头像
        val emblem = ((family["emblem"] as? String) ?: (family["emblemUrl"] as? String).orEmpty()).let {
            // Covers the case where emblem is present but an empty string, which the elvis above
            // does not catch; emblemUrl is then tried again.
            if (it.isEmpty()) (family["emblemUrl"] as? String).orEmpty() else it
        }
        if (emblem.isNotEmpty()) {
            // The surname avatar is used both while loading and on a load error, so the slot is
            // never left blank.
            GlideSafe.of(this).load(ImageUrlHelper.fix(emblem))
                .placeholder(SurnameAvatar.fallback(this, surname))
                .error(SurnameAvatar.fallback(this, surname))
                .into(binding.ivEmblem)
        } else {
            binding.ivEmblem.setImageDrawable(SurnameAvatar.fallback(this, surname))
        }

        // Anything other than a string, including null, counts as no intro.
        val introRaw: String = when (val v = d["generationIntro"]) {
            is String -> v.trim()
            else -> ""
        }
        // When the server intro is blank, a summary is built from the list, so the edit dialog is
        // also prefilled with that generated text.
        val intro = if (introRaw.isBlank()) buildGenerationIntro(list) else introRaw
        if (intro.isEmpty()) {
            binding.tvGenerationIntro.visibility = View.GONE
        } else {
            binding.tvGenerationIntro.visibility = View.VISIBLE
            binding.tvGenerationIntro.text = intro
        }

        binding.btnAdd.visibility = if (isCommittee) View.VISIBLE else View.GONE
        binding.btnEditIntro.visibility = if (isCommittee) View.VISIBLE else View.GONE
        // The listener captures the intro computed in this bind.
        binding.btnEditIntro.setOnClickListener { showEditIntroDialog(intro) }

        lastList = list
        // The grid is drawn first with the current tree depth; the tree request may extend it
        // afterwards.
        renderList(list)
        loadTreeMaxGeneration()
    }

    /**
     * 拉一次族谱树，拿树里最深的 generation 号；总行数 = max(服务器list, 树max)。
     * 树里的世数比班辈记录多时，班辈表也展示到该世。
     */
    @Suppress("UNCHECKED_CAST")
    private fun loadTreeMaxGeneration() {
        // Used only to learn how many generations the tree holds; nothing else from the tree is
        // shown.
        RetrofitClient.api.memberTree(familyId, session.userId).enqueue(object : retrofit2.Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any?>
                // Any error or unexpected shape is ignored, and the grid keeps its list-based
                // size.
                if (body == null || body["code"] != 200.0) return
                val data = body["data"] as? Map<String, Any?> ?: return
                val gens = data["generations"] as? List<Map<String, Any?>> ?: return
                var maxGen = 0
                for (g in gens) {
                    // The level number is taken from the first of generation, index or level that
                    // holds a number, else 0.
                    val gv = (g["generation"] as? Double)?.toInt()
                        ?: (g["index"] as? Double)?.toInt()
                        ?: (g["level"] as? Double)?.toInt() ?: 0
                    if (gv > maxGen) maxGen = gv
                    // 同时扫描 members 的 generation
                    val members = g["members"] as? List<Map<String, Any?>>
                    // Members are scanned too, so a member deeper than any level entry still
                    // extends the grid.
                    if (members != null) {
                        for (m in members) {
                            val mv = (m["generation"] as? Double)?.toInt() ?: 0
                            if (mv > maxGen) maxGen = mv
                        }
                    }
                }
                // Redraws only when the depth grows. For example, a list whose highest seqNo is 5
                // and a tree reaching 8 give 8 cells, and cells 6 to 8 have empty names.
                if (maxGen > treeMaxGeneration) {
                    treeMaxGeneration = maxGen
                    runOnUiThread { renderList(lastList) }
                }
            }
            // A failed tree call is silent; the list alone sets the grid size.
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    private fun showEditIntroDialog(current: String) {
        val d = resources.displayMetrics.density
        // Converts dp to pixels and truncates; at density 2.75, 18 dp gives 49 px.
        fun dp(v: Int) = (v * d).toInt()
        val dialog = android.app.Dialog(this)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(18), dp(20), dp(16))
            // The rounded white card only shows because the window background is made transparent
            // below.
            background = GradientDrawable().apply { cornerRadius = dp(18).toFloat(); setColor(Color.WHITE) }
        }
        root.addView(TextView(this).apply {
            text = "修改班辈表说明"; textSize = 17f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(0xFF2B1B12.toInt())
        })
        root.addView(TextView(this).apply {
            text = "说明会显示在班辈表顶部，所有人可见"; textSize = 13f
            setTextColor(0xFF8A7A6A.toInt()); setPadding(0, dp(5), 0, dp(12))
        })
        val et = EditText(this).apply {
            setText(current); setSelection(current.length)
            hint = "例如：本谱自十三世起统一用「文、廷、长、发」，后辈取名请按字辈"
            textSize = 15f; gravity = android.view.Gravity.TOP
            setPadding(dp(14), dp(12), dp(14), dp(12))
            minLines = 6; maxLines = 10
            // Multi-line text input, so line breaks stay in the saved intro.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            background = GradientDrawable().apply {
                cornerRadius = dp(12).toFloat(); setColor(0xFFF9F5EF.toInt()); setStroke(dp(1), 0xFFE5D8C4.toInt())
            }
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(180))
        }
        root.addView(et)
        val btns = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(16), 0, 0) }
        fun btn(s: String, primary: Boolean, onClick: () -> Unit) = TextView(this).apply {
            text = s; textSize = 15.5f; gravity = android.view.Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(if (primary) Color.WHITE else 0xFF7A6A58.toInt())
            background = GradientDrawable().apply {
                cornerRadius = dp(22).toFloat()
                setColor(if (primary) 0xFFB58B5E.toInt() else 0xFFF4EFE7.toInt())
            }
            setOnClickListener { onClick() }
        }
        // Both buttons have weight 1 and width 0, so they split the row equally, with a 10 dp gap
        // after the cancel button.
        android.widget.LinearLayout.LayoutParams(0, dp(46), 1f).apply { marginEnd = dp(10) }.also {
            btns.addView(btn("取消", false) { dialog.dismiss() }, it)
        }
        // The dialog closes before the request starts, so a failed save is reported only by a
        // toast. An empty trimmed string is also sent, and on success it hides the intro.
        btns.addView(
            btn("保存", true) { dialog.dismiss(); saveIntro(et.text.toString().trim()) },
            LinearLayout.LayoutParams(0, dp(46), 1f)
        )
        root.addView(btns)
        dialog.setContentView(root)
        dialog.window?.apply {
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
            // The dialog takes 90% of the screen width, and its height follows its content.
            setLayout((resources.displayMetrics.widthPixels * 0.9f).toInt(), android.view.WindowManager.LayoutParams.WRAP_CONTENT)
        }
        dialog.show()
    }

    /**
     * On success the intro view is updated directly and the list is not reloaded.
     */
    private fun saveIntro(intro: String) {
        RetrofitClient.api.generationIntro(familyId, intro).enqueue(object : retrofit2.Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val b = response.body() as? Map<String, Any?>
                runOnUiThread {
                    if (b != null && b["code"] == 200.0) {
                        // An empty intro hides the view rather than showing a blank line.
                        binding.tvGenerationIntro.visibility = if (intro.isEmpty()) View.GONE else View.VISIBLE
                        binding.tvGenerationIntro.text = intro
                        toast("已保存，所有人可见")
                    } else toast(b?.get("msg")?.toString() ?: "保存失败")
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    @Suppress("UNCHECKED_CAST")
    private fun buildGenerationIntro(list: List<Map<String, Any?>>): String {
        // Sorted by seqNo, with a missing seqNo sorting as 0, and blank names are dropped. For
        // example, seq 2 "廷", seq 1 "文" and seq 3 "" give "共 2 世字辈：文、廷", so the count is of names,
        // not of generation numbers.
        val names = list.sortedBy { (it["seqNo"] as? Double)?.toInt() ?: 0 }
            .mapNotNull { (it["generationName"] as? String)?.trim() }
            .filter { it.isNotEmpty() }
        if (names.isEmpty()) return ""
        return "共 ${names.size} 世字辈：" + names.joinToString("、")
    }

    private fun renderList(list: List<Map<String, Any?>>) {
        // Every call rebuilds the grid from scratch.
        binding.llList.removeAllViews()
        val seqMap = mutableMapOf<Int, String>()         // seqNo -> 字辈
        val idMap = mutableMapOf<Int, Long>()            // seqNo -> id
        var maxServerSeq = 0
        for (item in list) {
            // Entries with a missing or non-positive seqNo are skipped. For duplicate seqNo values
            // the later name wins, but the id is replaced only by a later positive id.
            val s = (item["seqNo"] as? Double)?.toInt() ?: 0
            val n = (item["generationName"] as? String)?.trim().orEmpty()
            if (s > 0) {
                seqMap[s] = n
                (item["id"] as? Double)?.toLong()?.takeIf { it > 0 }?.let { idMap[s] = it }
                if (s > maxServerSeq) maxServerSeq = s
            }
        }
        // 总行数 = max(服务器list最大seq, 族谱树最深generation, 1)
        val maxSeq = maxOf(maxServerSeq, treeMaxGeneration, 1)
        // Empty means no usable seqNo and no tree depth yet. A later tree response can still turn
        // this into a grid of blank cells.
        if (seqMap.isEmpty() && treeMaxGeneration == 0) {
            currentMaxSeqNo = 0
            binding.tvEmpty.visibility = View.VISIBLE
            binding.llList.visibility = View.GONE
            return
        }
        // The cell count can exceed the highest server seqNo, so the add button then proposes the
        // number after the last cell.
        currentMaxSeqNo = maxSeq
        binding.tvEmpty.visibility = View.GONE
        binding.llList.visibility = View.VISIBLE

        val dens = resources.displayMetrics.density
        fun dp(v: Int) = (v * dens).toInt()
        var row: LinearLayout? = null
        for (i in 1..maxSeq) {
            // Starts a new row before cells 1, 5, 9 and so on. A shorter last row still gives its
            // cells weight 1 each, so two cells there each fill half the width.
            if ((i - 1) % 4 == 0) {
                row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                }
                binding.llList.addView(row)
            }
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = android.view.Gravity.CENTER
                setPadding(dp(2), dp(8), dp(2), dp(8))
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                background = GradientDrawable().apply {
                    cornerRadius = dp(10).toFloat()
                    setColor(Color.WHITE)
                    setStroke(dp(1), 0xFFEFE4D2.toInt())
                }
                (layoutParams as LinearLayout.LayoutParams).setMargins(dp(3), dp(3), dp(3), dp(3))
            }
            cell.addView(TextView(this).apply {
                text = seqToChinese(i); textSize = 12f
                setTextColor(0xFF8A6A45.toInt())
                gravity = android.view.Gravity.CENTER
            })
            // 没有字辈记录的格子，字辈位置留空
            cell.addView(TextView(this).apply {
                text = seqMap[i] ?: ""
                textSize = 17f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(0xFF2B1B12.toInt())
                gravity = android.view.Gravity.CENTER
                setPadding(0, dp(3), 0, 0)
            })
            // Only committee members get clickable cells; for others the grid is read-only.
            if (isCommittee) {
                cell.isClickable = true
                cell.setOnClickListener {
                    // A cell with a server id opens the rename dialog, and one without opens the
                    // add dialog with that cell's number fixed.
                    val existingId = idMap[i] ?: 0L
                    if (existingId > 0) {
                        showEditDialog(existingId, i, seqMap[i] ?: "", "")
                    } else {
                        showAddDialog(i)
                    }
                }
            }
            row?.addView(cell)
        }
    }

    /**
     * A defaultSeq of 0 comes from the top add button and means the next number after the grid;
     * for example, 8 cells give 9.
     */
    private fun showAddDialog(defaultSeq: Int = 0) {
        val dlg = layoutInflater.inflate(R.layout.dialog_generation, null)
        dlg.findViewById<TextView>(R.id.tv_dialog_title).text = "添加班辈"
        val etSeq = dlg.findViewById<EditText>(R.id.et_seq)
        val etName = dlg.findViewById<EditText>(R.id.et_name)
        ChineseTextHelper.applyTo(etName, 1)

        // 自动填充最大行号+1 / 或空格点击时的编号
        val autoSeq = if (defaultSeq <= 0) currentMaxSeqNo + 1 else defaultSeq
        etSeq.setText(autoSeq.toString())
        // The number field is shown but disabled, so the user can only choose the name.
        etSeq.isEnabled = false
        etSeq.alpha = 0.6f

        AlertDialog.Builder(this)
            .setView(dlg)
            .setPositiveButton("保存") { _, _ ->
                val name = etName.text.toString().trim()
                // The AlertDialog still closes after this toast, so the user must reopen it to try
                // again.
                if (name.isEmpty()) { Toast.makeText(this, "请填写字辈", Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                // The description is always sent empty.
                doCreate(autoSeq, name, "")
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showEditDialog(id: Long, seqNo: Int, name: String, desc: String) {
        val dlg = layoutInflater.inflate(R.layout.dialog_generation, null)
        dlg.findViewById<TextView>(R.id.tv_dialog_title).text = "修改班辈"
        val etSeq = dlg.findViewById<EditText>(R.id.et_seq)
        val etName = dlg.findViewById<EditText>(R.id.et_name)
        ChineseTextHelper.applyTo(etName, 1)

        // The number is fixed here as well, so only the name can change.
        etSeq.setText(seqNo.toString()); etSeq.isEnabled = false; etSeq.alpha = 0.6f
        etName.setText(name)

        AlertDialog.Builder(this)
            .setView(dlg)
            .setPositiveButton("保存") { _, _ ->
                val s = etSeq.text.toString().trim()
                val n = etName.text.toString().trim()
                if (s.isEmpty() || n.isEmpty()) { Toast.makeText(this, "请填写完整", Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                // The request is keyed by familyId and seqNo in the body; the id is not included.
                doUpdate(id, seqNo, n, "")
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doCreate(seqNo: Int, name: String, desc: String) {
        // Numbers go into the body as Kotlin Int and Long; on success the whole list is reloaded
        // so the ids and grid come from the server.
        val body = mapOf("familyId" to familyId, "userId" to session.userId, "seqNo" to seqNo, "generationName" to name, "description" to desc)
        RetrofitClient.api.createGeneration(body).enqueue(object : retrofit2.Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val b = response.body() as? Map<String, Any?>
                runOnUiThread {
                    if (b != null && b["code"] == 200.0) { Toast.makeText(this@GenerationListActivity, "添加成功", Toast.LENGTH_SHORT).show(); loadList() }
                    else Toast.makeText(this@GenerationListActivity, b?.get("msg")?.toString() ?: "添加失败", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { Toast.makeText(this@GenerationListActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * 修改班辈：先二次确认，再提交；服务端会同步更新该世所有成员的字辈。
     */
    private fun doUpdate(id: Long, seqNo: Int, name: String, desc: String) {
        // Nothing is sent until the user confirms the second dialog, whose message names the
        // generation through seqToChinese.
        AlertDialog.Builder(this)
            .setTitle("修改班辈")
            .setMessage("修改后，${seqToChinese(seqNo)}的所有成员的字辈都会同步修改，是否继续？")
            .setPositiveButton("确定") { _, _ ->
                val body = mapOf(
                    "familyId" to familyId,
                    "seqNo" to seqNo,
                    "generationName" to name,
                    "description" to desc,
                    "userId" to session.userId
                )
                RetrofitClient.api.generationUpdateWithMembers(body).enqueue(object : retrofit2.Callback<Any> {
                    override fun onResponse(call: Call<Any>, response: Response<Any>) {
                        val b = response.body() as? Map<String, Any?>
                        runOnUiThread {
                            if (b != null && b["code"] == 200.0) {
                                val data = b["data"] as? Map<String, Any?>
                                // The number of synced members comes from data.updatedMembers,
                                // read as a Double, and shows as 0 when absent.
                                val updated = (data?.get("updatedMembers") as? Double)?.toInt() ?: 0
                                Toast.makeText(this@GenerationListActivity, "修改成功，已同步 $updated 位成员", Toast.LENGTH_SHORT).show()
                                loadList()
                            } else {
                                Toast.makeText(this@GenerationListActivity, b?.get("msg")?.toString() ?: "修改失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    override fun onFailure(call: Call<Any>, t: Throwable) {
                        runOnUiThread { Toast.makeText(this@GenerationListActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
                    }
                })
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Deletes by id with the user id, then reloads the list on success.
     */
    private fun doDelete(id: Long, seqNo: Int) {
        RetrofitClient.api.deleteGeneration(id, session.userId).enqueue(object : retrofit2.Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val b = response.body() as? Map<String, Any?>
                runOnUiThread {
                    if (b != null && b["code"] == 200.0) { Toast.makeText(this@GenerationListActivity, "已删除", Toast.LENGTH_SHORT).show(); loadList() }
                    else Toast.makeText(this@GenerationListActivity, b?.get("msg")?.toString() ?: "删除失败", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { Toast.makeText(this@GenerationListActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * All generation labels, both in the cells and in the confirm text, come from
     * CnNum.generation.
     */
    private fun seqToChinese(seq: Int) = CnNum.generation(seq)

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
