/*
 * Decides whether the user has agreed by reading a stored flag, and shows a consent dialog that is
 * built in code. hasAgreed and markAgreed read and write one boolean in a private
 * SharedPreferences file. show builds a vertical card inside a padded FrameLayout: an icon, a
 * title, a divider, a scrollable body and two buttons. It then sizes the dialog window. The agree
 * button saves the flag before it dismisses the dialog and calls onAgree, so the flag is stored
 * when the callback runs; the refuse button only dismisses the dialog and calls onRefuse.
 * buildBody makes the two bracketed tokens in the fixed text tappable; they open UserAgreement or
 * PrivacyPolicy.
 */
package com.obdavia.jiapu.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * 隐私协议同意弹窗的交互逻辑。
 *
 * 在模态弹窗中展示服务协议与隐私政策，提供“同意并接受”/
 * “暂不同意”操作，并把同意状态持久化到共享偏好。
 *
 * 展示方式：通过系统弹窗（无标题、不可取消）展示，
 * 同意后写入本地并关闭弹窗，拒绝时仅关闭弹窗。
 *
 * 持久化：使用共享偏好保存“已同意”标记，键为同意标记键名。
 */
object PrivacyConsentManager {

    private const val PREFS = "privacy_consent"
    /**
     * hasAgreed and markAgreed share this key, so renaming it hides consent stored under the old
     * key and hasAgreed returns false again.
     */
    private const val KEY = "agreed_v2"

    /**
     * Returns false when the file or key has never been written, so a fresh install reads as not
     * agreed.
     */
    fun hasAgreed(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false)

    fun markAgreed(context: Context) {
        // apply() writes to disk in the background, but the in-memory preferences return true at
        // once, so a hasAgreed call right after sees the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY, true).apply()
    }

    /**
     * Shows the consent dialog. It cannot be cancelled: the back key and outside
     * clicks are ignored. Agreeing stores the consent, closes the dialog and calls
     * [onAgree]; refusing closes the dialog and calls [onRefuse].
     */
    fun show(activity: Activity, onAgree: () -> Unit, onRefuse: () -> Unit) {
        // When the activity is finishing or destroyed, nothing is shown and neither callback is
        // called, so callers get no result in that case.
        if (activity.isFinishing || activity.isDestroyed) return
        val density = activity.resources.displayMetrics.density
        // Converts dp to pixels and truncates the result; at density 2.75, dp(22) = 60.5, which
        // becomes 60 px.
        fun dp(v: Int) = (v * density).toInt()

        // Plain dialog without a title row; cannot be cancelled.
        val dialog = Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }

