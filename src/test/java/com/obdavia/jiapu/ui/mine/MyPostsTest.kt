/*
 * Covers the profile's "dynamic" and "post" entries, both of which open MyPostListActivity. The
 * dynamic list splits my text and video posts across tabs and lets a post be deleted after a
 * confirm dialog. The post list shows my surname posts, and its edit button opens
 * PostCreateSurnameActivity with the old body filled in. Another user's post is created first, so
 * the exact row counts also show that only the signed-in user's own posts are listed. A second
 * test checks the empty message for a user with no posts.
 */
package com.obdavia.jiapu.ui.mine

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.ui.discovery.DiscKit
import com.obdavia.jiapu.ui.discovery.DiscKit.api
import com.obdavia.jiapu.ui.discovery.DiscKit.json
import com.obdavia.jiapu.ui.discovery.DiscKit.row
import com.obdavia.jiapu.ui.discovery.DiscKit.until
import com.obdavia.jiapu.ui.discovery.PostCreateSurnameActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** My posts from the Me tab — the dynamics list by tab and my surname posts; edit, delete. */
@RunWith(RobolectricTestRunner::class)
class MyPostsTest {

    @Before
    fun setUp() {
        DiscKit.use()
    }

    /**
     * content defaults to the title; the surname post passes a separate body so the editor can be
     * checked against the body rather than the title.
     */
    private fun post(token: String, type: Int, title: String, content: String = title): Long {
        val extra = if (type == 2) mapOf("videoUrl" to "/uploads/v.mp4") else emptyMap()
        return (api("api/post/create", JSONObject(mapOf("type" to type, "title" to title, "content" to content) + extra).toString(), token)
            as JSONObject).getLong("id")
    }

    private fun profile(a: AppCompatActivity) = a.supportFragmentManager.fragments.single { it is ProfileFragment }.requireView()

    @Test
    fun myDynamicsAndPostsEditAndDelete() {
        val tag = "M6" + DiscKit.phone().takeLast(5)
        val (_, other) = DiscKit.otherUser()
        // This post belongs to another account and is created before newUser; the counts of 2 and
        // 1 below would fail if it were listed.
        post(other, 1, "别人的$tag")
        val (_, me) = DiscKit.newUser()
        post(me, 1, "图文一$tag")
        post(me, 1, "图文二$tag")
        post(me, 2, "视频$tag")
        post(me, 3, "陈氏文化贴", "陈氏家训$tag")

        val a = DiscKit.main("我的")
        profile(a).findViewById<View>(R.id.ll_item_dynamic).performClick()
        val dyn = DiscKit.next(a, MyPostListActivity::class.java)
        val rv = dyn.findViewById<RecyclerView>(R.id.rv_posts)
        until { row(rv, "图文一$tag") != null && row(rv, "图文二$tag") != null }
        // The first tab shows both text posts and not the video post.
        assertEquals(2, rv.adapter!!.itemCount)
        dyn.findViewById<View>(R.id.tab_video).performClick()
        // The same rv reference is reused after the tab click, so the tab switch refills this view
        // instead of replacing it.
        until { row(rv, "视频$tag") != null && rv.adapter!!.itemCount == 1 }
        dyn.findViewById<View>(R.id.tab_text).performClick()
        until { row(rv, "图文二$tag") != null }

        // Delete opens a confirm dialog, and nothing is removed until "删除" is clicked.
        row(rv, "图文二$tag")!!.findViewById<View>(R.id.iv_delete).performClick()
        DiscKit.dialogClick("删除")
        // The toast and the drop to one row are awaited together, since both follow the server's
        // reply.
        until { DiscKit.toast() == "已删除" && rv.adapter!!.itemCount == 1 }
        assertNull(row(rv, "图文二$tag"))

        profile(a).findViewById<View>(R.id.ll_item_post).performClick()
        val mine = DiscKit.next(a, MyPostListActivity::class.java)
        val rv2 = mine.findViewById<RecyclerView>(R.id.rv_posts)
        until { row(rv2, "陈氏文化贴") != null }
        assertEquals(1, rv2.adapter!!.itemCount)
        row(rv2, "陈氏文化贴")!!.findViewById<View>(R.id.iv_edit).performClick()
        // The editor loads the existing post before showing it, so the test waits for the old body
        // before overwriting it.
        val ed = DiscKit.next(mine, PostCreateSurnameActivity::class.java)
        until { ed.findViewById<EditText>(R.id.et_content).text.toString() == "陈氏家训$tag" }
        // The surname and the agreement checkbox are set along with the new body before publish is
        // pressed.
        ed.findViewById<EditText>(R.id.et_surname).setText("陈")
        ed.findViewById<EditText>(R.id.et_content).setText("陈氏家规$tag")
        ed.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        ed.findViewById<View>(R.id.btn_publish).performClick()
        // The editor finishes itself after a successful save, and the toast is read only after
        // that.
        until { ed.isFinishing }
        assertEquals("修改成功", DiscKit.toast())
        // The list is opened again from the profile so the new body is read as the server now
        // returns it.
        profile(a).findViewById<View>(R.id.ll_item_post).performClick()
        val again = DiscKit.next(a, MyPostListActivity::class.java).findViewById<RecyclerView>(R.id.rv_posts)
        until { row(again, "陈氏家规$tag") != null }
    }

    @Test
    fun nothingYetShowsTheEmptyWord() {
        // A fresh account with no posts; newUser's returned pair is not needed here.
        DiscKit.newUser()
        val a = DiscKit.main("我的")
        profile(a).findViewById<View>(R.id.ll_item_post).performClick()
        val mine = DiscKit.next(a, MyPostListActivity::class.java)
        until { mine.findViewById<View>(R.id.ll_empty).visibility == View.VISIBLE }
        assertEquals("还没有帖子", mine.findViewById<TextView>(R.id.tv_empty).text.toString())
    }
}
