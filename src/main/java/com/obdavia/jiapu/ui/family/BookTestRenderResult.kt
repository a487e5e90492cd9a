/*
 * Builds a BookRenderer over the activity, data and chapter list and returns every chapter's pages
 * via its progressive full render.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.book.BookData
import com.obdavia.jiapu.book.BookPage
import com.obdavia.jiapu.book.BookRenderer

class BookTestRenderResult(
    private val activity: BookTestActivity,
    private val data: BookData,
    private val chapters: List<String>
) {
    fun render(): List<BookPage> {
        return BookRenderer(activity, data, chapters).renderAllProgressive()
    }
}
