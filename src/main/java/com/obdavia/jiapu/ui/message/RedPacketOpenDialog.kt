/*
 * Shows one red packet in a dialog: it fetches the packet's detail, renders exactly one of four
 * panels plus a list of claim records, and lets the user grab the packet and then re-fetch. The
 * show() method must run first, because it creates the dialog and session and binds every lateinit
 * view that the later methods read. Both network calls are asynchronous, and their callbacks
 * switch to the UI thread before touching views. After each successful render, onStatusChanged
 * receives the packet id, whether the status is 1 or 2, and whether any records came back.
 */
package com.obdavia.jiapu.ui.message

import com.obdavia.jiapu.network.enqueue
import android.app.Dialog
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.obdavia.jiapu.R
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.SurnameAvatar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 拆开红包详情弹窗 (layout/dialog_open_red_packet)
 * 状态机:
 *   - canGrab 模式: 显示"开"按钮 (尚未抢过且未过期)
 *   - result 模式 : 抢到 N 金币 (我已抢过)
 *   - mine 模式   : 显示领取进度 (我是发送者)
 *   - expired 模式: 已过期 / 已被领完
 */
class RedPacketOpenDialog(
    private val activity: AppCompatActivity,
    private val packetId: Long,
    private val onStatusChanged: ((Long, Boolean, Boolean) -> Unit)? = null   // (id, isClaimedOrExpired, hasRecords)
) {

    /**
     * Both fields are assigned only in show(), so calling loadDetail, render or doGrab before
     * show() throws UninitializedPropertyAccessException.
     */
    private lateinit var dialog: Dialog
    private lateinit var session: SessionManager

    /**
     * These three panels are exclusive: each show*View method makes one of them VISIBLE and sets
     * the other two to GONE.
     */
    private lateinit var llCanGrab: View
    private lateinit var llResult: View
    private lateinit var llExpired: View
    private lateinit var flOpenBtn: View

    /**
     * tvMyCoin and tvRpStatus are shared by result mode and mine mode, so whichever mode renders
     * last decides their text.
     */
    private lateinit var tvMyCoin: TextView
    private lateinit var tvRpStatus: TextView
    private lateinit var tvRecordTitle: TextView
    private lateinit var tvExpiredText: TextView

    /**
     * llRecords sits inside llRecordsWrap, and renderRecords hides the wrapper together with the
     * divider when there are no records.
     */
    private lateinit var llRecords: LinearLayout
    private lateinit var dividerRecords: View
    private lateinit var llRecordsWrap: LinearLayout

    /**
     * The detail request is queued before dialog.show(), so the dialog appears with the layout's
     * default panel visibility until render runs.
     */
    fun show() {
        session = SessionManager(activity)
        dialog = Dialog(activity)
        dialog.setContentView(R.layout.dialog_open_red_packet)
        // Converts a 300 dp width to pixels; for example, a density of 3.0 gives 900 px, while the
        // height wraps the content.
        dialog.window?.setLayout(
            (300 * activity.resources.displayMetrics.density).toInt(),
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        // Makes the window background transparent, so only the layout's own drawing is visible
        // around the content.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        llCanGrab = dialog.findViewById(R.id.ll_can_grab)
        llResult = dialog.findViewById(R.id.ll_result)
        llExpired = dialog.findViewById(R.id.ll_expired)
        flOpenBtn = dialog.findViewById(R.id.fl_open_btn)

        tvMyCoin = dialog.findViewById(R.id.tv_my_coin)
        tvRpStatus = dialog.findViewById(R.id.tv_rp_status)
        tvRecordTitle = dialog.findViewById(R.id.tv_record_title)
        tvExpiredText = dialog.findViewById(R.id.tv_expired_text)

        llRecords = dialog.findViewById(R.id.ll_records)
        dividerRecords = dialog.findViewById(R.id.divider_records)
        llRecordsWrap = dialog.findViewById(R.id.ll_records_wrap)

        dialog.findViewById<View>(R.id.btn_close).setOnClickListener { dialog.dismiss() }
        flOpenBtn.setOnClickListener { doGrab() }

        loadDetail()
        dialog.show()
    }

    /**
     * Fetches the detail for this packet and the session user, then passes the data map to render.
     * The body is read as an untyped map, and the status code is compared with 200.0 because
     * numbers are expected to arrive as Double; a code stored as Int 200 would count as a failure.
     */
    @Suppress("UNCHECKED_CAST")
    private fun loadDetail() {
        RetrofitClient.api.redPacketDetail(packetId, session.userId)
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    // When the body is not a map or the code is not 200, the dialog shows the
                    // server's msg (or a fallback) and closes.
                    val body = response.body() as? Map<String, Any>
                    if (body == null || body["code"] != 200.0) {
                        activity.runOnUiThread {
                            Toast.makeText(activity, body?.get("msg")?.toString() ?: "红包不存在", Toast.LENGTH_SHORT).show()
                            dialog.dismiss()
                        }
                        return
                    }
                    // When the data map is missing, the method returns quietly: nothing renders,
                    // the dialog stays open, and onStatusChanged is not called.
                    val d = body["data"] as? Map<String, Any> ?: return
                    activity.runOnUiThread { render(d) }
                }

                // A transport failure shows the exception message and closes the dialog.
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    activity.runOnUiThread {
                        Toast.makeText(activity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                    }
                }
            })
    }

    /**
     * Reads every field with a default and truncates Double values to Int, so 12.0 becomes 12 and
     * a missing count becomes 0. It sets the avatar, sender line and blessing, fills the records,
     * picks a panel, and then reports to onStatusChanged. That report treats status 1 (all
     * claimed) and status 2 (expired) alike.
     */
    @Suppress("UNCHECKED_CAST")
    private fun render(d: Map<String, Any>) {
        val senderName = d["senderName"] as? String ?: "用户"
        val senderAvatar = d["senderAvatar"] as? String ?: ""
        val senderSurname = d["senderSurname"] as? String ?: ""
        val blessing = d["blessing"] as? String ?: "恭喜发财，大吉大利"
        val status = (d["status"] as? Double)?.toInt() ?: 0
        val isMine = d["isMine"] as? Boolean ?: false
        val iGrabbed = d["iGrabbed"] as? Boolean ?: false
        val myCoin = (d["myCoin"] as? Double)?.toInt() ?: 0
        val totalCoin = (d["totalCoin"] as? Double)?.toInt() ?: 0
        val totalCount = (d["totalCount"] as? Double)?.toInt() ?: 0
        val remainCoin = (d["remainCoin"] as? Double)?.toInt() ?: 0
        val remainCount = (d["remainCount"] as? Double)?.toInt() ?: 0
        val records = (d["records"] as? List<Map<String, Any>>) ?: emptyList()

        // 头像
        val ivAvatar = dialog.findViewById<ImageView>(R.id.iv_sender_avatar)
        // With a URL, the image loads as a circle with a surname-based placeholder. Otherwise the
        // surname avatar is tried, and the default drawable is used when applyTo returns false.
        if (senderAvatar.isNotEmpty()) {
            GlideSafe.of(activity).load(ImageUrlHelper.fix(senderAvatar)).circleCrop()
                .placeholder(SurnameAvatar.fallback(activity, senderSurname))
                .into(ivAvatar)
        } else {
            if (!SurnameAvatar.applyTo(ivAvatar, senderSurname)) ivAvatar.setImageResource(R.drawable.ic_avatar_default)
        }
        // 发送者
        val sender = if (isMine) "我发出的红包" else "$senderName 发出的红包"
        dialog.findViewById<TextView>(R.id.tv_sender_name).text = sender
        dialog.findViewById<TextView>(R.id.tv_blessing).text = blessing

        // status==2 过期, status==1 已领完
        val claimedOrExpired = status == 2 || status == 1

        // records 列表
        renderRecords(records, totalCount, remainCount)

        // 根据状态机渲染
        when {
            // Branch order sets priority: the sender always sees the summary, then a user who has
            // grabbed sees their coins, and only then does the status apply. For example,
            // iGrabbed=true with status=2 shows the result panel, not the expired panel.
            isMine -> {
                /* 无论是否过期 / 已领完, 都显示 mine 汇总 */
                showMyRedPacketView(remainCoin, totalCount, remainCount, totalCoin)
            }
            iGrabbed -> showResultView(myCoin, "已存入钱包")
            status == 2 -> showExpiredView("红包已过期")
            status == 1 -> showExpiredView("红包已被领完")
            else -> showGrabView()
        }

        // 同步到父 UI
        onStatusChanged?.invoke(packetId, claimedOrExpired, records.isNotEmpty())
    }

    /**
     * Builds one row per record under a title of claimed over total, where claimed is totalCount
     * minus remainCount; for example, 10 and 3 give "已领取 7/10 个".
     */
    private fun renderRecords(records: List<Map<String, Any>>, totalCount: Int, remainCount: Int) {
        // On an empty list the method returns before removeAllViews, so rows from an earlier
        // render stay in llRecords, hidden.
        if (records.isEmpty()) {
            dividerRecords.visibility = View.GONE
            llRecordsWrap.visibility = View.GONE
            return
        }
        dividerRecords.visibility = View.VISIBLE
        llRecordsWrap.visibility = View.VISIBLE
        val claimed = totalCount - remainCount
        tvRecordTitle.text = "已领取 $claimed/${totalCount} 个"
        // Clearing first stops the re-fetch after a grab from adding the same rows twice.
        llRecords.removeAllViews()
        for (r in records) {
            // Inflating with attachToRoot false takes layout params from llRecords, while the row
            // is attached later by addView.
            val item = activity.layoutInflater.inflate(R.layout.item_red_packet_record, llRecords, false)
            val name = r["name"] as? String ?: "用户"
            val avatar = r["avatar"] as? String ?: ""
            val surname = r["surname"] as? String ?: ""
            val coin = (r["coin"] as? Double)?.toInt() ?: 0
            // The best flag counts only when it is the number 1; a Boolean true would cast to null
            // and hide the tag.
            val isBest = (r["isBest"] as? Double)?.toInt() == 1
            val ivAvatar = item.findViewById<ImageView>(R.id.iv_rp_avatar)
            if (avatar.isNotEmpty()) {
                GlideSafe.of(activity).load(ImageUrlHelper.fix(avatar)).circleCrop()
                    .placeholder(SurnameAvatar.fallback(activity, surname))
                    .into(ivAvatar)
            } else {
                if (!SurnameAvatar.applyTo(ivAvatar, surname)) {
                    ivAvatar.setImageResource(R.drawable.ic_avatar_default)
                }
            }
            item.findViewById<TextView>(R.id.tv_rp_name).text = name
            item.findViewById<TextView>(R.id.tv_rp_coin).text = "$coin 金币"
            val tagView = item.findViewById<TextView>(R.id.tv_rp_best)
            tagView.visibility = if (isBest) View.VISIBLE else View.GONE
            llRecords.addView(item)
        }
    }

    private fun showGrabView() {
        llCanGrab.visibility = View.VISIBLE
        llResult.visibility = View.GONE
        llExpired.visibility = View.GONE
    }

    private fun showResultView(coin: Int, status: String) {
        llCanGrab.visibility = View.GONE
        llResult.visibility = View.VISIBLE
        llExpired.visibility = View.GONE
        tvMyCoin.text = "$coin 金币"
        tvRpStatus.text = status
    }

    /**
     * When remainCount is 0, the panel shows "已领完" and the total. Otherwise it shows the remaining
     * coins and the progress; for example, totalCount 5 and remainCount 2 give "已领 3/5 个".
     */
    private fun showMyRedPacketView(remainCoin: Int, totalCount: Int, remainCount: Int, totalCoin: Int) {
        // mine 模式下也展示已领进度
        llCanGrab.visibility = View.GONE
        llResult.visibility = View.VISIBLE
        llExpired.visibility = View.GONE
        val claimedCount = totalCount - remainCount
        if (remainCount == 0) {
            tvMyCoin.text = "已领完"
            tvRpStatus.text = "总共 $totalCoin 金币"
        } else {
            tvMyCoin.text = "剩余 $remainCoin 金币"
            tvRpStatus.text = "总共 $totalCoin 金币 · 已领 $claimedCount/$totalCount 个"
        }
    }

    private fun showExpiredView(hint: String) {
        llCanGrab.visibility = View.GONE
        llResult.visibility = View.GONE
        llExpired.visibility = View.VISIBLE
        tvExpiredText.text = hint
    }

    /**
     * Sends the grab request. On success it shows the coin amount and calls loadDetail again,
     * which re-renders the panels and notifies onStatusChanged. Failures only show a toast and
     * leave the dialog open, unlike failures in loadDetail.
     */
    private fun doGrab() {
        RetrofitClient.api.redPacketGrab(packetId, session.userId)
            .enqueue(object : Callback<Any> {
                @Suppress("UNCHECKED_CAST")
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val body = response.body() as? Map<String, Any>
                    activity.runOnUiThread {
                        if (body == null || body["code"] != 200.0) {
                            Toast.makeText(activity, body?.get("msg")?.toString() ?: "抢红包失败", Toast.LENGTH_SHORT).show()
                            return@runOnUiThread
                        }
                        val d = body["data"] as? Map<String, Any>
                        // A missing data map or coin field shows as 0 in the toast.
                        val coin = (d?.get("coin") as? Double)?.toInt() ?: 0
                        Toast.makeText(activity, "抢到 $coin 金币！", Toast.LENGTH_SHORT).show()
                        // 重新拉取详情刷新状态
                        loadDetail()
                    }
                }

                // Unlike a failure in loadDetail, a network error here keeps the dialog open, so
                // the user can tap the open button again.
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    activity.runOnUiThread {
                        Toast.makeText(activity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }
}
