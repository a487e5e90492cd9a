/*
 * Holds the membership service agreement as constant text and shows it in an AlertDialog over an
 * activity. Both display methods build the same TextView (13sp text, with line spacing and padding
 * converted from dp) inside a vertical LinearLayout and pass it to AlertDialog.Builder. They
 * differ only in button labels, and in that showWithAgree runs a callback after dismissing.
 * Neither method keeps state between calls, and each returns early when the activity is finishing.
 */
package com.obdavia.jiapu.util

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 谱天下会员服务协议。
 */
object MembershipAgreement {

    /**
     * showWithAgree uses TITLE for the dialog title, but show passes an equal literal, so a change
     * here must also be made there.
     */
    const val TITLE = "谱天下会员服务协议"

    /**
     * TEXT is a raw string literal, so its line breaks and indentation appear in the dialog
     * exactly as written.
     */
    val TEXT = """谱天下会员服务协议

【重要提示】
本协议是您与谱天下（以下简称"本平台"）就开通、使用会员服务所订立的协议。请您在支付前完整阅读本协议，特别是以加粗或下划线标示的免除或限制责任的条款。您点击"立即支付"或完成付款，即视为您已阅读并同意本协议全部内容。

一、会员服务内容
1. 会员为增值服务，开通后可在有效期内使用本平台提供的会员专属功能，包括但不限于：家谱人数上限提升、相册/册谱导出次数增加、专属身份标识、部分功能的使用权限等。
2. 具体权益以会员中心页面当期展示的"会员权益"为准。本平台有权根据运营情况调整权益范围，调整不影响您已开通且在有效期内的服务。
3. 会员服务与账号绑定，不可转让、不可赠与他人。

二、费用与支付
1. 会员价格为含税价格，具体金额以下单时页面显示为准。
2. 您可通过支付宝、微信支付等方式完成付款；付款成功且服务开通后，即为服务已开始提供。
3. 会员属于虚拟商品，一经开通即时生效。

三、退款规则
1. 因会员服务为即时交付的虚拟商品，开通成功后原则上不支持退款。
2. 若出现以下情形，您可联系客服申请退款，本平台核实后按原支付渠道退回：
   （1）付款成功但会员权益未到账，且经技术排查无法补发；
   （2）同一订单重复支付；
   （3）因平台原因导致服务长时间（连续超过 72 小时）不可用。
3. 因您个人原因（如误操作、不再使用、设备更换等）申请退款的，本平台不予支持，但会协助您处理合理诉求。

四、自动续费说明
本平台当前会员套餐均为一次性购买，不含自动续费。若未来推出自动续费服务，将在开通页面单独、显著提示扣费金额、扣费周期及取消方式，并在扣费前提醒。

五、用户义务
1. 您应妥善保管账号及密码，因账号出借、泄露导致的损失由您自行承担。
2. 您不得利用会员权益从事违法、侵权或损害他人合法权益的行为，包括但不限于批量导出他人族谱信息、转售会员权益、使用外挂或脚本。
3. 如您违反上述约定，本平台有权暂停或终止会员服务，已支付费用不予退还。

六、服务变更、中断与终止
1. 因系统维护、升级或不可抗力（如网络故障、自然灾害、政策调整）导致服务暂时中断的，本平台将尽力提前公告并尽快恢复。
2. 如本平台决定停止运营，将提前不少于 30 日公告，并对未到期的会员按剩余天数比例退还费用。

七、免责与责任限制
1. 本平台按"现状"提供服务，不对家谱内容的真实性、完整性作出保证；家谱内容由用户自行录入与维护。
2. 因用户自身设备、网络、操作系统等原因造成的损失，本平台不承担责任。
3. 在法律允许的范围内，本平台对您承担的赔偿责任总额不超过您就争议订单实际支付的金额。

八、协议变更
1. 本协议内容可能因法律法规或业务调整而更新，更新后将在会员中心与设置页公示。
2. 更新后的协议自公示之日起生效；若您不同意变更内容，可停止使用会员服务。

九、争议解决
本协议适用中华人民共和国法律。双方因本协议发生争议，应友好协商解决；协商不成的，任一方可向本平台所在地有管辖权的人民法院提起诉讼。

十、联系我们
如对本协议或会员服务有任何疑问，可通过以下方式联系：
· App 内「我的 → 联系客服」
· 客服邮箱：service@support.example

（本协议自 2026 年 1 月 1 日起生效）"""

    /**
     * 弹出协议对话框。
     * @param activity 当前 Activity，已 finish 时不弹出
     */
    fun show(activity: Activity) {
        if (activity.isFinishing) return
        val density = activity.resources.displayMetrics.density
        // Converts dp to pixels by multiplying by the screen density and truncating; for example,
        // at density 2.75, dp(18) is 49.5, which becomes 49.
        fun dp(v: Int) = (v * density).toInt()

        val tv = TextView(activity).apply {
            text = TEXT
            textSize = 13f
            setTextColor(Color.parseColor("#3A2B1C"))
            setLineSpacing(dp(4).toFloat(), 1f)
            setPadding(dp(18), dp(14), dp(18), dp(14))
            // Scrolling comes from this movement method on the TextView, since the LinearLayout
            // wrapper named scroll is not a scrolling container.
            movementMethod = ScrollingMovementMethod()
        }
        val scroll = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(tv)
        }

        // The positive button dismisses explicitly, and the negative button's null listener relies
        // on AlertDialog closing on any button click, so both buttons only close the dialog and
        // nothing records agreement.
        AlertDialog.Builder(activity)
            .setTitle("谱天下会员服务协议")
            .setView(scroll)
            .setPositiveButton("我已阅读并同意") { d, _ -> d.dismiss() }
            .setNegativeButton("关闭", null)
            .show()
    }

    /**
     * 带同意回调的协议对话框：点击同意后关闭对话框并回调 onAgree。
     */
    fun showWithAgree(activity: Activity, onAgree: () -> Unit) {
        // As in show, a finishing activity gets no dialog, and onAgree is not called.
        if (activity.isFinishing) return
        val density = activity.resources.displayMetrics.density
        fun dp(v: Int) = (v * density).toInt()

        val tv = TextView(activity).apply {
            text = TEXT
            textSize = 13f
            setTextColor(Color.parseColor("#3A2B1C"))
            setLineSpacing(dp(4).toFloat(), 1f)
            setPadding(dp(18), dp(14), dp(18), dp(14))
            movementMethod = ScrollingMovementMethod()
            // Gravity.START aligns text to the leading edge, which follows right-to-left layouts;
            // show keeps the default gravity.
            gravity = Gravity.START
        }

        val builder = AlertDialog.Builder(activity)
            .setTitle(TITLE)
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(tv)
        }
        builder.setView(container)
            .setPositiveButton("我已阅读并同意") { d, _ ->
                d.dismiss()
                // Runs only for the positive button and after dismiss. Pressing 取消 or back closes
                // the dialog without calling it.
                onAgree()
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
