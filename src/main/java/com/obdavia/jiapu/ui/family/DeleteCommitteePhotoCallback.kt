/*
 * Shows the outcome of deleting the committee group photo as a UI-thread toast, and reloads the
 * page only after a success.
 */
package com.obdavia.jiapu.ui.family

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** 删除编委会合影回调 */
class DeleteCommitteePhotoCallback(private val activity: BookTestActivity) : Callback<Any> {
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        // Success only when the body is a map whose numeric code equals 200; any other body shape,
        // including null, counts as a failure.
        val ok = (response.body() as? Map<*, *>)?.get("code")?.let { (it as? Number)?.toInt() } == 200
        activity.runOnUiThread {
            if (ok) { activity.toast("已删除编委会合影"); activity.loadDataAndRender() } else activity.toast("删除失败")
        }
    }
    override fun onFailure(call: Call<Any>, t: Throwable) { activity.runOnUiThread { activity.toast("网络错误：${t.message}") } }
}
