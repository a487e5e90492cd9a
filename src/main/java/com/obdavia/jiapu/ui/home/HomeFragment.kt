/*
 * Builds the home screen: an auto-advancing banner carousel, a marquee notice, navigation cards,
 * the user's first family and a feedback entry. Banners and notices are first drawn from
 * ListSnapshot, then refreshed by a network call whose success overwrites the snapshot. The family
 * list is cached in companion fields shared by every instance and is redrawn only when its
 * signature changes. Network callbacks return to the UI thread and check _binding, because the
 * view can be destroyed while a call is in flight. Card heights are recomputed in a posted pass
 * after each family render, so that the cards fill tall screens.
 */
package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.FragmentHomeBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.family.FamilyDetailActivity
import com.obdavia.jiapu.ui.family.FamilyListActivity
import com.obdavia.jiapu.ui.family.FamilyProfileActivity
import com.obdavia.jiapu.ui.family.MuseumActivity
import com.obdavia.jiapu.ui.shortplay.ShortPlayListActivity
import com.obdavia.jiapu.ui.tools.SmartEditorActivity
import com.obdavia.jiapu.ui.tools.ToolsActivity
import com.obdavia.jiapu.util.FeedbackHelper
import com.obdavia.jiapu.util.ListSnapshot
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.SessionManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 首页：轮播 + 跑马灯公告 + 跳转卡片 + "我的家族" + 右下角吐槽按钮。
 */
class HomeFragment : Fragment() {

    /**
     * Holds the view binding only between onCreateView and onDestroyView and is null at other
     * times, so asynchronous paths read _binding rather than binding.
     */
    private var _binding: FragmentHomeBinding? = null
    /**
     * Throws if read while the view is absent, so it is used only on paths that run while the view
     * exists.
     */
    private val binding get() = _binding!!

    /**
     * Set in onViewCreated; loadMyFamily reads it, so loadMyFamily must not run before that point.
     */
    private lateinit var session: SessionManager

    /**
     * Main-looper handler that drives the banner auto-advance; bannerTick is its only posted
     * callback.
     */
    private val bannerHandler = Handler(Looper.getMainLooper())
    /**
     * Number of banner pages; the timer moves pages only when there is more than one.
     */
    private var bannerCount = 0
    /**
     * Current page, kept in step with user swipes through pageCallback so the timer continues from
     * the page the user left.
     */
    private var bannerIndex = 0

    /** 跳转卡片未加额外高度时的基础高度，以及上次追加的高度 */
    private var baseCardHeightPx = 0
    /**
     * Extra height last added to each card; it is subtracted when measuring so that every pass
     * sees the unpadded layout.
     */
    private var lastAppliedExtra = 0
    /**
     * 24dp in pixels, e.g. 72 at density 3; spare space at or below this is left empty.
     */
    private val minExtraPx: Int
        get() = (24 * resources.displayMetrics.density).toInt()

    /** 首页跳转卡片 ID */
    private val cardIds = intArrayOf(
        R.id.card_museum, R.id.card_master, R.id.card_seek,
        R.id.card_ai, R.id.card_short_play, R.id.card_tools
    )

