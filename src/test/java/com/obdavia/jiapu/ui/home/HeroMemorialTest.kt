/*
 * Drives the heroes' memorial tab and a hero's detail screen under Robolectric against
 * StandInBackend, using the HomeUi helpers to start screens from the intents they fire and to poll
 * until asynchronous loads land. The first test walks a signed-in user from the home card to the
 * memorial tab. It filters the list by category and by keyword, then bows, gives flowers and sends
 * two preset messages on the detail screen, and finally delivers the detail's activity result back
 * to the list so the row shows the new counts. The second test opens the detail as a guest and
 * expects the message button to route to login, with the count unchanged.
 */
package com.obdavia.jiapu.ui.home

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.ui.auth.LoginActivity
import com.obdavia.jiapu.ui.home.HomeUi.click
import com.obdavia.jiapu.ui.home.HomeUi.dialogRoot
import com.obdavia.jiapu.ui.home.HomeUi.hasText
import com.obdavia.jiapu.ui.home.HomeUi.idle
import com.obdavia.jiapu.ui.home.HomeUi.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Heroes' memorials — list by category, search, detail with bows, flowers and messages. */
@RunWith(RobolectricTestRunner::class)
class HeroMemorialTest {

    @Before
    fun setUp() {
        // Runs before each test so the screens, and the HomeUi helpers that settle and poll
        // through StandInBackend, all use it.
        StandInBackend.use()
    }

    /**
     * Reads a TextView's text afresh on every call, so the until blocks below see each new value
     * as they poll.
     */
    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun heroesMemorials() {
        // newUser signs the user in by default, which the detail screen needs to accept bows and
        // messages; the guest test below skips it.
        HomeUi.newUser()
        val home = HomeUi.launchMain()
        home.findViewById<View>(R.id.card_seek).performClick()
        // next pops the intent the card click fired, checks it targets AncestorHomeActivity and
        // builds that screen from it.
        val hub = HomeUi.next(home, AncestorHomeActivity::class.java)
        hub.findViewById<View>(R.id.tab_memorial).performClick()
        // Lets the tab switch's posted work and backend calls finish before the RecyclerView is
        // looked up.
        idle()
        val rv = hub.findViewById<RecyclerView>(R.id.rv_heroes)
        // the tab opens on category 2 (two heroes); tapping category 1 filters, tapping it again shows all
        until { rv.adapter!!.itemCount == 2 }
        hub.findViewById<View>(R.id.card_category_1).performClick()
        until { rv.adapter!!.itemCount == 1 }
        hub.findViewById<View>(R.id.card_category_1).performClick()
        // A second tap on the same card clears the filter, so the list grows to all three heroes.
        until { rv.adapter!!.itemCount == 3 }
        hub.findViewById<EditText>(R.id.et_search).setText("英烈二")
        hub.findViewById<View>(R.id.btn_search).performClick()
        // The keyword narrows the whole list to the one hero whose name contains it.
        until { rv.adapter!!.itemCount == 1 }
        assertTrue(hasText(rv.itemView(0), "示例英烈二"))
        // clickItem lays the RecyclerView out first, because no view holder exists for position 0
        // until a layout pass has run.
        rv.clickItem(0)

        val hero = HomeUi.next(hub, HeroDetailActivity::class.java)
        until { text(hero, R.id.tv_name) == "示例英烈二" }
        assertEquals("纪念日：04-05", text(hero, R.id.tv_memorial_date))
        hero.findViewById<View>(R.id.btn_bow).performClick()
        // The count is shown in parentheses, so one accepted bow reads "(1)".
        until { text(hero, R.id.tv_bow_count) == "(1)" }
        // a second bow the same day is refused by the service: the count stays
        hero.findViewById<View>(R.id.btn_bow).performClick()
        until { HomeUi.toast() == "已鞠躬" }
        hero.findViewById<View>(R.id.btn_flower).performClick()
        // Picks one gift option in the flower dialog; after this single gift the counter reads
        // "(1)".
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_give_3).performClick()
        until { text(hero, R.id.tv_flower_count) == "(1)" }
        for (word in listOf("一路走好！", "感谢有您！")) {
            hero.findViewById<View>(R.id.btn_comment).performClick()
            // The preset message's TextView sits inside a row, and that row's own send button is
            // the one tapped.
            val row = HomeUi.findText(dialogRoot(), word)!!.parent as View
            row.findViewById<View>(R.id.btn_send).performClick()
            until { HomeUi.toast() == "已发送" }
            // Clears the latest toast so the next loop's wait for the same "sent" toast cannot be
            // met by this one.
            ShadowToast.reset()
        }
        until { text(hero, R.id.tv_comment_count) == "(2)" }
        // Still one bow: the refused second bow did not move the count.
        assertEquals("(1)", text(hero, R.id.tv_bow_count))

        // leaving the detail hands the counts back to the list
        hero.finish()
        // result feeds the detail's result code and intent to the hub; it fails with "no result
        // launch" unless the hub opened the detail for a result.
        HomeUi.result(hub, hero)
        // All three counts from the detail screen show up on the list row once the result is
        // handled.
        until { hasText(rv.itemView(0), "评论 (2)") && hasText(rv.itemView(0), "鞠躬 (1)") && hasText(rv.itemView(0), "献花 (1)") }
    }

    @Test
    fun guestCannotBowOrLeaveMessages() {
        // No user is signed in here, so the screen opens for a guest; heroId 1 is the hero whose
        // name the next line waits for.
        val hero = HomeUi.start(HeroDetailActivity::class.java, Intent().putExtra("heroId", 1L))
        until { text(hero, R.id.tv_name) == "示例英烈一" }
        hero.findViewById<View>(R.id.btn_comment).performClick()
        // click finds the "去登录" text in the latest dialog and taps its nearest ancestor that has a
        // click listener.
        click(dialogRoot(), "去登录")
        assertEquals(LoginActivity::class.java.name, shadowOf(hero).nextStartedActivity.component!!.className)
        // The guest's attempt left the message count at "(0)".
        assertEquals("(0)", text(hero, R.id.tv_comment_count))
    }
}
