package com.obdavia.jiapu.ui.home

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.view.inputmethod.EditorInfo
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.databinding.ActivityAiAssistantBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.AiChatStore
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper

class AiAssistantActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAiAssistantBinding
    private lateinit var session: SessionManager

    private var familyId = 0L
    internal var generation = 0
    private var sending = false
    private var listening = false
    private var speechRecognizer: SpeechRecognizer? = null
    private val handler = Handler(Looper.getMainLooper())
    // 等不到回答时解除发送状态，并提示可以再发
    private val sendingWatchdog = Runnable {
        if (sending) {
            sending = false
            try {
                addBubble(
                    "这次没等到回答（可能网络慢），您可以再发一次。",
                    false, ""
                )
            } catch (e: Exception) {
            }
        }
    }
    /**
     * Registered as a property initializer so the launcher exists before the activity starts,
     * which registerForActivityResult requires.
     */
    private val micPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startVoiceInput()
            else toast("没有麦克风权限，无法语音输入")
        }

    internal var familyName = ""
    internal var surname = ""
    internal var hallName = ""
    private var region = ""

    private val memberBriefs = mutableListOf<Triple<Long, String, Int>>()
    private val historyMessages = mutableListOf<AiChatStore.Msg>()
    private val familyList = mutableListOf<Map<String, Any>>()

    private val quickQuestions: List<String> = listOf(
        "我家有几世？",
        "一共有多少位族人？",
        "始祖是谁？",
        "各世分别有多少人？"
    )

    private var storyMemberId = 0L
    private var storyMemberName = ""
    private var storyText = ""
    private var storyIntro = ""

    private var cfStep = 0
    private var cfSurname = ""; private var cfName = ""; private var cfRegion = ""
    private var cfHall = ""
    private var cfFirst = ""; private var cfSuggestedName = ""
    private var cfAncestorName = ""
    private var cfAncestorGender = 1
    private var cfAncestorBirth = ""
    // ===== 认领本族 =====
    private val claimedFamilyIds = mutableSetOf<Long>()
    private var claimCandidates: List<Pair<Long, String>> = emptyList()
    private var pendingClaimAsk = false
    private var pendingHelpAction = ""

    private var amName = ""
    private var amFatherId = 0L
    private var amFatherName = ""
    private var amGender = 0
    private var amGeneration = 0
    private var amBirth = ""
    private var amAlive = 1
    private var delCandidates: List<Triple<Long, String, Int>> = emptyList()

    private fun isListening() = listening
    private fun showVoiceListening() {
        // Not persisted, so this transient hint never reappears when the history is restored.
        addBubble("🎤 我在听… 说完稍等一下下（也可以直接点右下角发送）。", false, "", persist = false)
    }

    /**
     * Codes are grouped by what the user can do about them. The detail text is shown only for
     * codes not matched here, and only when it is not empty.
     */
    private fun explainVoiceProblem(code: Int, detail: String) {
        val msg = when (code) {
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_NETWORK ->
                "语音识别要联网，现在网络不通。\n" +
                    "可以：① 换个网络再点 🎤；② 或者用**键盘上的麦克风**说话（微信输入法、讯飞、搜狗都有）；③ 也可以直接打字。"
            SpeechRecognizer.ERROR_AUDIO, SpeechRecognizer.ERROR_CLIENT ->
                "录音启动失败，可能是麦克风被别的应用占用，关掉其它录音应用再试。"
            SpeechRecognizer.ERROR_SERVER ->
                "这台手机的语音服务暂时用不了。\n" +
                    "可以：① 用**键盘上的麦克风**说话；② 或在「设置 → 系统 → 语音输入」里换一个语音服务；③ 也可以直接打字。"
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH ->
                "这次没听清，再说一次就好（说话慢一点、靠近麦克风）。"
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY ->
                "识别服务正忙，等一两秒再点 🎤。"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                "没有录音权限。请到「设置 → 应用 → 谱天下 → 权限」里打开麦克风。"
            else ->
                "语音这次没成功" +
                    (if (detail.isNotEmpty()) "（$detail）" else "") +
                    "。可以再点一次 🎤，或直接用键盘麦克风/打字。"
        }
        addBubble("🎤 语音提示：$msg", false, "")
    }

    private fun buildRecognizer() = object : RecognitionListener {
        override fun onReadyForSpeech(p0: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(p0: Float) {}
        override fun onBufferReceived(p0: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(p0: Bundle?) {}
        override fun onEvent(p0: Int, p1: Bundle?) {}

        override fun onResults(results: Bundle?) {
            listening = false
            // Takes the first non-blank candidate. A missing or all-blank result list becomes an
            // empty string and gets the "didn't hear" bubble.
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull { !it.isBlank() }.orEmpty()
            runOnUiThread {
                if (text.isBlank()) addBubble("🎤 没听清，再说一次？", false, "")
                else deliverVoiceResult(text)
            }
        }

        override fun onError(error: Int) {
            listening = false
            runOnUiThread {
                // Unlisted codes map to an empty detail, so the fallback message then carries no
                // parenthetical.
                val detail = when (error) {
                    SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "网络超时"
                    SpeechRecognizer.ERROR_NETWORK -> "网络"
                    SpeechRecognizer.ERROR_AUDIO -> "录音错误"
                    SpeechRecognizer.ERROR_SERVER -> "服务端错误"
                    SpeechRecognizer.ERROR_CLIENT -> "客户端错误"
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "没听到说话"
                    SpeechRecognizer.ERROR_NO_MATCH -> "没听清"
                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "服务忙"
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "没权限"
                    else -> ""
                }
                explainVoiceProblem(error, detail)
            }
        }
    }

    /** 语音结果交给回调，不填进输入框。 */
    private var voiceTarget: ((String) -> Unit)? = null
    /**
     * The callback is one-shot. The next result goes to it instead of the input box, and later
     * results fall back to sending.
     */
    fun voiceInto(callback: (String) -> Unit) {
        voiceTarget = callback
        startVoiceInput()
    }

    private fun deliverVoiceResult(said: String) {
        val cb = voiceTarget
        // Cleared before invoking, so a callback that calls voiceInto again keeps its new target.
        voiceTarget = null
        if (cb != null) cb.invoke(said)
        else {
            // With no pending callback, the recognized text is shown in the input and sent as a
            // question.
            binding.etQuestion.setText(said)
            sendQuestion(said)
        }
    }

    // ===== 会话记忆：只留最近 8 条 =====
    private val conversation = mutableListOf<Map<String, String>>()

    /**
     * Blank content is ignored. Text is trimmed and capped at 300 characters. Once a ninth turn
     * arrives, the oldest is dropped so only the latest 8 remain.
     */
    fun rememberTurn(role: String, content: String) {
        val text = content.trim()
        if (text.isEmpty()) return
        conversation.add(mapOf("role" to role, "content" to text.take(300)))
        while (conversation.size > 8) conversation.removeAt(0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAiAssistantBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        binding.ivBack.setOnClickListener { finish() }
        // Clears the on-screen bubbles, the conversation memory, the in-memory history and the
        // stored chat, then rebuilds the welcome and the chips as on a fresh start.
        binding.tvClear.setOnClickListener {
            binding.llMessages.removeAllViews()
            conversation.clear()
            historyMessages.clear()
            AiChatStore.clear(this)
            addWelcome()
            buildChips()
        }

        // Without the extra, familyId stays 0.
        familyId = intent.getLongExtra("familyId", 0L)
        // Mode 0 is MODE_PRIVATE. The counter starts at 0 when nothing is stored.
        memberAddCount = getSharedPreferences("ai_member_count", 0).getInt("count", 0)
        buildChips()
        restoreHistory()

        binding.btnSend.setOnClickListener { sendQuestion() }
        binding.btnMic.setOnClickListener { startVoiceInput() }
        binding.etQuestion.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) { sendQuestion(); true } else false
        }

        loadMyFamily()
    }

    private var profileSurname = ""
    private var profileRegion = ""
    private var profileLoaded = false

    private var ancestorId = 0L
    internal var ancestorName = ""
    private var ancestorGenName = ""
    private var ancestorBirth = ""
    private var ancestorDeath = ""
    private var ancestorAlive = 1
    private var ancestorGender = "男"
    private var memberAddCount = 0

    /**
     * Each request lambda receives the activity and reads its fields when called. The list is
     * built before onCreate sets familyId and the family fields, so capturing the values here
     * would freeze them at 0 and empty strings. Two entries share the "biography" key.
     */
    private val capabilities: List<Capability> = listOf(
        Capability("📜", "写谱序", "为本族谱撰写序文", false, "preface", { act -> RetrofitClient.api.aiPreface(familyId = act.familyId) }),
        Capability("📕", "撰凡例", "修谱凡例条目", false, "fanli", { act -> RetrofitClient.api.aiFanli(familyId = act.familyId) }),
        Capability("📝", "写后记", "修谱后记", false, "postscript", { act -> RetrofitClient.api.aiPostscript(familyId = act.familyId) }),
        Capability("🏯", "姓氏源流", "得姓由来与迁徙", false, "surnameOrigin", { act -> RetrofitClient.api.aiSurnameOrigin(act.surname, act.region, act.familyName, act.hallName) }),
        Capability("🏮", "家风家训", "家族训诫", false, "familyRule", { act -> RetrofitClient.api.aiRule(act.surname, act.hallName) }),
        Capability("🖋", "人物传记", "为始祖立传", true, "biography", { act -> RetrofitClient.api.aiBiography(act.familyId) }),
        Capability("👤", "成员简介", "为始祖写简介", true, "biography", { act -> RetrofitClient.api.aiMemberIntro(act.familyId) })
    )
}
