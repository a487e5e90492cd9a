/*
 * Converts the generation list into a JSON array of name/content objects stored in
 * generationRowsJson. It then passes all shared Ref holders to MasterBookActivity.checkDone, on
 * success and failure alike.
 */
package com.obdavia.jiapu.ui.home

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MasterBookGenerationCallback(
    private val generationRowsJson: Ref.ObjectRef<String>,
    private val pending: Ref.IntRef,
    private val newsText: Ref.ObjectRef<String>,
    private val newsImages: Ref.ObjectRef<String>,
    private val activity: MasterBookActivity,
    private val mergedPreface: Ref.ObjectRef<String>,
    private val patriarchText: Ref.ObjectRef<String>,
    private val patriarchImages: Ref.ObjectRef<String>,
    private val celebritiesText: Ref.ObjectRef<String>,
    private val celebritiesImages: Ref.ObjectRef<String>,
    private val celebritiesRowsJson: Ref.ObjectRef<String>,
    private val generations: Ref.ObjectRef<List<Map<String, Any?>>>
) : Callback<Any> {

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        val body = response.body() as Map<*, *>?
        val items = body?.get("data") as? List<*> ?: emptyList<Any>()
        val arr = JsonArray()
        // Each element is cast to a map. Values are copied untrimmed, and a missing or non-string
        // name or content becomes "".
        items.forEach { item ->
            val m = item as Map<*, *>
            val obj = JsonObject()
            obj.addProperty("name", (m.get("name") as? String) ?: "")
            obj.addProperty("content", (m.get("content") as? String) ?: "")
            // For example, data [{"name":"A","content":null}] yields [{"name":"A","content":""}].
            arr.add(obj)
        }
        // Unlike the celebrities and preface callbacks, this is written even for an empty list, so
        // it becomes "[]" and replaces any earlier value.
        generationRowsJson.element = arr.toString()
        MasterBookActivity.checkDone(pending, newsText, newsImages, activity, mergedPreface,
            generationRowsJson, patriarchText, patriarchImages, celebritiesText, celebritiesImages, celebritiesRowsJson, generations)
    }

    /**
     * On failure generationRowsJson is left as it was.
     */
    override fun onFailure(call: Call<Any>, t: Throwable) {
        MasterBookActivity.checkDone(pending, newsText, newsImages, activity, mergedPreface,
            generationRowsJson, patriarchText, patriarchImages, celebritiesText, celebritiesImages, celebritiesRowsJson, generations)
    }
}
