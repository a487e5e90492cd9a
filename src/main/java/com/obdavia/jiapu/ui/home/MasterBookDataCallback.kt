/*
 * Loads the master record into MasterBookActivity. It stores the data map, takes the name and
 * committee flag from it, and shows the edit button only for committee members. Like its sibling
 * callbacks, it then passes the shared Ref holders to MasterBookActivity.checkDone, on failure as
 * well.
 */
package com.obdavia.jiapu.ui.home

import android.view.View
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MasterBookDataCallback(
    private val activity: MasterBookActivity,
    private val pending: Ref.IntRef,
    private val newsText: Ref.ObjectRef<String>,
    private val newsImages: Ref.ObjectRef<String>,
    private val mergedPreface: Ref.ObjectRef<String>,
    private val generationRowsJson: Ref.ObjectRef<String>,
    private val patriarchText: Ref.ObjectRef<String>,
    private val patriarchImages: Ref.ObjectRef<String>,
    private val celebritiesText: Ref.ObjectRef<String>,
    private val celebritiesImages: Ref.ObjectRef<String>,
    private val celebritiesRowsJson: Ref.ObjectRef<String>,
    private val generations: Ref.ObjectRef<List<Map<String, Any?>>>
) : Callback<Any> {

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        val res = response.body() as Map<*, *>?
        activity.masterData = res?.get("data") as? Map<String, Any?>
        val n = activity.masterData?.get("name") as? String ?: ""
        // An empty or absent name keeps the previous masterName.
        if (n.isNotEmpty()) activity.masterName = n
        val data = activity.masterData
        // Anything other than a Boolean true counts as not committee.
        activity.isCommittee = (data?.get("isCommittee") as? Boolean) ?: false
        // The visibility change is posted with runOnUiThread so that it runs on the main thread.
        activity.runOnUiThread {
            activity.binding.btnEditPage.visibility =
                if (activity.isCommittee) View.VISIBLE else View.GONE
        }
        MasterBookActivity.checkDone(pending, newsText, newsImages, activity, mergedPreface,
            generationRowsJson, patriarchText, patriarchImages, celebritiesText, celebritiesImages, celebritiesRowsJson, generations)
    }

    override fun onFailure(call: Call<Any>, t: Throwable) {
        MasterBookActivity.checkDone(pending, newsText, newsImages, activity, mergedPreface,
            generationRowsJson, patriarchText, patriarchImages, celebritiesText, celebritiesImages, celebritiesRowsJson, generations)
    }
}
