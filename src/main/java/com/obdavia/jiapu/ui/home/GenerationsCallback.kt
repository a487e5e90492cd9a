/*
 * Retrofit callback that reads the generation list from the response body into a shared reference
 * and then calls MasterBookActivity.loadDataAndRenderCheckDone with every shared reference it
 * holds, on success and on failure alike.
 */
package com.obdavia.jiapu.ui.home

import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Stores the generation list from the response, or an empty list if it is missing.
internal class GenerationsCallback(
	private val generations: Ref.ObjectRef<List<Map<String, Any>>>,
	private val pending: Ref.IntRef,
	private val newsText: Ref.ObjectRef<String>,
	private val newsImages: Ref.ObjectRef<String>,
	private val activity: MasterBookActivity,
	private val mergedPreface: Ref.ObjectRef<String>,
	private val generationRowsJson: Ref.ObjectRef<String>,
	private val patriarchText: Ref.ObjectRef<String>,
	private val patriarchImages: Ref.ObjectRef<String>,
	private val celebritiesText: Ref.ObjectRef<String>,
	private val celebritiesImages: Ref.ObjectRef<String>,
	private val celebritiesRowsJson: Ref.ObjectRef<String>
) : Callback<Any?> {
	override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
		@Suppress("UNCHECKED_CAST")
		val body = response.body() as? Map<String, Any?>
		@Suppress("UNCHECKED_CAST")
		val data = body?.get("data") as? Map<String, Any?>
		// The cast checks only that the value is a List, because generic element types are erased
		// at runtime, so entries that are not maps are not caught here.
		@Suppress("UNCHECKED_CAST")
		val list = data?.get("generations") as? List<Map<String, Any>>
		// A missing body, a missing data map or a non-list value all give an empty list.
		generations.element = list ?: emptyList()
		MasterBookActivity.loadDataAndRenderCheckDone(pending, newsText, newsImages, activity, mergedPreface, generationRowsJson, patriarchText, patriarchImages, celebritiesText, celebritiesImages, celebritiesRowsJson, generations)
	}
	override fun onFailure(call: Call<Any?>, t: Throwable) {
		// On failure the generations reference keeps its earlier value, but the completion check
		// still runs.
		MasterBookActivity.loadDataAndRenderCheckDone(pending, newsText, newsImages, activity, mergedPreface, generationRowsJson, patriarchText, patriarchImages, celebritiesText, celebritiesImages, celebritiesRowsJson, generations)
	}
}
