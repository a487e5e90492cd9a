package com.obdavia.jiapu.util

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The session rules the login gate and the token handling rest on. */
@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {

    private val session = SessionManager(RuntimeEnvironment.getApplication())

    @Test
    fun loginThenTokenExpiryThenLogout() {
        session.saveLogin(42L, "13800000000", "张三", "tok-1")
        assertTrue(session.isLoggedIn)
        assertEquals(42L, session.userId)
        assertEquals("tok-1", session.token)

        // Expiry clears the flag and the token, and keeps who the user was.
        session.onTokenExpired()
        assertFalse(session.isLoggedIn)
        assertEquals("", session.token)
        assertEquals(42L, session.userId)
        assertEquals("13800000000", session.phone)
        assertEquals("张三", session.nickname)

        // A later login without a token keeps the stored one (here: none).
        session.saveLogin(42L, "13800000000", "张三")
        assertTrue(session.isLoggedIn)
        assertEquals("", session.token)

        session.logout()
        assertFalse(session.isLoggedIn)
        assertEquals(0L, session.userId)
        assertEquals("", session.phone)
    }
}
