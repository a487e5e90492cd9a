package com.obdavia.jiapu.ui.message

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.obdavia.jiapu.databinding.DialogAddMenuBinding
import com.obdavia.jiapu.databinding.FragmentMessageBinding
import com.obdavia.jiapu.network.ChatWebSocketManager
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.network.enqueue
import com.obdavia.jiapu.ui.auth.LoginActivity
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.toIntSafe
import com.obdavia.jiapu.util.toLongSafe
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** 消息标签：会话列表、系统消息入口、通讯录。 */
class MessageFragment : Fragment() {

    private var _binding: FragmentMessageBinding? = null
    private val binding get() = _binding!!
    private lateinit var session: SessionManager
    private lateinit var adapter: MessageSessionAdapter

    private val socketListener = object : ChatWebSocketManager.Listener {
        override fun onMessage(obj: JSONObject) { if (_binding != null) loadSessions() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentMessageBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        session = SessionManager(requireContext())
        adapter = MessageSessionAdapter { item ->
            val target = if (item.type == "group")
                Intent(requireContext(), GroupChatActivity::class.java).putExtra("groupId", item.targetId)
            else
                Intent(requireContext(), ChatActivity::class.java).putExtra("userId", item.targetId)
            startActivity(target.putExtra("title", item.title))
        }
        binding.rvSessions.layoutManager = LinearLayoutManager(requireContext())
        binding.rvSessions.adapter = adapter

        binding.tabMsg.setOnClickListener { selectTab(true) }
        binding.tabContact.setOnClickListener { selectTab(false) }
        binding.btnGoLogin.setOnClickListener { startActivity(Intent(requireContext(), LoginActivity::class.java)) }
        binding.entrySystem.setOnClickListener { startActivity(Intent(requireContext(), SystemMessageActivity::class.java)) }
        binding.llSearch.setOnClickListener { startActivity(Intent(requireContext(), MessageSearchActivity::class.java)) }
        binding.ivAdd.setOnClickListener { showAddMenu() }
        listOf(binding.entryNewFriend to ContactListActivity.TYPE_NEW_FRIEND,
            binding.entryFriend to ContactListActivity.TYPE_FRIEND,
            binding.entryGroup to ContactListActivity.TYPE_GROUP,
            binding.entryBlacklist to ContactListActivity.TYPE_BLACKLIST).forEach { (entry, type) ->
            entry.setOnClickListener {
                startActivity(Intent(requireContext(), ContactListActivity::class.java).putExtra("type", type))
            }
        }
        selectTab(true)
        ChatWebSocketManager.addListener(socketListener)
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refresh()
    }

    private fun refresh() {
        val loggedIn = session.isLoggedIn
        binding.llNotLogin.visibility = if (loggedIn) View.GONE else View.VISIBLE
        binding.flContent.visibility = if (loggedIn) View.VISIBLE else View.GONE
        if (!loggedIn) return
        loadSessions()
        loadSystemEntry()
        loadContactCounts()
    }

    private fun selectTab(msg: Boolean) {
        binding.nsvMsg.visibility = if (msg) View.VISIBLE else View.GONE
        binding.nsvContact.visibility = if (msg) View.GONE else View.VISIBLE
        binding.indicatorMsg.visibility = if (msg) View.VISIBLE else View.INVISIBLE
        binding.indicatorContact.visibility = if (msg) View.INVISIBLE else View.VISIBLE
        binding.tvTabMsg.setTextColor(if (msg) TAB_ON else TAB_OFF)
        binding.tvTabContact.setTextColor(if (msg) TAB_OFF else TAB_ON)
    }

    private fun showAddMenu() {
        val dialog = BottomSheetDialog(requireContext())
        val menu = DialogAddMenuBinding.inflate(layoutInflater)
        menu.btnAddFriend.setOnClickListener {
            dialog.dismiss()
            startActivity(Intent(requireContext(), AddFriendActivity::class.java))
        }
        menu.btnCreateGroup.setOnClickListener {
            dialog.dismiss()
            startActivity(Intent(requireContext(), CreateGroupActivity::class.java))
        }
        dialog.setContentView(menu.root)
        dialog.show()
    }

    /** 会话：置顶在前，其余按最后消息时间倒序；置顶 / 免打扰取本机设置。 */
    private fun loadSessions() {
        RetrofitClient.api.conversations(session.userId).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val b = _binding ?: return
                val rows = (response.body()?.get("data") as? Map<*, *>)?.get("list") as? List<*> ?: return
                val prefs = requireContext().getSharedPreferences("group_setting", Context.MODE_PRIVATE)
                val names = requireContext().getSharedPreferences("group_names", Context.MODE_PRIVATE).edit()
                val items = rows.mapNotNull { it as? Map<*, *> }.map { r ->
                    val type = r["type"]?.toString() ?: "private"
                    val targetId = toLongSafe(r["targetId"])
                    val title = r["title"]?.toString().orEmpty()
                    val suffix = if (type == "group") "$targetId" else "private_$targetId"
                    if (type == "group") names.putString("name_$targetId", title)
                    MessageSessionItem(type, targetId, title, r["avatar"]?.toString().orEmpty(),
                        r["surname"]?.toString().orEmpty(), r["lastMessage"]?.toString().orEmpty(),
                        r["lastTime"]?.toString().orEmpty(), toLongSafe(r["rawTime"]), toIntSafe(r["unread"]),
                        prefs.getBoolean("top_$suffix", false), prefs.getBoolean("mute_$suffix", false))
                }.sortedWith(compareByDescending<MessageSessionItem> { it.isTop }.thenByDescending { it.rawTime })
                names.apply()
                adapter.submit(items)
                b.llMsgEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                showBadge(b.badgeMsg, items.filter { !it.isMuted }.sumOf { it.unread })
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {}
        })
    }

    private fun loadSystemEntry() {
        RetrofitClient.api.messageUnreadCount(session.userId).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val b = _binding ?: return
                showBadge(b.tvSystemBadge, toIntSafe((response.body()?.get("data") as? Map<*, *>)?.get("count")))
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {}
        })
        RetrofitClient.api.messageList(session.userId).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val b = _binding ?: return
                val first = ((response.body()?.get("data") as? Map<*, *>)?.get("list") as? List<*>)?.firstOrNull() as? Map<*, *>
                b.tvSystemLast.text = first?.get("content")?.toString().orEmpty()
                b.tvSystemTime.text = first?.get("createdAt")?.toString().orEmpty()
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {}
        })
    }

    private fun loadContactCounts() {
        val uid = session.userId
        countInto(RetrofitClient.api.friendRequests(uid), true) { n ->
            binding.tvNewFriendCount.text = n.toString()
            showBadge(binding.badgeContact, n)
        }
        countInto(RetrofitClient.api.friendList(uid), false) { binding.tvFriendCount.text = it.toString() }
        countInto(RetrofitClient.api.myGroups(uid), true) { binding.tvGroupCount.text = it.toString() }
        countInto(RetrofitClient.api.friendBlockList(uid), false) { binding.tvBlacklistCount.text = it.toString() }
    }

    /** [inList]: the rows stand under data.list, else data is the list itself. */
    private fun countInto(call: Call<Map<String, Any>>, inList: Boolean, show: (Int) -> Unit) {
        call.enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                if (_binding == null) return
                val data = response.body()?.get("data")
                val rows = (if (inList) (data as? Map<*, *>)?.get("list") else data) as? List<*> ?: return
                show(rows.size)
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {}
        })
    }

    private fun showBadge(v: android.widget.TextView, count: Int) {
        v.visibility = if (count > 0) View.VISIBLE else View.GONE
        v.text = if (count > 99) "99+" else count.toString()
    }

    override fun onDestroyView() {
        ChatWebSocketManager.removeListener(socketListener)
        _binding = null
        super.onDestroyView()
    }

    companion object {
        private const val TAB_ON = 0xFF3E2723.toInt()
        private const val TAB_OFF = 0xFF999999.toInt()
    }
}
