/*
 * Shows one ancestor figure's detail page, lets a logged-in user bow to it, offer flowers, and
 * read, post, reply to, like and delete comments on it. Every server exchange goes through
 * RetrofitClient.api with an enqueued callback; a reply counts as success only when its map has
 * code 200.0, and screen changes are pushed back through runOnUiThread. onCreate must run first,
 * since it reads figureId and surname from the intent and wires the adapter and input helper that
 * later callbacks use. onResume reloads detail and comments, and each successful action reloads
 * them again, so the server's counters and bowDone flag always overwrite local guesses.
 */
package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.obdavia.jiapu.databinding.ActivityAncestorFigureDetailBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.mine.MemorialFlowerDialog
import com.obdavia.jiapu.util.CommentInputHelper
import com.obdavia.jiapu.util.CommentThread
import com.obdavia.jiapu.util.FlowerAnim
import com.obdavia.jiapu.util.FlowerDanmaku
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.KeyboardHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toIntSafe

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AncestorFigureDetailActivity : AppCompatActivity() {

    /**
     * Set in onCreate and read by every render and callback, so nothing may touch it before
     * setContentView has run.
     */
    private lateinit var binding: ActivityAncestorFigureDetailBinding
    private lateinit var session: SessionManager
    private lateinit var commentAdapter: FigureCommentAdapter
    /**
     * Nullable because it is assigned in onCreate after the adapter; callers use ?. so a missing
     * helper turns submit, reset and replyTo into no-ops.
     */
    private var commentInput: CommentInputHelper? = null

    /**
     * Stays 0 when the intent carries no "figureId" extra, and onResume then skips all loading.
     */
    private var figureId: Long = 0
    private var surname: String = ""
    /**
     * Mirrors the server's bowDone field; render overwrites it on every detail load, and
     * updateBowUI turns it into the button's enabled state.
     */
    private var bowDone = false

    // 用户自己最近一次操作的标记（图标与名称）
    private var myFlowerIcon: String? = null
    /**
     * Written by markMyBow and markMyFlower after a successful action, from a fixed label or from
     * FlowerDanmaku.flowerLabel.
     */
    private var myFlowerName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAncestorFigureDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        session = SessionManager(this)
        figureId = intent.getLongExtra("figureId", 0)
        surname = intent.getStringExtra("surname") ?: ""

        binding.ivBack.setOnClickListener { finish() }

        // Each row callback routes to a method here, so like, reply, delete and avatar taps all
        // end in network calls or navigation owned by this activity.
        commentAdapter = FigureCommentAdapter(
            likeCb = { item -> doLikeComment(item) },
            replyCb = { item -> startReply(item) },
            deleteCb = { item -> confirmDelete(item) },
            avatarCb = { item -> openUserProfile(item.userId) }
        )
        binding.rvComments.layoutManager = LinearLayoutManager(this)
        binding.rvComments.adapter = commentAdapter
        // The helper calls back with the reply target it tracks (parent id, user id and name) plus
        // the text, which feeds the four-argument sendComment overload.
        commentInput = CommentInputHelper.attach(this, binding.etComment) { parentId, replyToUserId, replyToName, text ->
            sendComment(parentId, replyToUserId, replyToName, text)
        }

        binding.btnBow.setOnClickListener { doBow() }
        binding.btnFlower.setOnClickListener { MemorialFlowerDialog(this) { type -> doFlower(type) }.show() }
        // Goes through the no-argument sendComment, which checks login and then asks the helper to
        // submit, which in turn calls the four-argument overload.
        binding.btnSend.setOnClickListener { sendComment() }
        binding.btnComment.setOnClickListener { scrollToComments(true) }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first, so coming back from a profile or login screen
        // refreshes counts, bow state and comments.
        if (figureId > 0) {
            loadDetail()
            refreshDanmaku()
            loadComments()
        }
    }

    // ── 详情 ──
    private fun loadDetail() {
        RetrofitClient.api.ancestorFigureDetail(figureId, session.userId).enqueue(object : Callback<Any?> {
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                @Suppress("UNCHECKED_CAST")
                val body = response.body() as? Map<String, Any?> ?: return
                // The code is compared with the Double 200.0, so only a numeric code held as a
                // Double matches; an Int 200 or a string "200" would make the reply be dropped
                // silently.
                if (body["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val d = body["data"] as? Map<String, Any?> ?: return
                // Parsing happens in the callback and only the view writes go through
                // runOnUiThread.
                runOnUiThread { render(d) }
            }
            override fun onFailure(call: Call<Any?>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun render(d: Map<String, Any?>) {
        binding.tvTitle.text = d["name"] as? String ?: ""
        binding.tvName.text = d["name"] as? String ?: ""
        // The surname comes from the launching intent, not from the detail reply, so an absent
        // extra shows only the suffix.
        binding.tvSurname.text = "$surname" + "氏先祖"

        val avatar = d["avatar"] as? String ?: ""
        if (avatar.isNotEmpty()) {
            GlideSafe.of(this)
                .load(ImageUrlHelper.fix(avatar))
                .placeholder(android.R.drawable.ic_menu_gallery)
                .into(binding.ivAvatar)
        }

        val intro = d["intro"] as? String ?: ""
        if (intro.isNotEmpty()) {
            binding.llIntroWrap.visibility = View.VISIBLE
            binding.tvIntro.text = intro
        } else {
            binding.llIntroWrap.visibility = View.GONE
        }

        // toIntSafe converts whatever numeric form the map holds; per its name it tolerates
        // missing values, so a count the reply omits still leaves each counter with a number.
        binding.tvBowCount.text = toIntSafe(d["bowCount"]).toString()
        binding.tvFlowerCount.text = toIntSafe(d["flowerCount"]).toString()
        binding.tvCommentCount.text = toIntSafe(d["commentCount"]).toString()

        // Anything other than a Boolean, including a missing key, counts as not yet bowed and
        // re-enables the button.
        bowDone = d["bowDone"] as? Boolean ?: false
        updateBowUI()
    }

    /**
     * Dims the button to half alpha and disables it once bowed, so a second bow cannot be started
     * from this screen until detail says otherwise.
     */
    private fun updateBowUI() {
        if (bowDone) {
            binding.btnBow.alpha = 0.5f
            binding.btnBow.isEnabled = false
        } else {
            binding.btnBow.alpha = 1f
            binding.btnBow.isEnabled = true
        }
    }

    private fun doBow() {
        // Stops here when LoginPrompt.require returns false, before any request is sent.
        if (!LoginPrompt.require(this)) return
        RetrofitClient.api.ancestorFigureBow(figureId, session.userId).enqueue(object : Callback<Any?> {
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                @Suppress("UNCHECKED_CAST")
                val body = response.body() as? Map<String, Any?>
                runOnUiThread {
                    if (body?.get("code") == 200.0) {
                        toast("已鞠躬")
                        markMyBow()
                        // The button is not refreshed here; it changes when loadDetail's reply
                        // reaches render, which then replaces bowDone with the server's value.
                        bowDone = true
                        loadDetail()
                    } else {
                        // A null body or a non-200 reply shows the server's msg, falling back to a
                        // generic failure text when msg is absent.
                        toast(body?.get("msg")?.toString() ?: "操作失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any?>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    // ===== 弹幕：复用 FlowerDanmaku 统一渲染 =====
    private fun refreshDanmaku() {
        // Hides the danmaku strip and empties both rows; exceptions from the view calls are
        // swallowed so the callers' flow continues.
        try {
            binding.llDanmaku.visibility = View.GONE
            binding.flDanmakuRow1.removeAllViews()
            binding.flDanmakuRow2.removeAllViews()
        } catch (_: Exception) {}
    }

    private fun renderDanmaku(list: List<Map<String, Any?>>) {
        // Hands both rows and the container to FlowerDanmaku with null icon and name and a 0L
        // argument; any exception is swallowed.
        try { FlowerDanmaku.renderFromMaps(this, binding.flDanmakuRow1, binding.flDanmakuRow2, binding.llDanmaku, list, null, null, 0L) } catch (_: Exception) {}
    }

    private fun markMyBow() {
        try { myFlowerIcon = "🙇"; myFlowerName = "鞠躬" } catch (_: Exception) {}
        refreshDanmaku()
    }
    /**
     * Looks up the icon and name pair for the chosen flower type, keeps the previous marker if the
     * lookup throws, then clears the danmaku rows.
     */
    private fun markMyFlower(type: Int) {
        try {
            val (icon, name) = FlowerDanmaku.flowerLabel(type)
            myFlowerIcon = icon; myFlowerName = name
        } catch (_: Exception) {}
        refreshDanmaku()
    }

    private fun playFlowerFloatWithOthers() {
        // Plays the float animation from the flower button toward the flower counter with an empty
        // list of other users.
        try { FlowerAnim.play(this, binding.btnFlower, binding.tvFlowerCount, emptyList()) } catch (_: Exception) {}
    }

    private fun doFlower(type: Int) {
        if (!LoginPrompt.require(this)) return
        // The flower type comes from MemorialFlowerDialog's selection callback in onCreate.
        RetrofitClient.api.ancestorFigureFlower(figureId, session.userId, type).enqueue(object : Callback<Any?> {
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                @Suppress("UNCHECKED_CAST")
                val body = response.body() as? Map<String, Any?>
                runOnUiThread {
                    if (body?.get("code") == 200.0) {
                        markMyFlower(type)
                        // Marker, animation and toast run immediately; the counter text is only
                        // corrected when the following loadDetail returns.
                        playFlowerFloatWithOthers()
                        toast("已献花")
                        loadDetail()
                    } else {
                        toast(body?.get("msg")?.toString() ?: "操作失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any?>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    // ── 评论 ──
    private fun loadComments() {
        // Failures here are ignored, leaving whatever list the adapter already showed.
        RetrofitClient.api.ancestorFigureCommentList(figureId, session.userId).enqueue(object : Callback<Any?> {
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                @Suppress("UNCHECKED_CAST")
                val body = response.body() as? Map<String, Any?> ?: return
                if (body["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val data = body["data"] as? Map<String, Any?> ?: return
                @Suppress("UNCHECKED_CAST")
                val list = data["list"] as? List<Map<String, Any?>> ?: emptyList()
                // The total is read as a Double and truncated, so a non-Double or missing total
                // shows as 0 even if the list has items.
                val total = (data["total"] as? Double)?.toInt() ?: 0
                runOnUiThread {
                    commentAdapter.submitMaps(list)
                    binding.tvCommentSection.text = "全部评论（$total）"
                    // Checked after submitMaps so the empty-state label reflects the list just
                    // shown.
                    binding.tvNoComment.visibility = if (commentAdapter.isEmpty()) View.VISIBLE else View.GONE
                }
            }
            override fun onFailure(call: Call<Any?>, t: Throwable) {}
        })
    }

    private fun sendComment() {
        if (!LoginPrompt.require(this)) return
        commentInput?.submit()
    }

    private fun sendComment(parentId: Long, replyToUserId: Long, replyToName: String, text: String) {
        if (!LoginPrompt.require(this)) return
        // Empty text is rejected here before any request.
        if (text.isEmpty()) { toast("请输入内容"); return }
        // parentId, replyUserId and replyUserName come from the input helper's reply target.
        val body = mutableMapOf<String, Any>(
            "figureId" to figureId,
            "userId" to session.userId,
            "content" to text,
            "parentId" to parentId,
            "replyUserId" to replyToUserId,
            "replyUserName" to replyToName
        )
        RetrofitClient.api.ancestorFigureCommentAdd(body).enqueue(object : Callback<Any?> {
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                @Suppress("UNCHECKED_CAST")
                val data = response.body() as? Map<String, Any?>
                runOnUiThread {
                    if (data?.get("code") == 200.0) {
                        // Clears the text and reply target, hides the keyboard and drops focus
                        // before reloading, then scrolls to the list without reopening the input.
                        commentInput?.reset()
                        KeyboardHelper.hide(this@AncestorFigureDetailActivity, binding.etComment)
                        binding.etComment.clearFocus()
                        loadComments()
                        // Detail is reloaded as well so the comment counter in the header matches
                        // the new list.
                        loadDetail()
                        scrollToComments(false)
                    } else {
                        toast(data?.get("msg")?.toString() ?: "失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any?>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * 滚动到评论列表底部：
     * - 目标位置为评论列表 bottom，校正到 [0..maxScroll] → smoothScrollTo。
     * - focusInput=true 时延迟 260ms 让输入框获取焦点并弹出键盘。
     */
    private fun scrollToComments(focusInput: Boolean) {
        binding.svScroll.post {
            // Runs inside post so heights are measured; for example content 2000 px in an 800 px
            // view gives maxScroll 1200, and a list bottom of 1500 is clamped to 1200.
            val maxScroll = (binding.svScroll.getChildAt(0)?.height ?: 0) - binding.svScroll.height
            // coerceAtLeast(0) keeps the range valid when content is shorter than the view:
            // maxScroll -300 becomes 0, the range is 0..0 and the target is 0, whereas coerceIn
            // would throw on a reversed range.
            val target = binding.rvComments.bottom.coerceIn(0, maxScroll.coerceAtLeast(0))
            binding.svScroll.smoothScrollTo(0, target)
            if (focusInput) {
                // Focus and the keyboard request come after the smooth scroll has had time to run,
                // rather than in the same frame.
                binding.svScroll.postDelayed({
                    binding.etComment.requestFocus()
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
                    imm.showSoftInput(binding.etComment, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
                }, 260)
            }
        }
    }

    private fun startReply(item: CommentThread.Node) {
        // Only records the reply target in the helper; the reply is sent by the next submit.
        commentInput?.replyTo(item)
    }

    private fun openUserProfile(userId: Long) {
        // Ids of zero or below open nothing.
        if (userId <= 0) return
        startActivity(
            android.content.Intent(this, com.obdavia.jiapu.ui.message.UserProfileActivity::class.java)
                .putExtra("userId", userId)
        )
    }

    private fun doLikeComment(item: CommentThread.Node) {
        if (!LoginPrompt.require(this)) return
        RetrofitClient.api.ancestorFigureCommentLike(item.id, session.userId).enqueue(object : Callback<Any?> {
            // The list is reloaded whatever the reply says, so the shown like state is always the
            // server's; failures are ignored.
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) { loadComments() }
            override fun onFailure(call: Call<Any?>, t: Throwable) {}
        })
    }

    private fun confirmDelete(item: CommentThread.Node) {
        AlertDialog.Builder(this)
            .setTitle("删除评论")
            .setMessage("确定删除这条评论吗？\n（有回复会一起删除）")
            .setPositiveButton("删除") { _, _ ->
                RetrofitClient.api.ancestorFigureCommentDelete(item.id, session.userId)
                    .enqueue(object : Callback<Any?> {
                        // Comments and detail are reloaded whatever code the server returns, so a
                        // refused delete just redraws the unchanged list.
                        override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                            runOnUiThread {
                                loadComments()
                                loadDetail()
                            }
                        }
                        override fun onFailure(call: Call<Any?>, t: Throwable) {
                            runOnUiThread { toast("网络错误：${t.message}") }
                        }
                    })
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Short toast on this activity; callers on background callbacks wrap it in runOnUiThread.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
