/*
 * Shows a list of memorial entries fetched from the server, filtered by one of four category cards
 * or replaced by keyword search results, and opens a detail screen when an entry is tapped. The
 * normal path is loadList, which pages with a lastId cursor and a page size of 30, turns each map
 * into a HeroItem with parseHero and appends it to HeroAdapter, while the scroll listener calls
 * loadMore near the end of the list. Category taps and searches share the paging state: requestGen
 * marks which request is current so stale replies are dropped, and isLoading and hasMore decide
 * whether another page may be asked for. When the detail screen returns OK, its counts are written
 * into the matching row without reloading the list.
 */
package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.FragmentAncestorMemorialBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.DateTextHelper
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.KeyboardHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.toIntSafe
import com.obdavia.jiapu.util.toLongSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 先祖纪念列表：分类卡片筛选 + 关键字搜索 + 分页加载，
 * 点击卡片进入 [HeroDetailActivity] 详情页。
 */
class AncestorMemorialFragment : Fragment() {

    companion object {
        private const val ARG_CATEGORY = "category"
        const val CATEGORY_ALL = 0
        const val CATEGORY_MARTYR = 2

        /**
         * The default argument selects category 2, so card 2 starts highlighted and the first page
         * is already filtered.
         */
        fun newInstance(category: Int = CATEGORY_MARTYR): AncestorMemorialFragment {
            val f = AncestorMemorialFragment()
            f.arguments = Bundle().apply { putInt(ARG_CATEGORY, category) }
            return f
        }
    }

    private var _binding: FragmentAncestorMemorialBinding? = null
    /**
     * Throws between onDestroyView and the next onCreateView, so network callbacks test _binding
     * before using it.
     */
    private val binding get() = _binding!!

    private lateinit var adapter: HeroAdapter
    private lateinit var session: SessionManager

