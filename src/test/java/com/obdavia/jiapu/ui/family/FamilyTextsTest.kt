/*
 * Robolectric tests cover a family's texts: prefaces, the generation-name table, family rules and
 * the surname origin, each reached from the family page or started directly by family id. Every
 * test first makes a family with ownFamily and then drives real screens, waiting on StandInBackend
 * for each answer before asserting. writePreface is the shared write path: the list opens
 * CreatePrefaceActivity, the form is filled once loaded, saved, and the result handed back so the
 * list reloads. Several tests then switch to a new user to check what someone outside the
 * committee sees: no add slots and no edit button, but other users' comments are visible.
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
import com.obdavia.jiapu.ui.family.FamilyKit.dialogRoot
import com.obdavia.jiapu.ui.family.FamilyKit.findContains
import com.obdavia.jiapu.ui.family.FamilyKit.findText
import com.obdavia.jiapu.ui.family.FamilyKit.next
import com.obdavia.jiapu.ui.family.FamilyKit.root
import com.obdavia.jiapu.ui.family.FamilyKit.rowOf
import com.obdavia.jiapu.ui.family.FamilyKit.typeInDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The family's texts: prefaces, the generation-name table, family rules, surname origin. */
@RunWith(RobolectricTestRunner::class)
class FamilyTextsTest {

    @Before
    fun setUp() = FamilyKit.setUp()

    @After
    fun tearDown() = FamilyKit.tearDown()

    /**
     * Reads the text of the TextView [id] on screen [a].
     */
    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Writes a preface on the create screen the list opened, and hands the result back. */
    private fun writePreface(list: PrefaceListActivity, openWith: () -> Unit, title: String, body: String) {
        // openWith is either an empty slot card ("序 1", "序 2") or a row's edit button, so
        // writePreface covers both creating and editing.
        openWith()
        val c = next(list, CreatePrefaceActivity::class.java)
        // The test waits until the form is ready: for an edit the loaded title is present, for a
        // new preface the top title reads "新建谱序".
        if (title.isNotEmpty()) StandInBackend.idleUntil { text(c, R.id.et_title).isNotEmpty() || text(c, R.id.tv_top_title) == "新建谱序" }
        c.findViewById<EditText>(R.id.et_title).setText(title)
        c.findViewById<EditText>(R.id.et_author).setText("李德")
        (c.findViewById<ViewGroup>(R.id.ll_blocks).getChildAt(0) as EditText).setText(body)
        c.findViewById<View>(R.id.btn_save).performClick()
        StandInBackend.idleUntil { c.isFinishing }
        // The toast is read only after the screen finishes, since it appears with the save answer.
        assertEquals("保存成功", FamilyKit.toast())
        FamilyKit.returnResult(list, c)
    }

    @Test
    fun prefacesWriteReadLikeComment() {
        FamilyKit.ownFamily()
        val d = FamilyKit.familyFromHome("陇西李氏宗谱")
        click(root(d), "谱序")
        val list = next(d, PrefaceListActivity::class.java)
        // A family without prefaces shows this placeholder in the list.
        awaitText({ root(list) }, "— 暂无谱序，点上方添加 —")
        val ll = list.findViewById<ViewGroup>(R.id.ll_list)

        // The empty slot "序 1" opens the create screen for the first preface.
        writePreface(list, { click(ll, "序 1") }, "重修族谱序", "吾族自陇西迁浙，至今三十余世。")
        awaitText({ root(list) }, "重修族谱序")
        writePreface(list, { click(ll, "序 2") }, "续修谱序", "岁在甲辰，族人再修。")
        awaitText({ root(list) }, "续修谱序")
        // Once the prefaces are listed, the footer shows the end-of-list text.
        assertNotNull(findText(root(list), "— 没有更多了 —"))

        // edit the first one
        writePreface(list, { rowOf(ll, "重修族谱序").findViewById<View>(R.id.btn_edit).performClick() }, "重修族谱序（甲辰）", "吾族自陇西迁浙。")
        // The edited title replaces the old one in the same row.
        awaitText({ root(list) }, "重修族谱序（甲辰）")

        // read it: like and comment
        rowOf(ll, "重修族谱序（甲辰）").performClick()
        val p = next(list, PrefaceDetailActivity::class.java)
        // A new preface starts at zero likes.
        awaitText({ root(p) }, "♡ 点赞 0")
        p.findViewById<View>(R.id.tv_like).performClick()
        // A single tap turns the label to liked, with the count raised to 1.
        StandInBackend.idleUntil { text(p, R.id.tv_like) == "♥ 已赞 1" }
        val host = p.findViewById<ViewGroup>(R.id.ll_comments_host)
        click(host, "发送")
        // An empty comment is refused with a toast before anything is sent.
        awaitToast("请输入评论内容")
        FamilyKit.all(host) { it is EditText }.first().let { (it as EditText).setText("谱序写得好") }
        click(host, "发送")
        awaitToast("评论成功")
        // The check excludes EditTexts, since the input box itself may still hold the same text;
        // only a shown comment counts.
        StandInBackend.idleUntil { FamilyKit.all(host) { it is TextView && it !is EditText && it.text.toString() == "谱序写得好" }.isNotEmpty() }

        // delete the other one
        rowOf(ll, "续修谱序").findViewById<View>(R.id.btn_delete).performClick()
        clickInDialog("删除")
        // The delete toast names the preface by its slot "序 2", not by its title.
        awaitToast("已删除【序 2】")
        StandInBackend.idleUntil { findText(root(list), "续修谱序") == null }
    }

