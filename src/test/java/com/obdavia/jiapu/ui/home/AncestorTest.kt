package com.obdavia.jiapu.ui.home

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.obdavia.jiapu.R
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.ui.auth.LoginActivity
import com.obdavia.jiapu.ui.discovery.PostDetailActivity
import com.obdavia.jiapu.ui.home.HomeUi.click
import com.obdavia.jiapu.ui.home.HomeUi.dialogRoot
import com.obdavia.jiapu.ui.home.HomeUi.hasText
import com.obdavia.jiapu.ui.home.HomeUi.idle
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
import org.robolectric.shadows.ShadowDialog

/** Founding ancestors — browse, search, detail, intro with bow / flowers / comments, figures, surname posts. */
@RunWith(RobolectricTestRunner::class)
class AncestorTest {

    /**
     * Runs before every test, so each one starts from StandInBackend.use() before any screen is
     * opened.
     */
    @Before
    fun setUp() {
        StandInBackend.use()
    }

    /**
     * Converts to String so comparisons with string literals match even when the TextView holds a
     * styled CharSequence.
     */
    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** The first ancestor (王) as a fresh detail screen; returns it. */
    private fun openWang(): AncestorDetailActivity =
        HomeUi.start(AncestorDetailActivity::class.java, Intent().putExtra("ancestorId", 1L))

    /**
     * Acts on the most recent dialog, so call it straight after the tap that opens the flower
     * sheet; type 1 picks the first button and any other value picks the second.
     */
    private fun giveFlower(type: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(if (type == 1) R.id.btn_give_1 else R.id.btn_give_2).performClick()
        idle()
    }

    @Test
    fun foundingAncestors() {
        // Signs in a fresh user before Home launches, so bow and flower taps are made as that
        // user.
        HomeUi.newUser()
        val home = HomeUi.launchMain()
        home.findViewById<View>(R.id.card_seek).performClick()
        val hub = HomeUi.next(home, AncestorHomeActivity::class.java)
        val grid = hub.findViewById<RecyclerView>(R.id.rv_list)
        // The grid is ready once it has at least three ancestors; the banner must settle at
        // exactly two cards.
        until { grid.adapter!!.itemCount >= 3 }
        until { hub.findViewById<ViewPager2>(R.id.vp_banner).adapter?.itemCount == 2 }
        // the second banner card's 鞠躬 / 献花 reach the stand-in and its counts follow; 评论 opens the comment page
        val banner = hub.findViewById<ViewPager2>(R.id.vp_banner)
        // Looked up again on each call, so every check reads the card as it is bound at that
        // moment; count throws if the label is not a plain integer.
        fun card() = (banner.getChildAt(0) as RecyclerView).itemView(1)
        fun count(id: Int) = card().findViewById<TextView>(id).text.toString().toInt()
        // Baselines make the checks relative: with 4 bows shown, the wait ends at 5.
        val bows = count(R.id.tv_bow_count)
        val flowers = count(R.id.tv_flower_count)
        card().findViewById<View>(R.id.ll_bow).performClick()
        until { count(R.id.tv_bow_count) == bows + 1 }
        card().findViewById<View>(R.id.ll_flower).performClick()
        giveFlower(2)
        until { count(R.id.tv_flower_count) == flowers + 1 }
        card().findViewById<View>(R.id.ll_comment).performClick()
        // The comment page receives ancestorId 2, the id behind the second banner card.
        assertEquals(2L, HomeUi.next(hub, AncestorCommentActivity::class.java).intent.getLongExtra("ancestorId", 0))
        // A 李 search leaves one row; an empty search brings the full list back.
        hub.findViewById<EditText>(R.id.et_search).setText("李")
        hub.findViewById<View>(R.id.btn_search).performClick()
        until { grid.adapter!!.itemCount == 1 }
        hub.findViewById<EditText>(R.id.et_search).setText("")
        hub.findViewById<View>(R.id.btn_search).performClick()
        until { grid.adapter!!.itemCount >= 3 }
        // The first row opens the detail screen titled 得姓始祖.
        grid.clickItem(0)

        val detail = HomeUi.next(hub, AncestorDetailActivity::class.java)
        until { text(detail, R.id.tv_title) == "得姓始祖" }
        val figures = detail.findViewById<LinearLayout>(R.id.ll_figures)
        assertTrue(hasText(figures, "示例先祖一") && hasText(figures, "示例先祖二"))
        detail.findViewById<View>(R.id.tv_source_more).performClick()

        val intro = HomeUi.next(detail, AncestorIntroActivity::class.java)
        // Both the view count and the text must arrive before the intro counts as loaded.
        until { text(intro, R.id.tv_view_count).startsWith("👁 阅读") && text(intro, R.id.tv_content) == "王氏始祖（示例条目）。" }
        intro.findViewById<View>(R.id.ll_bow).performClick()
        until { text(intro, R.id.tv_bow_count) == "1 已鞠躬" }
        // one bow a day: the stand-in refuses the second and the screen says so
        intro.findViewById<View>(R.id.ll_bow).performClick()
        untilToast("今日已鞠躬")
        intro.findViewById<View>(R.id.ll_flower).performClick()
        // A flower also makes the flower time visible.
        giveFlower(2)
        until { text(intro, R.id.tv_flower_count) == "1" }
        assertEquals(View.VISIBLE, intro.findViewById<View>(R.id.tv_flower_time).visibility)

        val input = intro.findViewById<EditText>(R.id.et_comment)
        // An empty input gives a toast, and no comment is added.
        intro.findViewById<View>(R.id.btn_send).performClick()
        assertEquals("请写点内容", HomeUi.toast())
        for (c in listOf("先祖功德，后人铭记", "祭拜始祖")) {
            input.setText(c)
            intro.findViewById<View>(R.id.btn_send).performClick()
            until { hasText(intro.findViewById(R.id.ll_comments), c) }
        }
        until { text(intro, R.id.tv_comment_count) == "💬 评论 2" }

        // back on the detail screen the counts follow
        HomeUi.resume(detail)
        until { text(detail, R.id.tv_comment_count) == "2" && text(detail, R.id.tv_flower_count) == "1" && text(detail, R.id.tv_bow_count) == "1" }
    }

