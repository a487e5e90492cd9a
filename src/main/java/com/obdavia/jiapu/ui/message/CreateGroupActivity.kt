/*
 * Lets the user pick friends from a searchable list and create a group chat with them. onCreate
 * wires up the search box and the back and confirm buttons, then loadFriends fetches the friend
 * list once into allFriends. Each change to the search text reruns renderFriends, which filters
 * allFriends by keyword and rebuilds every row. Row taps toggle ids in selectedIds, which outlives
 * filtering, and updateConfirmState shows its size on the button and header. doCreateGroup sends
 * the chosen ids, opens the new group chat on success and finishes with RESULT_OK; network results
 * are dropped once the activity is finishing or destroyed.
 */
package com.obdavia.jiapu.ui.message

import com.obdavia.jiapu.network.enqueue
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityCreateGroupBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toLongSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 创建群聊。多选好友，确定后创建群聊并跳转聊天。
 */
class CreateGroupActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCreateGroupBinding
    private lateinit var session: SessionManager

    /**
     * Raw friend maps from the server. loadFriends replaces them as a whole and filtering never
     * changes them, so clearing the search shows everyone again.
     */
    private val allFriends = mutableListOf<Map<String, Any?>>()
    /**
     * LinkedHashSet keeps ids unique and in tap order, and toList() sends them to groupCreate in
     * that order.
     */
    private val selectedIds = LinkedHashSet<Long>()
    /**
     * Trimmed search text. Empty means no filter.
     */
    private var keyword = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateGroupBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        session = SessionManager(this)
        binding.ivBack.setOnClickListener { finish() }
        binding.btnConfirm.setOnClickListener { doCreateGroup() }

        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                keyword = s?.toString()?.trim().orEmpty()
                renderFriends()
            }
        })

        // Runs before any friend is loaded, so the button starts disabled, dimmed and without a
        // count.
        updateConfirmState()
        loadFriends()
    }

    // ─── 加载好友 ────────────────────────────────────────
    private fun loadFriends() {
        RetrofitClient.api.friendList(session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                @Suppress("UNCHECKED_CAST")
                val root = response.body() as? Map<String, Any?> ?: return
                // The untyped JSON body gives numbers as Double, so success is compared with
                // 200.0. Any other code returns early and leaves the current list and view as they
                // are.
                if (root["code"] != 200.0) return
                val raw = root["data"]
                // data may be a bare list or an object holding it under "list". Anything else
                // becomes an empty list, which renderFriends shows as the no-friends message.
                val list = when (raw) {
                    is List<*> -> raw as List<Map<String, Any?>>
                    is Map<*, *> -> (raw as Map<String, Any?>)["list"] as? List<Map<String, Any?>> ?: emptyList()
                    else -> emptyList()
                }
                runOnUiThread {
                    // Views are only touched while the activity is still alive, since the response
                    // can arrive after the user has left.
                    if (!isFinishing && !isDestroyed) {
                        allFriends.clear()
                        allFriends.addAll(list)
                        renderFriends()
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        showEmpty("加载失败：${t.message}")
                    }
                }
            }
        })
    }

    private fun renderFriends() {
        binding.llFriends.removeAllViews()
        val list = if (keyword.isEmpty()) allFriends
        else allFriends.filter {
            val name = it["name"] as? String ?: ""
            val phone = it["phone"] as? String ?: ""
            name.contains(keyword, ignoreCase = true) || phone.contains(keyword)
        }

        // The two messages tell apart having no friends at all and having none that match the
        // current keyword.
        if (list.isEmpty()) {
            showEmpty(
                if (allFriends.isEmpty()) "还没有好友\n先去添加好友再来建群"
                else "没有匹配「$keyword」的好友"
            )
            return
        }
        list.forEach { binding.llFriends.addView(buildFriendRow(it)) }
    }

    private fun showEmpty(text: String) {
        binding.llFriends.removeAllViews()
        binding.llFriends.addView(TextView(this).apply {
            this.text = text
            textSize = 14f
            setTextColor(getColor(R.color.gray_text))
            gravity = Gravity.CENTER
            // Converts 60 dp of top padding to pixels, for example 180 px at density 3.0.
            setPadding(0, (resources.displayMetrics.density * 60).toInt(), 0, 0)
            setLineSpacing(6f, 1.2f)
        })
    }

    private fun buildFriendRow(f: Map<String, Any?>): View {
        val row = layoutInflater.inflate(R.layout.item_select_friend, binding.llFriends, false)
        // Rows whose id is not above zero can't be selected, and tapping their avatar does
        // nothing.
        val friendId = f["userId"].toLongSafe()
        val name = f["name"] as? String ?: ""
        val phone = f["phone"] as? String ?: ""
        val avatar = f["avatar"] as? String ?: ""

        val cb = row.findViewById<CheckBox>(R.id.cb_select)
        val tvName = row.findViewById<TextView>(R.id.tv_name)
        val tvPhone = row.findViewById<TextView>(R.id.tv_phone)
        val flAvatar = row.findViewById<FrameLayout>(R.id.fl_avatar)
        val ivAvatar = row.findViewById<ImageView>(R.id.iv_avatar)
        val tvAvatar = row.findViewById<TextView>(R.id.tv_avatar)

        // A friend with id 42 and no name is shown as "用户42".
        tvName.text = name.ifEmpty { "用户$friendId" }
        tvPhone.text = phone

        if (avatar.isNotEmpty()) {
            ivAvatar.visibility = View.VISIBLE
            tvAvatar.visibility = View.GONE
            GlideSafe.of(this as Activity)
                .load(ImageUrlHelper.fix(avatar))
                .placeholder(R.drawable.bg_family_icon)
                .into(ivAvatar)
        } else {
            ivAvatar.visibility = View.GONE
            tvAvatar.visibility = View.VISIBLE
            // The letter avatar uses the first character of the name, or a fixed character when
            // the name is empty.
            tvAvatar.text = name.take(1).ifEmpty { "友" }
        }
        flAvatar.setOnClickListener {
            if (friendId > 0) {
                startActivity(Intent(this, UserProfileActivity::class.java).apply {
                    putExtra("userId", friendId)
                })
            }
        }

        // Restores the checkmark when rows are rebuilt after the search changes, because selection
        // lives in selectedIds and not in the views.
        cb.isChecked = selectedIds.contains(friendId)
        row.setOnClickListener {
            if (friendId <= 0) return@setOnClickListener
            if (selectedIds.contains(friendId)) {
                selectedIds.remove(friendId); cb.isChecked = false
            } else {
                selectedIds.add(friendId); cb.isChecked = true
            }
            // Keeps the button state and the count label in step with selectedIds after every
            // toggle.
            updateConfirmState()
        }
        return row
    }

    private fun updateConfirmState() {
        val n = selectedIds.size
        binding.btnConfirm.isEnabled = n > 0
        binding.btnConfirm.alpha = if (n > 0) 1f else 0.4f
        binding.btnConfirm.text = if (n > 0) "确定($n)" else "确定"
        binding.tvSelected.text = if (n > 0) "已选 $n 位好友" else "选择好友（可多选）"
    }

    // ─── 创建群聊 ────────────────────────────────────────
    private fun doCreateGroup() {
        // Guard for an empty selection, which matches the button being disabled by
        // updateConfirmState.
        if (selectedIds.isEmpty()) { toast("请至少选择一位好友"); return }
        // Disabled while the request runs so it can't be sent twice. Both failure paths call
        // updateConfirmState, which enables it again and restores the count label.
        binding.btnConfirm.isEnabled = false
        binding.btnConfirm.text = "创建中…"

        // Sends the current user id, the selected ids in tap order and an empty string as the
        // third argument.
        RetrofitClient.api.groupCreate(session.userId, selectedIds.toList(), "")
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    @Suppress("UNCHECKED_CAST")
                    val root = response.body() as? Map<String, Any?>
                    runOnUiThread {
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        if (root != null && root["code"] == 200.0) {
                            @Suppress("UNCHECKED_CAST")
                            val data = root["data"] as? Map<String, Any?>
                            // groupId arrives as a Double and is truncated to Long. A missing id
                            // still counts as success, but no chat is opened.
                            val groupId = (data?.get("groupId") as? Double)?.toLong() ?: 0L
                            val groupName = data?.get("name") as? String ?: "群聊"
                            toast("群聊已创建")
                            if (groupId > 0) {
                                // 跳转群聊
                                startActivity(Intent(this@CreateGroupActivity, GroupChatActivity::class.java).apply {
                                    putExtra("groupId", groupId)
                                    putExtra("title", groupName)
                                })
                            }
                            // RESULT_OK is set whether or not the chat was opened, and this screen
                            // closes in both cases.
                            setResult(RESULT_OK)
                            finish()
                        } else {
                            // Shows the server's msg if there is one, otherwise generic failure
                            // text. The selection is kept so the user can try again.
                            val msg = root?.get("msg")?.toString() ?: "创建失败"
                            toast(msg)
                            updateConfirmState()
                        }
                    }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    runOnUiThread {
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        toast("网络错误：${t.message}")
                        updateConfirmState()
                    }
                }
            })
    }

    private fun toast(msg: String) =
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
