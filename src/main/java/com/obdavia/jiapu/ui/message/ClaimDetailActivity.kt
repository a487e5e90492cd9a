/*
 * Shows one member claim fetched from the server and lets a committee member accept or reject it
 * while it is pending. onCreate reads the claim id and wires the buttons. loadDetail fetches the
 * claim and hands its data map to bind on the UI thread, which stores status and isCommittee and
 * fills the text, status colour and button visibility. doHandle asks for confirmation before
 * submit sends the decision, and any server response to submit triggers another loadDetail.
 * Because onCreate and onResume both call loadDetail, a first open issues two fetches.
 */
package com.obdavia.jiapu.ui.message

import com.obdavia.jiapu.network.enqueue
import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityClaimDetailBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toIntSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 认领详情页
 *
 * 功能：
 * - 展示申请人信息（真实姓名 / 脱敏手机号 / 申请时间）
 * - 状态展示：待处理 / 已同意 / 已拒绝
 * - 编委会成员在待处理时可见底部 [同意认证][拒绝认证] 按钮
 */
class ClaimDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityClaimDetailBinding
    private lateinit var session: SessionManager

    /**
     * Stays 0 when the intent has no claimId extra, and is still sent to the server as is.
     */
    private var claimId: Long = 0
    /**
     * Written only by bind. Together with isCommittee it decides whether the action buttons show.
     */
    private var status = 0
    private var isCommittee = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityClaimDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        claimId = intent.getLongExtra("claimId", 0)

        binding.ivBack.setOnClickListener { finish() }
        binding.btnAccept.setOnClickListener { doHandle(true) }
        binding.btnReject.setOnClickListener { doHandle(false) }

        loadDetail()
    }

    override fun onResume() {
        super.onResume()
        // 返回本页面时刷新数据
        loadDetail()
    }

    private fun loadDetail() {
        RetrofitClient.api.memberClaimDetail(claimId, session.userId)
            .enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    val body = response.body()
                    // The code is compared with the Double 200.0, so a code that deserializes as
                    // an Int would not match. A null body, such as from an HTTP error, also lands
                    // here, shows a toast and closes the page.
                    if (body?.get("code") != 200.0) {
                        runOnUiThread {
                            toast(body?.get("msg")?.toString() ?: "加载失败")
                            finish()
                        }
                        return
                    }
                    // Missing or non-map data returns silently and leaves the screen as it was.
                    val data = body?.get("data") as? Map<String, Any?> ?: return
                    runOnUiThread { bind(data) }
                }

                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                    // A network failure only shows a toast, and the page stays open, unlike a
                    // server-side error.
                    runOnUiThread { toast("网络错误：${t.message}") }
                }
            })
    }

    private fun bind(d: Map<String, Any?>) {
        val familyName = d["familyName"] as? String ?: ""
        val targetMemberName = d["memberName"] as? String ?: ""
        val realName = d["realName"] as? String ?: ""
        val phone = d["phone"] as? String ?: ""
        val operatorName = d["operatorName"] as? String ?: ""
        val handledAt = d["handledAt"] as? String ?: ""
        val createdAt = d["createdAt"] as? String ?: ""
        status = toIntSafe(d["status"])
        isCommittee = d["isCommittee"] as? Boolean ?: false

        // 申请事实描述
        binding.tvHeadline.text = "【${realName}】（${maskPhone(phone)}）申请认证为" +
            "《${familyName}》中【${targetMemberName}】本人"

        binding.tvRealName.text = realName
        binding.tvPhone.text = maskPhone(phone)
        // An empty or missing createdAt shows a dash instead of a blank.
        binding.tvCreatedAt.text = if (createdAt.isEmpty()) "—" else createdAt

        // 状态展示
        when (status) {
            // A status outside 0 to 2 matches no branch, so tvStatus and llResultWrap keep
            // whatever they showed before.
            0 -> {
                binding.tvStatus.text = "待处理"
                binding.tvStatus.setTextColor(getColor(R.color.primary_brown))
                binding.llResultWrap.visibility = View.GONE
            }
            1 -> {
                binding.tvStatus.text = "已同意"
                binding.tvStatus.setTextColor(0xFF4CAF50.toInt())
                binding.llResultWrap.visibility = View.VISIBLE
                binding.tvResult.text = "编委会【${operatorName}】已于 $handledAt 同意该申请。"
            }
            2 -> {
                binding.tvStatus.text = "已拒绝"
                binding.tvStatus.setTextColor(0xFFD32F2F.toInt())
                binding.llResultWrap.visibility = View.VISIBLE
                binding.tvResult.text = "编委会【${operatorName}】已于 $handledAt 拒绝该申请。"
            }
        }

        // 底部按钮可见性：仅编委会且待处理可操作
        binding.llBottomButtons.visibility = if (isCommittee && status == 0) View.VISIBLE else View.GONE
    }

    /**
     * Nothing is sent until the dialog's positive button is pressed. Cancel just dismisses the
     * dialog.
     */
    private fun doHandle(accept: Boolean) {
        val title = if (accept) "同意认证" else "拒绝认证"
        val msg = if (accept) "确定同意该申请吗？同意后该成员将被标记为已激活。"
                  else "确定拒绝该申请吗？"

        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton("确定") { _, _ -> submit(accept) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun submit(accept: Boolean) {
        // Both endpoints take the same claimId and current userId. Only the chosen call differs.
        val call = if (accept) RetrofitClient.api.memberClaimAccept(claimId, session.userId)
                   else RetrofitClient.api.memberClaimReject(claimId, session.userId)

        call.enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                runOnUiThread {
                    if (body?.get("code") == 200.0) {
                        toast(if (accept) "已同意" else "已拒绝")
                        loadDetail() // 刷新
                    } else {
                        toast(body?.get("msg")?.toString() ?: "操作失败")
                        // Reloading after a refused action too makes the screen match the server,
                        // for example a claim already handled by someone else.
                        loadDetail()
                    }
                }
            }

            // A failed request does not reload, so the buttons stay visible for another try.
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Only 11-character strings are masked, for example 13812345678 becomes 138****5678. Any other
     * length, including empty, is returned unchanged.
     */
    private fun maskPhone(phone: String): String {
        if (phone.length != 11) return phone
        return phone.substring(0, 3) + "****" + phone.substring(7)
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
