/*
 * Animates a voice icon: setPlaying(true) cancels any loop running for that ImageView and starts a
 * self-reposting main-thread task that cycles three frames, and setPlaying(false) cancels that
 * task and restores the static image.
 */
package com.obdavia.jiapu.util

import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.obdavia.jiapu.R
import java.util.WeakHashMap

/**
 * 语音动画：播放时三帧轮播，停止时恢复静态图。
 */
object VoiceWave {
    private val IDLE = R.drawable.ic_voice_wave2
    private val FRAMES = intArrayOf(
        R.drawable.ic_voice_wave1,
        R.drawable.ic_voice_wave2,
        R.drawable.ic_voice_wave3
    )
    private const val FRAME_MS = 320L
    private val main = Handler(Looper.getMainLooper())
    // 弱引用 ImageView → 当前轮播任务
    private val running = WeakHashMap<ImageView, Runnable>()

    fun setPlaying(iv: ImageView?, playing: Boolean) {
        iv ?: return
        if (playing) start(iv) else stop(iv)
    }

    private fun start(iv: ImageView) {
        // Stopping first keeps at most one loop per view.
        stop(iv)
        var i = 0
        val r = object : Runnable {
            override fun run() {
                // The modulo wraps the ever-growing counter, so frames go 1, 2, 3, 1 and change
                // every 320 ms.
                iv.setImageResource(FRAMES[i % FRAMES.size]); i++
                main.postDelayed(this, FRAME_MS)
            }
        }
        running[iv] = r; main.post(r)
    }

    private fun stop(iv: ImageView) {
        running.remove(iv)?.let { main.removeCallbacks(it) }
        iv.setImageResource(IDLE)
    }
}
