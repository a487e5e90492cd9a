/*
 * Shows a floating card dialog that gates viewing of a lineage record on the server's answer about
 * whether this user must apply for access. guideIfNeeded is the only entry point: it fetches the
 * record detail off the UI thread, then on the UI thread either runs onGranted, opens the apply
 * card, or opens a denied card whose retry button calls guideIfNeeded again with the same
 * arguments. The apply card's submit button hands the form to submit, which posts the application
 * and closes the dialog on success. A single object-level submitting flag is shared by every card
 * and request, and the finishOnCancel flag decides throughout whether leaving a dialog also
 * finishes the host activity.
 */
package com.obdavia.jiapu.util

import com.obdavia.jiapu.network.enqueue
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.obdavia.jiapu.network.RetrofitClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 承谱公开查看权限引导（浮起卡片弹窗）。
 * 公开谱直接放行；私有谱先查自己的访问申请状态，按状态引导申请 / 等待 / 放行。
 */
object MasterViewApplyHelper {

    private const val C_TITLE = -0xD4E4EE
    private const val C_TEXT = -0x94A4B5
    private const val C_HINT = -0x65758A
    private const val C_PRIMARY = -0x72919D
    private const val C_OK_BG = 0x143C8A4F
    private const val C_OK = -0xC375B1
    private const val C_WARN_BG = 0x14D32F2F
    private const val C_WARN = -0x2CD0D1
    private const val C_INPUT = -0x80C12
    private const val C_BG = -0x1

    /**
     * Set just before submit is called and cleared in both of submit's callbacks, so repeated taps
     * while a request is in flight are ignored; being on the object, it also blocks a submit from
     * any other card until that request returns.
     */
    private var submitting = false

    /**
     * 公开谱 → 回放 onGranted；私有谱 → 先查自己的申请状态再决定。
     * @param finishOnCancel true：取消/返回时关闭 Activity；false：仅关闭弹窗。
     * @param onSubmitted 申请提交后的回调。
     */
    fun guideIfNeeded(
        activity: Activity,
        masterId: Long,
        finishOnCancel: Boolean = true,
        onSubmitted: (() -> Unit)? = null,
        onGranted: () -> Unit
    ) {
        // A dying activity cannot host a dialog, so nothing is shown and onGranted is never
        // called.
        if (activity.isFinishing || activity.isDestroyed) return
        // Zero or negative ids skip the server check entirely and count as granted.
        if (masterId <= 0) {
            onGranted()
            return
        }
        // The current user's id goes with the request so the server can report this user's own
        // apply status rather than only the record's visibility.
        val session = SessionManager(activity)
        val userId = session.userId
        RetrofitClient.api
            .masterDetail(masterId, userId)
            .enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    val body = response.body()
                    // The code is compared with the Double 200.0, so only a numeric code that
                    // arrives as a Double counts as success; an Int 200 or a string would fall
                    // through to the denied card.
                    val ok = body != null && body["code"] == 200.0
                    val data = if (ok) body!!["data"] as? Map<*, *> else null
                    // A null body, a non-200 code, or a data field that is missing or not a map
                    // all end here, and the user gets the retry card rather than a silent failure.
                    if (data == null) {
                        activity.runOnUiThread {
                            if (!activity.isFinishing && !activity.isDestroyed) {
                                // The retry lambda re-enters guideIfNeeded with the original
                                // arguments, so a successful retry still reaches onGranted or the
                                // apply card exactly as a first attempt would.
                                showDenied(activity, finishOnCancel) { guideIfNeeded(activity, masterId, finishOnCancel, onSubmitted, onGranted) }
                            }
                        }
                        return
                    }
                    // Missing or mistyped fields fall back to defaults, and a missing needApply
                    // counts as false, which grants access.
                    val needApply = data["needApply"] as? Boolean ?: false
                    @Suppress("UNCHECKED_CAST")
                    val status = data["applyStatus"] as? Map<String, Any> ?: emptyMap()
                    val masterName = data["name"] as? String ?: ""
                    activity.runOnUiThread {
                        // The activity may have finished while the request was in flight, so
                        // liveness is checked again on the UI thread before any callback or dialog
                        // runs.
                        if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                        if (!needApply) {
                            onGranted()
                        } else {
                            showApplyCard(activity, masterId, masterName, status, finishOnCancel, onSubmitted)
                        }
                    }
                }

