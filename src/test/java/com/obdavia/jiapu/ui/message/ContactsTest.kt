/*
 * Drives the friend and contact screens under Robolectric as several users, checking the UI
 * against what the server reports. The profile and contact-list helpers open their activity
 * through an intent whose extra picks the user or the kind of list, and the other helpers read the
 * add button and the row container back out. The main flow has one user search, open a profile and
 * apply, then switches to the other user to accept, find the friend, open a chat and open a group
 * made through the API. Screens opened by a click are collected with startNext on the activity
 * that launched them, and UI that fills in later is checked inside waitFor.
 */
package com.obdavia.jiapu.ui.message

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.ui.message.MsgTestKit.find
import com.obdavia.jiapu.ui.message.MsgTestKit.newUser
import com.obdavia.jiapu.ui.message.MsgTestKit.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Find a user, ask to be friends, the other accepts; profiles and friend status; contacts. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest : MsgTestBase() {

    /**
     * Opens a profile in whatever session is signed in at the time, so the same user id can be
     * viewed by different people across one test.
     */
    private fun profile(userId: Long) =
        MsgTestKit.start(UserProfileActivity::class.java, Intent(app, UserProfileActivity::class.java).putExtra("userId", userId))

    private fun button(p: UserProfileActivity) = p.findViewById<TextView>(R.id.btn_add)

    /**
     * The type extra chooses the list by the ContactListActivity constants (friends, new-friend
     * requests, blacklist). In this file the group list is reached from the Messages tab instead.
     */
    private fun contacts(type: Int) =
        MsgTestKit.start(ContactListActivity::class.java, Intent(app, ContactListActivity::class.java).putExtra("type", type))

    private fun rows(c: ContactListActivity) = c.findViewById<LinearLayout>(R.id.ll_list)

    @Test
    fun findAUserAndBecomeFriends() {
        // Two users share the real name 李, so one name search must return both of them. Each row
        // reads as the nickname followed by the real name in full-width brackets.
        val a = newUser(); val b = newUser("李"); val b2 = newUser("李")

        // A: Messages -> add menu -> add a friend -> search B's phone -> B's profile -> apply
        val main = mainOnMessages(a)
        main.findViewById<View>(R.id.iv_add).performClick()
        click(dialogView(), "添加好友")
        val add = MsgTestKit.startNext(main, AddFriendActivity::class.java)
        add.findViewById<EditText>(R.id.et_phone).setText("李氏")
        add.findViewById<View>(R.id.btn_search).performClick()
        val result = add.findViewById<LinearLayout>(R.id.ll_result)
        waitFor { result.childCount >= 2 }
        // a name search matches nickname or real name (here only the surname is known)
        assertTrue(texts(result).containsAll(listOf("${b.nickname}（李）", "${b2.nickname}（李）")))
        click(result, "${b.nickname}（李）")
        val p = MsgTestKit.startNext(add, UserProfileActivity::class.java)
        waitFor { button(p).text == "添加到通讯录" && p.findViewById<TextView>(R.id.tv_name).text == b.nickname }
        button(p).performClick()
        click(dialogView(), "发送申请")
        // After sending, the button switches to the pending label and is disabled, so the same
        // screen cannot file a second request.
        waitFor { button(p).text == "等待验证" }
        assertFalse(button(p).isEnabled)

        // B: contacts -> new friends -> accept; then A is in B's friends and opens a chat
        val mainB = mainOnMessages(b)
        val badge = mainB.findViewById<TextView>(R.id.badge_contact)
        // One pending application gives a contacts badge of 1 on B's Messages tab.
        waitFor { badge.visibility == View.VISIBLE && badge.text == "1" }
        mainB.findViewById<View>(R.id.entry_new_friend).performClick()
        val requests = MsgTestKit.startNext(mainB, ContactListActivity::class.java)
        waitFor { find(rows(requests), a.nickname) != null }
        assertTrue(texts(rows(requests)).contains("你好，我是${a.nickname}"))
        click(rows(requests), "同意")
        // Accepting removes the only request row and leaves the empty-list text.
        waitFor { texts(rows(requests)).contains("暂无好友申请") }

        val friends = contacts(ContactListActivity.TYPE_FRIEND)
        waitFor { find(rows(friends), a.nickname) != null }
        click(rows(friends), a.nickname)
        val chat = MsgTestKit.startNext(friends, ChatActivity::class.java)
        assertEquals(a.nickname, chat.findViewById<TextView>(R.id.tv_title).text)

        val pa = profile(a.id)
        // Once they are friends, A's profile seen by B offers a message button and hides the greet
        // button.
        waitFor { button(pa).text == "发消息" && pa.findViewById<View>(R.id.btn_greet).visibility == View.GONE }

        // B's groups: Messages -> 群组 lists the group B made with A and opens its group chat
        val groupId = b.post("api/group/create?userId=${b.id}&friendIds=${a.id}&name=李家群").getJSONObject("data").getLong("groupId")
        val mainB2 = mainOnMessages(b)
        waitFor { mainB2.findViewById<TextView>(R.id.tv_group_count).text == "1" }
        mainB2.findViewById<View>(R.id.entry_group).performClick()
        val groups = MsgTestKit.startNext(mainB2, ContactListActivity::class.java)
        waitFor { find(rows(groups), "李家群") != null }
        // The member count includes the creator: B plus A gives 2.
        assertTrue(texts(rows(groups)).contains("共 2 人"))
        click(rows(groups), "李家群")
        val gc = MsgTestKit.startNext(groups, GroupChatActivity::class.java)
        // The group row hands the created group's id to the chat as the groupId extra.
        assertEquals(groupId, gc.intent.getLongExtra("groupId", 0))
        assertFalse(gc.isFinishing)
    }

    @Test
    fun searchNeedsAWordAndFindsNobodyUnknown() {
        val a = newUser()
        MsgTestKit.signIn(a)
        val add = MsgTestKit.start(AddFriendActivity::class.java, Intent(app, AddFriendActivity::class.java))
        add.findViewById<View>(R.id.btn_search).performClick()
        assertEquals("请输入昵称、姓名或手机号", toast())
        add.findViewById<EditText>(R.id.et_phone).setText("查无此人")
        add.findViewById<View>(R.id.btn_search).performClick()
        waitFor { add.findViewById<TextView>(R.id.tv_empty_text).text == "没有找到「查无此人」相关的用户" }

        val self = profile(a.id)
        waitFor { self.findViewById<TextView>(R.id.tv_name).text == a.nickname }
        // On one's own profile the add button is hidden entirely rather than disabled.
        assertEquals(View.GONE, button(self).visibility)
        // Id 0 matches no user, and the profile screen is expected to close itself at once.
        assertTrue(profile(0).isFinishing)
    }

    @Test
    fun rejectedRequestsAndTheBlacklist() {
        val a = newUser(); val b = newUser()
        // The request is filed straight through the API with an empty message, so only B's side of
        // the flow goes through the UI.
        a.post("api/friend/apply", org.json.JSONObject(mapOf("fromUserId" to a.id, "toUserId" to b.id, "message" to "")).toString())
        MsgTestKit.signIn(b)
        val requests = contacts(ContactListActivity.TYPE_NEW_FRIEND)
        waitFor { find(rows(requests), a.nickname) != null }
        click(rows(requests), "拒绝")
        waitFor { texts(rows(requests)).contains("暂无好友申请") }
        // After a refusal, the server's check from A's side reports no friendship.
        assertEquals("not_friend", a.get("api/friend/check?userId=${a.id}&targetUserId=${b.id}").getJSONObject("data").getString("status"))

        // B has blocked A (from A's chat settings): A is in B's blacklist until removed, and A sees it
        b.post("api/friend/block?userId=${b.id}&friendId=${a.id}")
        val blacklist = contacts(ContactListActivity.TYPE_BLACKLIST)
        waitFor { find(rows(blacklist), a.nickname) != null }
        // The blacklist screen opened as B stays alive across this switch to A, and B is signed in
        // again before its remove button is used.
        MsgTestKit.signIn(a)
        val seen = profile(b.id)
        waitFor { button(seen).text == "已被拉黑" }
        assertFalse(button(seen).isEnabled)
        MsgTestKit.signIn(b)
        click(rows(blacklist), "移除")
        waitFor { texts(rows(blacklist)).contains("黑名单为空") }
    }
}
