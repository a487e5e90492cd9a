/*
 * Keeps the user's ordering of the movable book tabs in SharedPreferences, one '|'-joined string
 * per familyId; getFullChapters prepends the fixed head to it. getOrder sanitises the stored
 * value, then runs a one-time, per-family migration that writes the corrected order back and sets
 * a flag so it never runs again for that family.
 */
package com.obdavia.jiapu.util

import android.content.Context
import android.content.SharedPreferences

/** 家谱详情 tab 排序偏好（按 familyId 隔离）。 */
object ChapterOrderStore {

    private const val PREF = "book_chapter_order"

    /** 原始默认顺序（"族徽图" 已独立为固定头，不在此列）。 */
    val DEFAULT_ORDER = listOf(
        "序言", "先祖", "编委会", "功德榜", "凡例",
        "家族名人", "姓氏源流", "源考", "家风家训",
        "班辈表", "世系图", "后记",
    )

    /** 固定头（永远不可移动）：封页 / 族徽图 / 目录 / 世索引。 */
    val FIXED_HEAD = listOf("封页", "族徽图", "目录", "世索引")

    fun getOrder(context: Context, familyId: Long): List<String> {
        val sp = context.getSharedPreferences(PREF, 0)
        val saved = sp.getString("family_$familyId", "") ?: ""
        // With nothing stored, the default list is returned as is, and the migration is neither
        // run nor flagged.
        if (saved.isEmpty()) return DEFAULT_ORDER
        // 只保留默认 tab，并确保所有默认 tab 都存在
        val list = saved.split("|").filter { it.isNotEmpty() }
        val safe = mutableListOf<String>()
        // Unknown or repeated names are dropped, then any default tab missing from the saved value
        // is appended at the end, so the result holds each default tab exactly once.
        list.forEach { if (it in DEFAULT_ORDER && !safe.contains(it)) safe.add(it) }
        DEFAULT_ORDER.forEach { if (it !in safe) safe.add(it) }
        // 一次性迁移：把"先祖"搬到"编委会"前、"凡例"搬到"家族名人"前
        return migrateOnce(sp, familyId, safe)
    }

    /**
     * 一次性迁移：
     * - "先祖"移到 编委会 前
     * - "凡例"若在 家族名人 后，则移到 家族名人 前
     */
    private fun migrateOnce(sp: SharedPreferences, familyId: Long, list: MutableList<String>): MutableList<String> {
        val flagKey = "migrated_v2_family_$familyId"
        if (sp.getBoolean(flagKey, false)) return list

        // 先祖：移到 编委会 之前（无编委会时移到最前）
        if (list.contains("先祖")) {
            list.remove("先祖")
            val ei = list.indexOf("编委会")
            // For example, 编委会|先祖|… becomes 先祖|编委会|….
            if (ei >= 0) list.add(ei, "先祖") else list.add(0, "先祖")
        }
        // 凡例：移到 家族名人 之前
        val fi = list.indexOf("凡例")
        val ni = list.indexOf("家族名人")
        if (fi >= 0 && ni >= 0 && fi > ni) {
            list.removeAt(fi)
            val ni2 = list.indexOf("家族名人")
            list.add(ni2, "凡例")
        }
        sp.edit().putString("family_$familyId", list.joinToString("|"))
            .putBoolean(flagKey, true).apply()
        return list
    }

    fun saveOrder(context: Context, familyId: Long, order: List<String>) {
        context.getSharedPreferences(PREF, 0).edit()
            .putString("family_$familyId", order.joinToString("|")).apply()
    }

    /** 完整 tab 列表 = 固定头 + 可排序区。 */
    fun getFullChapters(context: Context, familyId: Long): List<String> =
        FIXED_HEAD + getOrder(context, familyId)

    fun reset(context: Context, familyId: Long) {
        // Only the order key is removed; the migration flag stays, so the next getOrder returns
        // the default order unmigrated.
        context.getSharedPreferences(PREF, 0).edit().remove("family_$familyId").apply()
    }
}
