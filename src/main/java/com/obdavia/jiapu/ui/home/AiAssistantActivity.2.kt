package com.obdavia.jiapu.ui.home

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.databinding.ActivityAiAssistantBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.AiChatStore
import retrofit2.Call

class AiAssistantActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAiAssistantBinding

    private var ancestorId = 0L
    private var ancestorName: String = ""
    // 始祖信息，供 AI 生成时使用
    private var ancestorGenName: String = ""
    private var ancestorBirth: String = ""
    private var ancestorDeath: String = ""
    private var ancestorAlive: Int = 1
    private var ancestorGender: String = "男"
    private var familyName: String = ""
    private var surname: String = ""
    private var region: String = ""

    // 多轮对话记忆
    private val conversation = mutableListOf<Map<String, String>>()

    // 落盘历史
    private val historyMessages = mutableListOf<AiChatStore.Msg>()

    private val capabilities: List<Capability>

    private val quickQuestions: List<String>

    // 能力请求：始祖传记
    private fun biographyCall(a: AiAssistantActivity): Call<*> =
        RetrofitClient.api.aiBiography(a.ancestorId)

    // 能力请求：始祖简介
    private fun introCall(a: AiAssistantActivity): Call<*> =
        RetrofitClient.api.aiIntro(
            a.ancestorName, 1, a.ancestorGenName, a.ancestorBirth, a.ancestorDeath, a.ancestorAlive,
            a.region, a.ancestorGender
        )

    // ================= 快捷气泡 =================

    private fun buildChips() {
        // Clears existing chips first so that calling this again does not duplicate them.
        binding.llChips.removeAllViews()
        // 常问问题
        for (q in quickQuestions) addChip(q, false) { sendQuestion(q) }
        // AI 能力
        addChip("📖 口述成文", true) { openStoryDialog() }
        addChip("🏛 新建家谱", true) { startCreateFamilyFlow() }
        addChip("➕ 加一个人", true) { handleAddMember("") }
        addChip("🗑 删一个人", true) { handleDeleteMember("删掉") }
        // 各项生成能力
        for (c in capabilities) {
            addChip("${c.icon} ${c.title}", true) { runCapability(c) }
        }
    }

    private fun addChip(label: String, red: Boolean, onClick: () -> Unit) {
        val d = resources.displayMetrics.density
        val tv = android.widget.TextView(this).apply {
            text = label; textSize = 12.5f
            gravity = Gravity.CENTER
            setPadding(chipDp(d, 12), chipDp(d, 7), chipDp(d, 12), chipDp(d, 7))
            setTextColor(if (red) 0xFFFFFFFF.toInt() else 0xFF6B4A1F.toInt())
            background = GradientDrawable().apply {
                setColor(if (red) 0xFF8D6E63.toInt() else 0xFFFFF6E3.toInt())
                cornerRadius = chipDp(d, 16).toFloat()
                if (!red) setStroke(chipDp(d, 1), 0xFFD9BE89.toInt())
                else setStroke(chipDp(d, 1), 0xFF8D6E63.toInt())
            }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = chipDp(d, 8) }
            isClickable = true
            setOnClickListener { onClick() }
        }
        binding.llChips.addView(tv)
    }

    // ================= 对话消息 =================

    private fun addUserBubble(text: String) {
        addBubble(text, isUser = true, evidence = "")
    }

    /** persist=false 用于从历史恢复时重绘，避免重复落盘 */
    private fun addBubble(text: String, isUser: Boolean, evidence: String, persist: Boolean = true): android.widget.TextView {
        val d = resources.displayMetrics.density
        // Caps bubble width at 74% of the screen. For example, 1080 px gives 799 px.
        val maxW = (resources.displayMetrics.widthPixels * 0.74f).toInt()
        val pad = bubbleDp(d, 12); val vpad = bubbleDp(d, 10)

        val outer = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = if (isUser) Gravity.END else Gravity.START
            setPadding(0, bubbleDp(d, 6), 0, bubbleDp(d, 6))
        }
        if (!isUser) {
            outer.addView(TextView(this).apply {
                this.text = "仙"; textSize = 14f
                setTypeface(Typeface.DEFAULT_BOLD)
                setTextColor(0xFF6B4A1F.toInt())
                gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL; setColor(0xFFF3E1BC.toInt())
                    setStroke(bubbleDp(d, 1), 0xFFD9BE89.toInt())
                }
                layoutParams = LinearLayout.LayoutParams(bubbleDp(d, 32), bubbleDp(d, 32))
                    .apply { marginEnd = bubbleDp(d, 8) }
            })
        }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = if (isUser) Gravity.END else Gravity.START
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val bubble = android.widget.TextView(this).apply {
            this.text = text; textSize = 14.5f
            setTextColor(if (isUser) 0xFFFFFFFF.toInt() else 0xFF3F322A.toInt())
            setLineSpacing(bubbleDp(d, 5).toFloat(), 1f)
            setPadding(pad, vpad, pad, vpad); maxWidth = maxW
            setTextIsSelectable(true)
            background = GradientDrawable().apply {
                setColor(if (isUser) 0xFF8D6E63.toInt() else 0xFFFFFFFF.toInt())
                cornerRadius = bubbleDp(d, 14).toFloat()
                if (!isUser) setStroke(bubbleDp(d, 1), 0xFFEFE4D2.toInt())
            }
        }
        col.addView(bubble)
        // The evidence line is shown only under assistant bubbles. For user messages it is ignored
        // even if it is non-empty.
        if (evidence.isNotEmpty() && !isUser) {
            col.addView(TextView(this).apply {
                this.text = "依据：$evidence"; textSize = 11f; setTextColor(0xFFA29280.toInt())
                setPadding(bubbleDp(d, 4), bubbleDp(d, 3), 0, 0)
            })
        }
        outer.addView(col)
        binding.llMessages.addView(outer)
        scrollToBottom()
        // Non-user bubbles are stored as "assistant", which restore maps back to a plain bubble.
        if (persist) persistMessage(if (isUser) "user" else "assistant", text, evidence)
        return bubble
    }

    /** 生成型结果气泡（长文 + 复制 + 落盘状态）；restore用persist=false */
    private fun addResultBubble(title: String, content: String, evidence: String, savedMsg: String = "", persist: Boolean = true) {
        // 保持对话记忆：把生成结果作为助手下一轮上下文
        if (persist) rememberTurn("assistant", "（生成的${title}）$content")
        val d = resources.displayMetrics.density
        val outer = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.START
            setPadding(0, resultBubbleDp(d, 6), 0, resultBubbleDp(d, 6))
        }
        outer.addView(TextView(this).apply {
            text = "仙"; textSize = 14f
            setTypeface(Typeface.DEFAULT_BOLD)
            setTextColor(0xFF6B4A1F.toInt())
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(0xFFF3E1BC.toInt())
                setStroke(resultBubbleDp(d, 1), 0xFFD9BE89.toInt())
            }
            layoutParams = LinearLayout.LayoutParams(resultBubbleDp(d, 32), resultBubbleDp(d, 32))
                .apply { marginEnd = resultBubbleDp(d, 8) }
        })
        val card = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        card.addView(TextView(this).apply {
            text = "谱小仙 · $title"; textSize = 12f
            setTypeface(Typeface.DEFAULT_BOLD); setTextColor(0xFF8A7A6A.toInt())
            setPadding(resultBubbleDp(d, 4), 0, 0, resultBubbleDp(d, 4))
        })
        card.addView(TextView(this).apply {
            text = content; textSize = 14.5f; setTextColor(0xFF3F322A.toInt())
            setLineSpacing(resultBubbleDp(d, 5).toFloat(), 1f)
            setPadding(resultBubbleDp(d, 12), resultBubbleDp(d, 10), resultBubbleDp(d, 12), resultBubbleDp(d, 10))
            maxWidth = (resources.displayMetrics.widthPixels * 0.74f).toInt()
            background = GradientDrawable().apply {
                setColor(0xFFFFFFFF.toInt()); cornerRadius = resultBubbleDp(d, 14).toFloat()
                setStroke(resultBubbleDp(d, 1), 0xFFEFE4D2.toInt())
            }
            setTextIsSelectable(true)
        })
        card.addView(TextView(this).apply {
            text = "复制"; textSize = 12f; setTextColor(0xFF8D6E63.toInt())
            setPadding(resultBubbleDp(d, 4), resultBubbleDp(d, 6), 0, 0); isClickable = true
            // Copies only the generated body, without the title or evidence.
            setOnClickListener { copyText(content); toast("已复制") }
        })
        if (evidence.isNotEmpty()) {
            card.addView(TextView(this).apply {
                text = "依据：$evidence"; textSize = 11f; setTextColor(0xFFA29280.toInt())
                setPadding(resultBubbleDp(d, 4), resultBubbleDp(d, 3), 0, 0)
            })
        }
        if (savedMsg.isNotEmpty()) {
            card.addView(TextView(this).apply {
                text = savedMsg; textSize = 11.5f; setTypeface(Typeface.DEFAULT_BOLD)
                // A message starting with "已自动" is shown in green. Any other non-empty message is
                // shown in red.
                setTextColor(if (savedMsg.startsWith("已自动")) 0xFF2E7D32.toInt() else 0xFFC62828.toInt())
                setPadding(resultBubbleDp(d, 4), resultBubbleDp(d, 4), 0, 0)
            })
        }
        outer.addView(card)
        binding.llMessages.addView(outer)
        scrollToBottom()
        // The role "result" and the title are stored so that restore redraws this as a titled card
        // rather than a plain bubble.
        if (persist) persistMessage("result", content, evidence, title)
    }

    // ================= 落盘 / 恢复 =================

    private fun persistMessage(role: String, content: String, evidence: String = "", title: String = "") {
        // Empty content is shown as a bubble but never stored, so it does not come back after a
        // restart.
        if (content.isEmpty()) return
        historyMessages.add(AiChatStore.Msg(role, content, evidence, title))
        // 历史上限：保留最新 120 条
        while (historyMessages.size > 120) historyMessages.removeAt(0)
        AiChatStore.save(this, historyMessages)
    }

    private fun restoreHistory() {
        val saved = AiChatStore.load(this)
        // With no saved history, the welcome bubble is shown. addBubble persists it, so the
        // history is no longer empty on the next launch and the welcome is not added again.
        if (saved.isEmpty()) { addWelcome(); return }
        // Replaces the in-memory history with the saved list before redrawing. The redraw passes
        // persist=false, so this list is not appended to or saved again.
        historyMessages.clear(); historyMessages.addAll(saved)
        // 重建短记忆
        conversation.clear()
        // Rebuilds the short-term memory from only the last 8 saved entries. Any role other than
        // "user", including "result", is sent as "assistant", and evidence and title are dropped.
        saved.takeLast(8).forEach { conversation.add(mapOf("role" to (if (it.role == "user") "user" else "assistant"), "content" to it.content)) }
        // 重绘
        for (m in saved) {
            // Anything that is not "user" or "result", such as "assistant", is redrawn as a plain
            // assistant bubble with its evidence line.
            when (m.role) {
                "user" -> addBubble(m.content, true, "", persist = false)
                "result" -> addResultBubble(m.title, m.content, m.evidence, persist = false)
                else -> addBubble(m.content, false, m.evidence, persist = false)
            }
        }
        scrollToBottom()
    }

    // ================= 通用小工具 =================

    private fun scrollToBottom() {
        // Posted so the scroll runs after the newly added view has been laid out. An immediate
        // fullScroll would stop short of it.
        binding.nsvChat.post { binding.nsvChat.fullScroll(View.FOCUS_DOWN) }
    }

    private fun addWelcome() {
        // Uses familyName if it is set. Otherwise it falls back to the surname plus "氏宗谱", or to a
        // generic name when the surname is also empty.
        val name = familyName.ifEmpty { if (surname.isNotEmpty()) "${surname}氏宗谱" else "你的家谱" }
        addBubble(
            "我是谱小仙 \uD83E\uDDE7 你的家谱智能体。\n我已经读过《$name》的数据 —— 你可以直接问我世系、族人数、始祖，也可以让我帮你写谱序、凡例、后记、传记。",
            isUser = false, evidence = ""
        )
    }
}
