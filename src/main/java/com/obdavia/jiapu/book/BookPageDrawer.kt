/*
 * Draws a framed genealogy-book page onto a caller's Canvas at any pixel size and returns the
 * pixel bounds of its regions so callers can place text there. Every measurement is a design unit
 * from BookSpec multiplied by one scale factor taken from the page width. draw() paints in a fixed
 * order: white fill, outer and inner frame, corner images, the optional title box, then the side
 * bar. Later layers cover earlier ones. The single borderPaint is shared by draw, drawTitleBox and
 * drawSideBar, so each step sets its own strokeWidth just before it strokes.
 */
package com.obdavia.jiapu.book

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/**
 * 绘制谱书页面：
 * - 外框 + 内框双框线
 * - 四角回纹（4张角图）
 * - 顶部居中标题框（米色背景+双线框，可选）
 * - 右侧竖排信息条（三条横线分隔）
 * - 返回中间内容区等各区域坐标
 */
class BookPageDrawer(
    private val cornerTL: Bitmap?,
    private val cornerTR: Bitmap?,
    private val cornerBL: Bitmap?,
    private val cornerBR: Bitmap?
) {
    /**
     * Its strokeWidth is changed before each stroke, so the value left behind depends on which
     * step ran last.
     */
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = BookSpec.COLOR_BROWN
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = BookSpec.COLOR_WHITE
    }
    private val titleBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = BookSpec.COLOR_TITLE_BG
    }
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isFilterBitmap = true
    }

    data class DrawArea(
        val contentLeft: Float, val contentTop: Float,
        val contentRight: Float, val contentBottom: Float,
        val titleBoxLeft: Float, val titleBoxTop: Float,
        val titleBoxW: Float, val titleBoxH: Float,
        val sideBarLeft: Float, val sideBarTop: Float,
        val sideBarRight: Float, val sideBarBottom: Float,
        val pageMargin: Float,
        val pageW: Float, val pageH: Float,
        val scale: Float
    )

    /**
     * @param canvas 画布
     * @param pageW 页面宽
     * @param pageH 页面高
     * @param showTitleBox 是否画中央标题框
     */
    fun draw(canvas: Canvas, pageW: Float, pageH: Float, showTitleBox: Boolean = true): DrawArea {
        /**
         * One factor is used for both axes and it comes from the width alone; a 1190px-wide page
         * gives s = 1190 / 595 = 2.
         */
        val s = pageW / BookSpec.DESIGN_W

        // 1. 整页白底
        canvas.drawRect(0f, 0f, pageW, pageH, fillPaint)

        // 2. 双线外框
        val m = BookSpec.PAGE_MARGIN * s
        /**
         * Android centres a stroke on the rectangle edge, so at s = 2 the 6px outer line spans 45
         * to 51 around m = 48.
         */
        borderPaint.strokeWidth = BookSpec.BORDER_OUTER * s
        canvas.drawRect(m, m, pageW - m, pageH - m, borderPaint)

        /**
         * The inner frame is inset by gap from the outer one; at s = 2 that is 12px, so the inner
         * frame sits at 60.
         */
        val gap = BookSpec.BORDER_GAP * s
        borderPaint.strokeWidth = BookSpec.BORDER_INNER * s
        canvas.drawRect(m + gap, m + gap, pageW - m - gap, pageH - m - gap, borderPaint)

        // 3. 四角回纹
        val cs = BookSpec.CORNER_SIZE * s
        /**
         * The corners are drawn after both frames, so they cover the frame lines where they meet.
         * Each is anchored to the outer frame rectangle; at s = 2 each is a 120px square.
         */
        drawBitmapInRect(canvas, cornerTL, m, m, cs)
        drawBitmapInRect(canvas, cornerTR, pageW - m - cs, m, cs)
        drawBitmapInRect(canvas, cornerBL, m, pageH - m - cs, cs)
        drawBitmapInRect(canvas, cornerBR, pageW - m - cs, pageH - m - cs, cs)

        // 4. 中央标题框
        val titleW = BookSpec.TITLE_BOX_W * s
        val titleH = BookSpec.TITLE_BOX_H * s
        /**
         * The box is centred horizontally. At pageW 1190 and s = 2, titleW is 400, so left is 395
         * and top is 48 + 68 = 116.
         */
        val titleLeft = (pageW - titleW) / 2f
        val titleTop = m + BookSpec.TITLE_BOX_TOP * s
        if (showTitleBox) {
            drawTitleBox(canvas, titleLeft, titleTop, titleW, titleH, s)
        }

        // 5. 右侧信息条
        val sideBarRight = pageW - m - BookSpec.SIDE_BAR_MARGIN_END * s
        val sideBarLeft = sideBarRight - BookSpec.SIDE_BAR_W * s
        val sideBarTop = m + BookSpec.SIDE_BAR_MARGIN_TOP * s
        val sideBarBottom = pageH - m - BookSpec.SIDE_BAR_MARGIN_BOTTOM * s
        drawSideBar(canvas, sideBarLeft, sideBarTop, sideBarRight, sideBarBottom, s)

        // 6. 内容区：y 起点 = showTitleBox ? CONTENT_TOP : 18
        val contentTopOffset = if (showTitleBox) {
            BookSpec.CONTENT_TOP * s
        } else {
            // 无标题框时内容区上移
            18f * s
        }
        val contentTop = m + contentTopOffset
        /**
         * The right edge follows the side bar; at s = 2 it is 1058 - 40 = 1018, and contentLeft is
         * 48 + 72 = 120.
         */
        val contentRight = sideBarLeft - BookSpec.CONTENT_RIGHT_MARGIN * s
        val contentBottom = pageH - m - BookSpec.CONTENT_BOTTOM_MARGIN * s

        /**
         * Title-box bounds are returned even when the box was not drawn. The scale is returned so
         * callers can size text in the same units.
         */
        return DrawArea(
            contentLeft = m + BookSpec.CONTENT_LEFT * s,
            contentTop = contentTop,
            contentRight = contentRight,
            contentBottom = contentBottom,
            titleBoxLeft = titleLeft,
            titleBoxTop = titleTop,
            titleBoxW = titleW,
            titleBoxH = titleH,
            sideBarLeft = sideBarLeft,
            sideBarTop = sideBarTop,
            sideBarRight = sideBarRight,
            sideBarBottom = sideBarBottom,
            pageMargin = m,
            pageW = pageW,
            pageH = pageH,
            scale = s
        )
    }

    /**
     * With a null source rect the whole bitmap is stretched into the square, ignoring its own
     * aspect ratio. bitmapPaint filtering smooths that resampling.
     */
    private fun drawBitmapInRect(canvas: Canvas, bmp: Bitmap?, x: Float, y: Float, size: Float) {
        if (bmp == null) return
        val dst = RectF(x, y, x + size, y + size)
        canvas.drawBitmap(bmp, null, dst, bitmapPaint)
    }

    private fun drawTitleBox(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, s: Float) {
        val rx = x + w
        val ry = y + h
        canvas.drawRect(RectF(x, y, rx, ry), titleBgPaint)
        // The box's lines are half the page-frame widths, and the inner line is inset 3 design
        // units.
        borderPaint.strokeWidth = BookSpec.BORDER_OUTER * 0.5f * s
        canvas.drawRect(RectF(x, y, rx, ry), borderPaint)
        val ginset = 3f * s
        borderPaint.strokeWidth = BookSpec.BORDER_INNER * 0.5f * s
        canvas.drawRect(RectF(x + ginset, y + ginset, rx - ginset, ry - ginset), borderPaint)
    }

    /**
     * Outlines the bar thinly and then draws three thicker dividers at 35%, 60% and 85% of its
     * height.
     */
    private fun drawSideBar(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float, s: Float) {
        val h = bottom - top
        borderPaint.strokeWidth = BookSpec.BORDER_INNER * s
        canvas.drawRect(RectF(left, top, right, bottom), borderPaint)

        // 从 35% 高度处起，每隔 1/4 高度画一条横线，共3条
        borderPaint.strokeWidth = BookSpec.BORDER_OUTER * s
        // At s = 2 and pageH 1684, h is 1588, so the lines fall near y 604, 1001 and 1398.
        val segH = h / 4f
        val startY = top + h * 0.35f
        canvas.drawLine(left, startY, right, startY, borderPaint)
        canvas.drawLine(left, startY + segH, right, startY + segH, borderPaint)
        canvas.drawLine(left, startY + segH * 2, right, startY + segH * 2, borderPaint)
    }
}
