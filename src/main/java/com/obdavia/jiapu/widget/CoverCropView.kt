/*
 * Shows a bitmap scaled to fit and centred, with a fixed-aspect frame laid over it that the user
 * drags to choose a region. layoutFrame computes imageRect (where the bitmap is drawn) and frame
 * (the largest frame of that aspect, centred) from the view size, the bitmap and the aspect.
 * onDraw, touch handling and cropToRect all read those two rects. Dragging only moves frame and
 * keeps it inside imageRect. cropToRect turns frame back into bitmap pixels by dividing by the fit
 * scale, then stretches that region to the requested size.
 */
package com.obdavia.jiapu.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

/**
 * 封面裁切：图片整幅居中显示，上面一个固定比例的方框，拖动方框选择区域。
 *
 * aspect = 宽 / 高；方框取图片显示区内该比例能放下的最大尺寸。
 * cropToRect(w, h) 把方框下的原图区域缩放成 w×h。
 */
class CoverCropView(context: Context) : View(context) {

    private var bitmap: Bitmap? = null
    private var aspect = 1f

    /** 图片在 view 中的显示区域 */
    private val imageRect = RectF()
    /** 裁切框（view 坐标） */
    private val frame = RectF()

    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false

    private val density = resources.displayMetrics.density
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val dimPaint = Paint().apply { color = 0x99000000.toInt() }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2f * density
    }

    init {
        setBackgroundColor(Color.BLACK)
    }

    /** 宽高比，非正数按 1 处理 */
    fun setAspect(aspect: Float) {
        this.aspect = if (aspect > 0f) aspect else 1f
        // layoutFrame centres the frame again, so changing the aspect throws away the position the
        // user dragged to.
        layoutFrame()
        invalidate()
    }

    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        // Setting a new bitmap also centres the frame again, on the new image.
        layoutFrame()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Before the first layout, width and height are 0 and layoutFrame returns early; this call
        // fills both rects once a size is known, and it recentres them on every resize.
        layoutFrame()
    }

    /** 重新计算图片显示区与居中的裁切框 */
    private fun layoutFrame() {
        val bmp = bitmap ?: return
        if (width <= 0 || height <= 0) return
        // Fit scale: for a 1000×500 view and a 2000×2000 bitmap, min(0.5, 0.25) = 0.25, so the
        // image is shown at 500×500 with left 250 and top 0.
        val scale = minOf(width.toFloat() / bmp.width, height.toFloat() / bmp.height)
        val dw = bmp.width * scale
        val dh = bmp.height * scale
        val left = (width - dw) / 2f
        val top = (height - dh) / 2f
        imageRect.set(left, top, left + dw, top + dh)

        // The frame starts at the full shown width. If that makes it too tall, it fits the height
        // instead. With a 500×500 image and aspect 0.5, fh = 1000 > 500, so fh = 500 and fw = 250.
        var fw = dw
        var fh = fw / aspect
        if (fh > dh) {
            fh = dh
            fw = fh * aspect
        }
        val fl = imageRect.centerX() - fw / 2f
        val ft = imageRect.centerY() - fh / 2f
        frame.set(fl, ft, fl + fw, ft + fh)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bmp = bitmap ?: return
        // imageRect stays empty until layoutFrame has run with a bitmap and a non-zero size.
        if (imageRect.isEmpty) return
        canvas.drawBitmap(bmp, null, imageRect, bitmapPaint)
        // 方框外压暗
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, dimPaint)
        // Four strips (top, bottom, left, right) dim only the image area. The side strips span
        // just the frame's height, so they do not overlap the top and bottom strips.
        canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, dimPaint)
        canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, dimPaint)
        canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, dimPaint)
        canvas.drawRect(frame, framePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false before there is a bitmap or a layout lets the touch go to other views.
        if (bitmap == null || frame.isEmpty) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                dragging = true
                // Stops the parent from intercepting the move events that follow, for as long as
                // the finger is down.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> if (dragging) {
                // Each move applies the change since the previous event, not since the down point,
                // so a frame held at an edge moves back as soon as the finger reverses.
                moveFrame(event.x - lastX, event.y - lastY)
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return true
    }

    /** 平移方框，限制在图片显示区内 */
    private fun moveFrame(dx: Float, dy: Float) {
        // Limits the frame's left and top to where the whole frame stays inside imageRect. A
        // 500×281.25 frame on a 500×500 image has nx fixed at imageRect.left, while ny ranges over
        // top to top + 218.75.
        val nx = (frame.left + dx).coerceIn(imageRect.left, imageRect.right - frame.width())
        val ny = (frame.top + dy).coerceIn(imageRect.top, imageRect.bottom - frame.height())
        frame.offsetTo(nx, ny)
        invalidate()
    }

    /**
     * 方框下的原图区域缩放到 w×h；未设置图片、尚未布局或尺寸非正时返回 null。
     */
    fun cropToRect(w: Int, h: Int): Bitmap? {
        val bmp = bitmap ?: return null
        if (w <= 0 || h <= 0) return null
        // Tries to lay out if that has not happened yet; if the view still has no size, the next
        // check returns null.
        if (imageRect.isEmpty) layoutFrame()
        if (imageRect.isEmpty || frame.isEmpty) return null
        // This equals the fit scale from layoutFrame, because imageRect's width is the bitmap
        // width times that scale.
        val scale = imageRect.width() / bmp.width
        // Converts view coordinates to bitmap pixels. At scale 0.25, a frame 100 px from the
        // image's left edge starts at bitmap x 400. The bounds keep the rect inside the bitmap and
        // at least 1 px wide.
        val src = Rect(
            ((frame.left - imageRect.left) / scale).toInt().coerceIn(0, bmp.width - 1),
            ((frame.top - imageRect.top) / scale).toInt().coerceIn(0, bmp.height - 1),
            ((frame.right - imageRect.left) / scale).toInt().coerceIn(1, bmp.width),
            ((frame.bottom - imageRect.top) / scale).toInt().coerceIn(1, bmp.height)
        )
        if (src.width() <= 0 || src.height() <= 0) return null
        return try {
            val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            // Drawing from src into a w×h destination stretches the region, so the output has the
            // shape of w and h, not of the frame.
            Canvas(out).drawBitmap(bmp, src, Rect(0, 0, w, h), bitmapPaint)
            out
        } catch (_: Throwable) {
            null
        }
    }
}
