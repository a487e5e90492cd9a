package com.obdavia.jiapu.network

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.obdavia.jiapu.util.SessionManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * RetrofitClient against a local server (reached through the jiapu.server setting): the bearer
 * token on every request, and a body "code":401 ending the session.
 */
@RunWith(RobolectricTestRunner::class)
class RetrofitClientTest {

    /** One server for the JVM: RetrofitClient takes the host setting at its first request. */
    private object Server {
        val requests = ConcurrentLinkedQueue<Pair<String, String?>>()
        val bodies = ConcurrentLinkedQueue<String>()
        @Volatile var reply = """{"code":200,"msg":"ok","data":{}}"""

        init {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/") { ex ->
                requests.add(ex.requestURI.toString() to ex.requestHeaders.getFirst("Authorization"))
                bodies.add(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                val bytes = reply.toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            server.start()
            System.setProperty(ServerHost.PROPERTY, "http://127.0.0.1:${server.address.port}/")
        }
    }

    private lateinit var session: SessionManager

    @Before
    fun setUp() {
        Server.requests.clear()
        Server.bodies.clear()
        session = SessionManager(RuntimeEnvironment.getApplication())
        session.logout()
        RetrofitClient.resetTokenExpiredFlag()
        AuthEvents.listener = null
    }

    @After
    fun tearDown() {
        AuthEvents.listener = null
    }

    /** Sends the call (membershipMy by default) and waits on the main looper for its callback. */
    private fun callAndWait(call: Call<Map<String, Any>> = RetrofitClient.api.membershipMy(42L)): Map<String, Any>? {
        var done = false
        var body: Map<String, Any>? = null
        call.enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                body = response.body(); done = true
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                done = true
            }
        })
        val end = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("no response from the local server", done)
        return body
    }

    @Test
    fun sendsTheBearerTokenOfTheSession() {
        Server.reply = """{"code":200,"msg":"ok","data":{"level":1}}"""
        session.saveLogin(42L, "13800000000", "张三", "tok-1")

        val body = callAndWait()

        assertEquals(200.0, body?.get("code"))
        val (path, auth) = Server.requests.single()
        assertEquals("/api/membership/my?userId=42", path)
        assertEquals("Bearer tok-1", auth)
        assertTrue(session.isLoggedIn)
    }

    @Test
    fun noTokenNoHeader() {
        Server.reply = """{"code":200,"msg":"ok"}"""
        callAndWait()
        assertNull(Server.requests.single().second)
    }

    @Test
    fun bodyCode401EndsTheSessionAndTellsTheListener() {
        Server.reply = """{"code":401,"msg":"登录已过期"}"""
        session.saveLogin(42L, "13800000000", "张三", "tok-1")
        val reasons = mutableListOf<String>()
        AuthEvents.listener = { reasons.add(it) }

        callAndWait()

        assertEquals(listOf("登录已过期"), reasons)
        assertFalse(session.isLoggedIn)
        assertEquals("", session.token)
        assertEquals(42L, session.userId)

        // A second expiry clears again but is not broadcast until the flag is reset.
        session.saveLogin(42L, "13800000000", "张三", "tok-2")
        callAndWait()
        assertEquals(1, reasons.size)
        assertFalse(session.isLoggedIn)
    }

    @Test
    fun mapBodiesAreSentAsJson() {
        Server.reply = """{"code":200,"msg":"ok"}"""
        val body = callAndWait(RetrofitClient.api.memberUpdate(mapOf("id" to 5, "name" to "张三", "note" to null)))
        assertEquals(200.0, body?.get("code"))
        assertEquals("/api/member/update", Server.requests.single().first)
        assertEquals("""{"id":5,"name":"张三"}""", Server.bodies.single())
    }
}
