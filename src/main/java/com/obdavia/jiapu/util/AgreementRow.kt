/*
 * Gives the consent checkbox row its behaviour. bind turns a fixed sentence into text whose two
 * document titles open their pages, and whose other taps toggle the given checkbox. isAgreed gates
 * an action on that checkbox, with a toast and a shake when it is unchecked. showAgreeDialog
 * reuses bind on a dialog's own checkbox and, on confirm, checks the caller's checkbox before
 * running the callback. The object keeps no state; all state lives in the views passed in.
 */
package com.obdavia.jiapu.util

import android.animation.ObjectAnimator
import android.app.Activity
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.obdavia.jiapu.R

/**
 * 「您已阅读并同意《用户协议》与《隐私政策》」勾选行的统一组件。
 *  - 协议文字可点击进入说明页。
 *  - 点击文字区域也能切换勾选状态。
 *  - 未勾选时可弹出确认弹窗，包含【同意并X】【暂不同意】，
 *    用户可在弹窗内勾选；同意后回调继续业务。
 */
object AgreementRow {

    private const val FULL_TEXT = "您已阅读并同意《用户协议》与《隐私政策》"
    private const val KEY_AGREEMENT = "《用户协议》"
    private const val KEY_PRIVACY = "《隐私政策》"
    /**
     * The literal is above Int.MAX_VALUE, so it is a Long; toInt keeps its 32 bits as the ARGB int
     * that paint and span colors expect.
     */
    private const val LINK_COLOR = 0xFF8B5E3C.toInt()

    /** 为 TextView 注入可点击协议文字，并让点击文字区域也能切换勾选。 */
    fun bind(activity: Activity, cbAgree: CheckBox, tvText: TextView) {
        val sb = SpannableString(FULL_TEXT)
        // The title's range comes from searching the sentence: 您已阅读并同意 is 7 characters, so 《用户协议》
        // covers 7 to 13 and 《隐私政策》 covers 14 to 20. If a key is edited so it no longer appears in
        // FULL_TEXT, indexOf gives -1 and that link is skipped.
        var i = FULL_TEXT.indexOf(KEY_AGREEMENT)
        if (i >= 0) {
            sb.setSpan(linkSpan { UserAgreement.show(activity) }, i, i + KEY_AGREEMENT.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.setSpan(ForegroundColorSpan(LINK_COLOR), i, i + KEY_AGREEMENT.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        i = FULL_TEXT.indexOf(KEY_PRIVACY)
        if (i >= 0) {
            sb.setSpan(linkSpan { PrivacyPolicy.show(activity) }, i, i + KEY_PRIVACY.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.setSpan(ForegroundColorSpan(LINK_COLOR), i, i + KEY_PRIVACY.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        tvText.text = sb
        // ClickableSpan gets taps only through LinkMovementMethod; the transparent highlight hides
        // the pressed-link background.
        tvText.movementMethod = LinkMovementMethod.getInstance()
        tvText.highlightColor = Color.TRANSPARENT
        tvText.setOnClickListener { cbAgree.isChecked = !cbAgree.isChecked }
    }

    /** 判断是否已勾选；未勾选时 Toast 提示并抖动勾选框。 */
    fun isAgreed(activity: Activity, cbAgree: CheckBox, actionName: String): Boolean {
        // A checked box returns true at once, with no toast or animation.
        if (cbAgree.isChecked) return true
        Toast.makeText(activity, "请先阅读并勾选同意《用户协议》与《隐私政策》后再$actionName", Toast.LENGTH_SHORT).show()
        shake(cbAgree)
        return false
    }

    /**
     * 显示"同意并X"确认弹窗。弹窗内有独立的勾选框，未勾选时"同意并X"不可用；
     * 点"同意并X"：勾选 [cbAgree] 并关闭弹窗后回调 [onAgreed]，由调用方继续业务；
     * 点"暂不同意"：关闭弹窗，[cbAgree] 保持不变。
     */
    fun showAgreeDialog(
        activity: Activity,
        cbAgree: CheckBox,
        tvText: TextView,
        actionName: String,
        onAgreed: () -> Unit
    ) {
        // A finishing or destroyed activity gets no dialog, and onAgreed is never called.
        if (activity.isFinishing || activity.isDestroyed) return
        val view = activity.layoutInflater.inflate(R.layout.dialog_agreement_confirm, null)
        val cb = view.findViewById<CheckBox>(R.id.cb_dialog_agree)
        val dlgTv = view.findViewById<TextView>(R.id.tv_dialog_agreement)
        // The dialog's checkbox gets the same link text and tap-to-toggle as the outer row.
        bind(activity, cb, dlgTv)

        val dialog = AlertDialog.Builder(activity)
            .setTitle("温馨提示")
            .setView(view)
            .setPositiveButton("同意并$actionName", null)   // 监听器置于 show() 后，防止点后自动关闭
            .setNegativeButton("暂不同意", null)
            .create()
        // Back or an outside tap cancels like 暂不同意, and cbAgree stays as it was.
        dialog.setCancelable(true)
        dialog.show()

        // AlertDialog creates its buttons only in show(), so they are fetched and wired
        // afterwards.
        val btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

        fun refresh(state: Boolean) {
            btnPositive.isEnabled = state
            // A disabled button is also dimmed to 40% opacity.
            btnPositive.alpha = if (state) 1f else 0.4f
        }
        refresh(false)
        // The listener is attached before the pre-check at the end, so a pre-checked outer box
        // enables the button right away.
        cb.setOnCheckedChangeListener { _, checked -> refresh(checked) }

        btnPositive.setOnClickListener {
            if (!cb.isChecked) return@setOnClickListener
            // cbAgree is checked before the dialog closes and before onAgreed runs, so the
            // callback can call isAgreed and get true.
            cbAgree.isChecked = true
            dialog.dismiss()
            onAgreed()
        }
        btnNegative.setOnClickListener { dialog.dismiss() }   // 暂不同意：保持原勾选状态

        // 若外部已勾选，进入弹窗后预勾
        if (cbAgree.isChecked) cb.isChecked = true
    }

    private fun shake(v: View) {
        // The box is moved by 8, -8, 6 and -6 pixels over 320 ms and returns to 0, so it ends
        // where it started.
        ObjectAnimator.ofFloat(v, "translationX", 0f, 8f, -8f, 6f, -6f, 0f).apply {
            duration = 320; start()
        }
    }

    private fun linkSpan(onLinkClick: () -> Unit): ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) { onLinkClick() }
        override fun updateDrawState(ds: TextPaint) {
            // super runs first to apply the default link paint; then the underline is removed and
            // the color is forced back to LINK_COLOR.
            super.updateDrawState(ds); ds.isUnderlineText = false; ds.color = LINK_COLOR
        }
    }
}
