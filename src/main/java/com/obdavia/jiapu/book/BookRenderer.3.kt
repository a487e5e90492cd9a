package com.obdavia.jiapu.book

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface

class BookRenderer(
    private val data: BookData,
    /** 全局成员ID → 在章节内的成员页编号 */
    private val memberPageInChapter: Map<Long, Int>
) {
    // ── 世系索引 ──────────────────────────────
    private data class GenIdxItem(val name: String, val pageInChapter: Int)
    private data class GenIdxBlock(val title: String, val items: List<GenIdxItem>)

    private fun buildGenerationIndexBlocks(): List<GenIdxBlock> {
        val tree = data.memberTree as List<Map<String, Any?>>
        val result = mutableListOf<GenIdxBlock>()

        // 世系目录（总）：每世一条
        result.add(GenIdxBlock("世系目录", tree.mapIndexed { i, gen ->
            val gIdx = (gen["generation"] as? Double)?.toInt() ?: (i + 1)
            val first = (gen["members"] as? List<Map<String, Any?>>)?.firstOrNull()
            // Ids are read as Double and truncated to Long. A missing id becomes 0, and an id
            // absent from the map shows page 0.
            val mid = (first?.get("id") as? Double)?.toLong() ?: 0L
            GenIdxItem("${numToChineseSmall(gIdx)}世", memberPageInChapter[mid] ?: 0)
        }))

        // 各世详细索引：成员—页码
        tree.forEachIndexed { i, gen ->
            val gIdx   = (gen["generation"] as? Double)?.toInt() ?: (i + 1)
            val title  = "${numToChineseSmall(gIdx)}世"
            val members = (gen["members"] as? List<Map<String, Any?>>) ?: emptyList()
            if (members.isEmpty()) return@forEachIndexed
            val items = mutableListOf<GenIdxItem>()
            members.forEach { m ->
                val mid  = (m["id"] as? Double)?.toLong() ?: 0L
                val name = m["name"] as? String ?: ""
                val pg   = memberPageInChapter[mid] ?: 0
                // A nameless member gets no row, but their spouse is still listed.
                if (name.isNotEmpty()) items.add(GenIdxItem(name, pg))
                // 配偶也列进索引
                val sp = m["spouse"] as? Map<String, Any?>
                if (sp != null) {
                    val spId  = (sp["id"] as? Double)?.toLong() ?: 0L
                    val spNm  = sp["name"] as? String ?: ""
                    // A spouse without a page of their own points to the member's page.
                    val spPg  = memberPageInChapter[spId] ?: pg
                    if (spNm.isNotEmpty()) items.add(GenIdxItem(spNm, spPg))
                }
            }
            result.add(GenIdxBlock(title, items))
        }
        return result
    }

    /** 将索引块按列打包（每列行数受限，超出时拆分并标“续”），供占位和填充共用 */
    private fun buildGenerationIndexColumns(): List<List<GenIdxBlock>> {
        val blocks   = buildGenerationIndexBlocks()
        val maxLines = genIdxMaxLinesPerColumn()

        val pages   = mutableListOf<List<GenIdxBlock>>()
        var currentCol = mutableListOf<GenIdxBlock>()
        var lines   = 0

        fun flush() {
            if (currentCol.isNotEmpty()) { pages.add(currentCol); currentCol = mutableListOf(); lines = 0 }
        }

        for (block in blocks) {
            val n = block.items.size
            // An empty block still costs one line for its title.
            if (n == 0) {
                if (lines + 1 > maxLines) flush()
                currentCol.add(block); lines += 1
                continue
            }
            var idx = 0
            while (idx < n) {
                val avail = maxLines - lines
                // A block segment needs its title line plus at least one item line, so fewer than
                // two free lines starts a new column.
                if (avail < 2) { flush(); continue }
                val take = minOf(n - idx, avail - 1)
                val title = if (idx == 0) block.title else "${block.title}（续）"
                currentCol.add(GenIdxBlock(title, block.items.subList(idx, idx + take).toList()))
                lines += take + 1
                idx   += take
                // A split block always ends its column, so the continuation opens the next one.
                if (idx < n) flush()
            }
        }
        flush()
        return pages
    }

    /** 世系索引页数 = 列组数（每页3列） */
    private fun generationIndexPageCount(cols: List<List<GenIdxBlock>>): Int =
        if (cols.isEmpty()) 1 else (cols.size + 2) / 3  // ceilDiv(n,3)

    /** 渲染世系索引为带 TapRegion 的 BookPage 列表（每3列组一页，最少1页）*/
    private fun renderGenerationIndexWithTaps(
        chapterStartPage: Map<String, Int>,
        cols: List<List<GenIdxBlock>>
    ): List<BookPage> {
        val result    = mutableListOf<BookPage>()
        val chIdx     = chapterIdx("世系图")
        val imgOff    = chapterStartPage["世系图"] ?: 0
        val indexOff  = chapterStartPage["世索引"] ?: 4

        // 每3列一组分页（与页数计算一致）；空数据也输出1页
        val colChunks = if (cols.isEmpty()) listOf(emptyList<GenIdxBlock>()) else cols.chunked(3)

        colChunks.forEachIndexed { pageIdx, pageCols ->
            val isFirst = pageIdx == 0
            val (bmp, ar) = newPage(showTitleBox = isFirst)
            val canvas = Canvas(bmp)
            val s      = ar.scale

            if (isFirst) drawChapterTitle(canvas, ar, "世索引")
            // The side-bar page number advances by one for each index page.
            drawSideBarText(canvas, ar, indexOff + pageIdx)

            val left  = ar.contentLeft.toFloat()
            val right = ar.contentRight.toFloat()
            val top   = ar.contentTop.toFloat()
            val bot   = ar.contentBottom.toFloat()
            val cGap  = s * 12f
            // Three columns share the width minus two gaps. At s = 1 and a width of 600, each
            // column is (600 − 24) / 3 = 192.
            val cW    = ((right - left) - cGap * 2) / 3f
            val rowH  = s * 22f   // 行高
            val bHdrH = s * 20f   // 世代块标题高
            val blkGap= s * 8f

            // 画笔
            // 世代块标题：色块底白字
            val blkBg    = Paint(Paint.ANTI_ALIAS_FLAG).also { it.color = 0xFFB58B5Eu.toInt(); it.style = Paint.Style.FILL }
            val clrWhite = 0xFFFFFFFFu.toInt()
            val clrBrown = 0xFFB1452Eu.toInt()
            val clrGold  = 0xFFC4715Cu.toInt()
            val clrDiv   = 0xFFB1452Eu.toInt()
            val clrBdr   = 0xFFA67B5Bu.toInt()

            val pHdr  = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = clrWhite; textSize = 12f * s; typeface = Typeface.DEFAULT_BOLD }
            val pName = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = clrBrown; textSize = 12f * s }
            val pPage = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = clrGold;  textSize = 12f * s; textAlign = Paint.Align.RIGHT }
            val pRule = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = clrDiv; style = Paint.Style.STROKE; strokeWidth = s * 0.7f }
            val pSep  = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = clrBdr; style = Paint.Style.STROKE; strokeWidth = s * 1.0f }

            // 列分隔线
            for (ci in 1 until pageCols.size) {
                // The separator sits in the middle of the gap before column ci.
                val sx = left + ci * (cW + cGap) - cGap / 2f
                canvas.drawLine(sx, top, sx, bot, pSep)
            }

            val pageRegions = mutableListOf<TapRegion>()

            pageCols.forEachIndexed { ci, col ->
                val cx = left + ci * (cW + cGap)
                val cx1 = cx + cW
                var curY = top

                for (block in col) {
                    // 世代块标题（紧凑）
                    canvas.drawRect(cx, curY, cx + pHdr.measureText(block.title) + blkGap * 2, curY + bHdrH, blkBg)
                    canvas.drawText(block.title, cx + blkGap, curY + bHdrH * 0.72f, pHdr)
                    curY += bHdrH + s * 4f

                    for (item in block.items) {
                        // The tap area extends 3·s above and below the row, so neighbouring
                        // regions overlap slightly.
                        val rY0 = curY - s * 3f
                        val rY1 = curY + rowH + s * 3f

                        // 整个条目行可点击
                        pageRegions.add(TapRegion(cx, rY0, cx1, rY1, chIdx, item.pageInChapter))

                        // 姓名+下划线
                        val lines = wrapTextLines(item.name, pName, cW - cGap)
                        val nm = when {
                            lines.isEmpty()    -> ""
                            // A name longer than one line keeps only its first line, with the last
                            // character replaced by "…".
                            lines.size > 1     -> lines[0].dropLast(1) + "…"
                            else               -> lines[0]
                        }
                        canvas.drawText(nm, cx + s * 6f, curY + s * 16f, pName)
                        val nw = pName.measureText(nm)
                        canvas.drawLine(cx + s * 6f, curY + s * 19f, cx + s * 6f + nw, curY + s * 19f, pRule)

                        // 绝对页码（= 图谱偏移 + 章节内页码），右对齐
                        canvas.drawText((imgOff + item.pageInChapter).toString(), cx1 - s * 6f, curY + s * 16f, pPage)

                        curY += rowH
                    }
                    curY += blkGap
                }
            }

            result.add(BookPage(bmp, chapterIdx("世索引"), "世索引", pageRegions))
        }

        return result
    }

}
