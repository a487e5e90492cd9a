package com.obdavia.jiapu.book

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import com.obdavia.jiapu.util.PrefaceBlocks

class BookRenderer(private val data: BookData) {

    private fun renderPrefaces(): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        var pageNum = 5  // 序言页页码从 5 起

        // 有序号 >0 的按序号排序，否则倒序
        val hasSeq = data.prefaces.any { ((it["seqNo"] as? Double)?.toInt() ?: 0) > 0 }
        // If any entry has seqNo > 0, all are sorted ascending, and entries without one count as 0
        // and come first. Otherwise the list order is reversed.
        val sorted = if (hasSeq) {
            data.prefaces.sortedWith(compareBy { (it["seqNo"] as? Double)?.toInt() ?: 0 })
        } else {
            data.prefaces.reversed()
        }

        // With no prefaces, one placeholder page is returned.
        if (sorted.isEmpty()) {
            val (bmp, area) = newPage()
            val c = Canvas(bmp)
            val s = area.scale
            drawChapterTitle(c, area, "序言")
            drawSideBarText(c, area, 5)
            drawText(c, "暂无谱序",
                (area.contentLeft + area.contentRight) / 2f,
                (area.contentTop + area.contentBottom) / 2f,
                11f * s * 2f, 0xFF999999.toInt())
            pages.add(BookPage(bmp, chapterIdx("序言"), "序言"))
            return pages
        }

