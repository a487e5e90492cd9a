/*
 * Holds one memorial record: dates, cover, intro, photos, counts of bows, flowers and comments,
 * plus done and ownership flags.
 */
package com.obdavia.jiapu.ui.mine

/**
 * Only flowerDone has a default, so callers may omit it, but bowDone and isMine must always be
 * passed.
 */
data class MemorialItem(
    val id: Long,
    val name: String,
    val birthDate: String,
    val memorialDate: String,
    val coverUrl: String,
    val intro: String,
    val photos: List<String>,
    val bowCount: Int,
    val flowerCount: Int,
    val commentCount: Int,
    val createdAt: String,
    val bowDone: Boolean,
    val flowerDone: Boolean = false,
    val isMine: Boolean
)
