package com.obdavia.jiapu.ui.mine

import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.ui.discovery.DiscKit
import com.obdavia.jiapu.ui.discovery.DiscKit.api
import com.obdavia.jiapu.ui.discovery.DiscKit.json
import com.obdavia.jiapu.ui.discovery.DiscKit.row
import com.obdavia.jiapu.ui.discovery.DiscKit.until
import com.obdavia.jiapu.util.DateTripleInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Memorials — create with cover and photo, list with bows and flowers, detail with comments, edit, delete. */
@RunWith(RobolectricTestRunner::class)
class MemorialTest {

    @Before
    fun setUp() {
        DiscKit.use()
    }

    /**
     * single fails unless exactly one ProfileFragment is attached.
     */
    private fun profile(a: AppCompatActivity) = a.supportFragmentManager.fragments.single { it is ProfileFragment }.requireView()

    /**
     * The edit screen keeps each date input in the anchor view's R.id.tag_edit tag; the cast fails
     * if the tag is missing.
     */
    private fun date(e: MemorialEditActivity, anchor: Int) = e.findViewById<View>(anchor).getTag(R.id.tag_edit) as DateTripleInput

    @Test
    fun createBowFlowerCommentEditDelete() {
        val (_, me) = DiscKit.newUser()
        // Seeds a first memorial, so the list has a row to wait for and two rows once the new one
        // is saved.
        api("api/memorial/save", json("name" to "外婆", "memorialDate" to "2019-03-02"), me)
        val a = DiscKit.main("我的")
        profile(a).findViewById<View>(R.id.ll_item_memory).performClick()
        val list = DiscKit.next(a, MemorialListActivity::class.java)
        val ll = list.findViewById<LinearLayout>(R.id.ll_list)
        until { row(ll, "外婆") != null }

        list.findViewById<View>(R.id.btn_add).performClick()
        val e = DiscKit.next(list, MemorialEditActivity::class.java)
        // With no name entered, saving is refused at once; the toast is read straight after the
        // click without waiting.
        e.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("请填写称呼", DiscKit.toast())
        // Cover: tap the frame, choose the album entry, then feed a PNG to the picker; the upload
        // reports success by toast.
        e.findViewById<View>(R.id.fl_cover).performClick()
        DiscKit.dialogItem("从相册选择")
        DiscKit.answerPicker(e, DiscKit.pngFile("cover.png"))
        until { DiscKit.toast() == "上传成功" }
        val photos = e.findViewById<GridLayout>(R.id.gl_photos)
        // The last grid child is taken as the add tile; after one photo the grid holds 2 children,
        // yet the backend below reports 1 photo.
        photos.getChildAt(photos.childCount - 1).performClick()
        DiscKit.dialogItem("从相册选择")
        DiscKit.answerPicker(e, DiscKit.pngFile("photo.png"))
        until { photos.childCount == 2 }
        e.findViewById<EditText>(R.id.et_name).setText("爷爷")
        // Dates are set as yyyy-MM-dd text, the same form the backend returns.
        date(e, R.id.tv_birth).setValue("1930-05-06")
        date(e, R.id.tv_memorial).setValue("2010-08-09")
        e.findViewById<EditText>(R.id.et_intro).setText("一生务农，勤俭持家。")
        e.findViewById<View>(R.id.btn_save).performClick()
        until { e.isFinishing }
        assertEquals("保存成功", DiscKit.toast())
        // Hands the edit screen's result back to the list, which then reloads and shows both rows.
        DiscKit.returnResult(list, e)
        until { row(ll, "爷爷") != null && row(ll, "外婆") != null }
        // The test expects the first entry of the backend list to be the memorial just saved.
        val saved = (api("api/memorial/list", "GET", me) as JSONObject).getJSONArray("list").getJSONObject(0)
        assertEquals("1930-05-06", saved.getString("birthDate"))
        assertEquals(1, saved.getJSONArray("photos").length())
        // The cover is stored as a server path under /uploads/, not as the local file.
        assertTrue(saved.getString("coverUrl").startsWith("/uploads/"))

        // bows and flowers may repeat
        row(ll, "爷爷")!!.findViewById<View>(R.id.btn_bow).performClick()
        until { DiscKit.toast() == "已鞠躬" && row(ll, "爷爷")?.findViewById<TextView>(R.id.tv_bow_count)?.text == "(1)" }
        // A second bow on the same memorial raises the count to (2) instead of being refused.
        row(ll, "爷爷")!!.findViewById<View>(R.id.btn_bow).performClick()
        until { row(ll, "爷爷")?.findViewById<TextView>(R.id.tv_bow_count)?.text == "(2)" }
        row(ll, "爷爷")!!.findViewById<View>(R.id.btn_flower).performClick()
        // btn_give_2 is tapped in the flower dialog, and the shown flower count becomes (1).
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_give_2).performClick()
        until { DiscKit.toast() == "已献花" && row(ll, "爷爷")?.findViewById<TextView>(R.id.tv_flower_count)?.text == "(1)" }

