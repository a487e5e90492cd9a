/*
 * Renders a genealogy book into a list of fixed-size page bitmaps, built from a master-data map
 * and a list of per-generation maps. renderAll is the only entry point: it runs each chapter
 * renderer in CHAPTERS order, sums the page counts to get each chapter's start page, and only then
 * draws the catalog and the generation index, which need those start pages. It then joins all
 * pages and repaints the page-number box on every page after the first. Every page frame comes
 * from BookPageDrawer through newPage. renderTree records each member's page in
 * memberPageInChapter for renderGenerationIndex to read, and all image loads share bitmapCache and
 * block the calling thread.
 */
package com.obdavia.jiapu.book

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.LruCache
import androidx.core.content.res.ResourcesCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obdavia.jiapu.R
import com.obdavia.jiapu.util.GlideSafe
import java.util.concurrent.TimeUnit

/**
 * 把首册数据（masterData）与世系分代数据（generations）渲染成 List<BookPage>。
 *
 * 每页 1190×1684，由 BookPageDrawer 画出版式外框；封面文字用毛笔字体竖排。
 */
class MasterBookRenderer(
    private val context: Context,
    private val masterData: Map<String, Any?>?,
    private val generations: List<Map<String, Any?>>
) {

    // 记录每个人在世系图章节内的相对页（用于世系索引）
    private val memberPageInChapter = mutableMapOf<Long, Int>()

    /**
     * Any failure to load the brush font leaves this null; the vertical-text helpers then keep the
     * Paint's default typeface instead of failing.
     */
    private val maobiTypeface: Typeface? = try {
        ResourcesCompat.getFont(context, R.font.maobi)
    } catch (e: Exception) { null }

    /**
     * The four corner bitmaps are decoded once per renderer and reused for every page frame;
     * loadDrawable yields null for any that fail to decode, so the drawer may receive null
     * corners.
     */
    private val drawer = BookPageDrawer(
        loadDrawable(R.drawable.corner_tl),
        loadDrawable(R.drawable.corner_tr),
        loadDrawable(R.drawable.corner_bl),
        loadDrawable(R.drawable.corner_br)
    )

    // ─────────────────── Bitmap LRU 缓存 ───────────────────
    private val maxCacheBytes: Int = (Runtime.getRuntime().maxMemory() / 16).toInt().coerceIn(8 * 1024 * 1024, 32 * 1024 * 1024)

    /**
     * LRU 缓存，按字节数限制内存
     */
    private val bitmapCache = object : LruCache<String, Bitmap>(maxCacheBytes) {
        // Sizing entries by byteCount makes the LRU limit a byte budget: one-sixteenth of the max
        // heap, clamped to 8–32 MiB. A 256 MiB heap gives 16 MiB, and a 200×200 ARGB_8888 bitmap
        // counts 160,000 bytes of it.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /**
     * Exceptions are swallowed, and BitmapFactory itself returns null for undecodable data, so
     * callers must treat null as missing and draw a fallback.
     */
    private fun loadDrawable(resId: Int): Bitmap? =
        try { BitmapFactory.decodeResource(context.resources, resId) } catch (e: Exception) { null }

    // ─────────────────── 章节结构 ───────────────────
    // 每章起始页号由「前面每章占用页数」累加得出（见 renderAll()）。
    companion object {
        /**
         * Pages are fixed pixel bitmaps; renderCover and the page-number repaint use absolute
         * coordinates that only line up with this width and height.
         */
        const val PAGE_W = 1190
        const val PAGE_H = 1684
        /**
         * The order of this list is the reading order of the book, and each position is the
         * chapter index stored in BookPage, used for tap targets and used as the key of the
         * start-page map.
         */
        val CHAPTERS = listOf("", "", "", "", "", "", "", "", "", "")

        /** 世系图中一位成员的数据 */
        data class TreeRow(
            val id: Long, val name: String, val gender: Int,
            val generation: Int, val fatherId: Long, val intro: String, val avatar: String?
        )
    }

    /**
     * Returns the first position whose name matches; an unknown name falls back to index 0 rather
     * than -1, so no BookPage ever gets a negative chapter index.
     */
    private fun chapterIndex(name: String): Int = CHAPTERS.indexOf(name).takeIf { it >= 0 } ?: 0

    /** 生成谱书全册页面列表。 */
    fun renderAll(): List<BookPage> {
        // 各章页面（目录与世系索引先留空，页码算出后再填入）
        val chapterPages = mutableMapOf<String, List<BookPage>>()

        // Each chapter's pages are stored under its name. The catalog and index stay empty here
        // because they print start pages that can only be known once every other chapter has been
        // rendered.
        for (ch in CHAPTERS) {
            chapterPages[ch] = when (ch) {
                "封面" -> renderCover()
                "目录" -> emptyList()
                "序言" -> renderPreface()
                "后记" -> renderRichSection("", "postscript", "postscriptImages")
                "祖师爷" -> renderPatriarch()
                "字辈" -> renderGenerationNames()
                "名家" -> renderCelebritiesChapter()
                "世系图" -> renderTree()
                "编委会" -> renderCommittee()
                "世索引" -> emptyList()
                else -> emptyList()
            }
        }

        // 计算各章在全书中的起始页号
        val chapterStartPage = mutableMapOf<Int, Int>()
        // Numbering starts at 1, so the first counted chapter starts on page 1. Each later chapter
        // starts at the running total: pages of 1, 1 and 3 give start pages 1, 2, 3 and then 6 for
        // the next chapter.
        var cumulative = 1
        for (i in CHAPTERS.indices) {
            if (CHAPTERS[i] == "") continue
            chapterStartPage[i] = cumulative
            val role = CHAPTERS[i]
            // The two roles named in the condition are counted as exactly one page each, because
            // their real pages are produced only after this loop. Any other chapter counts its
            // rendered list, or 0 if none was stored.
            val pages = if (role == "" || role == "") 1 else chapterPages[CHAPTERS[i]]?.size ?: 0
            cumulative += pages
        }

        // 目录页：列出每章起始页码
        chapterPages[""] = renderCatalog(chapterStartPage)

        // 世系索引：按分代列出成员在世系图中的页码
        chapterPages[""] = renderGenerationIndex(chapterStartPage)

        // 按章节顺序收集全书页面
        val allPages = mutableListOf<BookPage>()
        // Pages are concatenated in CHAPTERS order; a name with no stored list adds nothing.
        for (ch in CHAPTERS) {
            allPages.addAll(chapterPages[ch] ?: emptyList())
        }

        // 校正页码标签：封面之后依次编号
        for (i in 1 until allPages.size) {
            // The page at list position i is relabelled i, so position 0 keeps whatever it drew
            // and the next page shows 1. This overwrites the numbers that each renderer wrote from
            // its own local counter.
            fixPageNumber(allPages[i].bitmap, i)
        }
        return allPages
    }

    /** 从 URL 加载谱书图片（内存缓存 + 尺寸控制） */
    private fun loadBitmapFromUrl(url: String, maxDim: Int = 200): Bitmap? {
        // Loads at the default size share the bare URL as key, while larger sizes get their own
        // key, e.g. "a.jpg@900", so a 900-pixel copy never satisfies a 200-pixel request or the
        // reverse.
        val cacheKey = if (maxDim > 200) "$url@$maxDim" else url
        // A cache hit returns at once without any network or decode work.
        bitmapCache.get(cacheKey)?.let { return it }

        return try {
            // Absolute http or https URLs are used as is; anything else is treated as a server
            // path and appended to the base that ServerHost.map returns.
            val fullUrl = if (url.startsWith("http://") || url.startsWith("https://")) {
                url
            } else {
                com.obdavia.jiapu.network.ServerHost.map("https://api.example/").trimEnd(*charArrayOf()) + url
            }
            // submit(maxDim, maxDim) asks for a bitmap scaled to that box, and get blocks this
            // thread for up to 10 seconds. A timeout or load error throws and is caught below as
            // null.
            val bmp = GlideSafe.of(context)
                .asBitmap()
                .load(fullUrl)
                .submit(maxDim, maxDim)
                .get(10, TimeUnit.SECONDS)
            // Only successful loads are cached, so a failed URL is tried again on its next use.
            if (bmp != null) bitmapCache.put(cacheKey, bmp)
            bmp
        } catch (e: Exception) { null }
    }

    /** 无照片时画默认人像：金色圆底 + 姓名首字 */
    private fun drawDefaultAvatar(canvas: Canvas, rect: RectF, name: String, s: Float) {
        // The circle is centred in the rect with a radius of half the shorter side, so in a
        // non-square rect it touches only the two shorter edges.
        val cx = (rect.left + rect.right) / 2f
        val cy = (rect.top + rect.bottom) / 2f
        val r = minOf(rect.width(), rect.height()) / 2f

        // 圆底
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD4AF37.toInt(); style = Paint.Style.FILL }
        canvas.drawCircle(cx, cy, r, bgPaint)

        // 姓名首字
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF5A3E2B.toInt()
            // The initial is 0.9 of the radius tall; for a radius of 50 that is 45 px.
            textSize = r * 0.9f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        // For an empty name this is empty and only the gold circle is drawn.
        val initial = name.take(1)
        // The baseline is moved 0.35 r below the centre so the glyph body sits roughly in the
        // middle; with r = 50 the baseline is 17.5 px below centre.
        canvas.drawText(initial, cx, cy + r * 0.35f, textPaint)
    }

    /** 在矩形框内按单字宽度估算逐行排版，超出最后一行时截断 */
    private fun drawMultilineInBox(
        canvas: Canvas, text: String, left: Float, top: Float,
        width: Float, height: Float, textSize: Float, color: Int
    ) {
        // Empty text draws nothing.
        if (text.isEmpty()) return
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.textSize = textSize; this.color = color }
        // Lines are cut by a fixed character count: the box width divided by the width of the
        // measured sample, at least 1. Text is not measured per line, and embedded line breaks are
        // not split on.
        val charsPerLine = (width / tp.measureText("")).toInt().coerceAtLeast(1)
        val lineH = textSize * 1.5f
        // At least one line is always drawn, even in a box shorter than one line; a 100 px box at
        // 20 px text (30 px lines) holds 3 lines.
        val maxLines = (height / lineH).toInt().coerceAtLeast(1)
        var lineIdx = 0
        var pos = 0
        while (pos < text.length && lineIdx < maxLines) {
            val end = minOf(pos + charsPerLine, text.length)
            var line = text.substring(pos, end)
            // 截断尾部如果放不下
            if (lineIdx == maxLines - 1 && end < text.length) {
                line = if (line.length > 1) line.dropLast(1) + "" else ""
            }
            canvas.drawText(line, left, top + (lineIdx + 1) * lineH - textSize * 0.3f, tp)
            pos = end
            lineIdx++
        }
    }

    // ─────────────────── 基础绘制 helpers ───────────────────

    /** 新建白底页面，并由 BookPageDrawer 画出版式外框。 */
    private fun newPage(showTitleBox: Boolean = true): Pair<Bitmap, BookPageDrawer.DrawArea> {
        // Every call allocates a new 1190×1684 ARGB_8888 bitmap of about 8 MB, including calls
        // made only to read the DrawArea for layout sums.
        val bmp = Bitmap.createBitmap(PAGE_W, PAGE_H, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        // The returned DrawArea (content box, title box, side bar, scale) is what every layout
        // below positions against; showTitleBox only changes whether the drawer reserves a title
        // box.
        val area = drawer.draw(canvas, PAGE_W.toFloat(), PAGE_H.toFloat(), showTitleBox)
        return bmp to area
    }

    /**
     * 竖排文字：自上而下逐字绘制，字符本身不旋转。
     * 标点/数字/字母全部按统一字间距竖向占位。
     */
    private fun drawVerticalText(
        canvas: Canvas, text: String, centerX: Float, firstCharY: Float,
        textSize: Float, color: Int, typeface: Typeface? = null
    ) {
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.textSize = textSize
            this.color = color
            this.textAlign = Paint.Align.CENTER
            if (typeface != null) this.typeface = typeface
        }
        val chars = text.toCharArray()
        // Glyphs step down by 1.15 × size and are centred on centerX. The 0.35 × size added to the
        // baseline makes firstCharY roughly the centre of the first glyph; at 32 px the second
        // glyph's baseline is firstCharY + 36.8 + 11.2.
        val lineSpacing = textSize * 1.15f
        for (i in chars.indices) {
            canvas.drawText(chars[i].toString(), centerX, firstCharY + i * lineSpacing + textSize * 0.35f, tp)
        }
    }

    private fun drawVerticalTextCentered(
        canvas: Canvas, text: String, centerX: Float, centerY: Float,
        textSize: Float, color: Int, typeface: Typeface? = null
    ) {
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.textSize = textSize
            this.color = color
            this.textAlign = Paint.Align.CENTER
            if (typeface != null) this.typeface = typeface
        }
        val chars = text.toCharArray()
        val lineSpacing = textSize * 1.15f
        // The column spans (n−1) steps plus one glyph height. Starting half of that above centerY
        // centres the whole column: 4 glyphs at 100 px span 445 px, so the first centre is at
        // centerY − 172.5 and the last at centerY + 172.5.
        val totalH = (chars.size - 1) * lineSpacing + textSize
        val firstY = centerY - totalH / 2f + textSize / 2f
        for (i in chars.indices) {
            canvas.drawText(chars[i].toString(), centerX, firstY + i * lineSpacing + textSize * 0.35f, tp)
        }
    }

    /** 横排：在指定 baseline 中心对齐 */
    private fun drawText(
        canvas: Canvas, text: String, centerX: Float, baselineY: Float,
        textSize: Float, color: Int, bold: Boolean = false
    ) {
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.textSize = textSize
            this.color = color
            this.textAlign = Paint.Align.CENTER
            if (bold) this.typeface = Typeface.DEFAULT_BOLD
        }
        // baselineY is the text baseline, not its vertical centre; only the horizontal position is
        // centred.
        canvas.drawText(text, centerX, baselineY, tp)
    }

    /** 绘制标题框内的章节名（横排居中，略下偏） */
    private fun drawChapterTitle(canvas: Canvas, area: BookPageDrawer.DrawArea, title: String) {
        val tbW = area.titleBoxW
        val tbH = area.titleBoxH
        val tbL = area.titleBoxLeft
        val tbT = area.titleBoxTop
        val cx = tbL + tbW / 2f
        val s = area.scale
        // The title baseline sits 68% down the title box at 16.5 × scale, e.g. 33 px when scale is
        // 2.
        drawText(canvas, title, cx, tbT + tbH * 0.68f, s * 11f * 1.5f, 0xFF222222.toInt(), true)
    }

    /**
     * 右侧边栏，4 块：
     * 0-35% 谱名｜35-60% 支系｜60-85% 行业｜85-100% 页码
     */
    private fun drawSideBarText(canvas: Canvas, area: BookPageDrawer.DrawArea, pageNum: Int) {
        // Missing or non-string master fields become empty strings, so the side bar never fails on
        // absent data.
        val name = (masterData?.get("name") as? String) ?: ""
        // The book name is cut to its first five characters to fit the top band.
        val trunc = if (name.length > 5) name.substring(0, 5) else name
        val branch = (masterData?.get("branch") as? String) ?: ""
        val industry = (masterData?.get("industry") as? String) ?: ""

        // The side bar is split by fixed fractions of its height, and each text block is centred
        // in its own band.
        val sideH = area.sideBarBottom - area.sideBarTop
        val y0 = area.sideBarTop
        val y35 = area.sideBarTop + sideH * 0.35f
        val y60 = area.sideBarTop + sideH * 0.6f
        val y85 = area.sideBarTop + sideH * 0.85f
        val midBlk2 = (y60 + y85) / 2f
        val midBlk4 = (y85 + area.sideBarBottom) / 2f

        val cx = (area.sideBarLeft + area.sideBarRight) / 2f
        val fontSize = 11f * area.scale * 2f
        val color = 0xFF5A3E2B.toInt()

        /** 计算竖排文字首字符中心 Y，使整串在 blockCenterY 处居中 */
        fun firstCharY(fontSize: Float, text: String, blockCenterY: Float): Float {
            val n = text.length
            if (n <= 1) return blockCenterY
            return blockCenterY - (n - 1) * (fontSize * 1.15f) / 2f
        }

        // An empty branch or industry value is replaced with its literal before drawing.
        val branchText = branch.ifEmpty { "" }
        val industryText = industry.ifEmpty { "" }
        drawVerticalText(canvas, trunc, cx, firstCharY(fontSize, trunc, (y0 + y35) / 2f), fontSize, color)
        drawVerticalText(canvas, branchText, cx, firstCharY(fontSize, branchText, (y35 + y60) / 2f), fontSize, color)
        drawVerticalText(canvas, industryText, cx, firstCharY(fontSize, industryText, midBlk2), fontSize, color)
        val pStr = pageNum.toString()
        val pageSize = area.scale * 10f
        // The page number is drawn horizontally at 20 × scale, in the bottom band. renderAll later
        // paints over this spot at fixed page coordinates for every page after the first.
        drawText(canvas, pStr, cx, midBlk4 + pageSize * 0.8f, pageSize * 2f, color)
    }

    /** 修正页码：刷白色覆盖旧数字，再写新数字 */
    private fun fixPageNumber(bmp: Bitmap, pageNum: Int) {
        // Drawing straight onto the page bitmap changes the page in place; bitmaps from
        // Bitmap.createBitmap are mutable, which Canvas requires.
        val canvas = Canvas(bmp)

        val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
        // The clear rectangle is in absolute page pixels, independent of DrawArea, and must cover
        // whatever number the side bar drew.
        canvas.drawRect(1064f, 1400.8f, 1122f, 1630f, clearPaint)

        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF5A3E2B.toInt()
            textAlign = Paint.Align.CENTER
            textSize = 40f
        }

        // The new number is a fixed 40 px, centred at x = 1093, whatever the page's scale.
        canvas.drawText(pageNum.toString(), 1093f, 1532.9f, tp)
    }

    /**
     * Non-positive input gives an empty string and 100 or more falls back to Arabic digits. 10–19
     * use a prefix literal plus the units digit (10 uses the prefix alone). 20–99 give the tens
     * digit, a literal and the units digit, so 35 yields the digit for 3, the literal and the
     * digit for 5.
     */
    private fun numToChineseSmall(n: Int): String {
        if (n <= 0) return ""
        val dig = "零一二三四五六七八九"
        if (n < 10) return dig[n].toString()
        if (n < 20) return "" + (if (n == 10) "" else dig[n - 10].toString())
        if (n < 100) {
            val tens = n / 10; val ones = n % 10
            return dig[tens].toString() + "" +
                (if (ones == 0) "" else dig[ones].toString())
        }
        return n.toString()
    }

    /**
     * The string is split on '-', '/' or '.' and needs at least three integer parts, otherwise it
     * comes back unchanged. "2020-05-03" is converted part by part, but "2020-05-03 10:00" comes
     * back as is because its third part is not an integer.
     */
    private fun convertToChineseDate(dateStr: String): String {
        if (dateStr.isEmpty()) return ""
        val parts = dateStr.split("-", "/", ".")
        if (parts.size >= 3) {
            val y = parts[0].toIntOrNull() ?: return dateStr
            val m = parts[1].toIntOrNull() ?: return dateStr
            val d = parts[2].toIntOrNull() ?: return dateStr
            return numToCn(y) + "" + monthCn(m) + "" + dayCn(d) + ""
        }
        return dateStr
    }

    /**
     * Digits are read from the most significant; a non-zero digit is written with the units entry
     * for its place, where index 0 is the ones place. A zero writes 零 only after something has
     * been written and only if the last character is not already 零, so runs of zeros collapse into
     * one.
     */
    private fun numToCn(n: Int): String {
        if (n <= 0) return ""
        val dig = "零一二三四五六七八九"
        val units = arrayOf("", "", "", "")
        val sb = StringBuilder()
        val ns = n.toString()
        for (ci in ns.indices) {
            val d = ns[ci] - '0'
            val unitIdx = ns.length - 1 - ci
            if (d == 0) {
                if (sb.isNotEmpty() && sb.last() != '零') sb.append('零')
            } else {
                sb.append(dig[d]).append(units[unitIdx])
            }
        }
        return sb.toString().trimEnd(*charArrayOf())
    }

    /**
     * 10, 11 and 12 have their own literals, values below 10 get a prefix before the single digit,
     * and 13 or more comes back as Arabic digits.
     */
    private fun monthCn(m: Int) = when (m) {
        10 -> ""
        11 -> ""
        12 -> ""
        else -> if (m < 10) "" + "零一二三四五六七八九"[m] else "$m"
    }

    /**
     * Days of 0 or less give an empty string and 30 or more fall back to digits. 11–19 and 21–29
     * combine a prefix literal with the units digit, e.g. 25 uses the digit 5; 10 and 20 use their
     * own literals.
     */
    private fun dayCn(d: Int): String {
        if (d <= 0) return ""
        if (d < 10) return "" + "零一二三四五六七八九"[d]
        if (d == 10) return ""
        if (d < 20) return "" + "零一二三四五六七八九"[d - 10]
        if (d < 30) return "" + (if (d == 20) "" else "零一二三四五六七八九"[d - 20].toString())
        return "$d"
    }

    // ═══════════════════ ① 封面 ═══════════════════
    private fun renderCover(): List<BookPage> {
        // The cover is built without newPage, so it has no frame, title box or side bar.
        val bmp = Bitmap.createBitmap(PAGE_W, PAGE_H, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        val bgRes = R.drawable.book_bg
        val bgBitmap = loadDrawable(bgRes)
        if (bgBitmap != null) {
            // The background resource is stretched to the full page; if it cannot be decoded a
            // solid colour is used instead.
            canvas.drawBitmap(bgBitmap, null, RectF(0f, 0f, PAGE_W.toFloat(), PAGE_H.toFloat()), null)
        } else {
            canvas.drawColor(0xFF2E4A72.toInt())
        }

        val name = (masterData?.get("name") as? String) ?: ""
        val branch = (masterData?.get("branch") as? String) ?: ""
        val industry = (masterData?.get("industry") as? String) ?: ""
        val createTime = (masterData?.get("createTime") as? String) ?: ""
        val firstPerson = (masterData?.get("firstPersonName") as? String) ?: ""

        val editorCreateDate = convertToChineseDate(createTime)

        // 谱名竖排：按可用高度自适应字号（40~100），放不下时截断
        val titleChars = name.trim().toCharArray()
        // The title size is the largest that fits the column height, capped at 100 and floored at
        // 40. Five characters compute to 134.7 and are capped at 100, eight give 84.2, and twenty
        // compute to 33.7 and are raised to 40.
        val titleSize = if (titleChars.isNotEmpty()) minOf(100f, 774.64f / (titleChars.size * 1.15f)).coerceAtLeast(40f) else 100f
        // This is how many characters fit at the chosen size, at least 2; at 40 px that is 16,
        // which only matters for long names forced up to the 40 px floor.
        val maxChars = if (titleSize <= 0f) titleChars.size else (774.64f / (1.15f * titleSize)).toInt().coerceAtLeast(2)
        // A name longer than the limit keeps maxChars − 1 characters plus the suffix literal, so a
        // 20-character name at 40 px shows 15 characters and the suffix.
        val title = if (titleChars.size > maxChars) String(titleChars, 0, maxChars - 1) + "" else name.trim()

        val labelColor = 0xFF5A3E2B.toInt()
        // Fixed labels go down the x = 476 column at set heights, each followed by its value; a
        // value is drawn only when it is non-empty, while its label is always drawn.
        drawVerticalText(canvas, "", 476f, 252.6f, 32f, labelColor, maobiTypeface)
        if (branch.isNotEmpty()) {
            drawVerticalText(canvas, branch, 476f, 370.48f, 32f, labelColor, maobiTypeface)
        }
        drawVerticalText(canvas, "", 476f, 538.88f, 32f, labelColor, maobiTypeface)
        if (industry.isNotEmpty()) {
            drawVerticalText(canvas, industry, 476f, 639.92f, 32f, labelColor, maobiTypeface)
        }
        drawVerticalText(canvas, "", 476f, 858.83997f, 32f, labelColor, maobiTypeface)
        if (firstPerson.isNotEmpty()) {
            drawVerticalText(canvas, firstPerson, 476f, 1010.4f, 32f, labelColor, maobiTypeface)
        }
        // The title is the only centred column on the cover; it is centred vertically at y = 673.6
        // in the middle column.
        drawVerticalTextCentered(canvas, title, 690.19995f, 673.60004f, titleSize, 0xFF222222.toInt(), maobiTypeface)
        drawVerticalText(canvas, "", 898.45f, 505.2f, 32f, labelColor, maobiTypeface)
        if (editorCreateDate.isNotEmpty()) {
            drawVerticalText(canvas, editorCreateDate, 898.45f, 656.75995f, 32f, labelColor, maobiTypeface)
        }

        return listOf(BookPage(bitmap = bmp, chapterIndex = chapterIndex(""), chapterName = ""))
    }

    // ═══════════════════ ② 目录 ═══════════════════
    /**
     * @param chapterStartPage 各章（按 CHAPTERS 下标）在全书中的起始页
     */
    private fun renderCatalog(chapterStartPage: Map<Int, Int>): List<BookPage> {
        val (bmp1, area1) = newPage()
        val canvas1 = Canvas(bmp1)
        val s = area1.scale
        // If the map has no entry for this chapter, the side bar falls back to page 2.
        val catalogPage = chapterStartPage[chapterIndex("")] ?: 2

        drawChapterTitle(canvas1, area1, "")
        drawSideBarText(canvas1, area1, catalogPage)

        // At scale 2 the rows are 72 px apart in 36 px serif text.
        val lineSpacing = 36f * s
        val fontSize = 10f * s * 1.8f
        val serifFont = Typeface.create(Typeface.SERIF, Typeface.NORMAL)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.textSize = fontSize; this.color = 0xFF222222.toInt(); this.typeface = serifFont }
        val pageNumPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.textSize = fontSize; this.color = 0xFF222222.toInt(); this.typeface = serifFont }
        val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.textSize = fontSize; this.color = 0xFF999999.toInt() }

        var y = area1.contentTop + 20f * s
        val left = area1.contentLeft
        val right = area1.contentRight
        // The loop starts at index 1, so the first chapter gets no row. Every other chapter gets
        // one, and a chapter with no start page shows 0.
        for (i in 1 until CHAPTERS.size) {
            val name = CHAPTERS[i]
            val pageNum = chapterStartPage[i] ?: 0
            // 章节名（左对齐）
            canvas1.drawText(name, left, y + 20f * s, textPaint)
            // 页码（右对齐）
            val numStr = "$pageNum"
            val numW = pageNumPaint.measureText(numStr)
            canvas1.drawText(numStr, right - numW, y + 20f * s, pageNumPaint)
            // 点号：从章节名末尾到页码之间填充
            val textEnd = left + textPaint.measureText(name) + 12f * s
            val numStart = right - numW - 12f * s
            var dx = textEnd
            while (dx < numStart) {
                canvas1.drawText("", dx, y + 20f * s - 4f * s, dotPaint)
                dx += 12f * s
            }
            y += lineSpacing
        }

        return listOf(BookPage(bitmap = bmp1, chapterIndex = chapterIndex(""), chapterName = ""))
    }

    // ═══════════════════ ③ 序言 ═══════════════════
    private fun renderPreface(): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        val preface = (masterData?.get("preface") as? String) ?: ""
        // This counter only feeds the side bar; renderAll later replaces the number on every page
        // after the first.
        var bookPageNum = 3  // 序言从第 3 页开始
        var (bmp, area) = newPage(true)
        var canvas = Canvas(bmp)
        drawChapterTitle(canvas, area, "")
        drawSideBarText(canvas, area, bookPageNum)

        var y = area.contentTop
        val fontSize = area.scale * 13f
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = 0xFF222222.toInt(); this.textSize = fontSize }
        val charW = textPaint.measureText("")
        val bottomLimit = area.contentBottom

        // With no preface a single page shows a grey placeholder centred in the content box.
        if (preface.isEmpty()) {
            drawText(canvas, "暂无师承谱简介", (area.contentLeft + area.contentRight) / 2, (area.contentTop + area.contentBottom) / 2, area.scale * 11f * 2f, 0xFF999999.toInt())
            pages.add(BookPage(bitmap = bmp, chapterIndex = chapterIndex(""), chapterName = ""))
            return pages
        }

        // 按段落分页
        for (paragraph in preface.split("\n")) {
            // A blank line adds a 0.8 × font gap instead of a text line.
            if (paragraph.trim().isEmpty()) {
                y += fontSize * 0.8f
                continue
            }
            val lineHeight = fontSize * 1.8f
            var pos = 0
            while (pos < paragraph.length) {
                // The fit check runs before every line. When the next line would cross the content
                // bottom, the page is stored and a new one begins without a title box, with the
                // next side-bar number.
                if (y + lineHeight > bottomLimit) {
                    // 当前页画完，创建新页
                    pages.add(BookPage(bitmap = bmp, chapterIndex = chapterIndex(""), chapterName = ""))
                    bookPageNum++
                    val (bmp2, area2) = newPage(false)
                    bmp = bmp2; area = area2; canvas = Canvas(bmp)
                    drawSideBarText(canvas, area, bookPageNum)
                    y = area.contentTop
                }
                // The characters per line are recomputed from the current page's content width, so
                // each page's own DrawArea governs wrapping.
                val charsPerLine = ((area.contentRight - area.contentLeft) / charW).toInt().coerceAtLeast(1)
                val end = minOf(charsPerLine + pos, paragraph.length)
                val line = paragraph.substring(pos, end)
                // The baseline is 0.85 × font below the line top; each line then advances y by 1.8
                // × font.
                canvas.drawText(line, area.contentLeft, y + textPaint.textSize * 0.85f, textPaint)
                y += lineHeight
                pos = end
            }
            // A 0.4 × font gap separates paragraphs.
            y += fontSize * 0.4f // 段距
        }

        pages.add(BookPage(bitmap = bmp, chapterIndex = chapterIndex(""), chapterName = ""))
        return pages
    }

    // ═══════════════════ 正文排版核心 ═══════════════════
    /**
     * 富文本章节通用排版：先排正文（逐字自动换行），再排图片（2 列网格），
     * 放不下时自动起新页；标题只画在首页。
     */
    private fun renderRichSection(
        title: String,
        textField: String,
        imagesField: String
    ): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        // Text is trimmed, and images are parsed from a JSON string field; both come from
        // masterData under the field names the caller passes.
        val text = ((masterData?.get(textField) as? String) ?: "").trim()
        val paths = parseImageList((masterData?.get(imagesField) as? String) ?: "")

        // With neither text nor images the chapter is a single placeholder page with side-bar
        // number 1.
        if (text.isEmpty() && paths.isEmpty()) {
            // 无数据：只画标题页
            val (bmp, area) = newPage()
            val canvas = Canvas(bmp)
            drawChapterTitle(canvas, area, title)
            drawSideBarText(canvas, area, 1)
            drawText(
                canvas, "" + title,
                (area.contentLeft + area.contentRight) / 2,
                (area.contentTop + area.contentBottom) / 2,
                area.scale * 11f * 2f, 0xFF999999.toInt()
            )
            pages.add(BookPage(bitmap = bmp, chapterIndex = chapterIndex(title), chapterName = title))
            return pages
        }

        // makePage and flushPage share this counter: flushPage increments it after storing a page,
        // so the next makePage labels its side bar with the following number. flushPage therefore
        // has to run before makePage.
        var bookPageNum = 1
        // helper: 创建一个新页，返回 Triple(bitmap, area, canvas)
        fun makePage(withTitle: Boolean): Triple<Bitmap, BookPageDrawer.DrawArea, Canvas> {
            val (bmp, area) = newPage(withTitle)
            val canvas = Canvas(bmp)
            if (withTitle) drawChapterTitle(canvas, area, title)
            drawSideBarText(canvas, area, bookPageNum)
            return Triple(bmp, area, canvas)
        }

        var (bmp, area, canvas) = makePage(true)
        var y = area.contentTop
        // This collects tap regions for the page being drawn; flushPage stores a copy and starts a
        // new list, so no page gets another page's regions.
        var regions = mutableListOf<TapRegion>()

        fun flushPage() {
            pages.add(BookPage(bitmap = bmp, chapterIndex = chapterIndex(title), chapterName = title, taps = regions.toList()))
            regions = mutableListOf()
            bookPageNum++
        }

        // ===== 正文 =====
        if (text.isNotEmpty()) {
            val fontSize = area.scale * 13f
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = 0xFF222222.toInt(); this.textSize = fontSize }
            val lineHeight = fontSize * 1.8f

            for (paragraph in text.split("\n")) {
                if (paragraph.trim().isEmpty()) { y += fontSize * 0.8f; continue }
                var pos = 0
                while (pos < paragraph.length) {
                    // The check runs before each line, so a paragraph can continue across any
                    // number of pages.
                    if (y + lineHeight > area.contentBottom) {
                        flushPage()
                        val (b2, a2, c2) = makePage(false)
                        bmp = b2; area = a2; canvas = c2; y = area.contentTop
                        // The text size is reset from the new page's scale so it follows that
                        // page's DrawArea.
                        paint.textSize = area.scale * 13f
                    }
                    // charW is floored at 1 px, so the division below can never be by zero.
                    val charW = paint.measureText("").coerceAtLeast(1f)
                    val charsPerLine = ((area.contentRight - area.contentLeft) / charW).toInt().coerceAtLeast(1)
                    val end = minOf(charsPerLine + pos, paragraph.length)
                    canvas.drawText(paragraph.substring(pos, end), area.contentLeft, y + paint.textSize * 0.85f, paint)
                    y += paint.textSize * 1.8f
                    pos = end
                }
                y += paint.textSize * 0.4f
            }
            // A 10 × scale gap separates the text from the image grid.
            y += area.scale * 10f
        }

        // ===== 图片（2 列 grid, 满位自动起新页）=====
        if (paths.isNotEmpty()) {
            val contentW = area.contentRight - area.contentLeft
            val cols = 2
            val gap = area.scale * 12f
            // Two columns share the content width less one gap, and each cell is 3:4 landscape. A
            // 900 px width at scale 2 gives a 24 px gap, 438 px cells and 328.5 px rows.
            val cellW = (contentW - gap) / cols
            val cellH = cellW * 0.75f

            var gi = 0
            while (gi < paths.size) {
                // A whole row moves to a new page when it would cross the bottom. The check
                // happens once per row, so a row taller than a full content area is still drawn on
                // the fresh page.
                if (y + cellH > area.contentBottom) {
                    flushPage()
                    val (b2, a2, c2) = makePage(false)
                    bmp = b2; area = a2; canvas = c2; y = area.contentTop
                }
                for (ci in 0 until cols) {
                    val idx = gi + ci
                    if (idx >= paths.size) break
                    val left = area.contentLeft + ci * (cellW + gap)
                    val rr = RectF(left, y, left + cellW, y + cellH)
                    val url = paths[idx]
                    // Grid images are loaded at the default 200 px size and centre-cropped into
                    // their cells; a failed load leaves a placeholder cell.
                    drawRoundedPhoto(canvas, loadBitmapFromUrl(url), rr, area.scale * 10f)
                    // Image taps carry the URL and -1 for chapter and page, which sets them apart
                    // from the index's jump-to-page taps.
                    regions.add(TapRegion(rr.left, rr.top, rr.right, rr.bottom, -1, -1, url))
                }
                gi += cols
                y = y + cellH + gap
            }
        }

        // The last page is always added, including the one where the text or grid ended.
        flushPage()
        return pages
    }

    /**
     * 解析图片 URL JSON 数组字符串
     * 后端存的格式："[\"/files/master/a.jpg\",\"/files/master/b.jpg\"]" 或 "[]"
     */
    private fun parseImageList(json: String): List<String> {
        // An empty string or "[]" returns at once; malformed JSON, or a JSON null that makes Gson
        // return null, also gives an empty list instead of throwing.
        if (json.isEmpty() || json == "[]") return emptyList()
        return try {
            val type = object : TypeToken<List<String>>() {}.type
            Gson().fromJson<List<String>?>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    // ═══════════════════ ④ 祖师爷 ═══════════════════
    private fun renderPatriarch(): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        val text = ((masterData?.get("patriarchText") as? String) ?: "").trim()
        val allImages = parseImageList((masterData?.get("patriarchImages") as? String) ?: "")
        // The chapter is always exactly one page, so its side-bar number is fixed at 1.
        val bookPageNum = 1

        // With neither text nor images a placeholder page is returned.
        if (text.isEmpty() && allImages.isEmpty()) {
            val (bmp, area) = newPage()
            val canvas = Canvas(bmp)
            val s = area.scale
            drawChapterTitle(canvas, area, "")
            drawSideBarText(canvas, area, bookPageNum)
            drawText(canvas, "",
                (area.contentLeft + area.contentRight) / 2,
                (area.contentTop + area.contentBottom) / 2,
                s * 11f * 2f, 0xFF999999.toInt())
            pages.add(BookPage(bitmap = bmp, chapterIndex = chapterIndex(""), chapterName = ""))
            return pages
        }

        val (bmp, area) = newPage()
        val canvas = Canvas(bmp)
        val s = area.scale
        drawChapterTitle(canvas, area, "")
        drawSideBarText(canvas, area, bookPageNum)

        val left = area.contentLeft
        val right = area.contentRight
        val contentW = right - left
        var y = area.contentTop

        // ===== 图片（第一张作通栏大图，高度取内容区高 62% 与宽 78% 的较小者）=====
        val heroRects = mutableListOf<TapRegion>()
        val heroUrl = allImages.firstOrNull()
        if (heroUrl != null) {
            // The lead image spans the full content width, and its height is the smaller of 62% of
            // the content height and 78% of the width. A 1400 × 900 content area gives min(868,
            // 702) = 702.
            val cellH = minOf((area.contentBottom - area.contentTop) * 0.62f, contentW * 0.78f)
            val rr = RectF(left, y, right, y + cellH)
            // Only the first URL is drawn, at up to 1000 px, which uses the size-specific cache
            // key.
            drawRoundedPhoto(canvas, loadBitmapFromUrl(heroUrl, 1000), rr, s * 12f)
            heroRects.add(TapRegion(rr.left, rr.top, rr.right, rr.bottom, -1, -1, heroUrl))
            y += cellH + 26f * s
        }

        // ===== 文字：第一行姓名大号居中（加粗），其余为正文 =====
        val lines = text.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
        val nameLine = lines.firstOrNull() ?: ""
        val bodyText = if (lines.size > 1) lines.drop(1).joinToString("\n") else ""

        if (nameLine.isNotEmpty()) {
            drawText(canvas, nameLine, (left + right) / 2, y + 22f * s, 19f * s, 0xFF222222.toInt(), bold = true)
            y += 40f * s
        }

        if (bodyText.isNotEmpty()) {
            val bodyH = area.contentBottom - y
            // The body is drawn only when more than 20 × scale of height is left, and
            // drawMultilineInBox cuts it to that box, so this chapter never runs onto a second
            // page.
            if (bodyH > 20f * s) {
                drawMultilineInBox(canvas, bodyText, left, y, contentW, bodyH, s * 13f, 0xFF222222.toInt())
            }
        }

        pages.add(BookPage(bitmap = bmp, chapterIndex = chapterIndex(""), chapterName = "", taps = heroRects.toList()))
        return pages
    }

    // ═══════════════════ ⑤ 字辈 ═══════════════════
    private fun renderGenerationNames(): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        val text = ((masterData?.get("generationNames") as? String) ?: "").trim()

        // 每行：标签（第几世）｜内容（字辈）
        data class GenRow(val label: String, val value: String)
        val rows = mutableListOf<GenRow>()
        // 优先用结构化的 generationRows JSON（name 存数字，需转中文显示）
        val structJson = ((masterData?.get("generationRows") as? String) ?: "").trim()
        // Structured rows take priority: each object's "name" is a generation number and its
        // "content" is the value.
        if (structJson.isNotEmpty() && structJson != "[]") {
            try {
                val type = object : TypeToken<List<Map<String, String>>>() {}.type
                val parsed = Gson().fromJson<List<Map<String, String>>?>(structJson, type)
                if (parsed != null) {
                    for (m in parsed) {
                        val genNo = (m["name"] ?: "").trim()
                        val belong = (m["content"] ?: "").trim()
                        // An object with both fields empty is skipped.
                        if (genNo.isEmpty() && belong.isEmpty()) continue
                        // 世由数字转中文
                        val genNum = genNo.toIntOrNull()
                        // A numeric name is converted with numToChineseSmall plus a suffix
                        // literal; a non-numeric name is kept as written, and an empty value is
                        // replaced by a literal.
                        rows.add(GenRow(if (genNum != null) numToChineseSmall(genNum) + "" else genNo, belong.ifEmpty { "" }))
                    }
                }
            } catch (e: Exception) {}
        }
        // The plain-text fallback runs only when the structured rows gave nothing, whether the
        // field was absent, empty or unparsable.
        if (rows.isEmpty()) {
            val textLines = text.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
            for ((idx, lineText) in textLines.withIndex()) {
                var label: String
                var value = lineText
                // The first full-width or ASCII colon splits label from value. Because lines are
                // trimmed and the index must be above 0, a colon in first position does not split.
                val colonIdx = lineText.indexOfFirst { it == '：' || it == ':' }
                if (colonIdx > 0) {
                    label = lineText.substring(0, colonIdx).trim()
                    value = lineText.substring(colonIdx + 1).trim()
                } else {
                    // Without a colon, a line such as "第三世 文武" splits into the label "第三世" and the
                    // value "文武". This needs an optional 第, numerals in Chinese or Arabic digits,
                    // one of 世/代/辈, then whitespace.
                    val spaceReg = Regex("^(第?[一二三四五六七八九十百零〇0-9]+[世代辈])\\s+(.+)$")
                    val m = spaceReg.find(lineText)
                    if (m != null) {
                        label = m.groupValues[1]
                        value = m.groupValues[2].trim()
                    } else {
                        // A line that matches neither form is labelled by its 1-based position and
                        // keeps the whole line as its value.
                        label = numToChineseSmall(idx + 1) + ""
                    }
                }
                // 兜底
                if (label.isEmpty()) label = numToChineseSmall(idx + 1) + ""
                if (value.isEmpty()) value = ""
                rows.add(GenRow(label, value))
            }
        }

        if (rows.isEmpty()) {
            val (bmp, area) = newPage()
            val canvas = Canvas(bmp)
            drawChapterTitle(canvas, area, "")
            drawSideBarText(canvas, area, 1)
            drawText(canvas, "",
                (area.contentLeft + area.contentRight) / 2,
                (area.contentTop + area.contentBottom) / 2,
                area.scale * 11f * 2f, 0xFF999999.toInt())
            pages.add(BookPage(bitmap = bmp, chapterIndex = chapterIndex(""), chapterName = ""))
            return pages
        }

        // 每行固定高度，每页 3 栏，按栏自上而下填入，满页后换页
        val (_, tmpArea) = newPage()
        val s0 = tmpArea.scale
        val rowH = 24f * s0
        val colGap = s0 * 20f
        val colCount = 3
        // The temporary page is only for measurements. At scale 2 with a 1400 px content height,
        // rows are 48 px, so a column holds 29 rows and a page holds 87 rows.
        val rowsPerCol = ((tmpArea.contentBottom - tmpArea.contentTop) / rowH).toInt().coerceAtLeast(1)

        val pageCapacity = rowsPerCol * colCount  // 一页最多容纳行数
        var bookPageNum = 1

        // Rows are cut into page-sized chunks; only the first chunk's page gets a title box and
        // chapter title.
        for ((ci, chunk) in rows.chunked(pageCapacity).withIndex()) {
            val firstPage = ci == 0
            val (bmp, area) = newPage(firstPage)
            val canvas = Canvas(bmp)
            val s = area.scale

            if (firstPage) {
                drawChapterTitle(canvas, area, "")
            }
            drawSideBarText(canvas, area, bookPageNum)

            val left = area.contentLeft
            val right = area.contentRight
            val top = area.contentTop
            val bottom = area.contentBottom
            // Three equal columns fit the content width less two gaps.
            val colW3 = (right - left - colGap * 2f) / 3f

            // 画 2 条竖线分隔 3 栏
            val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFA67B5B.toInt(); style = Paint.Style.STROKE; strokeWidth = 1f * s }
            for (li in 1 until colCount) {
                // Each divider sits in the middle of the gap: left + i·(colW3 + gap) − gap/2.
                val lx = li * (colW3 + colGap) + left - colGap / 2f
                canvas.drawLine(lx, top, lx, bottom, linePaint)
            }

            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF222222.toInt(); textSize = s * 13f }
            val rowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF222222.toInt(); textSize = s * 13f; typeface = Typeface.DEFAULT_BOLD }

            for ((ri, row) in chunk.withIndex()) {
                // Rows fill each column top to bottom before moving right. With 29 rows per
                // column, the row at index 29 opens column 1 and the one at index 30 is its second
                // row.
                val colIdx = ri / rowsPerCol
                val y = top + (ri % rowsPerCol) * rowH + 16f * s
                val colXBase = colIdx * (colW3 + colGap) + left
                canvas.drawText(row.label, colXBase + 6f * s, y, textPaint)
                // The label starts 6 × scale into the column in regular weight, and the value
                // starts at 55% of the column width in bold; neither is wrapped or clipped.
                canvas.drawText(row.value, colXBase + colW3 * 0.55f, y, rowPaint)
            }

            pages.add(BookPage(bitmap = bmp, chapterIndex = chapterIndex(""), chapterName = ""))
            bookPageNum++
        }

        return pages
    }

    // ═══════════════════ ⑥ 名家 ═══════════════════
    /**
     * 名家章节：优先按 celebritiesRows 逐条目排版；
     * 否则回退到 celebritiesText + celebritiesImages（按序号把文字与图片配成一条）。
     */
    private fun renderCelebritiesChapter(): List<BookPage> {
        // 有结构化名家数据 → 走新版
        val rowsJson = ((masterData?.get("celebritiesRows") as? String) ?: "").trim()
        // Structured rows are tried first; a null or empty result falls back to the
        // text-plus-images fields below.
        if (rowsJson.isNotEmpty() && rowsJson != "[]") {
            val paged = renderCelebrityEntries(rowsJson)
            if (paged != null && paged.isNotEmpty()) return paged
        }

        // ===== 兼容老数据：celebritiesText + celebritiesImages =====
        val text = ((masterData?.get("celebritiesText") as? String) ?: "").trim()
        val allImages = parseImageList((masterData?.get("celebritiesImages") as? String) ?: "")

        // 按换行分段（每段对应一个名家）
        val celebrityLines = text.split("\n")
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        val pages = mutableListOf<BookPage>()

        // With no text and no images a placeholder page is returned.
        if (celebrityLines.isEmpty() && allImages.isEmpty()) {
            val (bmp, area) = newPage()
            val canvas = Canvas(bmp)
            val s = area.scale
            drawChapterTitle(canvas, area, "")
            drawSideBarText(canvas, area, 1)
            drawText(canvas, "",
                (area.contentLeft + area.contentRight) / 2,
                (area.contentTop + area.contentBottom) / 2,
                2f * (s * 11f), 0xFF999999.toInt())
            pages.add(BookPage(bitmap = bmp, chapterIndex = chapterIndex(""), chapterName = ""))
            return pages
        }

        // 估算文字行数（每行约 22 字）
        fun textLines(str: String): Int {
            // This estimates rows of about 22 characters, at least 1; 50 characters estimate (50 +
            // 21) / 22 = 3 rows.
            if (str.length <= 22) return 1
            return (str.length + 21) / 22
        }

        // The i-th line is paired with the i-th image, and the longer list sets the count; a
        // missing partner is treated as empty and not drawn.
        val count = maxOf(celebrityLines.size, allImages.size)
        var pageNum = 1
        var firstPage = true
        // These are set only inside beginPage, which runs before the loop, so the !! accesses
        // below rely on that order.
        var bitmap: Bitmap? = null
        var area: BookPageDrawer.DrawArea? = null
        var canvas: Canvas? = null
        var y = 0f
        var regions = mutableListOf<TapRegion>()

        fun beginPage() {
            val (b, a) = newPage(firstPage)
            val c = Canvas(b)
            if (firstPage) drawChapterTitle(c, a, "")
            drawSideBarText(c, a, pageNum)
            bitmap = b; area = a; canvas = c; y = a.contentTop; regions = mutableListOf()
        }

        // closePage adds nothing if no page was begun. It clears firstPage, so later pages have no
        // title box.
        fun closePage() {
            val b = bitmap ?: return
            canvas ?: return
            pages.add(BookPage(bitmap = b, chapterIndex = chapterIndex(""), chapterName = "", taps = regions.toList()))
            pageNum++; firstPage = false
        }

        beginPage()

        for (i in 0 until count) {
            val line = celebrityLines.getOrNull(i) ?: ""
            val url = allImages.getOrNull(i) ?: ""

            val s = area!!.scale
            val contentW = area!!.contentRight - area!!.contentLeft
            // The space needed is the estimated image height (0.62 × width + 14 × scale) plus 20 ×
            // scale per estimated text row.
            val coverH = if (url.isNotEmpty()) contentW * 0.62f + s * 14f else 0f
            val textH = if (line.isNotEmpty()) textLines(line) * 20f * s else 0f
            val needH = coverH + textH

            // A new page starts only if the entry does not fit and the page already has content.
            // An oversized entry is drawn on the current fresh page instead of leaving an empty
            // page behind.
            if (y + needH > area!!.contentBottom && y > area!!.contentTop + 1f) {
                closePage(); beginPage()
            }

            val s2 = area!!.scale
            val left = area!!.contentLeft
            val right = area!!.contentRight

            if (url.isNotEmpty()) {
                val h = (right - left) * 0.62f
                val cr = RectF(left, y, right, y + h)
                drawRoundedPhoto(canvas!!, loadBitmapFromUrl(url, 900), cr, 12f * s2)
                regions.add(TapRegion(cr.left, cr.top, cr.right, cr.bottom, -1, -1, url))
                y += h + 14f * s2
            }

            if (line.isNotEmpty()) {
                val maxH = area!!.contentBottom - y
                // The text box is capped at the space left on the page, so long text is cut off
                // rather than carried over.
                val drawH = minOf(textLines(line) * 20f * s2 + 6f * s2, maxH)
                drawMultilineInBox(canvas!!, line, left, y, right - left, drawH, 13.5f * s2, 0xFF222222.toInt())
                y += drawH + s2 * 22f
            }
        }

        closePage()
        return pages
    }

    /**
     * 新版名家条目排版：逐条渲染（照片 → 姓名 → 简介），放不下时自然分页。
     * 没有有效条目时返回 null。
     */
    private fun renderCelebrityEntries(rowsJson: String): List<BookPage>? {
        // Each entry takes its name, its intro from "content", and its images from an "images"
        // field that is itself a JSON string array.
        data class Entry(val name: String, val intro: String, val urls: List<String>)

        val entries = try {
            val type = object : TypeToken<List<Map<String, String>>>() {}.type
            val parsed = Gson().fromJson<List<Map<String, String>>?>(rowsJson, type)
            /**
             * An entry with no name, no intro and no images is dropped.
             */
            parsed?.map { m -> Entry((m["name"] ?: "").trim(), (m["content"] ?: "").trim(), parseImageList((m["images"] ?: ""))) }
                ?.filter { it.name.isNotEmpty() || it.intro.isNotEmpty() || it.urls.isNotEmpty() }
                ?: emptyList()
        } catch (e: Exception) { emptyList() }

        // null tells renderCelebritiesChapter to fall back to the older fields.
        if (entries.isEmpty()) return null

        val pages = mutableListOf<BookPage>()
        var pageNum = 1
        var firstPage = true
        var bitmap: Bitmap? = null
        var area: BookPageDrawer.DrawArea? = null
        var canvas: Canvas? = null
        var y = 0f
        var regions = mutableListOf<TapRegion>()

        fun beginPage() {
            val (b, a) = newPage(firstPage)
            val c = Canvas(b)
            if (firstPage) drawChapterTitle(c, a, "")
            drawSideBarText(c, a, pageNum)
            bitmap = b; area = a; canvas = c; y = a.contentTop; regions = mutableListOf()
        }

        fun closePage() {
            val b = bitmap ?: return
            pages.add(BookPage(bitmap = b, chapterIndex = chapterIndex(""), chapterName = "", taps = regions.toList()))
            pageNum++; firstPage = false
        }

        beginPage()

        for (e in entries) {
            val s = area!!.scale
            val contentW = area!!.contentRight - area!!.contentLeft
            val coverH = if (e.urls.isNotEmpty()) contentW * 0.62f + s * 16f else 0f
            val nameH = if (e.name.isNotEmpty()) (s * 26f) else 0f
            // The intro estimate is one 20 × scale row per 20 characters, rounded up; 45
            // characters estimate 3 rows, or 60 × scale.
            val introH = if (e.intro.isNotEmpty()) ((e.intro.length + 19) / 20).coerceAtLeast(1) * 20f * s else 0f
            // A further 24 × scale of spacing is reserved after each entry.
            val needH = coverH + nameH + introH + s * 24f

            // This uses the same rule as the older layout: break only when the entry does not fit
            // and the page already holds something.
            if (y + needH > area!!.contentBottom && y > area!!.contentTop + 1f) {
                closePage(); beginPage()
            }

            // ── 逐条绘制到当前 canvas，用当次 area（跨页时 beginPage 更新）──
            val s2 = area!!.scale
            val left = area!!.contentLeft
            val right = area!!.contentRight

            // Only an entry's first image is drawn, at up to 900 px, with a tap region that
            // carries its URL.
            val firstUrl = e.urls.firstOrNull()
            if (firstUrl != null) {
                val h = (right - left) * 0.62f
                val cr = RectF(left, y, right, y + h)
                val bmpC = loadBitmapFromUrl(firstUrl, 900)
                drawRoundedPhoto(canvas!!, bmpC, cr, 12f * s2)
                regions.add(TapRegion(cr.left, cr.top, cr.right, cr.bottom, -1, -1, firstUrl))
                y += h + s2 * 16f
            }

            if (e.name.isNotEmpty()) {
                // The name is centred in regular weight at 12.65 × scale, its baseline 16 × scale
                // below the current y.
                drawText(canvas!!, e.name, (left + right) / 2, y + 16f * s2, 12.65f * s2, 0xFF222222.toInt())
                y += s2 * 26f
            }

            if (e.intro.isNotEmpty()) {
                val lineH = ((e.intro.length + 19) / 20).coerceAtLeast(1) * 20f * s2
                // The intro box is capped at the remaining page height, so the text is cut off
                // rather than split across pages.
                val drawH = minOf(lineH, area!!.contentBottom - y)
                drawMultilineInBox(canvas!!, e.intro, left, y, right - left, drawH, s2 * 12.5f, 0xFF999999.toInt())
                y += drawH + s2 * 20f
            } else {
                // An entry without an intro still gets a 6 × scale gap before the next entry.
                y += s2 * 6f
            }
        }

        closePage()
        return pages
    }

    /** 给 Bitmap 做居中裁剪并套圆角（无图用浅色占位）。 */
    private fun drawRoundedPhoto(canvas: Canvas, bmp: Bitmap?, rect: RectF, radius: Float) {
        // A missing bitmap becomes a beige rounded placeholder of the same shape.
        if (bmp == null) {
            val ph = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF1EAE0.toInt() }
            canvas.drawRoundRect(rect, radius, radius, ph)
            return
        }
        // The clip is set after a save and undone by restoreToCount at the end, so later drawing
        // on this canvas is not clipped.
        val count = canvas.save()
        val path = Path().apply {
            addRoundRect(rect, radius, radius, Path.Direction.CW)
        }
        canvas.clipPath(path)
        val s = bmp.width.toFloat(); val hh = bmp.height.toFloat()
        // Using the larger ratio makes the image cover the rect, and the overflow is cropped
        // evenly from both sides. A 400×300 bitmap into 800×400 scales by 2 to 800×600 and is
        // shifted up 100 px.
        val scale = maxOf(rect.width() / s, rect.height() / hh)
        val dw = s * scale
        val dh = hh * scale
        val cleft = rect.left - (dw - rect.width()) / 2
        val ctop = rect.top - (dh - rect.height()) / 2
        val dstRect = RectF(cleft, ctop, cleft + dw, ctop + dh)
        val paintC = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
        canvas.drawBitmap(bmp, null, dstRect, paintC)
        canvas.restoreToCount(count)
    }

    // ═══════════════════ ⑦ 世索引 ═══════════════════
    /**
     * 世系索引：第一块按世列出每世首位成员所在页，其后每世一块列出全部成员及页码；
     * 分 3 栏排版（单页），点击条目跳转到世系图对应页。
     */
    private fun renderGenerationIndex(chapterStartPage: Map<Int, Int>): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        // If the map lacks these chapters, the index's side bar falls back to page 4 and the
        // tree's start falls back to 0.
        val startPageNum = chapterStartPage[chapterIndex("")] ?: 4  // 世索引起始页
        val treeStartPage = chapterStartPage[chapterIndex("")] ?: 0  // 世系图起始页

        val (bmp, area) = newPage()
        val canvas = Canvas(bmp)
        val s = area.scale
        drawChapterTitle(canvas, area, "")
        drawSideBarText(canvas, area, startPageNum)

        val left = area.contentLeft
        val right = area.contentRight
        val top = area.contentTop
        val bottom = area.contentBottom
        val colGap = 12f * s
        val colW = (right - left - colGap * 2) / 3f   // 3 栏
        val lineH = s * 22f   // 每条目行高
        val hdrPad = s * 8f   // 分代标题左右留白
        val hdrH = s * 20f    // 分代标题高

        // All index text uses colGap (12 × scale) as its text size.
        val hdrPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = colGap; typeface = Typeface.DEFAULT_BOLD }
        val hdrBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFB58B5E.toInt(); style = Paint.Style.FILL }
        val nameP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF222222.toInt(); textSize = colGap }
        val pageP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF222222.toInt(); textSize = colGap; textAlign = Paint.Align.RIGHT }
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFA67B5B.toInt(); style = Paint.Style.STROKE; strokeWidth = 1f * s }

        // 收集排版块（每块 = 分代标题 + 条目们）
        data class Item(val name: String, val displayPage: Int, val pageInChapter: Int)
        data class Block(val title: String, val items: List<Item>)

        val blocks = mutableListOf<Block>()

        // 第一块：每世一行，取该世第一位成员所在页
        val allItems = mutableListOf<Item>()
        for ((idx, gen) in generations.withIndex()) {
            /**
             * Gson parses JSON numbers in untyped maps as Double, hence the cast. A missing
             * generation number falls back to the 1-based list position.
             */
            val genNum = ((gen["generation"] as? Double)?.toInt() ?: (idx + 1))
            val members = (gen["members"] as? List<Map<String, Any?>>) ?: emptyList()
            val firstId = (members.firstOrNull()?.get("") as? Double)?.toLong() ?: 0L
            /**
             * A member with no recorded page, for example when renderTree has not run, counts as
             * page 0 of the tree chapter.
             */
            val relPage = memberPageInChapter[firstId] ?: 0
            allItems.add(Item(numToChineseSmall(genNum) + "", treeStartPage + relPage, relPage))
        }
        // The first block lists, for each generation, the page of its first member.
        blocks.add(Block("", allItems))

        for ((idx, gen) in generations.withIndex()) {
            val genNum = ((gen["generation"] as? Double)?.toInt() ?: (idx + 1))
            val members = (gen["members"] as? List<Map<String, Any?>>) ?: emptyList()
            // A generation with no members gets no block of its own, and members without a name
            // are left out.
            if (members.isNotEmpty()) {
                val items = mutableListOf<Item>()
                for (m in members) {
                    val mid = (m[""] as? Double)?.toLong() ?: 0L
                    val name = (m["name"] as? String) ?: ""
                    val relPage = memberPageInChapter[mid] ?: 0
                    if (name.isNotEmpty()) items.add(Item(name, treeStartPage + relPage, relPage))
                }
                blocks.add(Block(numToChineseSmall(genNum) + "", items))
            }
        }

        // 分装到多栏：每块占 标题 1 行 + 条目数 行
        val linesPerCol = ((bottom - top) / lineH).toInt().coerceAtLeast(1)

        val cols = mutableListOf<List<Block>>()
        var col = mutableListOf<Block>()
        var lineCount = 0
        for (block in blocks) {
            val blkLines = block.items.size + 1
            // Each block needs its items plus one header line. A block moves to a new column only
            // when it would overflow and the column is not empty, so an oversized block still
            // fills an empty column. With 60 lines per column, blocks of 10, 30 and 25 lines put
            // the third in column 2.
            if (lineCount + blkLines > linesPerCol && col.isNotEmpty()) {
                cols.add(col)
                col = mutableListOf()
                lineCount = 0
            }
            col.add(block)
            lineCount += blkLines
        }
        if (col.isNotEmpty()) cols.add(col)

        // 单页最多 3 栏
        val pageCols = cols.take(3)

        // 栏间竖线
        for (ci in 1 until 3) {
            // Both dividers are drawn even when fewer than three columns are used.
            val lx = left + ci * (colW + colGap) - colGap / 2
            canvas.drawLine(lx, top, lx, bottom, linePaint)
        }

        val clickable = mutableListOf<TapRegion>()

        for ((ci, cBlocks) in pageCols.withIndex()) {
            val cx = left + ci * (colW + colGap)
            // This is the column's right edge; page numbers are right-aligned to it.
            val halfW = cx + colW
            var y = top

            for (block in cBlocks) {
                // 分代标题色块
                val hdrW = (hdrPaint.measureText(block.title) + hdrPad * 2)
                canvas.drawRect(cx, y, cx + hdrW, y + hdrH, hdrBg)
                canvas.drawText(block.title, cx + hdrPad, hdrH * 0.72f + y, hdrPaint)
                var iy = y + (hdrH + 4f * s)

                for (item in block.items) {
                    // 条目可点击，跳转到世系图对应页
                    clickable.add(TapRegion(cx, iy, halfW, iy + lineH,
                        targetChapterIndex = chapterIndex(""), targetPageInChapter = item.pageInChapter))
                    val pad = 6f * s
                    val baseline = iy + 16f * s
                    canvas.drawText(item.name, cx + pad, baseline, nameP)
                    canvas.drawText("${item.displayPage}", halfW - pad, baseline, pageP)
                    iy += lineH
                }
                // Consecutive blocks in a column are separated by hdrPad.
                y = iy + hdrPad
            }
        }

        pages.add(BookPage(
            bitmap = bmp, chapterIndex = chapterIndex(""), chapterName = "",
            taps = clickable
        ))
        return pages
    }

    // ═══════════════════ ⑧ 世系图 ═══════════════════
    /** 编委会职务编码转文字 */
    private fun roleTextOf(role: Int): String = when (role) {
        // Role codes 1 to 3 each map to their own text; any other code gets the default literal.
        1 -> ""
        2 -> ""
        3 -> ""
        else -> ""
    }

    /**
     * 世系图：每行一人，按内容区高度分页，并记录每人所在的相对页（供世系索引使用）。
     */
    private fun renderTree(): List<BookPage> {
        val pages = mutableListOf<BookPage>()

        // ===== 数据 =====
        val allRows = mutableListOf<TreeRow>()
        for (g in generations) {
            // A generation whose members value is not a list is skipped. Rows keep generation
            // order, then member order.
            val mems = (g["members"] as? List<Map<String, Any?>>) ?: continue
            for (m in mems) {
                // Missing or non-numeric fields default: id 0, gender 1, generation 1, fatherId 0.
                // Numbers arrive as Double from Gson.
                allRows.add(TreeRow(
                    id = (m[""] as? Double)?.toLong() ?: 0L, name = m["name"] as? String ?: "",
                    gender = (m["gender"] as? Double)?.toInt() ?: 1,
                    generation = (m["generation"] as? Double)?.toInt() ?: 1,
                    fatherId = (m["fatherId"] as? Double)?.toLong() ?: 0L,
                    intro = m["intro"] as? String ?: "", avatar = m["avatar"] as? String
                ))
            }
        }
        // With no members at all, a single placeholder page is returned.
        if (allRows.isEmpty()) {
            val (bmp, area) = newPage(); val canvas = Canvas(bmp)
            drawChapterTitle(canvas, area, ""); drawSideBarText(canvas, area, 6)
            drawText(canvas, "", (area.contentLeft + area.contentRight)/2,
                (area.contentTop + area.contentBottom)/2, area.scale * 11f * 2f, 0xFF999999.toInt())
            pages.add(BookPage(bmp, chapterIndex(""), ""))
            return pages
        }

        val idToName = mutableMapOf<Long, String>()
        // If two rows share an id, the later row's name wins.
        for (r in allRows) idToName[r.id] = r.name

        // fatherId -> children
        val parentChildren = mutableMapOf<Long, MutableList<TreeRow>>()
        for (r in allRows) {
            // Only positive father ids are indexed; 0 means no father.
            if (r.fatherId > 0) {
                parentChildren.getOrPut(r.fatherId) { mutableListOf() }.add(r)
            }
        }

        // ===== 分页（按人数） =====
        val (_, tmpArea) = newPage()
        val s0 = tmpArea.scale
        val availH = tmpArea.contentBottom - tmpArea.contentTop
        // Rows are 150 × scale tall with a 6 × scale gap. At scale 2 with a 1400 px content
        // height, the step is 312 px, so 4 rows fit per page.
        val rowH = s0 * 150f
        val rowStep = rowH + s0 * 6f
        val rowsPerPage = (availH / rowStep).toInt().coerceAtLeast(1)

        // This local counter only feeds the side bar; renderAll renumbers the pages afterwards.
        var pageNum = 6
        val pageRows = allRows.chunked(rowsPerPage)

        for ((pi, pr) in pageRows.withIndex()) {
            // 记录每人页位
            for (r in pr) {
                // Each member's 0-based page within this chapter is stored here, where
                // renderGenerationIndex reads it. If ids repeat, the last page written is kept.
                memberPageInChapter[r.id] = pi
            }
            // Only the chapter's first page reserves a title box and draws the chapter title.
            val (bmp, area) = newPage(pi == 0)
            val canvas = Canvas(bmp)
            val s = area.scale
            if (pi == 0) drawChapterTitle(canvas, area, "")
            drawSideBarText(canvas, area, pageNum)

            val left = area.contentLeft; val right = area.contentRight

            val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFA67B5B.toInt(); style = Paint.Style.STROKE; strokeWidth = 1.2f * s
            }

            var y = area.contentTop
            for (row in pr) {
                drawTreeRow(canvas, row, parentChildren, idToName, left, right, y, rowH, s, linePaint)
                y += rowStep
            }
            pages.add(BookPage(bmp, chapterIndex(""), ""))
            pageNum++
        }

        return pages
    }

    /**
     * 一行 = 一个人。左侧 28% 为人物栏：姓名｜父名｜头像；
     * 右侧上方写世代，下方写简介。
     */
    private fun drawTreeRow(
        canvas: Canvas, row: TreeRow,
        parentChildren: Map<Long, List<TreeRow>>,
        idToName: Map<Long, String>,
        left: Float, right: Float, y: Float,
        rowH: Float, s: Float, bp: Paint,
    ) {
        // 外框
        val bottom = y + rowH
        canvas.drawRect(left, y, right, bottom, bp)

        // 分栏
        val mainW = (right - left) * 0.28f   // 左侧 28% 给人物栏
        val x1 = left + mainW
        val nameH = rowH * 0.3f      // 姓名格高
        val fatherH = rowH * 0.22f   // 父名格高
        val restH = rowH - nameH
        val avatarH = restH - fatherH

        // 人物栏右侧竖线
        canvas.drawLine(x1, y, x1, bottom, bp)

        // 人物栏内横线
        val nameY = y + nameH
        canvas.drawLine(left, nameY, x1, nameY, bp)
        val fatherY = nameY + fatherH
        canvas.drawLine(left, fatherY, x1, fatherY, bp)

        val centerX = (left + x1) / 2f

        // 姓名（粗体居中）
        val nameSize = s * 14f
        val nameP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF222222.toInt(); textSize = nameSize
            textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
        }
        val nameBaseline = y + nameH * 0.68f
        canvas.drawText(row.name, centerX, nameBaseline, nameP)

        // 父名（小字居中）
        val fatherNameStr = if (row.fatherId > 0) (idToName[row.fatherId] ?: "") + "" else ""
        val subSize = s * 11f
        val subP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF5A3E2B.toInt(); textSize = subSize
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText(fatherNameStr, centerX, nameY + fatherH * 0.68f, subP)

        // 头像：在剩余区域内居中
        val hdSize = minOf(avatarH - 10f * s, mainW - 24f * s)
        val hdX = centerX - hdSize / 2
        val hdY = fatherY + (avatarH - hdSize) / 2
        val hdRect = RectF(hdX, hdY, hdX + hdSize, hdSize + hdY)

        val avSrc = row.avatar
        if (!avSrc.isNullOrEmpty()) {
            val bmpP = loadBitmapFromUrl(avSrc)
            if (bmpP != null) {
                // The photo is stretched into the square without cropping; if the URL fails to
                // load, the default initial avatar is drawn instead.
                canvas.drawBitmap(bmpP, null, hdRect, null)
            } else {
                drawDefaultAvatar(canvas, hdRect, row.name, s)
            }
        } else {
            drawDefaultAvatar(canvas, hdRect, row.name, s)
        }

        // ===== 右侧：世代 + 简介 =====
        canvas.drawLine(x1, nameY, right, nameY, bp)

        val genSize = 12f * s
        val genP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF222222.toInt(); textSize = genSize; typeface = Typeface.DEFAULT_BOLD
        }
        val genStr = "" + numToChineseSmall(row.generation) + ""
        // The generation label and the intro are both indented by one generation-text size from
        // the column divider.
        val textX = x1 + genSize
        canvas.drawText(genStr, textX, nameBaseline, genP)

        if (row.intro.isNotEmpty()) {
            val introP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFF5A3E2B.toInt(); textSize = subSize
            }
            canvas.drawText("", textX, nameY + nameSize, introP)
            introP.measureText("")
            // The intro box spans the rest of the row width and the row height below the name
            // cell, less 16 × scale; overlong intros are cut off within the row.
            drawMultilineInBox(canvas, row.intro,
                textX, nameY + genSize,
                right - textX - genSize,
                restH - 16f * s,
                subSize, 0xFF222222.toInt()
            )
        }
    }

    // ═══════════════════ ⑨ 后记 ═══════════════════
    private fun renderPostscript(): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        val text = (masterData?.get("postscript") as? String) ?: ""
        // This local counter feeds only the side bar; as with the preface, each page's number is
        // repainted later.
        var bookPageNum = 7
        var (bmp, area) = newPage(true)
        var canvas = Canvas(bmp)
        drawChapterTitle(canvas, area, "")
        drawSideBarText(canvas, area, bookPageNum)

        var y = area.contentTop
        val fontSize = area.scale * 13f
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = 0xFF222222.toInt(); this.textSize = fontSize }
        val charW = textPaint.measureText("")
        val bottomLimit = area.contentBottom

        if (text.isEmpty()) {
            drawText(canvas, "", (area.contentLeft + area.contentRight) / 2, (area.contentTop + area.contentBottom) / 2, area.scale * 11f * 2f, 0xFF999999.toInt())
            pages.add(BookPage(bitmap = bmp, chapterIndex = chapterIndex(""), chapterName = ""))
            return pages
        }

        for (paragraph in text.split("\n")) {
            if (paragraph.trim().isEmpty()) {
                y += fontSize * 0.8f
                continue
            }
            val lineHeight = fontSize * 1.8f
            var pos = 0
            while (pos < paragraph.length) {
                // This follows the same per-line fit check as the preface: store the page,
                // increment the counter, and start a new page without a title box.
                if (y + lineHeight > bottomLimit) {
                    pages.add(BookPage(bitmap = bmp, chapterIndex = chapterIndex(""), chapterName = ""))
                    bookPageNum++
                    val (bmp2, area2) = newPage(false)
                    bmp = bmp2; area = area2; canvas = Canvas(bmp)
                    drawSideBarText(canvas, area, bookPageNum)
                    y = area.contentTop
                }
                val charsPerLine = ((area.contentRight - area.contentLeft) / charW).toInt().coerceAtLeast(1)
                val end = minOf(charsPerLine + pos, paragraph.length)
                canvas.drawText(paragraph.substring(pos, end), area.contentLeft, y + textPaint.textSize * 0.85f, textPaint)
                y += lineHeight
                pos = end
            }
            y += fontSize * 0.4f
        }

        pages.add(BookPage(bitmap = bmp, chapterIndex = chapterIndex(""), chapterName = ""))
        return pages
    }

    // ═══════════════════ ⑩ 编委会 ═══════════════════
    private fun renderCommittee(): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        // Members come from an untyped list of maps; a missing or non-list value gives the
        // placeholder page below.
        val members = (masterData?.get("committeeList") as? List<Map<String, Any?>>) ?: emptyList()
        var bookPageNum = 5

        if (members.isEmpty()) {
            val (bmp, area) = newPage(true)
            val canvas = Canvas(bmp)
            val s = area.scale
            drawChapterTitle(canvas, area, "")
            drawSideBarText(canvas, area, bookPageNum)
            drawText(canvas, "暂无编委会成员",
                (area.contentLeft + area.contentRight) / 2,
                (area.contentTop + area.contentBottom) / 2,
                2f * (s * 11f), 0xFF999999.toInt())
            pages.add(BookPage(bitmap = bmp, chapterIndex = chapterIndex(""), chapterName = ""))
            return pages
        }

        // 分页：每行 3 人，行数按内容区高度计算
        val (_, tmpArea) = newPage()
        val colCount = 3
        // Three members fit per row, and the number of 150 × scale rows per page comes from the
        // content height. A 1400 px height at scale 2 gives 4 rows, or 12 members per page.
        val rowCount = ((tmpArea.contentBottom - tmpArea.contentTop) / (tmpArea.scale * 150f)).toInt().coerceAtLeast(1)
        val perPage = rowCount * colCount

        val committeeChunks = members.chunked(perPage)
        for ((pageIdx, chunk) in committeeChunks.withIndex()) {
            val isFirst = pageIdx == 0
            val (bmp, area) = newPage(isFirst)
            val canvas = Canvas(bmp)
            val s = area.scale

            if (isFirst) drawChapterTitle(canvas, area, "")
            drawSideBarText(canvas, area, bookPageNum)

            val left = area.contentLeft
            val right = area.contentRight
            val top = area.contentTop
            val colW = (right - left) / colCount
            val rowH = s * 150f  // 每格高度

            // 格子边框
            val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFA67B5B.toInt(); style = Paint.Style.STROKE; strokeWidth = 1.2f * s }

            for ((mi, m) in chunk.withIndex()) {
                // Cells fill left to right, then top to bottom, unlike the column-by-column order
                // in the generation names.
                val col = mi % colCount
                val row = mi / colCount
                val cellLeft = left + col * colW
                val cellRight = cellLeft + colW
                val cellTop = top + row * rowH

                // Each cell draws its own border, so shared edges are drawn twice.
                canvas.drawRect(cellLeft, cellTop, cellRight, cellTop + rowH, linePaint)
                drawCommitteeGridCell(canvas, m, cellLeft, cellRight, cellTop, rowH, s)
            }

            pages.add(BookPage(bitmap = bmp, chapterIndex = chapterIndex(""), chapterName = ""))
            bookPageNum++
        }

        return pages
    }

    /** 编委会单格：姓名、职务，下方头像（无头像画默认人像） */
    private fun drawCommitteeGridCell(
        canvas: Canvas, member: Map<String, Any?>, left: Float,
        right: Float, topY: Float, cellH: Float, s: Float
    ) {
        val name = member["name"] as? String ?: ""
        // A roleText string takes priority. Otherwise a numeric role is mapped through roleTextOf,
        // and if there is neither the role line is empty.
        val roleText = member["roleText"] as? String
            ?: ((member["role"] as? Double)?.let { roleTextOf(it.toInt()) } ?: "")

        // 中轴
        val cxC = (left + right) / 2f
        val pad = s * 8f

        // 名字 (大+粗)
        drawText(canvas, name, cxC, topY + 22f * s, s * 13.5f, 0xFF222222.toInt(), true)

        // 职务
        drawText(canvas, roleText, cxC, topY + 40f * s, s * 10.5f, 0xFF5A3E2B.toInt())

        val avatarUrl = member["avatar"] as? String ?: ""

        // 图
        val topGap = 48f * s
        val top2 = topY + topGap
        // The image box is the smaller of the height left under the text (cell height less 48 and
        // 8 × scale) and the cell width less twice the padding, at least 20 × scale. A 300 × 300
        // cell at scale 2 gives min(188, 268) = 188.
        val imgSize = minOf(cellH - topGap - pad, right - left - pad * 2f).coerceAtLeast(20f * s)
        val imgRect = RectF(cxC - imgSize / 2, top2, cxC + imgSize / 2, imgSize + top2)

        val bmpAvatar: Bitmap? = if (avatarUrl.isNotEmpty()) loadBitmapFromUrl(avatarUrl) else null
        // Unlike drawRoundedPhoto, the avatar is scaled to fit inside the box, using the smaller
        // ratio, and centred on a beige background, so nothing is cropped.
        if (bmpAvatar != null) {
            val bgP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF1EAE0.toInt() }
            canvas.drawRect(imgRect, bgP)
            val sw = bmpAvatar.width.toFloat(); val sh = bmpAvatar.height.toFloat()
            // A zero-width or zero-height bitmap leaves only the background.
            if (sw > 0 && sh > 0) {
                val scale = minOf(imgRect.width() / sw, imgRect.height() / sh)
                val sDw = sw * scale / 2; val sDh = sh * scale / 2
                val dst = RectF(imgRect.centerX() - sDw, imgRect.centerY() - sDh, imgRect.centerX() + sDw, imgRect.centerY() + sDh)
                canvas.drawBitmap(bmpAvatar, null, dst, null)
            }
            // Returning here skips the default avatar, so a loaded photo and the fallback are
            // never both drawn.
            return
        }
        drawDefaultAvatar(canvas, imgRect, name, s)
    }
}
