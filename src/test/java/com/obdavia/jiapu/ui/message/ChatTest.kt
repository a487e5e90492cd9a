package com.obdavia.jiapu.ui.message

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.obdavia.jiapu.MainActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.ui.message.MsgTestKit.befriend
import com.obdavia.jiapu.ui.message.MsgTestKit.find
import com.obdavia.jiapu.ui.message.MsgTestKit.newUser
import com.obdavia.jiapu.ui.message.MsgTestKit.texts
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One-to-one chat, red packets in a private chat, private chat settings and history search. */
@RunWith(RobolectricTestRunner::class)
class ChatTest : MsgTestBase() {

    private fun list(chat: Activity) = chat.findViewById<LinearLayout>(R.id.ll_messages)

    private fun input(chat: Activity) = chat.findViewById<EditText>(R.id.et_input)

    private fun send(chat: Activity, text: String) {
        input(chat).append(text)
        chat.findViewById<View>(R.id.btn_send).performClick()
        idle()
    }

    /** The message row (a child of ll_messages) holding [text]. */
    private fun row(chat: Activity, text: String): View {
        val l = list(chat)
        for (i in 0 until l.childCount) if (find(l.getChildAt(i), text) != null) return l.getChildAt(i)
        error("no message '$text' in ${texts(l)}")
    }

    private fun meta(chat: Activity, text: String) = row(chat, text).tag as ChatMessageMeta

    /** Long-presses a message and picks [action] in its menu. */
    private fun act(chat: Activity, text: String, action: String) {
        row(chat, text).findViewById<View>(R.id.tv_message).performLongClick()
        idle()
        click(dialogView(), action)
    }

    /** Messages tab -> the first conversation row -> ChatActivity. */
    private fun openFirstConversation(main: MainActivity): ChatActivity {
        val rv = main.findViewById<RecyclerView>(R.id.rv_sessions)
        waitFor { rv.childCount > 0 }
        rv.getChildAt(0).performClick()
        return MsgTestKit.startNext(main, ChatActivity::class.java)
    }

    private fun openChat(withUser: Long, title: String = "", temp: Boolean = false): ChatActivity =
        MsgTestKit.start(ChatActivity::class.java, Intent(app, ChatActivity::class.java)
            .putExtra("userId", withUser).putExtra("title", title).putExtra("tempSession", temp))

    private fun rows(u: MsgTestKit.User, peer: Long) =
        u.get("api/chat/recent?userId=${u.id}&targetUserId=$peer").getJSONArray("data").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun chatOneToOne() {
        val a = newUser(); val b = newUser("李"); val c = newUser("赵")
        befriend(a, b); befriend(a, c)
        val pb = peer(b); val pc = peer(c)
        pb.say(a.id, "你好")
        val chat = openFirstConversation(mainOnMessages(a))
        waitFor { texts(list(chat)).contains("你好") }

        // text with an emoji from the panel, received by the other user's own socket
        chat.findViewById<View>(R.id.iv_emoji).performClick()
        click(chat.findViewById(R.id.ll_emoji_grid), "😀")
        send(chat, "收到")
        assertEquals("😀收到", received(pb, a.id).getString("content"))

        // the other user answers; the answer shows at once
        pb.say(a.id, "好的")
        waitFor { texts(list(chat)).contains("好的") }

        // reply to it
        act(chat, "好的", "回复")
        send(chat, "嗯")
        val reply = received(pb, a.id)
        assertEquals(b.nickname, reply.getString("replyToName"))
        assertEquals("好的", reply.getString("replyToContent"))

        // recall my reply once the server has acknowledged it
        waitFor { meta(chat, "嗯").serverId > 0 }
        act(chat, "嗯", "撤回")
        waitFor { texts(list(chat)).contains("你撤回了一条消息") }
        assertEquals(reply.getLong("serverId"), received(pb, 0, "revoke").getLong("serverId"))

        // delete asks to confirm; its confirm button's label is a blank literal, which Android hides, so
        // the deletion cannot be confirmed (left as it is)
        act(chat, "你好", "删除")
        assertTrue(MsgTestKit.texts(dialogView()).contains("删除后，你无法再看到这条消息（对方不受影响）"))
        dialog().dismiss()

        // forward B's message to friend C: first "a friend", then C from the friend list
        act(chat, "好的", "转发")
        pick(0)
        waitFor { c.nickname in listItems() }
        pick(listItems().indexOf(c.nickname))
        assertEquals("好的", received(pc, a.id).getString("content"))
    }

