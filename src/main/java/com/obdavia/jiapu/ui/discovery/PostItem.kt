/*
 * Holds one post as an immutable value: text, media URLs with cover sizes, counters, author
 * details and the viewer's like and collect flags.
 */
package com.obdavia.jiapu.ui.discovery

/**
 * As a data class, equality and copy use every field, and callers may leave out any field that has
 * a default.
 */
data class PostItem(
    val id: Long,
    val type: Int,
    val title: String,
    val content: String,
    val images: List<String>,
    val videoUrl: String,
    val coverUrl: String,
    val coverWidth: Int = 0,
    val coverHeight: Int = 0,
    val autoCoverUrl: String = "",
    val autoCoverWidth: Int = 0,
    val autoCoverHeight: Int = 0,
    val likeCount: Int,
    val commentCount: Int,
    val viewCount: Int = 0,
    val createdAt: String,
    val authorId: Long,
    val authorName: String,
    val authorAvatar: String,
    val authorLevel: Int = 1,
    val authorSurname: String = "",
    val liked: Boolean,
    val collected: Boolean = false,
    val refPlayId: Long = 0,
    val refFamilyId: Long = 0,
    val refMasterId: Long = 0,
)
