package com.obdavia.jiapu.ui.message

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.obdavia.jiapu.testsupport.StandInBackend
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Users, a second user's chat socket and view look-ups for the Messages tests. */
object MsgTestKit {
    private val seq = AtomicInteger((System.nanoTime() % 100000).toInt())

    /** A user made through the stand-in's register call, with a session token of its own. */
    class User(val phone: String, val id: Long, val token: String, val nickname: String) {
        fun post(path: String, json: String = "{}") = StandInBackend.post(path, json, token)
        fun get(path: String) = StandInBackend.get(path, token)
    }

    fun newUser(surname: String = "王"): User {
        val phone = "1886" + (seq.incrementAndGet() % 10000000).toString().padStart(7, '0')
        StandInBackend.register(phone, surname = surname)
        return user(phone)
    }

    /** The registered user behind [phone], logged in through the stand-in. */
    fun user(phone: String): User {
        val data = StandInBackend.post("api/auth/login", JSONObject(mapOf("phone" to phone, "password" to "secret1")).toString())
            .getJSONObject("data")
        return User(phone, data.getLong("id"), data.getString("token"), data.getString("nickname"))
    }

    /** Signs [u] in on the app (as LoginActivity saves a session). */
    fun signIn(u: User) = StandInBackend.signIn(RuntimeEnvironment.getApplication(), u.phone)

    /** Makes [a] and [b] friends through the stand-in's own apply / accept calls. */
    fun befriend(a: User, b: User) {
        a.post("api/friend/apply", JSONObject(mapOf("fromUserId" to a.id, "toUserId" to b.id, "message" to "")).toString())
        val rel = b.get("api/friend/requests?userId=${b.id}").getJSONObject("data").getJSONArray("list").getJSONObject(0).getLong("relationId")
        b.post("api/friend/accept?relationId=$rel&userId=${b.id}")
    }

    /** The other user's own chat socket (a raw OkHttp WebSocket to /ws/chat), recording what it receives. */
    class Peer(val user: User) {
        private val events = java.util.Collections.synchronizedList(mutableListOf<JSONObject>())
        private val opened = java.util.concurrent.CountDownLatch(1)
        val ws: WebSocket = OkHttpClient().newWebSocket(
            Request.Builder().url(StandInBackend.url.replace("http://", "ws://") + "ws/chat?userId=${user.id}&token=${user.token}").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { opened.countDown() }
                override fun onMessage(webSocket: WebSocket, text: String) { events.add(JSONObject(text)) }
            })

        init { check(opened.await(10, TimeUnit.SECONDS)) { "peer socket did not open" } }

        /** Removes and returns the first event received so far that matches, or null. */
        fun poll(match: (JSONObject) -> Boolean): JSONObject? = synchronized(events) {
            events.firstOrNull(match)?.also { events.remove(it) }
        }

        fun has(match: (JSONObject) -> Boolean) = synchronized(events) { events.any(match) }

        /** Blocks (without running the app's main looper) until an event matches. */
        fun await(timeoutMs: Long = 10_000, match: (JSONObject) -> Boolean): JSONObject {
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                poll(match)?.let { return it }
                check(System.currentTimeMillis() < end) { "no matching event for ${user.id}" }
                Thread.sleep(20)
            }
        }

        private fun send(fields: Map<String, Any>): JSONObject {
            val id = "peer-${System.nanoTime()}"
            ws.send(JSONObject(fields + ("clientMsgId" to id)).toString())
            return await { it.optString("clientMsgId") == id && it.optString("type") in setOf("ack", "error") }
        }

        /** Sends a private message; returns the stand-in's answer (ack or error). */
        fun say(toUserId: Long, text: String, contentType: Int = 1) =
            send(mapOf("type" to "chat", "toUserId" to toUserId, "content" to text, "contentType" to contentType))

        fun sayInGroup(groupId: Long, text: String, contentType: Int = 1) =
            send(mapOf("type" to "group_chat", "groupId" to groupId, "content" to text, "contentType" to contentType))

        fun close() { ws.close(1000, "done") }
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get().also { StandInBackend.settle() }

    fun <T : Activity> startNext(from: Activity, cls: Class<T>): T {
        val next = shadowOf(from).nextStartedActivity ?: error("no activity was started")
        check(next.component!!.className == cls.name) { "started ${next.component!!.className}, not ${cls.name}" }
        return start(cls, next)
    }

    fun texts(root: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView && v.isShown && v.text.isNotEmpty()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun find(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }
}

