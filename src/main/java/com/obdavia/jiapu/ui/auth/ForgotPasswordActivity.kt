/*
 * Resets a password by phone. The user first requests an SMS code, then submits the phone, the
 * code and a confirmed new password. Both requests go through RetrofitClient.api and read the
 * reply as a Gson map: code 200 means success, and any other reply shows the server's msg or a
 * fallback text. The code button is disabled while its request is pending and then for a 60-second
 * CountDownTimer, which resetGetCodeButton and onDestroy cancel.
 */
package com.obdavia.jiapu.ui.auth

import com.obdavia.jiapu.network.enqueue
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityForgotPasswordBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotPasswordActivity : AppCompatActivity() {

    private lateinit var binding: ActivityForgotPasswordBinding
    /**
     * Holds the latest countdown so that resetGetCodeButton and onDestroy can stop it. It stays
     * null until the first successful send.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityForgotPasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        binding.ivBack.setOnClickListener { finish() }

        // ── 发送验证码 ────────────────────────────────────────────
        binding.tvGetCode.setOnClickListener {
            val phone = binding.etPhone.text.toString().trim()
            // The phone must be exactly 11 digits beginning with 1. Ten digits, or a leading 2,
            // fails and no request is sent.
            if (!phone.matches(Regex("1\\d{10}"))) {
                Toast.makeText(this, "请输入正确的11位手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Disabled before the call so repeated taps cannot send several requests. Every reply
            // path either starts the countdown or re-enables the button through
            // resetGetCodeButton.
            binding.tvGetCode.isEnabled = false
            binding.tvGetCode.setTextColor(Color.GRAY)
            binding.tvGetCode.text = "发送中…"

            RetrofitClient.api.sendCode(phone, "reset")
                .enqueue(object : Callback<Map<String, Any>> {
                    override fun onResponse(
                        call: Call<Map<String, Any>>,
                        response: Response<Map<String, Any>>
                    ) {
                        runOnUiThread {
                            val body = response.body()
                            // Gson stores JSON numbers in a Map<String, Any> as Double, so the
                            // code is compared with 200.0. An Int 200 would not be equal.
                            if (body != null && body["code"] == 200.0) {
                                Toast.makeText(this@ForgotPasswordActivity, "验证码已发送至您的手机", Toast.LENGTH_SHORT).show()
                                startCountDown(binding.tvGetCode)
                            } else {
                                resetGetCodeButton()
                                // A null body, as on a non-2xx HTTP status, shows the fallback
                                // text. Otherwise any msg value is shown through toString.
                                val msg = body?.get("msg")?.toString() ?: "发送失败，请稍后重试"
                                Toast.makeText(this@ForgotPasswordActivity, msg, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                        runOnUiThread {
                            resetGetCodeButton()
                            Toast.makeText(this@ForgotPasswordActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
        }

        // ── 提交重置 ──────────────────────────────────────────────
        binding.btnSubmit.setOnClickListener {
            // The passwords are not trimmed, so leading or trailing spaces count toward the length
            // check and the match check.
            val phone    = binding.etPhone.text.toString().trim()
            val code     = binding.etCode.text.toString().trim()
            val newPwd   = binding.etNewPassword.text.toString()
            val confirm  = binding.etConfirmPassword.text.toString()

            // The checks run in order and only the first failing one is shown. For example, a
            // 5-character password that also differs from the confirmation reports only the length
            // error.
            when {
                phone.isEmpty() || code.isEmpty() || newPwd.isEmpty() || confirm.isEmpty() ->
                    Toast.makeText(this, "请填写完整信息", Toast.LENGTH_SHORT).show()
                !phone.matches(Regex("1\\d{10}")) ->
                    Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show()
                newPwd.length < 6 ->
                    Toast.makeText(this, "密码至少 6 位", Toast.LENGTH_SHORT).show()
                newPwd != confirm ->
                    Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show()
                else -> {
                    // Re-enabled in every reply path, including success just before finish closes
                    // the screen, so a failed reset can be submitted again.
                    binding.btnSubmit.isEnabled = false
                    RetrofitClient.api.resetPassword(
                        mapOf("phone" to phone, "code" to code, "newPassword" to newPwd)
                    ).enqueue(object : Callback<Map<String, Any>> {
                        override fun onResponse(
                            call: Call<Map<String, Any>>,
                            response: Response<Map<String, Any>>
                        ) {
                            runOnUiThread {
                                binding.btnSubmit.isEnabled = true
                                val body = response.body()
                                if (body != null && body["code"] == 200.0) {
                                    Toast.makeText(this@ForgotPasswordActivity, "密码重置成功，请用新密码登录", Toast.LENGTH_LONG).show()
                                    finish()
                                } else {
                                    val msg = body?.get("msg")?.toString() ?: "重置失败，请稍后重试"
                                    Toast.makeText(this@ForgotPasswordActivity, msg, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                        override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                            runOnUiThread {
                                binding.btnSubmit.isEnabled = true
                                Toast.makeText(this@ForgotPasswordActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    })
                }
            }
        }
    }

    private fun resetGetCodeButton() {
        // Stops any countdown so its later onTick or onFinish cannot overwrite the restored label.
        countDownTimer?.cancel()
        binding.tvGetCode.isEnabled = true
        binding.tvGetCode.setTextColor(
            getColor(R.color.primary_brown)
        )
        binding.tvGetCode.text = "获取验证码"
    }

    private fun startCountDown(button: TextView) {
        button.isEnabled = false
        button.setTextColor(Color.GRAY)
        // Fires every second for 60 seconds. onTick shows whole seconds left by integer division,
        // so 59,400 ms remaining shows 59.
        countDownTimer = object : CountDownTimer(60_000, 1_000) {
            override fun onTick(millisUntilFinished: Long) {
                button.text = "${millisUntilFinished / 1000}秒后重试"
            }
            // Restores the same enabled state, color and label that resetGetCodeButton sets.
            override fun onFinish() {
                button.isEnabled = true
                button.setTextColor(getColor(R.color.primary_brown))
                button.text = "获取验证码"
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so it no longer updates the views of the destroyed screen.
        countDownTimer?.cancel()
    }
}
