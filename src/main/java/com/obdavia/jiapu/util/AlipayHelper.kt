package com.obdavia.jiapu.util

import com.obdavia.jiapu.network.enqueue
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.alipay.sdk.app.PayTask
import com.obdavia.jiapu.network.RetrofitClient
import java.lang.ref.WeakReference
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Alipay mobile payment helper (v2 SDK).
 *
 * The order string is passed to PayTask.payV2() on a background thread; the
 * SDK's result status and memo are handed to the caller on the main thread.
 */
object AlipayHelper {

    /** Alipay result status code: payment succeeded (may still need server confirmation). */
    const val CODE_SUCCESS = "9000"

    private const val CODE_PROCESSING = "8000"
    private const val CODE_CANCEL = "6001"
    private const val CODE_FAIL = "4000"
    private const val CODE_REPEAT = "5000"

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Start an Alipay payment.
     * @param orderString the order string passed to the SDK.
     * @param onResult callback with (resultStatusCode, memo) on the main thread.
     * @param onError callback with a user-facing message if the SDK can't even be invoked.
     */
    fun pay(
        activity: Activity,
        orderString: String,
        onResult: (status: String, memo: String) -> Unit,
        onError: (msg: String) -> Unit
    ) {
        if (orderString.isBlank()) {
            onError("订单信息为空，请重试")
            return
        }
        val actRef = WeakReference(activity)
        // payV2 blocks until the user finishes in the Alipay UI, so it runs on a worker thread and
        // its result is handed back through mainHandler.
        Thread {
            val result = try {
                PayTask(activity).payV2(orderString, /* showLoading = */ true)
            } catch (e: Throwable) {
                null
            }
            mainHandler.post {
                // If the activity is gone or finishing, neither onResult nor onError is called.
                val act = actRef.get() ?: return@post
                if (act.isFinishing) return@post
                if (result == null) {
                    onError("无法调起支付宝，请确认已安装支付宝客户端")
                } else {
                    // Missing keys become empty strings; an empty status gets the generic "支付未完成"
                    // text in describeFailure.
                    val status = result["resultStatus"] ?: ""
                    val memo = result["memo"] ?: ""
                    onResult(status, memo)
                }
            }
        }.start()
    }

    /**
     * Describe a failed/cancelled/error Alipay result for a Toast.
     * Returns null when success (the server-polling path handles it).
     */
    fun describeFailure(status: String, memo: String): String? = when (status) {
        // Success returns null, so callers show no toast and rely on pollOrderPaid instead.
        CODE_SUCCESS -> null
        CODE_PROCESSING -> "支付处理中，请稍后在「我的订单」查看结果"
        CODE_CANCEL -> "已取消支付"
        CODE_FAIL -> if (memo.isNotBlank()) "支付失败：$memo" else "支付失败"
        CODE_REPEAT -> "该订单已支付过，请勿重复支付"
        else -> if (status.isBlank()) "支付未完成" else "支付未完成（$status）"
    }

    // ---- server-side confirmation polling ----

    private const val POLL_INTERVAL_MS = 1500L
    /**
     * 40 attempts × 1500 ms is about 60 s of delay, plus request time.
     */
    private const val POLL_MAX_ATTEMPTS = 40 // ~60s

    /**
     * Poll the order status until the server confirms it's paid, up to
     * [POLL_MAX_ATTEMPTS] attempts. Calls [onConfirmed] on the main thread once
     * confirmed, [onTimeout] if never confirmed in time.
     */
    fun pollOrderPaid(
        activity: Activity,
        orderNo: String,
        userId: Long,
        onConfirmed: () -> Unit,
        onTimeout: () -> Unit
    ) {
        poll(orderNo, userId, 0, WeakReference(activity), onConfirmed, onTimeout)
    }

    private fun poll(
        orderNo: String,
        userId: Long,
        attempt: Int,
        actRef: WeakReference<Activity>,
        onConfirmed: () -> Unit,
        onTimeout: () -> Unit
    ) {
        // Polling stops without calling onTimeout once the activity is released or finishing.
        val act = actRef.get() ?: return
        if (act.isFinishing) return
        // attempt starts at 0, so at most 40 requests are made before onTimeout.
        if (attempt >= POLL_MAX_ATTEMPTS) {
            onTimeout()
            return
        }
        RetrofitClient.api.payOrderStatus(orderNo, userId)
            .enqueue(object : Callback<Any?> {
                override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                    val body = response.body() as? Map<String, Any>
                    @Suppress("UNCHECKED_CAST")
                    val data = body?.get("data") as? Map<String, Any>
                    // Only a Double-typed status is accepted; any other numeric type fails the
                    // cast and counts as not confirmed.
                    val status = (data?.get("status") as? Double)?.toInt()
                    val code = body?.get("code")
                    // code is compared to the Double 200.0, so only an exact 200.0 with data
                    // status 1 counts as confirmed.
                    val confirmed = body != null && code == 200.0 && status == 1
                    if (confirmed) {
                        val live = actRef.get()
                        // A confirmed result posts onConfirmed only for a live activity; either
                        // way no further poll is scheduled.
                        if (live != null && !live.isFinishing && !live.isDestroyed) {
                            mainHandler.post { onConfirmed() }
                        }
                    } else {
                        // Each retry goes back through poll, which re-checks the activity and the
                        // attempt limit.
                        mainHandler.postDelayed(
                            { poll(orderNo, userId, attempt + 1, actRef, onConfirmed, onTimeout) },
                            POLL_INTERVAL_MS
                        )
                    }
                }

                override fun onFailure(call: Call<Any?>, t: Throwable) {
                    // Keep polling until attempts run out.
                    mainHandler.postDelayed(
                        { poll(orderNo, userId, attempt + 1, actRef, onConfirmed, onTimeout) },
                        POLL_INTERVAL_MS
                    )
                }
            })
    }

    fun toast(activity: Activity, msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }
}