/** Every Messages test: the stand-in in use, consent given; afterwards the chat socket closed and its listeners dropped. */
abstract class MsgTestBase {
    protected val app: android.app.Application get() = RuntimeEnvironment.getApplication()
    private val peers = mutableListOf<MsgTestKit.Peer>()

    @org.junit.Before
    fun baseSetUp() {
        StandInBackend.use()
        com.obdavia.jiapu.util.PrivacyConsentManager.markAgreed(app)
    }

    @org.junit.After
    fun baseTearDown() {
        peers.forEach { it.close() }
        com.obdavia.jiapu.network.ChatWebSocketManager.disconnect()
        val f = com.obdavia.jiapu.network.ChatWebSocketManager::class.java.getDeclaredField("listeners")
        f.isAccessible = true
        (f.get(com.obdavia.jiapu.network.ChatWebSocketManager) as MutableList<*>).clear()
    }

    protected fun peer(u: MsgTestKit.User) = MsgTestKit.Peer(u).also { peers += it }

    protected fun idle() = StandInBackend.settle()

    protected fun waitFor(done: () -> Boolean) = StandInBackend.idleUntil(done = done)

    /** Runs the app's main looper until [get] gives a value. */
    protected fun <T : Any> waitValue(get: () -> T?): T {
        var v: T? = null
        waitFor { v = get(); v != null }
        return v!!
    }

    /** The next chat message [p] receives from [fromUserId], while the app runs. */
    protected fun received(p: MsgTestKit.Peer, fromUserId: Long, type: String = "message") =
        waitValue { p.poll { it.optString("type") == type && (type != "message" || it.optLong("fromUserId") == fromUserId) } }

    /** Picks row [index] of the latest list dialog. */
    protected fun pick(index: Int) {
        when (val d = dialog()) {
            is android.app.AlertDialog -> d.listView.performItemClick(null, index, index.toLong())
            is androidx.appcompat.app.AlertDialog -> d.listView.performItemClick(null, index, index.toLong())
            else -> error("not a list dialog: $d")
        }
        idle()
    }

    protected fun listItems(): List<String> {
        val adapter = when (val d = org.robolectric.shadows.ShadowDialog.getLatestDialog()) {
            is android.app.AlertDialog -> d.listView?.adapter
            is androidx.appcompat.app.AlertDialog -> d.listView?.adapter
            else -> null
        } ?: return emptyList()
        return (0 until adapter.count).map { adapter.getItem(it).toString() }
    }

    protected fun firstEditText(root: View): EditText? {
        if (root is EditText) return root
        if (root is android.view.ViewGroup) for (i in 0 until root.childCount) firstEditText(root.getChildAt(i))?.let { return it }
        return null
    }

    /** The stand-in's HTTP status for [url]. */
    protected fun status(url: String) = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).responseCode

    /** Taps [bubble]; returns the stand-in's HTTP status for the address the voice player is handed. */
    protected fun voiceStatus(bubble: View): Int {
        var url = ""
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider {
            url = org.robolectric.util.ReflectionHelpers.getField(it, "dataSource"); org.robolectric.shadows.ShadowMediaPlayer.MediaInfo()
        }
        bubble.performClick()
        return status(url)
    }

    protected fun toast(): String? = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()

    protected fun dialog(): android.app.Dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()

    protected fun dialogView(): View = dialog().window!!.decorView

    /** Clicks the view showing [text] under [root] (or its nearest clickable parent). */
    protected fun click(root: View, text: String) {
        var v: View? = MsgTestKit.find(root, text) ?: error("no '$text' in ${MsgTestKit.texts(root)}")
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        org.robolectric.shadows.ShadowToast.reset() // a toast seen after this comes from this click on
        checkNotNull(v) { "'$text' is not clickable" }.performClick()
        idle()
    }

    /** The launcher signed in as [u], on the Messages tab. */
    protected fun mainOnMessages(u: MsgTestKit.User): com.obdavia.jiapu.MainActivity {
        MsgTestKit.signIn(u)
        val main = Robolectric.buildActivity(com.obdavia.jiapu.MainActivity::class.java).setup().get().also { StandInBackend.settle() }
        main.findViewById<com.obdavia.jiapu.widget.SoftBottomNav>(com.obdavia.jiapu.R.id.bottom_nav).getChildAt(2).performClick()
        idle()
        return main
    }
}