        // 共用 Paint
        val prTitle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF222222.toInt(); typeface = Typeface.DEFAULT_BOLD
        }
        val prBody = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF999999.toInt()
        }
        val prLabel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF222222.toInt()
        }

        // 连续流式排版状态
        var currentPageBmp: Bitmap? = null
        var pCanvas: Canvas? = null
        var pArea: BookPageDrawer.DrawArea? = null
        var y = 0f
        var showTitle = true

        // Only the first page gets the chapter title; showTitle is cleared afterwards.
        fun startNewPage() {
            val (b, a) = newPage(showTitle)
            val c = Canvas(b)
            if (showTitle) drawChapterTitle(c, a, "序言")
            drawSideBarText(c, a, pageNum)
            currentPageBmp = b; pCanvas = c; pArea = a; y = a.contentTop; showTitle = false
        }
        fun flushPage() {
            currentPageBmp?.let { pages.add(BookPage(it, chapterIdx("序言"), "序言")) }
        }

        // 按行绘制文字块，超出页底时换页
        fun drawTextBlock(text: String) {
            val s0 = text.trimEnd()
            if (s0.isEmpty()) return
            val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF222222.toInt() }
            var rest = s0
            while (rest.isNotEmpty()) {
                val pa = pArea!!
                tp.textSize = pa.scale * 12f
                val lh = tp.textSize * 1.6f
                // The loop uses continue so the page area and canvas are read again from the new
                // page before drawing.
                if (y + lh > pa.contentBottom) { flushPage(); pageNum++; startNewPage(); continue }
                val pa1 = pArea!!; val c = pCanvas!!
                tp.textSize = pa1.scale * 12f
                val charW = tp.measureText("字")
                // The floor of one character guarantees each pass consumes text, so the loop ends
                // even when the column is narrower than a glyph.
                val ti = ((pa1.contentRight - pa1.contentLeft) / charW).toInt().coerceAtLeast(1)
                val take = kotlin.math.min(ti, rest.length)
                c.drawText(rest.substring(0, take), pa1.contentLeft, y + tp.textSize * 0.85f, tp)
                y += tp.textSize * 1.6f
                rest = rest.substring(take)
            }
        }

        startNewPage()

        sorted.forEachIndexed { idx, preface ->
            val title = preface["title"] as? String ?: ""
            val author = preface["author"] as? String ?: ""
            val date = preface["prefaceDate"] as? String ?: ""
            val content = preface["content"] as? String ?: ""

            val pa = pArea!!; val c = pCanvas!!; val s = pa.scale
            val contentLeft = pa.contentLeft; val contentRight = pa.contentRight; val contentBottom = pa.contentBottom
            prTitle.textSize = s * 16f
            prBody.textSize = s * 11f
            prLabel.textSize = s * 12f
            val hTitle = s * 24f
            val hMeta = s * 20f

            // ── 标题（大号加粗）──
            if (y + hTitle > contentBottom) { flushPage(); pageNum++; startNewPage() }
            val sn = run {
                val raw = (preface["seqNo"] as? Double)?.toInt() ?: 0
                // Without a positive seqNo, the label uses the 1-based position in the sorted
                // list.
                if (raw > 0) raw else (idx + 1)
            }
            val seqLabel = "序 $sn"
            pCanvas!!.drawText(seqLabel + "　" + title, pArea!!.contentLeft, y + pArea!!.scale * 16f,
                prTitle.apply { textSize = pArea!!.scale * 16f })
            y += hTitle
            // ── 作者 + 日期 同行 ──
            if (y + hMeta > contentBottom) { flushPage(); pageNum++; startNewPage() }
            pCanvas!!.drawText("作者：$author　日期：$date", pArea!!.contentLeft, y + pArea!!.scale * 12f,
                prBody.apply { textSize = pArea!!.scale * 11f })
            y += hMeta + pArea!!.scale * 4f

            // ── 解析 content 块序列（文字/图片）──
            if (content.isNotEmpty()) {
                val blocks = PrefaceBlocks.parse(content)
                var bi = 0
                while (bi < blocks.size) {
                    val b = blocks[bi]
                    if (!b.isImage) { drawTextBlock(b.text); bi++; continue }
                    val style = b.style
                    val bmp = loadBitmapFromUrl(b.url)
                    var pa2 = pArea!!; var s2 = pa2.scale
                    var wbox = (pa2.contentRight - pa2.contentLeft) * if (style == "全") 1f else 0.55f
                    // A bitmap that failed to load still takes a 4:3 box.
                    val ar = if (bmp != null && bmp.width > 0) bmp.height.toFloat() / bmp.width else 0.75f
                    var hh = wbox * ar
                    val maxH = (pa2.contentBottom - pa2.contentTop) * 0.55f
                    // The height is capped at 55% of the content height. Non-full images shrink
                    // their width to keep the aspect ratio. For example, width 200 and ratio 1.5
                    // give height 300; a cap of 240 gives width 160. Full-width images keep their
                    // width, so the ratio changes.
                    if (hh > maxH) { hh = maxH; wbox = if (style != "全") hh / ar else wbox }
                    // After a page break the box is sized again from the new page's area.
                    if (y + hh > pa2.contentBottom) { flushPage(); pageNum++; startNewPage()
                        pa2 = pArea!!; s2 = pa2.scale
                        wbox = (pa2.contentRight - pa2.contentLeft) * if (style == "全") 1f else 0.55f
                        hh = wbox * ar; if (hh > maxH) { hh = (pa2.contentBottom - pa2.contentTop) * 0.55f } }
                    val x0 = if (style == "右") pa2.contentRight - wbox else pa2.contentLeft
                    drawRoundedBitmap(pCanvas!!, bmp, x0, y, wbox, hh, s2 * 8f)
                    val yBottom = y + hh
                    // 非「全」宽图片后紧跟文字块时，把该文字排在图片旁侧
                    if (style != "全" && bi + 1 < blocks.size && !blocks[bi + 1].isImage) {
                        val t2 = blocks[bi + 1].text.trimEnd()
                        var rest = t2
                        var sideY = y
                        val tp2 = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF222222.toInt() }
                        while (rest.isNotEmpty()) {
                            val pa3 = pArea!!; val c3 = pCanvas!!; val s3 = pa3.scale
                            tp2.textSize = s3 * 12f; val lh = tp2.textSize * 1.6f
                            // Side text stops at the image bottom. Whatever is left flows full
                            // width below the image through drawTextBlock.
                            if (sideY + lh > yBottom) break
                            val gap = s3 * 10f
                            // 侧向排版：图片贴右 → 文字在左栏；图片贴左 → 文字在右栏
                            val tl = if (style == "左") (pa3.contentLeft + wbox + gap) else pa3.contentLeft
                            val tr = if (style == "左") pa3.contentRight else (pa3.contentRight - wbox - gap)
                            // 文字宽度至少 4 个字宽
                            val tw = (tr - tl).coerceAtLeast(tp2.measureText("字") * 4f)
                            val charW = tp2.measureText("字")
                            val ti = (tw / charW).toInt().coerceAtLeast(1)
                            val take = kotlin.math.min(ti, rest.length)
                            c3.drawText(rest.substring(0, take), tl, sideY + tp2.textSize * 0.85f, tp2)
                            rest = rest.substring(take); sideY += lh
                        }
                        // The next content starts below whichever is lower, the image or the side
                        // text.
                        y = kotlin.math.max(yBottom, sideY) + s2 * 6f
                        if (rest.isNotEmpty()) drawTextBlock(rest)
                        bi++  // 跳过已排在图片旁的文字块
                    } else {
                        y = yBottom + s2 * 6f
                    }
                    bi++
                }
            }
            y += pArea!!.scale * 10f
        }

        // At least one page was started, so this always adds the last page.
        flushPage()
        return pages
    }

}
