/*
 * Checks whether WeChat is installed, then passes that flag, the amount text and both payment
 * callbacks to PayUi to show the choice.
 */
package com.obdavia.jiapu.util

import android.app.Activity

/** 支付方式选择：检测是否安装微信后，交给 PayUi 展示支付方式。 */
object PayMethodPicker {
    /** 选支付方式：把是否安装微信一并传给 PayUi */
    fun show(
        activity: Activity,
        amountText: String = "",
        onWechat: () -> Unit,
        onAlipay: () -> Unit
    ) {
        val weChatInstalled = WxPayHelper.isWeChatInstalled(activity)
        PayUi.showPayMethod(
            activity,
            weChatInstalled,
            amountText,
            onWechat,
            onAlipay
        )
    }
}
