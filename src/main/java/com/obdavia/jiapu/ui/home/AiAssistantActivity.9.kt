package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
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
    private val memberBriefs = mutableListOf<Triple<Long, String, Int>>()
    var surname: String = ""
    private var region: String = ""
    private var cfStep = 0

    // ── 建谱的意图抽取 ─────────────────────────────────────

    private fun extractSurname(s: String): String {
        // 「姓王」「王氏」
        Regex("姓([\\u4e00-\\u9fa5])").find(s)?.let { return it.groupValues[1] }
        // A "姓X" match takes precedence over "X氏".
        Regex("([\\u4e00-\\u9fa5])氏").find(s)?.let { return it.groupValues[1] }
        // 单独一个汉字（用户只回复了姓）
        val pure = s.filter { it in '\u4e00'..'\u9fa5' }
        // A bare single character is treated as the surname. Longer input without a marker gives
        // "".
        if (pure.length == 1) return pure
        return ""
    }

    private fun extractRegion(s: String): String {
        // 「陕西渭南」「陕西省渭南市澄城县」——抽第一段像样的行政地名
        val m = Regex("([\\u4e00-\\u9fa5]{2,10}(?:省|市|县|区)[\\u4e00-\\u9fa5]{0,10})").find(s)
        if (m != null) return m.groupValues[1].trim()
        // 兜底：把句子里所有汉字拼起来当地区
        val pure = s.filter { it in '\u4e00'..'\u9fa5' }
        // With no administrative suffix, every Chinese character is kept, which may be empty.
        return pure
    }

    private fun extractHall(s: String): String {
        // 抽「某某堂」这样的堂号
        Regex("([\\u4e00-\\u9fa5]{2,6}堂)").find(s)?.let { return it.groupValues[1] }
        return ""
    }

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
        val r = if (region.isEmpty()) "" else shortPlace(region)
        // With no surname the region is ignored and the generic title is used.
        return (if (surname.isEmpty()) "新家谱" else "${r}${surname}氏家谱")
    }

    /** "陕西省渭南市澄城县" → "陕西渭南澄城"；"清源镇" → "清源镇" */
    private fun shortPlace(region: String): String {
        // Removal order matters. "自治区" and "特别行政区" go before the lone "区", so no stray characters
        // are left. Only 6 characters are kept, so "陕西省渭南市澄城县" becomes "陕西渭南澄城".
        if (region.isEmpty()) return ""
        // 去掉行政单位字样
        val s = region
            .replace("省", "").replace("市", "").replace("自治区", "")
            .replace("特别行政区", "").replace("县", "").replace("区", "")
        // 最多留 6 个字
        return s.take(6)
    }

    // ── add（加人）解析与确认 ─────────────

    private var amName = ""
    private var amGeneration = 0
    private var amFatherId = 0L
    private var amFatherName = ""
    private var amGender = 0
    private var amBirth = ""
    private var amAlive = 1

    private fun resetAddDraft() {
        amName = ""; amGeneration = 0; amFatherId = 0; amFatherName = ""
        amGender = 0; amBirth = ""; amAlive = 1
    }

    /** 解析这句"想加谁"，把已说的要素分进草稿，再决定下一步问什么 */
    private fun handleAddMember(text: String) {
        if (familyId <= 0) { toast("还没有家谱"); return }
        // The draft is cleared first so nothing from an earlier addition carries into this one.
        resetAddDraft()
        val s = text.trim()
        // 太笼统（"加一个人"）就只回应，让族人说名字
        if (s.isEmpty() || s == "加一个人" || s == "加一个") {
            cfStep = 50
            addBubble("好，我们来加人。这个人叫什么名字？说全名就行，比如：王建国。", isUser = false, evidence = "")
            return
        }
        // This bubble is not persisted. Its text is overwritten by the result or the failure
        // message.
        val typing = addBubble("我把您说的整理成资料，稍等…", isUser = false, evidence = "", persist = false)
        val payload = mapOf(
            "familyId" to familyId,
            "text" to s,
            "userId" to session.userId
        )
        RetrofitClient.api.aiParseMember(payload).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                runOnUiThread {
                    val data = response.body()?.get("data") as? Map<*, *>
                    val m = data?.get("member") as? Map<*, *>
                    if (m != null) {
                        val sur = str(m["surname"])
                        val given = str(m["givenName"])
                        amName = sur + given
                        if (amName.isEmpty()) amName = str(m["name"])
                        // Only 1 or 2 is kept. Any other value becomes 0, so askAddNext asks for
                        // the gender.
                        amGender = when (int_(m["gender"])) { 1 -> 1; 2 -> 2; else -> 0 }
                        val g = int_(m["generation"])
                        amGeneration = g
                        amBirth = str(m["birthDate"])
                        amAlive = if (int_(m["isAlive"]) != 0) 1 else 0
                        val fn = str(m["fatherName"])
                        if (fn.isNotEmpty()) {
                            // Only an exact name match resolves the father, and the first match
                            // wins when names repeat. An unmatched father name is dropped and the
                            // generation question is asked instead.
                            val f = memberBriefs.firstOrNull { it.second == fn }
                            if (f != null) {
                                amFatherId = f.first
                                amFatherName = f.second
                                // The generation is taken from the father only if the parser gave
                                // none. A father of generation 5 gives 6.
                                if (amGeneration <= 0) amGeneration = f.third + 1
                            }
                        }
                    }
                    typing.text = if (amName.isEmpty()) "我没听清名字，能再说一次吗？比如：王建国。" else "我记下了，接着确认两项。"
                    // cfStep 50 means the next reply is taken as the person's name.
                    if (amName.isEmpty()) cfStep = 50 else askAddNext()
                }
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                // On a network failure the flow falls back to asking for the name directly.
                runOnUiThread { typing.text = "解析失败，那我们直接问：这个人叫什么名字？"; cfStep = 50 }
            }
        })
    }

    /** 草稿缺什么就问什么；凑齐了出确认卡片 */
    private fun askAddNext() {
        if (amName.isEmpty()) {
            cfStep = 50
            addBubble("这个人叫什么名字？（说全名，比如：王建国）", isUser = false, evidence = "")
            return
        }
        // Knowing the father is enough to skip the generation question.
        if (amGeneration <= 0 && amFatherId <= 0) {
            cfStep = 51
            addBubble("「${amName}」是第几世？\n（如果说得出父亲名字，也可以直接把父亲名字告诉我，我自动推算世次）", isUser = false, evidence = "")
            return
        }
        if (amGender == 0) {
            cfStep = 53
            addBubble("「${amName}」是男是女？回「男」或「女」。", isUser = false, evidence = "")
            return
        }
        if (amBirth.isEmpty()) {
            cfStep = 54
            addBubble("「${amName}」大概哪一年生的？不知道就说「不知道」，我按未记录。", isUser = false, evidence = "")
            return
        }
        confirmAdd()
    }

    private fun confirmAdd() {
        cfStep = 55
        val sb = StringBuilder("我记下的是：\n")
        sb.append("· 姓名：$amName\n")
        sb.append("· 世次：第 $amGeneration 世\n")
        if (amGender > 0) sb.append("· 性别：${if (amGender == 2) "女" else "男"}\n")
        if (amFatherName.isNotEmpty()) sb.append("· 父亲：$amFatherName\n")
        sb.append("· 出生：${if (amBirth.isEmpty()) "未记录" else amBirth}\n")
        sb.append("\n是这样吗？回「是」我就存进家谱；要改哪一项，直接说，比如「世次改成 6」。")
        val msg = sb.toString()
        addBubble(msg, isUser = false, evidence = "")
    }

    private fun saveAddDraft() {
        cfStep = 0
        // The surname falls back to the first character of the name. "王建国" with an empty surname
        // gives "王", and givenName becomes "建国". A one-character name becomes the whole surname.
        val surname = if (amName.length > 1) cfSurnameForMember().ifEmpty { amName.take(1) } else amName
        // This guards against a surname as long as or longer than the name, which would make
        // substring throw or return nothing.
        val givenName = if (amName.length > surname.length) amName.substring(surname.length) else ""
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
        // fatherId is sent only when a father was matched to a known member.
        if (amFatherId > 0) payload["fatherId"] = amFatherId
        RetrofitClient.api.memberCreate(payload).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                runOnUiThread {
                    val body = response.body()
                    // The status code is compared as the Double 200.0, so a body whose code is
                    // held as an Int 200 counts as a failure.
                    if (body != null && body["code"] == 200.0) {
                        addBubble("✅ 已入谱：$amName（第 $amGeneration 世）。", isUser = false, evidence = "")
                        rememberTurn("assistant", "已添加族人 $amName")
                        loadAncestor()
                        bumpMemberAdd()
                        // The draft is cleared only after a successful save. On failure it stays
                        // as it was, so the details are not lost.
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
        return surname
    }

}
