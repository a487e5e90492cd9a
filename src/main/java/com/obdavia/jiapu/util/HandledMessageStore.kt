/*
 * Stores, per user, the ids of messages marked handled, as strings in one SharedPreferences string
 * set per user.
 */
package com.obdavia.jiapu.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 系统消息"已处理"状态的本地记录（按用户隔离）。
 *
 * 数据存储在 "handled_sysmsg" SharedPreferences，key = "handled_<userId>"，value = id 字符串集合。
 */
class HandledMessageStore(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("handled_sysmsg", Context.MODE_PRIVATE)

    private fun key(userId: Long) = "handled_$userId"

    fun all(userId: Long): Set<String> =
        prefs.getStringSet(key(userId), emptySet()) ?: emptySet()

    fun isHandled(userId: Long, messageId: Long): Boolean =
        messageId > 0 && all(userId).contains(messageId.toString())

    fun mark(userId: Long, messageId: Long) {
        if (userId <= 0 || messageId <= 0) return
        // The stored set is copied before adding, because the set SharedPreferences returns should
        // not be changed in place. The write happens only when the id is new, and apply stores it
        // asynchronously.
        val set = all(userId).toMutableSet()
        if (set.add(messageId.toString())) {
            prefs.edit().putStringSet(key(userId), set).apply()
        }
    }
}
