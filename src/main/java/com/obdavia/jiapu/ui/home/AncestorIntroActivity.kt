/*
 * Shows an ancestor's intro page. It fills the title, subtitle, text and cover from intent extras
 * right away, then fetches detail, comments and recent flower senders when a positive ancestorId
 * was passed. Counts are kept in the bow, flower, comment and view fields but are drawn only by
 * renderCounts, so each detail reply goes through applyCounts. Bow, flower and comment actions
 * require login and call the API; when the reply has code 200 they reload counts, and comments
 * where needed. Recent flower rows feed two things: flowerTexts for the petal animation and
 * cachedFlowerList for the three-row danmaku.
 */
package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityAncestorIntroBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.message.UserProfileActivity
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

/**
 * 始祖简介页：封面、标题、简介、跪拜/献花/评论/阅读计数、花友弹幕与评论区。
 */
class AncestorIntroActivity : AppCompatActivity() {

    /**
     * Internal, so other code in the module can reach the views; it is assigned in onCreate before
     * any listener or callback can read it.
     */
    internal lateinit var binding: ActivityAncestorIntroBinding
    private lateinit var session: SessionManager
    /**
     * Zero is the default when the extra is missing; in that case no initial loading runs, and
     * bow, flower and comment actions show a toast instead of calling the API.
     */
    private var ancestorId = 0L
    /**
     * Only affects the bow label text in renderCounts; it is replaced by each detail reply and
     * never set locally.
     */
    private var bowDone = false
    private var bowCount = 0
    private var flowerCount = 0
    private var commentCount = 0
    private var viewCount = 0
    /**
     * Holds at most 6 "name：献了一束花 [time]" strings with bow rows excluded; loadRecentFlowers and
     * refreshCountsThen write it, and doFlower's animation reads it.
     */
    internal var flowerTexts: List<String> = emptyList()
    private var fallbackTitle = ""
    /**
     * Kept past onCreate because fill falls back to it when both intro and source are empty in the
     * detail reply.
     */
    private var fallbackContent = ""
    // 评论输入（引用/回复）
    private var commentInput: com.obdavia.jiapu.util.CommentInputHelper? = null
    // 弹幕开关（打开看花友弹幕，关闭则不显示）
    private var danmakuOn = true
    // 最近花友数据缓存（开关/刷新复用）
    private var cachedFlowerList: List<Map<String, Any?>> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAncestorIntroBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        // Extras other than ancestorId only prefill the page; null or blank values become empty
        // strings after trim and orEmpty.
        ancestorId = intent.getLongExtra("ancestorId", 0L)
        fallbackTitle = intent.getStringExtra("title")?.trim().orEmpty()
        fallbackContent = intent.getStringExtra("content")?.trim().orEmpty()
        val fallbackSubtitle = intent.getStringExtra("subtitle")?.trim().orEmpty()
        val fallbackImage = intent.getStringExtra("imageUrl")?.trim().orEmpty()

        binding.ivBack.setOnClickListener { finish() }
        // Flips the flag and redraws from the cached list, so toggling never issues a new request.
        binding.tvDanmakuToggle.setOnClickListener {
            danmakuOn = !danmakuOn
            binding.tvDanmakuToggle.text = if (danmakuOn) "弹幕 开" else "弹幕 关"
            renderDanmaku(cachedFlowerList)
        }

        // 先用传入兜底，保证点击后立刻有内容
        binding.tvTitle.text = fallbackTitle.ifEmpty { "始祖简介" }
        // The subtitle is only set here from the extra, so it stays hidden when no subtitle was
        // passed; the detail reply does not change it.
        if (fallbackSubtitle.isNotEmpty()) {
            binding.tvSubtitle.text = fallbackSubtitle
            binding.tvSubtitle.visibility = View.VISIBLE
        } else {
            binding.tvSubtitle.visibility = View.GONE
        }
        binding.tvContent.text = fallbackContent.ifEmpty { "暂无简介" }
        // With no image extra the cover keeps whatever the layout defines until fill finds a
        // non-empty avatar.
        if (fallbackImage.isNotEmpty()) {
            GlideSafe.of(this).load(ImageUrlHelper.fix(fallbackImage))
                .placeholder(R.drawable.bg_search).error(R.drawable.bg_search).into(binding.ivCover)
        }

