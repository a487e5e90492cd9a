package com.obdavia.jiapu.book

/**
 * A tappable rectangular region that links to a page within a chapter.
 */
data class TapRegion(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val targetChapterIndex: Int,
    val targetPageInChapter: Int,
    val imageUrl: String? = null
)
