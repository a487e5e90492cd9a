/*
 * Runs the account registration screen. If it is opened from a link while a session already
 * exists, it passes the link's query values on to the main screen and closes. Otherwise it
 * prefills the invite code and phone number, sends an SMS code with a 60-second cooldown, checks
 * the form, and posts the registration. After a successful registration it logs in with the same
 * credentials. Every exit returns RESULT_OK to the caller, with extras that tell the caller
 * whether login happened automatically or which phone number to use for a manual login.
 */
package com.obdavia.jiapu.ui.auth

import com.obdavia.jiapu.network.enqueue
import android.os.Bundle
import android.os.CountDownTimer
import android.content.Intent
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.MainActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityRegisterBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.AgreementRow
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRegisterBinding
    /**
     * Kept so onDestroy can cancel it; each startCountDown call replaces the reference, and the
     * button stays disabled while a countdown runs.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        binding.ivBack.setOnClickListener { finish() }

        // 若以链接参数进入已登录：回转 Main
        if (intent?.data != null && SessionManager(this).isLoggedIn()) {
            val invite = intent?.data?.getQueryParameter("invite")
                ?: intent?.data?.getQueryParameter("code")
            val familyIdAny = intent?.data?.getQueryParameter("id")
                ?: intent?.data?.getQueryParameter("familyId")
            val toMain = Intent(this, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on the back stack and
                // removes the activities above it.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                if (!invite.isNullOrEmpty()) putExtra("invite", invite)
                // Non-numeric ids still produce an extra, set to 0L; for example id=abc gives
                // familyId 0.
                if (!familyIdAny.isNullOrEmpty()) putExtra("familyId", familyIdAny.toLongOrNull() ?: 0L)
                val masterId = intent?.data?.getQueryParameter("masterId")
                if (!masterId.isNullOrEmpty()) putExtra("masterId", masterId.toLongOrNull() ?: 0L)
            }
            startActivity(toMain)
            finish()
            return
        }

        // 预填邀请码
        prefillInviteCode()

        // 若从登录页带过来的号码则预回填
        intent?.getStringExtra("phone")?.let { pre ->
            val digits = pre.trim()
            // Only an exactly 11-character trimmed value fills the field, and only when the field
            // is empty. The cursor is then moved to the end.
            if (digits.length == 11 && binding.etPhone.text.isNullOrEmpty()) {
                binding.etPhone.setText(digits)
                binding.etPhone.setSelection(digits.length)
            }
        }

        // 获取验证码
        binding.tvGetCode.setOnClickListener {
            val phone = binding.etPhone.text.toString().trim()
            // Only the length is checked here, so the server receives any 11-character input.
            if (phone.length != 11) {
                Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            RetrofitClient.api.sendCode(phone, "register")
                .enqueue(object : Callback<Map<*, *>> {
                    override fun onResponse(call: Call<Map<*, *>>, response: Response<Map<*, *>>) {
                        val body = response.body()
                        // Marshals the UI work onto the main thread, whatever thread delivers the
                        // callback.
                        runOnUiThread {
                            // The status is compared to the Double 200.0, so a success code parsed
                            // as an integer would not match.
                            if (body != null && body["code"] == 200.0) {
                                Toast.makeText(this@RegisterActivity, "验证码已发送", Toast.LENGTH_SHORT).show()
                                startCountDown(binding.tvGetCode)
                                return@runOnUiThread
                            }
                            val msg = body?.get("msg")?.toString() ?: "发送失败"
                            // A failure message saying the phone is already registered leads to
                            // the dialog instead of a toast.
                            if (isRegisteredMsg(msg)) {
                                showRegisteredDialog(phone)
                            } else {
                                Toast.makeText(this@RegisterActivity, msg, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    override fun onFailure(call: Call<Map<*, *>>, t: Throwable) {
                        runOnUiThread {
                            Toast.makeText(this@RegisterActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
        }

        // 注册
        binding.btnRegister.setOnClickListener { doRegister() }

        AgreementRow.bind(this, binding.cbAgree, binding.tvAgreement)
    }

    /**
     * Plain substring match against the two phrasings of "already registered".
     */
    private fun isRegisteredMsg(msg: String): Boolean =
        msg.contains("已注册") || msg.contains("已经注册")

    private fun showRegisteredDialog(phone: String) {
        // On confirmation, hands the phone number back to the caller as the result and closes this
        // screen.
        PhoneTipDialog.registered(this, phone) {
            setResult(
                android.app.Activity.RESULT_OK,
                Intent().apply { putExtra("phone", phone) }
            )
            finish()
        }
    }

    private fun doRegister() {
        if (!binding.cbAgree.isChecked) {
            // Passes doRegister as the continuation, so agreeing in the dialog starts this method
            // again. The return ends the current pass.
            AgreementRow.showAgreeDialog(this, binding.cbAgree, binding.tvAgreement, "注册") { doRegister() }
            return
        }
        val phone = binding.etPhone.text.toString().trim()
        val code = binding.etCode.text.toString().trim()
        val pwd = binding.etPassword.text.toString()
        val confirm = binding.etConfirmPassword.text.toString()

        val surname = binding.etSurname.text.toString().trim()
        // Checks run in this order, and only the first failing check shows its toast.
        if (phone.isEmpty() || code.isEmpty() || pwd.isEmpty() || confirm.isEmpty()) {
            Toast.makeText(this, "请填写完整信息", Toast.LENGTH_SHORT).show()
            return
        }
        if (surname.isEmpty()) {
            Toast.makeText(this, "请填写姓氏", Toast.LENGTH_SHORT).show()
            binding.etSurname.requestFocus()
            return
        }
        if (phone.length != 11) {
            Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show()
            return
        }
        if (code.length != 6) {
            Toast.makeText(this, "验证码为6位数字", Toast.LENGTH_SHORT).show()
            return
        }
        if (pwd.length < 6) {
            Toast.makeText(this, "密码至少6位", Toast.LENGTH_SHORT).show()
            return
        }
        if (pwd != confirm) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show()
            return
        }

        // Disabled to stop a second submission. Each failure path below turns it back on, and on
        // success autoLogin turns it back on.
        binding.btnRegister.isEnabled = false
        val registerData = mutableMapOf(
            "phone" to phone,
            "code" to code,
            "password" to pwd,
            "surname" to surname,
            "inviteCode" to binding.etInviteCode.text.toString().trim()
        )
        val name = ""
        if (name.isNotEmpty()) registerData["name"] = name

        RetrofitClient.api.register(registerData)
            .enqueue(object : Callback<Map<*, *>> {
                override fun onResponse(call: Call<Map<*, *>>, response: Response<Map<*, *>>) {
                    val body = response.body()
                    // On success, the response is handed to autoLogin without switching threads,
                    // because autoLogin only enqueues another call.
                    if (body != null && body["code"] == 200.0) {
                        // giftQuota: 注册赠送的入谱名额
                        val data = body["data"] as? Map<*, *>
                        // The number arrives as a Double and is truncated to Int; for example 3.0
                        // becomes 3. A missing or non-numeric value becomes 0.
                        val giftQuota = (data?.get("giftQuota") as? Double)?.toInt() ?: 0
                        autoLogin(phone, pwd, giftQuota)
                        return
                    }
                    // Used when the body is missing or has no msg.
                    val errMsg = body?.get("msg")?.toString() ?: "注册失败，请重试"
                    runOnUiThread {
                        binding.btnRegister.isEnabled = true
                        if (isRegisteredMsg(errMsg)) {
                            showRegisteredDialog(phone)
                        } else {
                            Toast.makeText(this@RegisterActivity, errMsg, Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                override fun onFailure(call: Call<Map<*, *>>, t: Throwable) {
                    runOnUiThread {
                        binding.btnRegister.isEnabled = true
                        Toast.makeText(this@RegisterActivity, "网络错误：${t.message}", Toast.LENGTH_LONG).show()
                    }
                }
            })
    }

    /**
     * Signs in with the phone number and password just registered. giftQuota is only shown if this
     * login fails.
     */
    private fun autoLogin(phone: String, password: String, giftQuota: Int) {
        val loginData = mapOf("phone" to phone, "password" to password)
        RetrofitClient.api.login(loginData).enqueue(object : Callback<Map<*, *>> {
            override fun onResponse(call: Call<Map<*, *>>, response: Response<Map<*, *>>) {
                val body = response.body()
                if (body != null && body["code"] == 200.0) {
                    val data = body["data"] as? Map<*, *>
                    // A missing id becomes -1L, and a missing phone falls back to the number that
                    // was submitted.
                    val userId = (data?.get("id") as? Double)?.toLong() ?: -1L
                    val loginPhone = data?.get("phone") as? String ?: phone
                    val nickname = data?.get("nickname") as? String ?: ""
                    val token = data?.get("token") as? String ?: ""
                    SessionManager(this@RegisterActivity).saveLogin(userId, loginPhone, nickname, token)
                    // Called after the new session is saved.
                    RetrofitClient.resetTokenExpiredFlag()
                    runOnUiThread {
                        binding.btnRegister.isEnabled = true
                        // On this path no dialog appears, so the gift quota is never displayed.
                        // The caller receives auto_login=true and show_reminder_now=true.
                        setResult(
                            android.app.Activity.RESULT_OK,
                            Intent().apply {
                                putExtra("auto_login", true)
                                putExtra("need_fill_profile", false)
                                putExtra("show_reminder_now", true)
                            }
                        )
                        finish()
                    }
                } else {
                    runOnUiThread {
                        binding.btnRegister.isEnabled = true
                        // A non-200 login reply is treated like a network failure: registration
                        // still counts as done, and the user is asked to log in manually with this
                        // phone number.
                        showRegisterSuccessDialog(giftQuota, needFillProfile = false, manualLoginPhone = phone)
                    }
                }
            }

            override fun onFailure(call: Call<Map<*, *>>, t: Throwable) {
                runOnUiThread {
                    binding.btnRegister.isEnabled = true
                    showRegisterSuccessDialog(giftQuota, needFillProfile = false, manualLoginPhone = phone)
                }
            }
        })
    }

    /**
     * 注册成功告知弹窗，点击「知道了」后返回结果并关闭
     * giftQuota>0: 已赠入谱名额提示
     * manualLoginPhone: 非空时提示"请用手机号登录"，空时自动登录
     */
    private fun showRegisterSuccessDialog(
        giftQuota: Int,
        needFillProfile: Boolean,
        manualLoginPhone: String? = null
    ) {
        // The two message texts differ only in the closing login prompt. For example, with
        // giftQuota 5 and a phone number given, the message reads: success, 5 places gifted, each
        // family member uses one, please log in with that phone number. The quota sentence appears
        // only when giftQuota is above 0.
        val quotaMsg = if (manualLoginPhone != null) {
            buildString {
                append("恭喜，注册成功！")
                if (giftQuota > 0) {
                    append("\n\n已赠送 ")
                    append(giftQuota)
                    append(" 个入谱名额\n每添加一位家族成员消耗 1 个")
                }
                append("\n\n请用刚才的手机号登录")
            }
        } else {
            buildString {
                append("恭喜，注册成功！")
                if (giftQuota > 0) {
                    append("\n\n已赠送 ")
                    append(giftQuota)
                    append(" 个入谱名额\n每添加一位家族成员消耗 1 个")
                }
            }
        }
        AlertDialog.Builder(this)
            .setTitle(if (manualLoginPhone != null) "注册成功，请登录" else "注册成功")
            .setMessage(quotaMsg)
            .setCancelable(false)
            .setPositiveButton("知道了") { _, _ ->
                val result = Intent()
                // Manual path: auto_login=false plus the phone number. Otherwise: auto_login=true
                // plus needFillProfile.
                if (manualLoginPhone != null) {
                    result.putExtra("auto_login", false)
                    result.putExtra("phone", manualLoginPhone)
                } else {
                    result.putExtra("auto_login", true)
                    result.putExtra("need_fill_profile", needFillProfile)
                }
                setResult(android.app.Activity.RESULT_OK, result)
                finish()
            }
            .show()
    }

    private fun startCountDown(btn: TextView) {
        btn.isEnabled = false
        btn.setTextColor(android.graphics.Color.GRAY)
        // Runs for 60 seconds and ticks every second. The label uses whole seconds from integer
        // division; for example 42,500 ms remaining shows 42.
        countDownTimer = object : CountDownTimer(60_000, 1_000) {
            override fun onTick(millisUntilFinished: Long) {
                btn.text = "${millisUntilFinished / 1000}秒后重试"
            }
            override fun onFinish() {
                btn.isEnabled = true
                // Restores the button's enabled state and brand color once the time is up.
                btn.setTextColor(getColor(R.color.primary_brown))
                btn.text = "获取验证码"
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer so it does not update views after the activity is destroyed.
        countDownTimer?.cancel()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so prefillInviteCode reads the new one. The logged-in
        // redirect and the phone prefill do not run again here.
        setIntent(intent)
        prefillInviteCode()
    }

    private fun prefillInviteCode() {
        // Sources are tried in order: the "invite" extra, then the URI query parameter, then an
        // "invite=" pair in the URI fragment.
        var invite = intent?.getStringExtra("invite")?.trim().orEmpty()
        if (invite.isEmpty()) {
            intent?.data?.let { uri ->
                invite = uri.getQueryParameter("invite")?.trim().orEmpty()
                if (invite.isEmpty()) {
                    val fragment = uri.fragment
                    if (!fragment.isNullOrEmpty() && fragment.contains("invite=")) {
                        // Takes the text after "invite=" up to the next '&'; for example the
                        // fragment "a=1&invite=123&b=2" yields "123".
                        invite = fragment.substringAfter("invite=").substringBefore("&").trim()
                    }
                }
            }
        }
        // Only non-empty, all-digit codes are written. Something like "12a" leaves the field
        // unchanged.
        if (invite.isNotEmpty() && invite.all { it.isDigit() }) {
            binding.etInviteCode.setText(invite)
        }
    }
}
