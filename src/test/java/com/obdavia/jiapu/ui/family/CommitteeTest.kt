/*
 * Robolectric tests walk the family committee flows across several accounts. The founder comes
 * from FamilyKit.ownFamily, and other users are registered through StandInBackend and appear on
 * screen only after FamilyKit.switchTo. otherUser and acceptInvite wrap the repeated steps of
 * registering a user and accepting an invitation from system messages. Some setup goes straight to
 * FamilyKit.api with a user's token instead of through the UI. The results are then checked on the
 * committee screens or through the committee list endpoint. Screens opened before a user switch
 * are brought back with FamilyKit.resume, so the order of the switches matters.
 */
package com.obdavia.jiapu.ui.family

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.ui.family.FamilyKit.awaitText
import com.obdavia.jiapu.ui.family.FamilyKit.awaitToast
import com.obdavia.jiapu.ui.family.FamilyKit.click
import com.obdavia.jiapu.ui.family.FamilyKit.clickInDialog
import com.obdavia.jiapu.ui.family.FamilyKit.dialogRoot
import com.obdavia.jiapu.ui.family.FamilyKit.findContains
import com.obdavia.jiapu.ui.family.FamilyKit.findText
import com.obdavia.jiapu.ui.family.FamilyKit.next
import com.obdavia.jiapu.ui.family.FamilyKit.root
import com.obdavia.jiapu.ui.family.FamilyKit.rowOf
import com.obdavia.jiapu.ui.message.MsgTestKit
import com.obdavia.jiapu.ui.message.SystemMessageActivity
import com.obdavia.jiapu.ui.message.SystemMessageDetailActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The committee: view, invite (pick a friend or a user, by phone), accept, remove, leave, transfer (friends offered). */
@RunWith(RobolectricTestRunner::class)
class CommitteeTest {

    @Before
    fun setUp() = FamilyKit.setUp()

    @After
    fun tearDown() = FamilyKit.tearDown()

    /** A registered user who is not signed in in the app: (id, phone). */
    private fun otherUser(surname: String): Pair<Long, String> {
        // register returns the new user's id. It is paired with the phone so later steps can
        // switch to that user or fetch their token.
        val phone = FamilyKit.newPhone()
        return StandInBackend.register(phone, surname = surname) to phone
    }

    /** The invited user accepts from Messages -> system messages. */
    private fun acceptInvite(phone: String, says: String = "邀请你担任《陇西李氏宗谱》编委会") {
        // The switch comes first, so the system messages shown belong to the invitee.
        FamilyKit.switchTo(phone)
        val sys = FamilyKit.start(SystemMessageActivity::class.java)
        awaitText({ root(sys) }, says)
        // The row holds more text than says, so its full text is found with findContains and then
        // clicked.
        click(root(sys), findContains(root(sys), says)!!.text.toString())
        val md = next(sys, SystemMessageDetailActivity::class.java)
        md.findViewById<View>(R.id.btn_handle).performClick()
        // The handling dialog opens when the detail screen's result reaches sys, so returnResult
        // runs inside opensDialog.
        FamilyKit.opensDialog { FamilyKit.returnResult(sys, md) }
        clickInDialog("同意加入")
        // The default text fits committee invitations; the transfer step passes its own wording.
        awaitToast("已同意")
    }

