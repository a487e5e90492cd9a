/*
 * Stores the source-photo list reply in its shared holder and then reports to checkDone with the
 * same full set of holders as the sibling callbacks. Both outcomes make one checkDone call each.
 * Only success writes sourcePhotos.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.ui.family.BookTestActivity.Companion.checkDone
import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** 来源照片回调 */
class SourcePhotosCallback(private val sourcePhotos: Ref.ObjectRef<List<Map<String, Any?>>>, private val pending: Ref.IntRef,
    private val familyData: Ref.ObjectRef<Map<String, Any?>?>,
    private val prefaces: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val contributions: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val documentContributions: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val celebrities: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val ancestors: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val generations: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val memberTree: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val photos: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val committeePhotos: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val activity: BookTestActivity
) : Callback<Any> {
    /**
     * The holder is written before checkDone, so that call already sees the new list.
     */
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        // The path is data then list, as in the prefaces callback. A null body, non-map data or a
        // missing list all store an empty list; for example, {"data":{"list":null}} stores
        // emptyList().
        sourcePhotos.element = ((response.body() as? Map<*, *>)?.get("data") as? Map<*, *>)?.get("list") as? List<Map<String, Any?>> ?: emptyList()
        checkDone(pending, familyData, prefaces, contributions, documentContributions, celebrities, ancestors, generations, memberTree, photos, committeePhotos, sourcePhotos, activity)
    }
    override fun onFailure(call: Call<Any>, t: Throwable) {
        // Failure drops the Throwable, keeps sourcePhotos as it was, and still calls checkDone so
        // the shared count advances once.
        checkDone(pending, familyData, prefaces, contributions, documentContributions, celebrities, ancestors, generations, memberTree, photos, committeePhotos, sourcePhotos, activity)
    }
}
