/*
 * Exercises group chat under Robolectric: creating a group from the Messages tab, messages going
 * out to peers and coming back from them, owner-only editing in group info, what a plain member
 * may do, and the red-packet form inside a group. groupOf builds a group through the API, and
 * openGroup starts the chat screen for an id, so the tests that do not cover creation can begin at
 * the screen they check. Peers from peer act as the other members: they send into the group, and
 * received reads what reached them from a given sender.
 */
package com.obdavia.jiapu.ui.message

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.ui.message.MsgTestKit.befriend
import com.obdavia.jiapu.ui.message.MsgTestKit.find
import com.obdavia.jiapu.ui.message.MsgTestKit.newUser
import com.obdavia.jiapu.ui.message.MsgTestKit.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Group chat, managing and creating a group; the red-packet count rule in a group. */
@RunWith(RobolectricTestRunner::class)
class GroupChatTest : MsgTestBase() {

    /**
     * The member grid holds one tile per member plus an invite tile. Three people therefore give 4
     * children, and two give 3.
     */
    private fun members(info: Activity) = info.findViewById<LinearLayout>(R.id.ll_members)

    private fun openGroup(groupId: Long): GroupChatActivity =
        MsgTestKit.start(GroupChatActivity::class.java, Intent(app, GroupChatActivity::class.java).putExtra("groupId", groupId))

    private fun groupOf(owner: MsgTestKit.User, vararg friends: MsgTestKit.User): Long {
        // For friends B and C this builds friendIds=<B>&friendIds=<C>, one repeated parameter per
        // member. With no friends it is empty and the query holds a double ampersand.
        val ids = friends.joinToString("&") { "friendIds=${it.id}" }
        return owner.post("api/group/create?userId=${owner.id}&$ids&name=").getJSONObject("data").getLong("groupId")
    }

    @Test
    fun createAGroupChatAndManageIt() {
        val a = newUser(); val b = newUser("李"); val c = newUser("赵")
        befriend(a, b); befriend(a, c)
        val pb = peer(b); val pc = peer(c)

        // Messages tab -> add menu -> create a group with both friends
        val main = mainOnMessages(a)
        main.findViewById<View>(R.id.iv_add).performClick()
        click(dialogView(), "发起群聊")
        val create = MsgTestKit.startNext(main, CreateGroupActivity::class.java)
        val friends = create.findViewById<LinearLayout>(R.id.ll_friends)
        waitFor { friends.childCount == 2 && find(friends, b.nickname) != null }
        click(friends, b.nickname)
        click(friends, c.nickname)
        // The confirm label counts the selected friends: after two clicks it reads 确定(2).
        assertEquals("确定(2)", create.findViewById<TextView>(R.id.btn_confirm).text)
        create.findViewById<View>(R.id.btn_confirm).performClick()
        waitFor { create.isFinishing }
        val chat = MsgTestKit.startNext(create, GroupChatActivity::class.java)
        // The title ends with the member count, owner included: A, B and C give (3).
        waitFor { chat.findViewById<TextView>(R.id.tv_title).text.endsWith("(3)") }

        // the owner writes; both members' sockets receive it; a member's answer shows
        chat.findViewById<EditText>(R.id.et_input).setText("大家好")
        chat.findViewById<View>(R.id.btn_send).performClick()
        val hello = received(pb, a.id)
        // The group was made through the UI, so its id is read from the message delivered to B.
        val groupId = hello.getLong("groupId")
        assertEquals("大家好", hello.getString("content"))
        assertEquals("大家好", received(pc, a.id).getString("content"))
        pb.sayInGroup(groupId, "王哥好")
        waitFor { texts(chat.findViewById(R.id.ll_messages)).contains("王哥好") }
        // a member's voice plays from the server (a file the stand-in holds stands in for the recording)
        pb.sayInGroup(groupId, "/uploads/home-banner-1.png|40", contentType = 5)
        waitFor { texts(chat.findViewById(R.id.ll_messages)).contains("40\"") }
        val messages = chat.findViewById<LinearLayout>(R.id.ll_messages)
        // voiceStatus on the newest row's voice view is expected to give HTTP 200 for the file
        // served at that path.
        assertEquals(200, voiceStatus(messages.getChildAt(messages.childCount - 1).findViewById(R.id.ll_voice)))

        // group info: rename, announcement, my nickname, remove and invite back a member
        chat.findViewById<View>(R.id.iv_more).performClick()
        val info = MsgTestKit.startNext(chat, GroupInfoActivity::class.java)
        // The name arrow is shown to the owner, and the grid holds 3 members plus the invite tile.
        waitFor { members(info).childCount == 4 && info.findViewById<View>(R.id.iv_name_arrow).visibility == View.VISIBLE }
        info.findViewById<View>(R.id.ll_group_name).performClick()
        firstEditText(dialogView())!!.setText("王家群")
        click(dialogView(), "保存")
        waitFor { info.findViewById<TextView>(R.id.tv_group_name).text == "王家群" }

        info.findViewById<View>(R.id.btn_edit_announcement).performClick()
        firstEditText(dialogView())!!.setText("清明回乡祭祖")
        click(dialogView(), "发布")
        waitFor { info.findViewById<TextView>(R.id.tv_announcement).text == "清明回乡祭祖" }

        info.findViewById<View>(R.id.ll_my_nickname).performClick()
        firstEditText(dialogView())!!.setText("老王")
        click(dialogView(), "保存")
        waitFor { info.findViewById<TextView>(R.id.tv_my_nickname).text == "老王" }

        // A lambda rather than a stored view, so each call searches the grid's current children
        // for C's row.
        val cRow = { (0 until members(info).childCount).map { members(info).getChildAt(it) }.first { find(it, c.nickname) != null } }
        waitFor { cRow().findViewById<View>(R.id.btn_kick).visibility == View.VISIBLE }
        cRow().findViewById<View>(R.id.btn_kick).performClick()
        click(dialogView(), "移除")
        // With C removed, the grid holds A, B and the invite tile.
        waitFor { members(info).childCount == 3 }
        click(members(info), "邀请成员")
        // Invite choices start with the friend's nickname, so C is picked by index. For the owner
        // the invite takes effect at once (grid back to 4, toast 已邀请), whereas a member's invite
        // waits for approval.
        waitFor { listItems().any { it.startsWith(c.nickname) } }
        pick(listItems().indexOfFirst { it.startsWith(c.nickname) })
        waitFor { members(info).childCount == 4 && toast() == "已邀请" }

        // reopening the chat shows the history under the new name, and the announcement
        val again = openGroup(groupId)
        waitFor { texts(again.findViewById(R.id.ll_messages)).containsAll(listOf("大家好", "王哥好")) }
        // The chat reopened from its id shows the new name with 3 members, since C was invited
        // back.
        waitFor { again.findViewById<TextView>(R.id.tv_title).text == "王家群(3)" }
        assertEquals("清明回乡祭祖", again.findViewById<TextView>(R.id.tv_announcement_banner).text.toString())

        // the owner disbands the group
        info.findViewById<View>(R.id.btn_quit).performClick()
        click(dialogView(), "解散")
        waitFor { info.isFinishing }
        assertEquals(0, a.get("api/group/myGroups?userId=${a.id}").getJSONObject("data").getJSONArray("list").length())
    }