    @Test
    fun inviteByPickingAndByPhoneThenAccept() {
        val (fid, owner) = FamilyKit.ownFamily()
        val (_, bPhone) = otherUser("王")
        val (_, cPhone) = otherUser("赵")

        // 管理 -> 邀请成员 -> 邀请我的好友: no friends yet, so search the platform by phone
        val d = FamilyKit.familyFromHome("陇西李氏宗谱")
        // This file treats 管理 as the founder's label for the link, while an outsider sees 更多 on
        // the same view.
        StandInBackend.idleUntil { d.findViewById<TextView>(R.id.tv_committee_more).text == "管理" }
        d.findViewById<View>(R.id.tv_committee_more).performClick()
        val c = next(d, CommitteeActivity::class.java)
        FamilyKit.settle()
        FamilyKit.opensDialog { c.findViewById<View>(R.id.btn_add_member).performClick() }
        clickInDialog("邀请我的好友")
        val pick = next(c, CommitteePickActivity::class.java)
        // With no friends yet, the picker shows this hint and the search field.
        awaitText({ root(pick) }, "还没有好友，可以搜索平台用户")
        pick.findViewById<EditText>(R.id.et_search).setText(bPhone)
        // The 邀请 button appears only after the search for bPhone has returned a user.
        StandInBackend.idleUntil { findText(root(pick), "邀请") != null }
        FamilyKit.opensDialog { click(pick.findViewById(R.id.ll_list), "邀请") }
        clickInDialog("发送邀请")
        awaitToast("邀请已发送，等待对方同意")
        FamilyKit.returnResult(c, pick)

        // by phone (CommitteeInviteActivity, opened by intent): a short number is refused
        val inv = FamilyKit.start(CommitteeInviteActivity::class.java,
            Intent().putExtra("familyId", fid).putExtra("role", 3).putExtra("roleName", "副会长"))
        inv.findViewById<EditText>(R.id.et_phone).setText("1380013")
        inv.findViewById<View>(R.id.btn_search).performClick()
        // A 7-digit number is refused with a toast before any search is made.
        assertEquals("请输入 11 位手机号", FamilyKit.toast())
        inv.findViewById<EditText>(R.id.et_phone).setText(cPhone)
        inv.findViewById<View>(R.id.btn_search).performClick()
        // The wait ends when the found user's name, starting with 赵, is shown.
        StandInBackend.idleUntil { inv.findViewById<TextView>(R.id.tv_user_name).text.startsWith("赵") }
        // the field retyped without a new search: the invite still goes to 赵, the user shown
        inv.findViewById<EditText>(R.id.et_phone).setText(bPhone)
        // The invitation goes to the user found by the last search, 赵 with role 3. That is why
        // acceptInvite(cPhone) below finds an invitation.
        inv.findViewById<View>(R.id.btn_invite).performClick()
        awaitToast("邀请已发送，等待对方同意")

        // Each call switches to that user, so after both the signed-in user is 赵 until the next
        // switch.
        acceptInvite(bPhone)
        acceptInvite(cPhone)

        // the founder's list shows both; someone outside sees the read-only list
        FamilyKit.switchTo(owner)
        FamilyKit.resume(c)
        // The wait ends once both the members group and the vice-presidents group hold rows and
        // neither shows 暂无.
        StandInBackend.idleUntil {
            c.findViewById<ViewGroup>(R.id.ll_members).childCount > 0 && c.findViewById<ViewGroup>(R.id.ll_vice_presidents).childCount > 0 &&
                findText(c.findViewById(R.id.ll_members), "暂无") == null && findText(c.findViewById(R.id.ll_vice_presidents), "暂无") == null
        }
        // no president yet: a pending president invite shows in that group, with its 撤销
        FamilyKit.api("api/committee/inviteByUser?familyId=$fid&targetUserId=${otherUser("周").first}&role=2", FamilyKit.token(owner), "{}")
        FamilyKit.resume(c)
        assertNotNull(findText(c.findViewById(R.id.ll_presidents), "待确认"))
        assertNotNull(findText(c.findViewById(R.id.ll_presidents), "撤销"))
        // newUser makes a user outside the committee the active one for the read-only view.
        FamilyKit.newUser()
        val outsider = FamilyKit.start(FamilyDetailActivity::class.java, Intent().putExtra("familyId", fid))
        StandInBackend.idleUntil { outsider.findViewById<TextView>(R.id.tv_committee_more).text == "更多" }
        outsider.findViewById<View>(R.id.tv_committee_more).performClick()
        val show = next(outsider, CommitteeShowActivity::class.java)
        // && binds tighter than ||, so each text view counts when it starts with either 王 or 赵. At
        // least two must appear.
        StandInBackend.idleUntil { FamilyKit.all(root(show)) { it is TextView && it.text.startsWith("王") || it is TextView && it.text.startsWith("赵") }.size >= 2 }

        // once the founder has a friend, 邀请我的好友 lists them
        val friend = MsgTestKit.newUser("孙")
        MsgTestKit.befriend(MsgTestKit.user(owner), friend)
        FamilyKit.switchTo(owner)
        val pick2 = FamilyKit.start(CommitteePickActivity::class.java,
            Intent().putExtra("familyId", fid).putExtra("role", 4).putExtra("roleName", "成员"))
        awaitText({ pick2.findViewById(R.id.ll_list) }, friend.nickname)
    }

