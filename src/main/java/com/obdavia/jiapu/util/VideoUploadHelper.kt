/*
 * Copies a picked video from a content Uri into a cache file on a background thread, then uploads
 * it as a multipart part named "file" and reports progress, success or failure to the caller.
 * Copying fills the first 10% of progress and the upload body fills 10–100%. Every callback is
 * posted through one main-looper Handler. The temporary copy is deleted once the request responds
 * or fails, or when an exception is thrown. The Uri-only overload wraps the progress overload,
 * opening an UploadProgress handle and closing it on either outcome.
 */
package com.obdavia.jiapu.util

import com.obdavia.jiapu.network.enqueue
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.obdavia.jiapu.network.RetrofitClient
import java.io.File
import java.io.FileOutputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.BufferedSink
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** 视频上传：先复制到缓存目录，再以 multipart 上传，并回调进度。 */
object VideoUploadHelper {

    /**
     * Every progress, success and error callback is posted through this handler so it runs on the
     * main thread, whatever thread produced it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 默认通过 [UploadProgress] 显示进度；需自行处理进度时用带 [onProgress] 的重载。 */
    fun upload(
        context: Context,
        uri: Uri,
        onSuccess: (url: String) -> Unit,
        onError: (message: String) -> Unit
    ) {
        // This handle is passed to UploadProgress.end on both the success and the error path, so
        // it is closed whichever way the upload finishes.
        val notif = UploadProgress.begin(context, "视频")
        upload(
            context, uri,
            onProgress = { pct -> UploadProgress.progress(pct) },
            onSuccess = { url -> UploadProgress.end(notif); onSuccess(url) },
            onError = { msg -> UploadProgress.end(notif); onError(msg) }
        )
    }

    /**
     * @param onProgress 0–100。本地复制记满 10%，多段上传期间占 10–100%。
     *                   在主线程回调。
     */
    fun upload(
        context: Context,
        uri: Uri,
        onProgress: (pct: Int) -> Unit,
        onSuccess: (url: String) -> Unit,
        onError: (message: String) -> Unit
    ) {
        // The copy and the request setup run on a new thread, so the caller's thread is not
        // blocked by file I/O.
        Thread {
            var tempFile: File? = null
            try {
                val resolver = context.contentResolver
                // A null MIME type falls back to video/mp4, and that value is also the media type
                // sent with the upload body.
                val mime = resolver.getType(uri) ?: "video/mp4"
                val ext = when {
                    mime.contains("mp4") -> ".mp4"
                    mime.contains("quicktime") -> ".mov"
                    else -> ".mp4"
                }
                val tmp = File(context.cacheDir, "upload_video_${System.currentTimeMillis()}$ext")
                tempFile = tmp

                // statSize is the source length for the copy percentage; it stays 0 when no
                // descriptor opens, and then the loop below reports no per-chunk progress.
                val totalBytes = resolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: 0L

                resolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(tmp).use { output ->
                        val buf = ByteArray(64 * 1024)
                        var read: Int
                        var copied = 0L
                        while (input.read(buf).also { read = it } != -1) {
                            output.write(buf, 0, read)
                            copied += read
                            if (totalBytes > 0) {
                                // Maps copied bytes onto 0–10, e.g. 30 MB copied of 60 MB gives
                                // 300/60 = 5.
                                val readPct = (copied * 10 / totalBytes).toInt().coerceIn(0, 10)
                                postProgress(onProgress, readPct)
                            }
                        }
                    }
                } ?: run {
                    // A null input stream ends the thread here with an error, and no request is
                    // sent.
                    postError(onError, "无法读取视频")
                    return@Thread
                }
                // Sent unconditionally, so the copy stage still reports 10 when the size was
                // unknown.
                postProgress(onProgress, 10)

                val mediaType = mime.toMediaType()
                // Scales the body's 0–100 into 10–100, e.g. writePct 50 gives 10 + 450/10 = 55 and
                // writePct 100 gives 100.
                val progressBody = ProgressRequestBody(tmp, mediaType) { writePct ->
                    postProgress(onProgress, (10 + writePct * 9 / 10).coerceIn(10, 100))
                }
                val part = MultipartBody.Part.createFormData("file", tmp.name, progressBody)
                RetrofitClient.api.uploadVideo(part).enqueue(object : Callback<Any> {
                    override fun onResponse(call: Call<Any>, response: Response<Any>) {
                        try { tmp.delete() } catch (_: Exception) {}
                        val body = response.body() as? Map<*, *>
                        // The code is compared with the Double 200.0, so a numeric code only
                        // matches when the parsed body holds it as a Double.
                        if (body != null && body["code"] == 200.0) {
                            val data = (body["data"] as? Map<*, *>)
                            // A success response with no string url still calls onSuccess, with
                            // "".
                            val url = data?.get("url") as? String ?: ""
                            // Posted before onSuccess on the same handler, so the caller sees 100
                            // before the success callback.
                            postProgress(onProgress, 100)
                            mainHandler.post { onSuccess(url) }
                        } else {
                            val msg = body?.get("msg")?.toString() ?: "上传失败"
                            postError(onError, msg)
                        }
                    }

                    override fun onFailure(call: Call<Any>, t: Throwable) {
                        try { tmp.delete() } catch (_: Exception) {}
                        postError(onError, "网络错误：${t.message}")
                    }
                })
            } catch (e: Exception) {
                // tempFile is read here instead of tmp because the exception may happen before tmp
                // exists.
                try { tempFile?.delete() } catch (_: Exception) {}
                postError(onError, "读取视频失败：${e.message}")
            }
        }.start()
    }

    /**
     * Clamps to 0–100 before posting, so callers never receive an out-of-range value.
     */
    private fun postProgress(cb: (Int) -> Unit, pct: Int) {
        mainHandler.post { cb(pct.coerceIn(0, 100)) }
    }

    private fun postError(cb: (String) -> Unit, msg: String) {
        mainHandler.post { cb(msg) }
    }

    /**
     * Streams the file into the request in 64 KiB chunks and reports whole percentages of bytes
     * written. contentLength is the file length, so the declared size matches the bytes that
     * writeTo sends.
     */
    private class ProgressRequestBody(
        private val file: File,
        private val mediaType: MediaType,
        private val onProgress: (Int) -> Unit
    ) : RequestBody() {
        override fun contentType(): MediaType = mediaType
        override fun contentLength(): Long = file.length()
        override fun writeTo(sink: BufferedSink) {
            val total = file.length()
            var written = 0L
            // Starting at -1 lets the first chunk always report, and later chunks report only when
            // the whole percentage changes.
            var lastPct = -1
            file.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                var n: Int
                while (input.read(buf).also { n = it } != -1) {
                    sink.write(buf, 0, n)
                    written += n
                    if (total > 0) {
                        // e.g. 640 KiB written of a 6400 KiB file gives 10.
                        val pct = (written * 100 / total).toInt().coerceIn(0, 100)
                        if (pct != lastPct) {
                            lastPct = pct
                            onProgress(pct)
                        }
                    }
                }
            }
            sink.flush()
        }
    }
}
