/*
 * Checks the home hub screen, started from the app's launcher intent, under Robolectric with
 * StandInBackend. The signed-in test creates two families through the backend API before launch.
 * It then checks the banner pages and their dots, the notice bar and the notice list, the family
 * list, which screen each entry card starts, and the feedback dialog's refusal of empty text and
 * acceptance of filled text. The guest test expects the no-family card, and a login prompt from
 * both the create-family and feedback buttons.
 */
package com.obdavia.jiapu.ui.home

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import com.obdavia.jiapu.R
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.ui.family.FamilyDetailActivity
import com.obdavia.jiapu.ui.family.FamilyListActivity
import com.obdavia.jiapu.ui.family.MuseumActivity
import com.obdavia.jiapu.ui.home.HomeUi.click
import com.obdavia.jiapu.ui.home.HomeUi.hasText
import com.obdavia.jiapu.ui.home.HomeUi.idle
import com.obdavia.jiapu.ui.home.HomeUi.until
import com.obdavia.jiapu.ui.shortplay.ShortPlayListActivity
import com.obdavia.jiapu.ui.tools.SmartEditorActivity
import com.obdavia.jiapu.ui.tools.ToolsActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The home hub — banners, the notice bar and its list, my families, the entry cards, feedback. */
@RunWith(RobolectricTestRunner::class)
class HomeHubTest {

    @Before
    fun setUp() {
        // Routes every screen and API call in each test through StandInBackend.
        StandInBackend.use()
    }

    @Test
    fun homeHub() {
        // The token lets the test create data directly through the API; newUser also signs the
        // same user into the app.
        val (_, token) = HomeUi.newUser()
        for (name in listOf("王氏家谱", "王氏宗谱")) {
            // Two families with the same surname, so the home list and its "more" link have
            // something to show.
            StandInBackend.post("api/family/create", JSONObject(mapOf("surname" to "王", "name" to name, "region" to "江西")).toString(), token)
        }
        val a = HomeUi.launchMain()
        val vp = a.findViewById<ViewPager2>(R.id.vp_banner)
        // The adapter may still be null before the banners load, so a missing adapter counts as
        // zero pages.
        until { (vp.adapter?.itemCount ?: 0) == 2 }
        // One dot is drawn per banner page, so two pages give two dots.
        assertEquals(2, a.findViewById<LinearLayout>(R.id.ll_banner_dots).childCount)
        val notice = a.findViewById<TextView>(R.id.tv_notice)
        until { notice.text.isNotEmpty() }
        assertEquals("示例公告二", notice.text.toString())
        val families = a.findViewById<LinearLayout>(R.id.ll_family_list)
        // Only one of the two families gets a row on the home screen.
        until { families.childCount == 1 }
        // With two families and one row, the "more" link is visible.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_more_family).visibility)

        a.findViewById<View>(R.id.ll_notice).performClick()
        val notices = HomeUi.next(a, NoticeListActivity::class.java)
        val list = notices.findViewById<LinearLayout>(R.id.ll_list)
        // The notice list shows both notices, one of them with the sample body text.
        until { list.childCount == 2 }
        assertTrue(hasText(list, "这是一条示例公告。"))

        // Maps each clickable view to the screen it must start; tv_more_family leads to the full
        // family list.
        val cards = mapOf(R.id.card_museum to MuseumActivity::class.java, R.id.ll_search to HomeSearchActivity::class.java,
            R.id.card_seek to AncestorHomeActivity::class.java, R.id.card_master to MasterListActivity::class.java,
            R.id.card_tools to ToolsActivity::class.java, R.id.card_short_play to ShortPlayListActivity::class.java,
            R.id.card_ai to SmartEditorActivity::class.java, R.id.tv_more_family to FamilyListActivity::class.java)
        for ((id, cls) in cards) {
            a.findViewById<View>(id).performClick()
            // nextStartedActivity removes the intent it returns, so each check sees only the
            // intent from its own click.
            assertEquals(cls.name, shadowOf(a).nextStartedActivity.component!!.className)
        }
        families.getChildAt(0).performClick()
        val detail = shadowOf(a).nextStartedActivity
        assertEquals(FamilyDetailActivity::class.java.name, detail.component!!.className)
        // The family row's intent carries a positive familyId, so it points at a real created
        // family.
        assertTrue(detail.getLongExtra("familyId", 0) > 0)

        // feedback: an empty text is refused, a filled one is sent
        a.findViewById<View>(R.id.iv_feedback).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // With the text box still empty, the positive button only shows the "please fill in"
        // toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("请填写反馈内容", HomeUi.toast())
        // The dialog's first EditText is the feedback box, found by walking its view tree.
        HomeUi.views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText("首页加载很快")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Sending goes through the backend, so the test polls for the thanks toast rather than
        // reading it at once.
        HomeUi.untilToast("感谢您的反馈")
        // A successful send closes the dialog.
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun guestSeesNoFamiliesAndIsAskedToLogIn() {
        // No user is signed in, so the hub opens as a guest.
        val a = HomeUi.launchMain()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cv_no_family).visibility)
        assertEquals(0, a.findViewById<LinearLayout>(R.id.ll_family_list).childCount)
        // Both buttons are expected to show a dialog with a "去登录" button.
        for (id in listOf(R.id.btn_create_family, R.id.iv_feedback)) {
            a.findViewById<View>(id).performClick()
            HomeUi.click(HomeUi.dialogRoot(), "去登录")
            // Each login intent is consumed here, so the next loop pass checks only its own.
            assertEquals(com.obdavia.jiapu.ui.auth.LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        }
    }
}
