/*
 * Handles WeChat Pay results delivered to this activity by the WeChat SDK. Each incoming intent,
 * whether from onCreate or onNewIntent, is passed to IWXAPI.handleIntent, and the SDK calls back
 * into onResp. A PayResp errCode is forwarded to WxPayHelper.dispatchPayResult, and the activity
 * then closes.
 */
package com.obdavia.jiapu.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.obdavia.jiapu.util.WxPayHelper
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付回调入口，包名和类名固定为 com.obdavia.jiapu.wxapi.WXPayEntryActivity。
 * 微信 SDK onResp 把 PayResp 的 errCode 交给 WxPayHelper.dispatchPayResult。
 */
open class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If createWXAPI throws, api stays null and every later handleIntent call is skipped.
        api = try {
            WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        } catch (_: Throwable) {
            null
        }
        // handleIntent 出错时直接关闭
        api?.let {
            try {
                it.handleIntent(intent, this)
            } catch (_: Throwable) {
                finish()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent.
        setIntent(intent)
        try { api?.handleIntent(intent, this) } catch (_: Throwable) { finish() }
    }

    override fun onReq(req: BaseReq?) { /* 不需要 */ }

    override fun onResp(resp: BaseResp?) {
        if (resp is PayResp) {
            WxPayHelper.dispatchPayResult(resp.errCode)
        }
        // The activity closes after any response, whether or not it is a payment response.
        finish()
    }
}
