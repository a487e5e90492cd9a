package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.SessionManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AiAssistantActivity : AppCompatActivity() {

    private lateinit var session: SessionManager

    private var cfStep = 0
    private var familyId: Long = 0L
    private var cfSurname = ""; private var cfName = ""; private var cfRegion = ""
    private var cfHall = ""; private var cfFirst = ""        // 建谱时收集的字段
    private var cfAncestorName = ""; private var cfAncestorGender = 1; private var cfAncestorBirth = "" // 入谱收集

    private fun createFamilyNow() {
        // The step resets before the request, whatever its outcome.
        cfStep = 0
        val userId = session.userId
        addBubble("好，我这就建：\n· 姓氏：$cfSurname\n· 谱名：$cfName\n· 地址：$cfRegion" +
            (if (cfHall.isNotEmpty()) "\n· 堂号：$cfHall" else "") + (if (cfFirst.isNotEmpty()) "\n· 始祖：$cfFirst" else ""), false, "")
        val data = mutableMapOf<String, Any?>("userId" to userId, "surname" to cfSurname, "name" to cfName,
            "region" to cfRegion, "hallName" to cfHall, "branch" to "", "visibility" to 1,
            "firstPersonSurname" to if (cfFirst.isNotEmpty()) cfFirst.take(1) else "",
            "firstPersonName" to cfFirst, "isSelf" to false, "generation" to 1, "gender" to 1,
            "surnameOriginImages" to emptyList<String>())
        RetrofitClient.api.createFamily(data).enqueue(object : Callback<Any> {
            override fun onResponse(c: Call<Any>, r: Response<Any>) {
                @Suppress("UNCHECKED_CAST") val b = r.body() as Map<String, Any?>?
                runOnUiThread {
                    // The untyped body holds JSON numbers as Double, so the code is checked
                    // against 200.0 and the id is read as Double below.
                    if (b != null && b["code"] == 200.0) {
                        @Suppress("UNCHECKED_CAST") val fam = (b["data"] as? Map<String, Any?>)
                        // A missing or non-numeric id leaves familyId at 0, and the member later
                        // created uses that id.
                        val fid = (fam?.get("id") as? Double)?.toLong() ?: 0L
                        addBubble("✅ 建好了：《$cfName》。", false, "")
                        rememberTurn("assistant", "已创建家谱《$cfName》")
                        familyId = fid; loadMyFamily()
                        // 接着问始祖
                        cfAncestorName = ""; cfAncestorGender = 1; cfAncestorBirth = ""
                        askStep(6)
                    } else { addBubble("建谱失败：" + (b?.get("msg") ?: "请稍后再试"), false, "") }
                }
            }
            override fun onFailure(c: Call<Any>, t: Throwable) {
                runOnUiThread { addBubble("建谱失败：" + t.message, false, "") }
            }
        })
    }

    private fun createAncestorNow() {
        cfStep = 0
        val full = cfAncestorName
        // With no name, nothing is sent, and cfStep is already 0.
        if (full.isEmpty()) { addBubble("名字没记下，稍后再加吧。", false, ""); return }
        val lastName: String; val given: String
        // A set cfSurname wins over the first character, e.g. "张三丰" with no surname gives 张 and
        // 三丰. With cfSurname 欧阳, "欧阳修" gives 欧阳 and 修. Given is empty when the name is no longer
        // than the surname.
        if (full.length > 1) { lastName = cfSurname.ifEmpty { full.take(1) }; given = if (full.length > lastName.length) full.substring(lastName.length) else "" }
        else { lastName = full; given = "" }
        // Only a four-digit year from 1 to 1959 marks the person deceased, so "1932-05" sends
        // isAlive 0. An empty, short or non-numeric birth sends isAlive 1.
        val deceased = cfAncestorBirth.length >= 4 && cfAncestorBirth.substring(0,4).toIntOrNull()?.let { it in 1..1959 } == true
        addBubble("好，这就把「${full}」按第一世录进去…", false, "", false)
        val data = mutableMapOf<String, Any?>("familyId" to familyId, "userId" to session.userId, "name" to full,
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
}
