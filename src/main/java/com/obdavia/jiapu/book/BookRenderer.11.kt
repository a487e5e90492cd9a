package com.obdavia.jiapu.book

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

class BookRenderer {

    companion object {
        val DEFAULT_FANLI = ""
    }

    // ── 默认头像圆 ───────────────────────────────────────────────
    private fun drawDefaultAvatar(canvas: Canvas, rect: RectF, name: String, s: Float) {
        val cx = (rect.left + rect.right) / 2f
        val cy = (rect.top + rect.bottom) / 2f
        val r = minOf(rect.width(), rect.height()) / 2f

        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFD4AF37.toInt(); style = Paint.Style.FILL
        }
        canvas.drawCircle(cx, cy, r, bg)

        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF5A3E2B.toInt()
            textSize = r * 0.9f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        canvas.drawText(name.take(1), cx, cy + r * 0.35f, tp)
    }

    // ── 文字块 ───────────────────────────────────────────────────
    private fun drawMultilineInBox(
        canvas: Canvas, text: String,
        startX: Float, startY: Float,
        maxW: Float, maxH: Float,
        textSize: Float, color: Int
    ) {
        if (text.isEmpty()) return
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.textSize = textSize; this.color = color }
        val charW = p.measureText("")
        val maxChars = (maxW / charW).toInt().coerceAtLeast(1)
        val lineH = textSize * 1.5f
        val maxLines = (maxH / lineH).toInt().coerceAtLeast(1)
        var idx = 0; var line = 0
        while (idx < text.length && line < maxLines) {
            val end = minOf(idx + maxChars, text.length)
            var sub = text.substring(idx, end)
            // 最后一行仍有剩余文字时截断
            if (line == maxLines - 1 && end < text.length) sub = if (sub.length > 1) sub.dropLast(1) + "" else ""
            canvas.drawText(sub, startX, startY + lineH * (line + 1) - textSize * 0.3f, p)
            idx = end; line++
        }
    }

    // ── 单独一页照片 ─────────────────────────────────────────────
    private fun drawSinglePhotoFullWidth(canvas: Canvas, area: BookPageDrawer.DrawArea, url: String) {
        val w = area.contentRight - area.contentLeft
        val left = area.contentLeft
        val top = area.contentTop
        val right = left + w
        val bottom = top + w * 0.66f  // 保持 3:2 比例
        val bmp = loadBitmapFromUrl(url)
        if (bmp != null) {
            canvas.drawBitmap(bmp, null, RectF(left, top, right, bottom), null)
        } else {
            // 占位：绘制灰色矩形
            val p = Paint().apply { color = 0xFFE0E0E0.toInt(); style = Paint.Style.FILL }
            canvas.drawRect(left, top, right, bottom, p)
        }
    }

    // ── 多行文字 ──────────────────────────────────────────────────
    private fun drawTextMultiline(canvas: Canvas, text: String, startX: Float, startY: Float, maxWidth: Float, textSize: Float, color: Int) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.textSize = textSize; this.color = color }
        val charW = p.measureText("")
        val maxChars = (maxWidth / charW).toInt().coerceAtLeast(1)
        val lineH = textSize * 1.6f
        var idx = 0; var y = startY
        while (idx < text.length) {
            val end = minOf(idx + maxChars, text.length)
            canvas.drawText(text.substring(idx, end), startX, y + textSize * 0.85f, p)
            y += lineH; idx = end
        }
    }

    // ── 中文数字（简化）──────────────────────────────────────────
    private val CN_NUMBERS = "零一二三四五六七八九"
    private fun numToChineseSmall(n: Int): String {
        if (n <= 0) return ""
        if (n < 10) return CN_NUMBERS[n].toString()
        if (n < 20) return "" + (if (n == 10) "" else CN_NUMBERS[n - 10].toString())
        if (n < 100) {
            val t = n / 10; val u = n % 10
            return CN_NUMBERS[t] + "" + (if (u == 0) "" else CN_NUMBERS[u].toString())
        }
        return n.toString()
    }

    // ── 日期转中文 ───────────────────────────────────────────────
    private fun convertToChineseDate(dateStr: String): String {
        if (dateStr.isEmpty()) return ""
        val parts = dateStr.split("-", "/", ".")
        if (parts.size >= 3) {
            val y = parts[0].toIntOrNull() ?: return dateStr
            val m = parts[1].toIntOrNull() ?: return dateStr
            val d = parts[2].toIntOrNull() ?: return dateStr
            return yearCn(y) + "" + monthCn(m) + "" + dayCn(d) + ""
        }
        return dateStr
    }

    private fun numToCn(n: Int): String {
        if (n <= 0) return ""
        val units = arrayOf("", "", "", "")
        val str = n.toString()
        val sb = StringBuilder()
        for (i in str.indices) {
            val digit = str[i] - '0'
            val unitIdx = str.length - 1 - i
            if (digit == 0) {
                if (sb.isNotEmpty() && sb.last() != '零') sb.append('零')
            } else {
                sb.append(CN_NUMBERS[digit]).append(units[unitIdx])
            }
        }
        return sb.toString().trimEnd(*charArrayOf())
    }

    private fun yearCn(y: Int): String {
        if (y <= 0) return ""
        val sb = StringBuilder()
        for (ch in y.toString()) sb.append(CN_NUMBERS[ch - '0'])
        return sb.toString()
    }

    private fun monthCn(m: Int): String = when (m) {
        10 -> "" ; 11 -> "" ; 12 -> ""
        else -> if (m < 10) "" + ""[m] else "$m"
    }

    private fun dayCn(d: Int): String = when {
        d <= 0 -> ""
        d < 10 -> "" + ""[d]
        d == 10 -> ""
        d < 20 -> "" + ""[d - 10]
        d < 30 -> "${if (d == 20) "" else CN_NUMBERS[d - 20].toString()}"
        else -> "$d"
    }

    // ── 竖排文字总高度 ────────────────────────────────────────────
    private fun drawVerticalTextCenteredTotalHeight(textLen: Int, lineSpacing: Float) =
        (textLen - 1) * lineSpacing * 1.15f + lineSpacing

    private data class ContentGeom(val left: Float, val top: Float, val right: Float, val bottom: Float, val scale: Float)

    private class GenIdxBlock(val title: String, val items: List<GenIdxItem>)
    private class GenIdxItem(val name: String, val pageInChapter: Int)

    // ── 数据模型 ──────────────────────────────────────────────────
    private data class TreeRow(
        val id: Long, val name: String, val gender: Int, val generation: Int,
        val generationName: String, val avatar: String?, val fatherId: Long,
        val isSpouse: Boolean, val mainName: String, val spouseName: String, val intro: String
    )
}
