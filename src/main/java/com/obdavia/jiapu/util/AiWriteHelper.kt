/*
 * Drives one AI text generation for an Activity. run disables the button and shows a full-screen,
 * non-cancellable overlay whose hint rotates every 900 ms. It then enqueues the call from
 * buildCall, and on a reply waits until the overlay has been up at least 2.5 s before typing the
 * content into the EditText. The handler, both runnables and the current dialog are shared across
 * calls. cancel removes every pending handler callback and dismisses the overlay.
 */
package com.obdavia.jiapu.util

import com.obdavia.jiapu.network.enqueue
import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.obdavia.jiapu.R

/**
 * AI 文本编写的统一体验封装：
 * 生成期间显示全屏加载浮层与轮换提示，结果以打字机效果写入输入框。
 */
class AiWriteHelper(private val activity: Activity) {

    /**
     * All delays and view updates posted here run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Held so finishLoading and cancel can stop the rotation.
     */
    private var hintRunnable: Runnable? = null
    /**
     * Held so a new typeWriter call or cancel can stop a typing run in progress.
     */
    private var typingRunnable: Runnable? = null
    /**
     * Last overlay shown; run overwrites it on each call and only cancel reads it.
     */
    private var currentLoading: Dialog? = null

    /**
     * @param button      触发生成的按钮（生成期间禁用，结束恢复）
     * @param target      被写入内容的多行输入框（打字机效果追加到这里）
     * @param sceneName   场景名（用于进度提示，如"编写少补说明"）
     * @param buildCall   构造网络调用；响应为含 code / msg / data 的 Map，
     *                    code 为 200 时取 data["content"] 作为生成内容。
     */
    fun run(
        button: TextView,
        target: EditText,
        sceneName: String,
        buildCall: () -> retrofit2.Call<Map<String, Any>>
    ) {
        // Stays disabled until finishLoading, so a second request cannot start while one is
        // pending.
        button.isEnabled = false
        button.text = "编修中…"

        val loadingDialog = Dialog(
            activity,
            android.R.style.Theme_Translucent_NoTitleBar
        )
        val dv = activity.layoutInflater.inflate(R.layout.dialog_ai_generating, null)
        loadingDialog.setContentView(dv)
        loadingDialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Because it is not cancellable, the overlay closes only through finishLoading or cancel.
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        currentLoading = loadingDialog

        val tvHint = dv.findViewById<TextView>(R.id.tv_hint)
        val hints = arrayOf(
            "📜 正在查阅族谱…",
            "📜 正在整理${sceneName}…",
            "📜 正在考证源流…",
            "📜 正在撰写成文…"
        )
        var hi = 0
        tvHint.text = hints[0]
        // The first hint shows at once; this runnable reposts itself every 900 ms, cycling through
        // indices 1, 2, 3, 0 and so on, until it is removed.
        hintRunnable = object : Runnable {
            override fun run() {
                hi = (hi + 1) % hints.size
                tvHint.text = hints[hi]
                handler.postDelayed(this, 900)
            }
        }.also { handler.postDelayed(it, 900) }

        val startTs = System.currentTimeMillis()
        val minShow = 2500L

        try {
            buildCall().enqueue(object : retrofit2.Callback<Map<String, Any?>> {
                override fun onResponse(
                    call: retrofit2.Call<Map<String, Any?>>,
                    response: retrofit2.Response<Map<String, Any?>>
                ) {
                    val data = response.body()
                    val elapsed = System.currentTimeMillis() - startTs
                    // 浮层至少显示 minShow 毫秒
                    val remaining = (minShow - elapsed).coerceAtLeast(0)
                    handler.postDelayed({
                        finishLoading(loadingDialog, button)
                        button.text = "✨ 重新生成"
                        // Success needs a body whose code equals the Double 200.0 and a non-empty
                        // string at data.content. Otherwise the server msg, or a default text, is
                        // toasted.
                        if (data != null && data["code"] == 200.0) {
                            val raw = (data["data"] as? Map<*, *>)?.get("content") as? String ?: ""
                            if (raw.isEmpty()) {
                                Toast.makeText(activity, "生成失败，请重试", Toast.LENGTH_SHORT).show()
                                return@postDelayed
                            }
                            // 打字机效果 + 完成后提示
                            typeWriter(target, raw) {
                                Toast.makeText(activity, "已生成，可继续编辑", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            val msg = data?.get("msg")?.toString() ?: "生成失败"
                            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                        }
                    }, remaining)
                }

                override fun onFailure(
                    call: retrofit2.Call<Map<String, Any?>>,
                    t: Throwable
                ) {
                    // Failure skips the minimum display time and restores the original label
                    // rather than the regenerate label.
                    finishLoading(loadingDialog, button)
                    button.text = "✨ AI 编写"
                    Toast.makeText(activity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
        } catch (e: Exception) {
            // Catches exceptions thrown while building or enqueuing the call and cleans up the
            // same way as onFailure.
            finishLoading(loadingDialog, button)
            button.text = "✨ AI 编写"
            Toast.makeText(activity, "生成失败：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 打字机效果：每 18ms 向 EditText 追加 2 个字符，全部写完后回调 onDone。
     */
    internal fun typeWriter(target: EditText, fullText: String, onDone: () -> Unit = {}) {
        // Stops any earlier typing run so two never append to one field, then clears the field, so
        // existing text is replaced.
        typingRunnable?.let { handler.removeCallbacks(it) }
        target.setText("")
        val chunk = 2
        val delay = 18L
        var pos = 0
        typingRunnable = object : Runnable {
            override fun run() {
                // The end is detected one tick after the last chunk. For example, 100 characters
                // need 50 appends of about 18 ms each before onDone.
                if (pos >= fullText.length) {
                    target.setSelection(target.text.length)
                    onDone()
                    return
                }
                val end = (pos + chunk).coerceAtMost(fullText.length)
                target.append(fullText.substring(pos, end))
                pos = end
                target.setSelection(target.text.length)
                handler.postDelayed(this, delay)
            }
        }
        // The first chunk is posted without delay.
        handler.post(typingRunnable!!)
    }

    internal fun finishLoading(loadingDialog: Dialog, button: TextView) {
        // Only the hint rotation is stopped here; the typing run that follows is unaffected.
        hintRunnable?.let { handler.removeCallbacks(it) }
        hintRunnable = null
        // Any dismiss exception is ignored so the button is still re-enabled.
        try { loadingDialog.dismiss() } catch (_: Exception) {}
        button.isEnabled = true
    }

    /** 清理所有回调，避免内存泄漏 */
    fun cancel() {
        typingRunnable?.let { handler.removeCallbacks(it) }
        hintRunnable?.let { handler.removeCallbacks(it) }
        typingRunnable = null
        hintRunnable = null
        // Also drops a response step that is already posted and waiting out the minimum display
        // time.
        handler.removeCallbacksAndMessages(null)
        try { currentLoading?.dismiss() } catch (_: Exception) {}
        currentLoading = null
    }

    /**
     * Shows a short toast on the owning activity.
     */
    internal fun toast(msg: String) = Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
}
