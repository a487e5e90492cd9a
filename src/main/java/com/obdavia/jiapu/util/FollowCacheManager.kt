/*
 * Holds an in-memory set of the ids of users the current user follows. load fills it from the
 * backend, and addLocal and removeLocal adjust it locally. Pages read it through isFollowing, and
 * the state lives in this object for the whole process.
 */
package com.obdavia.jiapu.util

import com.obdavia.jiapu.network.enqueue
import com.obdavia.jiapu.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 关注关系缓存，供各页面共享。
 */
object FollowCacheManager {

    private val followingIds = mutableSetOf<Long>()

    /** 是否已加载 */
    var loaded = false
    private var currentUserId = 0L

    /** 从后端加载关注列表（best-effort；userId 无效时清空缓存） */
    fun load(userId: Long, onDone: () -> Unit = {}) {
        if (userId <= 0L) {
            followingIds.clear()
            currentUserId = 0L
            loaded = false
            onDone()
            return
        }
        // Recorded before the request is sent, so a response for an older userId, or one that
        // arrives after clear, fails the userId == currentUserId check and is dropped.
        currentUserId = userId
        RetrofitClient.api.followingIds(userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                // The code expects numbers in the parsed map to be Double, so it compares code
                // with 200.0. Any other outcome leaves the cache unchanged.
                if (body != null && body["code"] == 200.0 && userId == currentUserId) {
                    val d = body["data"] as? Map<*, *> ?: run { onDone(); return }
                    val list = d["ids"] as? List<*> ?: emptyList<Any>()
                    followingIds.clear()
                    // Ids that are not Double or are not positive are dropped; for example, [3.0,
                    // 0.0, "x"] keeps only 3.
                    list.forEach { (it as? Double)?.toLong()?.let { id -> if (id > 0) followingIds.add(id) } }
                    loaded = true
                }
                // onDone runs on every path, including errors and stale responses.
                onDone()
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) { onDone() }
        })
    }

    /** 清空缓存 */
    fun clear() {
        followingIds.clear()
        loaded = false
        currentUserId = 0L
    }

    /** 判断是否已关注 */
    fun isFollowing(targetUserId: Long): Boolean = followingIds.contains(targetUserId)

    /** 本地新增关注 */
    fun addLocal(targetUserId: Long) { followingIds.add(targetUserId) }

    /** 本地移除关注 */
    fun removeLocal(targetUserId: Long) { followingIds.remove(targetUserId) }
}
