/*
 * Lets the user view and edit a family's rule text. On create it starts two independent async
 * requests: one fetches the family's surname and hall name for AI generation, and the other fills
 * the text field with the stored rule. The AI button waits until the family request has ended and
 * needs a non-empty surname before it hands the field to AiWriteHelper. Save posts the trimmed
 * text with familyId and userId, and on a 200 code it returns RESULT_OK and closes.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.databinding.ActivityFamilyRuleEditBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.AiWriteHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 家训编辑页
 */
class FamilyRuleEditActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFamilyRuleEditBinding
    private lateinit var session: SessionManager
    /**
     * Stays 0 when the intent has no "familyId" extra, and that value is still sent to every
     * request.
     */
    private var familyId = 0L
    private var surname = ""
    private var hallName = ""
    /**
     * Set once the detail request ends in any way, so the AI button can tell "still loading" apart
     * from "loaded but no surname".
     */
    private var familyInfoLoaded = false  // 家谱信息是否已加载完成
    private lateinit var aiWriter: AiWriteHelper

    override fun onDestroy() {
        // cancel is called only if onCreate got far enough to create the helper.
        if (::aiWriter.isInitialized) aiWriter.cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFamilyRuleEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        familyId = intent.getLongExtra("familyId", 0)

        binding.ivBack.setOnClickListener { finish() }
        binding.btnSave.setOnClickListener { doSave() }

        aiWriter = AiWriteHelper(this)
        binding.btnAi.setOnClickListener {
            // Without this check, an empty surname caused only by a pending request would be
            // reported as a missing surname.
            if (!familyInfoLoaded) {
                Toast.makeText(this, "家谱信息加载中，请稍后再试", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (surname.isEmpty()) {
                Toast.makeText(this, "家谱未填姓氏，无法生成", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            aiWriter.run(binding.btnAi, binding.etRule, "家训") {
                RetrofitClient.api.aiRule(surname, hallName)
            }
        }

        loadFamilyInfo()
        loadCurrentRule()
    }

    private fun loadFamilyInfo() {
        RetrofitClient.api.familyDetail(familyId, session.userId).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val body = response.body()
                // The code is matched only as a Double, so a 200 delivered as an Int or String
                // counts as failure.
                if (body != null && (body["code"] as? Double) == 200.0) {
                    @Suppress("UNCHECKED_CAST")
                    val data = body["data"] as? Map<String, Any?>
                    // A missing or non-string field becomes empty, and an empty surname later
                    // blocks AI generation.
                    surname = data?.get("surname") as? String ?: ""
                    hallName = data?.get("hallName") as? String ?: ""
                }
                // Set outside the success check, so a non-200 reply also unlocks the button, which
                // then reports the missing surname.
                familyInfoLoaded = true
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                familyInfoLoaded = true
            }
        })
    }

    private fun loadCurrentRule() {
        RetrofitClient.api.getFamilyRule(familyId, session.userId)
            .enqueue(object : Callback<Map<String, Any?>> {
                override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                    val body = response.body()
                    // On a non-200 code or null data the field stays empty and save stays enabled.
                    if (body != null && (body["code"] as? Double) == 200.0) {
                        @Suppress("UNCHECKED_CAST")
                        val data = body["data"] as? Map<String, Any?>
                        if (data != null) {
                            val rule = data["familyRule"] as? String ?: ""
                            runOnUiThread {
                                binding.etRule.setText(rule)
                                // Puts the cursor after the loaded text, for example at 12 for a
                                // 12-character rule.
                                binding.etRule.setSelection(rule.length)
                            }
                        }
                    }
                }
                override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                    // The stored rule is unknown, so saving stays off to keep it from being replaced.
                    runOnUiThread {
                        binding.btnSave.isEnabled = false
                        Toast.makeText(this@FamilyRuleEditActivity, "家训加载失败：${t.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }

    private fun doSave() {
        // Trimmed, so input made only of whitespace saves an empty rule.
        val rule = binding.etRule.text.toString().trim()
        // Stays off while the request is in flight, so repeated taps can't send duplicate saves.
        binding.btnSave.isEnabled = false

        val body = mapOf<String, Any>(
            "familyId" to familyId,
            "userId" to session.userId,
            "familyRule" to rule
        )
        RetrofitClient.api.saveFamilyRule(body).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                // Re-enabled for any response, success included, before the success branch
                // finishes the activity.
                runOnUiThread { binding.btnSave.isEnabled = true }
                val b = response.body()
                if (b != null && (b["code"] as? Double) == 200.0) {
                    runOnUiThread {
                        Toast.makeText(this@FamilyRuleEditActivity, "保存成功", Toast.LENGTH_SHORT).show()
                        setResult(RESULT_OK)
                        finish()
                    }
                } else {
                    runOnUiThread {
                        // Shows the server's msg when the body has one. A null body or a missing
                        // msg falls back to the generic text.
                        Toast.makeText(this@FamilyRuleEditActivity, b?.get("msg")?.toString() ?: "保存失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                runOnUiThread {
                    binding.btnSave.isEnabled = true
                    Toast.makeText(this@FamilyRuleEditActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
}
