package com.obdavia.jiapu.ui.message

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.ui.message.MsgTestKit.befriend
import com.obdavia.jiapu.ui.message.MsgTestKit.newUser
import com.obdavia.jiapu.ui.message.MsgTestKit.texts
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** System messages read and handled: group joins, view requests, member claims, committee invites. */
@RunWith(RobolectricTestRunner::class)
class SystemMessageTest : MsgTestBase() {

    /**
     * Turns pairs into a JSON string, for example json("a" to 1) gives {"a":1}. A repeated key
     * keeps its last value, as mapOf does.
     */
    private fun json(vararg kv: Pair<String, Any>) = JSONObject(mapOf(*kv)).toString()

    /**
     * Looked up again on every call, so rows rebuilt after a reload are still found.
     */
    private fun list(sys: Activity) = sys.findViewById<LinearLayout>(R.id.ll_list)

    /** The message row whose text contains [part]. */
    private fun row(sys: Activity, part: String): View {
        val l = list(sys)
        // Returns the first child whose shown, non-empty texts contain part as a substring. If a
        // fragment is shared by several rows, the topmost one is picked.
        for (i in 0 until l.childCount) if (texts(l.getChildAt(i)).any { it.contains(part) }) return l.getChildAt(i)
        // The failure message lists every visible text, so the test report shows what the list
        // actually held.
        error("no message with '$part' in ${texts(l)}")
    }

