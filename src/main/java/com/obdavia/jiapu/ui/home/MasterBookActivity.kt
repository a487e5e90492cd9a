/*
 * Shows a lineage book as swipeable bitmap pages in a ViewPager2, with a chapter tab bar above it
 * that follows the current page. loadDataAndRender sends seven requests. Their callbacks share Ref
 * holders and a countdown, and the last report goes through checkDone into overlaySections, which
 * merges the fetched sections into masterData and hands it to renderAsync. renderAsync builds
 * pages on a background dispatcher, swaps them into the adapter's list and restores any remembered
 * chapter-relative position. Chapter editors are launched through editLauncher. A RESULT_OK return
 * or a saved text field remembers the position, clears the pages and reloads. Taps on a page are
 * mapped from view to bitmap coordinates and either open an image preview or jump to a target
 * page.
 */
package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.obdavia.jiapu.R
import com.obdavia.jiapu.book.BookPage
import com.obdavia.jiapu.book.BookPageCache
import com.obdavia.jiapu.book.MasterBookRenderer
import com.obdavia.jiapu.book.TapRegion
import com.obdavia.jiapu.databinding.ActivityMasterBookBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.family.PhotoPreviewActivity
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Master book viewer:
 *   • top chapter tab bar (tap tab → page jumps to chapter)
 *   • swipe left/right turns pages
 *   • after a chapter is edited, the current (chapterIndex, pageInChapter) is remembered
 *     so the reloaded book keeps its position.
 */
class MasterBookActivity : AppCompatActivity() {

    /**
     * Assigned first in onCreate. Every view lookup in this class goes through it, so it must be
     * set before buildTabs or the adapter touch any view.
     */
    internal lateinit var binding: ActivityMasterBookBinding
    private lateinit var session: SessionManager

    /**
     * Stays 0 when the launching intent has no "masterId" extra. It is sent with every request,
     * editor intent and cache write.
     */
    private var masterId: Long = 0
    /**
     * Created on first access: the AI button of the text dialog, or the cancel call in onDestroy.
     */
    private val aiWriter by lazy { com.obdavia.jiapu.util.AiWriteHelper(this) }
    /**
     * MainScope runs on the main dispatcher, so code that resumes after the background render can
     * touch views and pages. onDestroy cancels it so a render still in flight never writes into a
     * destroyed activity.
     */
    private val renderScope = kotlinx.coroutines.MainScope()
    private var renderJob: kotlinx.coroutines.Job? = null
    /**
     * The scope is cancelled first. The aiWriter cancel is wrapped so that an exception there
     * cannot skip super.onDestroy.
     */
    override fun onDestroy() { renderScope.cancel(); try { aiWriter.cancel() } catch (e: Exception) {}; super.onDestroy() }
    /**
     * Fallback title used when the intent carries no "title". It is also passed to the tree
     * editor.
     */
    internal var masterName: String = "师承谱"

    /**
     * Backing list of the adapter, also read by tab clicks, hit tests, image preview and position
     * memory. It is empty between a reload's clear and the end of the next render.
     */
    private val pages = mutableListOf<BookPage>()
    private lateinit var adapter: PageAdapter
    /**
     * Holds (chapterIndex, pageInChapter) rather than an absolute index, so it still points at the
     * same page when other chapters gain or lose pages. It is consumed once after the next render,
     * then nulled.
     */
    private var restorePosition: Pair<Int, Int>? = null
    /**
     * Flat map that the renderer reads. overlaySections replaces it with copies rather than
     * mutating it, because it is typed as a read-only Map.
     */
    internal var masterData: Map<String, Any?>? = null
    /**
     * Only read here, where its value becomes the canEdit extra of the section list editors.
     */
    internal var isCommittee: Boolean = false
    /**
     * Set by onPageSelected. It stays empty until a page is selected, so the edit button shows a
     * toast before the first render.
     */
    private var currentChapterName = ""

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started.
     */
    private val editLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            // This must run before pages.clear(); afterwards currentItem no longer maps to any
            // page.
            rememberCurrentPosition()
            // Drops the old bitmaps from the pager at once, so nobody swipes stale pages while the
            // reload is running.
            pages.clear(); adapter.notifyDataSetChanged()
            loadDataAndRender()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMasterBookBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        // Defaults to 0 when the extra is absent.
        masterId = intent.getLongExtra("masterId", 0)
        masterName = intent.getStringExtra("title") ?: "师承谱"

