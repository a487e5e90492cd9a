/*
 * Robolectric tests cover the settings screen reached from the Me tab: logging out, deleting an
 * account with a password check, the notification switches, the blacklist link, clearing the
 * cache, the agreement dialogs and feedback, plus the guest cases. AccountKit helpers sign in a
 * session, start or follow activities, click labelled buttons in the current dialog and read
 * toasts. StandInBackend.idleUntil keeps running work until a server reply shows up in the UI, and
 * StandInBackend.get queries server state directly. The tests share the session, the chat socket,
 * the notification manager, the app cache directory and the stored switch values. The socket is
 * closed after every test.
 */
package com.obdavia.jiapu.ui.mine

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import com.obdavia.jiapu.MainActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.network.ChatWebSocketManager
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.ui.auth.AccountKit
import com.obdavia.jiapu.ui.auth.AccountKit.app
import com.obdavia.jiapu.ui.auth.AccountKit.awaitToast
import com.obdavia.jiapu.ui.auth.AccountKit.click
import com.obdavia.jiapu.ui.auth.AccountKit.dialog
import com.obdavia.jiapu.ui.auth.AccountKit.dialogView
import com.obdavia.jiapu.ui.auth.AccountKit.edits
import com.obdavia.jiapu.ui.auth.AccountKit.find
import com.obdavia.jiapu.ui.auth.AccountKit.follow
import com.obdavia.jiapu.ui.auth.AccountKit.idle
import com.obdavia.jiapu.ui.auth.AccountKit.inDialog
import com.obdavia.jiapu.ui.auth.AccountKit.newPhone
import com.obdavia.jiapu.ui.auth.AccountKit.session
import com.obdavia.jiapu.ui.auth.AccountKit.signedIn
import com.obdavia.jiapu.ui.auth.AccountKit.start
import com.obdavia.jiapu.ui.auth.AccountKit.toast
import com.obdavia.jiapu.ui.auth.LoginActivity
import com.obdavia.jiapu.ui.home.HomeFragment
import com.obdavia.jiapu.ui.message.ContactListActivity
import com.obdavia.jiapu.util.NotificationHelper
import com.obdavia.jiapu.util.PrivacyConsentManager
import com.obdavia.jiapu.widget.SoftBottomNav
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Log out and delete the account; the settings screen (switches, blacklist, cache, agreements, feedback). */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Before
    fun setUp() {
        AccountKit.use()
        PrivacyConsentManager.markAgreed(app)
    }

    @After
    fun tearDown() = ChatWebSocketManager.disconnect()

    /** Main screen -> Me tab -> 应用设置. */
    private fun openSettings(): Pair<MainActivity, SettingsActivity> {
        // Returning the main activity too lets a test inspect it after settings has finished.
        val main = start(MainActivity::class.java)
        main.findViewById<SoftBottomNav>(R.id.bottom_nav).getChildAt(3).performClick()
        idle()
        main.findViewById<View>(R.id.ll_menu_settings).performClick()
        return main to follow(main, SettingsActivity::class.java)
    }

    /**
     * The id is not null-checked, so a missing row fails at the first call on it.
     */
    private fun row(a: SettingsActivity, id: Int): View = a.findViewById(id)

    @Test
    fun logOut() {
        signedIn()
        val (main, settings) = openSettings()
        // A signed-in main screen has connected the chat socket, so logging out is expected to
        // close it.
        assertTrue(ChatWebSocketManager.isConnected)

        settings.findViewById<View>(R.id.btn_logout).performClick()
        click(dialogView(), "退出")
        // Lets the logout work queued by the confirm click run before the state is checked.
        idle()

        assertFalse(session().isLoggedIn)
        // Logging out clears the user id to 0 as well as the logged-in flag.
        assertEquals(0L, session().userId)
        assertFalse(ChatWebSocketManager.isConnected)
        assertTrue(settings.isFinishing)
        follow(settings, LoginActivity::class.java)
        // single throws unless exactly one fragment is visible, and that fragment must be the home
        // one.
        assertTrue(main.supportFragmentManager.fragments.single { it.isVisible } is HomeFragment)
    }

    @Test
    fun deleteAccount() {
        // A fresh number keeps the deleted account from affecting other tests, and it makes the
        // final phoneExists check refer only to this account.
        val phone = newPhone()
        signedIn(phone)
        val (_, settings) = openSettings()

        settings.findViewById<View>(R.id.btn_cancel_account).performClick()
        // Deleting takes two confirmations; confirming with the password left empty is refused by
        // a toast before any request is sent.
        click(dialogView(), "继续注销")
        click(dialogView(), "确认注销")
        assertEquals("请输入密码", toast())
        // single() also requires the password dialog to contain exactly one text field.
        edits(dialogView()).single().setText("wrong-1")
        click(dialogView(), "确认注销")
        // The failure dialog appears only after the server answers, so the test waits for it; the
        // session must survive a wrong password.
        StandInBackend.idleUntil { inDialog("注销失败") != null }
        assertNotNull(find(dialogView(), "密码错误"))
        assertTrue(session().isLoggedIn)

        settings.findViewById<View>(R.id.btn_cancel_account).performClick()
        click(dialogView(), "继续注销")
        // This password is the one that lets deletion succeed for the account signed in above.
        edits(dialogView()).single().setText("secret1")
        click(dialogView(), "确认注销")
        StandInBackend.idleUntil { inDialog("注销成功") != null }
        assertFalse(session().isLoggedIn)
        click(dialogView(), "好的")
        follow(settings, LoginActivity::class.java)
        // The number is free to register again.
        val exists = StandInBackend.get("api/auth/phoneExists?phone=$phone").getJSONObject("data").getBoolean("exists")
        assertFalse(exists)
    }

    @Test
    fun settings() {
        signedIn()
        // A 3 KiB file guarantees the cache size label is not "0 B" when settings opens.
        File(app.cacheDir, "old-pages.bin").writeBytes(ByteArray(3 * 1024))
        val (_, settings) = openSettings()

        // Switches: the notification switch decides whether a chat notification is posted at all,
        // sound and vibration decide its channel.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notify = row(settings, R.id.row_notify)
        assertEquals("接收新消息通知", notify.findViewById<TextView>(R.id.tv_title).text.toString())
        assertTrue(notify.findViewById<CompoundButton>(R.id.switch_item).isChecked)
        // Clicking a row toggles its switch, so one click turns notifications off.
        notify.performClick()
        assertFalse(notify.findViewById<CompoundButton>(R.id.switch_item).isChecked)
        NotificationHelper.showChatNotification(app, 7L, "张三", "你好")
        assertEquals(0, shadowOf(nm).allNotifications.size)
        notify.performClick()
        // Sound starts on, as the reopened screen shows, so this click turns it off while
        // vibration stays on.
        row(settings, R.id.row_sound).performClick()
        NotificationHelper.showChatNotification(app, 7L, "张三", "你好")
        // With notifications back on, the first notification is posted.
        assertEquals(1, shadowOf(nm).allNotifications.size)
        // Vibration, also on at the start, is turned off before the second notification.
        row(settings, R.id.row_vibrate).performClick()
        NotificationHelper.showChatNotification(app, 8L, "李四", "在吗")
        // Vibration only, then neither: two different channels.
        assertEquals(2, shadowOf(nm).allNotifications.map { it.channelId }.toSet().size)
        // Kept for the next visit.
        val again = start(SettingsActivity::class.java)
        // Reopening the screen must show the stored values, not the defaults.
        assertTrue(row(again, R.id.row_notify).findViewById<CompoundButton>(R.id.switch_item).isChecked)
        assertFalse(row(again, R.id.row_sound).findViewById<CompoundButton>(R.id.switch_item).isChecked)
        assertFalse(row(again, R.id.row_vibrate).findViewById<CompoundButton>(R.id.switch_item).isChecked)

        // Blacklist: the contacts screen on its blacklist page.
        row(settings, R.id.row_blacklist).performClick()
        val black = shadowOf(settings).nextStartedActivity
        assertEquals(ContactListActivity::class.java.name, black.component!!.className)
        // The default 0 makes a missing "type" extra fail against 4.
        assertEquals(4, black.getIntExtra("type", 0))

        // Clear cache: shows the real size, then empties the cache directory.
        val size = row(settings, R.id.row_clear_cache).findViewById<TextView>(R.id.tv_value)
        assertFalse(size.text.toString() == "0 B")
        row(settings, R.id.row_clear_cache).performClick()
        click(dialogView(), "清理")
        // After confirmation the label drops to "0 B" at once and the file is gone from the cache
        // directory.
        assertEquals("0 B", size.text.toString())
        assertEquals("已清理完成", toast())
        assertFalse(File(app.cacheDir, "old-pages.bin").exists())

        // Agreements open as dialogs under their titles.
        for ((id, title) in listOf(R.id.row_agreement to "用户协议", R.id.row_privacy to "隐私政策",
                R.id.row_privacy_lists to "个人信息收集与共享清单")) {
            row(settings, id).performClick()
            // Passing the title as the assertion message names the failing agreement.
            assertTrue(dialog().isShowing)
            assertNotNull(title, find(dialogView(), title))
            // Dismissing each dialog makes dialogView() refer to the next agreement's dialog.
            dialog().dismiss()
        }

        // Feedback: an empty one is refused, a written one is sent.
        row(settings, R.id.row_feedback).performClick()
        click(dialogView(), "提交")
        // An empty submit is refused by a toast, and the dialog stays open for the fields below.
        assertEquals("请填写反馈内容", toast())
        // Index 0 is the feedback text and index 1 is the second field.
        edits(dialogView())[0].setText("家谱导出时希望能选字体")
        edits(dialogView())[1].setText("微信 abc")
        click(dialogView(), "提交")
        // The thank-you toast appears only after the send completes, so the test waits for it; the
        // dialog must then be closed.
        awaitToast("感谢您的反馈！我们会尽快处理")
        assertFalse(dialog().isShowing)
    }

    @Test
    fun feedbackAsksAGuestToLogIn() {
        // Started without a session, so every action here is a guest's.
        val settings = start(SettingsActivity::class.java)
        row(settings, R.id.row_feedback).performClick()
        assertNotNull(find(dialogView(), "去登录"))
        // A guest gets the login prompt and no submit button.
        assertTrue(find(dialogView(), "提交") == null)
        // Deleting an account needs one too.
        settings.findViewById<View>(R.id.btn_cancel_account).performClick()
        assertEquals("请先登录", toast())
    }
}
