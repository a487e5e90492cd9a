/*
 * Robolectric tests run the AI writing screen in its four scenes: surname origin, preface,
 * biography and family rules. Each scene is entered from the smart editor's cards, and its
 * required fields are checked in turn. generate() taps the button and advances time until saving
 * becomes possible, which marks the end of generation. The family is created directly on the
 * server with one member, so the family and member pickers have something to offer. Saved text is
 * read back from the server to compare with the screen. The second test uses a user without any
 * family.
 */
package com.obdavia.jiapu.ui.tools

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.ui.home.HomeUi
import com.obdavia.jiapu.ui.home.HomeUi.click
import com.obdavia.jiapu.ui.home.HomeUi.dialogRoot
import com.obdavia.jiapu.ui.home.HomeUi.pickItem
import com.obdavia.jiapu.ui.home.HomeUi.until
import com.obdavia.jiapu.ui.home.HomeUi.untilToast
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The AI writing tools — surname origin, preface, biography, family rules (a plain stand-in writes the text). */
@RunWith(RobolectricTestRunner::class)
class AiWritingToolsTest {

    @Before
    fun setUp() {
        // Every test starts from StandInBackend.use().
        StandInBackend.use()
    }

    /**
     * Reads the generated text from the result box as it stands.
     */
    private fun result(a: AiGenerateActivity) = a.findViewById<EditText>(R.id.et_result).text.toString()

    /** Taps generate and runs the loading overlay and the typewriter to their end. */
    private fun generate(a: AiGenerateActivity) {
        a.findViewById<View>(R.id.btn_generate).performClick()
        HomeUi.idle()
        // Each pass advances time by 500 and then checks the save button; the button is enabled
        // only once the text is complete.
        until { HomeUi.advance(500); a.findViewById<View>(R.id.btn_save_to_family).isEnabled }
    }

    /** A family of the signed-in user with one member (the first person); returns (familyId, name). */
    private fun family(token: String, name: String): Long =
        StandInBackend.post("api/family/create", JSONObject(mapOf("surname" to "王", "name" to name, "region" to "江西",
            "hallName" to "三槐堂", "firstPersonName" to "守仁")).toString(), token).getJSONObject("data").getLong("id")

    /**
     * Each card opens AiGenerateActivity for its own scene.
     */
    private fun scene(editor: SmartEditorActivity, card: Int): AiGenerateActivity {
        editor.findViewById<View>(card).performClick()
        return HomeUi.next(editor, AiGenerateActivity::class.java)
    }

