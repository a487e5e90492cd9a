/*
 * Tests master books end to end under Robolectric against StandInBackend. The masterOf and
 * memberIds helpers create books and read their trees through the API, and the HomeUi helpers
 * drive the screens. Each test sets up books and users through the API, signs the right user into
 * the app, then drives screens by tapping text or ids and polls until backend answers land.
 * Screens opened for a result hand their outcome back through HomeUi.result, and parent screens
 * are paused and resumed to make them reload. Owners, visitors, committee members and guests are
 * swapped with signInAs or newUser, so the expected rights change within a single test.
 */
package com.obdavia.jiapu.ui.home

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.ui.home.HomeUi.click
import com.obdavia.jiapu.ui.home.HomeUi.dialogInput
import com.obdavia.jiapu.ui.home.HomeUi.dialogRoot
import com.obdavia.jiapu.ui.home.HomeUi.hasText
import com.obdavia.jiapu.ui.home.HomeUi.idle
import com.obdavia.jiapu.ui.home.HomeUi.pickItem
import com.obdavia.jiapu.ui.home.HomeUi.root
import com.obdavia.jiapu.ui.home.HomeUi.until
import com.obdavia.jiapu.ui.home.HomeUi.untilToast
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Master books (师承谱) — list, create, detail hub, follow, intro, news, sections, tree, committee, view requests. */
@RunWith(RobolectricTestRunner::class)
class MasterBookTest {

    @Before
    fun setUp() {
        // Each test routes its screens and API calls through StandInBackend.
        StandInBackend.use()
    }

    /**
     * Returns a TextView's current text, so until blocks re-read it on every poll.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** A master book made through the stand-in's API by [token]'s user; returns its id. */
    private fun masterOf(token: String, name: String, extra: Map<String, Any> = emptyMap()): Long {
        // Defaults merged with extra; Map plus lets extra override a default key or add one, such
        // as intro or visibility.
        val body = JSONObject(mapOf("name" to name, "industry" to "木雕", "branch" to "东阳派", "region" to "浙江",
            "firstPersonName" to "张一刀", "generation" to 1) + extra)
        // The new book's id comes from the data.id of the save response.
        val id = StandInBackend.post("api/master/save", body.toString(), token).getJSONObject("data").getLong("id")
        // Adds the first member at generation 1 under the firstPersonName, so the tree starts with
        // one node that memberIds can find.
        StandInBackend.post("api/master/firstMember", JSONObject(mapOf("masterId" to id, "name" to "张一刀", "generation" to 1)).toString(), token)
        return id
    }

    /** Fills a MasterProfileActivity row by its label through the input dialog it opens. */
    private fun fill(a: Activity, label: String, value: String) {
        // Tapping a row label opens an input dialog; its first field is filled and "确定" confirms
        // it.
        click(root(a), label)
        dialogInput(value)
        click(dialogRoot(), "确定")
    }

    @Test
    fun createBrowseAndFollow() {
        // The other user only gets a token and is not signed in, so the book they create belongs
        // to someone other than the app user.
        val (_, other) = HomeUi.newUser(signIn = false)
        val tag = HomeUi.phone().takeLast(4)
        masterOf(other, "鲁班门$tag")
        // The app user is now a different, signed-in user.
        HomeUi.newUser()
        val home = HomeUi.launchMain()
        home.findViewById<View>(R.id.card_master).performClick()
        val list = HomeUi.next(home, MasterListActivity::class.java)
        val cards = list.findViewById<LinearLayout>(R.id.ll_list)
        // The other user's book appears in the public list.
        until { hasText(cards, "鲁班门$tag") }

        // create: the required fields are checked first
        list.findViewById<View>(R.id.btn_create).performClick()
        val profile = HomeUi.next(list, MasterProfileActivity::class.java)
        profile.findViewById<View>(R.id.btn_create).performClick()
        // Creating with nothing filled stops at the name check, shown as a toast at once.
        assertEquals("请填写师承谱名称", HomeUi.toast())
        fill(profile, "师承谱名称", "张派木雕$tag")
        click(root(profile), "行业")
        // The industry is chosen from a list dialog rather than typed.
        pickItem("手工艺")
        fill(profile, "派系", "东阳派")
        fill(profile, "姓名", "张一刀")
        click(root(profile), "第几代")
        dialogInput("0")
        click(dialogRoot(), "确定")
        // Generation 0 is refused, so the field keeps no value until 3 is entered.
        assertEquals("第几代必须是正整数", HomeUi.toast())
        click(root(profile), "第几代")
        dialogInput("3")
        click(dialogRoot(), "确定")
        // Once all required fields are filled, the progress label reads 4/4.
        assertEquals("必填项 4/4", text(profile, R.id.tv_progress))
        profile.findViewById<View>(R.id.btn_create).performClick()
        // A successful create closes the profile screen; the toast is read only after it finishes.
        until { profile.isFinishing }
        assertEquals("创建成功", HomeUi.toast())
        // Handing the profile's result to the list makes it reload and show the new book.
        HomeUi.result(list, profile)
        until { hasText(cards, "张派木雕$tag") }

        list.findViewById<EditText>(R.id.et_search).setText("张派木雕$tag")
        list.findViewById<View>(R.id.btn_search).performClick()
        until { cards.childCount == 1 && hasText(cards, "张派木雕$tag") }
        cards.getChildAt(0).performClick()
        idle()
        // The card opens the detail for a result, so its intent is read from the for-result launch
        // and built with start.
        val i = shadowOf(list).nextStartedActivityForResult.intent
        val detail = HomeUi.start(MasterDetailActivity::class.java, i)
        until { text(detail, R.id.tv_master_name) == "张派木雕$tag" }
        assertEquals("行业：手工艺", text(detail, R.id.tv_line2))
        assertEquals("入谱第一人：张一刀", text(detail, R.id.tv_line5))
        assertEquals("入谱：1", text(detail, R.id.tv_stats_member))
        // The creator sees the edit label on the tree action; a visitor sees "查看师承谱" instead (see
        // the next test).
        assertEquals("修改/添加师承谱", text(detail, R.id.btn_tree_action))
        // The tree preview already lists the first member.
        assertTrue(hasText(detail.findViewById(R.id.ll_tree), "张一刀"))
    }

