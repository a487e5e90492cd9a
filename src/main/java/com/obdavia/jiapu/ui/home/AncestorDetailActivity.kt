/*
 * Shows the detail screen for one ancestor, chosen by the "ancestorId" extra. Each onResume calls
 * loadDetail, which parses the server map into an AncestorItem, stores it in item and calls
 * render. render fills the header and counts, rebuilds the figure row and starts two follow-up
 * requests keyed by surname: one appends photo-based ancestors and the other lists culture posts.
 * render also sets currentAncestorSurname, which the click handlers read at click time. The flower
 * button opens a picker that feeds doFlower; on success doFlower records the choice, plays the
 * float animation and reloads the detail so the counts refresh. UI work from responses is posted
 * with runOnUiThread.
 */
package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityAncestorDetailBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.discovery.PostDetailActivity
import com.obdavia.jiapu.ui.discovery.PostItem
import com.obdavia.jiapu.ui.mine.MemorialFlowerDialog
import com.obdavia.jiapu.util.FlowerAnim
import com.obdavia.jiapu.util.FlowerDanmaku
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AncestorDetailActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAncestorDetailBinding
    private lateinit var session: SessionManager
    /**
     * Stays 0 when the launching intent has no "ancestorId" extra. Every request on this screen
     * that is scoped to the ancestor sends this value.
     */
    private var ancestorId: Long = 0
    /**
     * Stays null until the first successful loadDetail, and each later successful reload replaces
     * it. openIntroPage shows a loading toast while it is null, and doBow returns.
     */
    private var item: AncestorItem? = null
    /**
     * Stays empty until render runs. While it is empty, the two "more" handlers show a toast
     * instead of opening a list screen.
     */
    private var currentAncestorSurname: String = ""

    //状态
    private var danmakuOn = true
    private var cachedDanmakuList: List<Map<String, Any?>> = emptyList()
    /**
     * Written by markMyBow and markMyFlower with the icon and name of the user's latest action.
     */
    private var myFlowerIcon: String? = null
    private var myFlowerName: String? = null
    /**
     * Generation counter for appendFamilyAncestors. Each call increments it and captures the new
     * value. A response renders only if its captured value still equals the field. Example: two
     * resumes issue gen 1 and then gen 2; if the gen 1 response arrives after gen 2 was issued, 1
     * != 2 and it is dropped, so the photo ancestors are not appended twice.
     */
    private var familyAncestorsGen = 0

    /**
     * Only wires up views and listeners here. Loading happens in onResume, so the data is fetched
     * again every time the screen comes back to the foreground.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAncestorDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        session = SessionManager(this)
        ancestorId = intent.getLongExtra("ancestorId", 0)

        binding.ivBack.setOnClickListener { finish() }
        //更多/简介入口跳转简介页
        val toIntro = View.OnClickListener { openIntroPage() }
        binding.tvSource.setOnClickListener(toIntro)
        binding.tvSourceMore.setOnClickListener(toIntro)

        // 点击“先祖列表”标题区域的更多，进入先祖图片列表
        binding.ivFiguresMore.setOnClickListener {
            // Reads the surname when the click happens rather than when the listener is created,
            // so it sees the value set by the latest render.
            val surname = currentAncestorSurname
            if (surname.isEmpty()) {
                Toast.makeText(this, "暂无信息", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val intent = Intent(this, AncestorFigureListActivity::class.java)
            intent.putExtra("surname", surname)
            startActivity(intent)
        }

        // 点击“文化贴”标题区域的更多，进入同姓文化贴列表
        binding.ivPostsMore.setOnClickListener {
            // Same empty-surname guard as the figures "more" button above, but this one opens the
            // same-surname post list.
            val surname = currentAncestorSurname
            if (surname.isEmpty()) {
                Toast.makeText(this, "暂无信息", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val intent = Intent(this, SurnamePostListActivity::class.java)
            intent.putExtra("surname", surname)
            startActivity(intent)
        }

        // 评论/鞠躬按钮不可点击，供花按钮弹出供花选择
        binding.btnComment.isClickable = false
        binding.btnComment.isFocusable = false
        binding.btnBow.isClickable = false
        binding.btnBow.isFocusable = false
        // Login is checked only inside doFlower, after a flower type has been picked in the
        // dialog.
        binding.btnFlower.setOnClickListener {
            MemorialFlowerDialog(this) { type -> doFlower(type) }.show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Both requests are sent on every resume with no ordering between them. Each one updates
        // its own part of the screen independently.
        loadDetail()
        refreshDanmaku()
    }

    // ---------------- 数据请求 ----------------

    private fun loadDetail() {
        RetrofitClient.api.ancestorDetail(ancestorId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // A null or non-map body ends the callback silently. The empty onFailure does the
                // same, so the screen keeps whatever it last showed.
                val map = response.body() as? Map<*, *> ?: return
                // The code is compared against the Double 200.0, so it is accepted only if it was
                // parsed as a Double. An Int 200 would not be equal and would be treated as a
                // failure. The bow and flower callbacks go through Number.toInt instead.
                if (map["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val data = map["data"] as? Map<String, Any?> ?: return
                val detail = parse(data)
                // item is updated even if the activity is finishing. Only the render call is
                // skipped in that case.
                item = detail
                runOnUiThread { if (!isFinishing) render(detail) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    @Suppress("UNCHECKED_CAST")
    private fun parse(m: Map<String, Any?>): AncestorItem {
        val figures = (m["figures"] as? List<Map<String, Any?>>).orEmpty().map {
            AncestorFigureItem(
                id = (it["id"] as? Double)?.toLong() ?: 0,
                name = it["name"] as? String ?: "",
                avatar = it["avatar"] as? String ?: "",
                intro = it["intro"] as? String ?: ""
            )
        }
        return AncestorItem(
            id = (m["id"] as? Double)?.toLong() ?: 0,
            surname = m["surname"] as? String ?: "",
            ancestorName = m["ancestorName"] as? String ?: "",
            title = m["title"] as? String ?: "",
            avatar = m["avatar"] as? String ?: "",
            intro = m["intro"] as? String ?: "",
            source = m["source"] as? String ?: "",
            rank = (m["rank"] as? Double)?.toInt() ?: 0,
            population = m["population"] as? String ?: "",
            banner = (m["banner"] as? Double)?.toInt() ?: 0,
            viewCount = (m["viewCount"] as? Double)?.toInt() ?: 0,
            bowCount = (m["bowCount"] as? Double)?.toInt() ?: 0,
            flowerCount = (m["flowerCount"] as? Double)?.toInt() ?: 0,
            commentCount = (m["commentCount"] as? Double)?.toInt() ?: 0,
            bowDone = m["bowDone"] as? Boolean ?: false,
            figures = figures
        )
    }

    // ---------------- 渲染 ----------------

    private val avatarPx get() = (72 * resources.displayMetrics.density).toInt().coerceAtLeast(96)
    /**
     * Half the screen width, with a floor of 240px. A 1080px screen gives 540 and a 400px screen
     * gives 240.
     */
    private val thumbPx get() = (resources.displayMetrics.widthPixels / 2).coerceAtLeast(240)
    /**
     * Full screen width, with a floor of 320px. renderPosts pairs it with a 9/16 height.
     */
    private val coverPx get() = resources.displayMetrics.widthPixels.coerceAtLeast(320)

    /**
     * Once the activity is finishing or destroyed, loads go through the application context so
     * they are not bound to the ending activity.
     */
    private fun glide() = if (isFinishing || isDestroyed) Glide.with(applicationContext) else GlideSafe.of(this)

    private fun render(detail: AncestorItem) {
        if (isFinishing || isDestroyed) return
        // Stored first so the click handlers and the surname-based requests below all see the new
        // surname.
        currentAncestorSurname = detail.surname
        // When the title is empty, it is built from the surname followed by a fixed suffix.
        binding.tvTitle.text = detail.title.ifEmpty { "${detail.surname}氏始祖" }
        // With an empty avatar URL, ivAvatar is left untouched and keeps whatever image it already
        // had.
        if (detail.avatar.isNotEmpty()) {
            glide()
                .load(ImageUrlHelper.fix(detail.avatar))
                .override(avatarPx, avatarPx)
                .circleCrop()
                .placeholder(android.R.drawable.ic_menu_gallery)
                .into(binding.ivAvatar)
        }
        // Prefers source and falls back to intro. openIntroPage uses the opposite order.
        binding.tvSource.text = detail.source.ifEmpty { detail.intro }

        binding.tvCommentCount.text = detail.commentCount.toString()
        binding.tvBowCount.text = detail.bowCount.toString()
        binding.tvFlowerCount.text = detail.flowerCount.toString()

        // 先祖列表：按姓氏
        binding.llFiguresWrap.visibility = View.VISIBLE
        binding.tvFiguresTitle.text = "${detail.surname}氏先祖列表"
        // renderFigures clears and refills llFigures right away. The photo-based entries from
        // appendFamilyAncestors arrive later and are added after the server figures, or replace
        // the empty hint.
        renderFigures(detail.figures)
        // 从“先祖照片”中按姓追加
        val surname = detail.surname.ifEmpty { currentAncestorSurname }
        appendFamilyAncestors(surname)

        // 文化贴：按姓氏加载
        binding.tvPostsTitle.setOnClickListener {
            val intent = Intent(this, SurnamePostListActivity::class.java)
            intent.putExtra("surname", currentAncestorSurname)
            startActivity(intent)
        }
        loadPostsBySurname(detail.surname)
    }

    /**
     * 进入简介页（传标题/正文/ID/封面），数据未就绪或无简介时给出提示。
     */
    private fun openIntroPage() {
        val d = item
        if (d == null) {
            Toast.makeText(this, "数据加载中，请稍候", Toast.LENGTH_SHORT).show()
            return
        }
        // The intro page gets intro, or source when intro is empty. A toast is shown if both are
        // empty.
        val content = d.intro.ifEmpty { d.source }
        if (content.isEmpty()) {
            Toast.makeText(this, "暂无简介", Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(this, AncestorIntroActivity::class.java)
        // The page title comes from ancestorName, not from title.
        intent.putExtra("title", "${d.ancestorName}简介")
        intent.putExtra("content", content)
        intent.putExtra("ancestorId", d.id)
        // The avatar URL is passed as the page image without the ImageUrlHelper.fix step used when
        // loading it here.
        intent.putExtra("imageUrl", d.avatar)
        startActivity(intent)
    }

    /**
     * 按姓氏查询先祖照片，追加到先祖列表
     */
    @Suppress("UNCHECKED_CAST")
    private fun appendFamilyAncestors(surname: String) {
        // The counter is incremented before the empty check. Even a render with no surname
        // therefore invalidates responses that are still pending from earlier calls.
        val gen = ++familyAncestorsGen
        if (surname.isEmpty()) return
        RetrofitClient.api.photoAncestorsBySurname(surname, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val map = response.body() as? Map<String, Any?> ?: return
                if (map["code"] != 200.0) return
                val data = map["data"] as? Map<String, Any?> ?: return
                // A missing "list" becomes an empty list, and renderFamilyAncestors then leaves
                // the row unchanged.
                val list = (data["list"] as? List<Map<String, Any?>>) ?: emptyList()
                // Renders only if no newer appendFamilyAncestors call has started since this one.
                runOnUiThread { if (!isFinishing && gen == familyAncestorsGen) renderFamilyAncestors(list) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    @Suppress("UNCHECKED_CAST")
    private fun renderFamilyAncestors(list: List<Map<String, Any?>>) {
        // With nothing to add, any empty hint from renderFigures stays visible.
        if (list.isEmpty()) return
        // 先清理提示文字
        var hasHint = false
        for (i in 0 until binding.llFigures.childCount) {
            val child = binding.llFigures.getChildAt(i)
            if (child is TextView && child.text?.toString()?.startsWith("暂无先祖") == true) {
                hasHint = true
            }
        }
        if (hasHint) binding.llFigures.removeAllViews()

        val density = resources.displayMetrics.density
        val screenWidth = resources.displayMetrics.widthPixels
        val spacing = (6 * density).toInt()
        // The width left after subtracting 44dp, divided by 4.5. On a 1080px screen at density
        // 3.0: (1080 − 132) / 4.5 = 210.67, so 210px. renderFigures uses the same formula, so the
        // two kinds of entries match in size.
        val itemWidth = ((screenWidth - 44 * density) / 4.5f).toInt()

        for (fig in list) {
            val itemView = layoutInflater.inflate(R.layout.item_ancestor_figure, binding.llFigures, false)
            val lp = LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.marginEnd = spacing
            itemView.layoutParams = lp
            val iv = itemView.findViewById<ImageView>(R.id.iv_avatar)
            // Prefers coverUrl, then avatar. When both are empty, a static placeholder is shown.
            val coverUrl = (fig["coverUrl"] as? String ?: "").ifEmpty { fig["avatar"] as? String ?: "" }
            if (coverUrl.isNotEmpty()) {
                // Loaded at thumbPx with no circle crop, unlike the server figures, which use
                // avatarPx and circleCrop.
                glide().load(ImageUrlHelper.fix(coverUrl))
                    .override(thumbPx, thumbPx)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .into(iv)
            } else {
                iv.setImageResource(android.R.drawable.ic_menu_gallery)
            }
            val name = fig["name"] as? String ?: ""
            val familyName = fig["familyName"] as? String ?: ""
            val nameView = itemView.findViewById<TextView>(R.id.tv_name)
            // 有所属家谱时在名字下方显示《家谱名》
            nameView.text = if (familyName.isNotEmpty()) "$name\n《$familyName》" else name
            // Opens an in-place dialog built from the same map. Server figures open
            // AncestorFigureDetailActivity instead.
            itemView.setOnClickListener { showFamilyAncestorDetail(fig) }
            binding.llFigures.addView(itemView)
        }
    }

    /**
     * 点击先祖照片，弹出照片+名字+所属家谱+简介+关闭。
     */
    @Suppress("UNCHECKED_CAST")
    private fun showFamilyAncestorDetail(a: Map<String, Any?>) {
        val name = a["name"] as? String ?: ""
        // A missing or empty intro is replaced by a fixed placeholder text.
        val intro = (a["intro"] as? String ?: "").ifEmpty { "暂无简介" }
        val familyName = a["familyName"] as? String ?: ""
        val photoUrl = (a["coverUrl"] as? String ?: "").ifEmpty { a["avatar"] as? String ?: "" }

        val density = resources.displayMetrics.density
        // Converts dp to pixels and truncates. 18dp at density 2.75 is 49.5, so 49px.
        val dp = fun(v: Float) = (v * density).toInt()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(this@AncestorDetailActivity, R.drawable.bg_dialog_sheet)
            setPadding(dp(18f), dp(16f), dp(18f), dp(14f))
        }
        if (photoUrl.isNotEmpty()) {
            val iv = ImageView(this).apply {
                // The photo fills the width at a fixed 210dp height and is center-cropped. With no
                // URL the image view is left out entirely.
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(210f))
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            glide().load(ImageUrlHelper.fix(photoUrl)).override(thumbPx, thumbPx).into(iv)
            root.addView(iv)
        }
        val nameTv = TextView(this).apply {
            text = name
            setTextColor(0xFF2B1B12.toInt())
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, dp(10f), 0, 0)
        }
        root.addView(nameTv)
        if (familyName.isNotEmpty()) {
            val fTv = TextView(this).apply {
                text = "源自《$familyName》"
                setTextColor(0xFF8A6A45.toInt())
                textSize = 12.5f
                setPadding(0, dp(3f), 0, 0)
            }
            root.addView(fTv)
        }
        val introTv = TextView(this).apply {
            text = intro
            setTextColor(0xFF3E2A1C.toInt())
            textSize = 14.5f
            setLineSpacing(dp(5f).toFloat(), 1f)
            setPadding(0, dp(8f), 0, 0)
        }
        root.addView(introTv)
        val closeBtn = TextView(this).apply {
            text = "关闭"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 14.5f
            gravity = android.view.Gravity.CENTER
            background = ContextCompat.getDrawable(this@AncestorDetailActivity, R.drawable.bg_save_button)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44f)).apply {
                topMargin = dp(14f)
            }
        }
        root.addView(closeBtn)

        val dialog = Dialog(this)
        // Android requires window features to be requested before content is set, so this call
        // must come before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root)
        closeBtn.setOnClickListener { dialog.dismiss() }
        dialog.window?.apply {
            // A transparent window background leaves only the root's own background drawable
            // visible.
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            // 88% of the screen width. 1080px gives 950.4, truncated to 950. The height wraps the
            // content.
            val w = (resources.displayMetrics.widthPixels * 0.88f).toInt()
            setLayout(w, WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
        }
        dialog.show()
    }

    private fun renderFigures(figures: List<AncestorFigureItem>) {
        // Always clears first, so a re-render never stacks a second copy of the server figures.
        binding.llFigures.removeAllViews()
        if (figures.isEmpty()) {
            val tv = TextView(this)
            tv.text = "暂无先祖，点击右上角 › 添加"
            tv.setTextColor(getColor(R.color.gray_text))
            tv.textSize = 13f
            tv.gravity = Gravity.CENTER
            // This padding is in raw pixels, not dp.
            tv.setPadding(0, 40, 0, 40)
            tv.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            binding.llFigures.addView(tv)
            return
        }
        val screenWidth = resources.displayMetrics.widthPixels
        val density = resources.displayMetrics.density
        val spacing = (6 * density).toInt()
        val itemWidth = ((screenWidth - 44 * density) / 4.5f).toInt()
        for (a in figures) {
            val itemView = layoutInflater.inflate(R.layout.item_ancestor_figure, binding.llFigures, false)
            val lp = LinearLayout.LayoutParams(
                itemWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.marginEnd = spacing
            itemView.layoutParams = lp

            val iv = itemView.findViewById<ImageView>(R.id.iv_avatar)
            if (a.avatar.isNotEmpty()) {
                glide().load(ImageUrlHelper.fix(a.avatar))
                    .override(avatarPx, avatarPx)
                    .circleCrop()
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .into(iv)
            } else {
                iv.setImageResource(android.R.drawable.ic_menu_gallery)
            }
            itemView.findViewById<TextView>(R.id.tv_name).text = a.name
            itemView.setOnClickListener {
                val intent = Intent(this, AncestorFigureDetailActivity::class.java)
                intent.putExtra("figureId", a.id)
                // Passes the figure id together with the surname current at click time.
                intent.putExtra("surname", currentAncestorSurname)
                startActivity(intent)
            }
            binding.llFigures.addView(itemView)
        }
    }

    /**
     * 使用文化贴接口查询同姓文化贴，最多展示5条
     */
    @Suppress("UNCHECKED_CAST")
    private fun loadPostsBySurname(surname: String) {
        // The posts section is always made visible. With an empty surname it shows the empty state
        // without sending a request.
        binding.llPostsWrap.visibility = View.VISIBLE
        if (surname.isEmpty()) {
            binding.tvPostsTitle.text = "文化贴"
            binding.llPosts.visibility = View.GONE
            binding.tvPostsEmpty.visibility = View.VISIBLE
            return
        }
        // The title is set before the request. On failure or a non-200 code, llPosts keeps
        // whatever it showed before.
        binding.tvPostsTitle.text = "${surname}氏文化贴"
        RetrofitClient.api.postBySurname(surname, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val map = response.body() as? Map<String, Any?> ?: return
                if (map["code"] != 200.0) return
                val data = map["data"] as? Map<String, Any?> ?: return
                val list = (data["list"] as? List<Map<String, Any?>>) ?: emptyList()
                // There is no generation check here. If several requests are in flight, each one
                // renders, and because renderPosts clears first, the last to arrive wins.
                runOnUiThread { if (!isFinishing) renderPosts(list) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    @Suppress("UNCHECKED_CAST")
    private fun renderPosts(list: List<Map<String, Any?>>) {
        binding.llPostsWrap.visibility = View.VISIBLE
        if (list.isEmpty()) {
            binding.llPosts.removeAllViews()
            binding.llPosts.visibility = View.GONE
            binding.tvPostsEmpty.visibility = View.VISIBLE
            return
        }
        binding.llPosts.visibility = View.VISIBLE
        binding.tvPostsEmpty.visibility = View.GONE
        binding.llPosts.removeAllViews()
        // At most five posts are shown, whatever the server returns.
        for (m in list.take(5)) {
            val post = parsePost(m)
            val v = layoutInflater.inflate(R.layout.item_ancestor_post, binding.llPosts, false)
            val iv: ImageView = v.findViewById<ImageView>(R.id.iv_cover)
            val poster = pickPostCover(post)
            if (poster.isNotEmpty()) {
                glide().load(ImageUrlHelper.fix(poster))
                    .override(coverPx, coverPx * 9 / 16)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .into(iv)
            } else {
                iv.setImageResource(android.R.drawable.ic_menu_gallery)
            }
            v.findViewById<TextView>(R.id.tv_title).text = post.title
            // First removes [img]…[/img] blocks, matching lazily and only within one line. Then it
            // removes a #tag only at the very start, every @name, and every [bracketed] token,
            // each with its trailing whitespace. Example: "#Tag hi @bob [smile] there" becomes "hi
            // there".
            val rawIntro = post.content
                .replace(Regex("\\[img\\].*?\\[/img\\]"), "")
                .replace(Regex("^#[^\\s]+\\s*|@[^\\s]+\\s*|\\[[^\\]]+\\]\\s*"), "")
                .trim()
            v.findViewById<TextView>(R.id.tv_intro).text = if (rawIntro.isEmpty()) "暂无简介" else rawIntro
            // createdAt is shown exactly as received, after a fixed label.
            v.findViewById<TextView>(R.id.tv_time).text = "发布时间：${post.createdAt}"
            v.setOnClickListener {
                val intent = Intent(this, PostDetailActivity::class.java)
                intent.putExtra("postId", post.id)
                startActivity(intent)
            }
            binding.llPosts.addView(v)
        }
    }

    /**
     * Picks the cover in this order: the first image if it is not blank, then coverUrl, then the
     * trimmed URL inside the first [img] tag in the content. Otherwise it returns "". Example:
     * content "a [img] x.jpg [/img]" with no images and no coverUrl gives "x.jpg".
     */
    private fun pickPostCover(post: PostItem): String {
        if (post.images.isNotEmpty() && post.images[0].isNotBlank()) return post.images[0]
        if (post.coverUrl.isNotBlank()) return post.coverUrl
        val imgMatch = Regex("\\[img\\](.*?)\\[/img\\]").find(post.content)
        return imgMatch?.groupValues?.getOrNull(1)?.trim().orEmpty()
    }

    @Suppress("UNCHECKED_CAST")
    private fun parsePost(m: Map<String, Any?>): PostItem {
        return PostItem(
            id = (m["id"] as? Double)?.toLong() ?: 0,
            type = (m["type"] as? Double)?.toInt() ?: 3,
            title = m["title"] as? String ?: "",
            content = m["content"] as? String ?: "",
            images = (m["images"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
            videoUrl = m["videoUrl"] as? String ?: "",
            coverUrl = m["coverUrl"] as? String ?: "",
            coverWidth = (m["coverWidth"] as? Double)?.toInt() ?: 0,
            coverHeight = (m["coverHeight"] as? Double)?.toInt() ?: 0,
            likeCount = (m["likeCount"] as? Double)?.toInt() ?: 0,
            commentCount = (m["commentCount"] as? Double)?.toInt() ?: 0,
            viewCount = (m["viewCount"] as? Double)?.toInt() ?: 0,
            createdAt = m["createdAt"] as? String ?: "",
            authorId = (m["userId"] as? Double)?.toLong() ?: 0,
            authorName = m["authorName"] as? String ?: "",
            authorAvatar = m["authorAvatar"] as? String ?: "",
            liked = m["liked"] as? Boolean ?: false
        )
    }

    // ---------------- 鞠躬 ----------------

    private fun doBow() {
        // Requires login, a loaded item, and bowDone false. After a success, markMyBow and
        // loadDetail run so the counts and bowDone come from the server.
        if (!LoginPrompt.require(this)) return
        val d = item ?: return
        if (d.bowDone) {
            Toast.makeText(this, "已鞠躬过", Toast.LENGTH_SHORT).show()
            return
        }
        RetrofitClient.api.ancestorBow(ancestorId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                runOnUiThread {
                    // The code is read as any Number, so both 200 and 200.0 pass. When the server
                    // gives no msg, a generic failure text is shown.
                    if ((body?.get("code") as? Number)?.toInt() != 200) {
                        if (!isFinishing) Toast.makeText(this@AncestorDetailActivity, body?.get("msg")?.toString() ?: "操作失败", Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }
                    Toast.makeText(this@AncestorDetailActivity, "已鞠躬", Toast.LENGTH_SHORT).show()
                    markMyBow()
                    loadDetail()
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    // ---------------- 供花弹幕 ----------------

    private fun refreshDanmaku() {
        // The catch only covers exceptions thrown while the call is built or enqueued.
        // Asynchronous failures reach the empty onFailure.
        try {
            // Asks for the 12 most recent entries. A non-200 code or a bad body gives an empty
            // list.
            RetrofitClient.api.ancestorRecentFlowers(ancestorId, 12).enqueue(object : Callback<Any> {
                @Suppress("UNCHECKED_CAST")
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val map = response.body() as? Map<String, Any?>
                    val ok = (map?.get("code") as? Number)?.toInt() == 200
                    val list: List<Map<String, Any?>> = if (ok) {
                        // This endpoint's "data" is read directly as a list, not as a map holding
                        // "list" like the surname endpoints.
                        map?.get("data") as? List<Map<String, Any?>> ?: emptyList()
                    } else emptyList()
                    runOnUiThread { if (!isFinishing) renderDanmaku(list) }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {}
            })
        } catch (_: Exception) { }
    }

    /** 记录本人鞠躬 */
    private fun markMyBow() {
        try {
            // Stores the user's latest action, then re-fetches the recent list.
            myFlowerIcon = "🙇"
            myFlowerName = "鞠躬"
        } catch (_: Exception) { }
        refreshDanmaku()
    }

    /** 弹幕展示已禁用，不渲染任何弹幕。 */
    private fun renderDanmaku(list: List<Map<String, Any?>>) {
        // 不再展示弹幕
    }

    /** 记录本人供花 */
    private fun markMyFlower(type: Int) {
        try {
            // flowerLabel returns an icon and a name, destructured here. If it throws, the
            // previous values are kept and refreshDanmaku still runs.
            val (icon, name) = FlowerDanmaku.flowerLabel(type)
            myFlowerIcon = icon
            myFlowerName = name
        } catch (_: Exception) { }
        refreshDanmaku()
    }

    /** 多人供花飘签：本人固定首签，其后展示非本人的最近供花，最多6条。 */
    private fun playFlowerFloatWithOthers() {
        try {
            val act = this
            RetrofitClient.api.ancestorRecentFlowers(ancestorId, 6).enqueue(object : Callback<Any> {
                @Suppress("UNCHECKED_CAST")
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val map = response.body() as? Map<String, Any?>
                    val ok = (map?.get("code") as? Number)?.toInt() == 200
                    val names = mutableListOf<String>()
                    names.add("我：献了一束花  刚刚")
                    if (ok) {
                        // ok can only be true when map was non-null, so the non-null assertion
                        // holds. Entries are skipped when their userId equals the session user,
                        // when they have neither a realName nor a nickName, or when their action
                        // is "bow"; realName wins over nickName. Example: six entries with one
                        // from self and one bow give 1 + 4 = 5 labels.
                        val list = map!!["data"] as? List<Map<String, Any?>> ?: emptyList()
                        for (item in list) {
                            val uid = (item["userId"] as? Number)?.toLong() ?: 0L
                            // A missing userId is read as 0, which is never treated as the current
                            // user.
                            if (uid > 0 && uid == session.userId) continue          // 排除本人
                            val realName = (item["realName"] as? String)?.trim().orEmpty()
                            val nick = (item["nickName"] as? String).orEmpty().trim()
                            val disp = realName.ifEmpty { nick }
                            val time = (item["timeText"] as? String).orEmpty().trim()
                            if (disp.isEmpty()) continue
                            if ((item["action"] as? String) == "bow") continue
                            names.add(if (time.isEmpty()) "$disp：献了一束花" else "$disp：献了一束花  $time")
                            // The cap of 6 counts the user's own first entry, so at most five
                            // others follow it.
                            if (names.size >= 6) break
                        }
                    }
                    act.runOnUiThread {
                        FlowerAnim.play(act, act.binding.btnFlower, act.binding.tvFlowerCount, names)
                    }
                }
                // On a failed request, the animation still plays with only the user's own entry.
                // The catch below does the same.
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    act.runOnUiThread {
                        FlowerAnim.play(act, act.binding.btnFlower, act.binding.tvFlowerCount,
                            listOf("我：献了一束花  刚刚"))
                    }
                }
            })
        } catch (_: Exception) {
            FlowerAnim.play(this, binding.btnFlower, binding.tvFlowerCount,
                listOf("我：献了一束花  刚刚"))
        }
    }

    private fun doFlower(flowerType: Int) {
        if (!LoginPrompt.require(this)) return
        // On success the order is: record the flower type, play the float animation, toast, then
        // loadDetail to refresh flowerCount. Any failure shows a retry toast instead.
        RetrofitClient.api.ancestorFlower(ancestorId, session.userId, flowerType).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // ok is computed on the callback before posting to the UI thread. A null or
                // non-map body counts as a failure.
                val ok = ((response.body() as? Map<*, *>)?.get("code") as? Number)?.toInt() == 200
                runOnUiThread {
                    if (!ok) {
                        if (!isFinishing) Toast.makeText(this@AncestorDetailActivity, "献花失败，请稍后重试", Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }
                    markMyFlower(flowerType)
                    playFlowerFloatWithOthers()
                    Toast.makeText(this@AncestorDetailActivity, "已献花", Toast.LENGTH_SHORT).show()
                    loadDetail()
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread {
                    if (!isFinishing) Toast.makeText(this@AncestorDetailActivity, "献花失败，请稍后重试", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
}
