/*
 * Crops a bitmap through a fixed 4:3 frame centred in the view, while the image underneath is
 * dragged and zoomed. The image's placement is set by scale() (the smallest scale that covers the
 * frame, times zoom) and by an offset of the image centre from the frame centre. imageRect()
 * derives the drawn position from those two values each time it is called. clampOffset runs after
 * every zoom, resize and drag so the image keeps covering the frame. onDraw builds its matrix from
 * the same values, and cropToBitmap reverses them to get source pixels.
 */
package com.obdavia.jiapu.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * 4:3 裁剪：居中一个固定的 4:3（宽:高）方框，图片在框下可拖动、可缩放。
 *
 * 缩放 1 时图片恰好铺满方框（短边贴合），setZoom 在此基础上放大；
 * 图片始终盖住方框。cropToBitmap 取方框下的原图像素。
 */
class Crop43View @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var bitmap: Bitmap? = null
    private var zoom = 1f

    /** 方框（view 坐标） */
    private val frame = RectF()
    /** 图片中心相对方框中心的偏移 */
    private var offsetX = 0f
    private var offsetY = 0f

    private var lastX = 0f
    private var lastY = 0f

    private val density = resources.displayMetrics.density
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val dimPaint = Paint().apply { color = 0x99000000.toInt() }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2f * density
    }
    private val drawMatrix = Matrix()

    init {
        setBackgroundColor(Color.BLACK)
    }

    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        // A new image starts centred at zoom 1; an offset of zero always satisfies clampOffset.
        zoom = 1f
        offsetX = 0f
        offsetY = 0f
        invalidate()
    }

    /** 缩放倍数，限制在 1..5 */
    fun setZoom(zoom: Float) {
        this.zoom = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
        // Zooming out shrinks the image, so the previous offset could uncover part of the frame;
        // clampOffset pulls it back.
        clampOffset()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The frame is the width minus 16dp margins on each side, with height 3/4 of that width;
        // if that is too tall, the height is fitted instead. For a 1080×800 view at density 3:
        // margin 48, fw 984, fh 738 > 704, so fh = 704 and fw ≈ 938.7.
        val margin = 16f * density
        var fw = w - margin * 2
        var fh = fw * 3f / 4f
        if (fh > h - margin * 2) {
            fh = h - margin * 2
            fw = fh * 4f / 3f
        }
        val left = (w - fw) / 2f
        val top = (h - fh) / 2f
        frame.set(left, top, left + fw, top + fh)
        // A new frame size changes scale(), so the offsets are limited again.
        clampOffset()
    }

    /** 当前图片缩放（原图像素 → view 像素） */
    private fun scale(): Float {
        val bmp = bitmap ?: return 1f
        if (frame.isEmpty) return 1f
        // Taking the larger ratio makes the image cover the frame. Frame 984×738 and bitmap
        // 4000×2000 give max(0.246, 0.369) = 0.369, so at zoom 1 the image is drawn at 1476×738.
        return maxOf(frame.width() / bmp.width, frame.height() / bmp.height) * zoom
    }

    /** 图片在 view 中的位置 */
    private fun imageRect(): RectF {
        val bmp = bitmap ?: return RectF()
        val s = scale()
        val w = bmp.width * s
        val h = bmp.height * s
        val cx = frame.centerX() + offsetX
        val cy = frame.centerY() + offsetY
        return RectF(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f)
    }

    /** 偏移限制在图片仍盖住方框的范围内 */
    private fun clampOffset() {
        val bmp = bitmap ?: return
        if (frame.isEmpty) return
        val s = scale()
        // The offset may be at most half of the overhang. In the example above at zoom 1, maxX =
        // (1476 − 984) / 2 = 246 and maxY = 0, so only horizontal dragging moves the image.
        val maxX = ((bmp.width * s - frame.width()) / 2f).coerceAtLeast(0f)
        val maxY = ((bmp.height * s - frame.height()) / 2f).coerceAtLeast(0f)
        offsetX = offsetX.coerceIn(-maxX, maxX)
        offsetY = offsetY.coerceIn(-maxY, maxY)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bmp = bitmap ?: return
        if (frame.isEmpty) return
        val r = imageRect()
        val s = scale()
        drawMatrix.reset()
        // Scaling first and then translating puts the bitmap's origin at r's top-left; the
        // translation is not scaled because it is applied after.
        drawMatrix.postScale(s, s)
        drawMatrix.postTranslate(r.left, r.top)
        canvas.drawBitmap(bmp, drawMatrix, bitmapPaint)
        // 方框外压暗
        canvas.drawRect(0f, 0f, width.toFloat(), frame.top, dimPaint)
        // Dims the whole view outside the frame, since the image can extend past it on every side.
        canvas.drawRect(0f, frame.bottom, width.toFloat(), height.toFloat(), dimPaint)
        canvas.drawRect(0f, frame.top, frame.left, frame.bottom, dimPaint)
        canvas.drawRect(frame.right, frame.top, width.toFloat(), frame.bottom, dimPaint)
        canvas.drawRect(frame, framePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches are taken only when there is a bitmap; there is no dragging flag, so every MOVE
        // after that shifts the image and then clamps it.
        if (bitmap == null) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                offsetX += event.x - lastX
                offsetY += event.y - lastY
                lastX = event.x
                lastY = event.y
                clampOffset()
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                parent?.requestDisallowInterceptTouchEvent(false)
        }
        return true
    }

    /** 方框下的原图像素；未设置图片或尚未布局时返回 null */
    fun cropToBitmap(): Bitmap? {
        val bmp = bitmap ?: return null
        if (frame.isEmpty) return null
        val r = imageRect()
        val s = scale()
        // The distance from the image edge to the frame edge, divided by the scale, gives bitmap
        // pixels. With offset 0, r.left is frame.left − 246, so x ≈ 666 and w ≈ 984 / 0.369 ≈
        // 2666.
        val x = ((frame.left - r.left) / s).toInt().coerceIn(0, bmp.width - 1)
        val y = ((frame.top - r.top) / s).toInt().coerceIn(0, bmp.height - 1)
        // w and h are limited so that x + w and y + h stay within the bitmap, which createBitmap
        // requires.
        val w = (frame.width() / s).toInt().coerceIn(1, bmp.width - x)
        val h = (frame.height() / s).toInt().coerceIn(1, bmp.height - y)
        return try {
            // Returns the region at the bitmap's own resolution; unlike CoverCropView, nothing is
            // resized to a target size.
            Bitmap.createBitmap(bmp, x, y, w, h)
        } catch (_: Throwable) {
            null
        }
    }

    companion object {
        /**
         * A zoom of 1 is the covering scale, so the lower bound keeps the image from getting
         * smaller than the frame.
         */
        private const val MIN_ZOOM = 1f
        private const val MAX_ZOOM = 5f
    }
}
