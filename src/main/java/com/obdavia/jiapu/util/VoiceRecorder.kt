/*
 * Records microphone audio to an AAC .m4a file in the cache "voice" folder and hands back the file
 * with its length in whole seconds. start sets recorder, file and start time together, and each
 * later call reads them. stop keeps only non-empty recordings of at least MIN_DURATION_SEC; cancel
 * and releaseQuietly delete the file. isRecording is true exactly while a recorder is held.
 */
package com.obdavia.jiapu.util

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * 语音录制辅助，输出 **MP4 + AAC**（扩展名 `.m4a`）。
 *
 * [start] 开始录制，[stop] 结束并返回 [Result]（本地文件和录制时长，秒），[cancel] 取消录制。
 */
class VoiceRecorder(private val context: Context) {

    /**
     * 录制结果。
     * @param file 录音文件（MP4/AAC，`.m4a`）。
     * @param durationSec 录制时长（秒），不超过 [MAX_DURATION_SEC]。
     */
    data class Result(val file: File, val durationSec: Int)

    private var recorder: MediaRecorder? = null
    /** 当前正在录制的文件（停止 / 取消后清空） */
    private var currentFile: File? = null
    /** 本次录制开始的时间戳（毫秒）。 */
    private var startTimeMs: Long = 0L

    companion object {
        /** 录音最长时长（秒）。录制超过此时长后调用 [stop] 会被归一到这里。 */
        const val MAX_DURATION_SEC = 60
        /** 最短录制时长（秒）。短于此时长的录制在 [stop] 中丢弃。 */
        const val MIN_DURATION_SEC = 1
    }

    fun isRecording(): Boolean = recorder != null

    /**
     * 开始录制。成功返回 true，失败返回 false。
     * 调用前需具备麦克风权限（RECORD_AUDIO）。
     */
    fun start(): Boolean {
        // 确保之前的状态清干净
        releaseQuietly()
        val dir = File(context.cacheDir, "voice").apply { if (!exists()) mkdirs() }
        // MP4/AAC 容器。
        val file = File(dir, "rec_${System.currentTimeMillis()}.m4a")
        // From API 31 the recorder is built with the context; older versions use the deprecated
        // no-argument constructor.
        val r: MediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION") MediaRecorder()
        }
        return try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // Mono 16 kHz at 32 kbps keeps files small: a 60-second clip is about 240 KB of audio
            // data.
            r.setAudioSamplingRate(16000)
            r.setAudioChannels(1)
            r.setAudioEncodingBitRate(32000)
            r.setOutputFile(file.absolutePath)
            r.prepare()
            r.start()
            recorder = r
            currentFile = file
            startTimeMs = System.currentTimeMillis()
            true
        } catch (e: Exception) {
            // On failure the half-set-up recorder and its file are dropped, and the state stays
            // "not recording".
            try { r.release() } catch (_: Exception) {}
            file.delete()
            recorder = null
            currentFile = null
            false
        }
    }

    /**
     * 停止录制；成功时返回 [Result]。
     * 停止失败、文件为空或时长短于 [MIN_DURATION_SEC] 时删除文件并返回 null。
     */
    fun stop(): Result? {
        val r = recorder ?: return null
        val file = currentFile
        // The duration is taken before the recorder stops, and integer division truncates it, e.g.
        // 1999 ms counts as 1 second.
        val elapsed = elapsedSeconds()
        recorder = null
        currentFile = null
        return try {
            r.stop()
            try { r.release() } catch (_: Exception) {}
            if (file != null && file.exists() && file.length() > 0) {
                // e.g. a 0.8-second tap gives 0 seconds and is discarded. A 75-second recording is
                // returned as 60 by the cap below.
                if (elapsed < MIN_DURATION_SEC) {
                    // 短录制直接丢弃
                    file.delete()
                    return null
                }
                Result(file, elapsed.coerceAtMost(MAX_DURATION_SEC))
            } else {
                file?.delete()
                null
            }
        } catch (e: Exception) {
            // A failing stop() usually means no valid data was written, so the file is deleted and
            // null is returned.
            try { r.release() } catch (_: Exception) {}
            file?.delete()
            null
        }
    }

    /** 取消录制，删除临时文件。 */
    fun cancel() {
        // State is cleared before the recorder is stopped, so isRecording is already false if stop
        // throws.
        val r = recorder
        val file = currentFile
        recorder = null
        currentFile = null
        if (r != null) {
            try { r.stop() } catch (_: Exception) {}
        }
        try { r?.release() } catch (_: Exception) {}
        file?.delete()
    }

    /** 当前已录制时长（秒）。未开始录制时返回 0。 */
    fun elapsedSeconds(): Int {
        // Without a start time this returns 0; the value is whole seconds since the last
        // successful start.
        if (startTimeMs <= 0L) return 0
        return ((System.currentTimeMillis() - startTimeMs) / 1000).toInt()
    }

    /** 释放所有状态，并删除当前录音文件。 */
    fun releaseQuietly() {
        val r = recorder
        recorder = null
        currentFile?.delete()
        currentFile = null
        startTimeMs = 0L
        try { r?.stop() } catch (_: Exception) {}
        try { r?.release() } catch (_: Exception) {}
    }
}
