/*
 * Retrofit callback for the family photo request, sharing the same Ref holders and pending counter
 * as the other book loads. A response body is read as a map, its data map's list is stored in
 * photos, and any mismatch yields an empty list. Both outcomes end by calling
 * BookTestActivity.loadDataAndRenderCheckDone with all holders, so this request is reported
 * whether it succeeded or not.
 */
package com.obdavia.jiapu.ui.family

import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BookTestPhotosCallback(
    private val photos: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val pending: Ref.IntRef,
    private val familyData: Ref.ObjectRef<Map<String, Any?>>,
    private val prefaces: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val contributions: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val documentContributions: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val celebrities: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val ancestors: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val generations: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val memberTree: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val committeePhotos: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val sourcePhotos: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val activity: BookTestActivity
) : Callback<Any?> {

    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        val data = response.body() as? Map<*, *>
        @Suppress("UNCHECKED_CAST")
        val pageData = data?.get("data") as? Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        photos.element = pageData?.get("list") as? List<Map<String, Any?>> ?: emptyList()
        BookTestActivity.loadDataAndRenderCheckDone(
            pending,
            familyData,
            prefaces,
            contributions,
            documentContributions,
            celebrities,
            ancestors,
            generations,
            memberTree,
            photos,
            committeePhotos,
            sourcePhotos,
            activity
        )
    }

    /**
     * No photos are written on failure. The photos holder keeps its prior value, and the shared
     * check is still invoked.
     */
    override fun onFailure(call: Call<Any?>, t: Throwable) {
        BookTestActivity.loadDataAndRenderCheckDone(
            pending,
            familyData,
            prefaces,
            contributions,
            documentContributions,
            celebrities,
            ancestors,
            generations,
            memberTree,
            photos,
            committeePhotos,
            sourcePhotos,
            activity
        )
    }
}
