package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.SessionManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AiAssistantActivity : AppCompatActivity() {

    private lateinit var session: SessionManager

    private var familyId: Long = 0
    private var ancestorId: Long = 0
    var ancestorName: String = ""

    fun autoSave(cap: Capability, content: String, onDone: (String) -> Unit) {
        // An unlisted saveField sends no request and reports with an empty message.
        when (cap.saveField) {
            "surnameOrigin", "postscript", "fanli", "familyRule" -> saveToFamilyField(cap.saveField, content, onDone)
            "preface" -> savePreface(content, onDone)
            "biography" -> saveToMember(content, onDone)
            else -> onDone("")
        }
    }

    /** 写入本家谱文本字段（姓氏源流/后记/凡例/家规） */
    private fun saveToFamilyField(field: String, content: String, onDone: (String) -> Unit) {
        val body = mapOf("familyId" to familyId, "userId" to session.userId, "field" to field, "content" to content)
        RetrofitClient.api.aiSaveContent(body).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val r = response.body()
                runOnUiThread {
                    // The code is compared with 200.0, a Double, so a code that arrives as an Int
                    // 200 would not match and would be reported as a failure.
                    if (r != null && r["code"] == 200.0) onDone("已自动保存到本谱「${fieldName(field)}」")
                    else onDone("未能保存：${r?.get("msg") ?: "请确认你是编委会成员"}")
                }
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) { runOnUiThread { onDone("未能保存：${t.message}") } }
        })
    }

    /** 写入祖先人物简介（该祖先成员的 biography） */
    private fun saveToMember(content: String, onDone: (String) -> Unit) {
        // Without an ancestor the call ends the same way as an unknown field, with no request.
        if (ancestorId <= 0) { onDone(""); return }
        val body = mapOf("memberId" to ancestorId, "userId" to session.userId, "field" to "biography", "content" to content)
        RetrofitClient.api.aiSaveContent(body).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val r = response.body()
                runOnUiThread {
                    if (r != null && r["code"] == 200.0) onDone("已自动保存到「$ancestorName」的简介")
                    else onDone("未能保存：${r?.get("msg") ?: "请确认你是编委会成员"}")
                }
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) { runOnUiThread { onDone("未能保存：${t.message}") } }
        })
    }

    // ---------- 生成家谱体玉谱简介（多步会话） ----------

    private var cfStep = 0
    private var storyMemberId: Long = 0
    private val memberBriefs: MutableList<Triple<Long, String, Int>> = ArrayList()
    private var storyMemberName: String? = null
    private var storyText: String? = null
    private var storyIntro: String? = null

    private fun openStoryDialog() {
        // Both checks must pass before entering step 70, since matching needs a non-empty
        // memberBriefs.
        if (familyId <= 0) { toast("还没有家谱"); return }
        if (memberBriefs.isEmpty()) { toast("家谱里还没有成员"); return }
        // The dialog steps are 70 (pick member), 71 (tell story) and 72 (confirm). Any other value
        // resets the dialog to 0.
        cfStep = 70
        addBubble("好，我们给谁写简介？\n说谱里那个人的名字就行（比如：王建国）。", false, "")
    }

    private fun handleStoryStep(answer: String) {
        val input = answer.trim()
        fun rep(t: String) = addBubble(t, false, "")
        when (cfStep) {
            70 -> {
                if (input.contains("跳过") || input.contains("算了")) { cfStep = 0; rep("好，那以后再说。"); return }
                // The first member in list order wins, and a name contained anywhere in the input
                // also matches. If "王建" is listed before "王建国", the input "王建国" picks "王建".
                val found = memberBriefs.firstOrNull { input == it.second || input.contains(it.second) }
                if (found == null) {
                    rep("谱里没找到「$input」。说全名试试，或者回「跳过」。")
                    return
                }
                storyMemberId = found.first; storyMemberName = found.second
                cfStep = 71
                rep("好，现在讲讲「${found.second}」的事 —— 想到什么说什么，越细越好：\n哪年生的、做过什么、脾气怎么样、有什么本事、家里人怎么记得他……\n（可以点 🎤 说，说完我接着整理）")
            }
            71 -> {
                // The length is counted in characters after trimming, so "他是木匠，手艺好" (8 chars) is
                // accepted and anything shorter is asked for again.
                if (input.length < 8) { rep("再多讲一点（至少几句话），我好整理成一段完整的简介。"); return }
                storyText = input
                generateStoryIntro()
            }
            72 -> {
                // cfStep is cleared before saving, so a failed save leaves the dialog finished
                // rather than waiting for another yes. Any other reply returns to 71 and
                // overwrites storyText.
                if (isYes(input)) { cfStep = 0; saveStoryIntro() } else { cfStep = 71; rep("那我们再讲一遍，这次多讲点细节。") }
            }
            else -> { cfStep = 0 }
        }
    }

    private fun generateStoryIntro() {
        val hint = addBubble("我正在把这段整理成家谱体简介…", false, "", false)
        // memberId is the one chosen at step 70. storyText was set at step 71 before this call.
        val body = mapOf("familyId" to familyId, "memberId" to storyMemberId, "userId" to session.userId, "text" to storyText)
        RetrofitClient.api.aiStoryToIntro(body).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val r = response.body()
                runOnUiThread {
                    val intro = ((r?.get("data") as? Map<*, *>)?.get("intro") as? String) ?: ""
                    // With no intro, the step goes back to 71, so the user's next message is taken
                    // as a new retelling.
                    if (intro.isNullOrEmpty()) { hint.text = "${r?.get("msg") ?: "没整理出来，再讲一次试试"}"; cfStep = 71; return@runOnUiThread }
                    storyIntro = intro
                    hint.text = "整理好了，您听听像不像他："
                    addBubble(intro, false, "依据：$storyMemberName")
                    cfStep = 72
                    addBubble("这段简介存到「$storyMemberName」名下吗？回「是」就存，回「重写」再讲一遍。", false, "")
                }
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                // A network failure also returns to 71, which keeps the dialog alive for another
                // try.
                runOnUiThread { hint.text = "网络错误：${t.message}"; cfStep = 71 }
            }
        })
    }

    private fun saveStoryIntro() {
        val body = mapOf("memberId" to storyMemberId, "userId" to session.userId, "field" to "biography", "content" to storyIntro)
        RetrofitClient.api.aiSaveContent(body).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val r = response.body()
                runOnUiThread {
                    if (r != null && r["code"] == 200.0) {
                        addBubble("✅ 已存到「$storyMemberName」的简介里。", false, "")
                        rememberTurn("assistant", "已为 $storyMemberName 保存简介")
                        loadAncestor()
                    } else addBubble("没存上：${r?.get("msg") ?: "请稍后再试"}", false, "")
                }
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) { runOnUiThread { addBubble("没存上：${t.message}", false, "") } }
        })
    }

    companion object {

        private fun introDone() {}
        private fun introToStory(a: AiAssistantActivity, text: String) { a.handleStoryToIntro(text) }

        /** 把简介直接存到该成员的 biography，按钮在请求期间不可点 */
        private fun introSave(button: TextView, memberId: Long, a: AiAssistantActivity, content: String, memberName: String) {
            button.text = "保存中…"
            // The button stays disabled after a successful save and is re-enabled only on failure,
            // so one content is sent at most once per button.
            button.isEnabled = false
            val body = mapOf("memberId" to memberId, "userId" to a.session.userId, "field" to "biography", "content" to content)
            RetrofitClient.api.aiSaveContent(body).enqueue(object : Callback<Map<String, Any?>> {
                override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                    val r = response.body()
                    a.runOnUiThread {
                        if (r != null && r["code"] == 200.0) {
                            button.text = "已保存"
                            a.toast("已存到「$memberName」的简介")
                        } else {
                            button.text = "保存"
                            button.isEnabled = true
                            a.toast("没存上：${r?.get("msg") ?: "请稍后再试"}")
                        }
                    }
                }
                override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                    a.runOnUiThread { button.text = "保存"; button.isEnabled = true; a.toast("没存上：${t.message}") }
                }
            })
        }

        /** 一个小的操作按钮 */
        private fun addIntroActionButton(a: AiAssistantActivity, dpPx: Float, label: String, filled: Boolean, onClick: () -> Unit): TextView {
            return TextView(a).apply {
                text = label; textSize = 12.5f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
                setPadding(dpToPx(dpPx, 12), dpToPx(dpPx, 6), dpToPx(dpPx, 12), dpToPx(dpPx, 6))
                setTextColor(if (filled) 0xFFFFFFFF.toInt() else 0xFF8D6E63.toInt())
                background = GradientDrawable().apply {
                    setColor(if (filled) 0xFF8D6E63.toInt() else 0xFFFFF6E3.toInt()); cornerRadius = dpToPx(dpPx, 14).toFloat()
                    if (!filled) setStroke(dpToPx(dpPx, 1), 0xFFD9BE89.toInt())
                }
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dpToPx(dpPx, 8) }
                isClickable = true; setOnClickListener { onClick() }
            }
        }
    }
}
