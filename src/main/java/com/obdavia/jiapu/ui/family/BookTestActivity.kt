/*
 * Shows a family book as a pager of pre-rendered page bitmaps. loadDataAndRender sends the data
 * requests, and each callback gets the same counter and the same result holders. The companion
 * checkDone counts these down and, at zero, packs the holders into a BookData and passes it to
 * renderBook on the UI thread. renderBook fills the shared pages list, which PageAdapter, the
 * tabs, tap handling and position restore all read by index and chapterIndex. Editors opened
 * through editLauncher or orderLauncher come back into a reload, and reloadKeepingPosition records
 * a (chapter, page-in-chapter) pair before pages is cleared so the pager can return there after
 * the new render.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.view.GestureDetector
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.obdavia.jiapu.book.BookData
import com.obdavia.jiapu.book.BookPage
import com.obdavia.jiapu.book.BookPageCache
import com.obdavia.jiapu.book.TapRegion
import com.obdavia.jiapu.databinding.ActivityClanBookBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.message.UserProfileActivity
import com.obdavia.jiapu.util.ChapterOrderStore
import com.obdavia.jiapu.util.NiceDialog
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.TextEditorSheet
import com.obdavia.jiapu.util.WindowInsetsHelper
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 册谱阅读页：
 *   • 十一路请求并发拉取（详情、先祖、谱序、功德榜两类、名人、班辈、世系、三类照片），
 *     全部返回后由 BookRenderer 渲染成整页图片；
 *   • 顶部章节 tab（顺序来自 ChapterOrderStore），左右滑动翻页，点页内区域跳转 / 看大图；
 *   • 编委可调整章节顺序、编辑当前章节、管理编委会合影；
 *   • 渲染结果存入 BookPageCache，供导出页生成 PDF。
 */
class BookTestActivity : AppCompatActivity() {

    lateinit var binding: ActivityClanBookBinding
    private lateinit var session: SessionManager

    /**
     * Read from the "familyId" extra in onCreate, and 0 when the extra is missing; every request
     * and every launched editor reuses it.
     */
    var familyId: Long = 0
    /** 宗谱详情，由 FamilyDataCallback 写入 */
    var familyDataMap: Map<String, Any?>? = null
    /** 当前用户是否编委，由 FamilyDataCallback 写入 */
    var isCommittee = false

    /**
     * Chapter names in display order; highlightTab and the tab click handlers treat a tab's
     * position in this list as the chapterIndex stored on pages.
     */
    private var chapters: List<String> = emptyList()
    /**
     * Rendered pages shared by the adapter, the tabs and tap handling; renderBook replaces it
     * wholesale, and each reload started from this class clears it first.
     */
    private val pages = mutableListOf<BookPage>()
    private lateinit var adapter: PageAdapter
    /**
     * Set only by syncCurrentPage and empty until a page has been selected, which is the case the
     * btnEditPage handler checks for.
     */
    private var currentChapterName = ""
    /**
     * Pending (chapterIndex, pageInChapter) target for the next full render; renderBook clears it
     * whether or not the target was found.
     */
    private var restorePosition: Pair<Int, Int>? = null
    /**
     * Committee group photo maps from the latest render, looked up by a page's position within the
     * 编委会 chapter.
     */
    private var committeePhotos: List<Map<String, Any>> = emptyList()

