/*
 * Lets the user look up another account by an 11-digit phone number and then invite it to the
 * family under the role passed in the launching intent. A successful search stores the found
 * user's id, name and the searched phone in fields that the invite step reads, so doInvite only
 * sends a request after a search has set a positive id. Both network calls read the response as a
 * map with code, msg and data keys and update the UI inside runOnUiThread. A successful invite
 * returns RESULT_OK and closes the screen.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.databinding.ActivityCommitteeInviteBinding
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
 * 委员管理，按手机号搜索 + 发邀请
 */
class CommitteeInviteActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCommitteeInviteBinding
    private lateinit var session: SessionManager

    /**
     * Read from the intent in onCreate; missing extras fall back to 0, role 4 and "成员".
     */
    private var familyId: Long = 0
    private var role: Int = 4
    private var roleName: String = "成员"

    /**
     * Stays 0 until a search succeeds and is reset to 0 when a search fails, which is the gate
     * doInvite checks.
     */
    private var foundUserId = 0L
    private var foundUserName = ""
    private var foundUserPhone = ""
    /**
     * The phone sent with the invite is the one typed for the last successful search, not the
     * phone returned in the result.
     */
    private var searchedPhone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCommitteeInviteBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        familyId = intent.getLongExtra("familyId", 0)
        role = intent.getIntExtra("role", 4)
        roleName = intent.getStringExtra("roleName") ?: "成员"

        binding.ivBack.setOnClickListener { finish() }
        binding.tvTitle.text = "邀请$roleName"
        binding.tvRoleHint.text = "邀请为：$roleName"

        binding.btnSearch.setOnClickListener { doSearch() }
        binding.btnInvite.setOnClickListener { doInvite() }
    }

    private fun doSearch() {
        val phone = binding.etPhone.text.toString().trim()
        // Only the length is checked after trimming, so any 11 characters are sent to the search.
        if (phone.length != 11) {
            toast("请输入 11 位手机号"); return
        }
        RetrofitClient.api.searchUserByPhone(phone, session.userId)
            .enqueue(object : Callback<Any> {
                @Suppress("UNCHECKED_CAST")
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val body = response.body() as? Map<String, Any?>
                    runOnUiThread {
                        // The code is compared to the Double 200.0, so a null body, a non-map body
                        // or a code of another numeric type all take this not-found branch.
                        if (body?.get("code") != 200.0) {
                            foundUserId = 0L
                            binding.llResult.visibility = View.GONE
                            binding.btnInvite.visibility = View.GONE
                            binding.tvEmpty.visibility = View.VISIBLE
                            binding.tvEmpty.text = body?.get("msg")?.toString() ?: "未找到用户"
                            return@runOnUiThread
                        }
                        val d = body["data"] as? Map<String, Any?> ?: return@runOnUiThread
                        searchedPhone = phone
                        renderResult(d)
                    }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    runOnUiThread { toast("网络错误：${t.message}") }
                }
            })
    }

    @Suppress("UNCHECKED_CAST")
    private fun renderResult(d: Map<String, Any?>) {
        // toLongSafe converts the id; a result without a usable positive id leaves doInvite
        // refusing to send.
        foundUserId = d["userId"].toLongSafe()
        foundUserName = d["name"] as? String ?: ""
        foundUserPhone = d["phone"] as? String ?: ""
        binding.llResult.visibility = View.VISIBLE
        binding.btnInvite.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE
        binding.tvUserName.text = foundUserName
        binding.tvUserPhone.text = foundUserPhone
        val avatar = d["avatar"] as? String ?: ""
        // With an avatar URL the image view is shown circle-cropped; otherwise a text placeholder
        // shows the name's first character, e.g. "张三" gives "张", or "用" when the name is empty.
        if (avatar.isNotEmpty()) {
            binding.ivAvatar.visibility = View.VISIBLE
            binding.tvAvatarLetter.visibility = View.GONE
            GlideSafe.of(this)
                .load(ImageUrlHelper.fix(avatar))
                .circleCrop()
                .into(binding.ivAvatar)
        } else {
            binding.ivAvatar.visibility = View.GONE
            binding.tvAvatarLetter.visibility = View.VISIBLE
            binding.tvAvatarLetter.text = foundUserName.take(1).ifEmpty { "用" }
        }
    }

    private fun doInvite() {
        val phone = searchedPhone
        if (foundUserId <= 0) {
            toast("请先搜索用户"); return
        }
        // Disabled to block repeated taps while the request is in flight, and re-enabled in both
        // callbacks.
        binding.btnInvite.isEnabled = false
        RetrofitClient.api.committeeInvite(familyId, phone, session.userId, role)
            .enqueue(object : Callback<Any> {
                @Suppress("UNCHECKED_CAST")
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    binding.btnInvite.isEnabled = true
                    val body = response.body() as? Map<String, Any?>
                    runOnUiThread {
                        if (body?.get("code") != 200.0) {
                            toast(body?.get("msg")?.toString() ?: "邀请失败")
                            return@runOnUiThread
                        }
                        val d = body["data"] as? Map<String, Any?>
                        // needApprove defaults to true when absent or not a Boolean, so the
                        // message says the invite awaits the other side's consent; only an
                        // explicit false reports that the user joined directly.
                        toast(if (d?.get("needApprove") as? Boolean ?: true) "邀请已发送，等待对方同意" else "已加入")
                        // Tells the calling screen the committee changed so it can react when this
                        // screen finishes.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    binding.btnInvite.isEnabled = true
                    runOnUiThread { toast("网络错误：${t.message}") }
                }
            })
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
