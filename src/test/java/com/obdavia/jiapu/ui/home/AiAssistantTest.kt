package com.obdavia.jiapu.ui.home

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.ui.home.HomeUi.click
import com.obdavia.jiapu.ui.home.HomeUi.hasText
import com.obdavia.jiapu.ui.home.HomeUi.until
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The AI assistant 谱小仙 (no screen starts it: started by intent). Its answers come from the
 * stand-in's plain templates; the dialogue flows are the app's own.
 */
@RunWith(RobolectricTestRunner::class)
class AiAssistantTest {

    @Before
    fun setUp() {
        StandInBackend.use()
    }

    private lateinit var a: AiAssistantActivity

    private fun messages() = a.findViewById<LinearLayout>(R.id.ll_messages)

    /** Waits for a bubble saying [text], running posted delays (step dialogs) along the way. */
    private fun expect(text: String) = try {
        until { HomeUi.advance(300); hasText(messages(), text) }
    } catch (e: IllegalStateException) {
        throw AssertionError("no bubble '$text' in ${HomeUi.texts(messages()).filter { it.isNotBlank() }.takeLast(6)}", e)
    }

    private fun say(text: String) {
        a.findViewById<EditText>(R.id.et_question).setText(text)
        a.findViewById<View>(R.id.btn_send).performClick()
        HomeUi.idle()
    }

    /** A family of the signed-in user whose first person is 王守仁; returns its id. */
    private fun family(token: String): Long =
        StandInBackend.post("api/family/create", JSONObject(mapOf("surname" to "王", "name" to "王氏三槐堂谱", "region" to "江西",
            "hallName" to "三槐堂", "firstPersonName" to "守仁")).toString(), token).getJSONObject("data").getLong("id")

    private fun open(): AiAssistantActivity {
        a = HomeUi.start(AiAssistantActivity::class.java, Intent())
        until { a.findViewById<TextView>(R.id.tv_info).text.isNotEmpty() }
        return a
    }

    private fun members(fid: Long, token: String): List<String> {
        val gens = StandInBackend.get("api/member/tree?familyId=$fid", token).getJSONObject("data").getJSONArray("generations")
        return (0 until gens.length()).flatMap { g ->
            val ms = gens.getJSONObject(g).getJSONArray("members")
            (0 until ms.length()).map { ms.getJSONObject(it).getString("name") }
        }
    }

    @Test
    fun askClaimAndGenerate() {
        val (_, token) = HomeUi.newUser()
        val fid = family(token)
        open()
        until { a.findViewById<TextView>(R.id.tv_info).text.startsWith("《王氏三槐堂谱》 · 三槐堂") }
        // "which member am I": asked once the tree is read, answered by a name in the book
        expect("咱们建的家谱里哪个是您")
        say("守仁")
        expect("✅ 认证成功")
        assertTrue(hasText(messages(), "「王守仁」"))

        // a question about the family is answered from the book, with its evidence
        say("一共有多少位族人？")
        expect("今录族人 1 位")
        assertTrue(hasText(messages(), "依据：《王氏三槐堂谱》的记载"))
        assertTrue(!hasText(messages(), "依据：依据"))

        // a text is generated and saved into the book
        click(a.findViewById(R.id.ll_chips), "📜 写谱序")
        expect("已自动添加到本谱的谱序列表")
        assertEquals(1, StandInBackend.get("api/preface/list?familyId=$fid", token).getJSONObject("data").getInt("total"))
    }

    /** 新建家谱 by dialogue up to the question for the first ancestor: 王氏宗谱 in 江西省吉安市, no hall name. */
    private fun newFamilyUpToTheFounder() {
        say("新建家谱")
        expect("姓氏是「王」")
        say("是")
        expect("家谱的名字想叫什么")
        say("王氏宗谱")
        expect("这部家谱的地址是哪个省/市")
        say("江西省吉安市")
        expect("有堂号吗")
        say("跳过")
        expect("第一位入谱的祖先叫什么名字")
    }

