/*
 * Shows one of four contact lists (friend requests, friends, groups or blacklist), chosen by the
 * "type" intent extra, and lets the user act on each row. onCreate reads the type, sets the title
 * and search box, and calls renderList. renderList starts the matching load call, whose response
 * is stored in a per-type cache and then drawn by the matching render method. Search text goes
 * into keyword, and reRenderFromCache redraws from the caches through filter or filterGroups
 * without a new request. Accept, reject, delete and unblock actions call the server and then
 * reload their own list.
 */
package com.obdavia.jiapu.ui.message

import com.obdavia.jiapu.network.enqueue
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityContactListBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.SurnameAvatar
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toLongSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ContactListActivity : AppCompatActivity() {

    /**
     * Values for the "type" intent extra; each one picks a title, a loader and a renderer in the
     * when blocks below.
     */
    companion object {
        const val TYPE_NEW_FRIEND = 1
        const val TYPE_FRIEND = 2
        const val TYPE_GROUP = 3
        const val TYPE_BLACKLIST = 4
    }

    private lateinit var binding: ActivityContactListBinding
    private lateinit var session: SessionManager
    /**
     * Set once in onCreate and only read after that; a value outside the four constants gets the
     * title "列表" and no list is loaded.
     */
    private var type = TYPE_FRIEND
    /**
     * Trimmed search text, updated on every edit; an empty string means no filtering and also
     * changes which empty-state message is shown.
     */
    private var keyword = ""

    // 各类型的缓存列表，用于搜索过滤
    private var cacheFriends: List<Map<String, Any>> = emptyList()
    /**
     * Only the cache that matches type is ever filled; the others stay empty for the life of the
     * activity.
     */
    private var cacheRequests: List<Map<String, Any>> = emptyList()
    private var cacheBlocks: List<Map<String, Any>> = emptyList()
    private var cacheGroups: List<Map<String, Any>> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityContactListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        // With no extra, the page falls back to the friend list.
        type = intent.getIntExtra("type", TYPE_FRIEND)
        binding.tvTitle.text = when (type) {
            TYPE_NEW_FRIEND -> "新的好友"
            TYPE_FRIEND -> "好友"
            TYPE_GROUP -> "群组"
            TYPE_BLACKLIST -> "黑名单"
            else -> "列表"
        }

        binding.ivBack.setOnClickListener { finish() }

        // 新的好友页不显示搜索栏
        binding.llSearch.visibility = if (type == TYPE_NEW_FRIEND) android.view.View.GONE else android.view.View.VISIBLE
        // Clearing the field fires afterTextChanged, which resets keyword and redraws the full
        // cached list.
        binding.ivClear.setOnClickListener { binding.etSearch.setText("") }
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Trimming means a search of only spaces counts as empty and shows everything.
                keyword = s?.toString()?.trim() ?: ""
                binding.ivClear.visibility = if (keyword.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
                // 用缓存重新过滤渲染，不重新请求
                reRenderFromCache()
            }
        })

        // Runs only once in onCreate, so the list is not fetched again when the activity resumes.
        renderList()
    }

    private fun renderList() {
        // Clears old rows before the request goes out, so the load callback's empty message or
        // rows start from a blank container.
        binding.llList.removeAllViews()
        when (type) {
            TYPE_NEW_FRIEND -> loadFriendRequests()
            TYPE_FRIEND -> loadFriends()
            TYPE_GROUP -> loadGroups()
            TYPE_BLACKLIST -> loadBlockList()
        }
    }

    /**
     * If this runs before the first response arrives, the cache is still empty and the page shows
     * its empty-state message until the load finishes.
     */
    private fun reRenderFromCache() {
        when (type) {
            TYPE_NEW_FRIEND -> renderFriendRequests(filter(cacheRequests))
            TYPE_FRIEND -> renderFriends(filter(cacheFriends))
            TYPE_GROUP -> renderGroups(filterGroups())
            TYPE_BLACKLIST -> renderBlockList(filter(cacheBlocks))
        }
    }

    /**
     * Filters on name, phone and surname. Name and surname ignore case, but phone does not:
     * keyword "zh" matches name "Zhang", and "138" matches phone "13800000000". Rows with missing
     * fields are treated as empty strings.
     */
    private fun filter(list: List<Map<String, Any>>): List<Map<String, Any>> {
        if (keyword.isEmpty()) return list
        return list.filter {
            val name = it["name"] as? String ?: ""
            val phone = it["phone"] as? String ?: ""
            val surname = it["surname"] as? String ?: ""
            name.contains(keyword, ignoreCase = true) || phone.contains(keyword) || surname.contains(keyword, ignoreCase = true)
        }
    }

    /**
     * Groups are matched by name only, ignoring case; the group cache has no phone or surname to
     * check.
     */
    private fun filterGroups(): List<Map<String, Any>> {
        if (keyword.isEmpty()) return cacheGroups
        return cacheGroups.filter { (it["name"] as? String ?: "").contains(keyword, ignoreCase = true) }
    }

    // ── 好友申请 ──
    private fun loadFriendRequests() {
        // The request list sits under data.list, unlike friends and blacklist, where data is the
        // list itself.
        RetrofitClient.api.friendRequests(session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *> ?: return
                // The check is against the Double 200.0, so the code field must arrive as a
                // Double; an Int 200 would not be equal and the response would be dropped
                // silently.
                if (body["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val data = body["data"] as? Map<String, Any> ?: return
                @Suppress("UNCHECKED_CAST")
                val list = data["list"] as? List<Map<String, Any>> ?: emptyList()
                // The cache keeps the full list, and filtering happens again at draw time so later
                // searches can redraw from it.
                cacheRequests = list
                runOnUiThread { renderFriendRequests(filter(list)) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                // showEmpty adds the message below whatever the container already holds.
                runOnUiThread { showEmpty("加载失败：${t.message}") }
            }
        })
    }

    private fun renderFriendRequests(list: List<Map<String, Any>>) {
        // Each render rebuilds every row from scratch, which keeps the method safe to call again
        // from search or reload.
        binding.llList.removeAllViews()
        if (list.isEmpty()) { showEmpty("暂无好友申请"); return }

        list.forEach { item ->
            val relationId = item["relationId"].toLongSafe()
            val userId = item["userId"].toLongSafe()
            val name = item["name"] as? String ?: ""
            val message = item["message"] as? String ?: ""

            val itemView = layoutInflater.inflate(R.layout.item_contact, binding.llList, false)
            val avatarUrl = item["avatar"] as? String ?: ""
            val itemSurname = item["surname"] as? String ?: ""
            bindAvatar(itemView, avatarUrl, itemSurname)
            itemView.findViewById<TextView>(R.id.tv_name).text = name
            // A request sent with no message shows a default line instead of a blank one.
            itemView.findViewById<TextView>(R.id.tv_sub).text = message.ifEmpty { "请求添加你为好友" }

            val btnAccept = itemView.findViewById<TextView>(R.id.btn_accept)
            val btnReject = itemView.findViewById<TextView>(R.id.btn_reject)
            btnAccept.visibility = android.view.View.VISIBLE
            btnReject.visibility = android.view.View.VISIBLE

            // The listeners capture this row's relationId, so each button acts on its own request.
            btnAccept.setOnClickListener { doAccept(relationId) }
            btnReject.setOnClickListener { doReject(relationId) }

            itemView.setOnClickListener {
                val intent = Intent(this@ContactListActivity, UserProfileActivity::class.java)
                intent.putExtra("userId", userId)
                startActivity(intent)
            }
            binding.llList.addView(itemView)
        }
    }

    private fun doAccept(relationId: Long) {
        // Any HTTP response, success or error, shows "已同意" and reloads; a network failure does
        // nothing, so the row stays.
        RetrofitClient.api.friendAccept(relationId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // The reload fetches the server's request list again, so the handled request drops
                // out only if the server has removed it.
                runOnUiThread { toast("已同意"); loadFriendRequests() }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    private fun doReject(relationId: Long) {
        // Works like doAccept: any response reloads the request list, and a network failure is
        // silent.
        RetrofitClient.api.friendReject(relationId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                runOnUiThread { toast("已拒绝"); loadFriendRequests() }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    // ── 好友 ──
    fun loadFriends() {
        // The friend list comes back directly as data. A non-200 code or a non-map body returns
        // early, leaving the list as it was.
        RetrofitClient.api.friendList(session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val list = body["data"] as? List<Map<String, Any>> ?: emptyList()
                cacheFriends = list
                runOnUiThread { renderFriends(filter(list)) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { showEmpty("加载失败：${t.message}") }
            }
        })
    }

    private fun renderFriends(list: List<Map<String, Any>>) {
        binding.llList.removeAllViews()
        // With an active search, the empty message names the keyword, so an empty result can be
        // told apart from having no friends.
        if (list.isEmpty()) { showEmpty(if (keyword.isEmpty()) "还没有好友" else "没有找到「$keyword」"); return }

        list.forEach { friend ->
            val userId = friend["userId"].toLongSafe()
            val name = friend["name"] as? String ?: ""
            val phone = friend["phone"] as? String ?: ""

            val itemView = layoutInflater.inflate(R.layout.item_contact, binding.llList, false)

            val avatarUrl = friend["avatar"] as? String ?: ""
            val surname = friend["surname"] as? String ?: ""
            bindAvatar(itemView, avatarUrl, surname)

            itemView.findViewById<TextView>(R.id.tv_name).text = name
            itemView.findViewById<TextView>(R.id.tv_sub).text = phone
            // item_contact is shared by all four lists, so the accept and reject buttons are
            // hidden explicitly for friend rows.
            itemView.findViewById<TextView>(R.id.btn_accept).visibility = android.view.View.GONE
            itemView.findViewById<TextView>(R.id.btn_reject).visibility = android.view.View.GONE
            itemView.setOnClickListener {
                val intent = Intent(this@ContactListActivity, ChatActivity::class.java)
                intent.putExtra("title", name)
                intent.putExtra("userId", userId)
                startActivity(intent)
            }
            // Returning true consumes the long press, so the normal click that opens the chat does
            // not fire as well.
            itemView.setOnLongClickListener {
                AlertDialog.Builder(this)
                    .setTitle("删除好友")
                    .setMessage("确定删除【$name】吗？")
                    .setPositiveButton("删除") { _, _ ->
                        RetrofitClient.api.friendDelete(session.userId, userId).enqueue(object : Callback<Any> {
                            // The reload runs after any server response, whether or not the delete
                            // succeeded.
                            override fun onResponse(c: Call<Any>, r: Response<Any>) { loadFriends() }
                            override fun onFailure(c: Call<Any>, t: Throwable) {}
                        })
                    }
                    .setNegativeButton("取消", null)
                    .show()
                true
            }
            binding.llList.addView(itemView)
        }
    }

    // ── 群组 ──
    private fun loadGroups() {
        // Groups are read from data.list; a missing data map or list is treated as an empty list
        // rather than a failure.
        RetrofitClient.api.myGroups(session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] != 200.0) return
                // The groups come under data.list, as MessageSearchActivity reads them.
                @Suppress("UNCHECKED_CAST")
                cacheGroups = (body["data"] as? Map<*, *>)?.get("list") as? List<Map<String, Any>> ?: emptyList()
                // filterGroups reads keyword when it runs, so text typed while the request was
                // pending is applied here too.
                runOnUiThread { renderGroups(filterGroups()) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { showEmpty("加载失败：${t.message}") }
            }
        })
    }

    private fun renderGroups(items: List<Map<String, Any>>) {
        binding.llList.removeAllViews()
        if (items.isEmpty()) { showEmpty(if (keyword.isEmpty()) "暂无群组" else "没有匹配的群组"); return }
        items.forEach { group ->
            val groupName = group["name"] as? String ?: ""
            // memberCount may come back as any Number, such as 12.0, which becomes "共 12 人"; a
            // missing value shows "共 0 人".
            val memberCount = "共 ${(group["memberCount"] as? Number)?.toInt() ?: 0} 人"
            val itemView = layoutInflater.inflate(R.layout.item_contact, binding.llList, false)
            // Group rows do not call bindAvatar, so they show the first character of the name as a
            // text avatar instead of an image.
            itemView.findViewById<TextView>(R.id.tv_avatar).text = groupName.take(1)
            itemView.findViewById<TextView>(R.id.tv_name).text = groupName
            itemView.findViewById<TextView>(R.id.tv_sub).text = memberCount
            itemView.findViewById<TextView>(R.id.btn_accept).visibility = android.view.View.GONE
            itemView.findViewById<TextView>(R.id.btn_reject).visibility = android.view.View.GONE
            itemView.setOnClickListener {
                val intent = Intent(this@ContactListActivity, GroupChatActivity::class.java)
                // The groupId is read when the row is clicked, not when the row is built.
                intent.putExtra("groupId", group["groupId"].toLongSafe())
                intent.putExtra("title", groupName)
                startActivity(intent)
            }
            binding.llList.addView(itemView)
        }
    }

    // ── 黑名单 ──
    fun loadBlockList() {
        // Unlike the other loaders, a network failure here is ignored and no message is shown.
        RetrofitClient.api.friendBlockList(session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val list = body["data"] as? List<Map<String, Any>> ?: emptyList()
                cacheBlocks = list
                runOnUiThread { renderBlockList(filter(list)) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    private fun renderBlockList(list: List<Map<String, Any>>) {
        binding.llList.removeAllViews()
        // The blacklist has no search-specific empty message, even though searching filters it.
        if (list.isEmpty()) { showEmpty("黑名单为空"); return }
        list.forEach { item ->
            val userId = item["userId"].toLongSafe()
            val name = item["name"] as? String ?: ""
            val itemView = layoutInflater.inflate(R.layout.item_contact, binding.llList, false)
            itemView.findViewById<TextView>(R.id.tv_avatar).text = name.take(1)
            itemView.findViewById<TextView>(R.id.tv_name).text = name
            itemView.findViewById<TextView>(R.id.tv_sub).text = "已拉黑"
            // btn_accept is relabelled "移除" and reused as the unblock button, while btn_reject
            // stays hidden.
            val btnUnblock = itemView.findViewById<TextView>(R.id.btn_accept)
            btnUnblock.visibility = android.view.View.VISIBLE
            btnUnblock.text = "移除"
            itemView.findViewById<TextView>(R.id.btn_reject).visibility = android.view.View.GONE
            btnUnblock.setOnClickListener {
                RetrofitClient.api.friendUnblock(session.userId, userId).enqueue(object : Callback<Any> {
                    // Any response reloads the blacklist, which draws the server's current state;
                    // a failure leaves the row in place.
                    override fun onResponse(c: Call<Any>, r: Response<Any>) { loadBlockList() }
                    override fun onFailure(c: Call<Any>, t: Throwable) {}
                })
            }
            binding.llList.addView(itemView)
        }
    }

    /**
     * Adds a centered gray message to llList without removing existing children, so callers that
     * want a clean page clear the list first.
     */
    private fun showEmpty(text: String) {
        val tv = TextView(this)
        tv.text = text
        tv.setTextColor(getColor(R.color.gray_text))
        tv.textSize = 14f
        tv.gravity = android.view.Gravity.CENTER
        // setPadding takes pixels, so the 80-pixel top gap looks different in size on screens with
        // different densities.
        tv.setPadding(0, 80, 0, 0)
        binding.llList.addView(tv)
    }

    /**
     * 绑定头像：加载网络头像，加载中或失败时显示姓氏占位图
     */
    private fun bindAvatar(itemView: android.view.View, avatarUrl: String, surname: String = "") {
        // Hides the text avatar and shows the image view. The surname drawing is shown while the
        // image loads and again if it fails, so an empty or bad URL still ends with a surname
        // avatar.
        val tvAvatar = itemView.findViewById<TextView>(R.id.tv_avatar)
        val ivAvatar = itemView.findViewById<ImageView>(R.id.iv_avatar)
        tvAvatar.visibility = android.view.View.GONE
        ivAvatar.visibility = android.view.View.VISIBLE
        GlideSafe.of(this)
            .load(ImageUrlHelper.fix(avatarUrl))
            .circleCrop()
            .placeholder(SurnameAvatar.fallback(this, surname))
            .error(SurnameAvatar.fallback(this, surname))
            .into(ivAvatar)
    }

    /**
     * Short toast on this activity's context, used for the accept and reject results.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