        binding.ivBack.setOnClickListener { finish() }
        // Starts hidden; the click listener below is still attached.
        binding.btnEditPage.visibility = View.GONE
        binding.ivDownload.setOnClickListener {
            val i = android.content.Intent(this, com.obdavia.jiapu.ui.family.ExportHistoryActivity::class.java)
            // The export screen is reused with the master id under "familyId", and isMaster marks
            // the kind.
            i.putExtra("familyId", masterId); i.putExtra("isMaster", true)
            startActivity(i)
        }
        binding.btnEditPage.setOnClickListener {
            if (currentChapterName.isEmpty()) { Toast.makeText(this, "章节未加载", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            openChapterEditor(currentChapterName)
        }

        // Tabs do not depend on pages, because their click handlers read pages at tap time. That
        // is why they can be built before any data exists.
        buildTabs()
        adapter = PageAdapter()
        binding.vpBook.adapter = adapter
        binding.vpBook.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Guards against a selection that arrives when pages has just been cleared or
                // shrunk.
                if (position in pages.indices) {
                    val p = pages[position]
                    currentChapterName = p.chapterName
                    highlightTab(p.chapterIndex)
                    // Auto-scroll tab bar to keep current chapter visible
                    val tabAtIdx = binding.llTabs.getChildAt(p.chapterIndex)
                    if (tabAtIdx != null) {
                        // Subtracting 100 px leaves part of the previous tab showing. For example,
                        // a tab whose left edge is at 340 scrolls the bar to x 240.
                        binding.hsvTabs.smoothScrollTo(tabAtIdx.left - 100, 0)
                    }
                }
            }
        })

        // Loading starts only when MasterViewApplyHelper.guideIfNeeded invokes this callback.
        com.obdavia.jiapu.util.MasterViewApplyHelper.guideIfNeeded(this, masterId) { loadDataAndRender() }
    }

    // ==================== tabs ====================

    private fun buildTabs() {
        // Clears earlier tabs so that a rebuild does not append duplicates.
        binding.llTabs.removeAllViews()
        val dp = resources.displayMetrics.density
        // 14 dp converted to pixels, for example 42 px at density 3.0.
        val pad = (14 * dp).toInt()
        MasterBookRenderer.CHAPTERS.forEachIndexed { index, name ->
            val tv = TextView(this).apply {
                text = name
                textSize = 15f
                gravity = Gravity.CENTER
                setPadding(pad, 0, pad, 0)
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
                setOnClickListener {
                    // Jump to the FIRST page of chapter index `index`
                    val firstPageIdx = pages.indexOfFirst { it.chapterIndex == index }
                    if (firstPageIdx >= 0) {
                        binding.vpBook.setCurrentItem(firstPageIdx, true)
                    } else {
                        Toast.makeText(this@MasterBookActivity, "该章节还在加载中，请稍候…", Toast.LENGTH_SHORT).show()
                    }
                }
                tag = index
            }
            binding.llTabs.addView(tv)
        }
        // Highlights the first tab before any page has been selected.
        highlightTab(0)
    }

    private fun highlightTab(index: Int) {
        val count = binding.llTabs.childCount
        for (i in 0 until count) {
            // The cast holds because buildTabs adds nothing but TextViews to llTabs.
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

    // ==================== data + render ====================

    internal fun stripHtml(raw: String?): String {
        // The order of the steps matters. Script and style blocks are removed with their contents
        // before the generic tag strip. Leftover img fragments with no closing '>', src attributes
        // and bare URLs go next. Entities are decoded only after tags are gone, so a decoded
        // "&lt;" is never stripped as a tag. Spaces, tabs and NBSP collapse, but newlines are
        // kept, and runs of 3 or more newlines shrink to one blank line. Example:
        // "<p>a&nbsp;&nbsp;b</p>" becomes "a b".
        if (raw.isNullOrEmpty()) return ""
        // The (?is) flags make each match case-insensitive and let "." span newlines, so a
        // multi-line script block goes in one match. The \\1 backreference makes the closing tag
        // name match the opening one. Every removal inserts a space, which the later whitespace
        // collapse folds into one.
        return raw
            .replace(Regex("(?is)<(script|style)[^>]*>.*?</\\1>"), " ")
            .replace(Regex("(?is)<[^>]*>"), " ")
            .replace(Regex("(?is)<*\\s*img\\s*[^>]*>?"), " ")
            .replace(Regex("(?is)\\bsrc\\s*=\\s*[\"']?https?://[^\\s\"'>]+[\"']?"), " ")
            .replace(Regex("(?is)https?://[^\\s<>\"']+"), " ")
            .replace(Regex("(?i)\\b(img|src)\\b\\s*=?"), " ")
            .replace("&nbsp;", " ").replace("&amp;", "&")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace(Regex("[ \\t\\u00A0]+"), " ")
            .replace(Regex("\\n{3,}"), "\n\n")
            .trim()
    }

    /**
     * Covers the two casts of tree to the List<Map<String, Any>> shape that NewsCallback and
     * GenerationsCallback take.
     */
    @Suppress("UNCHECKED_CAST")
    private fun loadDataAndRender() {
        // Falls back to 0 when no user is logged in; the requests below are still sent with that
        // id.
        val userId = session.userId.takeIf { it > 0 } ?: 0L

        // Seven parallel requests; rendering starts once all of them have finished
        val pending = Ref.IntRef().apply { element = 7 }
        // Starts as an empty list, so if the tree request fails the renderer still gets a non-null
        // list.
        val tree = Ref.ObjectRef<List<Map<String, Any?>>>().apply { element = emptyList() }

        // Editable 章节集合
        fun store() = Ref.ObjectRef<String>().apply { element = "" }
        // store is a local function, so each call yields a separate holder. The starting "" is
        // what overlaySections treats as "nothing fetched".
        val newsTextStore = store()
        val newsImagesStore = store()
        val prefaceStore = store()
        val generationRowsStore = store()
        val patriarchTextStore = store()
        val patriarchImagesStore = store()
        val celebritiesTextStore = store()
        val celebritiesImagesStore = store()
        // celebrity rows as serialized JSON
        val celebrityRowsStore = store()

        // ========== parallel section fetches; each callback reports to checkDone ==========
        val api = RetrofitClient.api
        // Every callback gets all the holders because each one calls checkDone itself and must
        // forward the full set. Completion order is arbitrary. Retrofit on Android delivers
        // Callback methods on the main thread, so the shared countdown is decremented on one
        // thread.
        api.masterSectionList(masterId, "preface").enqueue(MasterBookPrefaceCallback(prefaceStore, pending, newsTextStore, newsImagesStore, this,
            generationRowsStore, patriarchTextStore, patriarchImagesStore, celebritiesTextStore, celebritiesImagesStore, celebrityRowsStore, tree))
        api.masterSectionList(masterId, "celebrity").enqueue(MasterBookCelebritiesCallback(celebrityRowsStore, celebritiesTextStore, celebritiesImagesStore,
            pending, newsTextStore, newsImagesStore, this, prefaceStore, generationRowsStore, patriarchTextStore, patriarchImagesStore, tree))
        api.masterSectionList(masterId, "patriarch").enqueue(MasterBookPatriarchCallback(patriarchTextStore, patriarchImagesStore, pending,
            newsTextStore, newsImagesStore, this, prefaceStore, generationRowsStore, celebritiesTextStore, celebritiesImagesStore, celebrityRowsStore, tree))
        api.masterSectionList(masterId, "generation").enqueue(MasterBookGenerationCallback(generationRowsStore, pending, newsTextStore, newsImagesStore,
            this, prefaceStore, patriarchTextStore, patriarchImagesStore, celebritiesTextStore, celebritiesImagesStore, celebrityRowsStore, tree))
        // detail: the flat master map the renderer reads
        api.masterDetail(masterId, userId).enqueue(MasterBookDataCallback(this, pending, newsTextStore, newsImagesStore, prefaceStore,
            generationRowsStore, patriarchTextStore, patriarchImagesStore, celebritiesTextStore, celebritiesImagesStore, celebrityRowsStore, tree))
        // Generic types are erased at runtime, so this cast passes the same holder object under
        // the element type these callbacks declare.
        api.masterNewsList(masterId).enqueue(NewsCallback(this, newsTextStore, newsImagesStore, pending, prefaceStore, generationRowsStore,
            patriarchTextStore, patriarchImagesStore, celebritiesTextStore, celebritiesImagesStore, celebrityRowsStore, tree as Ref.ObjectRef<List<Map<String, Any>>>))
        api.masterTree(masterId, userId).enqueue(GenerationsCallback(tree as Ref.ObjectRef<List<Map<String, Any>>>, pending, newsTextStore, newsImagesStore,
            this, prefaceStore, generationRowsStore, patriarchTextStore, patriarchImagesStore, celebritiesTextStore, celebritiesImagesStore, celebrityRowsStore))
    }

    /**
     * Runs once, after every request of loadDataAndRender has reported in, so the detail callback's
     * wholesale replacement of masterData cannot wipe the overlays out. Each overlay copies the
     * current map into a new HashMap.
     */
    private fun overlaySections(newsTextStore: String, newsImagesStore: String, prefaceStore: String, generationRowsStore: String,
                                patriarchTextStore: String, patriarchImagesStore: String, celebritiesTextStore: String,
                                celebritiesImagesStore: String, celebrityRowsStore: String, tree: List<Map<String, Any?>>) {
        // Overlay editable sections; only non-empty values are written
        if (newsTextStore.isNotEmpty() || newsImagesStore.isNotEmpty()) {
            // Each overlay builds a new HashMap that starts from the current masterData, and
            // masterData may be null when the detail request failed.
            masterData = HashMap<String, Any?>().apply {
                masterData?.let { putAll(it) }
                // newsText is written even when empty if only images arrived, so the key is
                // present whenever either news value is.
                put("newsText", newsTextStore)
                if (newsImagesStore.isNotEmpty()) put("newsImages", newsImagesStore)
            }
        }
        if (prefaceStore.isNotEmpty()) {
            masterData = HashMap<String, Any?>().apply { masterData?.let { putAll(it) }; put("preface", prefaceStore) }
        }
        // An empty JSON array "[]" is not an empty string, so generationRows is
        // written whenever the generation request succeeds, even with no rows. It stays
        // unset only on failure.
        if (generationRowsStore.isNotEmpty()) {
            // Passes the raw JSON string through unchanged; the renderer gets the string, not
            // parsed rows.
            masterData = HashMap<String, Any?>().apply { masterData?.let { putAll(it) }; put("generationRows", generationRowsStore) }
        }
        if (patriarchTextStore.isNotEmpty() || patriarchImagesStore.isNotEmpty()) {
            masterData = HashMap<String, Any?>().apply {
                masterData?.let { putAll(it) }
                if (patriarchTextStore.isNotEmpty()) put("patriarchText", patriarchTextStore)
                if (patriarchImagesStore.isNotEmpty()) put("patriarchImages", patriarchImagesStore)
            }
        }
        if (celebritiesTextStore.isNotEmpty() || celebritiesImagesStore.isNotEmpty()) {
            masterData = HashMap<String, Any?>().apply {
                masterData?.let { putAll(it) }
                if (celebritiesTextStore.isNotEmpty()) put("celebritiesText", celebritiesTextStore)
                if (celebritiesImagesStore.isNotEmpty()) put("celebritiesImages", celebritiesImagesStore)
            }
        }
        // celebritiesRows: raw JSON string from celebrity section API
        val celebRows = celebrityRowsStore
        // Unlike generationRows, an empty celebrity array "[]" is skipped here, so the key stays
        // unset when there are no rows.
        if (celebRows.isNotEmpty() && celebRows != "[]") {
            masterData = HashMap<String, Any?>().apply { masterData?.let { putAll(it) }; put("celebritiesRows", celebRows) }
        }
        // Runs even if every request failed, in which case masterData may be null and tree empty.
        renderAsync(masterData, tree)
    }

    private fun showEditTextFieldDialog(title: String, fieldKey: String) {
        // Missing or non-String values start the editor empty.
        val currentVal = masterData?.get(fieldKey) as? String ?: ""
        val dialog = android.app.Dialog(this)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        val layout = layoutInflater.inflate(R.layout.dialog_master_longtext, null)
        dialog.setContentView(layout)
        val et = layout.findViewById<android.widget.EditText>(R.id.et_content)
        val btnAi = layout.findViewById<TextView>(R.id.btn_ai)
        layout.findViewById<TextView>(R.id.tv_title).text = title
        et.setText(currentVal)
        // Puts the cursor at the end of the existing text.
        et.setSelection(et.text?.length ?: 0)

        // Bottom-anchored: full width, 78% of screen height
        val screenH = resources.displayMetrics.heightPixels
        dialog.window?.apply {
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            // For example, on a 2400 px tall screen the dialog is 1872 px high.
            setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, (screenH * 0.78f).toInt())
            setGravity(Gravity.BOTTOM)
            // ADJUST_RESIZE makes the soft keyboard shrink the window instead of covering the text
            // field.
            setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        layout.findViewById<TextView>(R.id.btn_close).setOnClickListener { dialog.dismiss() }
        layout.findViewById<TextView>(R.id.btn_cancel).setOnClickListener { dialog.dismiss() }
        layout.findViewById<TextView>(R.id.btn_save).setOnClickListener {
            // The text is read before dismiss; saveTextField then runs with that captured value.
            val value = et.text.toString(); dialog.dismiss(); saveTextField(fieldKey, value)
        }
        // Any fieldKey other than "preface" gets the postscript label and request.
        btnAi.setOnClickListener { aiWriter.run(btnAi, et, if (fieldKey == "preface") "谱序" else "后记") { if (fieldKey == "preface") RetrofitClient.api.aiMasterPreface(masterId) else RetrofitClient.api.aiMasterPostscript(masterId) } }
        dialog.show()
    }

    private fun saveTextField(fieldKey: String, value: String) {
        // The run block returns from saveTextField itself, so no request is sent without a user
        // id.
        val userId = session.userId.takeIf { it > 0 } ?: run { toast("登录状态失效"); return }
        // Only these two keys have an update call; any other key shows a toast and returns.
        val callObj: Call<Map<String, Any>> = when (fieldKey) {
            "preface" -> RetrofitClient.api.masterUpdatePreface(masterId, userId, value)
            "postscript" -> RetrofitClient.api.masterUpdatePostscript(masterId, userId, value)
            else -> { toast("未知字段"); return }
        }
        callObj.enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(c: Call<Map<String, Any>>, r: Response<Map<String, Any>>) {
                val body = r.body()
                runOnUiThread {
                    // The comparison only matches a Double 200.0; an Int 200 in the body would not
                    // be equal and would count as a failure.
                    if (body != null && body["code"] == 200.0) {
                        // Uses the same remember, clear and reload sequence as editLauncher, so a
                        // saved text field keeps the reader's place.
                        toast("已保存"); rememberCurrentPosition(); pages.clear(); adapter.notifyDataSetChanged(); loadDataAndRender()
                    } else toast(body?.get("msg")?.toString() ?: "保存失败")
                }
            }
            override fun onFailure(c: Call<Map<String, Any>>, t: Throwable) { runOnUiThread { toast("网络错误：" + t.message) } }
        })
    }

    // ==================== chapter edit entry ====================

    private fun openChapterEditor(chapterName: String) {
        // Chapter names not listed here fall through with no action and no toast.
        when (chapterName) {
            "封面" -> {
                val i = Intent(this, MasterEditActivity::class.java)
                i.putExtra("masterId", masterId)
                editLauncher.launch(i)
            }
            "世系图" -> {
                val i = Intent(this, MasterTreeActivity::class.java)
                i.putExtra("masterId", masterId)
                i.putExtra("masterName", masterName)
                editLauncher.launch(i)
            }
            "目录" -> toast("目录是系统自动生成的，无需编辑")
            "世索引" -> toast("世索引是系统自动生成的，无需编辑")
            "编委会" -> {
                val ci = Intent(this, MasterCommitteeActivity::class.java)
                ci.putExtra("masterId", masterId)
                editLauncher.launch(ci)
            }
            "序言" -> openPrefaceList()
            "祖师爷" -> {
                val fi = Intent(this, MasterFigureEditActivity::class.java)
                fi.putExtra("masterId", masterId)
                editLauncher.launch(fi)
            }
            "字辈" -> {
                val gi = Intent(this, MasterSectionListActivity::class.java)
                gi.putExtra("masterId", masterId)
                gi.putExtra("title", "班辈表")
                gi.putExtra("kind", "generation")
                gi.putExtra("canEdit", isCommittee)
                editLauncher.launch(gi)
            }
            "名家" -> {
                val ci = Intent(this, MasterSectionListActivity::class.java)
                ci.putExtra("masterId", masterId)
                ci.putExtra("kind", "celebrity")
                ci.putExtra("title", "名家")
                ci.putExtra("canEdit", isCommittee)
                editLauncher.launch(ci)
            }
            "后记" -> {
                val pi = Intent(this, MasterPostscriptEditActivity::class.java)
                pi.putExtra("masterId", masterId)
                editLauncher.launch(pi)
            }
        }
    }

    /** 序言 → 打开谱序列表（编委会可编辑，其余只读）。 */
    private fun openPrefaceList() {
        // The committee flag decides whether the list opens editable or read-only.
        val canEdit = isCommittee
        val listIntent = Intent(this, MasterSectionListActivity::class.java)
        listIntent.putExtra("masterId", masterId)
        listIntent.putExtra("kind", "preface")
        listIntent.putExtra("title", "谱序")
        listIntent.putExtra("canEdit", canEdit)
        editLauncher.launch(listIntent)
    }

    /**
     * This is the inverse of findPageIndex. For example, with chapter indexes [0,0,1,1,1] and pos
     * 3, the page is chapter 1 with one earlier chapter-1 page, so the result is (1, 1).
     */
    private fun rememberCurrentPosition() {
        val pos = binding.vpBook.currentItem
        if (pos in pages.indices) {
            val p = pages[pos]
            // Index of the current page within its chapter
            var skip = 0
            for (i in 0 until pos) { if (pages[i].chapterIndex == p.chapterIndex) skip++ }
            restorePosition = p.chapterIndex to skip
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    // ==================== render async ====================

    private fun renderAsync(masterData: Map<String, Any?>?, tree: List<Map<String, Any?>>) {
        // The pager stays hidden until the new pages are in place and the position has been
        // restored, so the old layout never flashes.
        binding.vpBook.visibility = View.GONE
        Toast.makeText(this, "师承谱加载中…", Toast.LENGTH_SHORT).show()
        val scope = renderScope
        // Cancelling the previous job means only the latest render can write into pages.
        renderJob?.cancel()
        renderJob = scope.launch {
            try {
                // Rendering runs on the Default dispatcher. pages and the adapter are touched only
                // after withContext returns to the main scope.
                val newPages = withContext(kotlinx.coroutines.Dispatchers.Default) {
                    MasterBookRenderer(this@MasterBookActivity, masterData, tree).renderAll()
                }
                pages.clear(); pages.addAll(newPages)
                @Suppress("UNCHECKED_CAST")
                BookPageCache.putMaster(masterId, newPages, masterData as Map<String, Any>?)
                adapter.notifyDataSetChanged()
                // If the remembered chapter now has fewer pages, findPageIndex returns -1 and the
                // pager is not moved.
                restorePosition?.let { (chIdx, pageIn) ->
                    val target = findPageIndex(chIdx, pageIn)
                    if (target >= 0) binding.vpBook.setCurrentItem(target, false)
                }
                // Cleared even when no page was found, so a stale position never applies to a
                // later render.
                restorePosition = null
                binding.vpBook.visibility = View.VISIBLE
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown so that cancellation by a newer render or by onDestroy is not reported
                // as a render failure.
                throw e
            } catch (e: Exception) {
                // On failure the pager stays GONE.
                Toast.makeText(this@MasterBookActivity, "渲染失败：" + e.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    // ==================== pages + taps ====================

    private fun findPageIndex(chapterIndex: Int, pageInChapter: Int): Int {
        // Counts only pages of the requested chapter until the count reaches pageInChapter. For
        // example, with chapter indexes [0,0,1,1,1], (1, 1) returns 3. An index past the chapter's
        // end gives -1.
        var skip = 0
        for ((i, p) in pages.withIndex()) {
            if (p.chapterIndex == chapterIndex) {
                if (skip == pageInChapter) return i
                skip++
            }
        }
        return -1
    }

    /**
     * 图片预览：以点击的图片为首，收集所有书页中的图片后打开 PhotoPreviewActivity。
     */
    private fun openImagePreview(imageUrl: String) {
        if (imageUrl.isEmpty()) return
        // The tapped image goes first, and contains() keeps each URL only once.
        val list = arrayListOf(imageUrl)
        for (p in pages) {
            for (r in p.taps) {
                val u = r.imageUrl
                if (!u.isNullOrEmpty() && !list.contains(u)) list.add(u)
            }
        }
        // The tapped URL was added first, so this is 0; the coerce only guards a -1.
        val idx = list.indexOf(imageUrl).coerceAtLeast(0)
        val i = Intent(this, PhotoPreviewActivity::class.java).apply {
            putStringArrayListExtra("urls", list)
            // One empty description per URL keeps both lists the same length.
            putStringArrayListExtra("descs", ArrayList(list.map { "" }))
            putExtra("index", idx)
        }
        startActivity(i)
    }

    /**
     * Inverts the FIT_CENTER mapping to turn a view touch into bitmap pixels. For example, a
     * 1080x1920 view showing a 1240x1754 bitmap gives scale min(0.871, 1.095) = 0.871, dx 0 and dy
     * ≈ 196, so touch (540, 960) maps to about (620, 877).
     */
    private fun hitTestTap(iv: ImageView, page: BookPage, touchX: Float, touchY: Float): TapRegion? {
        val bmp = page.bitmap
        val vw = iv.width.toFloat(); val vh = iv.height.toFloat()
        val iw = bmp.width.toFloat(); val ih = bmp.height.toFloat()
        // Returns null before layout, when the view has no size yet.
        if (vw <= 0f || vh <= 0f) return null
        val fitScale = minOf(vw / iw, vh / ih)
        val dx = (vw - iw * fitScale) / 2f
        val dy = (vh - ih * fitScale) / 2f
        val bx = (touchX - dx) / fitScale
        val by = (touchY - dy) / fitScale
        // 第一轮：区域命中（图片区块外扩 12）
        for (r in page.taps) {
            // The padding is in bitmap pixels and applies only to image regions, which makes small
            // pictures easier to hit.
            val pad = if (r.imageUrl != null) 12f else 0f
            // The first region in list order wins when regions overlap.
            if (bx >= r.left - pad && bx <= r.right + pad && by >= r.top - pad && by <= r.bottom + pad) {
                return r
            }
        }
        // 第二轮：找最近的图片区块，半径为区块较长边的 1.2 倍
        var best: TapRegion? = null
        var bestD2 = Float.MAX_VALUE
        for (r in page.taps) {
            // The fallback pass only considers image regions; a miss on a link region returns
            // null.
            if (r.imageUrl == null) continue
            val cx = (r.left + r.right) / 2f
            val cy = (r.top + r.bottom) / 2f
            val ddx = bx - cx; val ddy = by - cy
            val d2 = ddx * ddx + ddy * ddy
            // For example, a 200x100 image block accepts taps within 240 px of its centre.
            val rad = maxOf(r.right - r.left, r.bottom - r.top) * 1.2f
            // The strict < keeps the earlier region when two are equally near.
            if (d2 <= rad * rad && d2 < bestD2) { bestD2 = d2; best = r }
        }
        return best
    }

    inner class PageAdapter : RecyclerView.Adapter<PageAdapter.VH>() {
        inner class VH(val root: FrameLayout, val iv: ImageView) : RecyclerView.ViewHolder(root)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val frame = FrameLayout(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setBackgroundColor(0xFFFDF8F0.toInt())
            }
            val iv = ImageView(parent.context).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // Must stay FIT_CENTER; hitTestTap assumes exactly this scaling and centring.
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            frame.addView(iv)
            return VH(frame, iv)
        }
        override fun getItemCount() = pages.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            val page = pages[position]
            holder.iv.setImageBitmap(page.bitmap)
            // capture the exact touch position on DOWN; the actual tap (fired afterwards) reads it
            var startX = 0f; var startY = 0f
            holder.iv.setOnTouchListener { _, e ->
                if (e.action == MotionEvent.ACTION_DOWN) { startX = e.x; startY = e.y }
                // Returning false leaves the event to the click handling, so the click listener
                // below still fires.
                false
            }
            holder.iv.isClickable = true
            holder.iv.setOnClickListener {
                if (page.taps.isEmpty()) return@setOnClickListener
                // Uses the DOWN position, because the click listener gets no coordinates.
                val region = hitTestTap(holder.iv, page, startX, startY) ?: return@setOnClickListener
                // 图片可点击：拥有 imageUrl 的 region 点击后直接预览大图
                if (!region.imageUrl.isNullOrEmpty()) {
                    // Image regions open the preview and never navigate.
                    openImagePreview(region.imageUrl!!); return@setOnClickListener
                }
                // Other regions jump to a chapter-relative target; a target that no longer exists
                // is ignored.
                val idx = findPageIndex(region.targetChapterIndex, region.targetPageInChapter)
                if (idx >= 0) binding.vpBook.setCurrentItem(idx, true)
            }
        }
    }

    /**
     * Callbacks reach the activity only through the instance passed to these functions.
     */
    companion object {
        /**
         * Each of loadDataAndRender's seven callbacks reports here once, on a response or a failure.
         * The last report overlays the editable sections onto masterData and renders the book.
         */
        fun checkDone(pending: Ref.IntRef, newsText: Ref.ObjectRef<String>, newsImages: Ref.ObjectRef<String>,
                      activity: MasterBookActivity, mergedPreface: Ref.ObjectRef<String>, generationRowsJson: Ref.ObjectRef<String>,
                      patriarchText: Ref.ObjectRef<String>, patriarchImages: Ref.ObjectRef<String>,
                      celebritiesText: Ref.ObjectRef<String>, celebritiesImages: Ref.ObjectRef<String>,
                      celebritiesRowsJson: Ref.ObjectRef<String>, generations: Ref.ObjectRef<List<Map<String, Any?>>>) {
            // The countdown starts at 7, so the seventh report takes it from 1 to 0 and triggers
            // the overlay.
            pending.element--
            if (pending.element <= 0) {
                // Passes the current contents of every holder. Holders whose request failed still
                // hold "" or the empty tree.
                activity.overlaySections(newsText.element, newsImages.element, mergedPreface.element, generationRowsJson.element,
                    patriarchText.element, patriarchImages.element, celebritiesText.element, celebritiesImages.element,
                    celebritiesRowsJson.element, generations.element)
            }
        }

        /** The same report from NewsCallback and GenerationsCallback, whose generations ref is typed List<Map<String, Any>>. */
        @Suppress("UNCHECKED_CAST")
        fun loadDataAndRenderCheckDone(pending: Ref.IntRef, newsText: Ref.ObjectRef<String>, newsImages: Ref.ObjectRef<String>,
                                       activity: MasterBookActivity, mergedPreface: Ref.ObjectRef<String>, generationRowsJson: Ref.ObjectRef<String>,
                                       patriarchText: Ref.ObjectRef<String>, patriarchImages: Ref.ObjectRef<String>,
                                       celebritiesText: Ref.ObjectRef<String>, celebritiesImages: Ref.ObjectRef<String>,
                                       celebritiesRowsJson: Ref.ObjectRef<String>, generations: Ref.ObjectRef<List<Map<String, Any>>>) =
            checkDone(pending, newsText, newsImages, activity, mergedPreface, generationRowsJson, patriarchText, patriarchImages,
                celebritiesText, celebritiesImages, celebritiesRowsJson, generations as Ref.ObjectRef<List<Map<String, Any?>>>)
    }
}
