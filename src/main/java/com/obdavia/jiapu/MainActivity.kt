package com.obdavia.jiapu

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.obdavia.jiapu.network.AuthEvents
import com.obdavia.jiapu.network.ChatWebSocketManager
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.network.enqueue
import com.obdavia.jiapu.ui.auth.LoginActivity
import com.obdavia.jiapu.ui.auth.RegisterActivity
import com.obdavia.jiapu.ui.discovery.DiscoveryFragment
import com.obdavia.jiapu.ui.family.FamilyDetailActivity
import com.obdavia.jiapu.ui.family.FamilyReminderDialog
import com.obdavia.jiapu.ui.home.HomeFragment
import com.obdavia.jiapu.ui.home.MasterDetailActivity
import com.obdavia.jiapu.ui.message.CurrentChatTracker
import com.obdavia.jiapu.ui.message.CurrentGroupTracker
import com.obdavia.jiapu.ui.message.MessageFragment
import com.obdavia.jiapu.ui.mine.PersonalInfoEditActivity
import com.obdavia.jiapu.ui.mine.ProfileFragment
import com.obdavia.jiapu.util.MyApp
import com.obdavia.jiapu.util.NotificationHelper
import com.obdavia.jiapu.util.PrivacyConsentManager
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.toIntSafe
import com.obdavia.jiapu.widget.SoftBottomNav
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** 主页：底部四个标签（首页 / 发现 / 消息 / 我的）。 */
class MainActivity : AppCompatActivity() {

    companion object {
        var instance: MainActivity? = null
    }

    private lateinit var nav: SoftBottomNav
    private lateinit var session: SessionManager

