package com.obdavia.jiapu.book

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.jvm.internal.Ref

class BookRenderer(private val data: BookData) {

    /**
     * 通用卡片列表章节渲染器
     * showRegion: 是否展示地区字段
     */
    private fun renderCardChapter(
        items: List<Map<String, Any?>>,
        title: String,
        emptyHint: String,
        startPageNum: Int,
        showRegion: Boolean
    ): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        // An empty list still yields one page with the hint, so the chapter keeps its page.
        if (items.isEmpty()) {
            val (bmp, area) = newPage()
            val canvas = Canvas(bmp)
            val s = area.scale
            drawChapterTitle(canvas, area, title)
            drawSideBarText(canvas, area, startPageNum)
            drawText(canvas, emptyHint,
                (area.contentLeft + area.contentRight) / 2f, (area.contentTop + area.contentBottom) / 2f,
                11f * s * 2, 0xFF999999.toInt())
            pages.add(BookPage(bmp, chapterIdx(title), title))
            return pages
        }

        // ── 统一几何 ──
        val geo = pageContentGeometry()
        val s = geo.scale
        val renderH = geo.bottom - geo.top

        // 预计算每卡高度（不做跨页拆分）
        val itemHeights = items.map { celebCardHeight(it, geo.left, geo.right, s, renderH, showRegion) }

        // 分页（以内容区高度为单位）
        val pageGroups = mutableListOf<List<Int>>()
        var current = mutableListOf<Int>()
        var curH = 0f
        for (i in items.indices) {
            val h = itemHeights[i]
            // This is greedy paging, and cards are never split. A card taller than renderH still
            // goes alone on a page and overruns it.
            if (current.isNotEmpty() && curH + h > renderH) {
                pageGroups.add(current); current = mutableListOf(); curH = 0f
            }
            current.add(i); curH += h
        }
        if (current.isNotEmpty()) pageGroups.add(current)

