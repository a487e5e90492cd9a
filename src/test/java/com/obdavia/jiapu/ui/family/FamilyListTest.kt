/*
 * Robolectric tests walk a signed-in user through the family list and the family create form on
 * real screens, with FamilyKit doing the taps, dialogs and waiting on StandInBackend. Each test
 * begins with FamilyKit.setUp, which makes StandInBackend answer requests and installs a
 * two-province region list. createFrom is the shared create path: the list opens
 * FamilyProfileActivity, fillFamily taps the required rows, create waits for the screen to finish,
 * and returnResult hands the result back so the list can reload before the test looks for the new
 * name.
 */
package com.obdavia.jiapu.ui.family

import android.view.View
import android.widget.TextView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.ui.family.FamilyKit.click
import com.obdavia.jiapu.ui.family.FamilyKit.clickInDialog
import com.obdavia.jiapu.ui.family.FamilyKit.dialogRoot
import com.obdavia.jiapu.ui.family.FamilyKit.findContains
import com.obdavia.jiapu.ui.family.FamilyKit.findText
import com.obdavia.jiapu.ui.family.FamilyKit.next
import com.obdavia.jiapu.ui.family.FamilyKit.root
import com.obdavia.jiapu.ui.family.FamilyKit.typeInDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** My families (list, create, delete) and the family profile, from the Home tab. */
@RunWith(RobolectricTestRunner::class)
class FamilyListTest {

    @Before
    fun setUp() = FamilyKit.setUp()

    @After
    fun tearDown() = FamilyKit.tearDown()

    /** Fills the create form's required rows the way a user taps them. */
    private fun fillFamily(p: FamilyProfileActivity, surname: String, name: String) {
        // Each row opens a one-field dialog; typeInDialog fills its first EditText and taps the
        // default "确定" button.
        click(root(p), "姓氏"); typeInDialog(surname)
        click(root(p), "谱名"); typeInDialog(name)
        // The region picker is confirmed without moving any wheel, and the test later expects
        // "浙江省-杭州市-西湖区", the first entries of FamilyKit's region list.
        click(root(p), "所在地区"); dialogRoot().findViewById<View>(R.id.btn_confirm).performClick()
    }

    private fun createFrom(list: FamilyListActivity, surname: String, name: String) {
        list.findViewById<View>(R.id.btn_create_family).performClick()
        val p = next(list, FamilyProfileActivity::class.java)
        fillFamily(p, surname, name)
        p.findViewById<View>(R.id.btn_create).performClick()
        // The create request is answered asynchronously, so the test waits for the screen to
        // finish before it reads the toast.
        StandInBackend.idleUntil { p.isFinishing }
        assertEquals("创建成功", FamilyKit.toast())
        // Without passing the child's result back, the list has no cue to reload and the awaitText
        // that follows would wait in vain.
        FamilyKit.returnResult(list, p)
    }

    @Test
    fun myFamiliesCreateAndDelete() {
        FamilyKit.newUser()
        val main = FamilyKit.launchMain()
        main.findViewById<View>(R.id.tv_more_family).performClick()
        val list = next(main, FamilyListActivity::class.java)
        // A new user owns no family, so the list first shows its empty text.
        FamilyKit.awaitText({ root(list) }, "还没有家谱")

        createFrom(list, "李", "陇西李氏宗谱")
        FamilyKit.awaitText({ root(list) }, "陇西李氏宗谱")
        createFrom(list, "张", "清河张氏族谱")
        FamilyKit.awaitText({ root(list) }, "清河张氏族谱")
        assertNotNull(findText(root(list), "我创建的谱"))
        // The group header and its count "（2）" appear only after both creates have been reloaded
        // into the list.
        assertNotNull(findText(root(list), "（2）"))

        // The card is the name's direct parent, so the region and delete views read here belong to
        // the same family.
        val card = findText(root(list), "陇西李氏宗谱")!!.parent as View
        assertEquals("地区：浙江省-杭州市-西湖区", (card.findViewById<TextView>(R.id.tv_region)).text.toString())
        card.findViewById<View>(R.id.tv_delete).performClick()
        clickInDialog("确认删除")
        FamilyKit.awaitToast("已删除【陇西李氏宗谱】")
        // The toast comes before the list reloads, so the test waits for the row to go rather than
        // checking at once.
        StandInBackend.idleUntil { findText(root(list), "陇西李氏宗谱") == null }
        assertNotNull(findText(root(list), "清河张氏族谱"))
    }

    @Test
    fun createRefusesMissingRequiredFields() {
        FamilyKit.newUser()
        // The form is started directly in "create" mode, skipping the list.
        val p = FamilyKit.start(FamilyProfileActivity::class.java, android.content.Intent().putExtra("mode", "create"))
        click(root(p), "姓氏"); typeInDialog("李")
        p.findViewById<View>(R.id.btn_create).performClick()
        FamilyKit.idle()
        // the dialog names the rows still missing, and nothing is sent
        assertNotNull(findContains(dialogRoot(), "谱名"))
        assertNotNull(findContains(dialogRoot(), "所在地区"))
        // The refused form stays open instead of finishing as a successful create does.
        assertTrue(!p.isFinishing)
    }
}
