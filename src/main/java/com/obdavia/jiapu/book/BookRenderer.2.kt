package com.obdavia.jiapu.book

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import java.util.concurrent.TimeUnit

class BookRenderer(
        private val context: Context,
        private val data: BookData,
        private val bitmapCache: BitmapCache,
        private val maxImageSize: Int,
        private val maobiTypeface: Typeface,
) {

    private val CHAPTERS =
            listOf(
                    "封页",
                    "族徽图",
                    "目录",
                    "字辈索引",
                    "村落概况",
                    "堂号由来",
                    "家族传承",
                    "祖训族规",
                    "历代祖先",
                    "祖先生平",
                    "族人研究成果",
                    "大事记",
                    "艺文",
                    "世系表",
                    "迁徙分布",
                    "名人录",
                    "家族相册",
                    "资财簿",
                    "跋文",
            )

    private fun drawSideBarText(canvas: Canvas, area: BookPageDrawer.DrawArea, pageNum: Int) {
        // 竖排文字首字的Y坐标，使整段文字以 centerY 为中心
        fun firstCharY(s: String, centerY: Float, charSize: Float): Float {
            val n = s.length
            // Glyphs step by charSize * 1.15, so the column is centred by backing up half its
            // span. For example, 3 chars at size 20 start 23 above centerY. Empty or one-char
            // strings start at centerY.
            return if (n <= 1) centerY else centerY - (n - 1) * (charSize * 1.15f) / 2f
        }

        val fd = data.familyData
        val surname = (fd?.get("name") as? String) ?: ""
        val branch = (fd?.get("branch") as? String) ?: ""
        val hallName = (fd?.get("hallName") as? String) ?: ""

        val barHeight = area.sideBarBottom - area.sideBarTop
        val sideBarTop = area.sideBarTop
        // 姓氏、支系、堂号分别位于侧栏高度的 0~35%、35%~60%、60%~85% 区段，页码位于最后一段
        val seg1Y = sideBarTop + barHeight * 0.35f
        val seg2Y = sideBarTop + barHeight * 0.60f
        val seg3Y = sideBarTop + barHeight * 0.85f
        // 各段区域的中心Y坐标
        val divider1 = (seg1Y + seg2Y) / 2f
        val divider2 = (seg2Y + seg3Y) / 2f
        val divider3 = (seg3Y + area.sideBarBottom) / 2f

        val cx = (area.sideBarLeft + area.sideBarRight) / 2f
        val barTextSize = area.scale * 11f * 2

        drawVerticalText(
                canvas,
                surname,
                cx,
                firstCharY(surname, (sideBarTop + seg1Y) / 2f, barTextSize),
                barTextSize,
                0xFF5A3E2B.toInt()
        )

        val branchText = branch.ifEmpty { "支系" }
        drawVerticalText(
                canvas,
                branchText,
                cx,
                firstCharY(branchText, divider1, barTextSize),
                barTextSize,
                0xFF5A3E2B.toInt()
        )

        val hallText = hallName.ifEmpty { "堂号" }
        drawVerticalText(
                canvas,
                hallText,
                cx,
                firstCharY(hallText, divider2, barTextSize),
                barTextSize,
                0xFF5A3E2B.toInt()
        )

        val pageNumStr = pageNum.toString()
        val pageNumSize = area.scale * 10f
        // The baseline drops 0.8 * pageNumSize below the last segment's centre, but the glyphs are
        // drawn at twice pageNumSize, which is 20 * scale.
        drawText(
                canvas,
                pageNumStr,
                cx,
                divider3 + pageNumSize * 0.8f,
                pageNumSize * 2,
                0xFF5A3E2B.toInt()
        )
    }

    private fun drawChapterTitle(canvas: Canvas, area: BookPageDrawer.DrawArea, title: String) {
        val scale = area.scale
        val requestedSize = scale * 11f * 1.5f

        // 使用粗体；过宽时缩小字号，确保标题落在框内
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textSize = requestedSize
        // Leaves an 8% margin of the title box width.
        val usableWidth = area.titleBoxW * 0.92f
        var textSize = requestedSize
        var safety = 0
        // Each pass shrinks the size by 8% and stops once the size reaches 6 * scale or less. From
        // 16.5 * scale that takes 13 passes and ends near 5.6 * scale, so the 40-pass cap never
        // binds. A title still too wide at that point is drawn wider than the box.
        while (paint.measureText(title) > usableWidth && textSize > scale * 6f && safety < 40) {
            textSize *= 0.92f
            paint.textSize = textSize
            safety++
        }

        // 基线位于框高 68% 处
        val titleBaseline = area.titleBoxTop + area.titleBoxH * 0.68f
        drawText(
                canvas,
                title,
                area.titleBoxLeft + area.titleBoxW / 2f,
                titleBaseline,
                textSize,
                0xFF222222.toInt(),
                true
        )
    }

    private fun renderCover(): List<BookPage> {
        // The cover uses a fixed 900x1274 bitmap rather than newPage(), and it has no sidebar.
        // RGB_565 carries no alpha, which is fine because the whole page is painted opaque first.
        val bmp = Bitmap.createBitmap(900, 1274, Bitmap.Config.RGB_565)
        val c = Canvas(bmp)

        val fd = data.familyData
        // The id only counts if it is a Double. A missing value or any other type gives 0L, and
        // that is what picks the cover colour.
        val id = (fd?.get("id") as? Double)?.toLong() ?: 0L

        // 背景：按家族 id 取封面颜色
        val colorScheme = BookCoverTheme.get(context, id)
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colorScheme
            style = Paint.Style.FILL
        }
        c.drawRect(0f, 0f, 900f, 1274f, bgPaint)

        // 内部填充为纸张色
        val innerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FBF5EB")
            style = Paint.Style.FILL
        }
        c.drawRect(253.79999f, 127.4f, 685.8f, 1031.9401f, innerPaint)

        // 框线
        val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#C9B99A")
            style = Paint.Style.STROKE
            strokeWidth = 2.2689075f
        }
        c.drawRect(268.91998f, 142.52f, 670.68f, 1016.82007f, framePaint)

        framePaint.strokeWidth = 1.2100841f
        c.drawRect(276.69598f, 150.296f, 662.904f, 1009.04407f, framePaint)

        // 分隔线：两条竖线与底部横线
        framePaint.strokeWidth = 1.8151262f
        c.drawLine(353.9376f, 150.296f, 353.9376f, 923.16925f, framePaint)
        c.drawLine(585.6624f, 150.296f, 585.6624f, 923.16925f, framePaint)
        c.drawLine(276.69598f, 923.16925f, 662.904f, 923.16925f, framePaint)

        val fd2 = data.familyData
        val surname = (fd2?.get("name") as? String) ?: ""
        val branch = (fd2?.get("branch") as? String) ?: ""
        val hallName = (fd2?.get("hallName") as? String) ?: ""
        val createTime = (fd2?.get("createTime") as? String) ?: ""
        val creatorName = fd2?.get("creatorName") as? String
        val chineseDate = convertToChineseDate(createTime)

        val labelSize = 24.201681f

        // 左列：支系/堂号
        drawVerticalText(c, "支系.", 307.8f, 203.84f, labelSize, 0xFF5A3E2B.toInt(), maobiTypeface)
        if (branch.isNotEmpty()) {
            drawVerticalText(c, branch, 307.8f, 293.02002f, labelSize, 0xFF5A3E2B.toInt(), maobiTypeface)
        }
        drawVerticalText(c, "堂号.", 307.8f, 535.07996f, labelSize, 0xFF5A3E2B.toInt(), maobiTypeface)
        if (hallName.isNotEmpty()) {
            drawVerticalText(c, hallName, 307.8f, 624.26f, labelSize, 0xFF5A3E2B.toInt(), maobiTypeface)
        }

        // 中列：书名竖排居中
        val maxTitleH = minOf(382.2f, 522.3401f) * 2f * 0.94f
        drawVerticalTextCentered(
                c, surname, 469.8f, 509.6f, 75.63026f,
                0xFF222222.toInt(), maobiTypeface, maxTitleH
        )

        // 右列：创建日期
        drawVerticalText(
                c, "创建日期", 631.8f, 509.6f,
                labelSize, 0xFF5A3E2B.toInt(), maobiTypeface
        )
        if (chineseDate.isNotEmpty()) {
            drawVerticalText(
                    c, chineseDate, 631.8f, 624.26f,
                    labelSize, 0xFF5A3E2B.toInt(), maobiTypeface
            )
        }

        // 底部编辑方
        val editor = fd2?.get("surname") as? String ?: ""
        // This reads the "surname" key, not the "name" key the title uses. When it is empty, a
        // generic editor line is printed.
        val editorText = if (editor.isNotEmpty()) "修编人：${editor}氏编委会" else "修编人：编委会"
        drawText(c, editorText, 469.8f, 974.2748f,
                22.689075f, 0xFF5A3E2B.toInt(), false, maobiTypeface)

        return listOf(BookPage(bmp, chapterIdx("封页"), "封页", null))
    }

    private fun renderEmblem(): List<BookPage> {
        val (bmp, area) = newPage()
        val c = Canvas(bmp)
        val scale = area.scale

        drawChapterTitle(c, area, "族徽图")
        drawSideBarText(c, area, 2)

        // 获取族徽图列表
        val photos = data.photos
        val emblemUrls = mutableListOf<String>()
        for (photo in photos) {
            // Every photo with a String url is treated as an emblem; entries without one are
            // skipped.
            val url = photo["url"] as? String ?: continue
            emblemUrls += url
        }

        if (emblemUrls.isEmpty()) {
            drawText(
                    c,
                    "暂无族徽图",
                    (area.contentLeft + area.contentRight) / 2f,
                    (area.contentTop + area.contentBottom) / 2f,
                    scale * 11f * 2,
                    0xFF999999.toInt()
            )
        } else {
            drawEmblemCentered(c, area, emblemUrls)
        }

        return listOf(BookPage(bmp, chapterIdx("族徽图"), "族徽图", null))
    }

    private fun drawEmblemCentered(canvas: Canvas, area: BookPageDrawer.DrawArea, urls: List<String>) {
        val contentW = area.contentRight - area.contentLeft
        val contentH = area.contentBottom - area.contentTop
        val centerX = (area.contentLeft + area.contentRight) / 2f
        // 使用 familyId 确定当前封面的族徽大小
        val familyData = data.familyData
        val familyId = (familyData?.get("id") as? Double)?.toLong() ?: 0L
        val emblemSize = BookCoverTheme.getEmblemSize(context, familyId)
        var available = contentW * emblemSize.widthRatio
        var maxH = contentH * emblemSize.heightRatio
        val spacing = 20f * area.scale

        // 分割高度给多张图
        val heightPerImage = if (urls.size > 1) (maxH - spacing * (urls.size - 1)) / urls.size else maxH

        var currentY = area.contentTop
        for (url in urls) {
            val bmp = loadBitmapFromUrl(url)
            if (bmp != null) {
                val iw = bmp.width.toFloat()
                val ih = bmp.height.toFloat()
                // The cap at 1 means images are only shrunk, never enlarged.
                val ratio = minOf(available / iw, heightPerImage / ih, 1f)
                val w = iw * ratio
                val h = ih * ratio
                val left = centerX - w / 2f
                val top = currentY + (heightPerImage - h) / 2f
                val rect = RectF(left, top, left + w, top + h)
                canvas.drawBitmap(bmp, null, rect, null)
                // Advances by the drawn height h, not the full slot, so small images pull later
                // ones upward.
                currentY += h + spacing
            } else {
                // 灰色占位
                val w = available * 0.5f
                val h = heightPerImage * 0.5f
                val left = centerX - w / 2f
                val top = currentY + (heightPerImage - h) / 2f
                drawGrayRect(canvas, RectF(left, top, left + w, top + h))
                // A failed load advances by the full slot height, unlike a loaded image.
                currentY += heightPerImage + spacing
            }
        }
    }

    private fun drawImagesInContent(canvas: Canvas, area: BookPageDrawer.DrawArea, urls: List<String>) {
        val availW = area.contentRight - area.contentLeft
        val gap = 10f * area.scale
        // Three equal square columns separated by two gaps. Rows continue downward with no bound
        // against contentBottom.
        val imgW = (availW - 2 * gap) / 3
        for ((i, url) in urls.withIndex()) {
            val bmp = loadBitmapFromUrl(url)
            val row = i / 3
            val col = i % 3
            val left = area.contentLeft + col * (imgW + gap)
            val top = area.contentTop + row * (imgW + gap)
            val rect = RectF(left, top, left + imgW, top + imgW)
            // The bitmap is stretched to the square cell, so its aspect ratio is not kept.
            if (bmp != null) canvas.drawBitmap(bmp, null, rect, null)
            else
                    canvas.drawRect(
                            left,
                            top,
                            left + imgW,
                            top + imgW,
                            Paint().apply {
                                color = 0xFFE0E0E0.toInt()
                                style = Paint.Style.FILL
                            }
                    )
        }
    }

    private fun loadBitmapFromUrl(url: String): Bitmap? {
        // The cache is keyed by the raw url, not the fixed one.
        bitmapCache.get(url)?.let { return it }
        return try {
            val fixed = ImageUrlHelper.fix(url)
            // Blocks the calling thread for up to 15 s per uncached URL.
            val bmp = GlideSafe.of(context)
                    .asBitmap()
                    .load(fixed)
                    .submit(maxImageSize, maxImageSize)
                    .get(15, TimeUnit.SECONDS)
            bmp?.let { bitmapCache.put(url, it) }
            bmp
        } catch (_: Exception) {
            null
        }
    }

    /** 绘制圆角矩形裁剪的图片 */
    private fun drawRoundedBitmap(canvas: Canvas, bmp: Bitmap?, left: Float, top: Float, w: Float, h: Float, cornerRadius: Float) {
        val rect = RectF(left, top, left + w, top + h)
        // The radius is limited to half the shorter side. For example, w 100, h 60 and
        // cornerRadius 40 give r = 30.
        val r = cornerRadius.coerceAtMost(minOf(w, h) / 2f)

        if (bmp == null) {
            // 灰色圆角矩形占位
            val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFF1EAE0.toInt()
                style = Paint.Style.FILL
            }
            canvas.drawRoundRect(rect, r, r, bgPaint)
            // 边框
            val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFD8C9B4.toInt()
                style = Paint.Style.STROKE
                strokeWidth = 1.5f
            }
            canvas.drawRoundRect(rect, r, r, borderPaint)
            return
        }

        // 使用 clipPath 圆角裁剪
        val save = canvas.save()
        val clipPath = Path().apply {
            addRoundRect(rect, r, r, Path.Direction.CW)
        }
        canvas.clipPath(clipPath)

        // 按比例填充（cover 模式，居中裁剪）
        val bw = bmp.width.toFloat()
        val bh = bmp.height.toFloat()
        // Cover fit: the larger ratio fills both sides and the excess is clipped evenly. A 200x100
        // bitmap into 100x100 gets scale 1, width 200, shifted 50 left.
        val scale = maxOf(w / bw, h / bh)
        val sw = bw * scale
        val sh = bh * scale
        val sl = left - (sw - w) / 2f
        val st = top - (sh - h) / 2f
        val srcRect = RectF(sl, st, sl + sw, st + sh)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
        canvas.drawBitmap(bmp, null, srcRect, paint)

        // Restores before the border so the stroke is not cut by the clip.
        canvas.restoreToCount(save)

        // 绘制细边框
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFD8C9B4.toInt()
            style = Paint.Style.STROKE
            strokeWidth = 1.2f
        }
        canvas.drawRoundRect(rect, r, r, borderPaint)
    }

    private fun renderCatalogWithPages(chapterStartPage: Map<String, Int>): List<BookPage> {
        val (bmp, area) = newPage()
        val c = Canvas(bmp)
        val s = area.scale
        // Falls back to 2 when the catalog has no entry in the map.
        val pageNum = chapterStartPage["目录"] ?: 2

        drawChapterTitle(c, area, "目录")
        drawSideBarText(c, area, pageNum)

        val entryH = 40f * s
        val tf = Typeface.create(Typeface.SERIF, Typeface.NORMAL)
        val fontSize = s * 10f * 1.4f

        val textPaint =
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    textSize = fontSize
                    color = 0xFF222222.toInt()
                    typeface = tf
                }
        val numPaint =
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    textSize = fontSize
                    color = 0xFF222222.toInt()
                    typeface = tf
                }
        val dotPaint =
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    textSize = fontSize
                    color = 0xFF999999.toInt()
                }

        var y = area.contentTop + 24f * s
        val entryLeft = area.contentLeft + 0f * s
        val entryRight = area.contentRight - 0f * s

        for (name in CHAPTERS) {
            if (name == "封页") continue
            // A chapter missing from the map is listed with page 0.
            val startPage = chapterStartPage[name] ?: 0
            // Shifting by 0.35 of the text size roughly centres the glyphs vertically in the row.
            val baseline = y + entryH / 2f + textPaint.textSize * 0.35f

            // 左侧章节名称
            c.drawText(name, entryLeft, baseline, textPaint)

            // 右侧页码
            val pageStr = startPage.toString()
            val pw = numPaint.measureText(pageStr)
            c.drawText(pageStr, entryRight - pw, baseline, numPaint)

            // 中间点连接线
            val nw = textPaint.measureText(name)
            val dotsStart = entryLeft + nw + 12f * s
            val dotsEnd = entryRight - pw - 12f * s
            // Both paints share fontSize, so this equals baseline.
            val dotY = baseline - textPaint.textSize * 0.35f + dotPaint.textSize * 0.35f
            var dx = dotsStart
            // One dot every 14 * s. If the name and page number leave no room (dotsStart >=
            // dotsEnd), no dots are drawn.
            while (dx < dotsEnd) {
                c.drawText("·", dx, dotY, dotPaint)
                dx += 14f * s
            }

            y += entryH
        }

        return listOf(BookPage(bmp, chapterIdx("目录"), "目录", null))
    }

    /**
     * Produces no pages for this chapter.
     */
    private fun renderGenerationIndex(): List<BookPage> = emptyList()

    // ════════════════════════════════════════════════════════════════════════
    // 字辈索引
    // ════════════════════════════════════════════════════════════════════════
    private fun pageContentGeometry(): ContentGeom {
        return ContentGeom(90.7563f, 187.56303f, 769.916f, 1177.1934f, 1.5126051f)
    }

    private fun genIdxContentGeometry(): Triple<Float, Float, Float> {
        val g = pageContentGeometry()
        // Returns (left, right, content height).
        return Triple(g.left, g.right, g.bottom - g.top)
    }

    private fun genIdxMaxLinesPerColumn(): Int {
        val (_, _, contentH) = genIdxContentGeometry()
        val lineH = 33.277313f
        // (1177.1934 - 187.56303) / 33.277313 ≈ 29.74, which truncates to 29 lines. The floor is
        // 2.
        return (contentH / lineH).toInt().coerceAtLeast(2)
    }
}