    /** Opens a master book's detail screen as the signed-in user and waits for it to load. */
    private fun detail(id: Long): MasterDetailActivity {
        // The name appears only once the detail has loaded, so the returned screen is ready to
        // use.
        val d = HomeUi.start(MasterDetailActivity::class.java, Intent().putExtra("masterId", id))
        until { text(d, R.id.tv_master_name).isNotEmpty() }
        return d
    }

    @Test
    fun followLikeAndComment() {
        val (_, owner) = HomeUi.newUser(signIn = false)
        val id = masterOf(owner, "鲁班门", mapOf("intro" to "鲁班门下木作一脉"))
        // A second user signs in and opens the book as a visitor.
        HomeUi.newUser()
        val d = detail(id)
        assertEquals("查看师承谱", text(d, R.id.btn_tree_action))
        click(root(d), "收藏")
        untilToast("已收藏")
        // After following, the action grid shows the followed label, and tapping that label
        // unfollows.
        assertTrue(hasText(d.findViewById(R.id.gl_actions), "已收藏"))
        click(root(d), "已收藏")
        untilToast("已取消收藏")

        d.findViewById<View>(R.id.tv_intro).performClick()
        val intro = HomeUi.next(d, MasterIntroActivity::class.java)
        // The empty comment text shows once the intro screen has loaded.
        until { hasText(root(intro), "暂无评论") }
        assertTrue(hasText(root(intro), "鲁班门下木作一脉"))
        // A visitor has no edit option on the intro.
        assertFalse(hasText(root(intro), "编辑"))
        click(root(intro), "👍 点赞 0")
        // The like label carries the count: "点赞 0" becomes "已赞 1".
        until { hasText(root(intro), "👍 已赞 1") }
        click(root(intro), "发送")
        // An empty comment is refused with a toast at once.
        assertEquals("请写点内容", HomeUi.toast())
        val input = HomeUi.views(root(intro)).filterIsInstance<EditText>().first()
        // Each comment is awaited before the next is typed, so the input is not overwritten while
        // a send is still pending.
        for (c in listOf("技艺精湛", "拜师学艺")) {
            input.setText(c)
            click(root(intro), "发送")
            until { hasText(root(intro), c) }
        }
        until { hasText(root(intro), "评论 2") }
        // the owner sees the counts on the hub
        HomeUi.resume(d)
        until { text(d, R.id.tv_intro_stats).endsWith("点赞 1 · 评论 2") }
    }

    @Test
    fun ownerEditsIntroWithAiDraft() {
        val (_, token) = HomeUi.newUser()
        val id = masterOf(token, "张派木雕")
        val d = detail(id)
        d.findViewById<View>(R.id.tv_intro).performClick()
        val intro = HomeUi.next(d, MasterIntroActivity::class.java)
        click(root(intro), "编辑")
        val editor = dialogRoot()
        editor.findViewById<View>(R.id.btn_ai).performClick()
        // the loading overlay stays 2.5 s, then the draft is typed in
        until { HomeUi.advance(500); HomeUi.toast() == "已生成，可继续编辑" }
        val draft = HomeUi.views(editor).filterIsInstance<EditText>().first().text.toString()
        // The draft begins with the book's name and industry; the draft itself is the failure
        // message.
        assertTrue(draft, draft.startsWith("《张派木雕》，属木雕行"))
        click(editor, "保存")
        untilToast("已保存")
        // After saving, the intro screen shows text from the draft.
        assertTrue(hasText(root(intro), "本谱记录师徒传承"))
        HomeUi.resume(d)
        // Resuming the hub brings the saved intro onto it.
        until { text(d, R.id.tv_intro).startsWith("《张派木雕》") }
    }

    @Test
    fun newsCentre() {
        val (_, token) = HomeUi.newUser()
        val d = detail(masterOf(token, "张派木雕"))
        click(root(d), "新闻中心")
        val news = HomeUi.next(d, MasterNewsListActivity::class.java)
        // The publish button turns visible only once the owner's rights have loaded.
        until { HomeUi.findText(root(news), "＋ 发布")?.visibility == View.VISIBLE }
        click(root(news), "＋ 发布")
        click(dialogRoot(), "保存")
        // Saving with no title is refused.
        assertEquals("请输入标题", HomeUi.toast())
        // The first body is HTML; the list shows it with the tags stripped (checked below).
        for ((t, c) in listOf("开山收徒" to "<p>今日<b>开山</b>收徒三人</p>", "作品获奖" to "木雕作品获奖")) {
            click(root(news), "＋ 发布")
            dialogInput(t, 0)
            dialogInput(c, 1)
            click(dialogRoot(), "保存")
            until { hasText(root(news), t) }
        }
        assertTrue(hasText(root(news), "今日开山收徒三人"))

        // read one: comment, then edit and delete it
        click(root(news), "开山收徒")
        // Tapping a title opens the article page as a dialog; its empty comment text marks it as
        // loaded.
        until { hasText(dialogRoot(), "暂无评论") }
        val page = dialogRoot()
        HomeUi.views(page).filterIsInstance<EditText>().first().setText("恭喜师门")
        click(page, "发送")
        until { hasText(page, "恭喜师门") }
        // Edit opens a further dialog, and dialogInput writes to that newest one, whose field 0 is
        // the title.
        click(page, "编辑")
        dialogInput("开山收徒大典", 0)
        click(dialogRoot(), "保存")
        until { hasText(root(news), "开山收徒大典") }
        click(root(news), "作品获奖")
        until { hasText(dialogRoot(), "暂无评论") }
        // The first "删除" is on the article page, the second on the confirmation dialog it opens.
        click(dialogRoot(), "删除")
        click(dialogRoot(), "删除")
        until { !hasText(root(news), "作品获奖") }
        assertTrue(hasText(root(news), "开山收徒大典"))
    }

