/*
 * Keeps the fields of a family and of its first member in one map, redraws the whole form from
 * that map after each change, and submits it to create or update a family. The mode comes from the
 * extras: no familyId means create; a familyId loads the detail; with openFirstMember added, only
 * the first-member section is shown and its names become required. Each row opens a dialog, the
 * dialog writes through setValue, and setValue calls render, which rebuilds every row and the
 * progress bar. save checks the required fields, then lays the map over a fresh create body or
 * over the full updateBody result, so fields not on the form survive an update.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.obdavia.jiapu.databinding.ActivityFamilyProfileBinding
import com.obdavia.jiapu.databinding.ItemProfileFieldBinding
import com.obdavia.jiapu.databinding.ItemProfileSectionBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.NiceDialog
import com.obdavia.jiapu.util.RegionPickerDialog
import com.obdavia.jiapu.util.RequiredFieldDialog
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 家谱资料：创建家谱（mode=create）、修改家谱（familyId），
 * 以及家谱还没有首位成员时补填首位入谱人（familyId + openFirstMember）。
 * 每项一行，点行修改；顶部进度按必填项统计。
 */
class FamilyProfileActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFamilyProfileBinding
    private lateinit var session: SessionManager

    private var familyId: Long = 0
    private var firstMemberOnly = false
    /** 修改时从详情带出的原资料，保存时未出现在表单上的字段（凡例、后记）照原样提交 */
    private var detail: Map<String, Any?>? = null

    /** 表单当前值：字符串字段 + visibility / gender / generation (Int) + isSelf (Boolean) */
    private val values = mutableMapOf<String, Any>(
        "surname" to "", "name" to "", "region" to "", "hallName" to "", "branch" to "",
        "visibility" to 1,
        "firstPersonSurname" to "", "firstPersonName" to "",
        "gender" to 1, "generation" to 1, "isSelf" to false
    )

    /**
     * The required flag marks the fields counted by the progress bar and checked by save.
     */
    private data class Field(val key: String, val label: String, val required: Boolean)

    private val familyFields = listOf(
        Field("surname", "姓氏", true),
        Field("name", "谱名", true),
        Field("region", "所在地区", true),
        Field("hallName", "堂号", false),
        Field("branch", "支系", false),
        Field("visibility", "访问权限", true)
    )

    /**
     * A getter rather than a stored list because firstMemberOnly is only set in onCreate; a list
     * built at construction would always see false.
     */
    private val firstPersonFields
        get() = listOf(
            Field("firstPersonSurname", "姓", firstMemberOnly),
            Field("firstPersonName", "名", firstMemberOnly),
            Field("gender", "性别", false),
            Field("generation", "世代", false),
            Field("isSelf", "是否本人", false)
        )

    /**
     * The stored visibility value is the index plus one, so 1 to 3 map to these names in order.
     */
    private val visibilityNames = listOf("全网公开", "本姓可见", "不公开")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFamilyProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        familyId = intent.getLongExtra("familyId", 0)
        // openFirstMember is ignored when creating, because firstMemberOnly needs an existing
        // family.
        firstMemberOnly = familyId > 0 && intent.getBooleanExtra("openFirstMember", false)
        val creating = familyId <= 0

        binding.ivBack.setOnClickListener { finish() }
        binding.tvTitle.text = when {
            creating -> "创建家谱"
            firstMemberOnly -> "首位入谱人"
            else -> "修改家谱"
        }
        binding.btnCreate.visibility = if (creating) View.VISIBLE else View.GONE
        binding.btnDone.visibility = if (creating) View.GONE else View.VISIBLE
        // 补填首位成员可以先跳过，下次再从家谱详情进来填
        binding.btnSkip.visibility = if (firstMemberOnly) View.VISIBLE else View.GONE
        binding.btnCreate.setOnClickListener { save() }
        binding.btnDone.setOnClickListener { save() }
        binding.btnSkip.setOnClickListener { finish() }

        render()
        // render runs first with the defaults so the form is shown before the detail arrives; fill
        // redraws it afterwards.
        if (!creating) loadDetail()
    }

    private fun loadDetail() {
        RetrofitClient.api.familyDetail(familyId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                if (body == null || body["code"] != 200.0) {
                    runOnUiThread { toast(body?.get("msg")?.toString() ?: "加载失败") }
                    return
                }
                @Suppress("UNCHECKED_CAST")
                val d = body["data"] as? Map<String, Any?> ?: return
                runOnUiThread { fill(d) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun fill(d: Map<String, Any?>) {
        detail = d
        // updateBody fills in defaults for absent keys, and only keys already in values are
        // copied, so id, userId, fanli and postscript stay in detail alone.
        updateBody(d, familyId, session.userId).forEach { (k, v) -> if (values.containsKey(k)) values[k] = v }
        // 首位成员的姓缺省随家谱姓氏
        if ((values["firstPersonSurname"] as String).isEmpty()) values["firstPersonSurname"] = values["surname"] as String
        render()
    }

    // ==================== 表单 ====================

    private fun render() {
        binding.llContent.removeAllViews()
        // In first-member mode the family section is left out entirely.
        val sections = if (firstMemberOnly) listOf("首位入谱人" to firstPersonFields)
            else listOf("家谱信息" to familyFields, "首位入谱人" to firstPersonFields)
        for ((title, fields) in sections) {
            val sec = ItemProfileSectionBinding.inflate(layoutInflater, binding.llContent, false)
            sec.tvSection.text = title
            val required = fields.filter { it.required }
            // A section without required fields shows the optional label; otherwise it shows
            // filled over required, for example 3 of the 4 required family fields filled shows
            // 3/4.
            sec.tvSectionState.text = if (required.isEmpty()) "选填"
                else "${required.count { isFilled(it.key) }}/${required.size}"
            binding.llContent.addView(sec.root)
            for (f in fields) {
                val row = ItemProfileFieldBinding.inflate(layoutInflater, binding.llContent, false)
                row.tvLabel.text = f.label
                row.dotRequired.visibility = if (f.required) View.VISIBLE else View.INVISIBLE
                val shown = display(f.key)
                row.tvValue.text = shown.ifEmpty { "未填写" }
                row.tvValue.setTextColor(if (shown.isEmpty()) 0xFF999999.toInt() else 0xFF333333.toInt())
                row.ivArrow.visibility = View.VISIBLE
                row.root.setOnClickListener { editField(f) }
                binding.llContent.addView(row.root)
            }
        }
        updateProgress()
    }

    /**
     * Outside first-member mode the required set is surname, name, region and visibility; in
     * first-member mode it is the first person's surname and name.
     */
    private fun requiredFields(): List<Field> =
        (if (firstMemberOnly) firstPersonFields else familyFields + firstPersonFields).filter { it.required }

    private fun updateProgress() {
        val required = requiredFields()
        val filled = required.count { isFilled(it.key) }
        binding.pbProgress.max = required.size
        binding.pbProgress.progress = filled
        binding.tvProgress.text = "$filled/${required.size}"
        binding.tvProgressHint.text = if (filled == required.size) "必填项已填完" else "还有 ${required.size - filled} 项必填"
    }

    /**
     * Strings count when not blank; the Int and Boolean entries are never null in the map, so
     * visibility always counts as filled.
     */
    private fun isFilled(key: String): Boolean = when (val v = values[key]) {
        is String -> v.isNotBlank()
        else -> v != null
    }

    /**
     * Turns stored codes into text: visibility 3 shows the third name and an out-of-range value
     * shows the first; gender 2 shows 女 and any other value 男; generation 5 shows 第5世.
     */
    private fun display(key: String): String = when (key) {
        "visibility" -> visibilityNames.getOrElse((values[key] as Int) - 1) { visibilityNames[0] }
        "gender" -> if (values[key] == 2) "女" else "男"
        "generation" -> "第${values[key]}世"
        "isSelf" -> if (values[key] == true) "是" else "否"
        else -> values[key] as? String ?: ""
    }

    /**
     * Choice dialogs return a 0-based index, stored as index plus one for visibility and gender
     * and as index == 0 for isSelf; the region is stored as the three picked parts joined by
     * hyphens.
     */
    private fun editField(f: Field) {
        when (f.key) {
            "region" -> RegionPickerDialog.show(this) { p, c, a -> setValue("region", "$p-$c-$a") }
            "visibility" -> NiceDialog.choose(this, "🔒", f.label, "", visibilityNames, { i -> setValue("visibility", i + 1) })
            "gender" -> NiceDialog.choose(this, "👤", f.label, "", listOf("男", "女"), { i -> setValue("gender", i + 1) })
            "isSelf" -> NiceDialog.choose(this, "👤", f.label, "", listOf("是", "否"), { i -> setValue("isSelf", i == 0) })
            "generation" -> NiceDialog.input(this, "✎", f.label, "", values[f.key].toString(), "第几世", "确定", { v ->
                val n = v.trim().toIntOrNull()
                // Zero, negative numbers and non-numbers are rejected with a toast, and the old
                // value is kept.
                if (n == null || n <= 0) toast("请输入正整数") else setValue("generation", n)
            })
            else -> NiceDialog.input(this, "✎", f.label, "", values[f.key] as? String ?: "", f.label, "确定", { v ->
                setValue(f.key, v.trim())
            })
        }
    }

    private fun setValue(key: String, value: Any) {
        values[key] = value
        // 首位成员的姓随家谱姓氏带出，已填过的不改
        if (key == "surname" && (values["firstPersonSurname"] as String).isEmpty()) values["firstPersonSurname"] = value
        render()
    }

    // ==================== 保存 ====================

    private fun save() {
        // All missing labels are collected in form order so the dialog can list them together.
        val missing = requiredFields().filter { !isFilled(it.key) }.map { RequiredFieldDialog.Item(it.label) }
        if (missing.isNotEmpty()) {
            RequiredFieldDialog.show(this, missing, "填好这几项就可以保存了")
            return
        }
        val userId = session.userId
        if (userId <= 0) { toast("登录状态失效"); return }
        val creating = familyId <= 0
        val body: MutableMap<String, Any> = if (creating) {
            // A new family starts with the user id and an empty surnameOriginImages list; all
            // other fields come from values.
            mutableMapOf("userId" to userId, "surnameOriginImages" to emptyList<String>())
        } else {
            // detail stays null until loadDetail succeeds, so an edit cannot be saved before that.
            val d = detail ?: run { toast("资料未加载完成"); return }
            updateBody(d, familyId, userId)
        }
        // values overwrites the matching keys of the base body, while id, userId, fanli and
        // postscript from detail pass through unchanged.
        body.putAll(values)
        // Both buttons stay disabled during the request so repeated taps cannot submit twice; each
        // callback enables them again.
        binding.btnCreate.isEnabled = false
        binding.btnDone.isEnabled = false
        val call = if (creating) RetrofitClient.api.createFamily(body) else RetrofitClient.api.updateFamily(body)
        call.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val b = response.body() as? Map<*, *>
                runOnUiThread {
                    binding.btnCreate.isEnabled = true
                    binding.btnDone.isEnabled = true
                    if (b != null && b["code"] == 200.0) {
                        toast(if (creating) "创建成功" else "保存成功")
                        // For a new family the returned data.id, read as a Double, becomes the
                        // result; without it the current familyId is returned, which is 0 when
                        // creating.
                        val newId = ((b["data"] as? Map<*, *>)?.get("id") as? Double)?.toLong() ?: familyId
                        setResult(RESULT_OK, Intent().putExtra("familyId", newId))
                        finish()
                    } else {
                        toast(b?.get("msg")?.toString() ?: "保存失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread {
                    binding.btnCreate.isEnabled = true
                    binding.btnDone.isEnabled = true
                    toast("网络错误：${t.message}")
                }
            }
        })
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /**
     * updateBody copies every field from a detail map with defaults: empty strings, false, and 1
     * for visibility, generation and gender, with numbers read as Double and converted to Int.
     */
    companion object {
        /**
         * 修改家谱提交的完整资料（含 id、凡例、后记），取自宗谱详情；
         * 调用方再覆盖要改的字段。册谱页改凡例 / 后记也用它。
         */
        fun updateBody(d: Map<String, Any?>, familyId: Long, userId: Long): MutableMap<String, Any> = mutableMapOf(
            "id" to familyId,
            "userId" to userId,
            "surname" to (d["surname"] as? String ?: ""),
            "name" to (d["name"] as? String ?: ""),
            "region" to (d["region"] as? String ?: ""),
            "hallName" to (d["hallName"] as? String ?: ""),
            "branch" to (d["branch"] as? String ?: ""),
            "visibility" to ((d["visibility"] as? Double)?.toInt() ?: 1),
            "firstPersonSurname" to (d["firstPersonSurname"] as? String ?: ""),
            "firstPersonName" to (d["firstPersonName"] as? String ?: ""),
            "isSelf" to (d["isSelf"] as? Boolean ?: false),
            "generation" to ((d["generation"] as? Double)?.toInt() ?: 1),
            "gender" to ((d["gender"] as? Double)?.toInt() ?: 1),
            "fanli" to (d["fanli"] as? String ?: ""),
            "postscript" to (d["postscript"] as? String ?: "")
        )
    }
}