    /**
     * 0 means no filter, and 1 to 4 match the four cards handled in switchCategory and
     * updateCategoryHighlight.
     */
    private var currentCategory = CATEGORY_ALL
    /**
     * Paging cursor sent to heroList: 0 asks for the first page, and later pages use the server's
     * nextLastId.
     */
    private var lastId: Long = 0
    private var hasMore = true
    private var isLoading = false
    /**
     * Raised by every reset and every search; a list callback keeps the value from when it was
     * sent and ignores its reply once this has moved on.
     */
    private var requestGen = 0

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is started.
     */
    private val detailLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data ?: return@registerForActivityResult
            val heroId = data.getLongExtra("heroId", 0)
            // A missing count arrives as -1, which updateHero treats as "keep the current value",
            // while a missing bowDone arrives as false and still overwrites.
            if (heroId > 0) {
                adapter.updateHero(
                    heroId = heroId,
                    bowCount = data.getIntExtra("bowCount", -1),
                    flowerCount = data.getIntExtra("flowerCount", -1),
                    commentCount = data.getIntExtra("commentCount", -1),
                    bowDone = data.getBooleanExtra("bowDone", false)
                )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentAncestorMemorialBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        session = SessionManager(requireContext())

        // A fragment built without newInstance has no arguments and starts with all categories.
        currentCategory = arguments?.getInt(ARG_CATEGORY, CATEGORY_ALL) ?: CATEGORY_ALL

        binding.cardCategory1.setOnClickListener { switchCategory(1) }
        binding.cardCategory2.setOnClickListener { switchCategory(2) }
        binding.cardCategory3.setOnClickListener { switchCategory(3) }
        binding.cardCategory4.setOnClickListener { switchCategory(4) }

        binding.btnSearch.setOnClickListener { doSearch() }
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearch()
                true
            } else false
        }

        // Opening the detail screen through detailLauncher routes its result back to the callback
        // above.
        adapter = HeroAdapter { hero ->
            val intent = Intent(requireContext(), HeroDetailActivity::class.java)
            intent.putExtra("heroId", hero.id)
            detailLauncher.launch(intent)
        }

        binding.rvHeroes.layoutManager = LinearLayoutManager(requireContext())
        binding.rvHeroes.adapter = adapter
        binding.rvHeroes.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Only a downward scroll, with no request running and more pages reported by the
                // server, can start a load.
                if (dy <= 0 || isLoading || !hasMore) return
                val lm = rv.layoutManager as LinearLayoutManager
                val last = lm.findLastVisibleItemPosition()
                // Prefetches early: with 30 rows loaded, reaching visible position 20 fetches the
                // next page.
                if (last >= adapter.itemCount - 10) loadMore()
            }
        })

        updateCategoryHighlight()
        loadList(reset = true)
    }

    override fun onResume() {
        super.onResume()
        if (_binding != null) adapter.itemCount
    }

    private fun switchCategory(cat: Int) {
        // 再次点击同一分类则回到全部（取消分类筛选）；点另一分类则切换
        currentCategory = if (currentCategory == cat) CATEGORY_ALL else cat
        // Clearing the keyword makes the reloaded list match the category alone, and the reset
        // reload raises requestGen so a pending page reply is dropped.
        binding.etSearch.setText("")
        updateCategoryHighlight()
        loadList(reset = true)
    }

    private fun updateCategoryHighlight() {
        val cards = listOf(
            binding.cardCategory1,
            binding.cardCategory2,
            binding.cardCategory3,
            binding.cardCategory4
        )
        // Index 0 to 3 maps to category 1 to 4. With category 2 selected, card 2 is active at full
        // alpha and cards 1, 3 and 4 are dimmed to 0.55. With category 0, all four cards use the
        // default background at full alpha.
        cards.forEachIndexed { index, card ->
            val cat = index + 1
            // 当前分类用 active 背景 + 完整 alpha；
            // 其他分类用默认背景，已选中某分类时半透明
            if (currentCategory == cat) {
                card.setBackgroundResource(R.drawable.bg_category_card_active)
                card.alpha = 1f
            } else {
                card.setBackgroundResource(R.drawable.bg_category_card)
                card.alpha = if (currentCategory == CATEGORY_ALL) 1f else 0.55f
            }
        }
    }

    private fun loadList(reset: Boolean) {
        // Only one list request runs at a time. A call made while one is in flight returns at
        // once, unless it is a reset, which supersedes the running one.
        if (isLoading && !reset) return
        // Set before sending, so scroll events during the request cannot start a second page
        // request.
        isLoading = true
        if (reset) {
            // A reset makes the older request's reply stale, returns the cursor to the first page
            // and empties the rows at once, so the list is blank until the reply comes.
            requestGen++
            lastId = 0
            hasMore = true
            adapter.clear()
        }
        // A user id that is not positive is sent as 0.
        val userId = session.userId.let { if (it > 0) it else 0L }
        val gen = requestGen
        RetrofitClient.api.heroList(currentCategory, lastId, 30, userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // A superseded reply leaves isLoading alone, because the flag now belongs to the
                // newer request.
                if (gen != requestGen) return
                isLoading = false
                if (_binding == null) return
                val body = response.body() as? Map<String, Any?> ?: return
                // Success is a code equal to the Double 200.0. On any other code, or a missing
                // body or data, nothing is appended and lastId and hasMore stay as they were, so a
                // later scroll asks for the same page again.
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<String, Any?> ?: return
                val list = data["list"] as? List<Map<String, Any?>> ?: emptyList()
                hasMore = data["hasMore"] as? Boolean ?: false
                // If nextLastId is absent, the cursor stays where it was.
                val nextId = (data["nextLastId"] as? Double)?.toLong() ?: lastId
                val parsed = list.map { parseHero(it) }
                // An empty page does not move the cursor, and the hasMore value from the reply
                // decides whether scrolling asks again.
                if (parsed.isNotEmpty()) lastId = nextId
                activity?.runOnUiThread {
                    // Checked again when the runnable runs, because a reset or a search may have
                    // happened after the reply arrived.
                    if (_binding == null || gen != requestGen) return@runOnUiThread
                    adapter.append(parsed)
                    updateEmptyState()
                }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                // Only the current request releases the flag. A failure keeps lastId and hasMore,
                // so the next scroll retries the same page.
                if (gen == requestGen) isLoading = false
            }
        })
    }

    private fun loadMore() = loadList(reset = false)

    /**
     * Called only after rows are appended. It swaps the placeholder and the list based on the
     * adapter's row count.
     */
    private fun updateEmptyState() {
        if (adapter.itemCount == 0) {
            binding.llEmpty.visibility = View.VISIBLE
            binding.rvHeroes.visibility = View.GONE
        } else {
            binding.llEmpty.visibility = View.GONE
            binding.rvHeroes.visibility = View.VISIBLE
        }
    }

    /**
     * A search returns all matches in one reply with no paging, and the reply replaces the list.
     */
    private fun doSearch() {
        KeyboardHelper.hide(activity, binding.etSearch)
        val keyword = binding.etSearch.text.toString().trim()
        // An empty keyword goes back to the paged list for the current category.
        if (keyword.isEmpty()) {
            adapter.clear()
            loadList(reset = true)
            return
        }
        val userId = session.userId.let { if (it > 0) it else 0L }
        // Raising requestGen makes any page reply still in flight drop itself. Clearing isLoading
        // and setting hasMore to false stop the scroll listener from adding pages to the search
        // results.
        requestGen++
        isLoading = false
        hasMore = false
        RetrofitClient.api.heroSearch(keyword, userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                if (_binding == null) return
                val body = response.body() as? Map<String, Any?> ?: return
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<String, Any?> ?: return
                val list = data["list"] as? List<Map<String, Any?>> ?: emptyList()
                val parsed = list.map { parseHero(it) }
                activity?.runOnUiThread {
                    if (_binding == null) return@runOnUiThread
                    // Clearing before appending makes the search results replace the rows instead
                    // of following them.
                    adapter.clear()
                    adapter.append(parsed)
                    hasMore = false
                    updateEmptyState()
                }
            }

            // A failure keeps the current rows with hasMore false, so nothing more loads until a
            // category tap or an empty search.
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    /**
     * String fields that are missing or not strings become empty, a missing bowDone becomes false,
     * and numeric fields go through toLongSafe and toIntSafe.
     */
    private fun parseHero(m: Map<String, Any?>): HeroItem = HeroItem(
        id = toLongSafe(m["id"]),
        category = toIntSafe(m["category"]),
        name = m["name"] as? String ?: "",
        memorialDate = m["memorialDate"] as? String ?: "",
        avatar = m["avatar"] as? String ?: "",
        intro = m["intro"] as? String ?: "",
        bowCount = toIntSafe(m["bowCount"]),
        flowerCount = toIntSafe(m["flowerCount"]),
        commentCount = toIntSafe(m["commentCount"]),
        bowDone = m["bowDone"] as? Boolean ?: false,
        viewCount = toIntSafe(m["viewCount"])
    )

    override fun onDestroyView() {
        super.onDestroyView()
        // Nulling the binding lets late network callbacks see, through their _binding checks, that
        // the view is gone.
        _binding = null
    }

    /** 先祖卡片列表，使用 item_hero_card.xml */
    class HeroAdapter(private val onClick: (HeroItem) -> Unit) : RecyclerView.Adapter<HeroAdapter.VH>() {
        /**
         * Rows in display order. They change only through clear, append and updateHero, and each
         * of these notifies the RecyclerView.
         */
        private val data = ArrayList<HeroItem>()

        fun clear() {
            data.clear()
            notifyDataSetChanged()
        }

        fun append(items: List<HeroItem>) {
            if (items.isEmpty()) return
            // Inserts after the existing rows: with 30 rows and 30 new items, this notifies
            // positions 30 to 59.
            val start = data.size
            data.addAll(items)
            notifyItemRangeInserted(start, items.size)
        }

        fun updateHero(heroId: Long, bowCount: Int, flowerCount: Int, commentCount: Int, bowDone: Boolean) {
            // Matches the first row with this id. If there is no match, for example after the list
            // was reset while the detail screen was open, the update is ignored.
            val idx = data.indexOfFirst { it.id == heroId }
            if (idx < 0) return
            val item = data[idx]
            // Only non-negative counts replace the stored ones. For example, bowCount 5 with
            // flowerCount -1 gives 5 bows and keeps the flower count. The other fields are copied
            // unchanged.
            data[idx] = item.copy(
                bowCount = if (bowCount >= 0) bowCount else item.bowCount,
                flowerCount = if (flowerCount >= 0) flowerCount else item.flowerCount,
                commentCount = if (commentCount >= 0) commentCount else item.commentCount,
                bowDone = bowDone
            )
            notifyItemChanged(idx)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_hero_card, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = data[position]
            val ctx = holder.itemView.context
            // With no avatar the earlier request is cleared and the placeholder set, so a recycled
            // row does not keep an earlier image.
            if (item.avatar.isNotEmpty()) {
                // The avatar path goes through ImageUrlHelper.fix and is loaded at a requested 300
                // by 300 pixel size.
                GlideSafe.of(ctx).load(ImageUrlHelper.fix(item.avatar))
                    .override(300, 300)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .into(holder.ivAvatar)
            } else {
                GlideSafe.of(ctx).clear(holder.ivAvatar)
                holder.ivAvatar.setImageResource(android.R.drawable.ic_menu_gallery)
            }
            holder.tvName.text = item.name

            // When dateOnly yields an empty string, a dash is shown.
            val memorial = DateTextHelper.dateOnly(item.memorialDate)
            holder.tvMemorialDate.text = "纪念日：${memorial.ifEmpty { "—" }}"
            holder.tvIntro.text = item.intro.ifEmpty { "暂无简介" }

            holder.tvFlowerCount.text = "献花 (${item.flowerCount})"
            holder.tvBowCount.text = "鞠躬 (${item.bowCount})"
            holder.tvCommentCount.text = "评论 (${item.commentCount})"
            holder.tvViewCount.text = "阅读 ${item.viewCount}"

            // Rebound on every bind, so a click passes the item now at this position, including a
            // copy made by updateHero.
            holder.itemView.setOnClickListener { onClick(item) }
            // 卡片上的献花/鞠躬/评论按钮不单独响应点击，整张卡片点击进入详情页
            holder.btnFlower.isClickable = false
            holder.btnBow.isClickable = false
            holder.btnComment.isClickable = false
        }

        override fun getItemCount() = data.size

        /**
         * The child views are looked up once per holder and reused on every bind.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val ivAvatar: ImageView = v.findViewById(R.id.iv_avatar)
            val tvName: TextView = v.findViewById(R.id.tv_name)
            val tvMemorialDate: TextView = v.findViewById(R.id.tv_memorial_date)
            val tvIntro: TextView = v.findViewById(R.id.tv_intro)
            val tvFlowerCount: TextView = v.findViewById(R.id.tv_flower_count)
            val tvBowCount: TextView = v.findViewById(R.id.tv_bow_count)
            val tvCommentCount: TextView = v.findViewById(R.id.tv_comment_count)
            val tvViewCount: TextView = v.findViewById(R.id.tv_view_count)
            val btnFlower: View = v.findViewById(R.id.btn_flower)
            val btnBow: View = v.findViewById(R.id.btn_bow)
            val btnComment: View = v.findViewById(R.id.btn_comment)
        }
    }
}
