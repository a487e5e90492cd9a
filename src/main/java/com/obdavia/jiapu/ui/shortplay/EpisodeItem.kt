/*
 * Holds one episode's id, number, title and video URL for the adapter.
 */
package com.obdavia.jiapu.ui.shortplay

data class EpisodeItem(
    val id: Long,
    val episodeNo: Int,
    val title: String,
    val videoUrl: String
)
