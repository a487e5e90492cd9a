/*
 * Tests the home search screen. Two families and one master book are first created through the
 * backend API, each name carrying digits from a fresh phone number so that the keyword matches
 * only this test's data. A search fills separate family and master-book lists, whose rows start
 * the family or master detail screens. A keyword with no match shows the empty state, and a blank
 * keyword shows only the tip.
 */
package com.obdavia.jiapu.ui.home

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.obdavia.jiapu.R
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.ui.family.FamilyDetailActivity
import com.obdavia.jiapu.ui.home.HomeUi.hasText
import com.obdavia.jiapu.ui.home.HomeUi.until
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Searching families and master books from the home search bar. */
@RunWith(RobolectricTestRunner::class)
class HomeSearchTest {

    @Before
    fun setUp() {
        // Points every screen and API call at StandInBackend.
        StandInBackend.use()
    }

    /**
     * Typing alone does not search; the button click runs the query for whatever is in the box.
     */
    private fun search(a: HomeSearchActivity, kw: String) {
        a.findViewById<EditText>(R.id.et_search).setText(kw)
        a.findViewById<View>(R.id.btn_search).performClick()
    }

    @Test
    fun searchFamiliesAndMasterBooks() {
        val (_, token) = HomeUi.newUser()
        // phone() bumps its counter each call, so this tag differs from the user's own number; for
        // "13550012345" the tag is "12345".
        val tag = HomeUi.phone().takeLast(5)
        for (name in listOf("欧阳氏家谱$tag", "欧阳氏宗谱$tag")) {
            StandInBackend.post("api/family/create", JSONObject(mapOf("surname" to "欧阳", "name" to name, "region" to "江西")).toString(), token)
        }
        // One master book carrying the same tag, so a single keyword hits both kinds of result.
        StandInBackend.post("api/master/save", JSONObject(mapOf("name" to "欧阳派$tag", "industry" to "木雕", "branch" to "东阳",
            "firstPersonName" to "欧阳一", "generation" to 1)).toString(), token)

        val home = HomeUi.launchMain()
        home.findViewById<View>(R.id.ll_search).performClick()
        val a = HomeUi.next(home, HomeSearchActivity::class.java)
        search(a, tag)
        val families = a.findViewById<LinearLayout>(R.id.ll_family_list)
        val masters = a.findViewById<LinearLayout>(R.id.ll_master_list)
        // The families are awaited; the master list is checked directly after, because by then it
        // already holds its one row.
        until { families.childCount == 2 }
        assertEquals(1, masters.childCount)
        // A master row shows its industry and branch joined by " · ".
        assertTrue(hasText(masters, "木雕 · 东阳"))

        masters.getChildAt(0).performClick()
        val master = shadowOf(a).nextStartedActivity
        assertEquals(MasterDetailActivity::class.java.name, master.component!!.className)
        // The master row opens the detail with a positive masterId.
        assertTrue(master.getLongExtra("masterId", 0) > 0)
        // The second family row is tappable too and opens the family detail.
        families.getChildAt(1).performClick()
        assertEquals(FamilyDetailActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // a keyword nothing matches shows the empty state; a blank one only the tip
        search(a, "无此谱$tag")
        // Polled, because the empty state appears only after the search answer arrives.
        until { a.findViewById<View>(R.id.ll_empty).visibility == View.VISIBLE }
        search(a, "  ")
        // A blank keyword is handled at once: the tip shows and the empty state stays hidden.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_tip).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll_empty).visibility)
    }
}
