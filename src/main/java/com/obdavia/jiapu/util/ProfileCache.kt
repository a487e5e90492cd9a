/*
 * Stores a snapshot of user profile data in a private SharedPreferences file and reads each field
 * back with a fixed default when its key is absent. Each of the four save methods writes one group
 * of fields plus a shared has-data flag. hasData therefore turns true after any single group is
 * saved, even if the other groups still hold defaults. clear removes every key, the flag included.
 */
package com.obdavia.jiapu.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 用户资料本地缓存 — 以 SharedPreferences 持久化的用户可见资料快照。
 */
class ProfileCache(context: Context) {

    /**
     * Using the application context keeps this cache from holding on to an Activity or other
     * short-lived context.
     */
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    // ─── 判定 ────────────────────────────────────────────────────────────────

    /** 是否存在过资料快照。 */
    fun hasData(): Boolean = sp.getBoolean(K_HAS, false)

    // ─── 读取（nullable 语义用空字符串/0 表示"缺失"）─────────────────────────

    fun nickname(): String = sp.getString(K_NICKNAME, "") ?: ""
    fun avatar(): String = sp.getString(K_AVATAR, "") ?: ""
    fun surname(): String = sp.getString(K_SURNAME, "") ?: ""
    /**
     * Level falls back to 1, not 0, when no VIP data has been saved.
     */
    fun level(): Int = sp.getInt(K_LEVEL, 1)
    fun isPermanent(): Boolean = sp.getBoolean(K_PERMANENT, false)
    /**
     * Returns -1 when no promoter data has been saved, which sets it apart from a stored 0.
     */
    fun promoterStatus(): Int = sp.getInt(K_PROMOTER_STATUS, -1)
    fun promoterLevel(): Int = sp.getInt(K_PROMOTER_LEVEL, 0)
    fun promoterLevelRoman(): String = sp.getString(K_PROMOTER_ROMAN, "") ?: ""
    /**
     * Counts are kept as strings and default to "0", so they are shown as given rather than
     * parsed.
     */
    fun following(): String = sp.getString(K_FOLLOWING, "0") ?: "0"
    fun followers(): String = sp.getString(K_FOLLOWERS, "0") ?: "0"
    fun likes(): String = sp.getString(K_LIKES, "0") ?: "0"
    fun comments(): String = sp.getString(K_COMMENTS, "0") ?: "0"

    // ─── 写入 ────────────────────────────────────────────────────────────────

    fun saveProfile(nickname: String, avatar: String, surname: String) {
        // apply updates the in-memory values at once and writes to disk in the background, so
        // reads right after a save already see the new values.
        sp.edit()
            .putBoolean(K_HAS, true)
            .putString(K_NICKNAME, nickname)
            .putString(K_AVATAR, avatar)
            .putString(K_SURNAME, surname)
            .apply()
    }

    fun saveVip(level: Int, permanent: Boolean) {
        sp.edit()
            .putBoolean(K_HAS, true)
            .putInt(K_LEVEL, level)
            .putBoolean(K_PERMANENT, permanent)
            .apply()
    }

    fun savePromoter(status: Int, level: Int, roman: String) {
        sp.edit()
            .putBoolean(K_HAS, true)
            .putInt(K_PROMOTER_STATUS, status)
            .putInt(K_PROMOTER_LEVEL, level)
            .putString(K_PROMOTER_ROMAN, roman)
            .apply()
    }

    fun saveStats(following: String, followers: String, likes: String, comments: String) {
        sp.edit()
            .putBoolean(K_HAS, true)
            .putString(K_FOLLOWING, following)
            .putString(K_FOLLOWERS, followers)
            .putString(K_LIKES, likes)
            .putString(K_COMMENTS, comments)
            .apply()
    }

    fun clear() { sp.edit().clear().apply() }

    companion object {
        /**
         * Renaming this file or any key below leaves earlier stored values unread, and reads fall
         * back to defaults.
         */
        private const val PREF     = "profile_snapshot_v1"
        private const val K_HAS                = "has_data"
        private const val K_NICKNAME           = "nickname"
        private const val K_AVATAR             = "avatar"
        private const val K_SURNAME            = "surname"
        private const val K_LEVEL              = "level"
        private const val K_PERMANENT          = "permanent"
        private const val K_PROMOTER_STATUS    = "promoter_status"
        private const val K_PROMOTER_LEVEL     = "promoter_level"
        private const val K_PROMOTER_ROMAN     = "promoter_roman"
        private const val K_FOLLOWING          = "following"
        private const val K_FOLLOWERS          = "followers"
        private const val K_LIKES              = "likes"
        private const val K_COMMENTS           = "comments"
    }
}
