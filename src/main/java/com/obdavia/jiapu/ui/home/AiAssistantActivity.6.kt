package com.obdavia.jiapu.ui.home

import androidx.appcompat.app.AppCompatActivity

class AiAssistantActivity : AppCompatActivity() {

    // ===== 建谱多步流程（步骤提问 · 引导式交互） =====
    private var cfStep = 0                // 当前步骤，0=未建谱流程
    private var cfSurname = ""
    private var cfName = ""               // 家谱名
    private var cfRegion = ""             // 通行地址（如 河南省/洛阳市）
    private var cfHall = ""               // 郡望/堂号（可跳过）
    private var cfFirst = ""              // 始祖姓名
    private var cfSuggestedName = ""      // AI 建议的家谱名（答「对/可以」即采用）
    private var pendingHelpAction = ""    // 等待确认的动作："create" 建谱，其余为添加成员

    private var familyId = 0L
    // 谱中成员简要：成员id、姓名、世代
    private val memberBriefs = mutableListOf<Triple<Long, String, Int>>()
    private val capabilities = mutableListOf<Capability>()
    private var profileSurname = ""
    private var profileRegion = ""
    private var cfAncestorName = ""
    private var cfAncestorGender = 0
    private var cfAncestorBirth = ""
    // 认领时检索到的同名候选（成员id -> 姓名（第N世））
    private var claimCandidates: List<Pair<Long, String>> = emptyList()

