/*
 * Plays one remote voice clip at a time through a single MediaPlayer and tracks which caller key
 * it belongs to. Calling play with the key already playing acts as a toggle. stop() is the one
 * teardown path: completion, errors and a new play all end there, and it reports false to the
 * registered state callback.
 */
package com.obdavia.jiapu.util

import android.media.MediaPlayer

/**
 * 语音消息播放单例。同一时刻只允许一段语音播放；
 * 切换播放其它语音时自动停止上一段。
 */
object VoicePlayer {

    private var player: MediaPlayer? = null
    private var onStateChange: ((Boolean) -> Unit)? = null

    /** 当前正在播放的语音 key。未播放时为 null。 */
    var currentKey: Any? = null
        private set

    /**
     * 播放远端语音。
     * @param url 语音 URL
     * @param key 用于区分正在播放的语音；同一个 key 正在播放时再次调用 [play] 会停止播放。
     * @param onStateChange 播放状态回调。
     */
    fun play(url: String, key: Any?, onStateChange: ((Boolean) -> Unit)? = null) {
        // currentKey is null after stop, so a null key toggles only while a player is still set.
        if (currentKey == key && player != null) {
            // 同一语音再次调用 → 停止
            stop()
            return
        }
        // Stops the previous clip first, so its callback receives false before the new clip is set
        // up.
        stop()
        if (url.isEmpty()) {
            onStateChange?.invoke(false)
            return
        }
        currentKey = key
        this.onStateChange = onStateChange
        try {
            val p = MediaPlayer().also { player = it }
            p.setDataSource(url)
            p.setOnPreparedListener {
                try {
                    it.start()
                    // true is reported only after asynchronous preparation succeeds and playback
                    // starts.
                    onStateChange?.invoke(true)
                } catch (_: Exception) {
                    stop()
                }
            }
            p.setOnCompletionListener { stop() }
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            p.setOnErrorListener { _, _, _ -> stop(); true }
            p.prepareAsync()
        } catch (_: Exception) {
            stop()
        }
    }

    /**
     * Fields are cleared before the player is released and the callback runs, so a callback that
     * calls play again starts from a clean state.
     */
    fun stop() {
        val p = player
        player = null
        currentKey = null
        val cb = onStateChange
        onStateChange = null
        if (p != null) {
            try { if (p.isPlaying) p.stop() } catch (_: Exception) {}
            try { p.release() } catch (_: Exception) {}
        }
        cb?.invoke(false)
    }
}
