/*
 * Takes an image from the launching intent and lets the user zoom and crop it, then hands the crop
 * back as a JPEG file. The intent's data URI is read first, falling back to the stream extra. The
 * image is decoded at a reduced size and given to Crop43View, and the SeekBar drives that view's
 * zoom. On confirm, the view's cropped bitmap is written to the app cache and its file URI is
 * returned with RESULT_OK. A missing or undecodable image shows a toast and closes the screen
 * without setting a result.
 */
package com.obdavia.jiapu.ui.family

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.obdavia.jiapu.R
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.widget.Crop43View

import java.io.File
import java.io.FileOutputStream

class Crop43Activity : AppCompatActivity() {
    private lateinit var cropView: Crop43View
    private var srcUri: Uri? = null
    private var srcBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop43)
        findViewById<View>(R.id.top_bar).let { WindowInsetsHelper.apply(it) }

        cropView = findViewById(R.id.crop_view)
        val sb = findViewById<SeekBar>(R.id.sb_zoom)
        val tvOk = findViewById<TextView>(R.id.btn_ok)

        @Suppress("DEPRECATION")
        srcUri = intent?.data ?: intent?.getParcelableExtra(Intent.EXTRA_STREAM)
        if (srcUri == null) { toast("没有拿到图片"); finish(); return }

        findViewById<TextView>(R.id.tv_cancel_top).setOnClickListener { finish() }
        findViewById<TextView>(R.id.btn_cancel).setOnClickListener { finish() }

        // A thrown exception and a null return both close the screen, but only the exception path
        // shows the error message.
        srcBitmap = try {
            loadSampled(srcUri!!)
        } catch (e: Exception) {
            toast("图片读取失败：${e.message}")
            finish()
            return
        }

        if (srcBitmap == null) {
            toast("图片读取失败")
            finish()
            return
        }
        cropView.setBitmap(srcBitmap!!)

        sb.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress maps linearly to zoom, e.g. progress 150 gives 1.5f. Any clamping is
                // left to the view.
                cropView.setZoom(progress / 100f)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        tvOk.setOnClickListener { doCrop() }
    }

    /** 长边压到 1920 内再加载。 */
    private fun loadSampled(uri: Uri): Bitmap? {
        // The first pass reads only the dimensions without allocating pixels. The stream is opened
        // again below because this one is consumed and closed.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        // Non-positive bounds mean the stream could not be opened or decoded. Returning null makes
        // onCreate toast and finish.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null

        var sample = 1
        val longSide = maxOf(opts.outWidth, opts.outHeight)
        // The sample size doubles until the long side fits, e.g. 5000 px: 5000 > 1920 → 2, 2500 >
        // 1920 → 4, 1250 stops, so it is decoded at a quarter size.
        while (longSide / sample > 1920) sample *= 2

        return contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                inSampleSize = sample
            })
        }
    }

    private fun doCrop() {
        val cropped = cropView.cropToBitmap()
        if (cropped == null) {
            toast("裁剪失败，请重试")
            return
        }

        try {
            // mkdirs is harmless when the folder exists. The millisecond timestamp gives each save
            // its own file name.
            val dir = File(cacheDir, "crop").apply { mkdirs() }
            val out = File(dir, "doc_${System.currentTimeMillis()}.jpg")
            FileOutputStream(out).use { fos ->
                cropped.compress(Bitmap.CompressFormat.JPEG, 92, fos)
            }
            val result = Intent().apply { data = Uri.fromFile(out) }
            setResult(RESULT_OK, result)
            finish()
        } catch (e: Exception) {
            toast("保存失败：${e.message}")
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
