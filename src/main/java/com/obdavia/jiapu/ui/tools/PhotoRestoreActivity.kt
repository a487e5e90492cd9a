/*
 * Lets the user pick an image, decodes it at a capped size, enlarges it, sharpens it and lifts
 * contrast and saturation. The result is shown with a press-and-hold comparison against the
 * decoded source, and it can be saved as a JPEG to shared pictures. Decoding, enhancement and
 * saving run on plain background threads, and every UI change is posted back through the
 * main-looper handler. The busy flag is shared by loading and saving, so a new pick or save is
 * ignored while either is running. The two bitmap fields are replaced as a pair on the main
 * thread, and the previous pair is recycled only once the new pair is ready.
 */
package com.obdavia.jiapu.ui.tools

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.obdavia.jiapu.util.WindowInsetsHelper

import kotlin.math.max

/**
 * 照片 AI 修复（本地算法版）
 *   流程：放大到更高分辨率（双倍或至 2400px 上限）→ 锐化（USM）→ 提升对比与饱和。
 *
 *   交互：按住图片看原图，松手回到修复图。
 */
class PhotoRestoreActivity : AppCompatActivity() {

    private lateinit var ivPreview: ImageView
    private lateinit var tvTip: TextView
    private lateinit var tvInfo: TextView
    private lateinit var btnPick: TextView
    private lateinit var btnSave: TextView

    /**
     * Worker threads post view updates and every write to busy, original and restored through this
     * handler, so those fields only change on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The decoded source, kept for display while the preview is pressed.
     */
    private var original: Bitmap? = null
    private var restored: Bitmap? = null
    private var showingOriginal = false
    /**
     * True while a load or save thread runs; both entry points return early when it is set, and
     * onDestroy reads it before recycling.
     */
    private var busy = false

    // 界面配色
    private val cPrimary = 0xFFB58B5E.toInt()
    private val cDark = 0xFF3E2723.toInt()
    private val cSub = 0xFF8A7A6A.toInt()