    @Test
    fun writingNeedsTitleAndBodyAndTheCommittee() {
        val (fid, _) = FamilyKit.ownFamily()
        // Started directly by family id while the owner is still signed in, so only the form
        // checks refuse the save.
        val c = FamilyKit.start(CreatePrefaceActivity::class.java, Intent().putExtra("familyId", fid))
        c.findViewById<View>(R.id.btn_save).performClick()
        // The title is checked first, and the body check only once a title is set.
        assertEquals("请填写标题", FamilyKit.toast())
        c.findViewById<EditText>(R.id.et_title).setText("重修族谱序")
        c.findViewById<View>(R.id.btn_save).performClick()
        // The body field is still empty, so this refusal follows.
        assertEquals("请填写正文", FamilyKit.toast())
        // someone outside the committee sees no add card
        FamilyKit.newUser()
        // The new user opens the owner's preface list by id.
        val list = FamilyKit.start(PrefaceListActivity::class.java, Intent().putExtra("familyId", fid))
        FamilyKit.idle()
        // An empty list is also the state before loading, so the test waits for the footer text as
        // well, which shows that the load has finished.
        StandInBackend.idleUntil { list.findViewById<ViewGroup>(R.id.ll_list).childCount == 0 && text(list, R.id.tv_no_more).isNotEmpty() }
        // No empty slot card is offered to a non-committee user.
        assertNull(findText(root(list), "序 1"))
    }

    @Test
    fun generationNameTable() {
        val (fid, owner) = FamilyKit.ownFamily()
        val ot = FamilyKit.token(owner)
        // The family's first person is the first member of the first generation; the two sons
        // created below under it make up 第二世.
        val root = StandInBackend.get("api/member/tree?familyId=$fid", ot).getJSONObject("data")
            .getJSONArray("generations").getJSONObject(0).getJSONArray("members").getJSONObject(0).getLong("id")
        for (given in listOf("明", "亮")) {
            FamilyKit.api("api/member/create", ot, org.json.JSONObject(mapOf("familyId" to fid, "surname" to "李",
                "givenName" to given, "name" to "李$given", "targetMemberId" to root, "relationType" to "son")).toString())
        }
        val d = FamilyKit.familyFromHome("陇西李氏宗谱")
        click(root(d), "班辈表")
        val g = next(d, GenerationListActivity::class.java)
        // 第二世 appears because the two sons exist, even though it has no generation name yet.
        awaitText({ root(g) }, "第二世")
        assertEquals("李氏班辈表", text(g, R.id.tv_top_title))

        // 第一世: an empty name is refused, then 德
        click(root(g), "第一世")
        // An empty name is refused with the toast awaited next.
        typeInDialog("", button = "保存")
        awaitToast("请填写字辈")
        click(root(g), "第一世")
        typeInDialog("德", button = "保存")
        awaitToast("添加成功")
        awaitText({ root(g) }, "德")
        // the next generation from 添加
        g.findViewById<View>(R.id.btn_add).performClick()
        // The add dialog proposes generation 3, one past 第二世, the deepest generation in the tree.
        assertEquals("3", dialogRoot().findViewById<EditText>(R.id.et_seq).text.toString())
        // The dialog is closed without saving; 第二世 is then named from its own row.
        FamilyKit.dialog().dismiss()
        click(root(g), "第二世")
        typeInDialog("文", button = "保存")
        awaitToast("添加成功")

        // renaming 第二世 renames its two members too
        StandInBackend.idleUntil { findText(root(g), "文") != null }
        click(root(g), "第二世")
        typeInDialog("武", button = "保存")
        // Renaming asks for a confirmation, and the toast then reports the two members renamed
        // with it.
        clickInDialog("确定")
        awaitToast("修改成功，已同步 2 位成员")
        awaitText({ root(g) }, "武")

        // the table's note
        g.findViewById<View>(R.id.btn_edit_intro).performClick()
        typeInDialog("自第一世起按字辈取名", button = "保存")
        awaitToast("已保存，所有人可见")
        // The note is shown on the screen by the time the toast appears.
        assertEquals("自第一世起按字辈取名", text(g, R.id.tv_generation_intro))
    }

