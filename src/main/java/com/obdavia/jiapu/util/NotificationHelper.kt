package com.obdavia.jiapu.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.obdavia.jiapu.MainActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.ui.mine.SettingsManager

object NotificationHelper {

    /**
     * 通知渠道：与声音/震动一一对应，覆盖全部组合，按设置选用其一。
     * Android 要求 channel 的 sound/vibration 在创建时固定，故需多份。
     */
    const val CHANNEL_CHAT_BOTH = "chat_message_both_v2"         // 声音+震动
    const val CHANNEL_CHAT_SOUND = "chat_message_sound_v2"       // 仅声音
    const val CHANNEL_CHAT_VIBRATE = "chat_message_vibrate_v2"   // 仅震动
    const val CHANNEL_CHAT_SILENT = "chat_message_silent_v2"     // 声音+震动都关
    const val CHANNEL_BIRTHDAY = "birthday_reminder"
    const val CHANNEL_SYSTEM = "system_message"
    const val CHANNEL_BADGE = "unread_badge"

    const val NOTIFY_ID_CHAT_BASE = 2000
    const val NOTIFY_ID_GROUP_BASE = 5000
    const val NOTIFY_ID_BIRTHDAY = 1001
    const val NOTIFY_ID_SYSTEM = 9000
    /** 未读角标通知（独立 ID，不附着到任何消息通道） */
    const val NOTIF_ID_BADGE = 9001

    /** 聊天渠道 ID 的版本后缀 */
    private const val CHAT_CHANNEL_VER = "_v2"

    fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // 生日提醒
        if (nm.getNotificationChannel(CHANNEL_BIRTHDAY) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_BIRTHDAY, "生日提醒", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "提醒家人生日"
                    enableVibration(true)
                }
            )
        }

        // 系统消息
        if (nm.getNotificationChannel(CHANNEL_SYSTEM) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_SYSTEM, "系统消息", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "好友申请、编委会邀请等"
                }
            )
        }

        // 未读角标：静默通道，仅用于在 launcher 上显示数字 badge
        if (nm.getNotificationChannel(CHANNEL_BADGE) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_BADGE, "未读角标", NotificationManager.IMPORTANCE_MIN).apply {
                    setShowBadge(true)
                    setSound(null, null)
                    enableVibration(false)
                }
            )
        }

        // 聊天消息：四个通道覆盖声音/震动全部组合
        // 除静音通道外为 IMPORTANCE_HIGH；声音/震动由通道自身决定
        createChatChannel(nm, CHANNEL_CHAT_BOTH, "聊天消息", soundOn = true, vibrateOn = true)
        createChatChannel(nm, CHANNEL_CHAT_SOUND, "聊天消息(仅响铃)", soundOn = true, vibrateOn = false)
        createChatChannel(nm, CHANNEL_CHAT_VIBRATE, "聊天消息(仅震动)", soundOn = false, vibrateOn = true)
        createChatChannel(nm, CHANNEL_CHAT_SILENT, "聊天消息(静音)", soundOn = false, vibrateOn = false)
    }

    private fun createChatChannel(
        nm: NotificationManager,
        id: String,
        chName: String,
        soundOn: Boolean,
        vibrateOn: Boolean,
    ) {
        if (nm.getNotificationChannel(id) != null) return
        // 静音通道降为 LOW，其余为 HIGH
        val importance = if (id == CHANNEL_CHAT_SILENT) NotificationManager.IMPORTANCE_LOW
        else NotificationManager.IMPORTANCE_HIGH
        NotificationChannel(id, chName, importance).apply {
            description = "私聊和群聊消息"
            enableVibration(vibrateOn)
            if (soundOn) setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null)
            else setSound(null, null)
            setShowBadge(true)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }.also { nm.createNotificationChannel(it) }
    }

    /**
     * 按声音/震动设置选择聊天通道
     *  - 声+震 -> BOTH
     *  - 仅声音 -> SOUND
     *  - 仅震动 -> VIBRATE
     *  - 都关 -> SILENT
     */
    private fun pickChatChannel(context: Context): String {
        val sound = SettingsManager.isSoundEnabled(context)
        val vibrate = SettingsManager.isVibrateEnabled(context)
        return when {
            sound && vibrate -> CHANNEL_CHAT_BOTH
            sound && !vibrate -> CHANNEL_CHAT_SOUND
            !sound && vibrate -> CHANNEL_CHAT_VIBRATE
            else -> CHANNEL_CHAT_SILENT
        }
    }

    private fun canNotify(context: Context): Boolean {
        return SettingsManager.isNotifyEnabled(context)
    }

    // --- 生日通知 ---
    fun showBirthdayNotification(context: Context, title: String, content: String) {
        if (!canNotify(context)) return
        createChannels(context)

        val intent = Intent().apply {
            setClassName(context, "com.obdavia.jiapu.ui.tools.BirthdayListActivity")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pi = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_BIRTHDAY)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(content.replace("\n", "，"))
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        try {
            NotificationManagerCompat.from(context).notify(NOTIFY_ID_BIRTHDAY, notification)
        } catch (e: SecurityException) {
        }
    }

    // --- 私聊通知 ---
    fun showChatNotification(
        context: Context,
        fromUserId: Long,
        fromName: String,
        content: String,
        contentType: Int = 1,
    ) {
        if (!canNotify(context)) return
        createChannels(context)

        val previewText = when (contentType) {
            2 -> "[图片]"
            3 -> "[视频]"
            4 -> "[红包]"
            else -> content
        }

        val intent = Intent().apply {
            setClassName(context, "com.obdavia.jiapu.ui.message.ChatActivity")
            putExtra("userId", fromUserId)
            putExtra("title", fromName)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pi = PendingIntent.getActivity(
            context, fromUserId.toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val channelId = pickChatChannel(context)
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(fromName)
            .setContentText(previewText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(previewText))
            // 震动/提示音由 channel 的 vibration/sound 决定
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        try {
            NotificationManagerCompat.from(context).notify(NOTIFY_ID_CHAT_BASE + fromUserId.toInt(), notification)
        } catch (e: SecurityException) {
        }
    }

    // --- 群聊通知 ---
    fun showGroupNotification(
        context: Context,
        groupId: Long,
        groupTitle: String,
        fromName: String,
        content: String,
        contentType: Int = 1,
        atAll: Boolean = false,
    ) {
        if (!canNotify(context)) return
        createChannels(context)

        val previewText = when (contentType) {
            2 -> "[图片]"
            3 -> "[视频]"
            4 -> "[红包]"
            else -> content
        }

        val intent = Intent().apply {
            setClassName(context, "com.obdavia.jiapu.ui.message.GroupChatActivity")
            putExtra("groupId", groupId)
            putExtra("title", groupTitle)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pi = PendingIntent.getActivity(
            context, groupId.toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val title = if (atAll) "【@所有人】$groupTitle" else groupTitle
        val text = "$fromName：$previewText"

        val channelId = pickChatChannel(context)
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(if (atAll) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        try {
            NotificationManagerCompat.from(context).notify(NOTIFY_ID_GROUP_BASE + groupId.toInt(), notification)
        } catch (e: SecurityException) {
        }
    }

    // --- 系统消息通知 ---
    fun showSystemNotification(context: Context, title: String, content: String) {
        if (!canNotify(context)) return
        createChannels(context)

        val intent = Intent().apply {
            setClassName(context, "com.obdavia.jiapu.ui.message.SystemMessageActivity")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pi = PendingIntent.getActivity(
            context, NOTIFY_ID_SYSTEM, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_SYSTEM)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        try {
            NotificationManagerCompat.from(context).notify(NOTIFY_ID_SYSTEM, notification)
        } catch (e: SecurityException) {
        }
    }

    /**
     * 更新 launcher 上的未读角标（数字）。
     * count <= 0 时取消角标通知。
     *
     * - 走 CHANNEL_BADGE（IMPORTANCE_MIN）：无声无震
     * - setNumber 提供角标数字
     */
    fun updateUnreadBadge(context: Context, count: Int) {
        if (!canNotify(context)) return
        val nm = NotificationManagerCompat.from(context)
        if (count <= 0) {
            nm.cancel(NOTIF_ID_BADGE)
            return
        }
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("switch_to_message", true)
        }
        val pi = PendingIntent.getActivity(
            context, NOTIF_ID_BADGE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notif = NotificationCompat.Builder(context, CHANNEL_BADGE)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("谱天下")
            .setContentText("你有 $count 条未读消息")
            .setNumber(count) // ← badge 数字核心
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL) // 用 small icon 画角标
            .setSilent(true) // 静默，无声无震
            .setOnlyAlertOnce(true) // 即使有声也只响一次
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_STATUS) // 状态类，非消息类
            .setShowWhen(false)
            .setContentIntent(pi)
            .build()
        try {
            nm.notify(NOTIF_ID_BADGE, notif)
        } catch (e: SecurityException) {
            // 没有通知权限时静默忽略
        }
    }

}
