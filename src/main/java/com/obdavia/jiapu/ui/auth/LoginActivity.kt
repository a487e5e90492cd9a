/*
 * Runs the sign-in screen, where a user logs in with a phone number plus either a password or an
 * SMS code. Button taps and focus changes send requests through RetrofitClient.api. On success,
 * doLogin stores the session, opens the main screen or any pending tree page, and finishes. A
 * phone lookup, cached in checkedPhone and checkedPhoneRegistered, and the login and code replies
 * can each show the unregistered dialog, which leads to openRegister. registerLauncher then either
 * passes an auto-login back to the caller or fills in the returned phone number.
 */
package com.obdavia.jiapu.ui.auth

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.MainActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityLoginBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.family.FamilyDetailActivity
import com.obdavia.jiapu.ui.home.MasterDetailActivity
import com.obdavia.jiapu.util.AgreementRow
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * Only the two switch methods set this. doLogin reads it to decide whether to send a code or a
     * password, and it starts false, so a password is expected until the code tab is tapped.
     */
    private var isCodeMode = false
    /**
     * Holds the latest timer so that onDestroy can cancel it. Starting a new countdown overwrites
     * this reference.
     */
    private var countDownTimer: CountDownTimer? = null

    // 点击或聚焦密码框时查手机号是否注册；未注册弹框。
    // 缓存最近查过的手机号及其是否已注册（查询失败不缓存，下次重新查）
    private var checkedPhone = ""
    /**
     * Defaults to true, so an empty cache never triggers the dialog. An empty checkedPhone also
     * never matches a phone, because a lookup needs exactly 11 characters.
     */
    private var checkedPhoneRegistered = true

    /**
     * Created as a property initializer, because the activity result API requires registration
     * before the activity is started. Any result other than RESULT_OK is ignored.
     */
    private val registerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        // Comparing with == true turns a missing intent or extra into false.
        val autoLogin = result.data?.getBooleanExtra("auto_login", false) == true
        val needFillProfile = result.data?.getBooleanExtra("need_fill_profile", false) == true
        if (autoLogin) {
            // 注册后已自动登录 → 把是否需填资料、是否立即提醒回传给调用方
            val showReminderNow = result.data?.getBooleanExtra("show_reminder_now", false) == true
            // The caller gets the same two flags as MainActivity, set before finish() returns to
            // it.
            setResult(RESULT_OK, Intent().apply {
                putExtra("need_fill_profile", needFillProfile)
                putExtra("show_reminder_now", showReminderNow)
            })
            // 本页是任务根时自行拉起 MainActivity，否则回到运行中的主页（onNewIntent），两者都带上这两项
            try {
                // If this page is the task root, a new cleared task is started. Otherwise an
                // existing MainActivity is brought back to the top without being recreated.
                startActivity(Intent(this, MainActivity::class.java).setFlags(
                    if (isTaskRoot) Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    else Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("need_fill_profile", needFillProfile).putExtra("show_reminder_now", showReminderNow))
            } catch (_: Exception) {}
            finish()
            return@registerForActivityResult
        }
        // 收到注册页回传的手机号 → 自动填入并聚焦密码
        result.data?.getStringExtra("phone")?.takeIf { it.isNotEmpty() }?.let {
            binding.etLoginPhone.setText(it)
            // Puts the cursor after the last digit.
            binding.etLoginPhone.setSelection(it.length)
            binding.etLoginPassword.requestFocus()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root, handleIme = false)

        binding.ivBack.setOnClickListener { finish() }

        // 切换登录方式
        binding.tvTabPassword.setOnClickListener { switchToPasswordMode() }
        binding.tvTabCode.setOnClickListener { switchToCodeMode() }

        // 去注册（带入当前手机号；取消注册时注册页会回传手机号自动填入）
        binding.tvToRegister.setOnClickListener {
            // Passes the trimmed text as typed; openRegister only forwards it when it has 11
            // characters.
            openRegister(binding.etLoginPhone.text.toString().trim())
        }

        // 忘记密码
        binding.tvForgotPassword.setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }

        // 获取验证码（登录用途）
        binding.tvLoginGetCode.setOnClickListener {
            val phone = binding.etLoginPhone.text.toString().trim()
            // Only the length is checked, not whether the characters are digits.
            if (phone.length != 11) {
                Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            RetrofitClient.api.sendCode(phone, "login").enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    val resp = response.body()
                    runOnUiThread {
                        // The reply code is compared with the Double 200.0, so a Double 200
                        // matches but an Integer 200 would not.
                        if (resp != null && resp["code"] == 200.0) {
                            Toast.makeText(this@LoginActivity, "验证码已发送", Toast.LENGTH_SHORT).show()
                            // The countdown starts only after a confirmed send, so a failed
                            // request leaves the button usable.
                            startCountDown(binding.tvLoginGetCode)
                        } else {
                            // If the body is null or has no msg, the fallback text is used, which
                            // never counts as an unregistered message.
                            val msg = resp?.get("msg")?.toString() ?: "发送失败"
                            // 后端报未注册 → 直接弹“没有注册”框
                            if (isUnregisteredMsg(msg)) {
                                showUnregisteredDialog(phone)
                            } else {
                                Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                    runOnUiThread {
                        Toast.makeText(this@LoginActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }

        // 登录（后端报未注册时再弹框）
        binding.btnLogin.setOnClickListener {
            doLogin()
        }

        // 同意用户协议
        AgreementRow.bind(this, binding.cbAgree, binding.tvAgreement)

        setupImeAutoScroll()
    }

    private fun setupImeAutoScroll() {
        val scrollOnFocus = fun(v: View, hasFocus: Boolean) {
            if (hasFocus) {
                // Waits 280 ms before scrolling, and skips the scroll if the activity is finishing
                // or destroyed by then. It scrolls the root down by the first child's full height,
                // which goes as far down as the scroll view allows.
                binding.root.postDelayed({
                    if (isFinishing || isDestroyed) return@postDelayed
                    val content = binding.root.getChildAt(0)
                    content?.let { binding.root.smoothScrollTo(0, it.height) }
                }, 280)
            }
        }
        binding.etLoginPhone.setOnFocusChangeListener { v, hasFocus -> scrollOnFocus(v, hasFocus) }
        // A view keeps only one focus listener, so this listener is replaced further down by one
        // that also scrolls.
        binding.etLoginPassword.setOnFocusChangeListener { v, hasFocus -> scrollOnFocus(v, hasFocus) }
        // 点击或聚焦密码框时也查注册（有缓存避免重复查询）
        binding.etLoginPassword.setOnClickListener { maybePromptUnregistered() }
        binding.etLoginPassword.setOnFocusChangeListener { v, hasFocus ->
            scrollOnFocus(v, hasFocus); if (hasFocus) maybePromptUnregistered()
        }
        binding.etLoginCode.setOnFocusChangeListener { v, hasFocus -> scrollOnFocus(v, hasFocus) }
    }

    private fun doLogin() {
        if (!binding.cbAgree.isChecked) {
            // The dialog callback runs doLogin again. If the box is still unchecked at that point,
            // it stops here once more.
            AgreementRow.showAgreeDialog(this, binding.cbAgree, binding.tvAgreement, "登录") {
                doLogin()
            }
            return
        }
        val phone = binding.etLoginPhone.text.toString().trim()
        if (phone.isEmpty()) {
            Toast.makeText(this, "请填写手机号", Toast.LENGTH_SHORT).show()
            return
        }
        if (phone.length != 11) {
            Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show()
            return
        }

        // Phone and code are trimmed, but the password is sent exactly as typed.
        val params: Map<String, String> = if (isCodeMode) {
            val code = binding.etLoginCode.text.toString().trim()
            if (code.isEmpty()) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
                return
            }
            // Only the length is checked: "12345a" passes this test.
            if (code.length != 6) {
                Toast.makeText(this, "验证码为6位数字", Toast.LENGTH_SHORT).show()
                return
            }
            mapOf("phone" to phone, "code" to code)
        } else {
            val password = binding.etLoginPassword.text.toString()
            if (password.isEmpty()) {
                Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
                return
            }
            mapOf("phone" to phone, "password" to password)
        }

        // Disabled to block a second submit while the request is running. Both callbacks turn it
        // back on.
        binding.btnLogin.isEnabled = false
        RetrofitClient.api.login(params).enqueue(object : Callback<Map<String, Any>> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                runOnUiThread { binding.btnLogin.isEnabled = true }
                val body = response.body()
                if (body != null && body["code"] == 200.0) {
                    val data = body["data"] as? Map<String, Any>
                    // The id comes back as a Double, so 42.0 becomes 42L. A missing or non-numeric
                    // id becomes -1.
                    val id = (data?.get("id") as? Double)?.toLong() ?: -1L
                    // This shadows the typed phone and falls back to it when the reply has no
                    // phone string.
                    val phone = data?.get("phone") as? String ?: phone
                    val nickname = data?.get("nickname") as? String ?: ""
                    val token = data?.get("token") as? String ?: ""
                    // The session is saved before the expired-token flag is reset, so any request
                    // after the reset can use the new token.
                    SessionManager(this@LoginActivity).saveLogin(id, phone, nickname, token)
                    // token 已就位，重置过期标记
                    com.obdavia.jiapu.network.RetrofitClient.resetTokenExpiredFlag()
                    val migrated = data?.get("migrated") as? Boolean ?: false
                    runOnUiThread {
                        val toastMsg = if (migrated) {
                            "老账号已启用，以后请用刚才输入的密码登录"
                        } else {
                            "登录成功"
                        }
                        Toast.makeText(this@LoginActivity, toastMsg, Toast.LENGTH_LONG).show()
                        // 本页是任务根时新开任务拉起 MainActivity
                        if (isTaskRoot) {
                            try {
                                val startIntent = Intent(this@LoginActivity, MainActivity::class.java)
                                    .setFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    )
                                startActivity(startIntent)
                            } catch (_: Exception) {}
                        }
                        // 拉起被暂存的主谱页
                        val pendingMasterId = intent?.getLongExtra("pendingMasterId", 0L) ?: 0L
                        if (pendingMasterId > 0L) {
                            try {
                                startActivity(Intent(this@LoginActivity, MasterDetailActivity::class.java)
                                    .putExtra("masterId", pendingMasterId))
                            } catch (_: Exception) {}
                        }
                        // 拉起被暂存的分谱页
                        val pendingFamilyId = intent?.getLongExtra("pendingFamilyId", 0L) ?: 0L
                        if (pendingFamilyId > 0L) {
                            try {
                                startActivity(Intent(this@LoginActivity, FamilyDetailActivity::class.java)
                                    .putExtra("familyId", pendingFamilyId))
                            } catch (_: Exception) {}
                        }
                        // No extras are set, unlike the auto-login path in registerLauncher.
                        setResult(RESULT_OK)
                        finish()
                    }
                } else {
                    val msg = body?.get("msg")?.toString() ?: "登录失败"
                    runOnUiThread {
                        // Here phone is the number that was typed, not the one returned by the
                        // server.
                        if (isUnregisteredMsg(msg)) showUnregisteredDialog(phone)
                        else Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread {
                    binding.btnLogin.isEnabled = true
                    Toast.makeText(this@LoginActivity, "网络错误：${t.message}", Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Uses substring matching, so any message containing either phrase opens the dialog instead of
     * a toast.
     */
    private fun isUnregisteredMsg(msg: String): Boolean =
        msg.contains("未注册") || msg.contains("没有注册")

    // 检查手机号是否已注册。只有查到明确“未注册(exists==false)”才弹框；
    // 查询失败/网络异常/无结果一律不阻断不弹新增。已注册静默放行(缓存后不再查)。
    @Suppress("UNCHECKED_CAST")
    private fun maybePromptUnregistered() {
        val phone = binding.etLoginPhone.text.toString().trim()
        // Numbers that are not 11 characters are neither looked up nor cached.
        if (phone.length != 11) return
        // 已查过该号：复用缓存结果，缓存为“未注册”时再次弹框
        if (phone == checkedPhone) {
            if (!checkedPhoneRegistered) showUnregisteredDialog(phone)
            return
        }
        RetrofitClient.api.phoneExists(phone).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                // These early returns leave the cache unchanged, so the next click or focus sends
                // the lookup again.
                val body = response.body() ?: return
                if (body["code"] != 200.0) return // 接口异常不阻断,不弹新增
                val data = body["data"] as? Map<String, Any> ?: return
                // A missing or non-Boolean exists counts as registered, so no dialog appears.
                val exists = data["exists"] as? Boolean ?: true
                checkedPhone = phone
                checkedPhoneRegistered = exists
                // 只有明确查到未注册才弹框(已注册/任何异常都不弹新增)
                if (!exists) {
                    runOnUiThread {
                        // The dialog only shows if the field still holds the number that was
                        // looked up, so edits made while waiting suppress it.
                        if (binding.etLoginPhone.text.toString().trim() == phone) {
                            showUnregisteredDialog(phone)
                        }
                    }
                }
            }
            // Does nothing, so the cache stays as it was.
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                // 不阻断登录、不弹新增框;不缓存,下次输入框重新查
            }
        })
    }

    private fun showUnregisteredDialog(phone: String) {
        // Confirming the dialog registers the number that triggered it, not whatever the field
        // currently holds.
        UnregisteredDialog.show(this, phone) { openRegister(phone) }
    }

    // 手机号为 11 位才带入（带 “phone” extra）；否则“去注册”不带号
    private fun openRegister(phone: String = "") {
        // Forwards invite, pendingFamilyId and pendingMasterId from the launching intent, skipping
        // empty or non-positive values, so registration can continue the same flow.
        val it = Intent(this, RegisterActivity::class.java)
        intent?.getStringExtra("invite")?.takeIf { x -> x.isNotEmpty() }?.let { x ->
            it.putExtra("invite", x)
        }
        val pendingFamilyId = intent?.getLongExtra("pendingFamilyId", 0L) ?: 0L
        if (pendingFamilyId > 0L) it.putExtra("pendingFamilyId", pendingFamilyId)
        val pendingMasterId = intent?.getLongExtra("pendingMasterId", 0L) ?: 0L
        if (pendingMasterId > 0L) it.putExtra("pendingMasterId", pendingMasterId)
        // For example, "1381234" is not passed on, while an 11-character number is.
        if (phone.length == 11) it.putExtra("phone", phone)
        registerLauncher.launch(it)
    }

    /**
     * The active tab uses brown 18sp text and the inactive tab grey 16sp. Swapping which input is
     * visible keeps the text already typed in the other one.
     */
    private fun switchToPasswordMode() {
        binding.tvTabPassword.setTextColor(getColor(R.color.primary_brown))
        binding.tvTabPassword.textSize = 18f
        binding.tvTabCode.setTextColor(getColor(R.color.gray_text))
        binding.tvTabCode.textSize = 16f

        binding.tilPassword.visibility = View.VISIBLE
        binding.llCodeContainer.visibility = View.GONE
        isCodeMode = false
    }

    private fun switchToCodeMode() {
        binding.tvTabCode.setTextColor(getColor(R.color.primary_brown))
        binding.tvTabCode.textSize = 18f
        binding.tvTabPassword.setTextColor(getColor(R.color.gray_text))
        binding.tvTabPassword.textSize = 16f

        binding.tilPassword.visibility = View.GONE
        binding.llCodeContainer.visibility = View.VISIBLE
        isCodeMode = true
    }

    /**
     * Locks the button for 60 seconds, updating once a second. Integer division shows 59,999 ms as
     * "59秒后重试", and onFinish restores the button's text, color and enabled state.
     */
    fun startCountDown(button: TextView) {
        button.isEnabled = false
        button.setTextColor(0xFF888888.toInt())
        countDownTimer = object : CountDownTimer(60_000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                button.text = "${millisUntilFinished / 1000}秒后重试"
            }
            override fun onFinish() {
                button.isEnabled = true
                button.setTextColor(getColor(R.color.primary_brown))
                button.text = "获取验证码"
            }
        }.start()
    }

    /**
     * Cancelling stops later ticks or onFinish from updating the button after the activity is
     * gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }
}
