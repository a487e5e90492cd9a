/*
 * Immutable hero entry with bow, flower, comment and view counters; viewCount defaults to zero.
 */
package com.obdavia.jiapu.ui.home

data class HeroItem(
    val id: Long,
    val category: Int,
    val name: String,
    val memorialDate: String,
    val avatar: String,
    val intro: String,
    val bowCount: Int,
    val flowerCount: Int,
    val commentCount: Int,
    val bowDone: Boolean,
    val viewCount: Int = 0
)
