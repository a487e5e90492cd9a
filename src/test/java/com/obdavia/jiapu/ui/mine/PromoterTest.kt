/*
 * Checks the promoter features for a freshly signed-in user. PromoterActivity is expected to show
 * the user's id as the invite code, inside the invite link and as a QR image. It lists the two
 * users registered with that code, with masked phones, and shows empty recharge and commission
 * tabs. It also copies the code to the clipboard and turns down a withdrawal. The second test
 * shows that the Me tab offers a membership instead of promotion, and that the server rejects a
 * promoter application from this user. Setup goes through AccountKit helpers, and results are read
 * back through StandInBackend.
 */
package com.obdavia.jiapu.ui.mine

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.obdavia.jiapu.MainActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.network.ChatWebSocketManager
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.ui.auth.AccountKit
import com.obdavia.jiapu.ui.auth.AccountKit.app
import com.obdavia.jiapu.ui.auth.AccountKit.awaitToast
import com.obdavia.jiapu.ui.auth.AccountKit.click
import com.obdavia.jiapu.ui.auth.AccountKit.dialogView
import com.obdavia.jiapu.ui.auth.AccountKit.edits
import com.obdavia.jiapu.ui.auth.AccountKit.idle
import com.obdavia.jiapu.ui.auth.AccountKit.newPhone
import com.obdavia.jiapu.ui.auth.AccountKit.registerInvited
import com.obdavia.jiapu.ui.auth.AccountKit.session
import com.obdavia.jiapu.ui.auth.AccountKit.signedIn
import com.obdavia.jiapu.ui.auth.AccountKit.start
import com.obdavia.jiapu.ui.auth.AccountKit.texts
import com.obdavia.jiapu.ui.auth.AccountKit.toast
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

/**
 * The promoter: a new user is no promoter (the apply is refused: only 黑金永久 members may apply),
 * the promoter centre shows the invite code and the users it brought, and a withdrawal needs
 * commission that a new user does not have.
 */
@RunWith(RobolectricTestRunner::class)
class PromoterTest {

    @Before
    fun setUp() {
        AccountKit.use()
        PrivacyConsentManager.markAgreed(app)
    }

    @After
    fun tearDown() = ChatWebSocketManager.disconnect()

    /**
     * Takes any root view, because it is used both on the activity's decorView and on the
     * fragment's view.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun promoterCentre() {
        val me = signedIn()
        val invited = listOf(newPhone(), newPhone())
        // Each phone is registered with my id as its invite code.
        invited.forEach { registerInvited(it, me.toString()) }

        val p = start(PromoterActivity::class.java)
        val root = p.window.decorView
        assertEquals(me.toString(), text(root, R.id.tv_invite_code))
        // Only the ending "invite?code=<id>" is checked; the host and path before it are not.
        assertTrue(text(root, R.id.tv_invite_link).endsWith("invite?code=$me"))
        // Only the presence of a drawable is checked, not what the QR code holds.
        assertNotNull(p.findViewById<ImageView>(R.id.iv_qrcode).drawable)

        // Members: the two users who registered with my code, phones masked.
        val list = p.findViewById<ViewGroup>(R.id.ll_list)
        // The row count and the invite-count text are awaited together, since both come from the
        // same member list.
        StandInBackend.idleUntil { list.childCount == 2 && text(root, R.id.tv_invite_count) == "已邀请 2 人" }
        val rows = texts(list)
        // Each invited user must show as "李氏" plus the phone from index 7 on and as a masked
        // phone; for 13800001234 that is "李氏1234" and "138****1234".
        for (ph in invited) assertTrue(rows.toString(), "李氏${ph.substring(7)}" in rows && "${ph.take(3)}****${ph.substring(7)}" in rows)
        assertEquals("非推广大使", text(root, R.id.tv_level))
        assertEquals("¥0.00", text(root, R.id.tv_total_commission))
        // No one paid anything: no recharges, no commission.
        p.findViewById<View>(R.id.tab_recharge).performClick()
        // The same ll_list serves every tab, so a child count of 0 shows the member rows were
        // replaced.
        StandInBackend.idleUntil { text(root, R.id.tv_empty) == "暂无充值记录" && list.childCount == 0 }
        p.findViewById<View>(R.id.tab_commission).performClick()
        StandInBackend.idleUntil { text(root, R.id.tv_empty) == "暂无佣金记录" }

        p.findViewById<View>(R.id.btn_copy_code).performClick()
        // Reads the system clipboard from the app context; primaryClip is non-null only if the
        // copy button put something there.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(me.toString(), clip.getItemAt(0).text.toString())

        // Withdraw: nothing to withdraw, no records.
        p.findViewById<View>(R.id.btn_withdraw).performClick()
        // This toast is read right after the click with no wait, while the records toast below is
        // awaited.
        assertEquals("可提现佣金不足 10 元", toast())
        p.findViewById<View>(R.id.tv_withdraw_records).performClick()
        awaitToast("还没有提现记录")
    }

    @Test
    fun applyIsRefusedForANewUser() {
        signedIn()
        val main = start(MainActivity::class.java)
        main.findViewById<SoftBottomNav>(R.id.bottom_nav).getChildAt(3).performClick()
        idle()
        // The fragment instance is kept so its private dialog method can be invoked on it later.
        val me = main.supportFragmentManager.fragments.filterIsInstance<ProfileFragment>().single()
        StandInBackend.idleUntil { text(me.requireView(), R.id.tv_vip_title) == "开通会员" }
        // The card offers a membership, not the promoter application, and there is no promoter entry.
        assertEquals(View.GONE, main.findViewById<View>(R.id.ll_item_promoter).visibility)
        main.findViewById<View>(R.id.tv_vip_action).performClick()
        // The card's action starts MemberCenterActivity rather than any promoter screen.
        assertEquals(MemberCenterActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // The application form the card shows a 黑金永久 member, sent by a new user: the server refuses it.
        ProfileFragment::class.java.getDeclaredMethod("showPromoterApplyDialog").apply { isAccessible = true }.invoke(me)
        val fields = edits(dialogView())
        // An empty real name is refused on the client with a toast.
        fields[0].setText("")
        click(dialogView(), "提交申请")
        assertEquals("请填写真实姓名", toast())
        // The dialog is opened again, and its second field is expected to be prefilled with the
        // session phone.
        ProfileFragment::class.java.getDeclaredMethod("showPromoterApplyDialog").apply { isAccessible = true }.invoke(me)
        assertEquals(session().phone, edits(dialogView())[1].text.toString())
        edits(dialogView())[0].setText("王大明")
        click(dialogView(), "提交申请")
        awaitToast("黑金永久会员才可申请推广大使")
        val status = StandInBackend.get("api/promoter/my", session().token).getJSONObject("data").getInt("status")
        // After the refusal, api/promoter/my reports status -1 for this user.
        assertEquals(-1, status)
    }
}
