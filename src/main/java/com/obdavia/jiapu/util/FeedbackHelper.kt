/*
 * Shows a feedback dialog built in code and posts its text to the server. show first checks that
 * the activity is alive and that LoginPrompt.require passes, builds two input fields inside a
 * padded card, and opens the dialog before taking over its positive button. That button validates
 * the content, disables itself and calls submit, whose Retrofit callback hops back to the UI
 * thread, toasts the result and either re-enables the button or dismisses the dialog and runs
 * onSubmitted.
 */
package com.obdavia.jiapu.util

import com.obdavia.jiapu.network.enqueue
import android.app.Activity
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.obdavia.jiapu.R
import com.obdavia.jiapu.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 意见反馈弹窗工具类。
 *
 * 提供统一的反馈弹窗界面 UI、表单验证和网络提交逻辑。
 */
object FeedbackHelper {

    /**
     * 显示意见反馈对话框。
     *
     * @param activity 当前活动 Activity
     * @param onSubmitted 反馈提交成功后的回调
     */
    fun show(activity: Activity, onSubmitted: (() -> Unit)? = null) {
        if (activity.isFinishing || activity.isDestroyed) return
        if (!LoginPrompt.require(activity)) return

        val density = activity.resources.displayMetrics.density
        // Converts dp to pixels, truncating the fraction; at density 2.75, dp(16) is 44 and
        // dp(190) is 522.
        fun dp(v: Int) = (v * density).toInt()

        // 1. 构建弹窗容器布局
        val container = FrameLayout(activity)
        container.setPadding(dp(16), dp(16), dp(16), dp(16))

        val card = LinearLayout(activity)
        card.orientation = LinearLayout.VERTICAL

        // 2. 构建反馈内容输入框
        val etContent = EditText(activity)
        etContent.hint = "请描述您遇到的问题或建议"
        etContent.minLines = 8
        etContent.maxLines = 14
        etContent.gravity = Gravity.TOP or Gravity.START
        etContent.setBackgroundResource(R.drawable.bg_input_box)
        etContent.setPadding(dp(18), dp(16), dp(18), dp(16))
        etContent.textSize = 15f
        // 使用多行文本输入类
        etContent.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        etContent.setTextColor(0xFF4A3428.toInt())
        etContent.setHintTextColor(0xFF999999.toInt())
        etContent.layoutParams =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(190),
            )
        card.addView(etContent)

        // 3. 构建联系方式输入框
        val etContact = EditText(activity)
        etContact.hint = "联系方式（可选，方便我们回复您）"
        etContact.maxLines = 1
        etContact.setBackgroundResource(R.drawable.bg_input_box)
        etContact.setPadding(dp(20), dp(20), dp(20), dp(20))
        etContact.inputType = InputType.TYPE_CLASS_TEXT
        etContact.setTextColor(0xFF4A3428.toInt())
        etContact.setHintTextColor(0xFF999999.toInt())
        val linkLp =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        linkLp.topMargin = dp(12)
        etContact.layoutParams = linkLp
        card.addView(etContact)

        container.addView(card)

        // 4. 创建反馈对话框
        val dialog =
            AlertDialog.Builder(activity)
                .setTitle("意见反馈")
                .setView(container)
                .setPositiveButton("提交", null)
                .setNegativeButton("取消", null)
                .create()

        // The dialog must be shown before getButton returns the positive button, and replacing its
        // listener afterwards keeps a tap from closing the dialog automatically, so invalid input
        // can be corrected in place.
        dialog.show()

        // 5. 调整弹窗宽度
        try {
            // Sizes the window to 92% of screen width, so 1080 px gives 993 px, while the height
            // still wraps the content.
            val width = (activity.resources.displayMetrics.widthPixels * 0.92f).toInt()
            dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        } catch (_: Exception) {
            // 调整失败时保持默认宽度
        }

        // 6. 绑定提交按钮逻辑
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val content = etContent.text.toString().trim()
            val contact = etContact.text.toString().trim()

            // Length is counted after trimming, in UTF-16 chars, so 1000 Chinese characters pass
            // and 1001 are rejected.
            if (content.isEmpty()) {
                toast(activity, "请填写反馈内容")
                return@setOnClickListener
            }
            if (content.length > 1000) {
                toast(activity, "反馈内容最多 1000 字")
                return@setOnClickListener
            }

            // 请求提交反馈
            it.isEnabled = false
            submit(activity, content, contact, { it.isEnabled = true }) {
                dialog.dismiss()
                onSubmitted?.invoke()
            }
        }
    }

    /**
     * 发起网络请求提交意见反馈至服务器
     */
    private fun submit(
        activity: Activity,
        content: String,
        contact: String,
        onFailure: () -> Unit,
        onSuccess: () -> Unit,
    ) {
        // The contact field is sent even when it is empty.
        val data = mapOf("content" to content, "contact" to contact)
        // 调用反馈接口提交表单
        RetrofitClient.api.submitFeedback(data)
            .enqueue(object : Callback<Map<String, Any?>> {
                override fun onResponse(
                    call: Call<Map<String, Any?>>,
                    response: Response<Map<String, Any?>>,
                ) {
                    // A non-null body whose code entry equals the Double 200.0 counts as success;
                    // a null body, as Retrofit gives for a non-2xx response, or any other code
                    // shows the server msg if it is a String, else a generic message.
                    val body = response.body()
                    activity.runOnUiThread {
                        // The activity may have finished while the request was in flight, so the
                        // result is dropped then instead of touching it.
                        if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                        // 若响应体有效且 code 返回 200，则视为提交成功
                        if (body != null && body["code"] == 200.0) {
                            toast(activity, "感谢您的反馈！我们会尽快处理")
                            onSuccess()
                        } else {
                            toast(activity, body?.get("msg") as? String ?: "提交失败，请稍后再试")
                            onFailure()
                        }
                    }
                }

                override fun onFailure(
                    call: Call<Map<String, Any?>>,
                    t: Throwable,
                ) {
                    activity.runOnUiThread {
                        if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                        toast(activity, "网络错误：${t.message}")
                        onFailure()
                    }
                }
            })
    }

    /**
     * 统一的 Toast 提示工具
     */
    private fun toast(
        activity: Activity,
        msg: String,
    ) {
        try {
            // Toast failures are swallowed so showing a notice never throws out of a click handler
            // or network callback.
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
        }
    }
}
