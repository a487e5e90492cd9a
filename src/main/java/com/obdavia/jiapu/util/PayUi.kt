package com.obdavia.jiapu.util

import android.app.Activity
import android.app.AlertDialog

/**
 * 支付相关对话框：购买确认、支付方式选择。
 */
object PayUi {

    /**
     * 购买确认：标题 + 应付金额 + 说明条目，「立即支付」后回调 onConfirm。
     */
    fun confirmPurchase(
        activity: Activity,
        title: String,
        payable: String,
        notes: List<String> = emptyList(),
        onConfirm: () -> Unit
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        val message = buildString {
            append("应付：").append(payable)
            notes.filter { it.isNotBlank() }.forEach { append("\n· ").append(it) }
        }
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("立即支付") { d, _ ->
                d.dismiss()
                onConfirm()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 选择支付方式；未安装微信时只列出支付宝。
     */
    fun showPayMethod(
        activity: Activity,
        wxAvailable: Boolean,
        title: String,
        onWechat: () -> Unit,
        onAlipay: () -> Unit
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        val labels = ArrayList<String>()
        val actions = ArrayList<() -> Unit>()
        if (wxAvailable) { labels.add("微信支付"); actions.add(onWechat) }
        labels.add("支付宝"); actions.add(onAlipay)
        AlertDialog.Builder(activity)
            .setTitle(title.ifBlank { "选择支付方式" })
            .setItems(labels.toTypedArray()) { d, which ->
                d.dismiss()
                actions[which]()
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
