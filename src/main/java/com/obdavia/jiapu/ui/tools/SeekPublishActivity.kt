package com.obdavia.jiapu.ui.tools

import com.obdavia.jiapu.network.enqueue
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.RegionPickerDialog
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 发布寻亲续谱信息，由 ClanListActivity 的"发布"打开（已登录）。
 * 字段同列表卡片：标题、类型（1 寻亲 / 2 续谱 / 3 寻根求助）、姓氏、省市区、说明。
 */
class SeekPublishActivity : AppCompatActivity() {

    private val dm by lazy { resources.displayMetrics.density }
    private fun dpToPx(v: Int) = (v * dm).toInt()

    private val cPrimary = 0xFFB58B5E.toInt()
    private val cDark = 0xFF3E2723.toInt()
    private val cSub = 0xFF8A7A6A.toInt()
    private val cBg = 0xFFF7F2EA.toInt()

    private lateinit var etTitle: EditText
    private lateinit var etSurname: EditText
    private lateinit var etSummary: EditText
    private lateinit var tvRegion: TextView
    private lateinit var tvSubmit: TextView
    private val typeViews = mutableListOf<TextView>()

    private var postType = 1
    private var province = ""
    private var city = ""
    private var region = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildUi()
    }

    private fun buildUi() {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(cBg) }

        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(dpToPx(10), dpToPx(8), dpToPx(12), dpToPx(8))
        }
        header.addView(TextView(this).apply {
            text = "‹"; setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f); setTextColor(cDark)
            gravity = Gravity.CENTER; setPadding(dpToPx(6), 0, dpToPx(8), dpToPx(4))
            setOnClickListener { finish() }
        })
        header.addView(TextView(this).apply {
            text = "发布寻亲续谱"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f); setTextColor(cDark); typeface = Typeface.DEFAULT_BOLD
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        root.addView(header)

        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(16))
        }

        form.addView(label("类型"))
        val typeRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        listOf(1 to "寻亲", 2 to "续谱", 3 to "寻根求助").forEach { (type, name) ->
            val tv = TextView(this).apply {
                text = name; tag = type
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f)
                setPadding(dpToPx(14), dpToPx(6), dpToPx(14), dpToPx(6))
                setOnClickListener { postType = type; renderTypes() }
            }
            typeViews.add(tv)
            typeRow.addView(tv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                rightMargin = dpToPx(10)
            })
        }
        form.addView(typeRow)
        renderTypes()

        form.addView(label("标题"))
        etTitle = input(false).also { form.addView(it) }
        form.addView(label("姓氏"))
        etSurname = input(false).also { form.addView(it) }

        form.addView(label("地区"))
        tvRegion = TextView(this).apply {
            text = "请选择"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f); setTextColor(cSub)
            setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10))
            background = fieldBg()
            setOnClickListener {
                RegionPickerDialog.show(this@SeekPublishActivity) { p, c, a ->
                    province = p; city = c; region = a
                    text = listOf(p, c, a).filter { it.isNotEmpty() }.joinToString(" · ")
                    setTextColor(cDark)
                }
            }
        }
        form.addView(tvRegion)

        form.addView(label("说明"))
        etSummary = input(true).also { form.addView(it) }

        tvSubmit = TextView(this).apply {
            text = "发布"; gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f); setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD
            background = GradientDrawable().apply { cornerRadius = dpToPx(22).toFloat(); setColor(cPrimary) }
            setPadding(0, dpToPx(12), 0, dpToPx(12))
            setOnClickListener { submit() }
        }
        form.addView(tvSubmit, LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dpToPx(24)
        })

        root.addView(ScrollView(this).apply { addView(form) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        WindowInsetsHelper.apply(root)
    }

    private fun label(text: String) = TextView(this).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); setTextColor(cSub)
        setPadding(0, dpToPx(14), 0, dpToPx(6))
    }

    private fun fieldBg() = GradientDrawable().apply {
        cornerRadius = dpToPx(10).toFloat(); setColor(Color.WHITE)
        setStroke(dpToPx(1), 0xFFEDE3D4.toInt())
    }

    private fun input(multiLine: Boolean) = EditText(this).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f); setTextColor(cDark); setHintTextColor(cSub)
        setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10))
        background = fieldBg()
        if (multiLine) {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 5
            gravity = Gravity.TOP or Gravity.START
        } else {
            setSingleLine(true)
        }
    }

    private fun renderTypes() {
        typeViews.forEach { tv ->
            val on = tv.tag == postType
            tv.setTextColor(if (on) Color.WHITE else cDark)
            tv.background = GradientDrawable().apply {
                cornerRadius = dpToPx(15).toFloat()
                if (on) setColor(cPrimary) else { setColor(Color.WHITE); setStroke(dpToPx(1), 0xFFEDE3D4.toInt()) }
            }
        }
    }

    private fun submit() {
        val title = etTitle.text.toString().trim()
        if (title.isEmpty()) { toast("请填写标题"); return }
        tvSubmit.isEnabled = false
        val body = mapOf<String, Any>(
            "title" to title,
            "postType" to postType,
            "surname" to etSurname.text.toString().trim(),
            "province" to province,
            "city" to city,
            "region" to region,
            "summary" to etSummary.text.toString().trim()
        )
        RetrofitClient.api.clanSeekAdd(body).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val resp = response.body()
                runOnUiThread {
                    tvSubmit.isEnabled = true
                    if (resp != null && resp["code"] == 200.0) {
                        toast("发布成功")
                        setResult(RESULT_OK)
                        finish()
                    } else toast(resp?.get("msg")?.toString() ?: "发布失败")
                }
            }

            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread {
                    tvSubmit.isEnabled = true
                    toast("网络错误：${t.message}")
                }
            }
        })
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