    @Test
    fun sectionsPrefaceGenerationsCelebrities() {
        val (_, token) = HomeUi.newUser()
        val d = detail(masterOf(token, "张派木雕"))

        // 谱序: an AI first draft, named, then edited and saved
        click(root(d), "谱序")
        val prefaces = HomeUi.next(d, MasterSectionListActivity::class.java)
        // The empty text may exist while hidden, so its visibility is checked as well.
        until { hasText(root(prefaces), "暂无内容") && HomeUi.findText(root(prefaces), "暂无内容")!!.visibility == View.VISIBLE }
        click(root(prefaces), "AI 撰写")
        until { HomeUi.latestDialog()?.isShowing == true && hasText(dialogRoot(), "谱序") }
        click(dialogRoot(), "确定")
        // The AI draft needs a name first; confirming without one is refused.
        assertEquals("请填写名称", HomeUi.toast())
        click(root(prefaces), "AI 撰写")
        until { HomeUi.latestDialog()?.isShowing == true }
        dialogInput("开谱序")
        click(dialogRoot(), "确定")
        // Naming the section opens the editor with the AI draft already in the text box.
        val editor = HomeUi.next(prefaces, MasterSectionEditActivity::class.java)
        assertTrue(editor.findViewById<EditText>(R.id.et_text).text.startsWith("师承谱序"))
        // Prefaces have no image section.
        assertEquals(View.GONE, editor.findViewById<View>(R.id.ll_images_section).visibility)
        editor.findViewById<View>(R.id.btn_save).performClick()
        // The editor's result makes the list reload and show the new preface's name.
        HomeUi.result(prefaces, editor)
        until { hasText(root(prefaces), "开谱序") }

        // 班辈表: the number is shown as 第N世, the text labelled 字辈
        HomeUi.resume(d)
        click(root(d), "班辈表")
        val gens = HomeUi.next(d, MasterSectionListActivity::class.java)
        for ((n, words) in listOf("1" to "德", "2" to "才")) {
            click(root(gens), "＋ 添加")
            // Only the number is typed; the list shows it as 第N世.
            dialogInput(n)
            click(dialogRoot(), "确定")
            val e = HomeUi.next(gens, MasterSectionEditActivity::class.java)
            // On this list the editor labels its text field 字辈.
            assertEquals("字辈", text(e, R.id.tv_text_label))
            e.findViewById<EditText>(R.id.et_text).setText(words)
            e.findViewById<View>(R.id.btn_save).performClick()
            HomeUi.result(gens, e)
        }
        until { hasText(root(gens), "第二世") && hasText(root(gens), "第一世") }

        // 名家: rename one, delete one
        click(root(d), "名家")
        val cel = HomeUi.next(d, MasterSectionListActivity::class.java)
        for (name in listOf("王木匠", "李雕工")) {
            click(root(cel), "＋ 添加")
            dialogInput(name)
            click(dialogRoot(), "确定")
            val e = HomeUi.next(cel, MasterSectionEditActivity::class.java)
            // Unlike prefaces, this section's editor shows images.
            assertEquals(View.VISIBLE, e.findViewById<View>(R.id.ll_images_section).visibility)
            e.findViewById<EditText>(R.id.et_text).setText("$name 的生平")
            e.findViewById<View>(R.id.btn_save).performClick()
            HomeUi.result(cel, e)
            until { hasText(root(cel), name) }
        }
        click(root(cel), "王木匠")
        // Tapping an item on an editable list opens an action dialog with rename and delete.
        click(dialogRoot(), "修改名称")
        dialogInput("王大木匠")
        click(dialogRoot(), "确定")
        until { hasText(root(cel), "王大木匠") }
        click(root(cel), "李雕工")
        // The first "删除" is the action, the second the confirmation.
        click(dialogRoot(), "删除")
        click(dialogRoot(), "删除")
        until { !hasText(root(cel), "李雕工") }

        // a visitor reads them but cannot add
        HomeUi.newUser()
        // The same list intent with canEdit set to false, so the visitor's list has no add button.
        val visitor = HomeUi.start(MasterSectionListActivity::class.java, Intent(cel.intent).putExtra("canEdit", false))
        until { hasText(root(visitor), "王大木匠") }
        assertFalse(hasText(root(visitor), "＋ 添加"))
        click(root(visitor), "王大木匠")
        // Renaming changed only the title; the body still reads as it was written under the old
        // name.
        assertTrue(hasText(dialogRoot(), "王木匠 的生平"))
    }

