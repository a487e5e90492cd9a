/*
 * Robolectric tests cover three family features reached from the family pages and the main screen.
 * The group test follows FamilyGroupActivity, which finishes and either starts GroupChatActivity
 * or shows a join dialog, depending on the user. The chronicle test adds, edits and deletes events
 * through EventListActivity, EventEditActivity and EventDetailActivity, with writeEvent handing
 * each edit result back to its caller. The museum test forces RecyclerView layout in surnameRow to
 * find a surname row, then follows it to FamilyBySurnameActivity. Each test switches users with
 * FamilyKit to compare what the founder and an outsider see.
 */
package com.obdavia.jiapu.ui.family

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import com.obdavia.jiapu.ui.message.GroupChatActivity
import com.obdavia.jiapu.ui.message.SystemMessageActivity
import com.obdavia.jiapu.ui.message.SystemMessageDetailActivity
import com.obdavia.jiapu.ui.tools.EventDetailActivity
import com.obdavia.jiapu.ui.tools.EventEditActivity
import com.obdavia.jiapu.ui.tools.EventListActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The family group entry, the family chronicle, the family museum. */
@RunWith(RobolectricTestRunner::class)
class FamilyCircleTest {

    @Before
    fun setUp() = FamilyKit.setUp()

    @After
    fun tearDown() = FamilyKit.tearDown()

    /**
     * Reads a TextView's text by id as a String.
     */
    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun openDetail(fid: Long): FamilyDetailActivity {
        val d = FamilyKit.start(FamilyDetailActivity::class.java, Intent().putExtra("familyId", fid))
        // The tests treat 谱号： on the page as the sign that the family has loaded.
        awaitText({ root(d) }, "谱号：")
        return d
    }

    @Test
    fun familyGroupJoinRequestApproved() {
        val (fid, owner) = FamilyKit.ownFamily()
        // the founder is the group's owner and goes straight in
        val d = FamilyKit.familyFromHome("陇西李氏宗谱")
        click(root(d), "家族群")
        val route = next(d, FamilyGroupActivity::class.java)
        // FamilyGroupActivity finishes itself once it has routed. The next intent it started is
        // read only after that.
        StandInBackend.idleUntil { route.isFinishing }
        val chat = FamilyKit.nextIntent(route)
        assertEquals(GroupChatActivity::class.java.name, chat.component!!.className)
        // The chat title is the family name followed by 群.
        assertEquals("陇西李氏宗谱群", chat.getStringExtra("title"))

        // another user asks to join; cancelling asks nothing
        val (_, member) = FamilyKit.newUser()
        // Opened after newUser, the detail page belongs to a user outside the group, so 家族群 leads
        // to a join dialog.
        val other = openDetail(fid)
        click(root(other), "家族群")
        val r1 = next(other, FamilyGroupActivity::class.java)
        StandInBackend.idleUntil { findContains(dialogRoot(), "加入群聊需要群主同意") != null }
        clickInDialog("取消")
        // Choosing 取消 finishes the routing screen without sending a request.
        assertTrue(r1.isFinishing)
        click(root(other), "家族群")
        val r2 = next(other, FamilyGroupActivity::class.java)
        // The second attempt waits for the member count, which is 1 while only the founder is in
        // the group.
        StandInBackend.idleUntil { findContains(dialogRoot(), "群成员：1 人") != null }
        clickInDialog("发送申请")
        awaitToast("申请已发送，等待群主同意")

        // the founder approves it from the system messages
        FamilyKit.switchTo(owner)
        val sys = FamilyKit.start(SystemMessageActivity::class.java)
        awaitText({ root(sys) }, "入群申请")
        click(root(sys), "入群申请")
        val md = next(sys, SystemMessageDetailActivity::class.java)
        md.findViewById<View>(R.id.btn_handle).performClick()
        // The handling dialog opens when the detail's result reaches sys, so returnResult runs
        // inside opensDialog.
        FamilyKit.opensDialog { FamilyKit.returnResult(sys, md) }
        clickInDialog("同意入群")
        awaitToast("已同意入群")

        FamilyKit.switchTo(member)
        // The member's detail page from before the switch is reused, and 家族群 now routes straight
        // to the chat.
        click(root(other), "家族群")
        val r3 = next(other, FamilyGroupActivity::class.java)
        StandInBackend.idleUntil { r3.isFinishing }
        assertEquals(GroupChatActivity::class.java.name, FamilyKit.nextIntent(r3).component!!.className)
    }

