package com.obdavia.jiapu.ui.auth

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import com.obdavia.jiapu.MainActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.network.ChatWebSocketManager
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.ui.auth.AccountKit.app
import com.obdavia.jiapu.ui.auth.AccountKit.awaitToast
import com.obdavia.jiapu.ui.auth.AccountKit.click
import com.obdavia.jiapu.ui.auth.AccountKit.dialogView
import com.obdavia.jiapu.ui.auth.AccountKit.find
import com.obdavia.jiapu.ui.auth.AccountKit.follow
import com.obdavia.jiapu.ui.auth.AccountKit.inDialog
import com.obdavia.jiapu.ui.auth.AccountKit.newPhone
import com.obdavia.jiapu.ui.auth.AccountKit.session
import com.obdavia.jiapu.ui.auth.AccountKit.start
import com.obdavia.jiapu.ui.auth.AccountKit.toast
import com.obdavia.jiapu.ui.auth.AccountKit.type
import com.obdavia.jiapu.util.PrivacyConsentManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Log in by password or SMS code, register (with an invite) and auto-login, reset the password. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {

    @Before
    fun setUp() {
        AccountKit.use()
        // Screens are started as they would be after the user has accepted the privacy terms.
        PrivacyConsentManager.markAgreed(app)
    }

    /**
     * The type argument picks the view class at the call site, e.g. v<CheckBox>(R.id.cb_agree).
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById(id)

    /**
     * Without this tick, login shows an agreement dialog instead of sending anything, as
     * mistakesKeepTheUserOut checks.
     */
    private fun agree(a: Activity) { a.v<CheckBox>(R.id.cb_agree).isChecked = true }

    /** The code the stand-in texts next, once it differs from the one it held before. */
    private fun nextCode(phone: String, before: String?): String {
        // Polls up to 200 times at 25 ms, about five seconds. runCatching turns smsCode's error
        // when no code is known into null.
        repeat(200) {
            val c = runCatching { StandInBackend.smsCode(phone) }.getOrNull()
            // register already left a code for this phone, so a code equal to before is the old
            // one, not the one just asked for.
            if (c != null && c != before) return c
            Thread.sleep(25)
        }
        error("no new code for $phone")
    }

    private fun lastCode(phone: String) = runCatching { StandInBackend.smsCode(phone) }.getOrNull()

    @Test
    fun loginWithPassword() {
        val phone = newPhone()
        val id = StandInBackend.register(phone)
        // A login-gated entry on the home tab asks to log in first.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        // With no session, this entry shows a dialog offering "去登录" rather than opening the
        // feature.
        main.v<View>(R.id.card_ai).performClick()
        click(dialogView(), "去登录")
        val login = follow(main, LoginActivity::class.java)
        // Pausing here means the later resume runs the main screen's resume with the session that
        // login has saved.
        screen.pause()

        type(login.v(R.id.et_login_phone), phone)
        type(login.v(R.id.et_login_password), "secret1")
        agree(login)
        login.v<View>(R.id.btn_login).performClick()
        // Login finishes only once the backend's answer has been handled on the main looper.
        StandInBackend.idleUntil { login.isFinishing }

        assertEquals("登录成功", toast())
        assertTrue(session().isLoggedIn)
        assertEquals(id, session().userId)
        assertEquals(phone, session().phone)
        assertTrue(session().token.isNotEmpty())

        // Back on the main screen, the chat connects for the new session.
        var opened = false
        // Flips opened when the chat socket reports a connection.
        val probe = object : ChatWebSocketManager.Listener { override fun onConnected() { opened = true } }
        ChatWebSocketManager.addListener(probe)
        try {
            screen.resume()
            StandInBackend.idleUntil { opened }
        } finally {
            // The listener and connection are reached through ChatWebSocketManager itself, so they
            // are removed here even on failure rather than left over for the next test.
            ChatWebSocketManager.removeListener(probe)
            ChatWebSocketManager.disconnect()
        }
    }

    @Test
    fun mistakesKeepTheUserOut() {
        val phone = newPhone()
        StandInBackend.register(phone)
        val login = start(LoginActivity::class.java)
        type(login.v(R.id.et_login_phone), phone)

        // Without the agreement ticked, the app asks for it instead of logging in.
        login.v<View>(R.id.btn_login).performClick()
        // Checked without idling: the agreement dialog comes from the screen itself, with no
        // request.
        assertNotNull(find(dialogView(), "同意并登录"))
        agree(login)

        login.v<View>(R.id.btn_login).performClick()
        // An empty password is refused locally, so the toast is there at once.
        assertEquals("请输入密码", toast())

        type(login.v(R.id.et_login_password), "wrong-1")
        login.v<View>(R.id.btn_login).performClick()
        // A wrong password is refused by the backend, so the test waits for the toast.
        awaitToast("密码错误")
        assertFalse(session().isLoggedIn)

        // An unknown number is offered registration, with the number carried over.
        val stranger = newPhone()
        type(login.v(R.id.et_login_phone), stranger)
        login.v<View>(R.id.btn_login).performClick()
        // The backend has to answer before the screen knows the number is unknown.
        StandInBackend.idleUntil { inDialog("这个手机号还没注册") != null }
        click(dialogView(), "立即注册")
        // Registration is started for a result, carrying the typed number in the "phone" extra.
        val next = shadowOf(login).nextStartedActivityForResult.intent
        assertEquals(RegisterActivity::class.java.name, next.component!!.className)
        assertEquals(stranger, next.getStringExtra("phone"))
        assertFalse(session().isLoggedIn)
    }

    @Test
    fun loginWithSmsCode() {
        val phone = newPhone()
        val id = StandInBackend.register(phone)
        // Taken right after registering, so nextCode waits for the code this login screen asks
        // for.
        val before = lastCode(phone)
        val login = start(LoginActivity::class.java)
        agree(login)
        login.v<View>(R.id.tv_tab_code).performClick()
        assertEquals(View.VISIBLE, login.v<View>(R.id.ll_code_container).visibility)
        type(login.v(R.id.et_login_phone), phone)
        login.v<View>(R.id.tv_login_get_code).performClick()
        awaitToast("验证码已发送")
        val code = nextCode(phone, before)

        // Three digits fail the screen's own six-digit check, with no request.
        type(login.v(R.id.et_login_code), "123")
        login.v<View>(R.id.btn_login).performClick()
        assertEquals("验证码为6位数字", toast())

        // Any six digits that differ from the real code: 111111 when the code is 000000, otherwise
        // 000000.
        type(login.v(R.id.et_login_code), if (code == "000000") "111111" else "000000")
        login.v<View>(R.id.btn_login).performClick()
        awaitToast("验证码错误")
        assertFalse(session().isLoggedIn)

        type(login.v(R.id.et_login_code), code)
        login.v<View>(R.id.btn_login).performClick()
        StandInBackend.idleUntil { login.isFinishing }
        assertTrue(session().isLoggedIn)
        assertEquals(id, session().userId)
    }

    @Test
    fun registerWithInviteThenAutoLogin() {
        val inviterPhone = newPhone()
        val inviter = StandInBackend.register(inviterPhone)
        val phone = newPhone()
        val login = start(LoginActivity::class.java)
        type(login.v(R.id.et_login_phone), phone)
        login.v<View>(R.id.tv_to_register).performClick()
        // Kept so the result can be handed back to the login screen below.
        val request = shadowOf(login).nextStartedActivityForResult
        val reg = start(RegisterActivity::class.java, request.intent)
        assertEquals(phone, reg.v<android.widget.EditText>(R.id.et_phone).text.toString())

        reg.v<View>(R.id.tv_get_code).performClick()
        awaitToast("验证码已发送")
        type(reg.v(R.id.et_code), StandInBackend.waitCode(phone))
        type(reg.v(R.id.et_password), "secret1")
        type(reg.v(R.id.et_confirm_password), "secret1")
        type(reg.v(R.id.et_surname), "赵")
        // The invite code is the inviter's numeric user id.
        type(reg.v(R.id.et_invite_code), inviter.toString())
        agree(reg)
        reg.v<View>(R.id.btn_register).performClick()
        StandInBackend.idleUntil { reg.isFinishing }

        assertTrue(session().isLoggedIn)
        // Nickname is the surname, 氏, then the last four digits: 13123456789 gives substring(7)
        // "6789", so "赵氏6789".
        assertEquals("赵氏" + phone.substring(7), session().nickname)
        assertEquals(Activity.RESULT_OK, shadowOf(reg).resultCode)
        assertTrue(shadowOf(reg).resultIntent.getBooleanExtra("auto_login", false))
        // Back on the login screen the auto-login closes it too.
        shadowOf(login).receiveResult(request.intent, shadowOf(reg).resultCode, shadowOf(reg).resultIntent)
        assertTrue(login.isFinishing)
        // ...and hands the next step on to the main screen, which asks the new user to build a family tree.
        follow(login, MainActivity::class.java)
        assertNotNull(find(dialogView(), "快去修建自己的家谱"))

        // The inviter's team now holds the new user.
        val inviterToken = StandInBackend.post("api/auth/login",
            JSONObject(mapOf("phone" to inviterPhone, "password" to "secret1")).toString()).getJSONObject("data").getString("token")
        val referrals = StandInBackend.get("api/promoter/referrals", inviterToken).getJSONObject("data").getJSONArray("list")
        // The inviter is fresh, so the only referral is the user just registered.
        assertEquals(session().userId, referrals.getJSONObject(0).getLong("userId"))
    }

    @Test
    fun registerMistakesAreRefused() {
        val reg = start(RegisterActivity::class.java)
        agree(reg)
        // A registered number: the app offers to log in with it.
        val taken = newPhone()
        StandInBackend.register(taken)
        type(reg.v(R.id.et_phone), taken)
        reg.v<View>(R.id.tv_get_code).performClick()
        // The backend refuses a code for a taken number and the screen offers a dialog.
        StandInBackend.idleUntil { inDialog("这个手机号已经注册过了") != null }

        val phone = newPhone()
        type(reg.v(R.id.et_phone), phone)
        reg.v<View>(R.id.tv_get_code).performClick()
        awaitToast("验证码已发送")
        type(reg.v(R.id.et_code), StandInBackend.waitCode(phone))
        type(reg.v(R.id.et_password), "secret1")
        type(reg.v(R.id.et_confirm_password), "secret2")
        reg.v<View>(R.id.btn_register).performClick()
        // Surname is checked before the two passwords are compared, so this toast comes first
        // despite the mismatch.
        assertEquals("请填写姓氏", toast())
        type(reg.v(R.id.et_surname), "赵")
        reg.v<View>(R.id.btn_register).performClick()
        assertEquals("两次输入的密码不一致", toast())

        type(reg.v(R.id.et_confirm_password), "secret1")
        type(reg.v(R.id.et_invite_code), "999999999")
        reg.v<View>(R.id.btn_register).performClick()
        // An invite code the backend does not know is refused by the server, not the screen.
        awaitToast("邀请码无效")
        assertFalse(session().isLoggedIn)

        // With the invite code cleared, the same code still registers.
        type(reg.v(R.id.et_invite_code), "")
        // The SMS code was not used up by the refused attempt, so it still registers.
        reg.v<View>(R.id.btn_register).performClick()
        StandInBackend.idleUntil { reg.isFinishing }
        assertTrue(session().isLoggedIn)
    }

    @Test
    fun resetForgottenPassword() {
        val phone = newPhone()
        StandInBackend.register(phone)
        // Taken after registering so the reset code is told apart from the register code.
        val before = lastCode(phone)
        val login = start(LoginActivity::class.java)
        login.v<View>(R.id.tv_forgot_password).performClick()
        val fp = follow(login, ForgotPasswordActivity::class.java)

        type(fp.v(R.id.et_phone), phone)
        fp.v<View>(R.id.tv_get_code).performClick()
        awaitToast("验证码已发送至您的手机")
        val code = nextCode(phone, before)
        // Same rule as in loginWithSmsCode: six digits that cannot be the real code.
        type(fp.v(R.id.et_code), if (code == "000000") "111111" else "000000")
        type(fp.v(R.id.et_new_password), "newpass1")
        type(fp.v(R.id.et_confirm_password), "newpass1")
        fp.v<View>(R.id.btn_submit).performClick()
        awaitToast("验证码错误")
        // A wrong code keeps the reset screen open for another try.
        assertFalse(fp.isFinishing)

        type(fp.v(R.id.et_code), code)
        fp.v<View>(R.id.btn_submit).performClick()
        StandInBackend.idleUntil { fp.isFinishing }
        assertEquals("密码重置成功，请用新密码登录", toast())

        // The old password no longer opens the account; the new one does.
        val again = start(LoginActivity::class.java)
        agree(again)
        type(again.v(R.id.et_login_phone), phone)
        type(again.v(R.id.et_login_password), "secret1")
        again.v<View>(R.id.btn_login).performClick()
        awaitToast("密码错误")
        type(again.v(R.id.et_login_password), "newpass1")
        again.v<View>(R.id.btn_login).performClick()
        StandInBackend.idleUntil { again.isFinishing }
        assertTrue(session().isLoggedIn)
    }

    @Test
    fun resetMistakesAreRefused() {
        val fp = start(ForgotPasswordActivity::class.java)
        type(fp.v(R.id.et_phone), newPhone())
        fp.v<View>(R.id.tv_get_code).performClick()
        awaitToast("该手机号未注册")
        // The backend refuses an unregistered number, and the button stays enabled for another
        // try.
        assertTrue(fp.v<View>(R.id.tv_get_code).isEnabled)

        type(fp.v(R.id.et_code), "123456")
        type(fp.v(R.id.et_new_password), "abc")
        type(fp.v(R.id.et_confirm_password), "abc")
        fp.v<View>(R.id.btn_submit).performClick()
        // "abc" has three characters; length is checked before the two entries are compared.
        assertEquals("密码至少 6 位", toast())
        type(fp.v(R.id.et_new_password), "abcdef")
        fp.v<View>(R.id.btn_submit).performClick()
        assertEquals("两次输入的密码不一致", toast())
    }
}
