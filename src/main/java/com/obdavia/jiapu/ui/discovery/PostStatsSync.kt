/*
 * Registers an activity-result launcher that unpacks the returned Intent into a post id, comment
 * and like counts, and optional collected and liked flags. These are passed to the caller's
 * callback.
 */
package com.obdavia.jiapu.ui.discovery

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

/**
 * 详情页回传最新统计值的统一结构。
 *
 * 用法：
 * ```
 * private val detailLauncher = PostStatsSync.launcherFor(this) { id, c, l, collected, liked ->
 *     adapter.updateStats(id, c, l, collected, liked)
 * }
 * ```
 * 列表项点击后 `detailLauncher.launch(Intent(...))`，回来后自动更新 Adapter。
 */
object PostStatsSync {
    /**
     * This must run while the host is being constructed, for example as a property initializer,
     * because registerForActivityResult is not allowed once the host has started.
     */
    fun launcherFor(
        host: ActivityResultCaller,
        onResult: (Long, Int, Int, Boolean?, Boolean?) -> Unit
    ): ActivityResultLauncher<Intent> =
        host.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            parse(r, onResult)
        }

    private fun parse(r: ActivityResult, onResult: (Long, Int, Int, Boolean?, Boolean?) -> Unit) {
        if (r.resultCode != Activity.RESULT_OK) return
        val data = r.data ?: return
        val id = data.getLongExtra("postId", 0)
        // Results without a positive postId are dropped. Missing counts arrive as -1, and absent
        // flags arrive as null, so the callback can tell them apart from false.
        if (id <= 0) return
        val c = data.getIntExtra("commentCount", -1)
        val l = data.getIntExtra("likeCount", -1)
        val collected = if (data.hasExtra("collected")) data.getBooleanExtra("collected", false) else null
        val liked = if (data.hasExtra("liked")) data.getBooleanExtra("liked", false) else null
        onResult(id, c, l, collected, liked)
    }
}
