/*
 * Robolectric tests cover the merit board (ContributionList, Add and Detail screens) and the photo
 * wall (PhotoWall, Add and Preview screens) of a family that ownFamily creates. Robolectric does
 * not run activities that a screen starts, so each step reads the started intent, builds the next
 * screen with FamilyKit.next or start, and later passes its result back with returnResult or
 * receiveResult. coverThroughCrop chains the gallery picker, the 4:3 crop screen and the upload,
 * and saveAndReturn saves a record and returns to the list. onlyTheCommitteeAdds checks that a
 * second signed-in user sees the empty board without the add button.
 */
package com.obdavia.jiapu.ui.family

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.ui.family.FamilyKit.awaitText
import com.obdavia.jiapu.ui.family.FamilyKit.awaitToast
import com.obdavia.jiapu.ui.family.FamilyKit.click
import com.obdavia.jiapu.ui.family.FamilyKit.clickInDialog
import com.obdavia.jiapu.ui.family.FamilyKit.findText
import com.obdavia.jiapu.ui.family.FamilyKit.next
import com.obdavia.jiapu.ui.family.FamilyKit.root
import com.obdavia.jiapu.ui.family.FamilyKit.rowOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The merit board (with the 4:3 crop) and the photo wall. */
@RunWith(RobolectricTestRunner::class)
class FamilyMediaTest {

    @Before
    fun setUp() = FamilyKit.setUp()

    @After
    fun tearDown() = FamilyKit.tearDown()

