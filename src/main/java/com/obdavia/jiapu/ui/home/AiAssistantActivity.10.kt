package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.SessionManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AiAssistantActivity : AppCompatActivity() {
    private val CF_IDLE           = 0
    private val CF_ADD_NAME       = 50
    private val CF_ADD_FATHER     = 51
    private val CF_ADD_GENDER     = 53
    private val CF_ADD_BIRTH      = 54
    private val CF_ADD_CONFIRM    = 55
    private val CF_DEL_KEYWORD    = 60
    private val CF_DEL_CONFIRM    = 61

    private lateinit var session: SessionManager
    private var cfStep: Int = 0

    // ==================== AI 上下文 ====================
    private var familyId: Long = 0
    private var ancestorId: Long = 0
    var familyName: String = ""
    var surname: String = ""
    var generation: Int = 0


    var hallName: String = ""
    private var region: String = ""
    private val memberBriefs: MutableList<Triple<Long, String, Int>> = mutableListOf()

    // ==================== 首次模式 / 问答修改 / 补充信息 ====================
    private var amName:     String? = null
    private var amGender:   Int = 0
    private var amBirth:    String? = null
    private var amAlive:    Int = 0
    private var amFatherId: Long = 0
    private var amFatherName: String? = null
    private var amGeneration: Int = 0

    // ==================== 删除 ====================
    private var delCandidates: List<Triple<Long, String, Int>> = emptyList()

    // ==================== 问答式添加族人（逐步确认流程） ====================
    private fun handleAddStep(answer: String) {
        val trimmed = answer.trim()

        // "跳过"类回答的判断结果目前未被使用
        val skip = trimmed.contains("跳过") || trimmed.contains("不知道") || trimmed.contains("没有") ||
            trimmed == "无"

        when (cfStep) {
            CF_ADD_NAME -> {
                // 只取人名（去掉前缀如"他叫"/"名字是"/"名字叫"）
                var clean = trimmed.replace("叫", "").replace("名字是", "").replace("名字", "").trim()
                if (clean.length < 2) {
                    addBubble("名字至少两个字，再说一次好吗？", false, ""); return
                }
                // Names longer than 12 characters are cut to their first 12.
                if (clean.length > 12) clean = clean.substring(0, 12)
                amName = clean
                askAddNext()
            }

            CF_ADD_FATHER -> {
                // 优先解析"第X世"；其次是 1..40 的数字；再按名字模糊匹配父亲；都无则补问
                val genMatch = Regex("([0-9一二三四五六七八九十]+)世").find(trimmed)
                if (genMatch != null) {
                    amGeneration = parseSmallNum(genMatch.groupValues[1])
                } else {
                    val num = trimmed.toIntOrNull()
                    if (num != null && num in 1..40) {
                        amGeneration = num
                    } else {
                        // 名字模糊匹配（忽略"嫡长子"等身份后缀：输入 contains member 名字）
                        val match = memberBriefs.find {
                            it.second == trimmed || trimmed.contains(it.second)
                        }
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
                // Any answer without "女" is stored as 1, so 1 means male and 2 means female.
                amGender = if (trimmed.contains("女")) 2 else 1
                askAddNext()
            }

            CF_ADD_BIRTH -> {
                // Only years 1800–2099 match, and only the first one counts. "生于1955年" gives
                // "1955-01-01". With no year the birth is stored as "".
                val yearMatch = Regex("(18\\d{2}|19\\d{2}|20\\d{2})").find(trimmed)
                amBirth = if (yearMatch != null) yearMatch.value + "-01-01" else ""
                // 从年份自动推在世/已故
                if (yearMatch != null) {
                    val y = yearMatch.value.toIntOrNull() ?: 0
                    // A year up to 1959 sets amAlive to 0; 1960 or later sets 1. With no year,
                    // amAlive is left unchanged.
                    amAlive = if (y in 1..1959) 0 else 1
                }
                confirmAdd()
            }

            CF_ADD_CONFIRM -> {
                if (isYes(trimmed)) {
                    saveAddDraft()
                } else {
                    // 用户想改某个字段
                    val genMatch = Regex("([0-9一二三四五六七八九十]+)世").find(trimmed)
                    val yearMatch = Regex("(18\\d{2}|19\\d{2}|20\\d{2})").find(trimmed)
                    val year = yearMatch?.value
                    // Edits are tried in priority order: generation, then gender, then year. A
                    // year changed here updates only amBirth, not amAlive.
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
     * Examples: "5"→5, "十"→10, "七"→7, "十三"→13, "二十"→20, "二十五"→25. Unknown characters count as 0.
     * Text with no "十" and more than one character, such as "一百", gives 0.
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
        if (familyId <= 0L) { toast("还没有家谱"); return }

        var keyword = text
        // Longer words come before "删". If "删" were removed first, "删除" would leave "除" in the
        // keyword. Only full-width "。" and "，" are stripped.
        for (kw in listOf("帮我", "删除", "删掉", "移除", "删", "一下", "这个人", "这位", "成员", "族人", "吧", "。", "，")) {
            keyword = keyword.replace(kw, "")
        }
        keyword = keyword.trim()

        if (keyword.isEmpty()) {
            cfStep = CF_DEL_KEYWORD
            addBubble("要删哪一位？说名字就行。", false, "")
            return
        }
        doFindForDelete(keyword)
    }

    private fun doFindForDelete(keyword: String) {
        // Matching works both ways: the keyword may be part of a name, or a name may be part of
        // the keyword.
        val matches = memberBriefs.filter { it.second.contains(keyword) || keyword.contains(it.second) }
        if (matches.isEmpty()) {
            cfStep = CF_DEL_KEYWORD
            addBubble("谱里没找到「$keyword」。说全名试试？", false, "")
        } else if (matches.size == 1) {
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
        // Cancel words are checked before the step, so any reply containing "算" ends both delete
        // steps.
        if (trimmed.contains("算") || trimmed.contains("不删") || trimmed.contains("取消")) {
            cfStep = CF_IDLE; delCandidates = emptyList()
            addBubble("好，那就不动。", false, ""); return
        }

        when (cfStep) {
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
                // Numbers are 1-based positions in the listed candidates. Out-of-range numbers
                // fall back to name matching.
                val target = if (num != null && num in 1..delCandidates.size) delCandidates[num - 1]
                    else delCandidates.find { it.second == trimmed || trimmed.contains(it.second) }
                if (target == null) {
                    addBubble("没听清是哪一位。可以回序号（1、2…）或者名字。", false, ""); return
                }
                // Picking one from several narrows the list and asks again, so deletion always
                // needs a second reply.
                delCandidates = listOf(target)
                cfStep = CF_DEL_CONFIRM
                addBubble("确认删除「${target.second}（第${target.third}世）」吗？回「删除」就删。", false, "")
            }

            else -> cfStep = CF_IDLE
        }
    }

    private fun doDelete(memberId: Long, name: String) {
        RetrofitClient.api.memberDelete(memberId, session.userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                runOnUiThread {
                    // A success code of 200 is compared as the Double 200.0.
                    if (body != null && body["code"] == 200.0) {
                        addBubble("✅ 已删除「$name」。", false, "")
                        rememberTurn("assistant", "已删除族人 $name")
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
        if (!session.isLoggedIn()) { toast("请先登录"); return }
        if (familyId <= 0L) { toast("还没有家谱，先创建一部吧"); return }
        if (cap.needAncestor && ancestorId <= 0L) { toast("家谱里还没有成员，先去添加族人"); return }

        addUserBubble("${cap.icon} ${cap.title}")
        val dialog = AgentStepsDialog(cap)
        dialog.show()

        // If familyName is empty, the title falls back to "<surname>氏宗谱".
        val bookName = familyName.ifEmpty { "${surname}氏宗谱" }
        dialog.done(0, "已理解：为《$bookName》撰写${cap.title}")

        val info = StringBuilder()
        // Parts are joined with " · ". For example, generation 5 plus a region gives "第 5 世 ·
        // <region>".
        if (generation > 0) info.append("第 ").append(generation).append(" 世")
        if (hallName.isNotEmpty()) {
            if (info.isNotEmpty()) info.append(" · ")
            info.append(hallName)
        }
        if (region.isNotEmpty()) {
            if (info.isNotEmpty()) info.append(" · ")
            info.append(region)
        }
        if (info.isEmpty()) info.append("已读取本族谱牒")
        val summary = info.toString()

        // Step 1 is marked done at 400 ms and step 2 starts at 860 ms, so the steps show in
        // sequence.
        dialog.postDelayed({ dialog.done(1, "已调取：$summary") }, 400L)
        dialog.postDelayed({
            dialog.running(2, "正在调用大模型撰写…")
            val startedAt = System.currentTimeMillis()
            // Exceptions thrown while building or enqueuing the call are caught here. Network
            // errors arrive in onFailure instead.
            try {
                cap.build(this).enqueue(object : Callback<Map<String, Any>> {
                    override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                        val body = response.body()
                        runOnUiThread {
                            // Time is counted from the start of step 2, not from when the dialog
                            // opened. For example, 2345 ms is shown as "2.3".
                            val seconds = (System.currentTimeMillis() - startedAt) / 1000.0
                            if (body != null && body["code"] == 200.0) {
                                dialog.done(2, "已生成（用时 ${"%.1f".format(seconds)} 秒）")
                            } else {
                                dialog.fail(2, "生成失败：" + (body?.get("msg")?.toString() ?: ""))
                            }
                            dialog.dismissAfter(1400L)
                        }
                    }
                    override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                        runOnUiThread {
                            dialog.fail(2, "生成失败：${t.message}")
                            dialog.dismissAfter(1400L)
                        }
                    }
                })
            } catch (e: Exception) {
                dialog.fail(2, "生成失败：${e.message}")
                dialog.dismissAfter(1400L)
            }
        }, 860L)
    }

}
