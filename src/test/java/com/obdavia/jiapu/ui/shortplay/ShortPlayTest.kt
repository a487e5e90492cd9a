/*
 * Robolectric tests walk through the short-play screens with DiscKit helpers. The helpers open the
 * home card, follow each activity a click starts, click by visible text, and run work until a
 * condition holds. api() calls the server directly with a user's token, either to look up ids or
 * to check what the UI saved. The main test signs in one user, watches, likes, comments and
 * shares. A second user then replies to that comment, so the "received" list has an entry. The
 * guest test uses no token and expects login prompts and empty lists.
 */
package com.obdavia.jiapu.ui.shortplay

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.ui.discovery.DiscKit
import com.obdavia.jiapu.ui.discovery.DiscKit.api
import com.obdavia.jiapu.ui.discovery.DiscKit.json
import com.obdavia.jiapu.ui.discovery.DiscKit.row
import com.obdavia.jiapu.ui.discovery.DiscKit.until
import com.obdavia.jiapu.ui.home.HomeFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Short plays — browse and search, detail and 追剧, watching with progress, like, share, comments, my lists. */
@RunWith(RobolectricTestRunner::class)
class ShortPlayTest {

    @Before
    fun setUp() {
        DiscKit.use()
    }

    /**
     * Searches depth-first and returns the first EditText under the view, or null if there is
     * none.
     */
    private fun edit(v: View): EditText? {
        if (v is EditText) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) edit(v.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * Looks the play up with a token-less search and takes the first hit, so a title must come
     * first in its own search; an empty list throws.
     */
    private fun playId(title: String): Long {
        val list = (api("api/shortPlay/search?keyword=$title", "GET", "") as JSONObject).getJSONArray("list")
        return list.getJSONObject(0).getLong("id")
    }

    @Test
    fun browseWatchCommentAndMyLists() {
        // The second element is used as this user's token in later api calls.
        val (_, me) = DiscKit.newUser()
        val a = DiscKit.main()
        a.supportFragmentManager.fragments.single { it is HomeFragment }.requireView().findViewById<View>(R.id.card_short_play).performClick()
        val list = DiscKit.next(a, ShortPlayListActivity::class.java)
        val plays = list.findViewById<RecyclerView>(R.id.rv_plays)
        // Waits until the server's three plays are all listed before filtering.
        until { row(plays, "归乡") != null && row(plays, "宗祠风云") != null && row(plays, "寻根记") != null }
        DiscKit.click(list, "古装")
        // The "古装" category must leave exactly one play.
        until { row(plays, "宗祠风云") != null && plays.adapter!!.itemCount == 1 }

        list.findViewById<View>(R.id.ll_search_entry).performClick()
        val search = list.findViewById<EditText>(R.id.et_search)
        // Searching with an empty box is refused by a toast.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("请输入关键词", DiscKit.toast())
        search.setText("无此剧")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        until { list.findViewById<View>(R.id.tv_empty).visibility == View.VISIBLE }
        // The keyword is not in the title "归乡", so the search must match more than titles; it must
        // still return only that play.
        search.setText("旧家谱")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        until { row(plays, "归乡") != null && plays.adapter!!.itemCount == 1 }

        row(plays, "归乡")!!.performClick()
        val d = DiscKit.next(list, ShortPlayDetailActivity::class.java)
        until { d.findViewById<TextView>(R.id.tv_title).text == "归乡" }
        assertEquals("选集（共3集）", d.findViewById<TextView>(R.id.tv_episodes_title).text.toString())
        d.findViewById<View>(R.id.ll_collect).performClick()
        until { d.findViewById<TextView>(R.id.tv_collect).text == "已追剧" }
        // Clicking the text "2" in the episode grid opens the player on episode 2.
        DiscKit.click(d.findViewById<View>(R.id.gl_episodes), "2")
        val p = DiscKit.next(d, ShortPlayPlayerActivity::class.java)
        until { p.findViewById<TextView>(R.id.tv_ep_no).text == "第2集" }
        val id = playId("归乡")
        // Opening the player must record episode 2 on the server as this user's last episode.
        until { (api("api/shortPlay/detail?playId=$id", "GET", me) as JSONObject).getInt("lastEpisodeNo") == 2 }

        p.findViewById<View>(R.id.btn_like).performClick()
        until { p.findViewById<TextView>(R.id.tv_like_count).text == "1" }
        p.findViewById<View>(R.id.btn_comment).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        DiscKit.click(sheet.window!!.decorView, "发送")
        assertEquals("请写点内容", DiscKit.toast())
        // Adding the play id to the text makes the comment findable later in this user's comment
        // list.
        edit(sheet.window!!.decorView)!!.setText("好看$id")
        DiscKit.click(sheet.window!!.decorView, "发送")
        // Success needs both the toast and the new comment shown inside the sheet.
        until { DiscKit.toast() == "评论成功" && DiscKit.find(sheet.window!!.decorView, "好看$id") != null }
        sheet.dismiss()
        // The comment count on the player updates once the sheet is closed.
        until { p.findViewById<TextView>(R.id.tv_comment_count).text == "1" }
        p.findViewById<View>(R.id.btn_share).performClick()
        until { p.findViewById<TextView>(R.id.tv_share_count).text == "1" }

        // someone answers my comment
        val (_, other) = DiscKit.otherUser()
        // Item 0 is taken as the signed-in user's comment, which is the play's only one at this
        // point; the reply uses it as parent.
        val mine = (api("api/shortPlay/comment/list?playId=$id", "GET", other) as JSONObject).getJSONArray("list").getJSONObject(0)
        api("api/shortPlay/comment/add", json("playId" to id, "parentId" to mine.getLong("id"), "content" to "同感$id"), other)

        // history resumes at the episode watched
        list.findViewById<View>(R.id.iv_history).performClick()
        val h = DiscKit.next(list, ShortPlayHistoryActivity::class.java)
        val hl = h.findViewById<LinearLayout>(R.id.ll_list)
        until { row(hl, "归乡") != null }
        // The history row shows the episode reached out of the total, here 2 of 3.
        assertNotNull(DiscKit.find(row(hl, "归乡")!!, "看到第2集 / 共3集"))
        row(hl, "归乡")!!.performClick()
        // Tapping the history row restarts the player at the recorded episode.
        assertEquals(2, DiscKit.next(h, ShortPlayPlayerActivity::class.java).intent.getIntExtra("startEpisodeNo", 0))

        list.findViewById<View>(R.id.iv_collect).performClick()
        val c = DiscKit.next(list, ShortPlayCollectActivity::class.java)
        until { row(c.findViewById<LinearLayout>(R.id.ll_list), "归乡") != null }

        list.findViewById<View>(R.id.iv_mine).performClick()
        val mineHub = DiscKit.next(list, ShortPlayMineActivity::class.java)
        // Each row of the "mine" hub opens a list that must contain the play or the comment text
        // shown.
        for ((rowId, expect) in listOf(R.id.row_like to "归乡", R.id.row_comment to "好看$id", R.id.row_share to "归乡",
                R.id.row_received to "同感$id")) {
            mineHub.findViewById<View>(rowId).performClick()
            val ml = DiscKit.next(mineHub, ShortPlayMineListActivity::class.java)
            until { row(ml.findViewById<RecyclerView>(R.id.rv_list), expect) != null }
        }
    }

    @Test
    fun guestIsAskedToLogInAndSeesNoLists() {
        // The id lookup needs no login.
        val id = playId("寻根记")
        val p = DiscKit.open(ShortPlayPlayerActivity::class.java, "playId" to id, "playTitle" to "寻根记", "startEpisodeNo" to 1)
        until { p.findViewById<TextView>(R.id.tv_ep_no).text == "第1集" }
        p.findViewById<View>(R.id.btn_like).performClick()
        DiscKit.idle()
        // A guest's like opens a dialog offering login instead of counting.
        assertTrue(DiscKit.find(ShadowDialog.getLatestDialog().window!!.decorView, "去登录") != null)
        val ml = DiscKit.open(ShortPlayMineListActivity::class.java, "type" to "likes")
        // The likes list shows a login tip to a guest, and the history list is empty.
        assertEquals("请先登录", ml.findViewById<TextView>(R.id.tv_tip).text.toString())
        val h = DiscKit.open(ShortPlayHistoryActivity::class.java)
        assertEquals(View.VISIBLE, h.findViewById<View>(R.id.ll_empty).visibility)
        assertNull(row(h.findViewById<LinearLayout>(R.id.ll_list), "寻根记"))
    }
}