    private val socketListener = object : ChatWebSocketManager.Listener {
        override fun onMessage(obj: JSONObject) {
            if (obj.optString("type") != "message") return
            val fromUserId = obj.optLong("fromUserId")
            if (fromUserId == session.userId) return
            val prefs = getSharedPreferences("group_setting", MODE_PRIVATE)
            val contentType = obj.optInt("contentType", 1)
            if (obj.optString("chatType") == "group") {
                val groupId = obj.optLong("groupId")
                if (groupId != CurrentGroupTracker.currentGroupId && !prefs.getBoolean("mute_$groupId", false)) {
                    val title = getSharedPreferences("group_names", MODE_PRIVATE).getString("name_$groupId", "") ?: ""
                    NotificationHelper.showGroupNotification(this@MainActivity, groupId, title,
                        obj.optString("fromName"), obj.optString("content"), contentType)
                }
            } else if (fromUserId != CurrentChatTracker.currentUserId && !prefs.getBoolean("mute_private_$fromUserId", false)) {
                NotificationHelper.showChatNotification(this@MainActivity, fromUserId,
                    obj.optString("fromName"), obj.optString("content"), contentType)
            }
            refreshUnreadFromServer()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        session = SessionManager(this)
        setContentView(R.layout.activity_main)
        nav = findViewById(R.id.bottom_nav)
        nav.setup(listOf(
            SoftBottomNav.Item(R.id.nav_home, R.drawable.ic_home, "首页"),
            SoftBottomNav.Item(R.id.nav_discovery, R.drawable.ic_explore, "发现"),
            SoftBottomNav.Item(R.id.nav_message, R.drawable.ic_message, "消息"),
            SoftBottomNav.Item(R.id.nav_mine, R.drawable.ic_person, "我的")
        ), R.id.nav_home)
        nav.setOnItemSelectedListener { id -> showTab(id); true }
        showTab(R.id.nav_home)

        AuthEvents.listener = { reason ->
            onLogout()
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, LoginActivity::class.java))
        }
        if (PrivacyConsentManager.hasAgreed(this)) {
            onConsent()
        } else {
            PrivacyConsentManager.show(this, onAgree = {
                (application as MyApp).initAfterConsent()
                onConsent()
            }, onRefuse = { finish() })
        }
    }

    private fun onConsent() {
        ChatWebSocketManager.addListener(socketListener)
        if (session.isLoggedIn) {
            ChatWebSocketManager.connect(session.userId)
            refreshUnreadFromServer()
        }
        handleExtras(intent)
    }

    override fun onResume() {
        super.onResume()
        // Back from a login started above this screen (LoginPrompt): connect the chat for the new session
        // (connect keeps a socket that is already open for this user).
        if (PrivacyConsentManager.hasAgreed(this) && session.isLoggedIn) {
            ChatWebSocketManager.connect(session.userId)
            refreshUnreadFromServer()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleExtras(intent)
    }

    private fun handleExtras(intent: Intent?) {
        intent ?: return
        when {
            intent.getBooleanExtra("switch_to_message", false) -> selectTab(R.id.nav_message)
            intent.getBooleanExtra("switch_to_discovery", false) -> {
                DiscoveryFragment.needRefresh = true
                selectTab(R.id.nav_discovery)
            }
        }
        val familyId = intent.getLongExtra("familyId", 0L)
        if (familyId > 0) startActivity(Intent(this, FamilyDetailActivity::class.java).putExtra("familyId", familyId))
        val masterId = intent.getLongExtra("masterId", 0L)
        if (masterId > 0) startActivity(Intent(this, MasterDetailActivity::class.java).putExtra("masterId", masterId))
        val invite = intent.getStringExtra("invite").orEmpty()
        if (invite.isNotEmpty() && !session.isLoggedIn) {
            startActivity(Intent(this, RegisterActivity::class.java).putExtra("invite", invite))
        }
        if (intent.getBooleanExtra("need_fill_profile", false)) {
            startActivity(Intent(this, PersonalInfoEditActivity::class.java))
        }
        if (intent.getBooleanExtra("show_reminder_now", false)) {
            FamilyReminderDialog.show(this, onCreateFamily = { FamilyReminderDialog.startCreateFamily(this) })
        }
        // Each extra is handled once.
        listOf("switch_to_message", "switch_to_discovery", "familyId", "masterId", "invite",
            "need_fill_profile", "show_reminder_now").forEach { intent.removeExtra(it) }
    }

    private fun selectTab(id: Int) {
        nav.setSelectedItemId(id)
        showTab(id)
    }

    private fun showTab(id: Int) {
        val tag = "tab_$id"
        val fm = supportFragmentManager
        val tx = fm.beginTransaction()
        fm.fragments.forEach { if (it.tag?.startsWith("tab_") == true) tx.hide(it) }
        val existing = fm.findFragmentByTag(tag)
        if (existing != null) {
            tx.show(existing)
        } else {
            val f: Fragment = when (id) {
                R.id.nav_discovery -> DiscoveryFragment()
                R.id.nav_message -> MessageFragment()
                R.id.nav_mine -> ProfileFragment()
                else -> HomeFragment()
            }
            tx.add(R.id.fragment_container, f, tag)
        }
        tx.commitNowAllowingStateLoss()
    }

    /** 退出登录：清会话、断开聊天连接、清角标、各标签重建。 */
    fun onLogout() {
        session.logout()
        ChatWebSocketManager.disconnect()
        nav.clearBadge(R.id.nav_message)
        NotificationHelper.updateUnreadBadge(this, 0)
        val fm = supportFragmentManager
        val tx = fm.beginTransaction()
        fm.fragments.forEach { if (it.tag?.startsWith("tab_") == true) tx.remove(it) }
        tx.commitNowAllowingStateLoss()
        selectTab(R.id.nav_home)
    }

    /** 系统消息未读 + 会话未读 → 消息标签角标与桌面角标。 */
    fun refreshUnreadFromServer() {
        if (!session.isLoggedIn) return
        val userId = session.userId
        RetrofitClient.api.messageUnreadCount(userId).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val system = toIntSafe((response.body()?.get("data") as? Map<*, *>)?.get("count"))
                RetrofitClient.api.conversations(userId).enqueue(object : Callback<Map<String, Any?>> {
                    override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                        val rows = (response.body()?.get("data") as? Map<*, *>)?.get("list") as? List<*>
                        val chats = rows.orEmpty().sumOf { toIntSafe((it as? Map<*, *>)?.get("unread")) }
                        showUnread(system + chats)
                    }
                    override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) = showUnread(system)
                })
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {}
        })
    }

    private fun showUnread(count: Int) {
        if (isDestroyed) return
        if (count > 0) nav.setBadge(R.id.nav_message, count) else nav.clearBadge(R.id.nav_message)
        NotificationHelper.updateUnreadBadge(this, count)
    }

    override fun onDestroy() {
        ChatWebSocketManager.removeListener(socketListener)
        if (instance === this) instance = null
        super.onDestroy()
    }
}
