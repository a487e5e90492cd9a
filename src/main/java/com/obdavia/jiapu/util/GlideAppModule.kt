/*
 * Sets app-wide Glide defaults. Requests are sized from the screen and decoded as ARGB_8888, the
 * memory cache and bitmap pool scale with the device memory class, and the disk cache lives in
 * internal cache storage.
 */
package com.obdavia.jiapu.util

import android.app.ActivityManager
import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.module.GlideModule
import com.bumptech.glide.request.RequestOptions

/**
 * 项目级 Glide 配置。
 */
class GlideAppModule : GlideModule {

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // 全局 downsample：限制默认解码尺寸
        val dm = context.resources.displayMetrics
        // Width is at least 720, and height is 1.2 times the screen height but at least 1280. For
        // a 1080x2400 screen this gives 1080x2880; for 600x1024 it gives 720x1280.
        val maxW = dm.widthPixels.coerceAtLeast(720)
        val maxH = (dm.heightPixels * 1.2F).toInt().coerceAtLeast(1280)

        val options = RequestOptions()
            .override(maxW, maxH)
            .downsample(DownsampleStrategy.CENTER_OUTSIDE)
            .format(DecodeFormat.PREFER_ARGB_8888)
            .disallowHardwareConfig()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .encodeQuality(88)

        builder.setDefaultRequestOptions(options)

        // ===== 内存缓存 + BitmapPool 调优 =====
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // memoryClass is in megabytes, and 128 is assumed when ActivityManager is unavailable.
        // With a memory class of 256, the memory cache gets 40265318 bytes and the pool gets
        // 26843545 bytes.
        val totalMb = (am?.memoryClass ?: 128).toLong()

        // MemoryCache：占内存等级的 15%
        val memoryCacheSize = totalMb * 15L * 1024 * 1024 / 100
        // BitmapPool：占内存等级的 10%
        val bitmapPoolSize = totalMb * 10L * 1024 * 1024 / 100

        builder.setMemoryCache(LruResourceCache(memoryCacheSize))
        builder.setBitmapPool(LruBitmapPool(bitmapPoolSize))

        // ===== 磁盘缓存上限 250MB =====
        val diskCacheSize = 250L * 1024 * 1024
        // The factory caps the disk cache at 250 MiB.
        val diskCacheFactory = InternalCacheDiskCacheFactory(context, diskCacheSize)
        builder.setDiskCache(diskCacheFactory)
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {}
}