    /** 章节编辑页返回后重新加载，并回到原来的章节位置 */
    private val editLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Runs for any result code, so backing out of an editor without saving also triggers a
        // full reload.
        reloadKeepingPosition()
    }

    /** 章节顺序保存后按新顺序重建 tab 并重新渲染 */
    private val orderLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode == RESULT_OK) {
            // The order screen returns no order in its result; the new order is read again from
            // ChapterOrderStore.
            chapters = ChapterOrderStore.getFullChapters(this, familyId)
            buildTabs()
            // Pages are cleared before the reload so renderBook starts again with the quick
            // first-chapter pass, and no old chapterIndex values remain under the new tab order.
            pages.clear(); adapter.notifyDataSetChanged()
            loadDataAndRender()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityClanBookBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        familyId = intent.getLongExtra("familyId", 0)

        binding.ivBack.setOnClickListener { finish() }
        // 编辑入口等宗谱详情返回、确认编委身份后再显示
        binding.ivEdit.visibility = View.GONE
        binding.btnEditPage.visibility = View.GONE
        binding.llCommitteeActions.visibility = View.GONE
        binding.ivEdit.setOnClickListener {
            orderLauncher.launch(Intent(this, ChapterOrderActivity::class.java).putExtra("familyId", familyId))
        }
        binding.btnEditPage.setOnClickListener {
            if (currentChapterName.isEmpty()) { toast("章节未加载"); return@setOnClickListener }
            openChapterEditor(currentChapterName)
        }
        binding.ivDownload.setOnClickListener {
            startActivity(Intent(this, ExportHistoryActivity::class.java).putExtra("familyId", familyId))
        }
        binding.btnEditCommittee.setOnClickListener { editCommitteePhoto() }
        binding.btnDeleteCommittee.setOnClickListener { confirmDeleteCommitteePhoto() }

        // Tabs are built from the stored order before any data arrives, so they exist while pages
        // is still empty.
        chapters = ChapterOrderStore.getFullChapters(this, familyId)
        buildTabs()
        // The adapter has to exist before loadDataAndRender, because renderBook notifies it.
        adapter = PageAdapter()
        binding.vpBook.adapter = adapter
        // Swipes, tab jumps and programmatic setCurrentItem calls all arrive here, which keeps the
        // tab highlight and the committee buttons in step with the shown page.
        binding.vpBook.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                syncCurrentPage(position)
            }
        })

        loadDataAndRender()
    }

    // ==================== tabs ====================

    private fun buildTabs() {
        binding.llTabs.removeAllViews()
        // 14dp converted to pixels; at a density of 3.0 this gives 42 px of horizontal padding.
        val pad = (14 * resources.displayMetrics.density).toInt()
        chapters.forEachIndexed { index, name ->
            val tv = TextView(this).apply {
                text = name
                textSize = 15f
                gravity = Gravity.CENTER
                setPadding(pad, 0, pad, 0)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
                setOnClickListener {
                    // 跳到该章第一页；尚未渲染出页面时提示稍候
                    val first = pages.indexOfFirst { it.chapterIndex == index }
                    // pages holds only the chapters rendered so far; during the first-chapter pass
                    // only chapter 0 can be found, so the other tabs show the wait message.
                    if (first >= 0) binding.vpBook.setCurrentItem(first, true)
                    else toast("该章节还在加载中，请稍候…")
                }
                tag = index
            }
            binding.llTabs.addView(tv)
        }
        // A rebuild resets the highlight to the first tab until the next page selection.
        highlightTab(0)
    }

    private fun highlightTab(index: Int) {
        for (i in 0 until binding.llTabs.childCount) {
            // The cast holds because buildTabs adds only TextViews to llTabs.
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

    /** 当前页变化：记下章节名、高亮 tab、刷新编委会合影操作条 */
    private fun syncCurrentPage(position: Int) {
        // Guards against a position left over after pages was cleared or replaced.
        if (position !in pages.indices) return
        val p = pages[position]
        currentChapterName = p.chapterName
        highlightTab(p.chapterIndex)
        // Scrolls the tab strip so the selected tab sits 100 px from the left edge, leaving part
        // of the previous tab in view.
        binding.llTabs.getChildAt(p.chapterIndex)?.let { binding.hsvTabs.smoothScrollTo(it.left - 100, 0) }
        updateCommitteeActions()
    }

    // ==================== data + render ====================

    /**
     * 并发发出全部请求；每个回调完成后调用 checkDone，计数归零时渲染。
     * 详情无权查看时 FamilyDataCallback 不再计数，交由浏览申请引导重新加载或关闭页面。
     */
    fun loadDataAndRender() {
        val userId = session.userId
        // Shared countdown: ten calls are enqueued below, so 11 reaches zero only after the
        // ancestor request chained after the detail call has also reported.
        val pending = Ref.IntRef().apply { element = REQUEST_COUNT }
        // Each holder is a mutable box passed to every callback, so whichever callback finishes
        // last sees all results; the lists start empty, so a request that sets nothing leaves an
        // empty list for checkDone.
        val familyData = Ref.ObjectRef<Map<String, Any?>?>()
        val prefaces = listRef()
        val contributions = listRef()
        val documentContributions = listRef()
        val celebrities = listRef()
        val ancestors = listRef()
        val generations = listRef()
        val memberTree = listRef()
        val photos = listRef()
        val committeePhotos = listRef()
        val sourcePhotos = listRef()

        val api = RetrofitClient.api
        // 详情（完成后再拉先祖，两次计数）
        api.familyDetail(familyId, userId).enqueue(FamilyDataCallback(familyData, this, userId, pending,
            prefaces, contributions, documentContributions, celebrities, ancestors, generations, memberTree,
            photos, committeePhotos, sourcePhotos))
        // Each callback class takes the holders in its own fixed order; because they all share one
        // type, the compiler cannot catch two holders passed in swapped positions.
        api.prefaceList(familyId, userId).enqueue(PrefacesCallback(prefaces, pending, familyData,
            contributions, documentContributions, celebrities, ancestors, generations, memberTree, photos,
            committeePhotos, sourcePhotos, this))
        // 功德榜：1 捐款，2 文献；3 家族名人
        api.contributionList(familyId, 1, userId).enqueue(ContributionsCallback(contributions.cast(), pending,
            familyData.cast(), prefaces.cast(), documentContributions.cast(), celebrities.cast(), ancestors.cast(),
            generations.cast(), memberTree.cast(), photos.cast(), committeePhotos.cast(), sourcePhotos.cast(), this))
        api.contributionList(familyId, 2, userId).enqueue(DocumentContributionsCallback(documentContributions.cast(), pending,
            familyData.cast(), prefaces.cast(), contributions.cast(), celebrities.cast(), ancestors.cast(),
            generations.cast(), memberTree.cast(), photos.cast(), committeePhotos.cast(), sourcePhotos.cast(), this))
        api.contributionList(familyId, 3, userId).enqueue(CelebritiesCallback(celebrities.cast(), pending,
            familyData.cast(), prefaces.cast(), contributions.cast(), documentContributions.cast(), ancestors.cast(),
            generations.cast(), memberTree.cast(), photos.cast(), committeePhotos.cast(), sourcePhotos.cast(), this))
        api.generationList(familyId, userId).enqueue(GenerationsCallback(generations.cast(), pending,
            familyData.cast(), prefaces.cast(), contributions.cast(), documentContributions.cast(), celebrities.cast(),
            ancestors.cast(), memberTree.cast(), photos.cast(), committeePhotos.cast(), sourcePhotos.cast(), this))
        api.memberTree(familyId, userId).enqueue(MemberTreeCallback(memberTree.cast(), pending,
            familyData.cast(), prefaces.cast(), contributions.cast(), documentContributions.cast(), celebrities.cast(),
            ancestors.cast(), generations.cast(), photos.cast(), committeePhotos.cast(), sourcePhotos.cast(), this))
        // 照片：1 族徽图，2 编委会合影，3 源考
        api.photoList(familyId, 1, userId).enqueue(BookTestPhotosCallback(photos, pending, familyData.cast(),
            prefaces, contributions, documentContributions, celebrities, ancestors, generations, memberTree,
            committeePhotos, sourcePhotos, this))
        // Type 2 results become BookData.committeePhotos, which renderBook later copies into the
        // field that committeePhotoAt reads.
        api.photoList(familyId, 2, userId).enqueue(BookTestCommitteePhotosCallback(committeePhotos, pending,
            familyData.cast(), prefaces, contributions, documentContributions, celebrities, ancestors, generations,
            memberTree, photos, sourcePhotos, this))
        api.photoList(familyId, 3, userId).enqueue(SourcePhotosCallback(sourcePhotos, pending, familyData,
            prefaces, contributions, documentContributions, celebrities, ancestors, generations, memberTree, photos,
            committeePhotos, this))
    }

    /**
     * A fresh holder for each request, preset to an empty list.
     */
    private fun listRef() = Ref.ObjectRef<List<Map<String, Any?>>>().apply { element = emptyList() }

    /** The callbacks declare their holders with differing value nullability; the maps are the same. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Ref.ObjectRef<*>.cast(): Ref.ObjectRef<T> = this as Ref.ObjectRef<T>

    /** 先出首章，全书渲染完后整体替换并写入 BookPageCache */
    private fun renderBook(d: BookData) {
        (d.familyData?.get("name") as? String)?.takeIf { it.isNotEmpty() }?.let { binding.tvTitle.text = it }
        // Copied before rendering so that committeePhotoAt indexes the same photo list the
        // renderer laid out.
        committeePhotos = d.committeePhotos
        // Captured once, so both render passes and the chapterIndex values they produce use one
        // chapter order even if chapters changes in the meantime.
        val chapterList = chapters
        // Only a load that starts with no pages hides the pager; if pages were kept, they stay
        // visible until the full render replaces them.
        if (pages.isEmpty()) binding.vpBook.visibility = View.GONE
        toast("册谱加载中…")
        lifecycleScope.launch {
            try {
                // Fast path: when nothing is on screen, the first chapter alone is rendered off
                // the main thread and shown before the whole book is ready.
                if (pages.isEmpty() && chapterList.isNotEmpty()) {
                    val first = withContext(Dispatchers.Default) {
                        BookTestChapterPages(this@BookTestActivity, d, chapterList, chapterList[0]).render()
                    }
                    pages.addAll(first)
                    adapter.notifyDataSetChanged()
                    binding.vpBook.visibility = View.VISIBLE
                }
                // The full render includes the first chapter again, so pages is cleared and
                // replaced rather than appended to.
                val all = withContext(Dispatchers.Default) {
                    BookTestRenderResult(this@BookTestActivity, d, chapterList).render()
                }
                pages.clear(); pages.addAll(all)
                // The complete page list is cached for export only after the full pass; the
                // first-chapter preview is never cached.
                BookPageCache.put(familyId, all, d.familyData)
                adapter.notifyDataSetChanged()
                // Worked case: restorePosition (1, 2), with chapter 1 now on positions 1 to 4,
                // gives target 3; if chapter 1 now has only two pages the result is -1 and the
                // pager stays on its current item.
                restorePosition?.let { (chIdx, pageIn) ->
                    val target = findPageIndex(chIdx, pageIn)
                    if (target >= 0) binding.vpBook.setCurrentItem(target, false)
                }
                restorePosition = null
                binding.vpBook.visibility = View.VISIBLE
                // Setting the item that is already current does not fire onPageSelected, so the
                // tab and committee state are refreshed directly.
                syncCurrentPage(binding.vpBook.currentItem)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast("渲染失败：" + e.message)
            }
        }
    }

    /** 记下（章节序号, 章内页序），重新加载后据此回到原处 */
    private fun rememberCurrentPosition() {
        val pos = binding.vpBook.currentItem
        if (pos in pages.indices) {
            val p = pages[pos]
            var skip = 0
            // Counts earlier pages of the same chapter; with chapterIndex values [0,1,1,1,2] and
            // current item 3, the result is (1, 2).
            for (i in 0 until pos) { if (pages[i].chapterIndex == p.chapterIndex) skip++ }
            restorePosition = p.chapterIndex to skip
        }
    }

    /**
     * Order matters: the position has to be read before pages is cleared, because
     * rememberCurrentPosition looks up the current item in pages.
     */
    private fun reloadKeepingPosition() {
        rememberCurrentPosition()
        pages.clear(); adapter.notifyDataSetChanged()
        loadDataAndRender()
    }

    /**
     * Inverse of rememberCurrentPosition: walks pages in order, counts only pages of the given
     * chapter, and returns the list index of the pageInChapter-th one.
     */
    private fun findPageIndex(chapterIndex: Int, pageInChapter: Int): Int {
        var skip = 0
        for ((i, p) in pages.withIndex()) {
            if (p.chapterIndex == chapterIndex) {
                if (skip == pageInChapter) return i
                skip++
            }
        }
        // -1 when the chapter is missing or has too few pages; each caller checks for it before
        // moving the pager.
        return -1
    }

    // ==================== chapter editing ====================

    private fun openChapterEditor(chapterName: String) {
        // Matches the chapter name literally, so a name not listed here does nothing; photo-wall
        // categories 1 and 3 are the same photo types requested in loadDataAndRender.
        when (chapterName) {
            "封页" -> launchEditor(FamilyProfileActivity::class.java)
            "目录" -> toast("目录是系统自动生成的，无需编辑")
            "世索引" -> toast("世索引是系统自动生成的，无需编辑")
            "族徽图" -> launchPhotoWall(1, chapterName)
            "源考" -> launchPhotoWall(3, chapterName)
            "先祖" -> launchPhotoWall(4, chapterName)
            "序言" -> launchEditor(PrefaceListActivity::class.java)
            "编委会" -> launchEditor(CommitteeActivity::class.java)
            "功德榜" -> launchEditor(ContributionListActivity::class.java)
            "家族名人" -> editLauncher.launch(Intent(this, ContributionListActivity::class.java).apply {
                putExtra("familyId", familyId)
                // Type 3 is the same contribution type that loadDataAndRender requests for this
                // chapter.
                putExtra("type", 3)
                putExtra("singleMode", true)
                putExtra("titleOverride", chapterName)
            })
            "姓氏源流" -> launchEditor(SurnameOriginViewActivity::class.java)
            "家风家训" -> launchEditor(FamilyRuleActivity::class.java)
            "班辈表" -> launchEditor(GenerationListActivity::class.java)
            "世系图" -> editLauncher.launch(Intent(this, FamilyTreeActivity::class.java).apply {
                putExtra("familyId", familyId)
                putExtra("familyName", familyDataMap?.get("name") as? String ?: "")
                putExtra("familySurname", familyDataMap?.get("surname") as? String ?: "")
                // Tree editing follows committee status, while viewing details is always allowed
                // from here.
                putExtra("canEdit", isCommittee)
                putExtra("canViewDetail", true)
            })
            "凡例" -> editFamilyText(chapterName, "fanli")
            "后记" -> editFamilyText(chapterName, "postscript")
        }
    }

    /**
     * Each editor goes through editLauncher, so returning from any of them reloads the book at the
     * same position.
     */
    private fun launchEditor(cls: Class<*>) {
        editLauncher.launch(Intent(this, cls).putExtra("familyId", familyId))
    }

    private fun launchPhotoWall(category: Int, title: String) {
        editLauncher.launch(Intent(this, PhotoWallActivity::class.java).apply {
            putExtra("familyId", familyId)
            putExtra("category", category)
            putExtra("singleMode", true)
            putExtra("titleOverride", title)
        })
    }

    /** 凡例 / 后记：文本编辑面板，保存后随宗谱资料一起提交 */
    private fun editFamilyText(title: String, field: String) {
        // A missing or non-string field opens the editor empty.
        val current = familyDataMap?.get(field) as? String ?: ""
        TextEditorSheet.show(this, title, current, title, null, onSave = { saveFamilyField(field, it) })
    }

    private fun saveFamilyField(field: String, value: String) {
        // Without loaded family details there is no base for the update body, so nothing is sent.
        val data = familyDataMap ?: run { toast("数据未加载完成"); return }
        val body = FamilyProfileActivity.updateBody(data, familyId, session.userId)
        // Only this field is overridden; the rest of the body comes from updateBody applied to the
        // loaded details.
        body[field] = value
        RetrofitClient.api.updateFamily(body).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // Numbers in the untyped body are compared as Double, so success is a code of
                // 200.0.
                val b = response.body() as? Map<*, *>
                runOnUiThread {
                    // On success the book reloads at the current position, so the edited chapter
                    // is re-rendered in place.
                    if (b != null && b["code"] == 200.0) { toast("已保存"); reloadKeepingPosition() }
                    else toast(b?.get("msg")?.toString() ?: "保存失败")
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    // ==================== committee photos ====================

    /** 编委在「编委会」章节时显示合影操作；当前页是合影页时才可删除 */
    fun updateCommitteeActions() {
        // Runs again on each page selection, so the bar follows both the committee flag and the
        // chapter now on screen.
        val onCommittee = isCommittee && currentChapterName == "编委会"
        binding.llCommitteeActions.visibility = if (onCommittee) View.VISIBLE else View.GONE
        // The delete button also needs a photo with a positive id at the current page; the member
        // pages after the photos have none.
        val hasPhoto = onCommittee && photoIdOf(committeePhotoAt(binding.vpBook.currentItem)) > 0
        binding.btnDeleteCommittee.visibility = if (hasPhoto) View.VISIBLE else View.GONE
    }

    /** 编委会章先逐张排合影（每张一页），之后是成员页；按章内页序取对应合影 */
    private fun committeePhotoAt(position: Int): Map<String, Any>? {
        if (position !in pages.indices) return null
        val p = pages[position]
        if (p.chapterName != "编委会") return null
        var idx = 0
        // idx is the page's position within its chapter: with two photos and the chapter on
        // positions 5, 6 and 7, position 7 gives idx 2 and getOrNull returns null.
        for (i in 0 until position) { if (pages[i].chapterIndex == p.chapterIndex) idx++ }
        return committeePhotos.getOrNull(idx)
    }

    /**
     * Ids arrive as Double in the untyped map; a missing or non-numeric id becomes 0, which
     * callers treat as no photo.
     */
    private fun photoIdOf(photo: Map<String, Any>?): Long = (photo?.get("id") as? Double)?.toLong() ?: 0L

    private fun editCommitteePhoto() {
        val photoId = photoIdOf(committeePhotoAt(binding.vpBook.currentItem))
        editLauncher.launch(Intent(this, PhotoAddActivity::class.java).apply {
            putExtra("familyId", familyId)
            putExtra("category", 2)
            // On a page without a photo no photoId extra is sent, so the screen opens with only
            // the family and category 2.
            if (photoId > 0) putExtra("photoId", photoId)
        })
    }

    private fun confirmDeleteCommitteePhoto() {
        val photoId = photoIdOf(committeePhotoAt(binding.vpBook.currentItem))
        // Does nothing on a page without a photo, the same case in which the delete button is
        // hidden.
        if (photoId <= 0) return
        NiceDialog.confirm(this, "🗑", "删除照片", "确定删除这张照片吗？", "删除", {
            RetrofitClient.api.deletePhoto(photoId, session.userId).enqueue(DeleteCommitteePhotoCallback(this))
        })
    }

    // ==================== taps ====================

    /** 页内点击：合影看大图、编委成员进主页、图片预览，其余按区域跳转到目标页 */
    fun handlePageTap(iv: ImageView, page: BookPage, x: Float, y: Float) {
        // Pages without tap regions ignore taps before any coordinate work is done.
        if (page.taps.isEmpty()) return
        val region = hitTestTap(iv, page, x, y) ?: return
        val url = region.imageUrl
        // Order matters: the committee marker and the member prefix are checked before the generic
        // branch, so these markers are never opened as image URLs.
        when {
            url == COMMITTEE_PHOTO_TAP -> {
                // The region carries only the marker, so the photo URL is looked up from
                // committeePhotos by the page's position.
                val photoUrl = committeePhotoAt(pages.indexOf(page))?.get("url") as? String ?: ""
                if (photoUrl.isNotEmpty()) openImagePreview(photoUrl)
            }
            url != null && url.startsWith(MEMBER_TAP_PREFIX) -> {
                // "member:42" gives 42; an empty or non-numeric suffix gives 0 and the tap is
                // ignored.
                val uid = url.removePrefix(MEMBER_TAP_PREFIX).toLongOrNull() ?: 0L
                if (uid > 0) startActivity(Intent(this, UserProfileActivity::class.java).putExtra("userId", uid))
            }
            !url.isNullOrEmpty() -> openImagePreview(url)
            else -> {
                // A region without an image links to another page, found through the same chapter
                // and in-chapter index scheme used for position restore.
                val idx = findPageIndex(region.targetChapterIndex, region.targetPageInChapter)
                if (idx >= 0) binding.vpBook.setCurrentItem(idx, true)
            }
        }
    }

    /** 以点击的图片为首，收集全书图片后打开预览 */
    private fun openImagePreview(imageUrl: String) {
        // The tapped URL goes first so the preview opens on it at index 0; later duplicates are
        // skipped.
        val list = arrayListOf(imageUrl)
        for (p in pages) {
            for (r in p.taps) {
                val u = r.imageUrl
                // Markers and empty values are left out because they are not image URLs.
                if (u.isNullOrEmpty() || u == COMMITTEE_PHOTO_TAP || u.startsWith(MEMBER_TAP_PREFIX)) continue
                if (!list.contains(u)) list.add(u)
            }
        }
        startActivity(Intent(this, PhotoPreviewActivity::class.java).apply {
            putStringArrayListExtra("urls", list)
            // One empty caption per URL keeps descs the same length as urls.
            putStringArrayListExtra("descs", ArrayList(list.map { "" }))
            putExtra("index", 0)
        })
    }

    /** 视图坐标换算为 FIT_CENTER 下的位图坐标后命中区域；图片区域外扩一点，仍未命中取最近的图片 */
    private fun hitTestTap(iv: ImageView, page: BookPage, touchX: Float, touchY: Float): TapRegion? {
        val bmp = page.bitmap
        val vw = iv.width.toFloat(); val vh = iv.height.toFloat()
        // A view that has not been laid out has zero size and would make the scale below divide by
        // zero.
        if (vw <= 0f || vh <= 0f) return null
        // Worked case: a 1080×1920 view and a 1240×1754 bitmap give fitScale ≈ 0.871, dx = 0 and
        // dy ≈ 196, so a touch at (540, 960) maps to about (620, 877) in bitmap pixels.
        val fitScale = minOf(vw / bmp.width, vh / bmp.height)
        val dx = (vw - bmp.width * fitScale) / 2f
        val dy = (vh - bmp.height * fitScale) / 2f
        val bx = (touchX - dx) / fitScale
        val by = (touchY - dy) / fitScale
        for (r in page.taps) {
            // Image regions get 12 bitmap pixels of slack on each side, link regions must be hit
            // exactly, and the first matching region in list order wins.
            val pad = if (r.imageUrl != null) 12f else 0f
            if (bx >= r.left - pad && bx <= r.right + pad && by >= r.top - pad && by <= r.bottom + pad) return r
        }
        var best: TapRegion? = null
        var bestD2 = Float.MAX_VALUE
        for (r in page.taps) {
            // Link regions take no part in the fallback, so a near miss on a link returns null.
            if (r.imageUrl == null) continue
            val ddx = bx - (r.left + r.right) / 2f
            val ddy = by - (r.top + r.bottom) / 2f
            val d2 = ddx * ddx + ddy * ddy
            // A region is reachable only if its centre lies within 1.2 times its larger side; a
            // 100×80 region is reachable up to 120 pixels from its centre.
            val rad = maxOf(r.right - r.left, r.bottom - r.top) * 1.2f
            // Compares squared distances, so no square root is needed; the closest qualifying
            // centre wins.
            if (d2 <= rad * rad && d2 < bestD2) { bestD2 = d2; best = r }
        }
        return best
    }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /**
     * Reads the activity's pages list directly, so each change to pages is followed by a notify
     * call at the call sites above.
     */
    inner class PageAdapter : RecyclerView.Adapter<PageAdapter.VH>() {
        inner class VH(val iv: ImageView) : RecyclerView.ViewHolder(iv) {
            /** 当前绑定的页，点击时由 PageTapListener 读取 */
            var currentPage: BookPage? = null
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val iv = ImageView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(0xFFFDF8F0.toInt())
            }
            val vh = VH(iv)
            // One detector per holder; it learns which page was tapped from the holder's
            // currentPage rather than from a captured position, so it stays correct when views are
            // recycled.
            val detector = GestureDetector(parent.context, PageTapListener(vh, this@BookTestActivity))
            // The detector's result is returned as the touch result.
            iv.setOnTouchListener { _, e -> detector.onTouchEvent(e) }
            return vh
        }

        override fun getItemCount() = pages.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val page = pages[position]
            // Set on every bind because ViewPager2 recycles holders between pages.
            holder.currentPage = page
            holder.iv.setImageBitmap(page.bitmap)
        }
    }

    companion object {
        /** 详情、先祖、谱序、功德榜×2、名人、班辈、世系、照片×3 */
        private const val REQUEST_COUNT = 11
        /** BookRenderer 给编委会合影 / 编委成员格子打的点击标记 */
        private const val COMMITTEE_PHOTO_TAP = "committee_photo"
        /**
         * Followed by a numeric user id, which handlePageTap parses.
         */
        private const val MEMBER_TAP_PREFIX = "member:"

        /**
         * 每个请求结束（成功或失败）各调用一次；计数归零时把各章数据汇总为 BookData 并渲染。
         */
        @Suppress("UNCHECKED_CAST")
        fun checkDone(
            pending: Ref.IntRef,
            familyData: Ref.ObjectRef<out Map<String, Any?>?>,
            prefaces: Ref.ObjectRef<out List<Map<String, Any?>>>,
            contributions: Ref.ObjectRef<out List<Map<String, Any?>>>,
            documentContributions: Ref.ObjectRef<out List<Map<String, Any?>>>,
            celebrities: Ref.ObjectRef<out List<Map<String, Any?>>>,
            ancestors: Ref.ObjectRef<out List<Map<String, Any?>>>,
            generations: Ref.ObjectRef<out List<Map<String, Any?>>>,
            memberTree: Ref.ObjectRef<out List<Map<String, Any?>>>,
            photos: Ref.ObjectRef<out List<Map<String, Any?>>>,
            committeePhotos: Ref.ObjectRef<out List<Map<String, Any?>>>,
            sourcePhotos: Ref.ObjectRef<out List<Map<String, Any?>>>,
            activity: BookTestActivity
        ) {
            // Each call decrements once, even for a failed request, so the book renders when the
            // last request ends whatever its outcome; further calls push the count below zero and
            // return without rendering.
            pending.element--
            if (pending.element != 0) return
            // The unchecked cast only relabels the erased type; a null holder becomes an empty
            // list.
            fun list(ref: Ref.ObjectRef<out List<Map<String, Any?>>>): List<Map<String, Any>> =
                (ref.element ?: emptyList()) as List<Map<String, Any>>
            val d = BookData(
                familyData = familyData.element as Map<String, Any>?,
                prefaces = list(prefaces),
                contributions = list(contributions),
                documentContributions = list(documentContributions),
                celebrities = list(celebrities),
                ancestors = list(ancestors),
                generations = list(generations),
                memberTree = list(memberTree),
                photos = list(photos),
                committeePhotos = list(committeePhotos),
                sourcePhotos = list(sourcePhotos)
            )
            // Rendering is posted to the UI thread and skipped if the activity is already
            // finishing, since renderBook touches views and lifecycleScope.
            activity.runOnUiThread { if (!activity.isFinishing) activity.renderBook(d) }
        }

        /** 照片回调的入口，与 checkDone 同一计数 */
        fun loadDataAndRenderCheckDone(
            pending: Ref.IntRef,
            familyData: Ref.ObjectRef<out Map<String, Any?>?>,
            prefaces: Ref.ObjectRef<out List<Map<String, Any?>>>,
            contributions: Ref.ObjectRef<out List<Map<String, Any?>>>,
            documentContributions: Ref.ObjectRef<out List<Map<String, Any?>>>,
            celebrities: Ref.ObjectRef<out List<Map<String, Any?>>>,
            ancestors: Ref.ObjectRef<out List<Map<String, Any?>>>,
            generations: Ref.ObjectRef<out List<Map<String, Any?>>>,
            memberTree: Ref.ObjectRef<out List<Map<String, Any?>>>,
            photos: Ref.ObjectRef<out List<Map<String, Any?>>>,
            committeePhotos: Ref.ObjectRef<out List<Map<String, Any?>>>,
            sourcePhotos: Ref.ObjectRef<out List<Map<String, Any?>>>,
            activity: BookTestActivity
        ) = checkDone(pending, familyData, prefaces, contributions, documentContributions, celebrities, ancestors,
            generations, memberTree, photos, committeePhotos, sourcePhotos, activity)
    }
}