    /** Writes an event on the edit screen [from] opened and hands the result back. */
    private fun writeEvent(from: android.app.Activity, title: String, content: String, done: String) {
        val e = next(from, EventEditActivity::class.java)
        // Only edits, recognised by the 修改成功 text, wait for the existing title to load, so the
        // typed title is set after the loaded one.
        if (done == "修改成功") StandInBackend.idleUntil { e.findViewById<EditText>(R.id.et_title).text.isNotEmpty() }
        e.findViewById<EditText>(R.id.et_title).setText(title)
        e.findViewById<EditText>(R.id.et_content).setText(content)
        e.findViewById<View>(R.id.btn_save).performClick()
        // The toast is read only after the edit screen finishes, and then its result is delivered
        // to from.
        StandInBackend.idleUntil { e.isFinishing }
        assertEquals(done, FamilyKit.toast())
        FamilyKit.returnResult(from, e)
    }

    @Test
    fun familyChronicle() {
        val (fid, owner) = FamilyKit.ownFamily()
        // A second family for the same owner makes EventListActivity, started without a familyId,
        // ask which family to use.
        FamilyKit.createFamily(FamilyKit.token(owner), "张", "清河张氏族谱", "伯")
        // started by intent: with two families it asks which one
        val list = FamilyKit.start(EventListActivity::class.java)
        // The safe cast yields null for any other kind of dialog, so the wait passes only for a
        // showing AlertDialog.
        StandInBackend.idleUntil { (FamilyKit.dialog() as? androidx.appcompat.app.AlertDialog)?.isShowing == true }
        FamilyKit.chooseItem("陇西李氏宗谱")
        FamilyKit.settle()
        assertEquals("陇西李氏宗谱", text(list, R.id.tv_title))

        // a title is required
        list.findViewById<View>(R.id.btn_add).performClick()
        val empty = next(list, EventEditActivity::class.java)
        empty.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("请填写标题", FamilyKit.toast())
        // The empty edit screen is finished by hand, so no result reaches the list.
        empty.finish()

        list.findViewById<View>(R.id.btn_add).performClick()
        writeEvent(list, "重修宗祠", "族人捐资重修宗祠。", "添加成功")
        list.findViewById<View>(R.id.btn_add).performClick()
        writeEvent(list, "续修族谱", "第五次续修。", "添加成功")
        val ll = list.findViewById<ViewGroup>(R.id.ll_list)
        // Two saves must give exactly two rows.
        StandInBackend.idleUntil { ll.childCount == 2 }

        // read one, edit it, then delete it
        rowOf(ll, "重修宗祠").performClick()
        val det = next(list, EventDetailActivity::class.java)
        awaitText({ root(det) }, "族人捐资重修宗祠。")
        FamilyKit.settle()
        det.findViewById<View>(R.id.iv_more).performClick()
        FamilyKit.chooseItem("编辑")
        writeEvent(det, "重修宗祠（己亥）", "族人捐资重修宗祠。", "修改成功")
        StandInBackend.idleUntil { text(det, R.id.tv_title) == "重修宗祠（己亥）" }
        // 编辑 left without saving: the detail stays open
        det.findViewById<View>(R.id.iv_more).performClick()
        FamilyKit.chooseItem("编辑")
        // This edit screen is left with its back button, without saving.
        val left = next(det, EventEditActivity::class.java)
        left.findViewById<View>(R.id.iv_back).performClick()
        FamilyKit.returnResult(det, left)
        // Returning without a save must leave the detail page open.
        assertFalse(det.isFinishing)
        det.findViewById<View>(R.id.iv_more).performClick()
        FamilyKit.chooseItem("删除")
        clickInDialog("删除")
        awaitToast("已删除")
        StandInBackend.idleUntil { det.isFinishing }
        // Once deletion finishes the detail page, its result goes back to the list, which then
        // holds only the other event.
        FamilyKit.returnResult(list, det)
        StandInBackend.idleUntil { ll.childCount == 1 && findText(ll, "续修族谱") != null }

        // someone outside the committee reads but cannot add
        FamilyKit.newUser()
        val other = FamilyKit.start(EventListActivity::class.java, Intent().putExtra("familyId", fid).putExtra("familyName", "陇西李氏宗谱"))
        // The outsider's list, opened with familyId and familyName extras, shows the one remaining
        // event, but the add button is hidden.
        StandInBackend.idleUntil { other.findViewById<ViewGroup>(R.id.ll_list).childCount == 1 }
        assertEquals(View.GONE, other.findViewById<View>(R.id.btn_add).visibility)
    }

