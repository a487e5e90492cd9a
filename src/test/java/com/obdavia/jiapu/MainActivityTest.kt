/*
 * Robolectric tests of the launcher activity. Before each launch, setUp points the app at
 * StandInBackend. Tests find buttons by their exact text and click them, then check the visible
 * tab fragment, the next started activity, toasts, session state or WorkManager's unique work.
 * Tests that must skip the consent dialog call PrivacyConsentManager.markAgreed before launching.
 * tearDown clears WorkManager's static instances, so each test's WorkManager belongs to that
 * test's application. Tests that open the chat socket disconnect it in finally.
 */
package com.obdavia.jiapu

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.obdavia.jiapu.network.ChatWebSocketManager
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.ui.auth.AccountKit
import com.obdavia.jiapu.ui.auth.LoginActivity
import com.obdavia.jiapu.ui.discovery.DiscoveryFragment
import com.obdavia.jiapu.ui.home.HomeFragment
import com.obdavia.jiapu.ui.message.MessageFragment
import com.obdavia.jiapu.ui.mine.ProfileFragment
import com.obdavia.jiapu.util.PrivacyConsentManager
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.widget.SoftBottomNav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The launcher opens the tabbed main screen after the privacy consent, which schedules the daily
 * birthday check; login-gated entries ask to log in; a signed-in user gets the chat socket and sees
 * themself on the Me tab; an expired session returns to login.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        // Runs before every test, so each launch talks to StandInBackend.
        StandInBackend.use()
    }

    /** Starts the manifest's launcher activity, as the device's launcher would. */
    private fun launch(): AppCompatActivity {
        // Uses the manifest's launcher intent rather than naming a class. setup() takes the
        // activity through create, start and resume, so dialogs shown on start are already
        // showing.
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(cls, intent).setup().get() as AppCompatActivity
    }

    /**
     * Depth-first search that returns the first TextView whose text matches exactly, or null when
     * none does.
     */
    private fun find(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * single() throws unless exactly one visible fragment sits in the container, so every call
     * also checks that only one tab is shown.
     */
    private fun tabFragment(a: AppCompatActivity) =
        a.supportFragmentManager.fragments.single { it.isVisible && it.id == R.id.fragment_container }

    @After
    fun tearDown() {
        // WorkManager keeps its instance in statics, which outlive Robolectric's application.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            // Sets each static field to null by reflection, so the next getInstance starts fresh
            // on the new application.
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
    }

    @Test
    fun consentThenFourTabs() {
        // The start command creates the manifest's providers, as the system does with the app.
        AppLauncher.startProviders()
        // Providers are created before launch because WorkManager has to be initialised for the
        // daily check to be scheduled.
        val a = launch()
        // The latest dialog is the consent dialog that the launch showed.
        val consent = ShadowDialog.getLatestDialog()
        assertTrue(consent.isShowing)
        find(consent.window!!.decorView, "同意并接受")!!.performClick()
        assertTrue(PrivacyConsentManager.hasAgreed(a))
        assertTrue(tabFragment(a) is HomeFragment)
        val daily = WorkManager.getInstance(a).getWorkInfosForUniqueWork("birthday_check_daily").get()
        // Exactly one work item under that unique name, and it is waiting to run.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), daily.map { it.state })

        val nav = a.findViewById<SoftBottomNav>(R.id.bottom_nav)
        val expected = listOf(HomeFragment::class, DiscoveryFragment::class, MessageFragment::class, ProfileFragment::class)
        // Clicking from the Me tab back to Home makes each click a switch away from another tab.
        // The activity class check shows that tabs swap fragments and do not start activities.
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
        // Refusing is expected to leave no consent recorded and to finish the activity.
        find(ShadowDialog.getLatestDialog().window!!.decorView, "暂不同意")!!.performClick()
        assertFalse(PrivacyConsentManager.hasAgreed(a))
        assertTrue(a.isFinishing)
    }

    @Test
    fun loggedOutUserIsSentToLogin() {
        PrivacyConsentManager.markAgreed(RuntimeEnvironment.getApplication())
        val a = launch()
        // card_ai is used here as an entry that needs login; while logged out it shows a dialog
        // offering 去登录.
        a.findViewById<View>(R.id.card_ai).performClick()
        find(ShadowDialog.getLatestDialog().window!!.decorView, "去登录")!!.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // nextStartedActivity returns the intent that Robolectric recorded for the activity start.
        val next: Intent = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun signedInStartConnectsChatAndShowsTheUser() {
        val app = RuntimeEnvironment.getApplication()
        PrivacyConsentManager.markAgreed(app)
        val phone = AccountKit.newPhone()
        StandInBackend.register(phone)
        // Registering and then signing in stores the session; id is the user id shown on the Me
        // tab.
        val id = StandInBackend.signIn(app, phone)
        var opened = false
        // The listener is added before launch, so an onConnected that fires during start-up is not
        // missed.
        val probe = object : ChatWebSocketManager.Listener { override fun onConnected() { opened = true } }
        ChatWebSocketManager.addListener(probe)
        try {
            val a = launch()
            // Keeps idling until the socket reports that it is open.
            StandInBackend.idleUntil { opened }
            assertTrue(ChatWebSocketManager.isConnected)

            // Child 3 of the bottom nav is the Me tab, in the order checked in
            // consentThenFourTabs.
            a.findViewById<SoftBottomNav>(R.id.bottom_nav).getChildAt(3).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val me = tabFragment(a).requireView()
            // Waits for the VIP title text as the sign that the profile has loaded.
            StandInBackend.idleUntil { me.findViewById<TextView>(R.id.tv_vip_title).text.toString() == "开通会员" }
            // The expected nickname is the surname followed by the phone number minus its first
            // seven characters.
            assertEquals("王氏" + phone.substring(7), me.findViewById<TextView>(R.id.tv_nickname).text.toString())
            assertEquals("ID: $id", me.findViewById<TextView>(R.id.tv_user_id).text.toString())
            assertEquals("王氏", me.findViewById<TextView>(R.id.tv_avatar_surname).text.toString())
        } finally {
            ChatWebSocketManager.removeListener(probe)
            ChatWebSocketManager.disconnect()
        }
    }

    @Test
    fun expiredSessionReturnsToLogin() {
        val app = RuntimeEnvironment.getApplication()
        PrivacyConsentManager.markAgreed(app)
        val phone = AccountKit.newPhone()
        val id = StandInBackend.register(phone)
        // A session whose token the server no longer knows.
        SessionManager(app).saveLogin(id, phone, "王氏", "expired0token")
        // Clears the once-only expiry flag, so this test's expiry is handled even if an earlier
        // test already triggered it.
        RetrofitClient.resetTokenExpiredFlag()
        try {
            val a = launch()
            // Waits until some activity start has been recorded, without removing it.
            StandInBackend.idleUntil { shadowOf(a).peekNextStartedActivity() != null }
            val next: Intent = shadowOf(a).nextStartedActivity
            assertEquals(LoginActivity::class.java.name, next.component!!.className)
            assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast())
            assertFalse(SessionManager(app).isLoggedIn)
            // The tabs stay on Home while the login screen is started.
            assertTrue(tabFragment(a) is HomeFragment)
        } finally {
            ChatWebSocketManager.disconnect()
        }
    }
}