    @Test
    fun removeLeaveAndTransfer() {
        val (fid, owner) = FamilyKit.ownFamily()
        val ot = FamilyKit.token(owner)
        val (bId, bPhone) = otherUser("王")
        val (cId, cPhone) = otherUser("赵")
        val friend = MsgTestKit.newUser("孙")
        MsgTestKit.befriend(MsgTestKit.user(owner), friend)
        // the committee as invitations accepted make it
        for ((uid, phone, role) in listOf(Triple(bId, bPhone, 4), Triple(cId, cPhone, 3))) {
            val inv = FamilyKit.api("api/committee/inviteByUser?familyId=$fid&targetUserId=$uid&role=$role", ot, "{}")
            FamilyKit.api("api/committee/accept?id=${inv.getJSONObject("data").getLong("inviteId")}", FamilyKit.token(phone), "{}")
        }

        // the vice president leaves of her own accord
        FamilyKit.switchTo(cPhone)
        val cc = FamilyKit.start(CommitteeActivity::class.java, Intent().putExtra("familyId", fid))
        FamilyKit.settle()
        FamilyKit.opensDialog { cc.findViewById<View>(R.id.btn_manage).performClick() }
        FamilyKit.opensDialog { click(dialogRoot(), "离职") }
        clickInDialog("确认离职")
        awaitToast("已离职")

        // the founder removes the member; the member can no longer edit
        FamilyKit.switchTo(owner)
        val c = FamilyKit.start(CommitteeActivity::class.java, Intent().putExtra("familyId", fid))
        FamilyKit.settle()
        FamilyKit.opensDialog { c.findViewById<View>(R.id.btn_manage).performClick() }
        // The manage dialog's rows sit in the first child of its first ScrollView, and that child
        // is taken as the sheet.
        val sheet = ((dialogRoot().let { FamilyKit.all(it) { v -> v is ScrollView }.first() }) as ScrollView).getChildAt(0) as ViewGroup
        // rowOf finds the row holding 王's label, and that row's tv_revoke starts the removal.
        FamilyKit.opensDialog { rowOf(sheet, findContains(sheet, "王")!!.text.toString()).findViewById<View>(R.id.tv_revoke).performClick() }
        clickInDialog("确认卸任")
        awaitToast("已撤销")
        // The refusal is read from the JSON "code" field, which must be 403 once 王 is off the
        // committee.
        val r = FamilyKit.api("api/family/update", FamilyKit.token(bPhone), JSONObject(mapOf("id" to fid, "hallName" to "忠孝堂")).toString())
        assertEquals(403, r.getInt("code"))

        // the founder hands the founder's seat to 王 (back in as a member): it waits for consent
        val again = FamilyKit.api("api/committee/inviteByUser?familyId=$fid&targetUserId=$bId&role=4", ot, "{}")
        FamilyKit.api("api/committee/accept?id=${again.getJSONObject("data").getLong("inviteId")}", FamilyKit.token(bPhone), "{}")
        FamilyKit.opensDialog { c.findViewById<View>(R.id.btn_manage).performClick() }
        click(dialogRoot(), "去转让")
        val t = next(c, CommitteeTransferActivity::class.java)
        // The transfer screen lists the founder's friend and the members. Both lists are waited
        // for before clicking.
        StandInBackend.idleUntil { findContains(t.findViewById(R.id.ll_friends), friend.nickname) != null }
        StandInBackend.idleUntil { findText(t.findViewById(R.id.ll_members), "转让职务") != null }
        FamilyKit.opensDialog { click(t.findViewById(R.id.ll_members), "转让职务") }
        assertNotNull(findContains(dialogRoot(), "同意后 TA 成为发起人"))
        clickInDialog("确认转让")
        awaitToast("转让邀请已发送，等待对方同意")
        // The transfer uses different message wording, so it is passed in place of acceptInvite's
        // default.
        acceptInvite(bPhone, "邀请你接任《陇西李氏宗谱》的发起人")
        FamilyKit.switchTo(owner)
        val list = StandInBackend.get("api/committee/list?familyId=$fid", ot).getJSONObject("data")
        // After acceptance, the first entry under founders in the list endpoint is 王's id.
        assertEquals(bId, list.getJSONArray("founders").getJSONObject(0).getLong("userId"))
    }
}