    /** Lays the list out and returns the row of [surname] (scrolling to it). */
    private fun surnameRow(rv: RecyclerView, surname: String): View? {
        // RecyclerView binds holders only during layout, so each position is scrolled to and laid
        // out at an exact 1080 x 1920 before its holder is read. Positions with no holder are
        // skipped. The result is null when nothing matches or the adapter is missing, since
        // itemCount then counts as 0.
        for (pos in 0 until (rv.adapter?.itemCount ?: 0)) {
            rv.scrollToPosition(pos)
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 1080, 1920)
            val vh = rv.findViewHolderForAdapterPosition(pos) ?: continue
            // tv_surname is compared exactly. Here it shows 司 for the 司马 families, which is why
            // the tests search for 司.
            if (vh.itemView.findViewById<TextView>(R.id.tv_surname).text.toString() == surname) return vh.itemView
        }
        return null
    }

    @Test
    fun familyMuseumBySurname() {
        // two public 司马 families and one that is not public
        val (_, a) = FamilyKit.newUser("司马")
        FamilyKit.createFamily(FamilyKit.token(a), "司马", "河内司马氏宗谱", "懿")
        FamilyKit.createFamily(FamilyKit.token(a), "司马", "夏阳司马氏族谱", "迁")
        // The visibility 3 family is left out of the museum count and the surname list below.
        FamilyKit.createFamily(FamilyKit.token(a), "司马", "司马氏家乘", "光", visibility = 3)

        FamilyKit.newUser()
        val main = FamilyKit.launchMain()
        main.findViewById<View>(R.id.card_museum).performClick()
        val m = next(main, MuseumActivity::class.java)
        val rv = m.findViewById<RecyclerView>(R.id.rv_list)
        StandInBackend.idleUntil { (rv.adapter?.itemCount ?: 0) > 0 && surnameRow(rv, "司") != null }
        val row = surnameRow(rv, "司")!!
        // The count is 2: the two public families are counted and the visibility 3 family is not.
        assertEquals("总谱数：2", row.findViewById<TextView>(R.id.tv_family_count).text.toString())
        row.performClick()
        val bySurname = next(m, FamilyBySurnameActivity::class.java)
        // The list's title uses the full surname 司马, though the museum row showed 司.
        assertEquals("司马氏家谱列表", text(bySurname, R.id.tv_title))
        awaitText({ root(bySurname) }, "夏阳司马氏族谱")
        assertNotNull(findText(root(bySurname), "河内司马氏宗谱"))
        assertEquals(null, findText(root(bySurname), "司马氏家乘"))
        click(root(bySurname), "河内司马氏宗谱")
        val d = next(bySurname, FamilyDetailActivity::class.java)
        awaitText({ root(d) }, "谱号：")
        assertEquals("河内司马氏宗谱", text(d, R.id.tv_family_name))

        // a surname with no family
        val none = FamilyKit.start(FamilyBySurnameActivity::class.java, Intent().putExtra("surname", "上官"))
        awaitText({ root(none) }, "暂无该姓氏家谱")
        assertEquals(null, shadowOf(none).peekNextStartedActivity())
    }
}
