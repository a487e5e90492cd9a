/*
 * Shows either the people the signed-in user follows or the user's followers, picked by the "type"
 * extra, and offers follow, unfollow and remove-follower actions on each row. loadList fetches the
 * list for session.userId and hands it to render, which inflates one item_contact row per user
 * into llList and wires its buttons. Each action callback reloads the whole list when the server
 * reports success, so button states always come from a fresh fetch rather than local edits. The
 * list is also fetched again on every onResume.
 */
package com.obdavia.jiapu.ui.mine

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityFollowListBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.message.UserProfileActivity
import com.obdavia.jiapu.util.ApiErrorHelper
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.SurnameAvatar
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FollowListActivity : AppCompatActivity() {
    private lateinit var binding: ActivityFollowListBinding
    private lateinit var session: SessionManager
    /**
     * Only the exact value "following" selects the following tab; any other value, including an
     * unknown one, is treated as the followers tab.
     */
    private var type = "following"
    private var title = "关注"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFollowListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        type = intent.getStringExtra("type") ?: "following"
        // An explicit title extra wins; otherwise the title follows the resolved type.
        title = intent.getStringExtra("title") ?: if (type == "following") "关注" else "粉丝"
        binding.tvTitle.text = title
        binding.tvEmpty.text = if (type == "following") "还没有关注任何人" else "还没有粉丝"
        binding.ivBack.setOnClickListener { finish() }
        // onResume runs right after onCreate, so a fresh start sends two list requests. render
        // clears the container first, so whichever response arrives last decides the rows without
        // duplicating them.
        loadList()
    }

    override fun onResume() {
        super.onResume()
        loadList()
    }

    private fun loadList() {
        // Rows are cleared at once so stale entries vanish while the request is in flight; the
        // empty view keeps its previous visibility until render runs.
        binding.llList.removeAllViews()
        val call = if (type == "following") {
            RetrofitClient.api.following(session.userId)
        } else {
            RetrofitClient.api.followers(session.userId)
        }
        call.enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                // The success code is compared with 200.0, so numbers in the untyped map are
                // expected to arrive as Double; an Int 200 would not match and would fall into the
                // else branch.
                if (body != null && body["code"] == 200.0) {
                    @Suppress("UNCHECKED_CAST")
                    val data = body["data"] as? Map<String, Any> ?: return
                    @Suppress("UNCHECKED_CAST")
                    val list = data["list"] as? List<Map<String, Any>> ?: emptyList()
                    runOnUiThread { render(list) }
                } else {
                    runOnUiThread {
                        // A toast appears only when ApiErrorHelper rejects the body; a body it
                        // accepts but whose code is not 200.0 shows nothing.
                        if (!ApiErrorHelper.isOk(body)) toast(ApiErrorHelper.messageOf(body))
                    }
                }
            }

            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun render(list: List<Map<String, Any>>) {
        binding.llList.removeAllViews()
        if (list.isEmpty()) {
            binding.llEmpty.visibility = View.VISIBLE
            return
        }
        binding.llEmpty.visibility = View.GONE

        val isFollowingTab = type == "following"
        for (u in list) {
            // userId comes in as a Double and is cut to Long; a missing id becomes 0, which
            // openProfile, doFollow and both confirm dialogs treat as invalid and ignore.
            val userId = (u["userId"] as? Double)?.toLong() ?: 0L
            val name = u["name"] as? String ?: ""
            val avatar = u["avatar"] as? String ?: ""
            val followed = u["followed"] as? Boolean ?: false

            val row = layoutInflater.inflate(R.layout.item_contact, binding.llList, false)
            // The shared row layout carries both a text avatar and an image avatar; only the image
            // one is used here, with the surname drawable as both placeholder and error image.
            row.findViewById<TextView>(R.id.tv_avatar).visibility = View.GONE
            val iv = row.findViewById<ImageView>(R.id.iv_avatar)
            iv.visibility = View.VISIBLE
            GlideSafe.of(this).load(ImageUrlHelper.fix(avatar))
                .circleCrop()
                .placeholder(SurnameAvatar.fallback(this, u["surname"] as? String ?: ""))
                .error(SurnameAvatar.fallback(this, u["surname"] as? String ?: ""))
                .into(iv)
            row.findViewById<TextView>(R.id.tv_name).text = name
            // The "mutual" subtitle appears only on the followers tab, and only when "followed" is
            // true, meaning the user already follows this follower back.
            row.findViewById<TextView>(R.id.tv_sub).text = if (isFollowingTab) "" else if (followed) "互相关注" else ""

            val btnReject = row.findViewById<TextView>(R.id.btn_reject)
            val btnAccept = row.findViewById<TextView>(R.id.btn_accept)
            val btnFollow = row.findViewById<TextView>(R.id.btn_follow_action)
            val btnRemove = row.findViewById<TextView>(R.id.btn_remove_follower)
            // The accept and reject buttons of the shared layout are never used on this screen.
            btnReject.visibility = View.GONE
            btnAccept.visibility = View.GONE

            // Every row on the following tab is someone the user follows, so its button is always
            // the grey unfollow pill.
            if (isFollowingTab) {
                btnFollow.visibility = View.VISIBLE
                styleSecondary(btnFollow)
                btnFollow.text = "已关注"
                btnFollow.setOnClickListener { confirmUnfollow(userId, name) }
                btnRemove.visibility = View.GONE
            } else {
                // 粉丝列表：两枚按钮
                // 1) 已被我关注 / 或可回关
                btnFollow.visibility = View.VISIBLE
                // On the followers tab, followed=true turns the button into unfollow behind a
                // confirmation, while false offers a follow-back with no dialog.
                if (followed) {
                    styleSecondary(btnFollow)
                    btnFollow.text = "已互关"
                    btnFollow.setOnClickListener { confirmUnfollow(userId, name) }
                } else {
                    stylePrimary(btnFollow)
                    btnFollow.text = "回关"
                    btnFollow.setOnClickListener { doFollow(userId, name) }
                }
                // 2) 从你的粉丝里移除
                btnRemove.visibility = View.VISIBLE
                btnRemove.setOnClickListener { confirmRemoveFollower(userId, name) }
            }

            // The name, the avatar and the whole row all open the same profile.
            row.findViewById<View>(R.id.tv_name).setOnClickListener { openProfile(userId) }
            iv.setOnClickListener { openProfile(userId) }
            row.setOnClickListener { openProfile(userId) }

            binding.llList.addView(row)
        }
    }

    private fun openProfile(userId: Long) {
        if (userId <= 0) return
        startActivity(Intent(this, UserProfileActivity::class.java).apply {
            putExtra("userId", userId)
        })
    }

    private fun stylePrimary(tv: TextView) {
        tv.setBackgroundResource(R.drawable.bg_follow_btn)
        tv.setTextColor(Color.parseColor("#FFFFFF"))
    }

    private fun styleSecondary(tv: TextView) {
        tv.setBackgroundResource(R.drawable.bg_pill_gray)
        tv.setTextColor(Color.parseColor("#5A4636"))
    }

    /**
     * The id check repeats the guard in openProfile; on success the list is reloaded so the row
     * switches from follow-back to mutual.
     */
    private fun doFollow(targetUserId: Long, name: String) {
        if (targetUserId <= 0) return
        RetrofitClient.api.follow(session.userId, targetUserId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                runOnUiThread {
                    if (ApiErrorHelper.isOk(body)) {
                        toast("已回关 $name")
                        loadList()
                    } else toast(ApiErrorHelper.messageOf(body))
                }
            }

            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * An empty name is replaced by a generic label in the dialog text.
     */
    private fun confirmUnfollow(targetUserId: Long, name: String) {
        if (targetUserId <= 0) return
        AlertDialog.Builder(this)
            .setTitle("取消关注")
            .setMessage("不再关注「${name.ifEmpty { "该用户" }}」？")
            .setPositiveButton("取消关注") { _, _ -> doUnfollow(targetUserId, name) }
            .setNegativeButton("再想想", null)
            .show()
    }

    /**
     * This has no id check of its own and depends on confirmUnfollow having rejected ids of 0 or
     * below.
     */
    private fun doUnfollow(targetUserId: Long, name: String) {
        RetrofitClient.api.unfollow(session.userId, targetUserId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                runOnUiThread {
                    if (ApiErrorHelper.isOk(body)) {
                        toast("已取消关注 $name")
                        loadList()
                    } else toast(ApiErrorHelper.messageOf(body))
                }
            }

            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Like confirmUnfollow, this drops ids of 0 or below before showing the dialog.
     */
    private fun confirmRemoveFollower(followerId: Long, name: String) {
        if (followerId <= 0) return
        AlertDialog.Builder(this)
            .setTitle("移除粉丝")
            .setMessage("把「${name.ifEmpty { "该用户" }}」从你的粉丝里移除？\n\n移除后他就不再关注你了，如果之前你关注了他，那个关注关系不受影响。")
            .setPositiveButton("移除") { _, _ -> doRemoveFollower(followerId, name) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doRemoveFollower(followerId: Long, name: String) {
        // Only the follower's id is sent here; unlike follow and unfollow, session.userId is not
        // passed.
        RetrofitClient.api.removeFollower(followerId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                runOnUiThread {
                    if (ApiErrorHelper.isOk(body)) {
                        toast("已移除粉丝 $name")
                        loadList()
                    } else toast(ApiErrorHelper.messageOf(body))
                }
            }

            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Used for both server messages and network errors; onFailure includes the throwable's
     * message, which may be null and then shows as "null".
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
