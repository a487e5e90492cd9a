package com.obdavia.jiapu.book

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

// Drawing helpers of BookRenderer: marriage text, single and multi-line ellipsized text,
// source cells, celebrity rows, contribution rows and committee cards.
//
// Members used here and declared elsewhere in the class:
//   fun drawText(canvas: Canvas, text: String, x: Float, y: Float, textSize: Float, color: Int, bold: Boolean = false, typeface: Typeface? = null)
//   private fun loadBitmapFromUrl(url: String): Bitmap?
//   private fun drawDefaultAvatar(canvas: Canvas, rect: RectF, name: String, scale: Float)
//   private fun drawMultilineInBox(canvas: Canvas, text: String, startX: Float, startY: Float, maxW: Float, maxH: Float, textSize: Float, color: Int)
//   private class TreeRow
class BookRenderer {

    private fun buildMarriageText(
        row: TreeRow,
        fatherToChildren: Map<Long, List<Triple<Long, String, Int>>>
    ): String {
        var result = ""
        if (row.spouseName.isNotEmpty()) {
            // A spouse name is shown as surname plus 氏: "王芳" becomes "王氏", while a name already
            // ending in 氏 is kept as is.
            val sp = if (row.spouseName.endsWith("氏")) row.spouseName else row.spouseName.take(1) + "氏"
            result += "娶妻 ${sp}，"
        }
        // 子女 = children whose parentId == this.id, role 1 = 子, role 2 = 女
        val myChildren = fatherToChildren[row.id] ?: emptyList()
        // Only roles 1 and 2 are counted, so children with any other role are left out of the
        // text. Names keep the order of the map's list.
        val sons = myChildren.filter { it.third == 1 }
        val daughters = myChildren.filter { it.third == 2 }
        if (sons.isNotEmpty()) {
            result += "生${sons.size}子：${sons.joinToString("、") { it.second }}。"
        }
        if (daughters.isNotEmpty()) {
            result += "生${daughters.size}女：${daughters.joinToString("、") { it.second }}。"
        }
        // The result is "" when there is no spouse and no son or daughter.
        return result
    }

    // Draws text on one line, cutting it and appending "…" when it is wider than maxW
    private fun drawSingleLineEllipsize(canvas: Canvas, text: String, x: Float, y: Float, maxW: Float, paint: Paint) {
        if (paint.measureText(text) <= maxW) {
            canvas.drawText(text, x, y, paint)
            return
        }
        var len = text.length
        // The cut never goes below one character, so one character plus "…" is drawn even when
        // that is still wider than maxW.
        while (len > 1) {
            if (paint.measureText(text.substring(0, len) + "…") <= maxW) break
            len--
        }
        canvas.drawText(text.substring(0, len) + "…", x, y, paint)
    }

    // Source cell: image in the top 72%, wrapped description below
    private fun drawSourceCell(canvas: Canvas, item: Map<String, Any?>, left: Float, top: Float, right: Float, bottom: Float, s: Float, borderPaint: Paint) {
        canvas.drawRect(left, top, right, bottom, borderPaint)
        val cellW = right - left
        val cellH = bottom - top
        val imgH = 0.72f * cellH
        val url = item["url"] as? String ?: ""
        val desc = item["description"] as? String ?: ""
        val imgBottom = top + imgH
        val imgRect = RectF(left, top, right, imgBottom)
        val bmp = if (url.isNotEmpty()) loadBitmapFromUrl(url) else null
        // The bitmap is stretched to fill imgRect without keeping its aspect ratio. A gray box is
        // drawn when the url is empty or loading returns null.
        if (bmp != null) canvas.drawBitmap(bmp, null, imgRect, null) else drawGrayRect(canvas, imgRect)
        val textH = cellH - imgH
        canvas.drawLine(left, imgBottom, right, imgBottom, borderPaint)
        if (desc.isNotEmpty()) {
            val tp = Paint(Paint.ANTI_ALIAS_FLAG)
            tp.color = 0xFF222222.toInt()
            val fs = 10f * s
            tp.textSize = fs
            // Line width is counted in characters the width of "字". With s = 1, a 112 px cell and
            // "字" 10 px wide, that gives (112 − 12) / 10 = 10 characters per line.
            val charsPerLine = ((cellW - 12f * s) / tp.measureText("字")).toInt().coerceAtLeast(1)
            val lineH = fs * 1.5f
            // Worked example with cellH = 200 and s = 1: imgH = 144, textH = 56, and (56 − 8) / 15
            // = 3.2, so 3 lines. There is always at least one line.
            val maxLines = ((textH - 8f * s).toInt() / lineH).toInt().coerceAtLeast(1)
            var line = 0
            var start = 0
            while (start < desc.length && line < maxLines) {
                val end = minOf(start + charsPerLine, desc.length)
                var chunk = desc.substring(start, end)
                // On the last allowed line, if text remains, the final character is replaced by
                // "…" so the line length stays the same.
                if (line == maxLines - 1 && end < desc.length) {
                    chunk = if (chunk.length > 1) chunk.dropLast(1) + "…" else "…"
                }
                val pad = 6f * s
                line++
                canvas.drawText(chunk, left + pad, pad + imgBottom + line * lineH - 3f * s, tp)
                start = end
            }
        }
    }