    @Test
    fun patriarchPostscriptAndProfileEdit() {
        val (_, token) = HomeUi.newUser()
        val id = masterOf(token, "张派木雕")
        val d = detail(id)

        // 祖师爷: a name is required; the life story is written on the section editor
        click(root(d), "祖师爷")
        val fig = HomeUi.next(d, MasterFigureEditActivity::class.java)
        // Saving without a name is refused.
        click(root(fig), "保存")
        assertEquals("请输入祖师爷姓名", HomeUi.toast())
        HomeUi.views(root(fig)).filterIsInstance<EditText>().first().setText("鲁班")
        click(root(fig), "点击填写生平")
        val life = HomeUi.next(fig, MasterSectionEditActivity::class.java)
        life.findViewById<EditText>(R.id.et_text).setText("木匠祖师")
        life.findViewById<View>(R.id.btn_save).performClick()
        HomeUi.result(fig, life)
        // The life story comes back from the section editor and shows on the figure screen at
        // once.
        assertTrue(hasText(root(fig), "木匠祖师"))
        click(root(fig), "保存")
        until { fig.isFinishing }
        // Reopening loads the saved name, and now that a figure exists the delete option shows.
        val again = HomeUi.start(MasterFigureEditActivity::class.java, Intent().putExtra("masterId", id))
        until { HomeUi.views(root(again)).filterIsInstance<EditText>().first().text.toString() == "鲁班" }
        assertEquals(View.VISIBLE, HomeUi.findText(root(again), "删除")!!.visibility)

        // 后记 (the book's chapter entry; started by intent): an AI draft saved
        val ps = HomeUi.start(MasterPostscriptEditActivity::class.java, Intent().putExtra("masterId", id))
        ps.findViewById<View>(R.id.btn_ai).performClick()
        until { HomeUi.advance(500); HomeUi.toast() == "已生成，可继续编辑" }
        // The AI draft, again typed in after the overlay's delay.
        assertTrue(ps.findViewById<EditText>(R.id.et_content).text.startsWith("后记"))
        ps.findViewById<View>(R.id.btn_save).performClick()
        until { ps.isFinishing }
        val reopened = HomeUi.start(MasterPostscriptEditActivity::class.java, Intent().putExtra("masterId", id))
        // The reopened screen loads the saved text, which contains this phrase.
        until { reopened.findViewById<EditText>(R.id.et_content).text.contains("此谱成于众人之手") }

        // 修改师承谱: the profile screen in edit mode, then the older edit screen (book cover chapter)
        click(root(d), "修改师承谱")
        // The edit action opens the profile for a result, so its intent is read from the
        // for-result launch.
        val edit = HomeUi.start(MasterProfileActivity::class.java, shadowOf(d).nextStartedActivityForResult.intent)
        until { hasText(root(edit), "张派木雕") }
        fill(edit, "师承谱名称", "张派木雕院")
        edit.findViewById<View>(R.id.btn_create).performClick()
        until { edit.isFinishing }
        // In edit mode the same button saves changes, and the toast reads "修改成功".
        assertEquals("修改成功", HomeUi.toast())
        HomeUi.resume(d)
        until { text(d, R.id.tv_master_name) == "张派木雕院" }
        val old = HomeUi.start(MasterEditActivity::class.java, Intent().putExtra("masterId", id))
        until { old.findViewById<EditText>(R.id.et_name).text.toString() == "张派木雕院" }
        // A cleared generation field blocks saving with a toast.
        old.findViewById<EditText>(R.id.et_generation).setText("")
        old.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("请填写第几代", HomeUi.toast())
        old.findViewById<EditText>(R.id.et_generation).setText("2")
        old.findViewById<EditText>(R.id.et_branch).setText("金华派")
        old.findViewById<View>(R.id.btn_save).performClick()
        until { old.isFinishing }
        HomeUi.resume(d)
        // The branch edited on the older screen shows on the hub once it is resumed.
        until { text(d, R.id.tv_line3) == "派系：金华派" }
    }

    @Test
    @Config(shadows = [com.obdavia.jiapu.ui.family.ShadowPdfDocument::class])
    fun readTheBookAndExport() {
        val (_, token) = HomeUi.newUser()
        val id = masterOf(token, "张派木雕")
        // A second member at generation 2 is added through the API before the book is opened.
        StandInBackend.post("api/master/member/create", JSONObject(mapOf("masterId" to id, "name" to "张二刀", "targetMemberId" to 0,
            "relationType" to "", "generation" to 2)).toString(), token)
        val d = detail(id)
        click(root(d), "修改册谱")
        val book = HomeUi.next(d, MasterBookActivity::class.java)
        val pager = book.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.vp_book)
        // The pager is shown only after the book loads, with more than three pages.
        until { pager.visibility == View.VISIBLE && (pager.adapter?.itemCount ?: 0) > 3 }
        // The owner gets the page-edit button.
        assertEquals(View.VISIBLE, book.findViewById<View>(R.id.btn_edit_page).visibility)

