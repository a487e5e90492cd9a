/*
 * Builds and shows a dialog for sending a red packet of gold coins to a target. show() inflates
 * the layout and fetches the user's wallet balance in the background to fill the balance label. It
 * also wires Send to check the input before calling doSend. doSend posts the request and, on
 * success, passes the new packet id and blessing to onSent and closes the dialog. The sending flag
 * blocks repeat sends from the moment input passes the checks until the server rejects the request
 * or the call fails.
 */
package com.obdavia.jiapu.ui.message

import com.obdavia.jiapu.network.enqueue
import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.SessionManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RedPacketSendDialog(
    private val activity: AppCompatActivity,
    private val packetType: Int,      // 2 时可填写红包个数
    private val targetId: Long,
    private val onSent: (packetId: Long, blessing: String) -> Unit
) {
    /**
     * Assigned in show(), and doSend's callbacks dismiss it, so show() must run before any send.
     */
    private lateinit var dialog: AlertDialog
    /**
     * True while a send request is in flight; it stays true after success because the dialog
     * closes.
     */
    private var sending = false

    fun show() {
        val view = activity.layoutInflater.inflate(R.layout.dialog_send_red_packet, null)
        val etCoin = view.findViewById<EditText>(R.id.et_coin)
        val etCount = view.findViewById<EditText>(R.id.et_count)
        val etBlessing = view.findViewById<EditText>(R.id.et_blessing)
        val tvBalance = view.findViewById<TextView>(R.id.tv_balance)
        val llCountWrap = view.findViewById<LinearLayout>(R.id.ll_count_wrap)

        // The count field is shown only for packet type 2; every other type always sends a count
        // of 1.
        if (packetType == 2) {
            llCountWrap.visibility = View.VISIBLE
        }

        // 加载余额
        val session = SessionManager(activity)
        // The balance loads asynchronously, and a failed call or a non-200 reply leaves the label
        // as the layout defines it.
        RetrofitClient.api.walletMy(session.userId).enqueue(object : Callback<Map<*, *>> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Map<*, *>>, response: Response<Map<*, *>>) {
                val body = response.body() ?: return
                if (body["code"] == 200.0) {
                    val data = body["data"] as? Map<*, *> ?: return
                    // A missing or non-Double goldCoin shows as 0; for example, 12.0 is shown as
                    // 12.
                    val gold = (data["goldCoin"] as? Double)?.toInt() ?: 0
                    activity.runOnUiThread {
                        tvBalance.text = "当前余额：$gold 金币"
                    }
                }
            }
            override fun onFailure(call: Call<Map<*, *>>, t: Throwable) {}
        })

        dialog = AlertDialog.Builder(activity)
            .setView(view)
            .setCancelable(true)
            .create()

        view.findViewById<View>(R.id.btn_cancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.btn_send).setOnClickListener {
            if (sending) return@setOnClickListener
            val coin = etCoin.text.toString().toIntOrNull() ?: 0
            // An empty or non-numeric count falls back to 1.
            val count = if (packetType == 2) etCount.text.toString().toIntOrNull() ?: 1 else 1
            val blessing = etBlessing.text.toString().trim().ifEmpty { "恭喜发财，大吉大利" }

            // The allowed range is 1..10000 inclusive; unparsable input became 0 above and is
            // rejected here.
            if (coin < 1 || coin > 10000) {
                Toast.makeText(activity, "金额必须在 1~10000 金币", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Each packet needs at least one coin, so 5 coins allow at most 5 packets.
            if (packetType == 2 && (count < 1 || count > coin)) {
                if (count < 1) {
                    Toast.makeText(activity, "个数至少 1", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(activity, "个数不能超过金额", Toast.LENGTH_SHORT).show()
                }
                return@setOnClickListener
            }

            // Set before the request goes out, so a second tap during the call is ignored.
            sending = true
            doSend(coin, count, blessing)
        }

        dialog.show()
    }

    @Suppress("UNCHECKED_CAST")
    private fun doSend(coin: Int, count: Int, blessing: String) {
        val body = mapOf(
            "senderId" to SessionManager(activity).userId,
            "packetType" to packetType,
            "targetId" to targetId,
            "totalCoin" to coin,
            "totalCount" to count,
            "blessing" to blessing
        )
        RetrofitClient.api.redPacketSend(body).enqueue(object : Callback<Map<*, *>> {
            override fun onResponse(call: Call<Map<*, *>>, response: Response<Map<*, *>>) {
                activity.runOnUiThread {
                    val data = response.body()
                    // Success requires code 200 as a Double, the numeric form this code expects in
                    // the parsed map.
                    if (data != null && data["code"] == 200.0) {
                        val resultData = data["data"] as? Map<*, *>
                        // A missing or non-numeric packetId becomes 0, so onSent is skipped but
                        // the dialog still closes.
                        val packetId = (resultData?.get("packetId") as? Double)?.toLong() ?: 0L
                        if (packetId > 0) {
                            onSent(packetId, blessing)
                        }
                        dialog.dismiss()
                    } else {
                        // Re-enables Send so the user can correct the input and retry.
                        sending = false
                        val msg = data?.get("msg")?.toString() ?: "发送失败"
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onFailure(call: Call<Map<*, *>>, t: Throwable) {
                activity.runOnUiThread {
                    // Clearing the flag lets the user retry after a network error.
                    sending = false
                    Toast.makeText(activity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
}
