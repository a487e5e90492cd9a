/*
 * Builds content Uris that camera captures can write into, inside the app cache.
 */
package com.obdavia.jiapu.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * 图片选择工具类。
 *
 * - 相机拍照 URI 统一走 FileProvider。
 */
class ImagePickerHelper(private val context: Context) {

    /**
     * 生成相机拍照保存的 content Uri。
     *
     * 文件位于 cacheDir/images 目录，通过 FileProvider 暴露。
     */
    fun createCameraUri(): Uri {
        val cacheDir = File(context.cacheDir, "images")
        if (!cacheDir.exists()) cacheDir.mkdirs()
        // Only the path is chosen here, named by the current millisecond; whoever receives the Uri
        // writes the file. getUriForFile needs a FileProvider under packageName plus
        // ".fileprovider" that covers this directory.
        val imageFile = File(cacheDir, "camera_${System.currentTimeMillis()}.jpg")
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            imageFile
        )
    }
}
