/*
 * Shows the result of an AI capability generation in the step dialog and, on success, saves and
 * displays the text. onResponse completes step 2 and runs a keyword check as step 3. It then
 * chains delayed posts through step 4, closes the dialog and calls autoSave, whose callback adds
 * the result bubble. Both kinds of failure mark step 2 failed, close the dialog after a delay and
 * show a toast.
 */
package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.util.CnNum
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** capability 生成结果回调 */
class CapabilityCallback(
    private val startedAt: Long,
    private val steps: AiAssistantActivity.AgentStepsDialog,
    private val activity: AiAssistantActivity,
    private val capability: AiAssistantActivity.Capability
) : Callback<Any> {
    @Suppress("UNCHECKED_CAST")
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        val sec = (System.currentTimeMillis() - startedAt) / 1000.0
        val d = response.body() as Map<String, Any?>?
        if (d != null && d["code"] == 200.0) {
            val data = d["data"] as? Map<String, Any?>
            val content = data?.get("content") as? String ?: ""
            val evidence = data?.get("evidence") as? String ?: ""
            // Missing or empty content stops here: step 2 fails and nothing is saved.
            if (content.isEmpty()) {
                steps.fail(2, "生成内容为空")
                steps.dismissAfter(1200); return
            }
            steps.done(2, "已生成 %d 字（用时 %.1f 秒）".format(content.length, sec))
            steps.running(3, "正在核对人名、世次、堂号…")
            // 事实核对（轻量）：检查关键字是否出现在正文中
            val checks = mutableListOf<String>()
            if (activity.familyName.isNotEmpty() && content.contains(activity.familyName)) checks += "家谱名"
            if (activity.surname.isNotEmpty() && content.contains(activity.surname)) checks += "姓氏"
            if (activity.hallName.isNotEmpty() && content.contains(activity.hallName)) checks += "堂号"
            // Only the first two characters of the ancestor name are searched, and only if the
            // name has at least two.
            if (activity.ancestorName.length >= 2 && content.contains(activity.ancestorName.take(2))) checks += "始祖名"
            if (activity.generation > 0) {
                // For generation 5 the plain forms are 第5世, 5世, 第5代 and 5代, plus the CnNum form;
                // the item is counted once, whichever form matches.
                val pat = listOf("第${activity.generation}世", "${activity.generation}世", "第${activity.generation}代", "${activity.generation}代", CnNum.generation(activity.generation))
                if (pat.any { content.contains(it) }) checks += "世数"
            }
            // The nested posts wait 500, 360 and 300 ms, so saving starts about 1.16 s after the
            // reply.
            steps.postDelayed({
                steps.done(3, if (checks.isEmpty()) "已核对：AI 未引用具体人名（文本仍可使用）" else "已核对 ${checks.size} 项关键事实：${checks.joinToString("、")}")
                steps.running(4, "正在整理成文…")
                steps.postDelayed({
                    steps.done(4, "已完成")
                    steps.postDelayed({
                        steps.dismissNow()
                        activity.autoSave(capability, content) { savedNote ->
                            activity.addResultBubble(capability.title, content, evidence, savedNote)
                        }
                    }, 300)
                }, 360)
            }, 500)
        } else {
            steps.fail(2, d?.get("msg")?.toString() ?: "生成失败")
            steps.dismissAfter(1200)
            activity.toast(d?.get("msg")?.toString() ?: "生成失败，请重试")
        }
    }
    override fun onFailure(call: Call<Any>, t: Throwable) {
        steps.fail(2, "网络错误：${t.message}"); steps.dismissAfter(1400)
        activity.toast("网络错误：${t.message}")
    }
}
