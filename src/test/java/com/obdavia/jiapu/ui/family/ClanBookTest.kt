/*
 * Robolectric tests drive the clan book from the family page. openBook opens BookTestActivity and
 * returns it only once BookPageCache holds pages for the family and the book pager is shown. The
 * first test reorders chapters and edits one, checking the tab strip and the cached family data.
 * The second checks that a visibility 3 family answers 查看册谱 with a request dialog instead of the
 * book. The third queues an export, meets the coin check on download, and finds the record again
 * from the Me tab. ShadowPdfDocument is registered as a Robolectric shadow for the whole class.
 */
package com.obdavia.jiapu.ui.family

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.obdavia.jiapu.R
import com.obdavia.jiapu.book.BookPageCache
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.ui.family.FamilyKit.awaitText
import com.obdavia.jiapu.ui.family.FamilyKit.awaitToast
import com.obdavia.jiapu.ui.family.FamilyKit.click
import com.obdavia.jiapu.ui.family.FamilyKit.clickInDialog
import com.obdavia.jiapu.ui.family.FamilyKit.dialogRoot
import com.obdavia.jiapu.ui.family.FamilyKit.findContains
import com.obdavia.jiapu.ui.family.FamilyKit.next
import com.obdavia.jiapu.ui.family.FamilyKit.root
import com.obdavia.jiapu.ui.mine.WalletActivity
import com.obdavia.jiapu.widget.SoftBottomNav
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The clan book (read, chapter order, edit a chapter) and exporting it (the download check). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class])
class ClanBookTest {

    @Before
    fun setUp() = FamilyKit.setUp()

    @After
    fun tearDown() = FamilyKit.tearDown()

    /**
     * Reads the tab labels in child order. Every child of ll_tabs is cast to TextView, so any
     * other kind of child makes this throw ClassCastException.
     */
    private fun tabs(b: BookTestActivity): List<String> {
        val ll = b.findViewById<ViewGroup>(R.id.ll_tabs)
        return (0 until ll.childCount).map { (ll.getChildAt(it) as TextView).text.toString() }
    }

    /** The book opened from the family page, once every chapter is rendered. */
    private fun openBook(fid: Long): BookTestActivity {
        val d = FamilyKit.familyFromHome("陇西李氏宗谱")
        click(root(d), "查看册谱")
        val b = next(d, BookTestActivity::class.java)
        // Both conditions must hold before returning, so callers can read the tabs and the cached
        // pages straight away.
        StandInBackend.idleUntil(60_000) { BookPageCache.getPages(fid) != null && b.findViewById<View>(R.id.vpBook).isShown }
        return b
    }

    @Test
    fun clanBookReadReorderEdit() {
        val (fid, _) = FamilyKit.ownFamily()
        val b = openBook(fid)
        assertEquals("陇西李氏宗谱", b.findViewById<TextView>(R.id.tv_title).text.toString())
        val pages = BookPageCache.getPages(fid)!!
        // The cache may hold more pages than there are tabs, so only at least as many is asserted.
        assertTrue(pages.size >= tabs(b).size)

        // chapter order: the last chapter (后记) moves up one place; the fixed head stays
        val before = tabs(b)
        b.findViewById<View>(R.id.iv_edit).performClick()
        val order = next(b, ChapterOrderActivity::class.java)
        val rows = order.findViewById<ViewGroup>(R.id.ll_list)
        // The order screen lists four fewer rows than there are tabs, because the fixed head is
        // not offered for reordering. For example, 10 tabs give 6 rows.
        assertEquals(before.size - 4, rows.childCount)
        // The up button on the last row moves the final chapter above the one before it.
        rows.getChildAt(rows.childCount - 1).findViewById<View>(R.id.btn_up).performClick()
        order.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("顺序已保存", FamilyKit.toast())
        FamilyKit.returnResult(b, order)
        val n = before.size
        // Worked example: for n = 6 and tabs [t0..t5], the expected strip is [t0, t1, t2, t3, t5,
        // t4]. The first n-2 tabs stay and the last two swap places.
        assertEquals(before.take(n - 2) + listOf(before[n - 1], before[n - 2]), tabs(b))

        // edit a chapter in place: 凡例
        StandInBackend.idleUntil(60_000) { BookPageCache.getPages(fid) !== pages && b.findViewById<View>(R.id.vpBook).isShown }
        click(b.findViewById(R.id.ll_tabs), "凡例")
        // A currentItem above 0 shows that the tab click moved the pager off the first page.
        StandInBackend.idleUntil { b.findViewById<ViewPager2>(R.id.vpBook).currentItem > 0 }
        FamilyKit.opensDialog { b.findViewById<View>(R.id.btn_edit_page).performClick() }
        // Only the first EditText in the dialog gets the new text.
        FamilyKit.all(dialogRoot()) { it is EditText }.first().let { (it as EditText).setText("本谱以嫡长为序。") }
        clickInDialog("保存")
        assertTrue(ShadowToast.showedToast("已保存")) // the reload's own toast follows it
        // The saved text must come back under the key "fanli" of the cached family data.
        StandInBackend.idleUntil { BookPageCache.getFamilyData(fid)?.get("fanli") == "本谱以嫡长为序。" }
    }

