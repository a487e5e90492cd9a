/*
 * Lets the user create or edit one birthday reminder, or delete an existing one, sending each
 * change through RetrofitClient.api. The reminderId extra picks the mode: when it is positive,
 * onCreate shows the delete button, and loadDetail fetches the user's whole reminder list, finds
 * the matching entry and passes it to fillData to fill the form. doSave reads the form back,
 * checks name and date, and calls birthdayUpdate or birthdayCreate. confirmDelete asks first, then
 * doDelete calls birthdayDelete. A successful save or delete finishes the page with RESULT_OK,
 * while a failure only shows the server message or a fallback text.
 */
package com.obdavia.jiapu.ui.tools

import com.obdavia.jiapu.network.enqueue
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityBirthdayEditBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.DateInputFormat
import com.obdavia.jiapu.util.DateTripleInput
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toIntSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 生日提醒 添加/编辑页
 * 传 reminderId = 编辑；不传 = 新增
 */
class BirthdayEditActivity : AppCompatActivity() {

    private lateinit var binding: ActivityBirthdayEditBinding
    private lateinit var session: SessionManager
    /**
     * Zero means a new reminder. A positive value selects edit mode, the update call, the "id"
     * field in the request and the edit success text.
     */
    private var reminderId: Long = 0
    /**
     * 1 for a lunar birthday, 0 for solar; set by the radio group or by fillData and sent
     * unchanged as "isLunar".
     */
    private var isLunar = 0
    private lateinit var dvDate: DateTripleInput

    /**
     * The dialog writes the chosen label itself into tvRelation, and doSave sends that text as
     * "relation".
     */
    private val relationOptions = arrayOf("父亲", "母亲", "配偶", "儿子", "女儿", "爷爷", "奶奶", "外公", "外婆", "哥哥", "姐姐", "弟弟", "妹妹", "其他")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBirthdayEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        dvDate = DateTripleInput.attachTo(binding.tvDate)
        WindowInsetsHelper.apply(binding.root)

        session = SessionManager(this)
        reminderId = intent.getLongExtra("reminderId", 0)

        binding.ivBack.setOnClickListener { finish() }

        binding.tvDate.setTextColor(getColor(R.color.dark_brown))
        DateInputFormat.attach(binding.tvDate)
        binding.llRelation.setOnClickListener { showRelationDialog() }
        binding.btnSave.setOnClickListener { doSave() }

        // Keeps isLunar in step with the radio buttons, so doSave never has to read the group
        // directly.
        binding.rgLunar.setOnCheckedChangeListener { _, checked ->
            isLunar = if (checked == binding.rbLunar.id) 1 else 0
        }

