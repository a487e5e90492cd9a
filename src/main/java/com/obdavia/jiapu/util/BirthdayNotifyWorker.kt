/*
 * Background WorkManager job that fetches the logged-in user's family birthday list, keeps the
 * entries due within each one's reminder window, and posts one notification listing them. It
 * returns success when the user is logged out, notifications are off, or the response is unusable,
 * so only a thrown exception leads to a retry.
 */
package com.obdavia.jiapu.util

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.obdavia.jiapu.network.RetrofitClient

/**
 * 生日通知 Worker：检查家人生日并发送通知
 */
class BirthdayNotifyWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        val session = SessionManager(ctx)
        if (!session.isLoggedIn()) return Result.success()

        // 检查通知开关
        val prefs = ctx.getSharedPreferences("birthday_setting", Context.MODE_PRIVATE)
        // The switch counts as on when it was never saved.
        val enabled = prefs.getBoolean("notify_enabled", true)
        if (!enabled) return Result.success()

        val userId = session.getUserId()
        return try {
            // execute() blocks, which is allowed here because doWork runs off the main thread.
            val resp = RetrofitClient.api.birthdayList(userId).execute()
            val body = resp.body()
            // The code is compared with 200.0, so it must arrive as a Double to count as success.
            if (body == null || body["code"] != 200.0) return Result.success()
            val data = body["data"] as? Map<*, *> ?: return Result.success()
            val list = data["list"] as? List<*> ?: return Result.success()

            // 筛选在提醒天数内过生日的家人
            val messages = mutableListOf<String>()
            (list as List<Map<String, Any?>>).forEach { f ->
                val daysLeft = when (val v = f["daysLeft"]) {
                    is Double -> v.toInt()
                    is Int -> v
                    else -> return@forEach
                }
                // remindDays is read only as a Double and defaults to 3; an entry with a blank
                // name or daysLeft beyond that window is skipped.
                val remindDays = (f["remindDays"] as? Double)?.toInt() ?: 3
                val name = f["name"] as? String ?: ""
                val relation = f["relation"] as? String ?: ""
                if (name.isEmpty() || daysLeft > remindDays) return@forEach

                val when2 = when (daysLeft) {
                    0 -> "今天生日 🎂"
                    1 -> "明天生日"
                    else -> "${daysLeft}天后生日"
                }
                // An entry with relation 父亲 and daysLeft 2 gives the name, then （父亲）, then 2天后生日.
                messages.add("$name${if (relation.isNotEmpty()) "（$relation）" else ""} $when2")
            }

            if (messages.isNotEmpty()) {
                // One line gets the plain title, while three lines add （3条）; the lines are joined
                // with newlines into the notification text.
                val title = if (messages.size == 1) "家人生日提醒" else "家人生日提醒（${messages.size}条）"
                val body = messages.joinToString("\n")
                NotificationHelper.showBirthdayNotification(ctx, title, body)
            }
            Result.success()
        } catch (e: Exception) {
            Result.retry() // 请求异常时重试
        }
    }
}
