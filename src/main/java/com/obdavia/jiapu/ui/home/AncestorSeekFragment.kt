/*
 * Shows an ancestor browsing screen: a banner pager of featured ancestors on top and a four-column
 * grid below that pages in 30 items at a time using a last-id cursor, plus a search box that
 * replaces the grid contents. Every request is an enqueued call on RetrofitClient.api whose body
 * is an untyped map; its "code" must equal 200 before "data" is read, and every item goes through
 * parseItem into an AncestorItem. Grid paging shares lastId, hasMore, isLoading and listGen, and
 * listGen is bumped by each reset and each search so that late responses from older requests are
 * dropped. Banner bow and flower actions require login, then reload the banners; a successful
 * flower also plays a floating text animation anchored on the current banner page.
 */
package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.FragmentAncestorSeekBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.mine.MemorialFlowerDialog
import com.obdavia.jiapu.util.FlowerAnim
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.KeyboardHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.SessionManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AncestorSeekFragment : Fragment() {

    /**
     * Set in onCreateView and nulled in onDestroyView; binding throws while it is null, so every
     * async callback checks _binding or isAdded before touching views.
     */
    private var _binding: FragmentAncestorSeekBinding? = null
    private val binding get() = _binding!!

    private lateinit var session: SessionManager
    private lateinit var adapter: AncestorGridAdapter

    /**
     * Paging cursor sent as the first argument of ancestorList. It starts at 0 on reset and only
     * moves forward when a page returns at least one item.
     */
    private var lastId: Long = 0
    private var hasMore: Boolean = true
    /**
     * Guards against overlapping page requests; it is cleared only by the response or failure of
     * the current generation, or by a completed search.
     */
    private var isLoading: Boolean = false
    private var bannerList: List<AncestorItem> = emptyList()
    /**
     * Kept so the previous callback can be unregistered when setupBanner runs again after a
     * reload; without this, each reload would add another listener to the pager.
     */
    private var bannerPageCallback: androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback? = null
    /**
     * Generation counter for the grid. Each async page callback captures its value and does
     * nothing if it has changed, which happens on a reset or a finished search.
     */
    private var listGen: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentAncestorSeekBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        session = SessionManager(requireContext())

        binding.btnSearch.setOnClickListener { doSearch() }
        // Lets the keyboard's search action start the same search as the button; other editor
        // actions return false and are not consumed.
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { doSearch(); true } else false
        }

        adapter = AncestorGridAdapter { item ->
            // 点击跳转到详情页
            gotoDetail(item)
        }
        // Four columns; the scroll listener below casts to GridLayoutManager, so this type must
        // not change without updating that cast.
        binding.rvList.layoutManager = GridLayoutManager(requireContext(), 4)
        binding.rvList.adapter = adapter
        binding.rvList.setHasFixedSize(true)
        binding.rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (dy <= 0) return
                if (isLoading || !hasMore) return
                val lm = rv.layoutManager as GridLayoutManager
                val last = lm.findLastVisibleItemPosition()
                // Prefetch threshold: with 30 items loaded, scrolling down until position 20 or
                // later is visible starts the next page. Upward scrolls and scrolls during a load
                // or after the last page are ignored.
                if (last >= (adapter.itemCount - 10)) loadMore()
            }
        })

        loadBanners()
        loadList(reset = true)
    }

    // ==================== 轮播图 ====================

    fun loadBanners() {
        // Banners are not paged. A successful response replaces bannerList completely, and the
        // pager is then rebuilt on the UI thread.
        RetrofitClient.api.ancestorBanners().enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                @Suppress("UNCHECKED_CAST")
                val map = response.body() as? Map<String, Any?>
                // Numeric JSON values are read here as Double, so the status is compared with
                // 200.0 rather than the integer 200.
                if (map == null || map["code"] != 200.0) return
                val data = map["data"] as? Map<String, Any?> ?: return
                @Suppress("UNCHECKED_CAST")
                val list = (data["list"] as? List<Map<String, Any?>>) ?: emptyList()
                bannerList = list.map { parseItem(it) }
                activity?.runOnUiThread { setupBanner() }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                /* 轮播图加载失败不影响主列表 */
            }
        })
    }

    private fun setupBanner() {
        // The view can be gone by the time the request returns. An empty list leaves any existing
        // pager and dots as they are.
        if (_binding == null) return
        if (bannerList.isEmpty()) {
            return
        }
        // A new adapter is built on every reload, so the pager shows the counts and bow state from
        // the latest response.
        val bannerAdapter = BannerAdapter(
            list             = bannerList,
            onClick          = { item -> openIntro(item) },
            onComment        = { item -> openComment(item) },
            onBow            = { item -> doBannerBow(item) },
            onFlower         = { item -> doBannerFlower(item) }
        )
        binding.vpBanner.adapter = bannerAdapter

        // 指示点
        binding.llIndicator.removeAllViews()
        // Dots are 8dp wide with a 6dp end margin; at density 2.0 that gives 16px dots spaced 12px
        // apart. The first dot starts active to match page 0.
        val dp = resources.displayMetrics.density
        for (i in bannerList.indices) {
            val dot = View(requireContext())
            val size = (8 * dp).toInt()
            val lp = LinearLayout.LayoutParams(size, size).apply {
                marginEnd = (6 * dp).toInt()
            }
            dot.layoutParams = lp
            dot.setBackgroundResource(if (i == 0) R.drawable.bg_dot_active else R.drawable.bg_dot_inactive)
            binding.llIndicator.addView(dot)
        }
        bannerPageCallback?.let { binding.vpBanner.unregisterOnPageChangeCallback(it) }
        bannerPageCallback = object : androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                val count = binding.llIndicator.childCount
                for (i in 0 until count) {
                    binding.llIndicator.getChildAt(i).setBackgroundResource(
                        if (i == position) R.drawable.bg_dot_active else R.drawable.bg_dot_inactive
                    )
                }
            }
        }.also { binding.vpBanner.registerOnPageChangeCallback(it) }
    }

    // ==================== 列表 ====================

    private fun loadList(reset: Boolean) {
        // Only one page request runs at a time. A reset requested while a load is in flight
        // supersedes it, and the older response is ignored.
        if (isLoading && !reset) return
        isLoading = true
        if (reset) {
            // Bumping the generation makes any in-flight page response stale before the cursor and
            // grid are cleared.
            listGen++
            lastId = 0
            hasMore = true
            adapter.clear()
        }
        // Captured per request and compared again inside the UI-thread block, because a reset or
        // search can happen between the response and the posted append.
        val gen = listGen
        RetrofitClient.api.ancestorList(lastId, 30).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // A response from a superseded request is ignored. Otherwise the flag is cleared
                // before the view check, so a response that arrives after the view is gone does
                // not leave paging blocked.
                if (gen != listGen) return
                isLoading = false
                if (_binding == null) return
                @Suppress("UNCHECKED_CAST")
                val map = response.body() as? Map<String, Any?>
                if (map == null || map["code"] != 200.0) return
                val data = map["data"] as? Map<String, Any?> ?: return
                @Suppress("UNCHECKED_CAST")
                val list = (data["list"] as? List<Map<String, Any?>>) ?: emptyList()
                // A missing or non-boolean hasMore counts as false, which stops further paging.
                hasMore = (data["hasMore"] as? Boolean) ?: false
                // If nextLastId is missing, the current cursor is kept. It is applied only when
                // the page has items, so an empty page cannot move the cursor.
                val nextLastId = (data["nextLastId"] as? Double)?.toLong() ?: lastId
                val parsed = list.map { parseItem(it) }
                if (parsed.isNotEmpty()) lastId = nextLastId
                activity?.runOnUiThread {
                    if (_binding == null || gen != listGen) return@runOnUiThread
                    adapter.append(parsed)
                    updateEmptyState()
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                // A stale failure leaves isLoading alone, because that flag now belongs to the
                // newer request.
                if (gen == listGen) isLoading = false
            }
        })
    }

    private fun loadMore() { loadList(reset = false) }

    /**
     * Called only after data is appended. It switches to the empty view when the adapter holds no
     * items, for example a search with no matches.
     */
    private fun updateEmptyState() {
        if (adapter.itemCount == 0) {
            binding.llEmpty.visibility = View.VISIBLE
            binding.rvList.visibility  = View.GONE
        } else {
            binding.llEmpty.visibility = View.GONE
            binding.rvList.visibility  = View.VISIBLE
        }
    }

    private fun doSearch() {
        KeyboardHelper.hide(activity, binding.etSearch)
        val q = binding.etSearch.text.toString().trim()
        // An empty query returns to normal paged browsing from the first page instead of calling
        // the search endpoint.
        if (q.isEmpty()) { adapter.clear(); loadList(reset = true); return }
        RetrofitClient.api.ancestorSearch(q).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                @Suppress("UNCHECKED_CAST")
                val map = response.body() as? Map<String, Any?>
                if (map == null || map["code"] != 200.0) return
                val data = map["data"] as? Map<String, Any?> ?: return
                @Suppress("UNCHECKED_CAST")
                val list = (data["list"] as? List<Map<String, Any?>>) ?: emptyList()
                val parsed = list.map { parseItem(it) }
                activity?.runOnUiThread {
                    if (_binding == null) return@runOnUiThread
                    // Search results replace the grid and turn off paging: hasMore is false, so
                    // scrolling never appends pages under the results, and the listGen bump drops
                    // any page response still in flight.
                    listGen++; isLoading = false; hasMore = false; lastId = 0
                    adapter.clear(); adapter.append(parsed); updateEmptyState()
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                activity?.runOnUiThread { if (isAdded) toast("操作失败") }
            }
        })
    }

    // ==================== 工具 ====================

    @Suppress("UNCHECKED_CAST")
    private fun parseItem(m: Map<String, Any?>) = AncestorItem(
        id            = (m["id"] as? Double)?.toLong() ?: 0,
        surname       = m["surname"]       as? String ?: "",
        ancestorName  = m["ancestorName"]  as? String ?: "",
        title         = m["title"]         as? String ?: "",
        avatar        = m["avatar"]        as? String ?: "",
        intro         = m["intro"]         as? String ?: "",
        source        = m["source"]        as? String ?: "",
        rank          = (m["rank"]         as? Double)?.toInt() ?: 0,
        population    = m["population"]    as? String ?: "",
        banner        = (m["banner"]       as? Double)?.toInt() ?: 0,
        viewCount     = (m["viewCount"]    as? Double)?.toInt() ?: 0,
        bowCount      = (m["bowCount"]     as? Double)?.toInt() ?: 0,
        flowerCount   = (m["flowerCount"]  as? Double)?.toInt() ?: 0,
        commentCount  = (m["commentCount"] as? Double)?.toInt() ?: 0,
        bowDone       = (m["bowDone"]      as? Boolean) ?: false
    )

    private fun openIntro(item: AncestorItem) {
        // The intro text is preferred and the source is used as a fallback. If both are empty, a
        // toast is shown and no screen opens.
        val content = when {
            item.intro.isNotEmpty()  -> item.intro
            item.source.isNotEmpty() -> item.source
            else                     -> { toast("暂无简介"); return }
        }
        val intent = Intent(requireContext(), AncestorIntroActivity::class.java).apply {
            putExtra("ancestorId", item.id)
            // The title is the ancestor name with a fixed suffix appended; the subtitle is always
            // sent empty.
            putExtra("title",    "${item.ancestorName}简介")
            putExtra("subtitle", "")
            putExtra("content",  content)
            putExtra("imageUrl", item.avatar)
        }
        startActivity(intent)
    }

    private fun openComment(item: AncestorItem) {
        val intent = Intent(requireContext(), AncestorCommentActivity::class.java).apply {
            putExtra("ancestorId", item.id)
        }
        startActivity(intent)
    }

    private fun doBannerBow(item: AncestorItem) {
        // LoginPrompt.require returns false when the user must log in first, and the bow is then
        // abandoned.
        if (!LoginPrompt.require(requireActivity())) return
        // bowDone comes from the last banner response, so a bow already recorded there is rejected
        // locally without a request.
        if (item.bowDone) { toast("今日已鞠躬"); return }
        RetrofitClient.api.ancestorBow(item.id, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                @Suppress("UNCHECKED_CAST")
                val map = response.body() as? Map<String, Any?>
                activity?.runOnUiThread {
                    // On success the banners are reloaded, which rebuilds the pager with the
                    // server's updated item. On failure the server's msg is shown, or a generic
                    // message if there is none.
                    if (map?.get("code") == 200.0) { toast("已鞠躬"); loadBanners() }
                    else toast(map?.get("msg")?.toString() ?: "操作失败")
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                activity?.runOnUiThread { if (isAdded) toast("操作失败") }
            }
        })
    }

    @Suppress("UNCHECKED_CAST")
    fun playBannerFlowerAnim(ancestorId: Long) {
        if (activity == null) return
        RetrofitClient.api.ancestorRecentFlowers(ancestorId, 6).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val map = response.body() as? Map<String, Any?>
                // Unlike the other handlers, this check accepts any Number type for code, so 200
                // and 200.0 both pass.
                val ok = ((map?.get("code") as? Number)?.toInt() ?: -1) == 200
                // The user's own entry is always first. Because the loop stops at six entries, at
                // most five recent givers are added after it.
                val texts = mutableListOf("我：献了一束花  刚刚")
                if (ok) {
                    for (r in ((map?.get("data") as? List<Map<String, Any?>>) ?: emptyList())) {
                        val showName = ((r["realName"] as? String)?.trim()?.takeIf { it.isNotEmpty() })
                            ?: (r["nickName"] as? String)?.trim().orEmpty()
                        val timeText = ((r["timeText"] as? String) ?: "").trim()
                        // Records with no real name or nickname, and records whose action is
                        // "bow", are skipped and do not count toward the limit.
                        if (showName.isEmpty()) continue
                        if ((r["action"] as? String) == "bow") continue
                        texts.add(if (timeText.isEmpty()) "$showName：献了一束花" else "$showName：献了一束花  $timeText")
                        if (texts.size >= 6) break
                    }
                }
                activity?.runOnUiThread { showBannerFlowerFloat(texts) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                // On network failure the animation still plays, showing only the user's own entry.
                activity?.runOnUiThread { showBannerFlowerFloat(mutableListOf("我：献了一束花  刚刚")) }
            }
        })
    }

    private fun showBannerFlowerFloat(texts: List<String>) {
        try {
            val act = activity ?: return
            val vp = binding.vpBanner
            val pos = vp.currentItem
            // ViewPager2's first child is its internal RecyclerView, and the page view is looked
            // up by adapter position. If nothing is found, the animation anchors on the pager
            // itself.
            val rv = vp.getChildAt(0) as? RecyclerView
            // Finds the view of the banner currently shown. The flower button is preferred as the
            // anchor, then the bow button, and the count text may be null.
            val holder = rv?.findViewHolderForAdapterPosition(pos)?.itemView
            val btn = holder?.findViewById<View>(R.id.ll_flower)
                ?: holder?.findViewById<View>(R.id.ll_bow)
            val tv = holder?.findViewById<TextView>(R.id.tv_flower_count)
            // The whole lookup runs inside a try block, so any exception, such as the binding
            // already being null, skips the animation without a crash.
            FlowerAnim.play(act, btn ?: vp, tv, texts)
        } catch (e: Exception) {}
    }

    private fun doBannerFlower(item: AncestorItem) {
        if (!LoginPrompt.require(requireActivity())) return
        // The request is sent only after the dialog reports the chosen flower through onGive;
        // closing the dialog without choosing sends nothing.
        MemorialFlowerDialog(requireActivity(), onGive = { flower ->
            RetrofitClient.api.ancestorFlower(item.id, session.userId, flower)
                .enqueue(object : Callback<Any> {
                    override fun onResponse(call: Call<Any>, response: Response<Any>) {
                        @Suppress("UNCHECKED_CAST")
                        val map = response.body() as? Map<String, Any?>
                        activity?.runOnUiThread {
                            if (map?.get("code") == 200.0) {
                                // The animation fetches recent givers in a separate request.
                                // loadBanners then rebuilds the pager, so the animation can be
                                // anchored on a page view that is about to be replaced.
                                playBannerFlowerAnim(item.id)
                                toast("已献花")
                                loadBanners()
                            } else toast(map?.get("msg")?.toString() ?: "操作失败")
                        }
                    }
                    override fun onFailure(call: Call<Any>, t: Throwable) {
                        activity?.runOnUiThread { if (isAdded) toast("操作失败") }
                    }
                })
        }).show()
    }

    /**
     * Uses requireContext, so it throws if the fragment is detached; the failure callbacks check
     * isAdded before calling it.
     */
    fun toast(msg: String) = Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()

    private fun gotoDetail(item: AncestorItem) {
        val intent = Intent(requireContext(), AncestorDetailActivity::class.java).apply {
            putExtra("ancestorId", item.id)
        }
        startActivity(intent)
    }

    /**
     * Drops the binding reference while the fragment may outlive its view; callbacks that arrive
     * later see _binding == null and return.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }

    // ==================== 适配器 ====================

    class AncestorGridAdapter(
        private val onClick: (AncestorItem) -> Unit
    ) : RecyclerView.Adapter<AncestorGridAdapter.VH>() {

        /**
         * Owned by the adapter and changed only through clear and append, which send the matching
         * change notifications.
         */
        private val data: MutableList<AncestorItem> = mutableListOf()

        fun clear() { data.clear(); notifyDataSetChanged() }

        /**
         * Appends with a range notification: with 30 items present and 30 new ones, positions 30
         * to 59 are reported as inserted. An empty batch sends no notification.
         */
        fun append(items: List<AncestorItem>) {
            if (items.isEmpty()) return
            val start = data.size
            data.addAll(items)
            notifyItemRangeInserted(start, items.size)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_ancestor_grid, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = data[position]
            // Avatars are loaded through ImageUrlHelper.fix and decoded at 200x200 pixels. A
            // gallery icon is shown while loading.
            if (item.avatar.isNotEmpty()) {
                val url = ImageUrlHelper.fix(item.avatar)
                Glide.with(holder.itemView.context)
                    .load(url)
                    // decode 200px
                    .override(200, 200)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .into(holder.ivAvatar)
            } else {
                // Clearing the Glide request on a recycled holder stops an earlier item's image
                // load from finishing into this item's row.
                Glide.with(holder.itemView.context).clear(holder.ivAvatar)
                holder.ivAvatar.setImageResource(android.R.drawable.ic_menu_gallery)
            }

            // 第一行：姓氏始祖
            val isAncestorTitle = item.ancestorName.endsWith("始祖") || item.ancestorName.endsWith("氏")
            // If the ancestor name ends with "始祖" or "氏", it is shown as-is. Otherwise the first
            // line becomes the surname followed by "氏始祖", and the raw name may move to the second
            // line.
            val displayName = if (isAncestorTitle && item.ancestorName.isNotEmpty()) {
                item.ancestorName
            } else {
                "${item.surname}氏始祖"
            }
            holder.tvTitle.text = displayName

            // 第二行：人名
            val persons = item.title.trim()
            // The full-width colon is tried first and the ASCII colon is used only when it is
            // absent. For a title "X：Y", idx points at the colon and name becomes "Y".
            val idx = persons.lastIndexOf('：').let { if (it >= 0) it else persons.lastIndexOf(':') }
            val name = if (idx >= 0) persons.substring(idx + 1).trim() else ""
            // The second line is the text after the colon in the title. If there is none, it falls
            // back to the ancestor name, but only when that name was not already used as the first
            // line.
            val line2 = name.ifEmpty { if (!isAncestorTitle) item.ancestorName.trim() else "" }
            // Visibility is set in both branches because holders are recycled; a hidden name from
            // one item must not carry over to the next item.
            if (line2.isEmpty()) {
                holder.tvName.visibility = View.GONE
            } else {
                holder.tvName.visibility = View.VISIBLE
                holder.tvName.text = line2
            }

            holder.itemView.setOnClickListener { onClick(item) }
        }

        override fun getItemCount(): Int = data.size

        /**
         * Looks up the three views once per holder so that each bind only sets their contents.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val ivAvatar: ImageView = v.findViewById(R.id.iv_avatar)
            val tvTitle: TextView   = v.findViewById(R.id.tv_title)
            val tvName: TextView    = v.findViewById(R.id.tv_name)
        }
    }
}
