/*
 * Shows a sample page: renderTestPage renders an off-screen 1190x1684 ARGB bitmap, asks
 * BookPageDrawer to draw the frame without its title box, then writes sample text into the
 * returned regions. The text covers the title position, one body line, and four vertical labels in
 * the side bar. The finished bitmap is stored in pageBitmap, and invalidate leads to onDraw, which
 * fits it centred in the view. Until renderTestPage is called, onDraw draws nothing beyond the
 * base View.
 */
package com.obdavia.jiapu.book

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import com.obdavia.jiapu.R
import kotlin.math.min

/**
 * 预览View：渲染一张页面位图，并等比缩放显示在屏幕上。
 */
class BookPreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * This is null until renderTestPage runs, and it is replaced on each call.
     */
    private var pageBitmap: Bitmap? = null

    /**
     * 渲染一张测试页
     */
    fun renderTestPage() {
        // 设计尺寸的两倍
        val pageW = 1190
        // Twice the 595x842 design size, so the drawer's scale comes out as exactly 2.
        val pageH = 1684
        val bmp = Bitmap.createBitmap(pageW, pageH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)

        // 加载四角回纹
        val tl = loadBitmap(R.drawable.corner_tl)
        val tr = loadBitmap(R.drawable.corner_tr)
        val bl = loadBitmap(R.drawable.corner_bl)
        val br = loadBitmap(R.drawable.corner_br)

        val drawer = BookPageDrawer(tl, tr, bl, br)
        // The title box is not drawn, but its returned coordinates are still used below for the
        // title text. The content top uses the smaller 18-unit offset.
        val area = drawer.draw(canvas, pageW.toFloat(), pageH.toFloat(), showTitleBox = false)
        val s = area.scale

        // 在标题框位置写"氏徽图"
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = BookSpec.COLOR_TEXT
            // All text here is spec size × scale × 1.5; for example 11 × 2 × 1.5 = 33px.
            textSize = BookSpec.TEXT_TITLE * s * 1.5f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        val titleTextX = area.titleBoxLeft + area.titleBoxW / 2f
        // The baseline sits at 68% of the box height: 116 + 34 × 2 × 0.68 ≈ 162.2.
        val titleTextY = area.titleBoxTop + area.titleBoxH * 0.68f
        canvas.drawText("氏徽图", titleTextX, titleTextY, titlePaint)

        // 在内容区写测试字
        val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = BookSpec.COLOR_TEXT
            textSize = BookSpec.TEXT_BODY * s * 1.5f
        }
        canvas.drawText("主内容区（示例）", area.contentLeft + 20f * s, area.contentTop + 40f * s, bodyPaint)

        // 在右侧信息条写竖排字段名
        val sideBarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = BookSpec.COLOR_TEXT_SIDE
            textSize = BookSpec.TEXT_SIDE * s * 1.5f
            textAlign = Paint.Align.CENTER
        }
        val sideX = (area.sideBarLeft + area.sideBarRight) / 2f
        val totalH = area.sideBarBottom - area.sideBarTop
        // Segment i is centred at (i + 0.5) / 4 of the bar height.
        val segH = totalH / 4f
        drawSideText(sideX, area, segH, s, canvas, sideBarPaint, "王氏家谱", 0)
        drawSideText(sideX, area, segH, s, canvas, sideBarPaint, "支系", 1)
        drawSideText(sideX, area, segH, s, canvas, sideBarPaint, "堂号", 2)
        drawSideText(sideX, area, segH, s, canvas, sideBarPaint, "1", 3)

        pageBitmap = bmp
        invalidate()
    }

    private fun drawSideText(sideX: Float, area: BookPageDrawer.DrawArea, segH: Float, s: Float, canvas: Canvas, paint: Paint, text: String, segIndex: Int) {
        // The characters are stacked one below another, 1.2 × text size apart. The first baseline
        // is raised by half the span, so the baselines are centred on y. For "王氏家谱" at s = 2 the
        // step is 39.6px and the first baseline is y − 59.4.
        val y = area.sideBarTop + segH * (segIndex + 0.5f)
        val chars = text.toCharArray()
        val charSize = BookSpec.TEXT_SIDE * s * 1.5f * 1.2f
        val sy = y - (chars.size - 1) * charSize / 2f
        for (i in chars.indices) {
            canvas.drawText(chars[i].toString(), sideX, sy + i * charSize, paint)
        }
    }

    /**
     * Any exception is turned into null, and the drawer then skips that corner.
     */
    private fun loadBitmap(resId: Int): Bitmap? = try {
        BitmapFactory.decodeResource(resources, resId)
    } catch (e: Exception) { null }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bmp = pageBitmap ?: return
        // 等比缩放到View尺寸
        val vw = width.toFloat()
        val vh = height.toFloat()
        // Taking the smaller ratio keeps the page's aspect ratio. In a 1080x1920 view the scale is
        // 1080 / 1190 ≈ 0.908, which gives drawH ≈ 1528 and oy ≈ 196.
        val scale = min(vw / bmp.width, vh / bmp.height)
        val drawW = bmp.width * scale
        val drawH = bmp.height * scale
        val ox = (vw - drawW) / 2f
        val oy = (vh - drawH) / 2f
        // A null paint draws without bitmap filtering.
        canvas.drawBitmap(bmp, null, RectF(ox, oy, ox + drawW, oy + drawH), null)
    }
}
