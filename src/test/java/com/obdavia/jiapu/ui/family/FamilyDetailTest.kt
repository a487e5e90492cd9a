/*
 * Robolectric tests cover the family detail page for the founder, a committee member and
 * outsiders. detailFromHome reaches the page through the Home tab, and openDetail starts it with a
 * familyId. Both are followed by waits on page text before any check. applyToView and
 * openRequestAsCommittee split a view request into the applicant's side and the committee's side.
 * The tests run these halves in order, switching users between them, and then check what the
 * applicant's tree button does. Share rewards, collecting, profile editing and the first person
 * are checked on the same page.
 */
package com.obdavia.jiapu.ui.family

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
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
import com.obdavia.jiapu.ui.family.FamilyKit.typeInDialog
import com.obdavia.jiapu.ui.message.SystemMessageActivity
import com.obdavia.jiapu.ui.message.SystemMessageDetailActivity
import com.obdavia.jiapu.widget.SoftBottomNav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The family home page, editing the profile and its first person, a view request the committee approves. */
@RunWith(RobolectricTestRunner::class)
class FamilyDetailTest {

    @Before
    fun setUp() = FamilyKit.setUp()

    @After
    fun tearDown() = FamilyKit.tearDown()

    private fun openDetail(fid: Long): FamilyDetailActivity =
        FamilyKit.start(FamilyDetailActivity::class.java, Intent().putExtra("familyId", fid))

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Opens my first family from the Home tab's card. */
    private fun detailFromHome(name: String): FamilyDetailActivity {
        val main = FamilyKit.launchMain()
        // The family name is waited for on the Home tab before it is clicked as the card.
        awaitText({ root(main) }, name)
        click(root(main), name)
        val d = next(main, FamilyDetailActivity::class.java)
        awaitText({ root(d) }, "谱号：")
        return d
    }

    private fun shareToWechat(d: FamilyDetailActivity) {
        // The share sheet opens from iv_share. btn_share_wechat is the only route the reward tests
        // expect to earn quota.
        FamilyKit.opensDialog { d.findViewById<View>(R.id.iv_share).performClick() }
        dialogRoot().findViewById<View>(R.id.btn_share_wechat).performClick()
    }

    @Test
    fun familyHomePage() {
        val (_, owner) = FamilyKit.newUser("李")
        FamilyKit.createFamily(FamilyKit.token(owner), "李", "陇西李氏宗谱", "建国")
        val d = detailFromHome("陇西李氏宗谱")
        // One user has entered the family and none is activated; the log below lists 添加李建国 as that
        // first person.
        assertEquals("入谱用户：1   激活用户：0", text(d, R.id.tv_line2))
        assertEquals("管理", text(d, R.id.tv_committee_more))

        // the founder sees the change log
        d.findViewById<View>(R.id.tv_log).performClick()
        val log = next(d, FamilyLogActivity::class.java)
        awaitText({ root(log) }, "添加家谱《陇西李氏宗谱》")
        assertNotNull(findText(root(log), "添加李建国"))

        // another user collects it and shares it to WeChat for quota
        val fid = d.intent.getLongExtra("familyId", 0)
        FamilyKit.newUser()
        val other = openDetail(fid)
        awaitText({ root(other) }, "收藏")
        // The change log link is hidden for a user who is not the founder.
        assertEquals(View.GONE, other.findViewById<View>(R.id.tv_log).visibility)
        click(root(other), "收藏")
        awaitToast("已收藏")
        assertNotNull(findText(root(other), "已收藏"))
        shareToWechat(other)
        awaitToast("分享成功，获得 5 个入谱名额")
        click(root(other), "已收藏")
        awaitToast("已取消收藏")
    }

