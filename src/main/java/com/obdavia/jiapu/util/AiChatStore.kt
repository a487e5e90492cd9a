/*
 * Keeps the AI chat history as one JSON array string under a single SharedPreferences key: save
 * writes only the newest MAX messages, load rebuilds Msg objects from that string, and clear
 * removes the key. All three swallow any exception, so a storage or parse failure shows up only as
 * an empty or shorter list, never as an error.
 */
package com.obdavia.jiapu.util

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * AI 问答历史本地存储(SharedPreferences + JSON)
 */
object AiChatStore {
    private const val PREFS = "ai_chat_history"
    private const val KEY = "messages"
    /**
     * Cap on stored messages; save drops the oldest entries beyond it.
     */
    private const val MAX = 120
    const val ROLE_USER = "user"
    const val ROLE_ASSISTANT = "assistant"
    const val ROLE_RESULT = "result"

    data class Msg(
        val role: String,
        val content: String,
        val evidence: String = "",
        val title: String = ""
    )

    fun load(context: Context): MutableList<Msg> {
        val list = mutableListOf<Msg>()
        try {
            val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, "") ?: ""
            // A missing key reads as an empty string, so a fresh install returns an empty list
            // without parsing.
            if (raw.isEmpty()) return list
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val role = o.optString("role")
                val content = o.optString("content")
                // Entries lacking a role or content are skipped silently; evidence and title fall
                // back to empty strings through optString.
                if (role.isEmpty() || content.isEmpty()) continue
                list.add(
                    Msg(
                        role = role,
                        content = content,
                        evidence = o.optString("evidence"),
                        title = o.optString("title")
                    )
                )
            }
        } catch (_: Exception) {
        }
        /**
         * If parsing throws partway, the messages already added are still returned.
         */
        return list
    }

    fun save(context: Context, list: List<Msg>) {
        try {
            val arr = JSONArray()
            // 只保留最近 MAX 条
            val slice = if (list.size > MAX) list.size - MAX else 0
            for (i in slice until list.size) {
                val m = list[i]
                arr.put(JSONObject().apply {
                    put("role", m.role)
                    put("content", m.content)
                    put("evidence", m.evidence)
                    put("title", m.title)
                })
            }
            // The whole stored array is replaced on each save, and apply() writes it
            // asynchronously.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, arr.toString()).apply()
        } catch (_: Exception) {
        }
    }

    fun clear(context: Context) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
        } catch (_: Exception) {
        }
    }
}
