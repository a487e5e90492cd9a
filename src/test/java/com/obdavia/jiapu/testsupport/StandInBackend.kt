package com.obdavia.jiapu.testsupport

import android.content.Context
import android.os.Looper
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.network.ServerHost
import com.obdavia.jiapu.util.SessionManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * The stand-in backend (stubs/backend) for the tests: started once, in its own JVM on a free local
 * port, and the app pointed at it through [ServerHost]. SMS codes it "sends" are read from its
 * console.
 */
object StandInBackend {
    private val smsCodes = ConcurrentHashMap<String, String>()

    val url: String by lazy { start() }

    /** Points the app at the stand-in; call before the app's first request. */
    fun use(): String {
        System.setProperty(ServerHost.PROPERTY, url)
        return url
    }

    private fun start(): String {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "standin.StandInServer", "0")
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val ready = CountDownLatch(1)
        var address = ""
        Thread {
            process.inputStream.bufferedReader().forEachLine { line ->
                Regex("stand-in backend on (\\S+)").find(line)?.let { address = it.groupValues[1]; ready.countDown() }
                Regex("SMS code for (\\d+) \\(\\w+\\): (\\d+)").find(line)?.let { smsCodes[it.groupValues[1]] = it.groupValues[2] }
            }
        }.apply { isDaemon = true }.start()
        check(ready.await(60, TimeUnit.SECONDS)) { "the stand-in backend did not start" }
        return address
    }

    /** The last code the stand-in "texted" to [phone]. */
    fun smsCode(phone: String): String = smsCodes[phone] ?: error("no code sent to $phone")

    fun post(path: String, json: String = "{}", token: String = ""): JSONObject = call("POST", path, json, token)

    fun get(path: String, token: String = ""): JSONObject = call("GET", path, null, token)

    private fun call(method: String, path: String, json: String?, token: String): JSONObject {
        val c = URL(url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $token")
        if (json != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(json.toByteArray()) }
        }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /** Registers a user through the stand-in's own API (as the app's register screen does). */
    fun register(phone: String, password: String = "secret1", surname: String = "王"): Long {
        smsCodes.remove(phone)
        post("api/auth/sendCode?phone=$phone&scene=register")
        val body = JSONObject(mapOf("phone" to phone, "code" to waitCode(phone), "password" to password,
            "surname" to surname, "inviteCode" to ""))
        return post("api/auth/register", body.toString()).getJSONObject("data").getLong("id")
    }

    /** A signed-in session in the app for a registered user, as LoginActivity saves it. */
    fun signIn(context: Context, phone: String, password: String = "secret1"): Long {
        val data = post("api/auth/login", JSONObject(mapOf("phone" to phone, "password" to password)).toString())
            .getJSONObject("data")
        SessionManager(context).saveLogin(data.getLong("id"), phone, data.getString("nickname"), data.getString("token"))
        return data.getLong("id")
    }

    fun waitCode(phone: String): String {
        repeat(100) { smsCodes[phone]?.let { return it }; Thread.sleep(50) }
        return smsCode(phone)
    }

    /** Waits until every request the app has sent is answered and its answer handled on the main thread. */
    fun settle() {
        val client = (RetrofitClient::class.java.getDeclaredField("okHttpClient\$delegate").apply { isAccessible = true }
            .get(RetrofitClient) as Lazy<*>).value as OkHttpClient
        var quiet = 0
        idleUntil {
            val busy = client.dispatcher.runningCallsCount() + client.dispatcher.queuedCallsCount() > 0
            quiet = if (busy) 0 else quiet + 1
            quiet >= 3
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until [done] holds (Retrofit answers through it), or fails after a while. */
    fun idleUntil(timeoutMs: Long = 60_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for the app" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