    @Test
    fun creatingNeedsAFriend() {
        val a = newUser()
        MsgTestKit.signIn(a)
        val create = MsgTestKit.start(CreateGroupActivity::class.java, Intent(app, CreateGroupActivity::class.java))
        // The friends list shows a two-line placeholder row when the user has no friends.
        waitFor { texts(create.findViewById(R.id.ll_friends)).contains("还没有好友\n先去添加好友再来建群") }
        assertTrue(!create.findViewById<View>(R.id.btn_confirm).isEnabled)
        // performClick calls the listener even on a disabled view, so this click reaches the
        // screen's own check and its toast.
        create.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals("请至少选择一位好友", toast())
    }

    @Test
    fun aMemberCannotManageButCanInviteForApprovalAndQuit() {
        val a = newUser(); val b = newUser(); val d = newUser()
        befriend(a, b); befriend(b, d)
        val groupId = groupOf(a, b)
        MsgTestKit.signIn(b)
        val info = MsgTestKit.start(GroupInfoActivity::class.java, Intent(app, GroupInfoActivity::class.java).putExtra("groupId", groupId))
        // For member B the quit button reads as leaving, and the grid holds A, B and the invite
        // tile.
        waitFor { info.findViewById<TextView>(R.id.btn_quit).text == "退出群聊" && members(info).childCount == 3 }
        assertEquals(View.GONE, info.findViewById<View>(R.id.iv_name_arrow).visibility)
        assertEquals(View.GONE, info.findViewById<View>(R.id.btn_edit_announcement).visibility)
        // The row at index 1 is a member's row, and its kick button stays hidden for a non-owner.
        assertEquals(View.GONE, members(info).getChildAt(1).findViewById<View>(R.id.btn_kick).visibility)

        // a member's invitation waits for the owner (a group-join system message, handled in SystemMessageTest)
        click(members(info), "邀请成员")
        waitFor { listItems().any { it.startsWith(d.nickname) } }
        pick(listItems().indexOfFirst { it.startsWith(d.nickname) })
        waitFor { toast() == "已提交，等待群主同意" }
        // The first entry of the owner's message list is expected to be the join request, with
        // type 14.
        assertEquals(14, a.get("api/message/list?userId=${a.id}").getJSONObject("data").getJSONArray("list").getJSONObject(0).getInt("type"))

        // a member writes to the group as well; the owner receives it
        val pa = peer(a)
        mainOnMessages(b)
        val chat = openGroup(groupId)
        chat.findViewById<EditText>(R.id.et_input).setText("我也在")
        chat.findViewById<View>(R.id.btn_send).performClick()
        assertEquals("我也在", received(pa, b.id).getString("content"))
        // text typed while the chat socket is down stays in the box
        com.obdavia.jiapu.network.ChatWebSocketManager.disconnect()
        chat.findViewById<EditText>(R.id.et_input).setText("掉线了")
        chat.findViewById<View>(R.id.btn_send).performClick()
        assertEquals("掉线了", chat.findViewById<EditText>(R.id.et_input).text.toString())

        info.findViewById<View>(R.id.btn_quit).performClick()
        click(dialogView(), "退出")
        waitFor { info.isFinishing }
        // The info screen finishes and confirms with a toast, without a dialog result screen.
        assertEquals("已退出群聊", toast())
    }

    @Test
    fun aGroupPacketNeedsNoMoreShares() {
        val a = newUser(); val b = newUser()
        befriend(a, b)
        val groupId = groupOf(a, b)
        MsgTestKit.signIn(a)
        val chat = openGroup(groupId)
        chat.findViewById<View>(R.id.panel_redpacket).performClick()
        val d = dialogView()
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.ll_count_wrap).visibility)
        d.findViewById<EditText>(R.id.et_coin).setText("5")
        d.findViewById<EditText>(R.id.et_count).setText("6")
        d.findViewById<View>(R.id.btn_send).performClick()
        assertEquals("个数不能超过金额", toast())
        d.findViewById<EditText>(R.id.et_count).setText("2")
        d.findViewById<View>(R.id.btn_send).performClick()
        waitFor { toast() == "金币余额不足" }
    }
}
