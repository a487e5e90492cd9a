/*
 * Keeps one WebSocket open to the chat server for the current user, turns each incoming JSON frame
 * into a listener callback on the main thread, and reconnects with growing delays after a failure
 * or close unless disconnect was called. The fields ws, currentUserId, isManualClose and
 * reconnectAttempts are shared by the public calls and the socket callbacks. connect must run
 * before any send, because each send method silently drops its message while no socket exists.
 */
package com.obdavia.jiapu.network

import android.os.Handler
import android.os.Looper
import com.obdavia.jiapu.util.MyApp
import com.obdavia.jiapu.util.SessionManager
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * 全局单例：维护一条与聊天服务器的 WebSocket 连接，负责收发消息并在异常时自动断线重连。
 */
object ChatWebSocketManager {

    /**
     * Every callback has an empty default, so implementers override only the events they need; the
     * manager invokes them only through mainHandler, so they run on the main thread.
     */
    interface Listener {
        fun onConnected() {}
        fun onDisconnected() {}
        fun onMessage(obj: JSONObject) {}
        fun onAck(obj: JSONObject) {}
        fun onNotice(obj: JSONObject) {}
    }

    /**
     * The socket callbacks compare their own socket with this field and ignore events from any
     * socket that has since been replaced or cleared.
     */
    private var ws: WebSocket? = null
    private var currentUserId: Long = 0
    /**
     * Set by disconnect and cleared by connect; while true, neither the close handlers nor a
     * pending delayed task start a reconnect.
     */
    private var isManualClose = false
    private var reconnectAttempts = 0
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write lets a listener add or remove listeners while a dispatch loop is iterating,
     * without a concurrent modification error.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    private val client = OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    fun addListener(l: Listener) {
        if (!listeners.contains(l)) listeners.add(l)
    }

    fun removeListener(l: Listener) {
        listeners.remove(l)
    }

    fun connect(userId: Long) {
        if (userId <= 0) return
        // isConnected only checks that a socket object exists, so a socket still handshaking for
        // the same user also counts and is left alone.
        if (currentUserId == userId && ws != null && isConnected()) return
        currentUserId = userId
        isManualClose = false
        reconnectAttempts = 0
        // Cancelling the old socket is harmless to state because doConnect replaces ws, so the old
        // socket's late callbacks fail the identity check.
        ws?.cancel()
        doConnect()
    }

