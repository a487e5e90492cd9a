/*
 * Checks MainActivity's Messages tab and the notifications that incoming chat produces, with peers
 * sending as other users. The tab helper finds the view through its fragment, because other tabs
 * reuse view ids. rows flattens each session row into four visible strings, so order, previews and
 * unread counts compare as plain lists. reshow goes to Home and back to make the list reload. The
 * notification helpers read Robolectric's shadow NotificationManager and filter posted notes by
 * their text. Pinning and muting are set by writing the group_setting preferences directly, and
 * the tests then check their effect on ordering, notes and badges.
 */
package com.obdavia.jiapu.ui.message

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obdavia.jiapu.MainActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.ui.auth.LoginActivity
import com.obdavia.jiapu.ui.message.MsgTestKit.befriend
import com.obdavia.jiapu.ui.message.MsgTestKit.newUser
import com.obdavia.jiapu.ui.message.MsgTestKit.texts
import com.obdavia.jiapu.ui.mine.SettingsManager
import com.obdavia.jiapu.util.NotificationHelper
import com.obdavia.jiapu.widget.SoftBottomNav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The conversation list with its badges, system entry, search and contacts; notifications and unread badges. */
@RunWith(RobolectricTestRunner::class)
class MessageTabTest : MsgTestBase() {

    /** The Messages tab's own view (the other tabs use some of the same ids). */
    private fun tab(main: MainActivity): View = main.supportFragmentManager.fragments.first { it is MessageFragment }.requireView()

    private fun sessions(main: MainActivity) = tab(main).findViewById<RecyclerView>(R.id.rv_sessions)

    /** Each conversation row: title, last message, time, unread count ("" when none shows). */
    private fun rows(main: MainActivity) = sessions(main).let { rv ->
        (0 until rv.childCount).map { i ->
            val row = rv.getChildAt(i)
            // The list order fixes the columns, and index 3 is the unread count. A view that is
            // not VISIBLE reads as "", so a read chat has an empty fourth entry.
            listOf(R.id.tv_title, R.id.tv_last_msg, R.id.tv_time, R.id.tv_unread).map { id ->
                row.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
            }
        }
    }

    /**
     * Child 2 of the bottom nav is the Messages tab. Dropping its label leaves the badge text.
     */
    private fun navBadge(main: MainActivity) = texts(main.findViewById<SoftBottomNav>(R.id.bottom_nav).getChildAt(2)).filter { it != "消息" }

    /** Home tab, then Messages again: the list reloads as when the user comes back to it. */
    private fun reshow(main: MainActivity) {
        val nav = main.findViewById<SoftBottomNav>(R.id.bottom_nav)
        // Idle after each click so the fragment switch settles before the next one.
        nav.getChildAt(0).performClick(); idle()
        nav.getChildAt(2).performClick(); idle()
    }

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Matches EXTRA_TEXT exactly. A group note's text begins with the sender's nickname and a
     * full-width colon.
     */
    private fun chatNotes(text: String) = notifications().filter { it.extras.getString(Notification.EXTRA_TEXT) == text }

