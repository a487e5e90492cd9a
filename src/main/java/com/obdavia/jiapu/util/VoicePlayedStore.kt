/*
 * Keeps a per-user, per-message "played" flag for voice messages in a private SharedPreferences
 * file. Reads and writes reject non-positive ids and swallow exceptions, so a read failure counts
 * as "not played".
 */
package com.obdavia.jiapu.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 语音消息「已播放」状态，持久化到本地。
 * 记录数超过 [MAX_KEEP] 时整体清空后再写入。
 */
object VoicePlayedStore {
    private const val PREF = "voice_played_v1"
    private const val MAX_KEEP = 3000

    private fun prefs(ctx: Context) = ctx.applicationContext
        .getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * e.g. user 7 and message 42 give the key "u7_42".
     */
    private fun key(userId: Long, messageId: Long): String = "u${userId}_$messageId"

    fun isPlayed(ctx: Context, userId: Long, messageId: Long): Boolean {
        if (userId <= 0 || messageId <= 0) return false
        return try {
            prefs(ctx).getBoolean(key(userId, messageId), false)
        } catch (_: Exception) { false }
    }

    fun markPlayed(ctx: Context, userId: Long, messageId: Long) {
        if (userId <= 0 || messageId <= 0) return
        try {
            val p = prefs(ctx)
            val k = key(userId, messageId)
            if (p.getBoolean(k, false)) return
            val editor = p.edit()
            // clear() on an Editor is applied before its puts, so the key written next survives
            // the reset.
            if (p.all.size > MAX_KEEP) {
                editor.clear()
            }
            editor.putBoolean(k, true).apply()
        } catch (_: Exception) {}
    }
}
