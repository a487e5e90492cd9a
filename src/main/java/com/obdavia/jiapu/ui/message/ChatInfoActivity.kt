/*
 * Shows the settings screen for one private chat partner, chosen by the targetUserId extra, and
 * reports changes back to the caller when it closes. onCreate fills the card from the intent
 * extras and restores the local mute and pin switches. It then fires two independent requests: a
 * profile refresh, and a relationship check that chains into the remark and blacklist lookups.
 * Each callback reads the body as a loose Map, acts only when code equals 200.0, and posts UI work
 * with runOnUiThread. Remark, search-jump and deletion state sit in fields until the overridden
 * finish builds the result through pushResultBack.
 */
package com.obdavia.jiapu.ui.message

import com.obdavia.jiapu.network.enqueue
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityChatInfoBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.ComplaintHelper
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.NiceDialog
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.SurnameAvatar
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 私聊详细资料页
 *
 * 功能：
 * - 好友资料卡（点击进入好友详情）
 * - 设置备注（仅自己可见，调用 friendRemark 接口）
 * - 查找聊天记录（跳转 ChatSearchActivity）
 * - 举报好友（ComplaintHelper）
 * - 消息免打扰（本地 SP）
 * - 置顶聊天（本地 SP）
 * - 加入黑名单（调用 friendBlock / friendUnblock）
 * - 删除好友（调用 friendDelete）
 */
class ChatInfoActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatInfoBinding
    private lateinit var session: SessionManager
    /**
     * Stays 0 until onCreate reads the extra, and onCreate closes the screen for any value at or
     * below 0, so requests and preference keys later always see a positive id.
     */
    private var targetUserId = 0L
    /**
     * Feeds the returned display name, the search screen, the report text and the delete prompt;
     * loadProfile overwrites it when the server returns a nickname or name.
     */
    private var targetName = ""
    private var originalName = ""       // 原始好友昵称
    private var targetAvatar = ""
    private var targetSurname = ""      // 姓氏 —— 用姓氏印章默认头像
    /**
     * Last value passed to showRemark; when non-empty it takes priority over targetName in the
     * result sent back.
     */
    private var currentRemark = ""
    private var isFriend = false
    private var suppressBlockChange = false  // 程序内改勾开关，避免触发回调
    private var blockedByMe = false          // 我的黑名单里是否有目标用户
    private var blockedStatus = false        // 后端 status 是 blocked

    // 跳转消息信息，finish 时回传
    private var jumpMessageId: Long = 0L
    private var jumpContent: String = ""
    private var jumpTime: String = ""

    // 是否已删除好友（finish 时回传）
    private var friendDeleted = false

    /**
     * Example: targetUserId 42 gives mute_private_42; the key reads targetUserId on every call, so
     * it must not be built before onCreate sets the id.
     */
    private fun muteKey() = "mute_private_$targetUserId"   // 各用户独立免打扰开关
    private fun topKey() = "top_private_$targetUserId"     // 各用户独立置顶开关
    /**
     * Preference file holding both per-user switches, keyed by muteKey and topKey.
     */
    private val SP_NAME = "group_setting"

    // ChatSearchActivity 跳转消息成功后回传 jumpMessageId/jumpContent/jumpTime
    private val chatSearchLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            // A missing data intent or missing extra yields 0, and any id at or below 0 leaves
            // this screen open as if nothing was picked.
            val jid = data?.getLongExtra("jumpMessageId", 0L) ?: 0L
            if (jid > 0) {
                jumpMessageId = jid
                // The fields are filled before finish() because the overridden finish reads them
                // through pushResultBack to build the result intent.
                jumpContent = data?.getStringExtra("jumpContent") ?: ""
                jumpTime = data?.getStringExtra("jumpTime") ?: ""
                // finish() 会通过 pushResultBack() 回传 jumpMessageId
                finish()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        session = SessionManager(this)
        // These extras seed the card before any request returns; sealText later reads name,
        // nickname and targetName straight from the intent again rather than from these fields.
        targetUserId = intent.getLongExtra("targetUserId", 0L)
        targetName = intent.getStringExtra("name") ?: ""
        originalName = intent.getStringExtra("nickname") ?: ""
        targetAvatar = intent.getStringExtra("avatar") ?: ""

        // Leaving here skips every listener and request, but finish still runs pushResultBack, so
        // the caller gets RESULT_OK carrying at most the name extra.
        if (targetUserId <= 0) {
            toast("参数错误")
            finish()
            return
        }

        binding.ivBack.setOnClickListener { finish() }

        // initSwitches needs targetUserId already set for its keys; the two requests after it run
        // in parallel, so either may update the card first.
        initFriendCard()
        initRows()
        initSwitches()
        loadProfile()
        checkFriendRelation()
    }

    // ========== 顶部好友资料卡 ==========

    @SuppressLint("SetTextI18n")
    private fun initFriendCard() {
        // Prefers the nickname extra over the name extra, and shows a fixed label when both are
        // empty.
        binding.tvName.text = if (originalName.isNotEmpty()) originalName else targetName.ifEmpty { "好友" }
        // 默认头像用姓氏印章
        if (!SurnameAvatar.applyTo(binding.ivAvatar, sealText())) {
            // Runs only when SurnameAvatar.applyTo reports false; targetSurname is still empty at
            // this point, so the seal text comes from the intent extras.
            binding.ivAvatar.setImageResource(R.drawable.ic_avatar_default)
        }
        // With a URL, Glide replaces the seal; the 96-size seal drawable serves as both
        // placeholder and error image, so a broken URL still shows the seal.
        if (targetAvatar.isNotEmpty()) {
            GlideSafe.of(this).load(ImageUrlHelper.fix(targetAvatar)).circleCrop()
                .placeholder(SurnameAvatar.fallback(this, sealText(), 96))
                .error(SurnameAvatar.fallback(this, sealText(), 96))
                .into(binding.ivAvatar)
        }

        // 点击资料卡整体进入好友详情
        binding.llFriend.setOnClickListener {
            // Opens the profile by id only; no name or avatar is forwarded.
            val intent = Intent(this, UserProfileActivity::class.java)
            intent.putExtra("userId", targetUserId)
            startActivity(intent)
        }
    }

    // ========== 行项点击事件 ==========

    private fun initRows() {
        binding.llRemark.setOnClickListener { showRemarkDialog() }
        binding.llSearch.setOnClickListener { showSearchDialog() }
        binding.llReport.setOnClickListener { showReportDialog() }
        // 黑名单勾选：用户真实点击才调接口（suppressBlockChange 屏蔽程序内改勾）
        binding.switchBlock.setOnCheckedChangeListener { _, isChecked ->
            if (suppressBlockChange) return@setOnCheckedChangeListener
            // The switch already shows the new state while the confirmation is open; the dialog
            // buttons or the request result move it back when the change does not go through.
            if (isChecked) confirmBlock() else confirmUnblock()
        }
        binding.btnDelete.setOnClickListener { confirmDelete() }
    }

    /** 初始化两个开关（免打扰 / 置顶）的持久化状态 */
    private fun initSwitches() {
        val sp = getSharedPreferences(SP_NAME, MODE_PRIVATE)
        // Saved state is applied before the listeners are attached, so restoring it neither
        // rewrites the preference nor shows a toast.
        binding.switchMute.isChecked = sp.getBoolean(muteKey(), false)
        binding.switchTop.isChecked = sp.getBoolean(topKey(), false)

        // Each change is written at once with apply(); only the local preference changes, with no
        // server call.
        binding.switchMute.setOnCheckedChangeListener { _, isChecked ->
            sp.edit().putBoolean(muteKey(), isChecked).apply()
            toast(if (isChecked) "已开启消息免打扰" else "已关闭消息免打扰")
        }
        binding.switchTop.setOnCheckedChangeListener { _, isChecked ->
            sp.edit().putBoolean(topKey(), isChecked).apply()
            toast(if (isChecked) "已置顶该聊天" else "已取消置顶")
        }
    }

    // ========== 加载用户资料（兜底刷新） ==========

    private fun loadProfile() {
        // Refreshes name, surname and avatar from the server; a failure, non-200 code or missing
        // data map leaves the card as filled from the extras.
        RetrofitClient.getApi().userProfile(targetUserId).enqueue(object : Callback<Any?> {
            @SuppressLint("SetTextI18n")
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                @Suppress("UNCHECKED_CAST")
                val body = response.body() as? Map<String, Any?> ?: return
                // The code arrives as a number inside an untyped Map and is compared to the Double
                // 200.0; under Kotlin equality an Int 200 would not match.
                if (body["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val data = body["data"] as? Map<String, Any?> ?: return
                runOnUiThread {
                    // The reply may arrive after the user has left, so UI updates are skipped on a
                    // finishing or destroyed activity.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    // nickname wins over name; an empty result leaves the title and both name
                    // fields untouched.
                    val realName = data["nickname"] as? String ?: data["name"] as? String ?: ""
                    if (realName.isNotEmpty()) {
                        targetName = realName
                        originalName = realName
                        binding.tvName.text = realName
                    }
                    // 解析 surname 给姓氏印章用
                    targetSurname = data["surname"] as? String ?: ""
                    // targetSurname is set just above, so sealText in the Glide call now prefers
                    // the server surname. The image reloads only when the URL differs from the one
                    // already shown.
                    val avatar = data["avatar"] as? String ?: ""
                    if (avatar.isNotEmpty() && avatar != targetAvatar) {
                        targetAvatar = avatar
                        GlideSafe.of(this@ChatInfoActivity).load(ImageUrlHelper.fix(avatar)).circleCrop()
                            .placeholder(SurnameAvatar.fallback(this@ChatInfoActivity, sealText(), 96))
                            .error(SurnameAvatar.fallback(this@ChatInfoActivity, sealText(), 96))
                            .into(binding.ivAvatar)
                    }
                }
            }
            override fun onFailure(call: Call<Any?>, t: Throwable) { /* 静默 */ }
        })
    }

    // ========== 检查是否好友 ==========

    private fun checkFriendRelation() {
        // Status friend shows every row, blocked shows only the blacklist row, and any other
        // value, or a missing data map, counts as not_friend.
        RetrofitClient.getApi().friendCheck(session.userId, targetUserId).enqueue(object : Callback<Any?> {
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                @Suppress("UNCHECKED_CAST")
                val body = response.body() as? Map<String, Any?> ?: return
                if (body["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val data = body["data"] as? Map<String, Any?>
                val status = data?.get("status") as? String ?: "not_friend"
                val friend = status == "friend"
                // 这里只处理 friend/blocked
                val blocked = status == "blocked"
                // Written on the callback thread before the posted block runs, then read by
                // applyFriendVisibility on the main thread.
                blockedStatus = blocked
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    isFriend = friend
                    applyFriendVisibility()
                }
                // Only friends fetch a remark; friends and blocked users both fetch the blacklist
                // so the switch matches the server.
                if (friend || blocked) {
                    if (friend) loadRemarkFromFriendList()
                    loadBlockState()
                }
            }
            override fun onFailure(call: Call<Any?>, t: Throwable) { /* 静默 */ }
        })
    }

    /** 从 friendList 接口拿已设的备注（非好友不调） */
    private fun loadRemarkFromFriendList() {
        // Finds the remark by scanning the caller's whole friend list for the target id.
        RetrofitClient.getApi().friendList(session.userId).enqueue(object : Callback<Any?> {
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                @Suppress("UNCHECKED_CAST")
                val body = response.body() as? Map<String, Any?> ?: return
                if (body["code"] != 200.0) return
                // Accepts data as a bare list or as a map holding the list under list; any other
                // shape becomes an empty list, and the lookup then returns without changes.
                val list = (body["data"] as? List<*>)
                    ?: ((body["data"] as? Map<*, *>)?.get("list") as? List<*>)
                    ?: emptyList<Any?>()
                val matched = list.firstOrNull { item ->
                    @Suppress("UNCHECKED_CAST")
                    val m = item as Map<String, Any?>
                    // userId arrives as a Double, e.g. 12345.0 becomes 12345L; a missing id
                    // becomes 0 and never matches, since targetUserId is positive here.
                    val uid = (m["userId"] as? Double)?.toLong() ?: 0L
                    uid == targetUserId
                } as? Map<*, *> ?: return
                val remark = matched["remark"] as? String ?: ""
                val serverName = matched["name"] as? String ?: ""
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    showRemark(remark)
                    // The server name refreshes originalName only; the title text is left as it
                    // is.
                    if (serverName.isNotEmpty()) originalName = serverName
                }
            }
            override fun onFailure(call: Call<Any?>, t: Throwable) { /* 静默 */ }
        })
    }

    /**
     * 非好友且状态非 blocked → 隐藏黑名单行
     * 非好友 → 隐藏备注行和删除按钮
     */
    private fun applyFriendVisibility() {
        // The blacklist row shows for friends and for users the backend reports as blocked, so a
        // blocked user can still be unblocked here.
        val showBlockRow = isFriend || blockedStatus
        binding.llBlock.visibility = if (showBlockRow) View.VISIBLE else View.GONE
        // This method only hides: it never sets the remark row or delete button back to visible,
        // so friends rely on the layout's starting visibility.
        if (!isFriend) {
            binding.llRemark.visibility = View.GONE
            binding.btnDelete.visibility = View.GONE
            return
        }
    }

    /** 显示备注 */
    @SuppressLint("SetTextI18n")
    private fun showRemark(remark: String) {
        currentRemark = remark
        // An empty remark clears the value and hides the hint line.
        if (remark.isNotEmpty()) {
            binding.tvRemarkValue.text = remark
            binding.tvRemarkHint.visibility = View.VISIBLE
            binding.tvRemarkHint.text = "备注：$remark"
        } else {
            binding.tvRemarkValue.text = ""
            binding.tvRemarkHint.visibility = View.GONE
        }
        // Recomputes the activity result at once, so any later exit returns the new display name.
        pushDisplayNameBack()
    }

    /** 当前显示名变更（备注优先，否则原名）后更新回传结果 */
    private fun pushDisplayNameBack() {
        pushResultBack()
    }

    // ========== 设置备注 ==========

    @SuppressLint("SetTextI18n")
    private fun showRemarkDialog() {
        // Prefills the dialog from the displayed value, which holds the last remark passed to
        // showRemark.
        val cur = binding.tvRemarkValue.text?.toString() ?: ""
        // Input is capped at 20 characters; submitting an empty string is how a remark is cleared.
        NiceDialog.input(
            this, "✎", "设置备注",
            "备注只对你自己可见，聊天列表和标题都会显示备注名",
            cur, "填写备注名（留空则清除）", "保存",
            { newRemark -> doSetRemark(newRemark) },
            maxLen = 20
        )
    }

    private fun doSetRemark(remark: String) {
        // Sends the remark as typed; on success that same string, not a server echo, is shown and
        // stored.
        RetrofitClient.getApi().friendRemark(session.userId, targetUserId, remark).enqueue(object : Callback<Any?> {
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                @Suppress("UNCHECKED_CAST")
                val body = response.body() as? Map<String, Any?>
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        showRemark(remark)
                        toast(if (remark.isEmpty()) "已清除备注" else "备注已保存")
                    } else {
                        // A null body, such as an HTTP error without a parseable payload, falls
                        // back to the generic save-failed text.
                        val msg = body?.get("msg")?.toString() ?: "保存失败"
                        toast(msg)
                    }
                }
            }
            override fun onFailure(call: Call<Any?>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    // ========== 查找聊天记录 ==========

    private fun showSearchDialog() {
        // 跳转 ChatSearchActivity，结果经 chatSearchLauncher 回传
        val intent = Intent(this, ChatSearchActivity::class.java)
        // The search screen receives the id and name; a picked message comes back through
        // chatSearchLauncher, which then closes this screen too.
        intent.putExtra("targetUserId", targetUserId)
        intent.putExtra("targetName", targetName)
        chatSearchLauncher.launch(intent)
    }

    @SuppressLint("SetTextI18n")
    private fun showSearchResult(keyword: String, list: List<Map<String, Any?>>) {
        if (list.isEmpty()) {
            AlertDialog.Builder(this)
                .setTitle("搜索结果")
                .setMessage("没有找到包含「$keyword」的聊天记录")
                .setPositiveButton("知道了", null)
                .show()
            return
        }
        val density = resources.displayMetrics.density
        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        container.setPadding(dp(density, 20), dp(density, 12), dp(density, 20), dp(density, 4))

        val summary = TextView(this)
        summary.text = "共 ${list.size} 条"
        summary.textSize = 12f
        summary.setTextColor(getColor(R.color.gray_text))
        container.addView(summary)

        for (item in list.take(20)) {
            val content = item["content"] as? String ?: ""
            val createdAt = item["createdAt"] as? String ?: ""
            val tv = TextView(this)
            tv.text = if (createdAt.isNotEmpty()) "$createdAt\n$content" else content
            tv.textSize = 13f
            tv.setTextColor(getColor(R.color.dark_brown))
            tv.setPadding(0, dp(density, 8), 0, dp(density, 8))
            tv.setLineSpacing(dp(density, 3).toFloat(), 1.1f)
            container.addView(tv)
            // 分隔线
            val divider = View(this)
            divider.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(density, 1)
            )
            divider.setBackgroundColor(getColor(R.color.light_brown))
            container.addView(divider)
        }

        val scroll = ScrollView(this)
        scroll.addView(container)
        AlertDialog.Builder(this)
            .setTitle("搜索结果")
            .setView(scroll)
            .setPositiveButton("关闭", null)
            .show()
    }

    // ========== 举报 ==========

    private fun showReportDialog() {
        // Uses a generic label when no name is known; the id is always included so the report
        // names the user.
        val target = targetName.ifEmpty { "对方" }
        // 展示被举报好友信息
        ComplaintHelper.show(this, "好友：$target（用户ID $targetUserId）")
    }

    // ========== 加入黑名单 ==========

    /** 程序内改勾（不触发回调）—— 进入页面/接口失败回滚时使用 */
    private fun setBlockSwitchSilently(checked: Boolean) {
        // The switch calls its checked-change listener synchronously inside the isChecked
        // assignment, so the flag is raised around it and the listener returns early. Must run on
        // the main thread.
        suppressBlockChange = true
        binding.switchBlock.isChecked = checked
        suppressBlockChange = false
    }

    /** 加载黑名单状态：查 friendBlockList 判断目标用户是否在我的黑名单里 */
    @SuppressLint("SetTextI18n")
    private fun loadBlockState() {
        // Reads the caller's whole blacklist and checks whether the target id is in it.
        RetrofitClient.getApi().friendBlockList(session.userId).enqueue(object : Callback<Any?> {
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                @Suppress("unchecked_cast")
                val body = (response.body() as? Map<String, Any?>) ?: return
                if (body["code"] != 200.0) return
                // Here data must be a bare list; any other shape returns without touching the
                // switch.
                val list = body["data"] as? List<*> ?: return
                // userId may be any Number, so both Double and Int ids convert to Long for the
                // comparison.
                val inList = list.any { item ->
                    val m = item as? Map<String, Any?> ?: return@any false
                    (m["userId"] as? Number)?.toLong() == targetUserId
                }
                blockedByMe = inList
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    setBlockSwitchSilently(inList)
                }
            }
            override fun onFailure(call: Call<Any?>, t: Throwable) { /* 静默 */ }
        })
    }

    private fun confirmBlock() {
        // Shown while the switch is already checked; cancelling unchecks it silently, and
        // confirming leaves it checked until doBlock gets a reply.
        AlertDialog.Builder(this)
            .setTitle("加入黑名单")
            .setMessage("加入黑名单后，你将不再收到TA的消息。")
            .setPositiveButton("确定") { _, _ -> doBlock() }
            .setNegativeButton("取消") { _, _ -> setBlockSwitchSilently(false) }
            .setOnCancelListener { setBlockSwitchSilently(false) }
            .show()
    }

    private fun doBlock() {
        RetrofitClient.getApi().friendBlock(session.userId, targetUserId).enqueue(object : Callback<Any?> {
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                @Suppress("unchecked_cast")
                val body = (response.body() as? Map<String, Any?>)
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        blockedByMe = true
                        // Success keeps the switch checked; a non-200 reply or network error
                        // unchecks it silently, matching the unchanged server state.
                        setBlockSwitchSilently(true)
                        toast("已加入黑名单")
                    } else {
                        setBlockSwitchSilently(false)
                        toast(body?.get("msg")?.toString() ?: "操作失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any?>, t: Throwable) {
                runOnUiThread {
                    setBlockSwitchSilently(false)
                    toast("网络错误：${t.message}")
                }
            }
        })
    }

    private fun confirmUnblock() {
        // Mirror of confirmBlock: the switch is already unchecked while this shows, and cancelling
        // checks it again.
        AlertDialog.Builder(this)
            .setTitle("移出黑名单")
            .setMessage("移出后恢复正常好友关系，可以继续收发消息。")
            .setPositiveButton("确定") { _, _ -> doUnblock() }
            .setNegativeButton("取消") { _, _ -> setBlockSwitchSilently(true) }
            .setOnCancelListener { setBlockSwitchSilently(true) }
            .show()
    }

    private fun doUnblock() {
        RetrofitClient.getApi().friendUnblock(session.userId, targetUserId).enqueue(object : Callback<Any?> {
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                @Suppress("unchecked_cast")
                val body = (response.body() as? Map<String, Any?>)
                runOnUiThread {
                    // Reverse of doBlock: success leaves the switch unchecked, and any failure
                    // checks it again.
                    if (body != null && body["code"] == 200.0) {
                        blockedByMe = false
                        setBlockSwitchSilently(false)
                        toast("已移出黑名单")
                    } else {
                        setBlockSwitchSilently(true)
                        toast(body?.get("msg")?.toString() ?: "操作失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any?>, t: Throwable) {
                runOnUiThread {
                    setBlockSwitchSilently(true)
                    toast("网络错误：${t.message}")
                }
            }
        })
    }

    // ========== 删除好友 ==========

    @SuppressLint("SetTextI18n")
    private fun confirmDelete() {
        // The prompt shows targetName, which is still the intent value if the profile refresh has
        // not returned.
        AlertDialog.Builder(this)
            .setTitle("删除好友")
            .setMessage("确定删除【$targetName】吗？\n\n删除后聊天记录不会显示。")
            .setPositiveButton("删除") { _, _ -> doDelete() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doDelete() {
        RetrofitClient.getApi().friendDelete(session.userId, targetUserId).enqueue(object : Callback<Any?> {
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                @Suppress("UNCHECKED_CAST")
                val body = response.body() as? Map<String, Any?>
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        toast("已删除好友")
                        // Set before finish() so pushResultBack, which runs inside finish, adds
                        // friendDeleted to the result.
                        friendDeleted = true
                        finish()
                    } else {
                        val msg = body?.get("msg")?.toString() ?: "删除失败"
                        toast(msg)
                    }
                }
            }
            override fun onFailure(call: Call<Any?>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    // ========== finish 时回传显示名 ==========

    private fun pushResultBack() {
        val data = Intent()
        // The remark takes priority: remark empty and targetName Li gives Li, remark Boss gives
        // Boss; when both are empty no displayName extra is added.
        val display = if (currentRemark.isNotEmpty()) currentRemark else targetName
        if (display.isNotEmpty()) data.putExtra("displayName", display)
        // 删除好友后回传标记
        if (friendDeleted) data.putExtra("friendDeleted", true)
        // 回传跳转目标 messageId/内容/时间
        if (jumpMessageId > 0) {
            // Jump extras are added only after a search pick, so callers can treat their absence
            // as no jump.
            data.putExtra("jumpMessageId", jumpMessageId)
            data.putExtra("jumpContent", jumpContent)
            data.putExtra("jumpTime", jumpTime)
        }
        // The result is always RESULT_OK, even when nothing changed or the screen closed on bad
        // input.
        setResult(RESULT_OK, data)
    }

    override fun finish() {
        // The result must be set before super.finish(), since a result set after finishing is not
        // delivered; every close path in this class goes through finish.
        pushResultBack()
        super.finish()
    }

    /**
     * Short toast on this activity; callers on network threads wrap it in runOnUiThread.
     */
    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * 默认头像印章文字 —— 优先用 surname，
     * 没有就从 name/nickname/targetName 取首字；都没有返回空字符串。
     */
    private fun sealText(): String {
        // The surname from the profile response wins; otherwise the first extra that is not null
        // among name, nickname and targetName supplies the text.
        if (targetSurname.isNotEmpty()) return targetSurname
        // A name extra that is present but empty still stops the chain, so it gives an empty seal
        // even when nickname is set.
        val fallback = intent.getStringExtra("name")
            ?: intent.getStringExtra("nickname")
            ?: intent.getStringExtra("targetName")
            ?: ""
        val s = fallback.trim()
        if (s.isEmpty()) return ""
        // Trimmed before taking one character: " Li" gives "L"; whitespace only gives an empty
        // string.
        return s.take(1)
    }

    /**
     * Converts dp to pixels by truncation: 3 at density 2.75 is 8.25, stored as 8.
     */
    private fun dp(density: Float, v: Int) = (v * density).toInt()
}
