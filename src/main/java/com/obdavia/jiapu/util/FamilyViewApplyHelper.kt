/*
 * Decides whether the current user may open a family's lineage chart and register, and walks them
 * through requesting access when they may not. checkAndGuide asks the server for the user's status
 * for one family and either calls onGranted or shows a dialog that fits the status. Several of
 * those dialogs lead into showApplyDialog, which builds a form in code, checks it, and passes the
 * values to submit for the network request. The callers' lambdas are carried through this chain,
 * so onBlocked ends up as the callback that runs once the form is submitted or dismissed.
 */
package com.obdavia.jiapu.util

import com.obdavia.jiapu.network.enqueue
import android.app.Activity
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.obdavia.jiapu.R
import com.obdavia.jiapu.network.RetrofitClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 家谱浏览授权申请工具类
 */
object FamilyViewApplyHelper {

    /**
     * Status codes read from data.status in the server reply. STATUS_NONE never comes from the
     * server; it is the local fallback when the status is missing or not a number, and it leads to
     * the first-time request prompt.
     */
    private const val STATUS_NONE = -1
    private const val STATUS_PENDING = 0
    private const val STATUS_APPROVED = 1
    private const val STATUS_REJECTED = 2
    private const val STATUS_COMMITTEE = 9

    /**
     * 判断用户能否浏览，不能则引导申请。
     *
     * @param onGranted 用户可以浏览
     * @param onBlocked 用户无法浏览（审核中/被拒/已过期等）；可选
     */
    fun checkAndGuide(
        activity: Activity,
        familyId: Long,
        onGranted: () -> Unit,
        onBlocked: (() -> Unit)? = null
    ) {
        // A non-positive family or user id skips the check and grants access directly, with no
        // network call.
        if (familyId <= 0) { onGranted(); return }
        val userId = SessionManager(activity).userId
        if (userId <= 0) { onGranted(); return }

        // Every outcome is posted through runOnUiThread, so dialogs and the caller's lambdas run
        // on the main thread whichever thread delivers the response.
        RetrofitClient.api.familyViewMyStatus(familyId, userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val resp = response.body()
                // The code is compared with the Double 200.0, so an Integer 200 in the map would
                // not be equal and would take the grant-on-failure path.
                if (resp == null || resp["code"] != 200.0) {
                    // API 调用失败时保守放行（不阻塞用户）
                    activity.runOnUiThread { onGranted() }
                    return
                }
                val data = resp["data"] as? Map<*, *>
                // A JSON number such as 1.0 becomes 1 here. A missing status, or one that is not a
                // Double, becomes STATUS_NONE.
                val status = (data?.get("status") as? Double)?.toInt() ?: STATUS_NONE
                val statusText = (data?.get("statusText") as? String) ?: ""
                val canView = (data?.get("canView") as? Boolean) ?: false

                activity.runOnUiThread {
                    // Branch order matters: status 9 grants without looking at canView, and
                    // approval grants only when canView is true. A pending status shows the
                    // waiting dialog even if canView is true.
                    when {
                        status == STATUS_COMMITTEE -> {
                            onGranted()
                        }
                        status == STATUS_APPROVED && canView -> {
                            onGranted()
                        }
                        status == STATUS_PENDING -> {
                            NiceDialog.alert(activity, "⏳", "已申请访问",
                                "您已提交访问申请，正在等待编委会的审核结果。\n\n审核通过后会在「系统消息」里通知您，届时即可查看世系图和册谱。",
                                "知道了") { onBlocked?.invoke() }
                        }
                        status == STATUS_REJECTED -> {
                            val reason = (data?.get("rejectReason") as? String) ?: ""
                            // The rejection reason is inserted only when the server sent a
                            // non-empty one.
                            val msg = if (reason.isEmpty()) "编委会拒绝了您上次的浏览申请。\n\n如仍有需要，可以重新提交申请。"
                                      else "编委会拒绝了您上次的浏览申请。\n\n拒绝理由：$reason\n\n如仍有需要，可以重新提交申请。"
                            // The reapply button passes onBlocked as the form's callback. After a
                            // submit or a cancel the caller therefore gets onBlocked and not
                            // onGranted, and has to check again to gain access.
                            NiceDialog.tri(activity, "🔒", "申请被拒绝",
                                msg,
                                "重新申请", { showApplyDialog(activity, familyId) { onBlocked?.invoke() } },
                                "返回", { onBlocked?.invoke() })
                        }
                        status == STATUS_APPROVED && !canView -> {
                            // An approval with canView false is shown as expired. The server's
                            // statusText is used as the first line when it is present.
                            NiceDialog.tri(activity, "⌛", "浏览授权已过期",
                                (statusText.ifEmpty { "您的浏览授权已过期" }) + "\n\n可以重新提交申请。",
                                "重新申请", { showApplyDialog(activity, familyId) { onBlocked?.invoke() } },
                                "返回", { onBlocked?.invoke() })
                        }
                        else -> {
                            // STATUS_NONE 等其他状态（从未申请）
                            NiceDialog.confirm(activity, "🔐", "需要申请浏览",
                                "《家谱》的世系图和册谱需要编委会授权后才能查看。\n\n提交申请后，编委会会收到通知并进行审核，\n审核结果会通过「系统消息」通知您。",
                                "去申请", { showApplyDialog(activity, familyId) { onBlocked?.invoke() } },
                                "暂不", { onBlocked?.invoke() })
                        }
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                activity.runOnUiThread { onGranted() }
            }
        })
    }