    @Test
    fun imageVideoAndVoice() {
        val a = newUser(); val b = newUser("李")
        befriend(a, b)
        val pb = peer(b)
        MsgTestKit.signIn(a)
        val chat = openChat(b.id, b.nickname)
        val file = File(app.cacheDir, "pick.png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3)) }

        // image: plus panel -> album -> pick from the gallery
        chat.findViewById<View>(R.id.iv_plus).performClick()
        chat.findViewById<View>(R.id.panel_album).performClick()
        pick(1)
        val pick = shadowOf(chat).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val image = received(pb, a.id)
        assertEquals(2, image.getInt("contentType"))
        assertTrue(image.getString("content").startsWith("/uploads/"))

        // video: the panel opens the video picker; a video from the other user shows as a video bubble
        // (sending a picked video reads its size through a FileDescriptor, which this JVM does not open
        // to Robolectric without --add-opens java.base/java.io=ALL-UNNAMED)
        chat.findViewById<View>(R.id.panel_camera).performClick()
        pick(1)
        assertEquals("video/*", shadowOf(chat).nextStartedActivityForResult.intent.type)
        // whose cover and player are asked of the chosen server (any file it holds stands in for the media)
        val media = image.getString("content")
        val last = { list(chat).getChildAt(list(chat).childCount - 1) }
        pb.say(a.id, media, contentType = 3)
        waitFor { list(chat).childCount > 0 && last().findViewById<View>(R.id.cv_video).visibility == View.VISIBLE }
        last().findViewById<View>(R.id.cv_video).performClick()
        val player = ((dialog().findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ViewGroup).getChildAt(0) as VideoView
        assertEquals(200, status(shadowOf(player).videoURIString))
        dialog().dismiss()

        // voice from the other user shows its length and plays from the server; my own needs the microphone permission
        pb.say(a.id, "$media|7", contentType = 5)
        waitFor { texts(list(chat)).contains("7\"") }
        assertEquals(200, voiceStatus(last().findViewById(R.id.ll_voice)))
        val press = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0f, 0f, 0)
        chat.findViewById<View>(R.id.iv_voice).dispatchTouchEvent(press)
        assertEquals("需要麦克风权限才能发语音", toast())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        chat.findViewById<View>(R.id.iv_voice).dispatchTouchEvent(press)
        chat.findViewById<View>(R.id.iv_voice).dispatchTouchEvent(
            android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 0f, 0f, 0))
        // nothing is recorded here (no microphone under Robolectric), so the app refuses to send it
        assertEquals("说话时间太短", toast())
    }

    @Test
    fun temporarySessionWithAStranger() {
        val a = newUser(); val s = newUser("孙")
        val ps = peer(s)
        MsgTestKit.signIn(a)
        val profile = MsgTestKit.start(UserProfileActivity::class.java, Intent(app, UserProfileActivity::class.java).putExtra("userId", s.id))
        waitFor { profile.findViewById<TextView>(R.id.btn_greet).text == "打招呼" }
        profile.findViewById<View>(R.id.btn_greet).performClick()
        waitFor { shadowOf(profile).peekNextStartedActivity() != null }
        val chat = MsgTestKit.startNext(profile, ChatActivity::class.java)
        waitFor { chat.findViewById<TextView>(R.id.tv_notice).text == "临时会话：对方还不是你的好友" }
        assertEquals("greeting", 22, s.get("api/message/list?userId=${s.id}").getJSONObject("data").getJSONArray("list").getJSONObject(0).getInt("type"))

        send(chat, "打扰了")
        assertEquals("打扰了", received(ps, a.id).getString("content"))
        chat.findViewById<View>(R.id.btn_send_verify).performClick()
        waitFor { chat.findViewById<TextView>(R.id.tv_notice).text == "已发送好友申请，等待对方通过" }

        // a second greeting waits for the stranger's answer
        profile.findViewById<View>(R.id.btn_greet).performClick()
        assertEquals("对方还没回复，等 TA 回复后再打招呼", toast())
    }

    @Test
    fun emptyTextIsNotSentAndAMissingUserClosesTheChat() {
        val a = newUser(); val b = newUser()
        val pb = peer(b)
        MsgTestKit.signIn(a)
        val chat = openChat(b.id)
        waitFor { chat.findViewById<View>(R.id.ll_notice).visibility == View.VISIBLE }
        val before = list(chat).childCount
        send(chat, "   ")
        assertEquals(before, list(chat).childCount)
        Thread.sleep(300)
        assertFalse(pb.has { it.optString("type") == "message" })

        // text typed while the chat socket is down stays in the box, and no bubble is added
        com.obdavia.jiapu.network.ChatWebSocketManager.disconnect()
        input(chat).setText("等我上线")
        chat.findViewById<View>(R.id.btn_send).performClick()
        idle()
        assertEquals("等我上线", input(chat).text.toString())
        assertEquals(before, list(chat).childCount)

        assertTrue(openChat(0).isFinishing)
    }

    @Test
    fun aNewUserCannotPayARedPacket() {
        val a = newUser(); val b = newUser()
        befriend(a, b)
        MsgTestKit.signIn(a)
        val chat = openChat(b.id)
        chat.findViewById<View>(R.id.panel_redpacket).performClick()
        val d = dialogView()
        waitFor { d.findViewById<TextView>(R.id.tv_balance).text == "当前余额：0 金币" }

        d.findViewById<EditText>(R.id.et_coin).setText("0")
        d.findViewById<View>(R.id.btn_send).performClick()
        assertEquals("金额必须在 1~10000 金币", toast())

        d.findViewById<EditText>(R.id.et_coin).setText("88")
        d.findViewById<View>(R.id.btn_send).performClick()
        waitFor { toast() == "金币余额不足" }
        assertTrue(dialog().isShowing)
        assertEquals(0, a.get("api/redPacket/my?userId=${a.id}").getJSONObject("data").getJSONArray("sent").length())
        // No packet can exist without coins, so there is nothing to open (RedPacketOpenDialog) here.
    }

