package com.obdavia.jiapu.book

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.LruCache
import androidx.core.content.res.ResourcesCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obdavia.jiapu.R
import com.obdavia.jiapu.util.PrefaceBlocks
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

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
        const val PAGE_W = 900;
        const val PAGE_H = 1274

        /** 默认凡例文本 */
        val DEFAULT_FANLI = "入谱规则\n\n凡X氏本族成员，无论男女，皆应入谱。女性详载婚配（夫名、籍贯），男性详载生卒、配偶（妻之娘家、闺名）。\n\n· 纪年：古代采用年号纪年（附公元对照），当代采用公历。\n· 书写原则：遵循\"生不立传\"原则，在世者只记事略，不作盖棺定论；已故先贤立传表彰。\n\n收录人物志与艺文规则\n\n先祖传略\n· 选录家族中品德高尚、为国为民、或对家族有重大贡献的先祖，撰写传记。\n\n当代名人录\n· 政界：科级以上干部。\n· 学界：硕士以上学历、副教授以上职称。\n· 军界：营级以上军官。\n· 工商界：有突出贡献的企业家。\n· 道德模范：市级以上表彰的孝子贤媳。\n\n艺文\n· 收录族人创作的诗词、文章、书画作品。也收录名人赠予蒋氏家族的寿序、墓志铭等。"
    }

    /** 世索引中的一个分块：标题及其条目 */
    private class GenIdxBlock(val title: String, val items: List<GenIdxItem>)

    // 图片缓存上限：最大内存的 1/8，限制在 16MB~64MB 之间
    private val maxCacheBytes = (Runtime.getRuntime().maxMemory() / 8L).toInt()
        .coerceIn(16 * 1024 * 1024, 64 * 1024 * 1024)
    private val bitmapCache = object : LruCache<String, Bitmap>(maxCacheBytes) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    private val memberPageInChapter = mutableMapOf<Long, Int>()
    private val maxImageSize = 500
    /**
     * If the font fails to load, it stays null and text is drawn in the default face.
     */
    private val maobiTypeface: Typeface? = try {
        ResourcesCompat.getFont(context, R.font.maobi)
    } catch (e: Exception) {
        null
    }
    private val drawer = BookPageDrawer(
        loadDrawable(R.drawable.corner_tl),
        loadDrawable(R.drawable.corner_tr),
        loadDrawable(R.drawable.corner_bl),
        loadDrawable(R.drawable.corner_br)
    )
    private val lastCommitteePhotoRect = RectF()

    /**
     * An unknown name maps to 0 rather than −1.
     */
    private fun chapterIdx(name: String): Int = CHAPTERS.indexOf(name).coerceAtLeast(0)

    private fun loadDrawable(resId: Int): Bitmap? =
        try {
            BitmapFactory.decodeResource(context.resources, resId)
        } catch (e: Exception) {
            null
        }

    // ---- Renderers ----

    /** 渲染全书：先渲染各章，再回填目录与世索引的页码，最后统一重印页码 */
    fun renderAllProgressive(): List<BookPage> {
        preloadImages()
        // ── 第一遍：按正文渲染各章（目录、世索引先占位）──
        val chapterPages = mutableMapOf<String, List<BookPage>>()
        for (name in CHAPTERS) {
            if (name == "目录" || name == "世索引") {
                chapterPages[name] = emptyList(); continue
            }
            chapterPages[name] = renderChapterByName(name)
        }
        // ── 世索引分栏（供计算世索引页数）──
        val sysCols = buildGenerationIndexColumns()
        // The index page count has to be known before start pages exist.
        // renderGenerationIndexWithTaps must then produce exactly sysPages pages from the same
        // columns.
        val sysPages = generationIndexPageCount(sysCols)
        // ── 第二遍：计算每章起始页码（封页不计）──
        val startMap = mutableMapOf<String, Int>()
        var cur = 1
        for (name in CHAPTERS) {
            if (name == "封页") continue
            startMap[name] = cur
            // The catalog is counted as exactly one page here. If renderCatalogWithPages returns
            // more, every later start page printed in the catalog and the index is off by the
            // extra count.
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
        for (name in CHAPTERS) {
            allPages.addAll(chapterPages[name] ?: emptyList())
        }
        // ── 第三遍：从第二页起连续递增回填页码（首页不印）──
        var pageNum = 1
        // Page numbers start at 1 on the second page, so the first page is never stamped. startMap
        // also starts at 1 and skips "封页", so the two only agree while that chapter is a single
        // page placed first.
        for (i in 1 until allPages.size) {
            // This draws into the finished page bitmap in place. Those bitmaps come from
            // createBitmap and are mutable.
            fixPageNumber(allPages[i].bitmap, pageNum)
            pageNum++
        }
        return allPages
    }

    /** 在页面底部清除旧页码并重印正确页码 */
    private fun fixPageNumber(bmp: Bitmap, pageNum: Int) {
        val canvas = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // 白色遮盖旧页码区域
        p.color = Color.WHITE
        p.style = Paint.Style.FILL
        // These are absolute pixels tied to PAGE_W × PAGE_H. The new number's x, 826.64, is the
        // middle of this box: (804.71 + 848.57) / 2.
        canvas.drawRect(804.70593f, 1059.7572f, 848.5714f, 1233.1597f, p)
        // 正确页码深棕色字
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = -10863061; textAlign = Paint.Align.CENTER
        }
        tp.textSize = 30.252102f
        canvas.drawText("$pageNum", 826.6387f, 1159.6937f, tp)
    }

    /**
     * Called alone, "目录" and "世索引" come back empty. Only renderAllProgressive fills them.
     */
    fun renderChapter(name: String): List<BookPage> = renderChapterByName(name)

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
        val urls = mutableSetOf<String>()
        // 照片
        for (member in data.photos) {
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
            val url = (m["coverUrl"] as? String) ?: continue
            urls.add(url)
        }
        for (m in data.contributions2) {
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
            // avatar wins over coverUrl, and an empty value is not queued.
            val url = (m["avatar"] as? String) ?: (m["coverUrl"] as? String) ?: ""
            if (url.isNotEmpty()) urls.add(url)
        }
        // 序言中的图片
        for (p in data.prefaces) {
            val html = p["content"] as? String ?: continue
            urls.addAll(PrefaceBlocks.imageUrls(html))
        }
        // 姓氏源流图片
        val surnameImagesJson = data.familyData?.get("surnameOriginImages") as? String
        // The literal "[]" skips parsing. Malformed JSON is ignored, so no images are added from
        // it.
        if (!surnameImagesJson.isNullOrEmpty() && surnameImagesJson != "[]") {
            try {
                val type = object : TypeToken<List<String>>() {}.type
                val urls2: List<String> = Gson().fromJson(surnameImagesJson, type)
                urls.addAll(urls2)
            } catch (_: Exception) {}
        }
        // 编委会
        val committeeList = data.familyData?.get("committeeList") as? List<Map<String, Any>>
        if (committeeList != null) {
            for (m in committeeList) {
                val url = m["avatar"] as? String ?: continue
                if (url.isNotEmpty()) urls.add(url)
            }
        }

        if (urls.isEmpty()) return
        // urls is a Set, so a URL shared by several records is fetched once. The returned bitmaps
        // are not kept here.
        val executor = Executors.newFixedThreadPool(3)
        try {
            val futures = urls.map { url ->
                executor.submit(Callable { loadBitmapFromUrl(url) })
            }
            futures.forEach { f ->
                try { f.get(20, TimeUnit.SECONDS) } catch (_: Exception) {}
            }
        } finally {
            // shutdown does not interrupt tasks that outlived their timeout; they keep running in
            // the background.
            executor.shutdown()
        }
    }

    private fun newPage(showTitleBox: Boolean = true): Pair<Bitmap, BookPageDrawer.DrawArea> {
        // RGB_565 uses 2 bytes per pixel and has no alpha, so one page is 900 × 1274 × 2 =
        // 2,293,200 bytes.
        val bitmap = Bitmap.createBitmap(PAGE_W, PAGE_H, Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val area = drawer.draw(canvas, PAGE_W.toFloat(), PAGE_H.toFloat(), showTitleBox)
        return Pair(bitmap, area)
    }

    /** 竖排文字（无缩放，显示字体原始大小） */
    private fun drawVerticalText(
        canvas: Canvas, text: String, cx: Float,
        cy: Float, size: Float, color: Int, typeface: Typeface? = null
    ) {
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

        // An empty string would make n − 1 negative and the height negative.
        if (text.isEmpty()) return
        val n = text.length
        var useSize = size
        if (maxHeight > 0f) {
            var guard = 0
            // Each pass shrinks the size by 6%, stopping at 40 passes or once the size is at or
            // below 6. After 40 passes the size is about 0.084 of the original. Text can therefore
            // still be taller than maxHeight.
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
        // startY is the centre of the first character. The 0.35 × size term below shifts the
        // baseline so each glyph sits roughly centred on its slot.
        val startY = centerY - totalH / 2f + useSize / 2f
        for ((i, ch) in text.toCharArray().withIndex()) {
            canvas.drawText(ch.toString(), cx, startY + charH * i + useSize * 0.35f, p)
        }
    }

    private fun drawText(
        canvas: Canvas, text: String, cx: Float,
        cy: Float, size: Float, color: Int,
        bold: Boolean = false, typeface: Typeface? = null
    ) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.textSize = size
        p.color = color
        p.textAlign = Paint.Align.CENTER
        // A given typeface overrides bold.
        p.typeface = typeface ?: if (bold) Typeface.DEFAULT_BOLD else null
        canvas.drawText(text, cx, cy, p)
    }

}
