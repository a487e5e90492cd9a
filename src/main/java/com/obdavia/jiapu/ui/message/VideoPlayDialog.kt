/*
 * Plays a video URL full screen inside a dialog whose views are built in code rather than
 * inflated. A black container holds a VideoView, and tapping the container dismisses the dialog.
 * The video loops once prepared, and a playback error closes the dialog. Every dismissal stops
 * playback.
 */
package com.obdavia.jiapu.ui.message

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.net.Uri
import android.widget.VideoView

class VideoPlayDialog(private val activity: Activity, private val videoFullUrl: String) {

    /**
     * This is assigned only in show(), and the click, error and dismiss handlers all read it, so
     * show() must run before any of them fire.
     */
    private lateinit var dialog: Dialog

    fun show() {
        dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

        val container = android.widget.FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
        }

        // VideoView — the entire screen is the video
        val videoView = VideoView(activity).apply {
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            ).apply { gravity = android.view.Gravity.CENTER }
        }
        container.addView(videoView)

        container.setOnClickListener { dialog.dismiss() }
        dialog.setContentView(container)

        videoView.setVideoURI(Uri.parse(videoFullUrl))
        videoView.setOnPreparedListener { mp ->
            mp.isLooping = true
            videoView.start()
        }
        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own.
        videoView.setOnErrorListener { _, _, _ ->
            dialog.dismiss()
            true
        }

        dialog.setOnDismissListener {
            // Exceptions are swallowed so that stopping playback during dismissal cannot crash the
            // host activity.
            try { videoView.stopPlayback() } catch (_: Exception) {}
        }

        dialog.show()
        // The window size is set after show() so the dialog fills the whole screen.
        dialog.window?.setLayout(
            android.view.WindowManager.LayoutParams.MATCH_PARENT,
            android.view.WindowManager.LayoutParams.MATCH_PARENT
        )
    }
}
