package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.SessionManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AiAssistantActivity : AppCompatActivity() {

    private lateinit var session: SessionManager

    private var familyId: Long = 0

    // Pending help action, such as "create"
    private var pendingHelpAction: String? = null

    // Family creation conversation state
    private var cfStep: Int = 0  // 0 = not active; otherwise the step whose question was asked last.
    // Steps:
    //   1..5   - family meta (surname/name/region/hall/first ancestor)
    //   6..9   - optional first ancestor (add?/name/gender/birth year)
    //   20..21 - chart member (name/generation)
    //   30     - help action start
    //   40     - which section to write next
    private var cfSurname: String = ""
    private var cfName: String = ""
    private var cfRegion: String = ""
    private var cfHall: String = ""
    private var cfFirst: String = ""
    private var cfSuggestedName: String = ""

    // Profile values used to suggest the surname and region; loaded once.
    private var profileSurname: String = ""
    private var profileRegion: String = ""
    private var profileLoaded: Boolean = false

    /** Creates the AI preface, or updates the existing one whose title contains "AI". */
    @Suppress("UNCHECKED_CAST")
    private fun savePreface(content: String, onDone: (String?) -> Unit) {
        val uid = session.userId
        RetrofitClient.api.prefaceList(familyId, uid).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val resp = response.body() as? Map<String, Any?>
                var existingId = 0L
                // Numbers in the untyped body arrive as Double, so the status is compared with
                // 200.0; an integer 200 would not match. A non-200 list reply is not an error: it
                // falls through and creates a new preface.
                if (resp?.get("code") == 200.0) {
                    // The list may sit under data.list or be data itself; with neither, it is
                    // empty and a new preface is created.
                    val list = ((resp["data"] as? Map<String, Any?>)?.get("list") as? List<*>)
                        ?: (resp["data"] as? List<*>)
                        ?: emptyList<Any?>()
                    for (item in list) {
                        val preface = item as Map<String, Any?>
                        val title = preface["title"] as? String ?: ""
                        // Only the first title containing "AI" is updated. The title saved below
                        // contains "AI", so later saves find it and update instead of adding
                        // another.
                        if (title.contains("AI")) {
                            existingId = (preface["id"] as? Double)?.toLong() ?: 0L
                            break
                        }
                    }
                }
                val nickname = session.nickname
                // A blank nickname falls back to the committee byline.
                val author = if (nickname.isEmpty()) "本族编委会" else nickname
                val date = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
                val params = mutableMapOf<String, Any>(
                    "familyId" to familyId,
                    "userId" to uid,
                    "title" to "谱序（AI 生成）",
                    "author" to author,
                    "prefaceDate" to date,
                    "content" to content
                )
                // The id is sent only for an update; a create must not carry one.
                if (existingId > 0L) params["id"] = existingId
                val saveCall = if (existingId > 0L) RetrofitClient.api.updatePreface(params)
                               else RetrofitClient.api.createPreface(params)
                saveCall.enqueue(object : Callback<Any> {
                    override fun onResponse(call: Call<Any>, response: Response<Any>) {
                        val saveResp = response.body() as? Map<String, Any?>
                        val error = if (saveResp?.get("code") == 200.0) null
                                    else (saveResp?.get("msg") as? String ?: "保存谱序失败")
                        // onDone always runs on the UI thread: null means saved, otherwise it gets
                        // a message to show.
                        runOnUiThread { onDone(error) }
                    }
                    override fun onFailure(call: Call<Any>, t: Throwable) {
                        runOnUiThread { onDone("保存谱序失败：${t.message}") }
                    }
                })
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                // If the list cannot be read, nothing is saved, so no duplicate is created
                // blindly.
                runOnUiThread { onDone("未能读取谱序列表：${t.message}") }
            }
        })
    }

    /**
     * Unknown keys are returned unchanged as their own label.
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
        // On these early returns the callback runs at once on the caller's thread, not through
        // runOnUiThread.
        if (profileLoaded) { onLoaded(); return }
        val uid = session.userId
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
                // Marked loaded even when nothing usable came back, so the fetch is not retried
                // and the suggestions stay empty.
                profileLoaded = true
                runOnUiThread { onLoaded() }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                // A failed fetch also counts as loaded; the flow goes on without profile
                // suggestions.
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
        // Reset everything so values from an earlier run do not leak into this one.
        cfStep = 0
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
            val hallMatch = Regex("堂号(?:是|为)?([\\u4e00-\\u9fa5]{2,6}堂)").find(seed)
            if (hallMatch != null) cfHall = hallMatch.groupValues[1]
            // Greedy, so "河南省洛阳市" is taken whole: "河南省" fills the first part and "洛阳市" the
            // optional tail.
            val regionMatch = Regex("([\\u4e00-\\u9fa5]{2,8}(?:省|市|县|区)[\\u4e00-\\u9fa5]{0,10})").find(seed)
            if (regionMatch != null) cfRegion = regionMatch.groupValues[1].trim()
            val nameMatch = Regex("([\\u4e00-\\u9fa5A-Za-z0-9]{2,12}家谱)").find(seed)
            if (nameMatch != null) cfName = nameMatch.groupValues[1]
        }
        addBubble("好，我们边聊边建，很快就好了。", false, "")
        // The profile supplies the surname and region suggestions.
        loadProfileIfNeeded { askStep(1) }
    }

    /** Asks the question of the given step; an unknown step creates the family. */
    private fun askStep(step: Int) {
        // Set before asking, so the next reply is read as the answer to this step.
        cfStep = step
        when (step) {
            1 -> {
                // A surname found in the seed text wins over the profile one.
                val seed = if (cfSurname.isNotEmpty()) cfSurname else profileSurname
                if (seed.isNotEmpty()) {
                    cfSurname = seed
                    // The "from your profile" wording is used whenever the value equals the
                    // profile surname, even if it came from the seed.
                    val howFound = if (seed == profileSurname) "您资料里的" else ""
                    addBubble("${howFound}姓氏是「$seed」，新家谱就用这个姓氏吗？\n（不是的话，把正确的姓氏告诉我）", false, "")
                } else addBubble("先问一句：新家谱的姓氏是什么？（比如：郑）", false, "")
            }
            2 -> {
                // Step 3 has not run yet, so the profile region stands in when the seed gave none.
                cfSuggestedName = suggestFamilyName(cfRegion.ifEmpty { profileRegion }, cfSurname)
                if (cfName.isNotEmpty()) {
                    addBubble("家谱名用「$cfName」可以吗？\n（要改就直接说新名字）", false, "")
                } else {
                    addBubble("家谱的名字想叫什么？\n我按您的姓氏和地址建议叫「$cfSuggestedName」，可以吗？\n（想自己起名，直接说出来就行）", false, "")
                }
            }
            3 -> {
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
            5 -> {
                addBubble(
                    "最后一项：第一位入谱的祖先叫什么名字？\n不知道就说「跳过」，以后随时能补。",
                    false, ""
                )
            }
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
            // Any step not listed below, such as 10, ends the questions and creates the family.
            40 -> {
                addBubble("还想写哪一项？回「谱序」「凡例」「家训」「源流」「后记」，或者回「跳过」。",
                    false, "")
            }
            else -> createFamilyNow()
        }
    }

}
