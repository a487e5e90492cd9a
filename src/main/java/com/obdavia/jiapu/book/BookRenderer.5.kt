package com.obdavia.jiapu.book

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

class BookRenderer(private val data: BookData) {

    private fun renderCommittee(): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        val familyData = data.familyData ?: return emptyList()

        // ── Committee group photos: one page per photo ──
        val photos = data.committeePhotos
        var pageOffset: Int
        var isFirst: Boolean
        if (photos.isEmpty()) {
            val (bitmap, area) = newPage(showTitleBox = true)
            val canvas = Canvas(bitmap)
            val s = area.scale
            drawChapterTitle(canvas, area, "编委会")
            drawSideBarText(canvas, area, 5)
            drawText(canvas, "暂无编委会合影", (area.contentLeft + area.contentRight) / 2f,
                (area.contentTop + area.contentBottom) / 2f, 11f * s * 2f, 0xFF999999.toInt())
            pages.add(BookPage(bitmap, chapterIdx("编委会"), "编委会"))
            // With no photos the placeholder takes side-bar number 5, so the member grid continues
            // from 6; with photos the count starts at 5 and grows by one per photo.
            pageOffset = 6
            isFirst = false
        } else {
            pageOffset = 5
            isFirst = true
            for (photo in photos) {
                val url = photo["url"] as? String ?: ""
                val desc = photo["description"] as? String ?: ""
                val (bitmap, area) = newPage(showTitleBox = isFirst)
                val canvas = Canvas(bitmap)
                val s = area.scale
                if (isFirst) drawChapterTitle(canvas, area, "编委会")
                drawSideBarText(canvas, area, pageOffset)
                val photoRect = drawCommitteePhotoAdaptive(canvas, area, url, desc, s)
                val tr = TapRegion(photoRect.left, photoRect.top, photoRect.right, photoRect.bottom,
                    -2, -2, "committee_photo")
                pages.add(BookPage(bitmap, chapterIdx("编委会"), "编委会", listOf(tr)))
                pageOffset++
                isFirst = false
            }
        }

