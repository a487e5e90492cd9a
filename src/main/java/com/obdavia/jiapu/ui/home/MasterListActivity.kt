/*
 * Shows a list of lineage records: all records by default, or only the current user's records
 * split into created, committee and claimed groups when the mineOnly extra is true. Each load
 * first renders a local ListSnapshot for the mode and then asks the server. Mine mode makes one
 * call and saves a flattened copy tagged with __src. All mode first fetches the user's relations
 * to fill three id sets, then fetches the full list, which renderSections orders by those sets.
 * Responses are untyped maps turned into MasterItem by parse, and every render path clears llList,
 * inflates cards through addMasterCard and restores the offset held in pendingScrollY. Returning
 * from the detail screen, a successful delete and every onResume reload the list.
 */
package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.app.Activity
import android.os.Bundle
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityMasterListBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.CommitteeListRenderer
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.ListSnapshot
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 师承谱列表
 * - 默认显示全部师承谱，我相关的三类排在前面
 * - mineOnly=true 时按创建/编委会/认证三类分组显示我的师承谱
 */
class MasterListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMasterListBinding
    private lateinit var session: SessionManager
    /**
     * Read once in onCreate from the mineOnly extra; it picks the cache key, the request and the
     * render path, and it gates the delete button on each card.
     */
    private var mineOnly = false

    /**
     * Set only in onPause and never reset here, so once it is positive it wins over the live
     * offset in every later loadList.
     */
    private var savedScrollY = 0
    /**
     * Captured at the start of loadList and applied by restoreScroll after each render, so the
     * cache render and the later network render both scroll to it.
     */
    private var pendingScrollY = 0

    /**
     * Ids of records the user created, sits on the committee of, or claimed, refilled by
     * cacheRelations; one id may sit in more than one set, and the grouping code resolves that by
     * precedence.
     */
    private val myCreatedIds = LinkedHashSet<Long>()
    private val myCommitteeIds = LinkedHashSet<Long>()
    private val myClaimedIds = LinkedHashSet<Long>()

    // 新建/编辑师承谱
    private val createLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) loadList()
    }

    // 从列表进详情页返回，强制刷新
    private val detailLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { _ -> loadList() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMasterListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        session = SessionManager(this)
        mineOnly = intent.getBooleanExtra("mineOnly", false)

        binding.tvTitle.text = if (mineOnly) "我的师承谱" else "师承馆"

        binding.ivBack.setOnClickListener { finish() }
        binding.btnCreate.setOnClickListener {
            createLauncher.launch(Intent(this, MasterProfileActivity::class.java))
        }
        binding.btnSearch.setOnClickListener { doSearch() }
        // Returning true consumes only the keyboard search action; any other action is left to
        // default handling.
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { doSearch(); true } else false
        }

        // onResume runs right after onCreate and also calls loadList, so a fresh start renders and
        // requests twice.
        loadList()
    }

    override fun onPause() {
        super.onPause()
        // Kept so the reload in onResume, which clears and rebuilds llList, can scroll back to
        // where the user left; if reading fails, the previous value stays.
        try { savedScrollY = binding.svList.scrollY } catch (_: Exception) {}
    }

    override fun onResume() {
        super.onResume()
        loadList()
    }

    private fun loadList() {
        // 1) 记滚动位置（优先用离开页面时保存的位置）
        pendingScrollY = if (savedScrollY > 0) savedScrollY else try { binding.svList.scrollY } catch (_: Exception) { 0 }
        // 2) 先用本地缓存秒显（无网也有内容）
        val key = if (mineOnly) "master_list_mine" else "master_list_all"
        // The snapshot is written by the network callbacks below; an empty result means nothing
        // was saved yet for this key.
        val cached = ListSnapshot.load(this, key)
        if (cached.isNotEmpty()) {
            if (mineOnly) {
                // Entries without a String __src count as created, so only explicit committee or
                // claimed tags go elsewhere; e.g. [{id:1},{id:2,__src:committee}] puts 1 under
                // created and 2 under committee. Cached items go through parse, which sets no
                // relationTag.
                val created = cached.filter { (it["__src"] as? String ?: "created") == "created" }.items()
                val committee = cached.filter { (it["__src"] as? String) == "committee" }.items()
                val claimed = cached.filter { (it["__src"] as? String) == "claimed" }.items()
                renderGrouped(created, committee, claimed)
            } else {
                // All mode shows the snapshot flat, without grouping, until loadAllList replaces
                // it with the relation-ordered list.
                renderList(cached.items())
            }
        }
        // 3) 再刷新网络
        if (cached.isEmpty()) binding.llList.removeAllViews()
        // With no snapshot, old cards are cleared so none stay visible while the request is
        // pending; with a snapshot, the cached cards stay until a response re-renders.
        if (mineOnly) {
        // 我的师承谱：按三类分组，带类别标签
        RetrofitClient.api.masterList(session.userId, mineOnly)
            .enqueue(object : Callback<Any> {
                @Suppress("UNCHECKED_CAST")
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val map = response.body() as? Map<String, Any> ?: return
                    // The code expects untyped JSON numbers as Double, hence the comparison with
                    // 200.0; a body without code 200 or without a data map leaves the screen as it
                    // is.
                    if (map["code"] != 200.0) return
                    val data = map["data"] as? Map<String, Any> ?: return
                    if (mineOnly) {
                        // 存扁平列表（带 __src 类别），下次打开先用缓存显示
                        val created = data["created"].asMapList()
                        val committee = data["committee"].asMapList()
                        val claimed = data["claimed"].asMapList()
                        // Adding a map with plus builds a new map holding an extra __src entry, so
                        // the saved snapshot can be split into groups again by the cache branch
                        // above.
                        val flat = ArrayList<Map<String, Any?>>().apply {
                            created.forEach { add(it + mapOf("__src" to "created")) }
                            committee.forEach { add(it + mapOf("__src" to "committee")) }
                            claimed.forEach { add(it + mapOf("__src" to "claimed")) }
                        }
                        ListSnapshot.save(this@MasterListActivity, "master_list_mine", flat)
                        // Refills the three id sets from this same response.
                        cacheRelations(created, committee, claimed)
                        // The same lists are parsed again into MasterItem and given the label that
                        // addMasterCard shows as the relation tag.
                        val created2 = data["created"].items().map { it.copy(relationTag = "创建的") }
                        val committee2 = data["committee"].items().map { it.copy(relationTag = "加入编委会的") }
                        val claimed2 = data["claimed"].items().map { it.copy(relationTag = "认证成员的") }
                        runOnUiThread { renderGrouped(created2, committee2, claimed2) }
                    } else {
                        val list = data["list"] as? List<Map<String, Any>> ?: emptyList()
                        ListSnapshot.save(this@MasterListActivity, "master_list_all", list)
                        val items = list.map { m -> parse(m) }
                        runOnUiThread { renderSearchSections(items) }
                    }
                }
                // Failures are silent, so whatever the cache render drew stays on screen.
                override fun onFailure(call: Call<Any>, t: Throwable) { }
            })
        } else {
            // 全部模式：先拉“我的关系”恢复类别缓存，再拉全部
            loadMyRelationsThenAll()
        }
    }

    /** 把"我的"三类 id 缓存进内存（全部模式分组排序用） */
    private fun cacheRelations(created: List<Map<String, Any?>>, committee: List<Map<String, Any?>>, claimed: List<Map<String, Any?>>) {
        myCreatedIds.clear(); myCommitteeIds.clear(); myClaimedIds.clear()
        // Ids arrive as Double and are truncated with toLong, and entries without a numeric id are
        // skipped; clearing first means ids no longer returned by the server do not linger.
        created.forEach { (it["id"] as? Double)?.let { d -> myCreatedIds.add(d.toLong()) } }
        committee.forEach { (it["id"] as? Double)?.let { d -> myCommitteeIds.add(d.toLong()) } }
        claimed.forEach { (it["id"] as? Double)?.let { d -> myClaimedIds.add(d.toLong()) } }
    }

    /**
     * Precedence is created, then committee, then claimed; e.g. an id in both myCommitteeIds and
     * myClaimedIds yields 加入编委会的, and an id in none yields an empty string.
     */
    private fun tagOf(id: Long): String = when { myCreatedIds.contains(id) -> "创建的"; myCommitteeIds.contains(id) -> "加入编委会的"; myClaimedIds.contains(id) -> "认证成员的"; else -> "" }

    /** 全部模式：先拉我的三类恢复缓存 + 类别，再拉全部列表 */
    private fun loadMyRelationsThenAll() {
        // A non-200 or failed relations call still goes on to loadAllList, so the full list shows
        // with empty or stale relation sets. A 200 response without a "data" map keeps the current
        // relation sets and also goes on to loadAllList.
        RetrofitClient.api.masterList(session.userId, true).enqueue(object : Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val map = response.body() as? Map<String, Any>
                if (map != null && map["code"] == 200.0) {
                    val data = map["data"] as? Map<String, Any>
                    if (data != null) cacheRelations(data["created"].asMapList(), data["committee"].asMapList(), data["claimed"].asMapList())
                }
                // Called inside the callback, after any refill, so the id sets are ready before
                // renderSections reads them.
                loadAllList()
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { loadAllList() }
        })
    }

    /** 全部列表：拉列表 → 分三类排序渲染 + 写缓存 */
    private fun loadAllList() {
        // Passing false asks for the full list; the raw maps are saved before parsing so the cache
        // path can parse them again on the next load.
        RetrofitClient.api.masterList(session.userId, false).enqueue(object : Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val map = response.body() as? Map<String, Any> ?: return
                if (map["code"] != 200.0) return
                val data = map["data"] as? Map<String, Any> ?: return
                val list = data["list"] as? List<Map<String, Any>> ?: emptyList()
                ListSnapshot.save(this@MasterListActivity, "master_list_all", list)
                val items = list.map { m -> parse(m) }
                // renderSections reads the id sets filled by loadMyRelationsThenAll, and the view
                // changes run on the UI thread.
                runOnUiThread { renderSections(items) }
            }
            // Nothing changes on failure, so the snapshot render remains.
            override fun onFailure(call: Call<Any>, t: Throwable) { }
        })
    }

    /** 按三类关系分区排序，其余归入“搜索结果”一段。 */
    private fun renderSearchSections(all: List<MasterItem>) {
        // Each filter keeps the server order and leaves out ids already placed in an earlier
        // group; e.g. an id in both myCreatedIds and myClaimedIds lands only in created, with tag
        // 创建的.
        val created = all.filter { it.id in myCreatedIds }
        val committee = all.filter { it.id in myCommitteeIds && it.id !in myCreatedIds }
        val claimed = all.filter { it.id in myClaimedIds && it.id !in myCreatedIds && it.id !in myCommitteeIds }
        val shown = (created + committee + claimed).map { it.id }.toSet()
        // Every record not placed in a relation group keeps its server order and gets no relation
        // tag.
        val others = all.filter { it.id !in shown }
        renderSectionList(listOf(
            "我创建的师承谱" to created.map { it.copy(relationTag = "创建的") },
            "我加入编委会的" to committee.map { it.copy(relationTag = "加入编委会的") },
            "我认证的师承谱" to claimed.map { it.copy(relationTag = "认证成员的") },
            "搜索结果" to others
        ))
    }

    /** 全部列表按三类关系分区排序，其余归入“最新更新”一段 */
    private fun renderSections(all: List<MasterItem>) {
        // Same grouping and precedence as renderSearchSections; only the title of the last section
        // differs.
        val created = all.filter { it.id in myCreatedIds }
        val committee = all.filter { it.id in myCommitteeIds && it.id !in myCreatedIds }
        val claimed = all.filter { it.id in myClaimedIds && it.id !in myCreatedIds && it.id !in myCommitteeIds }
        val shown = (created + committee + claimed).map { it.id }.toSet()
        val others = all.filter { it.id !in shown }
        renderSectionList(listOf(
            "我创建的师承谱" to created.map { it.copy(relationTag = "创建的") },
            "我加入编委会的" to committee.map { it.copy(relationTag = "加入编委会的") },
            "我认证的师承谱" to claimed.map { it.copy(relationTag = "认证成员的") },
            "最新更新的师承谱" to others
        ))
    }

    private fun renderSectionList(sections: List<Pair<String, List<MasterItem>>>) {
        binding.llList.removeAllViews()
        // Section titles are ignored in the loop below, so the sections only fix the order of the
        // cards; total counts every card, so all-empty sections show llEmpty.
        val total = sections.sumOf { it.second.size }
        if (total == 0) { binding.llEmpty.visibility = View.VISIBLE; return }
        binding.llEmpty.visibility = View.GONE
        val dp = resources.displayMetrics.density
        // Only the very first card across all sections drops its top margin.
        var first = true
        for ((_, items) in sections) {
            for (item in items) { addMasterCard(item, first, dp); first = false }
        }
        restoreScroll(pendingScrollY)
    }
    /** 恢复滚动位置，post 到布局完成后再滚动 */
    private fun restoreScroll(y: Int) {
        // Zero means there is no offset to restore; post defers the scroll until the pending
        // layout of the newly added cards.
        if (y <= 0) return
        binding.svList.post { try { binding.svList.scrollTo(0, y) } catch (_: Exception) {} }
    }

    @Suppress("UNCHECKED_CAST")
    private fun Any?.asMapList(): List<Map<String, Any?>> = this as? List<Map<String, Any?>> ?: emptyList()

    @Suppress("UNCHECKED_CAST")
    private fun Any?.items(): List<MasterItem> = (this as? List<Map<String, Any?>>)?.map { parse(it) } ?: emptyList()

    private fun doSearch() {
        val kw = binding.etSearch.text.toString().trim()
        // A keyword that is blank after trimming restores the normal list instead of searching.
        if (kw.isEmpty()) { loadList(); return }
        RetrofitClient.api.masterSearch(kw, session.userId)
            .enqueue(object : Callback<Any> {
                @Suppress("UNCHECKED_CAST")
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val map = response.body() as? Map<String, Any> ?: return
                    if (map["code"] != 200.0) return
                    val data = map["data"] as? Map<String, Any> ?: return
                    val list = data["list"] as? List<Map<String, Any>> ?: emptyList()
                    val items = list.map { m -> parse(m) }
                    // Search results render flat, are not cached, and reuse the pendingScrollY
                    // from the last loadList.
                    runOnUiThread { renderList(items) }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {}
            })
    }

    /** Map 转 MasterItem */
    @Suppress("UNCHECKED_CAST")
    private fun parse(m: Map<String, Any?>): MasterItem {
        // A missing or non-list committeeList becomes empty before it reaches
        // CommitteeListRenderer.
        val cl = m["committeeList"] as? List<Map<String, Any>> ?: emptyList()
        // Every field has a fallback, so a sparse map still builds an item: id 0, empty strings,
        // counts 0, and gender and visibility 1. Numbers are truncated from Double, e.g. 12.0
        // becomes 12.
        return MasterItem(
            id = (m["id"] as? Double)?.toLong() ?: 0L,
            name = m["name"] as? String ?: "",
            coverUrl = m["coverUrl"] as? String ?: "",
            industry = m["industry"] as? String ?: "",
            branch = m["branch"] as? String ?: "",
            region = m["region"] as? String ?: "",
            intro = m["intro"] as? String ?: "",
            firstPersonName = m["firstPersonName"] as? String ?: "",
            isSelf = m["isSelf"] as? Boolean ?: false,
            isOwner = m["isOwner"] as? Boolean ?: false,
            generation = (m["generation"] as? Double)?.toInt() ?: 0,
            gender = (m["gender"] as? Double)?.toInt() ?: 1,
            familyCode = m["familyCode"] as? String ?: "",
            visibility = (m["visibility"] as? Double)?.toInt() ?: 1,
            viewCount = (m["viewCount"] as? Double)?.toInt() ?: 0,
            likeCount = (m["likeCount"] as? Double)?.toInt() ?: 0,
            commentCount = (m["commentCount"] as? Double)?.toInt() ?: 0,
            createTime = m["createTime"] as? String ?: "",
            updateTime = m["updateTime"] as? String ?: "",
            memberCount = (m["memberCount"] as? Double)?.toInt() ?: 0,
            activeCount = (m["activeCount"] as? Double)?.toInt() ?: 0,
            maleCount = (m["maleCount"] as? Double)?.toInt() ?: 0,
            femaleCount = (m["femaleCount"] as? Double)?.toInt() ?: 0,
            committeeList = cl
        )
    }

    /** 我的谱渲染：三段分组，每段先段标题再卡片，空段跳过 */
    private fun renderGrouped(created: List<MasterItem>, committee: List<MasterItem>, claimed: List<MasterItem>) {
        binding.llList.removeAllViews()
        val total = created.size + committee.size + claimed.size
        // An all-empty response shows the empty view and returns before any header is added.
        if (total == 0) { binding.llEmpty.visibility = View.VISIBLE; return }
        binding.llEmpty.visibility = View.GONE
        val dp = resources.displayMetrics.density
        var first = true
        val sections = listOf(
            "我创建的谱" to created,
            "我参与的编委会" to committee,
            "我认证过的谱" to claimed
        )
        // Empty groups are skipped entirely, including their header; e.g. with no created items,
        // the committee header comes first.
        for ((title, items) in sections) {
            if (items.isEmpty()) continue
            // !first is false only before any card has been added, so the first shown header gets
            // 4 dp above it and each later header gets 20 dp.
            addSectionHeader(title, items.size, !first, dp)
            for (item in items) { addMasterCard(item, first, dp); first = false }
        }
        restoreScroll(pendingScrollY)
    }

    /** 段标题：竖条 + 加粗标题 + 数量 */
    private fun addSectionHeader(title: String, count: Int, hasMarginTop: Boolean, dp: Float) {
        val ctx = this
        val row = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val bar = View(ctx).apply {
            // Sizes are in dp scaled by density; at density 2.0 the bar is 6 by 28 pixels.
            layoutParams = android.widget.LinearLayout.LayoutParams((3 * dp).toInt(), (14 * dp).toInt())
            setBackgroundColor(getColor(R.color.primary_brown))
        }
        row.addView(bar)
        row.addView(TextView(ctx).apply {
            text = title
            textSize = 14f
            setTextColor(getColor(R.color.dark_brown))
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            setPadding((8 * dp).toInt(), 0, 0, 0)
        })
        row.addView(TextView(ctx).apply {
            text = "（$count）"
            textSize = 12f
            setTextColor(getColor(R.color.gray_text))
        })
        row.layoutParams = android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // 20 dp separates a group from the cards above it; 4 dp is used for the header at the
            // top.
            topMargin = ((if (hasMarginTop) 20 else 4) * dp).toInt()
            bottomMargin = (8 * dp).toInt()
        }
        binding.llList.addView(row)
    }

    private fun renderList(list: List<MasterItem>) {
        binding.llList.removeAllViews()
        if (list.isEmpty()) {
            binding.llEmpty.visibility = View.VISIBLE
            return
        }
        binding.llEmpty.visibility = View.GONE
        val dp = resources.displayMetrics.density
        // Only index 0 skips the 12 dp top margin that addMasterCard applies.
        for ((idx, item) in list.withIndex()) addMasterCard(item, idx == 0, dp)
        restoreScroll(pendingScrollY)
    }

    /** 渲染单张卡片（复用：renderList 和分段渲染共用） */
    private fun addMasterCard(item: MasterItem, isFirst: Boolean, dp: Float) {
        val card = layoutInflater.inflate(R.layout.item_master_card, binding.llList, false)
        card.findViewById<TextView>(R.id.tv_name).text = item.name

        val tagView = card.findViewById<TextView>(R.id.tv_relation_tag)
        if (item.relationTag.isNotEmpty()) { tagView.text = item.relationTag; tagView.visibility = View.VISIBLE }
        else tagView.visibility = View.GONE

        // Names longer than five characters are cut to four plus an ellipsis, so the label stays
        // five lines; e.g. a six-character name shows its first four characters and …, while a
        // five-character name is kept whole.
        val shortName = if (item.name.length > 5) item.name.substring(0, 4) + "…" else item.name
        // Joining the characters with newlines stacks the label vertically on the book image.
        card.findViewById<TextView>(R.id.tv_book_title).text = shortName.toCharArray().joinToString("\n")
        val ivBook = card.findViewById<ImageView>(R.id.iv_book)
        val bookTitle = card.findViewById<TextView>(R.id.tv_book_title)
        // 有封面图直接显示，隐藏默认文字
        if (item.coverUrl.isNotEmpty()) {
            // With a cover, the text label is hidden and the image loads from the URL returned by
            // ImageUrlHelper.fix, showing the default drawable as placeholder.
            bookTitle.visibility = View.GONE
            GlideSafe.of(this).load(ImageUrlHelper.fix(item.coverUrl)).placeholder(R.drawable.img_book_cover).into(ivBook)
        } else {
            // Without a cover, the default drawable is set and the stacked name shows over it.
            bookTitle.visibility = View.VISIBLE
            ivBook.setImageResource(R.drawable.img_book_cover)
        }

        // Empty text fields show an em dash; counts always show a number, which is 0 when the
        // field was missing.
        card.findViewById<TextView>(R.id.tv_code).text = "谱号：${item.familyCode.ifEmpty { "—" }}"
        card.findViewById<TextView>(R.id.tv_industry).text = "行业：${item.industry.ifEmpty { "—" }}"
        card.findViewById<TextView>(R.id.tv_branch).text = "派系：${item.branch.ifEmpty { "—" }}"
        card.findViewById<TextView>(R.id.tv_region).text = "地区：${item.region.ifEmpty { "—" }}"
        card.findViewById<TextView>(R.id.tv_time).text = "修谱时间：${item.createTime.ifEmpty { "—" }}"
        card.findViewById<TextView>(R.id.tv_member_count).text = "入谱人数：${item.memberCount}人"
        card.findViewById<TextView>(R.id.tv_active_count).text = "激活人数：${item.activeCount}人"

        val llCommittee = card.findViewById<LinearLayout>(R.id.ll_committee_list)
        CommitteeListRenderer.render(this, llCommittee, item.committeeList)

        val visibilityTag = card.findViewById<TextView>(R.id.tv_visibility)
        // Only visibility 3 is shown as not public; any other value, including the parse default
        // 1, is shown as public.
        if (item.visibility == 3) {
            visibilityTag.text = "不公开"
            // The ARGB literal exceeds Int range, so Kotlin types it as Long and toInt gives the
            // packed color; the background uses the same RGB with a low alpha.
            visibilityTag.setTextColor(0xFFD32F2F.toInt())
            val shape = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = 8 * visibilityTag.resources.displayMetrics.density
                setColor(0x14D32F2F)
            }
            visibilityTag.background = shape
        } else {
            visibilityTag.text = "全网公开"
            visibilityTag.setTextColor(0xFF3C8A4F.toInt())
            val shape = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = 8 * visibilityTag.resources.displayMetrics.density
                setColor(0x143C8A4F)
            }
            visibilityTag.background = shape
        }

        val btnDelete = card.findViewById<TextView>(R.id.btn_delete)
        // 仅在「我的师承谱」且自己是主人时显示删除按钮
        if (mineOnly && item.isOwner) {
            btnDelete.visibility = View.VISIBLE
            btnDelete.setOnClickListener { confirmDeleteMaster(item) }
        } else {
            btnDelete.visibility = View.GONE
            // Clearing the listener keeps the hidden button from acting on this card.
            btnDelete.setOnClickListener(null)
        }

        card.setOnClickListener {
            val intent = Intent(this, MasterDetailActivity::class.java)
            intent.putExtra("masterId", item.id)
            // detailLauncher reloads on any result, so changes made on the detail screen show on
            // return.
            detailLauncher.launch(intent)
        }

        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Cards are spaced 12 dp apart; the first card sits flush with the top of the list.
        if (!isFirst) lp.topMargin = (12 * dp).toInt()
        card.layoutParams = lp
        binding.llList.addView(card)
    }

    private fun confirmDeleteMaster(item: MasterItem) {
        // The dialog falls back to a generic name when the record has no name.
        val name = item.name.ifEmpty { "该师承谱" }
        AlertDialog.Builder(this)
            .setTitle("删除师承谱")
            .setMessage("确定删除【$name】吗？\n\n删除后成员、编委会等数据都会一并清除，此操作不可恢复。")
            .setPositiveButton("删除") { _, _ -> doDeleteMaster(item) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doDeleteMaster(item: MasterItem) {
        val uid = session.userId
        // A non-positive userId is treated as not signed in, and no request is sent.
        if (uid <= 0) { toast("请先登录"); return }
        RetrofitClient.api.masterDelete(item.id, uid)
            .enqueue(object : Callback<Any> {
                @Suppress("UNCHECKED_CAST")
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val map = response.body() as? Map<String, Any>
                    runOnUiThread {
                        // On success the list reloads, which re-renders from the old snapshot
                        // first and then from the server.
                        if (map != null && map["code"] == 200.0) {
                            toast("已删除【${item.name}】")
                            loadList()
                        } else {
                            // Otherwise the server's msg is shown when present, and a generic
                            // failure text when it is not.
                            val msg = map?.get("msg")?.toString() ?: "删除失败"
                            toast(msg)
                        }
                    }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    // Transport failures show the exception message.
                    runOnUiThread { toast("网络错误：${t.message}") }
                }
            })
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
