/*
 * Robolectric tests drive the customer-service contact screen and the FAQ screen through the real
 * UI, using AccountKit helpers to sign in, start activities, follow the activity a click launched,
 * and read dialogs and toasts. The contact test reads the platform account number from the screen
 * only after the server's value has replaced the initial label. It then requires the copy button
 * and the chat button to both use that same number. The FAQ part compares every filtered count
 * with the unfiltered total. The guest test requires the chat button to show a login prompt
 * instead of launching a chat.
 */
package com.obdavia.jiapu.ui.mine

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obdavia.jiapu.MainActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.network.ChatWebSocketManager
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.ui.auth.AccountKit
import com.obdavia.jiapu.ui.auth.AccountKit.app
import com.obdavia.jiapu.ui.auth.AccountKit.dialogView
import com.obdavia.jiapu.ui.auth.AccountKit.find
import com.obdavia.jiapu.ui.auth.AccountKit.follow
import com.obdavia.jiapu.ui.auth.AccountKit.idle
import com.obdavia.jiapu.ui.auth.AccountKit.signedIn
import com.obdavia.jiapu.ui.auth.AccountKit.start
import com.obdavia.jiapu.ui.auth.AccountKit.toast
import com.obdavia.jiapu.ui.message.ChatActivity
import com.obdavia.jiapu.util.PrivacyConsentManager
import com.obdavia.jiapu.widget.SoftBottomNav
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Customer service contact (phone, platform account chat) and the FAQ with its search. */
@RunWith(RobolectricTestRunner::class)
class ServiceFaqTest {

    /**
     * Runs before each test so every test starts from AccountKit's prepared environment with
     * privacy consent already recorded for the app context.
     */
    @Before
    fun setUp() {
        AccountKit.use()
        PrivacyConsentManager.markAgreed(app)
    }

    /**
     * A signed-in MainActivity can open the chat socket, so disconnecting after each test keeps a
     * connection from leaking into the next one.
     */
    @After
    fun tearDown() = ChatWebSocketManager.disconnect()

    /**
     * The id must exist under the given root; otherwise the call on the missing view throws and
     * the test fails.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun serviceContactAndFaq() {
        signedIn()
        val main = start(MainActivity::class.java)
        // Child index 3 of the bottom navigation is the tab that holds the service and FAQ items;
        // idle() lets the tab switch finish before those items are clicked.
        main.findViewById<SoftBottomNav>(R.id.bottom_nav).getChildAt(3).performClick()
        idle()

        main.findViewById<View>(R.id.ll_item_service).performClick()
        val service = follow(main, ServiceContactActivity::class.java)
        val root = service.window.decorView
        // The platform's own account, as the server names it (not the built-in default).
        StandInBackend.idleUntil { !text(root, R.id.tv_platform_user).startsWith("账号：999999") }
        // Takes the digits after "账号：", so a label "账号：10001" yields 10001; the !! fails the test
        // if the label has no number.
        val official = Regex("账号：(\\d+)").find(text(root, R.id.tv_platform_user))!!.groupValues[1].toLong()
        assertEquals("13800000000", text(root, R.id.tv_phone1))
        assertEquals("服务时间：每天 9:00 - 21:00", text(root, R.id.tv_service_time))
        // The WeChat card must be hidden, not merely empty.
        assertEquals(View.GONE, service.findViewById<View>(R.id.card_wechat).visibility)
        service.findViewById<View>(R.id.btn_platform_copy).performClick()
        // The !! fails the test if the copy button put nothing on the clipboard.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(official.toString(), clip.getItemAt(0).text.toString())
        service.findViewById<View>(R.id.btn_platform_chat).performClick()
        // Robolectric records the started intent instead of launching it, so its target and extras
        // can be checked directly.
        val chat = shadowOf(service).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // The default 0L means a missing "userId" extra fails against the parsed account number.
        assertEquals(official, chat.getLongExtra("userId", 0L))

        // FAQ: all questions, a category, a search, a search with no hit.
        main.findViewById<View>(R.id.ll_menu_faq).performClick()
        val faq = follow(main, FaqActivity::class.java)
        val list = faq.findViewById<RecyclerView>(R.id.rv_faq)
        // The unfiltered count is the baseline; it must exceed 10 so that a category or a search
        // can be strictly smaller.
        val all = list.adapter!!.itemCount
        assertTrue(all > 10)
        val tabs = faq.findViewById<ViewGroup>(R.id.ll_tabs)
        tabs.getChildAt(1).performClick()
        val inFirst = list.adapter!!.itemCount
        // "in 1 until all" means at least one question and fewer than all.
        assertTrue(inFirst in 1 until all)
        // Going back to tab 0 makes the following search run over all questions instead of one
        // category.
        tabs.getChildAt(0).performClick()
        faq.findViewById<EditText>(R.id.et_search).setText("密码")
        // The count is read right after setText with no idle, so filtering must happen
        // synchronously on text change.
        assertTrue(list.adapter!!.itemCount in 1 until all)
        faq.findViewById<EditText>(R.id.et_search).setText("量子计算")
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, faq.findViewById<View>(R.id.tv_empty).visibility)
    }

    @Test
    fun guestChatAsksToLogIn() {
        // No signedIn() call is made here, so the screen runs as a guest.
        val service = start(ServiceContactActivity::class.java)
        StandInBackend.idleUntil { !text(service.window.decorView, R.id.tv_platform_user).startsWith("账号：999999") }
        service.findViewById<View>(R.id.btn_platform_chat).performClick()
        assertNotNull(find(dialogView(), "去登录"))
        // Null means the guest's tap launched no chat activity.
        assertEquals(null, shadowOf(service).nextStartedActivity)
        // The FAQ's feedback link points to where feedback is written.
        val faq = start(FaqActivity::class.java)
        faq.findViewById<View>(R.id.tv_feedback).performClick()
        // toast() returns the latest toast text.
        assertEquals("请在首页右上角「意见反馈」中提交", toast())
    }
}