    @Test
    fun commentsDeleteAndReply() {
        HomeUi.newUser()
        // Opened by intent with ancestorId 2, so no banner or grid is involved.
        val intro = HomeUi.start(AncestorIntroActivity::class.java, Intent().putExtra("ancestorId", 2L))
        val input = intro.findViewById<EditText>(R.id.et_comment)
        input.setText("第一条")
        intro.findViewById<View>(R.id.btn_send).performClick()
        val list = intro.findViewById<LinearLayout>(R.id.ll_comments)
        until { hasText(list, "第一条") }
        // a counts refresh (after a bow) leaves the section title's count
        intro.findViewById<View>(R.id.ll_bow).performClick()
        until { text(intro, R.id.tv_bow_count).endsWith("已鞠躬") }
        assertEquals("评论（1）", text(intro, R.id.tv_comments_title))
        // the row's like reaches the server and shows; a second tap takes it back
        val likes = { (HomeUi.views(list).filterIsInstance<TextView>().first { it.text == "点赞" }.parent as LinearLayout).getChildAt(1) as TextView }
        click(list, "点赞")
        until { likes().text == "1" }
        click(list, "点赞")
        until { likes().text == "0" }
        // 回复 makes the next send a reply to this comment instead of a new one.
        click(list, "回复")
        input.setText("一条回复")
        intro.findViewById<View>(R.id.btn_send).performClick()
        until { hasText(list, "一条回复") }
        // deleting the comment takes its reply with it
        click(list, "删除")
        // The first 删除 is the row's button; this one confirms in the dialog.
        click(dialogRoot(), "删除")
        until { !hasText(list, "第一条") }
        assertFalse(hasText(list, "一条回复"))
        // With no comments left, the empty-list text is shown.
        assertEquals(View.VISIBLE, intro.findViewById<View>(R.id.tv_no_comment).visibility)

        // the comment page (started by intent: no screen links to it) lists, adds and likes
        val page = HomeUi.start(AncestorCommentActivity::class.java, Intent().putExtra("ancestorId", 2L))
        page.findViewById<EditText>(R.id.et_comment).setText("评论页留言")
        page.findViewById<View>(R.id.btn_send).performClick()
        untilToast("评论成功")
        until { text(page, R.id.tv_comment_count) == "全部评论（1）" }
    }