    @Test
    fun familyRulesReadLikeCommentEditWithAi() {
        FamilyKit.ownFamily()
        val d = FamilyKit.familyFromHome("陇西李氏宗谱")
        click(root(d), "家风家训")
        val r = next(d, FamilyRuleActivity::class.java)
        // The family has no rules yet, so the screen shows its empty text.
        awaitText({ root(r) }, "暂无数据")

        // edit with the AI draft, then save
        r.findViewById<View>(R.id.btn_edit).performClick()
        val e = next(r, FamilyRuleEditActivity::class.java)
        StandInBackend.idleUntil { true }
        e.findViewById<View>(R.id.btn_ai).performClick()
        StandInBackend.idleUntil {
            // Each pass advances the main looper by a second, so work posted with a delay, such as
            // the AI draft, gets to run.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            e.findViewById<EditText>(R.id.et_rule).text.isNotEmpty()
        }
        // The draft only has to arrive; it is replaced by fixed text before saving.
        e.findViewById<EditText>(R.id.et_rule).setText("孝亲敬祖，耕读传家。")
        e.findViewById<View>(R.id.btn_save).performClick()
        StandInBackend.idleUntil { e.isFinishing }
        assertEquals("保存成功", FamilyKit.toast())
        FamilyKit.returnResult(r, e)
        awaitText({ root(r) }, "孝亲敬祖，耕读传家。")

        // like and comment
        r.findViewById<View>(R.id.tv_like).performClick()
        // Only the ending is compared, since the label begins with a symbol that is not checked
        // here.
        StandInBackend.idleUntil { text(r, R.id.tv_like).endsWith("已赞 1") }
        r.findViewById<View>(R.id.btn_send).performClick()
        // An empty comment is refused with this toast.
        awaitToast("请写点内容")
        r.findViewById<EditText>(R.id.et_comment).setText("家训当记")
        r.findViewById<View>(R.id.btn_send).performClick()
        awaitToast("评论成功")
        // The new comment is searched for only inside the comments list.
        awaitText({ r.findViewById(R.id.ll_comments) }, "家训当记")
    }

    @Test
    fun surnameOriginReadLikeCommentEdit() {
        val (fid, _) = FamilyKit.ownFamily()
        val d = FamilyKit.familyFromHome("陇西李氏宗谱")
        // The surname origin view opens from the "more" link on the family page.
        d.findViewById<View>(R.id.tv_origin_more).performClick()
        val v = next(d, SurnameOriginViewActivity::class.java)
        awaitText({ root(v) }, "暂无内容")

        // edit: text and a picture
        v.findViewById<View>(R.id.iv_edit).performClick()
        val e = next(v, SurnameOriginEditActivity::class.java)
        // the AI draft is asked with the family's region and book
        e.findViewById<View>(R.id.btn_ai).performClick()
        StandInBackend.idleUntil {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            // The draft is done once its toast shows, which is reached only by moving the looper's
            // clock forward.
            FamilyKit.toast() == "已生成，可继续编辑"
        }
        val draft = e.findViewById<EditText>(R.id.et_content).text.toString()
        // The draft must name the family's region and its book title, both as set by createFamily.
        assertTrue(draft, draft.contains("世居浙江省-杭州市-西湖区") && draft.contains("《陇西李氏宗谱》"))
        e.findViewById<EditText>(R.id.et_content).setText("李氏出自嬴姓，以官为氏。")
        val images = e.findViewById<ViewGroup>(R.id.gl_images)
        // The grid's last child is the add tile; after one upload the grid holds two children.
        images.getChildAt(images.childCount - 1).performClick()
        FamilyKit.pickImage(e)
        awaitToast("上传成功")
        assertEquals(2, images.childCount)
        e.findViewById<View>(R.id.btn_save).performClick()
        // The result is handed back straight after the save tap, and the "保存成功" toast is awaited
        // afterwards, once the save answer arrives.
        FamilyKit.returnResult(v, e)
        awaitToast("保存成功")
        StandInBackend.idleUntil { text(v, R.id.tv_content) == "李氏出自嬴姓，以官为氏。" }

        // like and comment; another user replies
        v.findViewById<View>(R.id.btn_like).performClick()
        v.findViewById<EditText>(R.id.et_comment).setText("源远流长")
        v.findViewById<View>(R.id.btn_send_comment).performClick()
        awaitText({ v.findViewById(R.id.ll_comments) }, "源远流长")
        // One comment raises the heading count to 1, and the earlier like sets the like count to
        // 1.
        assertNotNull(findText(root(v), "热门评论（1）"))
        assertEquals("1", text(v, R.id.tv_like_count))
        FamilyKit.newUser()
        // A new user opening the same family's origin by id sees the owner's comment.
        val other = FamilyKit.start(SurnameOriginViewActivity::class.java, Intent().putExtra("familyId", fid))
        awaitText({ other.findViewById(R.id.ll_comments) }, "源远流长")
        // The edit icon is hidden for someone outside the committee.
        assertEquals(View.GONE, other.findViewById<View>(R.id.iv_edit).visibility)
    }
}
