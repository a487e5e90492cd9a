/*
 * Persists export history as one JSON array string under a single key of a private
 * SharedPreferences file, read and written whole through Gson. Each mutator loads the full list
 * with getAll, changes it in memory and writes it back with saveAll, so new records sit at index 0
 * and ids are matched by a linear scan.
 */
package com.obdavia.jiapu.util

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 导出记录本地持久化存储器
 * 使用 SharedPreferences 以 JSON 格式存储导出历史记录。
 */
object ExportStore {
    private const val PREF = "export_history"
    private const val KEY = "list"

    /**
     * 获取所有已存储的导出记录
     */
    fun getAll(ctx: Context): MutableList<ExportRecord> {
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "[]") ?: "[]"
        return try {
            // 使用 Gson 进行 JSON 反序列化
            val type = object : TypeToken<List<ExportRecord>>() {}.type
            // Unreadable or null JSON falls back to an empty list, and the next save then
            // overwrites the stored value with whatever that list becomes.
            Gson().fromJson(raw, type) ?: mutableListOf()
        } catch (_: Exception) {
            mutableListOf()
        }
    }

    /**
     * 保存完整的导出记录列表
     */
    fun saveAll(ctx: Context, list: List<ExportRecord>) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY, Gson().toJson(list))
            .apply()
    }

    /**
     * 新增一条导出记录，并将其存放在列表首位 (最新记录在前)
     */
    fun add(ctx: Context, r: ExportRecord) {
        val list = getAll(ctx)
        list.add(0, r)
        saveAll(ctx, list)
    }

    /**
     * 根据 ID 删除指定的导出记录
     */
    fun remove(ctx: Context, id: Long) {
        val list = getAll(ctx)
        // Drops every record with that id, duplicates included; an unknown id leaves the list
        // unchanged but it is still rewritten.
        list.removeAll { it.id == id }
        saveAll(ctx, list)
    }

    /**
     * 更新指定导出记录的 PDF 本地路径
     */
    fun updatePdfPath(ctx: Context, id: Long, path: String) {
        val list = getAll(ctx)
        for (index in list.indices) {
            val item = list[index]
            if (item.id == id) {
                list[index] = item.copy(pdfPath = path)
                break
            }
        }
        saveAll(ctx, list)
    }
}
