/*
 * Hosts an AI text generator whose scene extra picks one of four writing tasks: surname origin,
 * preface, biography or family rules. The scene decides which inputs setupUI shows, what
 * doGenerate checks, which endpoint it calls, which hint texts cycle in the loading dialog, and
 * where the result is saved. The family and member chosen in the picker dialogs go into shared
 * fields that generation and saving read later. A result is shown through a typewriter effect, and
 * only when that effect finishes do the copy and save buttons become usable. All timed UI work
 * runs on one main-thread handler, which onDestroy clears.
 */
package com.obdavia.jiapu.ui.tools

import com.obdavia.jiapu.network.enqueue
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityAiGenerateBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.MyFamilyParser
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toLongSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AiGenerateActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, and every other method reaches its views through it, so none of them
     * may run before onCreate.
     */
    lateinit var binding: ActivityAiGenerateBinding
    private lateinit var session: SessionManager

    /**
     * Zero means no family has been chosen yet, which is why the checks use <= 0. pickFamily sets
     * it; doGenerate, pickMember and confirmSavePreface read it.
     */
    private var selectedFamilyId = 0L
    var selectedFamilyName = ""
    /**
     * Zero means no member has been chosen yet. When a different family is picked in the biography
     * scene this goes back to 0, so a member from the earlier family is never kept.
     */
    private var selectedMemberId = 0L
    var selectedMemberName = ""

    /**
     * Any value other than the four known scenes falls to the else branches. That gives a generic
     * title, no input rows, the surname origin endpoint called with empty strings, and a save into
     * the surnameOrigin field.
     */
    private var scene = ""

    /**
     * Holds the typewriter runnable that is running, so that a new typeWriter call or onDestroy
     * can remove it from the handler.
     */
    private var typingRunnable: Runnable? = null
    /**
     * Hint rotation, the minimum-duration delay and the typewriter ticks are all posted here, so
     * removeCallbacksAndMessages(null) in onDestroy stops every one of them.
     */
    val handler = Handler(Looper.getMainLooper())
    private var generatingDialog: Dialog? = null
    private var generateCall: Call<Map<String, Any>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAiGenerateBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        // With no scene extra the screen behaves as the surname origin generator.
        scene = intent.getStringExtra("scene") ?: "surname_origin"
        binding.ivBack.setOnClickListener { finish() }
        binding.btnGenerate.setOnClickListener { doGenerate() }
        binding.btnCopy.setOnClickListener { copyResult() }
        binding.btnSaveToFamily.setOnClickListener { saveContentDialog() }
        setupUI()
    }

    // ====== UI 初始化 ======
    private fun setupUI() {
        // 根据场景调整标题和输入框
        binding.tvTopTitle.text = when (scene) {
            "surname_origin" -> "生成姓氏源流"
            "preface" -> "生成谱序"
            "biography" -> "生成成员传记"
            "rule" -> "生成家风家训"
            else -> "智能编修"
        }
        binding.etResult.hint = "点击下方按钮，一键生成"
        // 生成前结果框不可用
        binding.etResult.isEnabled = false
        // 先隐藏全部输入区域，再按场景显示
        binding.llSurname.visibility = View.GONE
        binding.llHallName.visibility = View.GONE
        binding.llRegion.visibility = View.GONE
        binding.llFamilyPicker.visibility = View.GONE
        binding.llMemberPicker.visibility = View.GONE
        // Every row was hidden just above, so each branch only has to show its own rows, and an
        // unknown scene shows none of them.
        when (scene) {
            "surname_origin" -> {
                // 显示姓氏、堂号、地区输入框
                binding.llSurname.visibility = View.VISIBLE
                binding.llHallName.visibility = View.VISIBLE
                binding.llRegion.visibility = View.VISIBLE
                binding.tvSurnameLabel.text = "姓氏 *"
                binding.etSurname.hint = "如：王"
                binding.tvHallNameLabel.text = "堂号（可选）"
                binding.etHallName.hint = "如：三槐堂"
            }
            "preface" -> {
                // 展示选择家谱
                binding.llFamilyPicker.visibility = View.VISIBLE
                binding.tvFamilyPick.text = "点击选择家谱"
                // The family picker responds to taps only in the scenes that set this listener,
                // which are preface and biography.
                binding.llFamilyPicker.setOnClickListener { pickFamily() }
            }
            "rule" -> {
                binding.llSurname.visibility = View.VISIBLE
                binding.llHallName.visibility = View.VISIBLE
                binding.tvSurnameLabel.text = "姓氏 *"
                binding.etSurname.hint = "如：王"
                binding.tvHallNameLabel.text = "堂号（可选）"
                binding.etHallName.hint = "如：三槐堂"
            }
            "biography" -> {
                binding.llFamilyPicker.visibility = View.VISIBLE
                binding.llMemberPicker.visibility = View.VISIBLE
                binding.tvFamilyPick.text = "点击选择家谱"
                binding.tvMemberPick.text = "请先选择家谱"
                binding.llFamilyPicker.setOnClickListener { pickFamily() }
                // pickMember needs a family id for its request, so this tap is refused until a
                // family has been picked.
                binding.llMemberPicker.setOnClickListener {
                    if (selectedFamilyId <= 0) {
                        Toast.makeText(this, "请先选择家谱", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    pickMember()
                }
            }
        }
        // Copy and save stay dimmed and disabled until the typewriter's onDone callback in
        // doGenerate turns them back on.
        binding.btnCopy.isEnabled = false
        binding.btnCopy.alpha = 0.5f
        binding.btnSaveToFamily.isEnabled = false
        binding.btnSaveToFamily.alpha = 0.5f
    }

    // ====== 解析我的家谱列表 ======
    private fun parseMyFamilies(r: Map<String, Any>): List<Map<String, Any?>> {
        // Each returned map is read below by its name, id, surname and hallName keys.
        return MyFamilyParser.parseResponse(r)
    }

    // ====== 选择家谱 ======
    private fun pickFamily() {
        // Loads the user's families and shows them as a list dialog; tapping an item stores that
        // family in the selected-family fields.
        RetrofitClient.api.myFamily(session.userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body() ?: return
                // The equality check is against the Double 200.0, so a code that arrives as any
                // other number type, or any other value, ends the callback without showing
                // anything.
                if (body["code"] != 200.0) return
                val families = parseMyFamilies(body)
                if (families.isEmpty()) {
                    runOnUiThread {
                        AlertDialog.Builder(this@AiGenerateActivity)
                            .setTitle("提示").setMessage("您还没有家谱，请先创建一个家谱")
                            .setPositiveButton("好的", null).show()
                    }
                    return
                }
                // The labels are built in the same order as families, so the which index from the
                // dialog points straight back at the right map. A missing name is shown as a
                // placeholder label, but the stored name then becomes empty.
                val items = families.map { it["name"] as? String ?: "未命名" }.toTypedArray<CharSequence>()
                runOnUiThread {
                    AlertDialog.Builder(this@AiGenerateActivity)
                        .setTitle("选择家谱")
                        .setItems(items) { _, which ->
                            val fm = families[which]
                            selectedFamilyId = toLongSafe(fm["id"])
                            selectedFamilyName = fm["name"] as? String ?: ""
                            selectedFamilySurname = fm["surname"] as? String ?: ""
                            selectedFamilyHallName = fm["hallName"] as? String ?: ""
                            binding.tvFamilyPick.text = selectedFamilyName
                            binding.tvFamilyPick.setTextColor(getColor(R.color.dark_brown))
                            // 传记场景：选了家谱后，重置成员
                            if (scene == "biography") {
                                binding.tvMemberPick.text = "点击选择成员"
                                binding.tvMemberPick.setTextColor(getColor(R.color.gray_text))
                                selectedMemberId = 0
                                selectedMemberName = ""
                            }
                        }
                        .setNegativeButton("取消", null).show()
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { Toast.makeText(this@AiGenerateActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    // ====== 选择成员 ======
    private var selectedFamilySurname = ""
    /**
     * These are filled in together with the family id whenever a family is picked from the list.
     */
    private var selectedFamilyHallName = ""
    /**
     * Flattens the member tree of the selected family into one list, generation by generation, and
     * offers it as a single-choice dialog.
     */
    private fun pickMember() {
        RetrofitClient.api.memberTree(selectedFamilyId, session.userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body() ?: return
                if (body["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val data = body["data"] as? Map<String, Any> ?: return
                @Suppress("UNCHECKED_CAST")
                val generations = data["generations"] as? List<Map<String, Any>> ?: emptyList()
                // Each pair is (id, name), kept in the order generations and then members arrive,
                // which is the order the dialog shows.
                val allMembers = mutableListOf<Pair<Long, String>>()
                for (g in generations) {
                    @Suppress("UNCHECKED_CAST")
                    val members = g["members"] as? List<Map<String, Any>> ?: continue
                    for (m in members) {
                        val id = toLongSafe(m["id"])
                        val name = m["name"] as? String ?: ""
                        // Entries with a non-positive id or an empty name are left out, so every
                        // choice gives a usable id and label.
                        if (id > 0 && name.isNotEmpty()) {
                            allMembers.add(Pair(id, name))
                        }
                    }
                }
                if (allMembers.isEmpty()) {
                    runOnUiThread { Toast.makeText(this@AiGenerateActivity, "该家谱暂无成员", Toast.LENGTH_SHORT).show() }
                    return
                }
                // These labels share their indices with allMembers, and the click handler relies
                // on that.
                val items = allMembers.map { it.second }.toTypedArray<CharSequence>()
                runOnUiThread {
                    AlertDialog.Builder(this@AiGenerateActivity)
                        .setTitle("选择成员")
                        .setItems(items) { _, which ->
                            selectedMemberId = allMembers[which].first
                            selectedMemberName = allMembers[which].second
                            binding.tvMemberPick.text = selectedMemberName
                            binding.tvMemberPick.setTextColor(getColor(R.color.dark_brown))
                        }
                        .setNegativeButton("取消", null).show()
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) { runOnUiThread { Toast.makeText(this@AiGenerateActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() } }
        })
    }

    // ====== 生成 ======
    private fun doGenerate() {
        // 家谱场景的通用校验
        when (scene) {
            "preface" -> {
                // The preface is generated from the family id alone, so having a family is the
                // only requirement.
                if (selectedFamilyId <= 0) {
                    Toast.makeText(this, "请先选择家谱", Toast.LENGTH_SHORT).show(); return
                }
            }
            "biography" -> {
                if (selectedFamilyId <= 0) {
                    Toast.makeText(this, "请先选择家谱", Toast.LENGTH_SHORT).show(); return
                }
                // A biography is requested by member id only; the family check above also has to
                // pass first, because a member can only be picked after a family.
                if (selectedMemberId <= 0) {
                    Toast.makeText(this, "请先选择成员", Toast.LENGTH_SHORT).show(); return
                }
            }
        }

        // 收集用户输入（姓源流/家训场景校验关键字段）
        var userSurname = ""
        var userHall = ""
        var userRegion = ""
        // Only these two scenes read the text fields, and region is sent only for surname origin.
        // A surname is required, while hall name and region may be empty.
        if (scene == "surname_origin" || scene == "rule") {
            userSurname = binding.etSurname.text.toString().trim()
            userHall = binding.etHallName.text.toString().trim()
            userRegion = if (scene == "surname_origin") binding.etRegion.text.toString().trim() else ""
            if (userSurname.isEmpty()) {
                Toast.makeText(this, "请填写姓氏", Toast.LENGTH_SHORT).show()
                return
            }
        }

        // Keeps a second request from starting; both response paths turn the button back on.
        binding.btnGenerate.isEnabled = false
        binding.btnGenerate.text = "编修中…"

        // 加载弹窗页面（Dialog 沉浸式，禁止返回取消）
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        val dView = layoutInflater.inflate(R.layout.dialog_ai_generating, null)
        dialog.setContentView(dView)
        dialog.window?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
        // Back cannot close this full-screen loading dialog, so it goes away only when the
        // response or failure handler, or onDestroy, dismisses it.
        dialog.setCancelable(false)
        dialog.show()
        generatingDialog = dialog
        val tvHint = dView.findViewById<TextView>(R.id.tv_hint)

        // 场景化提示文本（族谱/古籍语气）
        val hintTexts = when (scene) {
            "preface" -> arrayOf(
                "📜 正在查阅世系…",
                "📜 正在整理迁徙…",
                "📜 正在考订年代…",
                "📜 正在撰写序文…"
            )
            "surname_origin" -> arrayOf(
                "📜 正在查阅族谱…",
                "📜 正在整理源流…",
                "📜 正在考证郡望…",
                "📜 正在撰写成文…"
            )
            "rule" -> arrayOf(
                "📖 正在翻阅古籍…",
                "📖 正在辑录家训…",
                "📖 正在润色文字…",
                "📖 正在最后校对…"
            )
            "biography" -> arrayOf(
                "👤 正在查阅生平…",
                "👤 正在梳理事迹…",
                "👤 正在斟酌用词…",
                "👤 正在撰写传记…"
            )
            else -> arrayOf("✨ 正在生成…")
        }
        // Captured by hintRunnable and advanced on every tick.
        var hintIndex = 0
        tvHint.text = hintTexts[0]
        val hintRunnable = object : Runnable {
            override fun run() {
                // With four texts the index goes 1, 2, 3, 0 and so on; the single-text else branch
                // stays at index 0.
                hintIndex = (hintIndex + 1) % hintTexts.size
                tvHint.text = hintTexts[hintIndex]
                handler.postDelayed(this, 900)
            }
        }
        // The first text appears straight away, and each later change comes 900 ms after the one
        // before, for as long as the request is pending.
        handler.postDelayed(hintRunnable, 900)

        val startTime = System.currentTimeMillis()

        // Each scene has its own endpoint. Surname origin passes empty strings in two positions,
        // and an unknown scene reuses that same call.
        val call = when (scene) {
            "surname_origin" -> RetrofitClient.api.aiSurnameOrigin(userSurname, userRegion, "", userHall, "")
            "preface" -> RetrofitClient.api.aiPreface(selectedFamilyId)
            "biography" -> RetrofitClient.api.aiBiography(selectedMemberId)
            "rule" -> RetrofitClient.api.aiRule(userSurname, userHall)
            else -> RetrofitClient.api.aiSurnameOrigin(userSurname, userRegion, "", userHall, "")
        }
        generateCall = call
        call.enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                // The dialog stays up for at least 2500 ms. For example, a reply after 800 ms
                // waits a further 1700 ms, while a reply after 3000 ms gives a negative value that
                // is clamped to 0 and handled at once.
                val elapsed = System.currentTimeMillis() - startTime
                val minDuration = 2500L
                val delay = (minDuration - elapsed).coerceAtLeast(0)
                // All result handling happens inside this delayed block, so the dialog, the button
                // and the result box change together once the minimum time has passed.
                handler.postDelayed({
                    // Stops the hint rotation before the dialog it writes to goes away.
                    handler.removeCallbacks(hintRunnable)
                    try { dialog.dismiss() } catch (_: Exception) {}
                    binding.btnGenerate.isEnabled = true
                    // After any reply, successful or not, the button offers to generate again.
                    binding.btnGenerate.text = "✨ 重新生成"

                    // A missing body or a non-200.0 code shows the server msg when there is one,
                    // and a generic message when there is not.
                    if (body == null || body["code"] != 200.0) {
                        val msg = body?.get("msg")?.toString() ?: "生成失败"
                        Toast.makeText(this@AiGenerateActivity, msg, Toast.LENGTH_SHORT).show()
                        return@postDelayed
                    }
                    @Suppress("UNCHECKED_CAST")
                    val data = body["data"] as? Map<String, Any> ?: return@postDelayed
                    val content = data["content"] as? String ?: ""
                    if (content.isEmpty()) {
                        Toast.makeText(this@AiGenerateActivity, "生成失败，请重试", Toast.LENGTH_SHORT).show()
                        return@postDelayed
                    }
                    // The typewriter replaces any earlier result. Copy and save are enabled only
                    // after the last character has been written, so text that is still only partly
                    // typed cannot be saved.
                    binding.btnCopy.isEnabled = false
                    binding.btnCopy.alpha = 0.5f
                    binding.btnSaveToFamily.isEnabled = false
                    binding.btnSaveToFamily.alpha = 0.5f
                    typeWriter(binding.etResult, content) {
                        binding.btnCopy.isEnabled = true
                        binding.btnCopy.alpha = 1.0f
                        binding.btnSaveToFamily.isEnabled = true
                        binding.btnSaveToFamily.alpha = 1.0f
                    }
                }, delay)
            }
            // Unlike the success path, this one skips the minimum-duration wait: it tears the
            // dialog down at once and sets the button label back to its first-run wording.
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                if (call.isCanceled) return
                handler.removeCallbacks(hintRunnable)
                try { dialog.dismiss() } catch (_: Exception) {}
                binding.btnGenerate.isEnabled = true
                binding.btnGenerate.text = "✨ 一键生成"
                Toast.makeText(this@AiGenerateActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    // ====== 打字机效果 ======
    fun typeWriter(target: EditText, fullText: String, onDone: () -> Unit = {}) {
        // Removes a typewriter that is still running from an earlier result, so two runs never
        // append into the same box.
        typingRunnable?.let { handler.removeCallbacks(it) }
        target.setText("")
        // The box starts out disabled in setupUI; enabling it here lets the generated text be
        // selected and edited before it is copied or saved.
        target.isEnabled = true  // 启用结果框以显示生成内容
        var index = 0
        val runnable = object : Runnable {
            override fun run() {
                // The run ends once every character has been written: the cursor goes to the end
                // and onDone fires one time, and no further tick is posted.
                if (index >= fullText.length) {
                    target.setSelection(target.text.length)
                    onDone()
                    return
                }
                // Text is added two characters at a time, with a shorter final chunk when needed.
                // A 5-character text goes in as 2, 2 and 1 characters.
                val chunk = (index + 2).coerceAtMost(fullText.length)
                target.append(fullText.substring(index, chunk))
                index = chunk
                target.setSelection(target.text.length)
                // With one chunk every 18 ms, a 100-character result takes 50 ticks, about 900 ms.
                handler.postDelayed(this, 18)
            }
        }
        // Stored before the first post so that cancellation can already find it.
        typingRunnable = runnable
        handler.post(runnable)
    }

    // ====== 复制 ======
    private fun copyResult() {
        // The copy comes from the box as it currently is, trimmed, so any edits the user made are
        // copied as well.
        val text = binding.etResult.text.toString().trim()
        if (text.isEmpty()) {
            Toast.makeText(this, "还没有生成内容", Toast.LENGTH_SHORT).show()
            return
        }
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("家谱内容", text))
        Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show()
    }

    // ====== 保存到家谱 ======
    private fun saveContentDialog() {
        val text = binding.etResult.text.toString().trim()
        if (text.isEmpty()) {
            Toast.makeText(this, "还没有生成内容", Toast.LENGTH_SHORT).show()
            return
        }
        // Preface and biography save to targets already chosen before generating; every other
        // scene asks which family to save into.
        if (scene == "preface") {
            confirmSavePreface(text)
        } else if (scene == "biography") {
            confirmSaveBiography(text)
        } else {
            pickFamilyAndSave(text)
        }
    }

    // 谱序：确认家谱后直接保存
    private fun confirmSavePreface(text: String) {
        // Asks for confirmation, then creates a preface record in the family chosen before
        // generating.
        AlertDialog.Builder(this)
            .setTitle("保存谱序")
            .setMessage("将谱序保存到《${selectedFamilyName}》？")
            .setPositiveButton("保存") { _, _ ->
                val map = mapOf(
                    "familyId" to selectedFamilyId,
                    "userId" to session.userId,
                    "title" to "谱序",
                    "author" to session.nickname.ifEmpty { "族中贤达" },
                    "prefaceDate" to todayStr(),
                    "content" to text
                )
                // The author falls back to a fixed title when the session nickname is empty, and
                // prefaceDate is today's date from todayStr.
                RetrofitClient.api.createPreface(map).enqueue(object : Callback<Map<String, Any>> {
                    override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                        runOnUiThread {
                            val b = response.body()
                            // Success is again a code equal to 200.0; anything else shows the
                            // server msg, or a generic failure message.
                            if (b != null && b["code"] == 200.0) {
                                Toast.makeText(this@AiGenerateActivity, "已保存到《${selectedFamilyName}》", Toast.LENGTH_SHORT).show()
                            } else {
                                val msg = b?.get("msg")?.toString() ?: "保存失败"
                                Toast.makeText(this@AiGenerateActivity, msg, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                        runOnUiThread { Toast.makeText(this@AiGenerateActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
                    }
                })
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // 传记：确认成员后直接保存
    private fun confirmSaveBiography(text: String) {
        // Asks for confirmation, then writes the text into the biography field of the member
        // chosen before generating.
        AlertDialog.Builder(this)
            .setTitle("保存传记")
            .setMessage("将传记保存到【${selectedMemberName}】的简介？")
            .setPositiveButton("保存") { _, _ ->
                val map = mapOf(
                    "familyId" to selectedFamilyId,
                    "memberId" to selectedMemberId,
                    "userId" to session.userId,
                    "field" to "biography",
                    "content" to text
                )
                // The same save endpoint as saveToFamilyField, with memberId added and a field of
                // biography.
                RetrofitClient.api.aiSaveContent(map).enqueue(object : Callback<Map<String, Any>> {
                    override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                        runOnUiThread {
                            val b = response.body()
                            if (b != null && b["code"] == 200.0) {
                                Toast.makeText(this@AiGenerateActivity, "已保存到【${selectedMemberName}】", Toast.LENGTH_SHORT).show()
                            } else {
                                val msg = b?.get("msg")?.toString() ?: "保存失败"
                                Toast.makeText(this@AiGenerateActivity, msg, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                        runOnUiThread { Toast.makeText(this@AiGenerateActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
                    }
                })
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // 姓源流/家训：选家谱后保存到 surnameOrigin / familyRule 字段
    private fun pickFamilyAndSave(text: String) {
        // Loads the families again and shows a new picker. The choice here goes only to
        // saveToFamilyField and does not change the selected-family fields.
        RetrofitClient.api.myFamily(session.userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body() ?: return
                if (body["code"] != 200.0) return
                val families = parseMyFamilies(body)
                if (families.isEmpty()) {
                    runOnUiThread {
                        AlertDialog.Builder(this@AiGenerateActivity)
                            .setTitle("提示").setMessage("您还没有家谱，请先创建一个家谱")
                            .setPositiveButton("好的", null).show()
                    }
                    return
                }
                // Labels and families share indices, in the same way as in pickFamily.
                val items = families.map { it["name"] as? String ?: "未命名" }.toTypedArray<CharSequence>()
                runOnUiThread {
                    AlertDialog.Builder(this@AiGenerateActivity)
                        .setTitle("保存到家谱")
                        .setItems(items) { _, which ->
                            saveToFamilyField(toLongSafe(families[which]["id"]), families[which]["name"] as? String ?: "", text)
                        }
                        .setNegativeButton("取消", null).show()
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { Toast.makeText(this@AiGenerateActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    private fun saveToFamilyField(familyId: Long, familyName: String, content: String) {
        // rule is saved into familyRule; surname_origin and any unknown scene go into
        // surnameOrigin.
        val field = when (scene) {
            "rule" -> "familyRule"
            else -> "surnameOrigin"
        }
        // familyId here is the family picked in the save dialog, not selectedFamilyId.
        val map = mapOf(
            "familyId" to familyId,
            "userId" to session.userId,
            "field" to field,
            "content" to content
        )
        RetrofitClient.api.aiSaveContent(map).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                runOnUiThread {
                    val b = response.body()
                    if (b != null && b["code"] == 200.0) {
                        Toast.makeText(this@AiGenerateActivity, "已保存到《${familyName}》", Toast.LENGTH_SHORT).show()
                    } else {
                        val msg = b?.get("msg")?.toString() ?: "保存失败"
                        Toast.makeText(this@AiGenerateActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { Toast.makeText(this@AiGenerateActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * Builds a zero-padded year-month-day string from the device's current local date.
     */
    private fun todayStr(): String {
        val c = java.util.Calendar.getInstance()
        // Calendar months count from zero, so 1 is added; month 0 becomes "01".
        return String.format("%04d-%02d-%02d", c[java.util.Calendar.YEAR], c[java.util.Calendar.MONTH] + 1, c[java.util.Calendar.DAY_OF_MONTH])
    }

    /**
     * Removes the typewriter runnable, then every pending hint tick and minimum-delay block, so
     * none of them can touch views after the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        typingRunnable?.let { handler.removeCallbacks(it) }
        handler.removeCallbacksAndMessages(null)
        generateCall?.cancel()
        try { generatingDialog?.dismiss() } catch (_: Exception) {}
    }
}
