package com.obdavia.jiapu.book

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.jvm.internal.Ref

// This file is an excerpt of the class BookRenderer. It holds the code that
// builds the front-matter and family-information pages (fan li, family rules,
// generation table) and the helpers used to measure and draw source exam entries.
// Members used here but declared in other parts of the class:
//   DEFAULT_FANLI: String (companion object)
//   private fun chapterIdx(name: String): Int
//   private fun newPage(showTitleBox: Boolean = true): Pair<Bitmap, BookPageDrawer.DrawArea>
//   private fun drawText(canvas: Canvas, text: String, centerX: Float, baselineY: Float, textSize: Float, color: Int, bold: Boolean = false, typeface: Typeface? = null)
//   private fun drawSideBarText(canvas: Canvas, area: BookPageDrawer.DrawArea, pageNum: Int)
//   private fun drawChapterTitle(canvas: Canvas, area: BookPageDrawer.DrawArea, title: String)
//   private fun loadBitmapFromUrl(url: String): Bitmap?
//   private fun wrapTextLines(text: String, paint: Paint, maxW: Float): List<String>
//   private fun splitTomb(s: String): Pair<String, String>
//   private fun drawGrayRect(canvas: Canvas, rect: RectF)
//   private fun numToChineseSmall(n: Int): String
class BookRenderer(private val data: BookData) {

    // ── Source exam helpers ──────────────────────────────────

    // Total height of one source exam entry: main image, optional tomb image, wrapped caption and padding
    private fun hOf(imgW: Float, maxH: Float, s: Float, item: Map<String, Any?>): Float {
        val url = (item["url"] as? String) ?: ""
        val desc = (item["description"] as? String) ?: ""
        val (caption, tombUrl) = splitTomb(desc)
        val bmp = loadBitmapFromUrl(url)
        val tombBmp = if (tombUrl.isNotEmpty()) loadBitmapFromUrl(tombUrl) else null
        // A placeholder height of 0.6 × imgW is reserved when the image fails to load, so the same
        // gray box is sized here and in drawImg. For example, a 400×300 bitmap at imgW 200 gives
        // 150, capped at maxH.
        val imgH = if (bmp != null && bmp.width > 0) (bmp.height * imgW / bmp.width).coerceAtMost(maxH) else imgW * 0.6f
        val tombH = if (tombBmp != null && tombBmp.width > 0) (tombBmp.height * imgW / tombBmp.width).coerceAtMost(maxH) else 0f
        // The caption is wrapped with the same width and text size used for drawing, so the line
        // count matches the rendered caption.
        val lineCount = if (caption.isEmpty()) 0 else {
            val p = Paint().apply { textSize = 11.5f * s }
            wrapTextLines(caption, p, imgW).size
        }
        val gap = 16f * s
        return imgH + gap + (if (tombH > 0f) tombH + gap else 0f) + lineCount * 17f * s + s * 24f
    }