    /** Opens a message's detail and chooses to handle it there. */
    private fun handle(sys: SystemMessageActivity, part: String) {
        // The row click is expected to start the detail screen for a result. That request is then
        // read from the shadow rather than run by Robolectric.
        row(sys, part).performClick()
        idle()
        val open = shadowOf(sys).nextStartedActivityForResult
        // The detail screen is started with the same intent, so the extras the list chose reach
        // it.
        val detail = MsgTestKit.start(SystemMessageDetailActivity::class.java, open.intent)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.ll_bottom_bar).visibility)
        detail.findViewById<View>(R.id.btn_handle).performClick()
        // Robolectric does not pass results between these activities by itself. The detail's
        // result code and intent are therefore handed to the list here, and the list's own
        // handling, such as the dialogs clicked next, runs during idle().
        shadowOf(sys).receiveResult(open.intent, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        idle()
    }

    private fun systemMessages(): SystemMessageActivity =
        MsgTestKit.start(SystemMessageActivity::class.java, Intent(app, SystemMessageActivity::class.java))

    @Test
    fun readAndHandleSystemMessages() {
        // a owns the family and group, b is a's friend and the committee invitee, c (surname 张)
        // asks to view and to claim a member, and d asks to join the group.
        val a = newUser(); val b = newUser(); val c = newUser("张"); val d = newUser()
        befriend(a, b)
        val familyId = a.post("api/family/create", json("surname" to "王", "name" to "王氏宗谱", "region" to "湖南",
            "visibility" to 3, "firstPersonName" to "大山")).getJSONObject("data").getLong("id")
        // The first member of the first generation is taken as the founding person given at
        // creation; the claim text later reads 【王大山】.
        val memberId = a.get("api/member/tree?familyId=$familyId").getJSONObject("data").getJSONArray("generations")
            .getJSONObject(0).getJSONArray("members").getJSONObject(0).getLong("id")
        val groupId = a.post("api/group/create?userId=${a.id}&friendIds=${b.id}&name=王家群").getJSONObject("data").getLong("groupId")
        d.post("api/group/apply?groupId=$groupId&userId=${d.id}")
        c.post("api/familyView/apply", json("familyId" to familyId, "realName" to "张三", "phone" to c.phone, "reason" to "寻根"))
        c.post("api/member/claim/apply", json("memberId" to memberId, "realName" to "张三", "phone" to c.phone))
        // This invitation goes to b, not a, so it is absent from a's count and only handled at the
        // end.
        a.post("api/committee/inviteByUser?familyId=$familyId&targetUserId=${b.id}&role=4")

        // the Messages tab shows the unread count (with B's "accepted your request") and the latest message
        val main = mainOnMessages(a)
        // The count arrives asynchronously, so the main looper is run until the badge text matches
        // instead of asserting once.
        waitFor { main.findViewById<TextView>(R.id.tv_system_badge).text == "4" }
        // The claim is the last request addressed to a, so it is the latest message shown.
        assertEquals("张三 申请认证为《王氏宗谱》中【王大山】本人", main.findViewById<TextView>(R.id.tv_system_last).text)
        main.findViewById<View>(R.id.entry_system).performClick()
        val sys = MsgTestKit.startNext(main, SystemMessageActivity::class.java)
        // All four rows must be loaded before any fragment lookup, or row() would fail on a
        // half-filled list.
        waitFor { list(sys).childCount == 4 }

        // a group join request
        handle(sys, "申请加入群聊「王家群」")
        click(dialogView(), "同意入群")
        waitFor { toast() == "已同意入群" }
        // Membership is confirmed through d's own token, not through the screen.
        assertTrue(d.get("api/group/detail?groupId=$groupId").getJSONObject("data").getBoolean("isMember"))

        // a request to view the restricted family, granted for 24 hours
        handle(sys, "申请浏览《王氏宗谱》")
        // The button may not be in the dialog at once, so its appearance is awaited before
        // clicking.
        waitFor { MsgTestKit.find(dialogView(), "同意浏览") != null }
        click(dialogView(), "同意浏览")
        // The second click picks the duration in the choice that follows the grant.
        click(dialogView(), "24 小时")
        waitFor { toast() == "已同意" }
        assertTrue(c.get("api/familyView/myStatus?familyId=$familyId").getJSONObject("data").getBoolean("canView"))

        // a member claim opens its own page
        handle(sys, "申请认证为")
        // Unlike the other kinds, handling a claim starts ClaimDetailActivity from the list
        // instead of showing a dialog.
        val claim = MsgTestKit.startNext(sys, ClaimDetailActivity::class.java)
        waitFor { claim.findViewById<TextView>(R.id.tv_status).text == "待处理" }
        claim.findViewById<View>(R.id.btn_accept).performClick()
        click(dialogView(), "确定")
        waitFor { claim.findViewById<TextView>(R.id.tv_status).text == "已同意" }
        assertEquals(View.GONE, claim.findViewById<View>(R.id.ll_bottom_buttons).visibility)

        // Only the two requests settled through dialogs are checked for their handled labels here.
        waitFor { texts(list(sys)).containsAll(listOf("入群申请 · 已处理", "浏览申请 · 已处理")) }
        // get().toString() accepts the count whether the backend sends it as a number or a string.
        assertEquals("1", a.get("api/message/unreadCount?userId=${a.id}").getJSONObject("data").get("count").toString())

        // B accepts the committee invitation
        MsgTestKit.signIn(b)
        // Signing in as b replaces a's session, so this new list loads b's messages.
        val sysB = systemMessages()
        waitFor { list(sysB).childCount > 0 }
        handle(sysB, "邀请你担任《王氏宗谱》编委会")
        click(dialogView(), "同意加入")
        waitFor { toast() == "已同意" }
        assertTrue(b.get("api/family/detail?id=$familyId").getJSONObject("data").getBoolean("isCommittee"))
    }

    @Test
    fun aRequestHandledElsewhereIsRefusedAndMessagesCanBeDeleted() {
        val a = newUser(); val b = newUser(); val d = newUser()
        befriend(a, b)
        // The group name is empty, so its request row is matched by the prefix alone.
        val groupId = a.post("api/group/create?userId=${a.id}&friendIds=${b.id}&name=").getJSONObject("data").getLong("groupId")
        d.post("api/group/apply?groupId=$groupId&userId=${d.id}")
        MsgTestKit.signIn(a)
        val sys = systemMessages()
        // Two rows: b's friend acceptance and d's join request.
        waitFor { list(sys).childCount == 2 }
        // The request is settled by API while the screen still shows it pending, so the app's
        // later attempt meets a request that no longer exists.
        a.post("api/group/reject?groupId=$groupId&userId=${a.id}&applicantId=${d.id}") // e.g. from another phone
        handle(sys, "申请加入群聊")
        click(dialogView(), "同意入群")
        waitFor { toast() == "申请不存在或已处理" }

        // The row's own 删除 opens a confirmation that carries the same label.
        click(row(sys, "申请加入群聊"), "删除")
        click(dialogView(), "删除")
        waitFor { list(sys).childCount == 1 && texts(list(sys)).none { it.contains("申请加入群聊") } }
    }

    @Test
    fun onlyTheCommitteeSeesAClaim() {
        // a owns the family, c claims a member, and x has no tie to either.
        val a = newUser(); val c = newUser(); val x = newUser()
        val familyId = a.post("api/family/create", json("surname" to "王", "name" to "王氏宗谱", "region" to "湖南",
            "firstPersonName" to "大山")).getJSONObject("data").getLong("id")
        val memberId = a.get("api/member/tree?familyId=$familyId").getJSONObject("data").getJSONArray("generations")
            .getJSONObject(0).getJSONArray("members").getJSONObject(0).getLong("id")
        val claimId = c.post("api/member/claim/apply", json("memberId" to memberId, "realName" to "张三", "phone" to c.phone))
            .getJSONObject("data").getLong("claimId")
        MsgTestKit.signIn(x)
        // x opens the claim directly by its id, bypassing any list, to test the permission check
        // alone.
        val claim = MsgTestKit.start(ClaimDetailActivity::class.java, Intent(app, ClaimDetailActivity::class.java).putExtra("claimId", claimId))
        // The screen is expected to close itself and report the refusal as a toast.
        waitFor { claim.isFinishing }
        assertEquals("无权查看该申请", toast())
    }
}
