/*
 * Turns the celebrities response into three shared results: a newline-joined list of names, one
 * JSON array of every image URL, and a JSON array of per-row name, content and raw images objects.
 * The results go into the Ref holders shared with the sibling MasterBook callbacks. The success
 * path and the failure path both then hand every holder to MasterBookActivity.checkDone.
 */
package com.obdavia.jiapu.ui.home

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MasterBookCelebritiesCallback(
    private val celebritiesRowsJson: Ref.ObjectRef<String>,
    private val celebritiesText: Ref.ObjectRef<String>,
    private val celebritiesImages: Ref.ObjectRef<String>,
    private val pending: Ref.IntRef,
    private val newsText: Ref.ObjectRef<String>,
    private val newsImages: Ref.ObjectRef<String>,
    private val activity: MasterBookActivity,
    private val mergedPreface: Ref.ObjectRef<String>,
    private val generationRowsJson: Ref.ObjectRef<String>,
    private val patriarchText: Ref.ObjectRef<String>,
    private val patriarchImages: Ref.ObjectRef<String>,
    private val generations: Ref.ObjectRef<List<Map<String, Any?>>>
) : Callback<Any> {

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        val body = response.body() as Map<*, *>?
        val items = body?.get("data") as? List<*> ?: emptyList<Any>()
        // With an empty or missing data list no holder is written, so earlier values stay.
        if (items.isNotEmpty()) {
            val sb = StringBuilder()
            val allImages = JsonArray()
            val rows = JsonArray()
            items.forEach { item ->
                val m = item as Map<*, *>
                // Names are trimmed, and an empty name adds no text line but still produces a row
                // below.
                val name = (m.get("name") as? String)?.trim() ?: ""
                if (name.isNotEmpty()) {
                    if (sb.isNotEmpty()) sb.append("\n")
                    sb.append(name)
                }
                // The images value arrives as a JSON-encoded string and is parsed here. For
                // example, two items named " Li " and "" with images "[\"a\",\" \"]" and "[\"b\"]"
                // give text "Li", images ["a","b"] and two rows.
                val rawImages = (m.get("images") as? String) ?: "[]"
                try {
                    val list = Gson().fromJson(rawImages, MasterBookImagesTypeToken().type) as? List<*>
                    list?.forEach { img ->
                        val u = img as String
                        // Blank URLs are dropped from the combined array.
                        if (!u.isBlank()) allImages.add(u)
                    }
                } catch (e: Exception) {
                    // a malformed image list is skipped
                }
                val row = JsonObject()
                row.addProperty("name", name)
                row.addProperty("content", (m.get("content") as? String)?.trim() ?: "")
                // The row keeps the unparsed images string, so a row whose string failed to parse
                // still carries it.
                row.addProperty("images", rawImages)
                rows.add(row)
            }
            if (rows.size() > 0) {
                celebritiesRowsJson.element = rows.toString()
            }
            celebritiesText.element = sb.toString()
            // Combined images are stored only when at least one URL survived; otherwise the
            // previous value stays.
            if (allImages.size() > 0) celebritiesImages.element = allImages.toString()
        }
        MasterBookActivity.checkDone(pending, newsText, newsImages, activity, mergedPreface,
            generationRowsJson, patriarchText, patriarchImages, celebritiesText, celebritiesImages, celebritiesRowsJson, generations)
    }

    /**
     * A failed request still reaches checkDone, with the holders untouched.
     */
    override fun onFailure(call: Call<Any>, t: Throwable) {
        MasterBookActivity.checkDone(pending, newsText, newsImages, activity, mergedPreface,
            generationRowsJson, patriarchText, patriarchImages, celebritiesText, celebritiesImages, celebritiesRowsJson, generations)
    }
}