        // Only edit mode gets the delete button and a detail load; a new reminder starts from the
        // layout defaults.
        if (reminderId > 0) {
            binding.tvTopTitle.text = "编辑生日提醒"
            binding.btnDelete.visibility = View.VISIBLE
            binding.btnDelete.setOnClickListener { confirmDelete() }
            loadDetail()
        } else {
            binding.tvTopTitle.text = "添加生日提醒"
        }
    }

    private fun showRelationDialog() {
        AlertDialog.Builder(this)
            .setTitle("选择关系")
            .setItems(relationOptions) { _, which ->
                binding.tvRelation.text = relationOptions[which]
                binding.tvRelation.setTextColor(getColor(R.color.dark_brown))
            }
            .show()
    }

    @Suppress("UNCHECKED_CAST")
    private fun loadDetail() {
        // No single-item lookup is used here, so the whole list for the user is fetched and
        // searched by id.
        RetrofitClient.api.birthdayList(session.userId).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(c: Call<Map<String, Any?>>, r: Response<Map<String, Any?>>) {
                val body = r.body() ?: return
                // The status code is compared with the Double 200.0, so an Int 200 in the map
                // would not match. A non-200 answer shows the server message and closes the page.
                if (body["code"] != 200.0) { runOnUiThread { toast(body["msg"]?.toString() ?: "加载失败"); finish() }; return }
                val data = body["data"] as? Map<String, Any?> ?: return
                val list = data["list"] as? List<Map<String, Any?>> ?: return
                // Ids arrive as Double and are converted to Long before comparing; if no entry
                // matches, the form is left as it is.
                val d = list.find { (it["id"] as? Double)?.toLong() == reminderId } ?: return
                runOnUiThread { fillData(d) }
            }
            // A failed load shows a message and closes the page, so an empty form is never saved as an update.
            override fun onFailure(c: Call<Map<String, Any?>>, t: Throwable) {
                runOnUiThread {
                    toast("网络错误：" + t.message)
                    finish()
                }
            }
        })
    }

    private fun fillData(d: Map<String, Any?>) {
        binding.etName.setText(d["name"] as? String ?: "")
        binding.etNote.setText(d["note"] as? String ?: "")
        // An empty date or relation leaves the existing text and colour of that field in place.
        val birthDate = d["birthDate"] as? String ?: ""
        if (birthDate.isNotEmpty()) {
            dvDate.setValue(birthDate)
            binding.tvDate.setTextColor(getColor(R.color.dark_brown))
        }
        val relation = d["relation"] as? String ?: ""
        if (relation.isNotEmpty()) {
            binding.tvRelation.text = relation
            binding.tvRelation.setTextColor(getColor(R.color.dark_brown))
        }
        // Setting a radio button can also fire the group listener, which then sets isLunar to the
        // same value again.
        isLunar = d["isLunar"].toIntSafe()
        if (isLunar == 1) binding.rbLunar.isChecked = true else binding.rbSolar.isChecked = true
        // A remind value that is not above zero shows 3; for example 7 shows "7" and 0 shows "3".
        binding.etRemindDays.setText((d["remindDays"].toIntSafe().takeIf { it > 0 } ?: 3).toString())
    }

    private fun doSave() {
        val name = binding.etName.text.toString().trim()
        // The placeholder text counts as no relation, so an unselected field is sent as an empty
        // string.
        val relation = binding.tvRelation.text.toString().let { if (it == "请选择") "" else it }
        val birthDate = dvDate.value()
        val remindDays = binding.etRemindDays.text.toString().trim()
        val note = binding.etNote.text.toString().trim()

        if (name.isEmpty()) { toast("请填写称呼"); return }
        if (birthDate.isEmpty()) { toast("请选择生日"); return }
        // Blank or non-numeric input is sent as 3, while a typed 0 is sent as 0, since only a
        // parse failure triggers the fallback.
        val rd = remindDays.toIntOrNull() ?: 3

        // Disabled while the request runs so a second tap cannot send a duplicate; both callbacks
        // enable it again.
        binding.btnSave.isEnabled = false
        val body: MutableMap<String, Any> = mutableMapOf(
            "userId" to session.userId,
            "name" to name,
            "birthDate" to birthDate,
            "isLunar" to isLunar,
            "relation" to relation,
            "remindDays" to rd,
            "note" to note
        )
        // Only an update request carries this id; a create request has none.
        if (reminderId > 0) body["id"] = reminderId

        val call = if (reminderId > 0) RetrofitClient.api.birthdayUpdate(body) else RetrofitClient.api.birthdayCreate(body)
        call.enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(c: Call<Map<String, Any?>>, r: Response<Map<String, Any?>>) {
                binding.btnSave.isEnabled = true
                val res = r.body()
                runOnUiThread {
                    // Only a body with code 200.0 counts as success; a missing body falls back to
                    // the generic failure text.
                    if (res != null && res["code"] == 200.0) {
                        toast(if (reminderId > 0) "修改成功" else "添加成功")
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        toast(res?.get("msg")?.toString() ?: "保存失败")
                    }
                }
            }
            override fun onFailure(c: Call<Map<String, Any?>>, t: Throwable) {
                binding.btnSave.isEnabled = true
                runOnUiThread { toast("网络错误：" + t.message) }
            }
        })
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this).setTitle("删除").setMessage("确定删除这条生日提醒吗？")
            .setPositiveButton("删除") { _, _ -> doDelete() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doDelete() {
        // Sends both the reminder id and the user id. The result handling mirrors doSave and
        // finishes with RESULT_OK on success.
        RetrofitClient.api.birthdayDelete(reminderId, session.userId).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(c: Call<Map<String, Any?>>, r: Response<Map<String, Any?>>) {
                val res = r.body()
                runOnUiThread {
                    if (res != null && res["code"] == 200.0) {
                        toast("已删除")
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        toast(res?.get("msg")?.toString() ?: "删除失败")
                    }
                }
            }
            override fun onFailure(c: Call<Map<String, Any?>>, t: Throwable) {
                runOnUiThread { toast("网络错误：" + t.message) }
            }
        })
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
