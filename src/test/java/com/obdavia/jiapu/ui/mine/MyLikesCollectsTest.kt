/*
 * Drives the "my likes" and "my collections" screens under Robolectric. A second account first
 * creates a text post, a video post, a surname post, a comment, a family and a master record
 * through api. A fresh account then likes, collects or follows them. The test opens each screen
 * from the profile view and walks its tabs until each tagged row appears. It also checks that
 * undoing a like or a collection from inside a list leaves that list empty.
 */
package com.obdavia.jiapu.ui.mine

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.ui.discovery.DiscKit
import com.obdavia.jiapu.ui.discovery.DiscKit.api
import com.obdavia.jiapu.ui.discovery.DiscKit.json
import com.obdavia.jiapu.ui.discovery.DiscKit.row
import com.obdavia.jiapu.ui.discovery.DiscKit.until
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** My likes (posts by kind, comments) and my collections (families, master books, posts). */
@RunWith(RobolectricTestRunner::class)
class MyLikesCollectsTest {

    @Before
    fun setUp() {
        DiscKit.use()
    }

    /**
     * single throws unless exactly one ProfileFragment is attached, so the Me tab must already be
     * showing, as DiscKit.main("我的") is used to arrange.
     */
    private fun profile(a: AppCompatActivity) = a.supportFragmentManager.fragments.single { it is ProfileFragment }.requireView()

    private fun post(token: String, type: Int, title: String): Long {
        // Only type 2 gets a videoUrl; every other type sends just type, title and content, with
        // content set to the title.
        val extra = if (type == 2) mapOf("videoUrl" to "/uploads/v.mp4") else emptyMap()
        // The reply is cast to JSONObject and its id read, so a create that returns anything else
        // fails the test right here.
        return (api("api/post/create", JSONObject(mapOf("type" to type, "title" to title, "content" to title) + extra).toString(), token)
            as JSONObject).getLong("id")
    }

    /** The list the activity's fragment container shows now. */
    private fun shown(a: AppCompatActivity): ViewGroup {
        // Pending work is drained first because a tab click may swap the fragment inside
        // fragment_container.
        DiscKit.idle()
        val f = a.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
        // Some tabs render a RecyclerView (rv_posts) and others a plain ll_list, so one helper
        // serves both kinds of tab.
        return f.findViewById<RecyclerView>(R.id.rv_posts) ?: f.findViewById(R.id.ll_list)
    }

    @Test
    fun myLikesAndCollections() {
        // Each run gets its own tag from the last five digits of DiscKit.phone(); for a phone
        // ending in 12345 the tag is "M712345" and the text post is titled "图文M712345".
        val tag = "M7" + DiscKit.phone().takeLast(5)
        val (_, b) = DiscKit.otherUser()
        val text = post(b, 1, "图文$tag")
        val video = post(b, 2, "视频$tag")
        val surname = post(b, 3, "赵氏 - 源流$tag")
        val comment = (api("api/post/comment/add", json("postId" to text, "content" to "评论$tag"), b) as JSONObject).getLong("id")
        val family = (api("api/family/create", json("surname" to "赵", "name" to "赵氏族谱$tag", "region" to "浙江省杭州市"), b) as JSONObject).getLong("id")
        val master = (api("api/master/save", json("name" to "赵师承$tag", "industry" to "中医", "firstPersonName" to "赵一",
            "generation" to 1), b) as JSONObject).getLong("id")

        // The token me is used for every like, collect and follow below, so the screens opened
        // afterwards list b's content as liked or collected by me.
        val (_, me) = DiscKit.newUser()
        for (id in listOf(text, video, surname)) api("api/post/like?postId=$id", "{}", me)
        api("api/post/comment/like?commentId=$comment", "{}", me)
        for (id in listOf(text, surname)) api("api/post/collect/toggle?postId=$id", "{}", me)
        api("api/family/collect/toggle?familyId=$family", "{}", me)
        // The master record is followed rather than collected, yet the test expects it under the
        // collection screen's master tab.
        api("api/master/follow?masterId=$master", "{}", me)

        val a = DiscKit.main("我的")
        profile(a).findViewById<View>(R.id.ll_menu_like).performClick()
        val likes = DiscKit.next(a, MyLikeActivity::class.java)
        // until re-runs the block until it holds, and each tab is checked only for its own tagged
        // row.
        until { row(shown(likes), "图文$tag") != null }
        likes.findViewById<View>(R.id.tab_video).performClick()
        until { row(shown(likes), "视频$tag") != null }
        likes.findViewById<View>(R.id.tab_surname).performClick()
        until { row(shown(likes), "赵氏 - 源流$tag") != null }
        likes.findViewById<View>(R.id.tab_comment).performClick()
        until { row(shown(likes), "评论$tag") != null }
        // The comment row must also carry the title of the post the comment was made on.
        assertNotNull(DiscKit.find(row(shown(likes), "评论$tag")!!, "图文$tag"))

        // taking a like back from the list drops it
        likes.findViewById<View>(R.id.tab_image).performClick()
        until { row(shown(likes), "图文$tag") != null }
        // Tapping iv_like on the row takes the like back, and the tab is then expected to drop to
        // zero rows.
        row(shown(likes), "图文$tag")!!.findViewById<View>(R.id.iv_like).performClick()
        until { (shown(likes) as RecyclerView).adapter!!.itemCount == 0 }
        // The empty view is looked up on the fragment's root, because shown returns the list
        // itself rather than its parent.
        assertEquals(View.VISIBLE, likes.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
            .findViewById<View>(R.id.ll_empty).visibility)

        profile(a).findViewById<View>(R.id.ll_item_collect).performClick()
        val col = DiscKit.next(a, CollectActivity::class.java)
        until { row(shown(col), "赵氏族谱$tag") != null }
        col.findViewById<View>(R.id.tab_master).performClick()
        until { row(shown(col), "赵师承$tag") != null }
        col.findViewById<View>(R.id.tab_post).performClick()
        until { row(shown(col), "图文$tag") != null }
        // Exactly one row is expected here: the surname post sits in its own tab, and the video
        // post was never collected.
        assertEquals(1, (shown(col) as RecyclerView).adapter!!.itemCount)
        col.findViewById<View>(R.id.tab_surname).performClick()
        until { row(shown(col), "赵氏 - 源流$tag") != null }
        // un-collecting from the list takes it out
        row(shown(col), "赵氏 - 源流$tag")!!.findViewById<View>(R.id.iv_collect).performClick()
        until { (shown(col) as RecyclerView).adapter!!.itemCount == 0 }
    }
}
