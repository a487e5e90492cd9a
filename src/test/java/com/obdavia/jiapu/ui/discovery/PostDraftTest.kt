/*
 * Walks a user through post drafts. Drafts are kept from the image-text, video and surname
 * editors, then reopened from the draft list in the editor of their own type, edited, published
 * behind the agreement checkbox, refused or deleted. The list, its rows and the editors are driven
 * through their views, and what reached the server is read back over the API with the user's
 * token. Order matters: each list count asserted depends on which drafts were saved, replaced,
 * published or deleted before it.
 */
package com.obdavia.jiapu.ui.discovery

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import com.obdavia.jiapu.MainActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.ui.discovery.DiscKit.api
import com.obdavia.jiapu.ui.discovery.DiscKit.row
import com.obdavia.jiapu.ui.discovery.DiscKit.until
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Drafts — keep one from an editor, edit it from the list (in the editor of its type), publish it; refusals on the way. */
@RunWith(RobolectricTestRunner::class)
class PostDraftTest {

    @Before
    fun setUp() {
        DiscKit.use()
    }

    /**
     * Searches depth-first for the first CheckBox under v, v itself included, and returns null
     * when there is none. The publish dialog's agreement box is reached this way rather than by
     * id.
     */
    private fun checkBox(v: View): CheckBox? {
        if (v is CheckBox) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) checkBox(v.getChildAt(i))?.let { return it }
        return null
    }

    @Test
    fun keepEditAndPublishDrafts() {
        val tag = "D5" + DiscKit.phone().takeLast(5)
        val (_, me) = DiscKit.newUser()
        val a = DiscKit.main("发现")
        a.supportFragmentManager.fragments.single { it is DiscoveryFragment }.requireView().findViewById<View>(R.id.fab_add).performClick()
        DiscKit.idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_image_text).performClick()
        val e = DiscKit.next(a, PostCreateImageTextActivity::class.java)

        e.findViewById<View>(R.id.btn_save_draft).performClick()
        // Saving with neither category nor text is refused with a toast.
        assertEquals("内容为空，无法保存草稿", DiscKit.toast())
        e.findViewById<View>(R.id.ll_category).performClick()
        DiscKit.dialogItem("寻根问祖")
        e.findViewById<EditText>(R.id.et_content).setText("草稿一$tag")
        e.findViewById<View>(R.id.btn_save_draft).performClick()
        e.findViewById<EditText>(R.id.et_content).setText("草稿一改$tag")
        e.findViewById<View>(R.id.btn_save_draft).performClick() // the same draft, kept once
        assertEquals("已保存到草稿箱", DiscKit.toast())

        // a second one: a video draft with words but no video yet
        val v = DiscKit.open(PostCreateVideoActivity::class.java)
        v.findViewById<EditText>(R.id.et_content).setText("视频草稿$tag")
        v.findViewById<View>(R.id.btn_save_draft).performClick()

        // The draft list is opened from the image-text editor, still open, after the video editor
        // has saved its draft.
        e.findViewById<View>(R.id.btn_drafts).performClick()
        val d = DiscKit.next(e, PostDraftActivity::class.java)
        val list = d.findViewById<LinearLayout>(R.id.ll_list)
        // Two rows: the image-text draft, kept once despite two saves, and the video draft.
        assertEquals(2, list.childCount)
        assertNotNull(row(list, "视频草稿$tag"))

        DiscKit.click(row(list, "草稿一改$tag")!!, "草稿一改$tag")
        val ed = DiscKit.next(d, PostCreateImageTextActivity::class.java)
        // Opening a draft brings back both its text and its category.
        assertEquals("草稿一改$tag", ed.findViewById<EditText>(R.id.et_content).text.toString())
        assertEquals("寻根问祖", ed.findViewById<android.widget.TextView>(R.id.tv_category).text.toString())
        ed.findViewById<EditText>(R.id.et_content).setText("草稿一定稿$tag")
        ed.findViewById<View>(R.id.btn_save_draft).performClick()
        ed.finish()
        // The editor's result is handed back to the list, which then shows the edited text. The
        // count stays 2, so saving an opened draft replaces it.
        DiscKit.returnResult(d, ed)
        assertEquals(2, list.childCount)
        assertNotNull(row(list, "草稿一定稿$tag"))

        // publishing asks for the agreement first
        DiscKit.click(row(list, "草稿一定稿$tag")!!, "发布")
        DiscKit.dialogClick("发布")
        // The first confirm without the box ticked is refused and the dialog stays up; the next
        // step relies on that to tick its checkbox.
        assertEquals("请先阅读并同意《谱天下用户使用服务协议》", DiscKit.toast())
        checkBox(ShadowDialog.getLatestDialog().window!!.decorView)!!.isChecked = true
        DiscKit.dialogClick("发布")
        until { d.isFinishing }
        assertEquals("发布成功", DiscKit.toast())
        val main = shadowOf(d).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // After publishing, the list starts MainActivity with switch_to_discovery set to true.
        assertTrue(main.getBooleanExtra("switch_to_discovery", false))
        val p = (api("api/post/my", "GET", me) as JSONObject).getJSONArray("list").getJSONObject(0)
        // The category is sent as a first line, "#" plus its name, before the text.
        assertEquals("#寻根问祖\n草稿一定稿$tag", p.getString("content"))

        // the video draft has no video: the service refuses it and the draft stays
        val d2 = DiscKit.open(PostDraftActivity::class.java)
        val list2 = d2.findViewById<LinearLayout>(R.id.ll_list)
        // Only the video draft is left, because publishing removed the image-text one.
        assertEquals(1, list2.childCount)
        DiscKit.click(row(list2, "视频草稿$tag")!!, "发布")
        checkBox(ShadowDialog.getLatestDialog().window!!.decorView)!!.isChecked = true
        DiscKit.dialogClick("发布")
        // The server's refusal reaches the user as its own toast, and the row stays, which the
        // delete below depends on.
        until { DiscKit.toast() == "请上传视频" }
        DiscKit.click(row(list2, "视频草稿$tag")!!, "删除")
        DiscKit.dialogClick("删除")
        // Deleting the last draft empties the list and shows the empty view.
        assertEquals(View.VISIBLE, d2.findViewById<View>(R.id.ll_empty).visibility)
        assertEquals(0, list2.childCount)

        // a surname-culture draft opens again in its own editor, surname and all
        val s = DiscKit.open(PostCreateSurnameActivity::class.java)
        s.findViewById<EditText>(R.id.et_surname).setText("陈")
        s.findViewById<EditText>(R.id.et_content).setText("姓氏草稿$tag")
        s.findViewById<View>(R.id.btn_save_draft).performClick()
        val d3 = DiscKit.open(PostDraftActivity::class.java)
        // The row shows the surname in 【】 on the line before the text, and a tap on that text
        // opens the surname editor.
        DiscKit.click(d3, "【陈】\n姓氏草稿$tag")
        val se = DiscKit.next(d3, PostCreateSurnameActivity::class.java)
        until { se.findViewById<EditText>(R.id.et_content).text.toString() == "姓氏草稿$tag" }
        assertEquals("陈", se.findViewById<EditText>(R.id.et_surname).text.toString())
        // published from its row, it goes out as the surname editor sends it
        DiscKit.click(row(d3.findViewById(R.id.ll_list), "【陈】\n姓氏草稿$tag")!!, "发布")
        checkBox(ShadowDialog.getLatestDialog().window!!.decorView)!!.isChecked = true
        DiscKit.dialogClick("发布")
        until { d3.isFinishing }
        val sp = (api("api/post/my", "GET", me) as JSONObject).getJSONArray("list").getJSONObject(0)
        // The title is the surname followed by "氏文化贴". The content is the text alone, without the
        // 【陈】 line the row showed.
        assertEquals("陈氏文化贴", sp.getString("title"))
        assertEquals("姓氏草稿$tag", sp.getString("content"))
    }
}
