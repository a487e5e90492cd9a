package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.Manifest
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.obdavia.jiapu.databinding.ActivityAiAssistantBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.AiChatStore
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * AI 助手「谱小仙」页面。
 */
class AiAssistantActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate before anything else; every bubble, chip and scroll helper reads it, so
     * none of them may run earlier.
     */
    private lateinit var binding: ActivityAiAssistantBinding
    /**
     * Supplies the user id sent with almost every request and the login and nickname checks.
     */
    private lateinit var session: SessionManager

    /**
     * Zero means no family is selected; most flows test for a value of zero or less and stop with
     * a toast. The intent extra seeds it, loadMyFamily keeps it only if the returned list contains
     * that id, and createFamilyNow replaces it with the new family's id.
     */
    private var familyId = 0L
    /**
     * Generation count of the selected family as reported by the family list, not derived from the
     * tree; used in the info line and the capability summary.
     */
    internal var generation = 0
    /**
     * True from the moment a free-form question is sent until its reply, its failure or the
     * 40-second watchdog; while set, sendQuestion refuses any new input. The dialogue flows never
     * set it.
     */
    private var sending = false
    /**
     * Set just before startListening and cleared in onResults, onError or when starting throws, so
     * a second tap on the mic cannot start an overlapping session.
     */
    private var listening = false
    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * Main-looper handler whose only job here is posting and cancelling sendingWatchdog.
     */
    private val handler = Handler(Looper.getMainLooper())
    // 等不到回答时解除发送状态，并提示可以再发
    private val sendingWatchdog = Runnable {
        // Acts only if no reply has cleared the flag by the time the delay posted in sendQuestion
        // runs out. The request itself is not cancelled, so a reply that arrives later still
        // writes into its placeholder bubble.
        if (sending) {
            sending = false
            // Any exception from drawing the notice is swallowed so the runnable never throws on
            // the main looper.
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
     * Registered in a property initializer so the registration happens while the activity is being
     * constructed, before it starts, as the activity result API requires. A grant calls
     * startVoiceInput again, which now passes the permission check.
     */
    private val micPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startVoiceInput()
            else toast("没有麦克风权限，无法语音输入")
        }

    /**
     * familyName, surname and hallName are filled by applyFamily and read by the capability
     * lambdas through the activity reference they receive.
     */
    internal var familyName = ""
    internal var surname = ""
    internal var hallName = ""
    /**
     * Region of the selected family; sent with new members and shown in the capability summary.
     */
    private var region = ""

    /**
     * Flattened tree as (member id, name, generation), holding only members with a positive id and
     * a non-empty name. Rebuilt by every loadAncestor; until the first tree load finishes it is
     * empty, so the claim, story, add and delete lookups find nobody.
     */
    private val memberBriefs = mutableListOf<Triple<Long, String, Int>>()
    /**
     * In-memory copy of what AiChatStore holds; persistMessage appends to it and saves the whole
     * list each time.
     */
    private val historyMessages = mutableListOf<AiChatStore.Msg>()
    /**
     * Raw family maps from the last successful myFamily reply; the picker indexes straight into
     * this list, so its order must match the labels built from it.
     */
    private val familyList = mutableListOf<Map<String, Any?>>()

    /**
     * Each entry becomes a plain chip that sends its own text as the question.
     */
    private val quickQuestions: List<String> = listOf(
        "我家有几世？",
        "一共有多少位族人？",
        "始祖是谁？",
        "各世分别有多少人？"
    )

    /**
     * storyMemberId and storyMemberName are set when step 70 finds the member; storyText at step
     * 71; storyIntro only after the server returns an intro. saveStoryIntro sends storyMemberId
     * with storyIntro.
     */
    private var storyMemberId = 0L
    private var storyMemberName = ""
    private var storyText = ""
    private var storyIntro = ""

    /**
     * Single state shared by all dialogues; 0 is idle. sendQuestion routes by range: 50..55 to the
     * add flow, 60..61 to delete, 70..72 to the story flow, and any other positive value (1–9, 20,
     * 21, 30, 40) to handleCreateFamilyStep. A new state needs a number outside the taken ranges.
     */
    private var cfStep = 0
    /**
     * Answers gathered by steps 1–4; askStep shows them as suggestions and createFamilyNow sends
     * them.
     */
    private var cfSurname = ""; private var cfName = ""; private var cfRegion = ""
    private var cfHall = ""
    /**
     * cfFirst is the ancestor name given at step 5; cfSuggestedName is recomputed each time step 2
     * is asked so a plain yes can accept it.
     */
    private var cfFirst = ""; private var cfSuggestedName = ""
    /**
     * cfAncestorName, cfAncestorGender (1 male, 2 female) and cfAncestorBirth are collected at
     * steps 7–9 and sent by createAncestorNow as generation 1.
     */
    private var cfAncestorName = ""
    private var cfAncestorGender = 1
    private var cfAncestorBirth = ""
    // ===== 认领本族 =====
    private val claimedFamilyIds = mutableSetOf<Long>()
    /**
     * Built at step 20 when several members match, as pairs of member id and a label "name（第N世）";
     * step 21 matches the answer against the label text.
     */
    private var claimCandidates: List<Pair<Long, String>> = emptyList()
    /**
     * Set by applyFamily when the selected family is unclaimed and not skipped in the last 24
     * hours; loadAncestor clears it once it asks, so one family load asks at most once.
     */
    private var pendingClaimAsk = false
    /**
     * "create" or "add", set together with cfStep 30 by answerHelp; step 30 reads and clears it
     * before acting.
     */
    private var pendingHelpAction = ""

    /**
     * Draft of the member being added: amGender 0 means not yet known (1 male, 2 female),
     * amGeneration 0 means not yet known, amFatherId 0 means no father matched. resetAddDraft
     * restores these defaults.
     */
    private var amName = ""
    private var amSurname = ""
    private var amFatherId = 0L
    private var amFatherName = ""
    private var amGender = 0
    private var amGeneration = 0
    private var amBirth = ""
    private var amAlive = 1
    /**
     * Members that may be deleted; narrowed to exactly one before doDelete is called.
     */
    private var delCandidates: List<Triple<Long, String, Int>> = emptyList()

    private fun isListening() = listening
    /**
     * Not persisted, so this listening hint does not come back when history is restored.
     */
    private fun showVoiceListening() {
        addBubble("🎤 我在听… 说完稍等一下下（也可以直接点右下角发送）。", false, "", persist = false)
    }

    /**
     * Turns a SpeechRecognizer error code into advice; the detail label is shown only for codes
     * not listed here. For example ERROR_NO_MATCH gives the "say it again" text, while a code
     * outside the list with an empty detail gives the generic message without the bracketed part.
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
        // Persisted, unlike the listening hint, so the advice stays in the saved history.
        addBubble("🎤 语音提示：$msg", false, "")
    }

    /**
     * A new listener is created for every start; only onResults and onError do anything, the other
     * callbacks are left empty.
     */
    private fun buildRecognizer() = object : RecognitionListener {
        override fun onReadyForSpeech(p0: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(p0: Float) {}
        override fun onBufferReceived(p0: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(p0: Bundle?) {}
        override fun onEvent(p0: Int, p1: Bundle?) {}

        // Clears listening before posting to the UI thread so the mic can be tapped again as soon
        // as a result arrives.
        override fun onResults(results: Bundle?) {
            listening = false
            // Up to three candidates come back (EXTRA_MAX_RESULTS is 3); the first non-blank one
            // is used, and a null bundle or all-blank list gives an empty string that leads to the
            // "didn't hear" bubble.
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
                // Short label for the error code, passed with the code to explainVoiceProblem.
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
     * Installs a one-shot receiver for the next recognised phrase and starts listening; the phrase
     * then goes to the callback instead of being sent as a question.
     */
    fun voiceInto(callback: (String) -> Unit) {
        voiceTarget = callback
        startVoiceInput()
    }

    /**
     * Takes and clears the target before invoking it, so the callback can install a new target
     * without it being wiped afterwards.
     */
    private fun deliverVoiceResult(said: String) {
        val cb = voiceTarget
        voiceTarget = null
        if (cb != null) cb.invoke(said)
        else {
            // With no target the phrase is put in the input field and also passed as the seed, so
            // sendQuestion sends it and then clears the field.
            binding.etQuestion.setText(said)
            sendQuestion(said)
        }
    }

    // ===== 会话记忆：只留最近 8 条 =====
    private val conversation = mutableListOf<Map<String, String>>()

    /**
     * Trims, ignores blank text, keeps at most 300 characters per turn and drops the oldest
     * entries beyond eight. For example a ninth remembered turn removes the first one. This list
     * is the history sent with each free-form question.
     */
    fun rememberTurn(role: String, content: String) {
        val text = content.trim()
        if (text.isEmpty()) return
        conversation.add(mapOf("role" to role, "content" to text.take(300)))
        while (conversation.size > 8) conversation.removeAt(0)
    }

    /**
     * Order matters: the binding must exist before chips and history are drawn, and the history is
     * restored before the family loads, so a first-run welcome uses the generic name.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAiAssistantBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        binding.ivBack.setOnClickListener { finish() }
        // Clearing wipes the drawn messages, the short memory, the in-memory history and the
        // stored history, then draws and stores a fresh welcome and rebuilds the chips.
        binding.tvClear.setOnClickListener {
            binding.llMessages.removeAllViews()
            conversation.clear()
            historyMessages.clear()
            AiChatStore.clear(this)
            addWelcome()
            buildChips()
        }

        // Zero when the extra is missing; loadMyFamily then falls back to the first family in the
        // list.
        familyId = intent.getLongExtra("familyId", 0L)
        // Restores the persisted add counter (mode 0 is MODE_PRIVATE) so the every-ten prompt in
        // bumpMemberAdd keeps counting across launches.
        memberAddCount = getSharedPreferences("ai_member_count", 0).getInt("count", 0)
        buildChips()
        restoreHistory()

        binding.btnSend.setOnClickListener { sendQuestion() }
        binding.btnMic.setOnClickListener { startVoiceInput() }
        // The keyboard's send action goes through the same path as the send button; returning true
        // consumes the event.
        binding.etQuestion.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) { sendQuestion(); true } else false
        }

        // Loaded last; the family, member tree and ancestor fields arrive asynchronously after
        // this.
        loadMyFamily()
    }

    /**
     * Filled once by loadProfileIfNeeded; profileLoaded is set even when the request fails, so
     * this activity never asks again.
     */
    private var profileSurname = ""
    private var profileRegion = ""
    private var profileLoaded = false

    /**
     * Ancestor fields come from the first member of the first non-empty generation in the tree. A
     * value of zero or less in ancestorId blocks capabilities marked needAncestor and makes
     * saveToMember skip saving.
     */
    private var ancestorId = 0L
    internal var ancestorName = ""
    private var ancestorGenName = ""
    private var ancestorBirth = ""
    private var ancestorDeath = ""
    private var ancestorAlive = 1
    private var ancestorGender = "男"
    /**
     * Number of members added through this screen, restored in onCreate and written back by
     * bumpMemberAdd.
     */
    private var memberAddCount = 0

    /**
     * The list order sets the chip order. Each entry builds its call from the activity it
     * receives, and saveField picks the autoSave target; both biography entries save to the
     * ancestor's biography. Step 40 finds entries by their exact title, so renaming a title breaks
     * that lookup.
     */
    private val capabilities: List<Capability> = listOf(
        Capability("📜", "写谱序", "为本族谱撰写序文", false, "preface", { act -> RetrofitClient.api.aiPreface(familyId = act.familyId) }),
        Capability("📕", "撰凡例", "修谱凡例条目", false, "fanli", { act -> RetrofitClient.api.aiFanli(familyId = act.familyId) }),
        Capability("📝", "写后记", "修谱后记", false, "postscript", { act -> RetrofitClient.api.aiPostscript(familyId = act.familyId) }),
        Capability("🏯", "姓氏源流", "得姓由来与迁徙", false, "surnameOrigin", { act -> RetrofitClient.api.aiSurnameOrigin(act.surname, act.region, act.familyName, act.hallName) }),
        Capability("🏮", "家风家训", "家族训诫", false, "familyRule", { act -> RetrofitClient.api.aiRule(act.surname, act.hallName) }),
        Capability("🖋", "人物传记", "为始祖立传", true, "biography", { act -> biographyCall(act) }),
        Capability("👤", "成员简介", "为始祖写简介", true, "biography", { act -> introCall(act) })
    )

    /**
     * The add states span 50..55 and the delete states 60..61 because sendQuestion tests whole
     * ranges.
     */
    private val CF_IDLE           = 0
    private val CF_ADD_NAME       = 50
    private val CF_ADD_FATHER     = 51
    private val CF_ADD_GENDER     = 53
    private val CF_ADD_BIRTH      = 54
    private val CF_ADD_CONFIRM    = 55
    private val CF_DEL_KEYWORD    = 60
    private val CF_DEL_CONFIRM    = 61

    // 能力请求：始祖传记
    private fun biographyCall(a: AiAssistantActivity): Call<Map<String, Any>> =
        RetrofitClient.api.aiBiography(a.ancestorId)

    // 能力请求：始祖简介
    private fun introCall(a: AiAssistantActivity): Call<Map<String, Any>> =
        RetrofitClient.api.aiIntro(
            a.ancestorName, 1, a.ancestorGenName, a.ancestorBirth, a.ancestorDeath, a.ancestorAlive,
            a.region, a.ancestorGender
        )

    // ================= 快捷气泡 =================

    private fun buildChips() {
        // Clearing first means a rebuild after the clear button does not duplicate chips.
        binding.llChips.removeAllViews()
        // 常问问题
        for (q in quickQuestions) addChip(q, false) { sendQuestion(q) }
        // AI 能力
        addChip("📖 口述成文", true) { openStoryDialog() }
        addChip("🏛 新建家谱", true) { startCreateFamilyFlow() }
        // An empty text makes handleAddMember ask for the name directly.
        addChip("➕ 加一个人", true) { handleAddMember("") }
        // "删掉" is stripped by the keyword cleaning in handleDeleteMember, leaving an empty
        // keyword, so the flow asks who to delete.
        addChip("🗑 删一个人", true) { handleDeleteMember("删掉") }
        // 各项生成能力
        for (c in capabilities) {
            // Every capability gets a filled chip that runs it through the progress dialog.
            addChip("${c.icon} ${c.title}", true) { runCapability(c) }
        }
    }

    /** dp → px at density [d], truncated like the other dp() helpers. */
    private fun chipDp(d: Float, v: Int): Int = (v * d).toInt()
    private fun bubbleDp(d: Float, v: Int): Int = (v * d).toInt()
    private fun resultBubbleDp(d: Float, v: Int): Int = (v * d).toInt()

    /**
     * Plain question chips and filled action chips differ only in colours and stroke. Sizes use
     * chipDp; at density 2.625, 7 dp gives 18 px because 18.375 is truncated.
     */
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
        // User bubbles have no avatar or evidence and are persisted with role "user".
        addBubble(text, isUser = true, evidence = "")
    }

    /** persist=false 用于从历史恢复时重绘，避免重复落盘 */
    private fun addBubble(text: String, isUser: Boolean, evidence: String, persist: Boolean = true): android.widget.TextView {
        // Returns the bubble's TextView so callers can later replace the text of a placeholder.
        val d = resources.displayMetrics.density
        // Bubbles are capped at 74% of the screen width; on a 1080 px wide screen that is 799 px
        // after truncating 799.2.
        val maxW = (resources.displayMetrics.widthPixels * 0.74f).toInt()
        val pad = bubbleDp(d, 12); val vpad = bubbleDp(d, 10)

        val outer = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = if (isUser) Gravity.END else Gravity.START
            setPadding(0, bubbleDp(d, 6), 0, bubbleDp(d, 6))
        }
        // Only assistant bubbles get the round avatar on the left.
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
            // Selectable text lets users copy any message by long press.
            setTextIsSelectable(true)
            background = GradientDrawable().apply {
                setColor(if (isUser) 0xFF8D6E63.toInt() else 0xFFFFFFFF.toInt())
                cornerRadius = bubbleDp(d, 14).toFloat()
                if (!isUser) setStroke(bubbleDp(d, 1), 0xFFEFE4D2.toInt())
            }
        }
        col.addView(bubble)
        // The evidence line is drawn only for assistant bubbles with non-empty evidence.
        if (evidence.isNotEmpty() && !isUser) {
            col.addView(TextView(this).apply {
                this.text = "依据：$evidence"; textSize = 11f; setTextColor(0xFFA29280.toInt())
                setPadding(bubbleDp(d, 4), bubbleDp(d, 3), 0, 0)
            })
        }
        outer.addView(col)
        binding.llMessages.addView(outer)
        scrollToBottom()
        // Placeholders pass persist = false, so callers that later fill one must persist the final
        // text themselves, as sendQuestion does with the answer.
        if (persist) persistMessage(if (isUser) "user" else "assistant", text, evidence)
        return bubble
    }

    /** 生成型结果气泡（长文 + 复制 + 落盘状态）；restore用persist=false */
    internal fun addResultBubble(title: String, content: String, evidence: String, savedMsg: String = "", persist: Boolean = true) {
        // 保持对话记忆：把生成结果作为助手下一轮上下文
        if (persist) rememberTurn("assistant", "（生成的${title}）$content")
        // Result cards are always assistant-side and carry a title, the text, a copy action,
        // optional evidence and an optional save status.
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
            // Copies the full generated text and confirms with a toast.
            setOnClickListener { copyText(content); toast("已复制") }
        })
        if (evidence.isNotEmpty()) {
            card.addView(TextView(this).apply {
                text = "依据：$evidence"; textSize = 11f; setTextColor(0xFFA29280.toInt())
                setPadding(resultBubbleDp(d, 4), resultBubbleDp(d, 3), 0, 0)
            })
        }
        // The status is green when it starts with "已自动", the prefix of the success messages from
        // saveToFamilyField and saveToMember, and red otherwise, so changing those prefixes
        // changes the colour.
        if (savedMsg.isNotEmpty()) {
            card.addView(TextView(this).apply {
                text = savedMsg; textSize = 11.5f; setTypeface(Typeface.DEFAULT_BOLD)
                setTextColor(if (savedMsg.startsWith("已自动")) 0xFF2E7D32.toInt() else 0xFFC62828.toInt())
                setPadding(resultBubbleDp(d, 4), resultBubbleDp(d, 4), 0, 0)
            })
        }
        outer.addView(card)
        binding.llMessages.addView(outer)
        scrollToBottom()
        // Stored with role "result" and the title so restoreHistory redraws it as a card. The save
        // status is not stored, so a restored card shows no status line.
        if (persist) persistMessage("result", content, evidence, title)
    }

    // ================= 落盘 / 恢复 =================

    private fun persistMessage(role: String, content: String, evidence: String = "", title: String = "") {
        // Empty content is never stored.
        if (content.isEmpty()) return
        historyMessages.add(AiChatStore.Msg(role, content, evidence, title))
        // 历史上限：保留最新 120 条
        while (historyMessages.size > 120) historyMessages.removeAt(0)
        // Saves the whole list each time rather than appending.
        AiChatStore.save(this, historyMessages)
    }

    /**
     * Redraws saved messages and rebuilds the short memory from them; shows and stores a welcome
     * only when nothing is saved.
     */
    private fun restoreHistory() {
        val saved = AiChatStore.load(this)
        if (saved.isEmpty()) { addWelcome(); return }
        historyMessages.clear(); historyMessages.addAll(saved)
        // 重建短记忆
        conversation.clear()
        // The last eight saved messages become the memory, with "result" counted as assistant.
        // Unlike rememberTurn this path does not cut each entry to 300 characters.
        saved.takeLast(8).forEach { conversation.add(mapOf("role" to (if (it.role == "user") "user" else "assistant"), "content" to it.content)) }
        // 重绘
        for (m in saved) {
            // Everything is redrawn with persist = false so restoring does not write duplicates.
            // Intro previews were stored as "result", so they come back as plain cards without
            // save buttons.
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
        // Posted so the scroll runs after the views just added have been laid out; an immediate
        // fullScroll would stop short of them.
        binding.nsvChat.post { binding.nsvChat.fullScroll(View.FOCUS_DOWN) }
    }

    private fun addWelcome() {
        // Falls back to "<surname>氏宗谱", then to a generic name when neither family name nor
        // surname is known yet.
        val name = familyName.ifEmpty { if (surname.isNotEmpty()) "${surname}氏宗谱" else "你的家谱" }
        addBubble(
            "我是谱小仙 \uD83E\uDDE7 你的家谱智能体。\n我已经读过《$name》的数据 —— 你可以直接问我世系、族人数、始祖，也可以让我帮你写谱序、凡例、后记、传记。",
            isUser = false, evidence = ""
        )
    }

    /**
     * Routing order matters: help questions first, then any dialogue in progress, then story text,
     * create intent, add or delete keywords, a bare member description, and finally the free-form
     * question.
     */
    private fun sendQuestion(seedText: String? = null) {
        // A seed from a chip or from voice takes priority over the field.
        val text = (seedText ?: binding.etQuestion.text.toString()).trim()
        if (text.isEmpty()) { toast("先输入你的问题"); return }
        // sending 标志：防止用户在上一条还在处理时按发送，发生并发请求串到不同气泡
        if (sending) { toast("上一条还在处理，稍等一下…"); return }
        // The field is cleared even when a seed was passed, so voice text placed there does not
        // linger.
        binding.etQuestion.setText("")
        hideKeyboard()
        // Drawn before routing so every path, including the dialogue steps, shows what the user
        // said.
        addUserBubble(text)

        // 求助：命中帮助话术就直接回答，不进入其他流程
        if (isHelpQuestion(text)) { answerHelp(text); return }

        // 多步流程进行中：把本句当作当前步骤的答案处理
        if (cfStep in CF_ADD_NAME..CF_ADD_CONFIRM) { handleAddStep(text); return }
        // Because the help check runs before these, a help-style answer in the middle of a
        // dialogue is answered as help and the pending step stays as it was, unless answerHelp
        // moves it to 30.
        if (cfStep in CF_DEL_KEYWORD..CF_DEL_CONFIRM) { handleDeleteStep(text); return }
        if (cfStep in 70..72) { handleStoryStep(text); return }
        // Any other positive state belongs to handleCreateFamilyStep, which covers the family,
        // claim, help follow-up and checklist steps.
        if (cfStep > CF_IDLE) { handleCreateFamilyStep(text); return }

        // 「整理成简介」模式：关键词触发 / 长经历段落触发
        val storyKeyword = listOf("简介", "生平", "口述", "整理成", "这段", "他的一生",
                "传记", "往事", "写在谱", "记在谱").any { text.contains(it) }
        // A paragraph is at least 80 characters with at least five of the full-width marks ，。；、 in
        // it; for example a 90-character story with six commas qualifies even without a keyword.
        val paragraph = text.length >= 80 && text.count { it == '，' || it == '。' || it == '；' || it == '、' } >= 5
        // Text ending in a question mark is never treated as a story; a keyword alone also needs
        // at least 20 characters.
        if (!text.endsWith("？") && !text.endsWith("?") && ((storyKeyword && text.length >= 20) || paragraph)) {
            handleStoryToIntro(text); return
        }

        // 触发建档向导：明确的「新建 / 创建谱 / 建个家谱」等
        val isCreateIntent = Regex("(新建|创建|建一个|建个|开一个|再建).{0,4}(家谱|谱)")
            .containsMatchIn(text) || text.startsWith("新建家谱") || text.startsWith("创建家谱")
        // The pattern allows up to four characters between the verb and 谱, so "新建一部王氏家谱" matches.
        // The whole text is passed on so surname, hall, region and name can be prefilled.
        if (isCreateIntent) { startCreateFamilyFlow(text); return }

        // 增人：含「添加 / 新增 / 录入」，或含「加」+「一个 / 一位 / 个人 / 人 / 叫」
        val addKeyword = listOf("添加", "新增", "录入").any { text.contains(it) } ||
                (text.contains("加") && listOf("一个", "一位", "个人", "人", "叫").any { text.contains(it) })
        // The add test runs first, so a sentence with both 添加 and 删 goes to the add flow.
        val delKeyword = listOf("删", "移除").any { text.contains(it) }
        if (addKeyword) { handleAddMember(text); return }
        if (delKeyword) { handleDeleteMember(text); return }

        // 含「姓氏 + 1~2 字名」+ 任一人物信息，且不像提问：当作录入成员
        val nameStartsWithSurname = surname.isNotEmpty() && Regex("$surname[\\u4e00-\\u9fa5]{1,2}").containsMatchIn(text)
        // Any of these characters counts as personal detail, for example 世 in "第五世" or 生 in
        // "1990年生".
        val hasPersonInfo = listOf("世", "生", "年", "男", "女", "叫").any { text.contains(it) }
        val isQuestionLike = text.endsWith("？") || text.endsWith("?")
        // For example with surname 王, "王建国，第五世" matches the surname pattern, contains 世, does not
        // end in a question mark and is under 80 characters, so it goes to the add flow.
        if (nameStartsWithSurname && hasPersonInfo && !isQuestionLike && text.length <= 80) {
            addBubble("您说的是要把这位族人记进谱里吧？我先整理一下。", false, "")
            handleAddMember(text); return
        }

        // 普通问答：带上此前的对话，让 AI 能理解「他 / 那个 / 刚才说的」这类指代
        sending = true
        // Removing first restarts the 40-second window instead of stacking a second watchdog.
        handler.removeCallbacks(sendingWatchdog)
        handler.postDelayed(sendingWatchdog, 40000)
        // The placeholder is not persisted; the answer is stored separately once it arrives.
        val tv = addBubble("谱小仙正在查阅族谱…", false, "", persist = false)
        // Snapshotted before the current question is remembered, so the question travels only in
        // the "question" field and not twice.
        val history = conversation.toList()
        rememberTurn("user", text)
        // The history lets the server resolve references to earlier turns.
        val body = mapOf("familyId" to familyId, "question" to text, "userId" to session.getUserId(), "history" to history)
        RetrofitClient.getApi().aiChat(body).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                sending = false
                handler.removeCallbacks(sendingWatchdog)
                // The code field is compared against the Double 200.0, so only a numeric code
                // decoded as a Double passes.
                val res = response.body() as Map<*, *>?
                runOnUiThread {
                if (res != null && res["code"] == 200.0) {
                    val data = res["data"] as? Map<*, *>
                    val answer = (data?.get("content") as? String) ?: ""
                    val evidence = (data?.get("evidence") as? String) ?: ""
                    // An empty answer replaces the placeholder text but is neither remembered nor
                    // stored.
                    if (answer.isEmpty()) {
                        tv.text = "谱小仙暂时无法回答，请稍后再试"
                    } else {
                        tv.text = answer
                        rememberTurn("assistant", answer)
                        // Persisted here because the placeholder that now shows the answer was
                        // drawn with persist = false.
                        persistMessage("assistant", answer, evidence = evidence)
                        if (evidence.isNotEmpty()) {
                            // The evidence line is added to the message list below the bubble row
                            // rather than inside the bubble's column, and it is not drawn again on
                            // restore by this code; restore draws evidence from the stored message
                            // instead.
                            val evTv = TextView(this@AiAssistantActivity).apply {
                                this.text = "依据：$evidence"; textSize = 11f
                                setTextColor(0xFFA29280.toInt()); setPadding(0, 2, 0, 6)
                            }
                            binding.llMessages.addView(evTv)
                        }
                        scrollToBottom()
                    }
                } else {
                    // The server's msg is shown when present, otherwise a generic apology.
                    val msg = res?.get("msg")?.toString() ?: "谱小仙暂时无法回答，请稍后再试"
                    tv.text = msg
                }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                sending = false
                handler.removeCallbacks(sendingWatchdog)
                // Failure clears the sending flag and the watchdog just like a reply, so the user
                // can send again at once.
                runOnUiThread { tv.text = "网络错误：${t.message}" }
            }
        })
    }

    /**
     * 「整理成简介」：用户贴一段经历 → 后端匹配成员并整理出简介，
     * 以预览气泡展示，由用户确认后再保存。
     */
    private fun handleStoryToIntro(storyText: String) {
        // Needs a selected family because the server matches the story against that family's
        // members.
        if (familyId <= 0) { toast("还没有家谱"); return }
        val thinking = addBubble("我先看看这段讲的是哪位族人…", false, "", persist = false)
        // No member id is sent; the server must work out which member the story is about.
        val body = mapOf("familyId" to familyId, "userId" to session.getUserId(), "text" to storyText)
        RetrofitClient.getApi().aiStoryToIntro(body).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val res = response.body() as Map<*, *>?
                runOnUiThread {
                if (res != null && res["code"] == 200.0) {
                    val data = res["data"] as? Map<*, *>
                    val intro = (data?.get("intro") as? String) ?: ""
                    // The member id arrives as a Double; a missing or non-positive id counts as
                    // not matched.
                    val memberId = (data?.get("memberId") as? Double)?.toLong() ?: 0L
                    val name = (data?.get("memberName") as? String) ?: ""
                    // Both an intro and a matched member are required before a preview with a save
                    // button is offered.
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
        // Builds the preview card with the intro, a save button bound to memberId, and a button
        // that puts the raw story back into the input field.
        val density = resources.displayMetrics.density
        // Converts dp to pixels. At density 3.0, dp(12) gives 36 px.
        fun dp(v: Int): Int = (v * density).toInt()
        val row = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.START
            setPadding(0, dp(6), 0, dp(6))
        }
        row.addView(TextView(this).apply {
            text = "仙"; textSize = 14f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(0xFF6B4A1F.toInt()); gravity = android.view.Gravity.CENTER
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(0xFFF3E1BC.toInt()); setStroke(dp(1), 0xFFD9BE89.toInt())
            }
            layoutParams = android.widget.LinearLayout.LayoutParams(dp(32), dp(32)).apply { marginEnd = dp(8) }
        })
        val card = android.widget.LinearLayout(this).apply { orientation = android.widget.LinearLayout.VERTICAL }
        card.addView(TextView(this).apply {
            text = "谱小仙 · $memberName 的简介"; textSize = 12f
            typeface = Typeface.DEFAULT_BOLD; setTextColor(0xFF8A7A6A.toInt())
            setPadding(dp(4), 0, 0, dp(4))
        })
        card.addView(TextView(this).apply {
            text = intro; textSize = 14.5f; setTextColor(0xFF3F322A.toInt())
            setLineSpacing(dp(5).toFloat(), 1f)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            maxWidth = (resources.displayMetrics.widthPixels * 0.74f).toInt()
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(0xFFFFFFFF.toInt()); cornerRadius = dp(14).toFloat()
                setStroke(dp(1), 0xFFEFE4D2.toInt())
            }
            setTextIsSelectable(true)
        })
        val actions = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            setPadding(dp(4), dp(6), 0, 0)
        }
        // Small pill buttons; the primary one is filled, the other outlined.
        fun actBtn(label: String, primary: Boolean, onClick: () -> Unit) = TextView(this).apply {
            text = label; textSize = 12f
            setTextColor(if (primary) 0xFFFFFFFF.toInt() else 0xFF6A5CDF.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(dp(12), dp(6), dp(12), dp(6))
            background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = dp(12).toFloat(); if (primary) setColor(0xFF6A5CDF.toInt()) else { setColor(0xFFEFE9FB.toInt()); setStroke(dp(1), 0xFF6A5CDF.toInt()) }
            }
            setOnClickListener { onClick() }
            layoutParams = android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(8) }
        }
        // Created with an empty action because the real save action needs the button itself, so it
        // is attached just below.
        val saveBtn = actBtn("保存到「$memberName」的简介", primary = true) {}
        // Puts the story back in the input field without sending; the user's next send goes
        // through sendQuestion's story checks again.
        val regenBtn = actBtn("重新整理", primary = false) { binding.etQuestion.setText(rawStory); binding.etQuestion.requestFocus(); scrollToBottom() }
        // 「保存」：写入该成员的简介；成功后禁用按钮防重复，失败保留按钮可重试
        saveBtn.setOnClickListener {
            // Disabled and relabelled before the request so repeated taps cannot send the save
            // twice; IntroSaveCallback receives the button and handles the reply.
            saveBtn.isEnabled = false; saveBtn.text = "保存中…"
            // Saves into the matched member's biography field, not the family's.
            val body = mapOf("memberId" to memberId, "userId" to session.userId, "field" to "biography", "content" to intro)
            RetrofitClient.getApi().aiSaveContent(body).enqueue(IntroSaveCallback(this, saveBtn, memberName))
        }
        actions.addView(saveBtn); actions.addView(regenBtn)
        card.addView(actions)
        row.addView(card)
        binding.llMessages.addView(row)
        scrollToBottom()
        // Stored as a result card titled with the member name; after a restore it has no save
        // buttons.
        persistMessage("result", intro, "", "$memberName 的简介")
    }

    /**
     * Picks the saver by the capability's saveField; an unknown field calls onDone with an empty
     * string and saves nothing.
     */
    fun autoSave(cap: Capability, content: String, onDone: (String) -> Unit) {
        when (cap.saveField) {
            "surnameOrigin", "postscript", "fanli", "familyRule" -> saveToFamilyField(cap.saveField, content, onDone)
            "preface" -> savePreface(content, onDone)
            "biography" -> saveToMember(content, onDone)
            else -> onDone("")
        }
    }

    /** 写入本家谱文本字段（姓氏源流/后记/凡例/家规） */
    private fun saveToFamilyField(field: String, content: String, onDone: (String) -> Unit) {
        // Family-level text is saved by familyId with the field name given by the capability.
        val body = mapOf("familyId" to familyId, "userId" to session.userId, "field" to field, "content" to content)
        RetrofitClient.api.aiSaveContent(body).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val r = response.body()
                runOnUiThread {
                    // The success text starts with "已自动", which addResultBubble uses to colour it
                    // green.
                    if (r != null && r["code"] == 200.0) onDone("已自动保存到本谱「${fieldName(field)}」")
                    else onDone("未能保存：${r?.get("msg") ?: "请确认你是编委会成员"}")
                }
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) { runOnUiThread { onDone("未能保存：${t.message}") } }
        })
    }

    /** 写入祖先人物简介（该祖先成员的 biography） */
    private fun saveToMember(content: String, onDone: (String) -> Unit) {
        // With no ancestor loaded there is nothing to save into, so an empty status is returned.
        if (ancestorId <= 0) { onDone(""); return }
        val body = mapOf("memberId" to ancestorId, "userId" to session.userId, "field" to "biography", "content" to content)
        RetrofitClient.api.aiSaveContent(body).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val r = response.body()
                runOnUiThread {
                    // The name is read when the reply arrives, so it reflects the ancestor fields
                    // at that moment.
                    if (r != null && r["code"] == 200.0) onDone("已自动保存到「$ancestorName」的简介")
                    else onDone("未能保存：${r?.get("msg") ?: "请确认你是编委会成员"}")
                }
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) { runOnUiThread { onDone("未能保存：${t.message}") } }
        })
    }

    // ---------- 生成家谱体玉谱简介（多步会话） ----------

    private fun openStoryDialog() {
        // Needs both a family and at least one loaded member, since step 70 searches memberBriefs.
        if (familyId <= 0) { toast("还没有家谱"); return }
        if (memberBriefs.isEmpty()) { toast("家谱里还没有成员"); return }
        // State 70 asks for the member; handleStoryStep takes it from here.
        cfStep = 70
        addBubble("好，我们给谁写简介？\n说谱里那个人的名字就行（比如：王建国）。", false, "")
    }

    private fun handleStoryStep(answer: String) {
        val input = answer.trim()
        // Every reply in this flow is persisted.
        fun reply(t: String) = addBubble(t, false, "")
        when (cfStep) {
            70 -> {
                // "跳过" or "算了" anywhere in the answer ends the flow.
                if (input.contains("跳过") || input.contains("算了")) { cfStep = CF_IDLE; reply("好，那以后再说。"); return }
                // An exact name wins; otherwise the longest listed name contained in the input, so
                // "王建国" picks "王建国" even if "王建" is listed first.
                val found = memberBriefs.firstOrNull { input == it.second }
                    ?: memberBriefs.filter { input.contains(it.second) }.maxByOrNull { it.second.length }
                // No match keeps the state at 70 so the next answer is tried again.
                if (found == null) {
                    reply("谱里没找到「$input」。说全名试试，或者回「跳过」。")
                    return
                }
                storyMemberId = found.first; storyMemberName = found.second
                cfStep = 71
                reply("好，现在讲讲「${found.second}」的事 —— 想到什么说什么，越细越好：\n哪年生的、做过什么、脾气怎么样、有什么本事、家里人怎么记得他……\n（可以点 🎤 说，说完我接着整理）")
            }
            71 -> {
                // Fewer than eight characters is rejected as too little to write from, and the
                // state stays at 71.
                if (input.length < 8) { reply("再多讲一点（至少几句话），我好整理成一段完整的简介。"); return }
                storyText = input
                // The state stays at 71 while the request runs; only a returned intro moves it to
                // 72.
                generateStoryIntro()
            }
            72 -> {
                // Only an answer that isYes accepts saving; anything else, including "重写", goes
                // back to 71 for a new story.
                if (isYes(input)) { cfStep = CF_IDLE; saveStoryIntro() } else { cfStep = 71; reply("那我们再讲一遍，这次多讲点细节。") }
            }
            else -> { cfStep = CF_IDLE }
        }
    }

    private fun generateStoryIntro() {
        // The progress hint is not persisted and is later overwritten with the outcome.
        val hint = addBubble("我正在把这段整理成家谱体简介…", false, "", false)
        // Unlike handleStoryToIntro, the chosen member id is sent, so the server does not have to
        // guess the member.
        val body = mapOf("familyId" to familyId, "memberId" to storyMemberId, "userId" to session.userId, "text" to storyText)
        RetrofitClient.api.aiStoryToIntro(body).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val r = response.body()
                runOnUiThread {
                    // Missing data, a missing intro or a non-string intro all give an empty
                    // string.
                    val intro = ((r?.get("data") as? Map<*, *>)?.get("intro") as? String) ?: ""
                    // On failure the state returns to 71, so the user's next message is treated as
                    // a retold story.
                    if (intro.isNullOrEmpty()) { hint.text = "${r?.get("msg") ?: "没整理出来，再讲一次试试"}"; cfStep = 71; return@runOnUiThread }
                    storyIntro = intro
                    hint.text = "整理好了，您听听像不像他："
                    addBubble(intro, false, "依据：$storyMemberName")
                    // State 72 waits for the yes or retell answer.
                    cfStep = 72
                    addBubble("这段简介存到「$storyMemberName」名下吗？回「是」就存，回「重写」再讲一遍。", false, "")
                }
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                runOnUiThread { hint.text = "网络错误：${t.message}"; cfStep = 71 }
            }
        })
    }

    private fun saveStoryIntro() {
        // Saves the confirmed intro into the chosen member's biography field.
        val body = mapOf("memberId" to storyMemberId, "userId" to session.userId, "field" to "biography", "content" to storyIntro)
        RetrofitClient.api.aiSaveContent(body).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val r = response.body()
                runOnUiThread {
                    // A successful save reloads the tree so memberBriefs and the ancestor fields
                    // reflect the server's current data.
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

        private fun dpToPx(d: Float, v: Int): Int = (v * d).toInt()
        private fun introDone() {}
        private fun introToStory(a: AiAssistantActivity, text: String) { a.handleStoryToIntro(text) }

        /** 把简介直接存到该成员的 biography，按钮在请求期间不可点 */
        private fun introSave(button: TextView, memberId: Long, a: AiAssistantActivity, content: String, memberName: String) {
            button.text = "保存中…"
            button.isEnabled = false
            val body = mapOf("memberId" to memberId, "userId" to a.session.userId, "field" to "biography", "content" to content)
            RetrofitClient.api.aiSaveContent(body).enqueue(IntroSaveCallback(a, button, memberName))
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

    /** Creates the AI preface, or updates the existing one whose title contains "AI". */
    @Suppress("UNCHECKED_CAST")
    private fun savePreface(content: String, onDone: (String) -> Unit) {
        // Lists the family's prefaces first; the first one whose title contains "AI" is updated,
        // otherwise a new one is created. The saved title "谱序（AI 生成）" itself contains "AI", so
        // later saves update that preface instead of adding more.
        val uid = session.userId
        RetrofitClient.api.prefaceList(familyId, uid).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val resp = response.body() as? Map<String, Any?>
                var existingId = 0L
                if (resp?.get("code") == 200.0) {
                    // The list is accepted under data.list or as data itself, otherwise treated as
                    // empty.
                    val list = ((resp["data"] as? Map<String, Any?>)?.get("list") as? List<*>)
                        ?: (resp["data"] as? List<*>)
                        ?: emptyList<Any?>()
                    for (item in list) {
                        val preface = item as Map<String, Any?>
                        val title = preface["title"] as? String ?: ""
                        if (title.contains("AI")) {
                            // An id that is missing or not a Double leaves existingId at 0, which
                            // leads to a create.
                            existingId = (preface["id"] as? Double)?.toLong() ?: 0L
                            break
                        }
                    }
                }
                val nickname = session.nickname
                // Falls back to a committee label when the user has no nickname.
                val author = if (nickname.isEmpty()) "本族编委会" else nickname
                // Today's date in yyyy-MM-dd form, for example 2024-03-05 style text.
                val date = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
                val params = mutableMapOf<String, Any>(
                    "familyId" to familyId,
                    "userId" to uid,
                    "title" to "谱序（AI 生成）",
                    "author" to author,
                    "prefaceDate" to date,
                    "content" to content
                )
                // The id is sent only for an update; without it the server creates a new preface.
                if (existingId > 0L) params["id"] = existingId
                val saveCall = if (existingId > 0L) RetrofitClient.api.updatePreface(params)
                               else RetrofitClient.api.createPreface(params)
                // The existing id goes to PrefaceSaveCallback inside a LongRef together with
                // onDone.
                saveCall.enqueue(PrefaceSaveCallback(this@AiAssistantActivity, onDone, Ref.LongRef().also { it.element = existingId }))
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                // If the list cannot be read nothing is saved and the failure is reported through
                // onDone.
                runOnUiThread { onDone("未能读取谱序列表：${t.message}") }
            }
        })
    }

    /**
     * Display names for the family text fields; any other field is shown by its raw key.
     */
    private fun fieldName(field: String): String = when (field) {
        "postscript" -> "后记"
        "surnameOrigin" -> "姓氏源流"
        "fanli" -> "凡例"
        "familyRule" -> "家风家训"
        else -> field
    }

    /** Fetches the user's profile once, then runs the callback on the UI thread. */
    private fun loadProfileIfNeeded(onLoaded: () -> Unit) {
        // Answers straight away once loaded, so later create flows do not fetch the profile again.
        if (profileLoaded) { onLoaded(); return }
        val uid = session.userId
        // With no logged-in user the callback still runs, with empty profile values.
        if (uid <= 0) { onLoaded(); return }
        RetrofitClient.api.userProfile(uid).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                @Suppress("UNCHECKED_CAST")
                val resp = response.body() as? Map<String, Any?>
                if (resp?.get("code") == 200.0) {
                    @Suppress("UNCHECKED_CAST")
                    val data = resp["data"] as? Map<String, Any?>
                    @Suppress("UNCHECKED_CAST")
                    val user = (data?.get("user") as? Map<String, Any?>) ?: data
                    if (user != null) {
                        profileSurname = user["surname"] as? String ?: ""
                        profileRegion = user["region"] as? String ?: ""
                    }
                }
                // Marked loaded even when the code is not 200, so a failed profile is not retried.
                profileLoaded = true
                runOnUiThread { onLoaded() }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                profileLoaded = true
                runOnUiThread { onLoaded() }
            }
        })
    }

    /**
     * Starts the family creation chat flow. Surname, hall name, region and family name
     * found in [seed] are used as suggestions.
     */
    private fun startCreateFamilyFlow(seed: String = "") {
        // Resets the cf answers so a previous attempt's values do not leak into this one.
        cfStep = CF_IDLE
        cfSurname = ""; cfName = ""; cfRegion = ""; cfHall = ""
        cfFirst = ""
        cfSuggestedName = ""
        if (seed.isNotEmpty()) {
            // Prefill from free-form input; the values are still confirmed with the user.
            val surMatch = Regex("([\\u4e00-\\u9fa5])氏").find(seed)
            if (surMatch != null) cfSurname = surMatch.groupValues[1]
            if (cfSurname.isEmpty()) {
                val m = Regex("姓([\\u4e00-\\u9fa5])").find(seed)
                if (m != null) cfSurname = m.groupValues[1]
            }
            // Needs the word 堂号, for example "堂号是汝南堂" gives 汝南堂.
            val hallMatch = Regex("堂号(?:是|为)?([\\u4e00-\\u9fa5]{2,6}堂)").find(seed)
            if (hallMatch != null) cfHall = hallMatch.groupValues[1]
            // Needs an administrative suffix, for example "河南省洛阳市" gives "河南省洛阳市".
            val regionMatch = Regex("([\\u4e00-\\u9fa5]{2,8}(?:省|市|县|区)[\\u4e00-\\u9fa5]{0,10})").find(seed)
            if (regionMatch != null) cfRegion = regionMatch.groupValues[1].trim()
            // Takes the first run of up to twelve letters or digits ending in 家谱.
            val nameMatch = Regex("([\\u4e00-\\u9fa5A-Za-z0-9]{2,12}家谱)").find(seed)
            if (nameMatch != null) cfName = nameMatch.groupValues[1]
        }
        addBubble("好，我们边聊边建，很快就好了。", false, "")
        // The profile supplies the surname and region suggestions.
        loadProfileIfNeeded { askStep(1) }
    }

    /** Asks the question of the given step; an unknown step creates the family. */
    private fun askStep(step: Int) {
        // Set before the question is drawn so the user's reply is routed to this step.
        cfStep = step
        when (step) {
            1 -> {
                // A surname prefilled from the seed beats the profile one.
                val seed = if (cfSurname.isNotEmpty()) cfSurname else profileSurname
                if (seed.isNotEmpty()) {
                    cfSurname = seed
                    // The wording mentions the profile only when the suggestion equals the profile
                    // surname.
                    val howFound = if (seed == profileSurname) "您资料里的" else ""
                    addBubble("${howFound}姓氏是「$seed」，新家谱就用这个姓氏吗？\n（不是的话，把正确的姓氏告诉我）", false, "")
                } else addBubble("先问一句：新家谱的姓氏是什么？（比如：郑）", false, "")
            }
            2 -> {
                // Recomputed on every ask so it reflects the latest surname and region; a plain
                // yes at step 2 accepts this value.
                cfSuggestedName = suggestFamilyName(cfRegion.ifEmpty { profileRegion }, cfSurname)
                if (cfName.isNotEmpty()) {
                    addBubble("家谱名用「$cfName」可以吗？\n（要改就直接说新名字）", false, "")
                } else {
                    addBubble("家谱的名字想叫什么？\n我按您的姓氏和地址建议叫「$cfSuggestedName」，可以吗？\n（想自己起名，直接说出来就行）", false, "")
                }
            }
            3 -> {
                // A region prefilled from the seed beats the profile region.
                val seed = if (cfRegion.isNotEmpty()) cfRegion else profileRegion
                if (seed.isNotEmpty()) {
                    cfRegion = seed
                    val howFound = if (seed == profileRegion) "您资料里的地址" else "地址"
                    addBubble("${howFound}是「$seed」，家谱地址就用这个吗？\n（要改就说出新的省市）", false, "")
                } else addBubble("这部家谱的地址是哪个省/市？（比如：河南省洛阳市）", false, "")
            }
            4 -> {
                val seed = cfHall
                addBubble(
                    if (seed.isNotEmpty()) "堂号用「$seed」对吗？（不对就说新的，或者回「跳过」）"
                    else "有堂号吗？比如「荥阳堂」「三槐堂」。\n没有就说「跳过」。",
                    false, ""
                )
            }
            // The last question before the family is created; its answer goes to createFamilyNow.
            5 -> {
                addBubble(
                    "最后一项：第一位入谱的祖先叫什么名字？\n不知道就说「跳过」，以后随时能补。",
                    false, ""
                )
            }
            // Asked only after the family exists and no ancestor was given at step 5.
            6 -> {
                addBubble(
                    "现在要不要把「入谱第一人」加进去？\n\n" +
                    "说明一下：入谱第一人就是这部家谱里记载的**最早的那位祖先**（也就是「始祖」）。" +
                    "整棵家谱树都从他往下长 —— 后面每个人的父子关系，最后都能追到他。\n\n" +
                    "要的话回「要」；暂时不加回「跳过」，以后随时能补。",
                    false, ""
                )
            }
            7 -> {
                addBubble(
                    "他叫什么名字？说全名就行，比如：" + cfSurname + "忠义。",
                    false, ""
                )
            }
            8 -> {
                addBubble(
                    "他（她）是男是女？直接回「男」或「女」。",
                    false, ""
                )
            }
            9 -> {
                addBubble(
                    "他大概哪一年生的？比如 1900。\n不知道就说「不知道」，我按未记录入。",
                    false, ""
                )
            }
            // Steps 20 and 21 belong to the identity claim, 30 to the help follow-up and 40 to the
            // writing checklist.
            20 -> {
                addBubble(
                    "谱里的名字是哪一位？说名字就行。",
                    false, ""
                )
            }
            21 -> {
                addBubble(
                    "有几位同名，您是哪一位？可以直接说第几世。",
                    false, ""
                )
            }
            30 -> {
                addBubble(if (pendingHelpAction == "create") "好，那我们开始建谱。先说：新家谱的姓氏是什么？"
                          else "好，那我们开始加人。这个人叫什么名字？说全名，比如：王建国",
                    false, "")
            }
            40 -> {
                addBubble("还想写哪一项？回「谱序」「凡例」「家训」「源流」「后记」，或者回「跳过」。",
                    false, "")
            }
            else -> createFamilyNow()
        }
    }


    /**
     * Handles one answer for the cfStep states that sendQuestion does not send to the add, delete
     * or story flows.
     */
    private fun handleCreateFamilyStep(answer: String) {
        val s = answer.trim()
        // A yes is computed once and reused by several steps below.
        val yes = isYes(s)
        // A refusal is any answer containing 跳过, 不知道 or 算了, or exactly "没有" or "无".
        val refuseAll = s.contains("跳过") || s == "没有" || s == "无" || s.contains("不知道") || s.contains("算了")
        when (cfStep) {
            20 -> { // 认领：按姓名在谱里找本人；唯一 → 直接认领；多个同名/相近 → 列出候选让用户选
                if (refuseAll) {
                    cfStep = CF_IDLE
                    // Skipping records a timestamp so this family is not asked again for 24 hours.
                    markClaimSkipped(familyId)
                    addBubble("好，那先不认证。以后想认证，跟我说「我要认领本人」就行。", false, "")
                    return
                }
                // 只保留汉字，与谱中成员姓名互相包含即算匹配
                val norm = StringBuilder()
                // Only characters in '一'..'龥' are kept, so an answer with no Chinese characters
                // gives an empty key, which matches no one.
                for (ch in s) if (ch in '一'..'龥') norm.append(ch)
                val key = norm.toString()
                // Names match when either contains the other; for example the key "我是王建国" contains
                // "王建国", and the key "建国" is contained in "王建国", so both find that member.
                val matches = if (key.isEmpty()) emptyList() else memberBriefs.filter { (_, nm, _) ->
                    nm.contains(key) || key.contains(nm)
                }
                when {
                    matches.isEmpty() -> addBubble("谱里没找到叫「$key」的族人。说准一点（全名），或者回「跳过」。", false, "")
                    // A single match is claimed without a further question.
                    matches.size == 1 -> doClaim(matches[0].first, matches[0].second, matches[0].third)
                    else -> {
                        // Labels keep the generation number so step 21 can match an answer such as
                        // "3世".
                        claimCandidates = matches.map { (mid, nm, gen) -> mid to "$nm（第${gen}世）" }
                        cfStep = 21
                        // Lists every candidate and moves to step 21.
                        addBubble("谱里有 ${matches.size} 位同名/相近：${matches.joinToString("、") { "${it.second}（第${it.third}世）" }}\n您是哪一位？说第几世就行。", false, "")
                    }
                }
                return
            }
            21 -> { // 认领：选同名候选（多个同名时）
                // Picks up a number followed by 世 and compares it as text with each candidate
                // label.
                val genM = Regex("([0-9一二三四五六七八九十]+)世").find(s)
                val idx = claimCandidates.indexOfFirst { (_, nm) ->
                    genM != null && nm.contains("${genM.groupValues[1]}世")
                }
                if (idx >= 0) {
                    // The id comes from the candidate; doClaim only uses the name and generation
                    // for its message.
                    val (mid, nm) = claimCandidates[idx]
                    // The label is "name（第N世）", so the name is cut at "（". The generation comes
                    // from memberBriefs.
                    doClaim(mid, nm.substringBefore("（"), memberBriefs.firstOrNull { it.first == mid }?.third ?: 0)
                } else {
                    // An unrecognised answer ends the claim without recording a skip, so it can be
                    // asked again later.
                    cfStep = CF_IDLE
                    addBubble("没听清第几世，先不认证了。以后说「我要认领本人」再试。", false, "")
                }
                return
            }
            30 -> { // 确认待办动作：建谱或添加成员
                // Read and cleared first so this follow-up cannot fire twice.
                val action = pendingHelpAction
                pendingHelpAction = ""
                // Besides isYes, any answer containing 要, 好 or 开始 counts as agreement.
                if (isYes(s) || s.contains("要") || s.contains("好") || s.contains("开始")) {
                    // "create" restarts the family flow with no seed; anything else starts the add
                    // flow at the name question.
                    if (action == "create") startCreateFamilyFlow() else handleAddMember("")
                } else {
                    cfStep = CF_IDLE
                    addBubble("好，需要的时候再叫我。", false, "")
                }
                return
            }
            40 -> { // 追问要写的谱文：回 跳过/不用/以后 则收尾；否则按意图选一项去写
                // A refusal, 不用 or 以后 ends the checklist with a note on where these texts can be
                // edited later.
                if (refuseAll || s.contains("不用") || s.contains("以后")) {
                    cfStep = CF_IDLE
                    addBubble("好，那先不写。以后想补，记住这两个地方就行：\n· **谱序 / 凡例 / 后记 / 家训 / 姓氏源流** → 家谱详情 →「修改家谱」\n· **族人的生平、简介** → 点进那个人 →「编辑」\n也可以随时回来跟我说「帮我写谱序」「法例重写一下」，我一样能办。", false, "")
                    return
                }
                // Branches are tested in order, so an answer mentioning both 凡例 and 序 picks the
                // preface; any 序 counts.
                val picked = when {
                    s.contains("谱序") || s.contains("序") -> capabilities.find { it.title == "写谱序" }
                    s.contains("凡例") -> capabilities.find { it.title == "撰凡例" }
                    s.contains("家训") || s.contains("家规") -> capabilities.find { it.title == "家风家训" }
                    s.contains("源流") || s.contains("由来") -> capabilities.find { it.title == "姓氏源流" }
                    s.contains("后记") -> capabilities.find { it.title == "写后记" }
                    else -> null
                }
                if (picked == null) {
                    addBubble("没听清要写哪一项。可以回：谱序 / 凡例 / 家训 / 源流 / 后记，或者回「跳过」。", false, "")
                    return
                }
                // Runs the chosen capability and stays at 40 so the user can pick another one.
                runCapability(picked)
                cfStep = 40
                addBubble("这一项写好并保存后会出现在对话里。还要写别的吗？回选项名，或回「跳过」。", false, "")
                return
            }
            1 -> { // AI问姓氏：可答「对/可以」用建议姓氏，也可直接给出姓氏
                // A yes keeps the suggested surname; otherwise the reply is parsed, and when
                // nothing is found the earlier suggestion or the profile surname is kept. For
                // example "姓郑" gives 郑.
                cfSurname = when {
                    yes && cfSurname.isNotEmpty() -> cfSurname
                    else -> extractSurname(s).ifEmpty { cfSurname.ifEmpty { profileSurname } }
                }
                if (cfSurname.isEmpty()) {
                    addBubble("没听清姓氏，能再说一次吗？比如：郑", false, "")
                    return
                }
                // Clearing cfName means step 2 always offers the name built from the surname and
                // region.
                cfName = ""
                askStep(2)
                return
            }
            2 -> { // AI问家谱名：答「对/可以」用建议名，或直接给出名字
                // A yes takes cfName if set, otherwise the suggestion; any other reply is used as
                // the name itself.
                var name = when {
                    yes && cfName.isNotEmpty() -> cfName
                    yes -> cfSuggestedName
                    else -> if (s.contains("谱")) s else s
                }
                if (name.isEmpty()) {
                    addBubble("家谱名还没定，说一个吧～", false, "")
                    return
                }
                // Names without 谱 get a suffix: "周" becomes "周氏家谱" and "周氏" becomes "周氏家谱".
                if (!name.contains("谱")) {
                    name = if (name.contains("氏")) "${name}家谱" else name + "氏家谱"
                }
                cfName = name
                askStep(3)
                return
            }
            3 -> { // 通行地址：答「对/可以」用建议地址，或直接给（省市）
                // A yes takes the suggested region; any other reply is parsed by extractRegion,
                // which falls back to all of its Chinese characters.
                val region = if (yes) {
                    cfRegion.ifEmpty { profileRegion }
                } else {
                    extractRegion(s)
                }
                // Empty only when the reply had no Chinese characters and no suggestion was
                // accepted.
                if (region.isEmpty()) {
                    addBubble("地址还没定，说个省市吧（比如：河南省洛阳市）", false, "")
                    return
                }
                cfRegion = region
                askStep(4)
                return
            }
            4 -> { // 郡望/堂号可跳过
                // A refusal clears the hall, a yes keeps a prefilled one, anything else must
                // contain a name ending in 堂 or the hall stays empty.
                cfHall = if (refuseAll) "" else if (yes && cfHall.isNotEmpty()) cfHall else extractHall(s)
                askStep(5)
                return
            }
            5 -> { // 始祖姓名（可跳过），随后建谱
                // A refusal leaves cfFirst empty, which later sends the user to step 6 after
                // creation.
                cfFirst = if (refuseAll) "" else extractPersonName(s, cfSurname)
                // Creation starts right after this answer; steps 6–9 only run once the family
                // exists.
                createFamilyNow()
                return
            }
            6 -> { // 是否录入始祖信息
                // Agreement needs no refusal words plus a yes or 要.
                if (!refuseAll && (yes || s.contains("要"))) {
                    askStep(7)
                } else {
                    cfStep = CF_IDLE
                    addBubble("好，那先空着。以后想加，直接说「加一个" + cfSurname + "某某，第一世」就行。", false, "")
                    // The checklist follows with the ancestor marked as not done.
                    showCompleteChecklist(false)
                }
                return
            }
            7 -> { // 始祖姓名（至少两个字，最多取 12 个字）
                // Parsed first; when fewer than two characters remain, the raw reply without line
                // breaks is used instead.
                var nm = extractPersonName(s, cfSurname)
                if (nm.length < 2) nm = s.replace("\n", "").trim()
                if (nm.length < 2) {
                    addBubble("名字太短了，说全名吧（至少两个字）。", false, "")
                    return
                }
                // Names longer than twelve characters are cut to twelve.
                if (nm.length > 12) nm = nm.substring(0, 12)
                cfAncestorName = nm
                askStep(8)
                return
            }
            8 -> { // 性别
                // Any 女 in the answer means female; everything else is stored as male.
                cfAncestorGender = if (s.contains("女")) 2 else 1
                askStep(9)
                return
            }
            9 -> { // 生年（可跳过）→ 真落库，完成
                // Only years 1800–2099 count; for example "大概1900年" gives "1900-01-01", and "不知道"
                // gives an empty birth date.
                val yr = Regex("(18\\d{2}|19\\d{2}|20\\d{2})").find(s)?.value
                cfAncestorBirth = if (yr != null) "$yr-01-01" else ""
                // The ancestor is created right after the birth answer; there is no confirmation
                // step.
                createAncestorNow()
                return
            }
            else -> cfStep = CF_IDLE
        }
    }

    /**
     * Returns to idle first so the user's next message is not taken as a step answer while the
     * request runs.
     */
    private fun createFamilyNow() {
        cfStep = CF_IDLE
        val userId = session.userId
        addBubble("好，我这就建：\n· 姓氏：$cfSurname\n· 谱名：$cfName\n· 地址：$cfRegion" +
            (if (cfHall.isNotEmpty()) "\n· 堂号：$cfHall" else "") + (if (cfFirst.isNotEmpty()) "\n· 始祖：$cfFirst" else ""), false, "")
        // The ancestor surname sent is the first character of cfFirst; generation and gender are
        // fixed at 1.
        val data = mutableMapOf<String, Any>("userId" to userId, "surname" to cfSurname, "name" to cfName,
            "region" to cfRegion, "hallName" to cfHall, "branch" to "", "visibility" to 1,
            "firstPersonSurname" to if (cfFirst.isNotEmpty()) cfFirst.take(1) else "",
            "firstPersonName" to cfFirst, "isSelf" to false, "generation" to 1, "gender" to 1,
            "surnameOriginImages" to emptyList<String>())
        RetrofitClient.api.createFamily(data).enqueue(object : Callback<Any> {
            override fun onResponse(c: Call<Any>, r: Response<Any>) {
                @Suppress("UNCHECKED_CAST") val b = r.body() as Map<String, Any?>?
                runOnUiThread {
                    if (b != null && b["code"] == 200.0) {
                        @Suppress("UNCHECKED_CAST") val fam = (b["data"] as? Map<String, Any?>)
                        // The new family's id arrives as a Double; 0 if missing.
                        val fid = (fam?.get("id") as? Double)?.toLong() ?: 0L
                        addBubble("✅ 建好了：《$cfName》。", false, "")
                        rememberTurn("assistant", "已创建家谱《$cfName》")
                        // The new id is set before reloading, so loadMyFamily selects the new
                        // family when it appears in the returned list.
                        familyId = fid; loadMyFamily()
                        // 未填始祖时接着问始祖
                        cfAncestorName = ""; cfAncestorGender = 1; cfAncestorBirth = ""
                        // With an ancestor named at step 5 the checklist follows with that item
                        // marked done; otherwise step 6 asks whether to add one.
                        if (cfFirst.isNotEmpty()) showCompleteChecklist(true) else askStep(6)
                    } else { addBubble("建谱失败：" + (b?.get("msg") ?: "请稍后再试"), false, "") }
                }
            }
            override fun onFailure(c: Call<Any>, t: Throwable) {
                runOnUiThread { addBubble("建谱失败：" + t.message, false, "") }
            }
        })
    }

    /**
     * Creates the generation-1 member from the answers of steps 7–9.
     */
    private fun createAncestorNow() {
        cfStep = CF_IDLE
        val full = cfAncestorName
        if (full.isEmpty()) { addBubble("名字没记下，稍后再加吧。", false, ""); return }
        val lastName: String; val given: String
        // The surname is cfSurname, or the first character when that is empty, and the given name
        // is the remainder; for example cfSurname 郑 and "郑忠义" give 郑 and 忠义.
        if (full.length > 1) { lastName = cfSurname.ifEmpty { full.take(1) }; given = if (full.length > lastName.length) full.substring(lastName.length) else "" }
        else { lastName = full; given = "" }
        // A birth year between 1 and 1959 marks the ancestor as deceased; for example "1900-01-01"
        // sends isAlive 0, while an empty birth sends 1.
        val deceased = cfAncestorBirth.length >= 4 && cfAncestorBirth.substring(0,4).toIntOrNull()?.let { it in 1..1959 } == true
        addBubble("好，这就把「${full}」按第一世录进去…", false, "", false)
        val data = mutableMapOf<String, Any>("familyId" to familyId, "userId" to session.userId, "name" to full,
            "surname" to lastName, "givenName" to given, "gender" to cfAncestorGender,
            "generation" to 1, "generationName" to "", "birthDate" to cfAncestorBirth,
            "deathDate" to "", "isAlive" to if (deceased) 0 else 1, "region" to cfRegion,
            "intro" to "", "avatar" to "", "photos" to emptyList<String>())
        RetrofitClient.api.memberCreate(data).enqueue(object : Callback<Any> {
            override fun onResponse(c: Call<Any>, r: Response<Any>) {
                @Suppress("UNCHECKED_CAST") val b = r.body() as Map<String, Any?>?
                runOnUiThread {
                    if (b != null && b["code"] == 200.0) {
                        addBubble("✅ 入谱第一人已记入：「${full}」（第一世）。\n现在这部谱有第 1 世了。接着可以：\n· 说「加一个${lastName}某某，第二世」加下一代\n· 说「写一篇谱序」让我起稿", false, "")
                        rememberTurn("assistant", "已录入入谱第一人 ${full}")
                        // Reloading the tree makes the new member the ancestor for capabilities,
                        // and the member counter moves toward its next milestone.
                        loadAncestor(); bumpMemberAdd(); showCompleteChecklist(true)
                    } else {
                        addBubble("录入失败：" + (b?.get("msg") ?: "请稍后再试") + "（可稍后说「加一个${full}，第一世」重试）", false, "")
                    }
                }
            }
            override fun onFailure(c: Call<Any>, t: Throwable) {
                runOnUiThread { addBubble("录入失败：" + t.message, false, "") }
            }
        })
    }

    /** 是否为询问功能用法的求助问题：既含提问词，又含功能关键词 */
    private fun isHelpQuestion(q: String): Boolean = (q.contains("怎么") || q.contains("如何") || q.contains("不懂") || q.contains("不会") || q.contains("教我") || q.contains("在哪") || q.contains("怎么弄") || q.contains("步骤") || q.contains("什么意思") || q.contains("是什么") || q.contains("能不能")) &&
        (listOf("录入","添加","加人","族人","认领","认证","本人","编委会","会长","册谱","谱序","导出","打印","建谱","新建","口述","简介","收费","多少钱","会员","名额").any { q.contains(it) })

    /**
     * The first matching branch wins; for example "怎么认领本人" answers about claiming. Only the create
     * and add answers set a follow-up action.
     */
    private fun answerHelp(q: String) {
        val (title, body, action) = when {
            q.contains("认领") || q.contains("认证") || q.contains("本人") ->
                Triple("「本人认证」是什么",
                    "就是**认领您在谱里的那个位置**：\n① 我把您和谱里某位族人绑定\n② 之后您的头像、简介会显示在那位族人的位置\n③ 您也能以族人的身份被其他人看到\n\n操作：可以对我说「我是王建国」（说谱里的名字），我帮您认领。",
                    "")
            q.contains("编委会") || q.contains("会长") ->
                Triple("编委会是什么",
                    "编委会 = 负责修这部谱的人（会长/副会长/委员）。\n· 会长：发起人，权限最高\n· 只有编委会能改家谱资料、加人、删人\n\n要让别人一起修谱：在「家谱详情 → 编委会」里邀请他。",
                    "")
            q.contains("册谱") || q.contains("导出") || q.contains("打印") ->
                Triple("怎么看/导出册谱",
                    "家谱详情页点「**查看册谱**」，会自动排版成书：\n封面 → 谱序 → 凡例 → 世系图 → 班辈表 → 后记\n可以直接在手机上翻看。",
                    "")
            q.contains("收费") || q.contains("多少钱") || q.contains("会员") || q.contains("名额") ->
                Triple("关于收费",
                    "录入族人会消耗「入谱名额」，成为会员后名额更多。\n具体在「我的 → 会员」里看当前名额。",
                    "")
            q.contains("口述") || q.contains("简介") ->
                Triple("怎么给族人写简介",
                    "两种方式：\n① 点下方「📖 口述成文」：选人 → 讲他的事 → 我整理成家谱体简介 → 保存\n② 直接在这里讲：例如「王建国，1949年生，当过村会计…」，我会自动帮你整理",
                    "")
            q.contains("建谱") || q.contains("新建") ->
                Triple("怎么新建一部家谱",
                    "两种方式：\n① 点下方「🏛 新建家谱」，我会一项项问您（姓氏、谱名、地址、堂号、始祖）\n② 或者直接说「新建周氏家谱，汝南堂，湖南长沙」",
                    "create")
            else ->
                Triple("怎么把族人录进家谱",
                    "三种方式，您挑一个顺手的：\n① **直接说**：「加一个王建国，第五世，1990年生」\n② 点下方「➕ 加一个人」，填表确认\n③ 已经有名单：批量添加（后面会支持粘贴 Excel）\n\n注意：加人前要先确认**父亲是谁**，世系才不会挂错。",
                    "add")
        }
        // Stored like any other answer so it stays in the history.
        addBubble("【$title】\n$body", false, "")
        if (action.isNotEmpty()) {
            // 给出的「怎么做」类回答，挂一个待执行动作，等用户答「要」就跳过去
            pendingHelpAction = action
            // State 30 lets handleCreateFamilyStep take the user's "要" as the go-ahead.
            cfStep = 30
            addBubble("要我现在带您做一遍吗？回「要」就开始，回「不用」就算了。", false, "")
        }
    }

    // ---------- 加人里程碑：每加 10 个人，把"本人认证"作为温和引导推给用户 ----------
    private fun bumpMemberAdd() {
        // Counts only members added through this screen and stores the count right away.
        memberAddCount++
        getSharedPreferences("ai_member_count", Context.MODE_PRIVATE)
            .edit().putInt("count", memberAddCount).apply()
        // Fires at 10, 20, 30 and so on, switching to the claim question at step 20.
        if (memberAddCount % 10 == 0) askClaimIdentity()
    }

    // 家谱丰富度清单：刚建好谱时调用，列 6 项让用户挑要写的（直接回关键词就开始续）
    private fun showCompleteChecklist(ancestorDone: Boolean) {
        // State 40 makes the next reply pick which text to write.
        cfStep = 40
        // The ancestor line is the only item that can show as done; the others always show as
        // open.
        val mark = { done: Boolean -> if (done) "✅" else "⬜" }
        addBubble(
            "家谱建好了，建议顺手把这几个**文字部分**补上，谱就更完整了：\n\n" +
            "${mark(ancestorDone)} ① 入谱第一人（始祖）\n" +
            "⬜ ② 谱序（序文）\n" +
            "⬜ ③ 凡例（收录规则）\n" +
            "⬜ ④ 家风家训\n" +
            "⬜ ⑤ 姓氏源流\n" +
            "⬜ ⑥ 后记\n\n" +
            "这些我都能帮您写（几秒钟就好），写完会自动存进这部家谱。\n" +
            "想先写哪一项？直接回「谱序」「凡例」「家训」「源流」「后记」；都先不写就回「跳过」。",
            false, "")
    }

    private fun askWhoAmI() {
        // Only asks when idle, so a dialogue already in progress is not interrupted by this
        // prompt.
        if (cfStep != CF_IDLE) return
        cfStep = 20
        addBubble(
            "您还没告诉我，咱们建的家谱里哪个是您。\n" +
            "您可以直接告诉我（说谱里的名字就行），我以后就记住了 —— 以后您打开，我就知道该把您当成谱里的哪一位。\n\n" +
            "（不想现在说，回「跳过」就行）",
            false, "")
    }

    // 跳过认证的谱 → 24 小时内不再追问（存在本地，重进 App 仍生效）
    private fun skipPrefs(): SharedPreferences = getSharedPreferences("ai_claim_skip", Context.MODE_PRIVATE)
    /**
     * Keys are "f" plus the family id; the window is 24*3600*1000 = 86,400,000 ms, so a skip 23
     * hours ago still counts and one 25 hours ago does not.
     */
    private fun skippedClaimRecently(familyId: Long): Boolean {
        val t = skipPrefs().getLong("f$familyId", 0L)
        return t > 0 && System.currentTimeMillis() - t < 24 * 3600 * 1000L
    }
    private fun markClaimSkipped(familyId: Long) {
        // Stored in its own preferences file so the skip survives restarts of the app.
        skipPrefs().edit().putLong("f$familyId", System.currentTimeMillis()).apply()
    }

    private fun askClaimIdentity() {
        // Sets step 20 directly, so the next reply goes to the name search in
        // handleCreateFamilyStep.
        cfStep = 20
        addBubble(
            "已经录入 $memberAddCount 位族人了 👍\n\n" +
            "顺便确认一件事：**您是咱们这部家谱里的哪一位？**\n\n" +
            "这一步叫「本人认证」—— 会把您的账号和谱里某位族人绑定，以后您的头像和简介就显示在那一位置上，也方便族人找到您。\n\n" +
            "说谱里的名字就行（比如：王建国）；不想现在认证就回「跳过」。",
            false, "")
    }

    /**
     * Returns to idle before the request, so the next message is free input whatever the outcome.
     */
    private fun doClaim(memberId: Long, memberName: String, gen: Int) {
        cfStep = CF_IDLE
        val body: Map<String, Any> = mapOf(
            "familyId" to familyId, "memberId" to memberId, "userId" to session.userId)
        RetrofitClient.api.memberClaimDirect(body).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val m = response.body()
                runOnUiThread {
                    if (m?.get("code") == 200.0) {
                        // Recording the claim here keeps a later applyFamily for this family from
                        // asking again.
                        claimedFamilyIds.add(familyId)
                        addBubble("✅ 认证成功：您是本部家谱**第 $gen 世的「$memberName」**。\n以后在族人页就能看到您了。", false, "")
                        rememberTurn("assistant", "已认证为 $memberName")
                    } else {
                        addBubble("认证失败：${m?.get("msg") ?: "请稍后再试"}", false, "")
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                runOnUiThread { addBubble("认证失败：${t.message}", false, "") }
            }
        })
    }

    // 含否定/改动字眼的一律不算同意，「没错」除外
    private fun isYes(s: String) =
        !(s.contains("不") || s.contains("不是") || s.contains("改") || s.contains("换") ||
            s.contains("别") || (s.contains("错") && !s.contains("没错"))) &&
        (s == "是" || s == "对" || s == "好" || s == "可以" || s == "行" || s == "嗯" ||
        s == "是的" || s == "对的" || s == "确定" || s == "没错" || s == "ok" ||
        s.contains("可以") || s.contains("就用") || s.contains("是的") || s.contains("没错"))

    // ── 建谱的意图抽取 ─────────────────────────────────────

    private fun extractSurname(s: String): String {
        // 「姓王」「王氏」
        Regex("姓([\\u4e00-\\u9fa5])").find(s)?.let { return it.groupValues[1] }
        // The "姓X" form is tried before "X氏"; for example "王氏" gives 王.
        Regex("([\\u4e00-\\u9fa5])氏").find(s)?.let { return it.groupValues[1] }
        // 单独一个汉字（用户只回复了姓）
        val pure = s.filter { it in '\u4e00'..'\u9fa5' }
        // Only a reply of exactly one Chinese character counts as a bare surname: "郑" gives 郑, but
        // "郑吧" gives an empty result.
        if (pure.length == 1) return pure
        return ""
    }

    private fun extractRegion(s: String): String {
        // 「陕西渭南」「陕西省渭南市澄城县」——抽第一段像样的行政地名
        val m = Regex("([\\u4e00-\\u9fa5]{2,10}(?:省|市|县|区)[\\u4e00-\\u9fa5]{0,10})").find(s)
        // For example "陕西省渭南市澄城县" is taken whole as the first administrative run.
        if (m != null) return m.groupValues[1].trim()
        // 兜底：把句子里所有汉字拼起来当地区
        val pure = s.filter { it in '\u4e00'..'\u9fa5' }
        // Without a suffix every Chinese character is joined, for example "在洛阳" becomes "在洛阳".
        return pure
    }

    private fun extractHall(s: String): String {
        // 抽「某某堂」这样的堂号
        Regex("([\\u4e00-\\u9fa5]{2,6}堂)").find(s)?.let { return it.groupValues[1] }
        // Empty when no name ending in 堂 is present, which leaves the hall blank.
        return ""
    }

    /**
     * Takes the first run of two to four Chinese characters and removes 叫, 是 and 名字 from it; for
     * example "叫郑忠义" gives "郑忠义".
     */
    private fun extractPersonName(s: String, surname: String): String {
        // 取第一段 2~4 个汉字，去掉常用引导词
        Regex("([\\u4e00-\\u9fa5]{2,4})").find(s)?.let { m ->
            return m.groupValues[1]
                .replace("叫", "").replace("是", "").replace("名字", "")
                .trim()
        }
        return ""
    }

    /** 拟家谱标题：地区缩写 + 姓氏 + "氏家谱"；没有姓氏时用"新家谱"。 */
    private fun suggestFamilyName(region: String, surname: String): String {
        // Without a surname the fixed "新家谱" is used and the region is ignored.
        val r = if (region.isEmpty()) "" else shortPlace(region)
        // For example region "河南省洛阳市" and surname 郑 give "河南洛阳郑氏家谱".
        return (if (surname.isEmpty()) "新家谱" else "${r}${surname}氏家谱")
    }

    /** "陕西省渭南市澄城县" → "陕西渭南澄城"；"清源镇" → "清源镇" */
    private fun shortPlace(region: String): String {
        // 自治区 is removed before 区; the other order would leave 自治 behind. For example "广西壮族自治区桂林市"
        // becomes "广西壮族桂林", which is exactly six characters.
        if (region.isEmpty()) return ""
        // 去掉行政单位字样
        val s = region
            .replace("省", "").replace("市", "").replace("自治区", "")
            .replace("特别行政区", "").replace("县", "").replace("区", "")
        // 最多留 6 个字
        return s.take(6)
    }

    // ── add（加人）解析与确认 ─────────────

    private fun resetAddDraft() {
        // Restores every draft field to the "not yet known" defaults that askAddNext checks.
        amName = ""; amSurname = ""; amGeneration = 0; amFatherId = 0; amFatherName = ""
        amGender = 0; amBirth = ""; amAlive = 1
    }

    /** 解析这句"想加谁"，把已说的要素分进草稿，再决定下一步问什么 */
    private fun handleAddMember(text: String) {
        // Needs a family because the new member must belong to one.
        if (familyId <= 0) { toast("还没有家谱"); return }
        // Any earlier unfinished draft is discarded on each new add request.
        resetAddDraft()
        val s = text.trim()
        // 太笼统（"加一个人"）就只回应，让族人说名字
        if (s.isEmpty() || s == "加一个人" || s == "加一个") {
            cfStep = CF_ADD_NAME
            addBubble("好，我们来加人。这个人叫什么名字？说全名就行，比如：王建国。", isUser = false, evidence = "")
            return
        }
        // Placeholder is not persisted and is overwritten with the outcome.
        val typing = addBubble("我把您说的整理成资料，稍等…", isUser = false, evidence = "", persist = false)
        val payload = mapOf(
            "familyId" to familyId,
            "text" to s,
            "userId" to session.userId
        )
        // The server parses the free text into member fields; the reply is mapped into the draft
        // below.
        RetrofitClient.api.aiParseMember(payload).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                runOnUiThread {
                    val data = response.body()?.get("data") as? Map<*, *>
                    val m = data?.get("member") as? Map<*, *>
                    if (m != null) {
                        val sur = textOf(m["surname"])
                        val given = textOf(m["givenName"])
                        // The name is surname plus given name, falling back to the server's full
                        // name field.
                        amName = sur + given
                        amSurname = sur
                        if (amName.isEmpty()) amName = textOf(m["name"])
                        // Any gender other than 1 or 2 stays 0 so askAddNext asks for it.
                        amGender = when (intOf(m["gender"])) { 1 -> 1; 2 -> 2; else -> 0 }
                        amGeneration = intOf(m["generation"])
                        amBirth = textOf(m["birthDate"])
                        amAlive = if (intOf(m["isAlive"]) != 0) 1 else 0
                        val fn = textOf(m["fatherName"])
                        if (fn.isNotEmpty()) {
                            // The father must match a loaded member name exactly; a partial name
                            // leaves the father unset.
                            val f = memberBriefs.firstOrNull { it.second == fn }
                            if (f != null) {
                                amFatherId = f.first
                                amFatherName = f.second
                                // Without an explicit generation the child is one below the
                                // father, for example father at 4 gives 5.
                                if (amGeneration <= 0) amGeneration = f.third + 1
                            }
                        }
                    }
                    typing.text = if (amName.isEmpty()) "我没听清名字，能再说一次吗？比如：王建国。" else "我记下了，接着确认两项。"
                    // A missing name moves to the name question; otherwise askAddNext asks only
                    // for what is still missing.
                    if (amName.isEmpty()) cfStep = CF_ADD_NAME else askAddNext()
                }
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                runOnUiThread { typing.text = "解析失败，那我们直接问：这个人叫什么名字？"; cfStep = CF_ADD_NAME }
            }
        })
    }

    /** 草稿缺什么就问什么；凑齐了出确认卡片 */
    private fun askAddNext() {
        // Asks in a fixed order (name, generation or father, gender, birth) and shows the
        // confirmation once all are filled.
        if (amName.isEmpty()) {
            cfStep = CF_ADD_NAME
            addBubble("这个人叫什么名字？（说全名，比如：王建国）", isUser = false, evidence = "")
            return
        }
        // Either a generation or a matched father satisfies this step, since a father match also
        // sets the generation.
        if (amGeneration <= 0 && amFatherId <= 0) {
            cfStep = CF_ADD_FATHER
            addBubble("「${amName}」是第几世？\n（如果说得出父亲名字，也可以直接把父亲名字告诉我，我自动推算世次）", isUser = false, evidence = "")
            return
        }
        if (amGender == 0) {
            cfStep = CF_ADD_GENDER
            addBubble("「${amName}」是男是女？回「男」或「女」。", isUser = false, evidence = "")
            return
        }
        // The birth step calls confirmAdd directly, so an answer like "不知道" leaves the birth empty
        // without asking again.
        if (amBirth.isEmpty()) {
            cfStep = CF_ADD_BIRTH
            addBubble("「${amName}」大概哪一年生的？不知道就说「不知道」，我按未记录。", isUser = false, evidence = "")
            return
        }
        confirmAdd()
    }

    private fun confirmAdd() {
        // Any reply now goes to the CF_ADD_CONFIRM branch of handleAddStep.
        cfStep = CF_ADD_CONFIRM
        val sb = StringBuilder("我记下的是：\n")
        sb.append("· 姓名：$amName\n")
        sb.append("· 世次：第 $amGeneration 世\n")
        // The gender line is left out while gender is still 0.
        if (amGender > 0) sb.append("· 性别：${if (amGender == 2) "女" else "男"}\n")
        if (amFatherName.isNotEmpty()) sb.append("· 父亲：$amFatherName\n")
        sb.append("· 出生：${if (amBirth.isEmpty()) "未记录" else amBirth}\n")
        sb.append("\n是这样吗？回「是」我就存进家谱；要改哪一项，直接说，比如「世次改成 6」。")
        addBubble(sb.toString(), isUser = false, evidence = "")
    }

    /**
     * Returns to idle before sending, so the next message is free input again.
     */
    private fun saveAddDraft() {
        cfStep = CF_IDLE
        // For names longer than one character the surname is the parsed surname if the name starts
        // with it, otherwise the family surname, otherwise the first character; for example "王建国"
        // with family surname 王 gives 王 and given name 建国.
        val surname = if (amName.length > 1) (if (amSurname.isNotEmpty() && amName.startsWith(amSurname)) amSurname else cfSurnameForMember().ifEmpty { amName.take(1) }) else amName
        val givenName = if (amName.length > surname.length) amName.substring(surname.length) else ""
        // Any gender other than 2 is sent as 1.
        val payload = mutableMapOf<String, Any>(
            "familyId" to familyId,
            "userId" to session.userId,
            "name" to amName,
            "surname" to surname,
            "givenName" to givenName,
            "gender" to if (amGender == 2) 2 else 1,
            "generation" to amGeneration,
            "generationName" to "",
            "birthDate" to amBirth,
            "deathDate" to "",
            "isAlive" to amAlive,
            "region" to region,
            "intro" to "",
            "avatar" to "",
            "photos" to emptyList<Any?>()
        )
        // fatherId is sent only when a loaded member was matched as father.
        if (amFatherId > 0) payload["fatherId"] = amFatherId
        RetrofitClient.api.memberCreate(payload).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                runOnUiThread {
                    val body = response.body()
                    if (body != null && body["code"] == 200.0) {
                        addBubble("✅ 已入谱：$amName（第 $amGeneration 世）。", isUser = false, evidence = "")
                        rememberTurn("assistant", "已添加族人 $amName")
                        loadAncestor()
                        bumpMemberAdd()
                        // The draft is cleared only after a successful save.
                        resetAddDraft()
                    } else {
                        val msg = body?.get("msg") ?: "请稍后再试"
                        addBubble("没存上：$msg", isUser = false, evidence = "")
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                runOnUiThread { addBubble("没存上：${t.message}", isUser = false, evidence = "") }
            }
        })
    }

    /** 新族人默认使用的姓氏 */
    private fun cfSurnameForMember(): String {
        // New members default to the selected family's surname, which applyFamily sets.
        return surname
    }


    // ==================== 问答式添加族人（逐步确认流程） ====================
    private fun handleAddStep(answer: String) {
        // Handles one answer for the add states; every branch either asks again or moves the draft
        // forward.
        val trimmed = answer.trim()

        when (cfStep) {
            CF_ADD_NAME -> {
                // 只取人名（去掉前缀如"他叫"/"名字是"/"名字叫"）
                var clean = trimmed.replace("叫", "").replace("名字是", "").replace("名字", "").trim()
                // Fewer than two characters after removing the lead-in words is rejected and the
                // same question stays open.
                if (clean.length < 2) {
                    addBubble("名字至少两个字，再说一次好吗？", false, ""); return
                }
                // Names are cut to twelve characters.
                if (clean.length > 12) clean = clean.substring(0, 12)
                amName = clean
                askAddNext()
            }

            CF_ADD_FATHER -> {
                // 优先解析"第X世"；其次是 1..40 的数字；再按名字模糊匹配父亲；都无则补问
                val genMatch = Regex("([0-9一二三四五六七八九十]+)世").find(trimmed)
                // A generation written with 世 wins; for example "第五世" gives 5 through
                // parseSmallNum.
                if (genMatch != null) {
                    amGeneration = parseSmallNum(genMatch.groupValues[1])
                } else {
                    // A bare number from 1 to 40 is also a generation; "6" gives 6, while "41"
                    // falls through to the father lookup.
                    val num = trimmed.toIntOrNull()
                    if (num != null && num in 1..40) {
                        amGeneration = num
                    } else {
                        // 名字模糊匹配（忽略"嫡长子"等身份后缀：输入 contains member 名字）
                        val match = memberBriefs.find { it.second == trimmed }
                            ?: memberBriefs.filter { trimmed.contains(it.second) }.maxByOrNull { it.second.length }
                        // The exact name wins, otherwise the longest member name contained in the
                        // answer; the generation becomes the father's plus one, so a father at 4
                        // gives 5.
                        if (match != null) {
                            amFatherId = match.first
                            amFatherName = match.second
                            amGeneration = match.third + 1
                        } else {
                            addBubble("没听懂。请说「第几世」（比如：5），或者直接说父亲的名字。", false, "")
                            return
                        }
                    }
                }
                askAddNext()
            }

            CF_ADD_GENDER -> {
                // Any 女 means female; everything else is male.
                amGender = if (trimmed.contains("女")) 2 else 1
                askAddNext()
            }

            CF_ADD_BIRTH -> {
                // Only years 1800–2099 count; the date is stored as the first of January of that
                // year.
                val yearMatch = Regex("(18\\d{2}|19\\d{2}|20\\d{2})").find(trimmed)
                amBirth = if (yearMatch != null) yearMatch.value + "-01-01" else ""
                // 从年份自动推在世/已故
                if (yearMatch != null) {
                    val y = yearMatch.value.toIntOrNull() ?: 0
                    // Born in 1959 or earlier counts as deceased; for example 1990 keeps amAlive
                    // at 1.
                    amAlive = if (y in 1..1959) 0 else 1
                }
                // Goes straight to confirmation whether or not a year was found.
                confirmAdd()
            }

            CF_ADD_CONFIRM -> {
                // A yes saves the draft; anything else is read as a change.
                if (isYes(trimmed)) {
                    saveAddDraft()
                } else {
                    // 用户想改某个字段
                    val genMatch = Regex("([0-9一二三四五六七八九十]+)世").find(trimmed)
                    val yearMatch = Regex("(18\\d{2}|19\\d{2}|20\\d{2})").find(trimmed)
                    val year = yearMatch?.value
                    // Changes are checked in order: generation, then gender, then birth year; for
                    // example "改成第6世" sets generation 6 and shows the confirmation again.
                    if (genMatch != null) {
                        amGeneration = parseSmallNum(genMatch.groupValues[1])
                        confirmAdd()
                    } else if (trimmed.contains("男") || trimmed.contains("女")) {
                        amGender = if (trimmed.contains("女")) 2 else 1
                        confirmAdd()
                    } else if (year != null) {
                        amBirth = year + "-01-01"
                        confirmAdd()
                    } else {
                        addBubble("那我们把这项改一下：您要改哪一项？说「世次 6」或「生年 1990」这样的就行。", false, "")
                    }
                }
            }

            else -> cfStep = CF_IDLE
        }
    }

    /**
     * Accepts Arabic digits or Chinese numerals up to 99: "12" gives 12, "十" 10, "五" 5, "十二" 12,
     * "二十" 20, "二十三" 23. Unknown characters count as 0, and any other shape gives 0.
     */
    private fun parseSmallNum(s: String): Int {
        return s.toIntOrNull() ?: when {
            s == "十" -> 10
            s.length == 1 -> "零一二三四五六七八九".indexOf(s[0]).coerceAtLeast(0)
            s.startsWith("十") -> "零一二三四五六七八九".indexOf(s[1]).coerceAtLeast(0) + 10
            s.contains("十") -> "零一二三四五六七八九".indexOf(s[0]).coerceAtLeast(0) * 10 + (if (s.length > 2) "零一二三四五六七八九".indexOf(s[2]).coerceAtLeast(0) else 0)
            else -> 0
        }
    }

    // ==================== 删除族人 ====================
    private fun handleDeleteMember(text: String) {
        // Needs a family because candidates come from its loaded members.
        if (familyId <= 0L) { toast("还没有家谱"); return }

        var keyword = text
        // Filler words are stripped, with "删除" and "删掉" before "删"; for example "帮我删掉王建国吧" leaves
        // "王建国".
        for (kw in listOf("帮我", "删除", "删掉", "移除", "删", "一下", "这个人", "这位", "成员", "族人", "吧", "。", "，")) {
            keyword = keyword.replace(kw, "")
        }
        keyword = keyword.trim()

        // An empty keyword makes the flow ask for the name.
        if (keyword.isEmpty()) {
            cfStep = CF_DEL_KEYWORD
            addBubble("要删哪一位？说名字就行。", false, "")
            return
        }
        doFindForDelete(keyword)
    }

    private fun doFindForDelete(keyword: String) {
        // Names match when either contains the other; for example "建国" matches both "王建国" and
        // "李建国", which then appear as two numbered candidates.
        val matches = memberBriefs.filter { it.second.contains(keyword) || keyword.contains(it.second) }
        if (matches.isEmpty()) {
            cfStep = CF_DEL_KEYWORD
            addBubble("谱里没找到「$keyword」。说全名试试？", false, "")
        } else if (matches.size == 1) {
            // A single match still needs an explicit confirmation before deletion.
            delCandidates = matches
            cfStep = CF_DEL_CONFIRM
            val m = matches[0]
            addBubble("找到了：${m.second}（第${m.third}世）。\n确认要删掉吗？回「删除」我就删，回「算了」就不动。", false, "")
        } else {
            delCandidates = matches
            cfStep = CF_DEL_CONFIRM
            val list = matches.mapIndexed { i, m -> "${i + 1}. ${m.second}（第${m.third}世）" }.joinToString("\n")
            addBubble("谱里有 ${matches.size} 位符合的：\n$list\n\n要删哪一位？回序号或名字。", false, "")
        }
    }

    private fun handleDeleteStep(answer: String) {
        val trimmed = answer.trim()
        // Cancel words are checked before anything else; any 算 anywhere in the answer cancels.
        if (trimmed.contains("算") || trimmed.contains("不删") || trimmed.contains("取消")) {
            cfStep = CF_IDLE; delCandidates = emptyList()
            addBubble("好，那就不动。", false, ""); return
        }

        when (cfStep) {
            // Each new keyword starts a fresh search.
            CF_DEL_KEYWORD -> doFindForDelete(trimmed)

            CF_DEL_CONFIRM -> {
                // 如果候选只有1个，且用户回了"是"/"确定"/"删除"
                if (delCandidates.size == 1 && (trimmed.contains("删除") || isYes(trimmed) || trimmed.contains("删"))) {
                    val target = delCandidates[0]
                    doDelete(target.first, target.second)
                    cfStep = CF_IDLE; delCandidates = emptyList()
                    return
                }
                // 如果用户回了序号或名字
                val num = trimmed.toIntOrNull()
                // Numbers are 1-based positions in the listed candidates, so "2" picks the second;
                // otherwise the name is matched.
                val target = if (num != null && num in 1..delCandidates.size) delCandidates[num - 1]
                    else delCandidates.find { it.second == trimmed || trimmed.contains(it.second) }
                if (target == null) {
                    addBubble("没听清是哪一位。可以回序号（1、2…）或者名字。", false, ""); return
                }
                // After picking from several, the list narrows to one and a second confirmation is
                // required.
                delCandidates = listOf(target)
                cfStep = CF_DEL_CONFIRM
                addBubble("确认删除「${target.second}（第${target.third}世）」吗？回「删除」就删。", false, "")
            }

            else -> cfStep = CF_IDLE
        }
    }

    private fun doDelete(memberId: Long, name: String) {
        // Deletes by member id with the current user id; the server decides whether the user may
        // delete.
        RetrofitClient.api.memberDelete(memberId, session.userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        addBubble("✅ 已删除「$name」。", false, "")
                        rememberTurn("assistant", "已删除族人 $name")
                        // Reloads the tree so the deleted member no longer appears in
                        // memberBriefs.
                        loadAncestor()
                    } else {
                        addBubble((body?.get("msg")?.toString() ?: "删除失败"), false, "")
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { addBubble("网络错误：${t.message}", false, "") }
            }
        })
    }

    // ==================== 智能体能力 ====================
    // 进度弹窗分三步：理解需求 → 调取族谱信息 → 调用大模型撰写
    private fun runCapability(cap: Capability) {
        // Login, a family and, for ancestor capabilities, a loaded ancestor are all required
        // before anything is shown.
        if (!session.isLoggedIn()) { toast("请先登录"); return }
        if (familyId <= 0L) { toast("还没有家谱，先创建一部吧"); return }
        if (cap.needAncestor && ancestorId <= 0L) { toast("家谱里还没有成员，先去添加族人"); return }

        // The chip's label is echoed as the user's message.
        addUserBubble("${cap.icon} ${cap.title}")
        // The dialog's show() marks step 0 as running.
        val dialog = AgentStepsDialog(cap)
        dialog.show()

        val bookName = familyName.ifEmpty { "${surname}氏宗谱" }
        // Step updates are posted in order, so this completion lands after the running mark from
        // show().
        dialog.done(0, "已理解：为《$bookName》撰写${cap.title}")

        // The summary joins the known details; for example generation 12, hall 三槐堂 and no region
        // give "第 12 世 · 三槐堂".
        val info = StringBuilder()
        if (generation > 0) info.append("第 ").append(generation).append(" 世")
        if (hallName.isNotEmpty()) {
            if (info.isNotEmpty()) info.append(" · ")
            info.append(hallName)
        }
        if (region.isNotEmpty()) {
            if (info.isNotEmpty()) info.append(" · ")
            info.append(region)
        }
        // With nothing known, a fixed "read the records" line is shown.
        if (info.isEmpty()) info.append("已读取本族谱牒")
        val summary = info.toString()

        // The 400 ms delay paces the progress display; no data is loaded at this point.
        dialog.postDelayed({ dialog.done(1, "已调取：$summary") }, 400L)
        // At 860 ms the third step starts and the real request is sent.
        dialog.postDelayed({
            dialog.running(2, "正在调用大模型撰写…")
            val startedAt = System.currentTimeMillis()
            try {
                // The start time and the dialog are handed to CapabilityCallback along with the
                // capability.
                cap.build(this).enqueue(CapabilityCallback(startedAt, dialog, this, cap))
            } catch (e: Exception) {
                // An exception while building the call marks the step failed and closes the dialog
                // after 1.4 seconds.
                dialog.fail(2, "生成失败：${e.message}")
                dialog.dismissAfter(1400L)
            }
        }, 860L)
    }


    /**
     * Loads the user's families, picks one and hands it to applyFamily; claims are refreshed along
     * the way.
     */
    private fun loadMyFamily() {
        val uid = session.userId
        // Without a login only the info line changes; no family is loaded.
        if (uid <= 0) {
            binding.tvInfo.text = "请先登录后再使用谱小仙"; return
        }
        RetrofitClient.api.myFamily(uid).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                @Suppress("UNCHECKED_CAST")
                val result = response.body() as? Map<String, Any> ?: return
                if (result["code"] != 200.0) {
                    runOnUiThread { binding.tvInfo.text = (result["msg"]?.toString()) ?: "读取家谱失败" }
                    return
                }
                @Suppress("UNCHECKED_CAST")
                val data = result["data"] as? Map<String, Any> ?: return
                @Suppress("UNCHECKED_CAST")
                var list = data["all"] as? List<Map<String, Any?>> ?: emptyList()
                if (list.isEmpty()) {
                    // all 为空时退回 list
                    @Suppress("UNCHECKED_CAST")
                    list = data["list"] as? List<Map<String, Any?>> ?: emptyList()
                }
                if (list.isEmpty()) {
                    runOnUiThread { binding.tvInfo.text = "还没有家谱，先去创建一部吧" }
                    return
                }
                familyList.clear(); familyList.addAll(list)
                // Rebuilt from the server's "claimed" list so claims from elsewhere are counted.
                claimedFamilyIds.clear()
                @Suppress("UNCHECKED_CAST")
                (data["claimed"] as? List<Map<String, Any?>>)?.forEach {
                    val id = ((it["id"]) as? Double)?.toLong() ?: 0L
                    if (id > 0) claimedFamilyIds.add(id)
                }
                // 首次进来：默认用列表第一部家谱；切换后保留当前 familyId
                var selected = list[0]
                if (familyId > 0) {
                    val match = list.firstOrNull { ((it["id"]) as? Double)?.toLong() == familyId }
                    if (match != null) selected = match
                }
                // The selection is applied on the UI thread because applyFamily touches views.
                runOnUiThread { applyFamily(selected) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { binding.tvInfo.text = "家谱信息读取失败：" + t.message }
            }
        })
    }

    private fun applyFamily(f: Map<String, Any?>) {
        // Copies the family's fields into the activity, redraws the info line and starts the tree
        // load.
        familyId = ((f["id"]) as? Double)?.toLong() ?: 0
        familyName = (f["name"] as? String) ?: ""
        surname = (f["surname"] as? String) ?: ""
        hallName = (f["hallName"] as? String) ?: ""
        region = (f["region"] as? String) ?: ""
        generation = ((f["generation"]) as? Double)?.toInt() ?: 0
        val memberCount = ((f["memberCount"]) as? Double)?.toInt() ?: 0

        val sb = StringBuilder()
        sb.append("《").append(if (familyName.isEmpty()) "${surname}氏宗谱" else familyName).append("》")
        if (hallName.isNotEmpty()) sb.append(" · ").append(hallName)
        if (generation > 0) sb.append(" · 第 ").append(generation).append(" 世")
        if (memberCount > 0) sb.append(" · ").append(memberCount).append(" 位族人")
        // The switch hint appears only when there is more than one family.
        if (familyList.size > 1) sb.append("\n（点击可切换家谱，共 ").append(familyList.size).append(" 部）")
        binding.tvInfo.text = sb.toString()
        binding.tvInfo.isClickable = familyList.size > 1
        // The click handler checks the count again, so a single family never opens the picker.
        binding.tvInfo.setOnClickListener { if (familyList.size > 1) showFamilyPicker() }

        // 未认主且最近没跳过 → 祖先树加载完后提问
        pendingClaimAsk = familyId > 0 && !claimedFamilyIds.contains(familyId) && !skippedClaimRecently(familyId)
        // Called after pendingClaimAsk is computed so the tree load can ask about identity.
        loadAncestor()
    }

    private fun showFamilyPicker() {
        // Labels follow familyList order so the picked index maps back to the same map.
        val labels = familyList.map {
            val n = (it["name"] as? String) ?: ""
            val s = (it["surname"] as? String) ?: ""
            val g = ((it["generation"]) as? Double)?.toInt() ?: 0
            val count = ((it["memberCount"]) as? Double)?.toInt() ?: 0
            val displayName = if (n.isEmpty()) "${s}氏宗谱" else n
            val sb = StringBuilder(displayName)
            if (g > 0) sb.append(" · 第").append(g).append("世")
            if (count > 0) sb.append(" · ").append(count).append("人")
            sb.toString()
        }
        AlertDialog.Builder(this)
            .setTitle("选择要聊的家谱")
            .setItems(labels.toTypedArray()) { _, which ->
                val f = familyList[which]
                val newId = ((f["id"]) as? Double)?.toLong() ?: 0L
                // Picking the current family does nothing.
                if (newId != familyId) {
                    applyFamily(f)
                    // 切换家谱时清空对话历史，避免 AI 参考上一部家谱的内容
                    conversation.clear()
                    // The confirmation bubble is stored like other answers.
                    addBubble("已切换到《${(f["name"] as? String) ?: ""}》，接下来只回答这部家谱的事。", false, "")
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // 拉祖先树：顺便把所有成员摊平成 (id, 名字, generation) 简报
    internal fun loadAncestor() {
        // Captured once so the request targets the family selected at call time.
        val fid = familyId
        if (fid <= 0) return
        val api = RetrofitClient.api
        api.memberTree(fid, session.userId).enqueue(object : retrofit2.Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                @Suppress("UNCHECKED_CAST")
                val result = response.body() as? Map<String, Any> ?: return
                if (result["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val data = result["data"] as? Map<String, Any> ?: return
                // A missing generations list leaves memberBriefs and the ancestor fields
                // untouched.
                val generations = data["generations"] as? List<*> ?: return

                // 摊平所有成员
                memberBriefs.clear()
                // Members are flattened generation by generation, keeping the server's order.
                for (g in generations) {
                    val gen = g as Map<*, *>
                    val members = gen["members"] as? List<*> ?: continue
                    for (m in members) {
                        val mm = m as Map<*, *>
                        val mid = (mm["id"] as? Double)?.toLong() ?: 0L
                        val mname = (mm["name"] as? String).orEmpty()
                        val mgen = (mm["generation"] as? Double)?.toInt() ?: 0
                        // Entries without a positive id or a name are skipped.
                        if (mid > 0 && mname.isNotEmpty()) memberBriefs.add(Triple(mid, mname, mgen))
                    }
                }
                // 主人没认主 → 异步提问
                if (pendingClaimAsk && memberBriefs.isNotEmpty()) {
                    // Cleared before posting so the question is asked once per family load.
                    pendingClaimAsk = false
                    runOnUiThread { askWhoAmI() }
                }

                // 取第一个有成员的世代的第一个成员作为兜底始祖
                var first: Map<*, *>? = null
                // The first member of the first non-empty generation is taken as the ancestor.
                for (g in generations) {
                    val gen = g as Map<*, *>
                    val members = gen["members"] as? List<*> ?: continue
                    if (members.isNotEmpty()) {
                        first = members[0] as Map<*, *>
                        break
                    }
                }
                // A tree with no members returns here without changing the ancestor fields.
                val a = first ?: return
                ancestorId = (a["id"] as? Double)?.toLong() ?: 0
                ancestorName = (a["name"] as? String).orEmpty()
                ancestorGenName = (a["generationName"] as? String).orEmpty()
                ancestorBirth = (a["birthDate"] as? String).orEmpty()
                ancestorDeath = (a["deathDate"] as? String).orEmpty()
                // isAlive defaults to 1 when missing.
                ancestorAlive = (a["isAlive"] as? Double)?.toInt() ?: 1
                // Gender 2 is 女; anything else, including missing, is 男.
                ancestorGender = if ((a["gender"] as? Double)?.toInt() == 2) "女" else "男"
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }


    /** 检查语音识别服务与麦克风权限，然后启动语音识别。 */
    private fun startVoiceInput() {
        // A session already running blocks a second start.
        if (listening) { toast("还在听，稍等…"); return }
        // Any exception from the availability check counts as unavailable.
        val available = try { SpeechRecognizer.isRecognitionAvailable(this) } catch (_: Exception) { false }
        if (!available) {
            addBubble("🎤 这台手机没有可用的语音识别服务（不是网络问题）。\n\n可以这样办：\n① **用键盘上的麦克风说话** —— 打开输入法，长按空格或点麦克风，说完字会自动填进来；\n② 或在「设置 → 系统 → 语言和输入法 → 语音输入」里选择一个语音服务（讯飞/百度/Google 都可以）；\n③ 也可以直接打字，效果一样。", false, "")
            return
        }
        // Without the permission the launcher asks for it; its callback starts input again if
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        try {
            // The recognizer is created once and reused for later sessions.
            val sr = speechRecognizer ?: SpeechRecognizer.createSpeechRecognizer(this).also { speechRecognizer = it }
            // A fresh listener each time, so results go through the current deliverVoiceResult
            // path.
            sr.setRecognitionListener(buildRecognizer())
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                // Chinese recognition with free-form phrasing, up to three candidates, no partial
                // results and no preference for offline recognition.
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-CN")
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
                putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false)
            }
            // Set just before starting so a fast tap cannot start twice.
            listening = true
            hideKeyboard()
            showVoiceListening()
            sr.startListening(intent)
        } catch (e: Exception) {
            // A failed start clears the flag so the mic can be tried again.
            listening = false
            addBubble("🎤 语音启动失败：${e.message}。\n可以直接打字，或用键盘上的麦克风。", false, "")
        }
    }

    override fun onDestroy() {
        try {
            // Releases the recognizer with the activity; errors during release are ignored.
            speechRecognizer?.destroy()
            speechRecognizer = null
        } catch (_: Exception) {}
        super.onDestroy()
    }

    private fun hideKeyboard() {
        try {
            // Hides the keyboard for the input field; any exception is ignored.
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(binding.etQuestion.windowToken, 0)
        } catch (_: Exception) {}
    }

    /** 把接口返回的值转成文本；整数值的 Double 去掉小数部分。 */
    private fun textOf(v: Any?): String = when (v) {
        // Whole-number Doubles lose the decimal part: 1990.0 becomes "1990", while 1.5 stays
        // "1.5".
        null -> ""
        is Double -> if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()
        is Int, is Long -> v.toString()
        else -> v.toString()
    }

    /** 把接口返回的值转成 Int；无法识别时为 0。 */
    private fun intOf(v: Any?): Int = when (v) {
        is Double -> v.toInt()
        is Int -> v
        is Long -> v.toInt()
        is String -> v.toIntOrNull() ?: 0
        else -> 0
    }

    private fun copyText(text: String) {
        try {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // The clip is labelled with the assistant's name.
            cm.setPrimaryClip(ClipData.newPlainText("谱小仙", text))
        } catch (_: Exception) {}
    }

    fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /** 智能体处理步骤弹窗：逐步显示进行中 / 完成 / 失败。 */
    inner class AgentStepsDialog(private val cap: Capability) {
        /**
         * Each dialog instance shows five step rows and its own handler; it is created per
         * capability run.
         */
        private val dialog = Dialog(this@AiAssistantActivity)
        private val h = Handler(Looper.getMainLooper())
        private val dm = resources.displayMetrics.density
        /**
         * Row indexes are 0–4; mark ignores any other index.
         */
        private val titles = arrayOf("理解需求", "调取家谱数据", "调用大模型撰写", "事实校验", "输出结果")
        /**
         * Filled in show(); updates before show() find nulls and change nothing.
         */
        private val icons = arrayOfNulls<TextView>(5)
        private val titlesView = arrayOfNulls<TextView>(5)
        private val detailsView = arrayOfNulls<TextView>(5)

        /**
         * Converts dp to px and truncates the result. For example, at density 2.75, dp(20) = 55 px.
         */
        private fun dp(v: Int): Int = (v * dm).toInt()

        /**
         * Builds the card, shows it, marks step 0 as running and schedules a 60-second fallback
         * close.
         */
        fun show() {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // The user can close the dialog by tapping outside or pressing back; the request
            // continues either way.
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            val root = LinearLayout(this@AiAssistantActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(20), dp(18), dp(20), dp(16))
                background = GradientDrawable().apply {
                    setColor(-1)
                    cornerRadius = dp(20).toFloat()
                    setStroke(dp(1), -1648968)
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
                    setStroke(dp(2), -2507127)
                }
                layoutParams = LinearLayout.LayoutParams(dp(40), dp(40)).apply { marginEnd = dp(10) }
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
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply {
                    topMargin = dp(12)
                    bottomMargin = dp(8)
                }
            }
            root.addView(divider)
            // One row per step with an icon, a title and a hidden detail line.
            for (i in titles.indices) {
                val row = LinearLayout(this@AiAssistantActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(0, dp(6), 0, dp(6))
                }
                icons[i] = TextView(this@AiAssistantActivity).apply {
                    text = "○"
                    textSize = 14f
                    setTextColor(-3555410)
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(dp(22), dp(22)).apply { marginEnd = dp(8) }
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
                    // The detail line stays hidden until a non-empty detail arrives.
                    visibility = View.GONE
                }
                column.addView(detailsView[i])
                row.addView(column)
                root.addView(row)
            }
            dialog.setContentView(root)
            dialog.window?.let { window ->
                window.setBackgroundDrawable(ColorDrawable(-1728053248))
                // The dialog is 86% of the screen width; on a 1080 px screen that is 928 px after
                // truncating 928.8.
                window.setLayout((resources.displayMetrics.widthPixels * 0.86f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                window.setGravity(Gravity.CENTER)
            }
            dialog.show()
            // The first step is marked running as soon as the dialog appears.
            running(0, "正在理解你的需求…")
            // 兜底：60 秒后自动关闭
            h.postDelayed({
                try { dismissNow() } catch (_: Exception) {}
            }, 60000L)
        }

        /**
         * Half-filled icon with a regular title.
         */
        fun running(i: Int, detail: String) {
            mark(i, "◐", -3561119, detail, false)
        }

        /**
         * Check mark with a bold title.
         */
        fun done(i: Int, detail: String) {
            mark(i, "✓", -13730510, detail, true)
        }

        /**
         * Cross with a bold title.
         */
        fun fail(i: Int, detail: String) {
            mark(i, "✕", -3790808, detail, true)
        }

        /**
         * Every update is posted to the handler, so callers on any thread update the views on the
         * main looper in call order; dismissNow drops updates still queued.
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
         * Exceptions inside the action are swallowed so a late update cannot crash the main
         * looper.
         */
        fun postDelayed(action: () -> Unit, delay: Long) {
            h.postDelayed({
                try { action() } catch (_: Exception) {}
            }, delay)
        }

        /**
         * Shares the handler, so dismissNow from elsewhere also cancels this pending close.
         */
        fun dismissAfter(delay: Long) {
            h.postDelayed({ dismissNow() }, delay)
        }

        /**
         * Clears every pending update, delayed step and the 60-second fallback before closing.
         */
        fun dismissNow() {
            try { h.removeCallbacksAndMessages(null) } catch (_: Exception) {}
            try {
                if (dialog.isShowing) dialog.dismiss()
            } catch (_: Exception) {}
        }
    }

    /** 助手支持的一项能力。 */
    data class Capability(
        val icon: String,
        val title: String,
        val desc: String,
        val needAncestor: Boolean,
        val saveField: String,   // 结果保存到的目标字段
        val build: (AiAssistantActivity) -> Call<Map<String, Any>>
    )

}
