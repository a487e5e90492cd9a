/*
 * Tests RetrofitClient's token handling against StandInBackend. Every test starts logged out, with
 * the expiry flag cleared and no AuthEvents listener. callAndWait enqueues a call and keeps idling
 * until the callback runs, then idles the main looper once more for work posted after the reply.
 * Numbers in parsed bodies come back as Double, which is why codes are compared as 200.0 and
 * 400.0.
 */
package com.obdavia.jiapu.network

import android.os.Looper
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.util.SessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * RetrofitClient against the stand-in backend: the session's bearer token opens a user's calls, and
 * a body "code":401 ends the session once and tells the AuthEvents listener.
 */
@RunWith(RobolectricTestRunner::class)
class RetrofitClientTest {

    private lateinit var session: SessionManager

    @Before
    fun setUp() {
        StandInBackend.use()
        session = SessionManager(RuntimeEnvironment.getApplication())
        // Logs out and then resets the flag, so an expiry left over from a previous test neither
        // keeps a token nor holds back the next broadcast.
        session.logout()
        RetrofitClient.resetTokenExpiredFlag()
        AuthEvents.listener = null
    }

    @After
    fun tearDown() {
        AuthEvents.listener = null
    }

    /**
     * Returns the parsed body, or null when the call fails or the response has no body.
     */
    private fun callAndWait(call: Call<Map<String, Any>>): Map<String, Any>? {
        var done = false
        var body: Map<String, Any>? = null
        call.enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                body = response.body(); done = true
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) { done = true }
        })
        StandInBackend.idleUntil { done }
        shadowOf(Looper.getMainLooper()).idle() // the expiry notice is posted after the answer
        return body
    }

    @Test
    fun theSessionTokenOpensTheUsersCalls() {
        StandInBackend.register("13900000001")
        val id = StandInBackend.signIn(RuntimeEnvironment.getApplication(), "13900000001")
        // walletMy is called with the signed-in user's id, so a 200 shows the stored token was
        // sent and accepted.
        val body = callAndWait(RetrofitClient.api.walletMy(id))
        assertEquals(200.0, body?.get("code"))
        assertTrue(session.isLoggedIn)
    }

    @Test
    fun code401EndsTheSessionOnceAndTellsTheListener() {
        // The backend does not recognise this token, so its reply carries code 401.
        session.saveLogin(42L, "13800000000", "张三", "stale-token")
        val reasons = mutableListOf<String>()
        AuthEvents.listener = { reasons.add(it) }

        callAndWait(RetrofitClient.api.walletMy(42L))

        assertEquals(1, reasons.size)
        assertFalse(session.isLoggedIn)
        // The expiry clears the token to an empty string but keeps the user id.
        assertEquals("", session.token)
        assertEquals(42L, session.userId)

        // A second expiry clears again but is not broadcast until the flag is reset.
        session.saveLogin(42L, "13800000000", "张三", "stale-token-2")
        // The flag is still set, so this expiry clears the session but does not reach the listener
        // a second time.
        callAndWait(RetrofitClient.api.walletMy(42L))
        assertEquals(1, reasons.size)
        assertFalse(session.isLoggedIn)
    }

    @Test
    fun mapBodiesReachTheServer() {
        // resetPassword takes a Map<String, Any> body, which Retrofit refuses with wildcards.
        val body = callAndWait(RetrofitClient.api.resetPassword(mapOf("phone" to "13900000099", "code" to "1", "newPassword" to "x")))
        // The phone number was never registered, so the reply is a body with code 400 and a
        // message.
        assertEquals(400.0, body?.get("code"))
        assertEquals("该手机号未注册", body?.get("msg"))
    }
}
