/*
 * Shows the signed-in user's membership and lists the membership products fetched from the
 * backend, and lets the user buy one with WeChat Pay or Alipay. onCreate wires the buttons and
 * starts two independent requests, and membership is fetched again in onResume and after each
 * payment ends. A purchase runs from confirmBuy through the PayUi dialogs into startWechat or
 * startAlipay. Those create a backend order, then invokeWechat or invokeAlipay hand it to the SDK
 * helper and poll the order until it is confirmed or times out. Both payment paths share the
 * isPaying flag, which blocks a second order and is cleared on every exit.
 */
package com.obdavia.jiapu.ui.mine

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityMemberCenterBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.AlipayHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.MembershipAgreement
import com.obdavia.jiapu.util.PayUi
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.WxPayHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 会员中心 —— 展示会员等级、特权，并可在线升级购买。
 */
class MemberCenterActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMemberCenterBinding
    private lateinit var session: SessionManager
    /**
     * Set to true before an order is created and cleared on every outcome: bad response, network
     * error, SDK launch error, cancel, confirmation or timeout.
     */
    private var isPaying = false
    /**
     * Stays 1 until renderMembership runs, so openBenefits passes 1 if it is tapped before the
     * membership response arrives.
     */
    private var myLevel: Int = 1

    private var myPermanent: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMemberCenterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        binding.ivBack.setOnClickListener { finish() }
        binding.btnBenefits.setOnClickListener { openBenefits() }
        binding.tvMemberAgreement.setOnClickListener { MembershipAgreement.show(this) }

        // The two requests run concurrently and fill different views, so the order in which they
        // return does not matter.
        loadMyMembership()
        loadProducts()
    }

    /** 打开会员权益页 */
    private fun openBenefits() {
        // Passes the last values that renderMembership rendered, or the defaults 1 and false if it
        // has not run yet.
        startActivity(Intent(this, MemberBenefitsActivity::class.java)
            .putExtra("level", myLevel)
            .putExtra("permanent", myPermanent))
    }

    override fun onResume() {
        super.onResume()
        loadMyMembership()   // 支付回来后刷新等级
    }

    /** 读取我的会员等级 */
    private fun loadMyMembership() {
        // Without a login no request is made, and the header keeps its layout defaults.
        if (!session.isLoggedIn()) return
        RetrofitClient.api.membershipMy(session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                @Suppress("UNCHECKED_CAST")
                val map = response.body() as? Map<String, Any>
                // The check compares against the Double 200.0, so the code must arrive as a
                // Double. A null body or any other code returns here without touching the UI.
                if (map?.get("code") != 200.0) return
                val data = map?.get("data") as? Map<String, Any> ?: return
                // runOnUiThread posts the render to the main thread, where view updates must
                // happen.
                runOnUiThread { renderMembership(data) }
            }
            // Failures are ignored, so the header keeps whatever it showed before.
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    @Suppress("UNCHECKED_CAST")
    private fun renderMembership(d: Map<String, Any>) {
        val name = d["levelName"] as? String ?: "普通会员"
        val permanent = d["isPermanent"] as? Boolean ?: false
        val endTime = d["endTime"] as? String ?: ""
        // coinDiscount is a fraction of the full price, and 1.0 or more means no discount.
        val discount = (d["coinDiscount"] as? Double) ?: 1.0
        // The level arrives as a Double and is truncated, so 2.0 gives 2. If it is missing or not
        // a number, the level falls back to 1.
        val lv = (d["level"] as? Double)?.toInt() ?: 1
        myLevel = lv
        myPermanent = permanent

        binding.tvMyLevel.text = name
        // Permanent status takes priority over endTime. An empty endTime is shown as a free
        // membership.
        binding.tvMyExpire.text = when {
            permanent -> "永久有效"
            endTime.isEmpty() -> "免费会员"
            else -> "到期时间：$endTime"
        }
        // The fraction is shown in tenths and rounded down. For example 0.85 becomes 8.5, then
        // toInt gives 8, shown as an 8折 discount.
        binding.tvMyDiscount.text = if (discount >= 1.0) "买金币无折扣"
                                    else "买金币享受 ${(discount * 10).toInt()} 折优惠"
        binding.ivMyBadge.setImageResource(
            when (lv) {
                3 -> R.drawable.ic_vip_black
                2 -> R.drawable.ic_vip_gold
                else -> R.drawable.ic_vip_normal
            }
        )
    }

    /** 拉取可售会员产品，动态渲染 */
    private fun loadProducts() {
        RetrofitClient.api.membershipProducts().enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                @Suppress("UNCHECKED_CAST")
                val map = response.body() as? Map<String, Any>
                if (map?.get("code") != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val list = map?.get("data") as? List<Map<String, Any>> ?: return
                runOnUiThread { renderProducts(list) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    @Suppress("UNCHECKED_CAST")
    private fun renderProducts(list: List<Map<String, Any>>) {
        // Clearing first stops a second render from adding the cards twice.
        binding.llProducts.removeAllViews()
        for (p in list) {
            // attachToRoot is false because the card is added explicitly at the end of the loop.
            val card = layoutInflater.inflate(R.layout.item_membership_product, binding.llProducts, false)
            val name = p["name"] as? String ?: ""
            // Prices are in fen and arrive as Doubles truncated to Int. A missing price becomes 0.
            val price = (p["price"] as? Double)?.toInt() ?: 0
            val origin = (p["originalPrice"] as? Double)?.toInt() ?: 0
            val giftQuota = (p["giftQuota"] as? Double)?.toInt() ?: 0
            val giftDownload = (p["giftDownload"] as? Double)?.toInt() ?: 0
            val discount = (p["coinDiscount"] as? Double) ?: 1.0

            card.findViewById<TextView>(R.id.tv_name).text = name
            val tvPrice = card.findViewById<TextView>(R.id.tv_price)
            // The price is converted to yuan and a trailing ".0" is dropped. For example 1990
            // becomes "¥19.9" and 3000 becomes 30.0, shown as "¥30".
            tvPrice.text = "¥${(price / 100.0).toString().let { if (it.endsWith(".0")) it.dropLast(2) else it }}"
            val tvOrig = card.findViewById<TextView>(R.id.tv_original)
            // The struck-through original price shows only when it is positive and above the
            // selling price. Otherwise its view is removed from the layout.
            if (origin > price && origin > 0) {
                tvOrig.text = "¥${(origin / 100.0).toString().let { if (it.endsWith(".0")) it.dropLast(2) else it }}"
                tvOrig.paintFlags = tvOrig.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                tvOrig.visibility = View.VISIBLE
            } else tvOrig.visibility = View.GONE

            val gifts = mutableListOf<String>()
            if (giftQuota > 0) gifts.add("赠入谱名额 $giftQuota")
            if (giftDownload > 0) gifts.add("赠下载 $giftDownload 次")
            // The value -1 shows unlimited downloads. Zero or other negative values add no
            // download label.
            if (giftDownload == -1) gifts.add("下载不限次")
            // Only a discount strictly between 0 and 1 is listed, using the same truncation as the
            // header.
            if (discount > 0.0 && discount < 1.0) gifts.add("买金币 ${(discount * 10).toInt()} 折")
            val tvGift = card.findViewById<TextView>(R.id.tv_gift)
            if (gifts.isEmpty()) tvGift.visibility = View.GONE
            else { tvGift.visibility = View.VISIBLE; tvGift.text = gifts.joinToString("  ·  ") }

            // A missing id becomes 0L, and the buy button is still bound to it.
            val productId = (p["id"] as? Double)?.toLong() ?: 0L
            card.findViewById<View>(R.id.btn_buy).setOnClickListener {
                // When LoginPrompt.require returns false, the tap does nothing more.
                if (!LoginPrompt.require(this)) return@setOnClickListener
                confirmBuy(productId, name, price)
            }
            binding.llProducts.addView(card)
        }
    }

    /** 购买确认后选择支付方式 */
    private fun confirmBuy(productId: Long, productName: String, priceFen: Int) {
        // Uses the same fen-to-yuan formatting as the product card, so the dialog shows the same
        // text.
        val pay = "¥${(priceFen / 100.0).toString().let { if (it.endsWith(".0")) it.dropLast(2) else it }}"
        // The trailing lambda passed here opens the payment-method chooser. The WeChat option's
        // availability comes from whether WeChat is installed.
        PayUi.confirmPurchase(
            activity = this,
            title = productName,
            payable = pay,
            notes = listOf("开通后立即生效", "支持家谱 / 师承谱全部功能"),
        ) {
            PayUi.showPayMethod(
                activity = this,
                wxAvailable = WxPayHelper.isWeChatInstalled(this),
                title = "应付 $pay",
                onWechat = { startWechat(productId) },
                onAlipay = { startAlipay(productId) },
            )
        }
    }

    /**
     * 微信支付开通。
     * 流程：后端创建订单 → SDK 拉起收银台 → 回调按 errCode 转中文提示 →
     * 以查单（pollOrderPaid）确认到账才算开通成功。
     */
    private fun startWechat(productId: Long) {
        // A second tap while an order is in flight only shows a toast, so a duplicate order is not
        // created.
        if (isPaying) { Toast.makeText(this, "正在支付中，请稍候", Toast.LENGTH_SHORT).show(); return }
        isPaying = true
        // Only the product id is sent here, while the Alipay order request also sends the user id.
        RetrofitClient.api.payWxCreate(productId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                @Suppress("UNCHECKED_CAST")
                val map = response.body() as? Map<String, Any>
                runOnUiThread {
                    if (map != null && map["code"] == 200.0) {
                        @Suppress("UNCHECKED_CAST")
                        val data = map["data"] as? Map<String, Any>
                        val orderNo = data?.get("orderNo") as? String ?: ""
                        val partnerId = data?.get("partnerId") as? String ?: ""
                        val prepayId = data?.get("prepayId") as? String ?: ""
                        val packageValue = data?.get("packageValue") as? String ?: ""
                        val nonceStr = data?.get("nonceStr") as? String ?: ""
                        val timeStamp = data?.get("timeStamp") as? String ?: ""
                        val sign = data?.get("sign") as? String ?: ""
                        // Only orderNo, prepayId and sign are required. The other fields are
                        // passed on even if they are empty.
                        if (orderNo.isEmpty() || prepayId.isEmpty() || sign.isEmpty()) {
                            isPaying = false
                            Toast.makeText(this@MemberCenterActivity, "订单信息不完整", Toast.LENGTH_SHORT).show()
                        } else {
                            invokeWechat(orderNo, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign)
                        }
                    } else {
                        isPaying = false
                        // Shows the backend's msg when there is one, and otherwise a generic
                        // failure text.
                        val msg = map?.get("msg")?.toString() ?: "下单失败，请稍后重试"
                        Toast.makeText(this@MemberCenterActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread {
                    isPaying = false
                    Toast.makeText(this@MemberCenterActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /** 拉起微信收银台，并以查单确认为最终结果 */
    private fun invokeWechat(orderNo: String, partnerId: String, prepayId: String,
                             packageValue: String, nonceStr: String, timeStamp: String, sign: String) {
        // The result listener is registered before pay is called so it is already in place when
        // the result comes back. WxPayHelper keeps it until it is cleared on a launch error or in
        // onDestroy.
        WxPayHelper.setOnPayResult { code ->
            val cancelErr = WxPayHelper.describeResult(code)
            // A non-null description means the payment did not finish, so the flow ends without
            // polling. Null means the payment finished.
            if (cancelErr != null) {
                // 支付未完成：不查单，直接结束
                isPaying = false
                Toast.makeText(this, cancelErr, Toast.LENGTH_SHORT).show()
            } else {
                // 付款完成 → 查单确认
                Toast.makeText(this, "支付完成，正在确认…", Toast.LENGTH_SHORT).show()
                // Both polling outcomes clear isPaying and reload membership. On timeout the user
                // is pointed to the order list, because payment may still settle later.
                WxPayHelper.pollOrderPaid(this, orderNo, session.userId,
                    onConfirmed = {
                        isPaying = false
                        Toast.makeText(this, "开通成功！", Toast.LENGTH_LONG).show()
                        loadMyMembership()
                    },
                    onTimeout = {
                        isPaying = false
                        Toast.makeText(this, "支付确认中，若已扣款请稍后在「我的订单」查看，或联系客服", Toast.LENGTH_LONG).show()
                        loadMyMembership()
                    },
                )
            }
        }
        // This lambda receives a launch-error message. It also clears the result listener so that
        // no stale listener fires later.
        WxPayHelper.pay(this, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign) {
            isPaying = false; WxPayHelper.clearOnPayResult()
            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 支付宝 APP 支付会员开通。
     * 流程：向后端创建支付宝订单并取得 orderString → SDK 拉起支付 →
     * 回调仅作提示 → 查单确认订单是否到账：
     *   - 确认到账 → 提示开通成功 + 刷新会员等级
     *   - 仍未确认 → 提示「支付确认中」
     */
    private fun startAlipay(productId: Long) {
        if (isPaying) { Toast.makeText(this, "正在支付中，请稍候", Toast.LENGTH_SHORT).show(); return }
        isPaying = true
        // Unlike the WeChat order request, this one also sends the user id.
        RetrofitClient.api.payAliCreate(session.userId, productId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                @Suppress("UNCHECKED_CAST")
                val map = response.body() as? Map<String, Any>
                runOnUiThread {
                    if (map != null && map["code"] == 200.0) {
                        @Suppress("UNCHECKED_CAST")
                        val data = map["data"] as? Map<String, Any>
                        val orderNo = data?.get("orderNo") as? String ?: ""
                        val orderString = data?.get("orderString") as? String ?: ""
                        // The order number is needed for polling and orderString is needed by the
                        // SDK, so both must be present.
                        if (orderNo.isEmpty() || orderString.isEmpty()) {
                            isPaying = false
                            Toast.makeText(this@MemberCenterActivity, "订单信息不完整", Toast.LENGTH_SHORT).show()
                        } else {
                            invokeAlipay(orderNo, orderString)
                        }
                    } else {
                        isPaying = false
                        val msg = map?.get("msg")?.toString() ?: "下单失败，请稍后重试"
                        Toast.makeText(this@MemberCenterActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread {
                    isPaying = false
                    Toast.makeText(this@MemberCenterActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /** 拉起支付宝 SDK，并在回调后以查单确认为最终结果 */
    private fun invokeAlipay(orderNo: String, orderString: String) {
        // The first lambda handles the payment result and the second handles an error reported by
        // the SDK helper.
        AlipayHelper.pay(this, orderString, { status, memo ->
            // ① 明确失败态 → 直接结束，不进轮询
            val failErr = AlipayHelper.describeFailure(status, memo)
            // A non-null failure text means an explicit failure, so polling is skipped. Null leads
            // to the order check.
            if (failErr != null) {
                isPaying = false
                Toast.makeText(this, failErr, Toast.LENGTH_SHORT).show()
            } else {
                // ② 回调仅作反馈，以查单结果为准
                Toast.makeText(this, "支付完成，正在确认…", Toast.LENGTH_SHORT).show()
                // As in the WeChat path, the server-side order status, not the SDK callback,
                // decides whether the membership is reported as active.
                AlipayHelper.pollOrderPaid(this, orderNo, session.userId,
                    onConfirmed = {
                        isPaying = false
                        Toast.makeText(this, "开通成功！", Toast.LENGTH_LONG).show()
                        loadMyMembership()
                    },
                    onTimeout = {
                        isPaying = false
                        Toast.makeText(this, "支付确认中，若已扣款请稍后在「我的订单」查看，或联系客服", Toast.LENGTH_LONG).show()
                        loadMyMembership()
                    },
                )
            }
        }, { msg ->
            isPaying = false
            // isPaying is cleared first, so the user can start another payment right after this
            // error.
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        })
    }

    override fun onDestroy() {
        // The WeChat result listener refers to this activity, so it is cleared before the activity
        // is destroyed. The Alipay path registers no listener that needs clearing here.
        WxPayHelper.clearOnPayResult()
        super.onDestroy()
    }
}
