package com.obdavia.jiapu.book

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

// This file shows part 9 of 11 of the BookRenderer class. It holds the code that lays out
// the family-tree pages and the postscript pages, and the helper that draws one tree row.
// Members used here but declared in other parts:
//   private fun chapterIdx(name: String): Int
//   private fun newPage(showTitleBox: Boolean = false): Pair<Bitmap, BookPageDrawer.DrawArea>
//   private fun drawText(canvas: Canvas, s: String, f: Float, f1: Float, f2: Float, i: Int, z: Boolean = false, typeface: Typeface? = null)
//   private fun drawSideBarText(canvas: Canvas, area: BookPageDrawer.DrawArea, pageNum: Int)
//   private fun drawChapterTitle(canvas: Canvas, area: BookPageDrawer.DrawArea, title: String)
//   private fun loadBitmapFromUrl(url: String): Bitmap?
//   private fun buildMarriageText(row: TreeRow, fatherToChildren: Map<Long, List<Triple<Long, String, Int>>>): String
//   private fun drawSingleLineEllipsize(canvas: Canvas, text: String, x: Float, y: Float, maxW: Float, paint: Paint)
//   private fun drawDefaultAvatar(canvas: Canvas, rect: RectF, name: String, s: Float)
//   private fun drawMultilineInBox(canvas: Canvas, text: String, startX: Float, startY: Float, maxW: Float, maxH: Float, textSize: Float, color: Int)
//   private fun numToChineseSmall(n: Int): String
//   private class TreeRow
class BookRenderer(
    private val data: BookData,
    private val memberPageInChapter: MutableMap<Long, Int>
) {

    /**
     * 世系图：每个成员（及其配偶）各占一行，按每页可容纳的行数分页；第一页带章节标题。
     */
    private fun renderFamilyTree(): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        val memberTree = data.memberTree

        if (memberTree.isEmpty()) {
            val (bmp, area) = newPage()
            val canvas = Canvas(bmp)
            val S = area.scale
            val chapterTitle = "世系图"
            drawChapterTitle(canvas, area, chapterTitle)
            drawSideBarText(canvas, area, 14)
            drawText(canvas, "暂无成员",
                (area.contentLeft + area.contentRight) / 2,
                (area.contentTop + area.contentBottom) / 2,
                11f * S * 2f, 0xFF999999.toInt())
            pages.add(BookPage(bmp, chapterIdx("世系图"), "世系图"))
            return pages
        }

        // 1. 收集所有成员数据
        val memberMap = mutableMapOf<Long, String>()
        val fatherToChildren = mutableMapOf<Long, MutableList<Triple<Long, String, Int>>>() // fatherId -> [(id, name, gender)]
        for (node in memberTree) {
            val members = node["members"] as? List<Map<String, Any?>> ?: continue
            for (m in members) {
                // A missing or non-numeric id becomes 0, so all such members share key 0 and the
                // last name read wins.
                val id = (m["id"] as? Double)?.toLong() ?: 0L
                val name = m["name"] as? String ?: ""
                val fatherId = (m["fatherId"] as? Double)?.toLong() ?: 0L
                val gender = (m["gender"] as? Double)?.toInt() ?: 1
                memberMap[id] = name
                if (fatherId > 0) {
                    fatherToChildren.getOrPut(fatherId) { mutableListOf() }.add(Triple(id, name, gender))
                }
                @Suppress("UNCHECKED_CAST")
                val spouse = m["spouse"] as? Map<String, Any?>
                if (spouse != null) {
                    val sid = (spouse["id"] as? Double)?.toLong() ?: 0L
                    val sname = spouse["name"] as? String ?: ""
                    // Spouse names are stored too, so a row whose fatherId points at a spouse's id
                    // still finds a name.
                    memberMap[sid] = sname
                }
            }
        }

        // 2. 构建完整成员行列表（含配偶独立成行）
        val entries = mutableListOf<TreeRow>()
        for (node in memberTree) {
            val generation = (node["generation"] as? Double)?.toInt() ?: 1
            val members = node["members"] as? List<Map<String, Any?>> ?: continue
            for (m in members) {
                val id = (m["id"] as? Double)?.toLong() ?: 0L
                val name = m["name"] as? String ?: ""
                val gender = (m["gender"] as? Double)?.toInt() ?: 1
                val genName = m["generationName"] as? String ?: ""
                val avatar = m["avatar"] as? String
                val fatherId = (m["fatherId"] as? Double)?.toLong() ?: 0L
                val intro = m["intro"] as? String ?: ""
                @Suppress("UNCHECKED_CAST")
                val spouse = m["spouse"] as? Map<String, Any?>
                val spouseName = spouse?.get("name") as? String ?: ""
                entries.add(TreeRow(id, name, gender, generation, genName, avatar, fatherId, false, "", spouseName, intro))
                // 配偶独立成行
                if (spouse != null) {
                    val sid = (spouse["id"] as? Double)?.toLong() ?: 0L
                    val sname = spouse["name"] as? String ?: ""
                    // Spouse gender defaults to 2, while a member defaults to 1.
                    val sgender = (spouse["gender"] as? Double)?.toInt() ?: 2
                    val savatar = spouse["avatar"] as? String
                    val sintro = spouse["intro"] as? String ?: ""
                    // A spouse row gets fatherId 0 and isSpouse true, and carries the member's
                    // name as mainName. It is added right after its member, so the two stay
                    // adjacent unless a page break falls between them.
                    entries.add(TreeRow(sid, sname, sgender, generation, genName, savatar, 0L, true, name, "", sintro))
                }
            }
        }

        // 3. 计算每页可容纳行数
        // 预生成临时页获取正确的 contentTop 然后回收
        val (tmpBmp1, tmpArea1) = newPage(showTitleBox = true)
        val (tmpBmp2, tmpArea2) = newPage(showTitleBox = false)
        // The scale of the first temporary page sets rowH and margin for every page, and drawing
        // advances by the same rowH + margin, so the capacities match what is drawn.
        val S = tmpArea1.scale
        val rowH = 140f * S
        val contentH1 = tmpArea1.contentBottom - tmpArea1.contentTop
        val contentH2 = tmpArea2.contentBottom - tmpArea2.contentTop
        val margin = 6f * S
        // Both capacities are at least 1, so the paging loop always advances even when a row is
        // taller than the content area. For example, a content height of 1000 with S = 1 fits 1000
        // / 146 = 6 rows.
        val fr = maxOf((contentH1 / (rowH + margin)).toInt(), 1)
        val so = maxOf((contentH2 / (rowH + margin)).toInt(), 1)
        tmpBmp1.recycle()
        tmpBmp2.recycle()

        // 4. 分页
        val pageChunks = mutableListOf<List<TreeRow>>()
        var idx = 0
        var isFirst = true
        while (idx < entries.size) {
            val cap = if (isFirst) fr else so
            val end = minOf(idx + cap, entries.size)
            // subList is a view of entries, so each chunk is copied before it is stored.
            pageChunks.add(entries.subList(idx, end).toList())
            idx = end
            isFirst = false
        }

        // 5. 生成每页
        var pageNo = 0
        for (pageMembers in pageChunks) {
            val showTitle = (pageNo == 0)  // ★ 第一页显示标题
            for (row in pageMembers) {
                // This stores the zero-based page within this chapter. An id that appears twice
                // keeps the later page.
                memberPageInChapter[row.id] = pageNo
            }
            val (bmp, area) = newPage(showTitleBox = showTitle)
            val canvas = Canvas(bmp)
            val S = area.scale

            // 标题（仅第一页）
            if (showTitle) {
                val chapterTitle = "世系图"
                drawChapterTitle(canvas, area, chapterTitle)
            }

            // 侧边栏（所有页都有）
            drawSideBarText(canvas, area, 14 + pageNo)

            // 内容绘制
            val L = area.contentLeft
            val R = area.contentRight
            var y = area.contentTop

            val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFA67B5B.toInt(); style = Paint.Style.STROKE; strokeWidth = 1.2f * S
            }

            for (row in pageMembers) {
                drawTreeRow(canvas, row, fatherToChildren, memberMap, L, R, y, rowH, S, borderPaint)
                y += rowH + margin
            }

            pages.add(BookPage(bmp, chapterIdx("世系图"), "世系图"))
            pageNo++
        }

        return pages
    }

    // ==================== 后记 ====================

    private fun renderPostscript(): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        val postscript = data.familyData?.get("postscript") as? String ?: ""
        if (postscript.isEmpty()) {
            val (bmp, area) = newPage()
            val canvas = Canvas(bmp)
            val S = area.scale
            val chapterTitle = "后记"
            drawChapterTitle(canvas, area, chapterTitle)
            drawSideBarText(canvas, area, 15)
            drawText(canvas, "暂无后记",
                (area.contentLeft + area.contentRight) / 2, (area.contentTop + area.contentBottom) / 2,
                11f * S * 2f, 0xFF999999.toInt())
            pages.add(BookPage(bmp, chapterIdx("后记"), "后记"))
            return pages
        }
        var (bmp, area) = newPage(showTitleBox = true)
        var canvas = Canvas(bmp)

        val chapterTitle = "后记"
        drawChapterTitle(canvas, area, chapterTitle)
        drawSideBarText(canvas, area, 15)
        val contentTop = area.contentTop
        val contentBottom = area.contentBottom
        val fontSize = 13f * area.scale

        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF222222.toInt(); textSize = fontSize }
        val charW = p.measureText("字")

        var y = contentTop
        // This starts at the same number as the first page's sidebar and goes up by one on each
        // new page.
        var pg = 15

        for (line in postscript.split("\n")) {
            // 段后留白（空行 0.8 倍字号，其余 0.4 倍字号）
            val gapFactor: Float
            if (line.trim().isEmpty()) {
                gapFactor = 0.8f
            } else {
                // 短行且无标点视为小标题，加粗放大
                val isTitle = line.trim().length <= 12 && !line.contains("，") && !line.contains("。") && !line.contains("：")
                val lf = if (isTitle) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                p.typeface = lf
                p.textSize = if (isTitle) fontSize * 1.2f else fontSize
                // At a base size of 13·S, a body line is 23.4·S tall. A title drawn at 15.6·S is
                // 28.08·S tall.
                val lineH = p.textSize * 1.8f

                var pi = 0
                while (pi < line.length) {
                    // The check runs before each chunk. A page break stores the full page and
                    // starts one without a title box, so a new page never stays empty.
                    if (y + lineH > contentBottom) {
                        pages.add(BookPage(bmp, chapterIdx("后记"), "后记")); pg++
                        val (nb, na) = newPage(showTitleBox = false)
                        bmp = nb
                        area = na
                        canvas = Canvas(bmp)
                        drawSideBarText(canvas, area, pg)
                        y = area.contentTop
                    }
                    // Wrapping counts characters, not measured text. Every character is taken to
                    // be as wide as 字 at the base size, whatever the typeface or size of the
                    // current line.
                    val cpl = maxOf(((area.contentRight - area.contentLeft) / charW).toInt(), 1)
                    val piEnd = minOf(pi + cpl, line.length)
                    val chunk = line.substring(pi, piEnd)
                    canvas.drawText(chunk, area.contentLeft, y + p.textSize * 0.85f, p)
                    y += lineH
                    pi = piEnd
                }
                gapFactor = 0.4f
            }
            // The gap is added without a page check. If it pushes y past the bottom, the next
            // drawn chunk triggers the break.
            y += gapFactor * fontSize
        }

        pages.add(BookPage(bmp, chapterIdx("后记"), "后记"))
        return pages
    }

    private fun drawTreeRow(
        canvas: Canvas,
        row: TreeRow,
        fatherToChildren: Map<Long, List<Triple<Long, String, Int>>>,
        idToName: Map<Long, String>,
        L: Float, R: Float, top: Float, rowH: Float, S: Float, borderPaint: Paint
    ) {
        val rowW = R - L
        val nameY = 0.30f        // 姓名占 30%
        val relY = 0.22f         // 关系占 22%
        // This is the bottom 48% of the row. With rowH = 140 that gives 42 for the name, 30.8 for
        // the relation and 67.2 for the avatar band.
        val rowCapH = rowH - rowH * nameY - rowH * relY

        // 整行外框
        canvas.drawRect(L, top, R, top + rowH, borderPaint)

        // 左右列分隔线
        val col1W = rowW * 0.28f
        val col1 = L + col1W
        canvas.drawLine(col1, top, col1, top + rowH, borderPaint)

        // 左列横线
        val leftRowTop = top + rowH * nameY
        val leftRowBot = leftRowTop + rowH * relY
        canvas.drawLine(L, leftRowTop, col1, leftRowTop, borderPaint)
        canvas.drawLine(L, leftRowBot, col1, leftRowBot, borderPaint)

        // 判断婚姻和简介
        val spouseStr = buildMarriageText(row, fatherToChildren)
        // The marriage line appears only on non-spouse rows with gender 1 and non-empty marriage
        // text.
        val hasSp = !row.isSpouse && row.gender == 1 && spouseStr.isNotEmpty()
        val hasIn = row.intro.isNotEmpty()
        val lineGap = rowH * 0.18f

        // 右侧分隔线：首行下方一条，婚姻与简介都有时再加一条
        val rheX = top + rowH * relY
        val rheX2 = rheX + lineGap
        canvas.drawLine(col1, rheX, R, rheX, borderPaint)
        if (hasSp && hasIn) canvas.drawLine(col1, rheX2, R, rheX2, borderPaint)

        // ★ 左列：主姓名（加粗水平居中）+ 关系文字
        val namePx = 14f * S
        val nameCX = (L + col1) / 2f   // 左列中心 X
        val nameMaxW = col1W * 0.92f

        // 主姓名（过宽时逐步缩小字号）
        val nameP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF222222.toInt(); textSize = namePx; textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        var nfs = namePx; var nl = 0
        // The font shrinks by 10% per step, for at most 30 steps, and stops once it reaches 8 or
        // less, so a very long name can still exceed nameMaxW. For example, 14 becomes 12.6 and
        // then 11.34.
        while (nl++ < 30 && nfs > 8f && nameP.measureText(row.name) > nameMaxW) { nfs *= 0.9f; nameP.textSize = nfs }
        canvas.drawText(row.name, nameCX, top + rowH * nameY * 0.68f, nameP)

        // 关系（主姓名下方）
        val relTxt = when {
            row.isSpouse -> if (row.gender == 2) "${row.mainName} 妻" else "${row.mainName} 夫"
            // An unknown father id yields an empty name before 子 or 女. Rows with no father are
            // labelled 开基祖.
            row.fatherId > 0 -> {
                val fName = idToName[row.fatherId] ?: ""
                if (row.gender == 2) "$fName 女" else "$fName 子"
            }
            else -> "开基祖"
        }
        val relPx = 11f * S
        val relP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF5A3E2B.toInt(); textSize = relPx; textAlign = Paint.Align.CENTER
        }
        var rfs = relPx; var rl2 = 0
        while (rl2++ < 30 && rfs > 7f && relP.measureText(relTxt) > nameMaxW) { rfs *= 0.9f; relP.textSize = rfs }
        val relCY = leftRowTop + rowH * relY * 0.68f
        canvas.drawText(relTxt, nameCX, relCY, relP)

        // ★ 居中：头像
        val capPad = 10f * S
        val aSz = minOf(rowCapH - capPad, col1W - 24f * S)
        val aX = nameCX - aSz / 2f
        val aY = leftRowBot + (rowCapH - aSz) / 2f   // 在左列下部区域垂直居中
        val aR = RectF(aX, aY, aX + aSz, aY + aSz)

        if (!row.avatar.isNullOrEmpty()) {
            // A null src makes drawBitmap scale the whole image into the square, whatever its
            // aspect ratio. If the image fails to load, the default avatar is drawn instead.
            val bmp = loadBitmapFromUrl(row.avatar)
            if (bmp != null) canvas.drawBitmap(bmp, null, aR, null)
            else drawDefaultAvatar(canvas, aR, row.name, S)
        } else {
            drawDefaultAvatar(canvas, aR, row.name, S)
        }

        // ★ 右列首行：第X世 + 班辈
        val rightPx = 12f * S
        val rightP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF222222.toInt(); textSize = rightPx; typeface = Typeface.DEFAULT_BOLD }
        val rtx = col1 + rightPx
        val rty = top + rowH * relY * 0.68f
        val gStr = "第 ${numToChineseSmall(row.generation)} 世"
        canvas.drawText(gStr, rtx, rty, rightP)
        // 班辈与第X世同一行，用第X世文字长度定位
        if (row.generationName.isNotEmpty()) {
            val gaW = rightP.measureText(gStr)
            // The generation name starts one name-font width after the generation text.
            val garenColX = gaW + namePx + rtx
            canvas.drawText("班辈：${row.generationName}", garenColX, rty, rightP)
        }

        // ★ 婚姻行（单行，位于首行分隔线下方）
        if (hasSp) {
            val spP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF222222.toInt(); textSize = relPx }
            val spouseY = rheX + lineGap * 0.72f
            val vPad = 20f * S
            drawSingleLineEllipsize(canvas, spouseStr, rtx, spouseY, R - col1 - vPad, spP)
        }

        // ★ 简介（有婚姻行时位于其下方）
        if (hasIn) {
            // The intro starts below the marriage band when that band is shown, offset by one
            // right-column font size.
            val iy = rheX + (if (hasSp) lineGap else 0f) + rightPx
            val iw = R - col1 - 20f * S
            val ih = rowH - rowH * relY - (if (hasSp) lineGap else 0f) - capPad
            drawMultilineInBox(canvas, "简介：${row.intro}", rtx, iy, iw, ih, relPx, 0xFF222222.toInt())
        }
    }

}