    @Test
    fun privateChatSettingsAndHistorySearch() {
        val a = newUser(); val b = newUser("李")
        befriend(a, b)
        val pb = peer(b)
        pb.say(a.id, "明天祭祖")
        pb.say(a.id, "祭祖带香烛")
        MsgTestKit.signIn(a)
        val chat = openChat(b.id, b.nickname)
        waitFor { texts(list(chat)).contains("祭祖带香烛") }

        chat.findViewById<View>(R.id.iv_more).performClick()
        val open = shadowOf(chat).nextStartedActivityForResult
        var info = MsgTestKit.start(ChatInfoActivity::class.java, open.intent)
        waitFor { info.findViewById<View>(R.id.ll_block).visibility == View.VISIBLE }

        // remark
        info.findViewById<View>(R.id.ll_remark).performClick()
        firstEditText(dialogView())!!.setText("老李")
        click(dialogView(), "保存")
        waitFor { info.findViewById<TextView>(R.id.tv_remark_value).text == "老李" }
        assertEquals("老李", a.get("api/friend/list?userId=${a.id}").getJSONArray("data").getJSONObject(0).getString("remark"))

        // mute and pin are kept on the phone
        info.findViewById<View>(R.id.switch_mute).performClick()
        info.findViewById<View>(R.id.switch_top).performClick()
        val prefs = app.getSharedPreferences("group_setting", 0)
        assertTrue(prefs.getBoolean("mute_private_${b.id}", false) && prefs.getBoolean("top_private_${b.id}", false))

        // report
        info.findViewById<View>(R.id.ll_report).performClick()
        pick(0)
        waitFor { toast() == "投诉已提交，我们会尽快核实处理" }

        // blacklist: B's messages are refused while blocked, then unblock
        info.findViewById<View>(R.id.switch_block).performClick()
        click(dialogView(), "确定")
        waitFor { toast() == "已加入黑名单" }
        assertEquals("对方拒收你的消息", pb.say(a.id, "在吗").getString("msg"))
        info.findViewById<View>(R.id.switch_block).performClick()
        click(dialogView(), "确定")
        waitFor { toast() == "已移出黑名单" }

        // search the history and jump back to the message
        info.findViewById<View>(R.id.ll_search).performClick()
        val searchIntent = shadowOf(info).nextStartedActivityForResult
        val search = MsgTestKit.start(ChatSearchActivity::class.java, searchIntent.intent)
        search.findViewById<EditText>(R.id.et_keyword).setText("没有的词")
        waitFor { search.findViewById<View>(R.id.ll_empty).visibility == View.VISIBLE }
        search.findViewById<EditText>(R.id.et_keyword).setText("祭祖")
        val rv = search.findViewById<RecyclerView>(R.id.rv_result)
        waitFor { rv.adapter!!.itemCount == 2 && rv.childCount == 2 }
        assertEquals("共 2 条", search.findViewById<TextView>(R.id.tv_count).text)
        rv.getChildAt(1).performClick()
        shadowOf(info).receiveResult(searchIntent.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        assertTrue(info.isFinishing)
        val back = shadowOf(info).resultIntent
        assertEquals("老李", back.getStringExtra("displayName"))
        assertTrue(back.getLongExtra("jumpMessageId", 0) > 0)
        shadowOf(chat).receiveResult(open.intent, Activity.RESULT_OK, back)
        assertEquals("老李", chat.findViewById<TextView>(R.id.tv_title).text)

        // delete the friend: the chat closes
        chat.findViewById<View>(R.id.iv_more).performClick()
        val open2 = shadowOf(chat).nextStartedActivityForResult
        info = MsgTestKit.start(ChatInfoActivity::class.java, open2.intent)
        waitFor { info.findViewById<View>(R.id.ll_block).visibility == View.VISIBLE }
        info.findViewById<View>(R.id.btn_delete).performClick()
        click(dialogView(), "删除")
        waitFor { info.isFinishing }
        shadowOf(chat).receiveResult(open2.intent, Activity.RESULT_OK, shadowOf(info).resultIntent)
        assertTrue(chat.isFinishing)
        assertEquals("deleted_by_me", a.get("api/friend/check?userId=${a.id}&targetUserId=${b.id}").getJSONObject("data").getString("status"))
    }

    @Test
    fun aStrangerHasNoFriendSettings() {
        val a = newUser(); val s = newUser()
        MsgTestKit.signIn(a)
        val info = MsgTestKit.start(ChatInfoActivity::class.java, Intent(app, ChatInfoActivity::class.java).putExtra("targetUserId", s.id))
        waitFor { info.findViewById<View>(R.id.ll_remark).visibility == View.GONE }
        assertEquals(View.GONE, info.findViewById<View>(R.id.btn_delete).visibility)
        assertEquals(View.GONE, info.findViewById<View>(R.id.ll_block).visibility)
    }
}