        // Whole-card container: opaque white background, 22dp rounded corners.
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dp(22).toFloat()
            }
        }

        // Shield icon (emoji text).
        val shield = TextView(activity).apply {
            text = "🛡"
            textSize = 34f
            gravity = Gravity.CENTER
            setPadding(0, dp(22), 0, dp(6))
        }
        content.addView(shield)

        // Title.
        content.addView(TextView(activity).apply {
            text = "服务协议和隐私政策"
            textSize = 19.5f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.rgb(0x2B, 0x1B, 0x12))
            gravity = Gravity.CENTER
            setPadding(dp(20), 0, dp(20), 0)
        })

        // Accent divider (gold line).
        content.addView(View(activity).apply {
            background = GradientDrawable().apply {
                setColor(Color.rgb(0xC9, 0xA9, 0x61))
                cornerRadius = dp(2).toFloat()
            }
            layoutParams = LinearLayout.LayoutParams(dp(40), dp(3)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = dp(10)
                bottomMargin = dp(4)
            }
        })

        // Body (tappable links) — wrapped in a ScrollView so a long legal text
        // never pushes the button row off-screen.
        val body = TextView(activity).apply {
            textSize = 14.5f
            setTextColor(Color.rgb(0x4A, 0x3B, 0x2E))
            setLineSpacing(dp(6).toFloat(), 1.0f)
            setPadding(dp(20), dp(12), dp(20), 0)
            // LinkMovementMethod lets the ClickableSpans from buildBody receive taps, and the
            // transparent highlight hides the press background on a tapped link.
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = Color.TRANSPARENT
            text = buildBody(activity)
        }
        content.addView(
            ScrollView(activity).apply {
                isVerticalScrollBarEnabled = true
                scrollBarStyle = android.view.View.SCROLLBARS_INSIDE_INSET
                addView(body)
                // A height of 0 with weight 1 gives the ScrollView only the space left after the
                // fixed rows, so long text scrolls inside the window height set below.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
                )
            },
        )

        // Primary agree button (brown rounded pill).
        content.addView(TextView(activity).apply {
            text = "同意并接受"
            textSize = 17f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                setColor(Color.rgb(0x8D, 0x6E, 0x63))
                cornerRadius = dp(24).toFloat()
            }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)
            ).apply { setMargins(dp(20), dp(18), dp(20), 0) }
            isClickable = true
            setOnClickListener {
                // Each step has its own try, so a failed preference write or dismiss still lets
                // onAgree run.
                try { markAgreed(activity) } catch (_: Exception) {}
                try { dialog.dismiss() } catch (_: Exception) {}
                onAgree()
            }
        })

        // Secondary refuse button (plain text).
        content.addView(TextView(activity).apply {
            text = "暂不同意"
            textSize = 15f
            gravity = Gravity.CENTER
            setTextColor(Color.rgb(0x8A, 0x7A, 0x6A))
            setPadding(0, dp(14), 0, dp(18))
            isClickable = true
            setOnClickListener {
                // Nothing is stored on refusal, so hasAgreed stays false and a later check can
                // show the dialog again.
                try { dialog.dismiss() } catch (_: Exception) {}
                onRefuse()
            }
        })

        val container = FrameLayout(activity).apply {
            // The padding keeps the card away from the window edges; the card is centered and
            // sized to its content, but it is bounded by the window height.
            setPadding(dp(22), dp(40), dp(22), dp(40))
            addView(
                content,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.CENTER },
            )
        }
        dialog.setContentView(container)

        // Transparent window, full width and 78% of the screen height, centered,
        // with the content behind it dimmed.
        val screenHeight = activity.resources.displayMetrics.heightPixels
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // For example, a heightPixels of 2400 gives a window height of 2400 × 0.78 = 1872 px.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (screenHeight * 0.78f).toInt())
            setGravity(Gravity.CENTER)
            setDimAmount(0.55f)
        }
        // Back key is swallowed.
        dialog.setOnKeyListener { _, keyCode, _ ->
            keyCode == KeyEvent.KEYCODE_BACK
        }
        dialog.show()
    }

    /**
     * The tokens passed to link in buildBody must appear here exactly as written; a token that is
     * not found stays plain text.
     */
    private const val BODY_TEMPLATE =
        "请你务必审慎阅读、充分理解“服务协议”和“隐私政策”各条款，包括但不限于：" +
            "为了更好的向你提供服务，我们需要收集你的设备标识、操作日志等信息用于分析、优化应用性能。\n\n" +
            "你可阅读《用户协议》和《隐私政策》了解详细信息。" +
            "如果你同意，请点击下面按钮开始接受我们的服务。"

    private fun buildBody(activity: Activity): SpannableString {
        val s = SpannableString(BODY_TEMPLATE)
        fun link(token: String, action: () -> Unit) {
            // indexOf finds only the first match, so only the first occurrence of each token
            // becomes a link.
            val start = BODY_TEMPLATE.indexOf(token)
            if (start < 0) return
            val end = start + token.length
            s.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // Exceptions from the link action are caught here, so a failing target screen
                    // does not reach the text view's touch handling.
                    try { action() } catch (_: Exception) {}
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The color and bold spans cover the same range as the click span;
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps each span from growing over text inserted at its
            // edges.
            s.setSpan(ForegroundColorSpan(Color.rgb(0x8D, 0x6E, 0x63)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            s.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Both targets receive the same activity that hosts the dialog.
        link("《用户协议》") { UserAgreement.show(activity) }
        link("《隐私政策》") { PrivacyPolicy.show(activity) }
        return s
    }
}