        row(ll, "爷爷")!!.performClick()
        val d = DiscKit.next(list, MemorialDetailActivity::class.java)
        until { d.findViewById<TextView>(R.id.tv_title).text == "爷爷" && d.findViewById<TextView>(R.id.tv_intro).text == "一生务农，勤俭持家。" }
        // The two bows made from the list carry over to the detail screen.
        assertEquals("(2)", d.findViewById<TextView>(R.id.tv_bow_count).text.toString())
        d.findViewById<EditText>(R.id.et_comment).setText("想念您")
        d.findViewById<View>(R.id.btn_send).performClick()
        until { DiscKit.toast() == "评论成功" && row(d.findViewById<RecyclerView>(R.id.rv_comments), "想念您") != null }
        val (_, cousin) = DiscKit.otherUser()
        val mid = saved.getLong("id")
        val mine = (api("api/memorial/comment/list?memorialId=$mid", "GET", me) as JSONObject).getJSONArray("list").getJSONObject(0)
        // The reply is added by API with my comment's id as parentId, so the open screen shows it
        // only after a reload.
        api("api/memorial/comment/add", json("memorialId" to mid, "parentId" to mine.getLong("id"), "content" to "我也想念"), cousin)
        d.findViewById<View>(R.id.btn_bow).performClick()
        // A bow from the detail screen makes three in total.
        until { d.findViewById<TextView>(R.id.tv_bow_count).text == "(3)" }
        // liking my message reloads the messages, with the reply under it
        DiscKit.click(row(d.findViewById<RecyclerView>(R.id.rv_comments), "想念您")!!, "0")
        until { row(d.findViewById<RecyclerView>(R.id.rv_comments), "我也想念") != null }
        assertEquals(1, (api("api/memorial/comment/list?memorialId=$mid", "GET", me) as JSONObject).getJSONArray("list")
            .getJSONObject(0).getInt("likeCount"))

        d.findViewById<View>(R.id.iv_more).performClick()
        DiscKit.dialogItem("编辑")
        val ed = DiscKit.next(d, MemorialEditActivity::class.java)
        until { ed.findViewById<EditText>(R.id.et_name).text.toString() == "爷爷" }
        // The edit screen reloads the stored values; the grid again holds the photo plus the add
        // tile, 2 children.
        assertEquals("2010-08-09", date(ed, R.id.tv_memorial).value())
        assertEquals(2, ed.findViewById<GridLayout>(R.id.gl_photos).childCount)
        ed.findViewById<EditText>(R.id.et_name).setText("祖父")
        ed.findViewById<View>(R.id.btn_save).performClick()
        until { ed.isFinishing }
        // Only the name changed; the backend confirms the rename.
        assertEquals("祖父", (api("api/memorial/detail?id=$mid", "GET", me) as JSONObject).getString("name"))

        d.findViewById<View>(R.id.iv_more).performClick()
        DiscKit.dialogItem("删除")
        DiscKit.dialogClick("删除")
        until { d.isFinishing }
        // Deleting closes the detail screen and leaves only the seeded memorial.
        assertEquals(1, (api("api/memorial/list", "GET", me) as JSONObject).getJSONArray("list").length())
    }

    @Test
    fun onlyTheCreatorMayEdit() {
        val (_, owner) = DiscKit.otherUser()
        // The memorial belongs to another user; its id comes from the save response.
        val mid = (api("api/memorial/save", json("name" to "太公"), owner) as JSONObject).getLong("id")
        DiscKit.newUser()
        val d = DiscKit.open(MemorialDetailActivity::class.java, "memorialId" to mid)
        until { d.findViewById<TextView>(R.id.tv_title).text == "太公" }
        // For a viewer who is not the creator, the more button refuses with a toast instead of
        // opening the menu.
        d.findViewById<View>(R.id.iv_more).performClick()
        assertEquals("只有创建者可以编辑", DiscKit.toast())
        // Bowing is still open to a non-creator, and the count moves from nothing to (1).
        d.findViewById<View>(R.id.btn_bow).performClick()
        until { d.findViewById<TextView>(R.id.tv_bow_count).text == "(1)" }
    }
}
