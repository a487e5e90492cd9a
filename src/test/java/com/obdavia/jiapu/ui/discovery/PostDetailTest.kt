/*
 * Follows a reader through a post's detail screen. Another user's post with one comment is seeded
 * over the API, then a new user opens it from the Discovery feed and comments, replies, likes,
 * collects, follows, reports and shares through the views. Each server-backed action is confirmed
 * by an until condition on a toast or view, and several are cross-checked over the API with the
 * reader's token. The second test covers refusals: a guest's follow, a blank comment and an id the
 * server has no post for.
 */
package com.obdavia.jiapu.ui.discovery

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.shadows.ShadowDialog

/** Reading a post — comments, replies, likes, collect, following the author, report, share. */
@RunWith(RobolectricTestRunner::class)
class PostDetailTest {

    @Before
    fun setUp() {
        DiscKit.use()
        FollowCacheManager.load(0)
    }

    /** Another user's post with one comment of theirs; returns (postId, comment text, author id). */
    private fun othersPost(title: String): Triple<Long, String, Long> {
        val (bId, b) = DiscKit.otherUser()
        val id = (api("api/post/create", json("type" to 1, "title" to title, "content" to "$title 正文"), b) as JSONObject).getLong("id")
        // Both the post and its comment use the other user's token; the comment text is "沙发" plus
        // the title, e.g. "沙发D212345".
        api("api/post/comment/add", json("postId" to id, "content" to "沙发$title"), b)
        return Triple(id, "沙发$title", bId)
    }

    private fun comments(d: PostDetailActivity) = d.findViewById<RecyclerView>(R.id.rv_comments)

    /**
     * Types text into the comment box and taps send. The idle call lets the tap's work run before
     * the caller checks toasts or rows.
     */
    private fun send(d: PostDetailActivity, text: String) {
        d.findViewById<EditText>(R.id.et_comment).setText(text)
        d.findViewById<View>(R.id.btn_send).performClick()
        DiscKit.idle()
    }

    @Test
    fun readCommentReplyLikeCollectFollowReportShare() {
        // The "D2" prefix keeps this test's tag apart from tags built in other files from the same
        // phone tail.
        val tag = "D2" + DiscKit.phone().takeLast(5)
        val (postId, first, authorId) = othersPost(tag)
        val (_, me) = DiscKit.newUser()

        val a = DiscKit.main("发现")
        val feed = a.supportFragmentManager.fragments.single { it is DiscoveryFragment }.requireView().findViewById<RecyclerView>(R.id.rv_posts)
        until { row(feed, tag) != null }
        row(feed, tag)!!.performClick()
        val d = DiscKit.next(a, PostDetailActivity::class.java)
        // The body must read the title plus " 正文", exactly as othersPost sent it.
        until { row(comments(d), first) != null && d.findViewById<TextView>(R.id.tv_content).text.toString() == "$tag 正文" }

        send(d, "我来评论$tag")
        until { DiscKit.toast() == "评论成功" && row(comments(d), "我来评论$tag") != null }
        // Tapping "回复" on the seeded comment aims the next send at it, so that text is stored as a
        // reply.
        DiscKit.click(row(comments(d), first)!!, "回复")
        send(d, "回复$tag")
        until { row(comments(d), "回复$tag") != null }
        val list = (api("api/post/comment/list?postId=$postId", "GET", me) as JSONObject).getJSONArray("list")
        val top = (0 until list.length()).map { list.getJSONObject(it) }.single { it.getString("content") == first }
        assertEquals("回复$tag", top.getJSONArray("replies").getJSONObject(0).getString("content"))
        // There are two top-level comments, the seeded one and the reader's. The reply sits in the
        // seeded comment's replies and is not counted here.
        assertEquals(2, list.length())

        DiscKit.click(row(comments(d), first)!!, "0") // the comment's like
        // The like count shown inside that comment's row goes from 0 to 1.
        until { row(comments(d), first)?.let { DiscKit.find(it, "1") } != null }

        d.findViewById<View>(R.id.ll_like).performClick()
        until { d.findViewById<TextView>(R.id.tv_like_count).text == "1" }
        d.findViewById<View>(R.id.ll_collect).performClick()
        until { DiscKit.toast() == "已收藏" }
        d.findViewById<View>(R.id.btn_follow).performClick()
        until { d.findViewById<TextView>(R.id.btn_follow).text == "已关注" }
        // Follow is checked over the API as well, not only by the button's text.
        assertTrue((api("api/user/isFollowing?targetUserId=$authorId", "GET", me) as JSONObject).getBoolean("following"))

        d.findViewById<View>(R.id.iv_report).performClick()
        DiscKit.dialogItem("垃圾广告")
        until { DiscKit.toast() == "举报已提交，我们会尽快处理" }

        d.findViewById<View>(R.id.ll_share).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_share_dynamic).performClick()
        DiscKit.idle()
        DiscKit.dialogClick("发布")
        until { DiscKit.toast() == "已发布到你的动态" }
        // Takes the first of the reader's type 1 and 2 posts, so this relies on the share just
        // made coming first in the list.
        val mine = (api("api/post/my?types=1,2", "GET", me) as JSONObject).getJSONArray("list").getJSONObject(0)
        assertEquals(postId, mine.getLong("originPostId"))

        // going back hands the counts to the feed's card
        d.finish()
        // The detail's result is handed to the main activity after finish, and the feed card then
        // shows the like count of 1 given on the detail screen.
        DiscKit.returnResult(a, d)
        until { row(feed, tag)?.findViewById<TextView>(R.id.tv_like_count)?.text == "1" }
    }

    @Test
    fun emptyCommentAndGuestFollowAreRefused() {
        val tag = "D2e" + DiscKit.phone().takeLast(5)
        val (postId, first, _) = othersPost(tag)
        // Opened directly by postId before any user has logged in, so this screen acts for a
        // guest.
        val d = DiscKit.open(PostDetailActivity::class.java, "postId" to postId)
        until { row(comments(d), first) != null }
        // a guest is asked to log in before following
        d.findViewById<View>(R.id.btn_follow).performClick()
        DiscKit.idle()
        assertTrue(DiscKit.find(ShadowDialog.getLatestDialog().window!!.decorView, "请先登录后再关注") != null)

        // The user logs in only now, on a screen already open, so the blank comment is refused for
        // being blank rather than for a missing login.
        DiscKit.newUser()
        send(d, "   ")
        assertEquals("请写点内容", DiscKit.toast())
        // Read with an empty token. The count stays 1, the seeded comment alone.
        assertEquals(1, (api("api/post/detail?id=$postId", "GET", "") as JSONObject).getInt("commentCount"))

        // a post that is gone closes the screen with the server's word
        val gone = DiscKit.open(PostDetailActivity::class.java, "postId" to 999_999L)
        until { gone.isFinishing }
        assertEquals("帖子不存在", DiscKit.toast())
    }
}
