/*
 * One rendered page bitmap, tagged with its chapter and optional tap regions.
 */
package com.obdavia.jiapu.book

import android.graphics.Bitmap

data class BookPage(val bitmap: Bitmap, val chapterIndex: Int, val chapterName: String, val taps: List<TapRegion> = emptyList())
