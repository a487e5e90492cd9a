/*
 * Turns relative image paths into absolute URLs. For hosts in QINIU_HOSTS only, it also appends an
 * imageView2 resize parameter whose size is rounded up to 100-pixel steps.
 */
package com.obdavia.jiapu.util

import android.net.Uri

/** 图片地址补全 + 七牛 imageView2 动态缩略 */
object ImageUrlHelper {
    private const val SIZE_MIN = 100
    private const val SIZE_MAX = 1600
    private const val SIZE_STEP = 100

    // 启用 imageView2 缩略的七牛域名；OSS 域名暂走原图
    private val QINIU_HOSTS = setOf("qny2.media.example")
    private val OSS_HOSTS = setOf("oss.media.example")

    fun fix(url: String?): String {
        if (url.isNullOrEmpty()) return ""
        // Absolute http or https URLs pass through unchanged. Anything else is appended to the
        // mapped server base with its trailing slash removed, so the path should start with a
        // slash.
        return if (url.startsWith("http://") || url.startsWith("https://")) url
        else com.obdavia.jiapu.network.ServerHost.map("https://api2.media.example/").trimEnd('/') + url
    }

    /** 通用缩放：宽度按 quantize 量化 */
    fun thumb(url: String?, widthPx: Int): String =
        withQiniuParam(url, "imageView2/2/w/${quantize(widthPx)}")

    /** 正方形裁剪（头像/缩略用） */
    fun avatar(url: String?, sizePx: Int): String {
        val d = quantize(sizePx)
        return withQiniuParam(url, "imageView2/1/w/$d/h/$d")
    }

    private fun withQiniuParam(url: String?, param: String): String {
        val fixed = fix(url)
        if (fixed.isEmpty()) return ""
        // 已经带处理参数的不动（避免双处理）；非七牛直链的不动
        if (fixed.contains("imageView2/")
            || fixed.contains("imageMogr2/")
            || fixed.contains("x-oss-process=")
            || fixed.contains("vframe/")
        ) return fixed

        val host = try { Uri.parse(fixed).host?.lowercase() ?: "" } catch (_: Exception) { "" }
        return if (host in QINIU_HOSTS) {
            // Uses & when a query already exists; for example, a.jpg?v=1 becomes
            // a.jpg?v=1&imageView2/2/w/300.
            fixed + (if (fixed.contains('?')) "&" else "?") + param
        } else {
            // OSS 及其它域名暂走原图
            fixed
        }
    }

    /** 按 100px 粒度量化（范围钳到 100-1600） */
    private fun quantize(px: Int): Int =
        (((px + SIZE_STEP - 1) / SIZE_STEP) * SIZE_STEP).coerceIn(SIZE_MIN, SIZE_MAX)
}