    @Test
    fun aiWritingTools() {
        val (_, token) = HomeUi.newUser()
        // The family's name is what the save and pick dialogs list.
        val fid = family(token, "王氏三槐堂谱")
        val home = HomeUi.launchMain()
        home.findViewById<View>(R.id.card_ai).performClick()
        val editor = HomeUi.next(home, SmartEditorActivity::class.java)

        // surname origin: the surname is required; the text is copied, then saved into a family
        val origin = scene(editor, R.id.card_surname_origin)
        assertEquals("生成姓氏源流", origin.findViewById<TextView>(R.id.tv_top_title).text.toString())
        origin.findViewById<View>(R.id.btn_generate).performClick()
        // Generating without a surname is refused by a toast.
        assertEquals("请填写姓氏", HomeUi.toast())
        origin.findViewById<EditText>(R.id.et_surname).setText("王")
        origin.findViewById<EditText>(R.id.et_hall_name).setText("三槐堂")
        origin.findViewById<EditText>(R.id.et_region).setText("江西")
        generate(origin)
        // The result text is the assertion message, so a failure shows what was generated.
        assertTrue(result(origin), result(origin).startsWith("王氏源流"))
        origin.findViewById<View>(R.id.btn_copy).performClick()
        assertEquals("已复制到剪贴板", HomeUi.toast())
        val clip = (origin.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.startsWith("王氏源流"))
        origin.findViewById<View>(R.id.btn_save_to_family).performClick()
        // Saving an origin text first asks which family to save into.
        until { HomeUi.latestDialog()?.isShowing == true && HomeUi.hasText(dialogRoot(), "王氏三槐堂谱") }
        pickItem("王氏三槐堂谱")
        untilToast("已保存到《王氏三槐堂谱》")
        // The server's content must equal the screen text once its surrounding whitespace is
        // trimmed.
        val saved = StandInBackend.get("api/surnameOrigin/detail?familyId=$fid", token).getJSONObject("data").getString("content")
        assertEquals(result(origin).trim(), saved)

        // preface: a family must be chosen first
        val preface = scene(editor, R.id.card_preface)
        preface.findViewById<View>(R.id.btn_generate).performClick()
        // A preface cannot be generated until a family is picked.
        assertEquals("请先选择家谱", HomeUi.toast())
        preface.findViewById<View>(R.id.ll_family_picker).performClick()
        until { HomeUi.latestDialog()?.isShowing == true && HomeUi.hasText(dialogRoot(), "选择家谱") }
        pickItem("王氏三槐堂谱")
        generate(preface)
        assertTrue(result(preface).startsWith("谱序"))
        preface.findViewById<View>(R.id.btn_save_to_family).performClick()
        click(dialogRoot(), "保存")
        untilToast("已保存到《王氏三槐堂谱》")
        // Exactly one preface must exist for the family after saving.
        assertEquals(1, StandInBackend.get("api/preface/list?familyId=$fid", token).getJSONObject("data").getInt("total"))

        // biography: a member of the chosen family
        val bio = scene(editor, R.id.card_biography)
        bio.findViewById<View>(R.id.ll_member_picker).performClick()
        // Opening the member picker before a family is chosen is refused.
        assertEquals("请先选择家谱", HomeUi.toast())
        bio.findViewById<View>(R.id.ll_family_picker).performClick()
        until { HomeUi.latestDialog()?.isShowing == true && HomeUi.hasText(dialogRoot(), "选择家谱") }
        pickItem("王氏三槐堂谱")
        bio.findViewById<View>(R.id.btn_generate).performClick()
        assertEquals("请先选择成员", HomeUi.toast())
        bio.findViewById<View>(R.id.ll_member_picker).performClick()
        until { HomeUi.latestDialog()?.isShowing == true && HomeUi.hasText(dialogRoot(), "选择成员") }
        // Item 0 is read from the member list rather than hard-coded; the family was created with
        // one member.
        val member = HomeUi.views(dialogRoot()).filterIsInstance<android.widget.ListView>().first().adapter.getItem(0).toString()
        pickItem(member)
        generate(bio)
        assertTrue(result(bio), result(bio).startsWith("${member}传"))
        bio.findViewById<View>(R.id.btn_save_to_family).performClick()
        click(dialogRoot(), "保存")
        // A biography is saved to the member, who is named in the toast.
        untilToast("已保存到【$member】")

        // family rules
        val rule = scene(editor, R.id.card_rule)
        // The rules scene hides the region field.
        assertEquals(View.GONE, rule.findViewById<View>(R.id.ll_region).visibility)
        rule.findViewById<EditText>(R.id.et_surname).setText("王")
        generate(rule)
        assertTrue(result(rule).startsWith("王氏家训"))
    }

    @Test
    fun noFamilyToSaveInto() {
        HomeUi.newUser()
        // The activity is opened directly with a scene extra, without going through the editor.
        val a = HomeUi.start(AiGenerateActivity::class.java, Intent().putExtra("scene", "rule"))
        // Copy stays disabled while there is no generated text.
        assertTrue(!a.findViewById<View>(R.id.btn_copy).isEnabled)
        a.findViewById<EditText>(R.id.et_surname).setText("王")
        generate(a)
        a.findViewById<View>(R.id.btn_save_to_family).performClick()
        // With no family, saving shows a message asking the user to create one; the preface family
        // picker shows the same message.
        until { HomeUi.latestDialog()?.isShowing == true && HomeUi.hasText(dialogRoot(), "您还没有家谱，请先创建一个家谱") }
        val p = HomeUi.start(AiGenerateActivity::class.java, Intent().putExtra("scene", "preface"))
        p.findViewById<View>(R.id.ll_family_picker).performClick()
        until { HomeUi.latestDialog()?.isShowing == true && HomeUi.hasText(dialogRoot(), "您还没有家谱，请先创建一个家谱") }
    }
}