    @Test
    fun aRestrictedBookAsksForAViewRequest() {
        val (_, owner) = FamilyKit.newUser("李")
        // The owner creates a family with visibility 3. The later newUser call is followed by
        // screens that treat the viewer as someone outside the committee.
        val fid = FamilyKit.createFamily(FamilyKit.token(owner), "李", "陇西李氏宗谱", "建国", visibility = 3)
        FamilyKit.newUser("王")
        val d = FamilyKit.start(FamilyDetailActivity::class.java, android.content.Intent().putExtra("familyId", fid))
        awaitText({ root(d) }, "谱号：")
        FamilyKit.opensDialog { click(root(d), "查看册谱") }
        assertNotNull(findContains(dialogRoot(), "需要编委会授权后才能查看"))
        clickInDialog("暂不")
        // Choosing 暂不 must start no activity, so the book never opens.
        assertEquals(null, org.robolectric.Shadows.shadowOf(d).peekNextStartedActivity())
    }

    @Test
    fun exportTheBookNeedsADownloadOrCoins() {
        val (fid, _) = FamilyKit.ownFamily()
        val b = openBook(fid)
        b.findViewById<View>(R.id.iv_download).performClick()
        val ex = next(b, ExportHistoryActivity::class.java)
        // A fresh user's export history starts with the empty view shown.
        assertTrue(ex.findViewById<View>(R.id.ll_empty).isShown)

        ex.findViewById<View>(R.id.btn_export).performClick()
        awaitToast("已加入导出队列")
        awaitText({ root(ex) }, "陇西李氏宗谱")
        // A second export while one record is still pending is refused with its own toast.
        ex.findViewById<View>(R.id.btn_export).performClick()
        awaitToast("已有一条待生成的记录")

        // 下载: the PDF is made, then the check refuses — a new user has no downloads and no coins
        FamilyKit.opensDialog { ex.findViewById<ViewGroup>(R.id.ll_list).getChildAt(0).findViewById<View>(R.id.btn_download).performClick() }
        assertNotNull(findContains(dialogRoot(), "当前金币：0"))
        assertNotNull(findContains(dialogRoot(), "金币不足 400"))
        clickInDialog("去买金币")
        assertEquals(WalletActivity::class.java.name, FamilyKit.nextIntent(ex).component!!.className)

        // the record stays, not yet saved; Me -> 下载记录 lists it
        val main = FamilyKit.launchMain()
        // The bottom navigation is addressed by child index. Index 3 is the Me tab here, so
        // reordering the tabs would break this step.
        main.findViewById<SoftBottomNav>(R.id.bottom_nav).getChildAt(3).performClick()
        FamilyKit.idle()
        main.findViewById<View>(R.id.ll_item_download).performClick()
        val all = next(main, ExportHistoryActivity::class.java)
        awaitText({ root(all) }, "陇西李氏宗谱")
        // Opened from Me, the history hides btn_export, unlike when it is opened from the book.
        assertEquals(View.GONE, all.findViewById<View>(R.id.btn_export).visibility)
    }
}
