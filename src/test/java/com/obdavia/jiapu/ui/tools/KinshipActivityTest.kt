/*
 * Robolectric tests that start KinshipActivity with an explicit intent and drive it through its
 * buttons and radio buttons. After each change they read the chain, result and reverse-term views.
 * Each test builds its own activity, so no chain or chosen sex carries over between tests.
 */
package com.obdavia.jiapu.ui.tools

import android.content.Intent
import android.widget.TextView
import com.obdavia.jiapu.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The kinship screen opens with its real layout, and tapping relation buttons shows the term. */
@RunWith(RobolectricTestRunner::class)
class KinshipActivityTest {

    @Test
    fun tappingRelationsShowsTheTerm() {
        val intent = Intent(RuntimeEnvironment.getApplication(), KinshipActivity::class.java)
        // setup() runs the activity through create, start and resume, so the real layout and its
        // click listeners exist before any view is looked up.
        val activity = Robolectric.buildActivity(KinshipActivity::class.java, intent).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals("—", text(R.id.tv_result))

        activity.findViewById<TextView>(R.id.btn_father).performClick()
        activity.findViewById<TextView>(R.id.btn_father).performClick()

        // The chain starts at 我 and each tap appends that step's label after an arrow, so two
        // father taps give three parts.
        assertEquals("我 → 爸爸 → 爸爸", text(R.id.tv_chain))
        assertEquals("祖父", text(R.id.tv_result))
        assertEquals("对方叫你：孙子", text(R.id.tv_reverse))
    }

    /** The kinship rules on the screen: my sex changes the reverse term, undo and clear, six steps at most, no rule shown so. */
    @Test
    fun sexUndoClearAndTheStepLimit() {
        val intent = Intent(RuntimeEnvironment.getApplication(), KinshipActivity::class.java)
        val activity = Robolectric.buildActivity(KinshipActivity::class.java, intent).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        fun tap(id: Int) = activity.findViewById<android.view.View>(id).performClick()

        tap(R.id.btn_mother); tap(R.id.btn_elder_brother)
        assertEquals("舅舅", text(R.id.tv_result))
        assertEquals("对方叫你：外甥", text(R.id.tv_reverse))
        // Checking the radio button alone redraws the reverse term for the new sex, with no
        // further relation tap.
        activity.findViewById<android.widget.RadioButton>(R.id.rb_female).isChecked = true
        assertEquals("对方叫你：外甥女", text(R.id.tv_reverse))

        tap(R.id.btn_undo)
        assertEquals("我 → 妈妈", text(R.id.tv_chain))
        tap(R.id.btn_clear)
        assertEquals("我", text(R.id.tv_chain))
        assertEquals("—", text(R.id.tv_result))
        assertEquals(false, activity.findViewById<android.view.View>(R.id.btn_undo).isEnabled)

        activity.findViewById<android.widget.RadioButton>(R.id.rb_male).isChecked = true
        tap(R.id.btn_wife); tap(R.id.btn_elder_brother)
        assertEquals("暂无法确定", text(R.id.tv_result))
        // The two steps of a chain with no rule still count, so after four fathers the chain holds
        // six steps. The next tap is refused with a toast, and splitting on the arrow then gives
        // seven parts, which is six steps.
        repeat(4) { tap(R.id.btn_father) }
        tap(R.id.btn_father)
        assertEquals("关系链最多 6 步", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertEquals(6, text(R.id.tv_chain).split(" → ").size - 1)
    }
}
