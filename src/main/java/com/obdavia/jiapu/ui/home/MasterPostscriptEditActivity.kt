package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.databinding.DialogMasterLongtextBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.AiWriteHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 师承谱后记编辑页：读取现有后记，可 AI 编写，保存后 RESULT_OK 返回册谱页。
 */
class MasterPostscriptEditActivity : AppCompatActivity() {

    private lateinit var binding: DialogMasterLongtextBinding
    private lateinit var session: SessionManager
    private var masterId = 0L
    private val aiWriter by lazy { AiWriteHelper(this) }

    override fun onDestroy() { try { aiWriter.cancel() } catch (e: Exception) {}; super.onDestroy() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DialogMasterLongtextBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        masterId = intent.getLongExtra("masterId", 0L)

        binding.tvTitle.text = "后记"
        binding.tvHint.visibility = View.GONE
        binding.btnClose.setOnClickListener { finish() }
        binding.btnCancel.setOnClickListener { finish() }
        binding.btnSave.setOnClickListener { doSave() }
        binding.btnAi.setOnClickListener {
            aiWriter.run(binding.btnAi, binding.etContent, "后记") { RetrofitClient.api.aiMasterPostscript(masterId) }
        }
        loadPostscript()
    }

    private fun loadPostscript() {
        RetrofitClient.api.masterDetail(masterId, session.userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body() ?: return
                if (body["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val d = body["data"] as? Map<String, Any?> ?: return
                val text = d["postscript"] as? String ?: ""
                runOnUiThread {
                    // Text typed before the reply arrived is kept.
                    if (binding.etContent.text.isNullOrEmpty()) {
                        binding.etContent.setText(text)
                        binding.etContent.setSelection(binding.etContent.text?.length ?: 0)
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun doSave() {
        val userId = session.userId.takeIf { it > 0 } ?: run { toast("登录状态失效"); return }
        val value = binding.etContent.text.toString()
        binding.btnSave.isEnabled = false
        RetrofitClient.api.masterUpdatePostscript(masterId, userId, value).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                runOnUiThread {
                    binding.btnSave.isEnabled = true
                    if (body != null && body["code"] == 200.0) {
                        toast("已保存"); setResult(RESULT_OK); finish()
                    } else toast(body?.get("msg")?.toString() ?: "保存失败")
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { binding.btnSave.isEnabled = true; toast("网络错误：${t.message}") }
            }
        })
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
