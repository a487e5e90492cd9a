package com.obdavia.jiapu

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.ui.auth.LoginActivity
import com.obdavia.jiapu.ui.discovery.DiscoveryFragment
import com.obdavia.jiapu.ui.home.HomeFragment
import com.obdavia.jiapu.ui.message.MessageFragment
import com.obdavia.jiapu.ui.mine.ProfileFragment
import com.obdavia.jiapu.util.PrivacyConsentManager
import com.obdavia.jiapu.widget.SoftBottomNav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** S1: the launcher opens the tabbed main screen after the privacy consent; login-gated entries ask to log in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        StandInBackend.use()
    }

    /** Starts the manifest's launcher activity, as the device's launcher would. */
    private fun launch(): AppCompatActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(cls, intent).setup().get() as AppCompatActivity
    }

    private fun find(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun tabFragment(a: AppCompatActivity) =
        a.supportFragmentManager.fragments.single { it.isVisible && it.id == R.id.fragment_container }

    @Test
    fun consentThenFourTabs() {
        val a = launch()
        val consent = ShadowDialog.getLatestDialog()
        assertTrue(consent.isShowing)
        find(consent.window!!.decorView, "同意并接受")!!.performClick()
        assertTrue(PrivacyConsentManager.hasAgreed(a))
        assertTrue(tabFragment(a) is HomeFragment)

        val nav = a.findViewById<SoftBottomNav>(R.id.bottom_nav)
        val expected = listOf(HomeFragment::class, DiscoveryFragment::class, MessageFragment::class, ProfileFragment::class)
        for (i in expected.indices.reversed()) {
            nav.getChildAt(i).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertEquals(expected[i], tabFragment(a)::class)
            assertEquals(MainActivity::class.java, a.javaClass)
        }
    }

    @Test
    fun refusingConsentCloses() {
        val a = launch()
        find(ShadowDialog.getLatestDialog().window!!.decorView, "暂不同意")!!.performClick()
        assertFalse(PrivacyConsentManager.hasAgreed(a))
        assertTrue(a.isFinishing)
    }

    @Test
    fun loggedOutUserIsSentToLogin() {
        PrivacyConsentManager.markAgreed(RuntimeEnvironment.getApplication())
        val a = launch()
        a.findViewById<View>(R.id.card_ai).performClick()
        find(ShadowDialog.getLatestDialog().window!!.decorView, "去登录")!!.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val next: Intent = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
    }
}
