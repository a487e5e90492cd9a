/*
 * Drives the Discovery tab end to end under Robolectric: posts are seeded over the API through
 * DiscKit, then the feed, its tabs, delete and the search screen are worked through their views.
 * Results are checked both on screen and over the API. Each step that depends on a server answer
 * is gated by an until condition before the next tap, so assertions only read rows once they
 * exist. Titles carry a tag cut from a fresh phone number, so rows from other runs against the
 * same backend are not matched.
 */
package com.obdavia.jiapu.ui.discovery

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.ui.discovery.DiscKit.api
import com.obdavia.jiapu.ui.discovery.DiscKit.json
import com.obdavia.jiapu.ui.discovery.DiscKit.row
import com.obdavia.jiapu.ui.discovery.DiscKit.until
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The Discovery feed by tab, deleting one's own post, searching posts with like and collect. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryFeedTest {

    @Before
    fun setUp() {
        DiscKit.use()
    }

    /**
     * Creates a post as the user holding token and returns the id from the server's answer. Only
     * type 2 also sends a videoUrl and coverUrl, so postAs(me, 2, "视频12345") carries five fields
     * while types 1 and 3 carry type, title and content. content defaults to the title followed by
     * " 的内容".
     */
    private fun postAs(token: String, type: Int, title: String, content: String = "$title 的内容"): Long {
        val extra = if (type == 2) mapOf("videoUrl" to "/uploads/v.mp4", "coverUrl" to "/uploads/c.png") else emptyMap()
        val body = JSONObject(mapOf("type" to type, "title" to title, "content" to content) + extra).toString()
        return (api("api/post/create", body, token) as JSONObject).getLong("id")
    }

    @Test
    fun feedByTabDeleteOwnAndSearch() {
        // With a phone ending in 12345 the tag is "12345", and the titles below become "图文12345",
        // "视频12345" and so on, unique to this run.
        val tag = DiscKit.phone().takeLast(5)
        // The other user's posts of types 1, 2 and 3 are made before the own post, so the feed
        // holds posts both with and without a delete icon.
        val (_, other) = DiscKit.otherUser()
        postAs(other, 1, "图文$tag")
        postAs(other, 2, "视频$tag")
        postAs(other, 3, "李氏 - 家训$tag")
        val (_, me) = DiscKit.newUser()
        postAs(me, 1, "我的$tag")

        val a = DiscKit.main("发现")
        val f = a.supportFragmentManager.fragments.single { it is DiscoveryFragment }.requireView()
        val rv = f.findViewById<RecyclerView>(R.id.rv_posts)
        // Both kinds of row must be bound before their delete icons are read.
        until { row(rv, "我的$tag") != null && row(rv, "图文$tag") != null }
        // only one's own posts offer delete
        assertEquals(View.VISIBLE, row(rv, "我的$tag")!!.findViewById<View>(R.id.iv_delete).visibility)
        assertEquals(View.GONE, row(rv, "图文$tag")!!.findViewById<View>(R.id.iv_delete).visibility)

        // The surname tab shows the type 3 post and not the type 1 one, which the assertNull
        // checks.
        f.findViewById<View>(R.id.tab_surname).performClick()
        until { row(rv, "李氏 - 家训$tag") != null }
        assertNull(row(rv, "图文$tag"))
        f.findViewById<View>(R.id.tab_video).performClick()
        until { row(rv, "视频$tag") != null }
        // On the video tab the list uses a staggered grid layout.
        assertTrue(rv.layoutManager is androidx.recyclerview.widget.StaggeredGridLayoutManager)
        f.findViewById<View>(R.id.tab_video).performClick() // tapping the current tab goes back to all
        until { row(rv, "我的$tag") != null }

        row(rv, "我的$tag")!!.findViewById<View>(R.id.iv_delete).performClick()
        DiscKit.dialogClick("删除")
        // The delete counts as done only when the toast has shown and the row has left the list.
        until { DiscKit.toast() == "已删除" && row(rv, "我的$tag") == null }

        f.findViewById<View>(R.id.ll_search).performClick()
        val s = DiscKit.next(a, PostSearchActivity::class.java)
        val results = s.findViewById<RecyclerView>(R.id.rv_results)
        // The search runs from the keyboard's search action. The keyword is the bare tag, which
        // matches the other user's posts but not the own post, already deleted.
        s.findViewById<EditText>(R.id.et_search).apply { setText(tag) }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        until { row(results, "图文$tag") != null && row(results, "视频$tag") != null }
        assertNull(row(results, "我的$tag"))
        row(results, "图文$tag")!!.findViewById<View>(R.id.iv_like).performClick()
        until { row(results, "图文$tag")?.findViewById<android.widget.TextView>(R.id.tv_like_count)?.text == "1" }
        row(results, "图文$tag")!!.findViewById<View>(R.id.iv_collect).performClick()
        // This answer is taken before collect is confirmed, so it is used only for liked, which
        // the on-screen count of 1 already showed; collected is polled separately below.
        val found = api("api/post/search?keyword=图文$tag&type=0", "GET", me) as JSONObject
        until {
            val p = (api("api/post/search?keyword=图文$tag&type=0", "GET", me) as JSONObject).getJSONArray("list").getJSONObject(0)
            p.getBoolean("collected")
        }
        assertTrue(found.getJSONArray("list").getJSONObject(0).getBoolean("liked"))
    }

    @Test
    fun emptySearchAndGuestActionsAsk() {
        val s = DiscKit.open(PostSearchActivity::class.java)
        // A keyword of spaces only shows the tip view instead of results.
        s.findViewById<EditText>(R.id.et_search).apply { setText("   ") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        DiscKit.idle()
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.ll_tip).visibility)

        // a guest who taps "publish" is asked to log in first
        val a = DiscKit.main("发现")
        a.supportFragmentManager.fragments.single { it is DiscoveryFragment }.requireView().findViewById<View>(R.id.fab_add).performClick()
        DiscKit.idle()
        // The login prompt is looked for both in the activity and in the latest dialog, so the
        // check holds wherever it is shown.
        assertTrue(DiscKit.has(a, "去登录") || DiscKit.find(ShadowDialog.getLatestDialog().window!!.decorView, "去登录") != null)
        // The type sheet's image-text button must not be showing, so the publish sheet did not
        // open for the guest; a dialog without that button counts as not shown.
        assertFalse(ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_image_text)?.isShown ?: false)
    }
}
