/*
 * Covers the membership centre, the benefits page and the wallet for a freshly signed-in user,
 * plus a guest trying to buy. Purchases go through the confirm dialog and the pay-method list,
 * which must hold only "支付宝". Each purchase ends with the "已取消支付" toast. The test then reads
 * orders and the wallet straight from StandInBackend to check that the order stays at status 0 and
 * that nothing was credited. openMe returns only after the membership card title has loaded, so
 * callers can click into the card or the menu at once.
 */
package com.obdavia.jiapu.ui.mine

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.obdavia.jiapu.MainActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.network.ChatWebSocketManager
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.ui.auth.AccountKit
import com.obdavia.jiapu.ui.auth.AccountKit.app
import com.obdavia.jiapu.ui.auth.AccountKit.awaitToast
import com.obdavia.jiapu.ui.auth.AccountKit.click
import com.obdavia.jiapu.ui.auth.AccountKit.dialogItems
import com.obdavia.jiapu.ui.auth.AccountKit.dialogView
import com.obdavia.jiapu.ui.auth.AccountKit.edits
import com.obdavia.jiapu.ui.auth.AccountKit.find
import com.obdavia.jiapu.ui.auth.AccountKit.follow
import com.obdavia.jiapu.ui.auth.AccountKit.idle
import com.obdavia.jiapu.ui.auth.AccountKit.pickItem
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
 * M3 the membership centre and benefits, M4 the wallet. The billing stand-ins never pay, so a
 * purchase ends unpaid and nothing is granted.
 */
@RunWith(RobolectricTestRunner::class)
class PurchaseTest {

    @Before
    fun setUp() {
        AccountKit.use()
        PrivacyConsentManager.markAgreed(app)
    }

    @After
    fun tearDown() = ChatWebSocketManager.disconnect()