    @Test
    fun shareRewardOnlyForWechatAndOncePerTwoHours() {
        val (_, owner) = FamilyKit.newUser("李")
        val fid = FamilyKit.createFamily(FamilyKit.token(owner), "李", "陇西李氏宗谱", "建国")
        val d = openDetail(fid)
        awaitText({ root(d) }, "谱号：")
        shareToWechat(d)
        awaitToast("分享成功")
        shareToWechat(d)
        awaitToast("分钟后再分享可再得名额")
        // 更多 (the system share) earns nothing
        FamilyKit.opensDialog { d.findViewById<View>(R.id.iv_share).performClick() }
        dialogRoot().findViewById<View>(R.id.btn_share_more).performClick()
        awaitToast("分享到「微信好友」才能获得 5 个入谱名额哦")
    }

    @Test
    fun firstPersonThenEditProfile() {
        val (_, owner) = FamilyKit.newUser("李")
        // No given name is passed here, so the family starts without a first person. The detail
        // page then opens FamilyProfileActivity by itself, and next(d, ...) picks it up.
        FamilyKit.createFamily(FamilyKit.token(owner), "李", "陇西李氏宗谱")
        val d = detailFromHome("陇西李氏宗谱")

        // a family with no first person: the committee is led to add one
        val first = next(d, FamilyProfileActivity::class.java)
        assertEquals("首位入谱人", text(first, R.id.tv_title))
        awaitText({ root(first) }, "李")
        first.findViewById<View>(R.id.btn_done).performClick()
        // Saving without 名 opens a dialog naming the missing field, which is dismissed before 名 is
        // filled.
        assertNotNull(findContains(dialogRoot(), "名"))   // 名 is still missing
        ShadowDialog.getLatestDialog().dismiss()
        // Tapping a field's label opens an input dialog, and typeInDialog fills it.
        click(root(first), "名"); typeInDialog("建国")
        first.findViewById<View>(R.id.btn_done).performClick()
        StandInBackend.idleUntil { first.isFinishing }
        assertEquals("保存成功", FamilyKit.toast())

        // 修改家谱: change the hall name; the page shows it and the new member on return
        click(root(d), "修改家谱")
        val edit = next(d, FamilyProfileActivity::class.java)
        assertEquals("修改家谱", text(edit, R.id.tv_title))
        awaitText({ root(edit) }, "陇西李氏宗谱")
        click(root(edit), "堂号"); typeInDialog("忠孝堂")
        // Access is changed in the same edit, so the page must show it after return.
        click(root(edit), "访问权限"); clickInDialog("本姓可见")
        edit.findViewById<View>(R.id.btn_done).performClick()
        StandInBackend.idleUntil { edit.isFinishing }
        FamilyKit.returnResult(d, edit)
        awaitText({ root(d) }, "堂号：忠孝堂")
        // The first person added above leaves the counts at 1 entered and 0 activated.
        assertEquals("入谱用户：1   激活用户：0", text(d, R.id.tv_line2))
        assertNotNull(findContains(root(d), "访问权限：本姓可见"))
    }

    @Test
    fun onlyTheCommitteeEdits() {
        val (_, owner) = FamilyKit.newUser("李")
        val fid = FamilyKit.createFamily(FamilyKit.token(owner), "李", "陇西李氏宗谱", "建国")
        FamilyKit.newUser()
        val d = openDetail(fid)
        awaitText({ root(d) }, "收藏")
        assertNull(findText(root(d), "修改家谱"))
        assertEquals("更多", text(d, R.id.tv_committee_more))
        // the profile screen itself is refused by the stand-in for a non-member
        val edit = FamilyKit.start(FamilyProfileActivity::class.java, Intent().putExtra("familyId", fid))
        awaitText({ root(edit) }, "陇西李氏宗谱")
        click(root(edit), "堂号"); typeInDialog("忠孝堂")
        edit.findViewById<View>(R.id.btn_done).performClick()
        awaitToast("只有编委会成员才能修改")
    }

