/*
 * Decodes image bytes into a downsampled Bitmap in two passes: a bounds-only pass fills
 * outWidth/outHeight, calculateInSampleSize turns those and the requested size into a power-of-two
 * factor, and a second pass decodes pixels with that factor and the chosen config. Decode failures
 * yield null instead of throwing.
 */
package com.obdavia.jiapu.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * 图片安全解码：两遍解码 + inSampleSize 采样。
 */
object BitmapDecodeHelper {

    /**
     * 从原始字节解码带采样的 Bitmap。失败返回 null 不抛异常。
     *
     * @param bytes 原始文件字节
     * @param reqWidth 期望最大边宽
     * @param reqHeight 期望最大边高
     * @param rgb565 true 用 565 模式（byte 减半，适合 JPEG 无透明）；false 用 ARGB_8888
     */
    fun decodeSampled(
        bytes: ByteArray?,
        reqWidth: Int,
        reqHeight: Int = reqWidth,
        rgb565: Boolean = false,
    ): Bitmap? {
        if (bytes == null || bytes.isEmpty()) return null
        // 第一遍：只读尺寸
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) }
        // If the bounds pass could not read any dimensions, the bytes are not a decodable image,
        // so the full decode is skipped.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null

        // 采样
        val decodeOpts = BitmapFactory.Options().apply {
            inSampleSize = calculateInSampleSize(opts.outWidth, opts.outHeight, reqWidth, reqHeight)
            inPreferredConfig = if (rgb565) Bitmap.Config.RGB_565 else Bitmap.Config.ARGB_8888
        }
        return runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOpts) }.getOrNull()
    }

    /** 根据原始尺寸 + 目标尺寸算 inSampleSize（2的指数级降采样上限） */
    fun calculateInSampleSize(srcWidth: Int, srcHeight: Int, reqWidth: Int, reqHeight: Int): Int {
        if (reqWidth <= 0 || reqHeight <= 0) return 1
        var inSampleSize = 1
        var w = srcWidth
        var h = srcHeight
        // Each round halves both sides and doubles the factor only while both halves still reach
        // the request; e.g. 4000x3000 with a 1000x1000 request gives 2, because the next halving
        // leaves a height of 750.
        while (true) {
            w /= 2
            if (w < reqWidth) break
            h /= 2
            if (h < reqHeight) break
            inSampleSize *= 2
        }
        return inSampleSize
    }
}
