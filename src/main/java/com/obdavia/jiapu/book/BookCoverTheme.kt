/*
 * Keeps each family's book cover colour and emblem size ratios in the "book_settings"
 * SharedPreferences, using keys that end in the family id. Getters fall back to the default
 * constants when a key is missing or the preferences read throws. Setters swallow any exception
 * and write through apply, so the change is queued rather than confirmed. Emblem width and height
 * are stored as two separate float keys.
 */
package com.obdavia.jiapu.book

import android.content.Context

object BookCoverTheme {

    private const val SP = "book_settings"

    data class Theme(val name: String, val color: Int)

    data class EmblemSize(val name: String, val widthRatio: Float, val heightRatio: Float)

    /**
     * Preset cover choices offered by name. Only the colour int is persisted, so a stored colour
     * is not tied back to a preset here.
     */
    val ALL = listOf(
        Theme("米黄", 0xFFEFE2C8.toInt()),
        Theme("藏青", 0xFF2E4A72.toInt()),
        Theme("墨绿", 0xFF5A5F45.toInt()),
        Theme("朱红", 0xFFB5212B.toInt())
    )

    const val DEFAULT_COLOR = -13743502

    /**
     * Reads "cover_color_<familyId>", so family 7 uses "cover_color_7". Unset or failing reads
     * yield DEFAULT_COLOR.
     */
    fun get(context: Context, familyId: Long): Int {
        return try {
            val sp = context.getSharedPreferences(SP, Context.MODE_PRIVATE)
            sp.getInt("cover_color_$familyId", DEFAULT_COLOR)
        } catch (_: Exception) { DEFAULT_COLOR }
    }

    fun set(context: Context, familyId: Long, color: Int) {
        try {
            context.getSharedPreferences(SP, Context.MODE_PRIVATE)
                .edit().putInt("cover_color_$familyId", color).apply()
        } catch (_: Exception) {}
    }

    /** Emblem 尺寸预置 */
    val EMBLEM_SIZES = listOf(
        EmblemSize("小", 0.45f, 0.38f),
        EmblemSize("中", 0.70f, 0.60f),   // 默认
        EmblemSize("大", 0.88f, 0.78f),
        EmblemSize("特大", 1.0f, 0.92f)
    )

    /**
     * Same ratios as the 中 preset, so an unset family gets the medium emblem.
     */
    const val DEFAULT_EMBLEM_WIDTH = 0.70f
    const val DEFAULT_EMBLEM_HEIGHT = 0.60f

    private const val KEY_EMBLEM_W = "emblem_width_"
    private const val KEY_EMBLEM_H = "emblem_height_"

    /**
     * Whenever the read succeeds, the result is named 自定义, even if the ratios match a preset. Only
     * the exception path returns 中.
     */
    fun getEmblemSize(context: Context, familyId: Long): EmblemSize {
        return try {
            val sp = context.getSharedPreferences(SP, Context.MODE_PRIVATE)
            val w = sp.getFloat("$KEY_EMBLEM_W$familyId", DEFAULT_EMBLEM_WIDTH)
            val h = sp.getFloat("$KEY_EMBLEM_H$familyId", DEFAULT_EMBLEM_HEIGHT)
            EmblemSize("自定义", w, h)
        } catch (_: Exception) {
            EmblemSize("中", DEFAULT_EMBLEM_WIDTH, DEFAULT_EMBLEM_HEIGHT)
        }
    }

    /**
     * Saves only the two ratios and drops the preset name.
     */
    fun setEmblemSize(context: Context, familyId: Long, size: EmblemSize) {
        try {
            context.getSharedPreferences(SP, Context.MODE_PRIVATE)
                .edit()
                .putFloat("$KEY_EMBLEM_W$familyId", size.widthRatio)
                .putFloat("$KEY_EMBLEM_H$familyId", size.heightRatio)
                .apply()
        } catch (_: Exception) {}
    }
}