    /** The applicant's request, as the detail page's 申请浏览 button sends it. */
    private fun applyToView(fid: Long): FamilyDetailActivity {
        val d = openDetail(fid)
        // For a visibility 3 family the non-member's tree button reads 申请浏览 once the page has
        // loaded.
        StandInBackend.idleUntil { text(d, R.id.btn_tree_action) == "申请浏览" }
        d.findViewById<View>(R.id.btn_tree_action).performClick()
        // An empty real name is refused before the request is sent.
        typeInDialog("", button = "提交申请")            // the real name is required
        awaitToast("请填写真实姓名")
        typeInDialog("王小明", button = "提交申请")
        awaitToast("申请已提交，等待编委会审核")
        // The button switches to its pending label once the request is stored.
        StandInBackend.idleUntil { text(d, R.id.btn_tree_action) == "申请中...（点击查看）" }
        return d
    }

    /** The committee member opens the request from Messages -> system messages and taps 去处理. */
    private fun openRequestAsCommittee(): SystemMessageActivity {
        val main = FamilyKit.launchMain()
        // Bottom navigation child 2 is the Messages tab here, and entry_system opens the system
        // messages.
        main.findViewById<SoftBottomNav>(R.id.bottom_nav).getChildAt(2).performClick()
        FamilyKit.idle()
        main.findViewById<View>(R.id.entry_system).performClick()
        val sys = next(main, SystemMessageActivity::class.java)
        awaitText({ root(sys) }, "申请浏览《陇西李氏宗谱》")
        click(root(sys), findContains(root(sys), "申请浏览《陇西李氏宗谱》")!!.text.toString())
        val detail = next(sys, SystemMessageDetailActivity::class.java)
        detail.findViewById<View>(R.id.btn_handle).performClick()
        // After returnResult, the handling dialog shows the applicant's real name, so the caller
        // can pick a decision.
        FamilyKit.returnResult(sys, detail)
        StandInBackend.idleUntil { findContains(dialogRoot(), "真实姓名：王小明") != null }
        return sys
    }

    @Test
    fun viewRequestApprovedByCommittee() {
        val (_, owner) = FamilyKit.newUser("李")
        val fid = FamilyKit.createFamily(FamilyKit.token(owner), "李", "陇西李氏宗谱", "建国", visibility = 3)
        val (_, applicant) = FamilyKit.newUser("王")
        applyToView(fid)

        FamilyKit.switchTo(owner)
        val sys = openRequestAsCommittee()
        clickInDialog("同意浏览")
        // Approval asks for a duration, and 永久有效 is picked.
        clickInDialog("永久有效")
        awaitToast("已同意")
        awaitText({ root(sys) }, "浏览申请 · 已处理")

        FamilyKit.switchTo(applicant)
        val d = openDetail(fid)
        // After approval the applicant's button reads 查看家谱 and opens the family tree.
        StandInBackend.idleUntil { text(d, R.id.btn_tree_action) == "查看家谱" }
        d.findViewById<View>(R.id.btn_tree_action).performClick()
        val tree = next(d, FamilyTreeActivity::class.java)
        awaitText({ root(tree) }, "陇西李氏宗谱")
    }

    @Test
    fun rejectedRequestKeepsTheTreeClosed() {
        val (_, owner) = FamilyKit.newUser("李")
        val fid = FamilyKit.createFamily(FamilyKit.token(owner), "李", "陇西李氏宗谱", "建国", visibility = 3)
        val (_, applicant) = FamilyKit.newUser("王")
        val first = applyToView(fid)
        // while it waits, the button only says so
        first.findViewById<View>(R.id.btn_tree_action).performClick()
        awaitToast("申请正在审核中，请耐心等待")

        FamilyKit.switchTo(owner)
        openRequestAsCommittee()
        clickInDialog("拒绝")
        // Rejecting asks for a reason, and the reason is shown to the applicant below.
        typeInDialog("不是本支", button = "确定拒绝")
        awaitToast("已拒绝")

        FamilyKit.switchTo(applicant)
        val d = openDetail(fid)
        StandInBackend.idleUntil { text(d, R.id.btn_tree_action) == "申请被拒绝（重新申请）" }
        // the book stays closed: the guard shows the refusal with its reason
        click(root(d), "查看册谱")
        StandInBackend.idleUntil { findContains(dialogRoot(), "拒绝理由：不是本支") != null }
        assertNull(shadowOf(d).peekNextStartedActivity())
    }
}