    /**
     * Registered as a property initializer so the launcher exists before the activity starts, as
     * the Activity Result API requires; a cancelled pick delivers null and leaves the current
     * images alone.
     */
    private val picker: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) loadAndRestore(uri)
    }

    /**
     * Lazy because resources are not ready while the activity object is being constructed; dpToPx
     * truncates, so at density 2.75, 10 dp becomes 27 px.
     */
    private val dm by lazy { resources.displayMetrics.density }
    private fun dpToPx(v: Int) = (v * dm).toInt()

    /**
     * Views are built before the picker opens, so tvTip and the buttons exist when the result
     * callback reaches loadAndRestore; the picker opens each time onCreate runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildUi()
        // 进来就弹图片选择
        picker.launch("image/*")
    }

    private fun buildUi() {
        val ctx = this
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFFF7F2EA.toInt()) }

        // ===== 顶部 =====
        val header = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(0xFFFFFFFF.toInt()); setPadding(dpToPx(10), dpToPx(8), dpToPx(12), dpToPx(8))
        }
        header.addView(TextView(ctx).apply {
            text = "‹"; textSize = 30f; setTextColor(cDark); gravity = Gravity.CENTER
            setPadding(dpToPx(6), 0, dpToPx(8), dpToPx(4)); setOnClickListener { finish() }
        })
        header.addView(TextView(ctx).apply {
            text = "照片 AI 修复"; textSize = 17f; setTextColor(cDark)
            typeface = Typeface.DEFAULT_BOLD; layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        root.addView(header)

        // ===== 主预览区 =====
        val preview = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setBackgroundColor(0xFFEDE6DA.toInt()); setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10))
            // Zero height with weight 1 gives the preview whatever vertical space the header, info
            // line and button bar leave.
            layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
        }
        ivPreview = ImageView(ctx).apply {
            adjustViewBounds = true; scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = LinearLayout.LayoutParams(-1, -2)
        }
        preview.addView(ivPreview)
        tvTip = TextView(ctx).apply {
            text = "选择一张老照片，自动放大并锐化"; textSize = 13f; setTextColor(cSub); gravity = Gravity.CENTER
            setPadding(0, dpToPx(10), 0, 0)
        }
        preview.addView(tvTip)
        root.addView(preview)

        tvInfo = TextView(ctx).apply {
            text = ""; textSize = 12f; setTextColor(cSub); gravity = Gravity.CENTER
            setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(4))
        }
        root.addView(tvInfo)

        // ===== 底部按钮 =====
        val bar = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; setBackgroundColor(0xFFFFFFFF.toInt())
            setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(12))
        }
        btnPick = bottomBtn("重新选择", false).apply {
            setOnClickListener { picker.launch("image/*") }
        }
        btnSave = bottomBtn("保存到相册", true).apply {
            setOnClickListener { saveToGallery() }
        }
        bar.addView(btnPick, LinearLayout.LayoutParams(0, dpToPx(44), 1f).apply { marginEnd = dpToPx(10) })
        bar.addView(btnSave, LinearLayout.LayoutParams(0, dpToPx(44), 1f))
        root.addView(bar)

        setContentView(root)
        WindowInsetsHelper.apply(root)

        // 按住看原图
        ivPreview.setOnTouchListener { _, ev ->
            when (ev.action) {
                // Returning true on ACTION_DOWN keeps the gesture coming to this view, so the
                // later UP or CANCEL arrives and brings back the enhanced image.
                MotionEvent.ACTION_DOWN -> { showOriginal(true); true }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { showOriginal(false); true }
                else -> false
            }
        }
    }

    /**
     * Filled buttons get a primary-colored background with white text; others get a transparent
     * fill, a 1 dp outline and primary-colored text.
     */
    private fun bottomBtn(text: String, filled: Boolean): TextView = TextView(this).apply {
        this.text = text; textSize = 16f; gravity = Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD
        setTextColor(if (filled) 0xFFFFFFFF.toInt() else cPrimary)
        background = android.graphics.drawable.GradientDrawable().apply {
            cornerRadius = dpToPx(22).toFloat()
            if (filled) setColor(cPrimary) else { setColor(0x00000000); setStroke(dpToPx(1), 0xFFC8A97E.toInt()) }
        }
    }

    // ============ 核心：修复 ============

    private fun loadAndRestore(uri: Uri) {
        if (busy) return
        busy = true
        tvTip.text = "正在修复…"
        tvInfo.text = ""
        Thread {
            try {
                // A null decode clears busy, posts a message and ends the thread; the images
                // already on screen stay.
                val src = decode(uri) ?: run {
                    main.post { busy = false; tvTip.text = "这张图片读不出来，换一张试试" }
                    return@Thread
                }
                val out = enhance(src)
                main.post {
                    busy = false
                    // The old pair is recycled and replaced within one main-thread task, before
                    // the view can draw again.
                    original?.recycle(); restored?.recycle()
                    original = src; restored = out
                    // Reset so the next press is not skipped by the equality check in
                    // showOriginal.
                    showingOriginal = false
                    ivPreview.setImageBitmap(out)
                    tvTip.text = "按住图片可看原图对比"
                    tvInfo.text = "原图 ${src.width}×${src.height} → 修复后 ${out.width}×${out.height}"
                    btnSave.isEnabled = true
                }
            } catch (e: Exception) {
                main.post { busy = false; tvTip.text = "处理失败：${e.message}" }
            }
        }.start()
    }

    /** 解码图片，避免 OOM，上限 2400px */
    private fun decode(uri: Uri): Bitmap? {
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opt) }
        val w = opt.outWidth; val h = opt.outHeight
        if (w <= 0 || h <= 0) return null
        var sample = 1
        // Doubles the sample size until the reduced longest side fits in 2400; a 5000×3000 image
        // goes 1, 2, 4 and decodes to about 1250×750.
        while (max((w / sample), (h / sample)) > 2400) sample *= 2
        val opt2 = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // The URI is reopened because the first stream was consumed; returning inside use still
        // closes the stream.
        contentResolver.openInputStream(uri)?.use { return BitmapFactory.decodeStream(it, null, opt2) }
        return null
    }

    /** 双线性放大（最高2400） → USM锐画 → 轻增对比饱和 */
    private fun enhance(src: Bitmap): Bitmap {
        // 计算目标放大倍数（最长边至 2400px，至少 1.05 倍）
        val maxSide = max(src.width, src.height)
        val target = 2400
        // Sides up to 1200 are doubled, larger ones scaled so the longest side is 2400: 800 px
        // becomes 1600, 1250 px becomes 2400.
        var scale = if (maxSide * 2f > target) (target.toFloat() / maxSide) else 2f
        // A 2400 px side gives 1.0, raised to 1.05, so that image ends at 2520 px.
        if (scale < 1.05f) scale = 1.05f
        val nw = max(1, (src.width * scale).toInt())
        val nh = max(1, (src.height * scale).toInt())

        // The filter flag asks for bilinear sampling; sharpen then recycles this enlarged copy and
        // returns a new bitmap.
        val up = Bitmap.createScaledBitmap(src, nw, nh, true) // 双线性

        // USM 反锐画
        val sharpened = sharpen(up, 0.55f)

        // 色彩：对比提升 1.12，饱和提升 1.1
        val out = Bitmap.createBitmap(sharpened.width, sharpened.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val cm = ColorMatrix()
        // The offset equals 128 × (1 − k), so 128 maps to 143.36 − 15.36 = 128, while 200 maps to
        // 208.64 and 50 to 40.64.
        val k = 1.12f
        // 偏移使中灰 128 保持不变
        val c = -15.360001f
        val mat = ColorMatrix(floatArrayOf(
            k, 0f, 0f, 0f, c,
            0f, k, 0f, 0f, c,
            0f, 0f, k, 0f, c,
            0f, 0f, 0f, 1f, 0f))
        val sat = ColorMatrix(); sat.setSaturation(1.10f)
        // preConcat makes the matrix mat × sat, so each color is saturated by 1.10 first and then
        // stretched for contrast; alpha passes through.
        mat.preConcat(sat)
        cm.set(mat)
        paint.colorFilter = ColorMatrixColorFilter(cm)
        canvas.drawBitmap(sharpened, 0f, 0f, paint)
        if (sharpened != src) sharpened.recycle()
        return out
    }

    /**
     * USM 反锐化掩膜（高反差保留锐化）
     * 用 3x3 卷积实现。amount 控制锐化强度。
     */
    private fun sharpen(src: Bitmap, amount: Float): Bitmap {
        // Results go to a separate array, so every neighbour sum reads unsharpened values.
        val w = src.width; val h = src.height
        val pixels = IntArray(w * h)
        src.getPixels(pixels, 0, w, 0, 0, w, h)

        val out = IntArray(pixels.size)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val i = y * w + x
                val p = pixels[i]
                val r = (p shr 16) and 0xFF
                val g = (p shr 8) and 0xFF
                val b = p and 0xFF
                // 3x3 邻域求和（不含中心）
                var sr = 0f; var sg = 0f; var sb = 0f; var n = 0
                // Corner pixels count 3 neighbours, edge pixels 5, interior 8; n is 0 only for a
                // 1×1 bitmap, copied unchanged.
                for (dy in -1..1) for (dx in -1..1) {
                    if (dx == 0 && dy == 0) continue
                    val nx = x + dx; val ny = y + dy
                    if (nx in 0 until w && ny in 0 until h) {
                        val np = pixels[ny * w + nx]
                        sr += (np shr 16) and 0xFF; sg += (np shr 8) and 0xFF; sb += np and 0xFF
                        n++
                    }
                }
                if (n == 0) { out[i] = p; continue }
                // 中心权重 (1 + n·amount)，减去 amount 倍的邻域和
                val f = 1f + n * amount
                val nr = r * f - sr * amount
                val ng = g * f - sg * amount
                val nb = f * b - sb * amount
                // Alpha is forced to 0xFF, so any transparency becomes opaque.
                out[i] = (0xFF shl 24) or (clamp(nr) shl 16) or (clamp(ng) shl 8) or clamp(nb)
            }
        }
        val dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        dst.setPixels(out, 0, w, 0, 0, w, h)
        // Callers must not use the bitmap they passed in after this returns.
        if (src != dst) src.recycle()
        return dst
    }

    /**
     * toInt truncates toward zero first, so 254.9 becomes 254 and −0.7 becomes 0.
     */
    private fun clamp(v: Float): Int { val x = v.toInt(); return when { x < 0 -> 0; x > 255 -> 255; else -> x } }

    // ============ 交互 ============

    private fun showOriginal(on: Boolean) {
        // With no images loaded the flag still toggles, but the view is left as it is.
        if (on == showingOriginal) return
        val bmp = if (on) original else restored
        if (bmp != null) ivPreview.setImageBitmap(bmp)
        showingOriginal = on
    }

    private fun saveToGallery() {
        // Captured before the thread starts; busy keeps a new load from recycling this bitmap
        // while it is compressed.
        val out = restored ?: return
        if (busy) return
        busy = true
        btnSave.isEnabled = false
        tvInfo.text = "正在保存…"
        Thread {
            var saved = false
            var msg = "保存失败"
            try {
                val name = "restore_${System.currentTimeMillis()}.jpg"
                // From Android 10 the image is inserted through MediaStore; IS_PENDING = 1 hides
                // the entry from other apps until its bytes are written.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val values = android.content.ContentValues().apply {
                        put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, name)
                        put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                        put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, "Pictures/ObdaVia")
                        put(android.provider.MediaStore.Images.Media.IS_PENDING, 1)
                    }
                    val uri = contentResolver.insert(
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    if (uri != null) {
                        var ok = false
                        try {
                            // ok is true only when a stream opened and compress reported success;
                            // the finally block deletes the entry on failure or on an exception
                            // during writing.
                            ok = contentResolver.openOutputStream(uri)?.use { out.compress(Bitmap.CompressFormat.JPEG, 92, it) } == true
                        } finally {
                            if (!ok) contentResolver.delete(uri, null, null)
                        }
                        if (ok) {
                            // Clearing IS_PENDING publishes the image; if insert returned null,
                            // saved stays false and the generic failure message is shown.
                            values.clear(); values.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0)
                            contentResolver.update(uri, values, null, null)
                            saved = true
                        }
                    }
                } else {
                    // Before Android 10 the file goes straight into the public Pictures directory
                    // and is handed to the media scanner so galleries index it.
                    @Suppress("DEPRECATION")
                    val dir = android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_PICTURES)
                    val f = java.io.File(dir, name)
                    java.io.FileOutputStream(f).use { out.compress(Bitmap.CompressFormat.JPEG, 92, it) }
                    android.media.MediaScannerConnection.scanFile(this, arrayOf(f.absolutePath),
                        arrayOf("image/jpeg"), null)
                    saved = true
                }
            } catch (e: Exception) { msg = "保存失败：${e.message}" }
            main.post {
                busy = false
                // busy and the button are restored whatever the outcome, and the result is shown
                // in both the info line and a toast.
                btnSave.isEnabled = true
                if (saved) { tvInfo.text = "已保存到相册（Pictures/ObdaVia）"; toast("已保存到相册") }
                else { tvInfo.text = msg; toast(msg) }
            }
        }.start()
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    override fun onDestroy() {
        super.onDestroy()
        // Each recycle is guarded separately, so a failure on one still lets the other run.
        // While a job is still running, the bitmaps are left to the garbage collector instead.
        if (!busy) try { original?.recycle() } catch (_: Exception) {}
        if (!busy) try { restored?.recycle() } catch (_: Exception) {}
        original = null; restored = null
    }
}
