/*
 * Wraps WeChat app payment: getApi lazily creates and registers one shared IWXAPI, and pay checks
 * the SDK, the installed app and the prepay id before sending a PayReq, with every failure
 * reported through onError. The payment outcome arrives later through dispatchPayResult, which
 * hands the code once to the callback given to setOnPayResult. describeResult then turns that code
 * into user text.
 */
package com.obdavia.jiapu.util

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信 APP 支付封装。
 */
object WxPayHelper {

    const val WX_APP_ID = "WX_APP_ID_PLACEHOLDER"

    const val ERR_OK = 0
    const val ERR_USER_CANCEL = -2
    const val ERR_COMMON = -1

    private var api: IWXAPI? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var onPayResult: ((Int) -> Unit)? = null

    fun getApi(activity: Activity): IWXAPI {
        // Returns the cached instance, so later calls ignore which Activity is passed, and only
        // the application context is handed to the SDK.
        api?.let { return it }
        val wxApi = WXAPIFactory.createWXAPI(activity.applicationContext, WX_APP_ID, false)
        wxApi.registerApp(WX_APP_ID)
        api = wxApi
        return wxApi
    }

    fun isWeChatInstalled(activity: Activity): Boolean = try {
        getApi(activity).isWXAppInstalled
    } catch (_: Throwable) { false }

    fun pay(
        activity: Activity,
        wxPartnerId: String,
        wxPrepayId: String,
        wxPackage: String,
        wxNonceStr: String,
        wxTimeStamp: String,
        wxSign: String,
        onError: (String) -> Unit
    ) {
        val wxApi: IWXAPI = try { getApi(activity) }
        catch (e: Throwable) {
            onError("微信 SDK 初始化失败：${e.message}")
            return
        }

        if (!wxApi.isWXAppInstalled) {
            onError("未安装微信，请先安装微信后再支付")
            return
        }

        if (wxPrepayId.isEmpty()) {
            onError("订单信息不完整，请重试")
            return
        }

        val req = PayReq().apply {
            appId = WX_APP_ID
            partnerId = wxPartnerId
            prepayId = wxPrepayId
            // An empty package string falls back to the fixed value "Sign=WXPay".
            packageValue = wxPackage.ifEmpty { "Sign=WXPay" }
            nonceStr = wxNonceStr
            timeStamp = wxTimeStamp
            sign = wxSign
        }

        wxApi.registerApp(WX_APP_ID)
        // An SDK exception is treated like a false return, so both produce the same onError
        // message.
        val sent = try { wxApi.sendReq(req) } catch (_: Throwable) { false }
        if (!sent) {
            onError(
                "调起微信支付失败。请确认：\n" +
                "1) 微信已登录\n" +
                "2) 开放平台的「包名 + 应用签名」与本安装包一致"
            )
        }
    }

    /** 注册一次性支付回调 */
    fun setOnPayResult(cb: ((Int) -> Unit)?) { onPayResult = cb }
    fun clearOnPayResult() { onPayResult = null }

    fun dispatchPayResult(errCode: Int) {
        // The callback is cleared before posting, so a second dispatch for the same payment finds
        // null and does nothing, and the callback always runs on the main thread.
        val cb = onPayResult
        onPayResult = null
        mainHandler.post { cb?.invoke(errCode) }
    }

    /** 根据回调返回值映射成给用户看的错误文字 */
    fun describeResult(errCode: Int): String? = when (errCode) {
        ERR_OK -> null
        ERR_USER_CANCEL -> "已取消支付"
        ERR_COMMON -> "支付失败，请重试或换一种支付方式"
        else -> "支付未完成（$errCode）"
    }

    /**
     * 轮询订单是否已支付：委托给 [AlipayHelper.pollOrderPaid]。
     */
    fun pollOrderPaid(
        activity: Activity,
        orderNo: String,
        userId: Long,
        onConfirmed: () -> Unit,
        onTimeout: () -> Unit
    ) {
        AlipayHelper.pollOrderPaid(activity, orderNo, userId, onConfirmed, onTimeout)
    }
}