    /**
     * Reads the text of the TextView [id] on screen [a], for comparing labels and fields.
     */
    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** The cover: gallery -> the 4:3 crop screen -> upload. */
    private fun coverThroughCrop(a: ContributionAddActivity) {
        // The cover tap opens an item dialog, and chooseItem picks its gallery entry.
        a.findViewById<View>(R.id.fl_cover).performClick()
        FamilyKit.chooseItem("从相册选择")
        // pickImage answers the GET_CONTENT request; the screen then starts the crop screen for
        // result, which the next line reads.
        FamilyKit.pickImage(a)
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(Crop43Activity::class.java.name, req.intent.component!!.className)
        // The crop screen is built by hand from a copy of the started intent, so it receives the
        // same extras the app sent.
        val crop = FamilyKit.start(Crop43Activity::class.java, Intent(req.intent))
        crop.findViewById<View>(R.id.btn_ok).performClick()
        // Confirming the crop sets a result and finishes without waiting on any request, so it is
        // checked before the result is read.
        assertEquals(true, crop.isFinishing)
        // The crop result goes back under the original request, after which the screen uploads the
        // cropped picture and shows the toast awaited next.
        shadowOf(a).receiveResult(req.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        awaitToast("上传成功")
    }

    private fun fillRegion(a: android.app.Activity) {
        // The region field opens the same picker as the family form, and confirming it untouched
        // takes the first region.
        a.findViewById<View>(R.id.et_region).performClick()
        FamilyKit.dialogRoot().findViewById<View>(R.id.btn_confirm).performClick()
    }

    private fun saveAndReturn(list: ContributionListActivity, a: ContributionAddActivity) {
        a.findViewById<View>(R.id.btn_save).performClick()
        // Save is answered asynchronously, so the test waits for the screen to finish before
        // handing its result back to the list.
        StandInBackend.idleUntil { a.isFinishing }
        FamilyKit.returnResult(list, a)
    }

    @Test
    fun meritBoard() {
        // The family is created through StandInBackend, and the Home tab then finds it by name.
        FamilyKit.ownFamily()
        val d = FamilyKit.familyFromHome("陇西李氏宗谱")
        click(root(d), "功德榜")
        val list = next(d, ContributionListActivity::class.java)
        // The list's first load must be answered before the add button is tapped.
        FamilyKit.settle()

        // a donation: the cover is required, then saved
        list.findViewById<View>(R.id.btn_add).performClick()
        val a = next(list, ContributionAddActivity::class.java)
        // The default tab adds donations, and the add screen's title shows that kind.
        assertEquals("添加捐款贡献", text(a, R.id.tv_title))
        a.findViewById<EditText>(R.id.et_name).setText("李德")
        fillRegion(a)
        a.findViewById<EditText>(R.id.et_amount).setText("1000")
        a.findViewById<View>(R.id.btn_save).performClick()
        // The missing cover is refused before any request, so the toast is read at once without
        // waiting.
        assertEquals("请上传封面照", FamilyKit.toast())
        coverThroughCrop(a)
        // the upload card counted the bytes sent up to the end (the card is one for the app, and
        // an earlier test's screen may still hold it)
        val percent = com.obdavia.jiapu.util.UploadProgress::class.java.getDeclaredField("tvPercent").apply { isAccessible = true }
        // The progress TextView is a static field, hence get(null); after a full upload it is
        // expected to show "即将完成…".
        assertEquals("即将完成…", (percent.get(null) as TextView).text.toString())
        saveAndReturn(list, a)
        assertEquals("保存成功", FamilyKit.toast())
        // Amounts are shown followed by " 元", so "1000 元" marks the saved donation.
        awaitText({ root(list) }, "1000 元")

        // a second one, then change its amount
        list.findViewById<View>(R.id.btn_add).performClick()
        val b = next(list, ContributionAddActivity::class.java)
        b.findViewById<EditText>(R.id.et_name).setText("李仁")
        fillRegion(b)
        b.findViewById<EditText>(R.id.et_amount).setText("500")
        coverThroughCrop(b)
        saveAndReturn(list, b)
        awaitText({ root(list) }, "500 元")
        val grid = list.findViewById<ViewGroup>(R.id.gl_list)
        // rowOf returns the grid's direct child holding "李仁", so this edit button belongs to that
        // record.
        rowOf(grid, "李仁").findViewById<View>(R.id.btn_edit).performClick()
        val e = next(list, ContributionAddActivity::class.java)
        // The edit screen loads the record asynchronously; waiting for the name ensures the new
        // amount is typed into the loaded form.
        StandInBackend.idleUntil { e.findViewById<EditText>(R.id.et_name).text.toString() == "李仁" }
        e.findViewById<EditText>(R.id.et_amount).setText("800")
        saveAndReturn(list, e)
        awaitText({ root(list) }, "800 元")

        // read one, then delete it
        rowOf(grid, "李德").performClick()
        // Tapping the row itself, not a button, opens the detail screen.
        val detail = next(list, ContributionDetailActivity::class.java)
        awaitText({ root(detail) }, "1000 元")
        // The list screen stays alive under the detail screen, so the delete is done on its grid.
        rowOf(grid, "李德").findViewById<View>(R.id.btn_delete).performClick()
        clickInDialog("删除")
        awaitToast("已删除")
        StandInBackend.idleUntil { findText(grid, "李德") == null }

        // a notable (家族名人) tab: saved, then published to the surname posts
        list.findViewById<View>(R.id.tv_tab_3).performClick()
        // The tab switch relabels the add button, and waiting for the label shows that the tab has
        // changed.
        StandInBackend.idleUntil { text(list, R.id.btn_add) == "添加家族名人" }
        list.findViewById<View>(R.id.btn_add).performClick()
        val n = next(list, ContributionAddActivity::class.java)
        n.findViewById<EditText>(R.id.et_name).setText("李白")
        fillRegion(n)
        n.findViewById<EditText>(R.id.et_intro).setText("唐代诗人")
        coverThroughCrop(n)
        // Saving a notable opens a dialog, and opensDialog waits until it is showing before "发布"
        // is tapped.
        FamilyKit.opensDialog { n.findViewById<View>(R.id.btn_save).performClick() }
        clickInDialog("发布")
        awaitToast("已发布到姓氏文化贴")
        StandInBackend.idleUntil { n.isFinishing }
        FamilyKit.returnResult(list, n)
        // The notable's intro text shows in the list after the reload.
        awaitText({ root(list) }, "唐代诗人")
    }

    @Test
    fun onlyTheCommitteeAdds() {
        val (fid, _) = FamilyKit.ownFamily()
        FamilyKit.newUser()
        // After newUser the session belongs to someone outside the committee, who opens the board
        // by family id.
        val list = FamilyKit.start(ContributionListActivity::class.java, Intent().putExtra("familyId", fid))
        FamilyKit.settle()
        assertEquals(true, list.findViewById<View>(R.id.ll_empty).isShown)
        // The empty placeholder shows, and the add button is gone rather than merely disabled.
        assertEquals(View.GONE, list.findViewById<View>(R.id.btn_add).visibility)
    }

    /**
     * Photos use neither the item dialog nor the crop screen: the cover tap goes straight to the
     * picker.
     */
    private fun addPhoto(wall: PhotoWallActivity, desc: String) {
        wall.findViewById<View>(R.id.btn_add).performClick()
        val a = next(wall, PhotoAddActivity::class.java)
        a.findViewById<View>(R.id.fl_cover).performClick()
        FamilyKit.pickImage(a)
        awaitToast("上传成功")
        a.findViewById<EditText>(R.id.et_desc).setText(desc)
        a.findViewById<View>(R.id.btn_save).performClick()
        StandInBackend.idleUntil { a.isFinishing }
        assertEquals("保存成功", FamilyKit.toast())
        FamilyKit.returnResult(wall, a)
    }

    @Test
    fun photoWall() {
        FamilyKit.ownFamily()
        val d = FamilyKit.familyFromHome("陇西李氏宗谱")
        click(root(d), "照片墙")
        val wall = next(d, PhotoWallActivity::class.java)
        FamilyKit.settle()

        // 族徽图: a photo is required; one emblem only
        wall.findViewById<View>(R.id.btn_add).performClick()
        val empty = next(wall, PhotoAddActivity::class.java)
        empty.findViewById<View>(R.id.btn_save).performClick()
        // Saving without a photo is refused at once with a toast.
        assertEquals("请上传照片", FamilyKit.toast())
        // The refused screen is closed by hand before the real photo is added.
        empty.finish()
        addPhoto(wall, "李氏族徽")
        awaitText({ root(wall) }, "李氏族徽")
        // After one emblem the add button hides, so only one emblem can be added.
        StandInBackend.idleUntil { !wall.findViewById<View>(R.id.btn_add).isShown }

        // 其他图片: two photos in the grid; edit one; preview; delete one
        click(root(wall), "其他图片")
        // Switching tabs reloads the grid, and that answer is settled before adding.
        FamilyKit.settle()
        addPhoto(wall, "祠堂正门")
        awaitText({ root(wall) }, "祠堂正门")
        addPhoto(wall, "祖屋旧影")
        awaitText({ root(wall) }, "祖屋旧影")
        val grid = wall.findViewById<ViewGroup>(R.id.gl_photos)
        // The grid holds exactly two children, one per photo, once both adds have reloaded.
        StandInBackend.idleUntil { grid.childCount == 2 }

        rowOf(grid, "祖屋旧影").findViewById<View>(R.id.btn_edit).performClick()
        val e = next(wall, PhotoAddActivity::class.java)
        // The edit screen fills the description asynchronously, so it is changed only once it has
        // loaded.
        StandInBackend.idleUntil { e.findViewById<EditText>(R.id.et_desc).text.toString() == "祖屋旧影" }
        e.findViewById<EditText>(R.id.et_desc).setText("祖屋旧影（民国）")
        e.findViewById<View>(R.id.btn_save).performClick()
        StandInBackend.idleUntil { e.isFinishing }
        FamilyKit.returnResult(wall, e)
        awaitText({ root(wall) }, "祖屋旧影（民国）")

        rowOf(grid, "祠堂正门").performClick()
        val preview = next(wall, PhotoPreviewActivity::class.java)
        // The test does not fix which position the photo has, so the preview may count it as
        // either 1/2 or 2/2.
        assertNotNull(findText(root(preview), "1/2") ?: findText(root(preview), "2/2"))

        // The wall stays alive under the preview, so its grid row is still there to delete from.
        rowOf(grid, "祠堂正门").findViewById<View>(R.id.btn_delete).performClick()
        clickInDialog("删除")
        awaitToast("已删除")
        StandInBackend.idleUntil { findText(root(wall), "祠堂正门") == null }
    }
}
