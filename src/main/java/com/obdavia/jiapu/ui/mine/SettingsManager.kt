/*
 * Keeps user settings for notifications, sound, vibration and message permission in one private
 * SharedPreferences file. Each getter reads with a default, and each setter writes through
 * apply(), which saves in the background.
 */
package com.obdavia.jiapu.ui.mine

import android.content.Context
import android.content.SharedPreferences

object SettingsManager {
    private const val PREF = "app_settings"
    private const val KEY_NOTIFY_ENABLED = "notify_enabled"
    private const val KEY_SOUND_ENABLED = "sound_enabled"
    private const val KEY_VIBRATE_ENABLED = "vibrate_enabled"
    private const val KEY_MSG_PERMISSION = "msg_permission"

    /**
     * The three switches default to enabled until a setter writes false.
     */
    fun isNotifyEnabled(ctx: Context) = prefs(ctx).getBoolean(KEY_NOTIFY_ENABLED, true)
    fun setNotifyEnabled(ctx: Context, enabled: Boolean) = prefs(ctx).edit().putBoolean(KEY_NOTIFY_ENABLED, enabled).apply()

    fun isSoundEnabled(ctx: Context) = prefs(ctx).getBoolean(KEY_SOUND_ENABLED, true)
    fun setSoundEnabled(ctx: Context, enabled: Boolean) = prefs(ctx).edit().putBoolean(KEY_SOUND_ENABLED, enabled).apply()

    fun isVibrateEnabled(ctx: Context) = prefs(ctx).getBoolean(KEY_VIBRATE_ENABLED, true)
    fun setVibrateEnabled(ctx: Context, enabled: Boolean) = prefs(ctx).edit().putBoolean(KEY_VIBRATE_ENABLED, enabled).apply()

    /**
     * The default is 0 when nothing has been stored yet.
     */
    fun getMsgPermission(ctx: Context) = prefs(ctx).getInt(KEY_MSG_PERMISSION, 0)
    fun setMsgPermission(ctx: Context, value: Int) = prefs(ctx).edit().putInt(KEY_MSG_PERMISSION, value).apply()

    fun getMsgPermissionText(ctx: Context): String {
        // Only the value 1 shows the friends-only text; 0, 2 or any other value shows the everyone
        // text.
        return if (getMsgPermission(ctx) == 1) "仅好友" else "所有人"
    }

    /**
     * The preferences are looked up by name on each call rather than cached in this object.
     */
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
}
