/*
 * Keeps post drafts as one JSON array under a single key in private SharedPreferences, converted
 * with Gson. Each change reads the whole list, edits it in memory and writes it all back, matching
 * drafts by id.
 */
package com.obdavia.jiapu.util

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obdavia.jiapu.ui.discovery.PostDraft

/** 发帖草稿的本地存取（持久化到 SharedPreferences；不联网）。 */
object DraftStore {
    private const val PREF = "post_drafts"
    private const val KEY = "list"

    fun getAll(context: Context): MutableList<PostDraft> {
        // A missing key reads as "[]", and unparsable JSON or a null result gives an empty list,
        // so bad data counts as no drafts and is overwritten on the next save.
        val json = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "[]") ?: "[]"
        return try {
            val type = object : TypeToken<MutableList<PostDraft>>() {}.type
            Gson().fromJson<MutableList<PostDraft>>(json, type) ?: mutableListOf()
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    fun saveAll(context: Context, list: List<PostDraft>) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY, Gson().toJson(list)).apply()
    }

    fun addOrUpdate(context: Context, draft: PostDraft) {
        val all = getAll(context)
        val idx = all.indexOfFirst { it.id == draft.id }
        // A draft with an existing id replaces the old one in place; a new id is inserted at the
        // front, so the newest new draft comes first.
        if (idx >= 0) all[idx] = draft else all.add(0, draft)
        saveAll(context, all)
    }

    fun remove(context: Context, id: Long) {
        val all = getAll(context)
        // Removes every draft with that id; an unknown id still rewrites the unchanged list.
        all.removeAll { it.id == id }
        saveAll(context, all)
    }

    fun getById(context: Context, id: Long): PostDraft? = getAll(context).firstOrNull { it.id == id }
}
