/*
 * Turns the result of saving a preface into one status message, which is passed to onDone on the
 * UI thread.
 */
package com.obdavia.jiapu.ui.home

import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PrefaceSaveCallback(
    private val activity: AiAssistantActivity,
    private val onDone: (String) -> Unit,
    private val existingId: Ref.LongRef
) : Callback<Any> {
    @Suppress("UNCHECKED_CAST")
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        val d = response.body() as Map<String, Any?>?
        activity.runOnUiThread {
            // existingId is read when the reply arrives; a value above 0 reports an update,
            // otherwise an addition.
            if (d != null && d["code"] == 200.0) onDone(if (existingId.element > 0) "已自动更新本谱的「谱序（AI 生成）」" else "已自动添加到本谱的谱序列表")
            else onDone("未能保存：${d?.get("msg") ?: "请确认你是编委会成员"}")
        }
    }
    override fun onFailure(call: Call<Any>, t: Throwable) { activity.runOnUiThread { onDone("未能保存：${t.message}") } }
}