    /** 创建家族 */
    private val createFamilyLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) loadMyFamily()
    }

    /**
     * Inflates without attaching, because the parent container attaches the returned root itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Order matters here: session must be set before loadMyFamily runs, and the cached family list
     * is drawn before the network refresh.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        session = SessionManager(requireContext())

        // Posts a measurement pass that runs after layout; renderFamilyList posts another whenever
        // the family block changes.
        fillExtraSpaceOnTallScreens()

        // 点击卡片：博物馆
        binding.cardMuseum.setOnClickListener {
            startActivity(Intent(requireContext(), MuseumActivity::class.java))
        }
        // 右下角吐槽按钮：弹窗提交意见
        binding.ivFeedback.setOnClickListener { showFeedbackDialog() }

        loadBanners()
        loadNotice()
        // 点搜索栏 → 进入首页搜索页
        binding.llSearch.setOnClickListener {
            startActivity(Intent(requireContext(), HomeSearchActivity::class.java))
        }

        // 点击卡片：家族交流圈
        binding.cardSeek.setOnClickListener {
            startActivity(Intent(requireContext(), AncestorHomeActivity::class.java))
        }
        // 修谱师列表
        binding.cardMaster.setOnClickListener {
            startActivity(Intent(requireContext(), MasterListActivity::class.java))
        }
        // 我要创建家族 → 填写家族信息，成功返回后刷新首页
        binding.btnCreateFamily.setOnClickListener {
            // LoginPrompt.require returns false when the user still has to log in, and the click
            // stops there.
            if (!LoginPrompt.require(requireContext())) return@setOnClickListener
            createFamilyLauncher.launch(
                Intent(requireContext(), FamilyProfileActivity::class.java).putExtra("mode", "create")
            )
        }

        // 点击卡片：家谱工具箱
        binding.cardTools.setOnClickListener {
            startActivity(Intent(requireContext(), ToolsActivity::class.java))
        }

        // 点击卡片：短剧列表
        binding.cardShortPlay.setOnClickListener {
            startActivity(Intent(requireContext(), ShortPlayListActivity::class.java))
        }

        // 点击进入智能修谱助手（需登录）
        binding.cardAi.setOnClickListener {
            if (!LoginPrompt.require(requireContext())) return@setOnClickListener
            startActivity(Intent(requireContext(), SmartEditorActivity::class.java))
        }

        // 更多：查看我的全部家族（未登录先弹登录框）
        binding.tvMoreFamily.setOnClickListener {
            if (!LoginPrompt.require(requireContext())) return@setOnClickListener
            startActivity(Intent(requireContext(), FamilyListActivity::class.java))
        }

        // 回到首页：有缓存先瞬时渲染，不等网络
        cachedFamilies?.let { renderFamilyList(it) }

        // Runs on every view creation; onResume calls it too, so the list is fetched again
        // whenever the page returns to the foreground.
        loadMyFamily()
    }

    override fun onResume() {
        super.onResume()
        // The guard skips a resume that happens while no view exists.
        if (_binding != null) loadMyFamily()
    }

    /** 加载我的家族 */
    private fun loadMyFamily() {
        // 未登录看不到"我的家族"，直接走空态，不请求接口
        if (!session.isLoggedIn) {
            // Clearing the signature makes the next logged-in response count as a change, so that
            // response is always drawn.
            cachedFamilies = null; cachedSignature = ""
            binding.cvNoFamily.visibility = View.VISIBLE
            binding.llFamilyList.visibility = View.GONE
            binding.llFamilyList.removeAllViews()
            return
        }
        val uid = session.userId
        RetrofitClient.api.myFamily(uid).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                @Suppress("UNCHECKED_CAST")
                val body = response.body() as? Map<String, Any?> ?: return
                // Only a body whose code equals the Double 200.0 is used; any other code, a null
                // body or a failure leaves the current list untouched.
                if (body["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val data = body["data"]
                // data may be an object whose "all" key holds the list, or the list itself;
                // anything else counts as empty and shows the empty state.
                val list: List<Map<String, Any?>> = when (data) {
                    is Map<*, *> -> (data["all"] as? List<Map<String, Any?>>) ?: emptyList()
                    is List<*> -> data as List<Map<String, Any?>>
                    else -> emptyList()
                }
                // 签名不同才重绘
                activity?.runOnUiThread {
                    // Example: families with ids 3.0 and 7.0 give "3.0,7.0|2"; a later reply with
                    // the same first six ids and the same count is not redrawn.
                    val sig = signatureOf(list)
                    val changed = sig != cachedSignature
                    cachedFamilies = list
                    cachedSignature = sig
                    // The cache is updated even when the view is gone, so the next onViewCreated
                    // can draw it at once.
                    if (changed && _binding != null) renderFamilyList(list)
                }
            }
            // Failures are ignored, and the screen keeps the cached or previous list.
            override fun onFailure(call: Call<Any>, t: Throwable) { }
        })
    }


    /**
     * 高屏上把跳转卡片适度加高填满屏幕，避免底部留白。
     */
    private fun fillExtraSpaceOnTallScreens() {
        // The root is the container whose height is the screen space being filled.
        val sv = _binding?.root ?: return
        // 等布局完成后再量高度
        sv.post {
            // The view may have been destroyed before the posted block runs.
            val b = _binding ?: return@post
            val firstCard = b.homeContent.findViewById<View>(R.id.card_museum) ?: return@post
            // 第一次取到的是原始基础高度，算好后就固定下来
            if (baseCardHeightPx <= 0) baseCardHeightPx = firstCard.layoutParams.height - lastAppliedExtra
            // A WRAP_CONTENT or MATCH_PARENT height is negative, so the pass stops unless the card
            // has a fixed height.
            if (baseCardHeightPx <= 0) return@post
            // 卡片共三行：扣除上次追加的高度得到原始内容高度，避免反复抖动
            val contentH = b.homeContent.height - lastAppliedExtra * 3
            if (contentH <= 0) return@post
            // Example at density 3: a 2000px root with 1700px of unpadded content gives spare 300
            // > 72, so each of the three rows gets extra = 100.
            val spare = sv.height - contentH
            val extra = if (spare > minExtraPx) spare / 3 else 0
            // On the next pass the content measures 2000px, minus 3×100 that is 1700 again, so
            // extra is again 100 and the pass stops instead of growing the cards further.
            if (extra == lastAppliedExtra) return@post
            lastAppliedExtra = extra
            // Every card in cardIds gets the same height, base plus extra; ids missing from the
            // layout are skipped.
            for (id in cardIds) {
                val card = b.homeContent.findViewById<View>(id) ?: continue
                card.layoutParams = card.layoutParams.apply { height = baseCardHeightPx + extra }
            }
        }
    }

    /** 渲染"我的家族"：只展示第一个家族的卡片 */
    private fun renderFamilyList(list: List<Map<String, Any?>>) {
        // Clears the previous card so that repeated renders never stack cards.
        binding.llFamilyList.removeAllViews()
        if (list.isEmpty()) {
            binding.cvNoFamily.visibility = View.VISIBLE
            binding.llFamilyList.visibility = View.GONE
            binding.tvMoreFamily.visibility = View.GONE
            fillExtraSpaceOnTallScreens()  // 无家族时重排卡片高度
            return
        }
        // 有家族才显示"更多"入口
        binding.tvMoreFamily.visibility = View.VISIBLE

        binding.cvNoFamily.visibility = View.GONE
        binding.llFamilyList.visibility = View.VISIBLE

        // Only the first family is drawn; the user reaches the rest through the "more" entry.
        val f = list.first()
        val density = resources.displayMetrics.density
        // 家谱圆角卡片：竖排书名 + 右侧家族信息
        val card = layoutInflater.inflate(
            R.layout.item_family_card,
            binding.llFamilyList, false
        )
        val surname = (f["surname"] as? String).orEmpty()
        val familyName = (f["name"] as? String) ?: "未命名家谱"
        val familyCode = (f["familyCode"] as? String).orEmpty()
        val createTime = (f["createTime"] as? String).orEmpty()
        val region = (f["region"] as? String).orEmpty()
        // Counts are read as Double and truncated, e.g. 12.0 becomes 12; missing or non-numeric
        // values show 0.
        val memberCount = (f["memberCount"] as? Double)?.toInt() ?: 0
        val activeCount = (f["activeCount"] as? Double)?.toInt() ?: 0
        // 书名：每个字一行，按"X氏家谱"竖排
        val bookTitle = "${surname}氏家谱"
        // For surname 张 the title 张氏家谱 becomes four one-character lines; an empty surname leaves
        // three lines.
        card.findViewById<TextView>(R.id.tv_book_title).text = bookTitle.toCharArray().joinToString("\n")
        card.findViewById<TextView>(R.id.tv_family_name).text = familyName

        // 卡片标签：按关系类型显示，后端给出 isOwner
        val isOwner = (f["isOwner"] as? Boolean) ?: false
        val relation = (f["relationType"] as? String).orEmpty()
        val tagView = card.findViewById<TextView>(R.id.tv_family_tag)
        // relationType is checked before isOwner, which matters only for other relation values,
        // e.g. relation "" with isOwner false gives 加入的.
        val tagText = when {
            relation == "claimed"   -> "已认证"
            relation == "owner"     -> ""   // 自己创建的不显示
            relation == "committee" -> "编委会"
            !isOwner                -> "加入的"
            else                    -> ""   // 任何其他都不显示
        }
        // An empty tag hides the view so that it leaves no blank space.
        if (tagText.isEmpty()) tagView.visibility = View.GONE
        else { tagView.text = tagText; tagView.visibility = View.VISIBLE }
        card.findViewById<TextView>(R.id.tv_code).text = "谱号：$familyCode"
        card.findViewById<TextView>(R.id.tv_time).text = "修谱时间：$createTime"
        card.findViewById<TextView>(R.id.tv_member_count).text = "入谱人数：${memberCount}人"
        card.findViewById<TextView>(R.id.tv_active_count).text = "激活人数：${activeCount}人"
        card.findViewById<TextView>(R.id.tv_region).text = "地区：$region"

        card.setOnClickListener {
            // The id is read at click time from the same map; a missing or non-numeric id passes
            // 0.
            val id = (f["id"] as? Double)?.toLong() ?: 0L
            startActivity(Intent(requireContext(), FamilyDetailActivity::class.java).putExtra("familyId", id))
        }
        // 卡片宽度撑满列表
        card.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        binding.llFamilyList.addView(card)
        // 家族列表改变了→重排卡片高度
        fillExtraSpaceOnTallScreens()
    }

    /**
     * Stops the timer and the page callback before the binding is dropped; lastAppliedExtra goes
     * back to 0 because a new view inflates with its original card heights.
     */
    override fun onDestroyView() {
        bannerHandler.removeCallbacks(bannerTick)
        _binding?.vpBanner?.unregisterOnPageChangeCallback(pageCallback)
        lastAppliedExtra = 0
        super.onDestroyView()
        // After this, callbacks still in flight find _binding null and return.
        _binding = null
    }

    /**
     * Reposts itself every 4000ms even with a single banner, so the chain runs until setupBanner
     * or onDestroyView removes it.
     */
    private val bannerTick = object : Runnable {
        override fun run() {
            if (bannerCount > 1) {
                // Wraps around, e.g. with 3 banners index 2 moves to 0.
                bannerIndex = (bannerIndex + 1) % bannerCount
                _binding?.vpBanner?.setCurrentItem(bannerIndex, true)
            }
            bannerHandler.postDelayed(this, 4000)
        }
    }

    private val pageCallback = object : ViewPager2.OnPageChangeCallback() {
        // Fires for both swipes and timer moves, so the dots always follow the visible page.
        override fun onPageSelected(position: Int) {
            bannerIndex = position
            updateDots(position)
        }
    }

    // ── 底部吐槽栏 ──────────────────────────────
    private fun showFeedbackDialog() {
        // 统一吐槽入口
        FeedbackHelper.show(requireActivity())
    }

    // ── 轮播 ─────────────────────────────
    private fun loadBanners() {
        // 先用上次缓存秒出轮播，再后静默拉一次
        val cached = ListSnapshot.load(requireContext(), "home_banners")
        // With an empty snapshot no banner is set up until the network reply arrives.
        if (cached.isNotEmpty()) {
            // Missing fields become empty strings; an empty link makes a tap do nothing.
            val items = cached.map { (it["imageUrl"] as? String ?: "") to (it["linkUrl"] as? String ?: "") }
            setupBanner(items)
        }
        RetrofitClient.api.banners().enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: retrofit2.Response<Any>) {
                @Suppress("UNCHECKED_CAST")
                val body = response.body() as? Map<String, Any?> ?: return
                if (body["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val data = body["data"] as? Map<String, Any?> ?: return
                @Suppress("UNCHECKED_CAST")
                val rawBanners = (data["list"] as? List<Map<String, Any?>>) ?: emptyList()
                // An empty reply keeps whatever is showing, including the default image.
                if (rawBanners.isEmpty()) return

                val items = rawBanners.map { b ->
                    (b["imageUrl"] as? String ?: "") to (b["linkUrl"] as? String ?: "")
                }
                // requireContext throws once the fragment is detached, so the snapshot is saved
                // only while it is attached.
                if (!isAdded) return
                ListSnapshot.save(requireContext(), "home_banners", rawBanners)
                // setupBanner can run twice, once from the cache and once from the network, and
                // each run restarts at page 0.
                activity?.runOnUiThread { setupBanner(items) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { }
        })
    }

    private fun setupBanner(items: List<Pair<String, String>>) {
        val b = _binding ?: return
        bannerCount = items.size
        bannerIndex = 0

        // The placeholder image is hidden as soon as any list arrives.
        b.ivBannerDefault.visibility = View.GONE
        val adapter = HomeBannerAdapter(items) { url ->
            if (url.isNotEmpty()) {
                // ACTION_VIEW throws when no app can open the URL; the exception is swallowed, so
                // the tap does nothing.
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) { }
            }
        }
        b.vpBanner.adapter = adapter
        buildDots(items.size)
        updateDots(0)

        // Unregistering first keeps a single registration when setupBanner runs for both the cache
        // and the network.
        b.vpBanner.unregisterOnPageChangeCallback(pageCallback)
        b.vpBanner.registerOnPageChangeCallback(pageCallback)
        // Removing before posting keeps one timer chain; the first advance comes 4000ms after
        // setup.
        bannerHandler.removeCallbacks(bannerTick)
        bannerHandler.postDelayed(bannerTick, 4000)
    }

    private fun updateDots(index: Int) {
        val b = _binding ?: return
        // Iterates over however many dots buildDots created; an index beyond them leaves all dots
        // off.
        val count = b.llBannerDots.childCount
        for (i in 0 until count) {
            val dot = b.llBannerDots.getChildAt(i)
            dot.setBackgroundResource(if (i == index) R.drawable.bg_banner_dot_on else R.drawable.bg_banner_dot_off)
        }
    }

    private fun buildDots(count: Int) {
        val b = _binding ?: return
        b.llBannerDots.removeAllViews()
        val density = resources.displayMetrics.density
        for (i in 0 until count) {
            val dot = View(requireContext())
            // Dots are 6dp with 4dp margins on each side, e.g. 18px and 12px at density 3.
            val size = (6 * density).toInt()
            val lp = LinearLayout.LayoutParams(size, size)
            lp.marginStart = (4 * density).toInt()
            lp.marginEnd = (4 * density).toInt()
            dot.layoutParams = lp
            dot.setBackgroundResource(
                if (i == 0) R.drawable.bg_banner_dot_on else R.drawable.bg_banner_dot_off
            )
            b.llBannerDots.addView(dot)
        }
    }

    // ── 系统通知：最新一条 + 整条可点击跳列表 ─
    private fun loadNotice() {
        // 先用缓存秒出首条公告，再后静默拉一次
        val cached = ListSnapshot.load(requireContext(), "home_notices")
        // Only a non-empty first title from the snapshot is shown.
        if (cached.isNotEmpty()) {
            (cached[0]["title"] as? String).orEmpty().takeIf { it.isNotEmpty() }?.let { renderNotice(it) }
        }
        RetrofitClient.api.notices().enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: retrofit2.Response<Any>) {
                @Suppress("UNCHECKED_CAST")
                val body = response.body() as? Map<String, Any?> ?: return
                if (body["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val data = body["data"] as? Map<String, Any?> ?: return
                @Suppress("UNCHECKED_CAST")
                val list = (data["list"] as? List<Map<String, Any?>>) ?: emptyList()
                if (list.isEmpty()) return
                val title = (list[0]["title"] as? String).orEmpty()
                // A first notice without a title leaves both the shown notice and the snapshot as
                // they are.
                if (title.isEmpty()) return
                if (!isAdded) return
                ListSnapshot.save(requireContext(), "home_notices", list)
                activity?.runOnUiThread { renderNotice(title) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { }
        })
    }

    private fun renderNotice(title: String) {
        val b = _binding ?: return
        if (title.isEmpty()) return
        b.llNotice.visibility = View.VISIBLE
        // Setting the same text again would restart the marquee, so the text is set only when it
        // differs.
        if (b.tvNotice.text.toString() != title) b.tvNotice.text = title
        // A TextView marquee scrolls only while the view is selected.
        b.tvNotice.isSelected = true  // 触发跑马灯
        b.llNotice.setOnClickListener {
            startActivity(Intent(requireContext(), NoticeListActivity::class.java))
        }
    }

    /**
     * Companion fields outlive any one fragment instance and are shared by all of them.
     */
    companion object {
        /** 首页家族列表缓存，回到首页时先行渲染不等网络 */
        private var cachedFamilies: List<Map<String, Any?>>? = null
        private var cachedSignature: String = ""

        /** 前 6 个家族 id + 总数，用于判断列表是否变化 */
        private fun signatureOf(list: List<Map<String, Any?>>): String {
            // Ids are turned into text with toString, so a missing id contributes "null".
            return list.take(6).joinToString(",") { it["id"].toString() } + "|" + list.size
        }
    }
}