        // Exporting a master book: queue an export, generate the PDF; a new user has no downloads
        // and no coins, so saving it is refused with the coin exchange offer
        book.findViewById<View>(R.id.iv_download).performClick()
        val export = HomeUi.next(book, com.obdavia.jiapu.ui.family.ExportHistoryActivity::class.java)
        export.findViewById<View>(R.id.btn_export).performClick()
        val rows = export.findViewById<LinearLayout>(R.id.ll_list)
        // Queuing the export adds its row at once, labelled with the book's name.
        assertEquals(1, rows.childCount)
        assertTrue(hasText(rows, "张派木雕"))
        rows.getChildAt(0).findViewById<View>(R.id.btn_download).performClick()
        // The download is refused in a dialog showing the coin balance and an offer to buy coins.
        until { HomeUi.latestDialog()?.isShowing == true && hasText(dialogRoot(), "下载次数已用完") }
        assertTrue(hasText(dialogRoot(), "当前金币：0"))
        assertTrue(hasText(dialogRoot(), "去买金币"))
    }

    /** The members of a master book by name, as the stand-in lists its tree. */
    private fun memberIds(id: Long, token: String): Map<String, Long> {
        // The tree response groups members by generation; the map is filled generation by
        // generation, in listed order.
        val gens = StandInBackend.get("api/master/tree?masterId=$id", token).getJSONObject("data").getJSONArray("generations")
        // LinkedHashMap keeps that insertion order, which the sort check compares; a repeated name
        // keeps its first position but takes the later id.
        val out = LinkedHashMap<String, Long>()
        for (g in 0 until gens.length()) {
            val ms = gens.getJSONObject(g).getJSONArray("members")
            for (m in 0 until ms.length()) out[ms.getJSONObject(m).getString("name")] = ms.getJSONObject(m).getLong("id")
        }
        return out
    }

    private fun tapMember(tree: MasterTreeActivity, memberId: Long) {
        // Lets the tree and the user's editing rights load before the tap, since the tap's result
        // depends on both.
        StandInBackend.settle() // the tree and the editing rights have loaded
        // Calls the tree view's node-click callback directly with the member id; the !! fails if
        // the screen has not set one.
        tree.findViewById<com.obdavia.jiapu.widget.FamilyTreeView>(R.id.tree_view).onNodeClick!!.invoke(memberId, false)
        idle()
    }

    /** Adds a disciple under [masterMemberId] through the member sheet and the member editor. */
    private fun addDisciple(tree: MasterTreeActivity, masterMemberId: Long, name: String) {
        tapMember(tree, masterMemberId)
        // The member sheet is the latest dialog; its male-disciple button opens the member editor.
        HomeUi.latestDialog()!!.findViewById<View>(R.id.btn_add_disciple_male).performClick()
        val e = HomeUi.next(tree, MasterMemberEditActivity::class.java)
        // A new member's editor is titled "添加成员".
        assertEquals("添加成员", text(e, R.id.tv_title))
        e.findViewById<EditText>(R.id.et_name).setText(name)
        e.findViewById<View>(R.id.btn_save).performClick()
        until { e.isFinishing }
        // Delivering the editor's result makes the tree reload with the new disciple.
        HomeUi.result(tree, e)
    }

    @Test
    fun lineageTree() {
        val (_, token) = HomeUi.newUser()
        val id = masterOf(token, "张派木雕")
        val d = detail(id)
        d.findViewById<View>(R.id.btn_tree_action).performClick()
        // The tree screen starts only after the tap is handled, so the test waits for an intent
        // before calling next.
        until { shadowOf(d).peekNextStartedActivity() != null }
        val tree = HomeUi.next(d, MasterTreeActivity::class.java)
        // The tree's title is the book's name.
        assertEquals("张派木雕", text(tree, R.id.tv_title))
        val first = memberIds(id, token).getValue("张一刀")

        // the editor asks for a name before saving
        tapMember(tree, first)
        HomeUi.latestDialog()!!.findViewById<View>(R.id.btn_add_disciple_male).performClick()
        val empty = HomeUi.next(tree, MasterMemberEditActivity::class.java)
        empty.findViewById<View>(R.id.btn_save).performClick()
        assertTrue(hasText(dialogRoot(), "姓名"))
        // Saving with no name shows a dialog about the name, and the editor stays open.
        assertFalse(empty.isFinishing)

        // Both disciples go under the first member.
        for (n in listOf("张二刀", "张三刀")) addDisciple(tree, first, n)
        until { memberIds(id, token).keys.containsAll(listOf("张二刀", "张三刀")) }
        val ids = memberIds(id, token)

        // order the two disciples: 张三刀 first
        tapMember(tree, ids.getValue("张二刀"))
        HomeUi.latestDialog()!!.findViewById<View>(R.id.btn_sort_same_level).performClick()
        val sort = HomeUi.latestDialog()!!
        val rows = sort.findViewById<LinearLayout>(R.id.ll_siblings)
        // The sort dialog lists both disciples, the two siblings at this level.
        assertEquals(2, rows.childCount)
        // Moving the first row down swaps the pair: the order was 张二刀, 张三刀 and becomes 张三刀, 张二刀.
        rows.getChildAt(0).findViewById<View>(R.id.btn_down).performClick()
        sort.findViewById<View>(R.id.btn_confirm).performClick()
        untilToast("排序已保存")
        // After saving, the tree lists the first member, then the two disciples in their new
        // order.
        until { memberIds(id, token).keys.toList() == listOf("张一刀", "张三刀", "张二刀") }

        // edit one
        tapMember(tree, ids.getValue("张三刀"))
        HomeUi.latestDialog()!!.findViewById<View>(R.id.btn_edit_info).performClick()
        val edit = HomeUi.next(tree, MasterMemberEditActivity::class.java)
        // The editor fills its fields with the member's saved data before anything is changed.
        until { edit.findViewById<EditText>(R.id.et_name).text.toString() == "张三刀" }
        edit.findViewById<EditText>(R.id.et_art_name).setText("三刀师傅")
        edit.findViewById<View>(R.id.btn_save).performClick()
        until { edit.isFinishing }
        assertEquals("修改成功", HomeUi.toast())

        // search: found, and not found
        tree.findViewById<View>(R.id.iv_search).performClick()
        dialogInput("无此人")
        click(dialogRoot(), "搜索")
        // A name with no match gives a not-found toast.
        untilToast("没有找到该成员")

        // delete: a master with disciples is refused, a disciple goes
        tapMember(tree, first)
        HomeUi.latestDialog()!!.findViewById<View>(R.id.btn_delete).performClick()
        click(dialogRoot(), "删除")
        // A member who still has disciples cannot be deleted.
        untilToast("该成员下还有弟子，请先删除弟子")
        tapMember(tree, ids.getValue("张二刀"))
        HomeUi.latestDialog()!!.findViewById<View>(R.id.btn_delete).performClick()
        click(dialogRoot(), "删除")
        untilToast("已删除")
        // A disciple without disciples of its own is removed from the tree.
        until { !memberIds(id, token).containsKey("张二刀") }
        // After these changes the tree screen has set RESULT_OK for the screen that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(tree).resultCode)
    }

    @Test
    fun claimAMember() {
        val (_, owner) = HomeUi.newUser(signIn = false)
        val id = masterOf(owner, "张派木雕")
        val first = memberIds(id, owner).getValue("张一刀")
        // The owner has only a token; the app user is a new visitor.
        HomeUi.newUser()
        val tree = HomeUi.start(MasterTreeActivity::class.java, Intent().putExtra("masterId", id).putExtra("masterName", "张派木雕"))
        // Waits for the first member to be in the tree, then settles the screen's own loading.
        until { memberIds(id, owner).isNotEmpty() }
        idle()
        // a visitor's tap offers the claim form
        tapMember(tree, first)
        // For a visitor, tapping a member opens the claim form instead of the member sheet.
        val claim = HomeUi.latestDialog()!!
        assertEquals("张一刀", (claim.findViewById<TextView>(R.id.tv_target_name)).text.toString())
        claim.findViewById<View>(R.id.btn_submit).performClick()
        // Checks run in order: the real name first, then an 11-digit phone.
        assertEquals("请填写真实姓名", HomeUi.toast())
        claim.findViewById<EditText>(R.id.et_real_name).setText("张一刀")
        claim.findViewById<EditText>(R.id.et_phone).setText("1390000")
        claim.findViewById<View>(R.id.btn_submit).performClick()
        assertEquals("请输入 11 位手机号", HomeUi.toast())
        claim.findViewById<EditText>(R.id.et_phone).setText("13900001111")
        claim.findViewById<View>(R.id.btn_submit).performClick()
        untilToast("认领申请已提交")
        // a second claim of the same member waits for the first
        tapMember(tree, first)
        val again = HomeUi.latestDialog()!!
        again.findViewById<EditText>(R.id.et_real_name).setText("张一刀")
        again.findViewById<EditText>(R.id.et_phone).setText("13900001111")
        again.findViewById<View>(R.id.btn_submit).performClick()
        // A second claim on the same member is refused while the first is pending.
        untilToast("您已提交过认领申请，请等待审核")

        tree.findViewById<View>(R.id.btn_right).performClick()
        // The right button opens a new dialog listing the user's claims with their status.
        until { HomeUi.latestDialog() !== again && hasText(dialogRoot(), "张一刀：审核中") }
    }

    @Test
    fun committee() {
        val memberPhone = HomeUi.registered()
        val otherPhone = HomeUi.registered()
        val ownerPhone = HomeUi.registered()
        // Three users are registered, and only the owner is signed in.
        val owner = HomeUi.signInAs(ownerPhone)
        val id = masterOf(owner, "张派木雕")
        val d = detail(id)
        // The owner sees "管理" on the committee section.
        assertEquals("管理", text(d, R.id.tv_committee_more))
        d.findViewById<View>(R.id.tv_committee_more).performClick()
        val c = HomeUi.next(d, MasterCommitteeActivity::class.java)
        until { c.findViewById<View>(R.id.btn_add_member).visibility == View.VISIBLE }
        // Before any invite, one founder is listed.
        assertEquals(1, c.findViewById<LinearLayout>(R.id.ll_founders).childCount)

        // invite a member by phone: a short number is refused, the found user gets an invitation
        c.findViewById<View>(R.id.btn_add_member).performClick()
        click(dialogRoot(), "手机号邀请")
        val inv = HomeUi.next(c, MasterCommitteeInviteActivity::class.java)
        inv.findViewById<EditText>(R.id.et_phone).setText("1390")
        inv.findViewById<View>(R.id.btn_search).performClick()
        // A four-digit phone is refused before any search runs.
        assertEquals("请输入 11 位手机号", HomeUi.toast())
        inv.findViewById<EditText>(R.id.et_phone).setText(memberPhone)
        inv.findViewById<View>(R.id.btn_search).performClick()
        // A successful search shows the found user's phone.
        until { text(inv, R.id.tv_user_phone) == memberPhone }
        // another number typed but not searched: the invite still goes to the user shown
        inv.findViewById<EditText>(R.id.et_phone).setText(otherPhone)
        inv.findViewById<View>(R.id.btn_invite).performClick()
        until { inv.isFinishing }
        assertEquals("邀请已发送，等待对方同意", HomeUi.toast())
        // The typed but unsearched number got no invite.
        assertEquals(0, StandInBackend.get("api/master/committee/myInvites", HomeUi.login(otherPhone)).getJSONObject("data").getJSONArray("list").length())

        // the invitee accepts (from the system message, as the messages area does)
        val member = HomeUi.login(memberPhone)
        // The invitee's first pending invite is accepted through the API.
        val invite = StandInBackend.get("api/master/committee/myInvites", member).getJSONObject("data").getJSONArray("list").getJSONObject(0)
        StandInBackend.post("api/master/committee/accept?id=${invite.getLong("id")}", "{}", member)
        // The invite screen's result makes the committee screen reload and show the new member.
        HomeUi.result(c, inv)
        until { hasText(c.findViewById(R.id.ll_members), "暂无").not() }

        // the member leaves by themself
        HomeUi.signInAs(memberPhone)
        val mc = HomeUi.start(MasterCommitteeActivity::class.java, Intent().putExtra("masterId", id))
        until { mc.findViewById<View>(R.id.btn_manage).visibility == View.VISIBLE }
        // A plain member cannot add members.
        assertEquals(View.GONE, mc.findViewById<View>(R.id.btn_add_member).visibility)
        mc.findViewById<View>(R.id.btn_manage).performClick()
        click(dialogRoot(), "离职")
        click(dialogRoot(), "确认离职")
        untilToast("已离职")
        // After leaving, the member no longer gets the manage button.
        until { mc.findViewById<View>(R.id.btn_manage).visibility == View.GONE }

        // invited again and accepted, the owner removes them
        StandInBackend.post("api/master/committee/invite?masterId=$id&phone=$memberPhone&role=4", "{}", owner)
        val again = StandInBackend.get("api/master/committee/myInvites", member).getJSONObject("data").getJSONArray("list").getJSONObject(0)
        StandInBackend.post("api/master/committee/accept?id=${again.getLong("id")}", "{}", member)
        HomeUi.signInAs(ownerPhone)
        val oc = HomeUi.start(MasterCommitteeActivity::class.java, Intent().putExtra("masterId", id))
        until { oc.findViewById<View>(R.id.btn_manage).visibility == View.VISIBLE && !hasText(oc.findViewById(R.id.ll_members), "暂无") }
        oc.findViewById<View>(R.id.btn_manage).performClick()
        // The owner's manage dialog has no voluntary-leave option, only removal.
        assertFalse(hasText(dialogRoot(), "自愿离职"))
        click(dialogRoot(), "卸任")
        click(dialogRoot(), "确认卸任")
        untilToast("已撤销")
        // The removed member leaves the list, which falls back to the empty text.
        until { hasText(oc.findViewById(R.id.ll_members), "暂无") }
    }

    @Test
    fun viewRequestsGuardAPrivateBook() {
        val visitorPhone = HomeUi.registered()
        val ownerPhone = HomeUi.registered()
        val owner = HomeUi.login(ownerPhone)
        // The owner only gets a token; the book is made with visibility 3.
        val id = masterOf(owner, "张派秘谱", mapOf("visibility" to 3))

        // a visitor is refused the tree until the owner approves
        HomeUi.signInAs(visitorPhone)
        val d = detail(id)
        // The detail labels this book "不公开".
        assertEquals("不公开", text(d, R.id.tv_visibility))
        // The visitor's tree preview does not list the first member.
        assertFalse(hasText(d.findViewById(R.id.ll_tree), "张一刀"))
        // Opening the tree directly is refused with a toast, and its centre button stays hidden.
        val direct = HomeUi.start(MasterTreeActivity::class.java, Intent().putExtra("masterId", id))
        untilToast("该师承谱未公开，请先申请浏览")
        assertTrue(direct.findViewById<View>(R.id.btn_center).visibility == View.GONE)
        d.findViewById<View>(R.id.btn_tree_action).performClick()
        // The tree action on the detail opens the view-request dialog instead of the tree.
        until { HomeUi.latestDialog()?.isShowing == true && hasText(dialogRoot(), "申请浏览") }
        dialogInput("", 0)
        click(dialogRoot(), "提交申请")
        assertEquals("请填写真实姓名", HomeUi.toast())
        dialogInput("王访客", 0)
        // Field 0 takes the real name and field 2 the reason; field 1 keeps what the dialog put in
        // it.
        dialogInput("想学木雕", 2)
        click(dialogRoot(), "提交申请")
        untilToast("已提交，等待编委会审核")
        // Submitting starts no screen.
        assertEquals(null, shadowOf(d).nextStartedActivity)
        d.findViewById<View>(R.id.btn_tree_action).performClick()
        // A second tap shows that the request is pending.
        until { HomeUi.latestDialog()?.isShowing == true && hasText(dialogRoot(), "正在审核中") }
        click(dialogRoot(), "知道了")
        assertEquals(null, shadowOf(d).nextStartedActivity)

        // the owner approves for 7 days (the system message opens this list)
        HomeUi.signInAs(ownerPhone)
        // The owner opens the request list, which shows the reason and the real name.
        val list = HomeUi.start(MasterViewApplyListActivity::class.java, Intent().putExtra("masterId", id))
        until { hasText(root(list), "想学木雕") }
        assertTrue(hasText(root(list), "真实姓名：王访客"))
        click(root(list), "同意")
        // Approval asks for a duration, and the 7-day option is picked.
        click(dialogRoot(), "7 天")
        untilToast("已同意")
        until { hasText(root(list), "已同意") }

        // now the visitor's tap opens the tree
        HomeUi.signInAs(visitorPhone)
        val d2 = detail(id)
        // Once approved, the visitor's tree preview shows the member.
        until { hasText(d2.findViewById(R.id.ll_tree), "张一刀") }
        d2.findViewById<View>(R.id.btn_tree_action).performClick()
        until { shadowOf(d2).peekNextStartedActivity() != null }
        // Now the tree action starts the tree screen.
        assertEquals(MasterTreeActivity::class.java.name, shadowOf(d2).nextStartedActivity.component!!.className)

        // a book whose rights cannot be confirmed: 重试 asks again and keeps the book open
        val lost = HomeUi.start(MasterBookActivity::class.java, Intent().putExtra("masterId", id + 100_000))
        until { HomeUi.latestDialog()?.isShowing == true && hasText(dialogRoot(), "暂时无法查看") }
        val first = HomeUi.latestDialog()
        click(dialogRoot(), "重试")
        // Retry replaces the dialog: a new one, not the first, shows the same message while the
        // book stays open.
        until { HomeUi.latestDialog() !== first && HomeUi.latestDialog()?.isShowing == true && hasText(dialogRoot(), "暂时无法查看") }
        assertFalse(lost.isFinishing)
    }

    @Test
    fun refusedViewRequestShowsTheReason() {
        val visitorPhone = HomeUi.registered()
        val ownerPhone = HomeUi.registered()
        val id = masterOf(HomeUi.login(ownerPhone), "张派秘谱", mapOf("visibility" to 3))
        val visitor = HomeUi.login(visitorPhone)
        // The visitor's request is made through the API with URL-encoded query parameters.
        StandInBackend.post("api/master/viewApply?masterId=$id&realName=%E7%8E%8B&phone=$visitorPhone", "{}", visitor)
        HomeUi.signInAs(ownerPhone)
        val list = HomeUi.start(MasterViewApplyListActivity::class.java, Intent().putExtra("masterId", id))
        until { hasText(root(list), "同意") }
        // Refusing asks for a reason in a dialog, whose own refuse button sends it.
        click(root(list), "拒绝")
        dialogInput("非本门弟子")
        click(dialogRoot(), "拒绝")
        untilToast("已拒绝")
        HomeUi.signInAs(visitorPhone)
        val d = detail(id)
        d.findViewById<View>(R.id.btn_tree_action).performClick()
        // The visitor's next tap shows the refusal reason and offers a new request.
        until { HomeUi.latestDialog()?.isShowing == true && hasText(dialogRoot(), "理由：非本门弟子") }
        assertTrue(hasText(dialogRoot(), "提交申请"))
    }

    @Test
    fun myMasterBooksAndDelete() {
        // This user is registered but not signed in yet.
        val meFirst = HomeUi.registered()
        val (_, other) = HomeUi.newUser(signIn = false)
        val theirs = masterOf(other, "他人之谱")
        val me = HomeUi.signInAs(meFirst)
        masterOf(me, "我的木雕谱")
        masterOf(me, "我的石雕谱")
        // on their committee: listed, but not mine to delete
        StandInBackend.post("api/master/committee/invite?masterId=$theirs&phone=$meFirst&role=4", "{}", other)
        val inv = StandInBackend.get("api/master/committee/myInvites", me).getJSONObject("data").getJSONArray("list").getJSONObject(0)
        // The user accepts an invite to the other user's committee, so that book joins their list
        // without being theirs.
        StandInBackend.post("api/master/committee/accept?id=${inv.getLong("id")}", "{}", me)

        val main = HomeUi.launchMain()
        // The bottom nav's fourth child opens the tab that holds the master-book menu.
        main.findViewById<com.obdavia.jiapu.widget.SoftBottomNav>(R.id.bottom_nav).getChildAt(3).performClick()
        idle()
        main.findViewById<View>(R.id.ll_menu_master).performClick()
        val list = HomeUi.next(main, MasterListActivity::class.java)
        // Opened from that menu, the list is titled as the user's own books.
        assertEquals("我的师承谱", text(list, R.id.tv_title))
        val cards = list.findViewById<LinearLayout>(R.id.ll_list)
        until { hasText(cards, "我参与的编委会") && hasText(cards, "我的石雕谱") }
        // Cards are grouped under a created header and a committee header.
        assertTrue(hasText(cards, "我创建的谱"))
        val deletes = HomeUi.views(cards).filter { it.id == R.id.btn_delete && it.visibility == View.VISIBLE }
        // Only the two books the user made show a visible delete button.
        assertEquals(2, deletes.size)

        // The button picked is the one whose parent row contains the stone-carving book's name.
        val stone = HomeUi.views(cards).first { it.id == R.id.btn_delete && it.visibility == View.VISIBLE &&
            hasText(it.parent as View, "我的石雕谱") }
        stone.performClick()
        click(dialogRoot(), "删除")
        untilToast("已删除【我的石雕谱】")
        // After the delete, the other own book and the committee book are still listed.
        until { !hasText(cards, "我的石雕谱") && hasText(cards, "他人之谱") && hasText(cards, "我的木雕谱") }
    }

    @Test
    fun shareAMasterBook() {
        val (_, token) = HomeUi.newUser()
        val d = detail(masterOf(token, "张派木雕"))
        // Reads the share quota from the wallet through the API.
        fun quota() = StandInBackend.get("api/wallet/my", token).getJSONObject("data").getInt("quota")
        val before = quota()
        d.findViewById<View>(R.id.iv_share).performClick()
        until { HomeUi.latestDialog()?.isShowing == true && HomeUi.latestDialog()!!.findViewById<View>(R.id.btn_share_more) != null }
        // another channel than WeChat earns nothing
        HomeUi.latestDialog()!!.findViewById<View>(R.id.btn_share_more).performClick()
        // Sharing to any channel but WeChat friends only explains the reward, without granting it.
        untilToast("分享到「微信好友」才能获得 5 个入谱名额哦")
        d.findViewById<View>(R.id.iv_share).performClick()
        until { HomeUi.latestDialog()?.isShowing == true && HomeUi.latestDialog()!!.findViewById<View>(R.id.btn_share_wechat) != null }
        HomeUi.latestDialog()!!.findViewById<View>(R.id.btn_share_wechat).performClick()
        untilToast("分享成功，获得 5 个入谱名额")
        // Sharing to WeChat friends raises the quota by exactly 5.
        assertEquals(before + 5, quota())
    }
}
