/*
 * Carries one post's text, media links, cover size, category, location and creation time as a
 * single value.
 */
package com.obdavia.jiapu.ui.discovery

/**
 * As a data class, equals, hashCode and copy cover all twelve constructor fields, and cover sizes
 * default to zero.
 */
data class PostDraft(
    val id: Long,
    val type: Int,
    val content: String,
    val images: List<String>,
    val videoUrl: String,
    val coverUrl: String,
    val coverWidth: Int = 0,
    val coverHeight: Int = 0,
    val category: String,
    val location: String,
    val declaration: String,
    val createdAt: Long
)
