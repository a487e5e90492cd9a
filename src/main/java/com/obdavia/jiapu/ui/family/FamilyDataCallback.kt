/*
 * Handles the family-info reply, which feeds the same Ref holders and checkDone call that the
 * sibling list callbacks use. The reply's data map goes into familyData, and the activity's
 * committee flag and edit controls are set from it. After this request reports to checkDone, it
 * starts the photo-ancestors request, which reports to checkDone again when it ends. A failure
 * makes the same two checkDone calls directly. If the reply denies detail viewing, the apply guide
 * is shown and the method returns before checkDone or the ancestors request.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.ui.family.BookTestActivity.Companion.checkDone
import com.obdavia.jiapu.network.enqueue
import android.view.View

import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.FamilyViewApplyHelper

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FamilyDataCallback(private val familyData: Ref.ObjectRef<Map<String, Any?>?>, private val activity: BookTestActivity, private val userId: Long, private val pending: Ref.IntRef,
    private val prefaces: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val contributions: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val documentContributions: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val celebrities: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val ancestors: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val generations: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val memberTree: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val photos: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val committeePhotos: Ref.ObjectRef<List<Map<String, Any?>>>,
    private val sourcePhotos: Ref.ObjectRef<List<Map<String, Any?>>>) : Callback<Any> {
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        // A body that is not a map, or whose data is not a map, leaves familyData null, and both
        // flag reads below then fall back to their defaults.
        familyData.element = (response.body() as? Map<*, *>)?.get("data") as? Map<String, Any?>
        // 权限检查
        val canViewDetail = familyData.element?.get("canViewDetail") as? Boolean ?: true
        if (!canViewDetail) {
            activity.runOnUiThread {
                // The guide's confirm path reloads through loadDataAndRender, and its cancel path
                // closes the activity.
                FamilyViewApplyHelper.checkAndGuide(activity, activity.familyId, { /* reload */ activity.loadDataAndRender() }, {
                    // cancel — close the page
                    activity.finish()
                })
            }
            return
        }
        // The map and committee flag are stored on the activity off the UI thread, before the view
        // updates are posted.
        activity.familyDataMap = familyData.element
        val isCommittee = familyData.element?.get("isCommittee") as? Boolean ?: false
        activity.isCommittee = isCommittee

        // View visibility and committee actions are changed only inside runOnUiThread, because
        // Retrofit callbacks may arrive on another thread.
        activity.runOnUiThread {
            activity.binding.ivEdit.visibility = if (isCommittee) View.VISIBLE else View.GONE
            activity.binding.btnEditPage.visibility = if (isCommittee) View.VISIBLE else View.GONE
            activity.updateCommitteeActions()
        }

        // This is the first of two checkDone calls on the success path; the second comes from
        // either outcome of the ancestors request below.
        checkDone(pending, familyData, prefaces, contributions, documentContributions, celebrities, ancestors, generations, memberTree, photos, committeePhotos, sourcePhotos, activity)
        // The ancestors request is sent only after family data has arrived and the detail check
        // has passed, using the activity's familyId and this callback's userId.
        RetrofitClient.api.photoAncestors(activity.familyId, userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val data = (response.body() as? Map<*, *>)?.get("data") as? Map<*, *>
                // Expects data.list. A missing list becomes empty, so ancestors is never left null
                // by a reply.
                ancestors.element = (data?.get("list") as? List<Map<String, Any?>>) ?: emptyList()
                checkDone(pending, familyData, prefaces, contributions, documentContributions, celebrities, ancestors, generations, memberTree, photos, committeePhotos, sourcePhotos, activity)
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                // On failure, ancestors keeps its earlier value, but checkDone is still called so
                // the count matches the success path.
                checkDone(pending, familyData, prefaces, contributions, documentContributions, celebrities, ancestors, generations, memberTree, photos, committeePhotos, sourcePhotos, activity)
            }
        })
    }
    override fun onFailure(call: Call<Any>, t: Throwable) {
        // Two calls mirror the success path: one for this request and one for the ancestors
        // request, which is never sent here.
        checkDone(pending, familyData, prefaces, contributions, documentContributions, celebrities, ancestors, generations, memberTree, photos, committeePhotos, sourcePhotos, activity)
        checkDone(pending, familyData, prefaces, contributions, documentContributions, celebrities, ancestors, generations, memberTree, photos, committeePhotos, sourcePhotos, activity)
    }
}
