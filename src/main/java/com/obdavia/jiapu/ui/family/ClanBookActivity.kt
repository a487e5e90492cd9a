/*
 * Shows one family's clan book as fifteen swipeable pages in a ViewPager2, one page per entry in
 * chapters, with a row of tabs kept in step with the pager, and can export the same pages to a PDF
 * in the Downloads folder. loadBookData sends eight independent Retrofit requests that fill
 * familyData and the per-chapter list fields, then each one notifies the BookAdapter only about
 * the positions that depend on its result. onBindViewHolder clears a page container and passes it
 * to renderChapter, which picks one render method by position. The PDF export runs the same
 * renderers on off-screen views, and isRenderingPdf turns editing controls and image grids off
 * while it runs. Committee members, flagged by the detail response, get an edit action that
 * depends on currentChapter, and each successful save or delete reloads all data.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityClanBookBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.FamilyViewApplyHelper
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.PrefaceBlocks
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.TextEditorSheet
import java.io.File
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ClanBookActivity : AppCompatActivity() {

    private lateinit var binding: ActivityClanBookBinding
    /**
     * Starts at 0; goCommittee refuses to open the committee screen while the id is not positive.
     */
    private var familyId = 0L

    /**
     * Supplies the userId sent with every request and with every save or delete.
     */
    private lateinit var session: SessionManager
    /**
     * Created in setupViewPager, and every loadBookData callback notifies it, so setupViewPager
     * has to run before any response can arrive.
     */
    private lateinit var bookAdapter: BookAdapter
    /**
     * Stays null until the family-detail request succeeds. While it is null, renderChapter shows
     * only an empty hint on every page, even on pages whose own list has already loaded, and
     * downloadPdf refuses to run.
     */
    private var familyData: Map<String, Any>? = null
    /**
     * Read from "isCommittee" in the detail data and false when that key is missing or not a
     * Boolean. It controls the edit button, the emblem upload and delete controls, and the edit
     * hints on empty pages.
     */
    private var isCommittee = false

    // 各章节数据
    private var prefaces: List<Map<String, Any>> = emptyList()
    /**
     * Each chapter list below is replaced as a whole by a single request callback. An empty list
     * means either that there are no rows or that the request has not succeeded yet.
     */
    private var contributions: List<Map<String, Any>> = emptyList()
    private var celebrities: List<Map<String, Any>> = emptyList()
    /**
     * Filled by generationList and read only by renderGenerations (page 12).
     */
    private var generations: List<Map<String, Any>> = emptyList()
    /**
     * Holds the "generations" array from memberTree rather than a "list" key. Both the generation
     * index (page 3) and the tree page (page 13) read it.
     */
    private var memberTree: List<Map<String, Any>> = emptyList()
    /**
     * Comes from photoList with category 1; renderEmblem uses only its first entry.
     */
    private var photos: List<Map<String, Any>> = emptyList()
    /**
     * Comes from photoList with category 3 and fills the source-photo page (page 9).
     */
    private var sourcePhotos: List<Map<String, Any>> = emptyList()

    // 15 个章节（首页是封面，第2页是族徽）
    private val chapters = listOf(
        "",           // 0: 封面
        "",         // 1: 族徽
        "",         // 2: 目录
        "",         // 3: 世辈索引
        "",         // 4: 首修序/记
        "",         // 5: 编委会
        "",         // 6: 功德榜
        "",         // 7: 家族名人
        "",         // 8: 姓氏源流
        "",         // 9: 源考照片
        "",         // 10: 凡例
        "",         // 11: 家风家训
        "",         // 12: 世系
        "",         // 13: 族谱世系图
        ""          // 14: 后记
    )

    /**
     * Registered as a field initializer, so the Activity Result API has it in place before the
     * activity starts. It serves both CommitteeActivity and PhotoAddActivity: a RESULT_OK result
     * reloads everything, and any other result does nothing.
     */
    private val committeeLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) loadAllData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    /**
     * Adds one TextView per chapter in the same order as chapters. highlightTab finds tabs by
     * child index, so llTabs must hold only these views and in this order.
     */
    private fun buildTabs() {
        binding.llTabs.removeAllViews()
        // Turns 14dp into pixels for the side padding; on a density-3 screen that is 42px.
        val pad = (14 * resources.displayMetrics.density).toInt()

        chapters.forEachIndexed { index, title ->
            val tv = TextView(this).apply {
                text = title
                textSize = 15f
                gravity = Gravity.CENTER
                setPadding(pad, 0, pad, 0)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // A tap only moves the pager. The highlight change comes from onPageSelected, so
                // taps and swipes follow the same path.
                setOnClickListener {
                    binding.vpBook.setCurrentItem(index, true)
                }
                tag = index
            }
            binding.llTabs.addView(tv)
        }

        // Also resets currentChapter to 0 through highlightTab.
        highlightTab(0)
    }

    /**
     * True only while downloadPdf is rendering pages. renderEmblem reads it to leave out the
     * upload and delete controls, and addImageGrid reads it to replace images with a line of text
     * giving the image count.
     */
    private var isRenderingPdf = false

    // ==================== 下载 PDF ====================

    private fun downloadPdf() {
        // Without the family detail the cover and most chapters would have no content, so the
        // export stops here with a toast.
        val data = familyData ?: run {
            toast("数据未加载完成")
            return
        }

        // Set before the first page is rendered and cleared in finally, so an exception part-way
        // through still restores normal on-screen rendering.
        isRenderingPdf = true

        try {
            val doc = PdfDocument()
            // A4 纵向：595x842 pt（72dpi），渲染用 2 倍清晰度
            val pageW = 1190
            val pageH = 1684

            // Produces one PDF page per chapter, numbered from 1, in chapter order.
            chapters.forEachIndexed { index, chapter ->
                // 创建一个离屏的 View 来渲染这一页
                val pageView = layoutInflater.inflate(R.layout.item_book_pdf_page, null) as ConstraintLayout
                pageView.findViewById<TextView>(R.id.tv_chapter_title).text = chapter
                pageView.findViewById<TextView>(R.id.tv_page).text = "${index + 1}"

                val contentLayout = pageView.findViewById<LinearLayout>(R.id.ll_content)

                // The PDF cover uses its own larger layout instead of renderCover. Every other
                // page goes through renderChapter, just as it does on screen.
                if (index == 0) {
                    renderCoverForPdf(contentLayout)
                } else {
                    renderChapter(index, contentLayout)
                }

                // 测量并布局
                val wSpec = View.MeasureSpec.makeMeasureSpec(pageW, View.MeasureSpec.EXACTLY)
                val hSpec = View.MeasureSpec.makeMeasureSpec(pageH, View.MeasureSpec.EXACTLY)
                // Both measure and layout have to come before draw; a view that skipped them would
                // have zero size and draw nothing.
                pageView.measure(wSpec, hSpec)
                pageView.layout(0, 0, pageW, pageH)

                // 画到 PDF 页面
                val pageInfo = PdfDocument.PageInfo.Builder(pageW, pageH, index + 1).create()
                val page = doc.startPage(pageInfo)
                pageView.draw(page.canvas)
                doc.finishPage(page)
            }

            // 保存文件
            val familyName = data["name"] ?: ""
            val fileName = "${familyName}_${System.currentTimeMillis()}.pdf"
            // The document is still open here because writeTo in savePdf needs it; it is closed
            // only after saving.
            savePdf(doc, fileName)
            doc.close()

        } catch (e: Exception) {
            // Any failure during rendering or saving ends up here and is shown as a toast with the
            // exception message.
            e.printStackTrace()
            toast("${e.message}")
        } finally {
            isRenderingPdf = false
        }
    }

    /**
     * On Android Q and later the file is inserted through MediaStore.Downloads with a relative
     * path, which needs no storage permission for the app's own files. Older versions write
     * straight into the public Downloads directory, which depends on the legacy external-storage
     * write permission.
     */
    private fun savePdf(doc: PdfDocument, fileName: String) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            // insert returns null when the provider cannot create the entry, which leads to the
            // failure toast below.
            val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            if (uri != null) {
                // use closes the output stream after writing, even when writeTo throws.
                contentResolver.openOutputStream(uri)?.use { os ->
                    doc.writeTo(os)
                }
                toast("已保存到「下载」目录")
            } else {
                toast("保存失败：无法创建文件")
            }
        } else {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // Creates the Downloads directory when it is missing, before the file is opened.
            if (!dir.exists()) dir.mkdirs()
            val file = File(dir, fileName)
            file.outputStream().use { os ->
                doc.writeTo(os)
            }
            toast("已保存到「下载」目录：${file.name}")
        }
    }

    /**
     * Reads the same detail keys as renderCover but sets the cover out for a full PDF page: a 32sp
     * bold title with 100px padding above and below, a 200px spacer, then four centered lines for
     * branch, hall name, surname and creation time, in that order.
     */
    private fun renderCoverForPdf(container: LinearLayout) {
        val data = familyData ?: return
        val name = (data["name"] as? String) ?: ""
        val branch = (data["branch"] as? String) ?: ""
        val hallName = (data["hallName"] as? String) ?: ""
        val createTime = (data["createTime"] as? String) ?: ""
        val firstSurname = (data["firstPersonSurname"] as? String) ?: ""
        val firstName = (data["firstPersonName"] as? String) ?: ""
        // Falls back to firstPersonSurname when surname is missing or empty, so a record with only
        // a first-person surname still shows one.
        val surname = ((data["surname"] as? String) ?: "").ifEmpty { firstSurname }
        val ctx = this

        container.addView(TextView(ctx).apply {
            text = name; textSize = 32f; setTextColor(0xFF1B3A6B.toInt())
            typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            setPadding(0, 100, 0, 100)
        })

        // The spacer is sized in raw pixels, not dp, because the PDF page itself is laid out in
        // fixed pixels.
        container.addView(View(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(1, 200)
        })

        container.addView(makePdfInfoTv("${branch.ifEmpty { "" }}"))
        container.addView(makePdfInfoTv("${hallName.ifEmpty { "" }}"))
        container.addView(makePdfInfoTv("${surname.ifEmpty { "" }}"))
        container.addView(makePdfInfoTv("${createTime.ifEmpty { "" }}"))
    }

    /**
     * Builds one centered 16sp brown line for the PDF cover, with 10px of padding above and below.
     */
    private fun makePdfInfoTv(text: String): TextView {
        return TextView(this).apply {
            this.text = text; textSize = 16f; setTextColor(0xFF5A3E2B.toInt())
            gravity = Gravity.CENTER; setPadding(0, 10, 0, 10)
        }
    }

    /**
     * Records the index in currentChapter, which onEditClick reads, then colors the chosen tab
     * gold and bold and every other tab dark gray. Every child of llTabs is cast to TextView.
     */
    private fun highlightTab(index: Int) {
        currentChapter = index
        for (i in 0 until binding.llTabs.childCount) {
            val tv = binding.llTabs.getChildAt(i) as TextView
            if (i == index) {
                tv.setTextColor(0xFFC9A961.toInt())
                tv.paint.isFakeBoldText = true
            } else {
                tv.setTextColor(0xFF333333.toInt())
                tv.paint.isFakeBoldText = false
            }
        }
    }

    // ==================== ViewPager ====================

    private fun setupViewPager() {
        // onPageSelected is the only place that updates the tab highlight and currentChapter, both
        // after a swipe and after a programmatic setCurrentItem.
        bookAdapter = BookAdapter()
        binding.vpBook.adapter = bookAdapter
        // Keeps one page on each side of the current one created and bound, so a notifyItemChanged
        // for a neighbouring page rebinds it at once.
        binding.vpBook.offscreenPageLimit = 1

        binding.vpBook.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                highlightTab(position)
                binding.llTabs.getChildAt(position)?.let {
                    // Scrolls the tab strip so the selected tab sits about 100px from the left
                    // edge. The lookup is null-safe in case the tabs have not been built yet.
                    binding.hsvTabs.smoothScrollTo(it.left - 100, 0)
                }
            }
        })
    }

    private var currentChapter = 0

    // ==================== 数据加载 ====================

    private fun loadAllData() {
        val userId = session.userId
        // Every load passes through FamilyViewApplyHelper first. loadBookData runs only from
        // onGranted, and onBlocked closes the screen.
        FamilyViewApplyHelper.checkAndGuide(this, familyId,
            onGranted = { loadBookData() },
            onBlocked = { finish() }
        )
    }

    private fun loadBookData() {
        // Sends all eight requests at once with no ordering between them. Each callback checks
        // that there is a body and that code equals 200.0, because Gson reads JSON numbers in a
        // Map<String, Any> as Double. A failure or non-200 reply is ignored silently and leaves
        // the earlier value in place.
        val uid = session.userId

        // 1. 宗谱详情（含编委会身份）
        RetrofitClient.api.familyDetail(familyId, uid).enqueue(object : Callback<Map<String, Any>> {
            // The detail response drives every page, since renderChapter checks familyData first,
            // so this callback refreshes the whole adapter rather than a single position.
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body() ?: return
                if (body["code"] != 200.0) return
                familyData = body["data"] as? Map<String, Any>
                isCommittee = familyData?.get("isCommittee") as? Boolean ?: false
                runOnUiThread {
                    // The edit button's visibility follows isCommittee each time the detail
                    // reloads.
                    binding.ivEdit.visibility = if (isCommittee) View.VISIBLE else View.GONE
                    bookAdapter.notifyDataSetChanged()
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {}
        })

        // 2. 序言/记列表
        RetrofitClient.api.prefaceList(familyId, uid).enqueue(object : Callback<Map<String, Any>> {
            // Prefaces feed only page 4.
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body() ?: return
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<String, Any>
                prefaces = data?.get("list") as? List<Map<String, Any>> ?: emptyList()
                runOnUiThread { bookAdapter.notifyItemChanged(4) }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {}
        })

        // 3. 功德榜
        RetrofitClient.api.contributionList(familyId, 1, uid).enqueue(object : Callback<Map<String, Any>> {
            // contributionList serves two chapters: a second argument of 1 fills contributions
            // (page 6), and the call with 3 below fills celebrities (page 7).
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body() ?: return
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<String, Any>
                contributions = data?.get("list") as? List<Map<String, Any>> ?: emptyList()
                runOnUiThread { bookAdapter.notifyItemChanged(6) }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {}
        })

        // 4. 家族名人
        RetrofitClient.api.contributionList(familyId, 3, uid).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body() ?: return
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<String, Any>
                celebrities = data?.get("list") as? List<Map<String, Any>> ?: emptyList()
                runOnUiThread { bookAdapter.notifyItemChanged(7) }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {}
        })

        // 5. 世辈
        RetrofitClient.api.generationList(familyId, uid).enqueue(object : Callback<Map<String, Any>> {
            // Generation names feed only page 12.
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body() ?: return
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<String, Any>
                generations = data?.get("list") as? List<Map<String, Any>> ?: emptyList()
                runOnUiThread { bookAdapter.notifyItemChanged(12) }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {}
        })

        // 6. 世系树
        RetrofitClient.api.memberTree(familyId, uid).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                // Unlike the other callbacks, this one checks for a denial before the null check,
                // because isDenied receives the raw body, which may be null. On denial it runs the
                // access gate again, and if access is granted it restarts the full loadAllData.
                val body = response.body()
                if (FamilyViewApplyHelper.isDenied(body)) {
                    runOnUiThread {
                        FamilyViewApplyHelper.checkAndGuide(this@ClanBookActivity, familyId,
                            onGranted = { loadAllData() },
                            onBlocked = { finish() })
                    }
                    return
                }
                if (body == null || body["code"] != 200.0) return
                val data = body["data"] as? Map<String, Any>
                memberTree = data?.get("generations") as? List<Map<String, Any>> ?: emptyList()
                runOnUiThread {
                    // Both the generation index and the tree page read memberTree, so both
                    // positions are rebound.
                    bookAdapter.notifyItemChanged(3)
                    bookAdapter.notifyItemChanged(13)
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {}
        })

        // 7. 照片
        RetrofitClient.api.photoList(familyId, 1, uid).enqueue(object : Callback<Map<String, Any>> {
            // Only the first photo of this list is used, as the emblem on page 1.
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body() ?: return
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<String, Any>
                photos = data?.get("list") as? List<Map<String, Any>> ?: emptyList()
                runOnUiThread {
                    bookAdapter.notifyItemChanged(1) // 族徽
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {}
        })

        // 8. 源考照片
        RetrofitClient.api.photoList(familyId, 3, uid).enqueue(object : Callback<Map<String, Any>> {
            // Source photos feed only page 9.
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body() ?: return
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<String, Any>
                sourcePhotos = data?.get("list") as? List<Map<String, Any>> ?: emptyList()
                runOnUiThread {
                    bookAdapter.notifyItemChanged(9) // 源考照片
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {}
        })
    }

    // ==================== 章节渲染 ====================

    private fun renderChapter(position: Int, container: LinearLayout) {
        // Positions 0 to 14 match the indices of chapters and the adapter. Adding a chapter means
        // updating chapters, this when, the notifyItemChanged positions in loadBookData, and the
        // positions in onEditClick together.
        if (familyData == null) {
            addEmptyHint(container, "")
            return
        }

        when (position) {
            0 -> renderCover(container)
            1 -> renderEmblem(container)
            2 -> renderCatalog(container)
            3 -> renderGenerationIndex(container)
            4 -> renderPrefaces(container)
            5 -> renderCommittee(container)
            6 -> renderContributions(container)
            7 -> renderCelebrities(container)
            8 -> renderSurnameOrigin(container)
            9 -> renderSourceExam(container)
            10 -> renderFanli(container)
            11 -> renderFamilyRule(container)
            12 -> renderGenerations(container)
            13 -> renderTree(container)
            14 -> renderPostscript(container)
        }
    }

    // 首页：封面
    private fun renderCover(container: LinearLayout) {
        // The on-screen cover shows the name as a title and one line that joins branch, hall name
        // and surname, then adds the date on a second line. For example, branch A, hall B, surname
        // C and date D give "ABC氏编委会" followed by "日期：D".
        val data = familyData ?: return
        val name = (data["name"] as? String) ?: ""
        val branch = (data["branch"] as? String) ?: ""
        val hallName = (data["hallName"] as? String) ?: ""
        val createTime = (data["createTime"] as? String) ?: ""

        container.addView(TextView(container.context).apply {
            text = name
            textSize = 24f
            setTextColor(0xFF1B3A6B.toInt())
            gravity = Gravity.CENTER
            setPadding(0, 80, 0, 40)
        })

        container.addView(TextView(container.context).apply {
            val firstSurname = (data["firstPersonSurname"] as? String) ?: ""
            val firstName = (data["firstPersonName"] as? String) ?: ""
            // Uses the same surname fallback to firstPersonSurname as the PDF cover.
            val surname = ((data["surname"] as? String) ?: "").ifEmpty { firstSurname }
            text = "$branch$hallName${surname}氏编委会\n日期：$createTime"
            textSize = 14f
            setTextColor(0xFF333333.toInt())
            gravity = Gravity.CENTER
        })
    }

    // 传统竖排文字视图
    private fun makeVerticalText(text: String, textSize: Float): TextView {
        // Stacks text vertically by putting a line break after each char: "ABC" becomes "A\nB\nC".
        // The 6px extra line spacing then sets the gap between characters.
        return TextView(this).apply {
            val lines = text.toCharArray().joinToString("\n")
            this.text = lines
            this.textSize = textSize
            setTextColor(0xFF5A3E2B.toInt())
            gravity = Gravity.CENTER
            setLineSpacing(6f, 1f)
        }
    }

    // 间距占位
    private fun makeSpacer(heightDp: Int): View {
        // A 1px-wide view that only adds vertical space, with its height given in dp and converted
        // to pixels.
        return View(this).apply {
            layoutParams = LinearLayout.LayoutParams(1, (heightDp * resources.displayMetrics.density).toInt())
        }
    }

    // 公历日期转中文
    private fun convertToChineseDate(dateStr: String): String {
        // Splits on any of "-", "/" or "." and needs at least three parts that each parse as whole
        // numbers. Otherwise it returns the input unchanged, so a value with a time attached to
        // the day, such as a third part "5 10:00", comes back as it was.
        if (dateStr.isEmpty()) return ""
        val parts = dateStr.split("-", "/", ".")
        if (parts.size < 3) return dateStr
        val y = parts[0].toIntOrNull() ?: return dateStr
        val m = parts[1].toIntOrNull() ?: return dateStr
        val d = parts[2].toIntOrNull() ?: return dateStr
        return "${numberToChinese(y)}${numberToChineseMonth(m)}${numberToChineseDay(d)}"
    }

    /**
     * Writes each digit with nums and puts units[unitIndex] after every nonzero digit, where
     * unitIndex counts places from the right (3 for the first digit of a four-digit number). A run
     * of zeros adds a single 零, and only after a nonzero digit; for 105 the digits give 一, then
     * one 零, then 五.
     */
    private fun numberToChinese(n: Int): String {
        if (n <= 0) return ""
        val nums = arrayOf("零", "一", "二", "三", "四", "五", "六", "七", "八", "九")
        val units = arrayOf("", "", "", "", "")
        val sb = StringBuilder()
        val s = n.toString()
        for (i in s.indices) {
            val d = s[i] - '0'
            val unitIndex = s.length - 1 - i
            if (d == 0) {
                // 连续的零只写一个
                if (sb.isNotEmpty() && sb.last() != '零') sb.append('零')
            } else {
                sb.append(nums[d])
                sb.append(units[unitIndex])
            }
        }
        return sb.toString().trimEnd()
    }

    private fun numberToChineseMonth(m: Int): String {
        if (m == 10) return ""
        if (m == 11) return ""
        if (m == 12) return ""
        val nums = ""
        return if (m < 10) "" + nums[m] else m.toString()
    }

    /**
     * Picks a branch by range: 1–9, exactly 10, 11–19, 20–29, exactly 30, and anything above 30 is
     * written as plain digits. Values of 0 or below give an empty result.
     */
    private fun numberToChineseDay(d: Int): String {
        if (d <= 0) return ""
        val nums = ""
        return when {
            d < 10 -> "" + nums[d]
            d == 10 -> ""
            d < 20 -> "" + nums[d - 10]
            // For 21–29 the digit comes from the literal string indexed by d - 20, so 23 picks 三.
            // Exactly 20 takes the separate branch.
            d < 30 -> "" + (if (d == 20) "" else "零一二三四五六七八九"[d - 20].toString())
            d < 31 -> "" + nums[d - 20]
            else -> d.toString()
        }
    }

    // 第2页：族徽
    private fun renderEmblem(container: LinearLayout) {
        // Uses only the first photo. There are three outcomes: with no URL, an empty hint plus,
        // for committee members on screen, an upload button; for committee members on screen, a
        // framed image with a delete badge; for everyone else, and in the PDF, a one-image grid.
        addPageTitle(container, "")

        val photo = photos.firstOrNull()
        val url = photo?.get("url") as? String ?: ""
        // Falls back to 0 when the id is missing, and confirmDeleteEmblem then does nothing.
        val photoId = (photo?.get("") as? Double)?.toLong() ?: 0L
        val density = resources.displayMetrics.density

        if (url.isEmpty()) {
            addEmptyHint(container, "")
            if (isCommittee && !isRenderingPdf) {
                addEmblemUploadEntry(container)
            }
            return
        }

        if (isCommittee && !isRenderingPdf) {
            // 族徽为图：用 FrameLayout 让删除角标可以"叠"在图右上角
            val wrap = FrameLayout(this).apply {
                // The frame is full width and 260dp tall, and the image fills it with FIT_CENTER,
                // so the whole emblem shows without cropping.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (260 * density).toInt()
                ).apply { topMargin = (10 * density).toInt(); bottomMargin = (6 * density).toInt() }
            }

            // 大图
            val iv = ImageView(this).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.FIT_CENTER
                // 点图（角标以外的区域）可放大查看；角标自己会拦住点击
                setOnClickListener {
                    // The badge is a separate clickable child drawn over the image. Taps on the
                    // badge go to the delete action, and taps anywhere else open the preview.
                    startActivity(Intent(this@ClanBookActivity, PhotoPreviewActivity::class.java).apply {
                        putStringArrayListExtra("urls", arrayListOf(url))
                        putStringArrayListExtra("descs", arrayListOf(""))
                        putExtra("index", 0)
                    })
                }
                GlideSafe.of(this@ClanBookActivity).load(ImageUrlHelper.fix(url)).into(this)
            }
            wrap.addView(iv)

            // 右上角删除角标（圆形半透明底）
            val badge = TextView(this).apply {
                // The badge is a 26dp circle in the top-end corner with 8dp margins, on a
                // semi-transparent dark fill with a faint light outline.
                text = ""
                textSize = 13f
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(0xAA000000.toInt()) // 半透明黑底
                    setStroke((1 * density).toInt(), 0x55FFFFFF.toInt())
                }
                layoutParams = FrameLayout.LayoutParams(
                    (26 * density).toInt(), (26 * density).toInt()
                ).apply {
                    gravity = Gravity.TOP or Gravity.END
                    topMargin = (8 * density).toInt(); marginEnd = (8 * density).toInt()
                }
                // Passes the photoId captured when the page was rendered, so a reload must happen
                // before a newly uploaded emblem can be deleted.
                setOnClickListener { confirmDeleteEmblem(photoId) }
            }
            wrap.addView(badge)

            container.addView(wrap)

            // 图下方简要提示
            container.addView(TextView(this).apply {
                text = "点右上角 ✕ 删除后，可重新上传新的族徽图"
                textSize = 12f; setTextColor(0xFF9A8A76.toInt())
                gravity = Gravity.CENTER
                setPadding(0, (2 * density).toInt(), 0, (8 * density).toInt())
            })
        } else {
            // 非管理员：正常显示
            addImageGrid(container, listOf(url))
        }
    }

    // 上传空态入口（编委会点族徽区域）
    private fun addEmblemUploadEntry(container: LinearLayout) {
        // Opens PhotoAddActivity through committeeLauncher with category 1, the same value
        // photoList uses for photos. A successful upload reloads everything, and the new photo
        // then becomes photos.first().
        val d = resources.displayMetrics.density
        val entry = TextView(this).apply {
            text = ""
            textSize = 14.5f; gravity = Gravity.CENTER
            setTextColor(0xFFB58B5E.toInt()) // 暖棕
            background = GradientDrawable().apply {
                cornerRadius = 22 * d; setColor(0xFFFFFFFF.toInt())
                setStroke((1 * d).toInt(), 0xFFE5D5BC.toInt())
            }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (44 * d).toInt()
            ).apply { topMargin = (16 * d).toInt() }
            setOnClickListener {
                val intent = Intent(this@ClanBookActivity, PhotoAddActivity::class.java)
                intent.putExtra("familyId", familyId)
                intent.putExtra("category", 1) // 族徽
                committeeLauncher.launch(intent)
            }
        }
        container.addView(entry)
    }

    // 确认删除族徽（文字说明原因）
    private fun confirmDeleteEmblem(photoId: Long) {
        // Ids that are not positive, including the 0 fallback, are ignored without showing a
        // dialog.
        if (photoId <= 0) return
        AlertDialog.Builder(this)
            .setTitle("")
            .setMessage("删除后可以重新上传一张新的族徽图。\n\n确定删除当前的族徽图吗？")
            .setPositiveButton("") { _, _ -> doDeleteEmblem(photoId) }
            .setNegativeButton("", null)
            .show()
    }

    private fun doDeleteEmblem(photoId: Long) {
        // On success it reloads through loadAllData, which runs the access gate again. Otherwise
        // it shows the server's msg, or a default text when there is none.
        RetrofitClient.api.deletePhoto(photoId, session.userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body()
                runOnUiThread {
                    if (body?.get("code") == 200.0) {
                        Toast.makeText(this@ClanBookActivity, "已删除，可以上传新的族徽图了", Toast.LENGTH_LONG).show()
                        loadAllData()
                    } else {
                        Toast.makeText(this@ClanBookActivity, body?.get("msg")?.toString() ?: "", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { Toast.makeText(this@ClanBookActivity, "${t.message}", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    // 第3页：目录
    private fun renderCatalog(container: LinearLayout) {
        // Lists every chapter, including the cover and this catalog page, with its 1-based number
        // after the title. Tapping a row moves the pager, which also updates the tabs.
        addPageTitle(container, "")
        chapters.forEachIndexed { index, title ->
            container.addView(TextView(container.context).apply {
                text = "$title${index + 1}"
                textSize = 15f; setTextColor(0xFF333333.toInt()); setPadding(0, 10, 0, 10)
                setOnClickListener { binding.vpBook.setCurrentItem(index, true) }
            })
        }
    }

    // 第4页：世辈
    private fun renderGenerationIndex(container: LinearLayout) {
        // Built from memberTree, the same data as the tree page. Each generation heading uses the
        // "generation" value when present, or else its 1-based position in the list.
        addPageTitle(container, "")
        if (memberTree.isEmpty()) { addEmptyHint(container, ""); return }
        memberTree.forEachIndexed { i, g ->
            val seqNo = (g["generation"] as? Double)?.toInt() ?: (i + 1)
            val genName = "${i + 1}"
            container.addView(TextView(container.context).apply {
                text = "${seqNo}$genName"
                textSize = 16f; setTextColor(0xFF5A3E2B.toInt()); typeface = Typeface.DEFAULT_BOLD
                setPadding(0, 12, 0, 8)
            })
            @Suppress("UNCHECKED_CAST")
            val members = g["members"] as? List<Map<String, Any>> ?: emptyList()
            members.forEach { m ->
                val name = m["name"] as? String ?: ""
                val code = m["memberCode"] as? String ?: ""
                // rootCode is just the generation's list index plus five, so every member in the
                // third entry (i = 2) shows 7.
                val rootCode = i + 5
                container.addView(TextView(container.context).apply {
                    text = "　　${name}${code}${rootCode}"
                    textSize = 14f; setTextColor(0xFF333333.toInt()); setPadding(0, 6, 0, 6)
                })
            }
        }
    }

    // 第5页：序言/记
    private fun renderPrefaces(container: LinearLayout) {
        // For each preface it adds a numbered bold title, an author-and-date line and then the
        // body. The body is laid out by PrefaceBlocks in its own vertical LinearLayout, and every
        // entry, the last one included, is followed by a divider.
        addPageTitle(container, "")
        if (prefaces.isEmpty()) { addEmptyHint(container, ""); return }
        prefaces.forEachIndexed { i, p ->
            val title = p["title"] as? String ?: ""
            val author = p["author"] as? String ?: ""
            val date = p["prefaceDate"] as? String ?: ""
            val content = p["content"] as? String ?: ""
            container.addView(TextView(container.context).apply {
                text = "${i + 1}$title"
                textSize = 17f; setTextColor(0xFF1B3A6B.toInt()); typeface = Typeface.DEFAULT_BOLD
                setPadding(0, 16, 0, 8)
            })
            container.addView(TextView(container.context).apply {
                text = "$author$date"
                textSize = 13f; setTextColor(0xFF999999.toInt()); setPadding(0, 0, 0, 10)
            })
            // 正文交给 PrefaceBlocks 解析排版
            val contentLayout = LinearLayout(container.context).apply { orientation = LinearLayout.VERTICAL }
            PrefaceBlocks.renderInto(contentLayout, content,
                textColor = 0xFF333333.toInt(), textSizeSp = 14f)
            container.addView(contentLayout)
            addDivider(container)
        }
    }

    /**
     * Adds a 1dp rule in a light tan color, with 12dp margins above and below.
     */
    private fun addDivider(container: LinearLayout) {
        container.addView(View(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (1 * resources.displayMetrics.density).toInt()
            ).apply { topMargin = (12 * resources.displayMetrics.density).toInt(); bottomMargin = (12 * resources.displayMetrics.density).toInt() }
            setBackgroundColor(0xFFD6C4A8.toInt())
        })
    }

    // 第6页：编委会
    private fun renderCommittee(container: LinearLayout) {
        // The member list comes from familyData's committeeList rather than from a separate
        // request, so it refreshes with the detail. A missing role counts as 2, and only role 1
        // gets the first label.
        addPageTitle(container, "")
        val data = familyData ?: return
        @Suppress("UNCHECKED_CAST")
        val list = data["committeeList"] as? List<Map<String, Any>> ?: emptyList()
        if (list.isEmpty()) { addEmptyHint(container, "暂无编委会成员"); return }
        list.forEach { m ->
            val name = m["name"] as? String ?: ""
            val role = (m["role"] as? Double)?.toInt() ?: 2
            val roleText = if (role == 1) "" else ""
            container.addView(TextView(this).apply {
                text = "　　${name}${roleText}"
                textSize = 15f; setTextColor(0xFF333333.toInt()); setPadding(0, 8, 0, 8)
            })
        }
    }

    // 第7页：功德榜
    private fun renderContributions(container: LinearLayout) {
        // One row per record showing name, region and amount. Only amount values stored as Strings
        // are shown.
        addPageTitle(container, "")
        if (contributions.isEmpty()) { addEmptyHint(container, "暂无功德榜记录"); return }
        contributions.forEach { c ->
            val name = c["name"] as? String ?: ""
            val amount = c["amount"] as? String ?: ""
            val region = c["region"] as? String ?: ""
            container.addView(TextView(this).apply {
                text = "　　${name}${region}${amount.ifEmpty { "" }}"
                textSize = 15f; setTextColor(0xFF333333.toInt()); setPadding(0, 8, 0, 8)
            })
        }
    }

    // 第8页：家族名人
    private fun renderCelebrities(container: LinearLayout) {
        // Each celebrity gets a bold name heading, then the intro only when it is not empty, then
        // a divider.
        addPageTitle(container, "")
        if (celebrities.isEmpty()) { addEmptyHint(container, "暂无家族名人"); return }
        celebrities.forEach { c ->
            val name = c["name"] as? String ?: ""
            val intro = c["intro"] as? String ?: ""
            container.addView(TextView(this).apply {
                text = name; textSize = 16f; setTextColor(0xFF1B3A6B.toInt()); typeface = Typeface.DEFAULT_BOLD
                setPadding(0, 12, 0, 6)
            })
            if (intro.isNotEmpty()) addText(container, intro, 14f)
            addDivider(container)
        }
    }

    // 第9页：姓氏源流
    private fun renderSurnameOrigin(container: LinearLayout) {
        // Shows the origin text or an empty hint, then any images. surnameOriginImages holds a
        // JSON array of URLs as a string. A missing value defaults to "[]", and malformed JSON is
        // caught, so the text part of the page still appears.
        addPageTitle(container, "")
        val data = familyData ?: return
        val origin = data["surnameOrigin"] as? String ?: ""
        if (origin.isEmpty()) addEmptyHint(container, "暂无姓氏源流信息")
        else addText(container, origin)

        val imagesJson = data["surnameOriginImages"] as? String ?: "[]"
        if (imagesJson.isNotEmpty() && imagesJson != "[]") {
            try {
                val type = object : TypeToken<List<String>>() {}.type
                val urls: List<String> = Gson().fromJson(imagesJson, type)
                if (urls.isNotEmpty()) {
                    addDivider(container)
                    addImageGrid(container, urls)
                }
            } catch (_: Exception) {}
        }
    }

    // 第10页：源考照片
    private fun renderSourceExam(container: LinearLayout) {
        addPageTitle(container, "")
        // Entries without a String url are dropped, and the page counts as empty only when none
        // are left.
        val urls = sourcePhotos.mapNotNull { (it["url"] as? String) }
        if (urls.isEmpty()) { addEmptyHint(container, "暂无源考照片"); return }
        addImageGrid(container, urls)
    }

    // 第11页：凡例
    private fun renderFanli(container: LinearLayout) {
        // When the text is empty, committee members also get an edit hint, since this chapter can
        // be edited through onEditClick.
        addPageTitle(container, "")
        val data = familyData ?: return
        val fanli = data["fanli"] as? String ?: ""
        if (fanli.isNotEmpty()) addText(container, fanli)
        else { addEmptyHint(container, ""); if (isCommittee) addEditHint(container, "") }
    }

    // 第12页：家风家训
    private fun renderFamilyRule(container: LinearLayout) {
        // This chapter has no edit path, so an empty rule shows only the hint, even for committee
        // members.
        addPageTitle(container, "")
        val data = familyData ?: return
        val rule = data["familyRule"] as? String ?: ""
        if (rule.isEmpty()) addEmptyHint(container, "暂无家风家训")
        else addText(container, rule)
    }

    // 第13页：世系
    private fun renderGenerations(container: LinearLayout) {
        // One row per generation name, with a missing seqNo shown as 0.
        addPageTitle(container, "")
        if (generations.isEmpty()) { addEmptyHint(container, "暂无班辈信息"); return }
        generations.forEach { g ->
            val seqNo = (g["seqNo"] as? Double)?.toInt() ?: 0
            val genName = g["generationName"] as? String ?: ""
            container.addView(TextView(this).apply {
                text = "${seqNo}$genName"
                textSize = 15f; setTextColor(0xFF333333.toInt()); setPadding(0, 8, 0, 8)
            })
        }
    }

    // 第14页：族谱世系图
    private fun renderTree(container: LinearLayout) {
        // Each generation heading falls back to its 1-based position like the index page, followed
        // by one indented line joining every member name that is a String.
        addPageTitle(container, "")
        if (memberTree.isEmpty()) { addEmptyHint(container, ""); return }
        memberTree.forEachIndexed { index, g ->
            val seqNo = (g["generation"] as? Double)?.toInt() ?: (index + 1)
            container.addView(TextView(container.context).apply {
                text = "${seqNo}"
                textSize = 16f; setTextColor(0xFF5A3E2B.toInt()); typeface = Typeface.DEFAULT_BOLD
                setPadding(0, 12, 0, 6)
            })
            @Suppress("UNCHECKED_CAST")
            val members = g["members"] as? List<Map<String, Any>> ?: emptyList()
            val names = members.mapNotNull { it["name"] as? String }
            addText(container, "　　${names.joinToString("")}", 14f)
        }
    }

    // 第15页：后记
    private fun renderPostscript(container: LinearLayout) {
        // Like the rules page (凡例), it shows an edit hint for committee members when the text is
        // empty, matching the editable chapters in onEditClick.
        addPageTitle(container, "")
        val data = familyData ?: return
        val postscript = data["postscript"] as? String ?: ""
        if (postscript.isNotEmpty()) addText(container, postscript)
        else { addEmptyHint(container, ""); if (isCommittee) addEditHint(container, "点击右上角编辑按钮添加后记") }
    }

    // ==================== 编辑 ====================

    private fun onEditClick() {
        // Relies on currentChapter, which highlightTab sets, to choose the action. Only the
        // committee, rules (凡例) and postscript pages have one.
        when (currentChapter) {
            5 -> goCommittee()        // 编委会 → 编委会管理
            10 -> editFanli()         // 凡例
            14 -> editPostscript()    // 后记
            else -> toast("该章节不可编辑")
        }
    }

    /**
     * Goes through committeeLauncher, so returning with RESULT_OK reloads all data, including
     * committeeList.
     */
    private fun goCommittee() {
        if (familyId <= 0) { toast(""); return }
        val intent = Intent(this, CommitteeActivity::class.java)
        intent.putExtra("familyId", familyId)
        committeeLauncher.launch(intent)
    }

    /**
     * Opens the editor filled with the current text, or blank when none is stored.
     */
    private fun editFanli() {
        val current = familyData?.get("fanli") as? String ?: ""
        showEditDialog("", current) { saveField("fanli", it) }
    }

    private fun editPostscript() {
        val current = familyData?.get("postscript") as? String ?: ""
        showEditDialog("", current) { saveField("postscript", it) }
    }

    /**
     * Passes the title into two of TextEditorSheet's arguments and hands onSave through unchanged.
     */
    private fun showEditDialog(title: String, initial: String, onSave: (String) -> Unit) {
        // 统一用 TextEditorSheet
        TextEditorSheet.show(this, title, initial, title, null, onSave = onSave)
    }

    /**
     * Rebuilds the full family record from familyData, filling defaults for missing fields,
     * because updateFamily receives the whole record. Gson numbers arrive as Double and are turned
     * into Int, so a visibility of 2.0 is sent as 2 and a missing one as 1. If familyData is null,
     * nothing is sent.
     */
    private fun saveField(field: String, value: String) {
        val data = familyData ?: return
        val body = mutableMapOf<String, Any>(
            "" to familyId,
            "userId" to session.userId,
            "surname" to (data["surname"] ?: ""),
            "name" to (data["name"] ?: ""),
            "branch" to (data["branch"] ?: ""),
            "hallName" to (data["hallName"] ?: ""),
            "region" to (data["region"] ?: ""),
            "visibility" to ((data["visibility"] as? Double)?.toInt() ?: 1),
            "generation" to ((data["generation"] as? Double)?.toInt() ?: 1),
            "gender" to ((data["gender"] as? Double)?.toInt() ?: 1),
            "firstPersonSurname" to (data["firstPersonSurname"] ?: ""),
            "firstPersonName" to (data["firstPersonName"] ?: ""),
            "isSelf" to (data["isSelf"] as? Boolean ?: false)
        )
        // Written last, so the edited value replaces any key of the same name set above.
        body[field] = value

        RetrofitClient.api.updateFamily(body).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val respBody = response.body()
                runOnUiThread {
                    // A successful save reloads everything, so the page redraws from fresh
                    // familyData.
                    if (respBody?.get("code") == 200.0) { toast(""); loadAllData() }
                    else toast(respBody?.get("msg")?.toString() ?: "")
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread { toast("${t.message}") }
            }
        })
    }

    // ==================== 工具方法 ====================

    private fun toast(msg: String) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }

    /**
     * Defaults are 15sp dark gray text with 8px extra line spacing; center applies only when asked
     * for.
     */
    private fun addText(container: LinearLayout, text: String, textSize: Float = 15f, color: Int = 0xFF333333.toInt(), center: Boolean = false) {
        container.addView(TextView(container.context).apply {
            this.text = text; this.textSize = textSize; setTextColor(color)
            setLineSpacing(8f, 1f); if (center) gravity = Gravity.CENTER
        })
    }

    /**
     * A centered gray 14sp line with 60px padding above and below, used on every empty page and
     * before familyData loads.
     */
    private fun addEmptyHint(container: LinearLayout, text: String) {
        container.addView(TextView(container.context).apply {
            this.text = text; textSize = 14f; setTextColor(0xFF999999.toInt())
            gravity = Gravity.CENTER; setPadding(0, 60, 0, 60)
        })
    }

    /**
     * A centered gold 13sp line with 16px top padding, placed under an empty hint.
     */
    private fun addEditHint(container: LinearLayout, text: String) {
        container.addView(TextView(container.context).apply {
            this.text = text; textSize = 13f; setTextColor(0xFFC9A961.toInt())
            gravity = Gravity.CENTER; setPadding(0, 16, 0, 0)
        })
    }

    /**
     * In PDF mode it adds only a line with the image count instead of loading images. On screen it
     * builds a three-column grid whose square cells measure (screen width − 80dp) / 3; a
     * 1080px-wide screen at density 3 gives (1080 − 240) / 3 = 280px cells, each with 2dp margins.
     */
    private fun addImageGrid(container: LinearLayout, urls: List<String>) {
        // PDF导出时图片用文字占位
        if (isRenderingPdf) {
            container.addView(TextView(container.context).apply {
                text = "${urls.size} 张图片，请查看 APP）"
                textSize = 13f; setTextColor(0xFF999999.toInt())
                gravity = Gravity.CENTER; setPadding(0, 20, 0, 20)
            })
            return
        }
        val ctx = container.context
        val grid = GridLayout(ctx).apply {
            columnCount = 3
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        val imgSize = ((resources.displayMetrics.widthPixels - 80 * resources.displayMetrics.density) / 3).toInt()
        urls.forEachIndexed { index, url ->
            grid.addView(ImageView(ctx).apply {
                layoutParams = GridLayout.LayoutParams().apply {
                    width = imgSize; height = imgSize
                    setMargins(
                        (2 * resources.displayMetrics.density).toInt(),
                        (2 * resources.displayMetrics.density).toInt(),
                        (2 * resources.displayMetrics.density).toInt(),
                        (2 * resources.displayMetrics.density).toInt()
                    )
                }
                scaleType = ImageView.ScaleType.CENTER_CROP
                GlideSafe.of(this@ClanBookActivity).load(ImageUrlHelper.fix(url)).into(this)
                // Each tap opens the preview on the whole list, starting at the tapped index, with
                // one blank description per URL so the two lists stay the same length.
                setOnClickListener {
                    startActivity(Intent(this@ClanBookActivity, PhotoPreviewActivity::class.java).apply {
                        putStringArrayListExtra("urls", ArrayList(urls))
                        putStringArrayListExtra("descs", ArrayList(urls.map { "" }))
                        putExtra("index", index)
                    })
                }
            })
        }
        container.addView(grid)
    }

    // 内容区不添加页内标题
    private fun addPageTitle(container: LinearLayout, title: String) {
    }

    // 构建侧边栏文字 TextView
    private fun makeSidebarText(text: String, textSize: Float, color: Int): TextView {
        // A centered sidebar label in the given size and color, with 4px extra line spacing and
        // 10px padding above and below.
        return TextView(this).apply {
            this.text = text
            this.textSize = textSize
            setTextColor(color)
            gravity = Gravity.CENTER
            setLineSpacing(4f, 1f)
            setPadding(0, 10, 0, 10)
        }
    }

    // 构建侧边栏分隔线
    private fun makeSidebarDivider(): View {
        // A full-width brown rule 2dp thick with 4dp margins above and below.
        return View(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (2 * resources.displayMetrics.density).toInt()
            ).apply {
                topMargin = (4 * resources.displayMetrics.density).toInt()
                bottomMargin = (4 * resources.displayMetrics.density).toInt()
            }
            setBackgroundColor(0xFFA67B5B.toInt())
        }
    }

    // ==================== ViewPager Adapter ====================

    inner class BookAdapter : RecyclerView.Adapter<BookAdapter.VH>() {

        /**
         * One page per chapters entry, so the page count, the tab count and the PDF page count all
         * match.
         */
        override fun getItemCount() = chapters.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = layoutInflater.inflate(R.layout.item_book_page, parent, false)
            return VH(view)
        }

        /**
         * Holders are recycled and every render method only appends views, so the container must
         * be cleared first or a page would show content from the last page it held.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.container.removeAllViews()
            // 封面页用背景图，其余页用纯色背景
            if (position == 0) {
                holder.itemView.setBackgroundResource(R.drawable.book_bg)
            } else {
                holder.itemView.setBackgroundColor(0xFFFDF8F0.toInt())
            }
            renderChapter(position, holder.container)
        }

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Created once per holder and appended into ll_book_page, so all chapter views go into
             * this vertical LinearLayout rather than straight into the inflated layout.
             */
            val container: LinearLayout = LinearLayout(view.context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }.also { view.findViewById<LinearLayout>(R.id.ll_book_page).addView(it) }
        }
    }
}