    // Draws an image centred at cx below y, followed by its caption, and advances y
    private fun drawImg(imgW: Float, maxH: Float, cx: Float, y: Ref.FloatRef, canvas: Canvas, s: Float, url: String, caption: String) {
        // An empty url draws nothing, including the caption, and leaves y unchanged.
        if (url.isEmpty()) return
        val bmp = loadBitmapFromUrl(url)
        val imgH = if (bmp != null && bmp.width > 0) (bmp.height * imgW / bmp.width).coerceAtMost(maxH) else imgW * 0.6f
        val rect = RectF(cx - imgW / 2f, y.element, cx + imgW / 2f, y.element + imgH)
        drawGrayRect(canvas, rect)
        if (bmp != null && bmp.width > 0) {
            // The smaller of the two ratios is taken because imgH may have been capped by maxH. A
            // capped image ends up narrower than the rect, centred horizontally and top-aligned.
            val fit = minOf(rect.width() / bmp.width, rect.height() / bmp.height)
            val dw = bmp.width * fit
            val dh = bmp.height * fit
            canvas.drawBitmap(bmp, null, RectF(cx - dw / 2f, rect.top, cx + dw / 2f, rect.top + dh), null)
        }
        // y is advanced past the image box and a small gap before the caption baseline is placed.
        y.element = rect.bottom + 6f * s
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 10.5f * s
            textAlign = Paint.Align.CENTER
            color = 0xFF5A3E2B.toInt()
        }
        canvas.drawText(caption, cx, y.element + 12f * s, p)
        y.element += s * 18f
    }

    // ── Preamble pages ───────────────────────────────────────

    private fun renderFanli(): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        val raw = (data.familyData?.get("fanli") as? String) ?: ""
        val text = if (raw.isNotEmpty()) raw else DEFAULT_FANLI

        var (bmp, area) = newPage(showTitleBox = true)
        var canvas = Canvas(bmp)
        drawChapterTitle(canvas, area, "凡例")
        drawSideBarText(canvas, area, 11)
        var y = area.contentTop
        val fs = 12f * area.scale
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF222222.toInt(); textSize = fs }
        // Every character is treated as one full-width glyph of this width. Lines are split by
        // character count rather than measured width.
        val charW = p.measureText("字")
        val bottom = area.contentBottom
        var pageNum = 11

        for (para in text.split("\n")) {
            if (para.trim().isEmpty()) { y += fs * 0.8f; continue }
            // A short line (at most 12 characters after trimming) with no "·" or "：" counts as a
            // heading and is drawn larger and bold.
            val isHeading = para.trim().length <= 12 && !para.contains("·") && !para.contains("：")
            p.typeface = if (isHeading) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            p.textSize = if (isHeading) fs * 1.15f else fs
            val lineH = p.textSize * 1.7f
            var cur = 0
            while (cur < para.length) {
                // The page break is checked before each line, so a paragraph can continue onto the
                // next page. Continuation pages have no title box, and numbering starts at 11.
                if (y + lineH > bottom) {
                    pages.add(BookPage(bmp, chapterIdx("凡例"), "凡例"))
                    pageNum++
                    val np = newPage(showTitleBox = false)
                    bmp = np.first; area = np.second; canvas = Canvas(bmp)
                    drawSideBarText(canvas, area, pageNum)
                    y = area.contentTop
                }
                // This is recomputed per line because area changes after a page break. The value
                // is kept at least 1 so the loop always advances. For example, a width of 300 with
                // charW 12 gives 25 characters per line.
                val nChars = ((area.contentRight - area.contentLeft) / charW).toInt().coerceAtLeast(1)
                val end = (cur + nChars).coerceAtMost(para.length)
                val line = para.substring(cur, end)
                canvas.drawText(line, area.contentLeft, y + p.textSize * 0.85f, p)
                y += lineH; cur = end
            }
            y += fs * 0.4f
        }
        // The current page is always added, even when it holds only trailing blank lines.
        pages.add(BookPage(bmp, chapterIdx("凡例"), "凡例"))
        return pages
    }

    private fun renderFamilyRule(): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        val text = ((data.familyData?.get("familyRule")) as? String) ?: ""
        // Empty text still yields one placeholder page so the chapter and page 12 are kept.
        if (text.isEmpty()) {
            val (bmp, area) = newPage()
            val canvas = Canvas(bmp)
            val s = area.scale
            drawChapterTitle(canvas, area, "家风家训")
            drawSideBarText(canvas, area, 12)
            drawText(canvas, "暂无家风家训", (area.contentLeft + area.contentRight) / 2, (area.contentTop + area.contentBottom) / 2, 11f * s * 2, 0xFF999999.toInt())
            pages.add(BookPage(bmp, chapterIdx("家风家训"), "家风家训"))
            return pages
        }

        var (bmp, area) = newPage(showTitleBox = true)
        var canvas = Canvas(bmp)
        drawChapterTitle(canvas, area, "家风家训")
        drawSideBarText(canvas, area, 12)
        var y = area.contentTop
        val fs = 13f * area.scale
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF222222.toInt(); textSize = fs }
        val charW = p.measureText("字")
        val bottom = area.contentBottom
        var pageNum = 12

        for (para in text.split("\n")) {
            if (para.trim().isEmpty()) { y += fs * 0.8f; continue }
            // Unlike the fan li rule, full-width commas and full stops also disqualify a heading.
            val isHeading = para.trim().length <= 12 && !para.contains("，") && !para.contains("。") && !para.contains("：")
            p.typeface = if (isHeading) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            p.textSize = if (isHeading) fs * 1.2f else fs
            val lineH = p.textSize * 1.8f
            var cur = 0
            while (cur < para.length) {
                if (y + lineH > bottom) {
                    pages.add(BookPage(bmp, chapterIdx("家风家训"), "家风家训"))
                    pageNum++
                    val np = newPage(showTitleBox = false)
                    bmp = np.first; area = np.second; canvas = Canvas(bmp)
                    drawSideBarText(canvas, area, pageNum)
                    y = area.contentTop
                }
                val nChars = ((area.contentRight - area.contentLeft) / charW).toInt().coerceAtLeast(1)
                val end = (cur + nChars).coerceAtMost(para.length)
                val line = para.substring(cur, end)
                canvas.drawText(line, area.contentLeft, y + p.textSize * 0.85f, p)
                y += lineH; cur = end
            }
            y += fs * 0.4f
        }
        pages.add(BookPage(bmp, chapterIdx("家风家训"), "家风家训"))
        return pages
    }

    private fun renderGenerations(): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        val gens = data.generations
        if (gens.isEmpty()) {
            val (bmp, area) = newPage()
            val canvas = Canvas(bmp)
            val s = area.scale
            drawChapterTitle(canvas, area, "班辈表")
            drawSideBarText(canvas, area, 13)
            drawText(canvas, "暂无班辈信息", (area.contentLeft + area.contentRight) / 2, (area.contentTop + area.contentBottom) / 2, 11f * s * 2, 0xFF999999.toInt())
            pages.add(BookPage(bmp, chapterIdx("班辈表"), "班辈表"))
            return pages
        }

        // seqNo is read as a Double. A missing or differently typed value counts as 0 both for
        // sorting and for display.
        val sorted = gens.sortedBy { (it["seqNo"] as? Double)?.toInt() ?: 0 }

        var pageNum = 13
        val gridP = newPage()
        val gridArea = gridP.second
        val s = gridArea.scale

        val colWidth = 20f * s
        val rowHeight = 24f * s
        val columnsPerLine = 3
        // The row count comes from this first page's content height and is reused for every page.
        // For example, 480 / 24 gives 20 rows, so 60 generations fit per page.
        val linesPerPage = ((gridArea.contentBottom - gridArea.contentTop) / rowHeight).toInt().coerceAtLeast(1)
        val genPerPage = linesPerPage * columnsPerLine

        sorted.chunked(genPerPage).forEachIndexed { pageIdx, chunk ->
            val withTitle = pageIdx == 0
            val (bmp, area) = newPage(showTitleBox = withTitle)
            val canvas = Canvas(bmp)
            val sc = area.scale
            if (withTitle) drawChapterTitle(canvas, area, "班辈表")
            drawSideBarText(canvas, area, pageNum)

            val colStartX = area.contentLeft
            val colEndX = area.contentRight
            val lineStartY = area.contentTop
            val lineEndY = area.contentBottom
            val totalContentW = colEndX - colStartX
            // Content width minus two gutters of colWidth is split into three equal columns.
            val colW = (totalContentW - colWidth * 2) / columnsPerLine

            val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFA67B5B.toInt(); style = Paint.Style.STROKE; strokeWidth = 1f * sc }
            // Separators are drawn in the middle of each gutter between columns.
            for (c in 1 until columnsPerLine) { val x = colStartX + colW * c + colWidth * c - colWidth / 2; canvas.drawLine(x, lineStartY, x, lineEndY, linePaint) }

            val numP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF222222.toInt(); textSize = 13f * sc }
            val nameP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF222222.toInt(); textSize = 13f * sc }

            chunk.forEachIndexed { idx, item ->
                val lineIdx = idx / linesPerPage
                val rowIdx = idx % linesPerPage
                val rx = colStartX + (colW + colWidth) * lineIdx
                val ry = lineStartY + rowIdx * rowHeight
                val seqNo = (item["seqNo"] as? Double)?.toInt() ?: 0
                val genName = (item["generationName"] as? String) ?: ""
                canvas.drawText("${numToChineseSmall(seqNo)}世", rx + 6f * sc, ry + 16f * sc, numP)
                // A missing generation name is shown as "---" so the row is not left blank.
                canvas.drawText(if (genName.isEmpty()) "---" else genName, rx + colW * 0.55f, ry + 16f * sc, nameP)
            }
            pages.add(BookPage(bmp, chapterIdx("班辈表"), "班辈表"))
            pageNum++
        }
        return pages
    }
}