    private fun handleCreateFamilyStep(answer: String) {
        val s = answer.trim()
        val yes = isYes(s)
        // "没有" and "无" must be the whole answer. The other refusal words match anywhere in it.
        val refuseAll = s.contains("跳过") || s == "没有" || s == "无" || s.contains("不知道") || s.contains("算了")
        when (cfStep) {
            20 -> { // 认领：按姓名在谱里找本人；唯一 → 直接认领；多个同名/相近 → 列出候选让用户选
                if (refuseAll) {
                    cfStep = 0
                    markClaimSkipped(familyId)
                    addBubble("好，那先不认证。以后想认证，跟我说「我要认领本人」就行。", false, "")
                    return
                }
                // 只保留汉字，与谱中成员姓名互相包含即算匹配
                val norm = StringBuilder()
                // Only characters in '一'..'龥' are kept, so an answer with no Chinese characters
                // gives an empty key, and an empty key is contained in every name.
                for (ch in s) if (ch in '一'..'龥') norm.append(ch)
                val key = norm.toString()
                // A match is containment either way, so "郑和" matches "郑和平", and "郑和平" matches
                // "郑和".
                val matches = memberBriefs.filter { (_, nm, _) ->
                    nm.contains(key) || key.contains(nm)
                }
                when {
                    matches.isEmpty() -> addBubble("谱里没找到叫「$key」的族人。说准一点（全名），或者回「跳过」。", false, "")
                    matches.size == 1 -> doClaim(matches[0].first, matches[0].second, matches[0].third)
                    else -> {
                        claimCandidates = matches.map { (mid, nm, gen) -> mid to "$nm（第${gen}世）" }
                        cfStep = 21
                        addBubble("谱里有 ${matches.size} 位同名/相近：${matches.joinToString("、") { "${it.second}（第${it.third}世）" }}\n您是哪一位？说第几世就行。", false, "")
                    }
                }
                return
            }
            21 -> { // 认领：选同名候选（多个同名时）
                // Accepts Arabic or Chinese numerals before "世", such as "3世" or "三世".
                val genM = Regex("([0-9一二三四五六七八九十]+)世").find(s)
                // The label is checked by substring, and the first candidate whose label contains
                // the spoken "N世" wins.
                val idx = claimCandidates.indexOfFirst { (_, nm) ->
                    genM != null && nm.contains("${genM.groupValues[1]}世")
                }
                if (idx >= 0) {
                    val (mid, nm) = claimCandidates[idx]
                    // The label is "name（第N世）", so the name is cut at "（". The generation is
                    // passed as 0.
                    doClaim(mid, nm.substringBefore("（"), 0)
                } else {
                    cfStep = 0
                    addBubble("没听清第几世，先不认证了。以后说「我要认领本人」再试。", false, "")
                }
                return
            }
            30 -> { // 确认待办动作：建谱或添加成员
                val action = pendingHelpAction
                // The action is cleared before it runs, so a second answer cannot repeat it. Any
                // value other than "create" means adding a member.
                pendingHelpAction = ""
                if (isYes(s) || s.contains("要") || s.contains("好") || s.contains("开始")) {
                    if (action == "create") startCreateFamilyFlow() else handleAddMember("")
                } else {
                    cfStep = 0
                    addBubble("好，需要的时候再叫我。", false, "")
                }
                return
            }
            40 -> { // 追问要写的谱文：回 跳过/不用/以后 则收尾；否则按意图选一项去写
                if (refuseAll || s.contains("不用") || s.contains("以后")) {
                    cfStep = 0
                    addBubble("好，那先不写。以后想补，记住这两个地方就行：\n· **谱序 / 凡例 / 后记 / 家训 / 姓氏源流** → 家谱详情 →「修改家谱」\n· **族人的生平、简介** → 点进那个人 →「编辑」\n也可以随时回来跟我说「帮我写谱序」「法例重写一下」，我一样能办。", false, "")
                    return
                }
                val picked = when {
                    // A bare "序" also counts as 谱序. This check comes before the others.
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
                runCapability(picked)
                // The flow stays at step 40, so the next answer can pick another item or skip.
                cfStep = 40
                addBubble("这一项写好并保存后会出现在对话里。还要写别的吗？回选项名，或回「跳过」。", false, "")
                return
            }
            1 -> { // AI问姓氏：可答「对/可以」用建议姓氏，也可直接给出姓氏
                // "Yes" keeps the current surname only if one exists. Otherwise the extracted
                // surname is used, then the earlier one, then the profile surname.
                cfSurname = when {
                    yes && cfSurname.isNotEmpty() -> cfSurname
                    else -> extractSurname(s).ifEmpty { cfSurname.ifEmpty { profileSurname } }
                }
                if (cfSurname.isEmpty()) {
                    addBubble("没听清姓氏，能再说一次吗？比如：郑", false, "")
                    return
                }
                // The name is cleared so step 2 does not reuse a name from an earlier run.
                cfName = ""
                askStep(2)
                return
            }
            2 -> { // AI问家谱名：答「对/可以」用建议名，或直接给出名字
                var name = when {
                    yes && cfName.isNotEmpty() -> cfName
                    yes -> cfSuggestedName
                    else -> if (s.contains("谱")) s else s
                }
                if (name.isEmpty()) {
                    addBubble("家谱名还没定，说一个吧～", false, "")
                    return
                }
                // For example, "郑" becomes "郑氏家谱" and "郑氏" becomes "郑氏家谱". A name that already
                // contains "谱" is kept as is.
                if (!name.contains("谱")) {
                    name = if (name.contains("氏")) "$name家谱" else name + "氏家谱"
                }
                cfName = name
                askStep(3)
                return
            }
            3 -> { // 通行地址：答「对/可以」用建议地址，或直接给（省市）
                val region = if (yes) {
                    // "Yes" falls back to the profile region when no region is stored yet.
                    cfRegion.ifEmpty { profileRegion }
                } else {
                    extractRegion(s)
                }
                if (region.isEmpty()) {
                    addBubble("地址还没定，说个省市吧（比如：河南省洛阳市）", false, "")
                    return
                }
                cfRegion = region
                askStep(4)
                return
            }
            4 -> { // 郡望/堂号可跳过
                cfHall = if (refuseAll) "" else if (yes && cfHall.isNotEmpty()) cfHall else extractHall(s)
                askStep(5)
                return
            }
            5 -> { // 始祖姓名（可跳过），随后建谱
                cfFirst = if (refuseAll) "" else extractPersonName(s, cfSurname)
                createFamilyNow()
                return
            }
            6 -> { // 是否录入始祖信息
                if (!refuseAll && (yes || s.contains("要"))) {
                    askStep(7)
                } else {
                    cfStep = 0
                    addBubble("好，那先空着。以后想加，直接说「加一个" + cfSurname + "某某，第一世」就行。", false, "")
                    showCompleteChecklist(false)
                }
                return
            }
            7 -> { // 始祖姓名（至少两个字，最多取 12 个字）
                var nm = extractPersonName(s, cfSurname)
                // If extraction gives fewer than two characters, the raw answer without line
                // breaks is used instead.
                if (nm.length < 2) nm = s.replace("\n", "").trim()
                if (nm.length < 2) {
                    addBubble("名字太短了，说全名吧（至少两个字）。", false, "")
                    return
                }
                if (nm.length > 12) nm = nm.substring(0, 12)
                cfAncestorName = nm
                askStep(8)
                return
            }
            8 -> { // 性别
                // Any answer without "女" is stored as 1.
                cfAncestorGender = if (s.contains("女")) 2 else 1
                askStep(9)
                return
            }
            9 -> { // 生年（可跳过）→ 真落库，完成
                // Only years from 1800 to 2099 are taken, and the first one wins. For example,
                // "1923年生" becomes "1923-01-01".
                val yr = Regex("(18\\d{2}|19\\d{2}|20\\d{2})").find(s)?.value
                cfAncestorBirth = if (yr != null) "$yr-01-01" else ""
                createAncestorNow()
                return
            }
            else -> cfStep = 0
        }
    }
}
