/*
 * Holds two slots of rendered pages in memory: one for a family book and one for a master book.
 * Each slot keeps a single id with its pages and data, and each put replaces the earlier entry.
 * Lookups return null unless the id matches. clear resets both slots.
 */
package com.obdavia.jiapu.book

/** In-memory cache for pre-rendered book pages. */
object BookPageCache {
    private var familyId: Long = 0
    private var pages: List<BookPage> = emptyList()
    private var familyData: Map<String, Any>? = null

    fun put(familyId: Long, pages: List<BookPage>, familyData: Map<String, Any>?) {
        BookPageCache.familyId = familyId
        BookPageCache.pages = pages
        BookPageCache.familyData = familyData
    }

    /**
     * After clear, or before any put, the stored id is 0. A lookup with id 0 then returns an empty
     * list rather than null.
     */
    fun getPages(familyId: Long): List<BookPage>? {
        return if (BookPageCache.familyId == familyId) pages else null
    }

    fun getFamilyData(familyId: Long): Map<String, Any>? {
        return if (BookPageCache.familyId == familyId) this.familyData else null
    }

    // Master pages cache
    private var masterId: Long = 0
    private var masterPages: List<BookPage> = emptyList()
    private var masterData: Map<String, Any>? = null

    /**
     * Overwrites the master slot in one step and leaves the family slot untouched.
     */
    fun putMaster(id: Long, pages: List<BookPage>, data: Map<String, Any>?) {
        masterId = id; masterPages = pages; masterData = data
    }
    fun getMasterPages(id: Long): List<BookPage>? =
        if (masterId == id) masterPages else null
    fun getMasterData(id: Long): Map<String, Any>? =
        if (masterId == id) masterData else null

    fun clear() { pages = emptyList(); familyId = 0; familyData = null;
        masterPages = emptyList(); masterId = 0; masterData = null }
}
