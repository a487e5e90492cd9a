package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.SessionManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// This file holds one part of the AiAssistantActivity class. It covers the help-answer
// routing, member-add counting, the completion checklist, and the claim-identity flow.
// Members used here but declared in other parts:
//   fun addBubble(text: String, fromUser: Boolean, tag: String, flag: Boolean = false): TextView
//   fun rememberTurn(role: String, content: String)
class AiAssistantActivity : AppCompatActivity() {

    private lateinit var session: SessionManager
    private var familyId = 0L

    private var memberAddCount = 0          // 加人计数（每满 10 人引导一次本人认证）
    private var pendingHelpAction: String? = null  // 问答后挂着待一键执行的「想做的事」类型
    private var cfStep = 0                  // 0=空闲 ｜ 20=追问本人认领 ｜ 30=待确认动作 ｜ 40=建谱后·待选要补写的部分
    private val claimedFamilyIds = HashSet<Long>()  // 已认领成功的谱 id
    private fun answerHelp(q: String) {
        // Branches are tried in order and the first match wins, so "怎么认领建谱" gets the claim answer.
        // An empty action means the answer offers no follow-up. Only "create" and "add" offer one.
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
        addBubble("【$title】\n$body", false, "")
        if (action.isNotEmpty()) {
            // 给出的「怎么做」类回答，挂一个待执行动作，等用户答「要」就跳过去
            pendingHelpAction = action
            // Step 30 makes the next reply a yes/no on pendingHelpAction. This overrides any step
            // already in progress.
            cfStep = 30
            addBubble("要我现在带您做一遍吗？回「要」就开始，回「不用」就算了。", false, "")
        }
    }

    // ---------- 加人里程碑：每加 10 个人，把"本人认证"作为温和引导推给用户 ----------
    private fun bumpMemberAdd() {
        memberAddCount++
        getSharedPreferences("ai_member_count", Context.MODE_PRIVATE)
            .edit().putInt("count", memberAddCount).apply()
        // This fires on the 10th, 20th, 30th… add. The bubble shows the current total.
        if (memberAddCount % 10 == 0) askClaimIdentity()
    }

    // 家谱丰富度清单：刚建好谱时调用，列 6 项让用户挑要写的（直接回关键词就开始续）
    private fun showCompleteChecklist(ancestorDone: Boolean) {
        cfStep = 40
        // Only item ① can show as done; the other five always start unchecked.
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
        // This only asks when idle, so it never interrupts a flow already in progress.
        // askClaimIdentity, by contrast, always takes over.
        if (cfStep != 0) return
        cfStep = 20
        addBubble(
            "您还没告诉我，咱们建的家谱里哪个是您。\n" +
            "您可以直接告诉我（说谱里的名字就行），我以后就记住了 —— 以后您打开，我就知道该把您当成谱里的哪一位。\n\n" +
            "（不想现在说，回「跳过」就行）",
            false, "")
    }

    // 跳过认证的谱 → 24 小时内不再追问（存在本地，重进 App 仍生效）
    private fun skipPrefs(): SharedPreferences = getSharedPreferences("ai_claim_skip", Context.MODE_PRIVATE)
    private fun skippedClaimRecently(familyId: Long): Boolean {
        // The key is per family, e.g. "f42". A missing key reads as 0, which means never skipped.
        val t = skipPrefs().getLong("f$familyId", 0L)
        // 24 * 3600 * 1000 = 86,400,000 ms. The L keeps the arithmetic in Long.
        return t > 0 && System.currentTimeMillis() - t < 24 * 3600 * 1000L
    }
    private fun markClaimSkipped(familyId: Long) {
        skipPrefs().edit().putLong("f$familyId", System.currentTimeMillis()).apply()
    }

    private fun askClaimIdentity() {
        cfStep = 20
        addBubble(
            "已经录入 $memberAddCount 位族人了 👍\n\n" +
            "顺便确认一件事：**您是咱们这部家谱里的哪一位？**\n\n" +
            "这一步叫「本人认证」—— 会把您的账号和谱里某位族人绑定，以后您的头像和简介就显示在那一位置上，也方便族人找到您。\n\n" +
            "说谱里的名字就行（比如：王建国）；不想现在认证就回「跳过」。",
            false, "")
    }

    private fun doClaim(memberId: Long, memberName: String, gen: Int) {
        // The step is reset before the request, so the chat is idle whatever the reply turns out
        // to be.
        cfStep = 0
        val body: Map<String, Any> = mapOf(
            "familyId" to familyId, "memberId" to memberId, "userId" to session.userId)
        RetrofitClient.api.memberClaimDirect(body).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val m = response.body()
                // Bubbles are only touched on the UI thread.
                runOnUiThread {
                    // The code is compared with the Double 200.0; an Int 200 would not be equal to
                    // it.
                    if (m?.get("code") == 200.0) {
                        // This records the familyId held when the reply arrives, not when the
                        // request was sent.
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

}
