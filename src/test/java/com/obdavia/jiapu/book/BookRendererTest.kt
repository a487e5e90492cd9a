package com.obdavia.jiapu.book

import com.obdavia.jiapu.util.ChapterOrderStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The merged BookRenderer renders a small family book chapter by chapter, in the given order. */
@RunWith(RobolectricTestRunner::class)
class BookRendererTest {

    // Shaped as the BookTest callbacks store the Gson-parsed replies (numbers arrive as Double).
    private fun member(id: Long, name: String, fatherId: Long, spouse: Map<String, Any>? = null): Map<String, Any> =
        mutableMapOf<String, Any>("id" to id.toDouble(), "name" to name, "gender" to 1.0,
            "fatherId" to fatherId.toDouble(), "generationName" to "德").apply { spouse?.let { put("spouse", it) } }

    private val data = BookData(
        familyData = mapOf("id" to 7.0, "name" to "王氏家谱", "hallName" to "三槐堂", "branch" to "太原",
            "familyRule" to "孝悌忠信", "postscript" to "后记"),
        prefaces = listOf(mapOf("seqNo" to 1.0, "title" to "序", "content" to "<p>序言正文</p>")),
        contributions = emptyList(),
        documentContributions = emptyList(),
        celebrities = listOf(mapOf("name" to "王一", "intro" to "简介")),
        generations = listOf(mapOf("seqNo" to 1.0, "name" to "德"), mapOf("seqNo" to 2.0, "name" to "才")),
        memberTree = listOf(
            mapOf("generation" to 1.0, "members" to listOf(member(1, "王一", 0, mapOf("id" to 2.0, "name" to "李氏")))),
            mapOf("generation" to 2.0, "members" to listOf(member(3, "王二", 1), member(4, "王三", 1)))
        ),
        photos = emptyList()
    )

    @Test
    fun rendersEveryChapterInOrder() {
        val chapters = ChapterOrderStore.FIXED_HEAD + ChapterOrderStore.DEFAULT_ORDER
        val pages = BookRenderer(RuntimeEnvironment.getApplication(), data, chapters).renderAllProgressive()

        assertTrue(pages.isNotEmpty())
        // Every page carries its chapter's name and that name's index in the list it was given.
        pages.forEach { assertEquals(chapters.indexOf(it.chapterName), it.chapterIndex) }
        // Chapters come out in the given order, each at least one page.
        assertEquals(chapters, pages.map { it.chapterName }.distinct())
        assertTrue(pages.zipWithNext().all { (a, b) -> a.chapterIndex <= b.chapterIndex })
        // The generation index links its rows to pages of the family-tree chapter.
        val index = pages.filter { it.chapterName == "世索引" }
        assertTrue(index.flatMap { it.taps }.isNotEmpty())
        assertTrue(index.flatMap { it.taps }.all { it.targetChapterIndex == chapters.indexOf("世系图") })
    }
}
