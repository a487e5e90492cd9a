/*
 * Holds the raw content for one family's book as lists of untyped maps. Only familyData may be
 * null. Callers may omit ancestors, committeePhotos and sourcePhotos, which then default to empty
 * lists.
 */
package com.obdavia.jiapu.book

data class BookData(
    val familyData: Map<String, Any>?,
    val prefaces: List<Map<String, Any>>,
    val contributions: List<Map<String, Any>>,
    val documentContributions: List<Map<String, Any>>,
    val celebrities: List<Map<String, Any>>,
    val ancestors: List<Map<String, Any>> = emptyList(),
    val generations: List<Map<String, Any>>,
    val memberTree: List<Map<String, Any>>,
    val photos: List<Map<String, Any>>,
    val committeePhotos: List<Map<String, Any>> = emptyList(),
    val sourcePhotos: List<Map<String, Any>> = emptyList()
)
