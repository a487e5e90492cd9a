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
        val activity = Robolectric.buildActivity(KinshipActivity::class.java, intent).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals("—", text(R.id.tv_result))

        activity.findViewById<TextView>(R.id.btn_father).performClick()
        activity.findViewById<TextView>(R.id.btn_father).performClick()

        assertEquals("我 → 爸爸 → 爸爸", text(R.id.tv_chain))
        assertEquals("祖父", text(R.id.tv_result))
        assertEquals("对方叫你：孙子", text(R.id.tv_reverse))
    }
}
