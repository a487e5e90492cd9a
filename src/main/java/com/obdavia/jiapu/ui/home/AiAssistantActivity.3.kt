package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.graphics.Typeface
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.databinding.ActivityAiAssistantBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.SessionManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AiAssistantActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAiAssistantBinding
    private lateinit var session: SessionManager
    private var familyId = 0L
    /** 多步流程的当前步骤：0 表示不在任何流程中 */
    private var cfStep = 0
    /**
     * 防重入：上一条问答还在处理时不再发送新的问题。
     * 看门狗兜底：40 秒内没有响应就自动解锁。
     */
    private var sending = false
    /**
     * Uses the main looper so the watchdog runs on the UI thread and can show a toast.
     */
    private val handler = android.os.Handler(android.os.Looper.getMainLooper())
    private val sendingWatchdog = java.lang.Runnable {
        // Acts only if the request is still pending. A reply that arrives after the timeout still
        // fills its own bubble and clears the flag again.
        if (sending) {
            sending = false
            toast("操作超时，请重试")
        }
    }

    /** 当前家谱的姓氏，用于识别「姓 + 名」式的成员录入 */
    var surname = ""

    /** 多轮对话历史，随每次提问带给后端 */
    private val conversation = mutableListOf<Map<String, String>>()

    private fun sendQuestion(seedText: String? = null) {
        val text = (seedText ?: binding.etQuestion.text.toString()).trim()
        if (text.isEmpty()) { toast("先输入你的问题"); return }
        // sending 标志：防止用户在上一条还在处理时按发送，发生并发请求串到不同气泡
        if (sending) { toast("上一条还在处理，稍等一下…"); return }
        // The box is cleared only after the empty and busy checks pass, so rejected input stays in
        // place for the user to resend.
        binding.etQuestion.setText("")
        hideKeyboard()
        addUserBubble(text)

        // 求助：命中帮助话术就直接回答，不进入其他流程
        if (isHelpQuestion(text)) { answerHelp(text); return }

        // 多步流程进行中：把本句当作当前步骤的答案处理
        if (cfStep in 50..55) { handleAddStep(text); return }
        if (cfStep in 60..61) { handleDeleteStep(text); return }
        if (cfStep in 70..72) { handleStoryStep(text); return }
        // This catch-all must stay after the range checks. Any positive step outside 50..55,
        // 60..61 and 70..72 is handled as a create-family answer.
        if (cfStep > 0) { handleCreateFamilyStep(text); return }

        // 「整理成简介」模式：关键词触发 / 长经历段落触发
        val storyKeyword = listOf("简介", "生平", "口述", "整理成", "录入", "这段", "他的一生",
                "传记", "往事", "写在谱", "记在谱").any { text.contains(it) }
        // Only full-width punctuation is counted; ASCII commas and periods do not count toward the
        // five.
        val paragraph = text.length >= 80 && text.count { it == '，' || it == '。' || it == '；' || it == '、' } >= 5
        // Text ending in a question mark never goes to the story flow. Otherwise it needs a
        // keyword with at least 20 characters, or a paragraph. For example, 80 characters with
        // five full-width commas counts as a paragraph.
        if (!text.endsWith("？") && !text.endsWith("?") && ((storyKeyword && text.length >= 20) || paragraph)) {
            handleStoryToIntro(text); return
        }

        // 触发建档向导：明确的「新建 / 创建谱 / 建个家谱」等
        val isCreateIntent = Regex("(新建|创建|建一个|建个|开一个|再建).{0,4}(家谱|谱)")
            .containsMatchIn(text) || text.startsWith("新建家谱") || text.startsWith("创建家谱")
        if (isCreateIntent) { startCreateFamilyFlow(text); return }

        // 增人：含「添加 / 新增 / 录入」，或含「加」+「一个 / 一位 / 个人 / 人 / 叫」
        val addKeyword = listOf("添加", "新增", "录入").any { text.contains(it) } ||
                (text.contains("加") && listOf("一个", "一位", "个人", "人", "叫").any { text.contains(it) })
        val delKeyword = listOf("删", "移除").any { text.contains(it) }
        // Add is checked before delete, so text with both "添加" and "删" is treated as an add.
        if (addKeyword) { handleAddMember(text); return }
        if (delKeyword) { handleDeleteMember(text); return }

        // 含「姓氏 + 1~2 字名」+ 任一人物信息，且不像提问：当作录入成员
        val nameStartsWithSurname = surname.isNotEmpty() && Regex("$surname[\\u4e00-\\u9fa5]{1,2}").containsMatchIn(text)
        val hasPersonInfo = listOf("世", "生", "年", "男", "女", "叫").any { text.contains(it) }
        val isQuestionLike = text.endsWith("？") || text.endsWith("?")
        if (nameStartsWithSurname && hasPersonInfo && !isQuestionLike && text.length <= 80) {
            addBubble("您说的是要把这位族人记进谱里吧？我先整理一下。", false, "")
            handleAddMember(text); return
        }

        // 普通问答：带上此前的对话，让 AI 能理解「他 / 那个 / 刚才说的」这类指代
        sending = true
        // Remove any pending watchdog before posting, so only one 40-second timer is ever queued
        // for a request.
        handler.removeCallbacks(sendingWatchdog)
        handler.postDelayed(sendingWatchdog, 40000)
        // The placeholder is not persisted; only a non-empty answer is stored, at 110.
        val tv = addBubble("谱小仙正在查阅族谱…", false, "", persist = false)
        // Snapshot the history before recording this question. The question travels separately as
        // "question", so it is not also sent inside "history".
        val history = conversation.toList()
        rememberTurn("user", text)
        val body = mapOf("familyId" to familyId, "question" to text, "userId" to session.getUserId(), "history" to history)
        RetrofitClient.getApi().aiChat(body).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                sending = false
                handler.removeCallbacks(sendingWatchdog)
                val res = response.body() as Map<*, *>?
                runOnUiThread {
                // Only a Double 200.0 matches here; an integer 200 in the map would not compare
                // equal. The same goes for memberId at 149 and code at 225, which are read as
                // Double.
                if (res != null && res["code"] == 200.0) {
                    val data = res["data"] as? Map<*, *>
                    val answer = (data?.get("content") as? String) ?: ""
                    val evidence = (data?.get("evidence") as? String) ?: ""
                    // An empty answer is not remembered, so the history keeps this user turn with
                    // no assistant reply after it.
                    if (answer.isEmpty()) {
                        tv.text = "谱小仙暂时无法回答，请稍后再试"
                    } else {
                        tv.text = answer
                        rememberTurn("assistant", answer)
                        persistMessage("assistant", answer, evidence = evidence)
                        if (evidence.isNotEmpty()) {
                            val evTv = TextView(this@AiAssistantActivity).apply {
                                text = "依据：$evidence"; textSize = 11f
                                setTextColor(0xFFA29280.toInt()); setPadding(0, 2, 0, 6)
                            }
                            binding.llMessages.addView(evTv)
                        }
                        scrollToBottom()
                    }
                } else {
                    val msg = res?.get("msg")?.toString() ?: "谱小仙暂时无法回答，请稍后再试"
                    tv.text = msg
                }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                sending = false
                handler.removeCallbacks(sendingWatchdog)
                runOnUiThread { tv.text = "网络错误：${t.message}" }
            }
        })
    }

    /**
     * 「整理成简介」：用户贴一段经历 → 后端匹配成员并整理出简介，
     * 以预览气泡展示，由用户确认后再保存。
     */
    private fun handleStoryToIntro(storyText: String) {
        if (familyId <= 0) { toast("还没有家谱"); return }
        val thinking = addBubble("我先看看这段讲的是哪位族人…", false, "", persist = false)
        val body = mapOf("familyId" to familyId, "userId" to session.getUserId(), "text" to storyText)
        RetrofitClient.getApi().aiStoryToIntro(body).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val res = response.body() as Map<*, *>?
                runOnUiThread {
                if (res != null && res["code"] == 200.0) {
                    val data = res["data"] as? Map<*, *>
                    val intro = (data?.get("intro") as? String) ?: ""
                    val memberId = (data?.get("memberId") as? Double)?.toLong() ?: 0L
                    val name = (data?.get("memberName") as? String) ?: ""
                    // Both a non-empty intro and a positive member id are required before a
                    // preview is offered.
                    if (intro.isEmpty() || memberId <= 0) {
                        thinking.text = "这段还没整理出来，请把姓名带上再说一次"
                    } else {
                        thinking.text = "我把这段整理成了「$name」的简介，确认无误就点保存："
                        addIntroBubble(memberId, name, intro, storyText)   // 保存由这个气泡的「保存」按钮触发
                    }
                } else {
                    thinking.text = res?.get("msg")?.toString() ?: "我没听出是哪位族人，请把姓名一起说出来"
                }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { runOnUiThread { thinking.text = "网络错误：${t.message}" } }
        })
    }

    /**
     * 简介预览气泡：展示整理出的简介，并提供「保存」「重新整理」两个按钮。
     */
    private fun addIntroBubble(memberId: Long, memberName: String, intro: String, rawStory: String) {
        val density = resources.displayMetrics.density
        // Converts dp to pixels. At density 3.0, D(12) gives 36 px.
        fun D(v: Int): Int = (v * density).toInt()
        val row = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.START
            setPadding(0, D(6), 0, D(6))
        }
        row.addView(TextView(this).apply {
            text = "仙"; textSize = 14f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(0xFF6B4A1F.toInt()); gravity = android.view.Gravity.CENTER
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(0xFFF3E1BC.toInt()); setStroke(D(1), 0xFFD9BE89.toInt())
            }
            layoutParams = android.widget.LinearLayout.LayoutParams(D(32), D(32)).apply { marginEnd = D(8) }
        })
        val card = android.widget.LinearLayout(this).apply { orientation = android.widget.LinearLayout.VERTICAL }
        card.addView(TextView(this).apply {
            text = "谱小仙 · $memberName 的简介"; textSize = 12f
            typeface = Typeface.DEFAULT_BOLD; setTextColor(0xFF8A7A6A.toInt())
            setPadding(D(4), 0, 0, D(4))
        })
        card.addView(TextView(this).apply {
            text = intro; textSize = 14.5f; setTextColor(0xFF3F322A.toInt())
            setLineSpacing(D(5).toFloat(), 1f)
            setPadding(D(12), D(10), D(12), D(10))
            // Caps the bubble at 74% of screen width. On a 1080 px screen, that is 799 px.
            maxWidth = (resources.displayMetrics.widthPixels * 0.74f).toInt()
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(0xFFFFFFFF.toInt()); cornerRadius = D(14).toFloat()
                setStroke(D(1), 0xFFEFE4D2.toInt())
            }
            isTextSelectable = true
        })
        val actions = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            setPadding(D(4), D(6), 0, 0)
        }
        fun actBtn(label: String, primary: Boolean, onClick: () -> Unit) = TextView(this).apply {
            text = label; textSize = 12f
            setTextColor(if (primary) 0xFFFFFFFF.toInt() else 0xFF6A5CDF.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(D(12), D(6), D(12), D(6))
            background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = D(12).toFloat(); if (primary) setColor(0xFF6A5CDF.toInt()) else { setColor(0xFFEFE9FB.toInt()); setStroke(D(1), 0xFF6A5CDF.toInt()) }
            }
            setOnClickListener { onClick() }
            layoutParams = android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = D(8) }
        }
        // Created with an empty action, because the real listener at 221 refers to saveBtn itself.
        val saveBtn = actBtn("保存到「$memberName」的简介", primary = true) {}
        // Puts the raw story back into the input box without sending it; the user decides whether
        // to resend.
        val regenBtn = actBtn("重新整理", primary = false) { binding.etQuestion.setText(rawStory); binding.etQuestion.requestFocus(); scrollToBottom() }
        // 「保存」：写入该成员的简介；成功后禁用按钮防重复，失败保留按钮可重试
        saveBtn.setOnClickListener {
            // Disabled before the request so repeated taps cannot send duplicate saves. After a
            // successful save it stays disabled.
            saveBtn.isEnabled = false; saveBtn.text = "保存中…"
            RetrofitClient.getApi().updateMember(memberId, mapOf("bio" to intro)).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val ok = ((response.body() as? Map<*, *>)?.get("code") as? Double)?.toInt() == 200
                    runOnUiThread {
                        if (ok) { saveBtn.text = "已保存 ✓"; toast("「$memberName」的简介已保存") }
                        else { saveBtn.isEnabled = true; saveBtn.text = "保存失败，再试一次" }
                    }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) { runOnUiThread { saveBtn.isEnabled = true; saveBtn.text = "网络错误，再试一次" } }
            })
        }
        actions.addView(saveBtn); actions.addView(regenBtn)
        card.addView(actions)
        row.addView(card)
        binding.llMessages.addView(row)
        scrollToBottom()
        // The preview is stored as a result message right away, whether or not the user later
        // saves it.
        persistMessage("result", intro, "", "$memberName 的简介")
    }
}