    /** Title: 申请浏览家谱 */
    fun showApplyDialog(activity: Activity, familyId: Long, onSubmitted: () -> Unit) {
        // Returns without calling onSubmitted, so a caller waiting on it gets no callback for a
        // finishing or destroyed activity.
        if (activity.isFinishing || activity.isDestroyed) return

        val d = activity.resources.displayMetrics.density
        // Converts dp to pixels with truncation, for example dp(22) at density 2.75 gives 60.5,
        // which becomes 60.
        fun dp(v: Int): Int = (v * d).toInt()
        // ARGB literals with a high alpha byte do not fit in Int, so they are written as Long and
        // converted.
        val accent = 0xff8d6e63.toInt()
        val titleColor = 0xff3e2723.toInt()
        val subtitleColor = 0xff999999.toInt()

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val card = LinearLayout(activity).also {
            it.orientation = LinearLayout.VERTICAL
            it.setPadding(dp(22), dp(22), dp(22), dp(16))
            it.background = GradientDrawable().also { g ->
                g.setColor(0xffffffff.toInt())
                g.cornerRadius = dp(20).toFloat()
            }
        }

        // 顶部图标 🔐
        card.addView(TextView(activity).also {
            it.text = "🔐"
            it.textSize = 20f
            it.gravity = Gravity.CENTER
            it.background = GradientDrawable().also { g ->
                g.setColor(0xfff7f3ee.toInt())
                g.shape = GradientDrawable.OVAL
            }
            it.layoutParams = LinearLayout.LayoutParams(dp(52), dp(52)).also { lp -> lp.gravity = Gravity.CENTER_HORIZONTAL }
        })
        // 标题
        card.addView(TextView(activity).also {
            it.text = "申请浏览家谱"
            it.textSize = 17f
            it.setTextColor(titleColor)
            it.setTypeface(null, android.graphics.Typeface.BOLD)
            it.gravity = Gravity.CENTER
            it.setPadding(0, dp(12), 0, 0)
        })
        // 副标题
        card.addView(TextView(activity).also {
            it.text = "世系图与册谱需编委会授权后才能查看\n请填写真实信息，方便编委会核对身份"
            it.textSize = 12.5f
            it.setTextColor(subtitleColor)
            it.gravity = Gravity.CENTER
            it.setLineSpacing(dp(3).toFloat(), 1.0f)
            it.setPadding(dp(2), dp(6), dp(2), dp(18))
        })

        // —— 输入区 ——————————————————————————————————————————
        val etRealName  = addField(card, activity, accent, ::dp, "真实姓名",  "请输入真实姓名",      true,  20,  SessionManager(activity).nickname, false)
        val etPhone     = addField(card, activity, accent, ::dp, "手机号",    "请输入手机号",        true,  11,  SessionManager(activity).phone, true)
        val etReason    = addField(card, activity, accent, ::dp, "申请理由（选填）", "例如：我是 XX 公第 5 世孙，想核对自家支系", false, 400, null, false)

        // —— 提交按钮 ————————————————————————————————————————
        card.addView(TextView(activity).also {
            it.text = "提交申请"
            it.textSize = 15f
            it.setTextColor(0xffffffff.toInt())
            it.gravity = Gravity.CENTER
            it.setTypeface(null, android.graphics.Typeface.BOLD)
            it.setPadding(0, dp(13), 0, dp(13))
            it.background = GradientDrawable().also { g ->
                g.setColor(accent)
                g.cornerRadius = dp(24).toFloat()
            }
            it.isClickable = true
            it.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).also { lp -> lp.topMargin = dp(4) }
            // Checks run in order and stop at the first failure with a toast, leaving the dialog
            // open. The phone must be exactly 11 digits starting with 1: "12345678901" passes,
            // while "1234567890" (10 digits) fails.
            it.setOnClickListener {
                val realName = etRealName.text.toString().trim()
                val phone    = etPhone.text.toString().trim()
                val reason   = etReason.text.toString().trim()

                if (realName.isEmpty())      { toast(activity, "请填写真实姓名"); return@setOnClickListener }
                if (phone.isEmpty())         { toast(activity, "请填写手机号");   return@setOnClickListener }
                if (!phone.matches(Regex("^1\\d{10}$"))) { toast(activity, "手机号格式不正确"); return@setOnClickListener }
                // 理由选填，最长 400（由 EditText 过滤器兜底，这里再兜一层）
                if (reason.length > 400)     { toast(activity, "申请理由最多 400 字"); return@setOnClickListener }

                dialog.dismiss()
                submit(activity, familyId, realName, phone, reason, onSubmitted)
            }
        })

