/*
 * Hands out one video cache for the whole process, built on first use in the video_cache folder
 * under the app's cache directory and trimmed by least-recently-used eviction once it exceeds
 * MAX_BYTES. getCache first reads the volatile field without locking, then checks it again under
 * the lock before building.
 */
package com.obdavia.jiapu.util

import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * 视频播放共享缓存：整个进程只有一个 SimpleCache（同一目录只能有一个实例）。
 */
object VideoCacheManager {

    private const val MAX_BYTES = 512L * 1024 * 1024

    @Volatile
    private var cache: SimpleCache? = null

    fun getCache(): Cache {
        cache?.let { return it }
        // The second check inside the lock stops two threads that both saw null from opening two
        // SimpleCache instances on the same folder.
        return synchronized(this) {
            cache ?: run {
                val ctx = MyApp.context
                val dir = File(ctx.cacheDir, "video_cache")
                SimpleCache(dir, LeastRecentlyUsedCacheEvictor(MAX_BYTES), StandaloneDatabaseProvider(ctx))
                    .also { cache = it }
            }
        }
    }
}