        // ── Member grid: three cells per row ──
        val members = (familyData["committeeList"] as? List<*>) ?: emptyList<Any>()
        if (members.isNotEmpty()) {
            // As many rows as fit the content height, three members per row
            val g = pageContentGeometry()
            val rowH = 150f * g.scale
            // Rows are sized from the page geometry before any page exists; at least one row is
            // kept so chunked() never gets zero. For example, a content height of 1200 at scale 2
            // gives rows of 300, so 4 rows and 12 members per page.
            val maxEntryRows = ((g.bottom - g.top) / rowH).toInt().coerceAtLeast(1)
            val membersPerPage = maxEntryRows * 3
            val chunks = members.chunked(membersPerPage)
            var pageIdx = pageOffset
            for (chunk in chunks) {
                val tapRegions = mutableListOf<TapRegion>()
                val (bitmap, area) = newPage(showTitleBox = isFirst)
                val canvas = Canvas(bitmap)
                val s = area.scale
                if (isFirst) drawChapterTitle(canvas, area, "编委会")
                drawSideBarText(canvas, area, pageIdx)

                val contentLeft = area.contentLeft
                val contentRight = area.contentRight
                val contentTop = area.contentTop
                val openColW = (contentRight - contentLeft) / 3f
                val rowH = 150f * s

                val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = 0xFFA67B5B.toInt(); style = Paint.Style.STROKE; strokeWidth = 1.2f * s
                }
                for ((index, entry) in chunk.withIndex()) {
                    @Suppress("UNCHECKED_CAST")
                    val member = entry as Map<String, Any?>
                    val row = index / 3; val col = index % 3
                    val cellLeft = contentLeft + col * openColW
                    val cellRight = cellLeft + openColW
                    val cellTop = contentTop + row * rowH
                    canvas.drawRect(cellLeft, cellTop, cellRight, cellTop + rowH, borderPaint)
                    val cellRect = drawCommitteeGridCell(canvas, member, cellLeft, cellRight, cellTop, rowH, s)
                    val memberId = toIdLong(member["userId"])
                    // Only members with a positive id get a tap region; their cell is still drawn.
                    if (memberId > 0) {
                        tapRegions.add(TapRegion(cellRect.left, cellRect.top, cellRect.right, cellRect.bottom, -3, -3, "member:$memberId"))
                    }
                }
                pages.add(BookPage(bitmap, chapterIdx("编委会"), "编委会", tapRegions.toList()))

                pageIdx++
                isFirst = false
            }
        }
        return pages
    }

    /**
     * Draw a committee group photo scaled to fit the content area, with its description
     * wrapped below it. Returns the rect the photo (or its placeholder) occupies.
     */
    private fun drawCommitteePhotoAdaptive(canvas: Canvas, area: BookPageDrawer.DrawArea, url: String, desc: String, s: Float): RectF {
        // Per-line character count is estimated from the width of one full-width glyph, so the
        // layout assumes every character in the description is about that wide.
        val areaW = area.contentRight - area.contentLeft
        val areaH = area.contentBottom - area.contentTop
        val centerX = (area.contentLeft + area.contentRight) / 2f

        // Estimate description height so photo doesn't overlap with it
        val descLineHeight = 16f * s * 1.9f
        val descBlockHeight = if (desc.isNotEmpty()) {
            val paint = Paint().apply { textSize = 16f * s }
            val charsPerLine = (areaW / paint.measureText("字")).toInt().coerceAtLeast(1)
            // Ceiling division, for example areaW 600 and a glyph width of 32 give 18 characters
            // per line, so a 40-character description takes 3 lines.
            val descLines = (desc.length + charsPerLine - 1) / charsPerLine
            18f * s + descLines * descLineHeight
        } else 0f

        // Max height for photo = remaining space after description
        val maxPhotoH = (areaH - descBlockHeight).coerceAtLeast(50f * s)

        val bitmap = loadBitmapFromUrl(url)
        val photoRect: RectF
        if (bitmap != null) {
            val bw = bitmap.width.toFloat(); val bh = bitmap.height.toFloat()
            // Fits the whole photo inside the width and the reserved height without cropping,
            // keeping its aspect ratio.
            val scale = minOf(areaW / bw, maxPhotoH / bh)
            val drawW = bw * scale; val drawH = bh * scale
            val left = centerX - drawW / 2f
            // Centred vertically within the reserved photo band only, not the whole content area,
            // so the description below never overlaps it.
            val top = area.contentTop + (maxPhotoH - drawH) / 2f
            photoRect = RectF(left, top, left + drawW, top + drawH)
            canvas.drawBitmap(bitmap, null, photoRect, null)
            lastCommitteePhotoRect.set(photoRect)
        } else {
            photoRect = RectF(area.contentLeft, area.contentTop, area.contentRight,
                area.contentTop + maxPhotoH)
            drawGrayRect(canvas, photoRect)
            lastCommitteePhotoRect.set(photoRect)
        }

        // Description below photo
        if (desc.isNotEmpty()) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFF222222.toInt(); textSize = 16f * s
            }
            val charsPerLine = (areaW / paint.measureText("字")).toInt().coerceAtLeast(1)
            var y = area.contentTop + maxPhotoH + 18f * s
            var idx = 0
            while (idx < desc.length) {
                val end = minOf(idx + charsPerLine, desc.length)
                // The baseline sits 0.3 of the text size above the bottom of each line slot.
                canvas.drawText(desc.substring(idx, end), area.contentLeft, y + descLineHeight - 16f * s * 0.3f, paint)
                y += descLineHeight
                idx = end
            }
        }

        // Returns a copy, so callers holding the rect are not affected when the shared field is
        // overwritten by the next photo.
        return RectF(lastCommitteePhotoRect)
    }

    // ── Contribution ranking pages ──────────────────────────────────────────

    private fun renderContributions(): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        var pageNum = 7
        var isFirst = true

        // === Contribution rows in a bordered table ===
        val contributions = data.contributions
        if (contributions.isNotEmpty()) {
            // This page is created only to read the scale and content height; its bitmap is never
            // drawn on. For example, a content height of 1000 at scale 2 gives entries of 160, so
            // 6 rows per page.
            val (_, areaBase) = newPage()
            val sBase = areaBase.scale
            val pageH = areaBase.contentBottom - areaBase.contentTop
            val entryH = sBase * 80f
            val entriesPerPage = (pageH / entryH).toInt().coerceAtLeast(1)

            for (chunk in contributions.chunked(entriesPerPage)) {
                val (bitmap, area) = newPage(showTitleBox = isFirst)
                val canvas = Canvas(bitmap)
                val s = area.scale
                if (isFirst) drawChapterTitle(canvas, area, "功德榜")
                drawSideBarText(canvas, area, pageNum)

                val left = area.contentLeft
                val right = area.contentRight
                val top = area.contentTop
                val bottom = top + chunk.size * entryH

                val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = 0xFFA67B5B.toInt(); style = Paint.Style.STROKE; strokeWidth = 1.2f * s
                }
                canvas.drawRect(left, top, right, bottom, borderPaint)
                for (idx in chunk.indices) {
                    val y = top + idx * entryH
                    drawContributionRow(canvas, chunk[idx], left, right, y, entryH, s)
                    // Separators go only between rows, because the outer rectangle already draws
                    // the top and bottom edges.
                    if (idx < chunk.size - 1) {
                        canvas.drawLine(left, y + entryH, right, y + entryH, borderPaint)
                    }
                }
                pages.add(BookPage(bitmap, chapterIdx("功德榜"), "功德榜"))
                pageNum++
                isFirst = false
            }
        }

        // === 大卡片：按累积高度分页 ===
        val list2 = data.contributions2
        if (list2.isNotEmpty()) {
            val g = pageContentGeometry()
            val contentW = g.right - g.left
            val contentH = g.bottom - g.top
            val coverSingleW = contentW * 0.92f
            val coverTextSizeSp = 19.5f * g.scale
            val spacing = 10f * g.scale

            // 预计算每本的实际高度
            val coverMaxH = contentH * 0.7f
            // Heights must be computed with the same cover rules as the drawing loop below, or the
            // page grouping and the real layout drift apart. For example, a content width of 1000
            // gives a 920-wide cover, a 4:3 image makes it 690 tall, and a content height of 900
            // caps it at 630.
            val itemHeights = list2.map { item ->
                val coverUrl = (item["coverUrl"] as? String) ?: ""
                val coverImg = loadBitmapFromUrl(coverUrl)
                val coverH = if (coverImg != null && coverImg.width > 0)
                    // Covers that are missing or have zero width are given a 4:3 placeholder
                    // height.
                    coverSingleW * coverImg.height / coverImg.width else coverSingleW * 0.75f
                val finalCoverH = minOf(coverH, coverMaxH)
                val lines = textLinesOf(item, coverSingleW, g.scale)
                spacing + finalCoverH + lines.size * coverTextSizeSp + spacing * 2f
            }

            // 按累积高度分组，超出页高就换页
            val pageGroups = mutableListOf<List<Int>>()
            var curGroup = mutableListOf<Int>()
            var curH = 0f
            for (i in list2.indices) {
                val h = itemHeights[i]
                // Greedy packing: an item taller than the page still starts its own page, because
                // a group is closed only when it already holds something.
                if (curGroup.isNotEmpty() && curH + h > contentH) {
                    pageGroups.add(curGroup)
                    curGroup = mutableListOf()
                    curH = 0f
                }
                curGroup.add(i)
                curH += h
            }
            if (curGroup.isNotEmpty()) pageGroups.add(curGroup)

            for (group in pageGroups) {
                val (bitmap, area) = newPage(showTitleBox = isFirst)
                val canvas = Canvas(bitmap)
                val s = area.scale
                if (isFirst) drawChapterTitle(canvas, area, "功德榜")
                drawSideBarText(canvas, area, pageNum)

                val centerX = (area.contentLeft + area.contentRight) / 2f
                val coverW = (area.contentRight - area.contentLeft) * 0.92f
                var y = area.contentTop

                for (idx in group) {
                    val item = list2[idx]
                    val coverLeft = centerX - coverW / 2f

                    val coverUrl = (item["coverUrl"] as? String) ?: ""
                    val coverImage = if (coverUrl.isNotEmpty()) loadBitmapFromUrl(coverUrl) else null
                    val coverH = if (coverImage != null && coverImage.width > 0)
                        coverW * coverImage.height / coverImage.width else coverW * 0.75f
                    val coverMaxH = (area.contentBottom - area.contentTop) * 0.7f
                    val finalCoverH = minOf(coverH, coverMaxH)
                    val coverRect = RectF(coverLeft, y, coverLeft + coverW, y + finalCoverH)
                    // The gray box fills the whole cover slot, and the image is then drawn over
                    // it, scaled to fit, centred horizontally and aligned to the top.
                    drawGrayRect(canvas, coverRect)
                    if (coverImage != null && coverImage.width > 0) {
                        val scale = minOf(coverRect.width() / coverImage.width, coverRect.height() / coverImage.height)
                        val cpW = coverImage.width * scale; val cpH = coverImage.height * scale
                        val cpLeft = coverRect.centerX() - cpW / 2f
                        canvas.drawBitmap(coverImage, null, RectF(cpLeft, coverRect.top, cpLeft + cpW, coverRect.top + cpH), null)
                    }
                    y = coverRect.bottom + 10f * s

                    val labelTextSize = 13.5f * s   // 与正文一样大
                    val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        textSize = labelTextSize
                    }

                    // 收集所有要画的行
                    val lines = mutableListOf<String>()

                    // 内容（完整收入）
                    val textContent = (item["intro"] as? String)
                        ?: (item["content"] as? String) ?: ""
                    val allLines = textLinesOf(item, coverSingleW, s)
                    // Only the lines with a 姓名, 性别, 地区 or 文献类型 prefix are kept from textLinesOf;
                    // its intro lines are dropped here and the content is wrapped again to the
                    // cover width at label size.
                    val infoLines = allLines.filter { !it.startsWith("内容：") && it != textContent }
                    val tmpBody = infoLines.toMutableList()

                    // 信息行（姓名/性别/地区/文献类型）— 统一字号和颜色
                    for (line in textLinesOf(item, coverSingleW, s)) {
                        if (line.startsWith("姓名：") || line.startsWith("性别：") ||
                            line.startsWith("地区：") || line.startsWith("文献类型：")) {
                            lines.add(line)
                        }
                    }

                    // 内容整体作为一个段落，按封面宽度换行
                    if (textContent.isNotEmpty()) {
                        lines.add("内容：")
                        val wrapped = wrapTextLines(textContent, labelPaint, coverW)
                        wrapped.forEach { lines.add(it) }
                    }

                    // 逐行绘制，左对齐
                    val centerXBook = (area.contentLeft + area.contentRight) / 2f
                    val bodyLeft = centerXBook - coverW / 2f
                    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 13.5f * s }
                    var ty = y
                    for (line in lines) {
                        // drawText takes a centre x, as the centred placeholder calls show, so
                        // adding half the measured width left-aligns each line at bodyLeft.
                        drawText(canvas, line, bodyLeft + textPaint.measureText(line) / 2f, ty + 16f * s, 13.5f * s, 0xFF222222.toInt())
                        ty += s * 19.5f
                    }
                    y = ty + 18f * s
                }
                pages.add(BookPage(bitmap, chapterIdx("功德榜"), "功德榜"))
                pageNum++
                isFirst = false
            }
        }

        // === Empty placeholder ===
        if (contributions.isEmpty() && list2.isEmpty()) {
            val (bitmap, area) = newPage(showTitleBox = isFirst)
            val canvas = Canvas(bitmap)
            val s = area.scale
            if (isFirst) drawChapterTitle(canvas, area, "功德榜")
            drawSideBarText(canvas, area, pageNum)
            drawText(canvas, "暂无功德榜记录",
                (area.contentLeft + area.contentRight) / 2f,
                (area.contentTop + area.contentBottom) / 2f, s * 11f * 2f, 0xFF999999.toInt())
            pages.add(BookPage(bitmap, chapterIdx("功德榜"), "功德榜"))
        }
        return pages
    }
    private fun textLinesOf(item: Map<String, Any?>, maxTextW: Float, s: Float): MutableList<String> {
        val lines = mutableListOf<String>()
        val name = (item["name"] as? String ?: "").trim()
        // Gender codes 1 and 2 map to 男 and 女; any other value, or a missing one, adds no gender
        // line.
        val g = when ((item["gender"] as? Number)?.toInt() ?: 0) { 1 -> "男"; 2 -> "女"; else -> "" }
        val region = (item["region"] as? String ?: "").trim()
        // The first of docType, typeName and category that is a String is used; a non-string value
        // is skipped in favour of the next key.
        val docType = (item["docType"] as? String ?: item["typeName"] as? String ?: item["category"] as? String ?: "").trim()
        val intro = (item["intro"] as? String ?: (item["content"] as? String ?: "")).trim()
        if (name.isNotEmpty()) lines.add("姓名：$name")
        if (g.isNotEmpty()) lines.add("性别：$g")
        if (region.isNotEmpty()) lines.add("地区：$region")
        if (docType.isNotEmpty()) lines.add("文献类型：$docType")
        if (intro.isNotEmpty()) {
            // The intro is wrapped at 11.5·s text size, while the height estimate counts each line
            // at 19.5·scale.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11.5f * s }
            for (line in wrapTextLines(intro, paint, maxTextW)) lines.add(line)
        }
        return lines
    }

    private val lastCommitteePhotoRect = RectF()
}
