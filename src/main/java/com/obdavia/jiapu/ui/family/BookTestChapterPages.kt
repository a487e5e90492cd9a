/*
 * Builds a BookRenderer from the activity, book data and chapter list on each render call and
 * returns only the pages of chapterName.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.book.BookData
import com.obdavia.jiapu.book.BookPage
import com.obdavia.jiapu.book.BookRenderer

class BookTestChapterPages(
    private val activity: BookTestActivity,
    private val d: BookData,
    private val chapters: List<String>,
    private val chapterName: String
) {
    fun render(): List<BookPage> {
        return BookRenderer(activity, d, chapters).renderChapter(chapterName)
    }
}
