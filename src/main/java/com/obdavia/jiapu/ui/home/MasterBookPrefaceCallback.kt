/*
 * Merges all preface items into one string in mergedPreface, numbering each entry. It then passes
 * every shared Ref holder to MasterBookActivity.checkDone, whether the request succeeded or
 * failed.
 */
package com.obdavia.jiapu.ui.home

import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MasterBookPrefaceCallback(
    private val mergedPreface: Ref.ObjectRef<String>,
    private val pending: Ref.IntRef,
    private val newsText: Ref.ObjectRef<String>,
    private val newsImages: Ref.ObjectRef<String>,
    private val activity: MasterBookActivity,
    private val generationRowsJson: Ref.ObjectRef<String>,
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
        // An empty or missing list leaves mergedPreface unchanged.
        if (items.isNotEmpty()) {
            val sb = StringBuilder()
            items.forEachIndexed { i, item ->
                val m = item as Map<*, *>
                val name = (m.get("name") as? String)?.trim() ?: ""
                val content = (m.get("content") as? String)?.trim() ?: ""
                // Entries are separated by a blank line, added only from the second entry on.
                if (sb.isNotEmpty()) sb.append("\n\n")
                // The number is 1-based. For example, items (name "A", content "x") and (name "",
                // content "y") give "序 1A\nx\n\n序 2y".
                sb.append("序 ${i + 1}")
                // The name directly follows the number and is followed by its own newline only
                // when non-empty.
                if (name.isNotEmpty()) sb.append(name).append("\n")
                sb.append(content)
            }
            mergedPreface.element = sb.toString()
        }
        MasterBookActivity.checkDone(pending, newsText, newsImages, activity, mergedPreface,
            generationRowsJson, patriarchText, patriarchImages, celebritiesText, celebritiesImages, celebritiesRowsJson, generations)
    }

    /**
     * On failure mergedPreface is left as it was.
     */
    override fun onFailure(call: Call<Any>, t: Throwable) {
        MasterBookActivity.checkDone(pending, newsText, newsImages, activity, mergedPreface,
            generationRowsJson, patriarchText, patriarchImages, celebritiesText, celebritiesImages, celebritiesRowsJson, generations)
    }
}
