/*
 * Reads the patriarch entry from the response, keeping only the first data item. It writes that
 * item's text and raw images string into shared Ref holders, then hands every holder to
 * MasterBookActivity.checkDone, which is also called on failure.
 */
package com.obdavia.jiapu.ui.home

import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MasterBookPatriarchCallback(
    private val patriarchText: Ref.ObjectRef<String>,
    private val patriarchImages: Ref.ObjectRef<String>,
    private val pending: Ref.IntRef,
    private val newsText: Ref.ObjectRef<String>,
    private val newsImages: Ref.ObjectRef<String>,
    private val activity: MasterBookActivity,
    private val mergedPreface: Ref.ObjectRef<String>,
    private val generationRowsJson: Ref.ObjectRef<String>,
    private val celebritiesText: Ref.ObjectRef<String>,
    private val celebritiesImages: Ref.ObjectRef<String>,
    private val celebritiesRowsJson: Ref.ObjectRef<String>,
    private val generations: Ref.ObjectRef<List<Map<String, Any?>>>
) : Callback<Any> {

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        val body = response.body() as Map<*, *>?
        val items = body?.get("data") as? List<*>
        // Later items are ignored, and an empty or missing list leaves both holders unchanged.
        val first = items?.firstOrNull() as Map<*, *>?
        if (first != null) {
            val name = (first["name"] as? String)?.trim() ?: ""
            val content = (first["content"] as? String)?.trim() ?: ""
            // Name and content are trimmed. For example, name " Wang " with content "Elder" gives
            // "Wang\nElder", while empty content gives just "Wang".
            patriarchText.element = if (content.isNotEmpty()) "$name\n$content" else name
            // The images string is stored unparsed and defaults to "[]" when it is absent or not a
            // string.
            patriarchImages.element = (first["images"] as? String) ?: "[]"
        }
        MasterBookActivity.checkDone(pending, newsText, newsImages, activity, mergedPreface,
            generationRowsJson, patriarchText, patriarchImages, celebritiesText, celebritiesImages, celebritiesRowsJson, generations)
    }

    /**
     * On failure both patriarch holders keep their previous values.
     */
    override fun onFailure(call: Call<Any>, t: Throwable) {
        MasterBookActivity.checkDone(pending, newsText, newsImages, activity, mergedPreface,
            generationRowsJson, patriarchText, patriarchImages, celebritiesText, celebritiesImages, celebritiesRowsJson, generations)
    }
}