        // 取消
        card.addView(TextView(activity).also {
            it.text = "取消"
            it.textSize = 13.5f
            it.setTextColor(subtitleColor)
            it.gravity = Gravity.CENTER
            it.setPadding(0, dp(13), 0, dp(2))
            it.isClickable = true
            // The cancel button calls onSubmitted itself because dismiss alone would not trigger
            // the cancel listener.
            it.setOnClickListener { dialog.dismiss(); onSubmitted() }
        })

        val root = FrameLayout(activity).also {
            it.setPadding(dp(26), 0, dp(26), 0)
            it.addView(card, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).also { lp -> lp.gravity = Gravity.CENTER })
        }
        dialog.setContentView(root)
        dialog.setCanceledOnTouchOutside(true)
        // Back press and touches outside the card cancel the dialog, and this listener reports
        // those cases through the same callback.
        dialog.setOnCancelListener { onSubmitted() }
        dialog.window?.also {
            // A transparent window background leaves only the rounded white card visible over the
            // dimmed screen.
            it.setBackgroundDrawable(ColorDrawable(0x00000000))
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            it.setDimAmount(0.45f)
        }
        dialog.show()
    }

    // (card, activity, 标签颜色, dp, 标签, hint, 单行, 最大长度, 预填, 是否电话号码) -> EditText
    private fun addField(
        card: LinearLayout,
        activity: Activity,
        accent: Int,
        dp: (Int) -> Int,
        label: String,
        hint: String,
        singleLine: Boolean,
        maxLen: Int,
        prefill: String?,
        numeric: Boolean
    ): EditText {
        // 标签
        card.addView(TextView(activity).also {
            it.text = label
            it.textSize = 12.5f
            it.setTextColor(accent)
            it.setPadding(dp(2), 0, 0, dp(6))
        })
        // 输入框
        val et = EditText(activity).also {
            it.hint = hint
            // A single-line field stays on one line. Otherwise the field grows from 2 to 4 lines,
            // with text starting at the top left.
            if (singleLine) it.setSingleLine() else { it.minLines = 2; it.maxLines = 4; it.gravity = Gravity.TOP or Gravity.START }
            if (numeric) it.inputType = InputType.TYPE_CLASS_PHONE
            // The length cap applies while typing and pasting. The submit handler checks the
            // reason's length again.
            it.filters = arrayOf(InputFilter.LengthFilter(maxLen))
            if (!prefill.isNullOrEmpty()) {
                it.setText(prefill)
                // Places the cursor after the prefilled text.
                it.setSelection(prefill.length)
            }
            it.styleInput(activity, dp)
        }
        et.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).also { lp -> lp.bottomMargin = dp(14) }
        card.addView(et)
        return et
    }

    /**
     * Padding is set after the background resource because setting a background can replace the
     * view's padding with the drawable's own padding.
     */
    private fun EditText.styleInput(activity: Activity, dp: (Int) -> Int) {
        setBackgroundResource(R.drawable.bg_apply_input)
        val p = dp(12)
        setPadding(p, dp(10), p, dp(10))
        setTextColor(activity.getColor(R.color.dark_brown))
        setHintTextColor(0xff9e9e9e.toInt())
        textSize = 14f
    }

    private fun submit(
        activity: Activity,
        familyId: Long,
        realName: String,
        phone: String,
        reason: String,
        onSubmitted: () -> Unit
    ) {
        // The user id is read from the session at submit time, not when the dialog was opened.
        val body: Map<String, Any> = mapOf(
            "familyId" to familyId,
            "userId" to SessionManager(activity).userId,
            "realName" to realName,
            "phone" to phone,
            "reason" to reason
        )
        RetrofitClient.api.familyViewApply(body).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val resp = response.body()
                activity.runOnUiThread {
                    // Success and failure both call onSubmitted, so the caller moves on whatever
                    // the outcome, and only the toast tells them apart.
                    if (resp != null && resp["code"] == 200.0) {
                        toast(activity, "申请已提交，等待编委会审核")
                        onSubmitted()
                    } else {
                        // Shows the server's msg field when present, otherwise a generic failure
                        // text.
                        val msg = if (resp != null) resp["msg"]?.toString() ?: "提交失败" else "提交失败"
                        toast(activity, msg)
                        onSubmitted()
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                // A transport failure also ends with onSubmitted, after a toast that includes the
                // exception message.
                activity.runOnUiThread { toast(activity, "网络错误：" + t.message); onSubmitted() }
            }
        })
    }

    /** 检查 API 是否返回 403 */
    fun isDenied(result: Map<String, Any>?): Boolean {
        // Only a Double code equal to 403 counts. A null map, a missing code or an Integer 403
        // returns false.
        val c = result?.get("code")
        return c is Double && c.toInt() == 403
    }

    /**
     * Short toasts tied to the given activity, used by validation, submit results and network
     * errors.
     */
    private fun toast(activity: Activity, msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }
}
