/*
 * Builds and shows, entirely in code, a modal dialog with a bold title, a short accent divider, a
 * scrolling body holding a fixed rules text, and a dismiss button. show stacks these in a rounded
 * white vertical panel, wraps it in a padded frame, and sizes the window to most of the screen
 * height. No state is kept between calls, so each call builds a new dialog.
 */
package com.obdavia.jiapu.util

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

object PromoterRules {

    const val TITLE = "赚取佣金的规则"

    /**
     * trimIndent strips the shared leading indentation of the raw string, so body lines start
     * flush while blank lines remain as paragraph breaks.
     */
    val TEXT = """
        尊贵的谱天下家谱黑金会员：

        首先，感谢您一直以来对谱天下家谱APP的认可和支持；同时恭喜您，您已经成为谱天下家谱APP的推广大使，您将尊享以下权益：

        1. 黑金VIP尊贵标识
        2. 入谱名额无限使用
        3. 充值金币享受 7.5 折优惠
        4. 免费下载册谱次数不受限制
        5. 免费查询史谱次数不受限制
        6. 受邀参加各种线上线下活动
        7. 享有线下加盟家谱文化馆的资格
        8. 享受您推广注册的用户建谱赚取佣金福利

        当您分享您的专属链接或者二维码给您的好友、朋友圈等，别人通过您的分享下载并注册谱天下家谱APP后，该用户只要在谱天下家谱平台充值，您就可以获得消费奖励。消费奖励以佣金形式发放至"我的钱包"—"分销佣金"里，分销佣金可以提现至您实名认证的支付宝、微信、银行卡账户。

        消费奖励根据您的推广人数设立不同档次等级，规则如下：

        Ⅳ级：充值永久会员即为Ⅳ级推广大使，可享受直接分享注册用户消费金额的 35%，间接分享注册用户消费金额的 1% 作为奖励；

        Ⅲ级：（31 人 ≤ 分享注册用户数 ≤ 60 人）即为Ⅲ级推广大使，可享受直接分享注册用户消费金额的 45%，间接分享注册用户消费金额的 2% 作为奖励；

        Ⅱ级：（61 人 ≤ 分享注册用户数 ≤ 90 人）即为Ⅱ级推广大使，可享受直接分享注册用户消费金额的 55%，间接分享注册用户消费金额的 3% 作为奖励；

        Ⅰ级：（91 人 ≤ 分享注册用户数）即为Ⅰ级推广大使，可享受直接分享注册用户消费金额的 60%，间接分享注册用户消费金额的 4% 作为奖励；

        简单的说就是：您推广谱天下家谱APP，就可以赚取可提现分销佣金到个人账户。

        谱天下家谱APP 弘扬家谱文化，舒展家国情怀，是一款高效、快捷的建、修、记家谱、师承谱工具。让谱天下家谱APP走进中国社会生活，成为百姓解决家谱需求的最佳选择是我们的追求。

        我们期待能和您携手并进，共创辉煌！
    """.trimIndent()

    /** Shows the commission rules in a scrollable dialog. */
    fun show(activity: Activity) {
        // A dialog shown on a finishing or destroyed activity fails with a bad window token, so
        // the call silently does nothing then.
        if (activity.isFinishing || activity.isDestroyed) return

        // Pixel sizes below truncate: at density 2.75, 46.dp() is 126.5 and becomes 126 px.
        val density = activity.resources.displayMetrics.density

        // Converts dp to pixels using the activity's display density.
        fun Int.dp(): Int = (this * density).toInt()

        val dialog = Dialog(activity)
        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = 20.dp().toFloat() }
        }

        val titleView = TextView(activity).apply {
            text = TITLE; textSize = 18f; typeface = Typeface.DEFAULT_BOLD; setTextColor(0xFF2B1B12.toInt())
            gravity = Gravity.CENTER; setPadding(20.dp(), 20.dp(), 20.dp(), 6.dp())
        }
        panel.addView(titleView)

        val divider = View(activity).apply {
            background = GradientDrawable().apply { setColor(0xFFC9A961.toInt()); cornerRadius = 2.dp().toFloat() }
            layoutParams = LinearLayout.LayoutParams(40.dp(), 3.dp()).apply {
                gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = 8.dp()
            }
        }
        panel.addView(divider)

        val contentText = TextView(activity).apply {
            text = TEXT; textSize = 14.5f; setTextColor(0xFF3F322A.toInt())
            setLineSpacing(7.dp().toFloat(), 1f)
            setPadding(20.dp(), 8.dp(), 20.dp(), 16.dp())
        }
        val scroll = ScrollView(activity).apply {
            isVerticalScrollBarEnabled = true
            scrollBarStyle = View.SCROLLBARS_INSIDE_INSET
            addView(contentText)
            // Height 0 with weight 1 makes the scroll area take only the height left after the
            // title, divider and button, so the button stays visible while long text scrolls.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        panel.addView(scroll)

        val confirmBtn = TextView(activity).apply {
            text = "知道了"
            textSize = 16.5f; typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER; setTextColor(Color.WHITE)
            background = GradientDrawable().apply { setColor(0xFF8D6E63.toInt()); cornerRadius = 24.dp().toFloat() }
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 46.dp()).apply {
                setMargins(20.dp(), 0, 20.dp(), 18.dp())
            }
            isClickable = true
            // The listener captures the dialog created above, so it dismisses exactly this
            // instance.
            setOnClickListener { dialog.dismiss() }
        }
        panel.addView(confirmBtn)

        val root = FrameLayout(activity).apply {
            // This padding is the only gap between the panel and the window edges, since the panel
            // fills the frame.
            setPadding(16.dp(), 24.dp(), 16.dp(), 24.dp())
            addView(panel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }

        dialog.setContentView(root)
        val screenH = activity.resources.displayMetrics.heightPixels
        dialog.window?.apply {
            // A transparent window background lets the panel's rounded corners show instead of the
            // default dialog frame behind them.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // A fixed height of 86% of screen pixels, e.g. 2400 px gives 2064, bounds the panel,
            // which is what forces the weighted body to scroll.
            setLayout(LinearLayout.LayoutParams.MATCH_PARENT, (screenH * 0.86f).toInt())
            setGravity(Gravity.CENTER)
            setDimAmount(0.45f)
        }
        dialog.show()
    }
}
