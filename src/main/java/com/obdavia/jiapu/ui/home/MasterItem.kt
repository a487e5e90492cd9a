/*
 * Holds one entry's descriptive text, flags and counters as an immutable value that compares by
 * content.
 */
package com.obdavia.jiapu.ui.home

/**
 * As a data class, equality, hashing and copy cover every constructor field; callers may omit
 * isOwner, committeeList and relationTag, which have defaults.
 */
data class MasterItem(
    val id: Long,
    val name: String,
    val coverUrl: String,
    val industry: String,
    val branch: String,
    val region: String,
    val intro: String,
    val firstPersonName: String,
    val isSelf: Boolean,
    val isOwner: Boolean = false,
    val generation: Int,
    val gender: Int,
    val familyCode: String,
    val visibility: Int,
    val viewCount: Int,
    val likeCount: Int,
    val commentCount: Int,
    val createTime: String,
    val updateTime: String,
    val memberCount: Int,
    val activeCount: Int,
    val maleCount: Int,
    val femaleCount: Int,
    val committeeList: List<Map<String, Any>> = emptyList(),
    val relationTag: String = ""
)
