/*
 * Keeps the login flag, token, user id, phone and nickname in one private SharedPreferences file
 * and reads them back with "" or 0 defaults when absent. Writes use apply(), which updates the
 * in-memory values at once and saves to disk in the background.
 */
package com.obdavia.jiapu.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 会话管理（登录状态 / Token / 用户信息）
 */
class SessionManager(context: Context) {

    companion object {
        private const val PREF_NAME = "obdavia_session"
        private const val KEY_TOKEN = "token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_PHONE = "phone"
        private const val KEY_NICKNAME = "nickname"
        private const val KEY_IS_LOGGED_IN = "is_logged_in"
    }

    private val sp: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /** 保存登录信息 */
    fun saveLogin(userId: Long, phone: String, nickname: String, token: String = "") {
        // All fields go into one editor and are saved together; an empty token leaves any earlier
        // token in place.
        sp.edit().apply {
            putBoolean(KEY_IS_LOGGED_IN, true)
            putLong(KEY_USER_ID, userId)
            putString(KEY_PHONE, phone)
            putString(KEY_NICKNAME, nickname)
            if (token.isNotEmpty()) putString(KEY_TOKEN, token)
            apply()
        }
    }

    /** 保存 token */
    fun saveToken(token: String) {
        sp.edit().putString(KEY_TOKEN, token).apply()
    }

    /** 获取 token */
    fun getToken(): String = sp.getString(KEY_TOKEN, "") ?: ""

    /** 检查是否已登录 */
    fun isLoggedIn(): Boolean = sp.getBoolean(KEY_IS_LOGGED_IN, false)

    /** 获取用户ID */
    fun getUserId(): Long = sp.getLong(KEY_USER_ID, 0L)

    /** 获取手机号 */
    fun getPhone(): String = sp.getString(KEY_PHONE, "") ?: ""

    /** 获取昵称 */
    fun getNickname(): String = sp.getString(KEY_NICKNAME, "") ?: ""

    // Property forms of the getters above, as most callers read them.
    val token: String @JvmName("tokenValue") get() = getToken()
    val isLoggedIn: Boolean @JvmName("loggedInValue") get() = isLoggedIn()
    val userId: Long @JvmName("userIdValue") get() = getUserId()
    val phone: String @JvmName("phoneValue") get() = getPhone()
    val nickname: String @JvmName("nicknameValue") get() = getNickname()

    /** Token 过期处理 */
    fun onTokenExpired() {
        // Only the login flag and token are cleared, so user id, phone and nickname stay readable;
        // logout below clears every key.
        sp.edit()
            .putBoolean(KEY_IS_LOGGED_IN, false)
            .putString(KEY_TOKEN, "")
            .apply()
    }

    /** 退出登录 */
    fun logout() {
        sp.edit().clear().apply()
    }
}