    @Test
    fun conversationsWithUnreadBadgesAndEntries() {
        val a = newUser(); val b = newUser("李"); val c = newUser("赵")
        befriend(a, b)
        val groupId = a.post("api/group/create?userId=${a.id}&friendIds=${b.id}&name=王家群").getJSONObject("data").getLong("groupId")
        val pb = peer(b); val pc = peer(c)
        pb.say(a.id, "你好")
        pb.say(a.id, "明天祭祖")
        pc.say(a.id, "我是赵家的")
        pb.sayInGroup(groupId, "开会")

        val main = mainOnMessages(a)
        // Newest first: the group message was sent last, then C's, then B's two. A group preview
        // is prefixed with the sender.
        waitFor { rows(main).size == 3 }
        assertEquals(listOf("王家群", "${b.nickname}：开会"), rows(main)[0].take(2))
        assertEquals(listOf(c.nickname, "我是赵家的"), rows(main)[1].take(2))
        assertEquals(listOf(b.nickname, "明天祭祖"), rows(main)[2].take(2))
        // Unread per row: group 1, C 1, B 2.
        assertEquals(listOf("1", "1", "2"), rows(main).map { it[3] })
        // The chat badge sums the rows: 1 + 1 + 2 = 4.
        assertEquals("4", tab(main).findViewById<TextView>(R.id.badge_msg).text)
        waitFor { tab(main).findViewById<TextView>(R.id.tv_system_badge).text == "1" }
        waitFor { navBadge(main) == listOf("5") } // 4 chat messages + B's "accepted your request"

        // a pinned chat comes first (ChatInfoActivity keeps the pin on the phone)
        app.getSharedPreferences("group_setting", 0).edit().putBoolean("top_private_${b.id}", true).commit()
        reshow(main)
        waitFor { rows(main)[0][0] == b.nickname }

        // a row opens its chat; the chat marks it read
        sessions(main).getChildAt(0).performClick()
        val chat = MsgTestKit.startNext(main, ChatActivity::class.java)
        waitFor { texts(chat.findViewById(R.id.ll_messages)).contains("明天祭祖") }
        reshow(main)
        // After the chat is opened, B's unread view is hidden and the badge drops from 4 to 2
        // (group 1 + C 1).
        waitFor { rows(main)[0][0] == b.nickname && rows(main)[0][3] == "" && tab(main).findViewById<TextView>(R.id.badge_msg).text == "2" }
        // With B pinned at index 0, index 1 is the group, the newest of the rest.
        val group = sessions(main).getChildAt(1)
        group.performClick()
        assertEquals(groupId, shadowOf(main).nextStartedActivity.getLongExtra("groupId", 0))

        // system messages, search, contacts
        tab(main).findViewById<View>(R.id.entry_system).performClick()
        assertEquals(SystemMessageActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        tab(main).findViewById<View>(R.id.ll_search).performClick()
        val search = MsgTestKit.startNext(main, MessageSearchActivity::class.java)
        search.findViewById<EditText>(R.id.et_search).setText("祭祖")
        search.findViewById<View>(R.id.tv_search_btn).performClick()
        // 祭祖 appears only in B's private message, so the record section lists B.
        waitFor { search.findViewById<View>(R.id.ll_section_record).visibility == View.VISIBLE }
        assertTrue(texts(search.findViewById(R.id.ll_records)).contains(b.nickname))
        search.findViewById<EditText>(R.id.et_search).setText(b.nickname)
        search.findViewById<View>(R.id.tv_search_btn).performClick()
        waitFor { texts(search.findViewById(R.id.ll_friends)).contains(b.nickname) }
        search.findViewById<EditText>(R.id.et_search).setText("没有这个词")
        search.findViewById<View>(R.id.tv_search_btn).performClick()
        waitFor { search.findViewById<View>(R.id.ll_empty).visibility == View.VISIBLE }

        tab(main).findViewById<View>(R.id.tab_contact).performClick()
        assertEquals(View.VISIBLE, tab(main).findViewById<View>(R.id.nsv_contact).visibility)
        // A has one friend, B, and one group.
        waitFor { tab(main).findViewById<TextView>(R.id.tv_friend_count).text == "1" && tab(main).findViewById<TextView>(R.id.tv_group_count).text == "1" }
        tab(main).findViewById<View>(R.id.entry_blacklist).performClick()
        assertEquals(ContactListActivity.TYPE_BLACKLIST, shadowOf(main).nextStartedActivity.getIntExtra("type", 0))
    }

    @Test
    fun aSignedOutUserIsAskedToLogIn() {
        // No user is signed in for this test, so the tab shows the sign-in prompt instead of its
        // content.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<SoftBottomNav>(R.id.bottom_nav).getChildAt(2).performClick()
        idle()
        assertEquals(View.VISIBLE, tab(main).findViewById<View>(R.id.ll_not_login).visibility)
        assertEquals(View.GONE, tab(main).findViewById<View>(R.id.fl_content).visibility)
        tab(main).findViewById<View>(R.id.btn_go_login).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun newMessageNotificationsAndUnreadBadges() {
        val a = newUser(); val b = newUser("李")
        befriend(a, b)
        val groupId = a.post("api/group/create?userId=${a.id}&friendIds=${b.id}&name=王家群").getJSONObject("data").getLong("groupId")
        // POST_NOTIFICATIONS is granted up front, since newer Android versions need it before
        // notes can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val pb = peer(b)
        MsgTestKit.signIn(a)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { navBadge(main) == listOf("1") } // B's "accepted your request"

        // a private message while the app shows another screen: a notification and the badges
        pb.say(a.id, "在吗")
        waitFor { chatNotes("在吗").isNotEmpty() }
        assertEquals(b.nickname, chatNotes("在吗")[0].extras.getString(Notification.EXTRA_TITLE))
        waitFor { navBadge(main) == listOf("2") }
        // The badge notification carries the unread total in its number: system 1 + B's message 1
        // = 2.
        val badge = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(NotificationHelper.NOTIF_ID_BADGE)
        assertEquals(2, badge.number)

        // a group message
        pb.sayInGroup(groupId, "开会")
        waitFor { chatNotes("${b.nickname}：开会").isNotEmpty() }

        // no notification for the chat on screen (opening it reads it) ...
        val screen = Robolectric.buildActivity(ChatActivity::class.java,
            android.content.Intent(app, ChatActivity::class.java).putExtra("userId", b.id)).setup()
        pb.say(a.id, "还在吗")
        waitFor { texts(screen.get().findViewById(R.id.ll_messages)).contains("还在吗") }
        screen.pause().stop().destroy()
        idle() // leaving marks the chat read
        assertTrue(chatNotes("还在吗").isEmpty())

        // ... nor for a muted chat, nor when notifications are off in the settings; the badges still count
        app.getSharedPreferences("group_setting", 0).edit().putBoolean("mute_private_${b.id}", true).commit()
        pb.say(a.id, "第三条")
        waitFor { navBadge(main) == listOf("3") } // system 1 + group 1 + this one
        // Notifications are turned off in settings and the mute is cleared, so only the setting
        // blocks the fourth note. The badge still rises from 3 to 4.
        SettingsManager.setNotifyEnabled(app, false)
        app.getSharedPreferences("group_setting", 0).edit().putBoolean("mute_private_${b.id}", false).commit()
        pb.say(a.id, "第四条")
        waitFor { navBadge(main) == listOf("4") }
        assertTrue(chatNotes("第三条").isEmpty() && chatNotes("第四条").isEmpty())
    }
}
