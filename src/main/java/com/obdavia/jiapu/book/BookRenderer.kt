/*
 * Renders a family book into fixed 900×1274 page bitmaps, one or more BookPage objects for each
 * chapter name in CHAPTERS, reading every value from the loosely typed maps in BookData.
 * renderAllProgressive first preloads every referenced image into an LRU cache on three threads.
 * It then renders each chapter, computes chapter start pages, fills in the catalog and the
 * generation index (both depend on those numbers), and finally repaints a running page number on
 * every page except the first. Most pages come from newPage, which paints the shared frame through
 * BookPageDrawer and returns the DrawArea that the layout code measures against. State shared
 * across calls is the bitmap cache, a member-to-page map, and a scratch rectangle for committee
 * photos. The member-to-page map is filled while the family tree chapter renders and is read by
 * the generation index, so that chapter must be rendered before the index columns are built.
 */
package com.obdavia.jiapu.book

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.LruCache
import androidx.core.content.res.ResourcesCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obdavia.jiapu.R
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.PrefaceBlocks
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * CHAPTERS fixes the order in which chapters are rendered and joined, and the order of catalog
 * entries. Each name is matched against the fixed names in renderChapterByName, and any other name
 * yields no pages. BookPage chapter indexes are positions in this list.
 */
class BookRenderer(
    private val context: Context,
    private val data: BookData,
    private val CHAPTERS: List<String>
) {
    companion object {
        private const val CELEB_AVATAR_MAX = 90f
        private const val CELEB_AVATAR_MIN_H = 88f
        private const val CELEB_INTRO_LINE_H = 16.5f
        private const val CELEB_INTRO_MIN_LINES = 2
        private const val CELEB_LEFT_RATIO = 0.28f
        private const val CELEB_MIN_H = 130f
        private const val CELEB_NAME_H = 42f
        private const val CELEB_PAD_H = 10f
        private const val CELEB_PAD_V = 8f
        private const val CELEB_REGION_H = 22f
        const val GEN_IDX_COLS_PER_PAGE = 3
        private const val GEN_IDX_LINK_COLOR = -5159634
        private const val GEN_IDX_PAGE_COLOR = -3903140
        /**
         * Every page bitmap is PAGE_W × PAGE_H pixels. The absolute coordinates in fixPageNumber,
         * renderCover and pageContentGeometry are written for this size and do not scale if it
         * changes.
         */
        const val PAGE_W = 900
        const val PAGE_H = 1274

        /** 默认凡例文本 */
        val DEFAULT_FANLI = "入谱规则\n\n凡X氏本族成员，无论男女，皆应入谱。女性详载婚配（夫名、籍贯），男性详载生卒、配偶（妻之娘家、闺名）。\n\n· 纪年：古代采用年号纪年（附公元对照），当代采用公历。\n· 书写原则：遵循\"生不立传\"原则，在世者只记事略，不作盖棺定论；已故先贤立传表彰。\n\n收录人物志与艺文规则\n\n先祖传略\n· 选录家族中品德高尚、为国为民、或对家族有重大贡献的先祖，撰写传记。\n\n当代名人录\n· 政界：科级以上干部。\n· 学界：硕士以上学历、副教授以上职称。\n· 军界：营级以上军官。\n· 工商界：有突出贡献的企业家。\n· 道德模范：市级以上表彰的孝子贤媳。\n\n艺文\n· 收录族人创作的诗词、文章、书画作品。也收录名人赠予蒋氏家族的寿序、墓志铭等。"
    }

    // 图片缓存上限：最大内存的 1/8，限制在 16MB~64MB 之间
    private val maxCacheBytes = (Runtime.getRuntime().maxMemory() / 8L).toInt()
        .coerceIn(16 * 1024 * 1024, 64 * 1024 * 1024)
    /**
     * Keys are the URLs as passed to loadBitmapFromUrl, before ImageUrlHelper.fix, and sizeOf
     * reports byte counts, so the limit is a byte budget. With a 256 MB heap the budget is 32 MB;
     * with a 96 MB heap the 12 MB share is raised to the 16 MB floor. Least recently used bitmaps
     * are evicted first, and an evicted URL is simply downloaded again on its next lookup.
     */
    private val bitmapCache = object : LruCache<String, Bitmap>(maxCacheBytes) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    /** 全局成员ID → 在章节内的成员页编号 */
    private val memberPageInChapter = mutableMapOf<Long, Int>()
    /**
     * Width and height requested from Glide for every downloaded image. This bounds the decoded
     * size and so the bytes each cache entry costs; drawing code then scales the bitmap to its
     * target rectangle.
     */
    private val maxImageSize = 500
    /**
     * A font that cannot be loaded leaves this null. drawVerticalText, drawVerticalTextCentered
     * and drawText then keep the Paint's default typeface, so the cover still renders.
     */
    private val maobiTypeface: Typeface? = try {
        ResourcesCompat.getFont(context, R.font.maobi)
    } catch (e: Exception) {
        null
    }
    /**
     * Built during construction. Each corner bitmap may be null when its resource fails to decode,
     * and the drawer receives it as is. Every page made by newPage is framed by this one instance.
     */
    private val drawer = BookPageDrawer(
        loadDrawable(R.drawable.corner_tl),
        loadDrawable(R.drawable.corner_tr),
        loadDrawable(R.drawable.corner_bl),
        loadDrawable(R.drawable.corner_br)
    )
    /**
     * Scratch rectangle written by drawCommitteePhotoAdaptive on both its photo and placeholder
     * paths. That method returns a copy, so callers never hold this shared instance.
     */
    private val lastCommitteePhotoRect = RectF()

    /**
     * Unknown names map to index 0 rather than -1, so a page tagged with a chapter missing from
     * CHAPTERS points at the first chapter.
     */
    private fun chapterIdx(name: String): Int = CHAPTERS.indexOf(name).coerceAtLeast(0)

    /**
     * BitmapFactory returns null for a resource it cannot decode, and any exception is also turned
     * into null, so a missing corner only drops that ornament from the frame.
     */
    private fun loadDrawable(resId: Int): Bitmap? =
        try {
            BitmapFactory.decodeResource(context.resources, resId)
        } catch (e: Exception) {
            null
        }

    // ---- Renderers ----

    /** 渲染全书：先渲染各章，再回填目录与世索引的页码，最后统一重印页码 */
    fun renderAllProgressive(): List<BookPage> {
        // Fills bitmapCache up front so the many loadBitmapFromUrl calls made while measuring and
        // drawing mostly hit memory instead of blocking on downloads one by one.
        preloadImages()
        // ── 第一遍：按正文渲染各章（目录、世索引先占位）──
        val chapterPages = mutableMapOf<String, List<BookPage>>()
        for (name in CHAPTERS) {
            // Both chapters print page numbers of other chapters, which are unknown until every
            // other chapter's page count is known. They get empty lists here and are rendered
            // after the start-page pass.
            if (name == "目录" || name == "世索引") {
                chapterPages[name] = emptyList(); continue
            }
            // Rendering 世系图 here fills memberPageInChapter, which buildGenerationIndexColumns
            // reads below. Building the index columns before this loop would give every index
            // entry page 0 of the tree chapter.
            chapterPages[name] = renderChapterByName(name)
        }
        // ── 世索引分栏（供计算世索引页数）──
        val sysCols = buildGenerationIndexColumns()
        // The number of index pages must be known before start pages are assigned, because
        // chapters after 世索引 start after it. The same column list is rendered later, so the
        // counted and rendered page totals agree.
        val sysPages = generationIndexPageCount(sysCols)
        // ── 第二遍：计算每章起始页码（封页不计）──
        val startMap = mutableMapOf<String, Int>()
        // Numbering starts at 1 and skips 封页. Example: for 封页, 目录, 序言 with 2 pages, 世索引 with 4
        // columns and 后记 with 1 page, the starts are 目录 1, 序言 2, 世索引 4 (4 columns need 2 pages)
        // and 后记 6.
        var cur = 1
        for (name in CHAPTERS) {
            if (name == "封页") continue
            startMap[name] = cur
            // 目录 counts as exactly one page because renderCatalogWithPages always returns a single
            // page, however many chapters it lists.
            cur += when (name) {
                "目录" -> 1
                "世索引" -> sysPages
                else -> (chapterPages[name]?.size ?: 0)
            }
        }
        // 目录页：回填各章起始页码
        chapterPages["目录"] = renderCatalogWithPages(startMap)
        // 世索引：按各章起始页码渲染
        chapterPages["世索引"] = renderGenerationIndexWithTaps(startMap, sysCols)
        // 按正文顺序拼合
        val allPages = mutableListOf<BookPage>()
        // Chapters are joined in CHAPTERS order; a name with no entry in chapterPages contributes
        // nothing.
        for (name in CHAPTERS) {
            allPages.addAll(chapterPages[name] ?: emptyList())
        }
        // ── 第三遍：从第二页起连续递增回填页码（首页不印）──
        var pageNum = 1
        // Index 0 stays unnumbered and index 1 receives 1. When 封页 is first, the printed numbers
        // therefore match the start pages computed above, which also skip 封页. The bitmaps are
        // modified in place, so the returned pages carry the renumbered images.
        for (i in 1 until allPages.size) {
            fixPageNumber(allPages[i].bitmap, pageNum)
            pageNum++
        }
        return allPages
    }

    /** 在页面底部清除旧页码并重印正确页码 */
    private fun fixPageNumber(bmp: Bitmap, pageNum: Int) {
        // Draws directly onto the existing page bitmap. newPage and renderCover create their
        // bitmaps with Bitmap.createBitmap, which gives the mutable bitmap a Canvas needs.
        val canvas = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // 白色遮盖旧页码区域
        p.color = Color.WHITE
        p.style = Paint.Style.FILL
        // The mask rectangle is in absolute page pixels and is not derived from any DrawArea. It
        // covers the same spot on every 900×1274 page, regardless of frame layout.
        canvas.drawRect(804.70593f, 1059.7572f, 848.5714f, 1233.1597f, p)
        // 正确页码深棕色字
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = -10863061; textAlign = Paint.Align.CENTER
        }
        tp.textSize = 30.252102f
        // The text is centred at x 826.64, the midpoint of the mask's edges, (804.71 + 848.57) /
        // 2, so the new number sits in the middle of the cleared strip.
        canvas.drawText("$pageNum", 826.6387f, 1159.6937f, tp)
    }

    /**
     * Renders one chapter on its own. 目录 and 世索引 come back empty here, and index page lookups only
     * work once 世系图 has been rendered on this instance.
     */
    fun renderChapter(name: String): List<BookPage> = renderChapterByName(name)

    /**
     * Maps each fixed chapter name to its renderer; a name not listed returns no pages. Every
     * renderer tags its pages with chapterIdx of its own chapter name.
     */
    private fun renderChapterByName(name: String): List<BookPage> = when (name) {
        "目录" -> emptyList() // 占位，在renderAllProgressive中替换
        "封页" -> renderCover()
        "序言" -> renderPrefaces()
        "编委会" -> renderCommittee()
        "功德榜" -> renderContributions()
        "先祖" -> renderAncestors()
        "家族名人" -> renderCelebrities()
        "姓氏源流" -> renderSurnameOrigin()
        "源考" -> renderSourceExam()
        "族徽图" -> renderEmblem()
        "凡例" -> renderFanli()
        "家风家训" -> renderFamilyRule()
        "班辈表" -> renderGenerations()
        "世系图" -> renderFamilyTree()
        "世索引" -> emptyList() // 占位，在renderAllProgressive中替换
        "后记" -> renderPostscript()
        else -> emptyList()
    }

    /** 预加载所有图片（并发，3线程，每张最多等待20秒） */
    private fun preloadImages() {
        // A set, so a URL shared by several records is downloaded only once.
        val urls = mutableSetOf<String>()
        // 照片
        for (member in data.photos) {
            // Records whose url is absent or not a string are skipped silently.
            val url = (member["url"] as? String) ?: continue
            urls.add(url)
        }
        // 编委会照片
        for (m in data.committeePhotos) {
            val url = (m["url"] as? String) ?: continue
            urls.add(url)
        }
        // 源考照片
        for (m in data.sourcePhotos) {
            val url = (m["url"] as? String) ?: continue
            urls.add(url)
        }
        // 功德榜
        for (m in data.contributions) {
            // Contribution records keep their image under coverUrl rather than url, both in the
            // ranking list and in the document list below.
            val url = (m["coverUrl"] as? String) ?: continue
            urls.add(url)
        }
        for (m in data.documentContributions) {
            val url = (m["coverUrl"] as? String) ?: continue
            urls.add(url)
        }
        // 家族名人
        for (m in data.celebrities) {
            val url = (m["coverUrl"] as? String) ?: continue
            urls.add(url)
        }
        // 先祖传
        for (m in data.ancestors) {
            // Prefers avatar over coverUrl, the same precedence renderAncestors uses, so the image
            // preloaded is the one later drawn.
            val url = (m["avatar"] as? String) ?: (m["coverUrl"] as? String) ?: ""
            if (url.isNotEmpty()) urls.add(url)
        }
        // 序言中的图片
        for (p in data.prefaces) {
            // Preface content is markup. Its image addresses come from PrefaceBlocks.imageUrls,
            // matching the image blocks that PrefaceBlocks.parse yields when the preface is drawn.
            val html = p["content"] as? String ?: continue
            urls.addAll(PrefaceBlocks.imageUrls(html))
        }
        // 姓氏源流图片
        val surnameImagesJson = data.familyData?.get("surnameOriginImages") as? String
        // The images are stored as a JSON array string. An empty string or "[]" skips parsing, and
        // malformed JSON is ignored so preloading continues with the other sources.
        if (!surnameImagesJson.isNullOrEmpty() && surnameImagesJson != "[]") {
            try {
                val type = object : TypeToken<List<String>>() {}.type
                val urls2: List<String> = Gson().fromJson(surnameImagesJson, type)
                urls.addAll(urls2)
            } catch (_: Exception) {}
        }
        // 编委会
        val committeeList = data.familyData?.get("committeeList") as? List<Map<String, Any>>
        // The unchecked cast above is not verified element by element: a non-map element fails
        // only when it is read in this loop.
        if (committeeList != null) {
            for (m in committeeList) {
                val url = m["avatar"] as? String ?: continue
                if (url.isNotEmpty()) urls.add(url)
            }
        }

        // With nothing to fetch, no thread pool is created.
        if (urls.isEmpty()) return
        // Three worker threads. Each task calls loadBitmapFromUrl, which stores successful results
        // in bitmapCache, so the futures' return values are not used.
        val executor = Executors.newFixedThreadPool(3)
        try {
            val futures = urls.map { url ->
                executor.submit(Callable { loadBitmapFromUrl(url) })
            }
            // Futures are awaited one after another, each for up to 20 seconds, so the total wait
            // can exceed 20 seconds. Timeouts and failures are ignored; the affected images are
            // retried lazily during drawing or shown as placeholders.
            futures.forEach { f ->
                try { f.get(20, TimeUnit.SECONDS) } catch (_: Exception) {}
            }
        } finally {
            // shutdown stops new submissions but does not cancel tasks still running. A load that
            // timed out above may still finish and fill the cache.
            executor.shutdown()
        }
    }

    private fun newPage(showTitleBox: Boolean = true): Pair<Bitmap, BookPageDrawer.DrawArea> {
        // RGB_565 has no alpha channel and uses two bytes per pixel, so a 900×1274 page costs
        // about 2.3 MB.
        val bitmap = Bitmap.createBitmap(PAGE_W, PAGE_H, Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        // BookPageDrawer paints the frame and returns the DrawArea (content box, side bar, title
        // box and scale) that each renderer positions its content against. showTitleBox is false
        // for continuation pages.
        val area = drawer.draw(canvas, PAGE_W.toFloat(), PAGE_H.toFloat(), showTitleBox)
        return Pair(bitmap, area)
    }

    /** 竖排文字（无缩放，显示字体原始大小） */
    private fun drawVerticalText(
        canvas: Canvas, text: String, cx: Float,
        cy: Float, size: Float, color: Int, typeface: Typeface? = null
    ) {
        // Each character is drawn on its own, centred on cx, stepping down by 1.15 × size. At size
        // 24 the baselines fall at cy + 8.4, cy + 36.0 and cy + 63.6, so cy is roughly the centre
        // of the first glyph rather than a baseline.
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.textSize = size
        p.color = color
        p.textAlign = Paint.Align.CENTER
        if (typeface != null) p.typeface = typeface
        val chars = text.toCharArray()
        val charH = size * 1.15f
        for ((i, ch) in chars.withIndex()) {
            canvas.drawText(ch.toString(), cx, cy + charH * i + size * 0.35f, p)
        }
    }

    /**
     * 竖排文字，竖排整体块的中心对齐在 [centerY]。
     * 当 [maxHeight] > 0 且文字过长时，按比例缩小字号使总高不超过 [maxHeight]。
     */
    private fun drawVerticalTextCentered(
        canvas: Canvas, text: String, cx: Float,
        centerY: Float, size: Float, color: Int,
        typeface: Typeface? = null,
        maxHeight: Float = 0f,
    ) {
        // 竖排 n 个字的总高度
        fun totalHeight(count: Int, s: Float): Float = (count - 1) * (s * 1.15f) + s

        // An empty string returns before n - 1 could give a negative height.
        if (text.isEmpty()) return
        val n = text.length
        var useSize = size
        // Shrinks the size by 6% at a time until the column fits, stopping at 6 px or after 40
        // steps. Example: 9 characters at 75.63 px need 8 × 86.97 + 75.63 = 771.4 against 718.5.
        // One step gives 725.2 and a second gives 681.6, which fits.
        if (maxHeight > 0f) {
            var guard = 0
            while (totalHeight(n, useSize) > maxHeight && useSize > 6f && guard < 40) {
                useSize *= 0.94f
                guard++
            }
        }
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.textSize = useSize
        p.color = color
        p.textAlign = Paint.Align.CENTER
        if (typeface != null) p.typeface = typeface
        val charH = useSize * 1.15f
        val totalH = (n - 1) * charH + useSize
        // startY is the centre of the first glyph, so the block's midpoint lands on centerY. Three
        // characters at 20 px span 2 × 23 + 20 = 66, giving startY = centerY − 33 + 10 = centerY −
        // 23.
        val startY = centerY - totalH / 2f + useSize / 2f
        for ((i, ch) in text.toCharArray().withIndex()) {
            canvas.drawText(ch.toString(), cx, startY + charH * i + useSize * 0.35f, p)
        }
    }

    /**
     * Centre-aligned at cx with cy as the baseline. An explicit typeface wins over bold; with
     * neither, the Paint default is kept.
     */
    private fun drawText(
        canvas: Canvas, text: String, cx: Float,
        cy: Float, size: Float, color: Int,
        bold: Boolean = false, typeface: Typeface? = null
    ) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.textSize = size
        p.color = color
        p.textAlign = Paint.Align.CENTER
        p.typeface = typeface ?: if (bold) Typeface.DEFAULT_BOLD else null
        canvas.drawText(text, cx, cy, p)
    }

    /**
     * Writes surname, branch, hall name and page number down the side bar. Blank branch and hall
     * values print fixed label text instead, so the bar has the same layout for every family.
     */
    private fun drawSideBarText(canvas: Canvas, area: BookPageDrawer.DrawArea, pageNum: Int) {
        // 竖排文字首字的Y坐标，使整段文字以 centerY 为中心
        fun firstCharY(s: String, centerY: Float, charSize: Float): Float {
            val n = s.length
            // For 3 characters of size 20, the first glyph sits 23 above centerY, because two
            // steps of 1.15 × 20 separate the first and last glyph centres.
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

        // Worked case with sideBarTop 0 and barHeight 1000: the surname is centred at 175, the
        // branch at divider1 = 475, the hall at divider2 = 725, and the page number baseline lies
        // below divider3 = 925.
        val cx = (area.sideBarLeft + area.sideBarRight) / 2f
        // Side bar text is 22 × scale, twice an 11 × scale base size.
        val barTextSize = area.scale * 11f * 2

        drawVerticalText(
                canvas,
                surname,
                cx,
                firstCharY(surname, (sideBarTop + seg1Y) / 2f, barTextSize),
                barTextSize,
                0xFF5A3E2B.toInt()
        )

        // An empty branch prints the placeholder label so the bar never shows a gap.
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
        // The number is drawn at 2 × pageNumSize = 20 × scale, with its baseline 0.8 × pageNumSize
        // below divider3.
        val pageNumSize = area.scale * 10f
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
        val usableWidth = area.titleBoxW * 0.92f
        var textSize = requestedSize
        var safety = 0
        // Shrinks by 8% steps until the title fits 92% of the box width, stopping at 6 × scale or
        // after 40 steps. Example: a title measuring 300 px against a 250 px limit needs three
        // steps, since 0.92³ ≈ 0.78 brings it to about 234 px.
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

    /**
     * The cover is drawn without BookPageDrawer. Background, paper panel, double frame and three
     * columns all sit at absolute page coordinates, so the cover has no side bar or title box.
     */
    private fun renderCover(): List<BookPage> {
        val bmp = Bitmap.createBitmap(PAGE_W, PAGE_H, Bitmap.Config.RGB_565)
        val c = Canvas(bmp)

        val fd = data.familyData
        // The id is read as a Double, the type Gson gives numbers in untyped maps. A missing or
        // non-numeric id becomes 0 and still selects a theme colour.
        val id = (fd?.get("id") as? Double)?.toLong() ?: 0L

        // 背景：按家族 id 取封面颜色
        val colorScheme = BookCoverTheme.get(context, id)
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colorScheme
            style = Paint.Style.FILL
        }
        c.drawRect(0f, 0f, PAGE_W.toFloat(), PAGE_H.toFloat(), bgPaint)

        // 内部填充为纸张色
        val innerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FBF5EB")
            style = Paint.Style.FILL
        }
        // The paper panel spans x 253.8–685.8 and y 127.4–1031.9. The two frames below are inset
        // inside it by about 15 and 23 px.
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
        // The two vertical rules split the inner frame into three columns. The middle one runs
        // from x 353.94 to 585.66, whose midpoint 469.8 is where the title is centred. The rules
        // stop at y 923.17, leaving the bottom strip for the editor line.
        c.drawLine(353.9376f, 150.296f, 353.9376f, 923.16925f, framePaint)
        c.drawLine(585.6624f, 150.296f, 585.6624f, 923.16925f, framePaint)
        c.drawLine(276.69598f, 923.16925f, 662.904f, 923.16925f, framePaint)

        val fd2 = data.familyData
        val surname = (fd2?.get("name") as? String) ?: ""
        val branch = (fd2?.get("branch") as? String) ?: ""
        val hallName = (fd2?.get("hallName") as? String) ?: ""
        val createTime = (fd2?.get("createTime") as? String) ?: ""
        val creatorName = fd2?.get("creatorName") as? String
        // An unparseable date comes back unchanged and an empty one stays empty, so the date
        // column is left blank only when createTime is blank.
        val chineseDate = convertToChineseDate(createTime)

        val labelSize = 24.201681f

        // 左列：支系/堂号
        drawVerticalText(c, "支系.", 307.8f, 203.84f, labelSize, 0xFF5A3E2B.toInt(), maobiTypeface)
        if (branch.isNotEmpty()) {
            // Labels and values share x 307.8. Each value starts 89.18 px below its label, so the
            // two read as one vertical line.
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
        // The editor line reads the surname key, which is separate from the name key used for the
        // title. When it is blank, a generic editor label is printed.
        val editorText = if (editor.isNotEmpty()) "修编人：${editor}氏编委会" else "修编人：编委会"
        drawText(c, editorText, 469.8f, 974.2748f,
                22.689075f, 0xFF5A3E2B.toInt(), false, maobiTypeface)

        return listOf(BookPage(bmp, chapterIdx("封页"), "封页"))
    }

    private fun renderEmblem(): List<BookPage> {
        val (bmp, area) = newPage()
        val c = Canvas(bmp)
        val scale = area.scale

        drawChapterTitle(c, area, "族徽图")
        // The side bar number here is fixed; renderAllProgressive repaints page numbers on the
        // assembled pages afterwards.
        drawSideBarText(c, area, 2)

        // 获取族徽图列表
        val photos = data.photos
        val emblemUrls = mutableListOf<String>()
        // Every photo with a string url is treated as an emblem, in record order.
        for (photo in photos) {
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

        return listOf(BookPage(bmp, chapterIdx("族徽图"), "族徽图"))
    }

    /**
     * Stacks all emblems vertically inside a band sized by this family's theme width and height
     * ratios, starting at the content top and centred horizontally.
     */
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

        // Example with maxH 600, spacing 30 and three images: each slot is (600 − 60) / 3 = 180 px
        // high.
        var currentY = area.contentTop
        for (url in urls) {
            val bmp = loadBitmapFromUrl(url)
            if (bmp != null) {
                val iw = bmp.width.toFloat()
                val ih = bmp.height.toFloat()
                // The 1f term means images are only shrunk, never enlarged. A 100×100 bitmap in a
                // 400-wide, 180-high slot stays 100×100 and is centred vertically in the slot.
                val ratio = minOf(available / iw, heightPerImage / ih, 1f)
                val w = iw * ratio
                val h = ih * ratio
                val left = centerX - w / 2f
                val top = currentY + (heightPerImage - h) / 2f
                val rect = RectF(left, top, left + w, top + h)
                canvas.drawBitmap(bmp, null, rect, null)
                // The cursor advances by the drawn height, not the slot height, so a short image
                // pulls later ones upward.
                currentY += h + spacing
            } else {
                // 灰色占位
                val w = available * 0.5f
                // A failed load draws a half-size gray box in the slot and advances by the full
                // slot height.
                val h = heightPerImage * 0.5f
                val left = centerX - w / 2f
                val top = currentY + (heightPerImage - h) / 2f
                drawGrayRect(canvas, RectF(left, top, left + w, top + h))
                currentY += heightPerImage + spacing
            }
        }
    }

    /**
     * Lays images out in a three-column grid of squares. Each side is a third of the content width
     * after two gaps; index 4 lands in row 1, column 1.
     */
    private fun drawImagesInContent(canvas: Canvas, area: BookPageDrawer.DrawArea, urls: List<String>) {
        val availW = area.contentRight - area.contentLeft
        val gap = 10f * area.scale
        val imgW = (availW - 2 * gap) / 3
        for ((i, url) in urls.withIndex()) {
            val bmp = loadBitmapFromUrl(url)
            val row = i / 3
            val col = i % 3
            val left = area.contentLeft + col * (imgW + gap)
            val top = area.contentTop + row * (imgW + gap)
            val rect = RectF(left, top, left + imgW, top + imgW)
            // Images are stretched into the square without keeping their aspect ratio. A failed
            // load shows a flat gray square.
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
        // The lookup uses the URL as given, while the download uses the result of
        // ImageUrlHelper.fix. Different spellings that fix to the same address are therefore
        // cached separately.
        bitmapCache.get(url)?.let { return it }
        return try {
            val fixed = ImageUrlHelper.fix(url)
            // Blocks the calling thread for up to 15 seconds per cache miss. Glide's
            // FutureTarget.get must not be called on the main thread.
            val bmp = GlideSafe.of(context)
                    .asBitmap()
                    .load(fixed)
                    .submit(maxImageSize, maxImageSize)
                    .get(15, TimeUnit.SECONDS)
            // Only successes are cached, so a URL that keeps failing is fetched again on every
            // call, each time up to the timeout.
            bmp?.let { bitmapCache.put(url, it) }
            bmp
        } catch (_: Exception) {
            null
        }
    }

    /** 绘制圆角矩形裁剪的图片 */
    private fun drawRoundedBitmap(canvas: Canvas, bmp: Bitmap?, left: Float, top: Float, w: Float, h: Float, cornerRadius: Float) {
        val rect = RectF(left, top, left + w, top + h)
        // The radius is clamped to half the shorter side: w 100, h 60 and radius 40 give 30, a
        // full pill shape.
        val r = cornerRadius.coerceAtMost(minOf(w, h) / 2f)

        // A missing bitmap still reserves the box with a filled rounded placeholder and border, so
        // surrounding text keeps the same geometry.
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
        // Cover scaling: the larger ratio fills the box, and the overflow is centred and clipped.
        // A 400×300 bitmap in a 200×200 box scales by 0.667 to 266.7×200 and starts 33.3 px left
        // of the box.
        val scale = maxOf(w / bw, h / bh)
        val sw = bw * scale
        val sh = bh * scale
        val sl = left - (sw - w) / 2f
        val st = top - (sh - h) / 2f
        // This is the destination rectangle, larger than the box; the clip path set above trims it
        // to the rounded box.
        val srcRect = RectF(sl, st, sl + sw, st + sh)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
        canvas.drawBitmap(bmp, null, srcRect, paint)

        // Restoring to the saved count removes the clip before the border is stroked, so the full
        // stroke width shows.
        canvas.restoreToCount(save)

        // 绘制细边框
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFD8C9B4.toInt()
            style = Paint.Style.STROKE
            strokeWidth = 1.2f
        }
        canvas.drawRoundRect(rect, r, r, borderPaint)
    }

    /**
     * Draws every chapter except 封页 on one catalog page, one 40 × scale row each. The name is on
     * the left, the start page is right-aligned, and a dotted leader runs between them.
     */
    private fun renderCatalogWithPages(chapterStartPage: Map<String, Int>): List<BookPage> {
        val (bmp, area) = newPage()
        val c = Canvas(bmp)
        val s = area.scale
        // Falls back to 2 when 目录 has no start page in the map.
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
            // Chapters without a computed start show 0.
            val startPage = chapterStartPage[name] ?: 0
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
            // Both paints have the same size, so the dots sit on the text baseline. Dots are
            // placed every 14 × scale, from 12 × scale after the name to 12 × scale before the
            // number.
            val dotY = baseline - textPaint.textSize * 0.35f + dotPaint.textSize * 0.35f
            var dx = dotsStart
            while (dx < dotsEnd) {
                c.drawText("·", dx, dotY, dotPaint)
                dx += 14f * s
            }

            y += entryH
        }

        return listOf(BookPage(bmp, chapterIdx("目录"), "目录"))
    }

    private fun renderGenerationIndex(): List<BookPage> = emptyList()

    // ════════════════════════════════════════════════════════════════════════
    // 字辈索引
    // ════════════════════════════════════════════════════════════════════════
    private fun pageContentGeometry(): ContentGeom {
        // Fixed content box and scale, used to estimate pagination before any page exists. The
        // estimates agree with drawing only while newPage returns a DrawArea of the same size. The
        // content height here is 1177.19 − 187.56 = 989.63 px.
        return ContentGeom(90.7563f, 187.56303f, 769.916f, 1177.1934f, 1.5126051f)
    }

    private fun genIdxContentGeometry(): Triple<Float, Float, Float> {
        // Returns left, right and content height, not top and bottom.
        val g = pageContentGeometry()
        return Triple(g.left, g.right, g.bottom - g.top)
    }

    private fun genIdxMaxLinesPerColumn(): Int {
        val (_, _, contentH) = genIdxContentGeometry()
        val lineH = 33.277313f
        // 989.63 / 33.28 = 29.7, so each index column holds 29 lines. At least 2 are kept so one
        // heading and one entry always fit.
        return (contentH / lineH).toInt().coerceAtLeast(2)
    }

    // ── 世系索引 ──────────────────────────────
    private data class GenIdxItem(val name: String, val pageInChapter: Int)
    /** 世索引中的一个分块：标题及其条目 */
    private data class GenIdxBlock(val title: String, val items: List<GenIdxItem>)

    private fun buildGenerationIndexBlocks(): List<GenIdxBlock> {
        /**
         * Unchecked cast: each generation node must be a map, with members as a list of maps and
         * numbers as Double, as Gson produces them.
         */
        val tree = data.memberTree as List<Map<String, Any?>>
        val result = mutableListOf<GenIdxBlock>()

        // 世系目录（总）：每世一条
        result.add(GenIdxBlock("世系目录", tree.mapIndexed { i, gen ->
            val gIdx = (gen["generation"] as? Double)?.toInt() ?: (i + 1)
            // The summary block points each generation at the page of its first member. A
            // generation with no members or no id gets page 0.
            val first = (gen["members"] as? List<Map<String, Any?>>)?.firstOrNull()
            val mid = (first?.get("id") as? Double)?.toLong() ?: 0L
            // Generation numbers come from the generation field, or from the 1-based position when
            // that field is absent.
            GenIdxItem("${numToChineseSmall(gIdx)}世", memberPageInChapter[mid] ?: 0)
        }))

        // 各世详细索引：成员—页码
        tree.forEachIndexed { i, gen ->
            val gIdx   = (gen["generation"] as? Double)?.toInt() ?: (i + 1)
            val title  = "${numToChineseSmall(gIdx)}世"
            val members = (gen["members"] as? List<Map<String, Any?>>) ?: emptyList()
            // Generations with no members produce no detail block, though the summary block above
            // still lists them.
            if (members.isEmpty()) return@forEachIndexed
            val items = mutableListOf<GenIdxItem>()
            members.forEach { m ->
                val mid  = (m["id"] as? Double)?.toLong() ?: 0L
                val name = m["name"] as? String ?: ""
                // Lookups default to 0, the first page of 世系图, for ids that renderFamilyTree did
                // not record.
                val pg   = memberPageInChapter[mid] ?: 0
                if (name.isNotEmpty()) items.add(GenIdxItem(name, pg))
                // 配偶也列进索引
                val sp = m["spouse"] as? Map<String, Any?>
                if (sp != null) {
                    val spId  = (sp["id"] as? Double)?.toLong() ?: 0L
                    val spNm  = sp["name"] as? String ?: ""
                    // A spouse not recorded in memberPageInChapter inherits the member's page.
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
        // Packs blocks into columns. Each heading and each item cost one line, and a fragment is
        // started only when a heading and at least one item fit. The result is a list of columns,
        // three of which make a page.
        val blocks   = buildGenerationIndexBlocks()
        val maxLines = genIdxMaxLinesPerColumn()

        val pages   = mutableListOf<List<GenIdxBlock>>()
        var currentCol = mutableListOf<GenIdxBlock>()
        var lines   = 0

        fun flush() {
            if (currentCol.isNotEmpty()) { pages.add(currentCol); currentCol = mutableListOf(); lines = 0 }
        }

        // Example with 29 lines per column: a 40-item block in an empty column takes 28 items plus
        // its heading, filling all 29 lines. The rest opens a new column as a continuation with 12
        // items (13 lines). A following 20-item block then takes 15 items (16 lines), and its last
        // 5 start another column.
        for (block in blocks) {
            val n = block.items.size
            // A block with no items still uses one line for its heading.
            if (n == 0) {
                if (lines + 1 > maxLines) flush()
                currentCol.add(block); lines += 1
                continue
            }
            var idx = 0
            while (idx < n) {
                val avail = maxLines - lines
                // Fewer than two free lines cannot hold a heading plus an item, so the column is
                // closed and the same fragment is retried. Because maxLines is at least 2, the
                // retry always makes progress.
                if (avail < 2) { flush(); continue }
                val take = minOf(n - idx, avail - 1)
                // Every fragment after the first gets the continuation suffix, so a block split
                // across columns stays identifiable.
                val title = if (idx == 0) block.title else "${block.title}（续）"
                currentCol.add(GenIdxBlock(title, block.items.subList(idx, idx + take).toList()))
                lines += take + 1
                idx   += take
                // A block that did not finish closes the column, so its continuation always opens
                // the next one.
                if (idx < n) flush()
            }
        }
        // Closes the last partial column; empty input gives an empty list.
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
        // Produces one page per group of three columns, matching generationIndexPageCount, and
        // attaches a tap region to every entry row.
        val result    = mutableListOf<BookPage>()
        // Tap regions point into 世系图: each one stores that chapter's index and the 0-based page
        // within it.
        val chIdx     = chapterIdx("世系图")
        // Printed page numbers are this start plus the 0-based page in the chapter. With 世系图
        // starting at 20, a member on its third page prints 22.
        val imgOff    = chapterStartPage["世系图"] ?: 0
        // Default side bar number when 世索引 has no start entry.
        val indexOff  = chapterStartPage["世索引"] ?: 4

        // 每3列一组分页（与页数计算一致）；空数据也输出1页
        val colChunks = if (cols.isEmpty()) listOf(emptyList<List<GenIdxBlock>>()) else cols.chunked(3)

        // When there are no columns, the single empty group still yields one titled, empty page,
        // consistent with the page count of 1 used for start-page numbering.
        colChunks.forEachIndexed { pageIdx, pageCols ->
            val isFirst = pageIdx == 0
            val (bmp, ar) = newPage(showTitleBox = isFirst)
            val canvas = Canvas(bmp)
            val s      = ar.scale

            if (isFirst) drawChapterTitle(canvas, ar, "世索引")
            // Consecutive index pages count up from the chapter's start page.
            drawSideBarText(canvas, ar, indexOff + pageIdx)

            val left  = ar.contentLeft.toFloat()
            val right = ar.contentRight.toFloat()
            val top   = ar.contentTop.toFloat()
            val bot   = ar.contentBottom.toFloat()
            val cGap  = s * 12f
            // Three equal columns separated by two gaps. With a 679.16 px content width at scale
            // 1.5, the gap is 18 px and each column is 214.4 px.
            val cW    = ((right - left) - cGap * 2) / 3f
            // At scale 1.5 the row height is 33 px, close to the 33.28 px line height that
            // buildGenerationIndexColumns uses to decide how many lines fit a column.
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
                // Separators are drawn only between columns actually present, so a last page with
                // one column has none.
                val sx = left + ci * (cW + cGap) - cGap / 2f
                canvas.drawLine(sx, top, sx, bot, pSep)
            }

            val pageRegions = mutableListOf<TapRegion>()

            pageCols.forEachIndexed { ci, col ->
                val cx = left + ci * (cW + cGap)
                val cx1 = cx + cW
                var curY = top

                // Each block starts with a heading whose background is only as wide as the title
                // plus one gap on each side, followed by one row per item.
                for (block in col) {
                    // 世代块标题（紧凑）
                    canvas.drawRect(cx, curY, cx + pHdr.measureText(block.title) + blkGap * 2, curY + bHdrH, blkBg)
                    canvas.drawText(block.title, cx + blkGap, curY + bHdrH * 0.72f, pHdr)
                    curY += bHdrH + s * 4f

                    for (item in block.items) {
                        val rY0 = curY - s * 3f
                        // Each tap region spans the full column width and extends 3 × scale above
                        // and below its row, so neighbouring rows' regions overlap by 6 × scale.
                        val rY1 = curY + rowH + s * 3f

                        // 整个条目行可点击
                        pageRegions.add(TapRegion(cx, rY0, cx1, rY1, chIdx, item.pageInChapter))

                        // 姓名+下划线
                        val lines = wrapTextLines(item.name, pName, cW - cGap)
                        val nm = when {
                            lines.isEmpty()    -> ""
                            lines.size > 1     -> lines[0].dropLast(1) + "…"
                            else               -> lines[0]
                        }
                        canvas.drawText(nm, cx + s * 6f, curY + s * 16f, pName)
                        val nw = pName.measureText(nm)
                        // The underline spans exactly the drawn name width, 19 × scale below the
                        // row top.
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

    private fun renderPrefaces(): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        var pageNum = 5  // 序言页页码从 5 起

        // 有序号 >0 的按序号排序，否则倒序
        val hasSeq = data.prefaces.any { ((it["seqNo"] as? Double)?.toInt() ?: 0) > 0 }
        // Example: seqNo values 3, 0 and 1 sort to 0, 1, 3, putting the unnumbered preface first.
        // When no preface has a positive seqNo, the list is used in reverse order.
        val sorted = if (hasSeq) {
            data.prefaces.sortedWith(compareBy { (it["seqNo"] as? Double)?.toInt() ?: 0 })
        } else {
            data.prefaces.reversed()
        }

        // No prefaces still yields one titled page with a placeholder message at side bar number
        // 5.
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
        // Flow state shared by the local helpers below: the open page's bitmap, canvas and area,
        // the y cursor in page pixels, and whether the next page still needs the chapter title.
        var pCanvas: Canvas? = null
        var pArea: BookPageDrawer.DrawArea? = null
        var y = 0f
        var showTitle = true

        // Opens a page and resets y to its content top. Only the first page opened gets the title
        // box and title, because showTitle is cleared here.
        fun startNewPage() {
            val (b, a) = newPage(showTitle)
            val c = Canvas(b)
            if (showTitle) drawChapterTitle(c, a, "序言")
            drawSideBarText(c, a, pageNum)
            currentPageBmp = b; pCanvas = c; pArea = a; y = a.contentTop; showTitle = false
        }
        // Adds the open page without clearing it, so each page must be flushed exactly once. Every
        // call is followed by startNewPage, except the final one after the loop.
        fun flushPage() {
            currentPageBmp?.let { pages.add(BookPage(it, chapterIdx("序言"), "序言")) }
        }

        // 按行绘制文字块，超出页底时换页
        fun drawTextBlock(text: String) {
            // Trailing whitespace is dropped so a block ending in blank lines uses no page space;
            // an all-blank block draws nothing.
            val s0 = text.trimEnd()
            if (s0.isEmpty()) return
            val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF222222.toInt() }
            var rest = s0
            while (rest.isNotEmpty()) {
                val pa = pArea!!
                tp.textSize = pa.scale * 12f
                val lh = tp.textSize * 1.6f
                // When the next line would cross the content bottom, the page is closed and the
                // loop reruns against the new page.
                if (y + lh > pa.contentBottom) { flushPage(); pageNum++; startNewPage(); continue }
                val pa1 = pArea!!; val c = pCanvas!!
                tp.textSize = pa1.scale * 12f
                val charW = tp.measureText("字")
                // Lines are cut by a fixed character count based on the width of one CJK
                // character. If it measures 18 px, a 679 px content width holds 37 characters per
                // line, whatever the actual glyphs.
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

            // Bounds are read from the page open when this preface starts; the code below rereads
            // pArea after each page break.
            val pa = pArea!!; val c = pCanvas!!; val s = pa.scale
            val contentLeft = pa.contentLeft; val contentRight = pa.contentRight; val contentBottom = pa.contentBottom
            prTitle.textSize = s * 16f
            prBody.textSize = s * 11f
            prLabel.textSize = s * 12f
            val hTitle = s * 24f
            val hMeta = s * 20f

            // ── 标题（大号加粗）──
            if (y + hTitle > contentBottom) { flushPage(); pageNum++; startNewPage() }
            // A positive seqNo is shown as is; otherwise the 1-based position in the sorted list
            // is used.
            val sn = run {
                val raw = (preface["seqNo"] as? Double)?.toInt() ?: 0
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
                    // Text blocks go straight to drawTextBlock. Image blocks are sized and placed,
                    // and may absorb the following text block.
                    if (!b.isImage) { drawTextBlock(b.text); bi++; continue }
                    val style = b.style
                    val bmp = loadBitmapFromUrl(b.url)
                    var pa2 = pArea!!; var s2 = pa2.scale
                    // Full-style images take the content width; other styles take the
                    // SIDE_IMAGE_RATIO share of it.
                    var wbox = (pa2.contentRight - pa2.contentLeft) * if (style == PrefaceBlocks.STYLE_FULL) 1f else PrefaceBlocks.SIDE_IMAGE_RATIO
                    // Aspect as height over width; a missing bitmap is laid out at 0.75, a 4:3
                    // landscape box.
                    val ar = if (bmp != null && bmp.width > 0) bmp.height.toFloat() / bmp.width else 0.75f
                    var hh = wbox * ar
                    val maxH = (pa2.contentBottom - pa2.contentTop) * 0.55f
                    // Height is capped at 55% of the content height. Side images shrink their
                    // width to keep the aspect; full-width ones keep their width, and
                    // drawRoundedBitmap crops them instead. Example: a 990 px content height caps
                    // at 544.5, so a square 679 px full image becomes 679×544.5.
                    if (hh > maxH) { hh = maxH; wbox = if (style != PrefaceBlocks.STYLE_FULL) hh / ar else wbox }
                    // An image that does not fit below y moves to a new page, where its box is
                    // recomputed from the new area.
                    if (y + hh > pa2.contentBottom) { flushPage(); pageNum++; startNewPage()
                        pa2 = pArea!!; s2 = pa2.scale
                        wbox = (pa2.contentRight - pa2.contentLeft) * if (style == PrefaceBlocks.STYLE_FULL) 1f else PrefaceBlocks.SIDE_IMAGE_RATIO
                        hh = wbox * ar; if (hh > maxH) { hh = (pa2.contentBottom - pa2.contentTop) * 0.55f } }
                    // Right-style images hug the right edge; all other styles start at the content
                    // left.
                    val x0 = if (style == PrefaceBlocks.STYLE_RIGHT) pa2.contentRight - wbox else pa2.contentLeft
                    drawRoundedBitmap(pCanvas!!, bmp, x0, y, wbox, hh, s2 * 8f)
                    val yBottom = y + hh
                    // 非「全」宽图片后紧跟文字块时，把该文字排在图片旁侧
                    if (style != PrefaceBlocks.STYLE_FULL && bi + 1 < blocks.size && !blocks[bi + 1].isImage) {
                        // Text beside the image is cut into lines until the next line would pass
                        // the image bottom. Whatever remains flows full width beneath the image.
                        val t2 = blocks[bi + 1].text.trimEnd()
                        var rest = t2
                        var sideY = y
                        val tp2 = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF222222.toInt() }
                        while (rest.isNotEmpty()) {
                            val pa3 = pArea!!; val c3 = pCanvas!!; val s3 = pa3.scale
                            tp2.textSize = s3 * 12f; val lh = tp2.textSize * 1.6f
                            if (sideY + lh > yBottom) break
                            val gap = s3 * 10f
                            // 侧向排版：图片贴右 → 文字在左栏；图片贴左 → 文字在右栏
                            val tl = if (style == PrefaceBlocks.STYLE_LEFT) (pa3.contentLeft + wbox + gap) else pa3.contentLeft
                            val tr = if (style == PrefaceBlocks.STYLE_LEFT) pa3.contentRight else (pa3.contentRight - wbox - gap)
                            // 文字宽度至少 4 个字宽
                            val tw = (tr - tl).coerceAtLeast(tp2.measureText("字") * 4f)
                            // The side column is never narrower than four character widths, even
                            // when the image leaves less room.
                            val charW = tp2.measureText("字")
                            val ti = (tw / charW).toInt().coerceAtLeast(1)
                            val take = kotlin.math.min(ti, rest.length)
                            c3.drawText(rest.substring(0, take), tl, sideY + tp2.textSize * 0.85f, tp2)
                            rest = rest.substring(take); sideY += lh
                        }
                        // Continues below whichever ends lower, the image or the side text, plus a
                        // 6 × scale gap.
                        y = kotlin.math.max(yBottom, sideY) + s2 * 6f
                        if (rest.isNotEmpty()) drawTextBlock(rest)
                        // Together with the increment below, this moves past both the image and
                        // the text block already drawn beside it.
                        bi++  // 跳过已排在图片旁的文字块
                    } else {
                        y = yBottom + s2 * 6f
                    }
                    bi++
                }
            }
            // Gap of 10 × scale between consecutive prefaces.
            y += pArea!!.scale * 10f
        }

        // Adds the last open page. startNewPage ran before the loop, so at least one page is
        // always added.
        flushPage()
        return pages
    }

    private fun renderCommittee(): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        // Without familyData the chapter produces no pages at all, not even a placeholder.
        val familyData = data.familyData ?: return emptyList()

        // ── Committee group photos: one page per photo ──
        val photos = data.committeePhotos
        var pageOffset: Int
        var isFirst: Boolean
        // Without group photos, a placeholder page takes side bar number 5 and the member grid
        // starts at 6. With photos, each photo gets its own page numbered from 5, and only the
        // first carries the title.
        if (photos.isEmpty()) {
            val (bitmap, area) = newPage(showTitleBox = true)
            val canvas = Canvas(bitmap)
            val s = area.scale
            drawChapterTitle(canvas, area, "编委会")
            drawSideBarText(canvas, area, 5)
            drawText(canvas, "暂无编委会合影", (area.contentLeft + area.contentRight) / 2f,
                (area.contentTop + area.contentBottom) / 2f, 11f * s * 2f, 0xFF999999.toInt())
            pages.add(BookPage(bitmap, chapterIdx("编委会"), "编委会"))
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
                // The photo area becomes a tap target, marked with -2 for both indexes and the
                // committee_photo tag.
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
            // Rows per page are estimated from the fixed geometry: 989.63 / (150 × 1.5 = 225) =
            // 4.4, giving 4 rows and 12 members per page.
            val rowH = 150f * g.scale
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
                // Three equal columns. Each cell is bordered separately, so shared edges are
                // stroked twice.
                val openColW = (contentRight - contentLeft) / 3f
                val rowH = 150f * s

                val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = 0xFFA67B5B.toInt(); style = Paint.Style.STROKE; strokeWidth = 1.2f * s
                }
                for ((index, entry) in chunk.withIndex()) {
                    // Each entry must be a map; any other element throws a ClassCastException
                    // here.
                    @Suppress("UNCHECKED_CAST")
                    val member = entry as Map<String, Any?>
                    val row = index / 3; val col = index % 3
                    val cellLeft = contentLeft + col * openColW
                    val cellRight = cellLeft + openColW
                    val cellTop = contentTop + row * rowH
                    canvas.drawRect(cellLeft, cellTop, cellRight, cellTop + rowH, borderPaint)
                    val cellRect = drawCommitteeGridCell(canvas, member, cellLeft, cellRight, cellTop, rowH, s)
                    // userId may arrive as Long, Int, Double, Float or String. toIdLong normalises
                    // it and returns 0 when it cannot.
                    val memberId = member["userId"].toIdLong()
                    // Only members with a positive id become tappable, with the avatar rect as the
                    // region and the id carried in the tag.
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
        // Reserves space for the description first, then fits the photo into the band that is
        // left, centred horizontally and vertically within it.
        val areaW = area.contentRight - area.contentLeft
        val areaH = area.contentBottom - area.contentTop
        val centerX = (area.contentLeft + area.contentRight) / 2f

        // Estimate description height so photo doesn't overlap with it
        val descLineHeight = 16f * s * 1.9f
        // Estimated with a fixed number of characters per line. With a 679 px width at scale 1.5
        // the text is 24 px; if one CJK character measures 24 px, a line holds 28. Sixty
        // characters then take 3 lines, and 27 + 3 × 45.6 = 163.8 px.
        val descBlockHeight = if (desc.isNotEmpty()) {
            val paint = Paint().apply { textSize = 16f * s }
            val charsPerLine = (areaW / paint.measureText("字")).toInt().coerceAtLeast(1)
            val descLines = (desc.length + charsPerLine - 1) / charsPerLine
            18f * s + descLines * descLineHeight
        } else 0f

        // Max height for photo = remaining space after description
        val maxPhotoH = (areaH - descBlockHeight).coerceAtLeast(50f * s)

        // The photo band above is never below 50 × scale, even when the description estimate
        // leaves less.
        val bitmap = loadBitmapFromUrl(url)
        val photoRect: RectF
        if (bitmap != null) {
            val bw = bitmap.width.toFloat(); val bh = bitmap.height.toFloat()
            // Fit scaling without a 1.0 cap, so small photos are enlarged until they reach the
            // band's width or height.
            val scale = minOf(areaW / bw, maxPhotoH / bh)
            val drawW = bw * scale; val drawH = bh * scale
            val left = centerX - drawW / 2f
            // Vertically centred within the band of height maxPhotoH.
            val top = area.contentTop + (maxPhotoH - drawH) / 2f
            photoRect = RectF(left, top, left + drawW, top + drawH)
            canvas.drawBitmap(bitmap, null, photoRect, null)
            lastCommitteePhotoRect.set(photoRect)
        } else {
            // A failed load reserves the whole band as a gray box, which then also serves as the
            // tap area.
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
            // The description starts 18 × scale below the photo band, in the same character-count
            // lines used for the estimate.
            var y = area.contentTop + maxPhotoH + 18f * s
            var idx = 0
            while (idx < desc.length) {
                val end = minOf(idx + charsPerLine, desc.length)
                canvas.drawText(desc.substring(idx, end), area.contentLeft, y + descLineHeight - 16f * s * 0.3f, paint)
                y += descLineHeight
                idx = end
            }
        }

        return RectF(lastCommitteePhotoRect)
    }

    // ── Contribution ranking pages ──────────────────────────────────────────

    private fun renderContributions(): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        // Side bar numbers start at 7 and count across both sections below.
        var pageNum = 7
        var isFirst = true

        // === Contribution rows in a bordered table ===
        val contributions = data.contributions
        if (contributions.isNotEmpty()) {
            // A throwaway page is created only to read its DrawArea for rows per page; its bitmap
            // is discarded.
            val (_, areaBase) = newPage()
            val sBase = areaBase.scale
            val pageH = areaBase.contentBottom - areaBase.contentTop
            val entryH = sBase * 80f
            // With a 989.63 px content height at scale 1.5, rows are 120 px and 8 fit per page.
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
                // The outer border covers only the rows on this page, so the last page's table
                // ends after its last entry.
                val bottom = top + chunk.size * entryH

                val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = 0xFFA67B5B.toInt(); style = Paint.Style.STROKE; strokeWidth = 1.2f * s
                }
                canvas.drawRect(left, top, right, bottom, borderPaint)
                for (idx in chunk.indices) {
                    val y = top + idx * entryH
                    drawContributionRow(canvas, chunk[idx], left, right, y, entryH, s)
                    // Separators go between rows only; the outer rectangle supplies the top and
                    // bottom edges.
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
        val documents = data.documentContributions
        if (documents.isNotEmpty()) {
            // Documents are paginated from estimates based on the fixed geometry, then drawn
            // against each page's actual area.
            val g = pageContentGeometry()
            val contentW = g.right - g.left
            val contentH = g.bottom - g.top
            val coverSingleW = contentW * 0.92f
            val coverTextSizeSp = 19.5f * g.scale
            val spacing = 10f * g.scale

            // 预计算每本的实际高度
            val coverMaxH = contentH * 0.7f
            // Estimated card height: spacing, then the cover at its width-derived height (0.75 of
            // the width without an image) capped at 70% of the content height. Then one 19.5 ×
            // scale line per info line and per content line, then two more spacings.
            val itemHeights = documents.map { item ->
                val coverUrl = (item["coverUrl"] as? String) ?: ""
                val coverImg = loadBitmapFromUrl(coverUrl)
                val coverH = if (coverImg != null && coverImg.width > 0)
                    coverSingleW * coverImg.height / coverImg.width else coverSingleW * 0.75f
                val finalCoverH = minOf(coverH, coverMaxH)
                val textContent = (item["intro"] as? String) ?: (item["content"] as? String) ?: ""
                // Only info lines are counted from textLinesOf. Its intro lines are replaced by
                // the separate content count below, matching what the drawing loop keeps.
                val infoCount = textLinesOf(item, coverSingleW, g.scale).count {
                    it.startsWith("姓名：") || it.startsWith("性别：") ||
                        it.startsWith("地区：") || it.startsWith("文献类型：")
                }
                // One line for the content label plus the wrapped content at 13.5 × scale, the
                // size used when drawing.
                val contentCount = if (textContent.isNotEmpty()) 1 + wrapTextLines(textContent,
                    Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 13.5f * g.scale }, coverSingleW).size else 0
                spacing + finalCoverH + (infoCount + contentCount) * coverTextSizeSp + spacing * 2f
            }

            // 按累积高度分组，超出页高就换页
            val pageGroups = mutableListOf<List<Int>>()
            var curGroup = mutableListOf<Int>()
            var curH = 0f
            for (i in documents.indices) {
                val h = itemHeights[i]
                // A card that alone exceeds the page still gets a page of its own, because a break
                // requires a non-empty group.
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
                    val item = documents[idx]
                    val coverLeft = centerX - coverW / 2f

                    val coverUrl = (item["coverUrl"] as? String) ?: ""
                    val coverImage = if (coverUrl.isNotEmpty()) loadBitmapFromUrl(coverUrl) else null
                    val coverH = if (coverImage != null && coverImage.width > 0)
                        coverW * coverImage.height / coverImage.width else coverW * 0.75f
                    val coverMaxH = (area.contentBottom - area.contentTop) * 0.7f
                    val finalCoverH = minOf(coverH, coverMaxH)
                    val coverRect = RectF(coverLeft, y, coverLeft + coverW, y + finalCoverH)
                    // The gray box fills the whole cover slot. The bitmap is fit inside it,
                    // centred horizontally and aligned to the top, so any leftover area shows
                    // gray.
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

                    // Only the lines with a 姓名, 性别, 地区 or 文献类型 prefix are kept from textLinesOf;
                    // its intro lines are dropped here and the content is wrapped again to the
                    // cover width at label size.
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
                        // drawText centres on x, so passing the left edge plus half the measured
                        // width left-aligns each line.
                        drawText(canvas, line, bodyLeft + textPaint.measureText(line) / 2f, ty + 16f * s, 13.5f * s, 0xFF222222.toInt())
                        ty += s * 19.5f
                    }
                    // The next card begins 18 × scale below the last text line.
                    y = ty + 18f * s
                }
                pages.add(BookPage(bitmap, chapterIdx("功德榜"), "功德榜"))
                pageNum++
                isFirst = false
            }
        }

        // === Empty placeholder ===
        if (contributions.isEmpty() && documents.isEmpty()) {
            // Only when both sections are empty does the chapter get a placeholder page.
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
        // Gender 1 and 2 produce a gender line; any other value, or a missing field, omits it.
        val g = when ((item["gender"] as? Number)?.toInt() ?: 0) { 1 -> "男"; 2 -> "女"; else -> "" }
        val region = (item["region"] as? String ?: "").trim()
        // Document type falls back from docType to typeName to category.
        val docType = (item["docType"] as? String ?: item["typeName"] as? String ?: item["category"] as? String ?: "").trim()
        // The intro falls back to content when absent.
        val intro = (item["intro"] as? String ?: (item["content"] as? String ?: "")).trim()
        if (name.isNotEmpty()) lines.add("姓名：$name")
        if (g.isNotEmpty()) lines.add("性别：$g")
        if (region.isNotEmpty()) lines.add("地区：$region")
        if (docType.isNotEmpty()) lines.add("文献类型：$docType")
        if (intro.isNotEmpty()) {
            // The intro is wrapped at 11.5·s text size.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11.5f * s }
            for (line in wrapTextLines(intro, paint, maxTextW)) lines.add(line)
        }
        return lines
    }

    /** 文档单元格（正文内容区）：图片(4:3饱满裁切，带边框) + 文献标题 + 内容简介。 */
    private fun drawDocumentCell(
        canvas: Canvas, item: Map<String, Any>,
        left: Float, top: Float, right: Float, bottom: Float, scale: Float,
    ) {
        val w = right - left
        val h = bottom - top
        // Draws a bordered 4:3 cover cropped from the centre of the image, a type badge, a
        // one-line title and a boxed intro. A cell without positive width and height is skipped.
        if (w <= 0f || h <= 0f) return
        val name = item["name"] as? String ?: ""
        val intro = item["intro"] as? String ?: ""
        val coverUrl = item["coverUrl"] as? String ?: ""
        val imgGap = 16f * scale
        val titleGap = 34f * scale
        val introBottomGap = 6f * scale
        // The image band gets what the gaps leave, but never less than 45% of the cell height.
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
            // Target box: with w 200 and imgH 120 the band is wider than 4:3, so height 120 is
            // kept and the width becomes 160.
            if (maxDstW / maxDstH > ratio) { dh = maxDstH; dw = dh * ratio } else { dw = maxDstW; dh = dw / ratio }
            val dx = cellImgRect.left + (w - dw) / 2f
            val dy = cellImgRect.top + (imgH - dh) / 2f
            val dst = RectF(dx, dy, dx + dw, dy + dh)
            // 从原图中心裁出 4:3，铺满不留白（等比放大填充后居中裁切）
            val fillScale = maxOf(dw / bw, dh / bh)
            // Source crop: a 400×400 bitmap drawn into 160×120 scales by max(0.4, 0.3) = 0.4. The
            // source window is therefore 400×300, taken from y 50 to 350.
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
            // Without an image, a filled rounded box with a single placeholder character stands
            // in.
            drawText(canvas, "文", cellImgRect.centerX(), cellImgRect.centerY() + 10f * scale, 26f * scale, 0xFF999999.toInt())
        }

        // 标题紧接图片下方
        val titleTop = cellImgRect.bottom + introBottomGap
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF222222.toInt(); textSize = 13f * scale; typeface = Typeface.DEFAULT_BOLD
        }
        // The title is trimmed with an ellipsis to the cell width; a blank name uses a placeholder
        // title.
        canvas.drawText(trimToWidth(name.ifEmpty { "未命名文献" }, titlePaint, w), left, titleTop + 12f * scale, titlePaint)
        // 简介：限定在标题下方的固定高度框内
        if (intro.isNotEmpty()) {
            drawMultilineInBox(canvas, intro, left, titleTop + imgGap, w, titleGap, 10.5f * scale, 0xFF5A3E2B.toInt())
        }
    }

    /** 文档图片左上角类型角标：半透明深色圆角底，白色粗体字，宽度随文字自适应但不超出图片。 */
    private fun drawDocTypeBadge(canvas: Canvas, text: String, imgRect: RectF, scale: Float) {
        // Draws a rounded label in the image's top-left corner, inset by padX on both axes. Its
        // width follows the text but is clamped to the image's right edge less padX, and text
        // wider than that is trimmed.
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
        // The baseline is the top padding minus the ascent, which is negative, so the glyphs sit
        // just inside the top padding.
        val textY = top + padY - paint.ascent()
        // 裁剪到角标内部，避免文字溢出角标
        canvas.save()
        canvas.clipPath(Path().apply { addRoundRect(badgeRect, padY, padY, Path.Direction.CW) })
        canvas.drawText(trimToWidth(text, paint, right - left - padX * 2), left + padX, textY, paint)
        canvas.restore()
    }

    /** 文本裁剪到指定宽度（超出加省略号）。 */
    private fun trimToWidth(text: String, paint: Paint, maxW: Float): String {
        // Returns the text unchanged when it fits. Otherwise characters are removed from the end
        // until the text plus an ellipsis fits, keeping at least one character even if that still
        // overflows.
        if (paint.measureText(text) <= maxW) return text
        var t = text
        while (t.length > 1 && paint.measureText("$t…") > maxW) t = t.substring(0, t.length - 1)
        return "$t…"
    }

    private fun wrapTextLines(text: String, paint: Paint, maxW: Float): List<String> {
        if (text.isEmpty()) return emptyList()
        // Lines are cut by character count, not measured glyph by glyph. With a 16 px CJK
        // character and maxW 100, each line holds 6 characters. The measured width is floored at 1
        // px and the count at 1.
        val charW = paint.measureText("字").coerceAtLeast(1f)
        val maxChars = (maxW / charW).toInt().coerceAtLeast(1)
        return text.chunked(maxChars)
    }

    private fun celebCardHeight(
        item: Map<String, Any?>, cellLeft: Float, cellRight: Float, scale: Float,
        availableH: Float, showRegion: Boolean = true,
    ): Float {
        // Estimates a celebrity card's height using the same layout as drawCelebrityRow: a 28%
        // image column, a 30 × scale region band and 16.5 × scale intro lines.
        val intro = item["intro"] as? String ?: ""
        val introTextSize = 11f * scale
        val imgW = (cellRight - cellLeft) * 0.28f
        val probePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = introTextSize }
        // The intro width is the row's right edge less the image column, a 10 × scale pad, the
        // label width and another pad. Example at scale 1.5 with a 679 px row and a 49.5 px label:
        // 679 − 190.2 − 15 − 49.5 − 15 ≈ 409 px.
        val introLayoutW = cellRight - (cellLeft + imgW + 10f * scale + probePaint.measureText("简介：")) - 10f * scale
        val rawLines = wrapTextLines(intro, probePaint, introLayoutW.coerceAtLeast(20f * scale))
        // A non-empty intro reserves at least two lines; an empty one reserves none.
        val lines = rawLines.size.let { if (it == 0) 0 else it.coerceAtLeast(2) }
        val introLineH = 16.5f * scale
        val introTotalH = lines * introLineH
        val regionH = if (showRegion) 30f * scale else 0f
        val headH = regionH + introTotalH + 8f * scale + 8f * scale
        val minH = 130f * scale
        // The height is at least 130 × scale and at most availableH, so a card never needs more
        // than one page. With 9 intro lines at scale 1.5: 45 + 222.75 + 24 = 291.75.
        return headH.coerceAtLeast(minH).coerceAtMost(availableH)
    }

    // ── 先祖排版 ──

    private fun renderAncestors(): List<BookPage> {
        // Normalises ancestor records into the card keys that renderAncestorsLarge reads. region
        // comes from the surname field, and the image from avatar or else coverUrl.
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
        // No ancestors gives one titled placeholder page with side bar number 1.
        if (items.isEmpty()) {
            val (bmp, area) = newPage()
            val canvas = Canvas(bmp)
            val s = area.scale
            drawChapterTitle(canvas, area, "先祖")
            drawSideBarText(canvas, area, 1)
            drawText(canvas, "暂无先祖", (area.contentLeft + area.contentRight) / 2f, (area.contentTop + area.contentBottom) / 2f, 11f * s * 2, 0xFF999999.toInt())
            result.add(BookPage(bmp, chapterIdx("先祖"), "先祖"))
            return result
        }

        val g = pageContentGeometry()
        val s = g.scale
        val contentW = g.right - g.left
        val contentH = g.bottom - g.top

        // A single ancestor is centred in one column with a larger image; two or more use two
        // columns.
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
        // Estimated cell height: the image at width w with the bitmap's aspect (0.75 without a
        // bitmap), 8 + 20 × scale for the name, 16 × scale per intro line, and 14 × scale of
        // bottom padding.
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
            // Example: a 990 px content height gives maxH 660. A 600×800 portrait becomes 495
            // wide, while a 2000×1000 image would be 1320 wide and is clamped to 90% of the width.
            val maxH = availH * 0.6666667f
            return if (bmp != null && bmp.height > 0) (maxH * bmp.width / bmp.height).coerceAtMost(0.9f * availW) else 0.45f * availW
        }
        // In two-column mode the image is 62% of the column width.
        val imgW = if (isSingle) singleImgW(contentH, contentW, items[0]) else colW * 0.62f

        val rows = items.chunked(cols)
        // Each row is as tall as its tallest cell.
        val rowH = rows.map { row -> row.maxOf { cellH(it, imgW) } }

        val groups = mutableListOf<MutableList<Int>>()
        var cur = mutableListOf<Int>(); var acc = 0f
        for (ri in rows.indices) {
            val h = rowH[ri]
            // Rows are packed into pages by estimated height; a row taller than a page still gets
            // a page to itself.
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
            // Side bar numbers count from 1 by page group.
            drawSideBarText(canvas, area, gi + 1)

            val cL = area.contentLeft
            val innerW = area.contentRight - cL
            // 所有卡片统一使用双列布局（不论数量多少），仅当卡片真的只有 1 个时单列
            val isSinglePage = isSingle
            // colGap was defined at the geometry scale. Multiplying by s2 / s converts it to this
            // page's scale, which changes nothing when the two match.
            val cW = if (isSinglePage) innerW else (innerW - colGap * s2 / s) / 2f
            val iW = if (isSinglePage) singleImgW(area.contentBottom - area.contentTop, innerW, items[0]) else cW * 0.62f

            var y = area.contentTop
            for (ri in group) {
                val row = rows[ri]
                var maxCH = 0f
                for ((ci, it) in row.withIndex()) {
                    // The single layout centres the column in the content width; the double layout
                    // places column ci at ci × (column width + gap).
                    val cx = if (isSinglePage) cL + (innerW - cW) / 2f else cL + ci * (cW + colGap * s2 / s)
                    val centerX = cx + cW / 2f

                    val coverUrl = it["coverUrl"] as? String ?: ""
                    val bmp = loadBitmapFromUrl(coverUrl)
                    val iH = if (bmp != null && bmp.width > 0) iW * bmp.height / bmp.width else iW * 0.75f
                    val imgRect = RectF(centerX - iW / 2f, y, centerX + iW / 2f, y + iH)
                    drawGrayRect(canvas, imgRect)
                    if (bmp != null && bmp.width > 0) {
                        // 按原图比例适配显示（不裁剪、不拉伸）
                        val dstRatio = imgRect.width() / imgRect.height()
                        val bmpRatio = bmp.width.toFloat() / bmp.height
                        val drawW: Float; val drawH: Float
                        // Fit inside the slot, which already has the bitmap's aspect, so the image
                        // normally fills it exactly. Otherwise the image keeps its ratio, centred
                        // horizontally and aligned to the top.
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
                        // Centring drawText at the image's left edge plus half the measured width
                        // keeps each intro line flush with the image.
                        drawText(canvas, line, imgRect.left + tp.measureText(line) / 2f, ty + 12f * s2, 11f * s2, 0xFF222222.toInt())
                        ty += 16f * s2
                    }
                    // The row advances by its tallest cell as actually drawn, not by the estimate.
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
        // Celebrity pages start at side bar number 8 and show the region band.
        return renderCardChapter(data.celebrities, "家族名人", "暂无家族名人", 8, showRegion = true)
    }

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
        // Lays cards out one per row, paginated by estimated heights. An empty list yields one
        // titled placeholder page showing emptyHint.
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
        // A card moves to the next page when it would overflow. celebCardHeight caps each card at
        // the page height, so every card fits on a page.
        for (i in items.indices) {
            val h = itemHeights[i]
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
            // The frame's height is the sum of this page's card heights, so it ends at the last
            // card.
            for (idx in group) groupHeight += itemHeights[idx]
            val bp = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.2f * sp; color = 0xFFA67B5B.toInt() }
            canvas.drawRect(cl, curTop, cr, curTop + groupHeight, bp)
            // 逐张绘制卡片内容
            for ((i, idx) in group.withIndex()) {
                val h = itemHeights[idx]
                // Each card is drawn into exactly its estimated height; drawCelebrityRow
                // ellipsizes intro text that does not fit.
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
        // No familyData produces no pages. Empty origin text with no images produces one titled
        // placeholder page numbered 9.
        val fd = data.familyData ?: return emptyList()
        val origin = fd["surnameOrigin"] as? String ?: ""
        val imagesJson = fd["surnameOriginImages"] as? String ?: "[]"
        val imageUrls = mutableListOf<String>()
        if (imagesJson.isNotEmpty() && imagesJson != "[]") {
            try {
                val type = object : TypeToken<List<String>>() {}.type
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
        // Each image is laid out at half the text width with its own aspect (0.66 without a
        // bitmap), then limited to 90% of the content height. Example with width 339.6 and a 989.6
        // px content height: a 1000×3000 image would be 1018.8 tall, so it becomes 890.7 tall and
        // 296.9 wide.
        val images = imageUrls.map { url ->
            val bm = loadBitmapFromUrl(url)
            var dw: Float; var dh: Float
            if (bm != null && bm.width > 0 && bm.height > 0) {
                dh = bm.height * imgMaxW / bm.width
            } else { dh = 0.66f * imgMaxW }
            dw = imgMaxW
            if (dh > imgMaxH) { dw = imgMaxH / dh * imgMaxW; dh = imgMaxH }
            ImgData(bm, dw, dh)
        }

        // 流式布局
        val textRemaining = origin
        // oi indexes the next image to place and ti the next character of the text.
        var oi = 0; var ti = 0
        // 记录当前页已放图片的区域
        val imgZones = mutableListOf<RectF>()
        var iter = 0

        fun goNextPage() {
            // Adds the current page, opens an untitled page with the next side bar number, and
            // resets the cursor. It also clears the image zones, which only describe the current
            // page.
            pages.add(BookPage(bmp, chapterIdx(chName), chName))
            pageNum++
            val p = newPage(false); bmp = p.first; area = p.second; canvas = Canvas(bmp)
            drawSideBarText(canvas, area, pageNum); cursorY = area.contentTop
            imgZones.clear()
        }

        // Each pass places one image or one text line, or breaks a page; the 10000 cap stops the
        // loop if neither index advances.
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
                    // An image goes below both the text cursor and the last image plus divGap.
                    // With no images, pageBot + divGap equals the content top.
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
                            // Reached only on an empty page: the image is cropped to the remaining
                            // height. An oversized image on a used page instead triggers a new
                            // page and lands here on the next pass.
                            val rr = RectF(cl, zoneTop, img.drawW + cl, zoneTop + remainH)
                            if (img.bitmap != null) {
                                // Keeps the same fraction of source rows as of display height:
                                // remainH 600 against drawH 900 keeps the top two thirds of the
                                // bitmap.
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
                    continue  // 立刻回①重算pageBot
                } else {
                    // 左边界 = max(contentLeft, 与本行重叠的图片区右边界+divGap)
                    var leftBound = cl
                    for (z in imgZones) {
                        // A zone pushes the line right when the band from cursorY to cursorY +
                        // bodyGap overlaps it vertically.
                        if (cursorY + bodyGap > z.top && cursorY < z.bottom) {
                            val afterImg = z.right + divGap
                            if (afterImg > leftBound) leftBound = afterImg
                        }
                    }
                    val maxChars = ((cr - leftBound) / charW).toInt()
                    // With fewer than two characters of room, the cursor moves down a line without
                    // using any text, so the text resumes below the image.
                    if (maxChars >= 2) {
                        val nc = Math.min(maxChars, textRemaining.length - ti)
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
                // Stops when nothing could be placed on an empty page, since breaking the page
                // again would repeat endlessly.
                if (cursorY <= area.contentTop && imgZones.isEmpty()) break  // 防空页死循环
                // ①②均未放置 → 兜底换页
                goNextPage()
            }
        }
        // The last page is always added, so the chapter has at least one page.
        pages.add(BookPage(bmp, chapterIdx(chName), chName))
        return pages
    }

    /** 源考章节：每条记录依次绘制祠堂图、墓碑图和说明文字 */
    private fun renderSourceExam(): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        val photos = data.sourcePhotos
        // No records yields one titled placeholder page numbered 10.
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
        // Entry heights are estimated with the fixed geometry and used only to group entries into
        // pages.
        val heights = photos.map { sourceEntryHeight(sourceImgW, sourceImgH, s, it) }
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
            // A FloatRef lets drawImg advance the shared cursor in place.
            val cursorY = Ref.FloatRef()
            cursorY.element = area.contentTop

            for (idx in group) {
                val photo = photos[idx]
                val url = photo["url"] as? String ?: ""; val desc = photo["description"] as? String ?: ""
                // The description may carry a tomb image URL after a marker; splitTomb separates
                // the two.
                val (descText, tombUrl) = splitTomb(desc)

                // For an empty URL, drawImg draws nothing and leaves the cursor alone, so an entry
                // without a tomb URL shows only the first image.
                drawImg(imgW, imgH, contentCenterX, cursorY, canvas, sp, url, "祠堂")
                drawImg(imgW, imgH, contentCenterX, cursorY, canvas, sp, tombUrl, "墓碑")

                // 说明文字：按图片宽度折行，左端与图片左边对齐
                if (descText.isNotEmpty()) {
                    val descSize = sp * 11.5f
                    val wrapPaint = Paint().apply { textSize = descSize }
                    val lines = wrapTextLines(descText, wrapPaint, imgW)
                    val measurePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = descSize }
                    for (line in lines) {
                        drawText(canvas, line, contentCenterX - imgW / 2f + measurePaint.measureText(line) / 2f,
                            cursorY.element + 14f * sp, descSize, 0xFF222222.toInt())
                        cursorY.element += 17f * sp
                    }
                }
                // Gap of 20 × scale between entries.
                cursorY.element += sp * 20f
            }
            pages.add(BookPage(bmp, chapterIdx("源考"), "源考")); pageNum++
        }
        return pages
    }

    /** 以 [TOMB] 分隔：前为说明文字，后为墓碑图片地址 */
    private fun splitTomb(desc: String): Pair<String,String> {
        // Example: "text[TOMB] url" yields ("text", "url"); 6 is the marker's length. Without the
        // marker, the whole trimmed description is the caption and the URL is empty.
        val idx = desc.indexOf("[TOMB]")
        if (idx < 0) return Pair(desc.trim(), "")
        return Pair(desc.substring(0, idx).trim(), desc.substring(idx+6).trim())
    }

    // ── Source exam helpers ──────────────────────────────────

    // Total height of one source exam entry: main image, optional tomb image, wrapped caption and padding
    private fun sourceEntryHeight(imgW: Float, maxH: Float, s: Float, item: Map<String, Any?>): Float {
        // Estimate: main image height (0.6 × width without a bitmap), a 16 × scale gap, the tomb
        // image plus a gap when a tomb URL exists, 17 × scale per caption line, and 24 × scale of
        // padding. Both image heights are capped at maxH.
        val url = (item["url"] as? String) ?: ""
        val desc = (item["description"] as? String) ?: ""
        val (caption, tombUrl) = splitTomb(desc)
        val bmp = loadBitmapFromUrl(url)
        val tombBmp = if (tombUrl.isNotEmpty()) loadBitmapFromUrl(tombUrl) else null
        val imgH = if (bmp != null && bmp.width > 0) (bmp.height * imgW / bmp.width).coerceAtMost(maxH) else imgW * 0.6f
        val tombH = if (tombBmp != null && tombBmp.width > 0) (tombBmp.height * imgW / tombBmp.width).coerceAtMost(maxH)
            else if (tombUrl.isNotEmpty()) imgW * 0.6f else 0f
        val lineCount = if (caption.isEmpty()) 0 else {
            val p = Paint().apply { textSize = 11.5f * s }
            wrapTextLines(caption, p, imgW).size
        }
        val gap = 16f * s
        return imgH + gap + (if (tombH > 0f) tombH + gap else 0f) + lineCount * 17f * s + s * 24f
    }

    // Draws an image centred at cx below y, followed by its caption, and advances y
    private fun drawImg(imgW: Float, maxH: Float, cx: Float, y: Ref.FloatRef, canvas: Canvas, s: Float, url: String, caption: String) {
        // Image height follows the bitmap's aspect at imgW, capped at maxH. The gray slot is drawn
        // first and the bitmap is fit inside it, top-aligned and centred; the label is centred
        // below.
        if (url.isEmpty()) return
        val bmp = loadBitmapFromUrl(url)
        val imgH = if (bmp != null && bmp.width > 0) (bmp.height * imgW / bmp.width).coerceAtMost(maxH) else imgW * 0.6f
        val rect = RectF(cx - imgW / 2f, y.element, cx + imgW / 2f, y.element + imgH)
        drawGrayRect(canvas, rect)
        if (bmp != null && bmp.width > 0) {
            val fit = minOf(rect.width() / bmp.width, rect.height() / bmp.height)
            val dw = bmp.width * fit
            val dh = bmp.height * fit
            canvas.drawBitmap(bmp, null, RectF(cx - dw / 2f, rect.top, cx + dw / 2f, rect.top + dh), null)
        }
        // The cursor ends 24 × scale below the image: 6 before the label and 18 after it.
        y.element = rect.bottom + 6f * s
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 10.5f * s
            textAlign = Paint.Align.CENTER
            color = 0xFF5A3E2B.toInt()
        }
        canvas.drawText(caption, cx, y.element + 12f * s, p)
        y.element += s * 18f
    }

    // ── Preamble pages ───────────────────────────────────────

    private fun renderFanli(): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        val raw = (data.familyData?.get("fanli") as? String) ?: ""
        // A blank fanli field falls back to DEFAULT_FANLI.
        val text = if (raw.isNotEmpty()) raw else DEFAULT_FANLI

        var (bmp, area) = newPage(showTitleBox = true)
        var canvas = Canvas(bmp)
        drawChapterTitle(canvas, area, "凡例")
        drawSideBarText(canvas, area, 11)
        var y = area.contentTop
        val fs = 12f * area.scale
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF222222.toInt(); textSize = fs }
        val charW = p.measureText("字")
        val bottom = area.contentBottom
        var pageNum = 11

        for (para in text.split("\n")) {
            // Blank lines add 0.8 × the base size, and each paragraph is followed by 0.4 ×.
            if (para.trim().isEmpty()) { y += fs * 0.8f; continue }
            // Lines of at most 12 characters with no bullet dot and no full-width colon are
            // treated as headings, drawn bold at 1.15 × size. A short rule title qualifies; a
            // bullet line does not.
            val isHeading = para.trim().length <= 12 && !para.contains("·") && !para.contains("：")
            p.typeface = if (isHeading) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            p.textSize = if (isHeading) fs * 1.15f else fs
            val lineH = p.textSize * 1.7f
            var cur = 0
            while (cur < para.length) {
                // A line that would cross the bottom closes the page and continues on an untitled
                // page numbered one higher.
                if (y + lineH > bottom) {
                    pages.add(BookPage(bmp, chapterIdx("凡例"), "凡例"))
                    pageNum++
                    val np = newPage(showTitleBox = false)
                    bmp = np.first; area = np.second; canvas = Canvas(bmp)
                    drawSideBarText(canvas, area, pageNum)
                    y = area.contentTop
                }
                // Characters per line come from the body character width, measured once at the
                // base size.
                val nChars = ((area.contentRight - area.contentLeft) / charW).toInt().coerceAtLeast(1)
                val end = (cur + nChars).coerceAtMost(para.length)
                val line = para.substring(cur, end)
                canvas.drawText(line, area.contentLeft, y + p.textSize * 0.85f, p)
                y += lineH; cur = end
            }
            y += fs * 0.4f
        }
        pages.add(BookPage(bmp, chapterIdx("凡例"), "凡例"))
        return pages
    }

    private fun renderFamilyRule(): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        val text = ((data.familyData?.get("familyRule")) as? String) ?: ""
        // A missing familyRule gives one titled placeholder page numbered 12.
        if (text.isEmpty()) {
            val (bmp, area) = newPage()
            val canvas = Canvas(bmp)
            val s = area.scale
            drawChapterTitle(canvas, area, "家风家训")
            drawSideBarText(canvas, area, 12)
            drawText(canvas, "暂无家风家训", (area.contentLeft + area.contentRight) / 2, (area.contentTop + area.contentBottom) / 2, 11f * s * 2, 0xFF999999.toInt())
            pages.add(BookPage(bmp, chapterIdx("家风家训"), "家风家训"))
            return pages
        }

        var (bmp, area) = newPage(showTitleBox = true)
        var canvas = Canvas(bmp)
        drawChapterTitle(canvas, area, "家风家训")
        drawSideBarText(canvas, area, 12)
        var y = area.contentTop
        val fs = 13f * area.scale
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF222222.toInt(); textSize = fs }
        val charW = p.measureText("字")
        val bottom = area.contentBottom
        var pageNum = 12

        for (para in text.split("\n")) {
            if (para.trim().isEmpty()) { y += fs * 0.8f; continue }
            // Heading detection: at most 12 characters and no full-width comma, full stop or
            // colon. Headings are bold at 1.2 × size, with a line height of 1.8 × the chosen size.
            val isHeading = para.trim().length <= 12 && !para.contains("，") && !para.contains("。") && !para.contains("：")
            p.typeface = if (isHeading) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            p.textSize = if (isHeading) fs * 1.2f else fs
            val lineH = p.textSize * 1.8f
            var cur = 0
            while (cur < para.length) {
                if (y + lineH > bottom) {
                    pages.add(BookPage(bmp, chapterIdx("家风家训"), "家风家训"))
                    pageNum++
                    val np = newPage(showTitleBox = false)
                    bmp = np.first; area = np.second; canvas = Canvas(bmp)
                    drawSideBarText(canvas, area, pageNum)
                    y = area.contentTop
                }
                val nChars = ((area.contentRight - area.contentLeft) / charW).toInt().coerceAtLeast(1)
                val end = (cur + nChars).coerceAtMost(para.length)
                val line = para.substring(cur, end)
                canvas.drawText(line, area.contentLeft, y + p.textSize * 0.85f, p)
                y += lineH; cur = end
            }
            y += fs * 0.4f
        }
        pages.add(BookPage(bmp, chapterIdx("家风家训"), "家风家训"))
        return pages
    }

    private fun renderGenerations(): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        val gens = data.generations
        if (gens.isEmpty()) {
            val (bmp, area) = newPage()
            val canvas = Canvas(bmp)
            val s = area.scale
            drawChapterTitle(canvas, area, "班辈表")
            drawSideBarText(canvas, area, 13)
            drawText(canvas, "暂无班辈信息", (area.contentLeft + area.contentRight) / 2, (area.contentTop + area.contentBottom) / 2, 11f * s * 2, 0xFF999999.toInt())
            pages.add(BookPage(bmp, chapterIdx("班辈表"), "班辈表"))
            return pages
        }

        // Sorted by seqNo; entries without one sort first as 0.
        val sorted = gens.sortedBy { (it["seqNo"] as? Double)?.toInt() ?: 0 }

        var pageNum = 13
        // This page is only measured to size the grid; its bitmap is not used.
        val gridP = newPage()
        val gridArea = gridP.second
        val s = gridArea.scale

        val colWidth = 20f * s
        val rowHeight = 24f * s
        val columnsPerLine = 3
        // Rows per column come from the titled page's content height. With 989.6 px at scale 1.5,
        // 989.6 / 36 gives 27 rows and 81 generations per page.
        val linesPerPage = ((gridArea.contentBottom - gridArea.contentTop) / rowHeight).toInt().coerceAtLeast(1)
        val genPerPage = linesPerPage * columnsPerLine

        sorted.chunked(genPerPage).forEachIndexed { pageIdx, chunk ->
            val withTitle = pageIdx == 0
            val (bmp, area) = newPage(showTitleBox = withTitle)
            val canvas = Canvas(bmp)
            val sc = area.scale
            if (withTitle) drawChapterTitle(canvas, area, "班辈表")
            drawSideBarText(canvas, area, pageNum)

            val colStartX = area.contentLeft
            val colEndX = area.contentRight
            val lineStartY = area.contentTop
            val lineEndY = area.contentBottom
            val totalContentW = colEndX - colStartX
            // colWidth is the gutter, so the three columns share the width left after two gutters.
            val colW = (totalContentW - colWidth * 2) / columnsPerLine

            val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFA67B5B.toInt(); style = Paint.Style.STROKE; strokeWidth = 1f * sc }
            // Each separator sits in the middle of its gutter.
            for (c in 1 until columnsPerLine) { val x = colStartX + colW * c + colWidth * c - colWidth / 2; canvas.drawLine(x, lineStartY, x, lineEndY, linePaint) }

            val numP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF222222.toInt(); textSize = 13f * sc }
            val nameP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF222222.toInt(); textSize = 13f * sc }

            chunk.forEachIndexed { idx, item ->
                val lineIdx = idx / linesPerPage
                // Fill is column-first: with 27 rows, entry 30 lands in column 1, row 3.
                val rowIdx = idx % linesPerPage
                val rx = colStartX + (colW + colWidth) * lineIdx
                val ry = lineStartY + rowIdx * rowHeight
                val seqNo = (item["seqNo"] as? Double)?.toInt() ?: 0
                val genName = (item["generationName"] as? String) ?: ""
                canvas.drawText("${numToChineseSmall(seqNo)}世", rx + 6f * sc, ry + 16f * sc, numP)
                // The generation name starts 55% across the column; a blank one prints dashes.
                canvas.drawText(if (genName.isEmpty()) "---" else genName, rx + colW * 0.55f, ry + 16f * sc, nameP)
            }
            pages.add(BookPage(bmp, chapterIdx("班辈表"), "班辈表"))
            pageNum++
        }
        return pages
    }

    /**
     * 世系图：每个成员（及其配偶）各占一行，按每页可容纳的行数分页；第一页带章节标题。
     */
    private fun renderFamilyTree(): List<BookPage> {
        val pages = mutableListOf<BookPage>()
        val memberTree = data.memberTree

        // An empty tree gives one titled placeholder page numbered 14.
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
        // memberMap maps ids, spouses' included, to names for the relation text. fatherToChildren
        // groups children by positive fatherId for the marriage line.
        val fatherToChildren = mutableMapOf<Long, MutableList<Triple<Long, String, Int>>>() // fatherId -> [(id, name, gender)]
        for (node in memberTree) {
            val members = node["members"] as? List<Map<String, Any?>> ?: continue
            for (m in members) {
                val id = (m["id"] as? Double)?.toLong() ?: 0L
                val name = m["name"] as? String ?: ""
                val fatherId = (m["fatherId"] as? Double)?.toLong() ?: 0L
                val gender = (m["gender"] as? Double)?.toInt() ?: 1
                memberMap[id] = name
                // Only positive father ids are recorded; 0 marks a root member.
                if (fatherId > 0) {
                    fatherToChildren.getOrPut(fatherId) { mutableListOf() }.add(Triple(id, name, gender))
                }
                @Suppress("UNCHECKED_CAST")
                val spouse = m["spouse"] as? Map<String, Any?>
                if (spouse != null) {
                    val sid = (spouse["id"] as? Double)?.toLong() ?: 0L
                    val sname = spouse["name"] as? String ?: ""
                    memberMap[sid] = sname
                }
            }
        }

        // 2. 构建完整成员行列表（含配偶独立成行）
        val entries = mutableListOf<TreeRow>()
        // Second pass: one row per member, followed immediately by a row for the spouse if
        // present, so each spouse follows the member in page order.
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
                // Member rows carry the spouse's name; spouse rows carry the member's name as
                // mainName and fatherId 0.
                entries.add(TreeRow(id, name, gender, generation, genName, avatar, fatherId, false, "", spouseName, intro))
                // 配偶独立成行
                if (spouse != null) {
                    val sid = (spouse["id"] as? Double)?.toLong() ?: 0L
                    val sname = spouse["name"] as? String ?: ""
                    // Spouse gender defaults to 2 and member gender to 1.
                    val sgender = (spouse["gender"] as? Double)?.toInt() ?: 2
                    val savatar = spouse["avatar"] as? String
                    val sintro = spouse["intro"] as? String ?: ""
                    entries.add(TreeRow(sid, sname, sgender, generation, genName, savatar, 0L, true, name, "", sintro))
                }
            }
        }

        // 3. 计算每页可容纳行数
        // 预生成临时页获取正确的 contentTop 然后回收
        val (tmpBmp1, tmpArea1) = newPage(showTitleBox = true)
        // Two scratch pages measure the content height with and without the title box; both are
        // recycled once measured.
        val (tmpBmp2, tmpArea2) = newPage(showTitleBox = false)
        val S = tmpArea1.scale
        val rowH = 140f * S
        val contentH1 = tmpArea1.contentBottom - tmpArea1.contentTop
        val contentH2 = tmpArea2.contentBottom - tmpArea2.contentTop
        val margin = 6f * S
        // With 990 px of content at scale 1.5, rows are 210 px plus a 9 px margin, so 990 / 219
        // gives 4 rows per page.
        val fr = maxOf((contentH1 / (rowH + margin)).toInt(), 1)
        val so = maxOf((contentH2 / (rowH + margin)).toInt(), 1)
        tmpBmp1.recycle()
        tmpBmp2.recycle()

        // 4. 分页
        val pageChunks = mutableListOf<List<TreeRow>>()
        var idx = 0
        var isFirst = true
        // The first page uses the titled capacity fr; later pages use so.
        while (idx < entries.size) {
            val cap = if (isFirst) fr else so
            val end = minOf(idx + cap, entries.size)
            pageChunks.add(entries.subList(idx, end).toList())
            idx = end
            isFirst = false
        }

        // 5. 生成每页
        var pageNo = 0
        for (pageMembers in pageChunks) {
            val showTitle = (pageNo == 0)  // ★ 第一页显示标题
            for (row in pageMembers) {
                // Records the 0-based page for every row id, spouses included.
                // buildGenerationIndexBlocks reads this map, so the index must be built after this
                // chapter renders. A repeated id keeps its last page.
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
                // Rows are stacked at a fixed height plus the margin.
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
        // A missing postscript gives one titled placeholder page numbered 15.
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
                val lineH = p.textSize * 1.8f

                var pi = 0
                while (pi < line.length) {
                    // A line that would cross the bottom adds the page, opens an untitled one with
                    // the next number, and continues there.
                    if (y + lineH > contentBottom) {
                        pages.add(BookPage(bmp, chapterIdx("后记"), "后记")); pg++
                        val (nb, na) = newPage(showTitleBox = false)
                        bmp = nb
                        area = na
                        canvas = Canvas(bmp)
                        drawSideBarText(canvas, area, pg)
                        y = area.contentTop
                    }
                    // Characters per line come from the width of one CJK character at the base
                    // size, measured once before the loop.
                    val cpl = maxOf(((area.contentRight - area.contentLeft) / charW).toInt(), 1)
                    val piEnd = minOf(pi + cpl, line.length)
                    val chunk = line.substring(pi, piEnd)
                    canvas.drawText(chunk, area.contentLeft, y + p.textSize * 0.85f, p)
                    y += lineH
                    pi = piEnd
                }
                gapFactor = 0.4f
            }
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
        // The marriage line appears only on member rows with gender 1 whose buildMarriageText
        // result is not empty.
        val hasSp = !row.isSpouse && row.gender == 1 && spouseStr.isNotEmpty()
        val hasIn = row.intro.isNotEmpty()
        val lineGap = rowH * 0.18f

        // 右侧分隔线：首行下方一条，婚姻与简介都有时再加一条
        val rightRuleY = top + rowH * relY
        val rightRule2Y = rightRuleY + lineGap
        canvas.drawLine(col1, rightRuleY, R, rightRuleY, borderPaint)
        // The second right-hand rule is drawn only when both the marriage line and the intro are
        // present.
        if (hasSp && hasIn) canvas.drawLine(col1, rightRule2Y, R, rightRule2Y, borderPaint)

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
        // Shrinks the name by 10% steps until it fits 92% of the left column, stopping at 8 px or
        // after 30 steps.
        while (nl++ < 30 && nfs > 8f && nameP.measureText(row.name) > nameMaxW) { nfs *= 0.9f; nameP.textSize = nfs }
        canvas.drawText(row.name, nameCX, top + rowH * nameY * 0.68f, nameP)

        // 关系（主姓名下方）
        val relTxt = when {
            // Spouse rows read as the member's name plus a wife or husband label. Children read as
            // the father's name plus a daughter or son label. A row with neither is the founding
            // ancestor.
            row.isSpouse -> if (row.gender == 2) "${row.mainName} 妻" else "${row.mainName} 夫"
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
        // Avatar side: the avatar band less 10 × scale, limited by the column width less 24 ×
        // scale. With rowH 210, scale 1.5 and a 190.2 px column this is min(85.8, 154.2) = 85.8.
        val aSz = minOf(rowCapH - capPad, col1W - 24f * S)
        val aX = nameCX - aSz / 2f
        val aY = leftRowBot + (rowCapH - aSz) / 2f   // 在左列下部区域垂直居中
        val aR = RectF(aX, aY, aX + aSz, aY + aSz)

        // A missing or failed avatar is replaced by a circle showing the first character of the
        // name.
        if (!row.avatar.isNullOrEmpty()) {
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
        val generationText = "第 ${numToChineseSmall(row.generation)} 世"
        canvas.drawText(generationText, rtx, rty, rightP)
        // 班辈与第X世同一行，用第X世文字长度定位
        if (row.generationName.isNotEmpty()) {
            val generationTextW = rightP.measureText(generationText)
            // The generation name starts one name-size gap after the end of the generation text.
            val generationNameX = generationTextW + namePx + rtx
            canvas.drawText("班辈：${row.generationName}", generationNameX, rty, rightP)
        }

        // ★ 婚姻行（单行，位于首行分隔线下方）
        if (hasSp) {
            val spP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF222222.toInt(); textSize = relPx }
            val spouseY = rightRuleY + lineGap * 0.72f
            val vPad = 20f * S
            drawSingleLineEllipsize(canvas, spouseStr, rtx, spouseY, R - col1 - vPad, spP)
        }

        // ★ 简介（有婚姻行时位于其下方）
        if (hasIn) {
            // The intro starts one text size below the first rule, or below the marriage band when
            // present. It is boxed to the right column width less 20 × scale.
            val iy = rightRuleY + (if (hasSp) lineGap else 0f) + rightPx
            val iw = R - col1 - 20f * S
            val ih = rowH - rowH * relY - (if (hasSp) lineGap else 0f) - capPad
            drawMultilineInBox(canvas, "简介：${row.intro}", rtx, iy, iw, ih, relPx, 0xFF222222.toInt())
        }
    }

    private fun buildMarriageText(
        row: TreeRow,
        fatherToChildren: Map<Long, List<Triple<Long, String, Int>>>
    ): String {
        var result = ""
        if (row.spouseName.isNotEmpty()) {
            // A spouse name already ending in 氏 is kept as is; otherwise only its first character
            // is kept and 氏 is appended.
            val sp = if (row.spouseName.endsWith("氏")) row.spouseName else row.spouseName.take(1) + "氏"
            result += "娶妻 ${sp}，"
        }
        // 子女 = children whose parentId == this.id, role 1 = 子, role 2 = 女
        val myChildren = fatherToChildren[row.id] ?: emptyList()
        // Children come from fatherToChildren keyed by this row's id, so only members recorded as
        // a father get children listed. Gender 1 counts as a son and 2 as a daughter; other values
        // are left out. Two sons give a count of 2 and their names joined with 、.
        val sons = myChildren.filter { it.third == 1 }
        val daughters = myChildren.filter { it.third == 2 }
        if (sons.isNotEmpty()) {
            result += "生${sons.size}子：${sons.joinToString("、") { it.second }}。"
        }
        if (daughters.isNotEmpty()) {
            result += "生${daughters.size}女：${daughters.joinToString("、") { it.second }}。"
        }
        return result
    }

    // Draws text on one line, cutting it and appending "…" when it is wider than maxW
    private fun drawSingleLineEllipsize(canvas: Canvas, text: String, x: Float, y: Float, maxW: Float, paint: Paint) {
        if (paint.measureText(text) <= maxW) {
            canvas.drawText(text, x, y, paint)
            return
        }
        // Shortens from the end until the text plus an ellipsis fits, keeping at least one
        // character.
        var len = text.length
        while (len > 1) {
            if (paint.measureText(text.substring(0, len) + "…") <= maxW) break
            len--
        }
        canvas.drawText(text.substring(0, len) + "…", x, y, paint)
    }

    // Source cell: image in the top 72%, wrapped description below
    private fun drawSourceCell(canvas: Canvas, item: Map<String, Any?>, left: Float, top: Float, right: Float, bottom: Float, s: Float, borderPaint: Paint) {
        // Frames the cell and fills its top 72% with the image stretched to the box, or a gray
        // placeholder. Below, the description is wrapped by character count, and the last visible
        // line ends in an ellipsis when text remains.
        canvas.drawRect(left, top, right, bottom, borderPaint)
        val cellW = right - left
        val cellH = bottom - top
        val imgH = 0.72f * cellH
        val url = item["url"] as? String ?: ""
        val desc = item["description"] as? String ?: ""
        val imgBottom = top + imgH
        val imgRect = RectF(left, top, right, imgBottom)
        val bmp = if (url.isNotEmpty()) loadBitmapFromUrl(url) else null
        if (bmp != null) canvas.drawBitmap(bmp, null, imgRect, null) else drawGrayRect(canvas, imgRect)
        val textH = cellH - imgH
        canvas.drawLine(left, imgBottom, right, imgBottom, borderPaint)
        if (desc.isNotEmpty()) {
            val tp = Paint(Paint.ANTI_ALIAS_FLAG)
            tp.color = 0xFF222222.toInt()
            val fs = 10f * s
            tp.textSize = fs
            val charsPerLine = ((cellW - 12f * s) / tp.measureText("字")).toInt().coerceAtLeast(1)
            val lineH = fs * 1.5f
            // Lines that fit the text band: with cellH 200 at scale 1 the band is 56 px, and (56 −
            // 8) / 15 gives 3 lines.
            val maxLines = ((textH - 8f * s).toInt() / lineH).toInt().coerceAtLeast(1)
            var line = 0
            var start = 0
            while (start < desc.length && line < maxLines) {
                val end = minOf(start + charsPerLine, desc.length)
                var chunk = desc.substring(start, end)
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
        // The left column is 28% of the row width, with a 42 × scale name band above a square
        // cover.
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
        // Square cover side: the smallest of the cover band less 12 × scale, the column less 20 ×
        // scale, and 90 × scale, the first two floored at 20 × scale. At scale 1.5 with rowH 195
        // and a 190.2 px column: min(114, 160.2, 135) = 114.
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
        val regionH = if (showRegion) 30f * s else 0f
        // With showRegion, the right column gets a 30 × scale band for the native-place line;
        // otherwise the intro starts at the row top.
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
        // The intro box takes what remains of the row, but at least one line.
        val boxH = (rowH - regionH - topPad).coerceAtLeast(lineH)
        val labelX = divX + pad
        val textX = labelPaint.measureText("简介：") + labelX
        val boxW = (right - textX - pad).coerceAtLeast(minSize)
        val textY = topPad + introTop
        canvas.drawText("简介：", labelX, lineH + textY - 0.3f * fs, labelPaint)
        drawMultilineEllipsis(canvas, intro, textX, textY, boxW, boxH, fs)
    }

    // Wraps text by a fixed number of characters per line; the last visible line ends with "…" if text remains
    private fun drawMultilineEllipsis(canvas: Canvas, text: String, startX: Float, startY: Float, maxW: Float, maxH: Float, textSize: Float) {
        if (text.isEmpty()) return
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.textSize = textSize
        p.color = 0xFF222222.toInt()
        // Each line holds a fixed number of characters based on the width of one CJK character.
        // The box holds maxH / (1.5 × size) lines, at least one.
        val charsPerLine = (maxW / p.measureText("字")).toInt().coerceAtLeast(1)
        val lineH = 1.5f * textSize
        val maxLines = (maxH / lineH).toInt().coerceAtLeast(1)
        var line = 0
        var start = 0
        while (start < text.length && line < maxLines) {
            val end = minOf(start + charsPerLine, text.length)
            var chunk = text.substring(start, end)
            // When text remains after the last visible line, that line's final character is
            // replaced by an ellipsis.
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
        // amount must be a string; any other type prints an empty amount.
        val name = item["name"] as? String ?: ""; val amt = item["amount"] as? String ?: ""; val url = item["coverUrl"] as? String ?: ""
        // Square image with side cardH − 16 × scale, inset 8 × scale; with cardH 120 at scale 1 it
        // is 104 px.
        val imgSize = cardH - 16*s
        val imgL = left + 8*s; val imgT = topY + 8*s
        val imgRect = RectF(imgL, imgT, imgL+imgSize, imgT+imgSize)
        if (url.isNotEmpty()) { val bmp = loadBitmapFromUrl(url); if(bmp!=null)canvas.drawBitmap(bmp,null,imgRect,null) else canvas.drawRect(imgRect, Paint().apply{color=0xFFE0E0E0.toInt();style=Paint.Style.FILL}) }
        else canvas.drawRect(imgRect, Paint().apply{color=0xFFE0E0E0.toInt();style=Paint.Style.FILL})
        val np = Paint(Paint.ANTI_ALIAS_FLAG).apply{color=0xFF222222.toInt();textSize=14f*s;textAlign=Paint.Align.CENTER;typeface=android.graphics.Typeface.DEFAULT_BOLD}
        // The name is centred 20 × scale left of the row middle, and the amount is right-aligned
        // 12 × scale from the right edge; both sit on a baseline 62% down the row.
        canvas.drawText(name, (left+right)/2f-20*s, topY+cardH*0.62f, np)
        val ap = Paint(Paint.ANTI_ALIAS_FLAG).apply{color=0xFF222222.toInt();textSize=13f*s;textAlign=Paint.Align.RIGHT}
        canvas.drawText("捐献：$amt 元", right-12*s, topY+cardH*0.62f, ap)
    }

    // Committee
    private fun Any?.toIdLong(): Long = when (this) { is Long -> this; is Int -> this.toLong(); is Double -> this.toLong(); is Float -> this.toLong(); is String -> this.trim().toLongOrNull() ?: 0L; else -> 0L }

    // Grid cell renderer for committee: name + role + avatar filling cell
    private fun drawCommitteeGridCell(canvas: Canvas, m: Map<String, Any?>, left: Float, right: Float, topY: Float, cellH: Float, s: Float): RectF {
        // Role defaults to 2 when absent. Codes 1, 2 and 3 have their own labels, and any other
        // code prints the generic member label.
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
        // The avatar square takes the smaller of the remaining width and height, at least 20 ×
        // scale, below the 48 × scale name and role lines.
        val avSize = minOf(availH, availW).coerceAtLeast(20f*s)
        val avRect = RectF(midX-avSize/2f, avTopY, midX+avSize/2f, avTopY+avSize)
        val bmp = if(avatarUrl.isNotEmpty()) loadBitmapFromUrl(avatarUrl) else null
        // A loaded avatar is fit inside the square over a gray box and centred. Without one, a
        // default circle with the name's first character is drawn. The square is returned as the
        // tap area.
        if(bmp!=null){drawGrayRect(canvas,avRect);val bw=bmp.width.toFloat();val bh=bmp.height.toFloat();if(bw>0f&&bh>0f){val sc=minOf(avRect.width()/bw,avRect.height()/bh);val w=bw*sc/2f;val h=bh*sc/2f;canvas.drawBitmap(bmp,null,RectF(avRect.centerX()-w,avRect.centerY()-h,avRect.centerX()+w,avRect.centerY()+h),null)}}
        else drawDefaultAvatar(canvas,avRect,name,s)
        return RectF(avRect)
    }

    // Card content renderer for committee
    private fun drawCommitteeCardContent(canvas: Canvas, m: Map<String, Any?>, left: Float, right: Float, topY: Float, cardH: Float, s: Float) {
        val cardW = right - left
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color=0xFFA67B5B.toInt(); style=Paint.Style.STROKE; strokeWidth=1.2f*s }
        // The left column holds the name and role bands; on the right, the role band's height also
        // sets the 籍贯 band.
        val nameBandH=cardH*0.30f; val leftColW= cardW*0.26f; val roleBandH=cardH*0.22f
        // Card rules: the left column is 26% of the width, with a name band 30% and a role band
        // 22% of the height. The right column's first band is also 22% tall.
        canvas.drawLine(left+leftColW,topY,left+leftColW,topY+cardH,linePaint); canvas.drawLine(left,topY+nameBandH,left+leftColW,topY+nameBandH,linePaint)
        canvas.drawLine(left,topY+nameBandH+roleBandH,left+leftColW,topY+nameBandH+roleBandH,linePaint); canvas.drawLine(left+leftColW,topY+roleBandH,right,topY+roleBandH,linePaint)
        // Name
        val np = Paint(Paint.ANTI_ALIAS_FLAG).apply { color=0xFF222222.toInt(); textSize=16f*s; textAlign=Paint.Align.CENTER; typeface=android.graphics.Typeface.DEFAULT_BOLD }
        canvas.drawText(m["name"] as? String ?: "", (left+(left+leftColW))/2f, topY+nameBandH*0.68f, np)
        // Role
        val role = (m["role"] as? Double)?.toInt() ?: 2
        val roleText = when(role){1->"发起人";2->"会长";3->"副会长";else->"成员"}
        val rp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color=0xFF5A3E2B.toInt(); textSize=11f*s; textAlign=Paint.Align.CENTER }
        canvas.drawText(roleText, (left+(left+leftColW))/2f, topY+nameBandH+roleBandH*0.68f, rp)
        // Avatar
        val contentH = cardH - nameBandH - roleBandH; val imgUrl = m["avatar"] as? String ?: ""
        // The avatar square is centred in the left column's lower band, limited by that band less
        // 16 × scale and by the column less 24 × scale.
        val imgS = minOf(contentH - 16f*s, leftColW - 24f*s); val imgX = (left+(left+leftColW))/2f - imgS/2f; val imgY = (contentH-imgS)/2f + (topY+nameBandH+roleBandH)
        val imgR = RectF(imgX,imgY,imgX+imgS,imgY+imgS)
        if(imgUrl.isNotEmpty()){val b=loadBitmapFromUrl(imgUrl);if(b!=null)canvas.drawBitmap(b,null,imgR,null);else drawDefaultAvatar(canvas,imgR,m["name"] as? String ?: "",s)}
        else drawDefaultAvatar(canvas,imgR,m["name"] as? String ?: "",s)
        // Info
        val ip = Paint(Paint.ANTI_ALIAS_FLAG).apply { color=0xFF5A3E2B.toInt(); textSize=11f*s }
        val vp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color=0xFF222222.toInt(); textSize=11f*s }
        // Native place falls back from nativePlace to region, and the intro from intro to
        // description.
        val region = m["nativePlace"] as? String ?: m["region"] as? String ?: ""
        canvas.drawText("籍贯：", left+leftColW+12f*s, topY+roleBandH*0.55f, ip); canvas.drawText(region, left+leftColW+12f*s+ip.measureText("籍贯："), topY+roleBandH*0.55f, vp)
        val intro = m["intro"] as? String ?: m["description"] as? String ?: ""
        canvas.drawText("简介：", left+leftColW+12f*s, topY+roleBandH+20f*s, ip)
        val introX = left+leftColW+12f*s+ip.measureText("简介：")
        drawMultilineInBox(canvas, intro, introX, topY+roleBandH+8f*s, right-introX-12f*s, cardH-roleBandH-12f*s, 11f*s, 0xFF222222.toInt())
    }

    // ── 默认头像圆 ───────────────────────────────────────────────
    private fun drawDefaultAvatar(canvas: Canvas, rect: RectF, name: String, s: Float) {
        val cx = (rect.left + rect.right) / 2f
        val cy = (rect.top + rect.bottom) / 2f
        // The circle's radius is half the shorter side. The name's first character is drawn at 0.9
        // × radius; an empty name draws no character.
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
        // Lines are 1.5 × the text size: maxH 100 at size 16.5 gives 24.75 px lines and 4 lines,
        // and at least one line even for a tiny box.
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
            // The bitmap is stretched into the box without keeping its aspect.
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
        // Text runs downward without a height limit, at 1.6 × size per line.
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
        // Zero and negatives give an empty string, values from 100 up fall back to Arabic digits,
        // and 1 to 9 map through CN_NUMBERS.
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
        // Splits on -, / or . and needs three integer parts. A value with a time after the day has
        // a third part that is not an integer, so the input is returned unchanged, as it is with
        // fewer than three parts.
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
            // unitIdx is the digit's place counted from the right. A run of zero digits adds a
            // single zero character, and only after something has already been written.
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
        // Each digit of the year is mapped separately through CN_NUMBERS, so no place values are
        // written.
        for (ch in y.toString()) sb.append(CN_NUMBERS[ch - '0'])
        return sb.toString()
    }

    /**
     * Months below 10 use the CN_NUMBERS digit; values above 12 stay in Arabic digits.
     */
    private fun monthCn(m: Int): String = when (m) {
        10 -> "" ; 11 -> "" ; 12 -> ""
        else -> if (m < 10) "" + CN_NUMBERS[m] else "$m"
    }

    /**
     * Days of 30 and above stay in Arabic digits; zero and negatives give an empty string.
     */
    private fun dayCn(d: Int): String = when {
        d <= 0 -> ""
        d < 10 -> "" + CN_NUMBERS[d]
        d == 10 -> ""
        d < 20 -> "" + CN_NUMBERS[d - 10]
        d < 30 -> "${if (d == 20) "" else CN_NUMBERS[d - 20].toString()}"
        else -> "$d"
    }

    // ── 竖排文字总高度 ────────────────────────────────────────────
    private fun drawVerticalTextCenteredTotalHeight(textLen: Int, lineSpacing: Float) =
        (textLen - 1) * lineSpacing * 1.15f + lineSpacing

    /**
     * A content box in page pixels plus the layout scale, as returned by pageContentGeometry for
     * estimates made before a page exists.
     */
    private data class ContentGeom(val left: Float, val top: Float, val right: Float, val bottom: Float, val scale: Float)


    // ── 数据模型 ──────────────────────────────────────────────────
    private data class TreeRow(
        val id: Long, val name: String, val gender: Int, val generation: Int,
        val generationName: String, val avatar: String?, val fatherId: Long,
        val isSpouse: Boolean, val mainName: String, val spouseName: String, val intro: String
    )
}