        // Tapping the comment count only scrolls and focuses; the input focus is skipped with a
        // toast when there is no ancestor id.
        binding.tvCommentCount.setOnClickListener { scrollToComments(true) }

        binding.llBow.setOnClickListener { doBow() }
        binding.llFlower.setOnClickListener { doFlower() }
        binding.btnSend.setOnClickListener { sendComment() }

        // 评论输入（引用回复/@/发评论）
        commentInput = com.obdavia.jiapu.util.CommentInputHelper.attach(this, binding.etComment) { parentId, replyId, replyName, text ->
            sendComment(parentId, replyId, replyName, text)
        }

        // Draws zeros first so the counters have text before any reply arrives.
        renderCounts()
        // The three requests run independently, and their replies may arrive in any order; each
        // one updates only its own part of the page.
        if (ancestorId > 0L) {
            loadDetail()
            loadComments()
            loadRecentFlowers()
        }
    }

    /** 拉详情，写入 title/content/cover/计数。 */
    private fun loadDetail() {
        // The code is compared with the Double 200.0, so a reply parsed with an integer 200 would
        // not match and the fallback content would stay.
        RetrofitClient.api.ancestorDetail(ancestorId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // A missing or non-map body is ignored silently, leaving the prefilled content in
                // place.
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] == 200.0) {
                    val d = body["data"] as? Map<String, Any?> ?: return
                    runOnUiThread { fill(d) }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { /* 静默，用兜底内容 */ }
        })
    }

    /**
     * Title rule when the server title is empty: ancestorName "X" gives "X简介"; otherwise surname
     * "Y" gives "Y氏始祖"; otherwise "始祖简介".
     */
    private fun fill(d: Map<String, Any?>) {
        val name = d["ancestorName"] as? String ?: ""
        val surname = d["surname"] as? String ?: ""
        var title = d["title"] as? String ?: ""
        if (title.isEmpty()) {
            title = when {
                name.isNotEmpty() -> "${name}简介"
                surname.isNotEmpty() -> "${surname}氏始祖"
                else -> "始祖简介"
            }
        }
        binding.tvTitle.text = title.ifEmpty { "始祖简介" }
        var text = d["intro"] as? String ?: ""
        // Content precedence is intro, then source, then the fallbackContent extra, then "暂无简介".
        if (text.isEmpty()) text = d["source"] as? String ?: ""
        binding.tvContent.text = text.ifEmpty { fallbackContent.ifEmpty { "暂无简介" } }
        val avatar = d["avatar"] as? String ?: ""
        // An empty avatar keeps the cover already loaded from the intent.
        if (avatar.isNotEmpty()) {
            GlideSafe.of(this).load(ImageUrlHelper.fix(avatar))
                .placeholder(R.drawable.bg_search).error(R.drawable.bg_search).into(binding.ivCover)
        }
        applyCounts(d)
    }

    /** 重拉最近献花文本，完成后在主线程回调 onDone（最迟 600ms 兜底回调一次）。 */
    internal fun refreshCountsThen(onDone: () -> Unit) {
        // Without an id, onDone runs at once on the calling thread and no request is made.
        if (ancestorId <= 0L) { onDone(); return }
        // done makes onDone fire once: whichever comes first, the 600 ms timer or the response,
        // triggers it, and the later one returns early.
        var done = false
        fun finishOnce() { if (done) return; done = true; runOnUiThread { onDone() } }
        // If the response comes after the timer, it still updates flowerTexts, but the callback
        // has already run with the older texts.
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ finishOnce() }, 600)
        // 最近献花文本（最多 6 条）
        RetrofitClient.api.ancestorRecentFlowers(ancestorId, 6).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val b = response.body() as? Map<*, *>
                // The code is read as a Number here, so both 200 and 200.0 are accepted, unlike
                // the Double comparison used for detail replies.
                val code = (b?.get("code") as? Number)?.toInt() ?: -1
                if (code == 200) {
                    val rows = b?.get("data") as? List<Map<String, Any?>> ?: emptyList()
                    val texts = ArrayList<String>()
                    for (r in rows) {
                        // Example: a row with action "flower", a blank realName, nickName "A" and
                        // timeText "5分钟前" yields "A：献了一束花  5分钟前"; bow rows and rows with no name
                        // are dropped.
                        if ((r["action"] as? String) == "bow") continue
                        val named = (r["realName"] as? String)?.trim().orEmpty()
                        val name = named.ifEmpty { r["nickName"] as? String ?: "" }.trim()
                        val time = (r["timeText"] as? String)?.trim().orEmpty()
                        if (name.isEmpty()) continue
                        texts.add(if (time.isEmpty()) "$name：献了一束花" else "$name：献了一束花  $time")
                        if (texts.size >= 6) break
                    }
                    // flowerTexts is replaced only when the code is 200; on any other code or a
                    // failure, the previous texts are kept.
                    flowerTexts = texts
                }
                finishOnce()
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { finishOnce() }
        })
    }

    /** 只重拉计数（不拉花瓣）。 */
    private fun refreshCountsOnly() {
        // Same request as loadDetail, but applies only the counts, leaving the title, content and
        // cover untouched.
        if (ancestorId <= 0L) return
        RetrofitClient.api.ancestorDetail(ancestorId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] == 200.0) {
                    val d = body["data"] as? Map<String, Any?> ?: return
                    runOnUiThread { applyCounts(d) }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    /** 重拉最近花友，并重新拉详情刷新 bowDone/bowCount/flowerCount/commentCount/viewCount。 */
    internal fun refreshCounts() {
        // Called before the id check because loadRecentFlowers does its own check.
        loadRecentFlowers()   // 刷新最近花友/弹幕
        if (ancestorId <= 0L) return
        RetrofitClient.api.ancestorDetail(ancestorId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] == 200.0) {
                    val d = body["data"] as? Map<String, Any?> ?: return
                    runOnUiThread { applyCounts(d) }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    /**
     * A missing or non-Boolean bowDone becomes false, and counts pass through toInt, so 12, 12.0
     * and "12" all become 12; the view is redrawn afterwards.
     */
    private fun applyCounts(d: Map<String, Any?>) {
        bowDone = d["bowDone"] as? Boolean ?: false
        bowCount = toInt(d["bowCount"])
        flowerCount = toInt(d["flowerCount"])
        commentCount = toInt(d["commentCount"])
        viewCount = toInt(d["viewCount"])
        renderCounts()
    }

    private fun renderCounts() {
        // 跪拜次数常驻显示
        binding.tvBowCount.text = if (bowDone) "$bowCount 已鞠躬" else "$bowCount"
        binding.tvFlowerCount.text = "$flowerCount"
        binding.tvCommentCount.text = "💬 评论 $commentCount"
        binding.tvViewCount.text = "👁 阅读 $viewCount"
    }

    // ---- 评论 ----
    private fun loadComments() {
        // The comment list sits under data.list; a data value that is not a map ends the callback
        // without touching the view.
        RetrofitClient.api.ancestorCommentList(ancestorId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] == 200.0) {
                    val data = body["data"] as? Map<*, *> ?: return
                    // A missing or non-list value renders as an empty list, which shows the
                    // no-comment hint.
                    val list = data["list"] as? List<Map<String, Any?>> ?: emptyList()
                    runOnUiThread { renderComments(list) }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    private fun renderComments(list: List<Map<String, Any?>>) {
        // Existing rows are removed first so repeated reloads do not stack duplicate comments.
        binding.llComments.removeAllViews()
        binding.tvNoComment.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        // 树形渲染评论
        com.obdavia.jiapu.util.CommentThread.render(binding.llComments, list, object : com.obdavia.jiapu.util.CommentThread.Actions {
            // Liking requires login, then reloads the whole list to show the new state; a failure
            // is ignored.
            override fun onLike(node: com.obdavia.jiapu.util.CommentThread.Node) {
                if (!LoginPrompt.require(this@AncestorIntroActivity)) return
                RetrofitClient.api.ancestorCommentLike(node.id, session.userId).enqueue(object : Callback<Any> {
                    override fun onResponse(call: Call<Any>, response: Response<Any>) { loadComments() }
                    override fun onFailure(call: Call<Any>, t: Throwable) {}
                })
            }
            // The node is handed to the input helper, which later supplies its parentId and reply
            // target to sendComment.
            override fun onReply(node: com.obdavia.jiapu.util.CommentThread.Node) {
                focusCommentInput(); commentInput?.replyTo(node)
            }
            override fun onDelete(node: com.obdavia.jiapu.util.CommentThread.Node) { confirmDeleteComment(node.id) }
            override fun onAvatar(node: com.obdavia.jiapu.util.CommentThread.Node) { openUserProfile(node.userId) }
        })
        // commentCount is set from the number of entries in the list; a later applyCounts from a
        // detail reply overwrites it with the server value, and the last reply wins.
        val n = list.size
        // Example: 3 entries give "评论（3）"; an empty list gives just "评论".
        binding.tvCommentsTitle.text = "评论" + (if (n > 0) "（$n）" else "")
        commentCount = n
        binding.tvCommentCount.text = "💬 评论 ${commentCount}"
    }

    /** 聚焦评论输入框并弹出键盘。 */
    private fun focusCommentInput() {
        binding.etComment.requestFocus()
        // Any exception from the input method lookup is swallowed; the field keeps focus even if
        // the keyboard does not show.
        try {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
            imm?.showSoftInput(binding.etComment, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
        } catch (e: Exception) {}
    }

    private fun openUserProfile(userId: Long) {
        // Non-positive user ids are ignored, so no profile is opened for them.
        if (userId <= 0L) return
        startActivity(android.content.Intent(this, UserProfileActivity::class.java).putExtra("userId", userId))
    }

    private fun confirmDeleteComment(commentId: Long) {
        android.app.AlertDialog.Builder(this)
            .setTitle("删除评论").setMessage("确定删除这条评论吗？")
            .setPositiveButton("删除") { _, _ -> doDeleteComment(commentId) }
            .setNegativeButton("取消", null).show()
    }

    /**
     * On code 200 both the comment list and the counts are reloaded; otherwise the server's msg is
     * shown, or "删除失败" when there is none.
     */
    private fun doDeleteComment(commentId: Long) {
        RetrofitClient.api.ancestorCommentDelete(commentId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        toast("已删除"); loadComments(); refreshCounts()
                    } else {
                        toast(body?.get("msg")?.toString() ?: "删除失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { runOnUiThread { toast("网络错误：${t.message}") } }
        })
    }

    /**
     * The send button path only runs the checks, then asks the helper to submit; the helper calls
     * back into the four-argument overload through the lambda set in onCreate.
     */
    private fun sendComment() {
        if (ancestorId <= 0L) { toast("暂不支持评论"); return }
        if (!LoginPrompt.require(this)) return
        commentInput?.submit()
    }

    /** 发评论或回复（空内容不发送）。 */
    private fun sendComment(parentId: Long, replyUserId: Long, replyUserName: String, content: String) {
        // The checks are repeated here because the helper can invoke this overload directly.
        if (ancestorId <= 0L) { toast("暂不支持评论"); return }
        if (!LoginPrompt.require(this)) return
        if (content.isEmpty()) { toast("请输入评论内容"); return }
        // The button stays disabled while the request is pending, so repeated taps cannot post
        // twice; it is re-enabled on both success and failure.
        binding.btnSend.isEnabled = false
        val body = mutableMapOf<String, Any>(
            "ancestorId" to ancestorId, "userId" to session.userId, "content" to content,
            "parentId" to parentId, "replyUserId" to replyUserId, "replyUserName" to replyUserName)
        RetrofitClient.api.ancestorCommentAdd(body).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val b = response.body() as? Map<*, *>
                runOnUiThread {
                    binding.btnSend.isEnabled = true
                    if (b != null && b["code"] == 200.0) {
                        // On success the helper's reply state is cleared and the keyboard hidden
                        // before reloading, so the next comment starts as a plain top-level one
                        // unless reply is tapped again.
                        commentInput?.reset()
                        com.obdavia.jiapu.util.KeyboardHelper.hide(this@AncestorIntroActivity, binding.etComment)
                        binding.etComment.clearFocus()   // 收起键盘后不再急于弹出；下次点进来再弹
                        toast("评论成功"); loadComments(); refreshCounts()   // loadComments 已刷新标题为评论（N）
                        // The scroll is posted 260 ms later and passes false, so it does not
                        // reopen the keyboard that was just hidden.
                        binding.svContent.postDelayed({ scrollToComments(false) }, 260)   // 发完回到评论区顶
                    } else toast(b?.get("msg")?.toString() ?: "评论失败")
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { binding.btnSend.isEnabled = true; toast("网络错误：${t.message}") }
            }
        })
    }

    /** 滚动到评论区；focusInput=true 时再聚焦输入框（无始祖 id 时只提示）。 */
    private fun scrollToComments(focusInput: Boolean) {
        // 先滚到评论区显示
        binding.svContent.post {
            // Runs inside post so the section's top is laid out; it stops 12 dp above it, e.g. 36
            // px at density 3, clamped to 0.
            val y = binding.llCommentsSection.top - (12 * resources.displayMetrics.density).toInt()
            binding.svContent.smoothScrollTo(0, y.coerceAtLeast(0))
        }
        if (focusInput) {
            // The scroll above still happens without an id; only focusing the input is replaced by
            // a toast.
            if (ancestorId <= 0L) { toast("暂无评论"); return }
            // The 320 ms delay lets the smooth scroll get under way before focus and the keyboard
            // appear.
            binding.etComment.postDelayed({
                binding.etComment.requestFocus()
                val imm = getSystemService(INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
                imm?.showSoftInput(binding.etComment, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
            }, 320)
        }
    }

    // ---- 跪拜 ----
    private fun doBow() {
        if (ancestorId <= 0L) { toast("暂不支持祭拜"); return }
        if (!LoginPrompt.require(this)) return
        RetrofitClient.api.ancestorBow(ancestorId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        toast("已鞠躬")
                        // markMyBow only redraws the danmaku from the cache; refreshCounts then
                        // fetches new flower rows and counts from the server.
                        markMyBow()   // 重绘弹幕
                        refreshCounts()
                    } else toast(body?.get("msg")?.toString() ?: "操作失败")
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { runOnUiThread { toast("网络错误：${t.message}") } }
        })
    }

    // ---- 献花：弹出选择对话框，选定后提交 ----
    private fun doFlower() {
        if (ancestorId <= 0L) { toast("暂不支持祭拜"); return }
        if (!LoginPrompt.require(this)) return
        // The dialog passes the chosen flowerType to this lambda, and the request is sent only
        // after a choice is made.
        com.obdavia.jiapu.ui.mine.MemorialFlowerDialog(this) { flowerType ->
            RetrofitClient.api.ancestorFlower(ancestorId, session.userId, flowerType).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val body = response.body() as? Map<*, *>
                    runOnUiThread {
                        if (body != null && body["code"] == 200.0) {
                            // The shown time comes from the device clock, not from the server
                            // reply.
                            showFlowerTime()
                            refreshCounts()
                            // 花瓣动画：「我」+ 最近献花文本，最多 6 条
                            refreshCountsThen {
                                // The list starts with the user's own entry, then adds non-empty
                                // flowerTexts until it holds 6, so at most 5 others follow.
                                val merged = mutableListOf("我：献了一束花  刚刚")
                                for (t in flowerTexts) { if (t.isNotEmpty()) merged.add(t); if (merged.size >= 6) break }
                                FlowerAnim.play(this@AncestorIntroActivity, binding.llFlower, binding.tvFlowerCount, merged)
                            }
                        } else toast(body?.get("msg")?.toString() ?: "操作失败")
                    }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) { runOnUiThread { toast("网络错误：${t.message}") } }
            })
        }.show()
    }

    /** 用缓存的花友数据重绘弹幕。 */
    private fun refreshFlowerDanmaku() {
        // Redraws from the cache, and any exception during rendering is swallowed.
        try { renderDanmaku(cachedFlowerList) } catch (_: Exception) {}
    }

    /** 跪拜成功后刷新弹幕。 */
    private fun markMyBow() {
        refreshFlowerDanmaku()
    }

    /** 弹幕渲染：花友以三行弹幕飞过，展示名 = realName → nickName，最多 12 条。关闭则清空。 */
    private fun renderDanmaku(list: List<Map<String, Any?>>) {
        // The cache is stored before the on/off check, so turning the danmaku on later shows this
        // same list.
        cachedFlowerList = list
        try {
            val rows = listOf(binding.flDanmakuTop, binding.flDanmakuB1, binding.flDanmakuB2)
            if (!danmakuOn) {   // 关闭：清空所有行
                for (r in rows) r.removeAllViews()
                // When off, all three rows are emptied but only the top row is hidden.
                binding.flDanmakuTop.visibility = View.GONE
                return
            }
            binding.flDanmakuTop.visibility = View.VISIBLE
            val items = ArrayList<FlowerDanmaku.Item>()
            for (f in list) {
                val named = (f["realName"] as? String)?.trim().orEmpty()
                val name = named.ifEmpty { f["nickName"] as? String ?: "" }.trim()
                if (name.isEmpty()) continue
                val avatar = (f["avatar"] as? String)?.trim() ?: ""
                val timeText = (f["timeText"] as? String)?.trim() ?: ""
                // Defaults: a missing action counts as "flower" and a missing flowerType as 1; bow
                // rows get a fixed label, and other rows get their label from flowerLabel.
                val action = f["action"] as? String ?: "flower"
                val flowerType = (f["flowerType"] as? Number)?.toInt() ?: 1
                val isBow = action == "bow"
                val lab = if (isBow) Pair("🙇", "鞠躬") else FlowerDanmaku.flowerLabel(flowerType)
                val surname = (f["surname"] as? String)?.trim().orEmpty()
                val level = (f["level"] as? Number)?.toInt() ?: 1
                items.add(FlowerDanmaku.Item(avatar, name, FlowerDanmaku.relativeTime(timeText), lab.first, lab.second, false, surname, level, action))
                // Entries without a name are skipped and the list stops at 12 items.
                if (items.size >= 12) break
            }
            // 三行弹幕；弹幕不拦截点击
            FlowerDanmaku.renderMulti(this, rows, items)
            for (r in rows) { r.isClickable = false; r.isFocusable = false }
        } catch (_: Exception) {}
    }

    // ---- 最近花友：展示名=realName → nickName ----
    private fun loadRecentFlowers() {
        // Builds flowerTexts the same way as refreshCountsThen, and also redraws the danmaku from
        // the full rows, bows included.
        if (ancestorId <= 0L) return
        RetrofitClient.api.ancestorRecentFlowers(ancestorId, 6).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *> ?: return
                val code = (body["code"] as? Number)?.toInt() ?: -1
                if (code != 200) return
                // A reply whose data is not a list returns early, leaving both flowerTexts and the
                // danmaku unchanged.
                val arr = body["data"] as? List<Map<String, Any?>> ?: return
                val texts = ArrayList<String>()
                for (f in arr) {
                    if ((f["action"] as? String) == "bow") continue
                    val named = (f["realName"] as? String)?.trim().orEmpty()
                    val name = named.ifEmpty { f["nickName"] as? String ?: "" }.trim()
                    val time = (f["timeText"] as? String)?.trim().orEmpty()
                    if (name.isEmpty()) continue
                    texts.add(if (time.isEmpty()) "$name：献了一束花" else "$name：献了一束花  $time")
                    if (texts.size >= 6) break   // 最多 6 条
                }
                flowerTexts = texts
                runOnUiThread { renderDanmaku(arr) }   // 可能在关闭态，renderDanmaku 内会清空
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    /** 在页面上显示本次献花时间。 */
    internal fun showFlowerTime() {
        try {
            // Month-day hour:minute in the device's default locale and time zone; any formatting
            // exception leaves the label as it was.
            val fmt = java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.getDefault())
            binding.tvFlowerTime.text = "最近献花 ${fmt.format(java.util.Date())}"
            binding.tvFlowerTime.visibility = View.VISIBLE
        } catch (_: Exception) {}
    }

    /**
     * Examples: " 7 " becomes 7, "abc" becomes 0, 3.9 becomes 3, and null or any other type
     * becomes 0.
     */
    private fun toInt(v: Any?): Int {
        return when (v) {
            is Number -> v.toInt()
            is String -> v.trim().toIntOrNull() ?: 0
            else -> 0
        }
    }

    internal fun toast(s: String) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show() }
}
