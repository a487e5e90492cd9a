/*
 * Retrofit callback for the committee photo request, one of several loads whose results live in
 * shared Ref holders alongside a pending counter. On success it unwraps the body as a map, reads
 * data.list and stores it in committeePhotos. On failure it leaves that holder as it was. Either
 * way it passes every holder, the counter and the activity to
 * BookTestActivity.loadDataAndRenderCheckDone.
 */
package com.obdavia.jiapu.ui.family

import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BookTestCommitteePhotosCallback(
    private val committeePhotos: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val pending: Ref.IntRef,
    private val familyData: Ref.ObjectRef<Map<String, Any?>>,
    private val prefaces: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val contributions: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val documentContributions: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val celebrities: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val ancestors: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val generations: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val memberTree: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val photos: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val sourcePhotos: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val activity: BookTestActivity
) : Callback<Any?> {

    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        val data = response.body() as? Map<*, *>
        @Suppress("UNCHECKED_CAST")
        val pageData = data?.get("data") as? Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        committeePhotos.element = pageData?.get("list") as? List<Map<String, Any?>> ?: emptyList()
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
     * A failed call hands over the same holders without writing committeePhotos, which keeps
     * whatever value it held before.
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
