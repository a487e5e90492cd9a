/*
 * Runs a complaint flow: a reason list, a detail dialog only for the last reason, then a feedback
 * request whose content joins the target description, the reason and any detail. Both dialogs end
 * in submit, which posts the text and reports the result by toast, and onDone runs only on a
 * successful reply.
 */
package com.obdavia.jiapu.util

import com.obdavia.jiapu.network.enqueue
import android.app.Activity
import android.text.InputFilter
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.obdavia.jiapu.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 通用“投诉”入口：弹出理由列表 + 可选补充说明，
 * 提交后调用反馈接口（content 携带被投诉目标与理由）。账号未登录时不弹。
 */
object ComplaintHelper {

    /**
     * @param targetDesc 投诉对象的简短描述，会拼接进提交内容
     */
    fun show(activity: Activity, targetDesc: String, onDone: (() -> Unit)? = null) {
        // Returns early on a finishing or destroyed activity, so no dialog is built and the login
        // check is never reached.
        if (activity.isFinishing || activity.isDestroyed) return
        if (!LoginPrompt.require(activity, "登录后才能投诉")) return

        val reasons = arrayOf("垃圾广告", "色情低俗", "违法违规", "侵犯隐私", "骚扰谩骂", "其他")

        AlertDialog.Builder(activity)
            .setTitle("投诉")
            .setItems(reasons) { _, which ->
                val reason = reasons[which]
                // Only the final choice asks for more text; the other reasons submit at once with
                // an empty detail, which submit leaves out of the content.
                if (reason == "其他") {
                    askDetail(activity, targetDesc, reason, onDone)
                } else {
                    submit(activity, targetDesc, reason, "", onDone)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun askDetail(activity: Activity, targetDesc: String, reason: String, onDone: (() -> Unit)?) {
        // Converts 18 dp to pixels for the padding of both the field and its container; at density
        // 2.0 this is 36 px, with half of that (18 px) at the top.
        val px = (18 * activity.resources.displayMetrics.density).toInt()
        val input = EditText(activity).apply {
            hint = "请简要说明投诉原因（选填）"
            minLines = 3
            maxLines = 5
            gravity = Gravity.TOP or Gravity.START
            filters = arrayOf(InputFilter.LengthFilter(200))
            setPadding(px, px / 2, px, 0)
        }
        val container = FrameLayout(activity).apply {
            setPadding(px, px / 2, px, 0)
            addView(input)
        }
        AlertDialog.Builder(activity)
            .setTitle("投诉：$reason")
            .setView(container)
            .setPositiveButton("提交") { _, _ ->
                submit(activity, targetDesc, reason, input.text.toString().trim(), onDone)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun submit(activity: Activity, targetDesc: String, reason: String, detail: String, onDone: (() -> Unit)?) {
        val sb = StringBuilder()
        sb.append("【投诉】").append(targetDesc)
            .append("｜理由：").append(reason)
        // The detail was trimmed in askDetail, so whitespace-only input is dropped; for target X,
        // reason 垃圾广告 and no detail, the content is 【投诉】X｜理由：垃圾广告.
        if (detail.isNotEmpty()) sb.append("｜补充：").append(detail)

        val body = mapOf(
            "content" to sb.toString(),
            "contact" to ""
        )

        RetrofitClient.api.submitFeedback(body).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body2 = response.body()
                // Both callbacks switch to the UI thread before showing toasts or running onDone.
                activity.runOnUiThread {
                    // Compares against the Double 200.0, so an integer 200 in the map does not
                    // match; a null body or any other code goes to the error branch.
                    if (body2?.get("code") == 200.0) {
                        toast(activity, "投诉已提交，我们会尽快核实处理")
                        onDone?.invoke()
                    } else {
                        // Shows the server's msg when present, otherwise a generic retry message.
                        val msg = body2?.get("msg")?.toString() ?: "提交失败，请稍后重试"
                        toast(activity, msg)
                    }
                }
            }

            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                activity.runOnUiThread {
                    // If t.message is null, the template prints the word null.
                    toast(activity, "网络错误：${t.message}")
                }
            }
        })
    }

    private fun toast(activity: Activity, msg: String) {
        android.widget.Toast.makeText(activity, msg, android.widget.Toast.LENGTH_SHORT).show()
    }
}