    @Test
    fun createFamilyByDialogue() {
        val (_, token) = HomeUi.newUser()
        open()
        until { a.findViewById<TextView>(R.id.tv_info).text.toString() == "还没有家谱，先去创建一部吧" }
        click(a.findViewById(R.id.ll_chips), "📜 写谱序")
        assertEquals("还没有家谱，先创建一部吧", HomeUi.toast())

        newFamilyUpToTheFounder()
        say("跳过")
        expect("✅ 建好了：《王氏宗谱》")
        expect("现在要不要把「入谱第一人」加进去")
        say("要")
        expect("他叫什么名字")
        say("王忠义")
        expect("是男是女")
        say("男")
        expect("哪一年生的")
        say("1900")
        expect("✅ 入谱第一人已记入：「王忠义」")
        say("跳过")
        expect("好，那先不写")

        val fams = StandInBackend.get("api/family/my", token).getJSONObject("data").getJSONArray("all")
        assertEquals(1, fams.length())
        assertEquals("江西省吉安市", fams.getJSONObject(0).getString("region"))
        assertEquals(listOf("王忠义"), members(fams.getJSONObject(0).getLong("id"), token))
    }

    @Test
    fun createFamilyWithFounderByDialogue() {
        val (_, token) = HomeUi.newUser()
        open()
        until { a.findViewById<TextView>(R.id.tv_info).text.toString() == "还没有家谱，先去创建一部吧" }
        newFamilyUpToTheFounder()
        // the founder named here is entered with the family: not asked for again, entered once
        say("王忠义")
        expect("✅ 建好了：《王氏宗谱》")
        expect("✅ ① 入谱第一人")
        say("跳过")
        expect("好，那先不写")
        val fid = StandInBackend.get("api/family/my", token).getJSONObject("data").getJSONArray("all").getJSONObject(0).getLong("id")
        assertEquals(listOf("王忠义"), members(fid, token))
    }

    @Test
    fun addAndDeleteMembersByDialogue() {
        val (_, token) = HomeUi.newUser()
        val fid = family(token)
        open()
        expect("咱们建的家谱里哪个是您")
        say("跳过")
        expect("好，那先不认证")

        say("添加一个人叫王二狗，父亲是王守仁，男，1950年生")
        expect("我记下的是")
        assertTrue(hasText(messages(), "· 世次：第 2 世"))
        assertTrue(hasText(messages(), "· 父亲：王守仁"))
        say("是")
        expect("✅ 已入谱：王二狗（第 2 世）")
        until { members(fid, token).contains("王二狗") }

        // a name not in the book, then the right one
        say("删掉李四")
        expect("谱里没找到「李四」")
        say("王二狗")
        expect("找到了：王二狗（第2世）")
        say("删除")
        expect("✅ 已删除「王二狗」")
        until { members(fid, token) == listOf("王守仁") }
    }

    @Test
    fun storyToBiography() {
        val (_, token) = HomeUi.newUser()
        val fid = family(token)
        val memberId = StandInBackend.get("api/member/tree?familyId=$fid", token).getJSONObject("data").getJSONArray("generations")
            .getJSONObject(0).getJSONArray("members").getJSONObject(0).getLong("id")
        // a son whose name holds his father's, listed after him
        StandInBackend.post("api/member/create", JSONObject(mapOf("familyId" to fid, "surname" to "王", "givenName" to "守仁德",
            "name" to "王守仁德", "targetMemberId" to memberId, "relationType" to "son")).toString(), token)
        open()
        expect("咱们建的家谱里哪个是您")
        say("跳过")
        expect("好，那先不认证")

        // told in steps: whom, then the story; too short a story is asked for again
        click(a.findViewById(R.id.ll_chips), "📖 口述成文")
        expect("我们给谁写简介")
        say("王守仁")
        expect("现在讲讲「王守仁」的事")
        say("木匠")
        expect("再多讲一点")
        say("他年轻时在吉安做木匠，手艺好，一生勤劳")
        expect("这段简介存到「王守仁」名下吗")
        say("是")
        expect("✅ 已存到「王守仁」的简介里")
        val intro = StandInBackend.get("api/member/detail?memberId=$memberId", token).getJSONObject("data").getString("intro")
        assertTrue(intro, intro.contains("吉安做木匠"))

        // a long story sent as a message is matched to the member and offered for saving
        say("王守仁的生平：他晚年回乡种田，教子读书，乡里称道。")
        expect("王守仁 的简介")
        click(messages(), "保存到「王守仁」的简介")
        expect("✅ 已保存到「王守仁」的简介")

        // the full name is picked, not the shorter name listed first that it contains
        click(a.findViewById(R.id.ll_chips), "📖 口述成文")
        expect("我们给谁写简介")
        say("王守仁德")
        expect("现在讲讲「王守仁德」的事")
    }
}
