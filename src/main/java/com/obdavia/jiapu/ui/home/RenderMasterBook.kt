package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.book.BookPage
import com.obdavia.jiapu.book.MasterBookRenderer

// Renders all pages of the master book.
internal suspend fun renderMasterBook(
	activity: MasterBookActivity,
	masterData: Map<String, Any?>,
	generations: List<Map<String, Any?>>
): List<BookPage> = MasterBookRenderer(activity, masterData, generations).renderAll()
