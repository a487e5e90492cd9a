/*
 * Searches the signed-in user's friends, groups and chat records for a typed keyword. At creation
 * it loads the friend and group lists into memory. Each search filters those lists locally, then
 * asks the server for matching chat records, and draws all three sections once that request
 * answers or fails. searchCall holds the newest record request, so an answer for an older keyword
 * is dropped. Tapping a result opens ChatActivity or GroupChatActivity with a title and an id
 * extra.
 */
package com.obdavia.jiapu.ui.message

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityMessageSearchBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.KeyboardHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.SurnameAvatar
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toLongSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MessageSearchActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMessageSearchBinding
    private lateinit var session: SessionManager

    /**
     * Filled only by loadFriendsAndGroups. A search run before its responses arrive, after a
     * failed load, or with no valid user id filters an empty list and can only find server
     * records.
     */
    private val allFriends = mutableListOf<Map<String, Any?>>()
    private val allGroups = mutableListOf<Map<String, Any?>>()

    /** The record search for the keyword now shown; only its answer may update the view. */
    private var searchCall: Call<*>? = null

    /**
     * Wires the input handlers, opens the keyboard, and starts loading the friends and groups
     * last, so they arrive in the background while the user types.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMessageSearchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        binding.ivBack.setOnClickListener { finish() }

        binding.ivClear.setOnClickListener {
            binding.etSearch.setText("")
            binding.etSearch.requestFocus()
        }

        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Uses the trimmed text, so whitespace alone such as "  " still hides the clear icon.
            override fun afterTextChanged(s: Editable?) {
                val keyword = s?.toString()?.trim() ?: ""
                binding.ivClear.visibility =
                    if (keyword.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
            }
        })

        binding.tvSearchBtn.setOnClickListener { triggerSearch() }

        // Returning true consumes only the search action. Other editor actions return false and
        // keep their default handling.
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                triggerSearch()
                true
            } else false
        }

        binding.etSearch.requestFocus()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.etSearch, InputMethodManager.SHOW_IMPLICIT)

        loadFriendsAndGroups()
    }

    private fun loadFriendsAndGroups() {
        val userId = session.userId
        // No list is requested for a zero or negative id. doSearch still sends session.userId to
        // chatSearchMessages whatever its value.
        if (userId <= 0) return

        RetrofitClient.api.friendList(userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val res = response.body() as? Map<*, *>
                // Compares with the Double 200.0, so the check only passes when the converter
                // decodes the JSON code as a Double. An Int 200 would not be equal.
                if (res?.get("code") == 200.0) {
                    @Suppress("UNCHECKED_CAST")
                    val list = res["data"] as? List<Map<String, Any?>> ?: emptyList()
                    allFriends.clear()
                    allFriends.addAll(list)
                }
            }
            // Failures are ignored and the lists keep whatever they held before.
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })

        RetrofitClient.api.myGroups(userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val res = response.body() as? Map<*, *>
                if (res?.get("code") == 200.0) {
                    val data = res["data"] as? Map<*, *>
                    if (data != null) {
                        @Suppress("UNCHECKED_CAST")
                        val list = data["list"] as? List<Map<String, Any?>> ?: emptyList()
                        allGroups.clear()
                        allGroups.addAll(list)
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    /**
     * Both branches pass the trimmed keyword to doSearch. An empty keyword makes doSearch hide
     * both the results and the empty view.
     */
    private fun triggerSearch() {
        val keyword = binding.etSearch.text?.toString()?.trim() ?: ""
        KeyboardHelper.hide(this, binding.etSearch)
        if (keyword.isEmpty()) { doSearch(""); return }
        doSearch(keyword)
    }

    private fun doSearch(keyword: String) {
        // Cancelling and nulling first means a reply for an earlier keyword, including the
        // onFailure that a cancelled call receives, fails the identity check in the callbacks.
        searchCall?.cancel()
        searchCall = null
        if (keyword.isEmpty()) {
            binding.nsvResults.visibility = android.view.View.GONE
            binding.llEmpty.visibility    = android.view.View.GONE
            return
        }

        // The match is a case-sensitive substring test. For example, "138" matches the phone
        // "13812345678", but "li" does not match the name "Li".
        val filteredFriends = allFriends.filter { m ->
            val name  = m["name"]  as? String ?: ""
            val phone = m["phone"] as? String ?: ""
            name.contains(keyword) || phone.contains(keyword)
        }

        val filteredGroups = allGroups.filter { m ->
            val name = m["name"] as? String ?: ""
            name.contains(keyword)
        }

        // Only the records section is cleared at once. The friend and group sections keep their
        // old rows until this request answers.
        binding.llRecords.removeAllViews()
        binding.llSectionRecord.visibility = android.view.View.GONE
        // The filtered lists are captured here, so lists that load while this request runs do not
        // change its result.
        val request = RetrofitClient.api.chatSearchMessages(session.userId, keyword)
        searchCall = request
        request
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val res = response.body() as? Map<*, *>
                    // Stays empty when the body is not a map or the code is not 200, which is
                    // shown the same way as no matching records.
                    val records = mutableListOf<Map<String, Any?>>()
                    if (res?.get("code") == 200.0) {
                        val data    = res["data"] as? Map<*, *>
                        @Suppress("UNCHECKED_CAST")
                        val rawList = data?.get("list") as? List<Map<String, Any?>> ?: emptyList()
                        records.addAll(rawList)
                    }
                    // Moves the view changes onto the UI thread. If the callback is already on
                    // that thread, the block runs at once.
                    runOnUiThread {
                        // Only the newest request may draw. A reply whose request was replaced or
                        // cancelled returns without touching the view.
                        if (request !== searchCall) return@runOnUiThread
                        renderFriends(filteredFriends)
                        renderGroups(filteredGroups)
                        renderRecords(records)
                        // Any non-empty section shows the results. For example, 0 friends, 1 group
                        // and 0 records still show the list with only the group section visible.
                        val hasResult = filteredFriends.isNotEmpty()
                                || filteredGroups.isNotEmpty()
                                || records.isNotEmpty()
                        if (hasResult) {
                            binding.nsvResults.visibility = android.view.View.VISIBLE
                            binding.llEmpty.visibility    = android.view.View.GONE
                        } else {
                            binding.nsvResults.visibility = android.view.View.GONE
                            binding.llEmpty.visibility    = android.view.View.VISIBLE
                        }
                    }
                }
                // The records section stays hidden because it was cleared before the request. The
                // empty view appears only when both local matches are empty.
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    runOnUiThread {
                        if (request !== searchCall) return@runOnUiThread
                        renderFriends(filteredFriends)
                        renderGroups(filteredGroups)
                        val hasResult = filteredFriends.isNotEmpty() || filteredGroups.isNotEmpty()
                        if (hasResult) {
                            binding.nsvResults.visibility = android.view.View.VISIBLE
                            binding.llEmpty.visibility    = android.view.View.GONE
                        } else {
                            binding.nsvResults.visibility = android.view.View.GONE
                            binding.llEmpty.visibility    = android.view.View.VISIBLE
                        }
                    }
                }
            })
    }

    /**
     * Rebuilds the friend section from scratch each time, and hides its header when there are no
     * matches.
     */
    private fun renderFriends(friends: List<Map<String, Any?>>) {
        binding.llFriends.removeAllViews()
        if (friends.isEmpty()) {
            binding.llSectionFriend.visibility = android.view.View.GONE
            return
        }
        binding.llSectionFriend.visibility = android.view.View.VISIBLE

        friends.forEach { friend ->
            val userId = friend["userId"].toLongSafe()
            val name   = friend["name"]   as? String ?: ""
            val phone  = friend["phone"]  as? String ?: ""
            val avatar = friend["avatar"] as? String ?: ""

            val itemView = layoutInflater.inflate(R.layout.item_search_common, binding.llFriends, false)

            val tvAvatar = itemView.findViewById<TextView>(R.id.tv_avatar)
            val ivPhoto  = itemView.findViewById<ImageView>(R.id.iv_avatar)
            // Friends always use the photo view with a circular crop. The surname fallback is
            // given an empty string, so missing or failing images share one placeholder.
            tvAvatar.visibility = android.view.View.GONE
            ivPhoto.visibility  = android.view.View.VISIBLE
            GlideSafe.of(this)
                .load(ImageUrlHelper.fix(avatar))
                .circleCrop()
                .placeholder(SurnameAvatar.fallback(this, ""))
                .error(SurnameAvatar.fallback(this, ""))
                .into(ivPhoto)

            itemView.findViewById<TextView>(R.id.tv_title).text   = name
            itemView.findViewById<TextView>(R.id.tv_subtitle).text = phone

            // Passes userId as a Long from toLongSafe under the same "title" and "userId" keys
            // that record rows use for private chats.
            itemView.setOnClickListener {
                startActivity(Intent(this, ChatActivity::class.java).apply {
                    putExtra("title",  name)
                    putExtra("userId", userId)
                })
            }
            binding.llFriends.addView(itemView)
        }
    }

    /**
     * Clears and refills the group section. Groups have no subtitle, and the text avatar is used
     * instead of a photo.
     */
    private fun renderGroups(groups: List<Map<String, Any?>>) {
        binding.llGroups.removeAllViews()
        if (groups.isEmpty()) {
            binding.llSectionGroup.visibility = android.view.View.GONE
            return
        }
        binding.llSectionGroup.visibility = android.view.View.VISIBLE

        groups.forEach { group ->
            val groupId = group["groupId"].toLongSafe()
            val name    = group["name"] as? String ?: ""

            val itemView = layoutInflater.inflate(R.layout.item_search_common, binding.llGroups, false)
            // The avatar shows the first character of the name, or the fixed fallback text when
            // the name is empty.
            itemView.findViewById<TextView>(R.id.tv_avatar).text   = name.take(1).ifEmpty { "群" }
            itemView.findViewById<TextView>(R.id.tv_title).text   = name
            itemView.findViewById<TextView>(R.id.tv_subtitle).text = ""

            itemView.setOnClickListener {
                startActivity(Intent(this, GroupChatActivity::class.java).apply {
                    putExtra("groupId", groupId)
                    putExtra("title",   name)
                })
            }
            binding.llGroups.addView(itemView)
        }
    }

    /**
     * Called only from a successful answer. Every record reuses the common search row layout.
     */
    private fun renderRecords(records: List<Map<String, Any?>>) {
        binding.llRecords.removeAllViews()
        if (records.isEmpty()) {
            binding.llSectionRecord.visibility = android.view.View.GONE
            return
        }
        binding.llSectionRecord.visibility = android.view.View.VISIBLE

        records.forEach { record ->
            val type     = record["type"]    as? String ?: "private"
            val content  = record["content"] as? String ?: ""
            val time     = record["time"]    as? String ?: ""
            val isMine   = record["isMine"]  as? Boolean ?: false

            // Group records show groupName, while private ones show targetName. An empty result
            // gives a blank title and the fallback avatar text.
            val targetName = if (type == "group")
                record["groupName"]  as? String ?: ""
            else
                record["targetName"] as? String ?: ""

            val itemView = layoutInflater.inflate(R.layout.item_search_common, binding.llRecords, false)
            itemView.findViewById<TextView>(R.id.tv_avatar).text      = targetName.take(1).ifEmpty { "聊" }
            itemView.findViewById<TextView>(R.id.tv_title).text      = targetName
            // For a record the user sent, with content "hi" and time "10:00", the subtitle is the
            // "mine" prefix followed by hi   ·   10:00. Other records drop the prefix.
            itemView.findViewById<TextView>(R.id.tv_subtitle).text   =
                "${if (isMine) "我：" else ""}$content   ·   $time"

            // The target id is read from the record only when the row is tapped, from groupId or
            // targetUserId depending on the type.
            itemView.setOnClickListener {
                if (type == "group") {
                    val groupId = record["groupId"].toLongSafe()
                    startActivity(Intent(this, GroupChatActivity::class.java).apply {
                        putExtra("groupId", groupId)
                        putExtra("title",   targetName)
                    })
                } else {
                    val targetUserId = record["targetUserId"].toLongSafe()
                    startActivity(Intent(this, ChatActivity::class.java).apply {
                        putExtra("title",  targetName)
                        putExtra("userId", targetUserId)
                    })
                }
            }
            binding.llRecords.addView(itemView)
        }
    }
}