        var pageNum = startPageNum
        for ((pageIdx, group) in pageGroups.withIndex()) {
            val hasTitle = pageIdx == 0
            val (bmp, area) = newPage(hasTitle)
            val canvas = Canvas(bmp)
            val sp = area.scale
            if (hasTitle) drawChapterTitle(canvas, area, title)
            drawSideBarText(canvas, area, pageNum)

            val cl = area.contentLeft; val cr = area.contentRight
            var curTop = area.contentTop
            // 整组外框（高度为本页各卡高度之和）
            var groupHeight = 0f
            for (idx in group) groupHeight += itemHeights[idx]
            val bp = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.2f * sp; color = 0xFFA67B5B.toInt() }
            // One frame surrounds all cards on the page. Its height is the sum of those cards'
            // heights.
            canvas.drawRect(cl, curTop, cr, curTop + groupHeight, bp)
            // 逐张绘制卡片内容
            for ((i, idx) in group.withIndex()) {
                val h = itemHeights[idx]
                drawCelebrityRow(canvas, items[idx], cl, cr, curTop, h, sp, showRegion)
                // 卡片间分割线（最后一张不画）
                if (i < group.size - 1) {
                    canvas.drawLine(cl, curTop + h, cr, curTop + h, bp)
                }
                curTop += h
            }
            pages.add(BookPage(bmp, chapterIdx(title), title))
            pageNum++
        }
        return pages
    }

    /** 姓氏源流章节：图片靠左流式放置，正文逐行绕排在图片右侧 */
    private fun renderSurnameOrigin(): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        val fd = data.familyData ?: return emptyList()
        val origin = fd["surnameOrigin"] as? String ?: ""
        val imagesJson = fd["surnameOriginImages"] as? String ?: "[]"
        val imageUrls = mutableListOf<String>()
        if (imagesJson.isNotEmpty() && imagesJson != "[]") {
            try {
                val type = object : TypeToken<List<String>>() {}.type
                // Malformed JSON is ignored and leaves the chapter with no images.
                imageUrls.addAll(Gson().fromJson<List<String>>(imagesJson, type))
            } catch (_: Exception) {}
        }
        if (origin.isEmpty() && imageUrls.isEmpty()) {
            val (bmp, area) = newPage(); val canvas = Canvas(bmp); val sp = area.scale
            drawChapterTitle(canvas, area, "姓氏源流"); drawSideBarText(canvas, area, 9)
            drawText(canvas, "暂无姓氏源流信息", (area.contentLeft + area.contentRight) / 2f, (area.contentTop + area.contentBottom) / 2f, 11f * sp * 2, 0xFF999999.toInt())
            pages.add(BookPage(bmp, chapterIdx("姓氏源流"), "姓氏源流")); return pages
        }

        val chName = "姓氏源流"
        var pageNum = 9
        var (bref, aref) = newPage(true)
        var bmp = bref; var area = aref
        var canvas = Canvas(bmp)
        drawChapterTitle(canvas, area, chName)
        drawSideBarText(canvas, area, pageNum)
        var cursorY = area.contentTop
        val divGap = 10f * area.scale
        val bodySize = 13f * area.scale
        val bodyGap = bodySize * 1.8f   // 正文行距
        val cl = area.contentLeft; val cr = area.contentRight
        val textW = (cr - cl).toFloat()
        val textBot = area.contentBottom; val textPH = textBot - area.contentTop
        // 图片放在文字左侧，宽度为 textW*0.5
        val imgMaxW = textW * 0.5f
        val imgMaxH = textPH * 0.9f  // 最大高度为内容区高度的 90%

        // 文本参数
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF222222.toInt(); textSize = bodySize }
        val charW = textPaint.measureText("字")  // 单字宽度

        // 加载图片
        data class ImgData(val bitmap: Bitmap?, val drawW: Float, val drawH: Float)
        val images = imageUrls.map { url ->
            val bm = loadBitmapFromUrl(url)
            var dw: Float; var dh: Float
            if (bm != null && bm.width > 0 && bm.height > 0) {
                // The image is scaled to half the text width with its aspect ratio kept. For
                // example, with textW 400 a 100×300 bitmap gets dw 200 and dh 600.
                dh = bm.height * imgMaxW / bm.width
            } else { dh = 0.66f * imgMaxW }
            dw = imgMaxW
            // If the image is too tall, it is shrunk to imgMaxH keeping its ratio. In the example
            // above, with textPH 600, imgMaxH is 540, so dw becomes 540/600×200 = 180 and dh
            // becomes 540.
            if (dh > imgMaxH) { dw = imgMaxH / dh * imgMaxW; dh = imgMaxH }
            ImgData(bm, dw, dh)
        }

        // 流式布局
        val textRemaining = origin
        var oi = 0; var ti = 0
        // 记录当前页已放图片的区域
        val imgZones = mutableListOf<RectF>()
        var iter = 0

        fun goNextPage() {
            pages.add(BookPage(bmp, chapterIdx(chName), chName))
            pageNum++
            val p = newPage(false); bmp = p.first; area = p.second; canvas = Canvas(bmp)
            drawSideBarText(canvas, area, pageNum); cursorY = area.contentTop
            imgZones.clear()
        }

        // The iteration cap of 10000 ends the layout even if no step makes progress. Every normal
        // pass either places an image, draws or skips a text line, or turns the page.
        while ((oi < images.size || ti < textRemaining.length) && iter++ < 10000) {
            var placed = false

            // 每轮迭代重算当前页图片区底边
            val pageBot = if (imgZones.isEmpty()) area.contentTop - divGap
                          else imgZones.maxOf { it.bottom }

            // ① 图片 — 放在当前页已有图片下方
            if (oi < images.size) {
                val img = images[oi]
                // 文字正在图片间隙中 → 继续排文字
                val textInGap = imgZones.isNotEmpty() && ti < textRemaining.length && cursorY < pageBot + divGap
                if (!textInGap) {
                    val zoneTop = Math.max(cursorY, pageBot + divGap)
                    val zoneBot = zoneTop + img.drawH

                    if (zoneBot <= textBot) {
                        // 放得下 → 放图
                        val rr = RectF(cl, zoneTop, cl + img.drawW, zoneTop + img.drawH)
                        if (img.bitmap != null) canvas.drawBitmap(img.bitmap, null, rr, null)
                        else drawGrayRect(canvas, rr)
                        imgZones.add(rr); oi++
                        placed = true
                    } else {
                        // 放不下 → 空页时纵向裁切放图片
                        val remainH = textBot - zoneTop
                        // 空页 → 裁切后放入，继续文字（防重复推进）
                        if (imgZones.isEmpty() && cursorY <= area.contentTop) {
                            // The cropped image keeps its full drawn width but is cut to the space
                            // left above textBot.
                            val rr = RectF(cl, zoneTop, img.drawW + cl, zoneTop + remainH)
                            if (img.bitmap != null) {
                                // Keeps the top remainH/drawH share of the bitmap's rows. For
                                // example, with a height of 1000, drawH 600 and remainH 300, 500
                                // rows are kept. At least one row is kept so createBitmap gets a
                                // positive height.
                                val cropH = (img.bitmap.height * (remainH / img.drawH)).toInt().coerceAtLeast(1)
                                canvas.drawBitmap(Bitmap.createBitmap(img.bitmap, 0, 0, img.bitmap.width, cropH), null, rr, null)
                            } else drawGrayRect(canvas, rr)
                            imgZones.add(rr); oi++; placed = true
                        } else {
                            // 当前页已有内容 → 换页放图
                            goNextPage(); continue
                        }
                    }
                }
            }

            // ② 文字 — 绕开图片区逐行排版
            if (!placed && ti < textRemaining.length) {
                if (cursorY + bodyGap > textBot) {
                    // 底部放不下 → 换页
                    goNextPage()
                    // Skips step ① for this pass so the new page's pageBot is recomputed before
                    // anything is placed.
                    continue  // 立刻回①重算pageBot
                } else {
                    // 左边界 = max(contentLeft, 与本行重叠的图片区右边界+divGap)
                    var leftBound = cl
                    for (z in imgZones) {
                        // A line band from cursorY to cursorY + bodyGap is pushed right of every
                        // image it overlaps vertically.
                        if (cursorY + bodyGap > z.top && cursorY < z.bottom) {
                            val afterImg = z.right + divGap
                            if (afterImg > leftBound) leftBound = afterImg
                        }
                    }
                    // The characters per line are counted against the width of one "字", not by
                    // measuring the actual glyphs.
                    val maxChars = ((cr - leftBound) / charW).toInt()
                    // If fewer than two characters fit, the band is left blank and the cursor
                    // still moves down. No text is consumed, and the loop keeps making progress.
                    if (maxChars >= 2) {
                        val nc = Math.min(maxChars, textRemaining.length - ti)
                        // The baseline sits 0.85 of the font size below the top of the line band.
                        canvas.drawText(textRemaining, ti, ti + nc, leftBound.toFloat(), cursorY + bodySize * 0.85f, textPaint)
                        ti += nc; cursorY += bodyGap
                    } else {
                        cursorY += bodyGap
                    }
                    placed = true
                }
            }

            if (!placed) {
                // 内容耗尽 → 结束
                if (oi >= images.size && ti >= textRemaining.length) break
                // A page with nothing placed and no images would otherwise trigger another turn to
                // an equally empty page.
                if (cursorY <= area.contentTop && imgZones.isEmpty()) break  // 防空页死循环
                // ①②均未放置 → 兜底换页
                goNextPage()
            }
        }
        // The last page is added here because goNextPage only adds a page when leaving it.
        pages.add(BookPage(bmp, chapterIdx(chName), chName))
        return pages
    }

    /** 源考章节：每条记录依次绘制祠堂图、墓碑图和说明文字 */
    private fun renderSourceExam(): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        val photos = data.sourcePhotos
        if (photos.isEmpty()) {
            val (bmp, area) = newPage(); val canvas = Canvas(bmp); val sp = area.scale
            drawChapterTitle(canvas, area, "源考"); drawSideBarText(canvas, area, 10)
            drawText(canvas, "暂无源考照片", (area.contentLeft + area.contentRight) / 2f,
                (area.contentTop + area.contentBottom) / 2f, 11f * sp * 2, 0xFF999999.toInt())
            pages.add(BookPage(bmp, chapterIdx("源考"), "源考")); return pages
        }
        val geo = pageContentGeometry(); val s = geo.scale
        val cardW = geo.right - geo.left
        val renderH = geo.bottom - geo.top

        val sourceImgW = cardW * 0.55f; val sourceImgH = renderH * 0.38f
        val heights = photos.map { sourceHeight(sourceImgW, sourceImgH, s, it) }
        // 分页
        val groups = mutableListOf<List<Int>>(); var cur = mutableListOf<Int>(); var curH = 0f
        for (i in photos.indices) {
            val h = heights[i]
            if (cur.isNotEmpty() && curH + h > renderH) { groups.add(cur); cur = mutableListOf(); curH = 0f }
            cur.add(i); curH += h
        }
        if (cur.isNotEmpty()) groups.add(cur)

        var pageNum = 10
        for ((pageIdx, group) in groups.withIndex()) {
            val hasTitle = pageIdx == 0
            val (bmp, area) = newPage(hasTitle); val canvas = Canvas(bmp); val sp = area.scale
            if (hasTitle) drawChapterTitle(canvas, area, "源考"); drawSideBarText(canvas, area, pageNum)
            val contentCenterX = (area.contentLeft + area.contentRight) / 2f
            val imgW = (area.contentRight - area.contentLeft) * 0.55f  // 统一宽度
            val imgH = (area.contentBottom - area.contentTop) * 0.38f  // 高度限制
            // The vertical cursor is a mutable box, so both image calls and the caption loop below
            // advance the same position.
            val cursorY = Ref.FloatRef()
            cursorY.element = area.contentTop

            for (idx in group) {
                val photo = photos[idx]
                val url = photo["url"] as? String ?: ""; val desc = photo["description"] as? String ?: ""
                val (descText, tombUrl) = splitTomb(desc)

                drawSourceImg(imgW, imgH, contentCenterX, cursorY, canvas, sp, url, "祠堂")
                drawSourceImg(imgW, imgH, contentCenterX, cursorY, canvas, sp, tombUrl, "墓碑")

                // 说明文字：按图片宽度折行，左端与图片左边对齐
                if (descText.isNotEmpty()) {
                    val descSize = sp * 11.5f
                    val wrapPaint = Paint().apply { textSize = descSize }
                    val lines = wrapTextLines(descText, wrapPaint, imgW)
                    val measurePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 13.5f * sp }
                    for (line in lines) {
                        drawText(canvas, line, contentCenterX - imgW / 2f + measurePaint.measureText(line) / 2f,
                            cursorY.element + 14f * sp, descSize, 0xFF222222.toInt())
                        cursorY.element += 17f * sp
                    }
                }
                // Adds a fixed gap between consecutive photo records.
                cursorY.element += sp * 20f
            }
            pages.add(BookPage(bmp, chapterIdx("源考"), "源考")); pageNum++
        }
        return pages
    }

    /** 以 [TOMB] 分隔：前为说明文字，后为墓碑图片地址 */
    private fun splitTomb(desc: String): Pair<String,String> {
        val idx = desc.indexOf("[TOMB]")
        if (idx < 0) return Pair(desc.trim(), "")
        // The offset 6 is the length of "[TOMB]". For example, "abc[TOMB] x.jpg" gives ("abc",
        // "x.jpg"). Without the marker, the tomb address is empty.
        return Pair(desc.substring(0, idx).trim(), desc.substring(idx+6).trim())
    }

}
