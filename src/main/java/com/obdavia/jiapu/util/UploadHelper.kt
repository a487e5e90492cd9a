/*
 * Reads a picked content Uri into memory on one background thread, picks a media type and file
 * name, and sends the bytes as a multipart "file" part to either the image or the audio upload
 * call. The bytes are wrapped in a request body that reports the percentage written to
 * UploadProgress. Each result is delivered to the caller's callback through a main-looper handler.
 * A response counts as success only when its body is a map whose code equals 200.0 and whose
 * data.url is a non-empty string.
 */
package com.obdavia.jiapu.util

import com.obdavia.jiapu.network.enqueue
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.obdavia.jiapu.network.RetrofitClient
import java.util.concurrent.Executors
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.BufferedSink
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Uploads a picked content [Uri] to the backend as multipart field "file", using bytes read
 * through the ContentResolver.
 *
 * Callbacks are posted to the main thread for direct UI updates.
 */
object UploadHelper {
    /**
     * Every onSuccess and onError call is posted through this handler, so callers can touch views
     * directly.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Single background worker so reading the picked file never blocks the main thread. */
    private val ioExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "upload-io").apply { isDaemon = true }
    }

    fun upload(
        context: Context,
        uri: Uri,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        uploadInternal(context, uri, isAudio = false, onSuccess = onSuccess, onError = onError)
    }

    /**
     * Uploads a picked audio file through the audio upload endpoint; a non-audio MIME type is
     * sent as "audio/mp4".
     */
    fun uploadAudio(
        context: Context,
        uri: Uri,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        uploadInternal(context, uri, isAudio = true, onSuccess = onSuccess, onError = onError)
    }

    private fun uploadInternal(
        context: Context,
        uri: Uri,
        isAudio: Boolean,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // The background task uses the application context rather than the passed context for all
        // ContentResolver access.
        val app = context.applicationContext
        val kind = if (isAudio) "语音" else "图片"
        // Starts the upload progress indicator; it is ended on every result path.
        val token = UploadProgress.begin(context, kind)
        ioExecutor.execute {
            val bytes: ByteArray
            val mediaType: String
            try {
                val rawType = app.contentResolver.getType(uri)
                // For audio, any missing or non-audio type becomes "audio/mp4": "video/mp4" gives
                // "audio/mp4". For images, a null type becomes "image/jpeg" and any other type is
                // kept unchanged.
                mediaType = if (isAudio && (rawType == null || !rawType.startsWith("audio/"))) {
                    "audio/mp4"
                } else {
                    rawType ?: "image/jpeg"
                }
                // A null stream from openInputStream reports an error and stops before any request
                // is built.
                bytes = app.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: run {
                    postError(onError, "无法打开文件", token)
                    return@execute
                }
            } catch (oom: OutOfMemoryError) {
                // This is caught separately because OutOfMemoryError is an Error, not an
                // Exception. readBytes holds the whole file in memory at once.
                postError(onError, "图片过大，请先压缩后再上传", token)
                return@execute
            } catch (e: Exception) {
                postError(onError, "读取文件失败：${e.message}", token)
                return@execute
            }
            // An empty file is rejected here, so the request body below always writes at least one
            // chunk.
            if (bytes.isEmpty()) {
                postError(onError, "文件内容为空", token)
                return@execute
            }

            // The lookup ignores case, so "image/PNG" gives "upload.png". An unlisted type such as
            // "application/pdf" gives "upload.jpg".
            val fileName = "upload${extensionFor(mediaType)}"
            val filePart = MultipartBody.Part.createFormData("file", fileName,
                ProgressBytesBody(bytes, mediaType.toMediaType()) { UploadProgress.progress(it) }
            )
            val call = if (isAudio) RetrofitClient.api.uploadAudio(filePart)
                       else RetrofitClient.api.uploadImage(filePart)

            call.enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    @Suppress("UNCHECKED_CAST")
                    val body = response.body() as? Map<Any?, Any?>
                    val code = body?.get("code")
                    // The comparison is with the Double 200.0, so a code held as the Int 200 would
                    // not match and would take the failure branch.
                    if (body != null && code == 200.0) {
                        val data = body["data"] as? Map<Any?, Any?>
                        val url = data?.get("url") as? String ?: ""
                        // The indicator ends before the callback is posted, on both the non-empty
                        // and the empty url branches.
                        UploadProgress.end(token)
                        if (url.isNotEmpty()) {
                            mainHandler.post { onSuccess(url) }
                        } else {
                            mainHandler.post { onError("服务端未返回文件地址") }
                        }
                    } else {
                        // When the body is missing or carries no msg, the generic failure text is
                        // used.
                        val msg = body?.get("msg")?.toString() ?: "上传失败"
                        postError(onError, msg, token)
                    }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    postError(onError, "网络错误：${t.message}", token)
                }
            })
        }
    }

    /**
     * This ends the progress token first and then posts the message, so no error path leaves the
     * indicator running.
     */
    private fun postError(onError: (String) -> Unit, msg: String, token: Int) {
        UploadProgress.end(token)
        mainHandler.post { onError(msg) }
    }

    /**
     * "audio/aac" is sent with the ".m4a" extension, the same as the MP4 audio types.
     */
    private fun extensionFor(mediaType: String): String = when (mediaType.lowercase()) {
        "image/jpeg" -> ".jpg"
        "image/png" -> ".png"
        "image/webp" -> ".webp"
        "image/gif" -> ".gif"
        "audio/mpeg" -> ".mp3"
        "audio/mp4", "audio/m4a", "audio/x-m4a" -> ".m4a"
        "audio/aac" -> ".m4a"
        "audio/wav", "audio/x-wav" -> ".wav"
        "audio/ogg" -> ".ogg"
        "audio/opus" -> ".opus"
        "audio/amr", "audio/3gpp" -> ".amr"
        "video/mp4" -> ".mp4"
        "video/quicktime" -> ".mov"
        "video/x-msvideo" -> ".avi"
        "video/webm" -> ".webm"
        else -> ".jpg"
    }

    /**
     * A RequestBody that writes a byte array to the sink in chunks, invoking [onProgress] with
     * the overall percentage whenever it changes.
     */
    private class ProgressBytesBody(
        private val bytes: ByteArray,
        private val mediaType: MediaType,
        private val onProgress: (Int) -> Unit
    ) : RequestBody() {
        override fun contentType(): MediaType = mediaType
        override fun contentLength(): Long = bytes.size.toLong()

        override fun writeTo(sink: BufferedSink) {
            val total = bytes.size
            // Example: 150000 bytes are written as 65536, 65536 and 18928 bytes, which reports 43,
            // 87 and 100 percent.
            val chunk = 64 * 1024
            var written = 0
            var lastPct = -1
            while (written < total) {
                val n = minOf(chunk, total - written)
                sink.write(bytes, written, n)
                written += n
                if (total > 0) {
                    val pct = (written * 100 / total).coerceIn(0, 100)
                    // Tracking lastPct means a percentage is reported only once, even when several
                    // chunks round to the same value.
                    if (pct != lastPct) { onProgress(pct); lastPct = pct }
                }
            }
            // The flush runs once after the last chunk, not after each write.
            sink.flush()
        }
    }
}