    private fun openMe(): MainActivity {
        val main = start(MainActivity::class.java)
        main.findViewById<SoftBottomNav>(R.id.bottom_nav).getChildAt(3).performClick()
        idle()
        // The card title reading "开通会员" is the sign that the Me tab has loaded a non-member
        // profile.
        StandInBackend.idleUntil { main.findViewById<TextView>(R.id.tv_vip_title).text.toString() == "开通会员" }
        return main
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Callers read index 0 as the order just made; each test creates a single order for a new
     * user.
     */
    private fun orders() = StandInBackend.get("api/membership/order/list", session().token).getJSONObject("data").getJSONArray("list")

    private fun wallet() = StandInBackend.get("api/wallet/my", session().token).getJSONObject("data")

    @Test
    fun m3_membershipCentre() {
        signedIn()
        val main = openMe()
        main.findViewById<View>(R.id.cv_vip).performClick()
        val centre = follow(main, MemberCenterActivity::class.java)
        val products = centre.findViewById<LinearLayout>(R.id.ll_products)
        // Both products and the level are awaited before anything is read.
        StandInBackend.idleUntil { products.childCount == 2 && text(centre, R.id.tv_my_level) == "普通会员" }
        assertEquals("免费会员", text(centre, R.id.tv_my_expire))
        assertEquals("买金币无折扣", text(centre, R.id.tv_my_discount))
        // Exactly two product rows are read, in order, and their names must be gold first and then
        // 黑金永久.
        val names = (0 until 2).map { products.getChildAt(it).findViewById<TextView>(R.id.tv_name).text.toString() }
        assertEquals(listOf("黄金会员", "黑金永久会员"), names)
        assertEquals("¥99", products.getChildAt(0).findViewById<TextView>(R.id.tv_price).text.toString())
        assertTrue(products.getChildAt(1).findViewById<TextView>(R.id.tv_gift).text.contains("下载不限次"))

        // Buy the gold tier: confirm, then the pay methods (no WeChat on this device: Alipay only).
        products.getChildAt(0).findViewById<View>(R.id.btn_buy).performClick()
        click(dialogView(), "立即支付")
        // The pay-method list must be exactly ["支付宝"]; any other entry fails this check.
        assertEquals(listOf("支付宝"), dialogItems())
        pickItem(0)
        awaitToast("已取消支付")

        // Nothing was paid, so nothing is granted: the order stays unpaid, the level stays.
        val order = orders().getJSONObject(0)
        assertEquals("黄金会员", order.getString("productName"))
        // Status 0 is the unpaid state the order must keep after the cancelled payment.
        assertEquals(0, order.getInt("status"))
        // A fresh MemberCenterActivity is started so the level is read as the server returns it
        // now.
        val again = start(MemberCenterActivity::class.java)
        StandInBackend.idleUntil { text(again, R.id.tv_my_level) == "普通会员" }
        // No download credit was granted by the unpaid order.
        assertEquals(0L, wallet().getLong("download"))

        // Benefits: every tier, and my own level.
        centre.findViewById<View>(R.id.btn_benefits).performClick()
        val benefits = follow(centre, MemberBenefitsActivity::class.java)
        val root = benefits.window.decorView
        // Waits until the top tier's name is rendered before collecting every text on the page.
        StandInBackend.idleUntil { find(root, "黑金永久会员") != null }
        val shown = texts(root)
        assertTrue(shown.toString(), "我的等级：普通会员" in shown)
        // The gold tier's "赠下载 3 次" and the "下载不限次" line must both be on the page.
        assertTrue(shown.toString(), "黄金会员" in shown && "· 赠下载 3 次" in shown && "· 下载不限次" in shown)
    }

    @Test
    fun m3_guestIsAskedToLogInBeforeBuying() {
        // No account is signed in, so buying must stop at a login prompt.
        val centre = start(MemberCenterActivity::class.java)
        val products = centre.findViewById<LinearLayout>(R.id.ll_products)
        StandInBackend.idleUntil { products.childCount == 2 }
        // The second product's buy button must show "去登录" and no pay button.
        products.getChildAt(1).findViewById<View>(R.id.btn_buy).performClick()
        assertNotNull(find(dialogView(), "去登录"))
        assertTrue(find(dialogView(), "立即支付") == null)
    }

    @Test
    fun m4_wallet() {
        signedIn()
        val main = openMe()
        main.findViewById<View>(R.id.ll_item_wallet).performClick()
        val w = follow(main, WalletActivity::class.java)
        // A new user: the 100 quota places registration gives, nothing else.
        StandInBackend.idleUntil { text(w, R.id.tv_quota) == "100" }
        assertEquals(listOf("0", "0", "0"), listOf(text(w, R.id.tv_gold_coin), text(w, R.id.tv_silver_coin), text(w, R.id.tv_download)))
        StandInBackend.idleUntil { text(w, R.id.tv_wallet_empty) == "暂无金币明细" }
        assertEquals(View.VISIBLE, w.findViewById<View>(R.id.tv_wallet_empty).visibility)
        w.findViewById<View>(R.id.tab_quota_tx).performClick()
        val quotaRows = w.findViewById<ViewGroup>(R.id.ll_quota_tx)
        // The quota tab lists exactly one entry, the registration gift of +100.
        StandInBackend.idleUntil { quotaRows.childCount == 1 }
        assertTrue(texts(quotaRows).containsAll(listOf("注册赠送", "+100")))

        // Recharge: an empty amount is refused; a real one reaches the pay methods and stays unpaid.
        w.findViewById<View>(R.id.btn_recharge).performClick()
        // Pressing next with no amount is refused at once with "请输入金币数量".
        click(dialogView(), "下一步")
        assertEquals("请输入金币数量", toast())
        w.findViewById<View>(R.id.btn_recharge).performClick()
        edits(dialogView()).single().setText("100")
        click(dialogView(), "下一步")
        // The pay-method list shows up only after a reply, so it is polled; runCatching counts a
        // failed read as not ready yet.
        StandInBackend.idleUntil { runCatching { dialogItems() }.getOrNull() == listOf("支付宝") }
        pickItem(0)
        awaitToast("已取消支付")
        val coinOrder = orders().getJSONObject(0)
        // The recharge makes an order of kind "coin" that stays at status 0.
        assertEquals("coin", coinOrder.getString("kind"))
        assertEquals(0, coinOrder.getInt("status"))
        // The gold balance stays 0 since nothing was paid.
        assertEquals(0L, wallet().getLong("goldCoin"))

        // The help button explains coins in the FAQ.
        w.findViewById<View>(R.id.btn_gold_help).performClick()
        // The help button starts FaqActivity.
        assertEquals(FaqActivity::class.java.name, shadowOf(w).nextStartedActivity.component!!.className)
    }
}
