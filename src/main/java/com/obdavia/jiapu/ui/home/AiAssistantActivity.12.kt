package com.obdavia.jiapu.ui.home

import android.Manifest
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.obdavia.jiapu.databinding.ActivityAiAssistantBinding
import retrofit2.Call

/**
 * AI 助手「谱小仙」页面。
 */
class AiAssistantActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAiAssistantBinding

    /**
     * Registered as a property initializer so it exists before the activity starts. On grant it
     * re-enters startVoiceInput, which runs the availability check again before listening.
     */
    private val micPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startVoiceInput() else toast("没有麦克风权限，无法语音录入")
        }

    /** 是否正在录音识别中。 */
    private var listening = false

    private var speechRecognizer: SpeechRecognizer? = null

    /** 检查语音识别服务与麦克风权限，然后启动语音识别。 */
    private fun startVoiceInput() {
        // This guard stops a second startListening on the same recognizer while one is in
        // progress. In this code, listening is reset only by the catch below.
        if (listening) { toast("还在听，稍等…"); return }
        // If the availability check throws, it counts as "unavailable", so the user gets the help
        // bubble instead of a crash.
        val available = try { SpeechRecognizer.isRecognitionAvailable(this) } catch (_: Exception) { false }
        if (!available) {
            addBubble("🎤 这台手机没有可用的语音识别服务（不是网络问题）。\n\n可以这样办：\n① **用键盘上的麦克风说话** —— 打开输入法，长按空格或点麦克风，说完字会自动填进来；\n② 或在「设置 → 系统 → 语言和输入法 → 语音输入」里选择一个语音服务（讯飞/百度/Google 都可以）；\n③ 也可以直接打字，效果一样。", false, "")
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Returns without listening. Voice input starts only from the permission callback, and
            // only if the user grants.
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        try {
            // One recognizer is created lazily and reused on later taps. The listener is replaced
            // on every start, so each session gets a fresh one.
            val sr = speechRecognizer ?: SpeechRecognizer.createSpeechRecognizer(this).also { speechRecognizer = it }
            sr.setRecognitionListener(buildRecognizer())
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-CN")
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
                putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false)
            }
            // Set before startListening so that a throw from any later step is undone in the
            // catch.
            listening = true
            hideKeyboard()
            showVoiceListening()
            sr.startListening(intent)
        } catch (e: Exception) {
            listening = false
            addBubble("🎤 语音启动失败：${e.message}。\n可以直接打字，或用键盘上的麦克风。", false, "")
        }
    }

    override fun onDestroy() {
        try {
            // Destroyed before super.onDestroy and nulled, so a destroyed recognizer is never
            // reused. Errors here are ignored so teardown always reaches super.
            speechRecognizer?.destroy()
            speechRecognizer = null
        } catch (_: Exception) {}
        super.onDestroy()
    }

    private fun hideKeyboard() {
        try {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            // Needs binding to be initialized. Any failure is swallowed because hiding the
            // keyboard is only cosmetic.
            imm.hideSoftInputFromWindow(binding.etQuestion.windowToken, 0)
        } catch (_: Exception) {}
    }

    /** 把接口返回的值转成文本；整数值的 Double 去掉小数部分。 */
    private fun str(v: Any?): String = when (v) {
        // Worked values: 12.0 → "12" and 12.5 → "12.5". A Double beyond Long range does not
        // round-trip through toLong, so it keeps its plain toString form.
        null -> ""
        is Double -> if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()
        is Int, is Long -> v.toString()
        else -> v.toString()
    }

    /** 把接口返回的值转成 Int；无法识别时为 0。 */
    private fun int(v: Any?): Int = when (v) {
        is Double -> v.toInt()
        is Int -> v
        is Long -> v.toInt()
        is String -> v.toIntOrNull() ?: 0
        else -> 0
    }

    private fun copyText(text: String) {
        try {
            // Clipboard failures are silently ignored, and the user gets no feedback from this
            // method.
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("谱小仙", text))
        } catch (_: Exception) {}
    }

    fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /** 智能体处理步骤弹窗：逐步显示进行中 / 完成 / 失败。 */
    private inner class AgentStepsDialog(private val cap: Capability) {
        private val dialog = Dialog(this@AiAssistantActivity)
        private val h = Handler(Looper.getMainLooper())
        private val dm = resources.displayMetrics.density
        private val titles = arrayOf("理解需求", "调取家谱数据", "调用大模型撰写", "事实校验", "输出结果")
        /**
         * These arrays must stay the same size as titles, because mark only bounds-checks against
         * titles.indices.
         */
        private val icons = arrayOfNulls<TextView>(5)
        private val titlesView = arrayOfNulls<TextView>(5)
        private val detailsView = arrayOfNulls<TextView>(5)

        /**
         * Converts dp to px and truncates the result. For example, at density 2.75, D(20) = 55 px.
         */
        private fun D(v: Int): Int = (v * dm).toInt()

        fun show() {
            // This must run before setContentView, or the dialog would still reserve a title area.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            val root = LinearLayout(this@AiAssistantActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(D(20), D(18), D(20), D(16))
                background = GradientDrawable().apply {
                    setColor(-1)
                    cornerRadius = D(20).toFloat()
                    setStroke(D(1), -1648968)
                }
            }
            val header = LinearLayout(this@AiAssistantActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val avatar = TextView(this@AiAssistantActivity).apply {
                text = "仙"
                textSize = 17f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(-9745889)
                gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(-794180)
                    setStroke(D(2), -2507127)
                }
                layoutParams = LinearLayout.LayoutParams(D(40), D(40)).apply { marginEnd = D(10) }
            }
            header.addView(avatar)
            val headerText = LinearLayout(this@AiAssistantActivity).apply {
                orientation = LinearLayout.VERTICAL
            }
            headerText.addView(TextView(this@AiAssistantActivity).apply {
                text = "谱小仙"
                textSize = 16.5f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(-13952238)
            })
            headerText.addView(TextView(this@AiAssistantActivity).apply {
                text = "家谱智能体正在为你处理"
                textSize = 12f
                setTextColor(-7701910)
            })
            header.addView(headerText)
            root.addView(header)
            val divider = View(this@AiAssistantActivity).apply {
                setBackgroundColor(-989226)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, D(1)).apply {
                    topMargin = D(12)
                    bottomMargin = D(8)
                }
            }
            root.addView(divider)
            for (i in titles.indices) {
                val row = LinearLayout(this@AiAssistantActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(0, D(6), 0, D(6))
                }
                icons[i] = TextView(this@AiAssistantActivity).apply {
                    text = "○"
                    textSize = 14f
                    setTextColor(-3555410)
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(D(22), D(22)).apply { marginEnd = D(8) }
                }
                row.addView(icons[i])
                val column = LinearLayout(this@AiAssistantActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                }
                titlesView[i] = TextView(this@AiAssistantActivity).apply {
                    text = titles[i]
                    textSize = 14f
                    setTextColor(-5003372)
                }
                column.addView(titlesView[i])
                detailsView[i] = TextView(this@AiAssistantActivity).apply {
                    textSize = 11.5f
                    setTextColor(-7701910)
                    visibility = View.GONE
                }
                column.addView(detailsView[i])
                row.addView(column)
                root.addView(row)
            }
            dialog.setContentView(root)
            dialog.window?.let { window ->
                window.setBackgroundDrawable(ColorDrawable(-1728053248))
                // The dialog is 86% of the screen width. For example, 1080 px wide gives 928 px.
                window.setLayout((resources.displayMetrics.widthPixels * 0.86f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                window.setGravity(Gravity.CENTER)
            }
            dialog.show()
            // Step 0 is shown as running as soon as the dialog appears, before any caller updates
            // the steps.
            running(0, "正在理解你的需求…")
            // 兜底：60 秒后自动关闭
            h.postDelayed({
                try { dismissNow() } catch (_: Exception) {}
            }, 60000L)
        }

        fun running(i: Int, detail: String) {
            mark(i, "◐", -3561119, detail, false)
        }

        fun done(i: Int, detail: String) {
            mark(i, "✓", -13730510, detail, true)
        }

        fun fail(i: Int, detail: String) {
            mark(i, "✕", -3790808, detail, true)
        }

        /**
         * Indices outside 0..4 are ignored. The update is posted to the main looper, so callers
         * may be on any thread. An empty detail leaves any earlier detail text visible.
         */
        private fun mark(i: Int, icon: String, color: Int, detail: String, bold: Boolean) {
            if (i in titles.indices) {
                h.post {
                    icons[i]?.text = icon
                    icons[i]?.setTextColor(color)
                    titlesView[i]?.setTextColor(if (bold) -12635606 else -13952238)
                    titlesView[i]?.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                    if (detail.isNotEmpty()) {
                        detailsView[i]?.text = detail
                        detailsView[i]?.visibility = View.VISIBLE
                    }
                }
            }
        }

        /**
         * Runs on the same handler as the steps, so dismissNow cancels it too. Exceptions thrown
         * by the action are swallowed.
         */
        fun postDelayed(action: () -> Unit, delay: Long) {
            h.postDelayed({
                try { action() } catch (_: Exception) {}
            }, delay)
        }

        fun dismissAfter(delay: Long) {
            h.postDelayed({ dismissNow() }, delay)
        }

        /**
         * Clearing every callback on h cancels pending step updates, delayed actions and the
         * 60-second fallback. The isShowing check makes repeated calls harmless.
         */
        fun dismissNow() {
            try { h.removeCallbacksAndMessages(null) } catch (_: Exception) {}
            try {
                if (dialog.isShowing) dialog.dismiss()
            } catch (_: Exception) {}
        }
    }

    /** 助手支持的一项能力。 */
    private data class Capability(
        val icon: String,
        val title: String,
        val desc: String,
        val needAncestor: Boolean,
        val saveField: String,   // 结果保存到的目标字段
        val build: AiAssistantActivity.() -> Call<Map<String, Any?>>
    )

}