    @Test
    fun figuresAndFamilyPhotos() {
        val (_, token) = HomeUi.newUser()
        // a public 王 family with an ancestor photo shows up among the figures
        val fid = StandInBackend.post("api/family/create", JSONObject(mapOf("surname" to "王", "name" to "王氏影像谱", "region" to "江西")).toString(), token)
            .getJSONObject("data").getLong("id")
        // Category 4 marks the photo as an ancestor picture, which makes it appear among 王's
        // figures.
        StandInBackend.post("api/photo/create", JSONObject(mapOf("familyId" to fid, "category" to 4, "url" to "/uploads/none.png",
            "name" to "王太公", "description" to "太公像")).toString(), token)
        val detail = openWang()
        val figures = detail.findViewById<LinearLayout>(R.id.ll_figures)
        until { hasText(figures, "《王氏影像谱》") }
        detail.findViewById<View>(R.id.iv_figures_more).performClick()
        val list = HomeUi.next(detail, AncestorFigureListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.rv_figures)
        until { rv.adapter!!.itemCount >= 3 }
        // each figure once: the two of the stand-in and the family photo, also after coming back
        assertEquals(3, rv.adapter!!.itemCount)
        HomeUi.resume(list)
        assertEquals(3, rv.adapter!!.itemCount)
        // The family photo comes last, labelled as the photo name, a dot, and the family in 《》.
        assertTrue(hasText(rv.itemView(rv.adapter!!.itemCount - 1), "王太公·《王氏影像谱》"))
        rv.clickItem(0)

        val fig = HomeUi.next(list, AncestorFigureDetailActivity::class.java)
        until { text(fig, R.id.tv_name) == "示例先祖一" }
        fig.findViewById<View>(R.id.btn_bow).performClick()
        // A bow counts once and then disables the button on the figure screen.
        until { text(fig, R.id.tv_bow_count) == "1" && !fig.findViewById<View>(R.id.btn_bow).isEnabled }
        fig.findViewById<View>(R.id.btn_flower).performClick()
        // Type 1 uses the first gift button, unlike the intro and banner flows, which use the
        // second.
        giveFlower(1)
        until { text(fig, R.id.tv_flower_count) == "1" }
        fig.findViewById<EditText>(R.id.et_comment).setText("缅怀先祖")
        fig.findViewById<View>(R.id.btn_send).performClick()
        until { text(fig, R.id.tv_comment_section) == "全部评论（1）" && text(fig, R.id.tv_comment_count) == "1" }
    }

    @Test
    fun surnamePosts() {
        // The post is written by another user who stays signed out, so the detail screen lists
        // someone else's post.
        val (_, other) = HomeUi.newUser(signIn = false)
        StandInBackend.post("api/post/create", JSONObject(mapOf("type" to 3, "title" to "王氏源流考", "content" to "王氏源流")).toString(), other)
        // Signs in a second user, who reads the list and likes the post.
        HomeUi.newUser()
        val detail = openWang()
        val posts = detail.findViewById<LinearLayout>(R.id.ll_posts)
        until { hasText(posts, "王氏源流考") }
        detail.findViewById<View>(R.id.iv_posts_more).performClick()
        val list = HomeUi.next(detail, SurnamePostListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.rv_posts)
        until { rv.adapter!!.itemCount >= 1 }
        rv.clickItem(0)
        // Tapping a post only starts PostDetailActivity; the check reads the started intent.
        assertEquals(PostDetailActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        rv.itemView(0).findViewById<View>(R.id.iv_like).performClick()
        until { (rv.itemView(0).findViewById<TextView>(R.id.tv_like_count)).text.toString() == "1" }
    }

    @Test
    fun guestIsAskedToLogIn() {
        // No user is made here, so a bow taps as a guest.
        val intro = HomeUi.start(AncestorIntroActivity::class.java, Intent().putExtra("ancestorId", 3L))
        intro.findViewById<View>(R.id.ll_bow).performClick()
        click(dialogRoot(), "去登录")
        assertEquals(LoginActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        // The refused bow leaves the count at 0.
        assertEquals("0", text(intro, R.id.tv_bow_count))
    }
}
