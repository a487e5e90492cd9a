/*
 * Exercises the full-screen video pager. Two videos are seeded by another user, then a new user
 * opens one from the Discovery video tab and likes, collects, follows and comments through the
 * page's views and the comment sheet. Pages are found by text inside the ViewPager2's inner
 * RecyclerView, and the sheet by its title view, so these helpers depend on the layout of the view
 * tree rather than on ids. The second test opens the pager directly at a post id and covers an
 * already collected video, an empty comment and a guest's follow.
 */
package com.obdavia.jiapu.ui.discovery

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.obdavia.jiapu.R
import com.obdavia.jiapu.ui.discovery.DiscKit.api
import com.obdavia.jiapu.ui.discovery.DiscKit.json
import com.obdavia.jiapu.ui.discovery.DiscKit.row
import com.obdavia.jiapu.ui.discovery.DiscKit.until
import com.obdavia.jiapu.util.FollowCacheManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The vertical video feed with its comment sheet. */
@RunWith(RobolectricTestRunner::class)
class VideoFeedTest {

    @Before
    fun setUp() {
        DiscKit.use()
        FollowCacheManager.load(0)
    }

    /**
     * Creates a type 2 post whose content is its title, with video and cover paths built from the
     * title (e.g. "/uploads/第一条D312345.mp4"), and returns its id.
     */
    private fun video(token: String, title: String): Long =
        (api("api/post/create", json("type" to 2, "title" to title, "content" to title, "videoUrl" to "/uploads/$title.mp4",
            "coverUrl" to "/uploads/$title.png"), token) as JSONObject).getLong("id")

    /** The page of the pager showing [text], brought into view. */
    private fun page(f: VideoFeedActivity, text: String): View? =
        row(f.findViewById<ViewPager2>(R.id.vp_videos).getChildAt(0) as RecyclerView, text)

    /** The comment sheet laid over the screen (its title is 全部评论). */
    private fun sheet(f: VideoFeedActivity): ViewGroup? {
        // The sheet is taken as the parent of the view showing "全部评论"; later steps read child 1 of
        // it as the comment list.
        val title = DiscKit.find(f.window.decorView, "全部评论") ?: return null
        return title.parent as ViewGroup
    }

    /**
     * Searches depth-first for the first EditText under v, used to reach the sheet's input.
     */
    private fun edit(v: View): EditText? {
        if (v is EditText) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) edit(v.getChildAt(i))?.let { return it }
        return null
    }

    @Test
    fun videoFeedLikeCollectFollowAndComment() {
        val tag = "D3" + DiscKit.phone().takeLast(5)
        val (authorId, b) = DiscKit.otherUser()
        video(b, "第一条$tag")
        val second = video(b, "第二条$tag")
        val (_, me) = DiscKit.newUser()

        val a = DiscKit.main("发现")
        val root = a.supportFragmentManager.fragments.single { it is DiscoveryFragment }.requireView()
        root.findViewById<View>(R.id.tab_video).performClick()
        val feed = root.findViewById<RecyclerView>(R.id.rv_posts)
        until { row(feed, "第一条$tag") != null }
        row(feed, "第一条$tag")!!.performClick()
        val f = DiscKit.next(a, VideoFeedActivity::class.java)
        val pager = f.findViewById<ViewPager2>(R.id.vp_videos)
        // Pages are only looked for once the pager has an adapter.
        until { pager.adapter != null }
        // opened on the tapped video; the newer one is the page before it
        until { page(f, "第一条$tag") != null && page(f, "第二条$tag") != null }
        // Resets the current item without animation and idles before the shown page is taken by
        // its position.
        pager.setCurrentItem(pager.currentItem, false)
        DiscKit.idle()
        val shown = (pager.getChildAt(0) as RecyclerView).layoutManager!!.findViewByPosition(pager.currentItem)!!
        assertTrue(DiscKit.find(shown, "第一条$tag") != null)
        // leaving the screen and coming back gives the shown video a player again
        val ins = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()
        ins.callActivityOnPause(f)
        ins.callActivityOnResume(f)
        DiscKit.idle()
        assertTrue(page(f, "第一条$tag")!!.findViewById<androidx.media3.ui.PlayerView>(R.id.player_view).player != null)

        val p = page(f, "第一条$tag")!!
        p.findViewById<View>(R.id.iv_like).performClick()
        until { page(f, "第一条$tag")!!.findViewById<TextView>(R.id.tv_like_count).text == "1" }
        page(f, "第一条$tag")!!.findViewById<View>(R.id.iv_collect).performClick()
        until { DiscKit.toast() == "已收藏" }
        page(f, "第一条$tag")!!.findViewById<View>(R.id.btn_follow).performClick()
        until { DiscKit.toast() == "已关注" }
        assertTrue((api("api/user/isFollowing?targetUserId=$authorId", "GET", me) as JSONObject).getBoolean("following"))

        // The author's comment is added while the pager is already open, and the sheet later shows
        // it.
        api("api/post/comment/add", json("postId" to second, "content" to "先来$tag"), b)
        // currentItem - 1 moves to the second video, the page before the first.
        pager.setCurrentItem(pager.currentItem - 1, false)
        DiscKit.idle()
        page(f, "第二条$tag")!!.findViewById<View>(R.id.iv_comment).performClick()
        // Child 1 of the sheet is read as its comment list.
        until { sheet(f)?.let { row(it.getChildAt(1) as RecyclerView, "先来$tag") } != null }
        edit(sheet(f)!!)!!.setText("跟一条$tag")
        DiscKit.click(sheet(f)!!, "发送")
        until { DiscKit.toast() == "评论成功" && row(sheet(f)!!.getChildAt(1) as RecyclerView, "跟一条$tag") != null }
        // Two comments: the author's and the reader's.
        assertEquals(2, (api("api/post/detail?id=$second", "GET", me) as JSONObject).getInt("commentCount"))
    }

    @Test
    fun collectedStaysKnownAndGuestIsAskedToLogIn() {
        val tag = "D3g" + DiscKit.phone().takeLast(5)
        val (_, b) = DiscKit.otherUser()
        val id = video(b, "收藏过$tag")
        val (_, me) = DiscKit.newUser()
        // Collected over the API before the pager opens, so the star's state must come from the
        // loaded post.
        api("api/post/collect/toggle?postId=$id", "{}", me)

        val f = DiscKit.open(VideoFeedActivity::class.java, "startPostId" to id)
        until { page(f, "收藏过$tag") != null }
        // a video already collected is shown so; the tap takes it out again
        val star = page(f, "收藏过$tag")!!.findViewById<android.widget.ImageView>(R.id.iv_collect)
        // The star is checked by the resource it was created from, btn_star_big_on.
        assertEquals(android.R.drawable.btn_star_big_on, org.robolectric.Shadows.shadowOf(star.drawable).createdFromResId)
        page(f, "收藏过$tag")!!.findViewById<View>(R.id.iv_collect).performClick()
        until { DiscKit.toast() == "已取消收藏" }

        // an empty comment is not sent
        page(f, "收藏过$tag")!!.findViewById<View>(R.id.iv_comment).performClick()
        until { sheet(f) != null }
        DiscKit.click(sheet(f)!!, "发送")
        assertEquals("请写点内容", DiscKit.toast())

        // Logs out on the open screen, so the follow tap is made as a guest.
        com.obdavia.jiapu.util.SessionManager(f).logout()
        page(f, "收藏过$tag")!!.findViewById<View>(R.id.btn_follow).performClick()
        DiscKit.idle()
        assertTrue(DiscKit.find(org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView, "请先登录后再关注") != null)
    }
}