    // Celebrity row: name and cover on the left, region and intro on the right
    private fun drawCelebrityRow(canvas: Canvas, item: Map<String, Any?>, left: Float, right: Float, topY: Float, rowH: Float, s: Float, showRegion: Boolean = true) {
        val name = item["name"] as? String ?: ""
        val region = item["region"] as? String ?: ""
        val intro = item["intro"] as? String ?: ""
        val coverUrl = item["coverUrl"] as? String ?: ""
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFA67B5B.toInt(); style = Paint.Style.STROKE; strokeWidth = 1.2f * s }
        val leftW = (right - left) * 0.28f
        val divX = left + leftW
        val nameH = s * 42f
        canvas.drawLine(divX, topY, divX, topY + rowH, linePaint)
        val nameBottom = topY + nameH
        canvas.drawLine(left, nameBottom, divX, nameBottom, linePaint)
        val np = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF222222.toInt(); textSize = 15f * s; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
        val midX = (left + divX) / 2f
        canvas.drawText(name, midX, topY + 0.68f * nameH, np)
        val imgAreaH = rowH - nameH
        val minSize = 20f * s
        // The cover is a square capped three ways: by the area height minus 12s, by leftW minus
        // 20s, and by 90s. The first two are at least 20s. With s = 1, rowH = 150 and width 400:
        // min(96, 92, 90) = 90.
        val imgSize = minOf((imgAreaH - 12f * s).coerceAtLeast(minSize), minOf((leftW - minSize).coerceAtLeast(minSize), 90f * s))
        val imgX = midX - imgSize / 2f
        val imgY = nameBottom + (imgAreaH - imgSize) / 2f
        val imgRect = RectF(imgX, imgY, imgX + imgSize, imgSize + imgY)
        if (coverUrl.isNotEmpty()) {
            val bmp = loadBitmapFromUrl(coverUrl)
            if (bmp != null) canvas.drawBitmap(bmp, null, imgRect, null) else drawGrayRect(canvas, imgRect)
        } else drawGrayRect(canvas, imgRect)
        val fs = s * 11f
        val lineH = s * 16.5f
        val pad = s * 10f
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF5A3E2B.toInt(); textSize = fs }
        val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF222222.toInt(); textSize = fs }
        // Without a region the band height is 0, so the intro moves up to topY.
        val regionH = if (showRegion) 30f * s else 0f
        if (showRegion) {
            val regionY = topY + 17.16f * s
            val lineY = topY + regionH
            canvas.drawLine(divX, lineY, right, lineY, linePaint)
            val labelX = divX + pad
            canvas.drawText("籍贯：", labelX, regionY, labelPaint)
            canvas.drawText(region, labelX + labelPaint.measureText("籍贯："), regionY, valuePaint)
        }
        val introTop = topY + regionH
        val topPad = 8f * s
        // The intro box is kept at least one line tall.
        val boxH = (rowH - regionH - topPad).coerceAtLeast(lineH)
        val labelX = divX + pad
        val textX = labelPaint.measureText("简介：") + labelX
        val boxW = (right - textX - pad).coerceAtLeast(minSize)
        val textY = topPad + introTop
        // The label baseline equals the first intro line's baseline in drawMultilineEllipsis,
        // because lineH here is 16.5s = 1.5 × fs.
        canvas.drawText("简介：", labelX, lineH + textY - 0.3f * fs, labelPaint)
        drawMultilineEllipsis(canvas, intro, textX, textY, boxW, boxH, fs)
    }

    // Wraps text by a fixed number of characters per line; the last visible line ends with "…" if text remains
    private fun drawMultilineEllipsis(canvas: Canvas, text: String, startX: Float, startY: Float, maxW: Float, maxH: Float, textSize: Float) {
        if (text.isEmpty()) return
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.textSize = textSize
        p.color = 0xFF222222.toInt()
        // Same fixed-width wrapping as in drawSourceCell, with a line height of 1.5 × textSize.
        val charsPerLine = (maxW / p.measureText("字")).toInt().coerceAtLeast(1)
        val lineH = 1.5f * textSize
        val maxLines = (maxH / lineH).toInt().coerceAtLeast(1)
        var line = 0
        var start = 0
        while (start < text.length && line < maxLines) {
            val end = minOf(start + charsPerLine, text.length)
            var chunk = text.substring(start, end)
            if (line == maxLines - 1 && end < text.length) {
                chunk = if (chunk.length > 1) chunk.dropLast(1) + "…" else "…"
            }
            line++
            canvas.drawText(chunk, startX, line * lineH + startY - 0.3f * textSize, p)
            start = end
        }
    }

    private fun drawGrayRect(canvas: Canvas, rect: RectF) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = 0xFFE0E0E0.toInt()
        p.style = Paint.Style.FILL
        canvas.drawRect(rect, p)
    }

    private fun drawContributionRow(canvas: Canvas, item: Map<String, Any?>, left: Float, right: Float, topY: Float, cardH: Float, s: Float) {
        val name = item["name"] as? String ?: ""; val amt = item["amount"] as? String ?: ""; val url = item["coverUrl"] as? String ?: ""
        // A square image with an 8s margin on the top, bottom and left sides.
        val imgSize = cardH - 16*s
        val imgL = left + 8*s; val imgT = topY + 8*s
        val imgRect = RectF(imgL, imgT, imgL+imgSize, imgT+imgSize)
        if (url.isNotEmpty()) { val bmp = loadBitmapFromUrl(url); if(bmp!=null)canvas.drawBitmap(bmp,null,imgRect,null) else canvas.drawRect(imgRect, Paint().apply{color=0xFFE0E0E0.toInt();style=Paint.Style.FILL}) }
        else canvas.drawRect(imgRect, Paint().apply{color=0xFFE0E0E0.toInt();style=Paint.Style.FILL})
        val np = Paint(Paint.ANTI_ALIAS_FLAG).apply{color=0xFF222222.toInt();textSize=14f*s;textAlign=Paint.Align.CENTER;typeface=android.graphics.Typeface.DEFAULT_BOLD}
        // The name is centred 20s left of the card midpoint. The amount below is right-aligned 12s
        // in from the edge, on the same baseline.
        canvas.drawText(name, (left+right)/2f-20*s, topY+cardH*0.62f, np)
        val ap = Paint(Paint.ANTI_ALIAS_FLAG).apply{color=0xFF222222.toInt();textSize=13f*s;textAlign=Paint.Align.RIGHT}
        canvas.drawText("捐献：$amt 元", right-12*s, topY+cardH*0.62f, ap)
    }

    // Committee
    private fun Any?.toIdLong(): Long = when (this) { is Long -> this; is Int -> this.toLong(); is Double -> this.toLong(); is Float -> this.toLong(); is String -> this.trim().toLongOrNull() ?: 0L; else -> 0L }

    // Grid cell renderer for committee: name + role + avatar filling cell
    private fun drawCommitteeGridCell(canvas: Canvas, m: Map<String, Any?>, left: Float, right: Float, topY: Float, cellH: Float, s: Float): RectF {
        // A role is read only when it is a Double. An Int, a String or a missing role falls back
        // to 2 (会长).
        val name = m["name"] as? String ?: ""; val role = (m["role"] as? Double)?.toInt() ?: 2
        val roleText = when(role){1->"发起人";2->"会长";3->"副会长";else->"成员"}
        val midX = (left+right)/2f
        val pad = 8f*s
        drawText(canvas, name, midX, topY + 22*s, 13.5f*s, 0xFF222222.toInt(), bold=true)
        drawText(canvas, roleText, midX, topY + 40*s, 10.5f*s, 0xFF5A3E2B.toInt())
        // Avatar fills remaining cell
        val avatarUrl = m["avatar"] as? String ?: ""
        val avTopY = topY + 48*s
        val availW = right - left - pad*2f
        val availH = cellH - (48*s) - pad
        // The size is at least 20s, so on small cells the avatar can go past the cell bounds.
        val avSize = minOf(availH, availW).coerceAtLeast(20f*s)
        val avRect = RectF(midX-avSize/2f, avTopY, midX+avSize/2f, avTopY+avSize)
        val bmp = if(avatarUrl.isNotEmpty()) loadBitmapFromUrl(avatarUrl) else null
        // The avatar keeps its aspect ratio inside avRect, with gray showing in the margins. For
        // example, a 200×100 bitmap in an 80×80 rect gives sc = 0.4 and is drawn 80×40, centred.
        if(bmp!=null){drawGrayRect(canvas,avRect);val bw=bmp.width.toFloat();val bh=bmp.height.toFloat();if(bw>0f&&bh>0f){val sc=minOf(avRect.width()/bw,avRect.height()/bh);val w=bw*sc/2f;val h=bh*sc/2f;canvas.drawBitmap(bmp,null,RectF(avRect.centerX()-w,avRect.centerY()-h,avRect.centerX()+w,avRect.centerY()+h),null)}}
        else drawDefaultAvatar(canvas,avRect,name,s)
        // A copy is returned, so the caller cannot change avRect.
        return RectF(avRect)
    }

    // Card content renderer for committee
    private fun drawCommitteeCardContent(canvas: Canvas, m: Map<String, Any?>, left: Float, right: Float, topY: Float, cardH: Float, s: Float) {
        val cardW = right - left
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color=0xFFA67B5B.toInt(); style=Paint.Style.STROKE; strokeWidth=1.2f*s }
        // h1 is the name band (30% of height) and h3 the role band (22%), both in the left column
        // of width h2 (26% of card width). On the right, h3 also sets the height of the 籍贯 band.
        val h1=cardH*0.30f; val h2= cardW*0.26f; val h3=cardH*0.22f
        canvas.drawLine(left+h2,topY,left+h2,topY+cardH,linePaint); canvas.drawLine(left,topY+h1,left+h2,topY+h1,linePaint)
        canvas.drawLine(left,topY+h1+h3,left+h2,topY+h1+h3,linePaint); canvas.drawLine(left+h2,topY+h3,right,topY+h3,linePaint)
        // Name
        val np = Paint(Paint.ANTI_ALIAS_FLAG).apply { color=0xFF222222.toInt(); textSize=16f*s; textAlign=Paint.Align.CENTER; typeface=android.graphics.Typeface.DEFAULT_BOLD }
        canvas.drawText(m["name"] as? String ?: "", (left+(left+h2))/2f, topY+h1*0.68f, np)
        // Role
        val role = (m["role"] as? Double)?.toInt() ?: 2
        val roleText = when(role){1->"发起人";2->"会长";3->"副会长";else->"成员"}
        val rp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color=0xFF5A3E2B.toInt(); textSize=11f*s; textAlign=Paint.Align.CENTER }
        canvas.drawText(roleText, (left+(left+h2))/2f, topY+h1+h3*0.68f, rp)
        // Avatar
        val contentH = cardH - h1 - h3; val imgUrl = m["avatar"] as? String ?: ""
        // The avatar is centred vertically in the height left under the name and role bands.
        val imgS = minOf(contentH - 16f*s, h2 - 24f*s); val imgX = (left+(left+h2))/2f - imgS/2f; val imgY = (contentH-imgS)/2f + (topY+h1+h3)
        val imgR = RectF(imgX,imgY,imgX+imgS,imgY+imgS)
        if(imgUrl.isNotEmpty()){val b=loadBitmapFromUrl(imgUrl);if(b!=null)canvas.drawBitmap(b,null,imgR,null);else drawDefaultAvatar(canvas,imgR,m["name"] as? String ?: "",s)}
        else drawDefaultAvatar(canvas,imgR,m["name"] as? String ?: "",s)
        // Info
        val ip = Paint(Paint.ANTI_ALIAS_FLAG).apply { color=0xFF5A3E2B.toInt(); textSize=11f*s }
        val vp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color=0xFF222222.toInt(); textSize=11f*s }
        // nativePlace is used first, with region as the fallback.
        val region = m["nativePlace"] as? String ?: m["region"] as? String ?: ""
        canvas.drawText("籍贯：", left+h2+12f*s, topY+h3*0.55f, ip); canvas.drawText(region, left+h2+12f*s+ip.measureText("籍贯："), topY+h3*0.55f, vp)
        // intro is used first, with description as the fallback.
        val intro = m["intro"] as? String ?: m["description"] as? String ?: ""
        canvas.drawText("简介：", left+h2+12f*s, topY+h3+20f*s, ip)
        val introX = left+h2+12f*s+ip.measureText("简介：")
        drawMultilineInBox(canvas, intro, introX, topY+h3+8f*s, right-introX-12f*s, cardH-h3-12f*s, 11f*s, 0xFF222222.toInt())
    }

}
