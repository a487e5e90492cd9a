package com.obdavia.jiapu.ui.mine

import android.view.View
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
import com.obdavia.jiapu.ui.discovery.PostDetailActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Following and followers (follow back, unfollow, remove a follower); likes and comments received. */
@RunWith(RobolectricTestRunner::class)
class FollowsReceivedTest {

    @Before
    fun setUp() {
        DiscKit.use()
    }

    /**
     * single fails unless exactly one ProfileFragment is attached; requireView fails if its view
     * is not created yet.
     */
    private fun profile(a: AppCompatActivity) = a.supportFragmentManager.fragments.single { it is ProfileFragment }.requireView()

    /**
     * The name the profile API returns for id, asked with token. List rows are matched by this
     * exact text.
     */
    private fun nameOf(id: Long, token: String) = (api("api/user/profile?userId=$id", "GET", token) as JSONObject).getString("name")

    /**
     * How many users the token's owner follows, read from the list length rather than a count
     * field.
     */
    private fun following(token: String) = (api("api/user/following", "GET", token) as JSONObject).getJSONArray("list").length()

    @Test
    fun followsAndWhatIReceived() {
        // "M8" plus the last five characters of a fresh DiscKit phone, added to titles and
        // comments so row lookups cannot hit older data.
        val tag = "M8" + DiscKit.phone().takeLast(5)
        // Each pair gives a user id first and that user's token second; meId is the follow target
        // and me the token.
        val (meId, me) = DiscKit.newUser()
        val (bId, b) = DiscKit.otherUser()
        val (cId, c) = DiscKit.otherUser()
        val b1 = nameOf(bId, me)
        val c1 = nameOf(cId, me)
        // b and c follow me; I follow b
        api("api/user/follow?targetUserId=$meId", "{}", b)
        api("api/user/follow?targetUserId=$meId", "{}", c)
        api("api/user/follow?targetUserId=$bId", "{}", me)
        // Two posts of different types; the surname tab later keeps only the second.
        val p1 = (api("api/post/create", json("type" to 1, "title" to "帖一$tag", "content" to "帖一$tag"), me) as JSONObject).getLong("id")
        val p2 = (api("api/post/create", json("type" to 3, "title" to "王氏 - 堂号$tag", "content" to "堂号$tag"), me) as JSONObject).getLong("id")
        // Three likes over two posts, which the likes summary later reports as 2 posts and 3
        // likes.
        api("api/post/like?postId=$p1", "{}", b)
        api("api/post/like?postId=$p1", "{}", c)
        api("api/post/like?postId=$p2", "{}", b)
        // One comment on each post from a different user, giving the comments page's total of 2.
        api("api/post/comment/add", json("postId" to p1, "content" to "说得好$tag"), b)
        api("api/post/comment/add", json("postId" to p2, "content" to "学习了$tag"), c)

        val a = DiscKit.main("我的")
        profile(a).findViewById<View>(R.id.ll_stat_followers).performClick()
        val fans = DiscKit.next(a, FollowListActivity::class.java)
        val fl = fans.findViewById<LinearLayout>(R.id.ll_list)
        until { row(fl, b1) != null && row(fl, c1) != null }
        // b already follows back, so its row offers no follow-back.
        assertEquals("已互关", row(fl, b1)!!.findViewById<TextView>(R.id.btn_follow_action).text.toString())
        DiscKit.click(row(fl, c1)!!, "回关")
        // Both the toast with c's name and the button flipping to 已互关 must happen before moving
        // on.
        until { DiscKit.toast() == "已回关 $c1" && row(fl, c1)?.findViewById<TextView>(R.id.btn_follow_action)?.text == "已互关" }
        assertEquals(2, following(me))
        DiscKit.click(row(fl, b1)!!, "移除")
        DiscKit.dialogClick("移除")
        // Removing b as a follower needs a confirmation, after which the row leaves the list.
        until { DiscKit.toast() == "已移除粉丝 $b1" && row(fl, b1) == null }

        profile(a).findViewById<View>(R.id.ll_stat_following).performClick()
        val fw = DiscKit.next(a, FollowListActivity::class.java)
        val wl = fw.findViewById<LinearLayout>(R.id.ll_list)
        until { row(wl, b1) != null && row(wl, c1) != null }
        DiscKit.click(row(wl, c1)!!, "已关注")
        DiscKit.dialogClick("取消关注")
        // Unfollowing c leaves b, so the backend count falls from 2 to 1.
        until { row(wl, c1) == null && row(wl, b1) != null }
        assertEquals(1, following(me))

        profile(a).findViewById<View>(R.id.ll_likes).performClick()
        val likes = DiscKit.next(a, ReceivedLikesActivity::class.java)
        val lr = likes.findViewById<RecyclerView>(R.id.rv_likes)
        until { row(lr, "帖一$tag") != null && row(lr, "王氏 - 堂号$tag") != null }
        assertEquals("2 个帖子被赞过，共收到 3 个赞", likes.findViewById<TextView>(R.id.tv_summary).text.toString())
        likes.findViewById<View>(R.id.tab_surname).performClick()
        // The surname tab keeps only the type 3 post; the video tab has no liked posts, so the
        // empty view shows.
        until { row(lr, "帖一$tag") == null && row(lr, "王氏 - 堂号$tag") != null }
        likes.findViewById<View>(R.id.tab_video).performClick()
        until { likes.findViewById<View>(R.id.ll_empty).visibility == View.VISIBLE }
        assertEquals("这个分类下还没有收到赞", likes.findViewById<TextView>(R.id.tv_empty).text.toString())

        profile(a).findViewById<View>(R.id.ll_comments).performClick()
        val cm = DiscKit.next(a, ReceivedCommentsActivity::class.java)
        val cr = cm.findViewById<RecyclerView>(R.id.rv_comments)
        until { row(cr, "说得好$tag") != null && row(cr, "学习了$tag") != null }
        assertEquals("共 2 条评论", cm.findViewById<TextView>(R.id.tv_summary).text.toString())
        row(cr, "说得好$tag")!!.performClick()
        // getLongExtra falls back to 0, so a missing postId fails against p1.
        assertEquals(p1, DiscKit.next(cm, PostDetailActivity::class.java).intent.getLongExtra("postId", 0))
    }

    @Test
    fun nobodyYet() {
        // A fresh user with no follows, likes or comments.
        DiscKit.newUser()
        val fans = DiscKit.open(FollowListActivity::class.java, "type" to "followers")
        until { fans.findViewById<View>(R.id.ll_empty).visibility == View.VISIBLE }
        assertEquals("还没有粉丝", fans.findViewById<TextView>(R.id.tv_empty).text.toString())
        val likes = DiscKit.open(ReceivedLikesActivity::class.java)
        // Here the empty message text is awaited rather than the empty view's visibility.
        until { likes.findViewById<TextView>(R.id.tv_empty).text == "还没有人给你的帖子点赞" }
        val cm = DiscKit.open(ReceivedCommentsActivity::class.java)
        until { cm.findViewById<View>(R.id.ll_empty).visibility == View.VISIBLE }
        // No row should match a comment text from the other test.
        assertNull(row(cm.findViewById<RecyclerView>(R.id.rv_comments), "说得好"))
    }
}