    private fun doConnect() {
        // If the token cannot be read, the empty string makes the URL below omit the token
        // parameter.
        val token = try { SessionManager(MyApp.context).getToken() } catch (_: Exception) { "" }
        val wsBase = ServerHost.map("https://api2.app.example/")
            .replace("http://", "ws://")
            .replace("https://", "wss://")
            .trimEnd('/')
        val url = "$wsBase/ws/chat?userId=$currentUserId" + if (token.isNotEmpty()) "&token=$token" else ""
        val request = Request.Builder().url(url).build()

        ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (webSocket !== ws) return
                reconnectAttempts = 0
                mainHandler.post { for (l in listeners) l.onConnected() }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (webSocket !== ws) return
                try {
                    val obj = JSONObject(text)
                    // Frames of type message, revoke or red_packet_finished go to onMessage and
                    // ack goes to onAck; any other type, including a missing one that optString
                    // reads as empty, goes to onNotice. Text that is not valid JSON is dropped by
                    // the catch.
                    mainHandler.post {
                        when (obj.optString("type")) {
                            "message", "revoke", "red_packet_finished" ->
                                for (l in listeners) l.onMessage(obj)
                            "ack" -> for (l in listeners) l.onAck(obj)
                            else -> for (l in listeners) l.onNotice(obj)
                        }
                    }
                } catch (_: Exception) {}
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (webSocket !== ws) return
                // Clearing ws is what lets the delayed reconnect's null check pass.
                ws = null
                mainHandler.post { for (l in listeners) l.onDisconnected() }
                if (!isManualClose) scheduleReconnect()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (webSocket !== ws) return
                ws = null
                mainHandler.post { for (l in listeners) l.onDisconnected() }
                if (!isManualClose) scheduleReconnect()
            }
        })
    }

    private fun scheduleReconnect() {
        // Attempts 0 to 4 wait 1, 2, 4, 8 and 16 seconds; attempt 5 and later compute 32 seconds,
        // which the cap below cuts to 30. onOpen resets the count to zero.
        val delay = (1L shl minOf(reconnectAttempts, 5)) * 1000L
        reconnectAttempts++
        mainHandler.postDelayed({
            // Checked again when the task fires, so a disconnect or a fresh connect during the
            // wait cancels this attempt.
            if (!isManualClose && ws == null) doConnect()
        }, minOf(delay, 30_000L))
    }

    /**
     * Reply fields are added only when replyToId is positive; plain text carries no contentType.
     * Any message sent while ws is null is lost, with no queue or retry.
     */
    fun sendChat(
        toUserId: Long, content: String, clientMsgId: String,
        replyToId: Long = 0, replyToName: String = "", replyToContent: String = ""
    ) {
        val obj = JSONObject().apply {
            put("type", "chat")
            put("toUserId", toUserId)
            put("content", content)
            put("clientMsgId", clientMsgId)
            if (replyToId > 0) {
                put("replyToId", replyToId)
                put("replyToName", replyToName)
                put("replyToContent", replyToContent)
            }
        }
        ws?.send(obj.toString())
    }

    fun sendChatImage(toUserId: Long, url: String, clientMsgId: String) {
        val obj = JSONObject().apply {
            put("type", "chat"); put("toUserId", toUserId)
            put("content", url); put("contentType", 2)
            put("clientMsgId", clientMsgId)
        }
        ws?.send(obj.toString())
    }

    fun sendChatVideo(toUserId: Long, url: String, clientMsgId: String) {
        val obj = JSONObject().apply {
            put("type", "chat"); put("toUserId", toUserId)
            put("content", url); put("contentType", 3)
            put("clientMsgId", clientMsgId)
        }
        ws?.send(obj.toString())
    }

    fun sendChatVoice(toUserId: Long, content: String, clientMsgId: String) {
        val obj = JSONObject().apply {
            put("type", "chat"); put("toUserId", toUserId)
            put("content", content); put("contentType", 5)
            put("clientMsgId", clientMsgId)
        }
        ws?.send(obj.toString())
    }

    fun sendGroupChat(
        groupId: Long, content: String, clientMsgId: String,
        replyToId: Long = 0, replyToName: String = "", replyToContent: String = ""
    ) {
        val obj = JSONObject().apply {
            put("type", "group_chat")
            put("groupId", groupId)
            put("content", content)
            put("clientMsgId", clientMsgId)
            if (replyToId > 0) {
                put("replyToId", replyToId)
                put("replyToName", replyToName)
                put("replyToContent", replyToContent)
            }
        }
        ws?.send(obj.toString())
    }

    fun sendGroupImage(groupId: Long, url: String, clientMsgId: String) {
        val obj = JSONObject().apply {
            put("type", "group_chat"); put("groupId", groupId)
            put("content", url); put("contentType", 2)
            put("clientMsgId", clientMsgId)
        }
        ws?.send(obj.toString())
    }

    fun sendGroupVoice(groupId: Long, content: String, clientMsgId: String) {
        val obj = JSONObject().apply {
            put("type", "group_chat"); put("groupId", groupId)
            put("content", content); put("contentType", 5)
            put("clientMsgId", clientMsgId)
        }
        ws?.send(obj.toString())
    }

    fun sendGroupVideo(groupId: Long, url: String, clientMsgId: String) {
        val obj = JSONObject().apply {
            put("type", "group_chat"); put("groupId", groupId)
            put("content", url); put("contentType", 3)
            put("clientMsgId", clientMsgId)
        }
        ws?.send(obj.toString())
    }

    /**
     * ws is nulled right after close, so the later onClosed fails the identity check and listeners
     * get no onDisconnected from a manual disconnect.
     */
    fun disconnect() {
        isManualClose = true
        ws?.close(1000, "manual")
        ws = null
        currentUserId = 0
    }

    /**
     * Becomes true as soon as a socket is created, before onOpen confirms the handshake.
     */
    fun isConnected(): Boolean = ws != null && currentUserId > 0
    /**
     * The JvmName keeps this property's getter from clashing with the JVM name of the isConnected
     * function.
     */
    val isConnected: Boolean @JvmName("connectedValue") get() = isConnected()
}
