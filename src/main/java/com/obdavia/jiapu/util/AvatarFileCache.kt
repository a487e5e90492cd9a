/*
 * Keeps one downscaled JPEG per user id in the app's private files directory, so a previously
 * saved avatar can be shown early. save shrinks and writes the bitmap, load decodes it, and clear
 * deletes it; all three resolve the path through fileOf and swallow every Throwable.
 */
package com.obdavia.jiapu.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File
import java.io.FileOutputStream

/**
 * 头像本地文件缓存：首屏可先显示上次保存的头像。
 * 写/读失败全静默，不影响主流程。
 */
object AvatarFileCache {
    private const val MAX_PX = 240
    private const val MAX_FILE_BYTES = 2 * 1024 * 1024

    private fun fileOf(ctx: Context, userId: Long): File {
        val dir = File(ctx.filesDir, "avatar_cache")
        // The folder is created on every lookup, including load and clear.
        if (!dir.exists()) dir.mkdirs()
        return File(dir, "avatar_$userId.jpg")
    }

    fun load(ctx: Context, userId: Long): Bitmap? {
        if (userId <= 0) return null
        return try {
            val f = fileOf(ctx, userId)
            // Empty files and files over 2 MiB are skipped and load returns null.
            if (!f.exists() || f.length() <= 0 || f.length() > MAX_FILE_BYTES) null
            else BitmapFactory.decodeFile(f.absolutePath)
        } catch (_: Throwable) { null }
    }

    fun save(ctx: Context, userId: Long, bitmap: Bitmap?) {
        if (userId <= 0 || bitmap == null || bitmap.isRecycled) return
        try {
            val scaled = scaleDown(bitmap, MAX_PX)
            val f = fileOf(ctx, userId)
            FileOutputStream(f).use { out -> scaled.compress(Bitmap.CompressFormat.JPEG, 88, out) }
            // Only a copy made by scaleDown is recycled; the caller's bitmap is left alone.
            if (scaled !== bitmap && !scaled.isRecycled) scaled.recycle()
        } catch (_: Throwable) { }
    }

    fun clear(ctx: Context, userId: Long) {
        try { fileOf(ctx, userId).delete() } catch (_: Throwable) { }
    }

    private fun scaleDown(src: Bitmap, maxPx: Int): Bitmap {
        val w = src.width; val h = src.height
        if (w <= 0 || h <= 0 || maxOf(w, h) <= maxPx) return src
        // A 480x360 bitmap scales by 0.5 to 240x180; a 200x150 one is returned as is.
        val s = maxPx.toFloat() / maxOf(w, h)
        return Bitmap.createScaledBitmap(src,
            (w * s).toInt().coerceAtLeast(1), (h * s).toInt().coerceAtLeast(1), true)
    }
}
