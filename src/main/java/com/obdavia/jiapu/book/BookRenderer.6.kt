package com.obdavia.jiapu.book

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface

class BookRenderer(private val data: BookData) {

    /** 文档单元格（正文内容区）：图片(4:3饱满裁切，带边框) + 文献标题 + 内容简介。 */
    private fun drawDocumentCell(
        canvas: Canvas, item: Map<String, Any>,
        left: Float, top: Float, right: Float, bottom: Float, scale: Float,
    ) {
        val w = right - left
        val h = bottom - top
        if (w <= 0f || h <= 0f) return
        val name = item["name"] as? String ?: ""
        val intro = item["intro"] as? String ?: ""
        val coverUrl = item["coverUrl"] as? String ?: ""
        val imgGap = 16f * scale
        val titleGap = 34f * scale
        val introBottomGap = 6f * scale
        // When the cell is short, the floor of 45% of h wins over the gap budget and the title and
        // intro can run past bottom. For example, h=80 at scale 1 leaves 80-56=24, so imgH becomes
        // 36.
        val imgH = (h - (imgGap + titleGap + introBottomGap)).coerceAtLeast(h * 0.45f)
        // 图片区占满单元格宽度
        val cellImgRect = RectF(left, top, left + w, top + imgH)
        val rad = 4f * scale

        val bitmap = if (coverUrl.isNotEmpty()) loadBitmapFromUrl(coverUrl) else null
        if (bitmap != null) {
            val bw = bitmap.width.toFloat(); val bh = bitmap.height.toFloat()
            // 目标矩形：4:3 在单元格内居中
            val ratio = 4f / 3f
            val maxDstW = w; val maxDstH = imgH
            val dw: Float; val dh: Float
            // Fits the largest 4:3 box inside w × imgH. For w=300 and imgH=150 the ratio is 2,
            // which is above 4/3, so dh=150 and dw=200.
            if (maxDstW / maxDstH > ratio) { dh = maxDstH; dw = dh * ratio } else { dw = maxDstW; dh = dw / ratio }
            val dx = cellImgRect.left + (w - dw) / 2f
            val dy = cellImgRect.top + (imgH - dh) / 2f
            val dst = RectF(dx, dy, dx + dw, dy + dh)
            // 从原图中心裁出 4:3，铺满不留白（等比放大填充后居中裁切）
            val fillScale = maxOf(dw / bw, dh / bh)
            val srcW = (dw / fillScale).coerceAtMost(bw)
            val srcH = (dh / fillScale).coerceAtMost(bh)
            val sx = (bw - srcW) / 2f; val sy = (bh - srcH) / 2f
            val src = Rect(sx.toInt(), sy.toInt(), (sx + srcW).toInt(), (sy + srcH).toInt())
            canvas.save()
            canvas.clipPath(Path().apply { addRoundRect(dst, rad, rad, Path.Direction.CW) })
            canvas.drawBitmap(bitmap, src, dst, null)
            canvas.restore()
            val bdPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFA67B5B.toInt(); style = Paint.Style.STROKE; strokeWidth = 1f * scale }
            canvas.drawRoundRect(dst, rad, rad, bdPaint)
            // 文献类型角标（图片左上角，半透明深色底白字）
            val docType = (item["docType"] as? String)?.trim().orEmpty()
            drawDocTypeBadge(canvas, docType.ifEmpty { "文献" }, dst, scale)
        } else {
            val ph = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFBF5EB.toInt(); style = Paint.Style.FILL }
            canvas.drawRoundRect(cellImgRect, rad, rad, ph)
            drawText(canvas, "文", cellImgRect.centerX(), cellImgRect.centerY() + 10f * scale, 26f * scale, 0xFF999999.toInt())
        }

        // 标题紧接图片下方
        val titleTop = cellImgRect.bottom + introBottomGap
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF222222.toInt(); textSize = 13f * scale; typeface = Typeface.DEFAULT_BOLD
        }
        canvas.drawText(trimToWidth(name.ifEmpty { "未命名文献" }, titlePaint, w), left, titleTop + 12f * scale, titlePaint)
        // 简介：限定在标题下方的固定高度框内
        if (intro.isNotEmpty()) {
            drawMultilineInBox(canvas, intro, left, titleTop + imgGap, w, titleGap, 10.5f * scale, 0xFF5A3E2B.toInt())
        }
    }

    /** 文档图片左上角类型角标：半透明深色圆角底，白色粗体字，宽度随文字自适应但不超出图片。 */
    private fun drawDocTypeBadge(canvas: Canvas, text: String, imgRect: RectF, scale: Float) {
        if (text.isEmpty()) return
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); textSize = 10f * scale; typeface = Typeface.DEFAULT_BOLD }
        val padX = 6f * scale; val padY = 3f * scale
        val textW = paint.measureText(text)
        val textH = paint.descent() - paint.ascent()
        val left = imgRect.left + padX
        val top = imgRect.top + padX
        // 角标宽度为文字宽加两侧留白，右边不超过图片右边减留白
        val right = (left + padX * 2 + textW).coerceAtMost(imgRect.right - padX)
        val bottom = top + padY * 2 + textH
        val badgeRect = RectF(left, top, right, bottom)
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCC6B4A32.toInt(); style = Paint.Style.FILL }
        canvas.drawRoundRect(badgeRect, padY, padY, bgPaint)
        // Ascent is negative, so subtracting it moves the baseline down until the glyph tops sit
        // at top+padY.
        val textY = top + padY - paint.ascent()
        // 裁剪到角标内部，避免文字溢出角标
        canvas.save()
        canvas.clipPath(Path().apply { addRoundRect(badgeRect, padY, padY, Path.Direction.CW) })
        canvas.drawText(trimToWidth(text, paint, right - left - padX * 2), left + padX, textY, paint)
        canvas.restore()
    }

    /** 文本裁剪到指定宽度（超出加省略号）。 */
    private fun trimToWidth(text: String, paint: Paint, maxW: Float): String {
        if (paint.measureText(text) <= maxW) return text
        var t = text
        // Keeps at least one character, so the result can still be wider than maxW when even "x…"
        // does not fit.
        while (t.length > 1 && paint.measureText("$t…") > maxW) t = t.substring(0, t.length - 1)
        return "$t…"
    }

    private fun wrapTextLines(text: String, paint: Paint, maxW: Float): List<String> {
        if (text.isEmpty()) return emptyList()
        // Every character is counted as wide as one CJK glyph, so Latin or digit text wraps early.
        // maxW=100 with charW=11 gives 9 characters per line.
        val charW = paint.measureText("字").coerceAtLeast(1f)
        val maxChars = (maxW / charW).toInt().coerceAtLeast(1)
        return text.chunked(maxChars)
    }

    private fun celebCardHeight(
        item: Map<String, Any>, cellLeft: Float, cellRight: Float, scale: Float,
        availableH: Float, showRegion: Boolean = true,
    ): Float {
        val intro = item["intro"] as? String ?: ""
        val introTextSize = 11f * scale
        val imgW = (cellRight - cellLeft) * 0.28f
        val probePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = introTextSize }
        val introLayoutW = cellRight - (cellLeft + imgW + 10f * scale + probePaint.measureText("简介：")) - 10f * scale
        val rawLines = wrapTextLines(intro, probePaint, introLayoutW.coerceAtLeast(20f * scale))
        // A non-empty intro always reserves at least two lines of height.
        val lines = rawLines.size.let { if (it == 0) 0 else it.coerceAtLeast(2) }
        val introLineH = 16.5f * scale
        val introTotalH = lines * introLineH
        val regionH = if (showRegion) 30f * scale else 0f
        val headH = regionH + introTotalH + 8f * scale + 8f * scale
        val minH = 130f * scale
        // The cap is applied after the floor, so availableH wins when it is below 130*scale.
        return headH.coerceAtLeast(minH).coerceAtMost(availableH)
    }

    // ── 先祖排版 ──

    private fun renderAncestors(): List<BookPage> {
        val mapped = data.ancestors.map { mp ->
            mapOf(
                "name" to (mp["name"] as? String ?: ""),
                "region" to (mp["surname"] as? String ?: ""),
                "intro" to (mp["intro"] as? String ?: ""),
                "coverUrl" to (mp["avatar"] as? String ?: mp["coverUrl"] as? String ?: ""),
            )
        }
        return renderAncestorsLarge(mapped)
    }

    /** 大图样式：单项时左右居中，多项时双列。 */
    private fun renderAncestorsLarge(items: List<Map<String, Any>>): List<BookPage> {
        val result = mutableListOf<BookPage>()
        if (items.isEmpty()) {
            // An empty list still produces one chapter page, so the chapter keeps its place and
            // index.
            val (bmp, area) = newPage()
            val canvas = Canvas(bmp)
            val s = area.scale
            drawChapterTitle(canvas, area, "先祖")
            drawSideBarText(canvas, area, 1)
            // The text size is doubled here, matching 22*scale for the placeholder text.
            drawText(canvas, "暂无先祖", (area.contentLeft + area.contentRight) / 2f, (area.contentTop + area.contentBottom) / 2f, 11f * s * 2, 0xFF999999.toInt())
            result.add(BookPage(bmp, chapterIdx("先祖"), "先祖"))
            return result
        }

        val g = pageContentGeometry()
        val s = g.scale
        val contentW = g.right - g.left
        val contentH = g.bottom - g.top

        val isSingle = items.size == 1
        val cols = if (isSingle) 1 else 2
        val colGap = 12f * s
        val colW = if (isSingle) contentW else (contentW - colGap) / 2f

        fun introLines(it: Map<String, Any>, maxW: Float, sc: Float): List<String> {
            val intro = (it["intro"] as? String ?: "").trim()
            if (intro.isEmpty()) return emptyList()
            val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11f * sc }
            return wrapTextLines(intro, tp, maxW)
        }
        fun cellH(it: Map<String, Any>, w: Float): Float {
            val coverUrl = it["coverUrl"] as? String ?: ""
            val bmp = loadBitmapFromUrl(coverUrl)
            // 图片按原图比例占位（不裁剪）：高 = 图宽 * 原高/原宽
            val iH = if (bmp != null && bmp.width > 0) w * bmp.height / bmp.width else w * 0.75f
            return iH + 8f * s + 20f * s + introLines(it, w, s).size * 16f * s + 14f * s
        }
        // 单项时按可用高度的 2/3 等比计算图宽，最多占可用宽度的 90%
        fun singleImgW(availH: Float, availW: Float, it: Map<String, Any>): Float {
            val coverUrl = it["coverUrl"] as? String ?: ""
            val bmp = loadBitmapFromUrl(coverUrl)
            val maxH = availH * 0.6666667f
            return if (bmp != null && bmp.height > 0) (maxH * bmp.width / bmp.height).coerceAtMost(0.9f * availW) else 0.45f * availW
        }
        val imgW = if (isSingle) singleImgW(contentH, contentW, items[0]) else colW * 0.62f

        val rows = items.chunked(cols)
        // Row heights are measured with the geometry scale s, while the pages below draw with
        // area.scale. Pagination assumes the two are equal.
        val rowH = rows.map { row -> row.maxOf { cellH(it, imgW) } }

        val groups = mutableListOf<MutableList<Int>>()
        var cur = mutableListOf<Int>(); var acc = 0f
        for (ri in rows.indices) {
            val h = rowH[ri]
            // A row taller than contentH is still placed alone on a page and overflows it. It
            // never leaves an empty group, so the loop always ends.
            if (cur.isNotEmpty() && acc + h > contentH) { groups.add(cur); cur = mutableListOf(); acc = 0f }
            cur.add(ri); acc += h
        }
        if (cur.isNotEmpty()) groups.add(cur)

        for ((gi, group) in groups.withIndex()) {
            val isFirst = gi == 0
            val (bmp, area) = newPage(showTitleBox = isFirst)
            val canvas = Canvas(bmp)
            val s2 = area.scale
            if (isFirst) drawChapterTitle(canvas, area, "先祖")
            drawSideBarText(canvas, area, gi + 1)

            val cL = area.contentLeft
            val innerW = area.contentRight - cL
            // 所有卡片统一使用双列布局（不论数量多少），仅当卡片真的只有 1 个时单列
            val isSinglePage = isSingle
            // colGap was built with s; multiplying by s2/s rescales it to this page's scale.
            val cW = if (isSinglePage) innerW else (innerW - colGap * s2 / s) / 2f
            val iW = if (isSinglePage) singleImgW(area.contentBottom - area.contentTop, innerW, items[0]) else cW * 0.62f

            var y = area.contentTop
            for (ri in group) {
                val row = rows[ri]
                var maxCH = 0f
                for ((ci, it) in row.withIndex()) {
                    val cx = if (isSinglePage) cL + (innerW - cW) / 2f else cL + ci * (cW + colGap * s2 / s)
                    val centerX = cx + cW / 2f

                    val coverUrl = it["coverUrl"] as? String ?: ""
                    val bmp = loadBitmapFromUrl(coverUrl)
                    val iH = if (bmp != null && bmp.width > 0) iW * bmp.height / bmp.width else iW * 0.75f
                    val imgRect = RectF(centerX - iW / 2f, y, centerX + iW / 2f, y + iH)
                    // The grey rect is drawn first as a backing. Because iH already follows the
                    // bitmap's aspect, the fitted bitmap normally covers it fully.
                    drawGrayRect(canvas, imgRect)
                    if (bmp != null && bmp.width > 0) {
                        // 按原图比例适配显示（不裁剪、不拉伸）
                        val dstRatio = imgRect.width() / imgRect.height()
                        val bmpRatio = bmp.width.toFloat() / bmp.height
                        val drawW: Float; val drawH: Float
                        if (bmpRatio > dstRatio) { drawW = imgRect.width(); drawH = imgRect.width() / bmpRatio }
                        else { drawH = imgRect.height(); drawW = imgRect.height() * bmpRatio }
                        val dstRect = RectF(centerX - drawW / 2f, imgRect.top, centerX + drawW / 2f, imgRect.top + drawH)
                        canvas.drawBitmap(bmp, null, dstRect, null)
                    }

                    var ty = imgRect.bottom + 8f * s2
                    val name = (it["name"] as? String ?: "").trim()
                    if (name.isNotEmpty()) drawText(canvas, name, centerX, ty + 14f * s2, 11f * s2, 0xFF222222.toInt(), true)
                    ty += 20f * s2

                    val lines = introLines(it, iW, s2)
                    val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11f * s2 }
                    // 简介各行与图片左边对齐
                    for (line in lines) {
                        // The x passed is the line's centre, so adding half the measured width
                        // puts the line's left edge at imgRect.left.
                        drawText(canvas, line, imgRect.left + tp.measureText(line) / 2f, ty + 12f * s2, 11f * s2, 0xFF222222.toInt())
                        ty += 16f * s2
                    }
                    // Card height includes the 14*s2 bottom margin. The row then advances by its
                    // tallest card.
                    maxCH = maxOf(maxCH, ty + 14f * s2 - y)
                }
                y += maxCH
            }
            result.add(BookPage(bmp, chapterIdx("先祖"), "先祖"))
        }
        return result
    }

    // ── 名人排版 ──

    private fun renderCelebrities(): List<BookPage> {
        return renderCardChapter(data.celebrities, "家族名人", "暂无家族名人", 8, showRegion = true)
    }

}
