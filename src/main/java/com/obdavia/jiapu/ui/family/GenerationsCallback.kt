/*
 * Handles the generations response for the batch of parallel requests whose outputs are gathered
 * in shared Ref holders. It fills generations from data.list, while memberTree is filled
 * separately from data.generations by MemberTreeCallback. Both outcomes then hand every ref, the
 * shared pending count and the activity to BookTestActivity.checkDone.
 */
package com.obdavia.jiapu.ui.family

import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Stores `data.list` of the response in [generations] (empty when missing), then calls checkDone. */
class GenerationsCallback(
    private val generations: Ref.ObjectRef<List<Map<String, Any>>>,
    private val pending: Ref.IntRef,
    private val familyData: Ref.ObjectRef<Map<String, Any>?>,
    private val prefaces: Ref.ObjectRef<List<Map<String, Any>>>,
    private val contributions: Ref.ObjectRef<List<Map<String, Any>>>,
    private val documentContributions: Ref.ObjectRef<List<Map<String, Any>>>,
    private val celebrities: Ref.ObjectRef<List<Map<String, Any>>>,
    private val ancestors: Ref.ObjectRef<List<Map<String, Any>>>,
    private val memberTree: Ref.ObjectRef<List<Map<String, Any>>>,
    private val photos: Ref.ObjectRef<List<Map<String, Any>>>,
    private val committeePhotos: Ref.ObjectRef<List<Map<String, Any>>>,
    private val sourcePhotos: Ref.ObjectRef<List<Map<String, Any>>>,
    private val activity: BookTestActivity
) : Callback<Any> {
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        // A null body, such as from an HTTP error status, falls through the casts to emptyList().
        // Callers therefore see an empty list rather than null for this ref after any response.
        val data = response.body() as? Map<*, *>
        val list = data?.get("data") as? Map<*, *>
        val items = list?.get("list") as? List<Map<String, Any>>
        generations.element = items ?: emptyList()
        // Called after the ref is written, so checkDone sees this call's result.
        BookTestActivity.checkDone(pending, familyData, prefaces, contributions, documentContributions, celebrities, ancestors, generations, memberTree, photos, committeePhotos, sourcePhotos, activity)
    }
    /**
     * On failure the ref keeps its prior value, but checkDone is still reached.
     */
    override fun onFailure(call: Call<Any>, t: Throwable) {
        BookTestActivity.checkDone(pending, familyData, prefaces, contributions, documentContributions, celebrities, ancestors, generations, memberTree, photos, committeePhotos, sourcePhotos, activity)
    }
}
