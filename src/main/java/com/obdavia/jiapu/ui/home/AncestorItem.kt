/*
 * Immutable record of one ancestor's display text, counters and bow state, with an optional figure
 * list that defaults to empty.
 */
package com.obdavia.jiapu.ui.home

data class AncestorItem(
    val id: Long,
    val surname: String,
    val ancestorName: String,
    val title: String,
    val avatar: String,
    val intro: String,
    val source: String,
    val rank: Int,
    val population: String,
    val banner: Int,
    val viewCount: Int,
    val bowCount: Int,
    val flowerCount: Int,
    val commentCount: Int,
    val bowDone: Boolean,
    val figures: List<AncestorFigureItem> = emptyList()
)
