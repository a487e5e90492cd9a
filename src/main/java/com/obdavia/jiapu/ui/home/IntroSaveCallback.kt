/*
 * Handles the reply to saving a member's intro and updates the save button on the UI thread. On
 * success the button is marked saved, an assistant turn is recorded and the ancestor data is
 * reloaded. On failure the button shows the server message or the error text.
 */
package com.obdavia.jiapu.ui.home

import android.widget.TextView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** 简介保存结果 */
class IntroSaveCallback(
    private val activity: AiAssistantActivity,
    private val saveBtn: TextView,
    private val memberName: String
) : Callback<Any> {
    @Suppress("UNCHECKED_CAST")
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        val d = response.body() as Map<String, Any?>?
        activity.runOnUiThread {
            if (d != null && d["code"] == 200.0) {
                saveBtn.text = "✅ 已保存到「$memberName」的简介"
                saveBtn.alpha = 0.7f
                activity.rememberTurn("assistant", "已为 $memberName 保存简介")
                activity.loadAncestor()
            } else {
                saveBtn.text = d?.get("msg")?.toString() ?: "保存失败，请重试"
                // Only the failure paths re-enable the button so the user can retry; success
                // leaves it as the caller set it.
                saveBtn.isEnabled = true
            }
        }
    }
    override fun onFailure(call: Call<Any>, t: Throwable) {
        activity.runOnUiThread { saveBtn.text = "网络错误：${t.message}"; saveBtn.isEnabled = true }
    }
}
