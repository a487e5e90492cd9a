package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.databinding.ActivityMasterProfileBinding
import com.obdavia.jiapu.databinding.ItemProfileFieldBinding
import com.obdavia.jiapu.databinding.ItemProfileSectionBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.RegionPickerDialog
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.UploadHelper
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toLongSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 师承谱资料页（新建 / 修改）：逐项填写基本信息与入谱第一人，顶部显示必填进度。
 * 新建成功后把入谱第一人放入世系（masterFirstMember），两种模式都以 RESULT_OK 返回。
 */
class MasterProfileActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMasterProfileBinding
    private lateinit var session: SessionManager
    private var masterId = 0L

    private var name = ""
    private var coverUrl = ""
    private var industry = ""
    private var branch = ""
    private var region = ""
    private var intro = ""
    private var firstPersonName = ""
    private var isSelf = false
    private var generation = 0
    private var gender = 1

    private val industryOptions = arrayOf("学术", "武术", "中医", "戏曲", "书法", "绘画", "手工艺", "烹饪")

    private val coverPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) uploadCover(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMasterProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        // No extra means create mode; a positive id edits that record.
        masterId = intent.getLongExtra("masterId", 0L)

        binding.ivBack.setOnClickListener { finish() }
        binding.btnCreate.setOnClickListener { doSave() }
        binding.tvTitle.text = if (masterId > 0) "修改师承谱" else "新建师承谱"
        binding.btnCreate.text = if (masterId > 0) "保存修改" else "创建师承谱"
        render()
        if (masterId > 0) loadDetail()
    }

    private fun loadDetail() {
        RetrofitClient.api.masterDetail(masterId, session.userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                // A failed load closes the screen, so a blank form is never saved over the record.
                val body = response.body()
                if (body == null || body["code"] != 200.0) {
                    runOnUiThread { toast(body?.get("msg")?.toString() ?: "加载失败"); finish() }
                    return
                }
                @Suppress("UNCHECKED_CAST")
                val d = body["data"] as? Map<String, Any?> ?: return
                runOnUiThread {
                    name = d["name"] as? String ?: ""
                    coverUrl = d["coverUrl"] as? String ?: ""
                    industry = d["industry"] as? String ?: ""
                    branch = d["branch"] as? String ?: ""
                    region = d["region"] as? String ?: ""
                    intro = d["intro"] as? String ?: ""
                    firstPersonName = d["firstPersonName"] as? String ?: ""
                    isSelf = d["isSelf"] as? Boolean ?: false
                    generation = (d["generation"] as? Double)?.toInt() ?: 0
                    gender = (d["gender"] as? Double)?.toInt() ?: 1
                    render()
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}"); finish() }
            }
        })
    }

    // ==================== rows ====================

    private fun render() {
        binding.llContent.removeAllViews()
        section("基本信息", listOf(name, industry))
        field("师承谱名称", name, true) { input("师承谱名称", name, false) { name = it.take(30) } }
        field("封面", if (coverUrl.isEmpty()) "" else "已上传", false) { coverPicker.launch("image/*") }
        field("行业", industry, true) { chooseIndustry() }
        field("派系", branch, false) { input("派系", branch, false) { branch = it } }
        field("地区", region, false) {
            RegionPickerDialog.show(this) { prov, city, area -> region = "$prov-$city-$area"; render() }
        }
        field("师承谱简介", intro, false) { input("师承谱简介", intro, true) { intro = it } }
        section("入谱第一人", listOf(firstPersonName, if (generation > 0) "$generation" else ""))
        field("姓名", firstPersonName, true) { input("入谱第一人", firstPersonName, false) { firstPersonName = it } }
        field("第几代", if (generation > 0) "第 $generation 代" else "", true) { inputGeneration() }
        field("性别", if (gender == 2) "女" else "男", false) {
            choose("性别", arrayOf("男", "女")) { which -> gender = if (which == 1) 2 else 1 }
        }
        field("是否本人", if (isSelf) "是" else "否", false) {
            choose("是否本人", arrayOf("是", "否")) { which -> isSelf = which == 0 }
        }
        val required = listOf(name, industry, firstPersonName, if (generation > 0) "$generation" else "")
        binding.tvProgress.text = "必填项 ${required.count { it.isNotEmpty() }}/${required.size}"
    }

    private fun section(title: String, required: List<String>) {
        val s = ItemProfileSectionBinding.inflate(layoutInflater, binding.llContent, false)
        s.tvSection.text = title
        s.tvSectionState.text = if (required.all { it.isNotEmpty() }) "已完成" else "待完善"
        binding.llContent.addView(s.root)
    }

    private fun field(label: String, value: String, required: Boolean, onClick: () -> Unit) {
        val f = ItemProfileFieldBinding.inflate(layoutInflater, binding.llContent, false)
        f.tvLabel.text = label
        f.tvValue.text = value.ifEmpty { "请填写" }
        f.tvValue.setTextColor(if (value.isEmpty()) 0xFFA89880.toInt() else 0xFF2B1B12.toInt())
        f.dotRequired.visibility = if (required && value.isEmpty()) View.VISIBLE else View.INVISIBLE
        f.root.setOnClickListener { onClick() }
        binding.llContent.addView(f.root)
    }

    private fun input(title: String, initial: String, multiLine: Boolean, onValue: (String) -> Unit) {
        val et = EditText(this).apply {
            setText(initial)
            if (multiLine) { minLines = 5; gravity = Gravity.TOP or Gravity.START } else setSingleLine(true)
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(wrap(et))
            .setPositiveButton("确定") { _, _ -> onValue(et.text.toString().trim()); render() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun inputGeneration() {
        val et = EditText(this).apply {
            setText(if (generation > 0) generation.toString() else ""); setSingleLine(true)
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        AlertDialog.Builder(this)
            .setTitle("第几代")
            .setView(wrap(et))
            .setPositiveButton("确定") { _, _ ->
                val g = et.text.toString().trim().toIntOrNull()
                // toIntOrNull rejects non-digits and values beyond Int range; 0 and below are refused too.
                if (g == null || g <= 0) toast("第几代必须是正整数") else { generation = g; render() }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun choose(title: String, items: Array<String>, onPick: (Int) -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(items) { _, which -> onPick(which); render() }
            .show()
    }

    private fun chooseIndustry() {
        val custom = "自定义…"
        val items = industryOptions.toMutableList().apply {
            if (industry.isNotEmpty() && !industryOptions.contains(industry)) add(industry)
            add(custom)
        }
        AlertDialog.Builder(this)
            .setTitle("选择行业")
            .setItems(items.toTypedArray()) { _, which ->
                if (items[which] == custom) input("自定义行业", "", false) { if (it.isNotEmpty()) industry = it.take(20) }
                else { industry = items[which]; render() }
            }
            .show()
    }

    private fun wrap(v: View) = FrameLayout(this).apply {
        val pad = (16 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        addView(v)
    }

    private fun uploadCover(uri: Uri) {
        toast("上传中...")
        UploadHelper.upload(this, uri,
            { url -> runOnUiThread { coverUrl = url; render(); toast("上传成功") } },
            { msg -> runOnUiThread { toast(msg) } })
    }

    // ==================== save ====================

    private fun doSave() {
        if (name.isEmpty()) { toast("请填写师承谱名称"); return }
        if (industry.isEmpty()) { toast("请选择行业"); return }
        if (firstPersonName.isEmpty()) { toast("请填写入谱第一人"); return }
        if (generation <= 0) { toast("请填写第几代"); return }
        binding.btnCreate.isEnabled = false
        val body = mutableMapOf<String, Any>(
            "id" to masterId, "userId" to session.userId,
            "name" to name, "coverUrl" to coverUrl,
            "industry" to industry, "branch" to branch, "region" to region, "intro" to intro,
            "firstPersonName" to firstPersonName, "isSelf" to isSelf, "generation" to generation, "gender" to gender
        )
        RetrofitClient.api.masterSave(body).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val r = response.body()
                runOnUiThread {
                    binding.btnCreate.isEnabled = true
                    if (r != null && r["code"] == 200.0) {
                        if (masterId > 0) { toast("修改成功"); setResult(RESULT_OK); finish(); return@runOnUiThread }
                        // data is the new id itself, or a map carrying it.
                        val data = r["data"]
                        val newId = ((data as? Map<*, *>)?.get("id") ?: data).toLongSafe()
                        addFirstMember(newId)
                    } else toast(r?.get("msg")?.toString() ?: "保存失败")
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { binding.btnCreate.isEnabled = true; toast("网络错误：${t.message}") }
            }
        })
    }

    /** Puts the first person into the new master's lineage; the master stands either way. */
    private fun addFirstMember(newId: Long) {
        if (newId <= 0) { toast("创建成功"); setResult(RESULT_OK); finish(); return }
        val body = mutableMapOf<String, Any>(
            "masterId" to newId, "userId" to session.userId, "name" to firstPersonName,
            "gender" to gender, "generation" to generation, "isSelf" to isSelf
        )
        RetrofitClient.api.masterFirstMember(body).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val r = response.body()
                runOnUiThread {
                    if (r == null || r["code"] != 200.0) toast(r?.get("msg")?.toString() ?: "入谱第一人添加失败")
                    else toast("创建成功")
                    setResult(RESULT_OK); finish()
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}"); setResult(RESULT_OK); finish() }
            }
        })
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
