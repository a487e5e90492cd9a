package com.obdavia.jiapu.util

import android.graphics.Bitmap
import android.util.LruCache

/**
 * 族谱树头像的内存缓存（按头像地址），FamilyTreeView 绘制时读取。
 */
object TreeAvatarCache {

    /** Sized in kilobytes: an eighth of the VM's maximum heap. */
    private val cache = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()
    ) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    fun get(url: String): Bitmap? = cache.get(url)

    /** The tree screens fill it as they load their members' avatars. */
    fun put(url: String, bitmap: Bitmap) {
        cache.put(url, bitmap)
    }
}
