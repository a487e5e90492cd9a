package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.databinding.ActivityAiAssistantBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.SessionManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AiAssistantActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAiAssistantBinding
    private lateinit var session: SessionManager
    // familyId 允许在切换家谱时客户端切换（不重新启动 Activity）
    private var familyId: Long = 0L
    private var familyName: String = ""
    private var surname: String = ""
    private var hallName: String = ""
    private var generation: Int = 0
    private var region: String = ""

    // 始祖（祖先树最顶端第一个人，兜底用）
    private var ancestorId: Long = 0
    private var ancestorName: String = ""
    private var ancestorGenName: String = ""
    private var ancestorBirth: String = ""
    private var ancestorDeath: String = ""
    private var ancestorAlive: Int = 1
    private var ancestorGender: String = "男"
    // 祖先树整棵树摊平成成员简报（id, 名字, 世代数字）
    private val memberBriefs = mutableListOf<Triple<Long, String, Int>>()

    // 对话历史
    private val conversation = mutableListOf<Map<String, String>>()
    // 祖先树加载完后是否需要询问主人身份（认主）
    private var pendingClaimAsk = false

    private val familyList = mutableListOf<Map<String, Any?>>()
    private val claimedFamilyIds = mutableSetOf<Long>()

    private fun loadMyFamily() {
        val uid = session.userId
        // A userId of 0 or less means no one is logged in, so no request is made.
        if (uid <= 0) {
            binding.tvInfo.text = "请先登录后再使用谱小仙"; return
        }
        RetrofitClient.api.myFamily(uid).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                @Suppress("UNCHECKED_CAST")
                val result = response.body() as? Map<String, Any> ?: return
                // The body is parsed into plain maps, so JSON numbers arrive as Double; that is
                // why the code is compared with 200.0 and ids are cast via Double before toLong().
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
                claimedFamilyIds.clear()
                @Suppress("UNCHECKED_CAST")
                (data["claimed"] as? List<Map<String, Any?>>)?.forEach {
                    // Claimed entries with a missing or non-positive id are ignored.
                    val id = ((it["id"]) as? Double)?.toLong() ?: 0L
                    if (id > 0) claimedFamilyIds.add(id)
                }
                // 首次进来：默认用列表第一部家谱；切换后保留当前 familyId
                var selected = list[0]
                // After a switch, the current family is kept if it is still in the list. Otherwise
                // the first family in the list is used.
                if (familyId > 0) {
                    val match = list.firstOrNull { ((it["id"]) as? Double)?.toLong() == familyId }
                    if (match != null) selected = match
                }
                runOnUiThread { applyFamily(selected) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { binding.tvInfo.text = "家谱信息读取失败：" + t.message }
            }
        })
    }

    private fun applyFamily(f: Map<String, Any?>) {
        familyId = ((f["id"]) as? Double)?.toLong() ?: 0
        familyName = (f["name"] as? String) ?: ""
        surname = (f["surname"] as? String) ?: ""
        hallName = (f["hallName"] as? String) ?: ""
        region = (f["region"] as? String) ?: ""
        generation = ((f["generation"]) as? Double)?.toInt() ?: 0
        val memberCount = ((f["memberCount"]) as? Double)?.toInt() ?: 0

        val sb = StringBuilder()
        // With an empty name, surname "林", generation 12 and 30 members, this shows 《林氏宗谱》 · 第 12
        // 世 · 30 位族人.
        sb.append("《").append(if (familyName.isEmpty()) "${surname}氏宗谱" else familyName).append("》")
        if (hallName.isNotEmpty()) sb.append(" · ").append(hallName)
        if (generation > 0) sb.append(" · 第 ").append(generation).append(" 世")
        if (memberCount > 0) sb.append(" · ").append(memberCount).append(" 位族人")
        if (familyList.size > 1) sb.append("\n（点击可切换家谱，共 ").append(familyList.size).append(" 部）")
        binding.tvInfo.text = sb.toString()
        // The picker is only offered when there is more than one family.
        binding.tvInfo.isClickable = familyList.size > 1
        binding.tvInfo.setOnClickListener { if (familyList.size > 1) showFamilyPicker() }

        // 未认主且最近没跳过 → 祖先树加载完后提问
        pendingClaimAsk = familyId > 0 && !claimedFamilyIds.contains(familyId) && !skippedClaimRecently(familyId)
        loadAncestor()
    }

    private fun showFamilyPicker() {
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
                // Picking the family that is already shown does nothing, so the conversation
                // history is kept.
                if (newId != familyId) {
                    applyFamily(f)
                    // 切换家谱时清空对话历史，避免 AI 参考上一部家谱的内容
                    conversation.clear()
                    addBubble("已切换到《${(f["name"] as? String) ?: ""}》，接下来只回答这部家谱的事。", false, "")
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // 拉祖先树：顺便把所有成员摊平成 (id, 名字, generation) 简报
    internal fun loadAncestor() {
        // familyId is copied once, so this request always uses the family that was current when it
        // started.
        val fid = familyId
        if (fid <= 0) return
        val api = RetrofitClient.api
        api.memberTree(fid, session.userId).enqueue(object : retrofit2.Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                @Suppress("UNCHECKED_CAST")
                val result = response.body() as? Map<String, Any> ?: return
                // Tree failures are silent; the ancestor fields and briefs keep their previous
                // values.
                if (result["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val data = result["data"] as? Map<String, Any> ?: return
                val generations = data["generations"] as? List<*> ?: return

                // 摊平所有成员
                memberBriefs.clear()
                for (g in generations) {
                    val gen = g as Map<*, *>
                    val members = gen["members"] as? List<*> ?: continue
                    for (m in members) {
                        val mm = m as Map<*, *>
                        val mid = (mm["id"] as? Double)?.toLong() ?: 0L
                        val mname = (mm["name"] as? String).orEmpty()
                        val mgen = (mm["generation"] as? Double)?.toInt() ?: 0
                        // Members with no positive id or with an empty name are left out of the
                        // briefs.
                        if (mid > 0 && mname.isNotEmpty()) memberBriefs.add(Triple(mid, mname, mgen))
                    }
                }
                // 主人没认主 → 异步提问
                if (pendingClaimAsk && memberBriefs.isNotEmpty()) {
                    pendingClaimAsk = false
                    runOnUiThread { askWhoAmI() }
                }

                // 取第一个有成员的世代的第一个成员作为兜底始祖
                var first: Map<*, *>? = null
                // The fallback ancestor is the first member of the first generation that has
                // members, in the order the server sends them.
                for (g in generations) {
                    val gen = g as Map<*, *>
                    val members = gen["members"] as? List<*> ?: continue
                    if (members.isNotEmpty()) {
                        first = members[0] as Map<*, *>
                        break
                    }
                }
                val a = first ?: return
                ancestorId = (a["id"] as? Double)?.toLong() ?: 0
                ancestorName = (a["name"] as? String).orEmpty()
                ancestorGenName = (a["generationName"] as? String).orEmpty()
                ancestorBirth = (a["birthDate"] as? String).orEmpty()
                ancestorDeath = (a["deathDate"] as? String).orEmpty()
                // A missing isAlive counts as alive (1). Only gender 2 maps to "女"; any other or
                // missing value becomes "男".
                ancestorAlive = (a["isAlive"] as? Double)?.toInt() ?: 1
                ancestorGender = if ((a["gender"] as? Double)?.toInt() == 2) "女" else "男"
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

}
