/*
 * Search screen shared by adding a friend and starting a group chat; the "mode" intent extra only
 * changes the title. onCreate sets up binding and session before any search can run, and both the
 * search button and the keyboard search key call doSearch. doSearch sends the trimmed keyword with
 * the current user id and reads the loosely typed map response on the UI thread. renderList turns
 * each valid result into an item_search_user row, and tapping a row opens UserProfileActivity for
 * that user.
 */
package com.obdavia.jiapu.ui.message

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityAddFriendBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.AvatarBadgeHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toLongSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 添加好友 / 发起群聊 共用搜索页。
 * 输入昵称 / 姓名 / 手机号 → 搜索 → 选中后跳个人主页。
 */
class AddFriendActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAddFriendBinding
    private lateinit var session: SessionManager
    /** "group" = 发起群聊，其他（默认）= 添加好友 */
    private var mode: String = "friend"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddFriendBinding.inflate(layoutInflater)
        setContentView(binding.root)

        WindowInsetsHelper.apply(binding.root)

        session = SessionManager(this)
        // A missing extra falls back to "friend", so any value other than "group" shows the
        // add-friend title.
        mode = intent.getStringExtra("mode") ?: "friend"

        binding.tvTitle.text = if (mode == "group") "发起群聊" else "添加好友"
        binding.ivBack.setOnClickListener { finish() }

        // 初始提示
        binding.llEmpty.visibility = View.VISIBLE
        binding.tvEmptyText.text = "输入昵称 / 姓名 / 手机号搜索"

        binding.btnSearch.setOnClickListener { doSearch() }
        // Setting the IME action makes the keyboard show a search key; the listener returns true
        // only for that action so that other editor actions are not consumed.
        binding.etPhone.imeOptions = EditorInfo.IME_ACTION_SEARCH
        binding.etPhone.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearch()
                true
            } else false
        }
    }

    private fun doSearch() {
        val kw = binding.etPhone.text.toString().trim()
        // Whitespace-only input is trimmed to empty here, so it only shows a toast and sends no
        // request.
        if (kw.isEmpty()) {
            Toast.makeText(this, "请输入昵称、姓名或手机号", Toast.LENGTH_SHORT).show()
            return
        }
        RetrofitClient.api.userSearch(kw, session.getUserId()).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // A null body or one that is not a map becomes null, which takes the failure
                // branch below.
                val body = response.body() as? Map<*, *>
                runOnUiThread {
                    // A missing or non-numeric code becomes -1, so only an explicit 200 renders
                    // results; otherwise the server's msg is shown, or "搜索失败" when there is none.
                    val code = body?.get("code") as? Number ?: -1
                    if (body != null && code.toInt() == 200) {
                        @Suppress("UNCHECKED_CAST")
                        val data = body["data"] as? Map<String, Any?>
                        @Suppress("UNCHECKED_CAST")
                        val list = data?.get("list") as? List<Map<String, Any?>> ?: emptyList()
                        renderList(list, kw)
                    } else {
                        binding.llResult.visibility = View.GONE
                        binding.llEmpty.visibility = View.VISIBLE
                        val msg = body?.get("msg")?.toString() ?: "搜索失败"
                        binding.tvEmptyText.text = msg
                    }
                }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread {
                    Toast.makeText(this@AddFriendActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun renderList(list: List<Map<String, Any?>>, keyword: String) {
        // Old rows are cleared first, so repeated searches do not stack results.
        binding.llResult.removeAllViews()
        if (list.isEmpty()) {
            binding.llResult.visibility = View.GONE
            binding.llEmpty.visibility = View.VISIBLE
            binding.tvEmptyText.text = "没有找到「$keyword」相关的用户"
            return
        }
        binding.llEmpty.visibility = View.GONE
        binding.llResult.visibility = View.VISIBLE

        for (item in list) {
            val userId = toLongSafe(item["userId"])
            // Entries whose userId converts to zero or less get no row and cannot be tapped.
            if (userId <= 0) continue
            val nickname = (item["nickname"] as? String)?.trim().orEmpty()
            val realName = (item["realName"] as? String)?.trim().orEmpty()
            val phoneMasked = (item["phoneMasked"] as? String)?.trim().orEmpty()
            val isFriend = item["isFriend"] as? Boolean ?: false

            val row = layoutInflater.inflate(R.layout.item_search_user, binding.llResult, false)
            // The name comes from the nickname, then the real name, then the id; with id 42 and
            // both names blank it shows "用户42".
            val displayName = when {
                nickname.isNotEmpty() -> nickname
                realName.isNotEmpty() -> realName
                else -> "用户$userId"
            }
            val tvAvatar = row.findViewById<TextView>(R.id.tv_avatar)
            val ivAvatar = row.findViewById<ImageView>(R.id.iv_avatar)
            val avatarUrl = ((item["avatar"] as? String) ?: "").trim()
            val surname = ((item["surname"] as? String) ?: "").trim()

            tvAvatar.visibility = View.GONE
            ivAvatar.visibility = View.VISIBLE
            try {
                // 48dp converted to pixels; at a density of 3.0 this gives 144.
                val sizePx = (48 * resources.displayMetrics.density).toInt()
                // The surname is the preferred fallback text; without it, the first character of
                // the display name is used.
                val fallback = if (surname.isNotEmpty()) surname else displayName.take(1)
                AvatarBadgeHelper.loadAvatar(this, ivAvatar, avatarUrl, sizePx, fallback)
            } catch (e: Exception) {
                // If loading the avatar throws, the image is hidden and a text avatar with the
                // first character is shown instead.
                ivAvatar.visibility = View.GONE
                tvAvatar.visibility = View.VISIBLE
                tvAvatar.text = displayName.take(1)
            }
            // The real name is appended only when it differs from the display name, e.g. nickname
            // 小明 with real name 王明 shows "小明（王明）".
            row.findViewById<TextView>(R.id.tv_name).text =
                if (realName.isNotEmpty() && realName != displayName) "$displayName（$realName）" else displayName
            // The masked phone takes priority; "已是好友" appears only when there is no phone and
            // isFriend is true.
            row.findViewById<TextView>(R.id.tv_phone).text =
                if (phoneMasked.isNotEmpty()) phoneMasked else if (isFriend) "已是好友" else ""

            row.setOnClickListener {
                // 跳个人主页
                val intent = Intent(this, UserProfileActivity::class.java)
                // userId is put as a Long extra, so the profile screen must read it as a Long.
                intent.putExtra("userId", userId)
                startActivity(intent)
            }
            binding.llResult.addView(row)
        }
    }
}
