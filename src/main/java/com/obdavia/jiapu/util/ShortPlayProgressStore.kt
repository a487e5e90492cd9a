/*
 * Keeps a per-episode resume position, in milliseconds, in a private preferences file. save stores
 * only positions above zero, and get returns 0 when nothing is stored. clearIfFinished deletes the
 * entry once playback is within three seconds of the duration.
 */
package com.obdavia.jiapu.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 短剧分集观看进度（本地 SharedPreferences）。
 *
 * 记录每个视频+分集的播放位置，退出后再次进入可接着上次观看继续播放；
 * 看完（播放到结尾 ≤3 秒）则清除记录。按集独立记忆。
 */
object ShortPlayProgressStore {

    private const val PREF = "short_play_progress"

    private fun sp(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Keys use the URL's hashCode, so two URLs with equal hashes share one position for the same
     * episode number.
     */
    private fun key(videoUrl: String, episodeNo: Int) =
        "${videoUrl.hashCode()}_${episodeNo}"

    /** 记录当前播放位置（毫秒）。 */
    fun save(ctx: Context, videoUrl: String, episodeNo: Int, positionMs: Long) {
        if (videoUrl.isEmpty()) return
        if (positionMs <= 0) return
        try {
            sp(ctx).edit().putLong(key(videoUrl, episodeNo), positionMs).apply()
        } catch (_: Exception) { }
    }

    /** 获取已记录的播放位置（毫秒），没有则返回 0。 */
    fun get(ctx: Context, videoUrl: String, episodeNo: Int): Long {
        if (videoUrl.isEmpty()) return 0L
        return try {
            sp(ctx).getLong(key(videoUrl, episodeNo), 0L)
        } catch (_: Exception) {
            0L
        }
    }

    /** 看完（播放到结尾附近）清除进度。 */
    fun clearIfFinished(ctx: Context, videoUrl: String, episodeNo: Int, durationMs: Long, positionMs: Long) {
        if (durationMs <= 0) return
        // Example: duration 60000 and position 57500 leave 2500, so the entry is removed, while
        // position 56000 leaves 4000 and the entry stays. A duration of zero or below never clears
        // anything.
        if (durationMs - positionMs <= 3000) {
            try {
                sp(ctx).edit().remove(key(videoUrl, episodeNo)).apply()
            } catch (_: Exception) { }
        }
    }
}