                // Any transport failure is treated like a bad response and shows the same retry
                // card.
                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                    activity.runOnUiThread {
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            showDenied(activity, finishOnCancel) { guideIfNeeded(activity, masterId, finishOnCancel, onSubmitted, onGranted) }
                        }
                    }
                }
            })
    }

    /** 申请卡片：按 applyStatus 动态渲染（待申请 / 审核中 / 已拒绝 / 已过期）。 */
    private fun showApplyCard(
        activity: Activity,
        masterId: Long,
        masterName: String,
        st: Map<String, Any>,
        finishOnCancel: Boolean,
        onSubmitted: (() -> Unit)?
    ) {
        val d = activity.resources.displayMetrics.density
        // The status is read as a Double and truncated, so a value of 2.0 becomes 2; a missing or
        // non-Double status becomes 0, which shows no badge and allows submitting.
        val status = (st["status"] as? Double)?.toInt() ?: 0
        val rejectReason = st["rejectReason"] as? String ?: ""
        val expireAt = st["expireAt"] as? String ?: ""
        // 审核中只能查看，其余状态都可（重新）提交申请
        val canSubmit = status != 1

        // requestWindowFeature has to run before setContentView, which is why the title is removed
        // before the card is built.
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val card = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        card.setPadding(dp(d, 22), dp(d, 22), dp(d, 22), dp(d, 18))
        card.background = GradientDrawable().apply {
            setColor(C_BG)
            cornerRadius = dp(d, 20).toFloat()
        }

        card.addView(TextView(activity).apply {
            text = "🔒"
            textSize = 26f
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(d, 8))
        })
        card.addView(TextView(activity).apply {
            text = "申请浏览"
            textSize = 18f
            setTextColor(C_TITLE)
            gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
        })
        card.addView(TextView(activity).apply {
            // Only status 1 changes the headline to the under-review wording; an empty record name
            // is replaced by a generic label in both wordings.
            text = if (status == 1) "《${masterName.ifEmpty { "该师承谱" }}》正在审核中"
                   else "《${masterName.ifEmpty { "该师承谱" }}》未公开，查看册谱 / 树系图需要申请"
            textSize = 13f
            setTextColor(C_HINT)
            gravity = Gravity.CENTER
            setPadding(dp(d, 4), dp(d, 8), dp(d, 4), dp(d, 14))
        })

        // 状态徽标
        if (status != 0) {
            val statusText: String
            val textColor: Int
            val bgColor: Int
            // Status 1, 2 and 3 each get their own badge text and colours; any other non-zero
            // value gets the to-apply wording on the input background.
            when (status) {
                1 -> { statusText = "审核中"; textColor = C_OK; bgColor = C_OK_BG }
                2 -> { statusText = "授权已过期"; textColor = C_WARN; bgColor = C_WARN_BG }
                3 -> { statusText = "已拒绝"; textColor = C_WARN; bgColor = C_WARN_BG }
                else -> { statusText = "待申请"; textColor = C_HINT; bgColor = C_INPUT }
            }
            card.addView(TextView(activity).apply {
                text = statusText
                textSize = 12f
                setTextColor(textColor)
                gravity = Gravity.CENTER
                setPadding(dp(d, 10), dp(d, 4), dp(d, 10), dp(d, 4))
                background = GradientDrawable().apply {
                    cornerRadius = dp(d, 10).toFloat()
                    setColor(bgColor)
                }
                // Wrap-content width keeps the rounded background tight around the text, and
                // horizontal gravity centres that pill inside the vertical card.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    bottomMargin = dp(d, 12)
                }
            })
        }

        // 拒绝原因 / 过期时间
        if (status == 3 && rejectReason.isNotEmpty()) {
            // The reason line is added only for status 3 with a non-empty reason; the expiry line
            // below needs status 2 and a non-empty expireAt.
            card.addView(TextView(activity).apply {
                text = "理由：$rejectReason"
                textSize = 12.5f
                setTextColor(C_WARN)
                setPadding(dp(d, 4), 0, dp(d, 4), dp(d, 10))
            })
        }
        if (status == 2 && expireAt.isNotEmpty()) {
            card.addView(TextView(activity).apply {
                text = "过期时间：$expireAt"
                textSize = 12.5f
                setTextColor(C_WARN)
                setPadding(dp(d, 4), 0, dp(d, 4), dp(d, 10))
            })
        }

        // The fields stay null when submitting is not allowed; the submit lambda reads them
        // through safe calls, so they are captured here rather than inside the if block.
        var nameInput: EditText? = null
        var phoneInput: EditText? = null
        var reasonInput: EditText? = null
        if (canSubmit) {
            val session = SessionManager(activity)
            val nickname = session.nickname.ifEmpty { "" }
            val phone = session.phone
            // Prefilling from the session and moving the cursor to the end lets the user edit the
            // stored value straight away.
            nameInput = input(activity, "您的真实姓名", dp(d, 6)).apply {
                setText(nickname)
                setSelection(nickname.length)
            }
            phoneInput = input(activity, "手机号", dp(d, 6)).apply {
                setText(phone)
                setSelection(phone.length)
                inputType = InputType.TYPE_CLASS_PHONE
            }
            reasonInput = input(activity, "申请理由（选填）", 0).apply {
                minLines = 2
                gravity = Gravity.TOP or Gravity.START
            }
            // Each label's top value is already in pixels and spaces the groups apart, while the
            // inputs add their own small top margin beneath their labels.
            card.addView(label(activity, "姓名", dp(d, 2)))
            card.addView(nameInput)
            card.addView(label(activity, "手机号", dp(d, 10)))
            card.addView(phoneInput)
            card.addView(label(activity, "申请理由", dp(d, 10)))
            card.addView(reasonInput)
        }

        if (canSubmit) {
            val btn = primaryButton(activity, "提交申请") {
                // Input is trimmed, so whitespace-only names or phones fail the checks below; the
                // reason may stay empty.
                val name = nameInput?.text?.toString()?.trim().orEmpty()
                val phone = phoneInput?.text?.toString()?.trim().orEmpty()
                val reason = reasonInput?.text?.toString()?.trim().orEmpty()
                if (name.isEmpty()) {
                    Toast.makeText(activity, "请填写真实姓名", Toast.LENGTH_SHORT).show(); return@primaryButton
                }
                if (phone.isEmpty()) {
                    Toast.makeText(activity, "请填写手机号", Toast.LENGTH_SHORT).show(); return@primaryButton
                }
                // The in-flight guard comes after validation, so a validation toast never leaves
                // the flag set.
                if (submitting) return@primaryButton
                submitting = true
                submit(activity, masterId, name, phone, reason, dialog, finishOnCancel, onSubmitted)
            }
            (btn.layoutParams as LinearLayout.LayoutParams).topMargin = dp(d, 16)
            card.addView(btn)
        } else {
            // Under review the button only dismisses; dismiss does not trigger the cancel
            // listener, so the activity stays open even when finishOnCancel is true.
            val btn = primaryButton(activity, "知道了") { dialog.dismiss() }
            (btn.layoutParams as LinearLayout.LayoutParams).topMargin = dp(d, 16)
            card.addView(btn)
        }

        card.addView(TextView(activity).apply {
            text = "返回"
            textSize = 14f
            setTextColor(C_HINT)
            gravity = Gravity.CENTER
            setPadding(0, dp(d, 14), 0, dp(d, 2))
            // Like back and an outside tap, this honours finishOnCancel.
            setOnClickListener {
                dialog.dismiss()
                if (finishOnCancel) activity.finish()
            }
        })

        dialog.setContentView(card)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The window takes 86% of the screen width in pixels, for example 1080 px gives 928,
            // with height following the card's content.
            setLayout((activity.resources.displayMetrics.widthPixels * 0.86f).toInt(),
                      ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
            setDimAmount(0.45f)
        }
        // Pressing back or tapping outside cancels the dialog and, when finishOnCancel is true,
        // also closes the activity.
        dialog.setCancelable(true)
        dialog.setOnCancelListener { if (finishOnCancel) activity.finish() }
        dialog.show()
    }

    /**
     * Same card styling as the apply card, used when the permission check itself could not
     * complete.
     */
    private fun showDenied(activity: Activity, finishOnCancel: Boolean, retry: () -> Unit) {
        val d = activity.resources.displayMetrics.density
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val card = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        card.setPadding(dp(d, 22), dp(d, 22), dp(d, 22), dp(d, 18))
        card.background = GradientDrawable().apply {
            setColor(C_BG)
            cornerRadius = dp(d, 20).toFloat()
        }
        card.addView(TextView(activity).apply {
            text = "暂时无法查看"
            textSize = 17f
            setTextColor(C_TITLE)
            gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
        })
        card.addView(TextView(activity).apply {
            text = "无法确认您的浏览权限，请检查网络后重试。"
            textSize = 13.5f
            setTextColor(C_TEXT)
            gravity = Gravity.CENTER
            setPadding(dp(d, 4), dp(d, 10), dp(d, 4), dp(d, 14))
        })
        // This button dismisses the dialog and asks for the permission again.
        card.addView(primaryButton(activity, "重试") {
            // The old dialog is dismissed before retrying so a second failure shows a fresh card
            // instead of stacking one on top.
            dialog.dismiss()
            retry()
        })
        card.addView(TextView(activity).apply {
            text = "返回"
            textSize = 14f
            setTextColor(C_HINT)
            gravity = Gravity.CENTER
            setPadding(0, dp(d, 14), 0, dp(d, 2))
            setOnClickListener {
                dialog.dismiss()
                if (finishOnCancel) activity.finish()
            }
        })
        dialog.setContentView(card)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout((activity.resources.displayMetrics.widthPixels * 0.82f).toInt(),
                      ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
            setDimAmount(0.45f)
        }
        // Dialogs are cancelable by default, so back or an outside tap lands here and honours
        // finishOnCancel without an explicit setCancelable call.
        dialog.setOnCancelListener { if (finishOnCancel) activity.finish() }
        dialog.show()
    }

    /**
     * Sends the application and, on success, closes the apply dialog; on failure the dialog stays
     * open with its input intact so the user can try again.
     */
    private fun submit(
        activity: Activity, masterId: Long, name: String, phone: String,
        reason: String, dialog: Dialog, finishOnCancel: Boolean, onSubmitted: (() -> Unit)?
    ) {
        RetrofitClient.api
            .masterViewApply(masterId, name, phone, reason)
            .enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    val body = response.body()
                    activity.runOnUiThread {
                        // The flag is cleared first on the UI thread, so both outcomes below leave
                        // the button usable again.
                        submitting = false
                        if (body != null && body["code"] == 200.0) {
                            Toast.makeText(activity, "已提交，等待编委会审核", Toast.LENGTH_SHORT).show()
                            dialog.dismiss()
                            // onSubmitted runs only when the activity is kept; when finishOnCancel
                            // is true the activity is finished and onSubmitted is skipped.
                            if (finishOnCancel) activity.finish() else onSubmitted?.invoke()
                        } else {
                            // The server's msg field is shown when present, otherwise a generic
                            // failure text.
                            val msg = body?.get("msg")?.toString() ?: "提交失败"
                            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                    activity.runOnUiThread {
                        // Clearing the flag after a network error lets the user tap submit again
                        // from the still-open dialog.
                        submitting = false
                        Toast.makeText(activity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }

    // ===== 私有视图 helper =====

    private fun label(activity: Activity, text: String, top: Int): TextView =
        TextView(activity).apply {
            this.text = text
            textSize = 12f
            setTextColor(C_HINT)
            // The caller's top spacing is already in pixels, while the 4 dp left inset is
            // converted here from the display density.
            setPadding((4 * activity.resources.displayMetrics.density).toInt(), top, 0, 0)
        }

    /**
     * Builds a rounded, full-width text field whose top margin is given in pixels by the caller.
     */
    private fun input(activity: Activity, hintText: String, top: Int): EditText {
        val d = activity.resources.displayMetrics.density
        return EditText(activity).apply {
            hint = hintText
            textSize = 14.5f
            setTextColor(C_TITLE)
            setHintTextColor(C_HINT)
            isSingleLine = false
            // Multi-line input is allowed but capped at four visible lines, so the optional reason
            // field cannot stretch the card without limit.
            maxLines = 4
            setPadding((12 * d).toInt(), (10 * d).toInt(), (12 * d).toInt(), (10 * d).toInt())
            background = GradientDrawable().apply {
                setColor(C_INPUT)
                cornerRadius = 12 * d
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = top }
        }
    }

    /**
     * A styled TextView stands in for a button: bold white text on the primary colour, full width,
     * with a fixed height of 46 dp.
     */
    private fun primaryButton(activity: Activity, text: String, onClick: () -> Unit): TextView {
        val d = activity.resources.displayMetrics.density
        return TextView(activity).apply {
            this.text = text
            textSize = 15.5f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
            background = GradientDrawable().apply {
                setColor(C_PRIMARY)
                cornerRadius = 14 * d
            }
            // LinearLayout params are attached here so callers can cast them and adjust topMargin
            // before adding the view to the card.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (46 * d).toInt()
            )
            setOnClickListener { onClick() }
        }
    }

    /**
     * Converts dp to pixels by truncating toward zero, so at density 2.75 a value of 22 gives
     * 60.5, which becomes 60.
     */
    private fun dp(d: Float, v: Int): Int = (v * d).toInt()
}
