/*
 * Shows another user's profile, chosen by the userId extra, and drives the friend and greeting
 * actions offered on it. onCreate wires the click handlers and rejects a non-positive id. It then
 * starts two independent requests. loadProfile hands its data to bindData, which fills the header,
 * album, family, master and post sections and then calls loadGreetStatus. loadFriendStatus sets
 * relationStatus and restyles the bottom button. Click handlers read the shared fields
 * relationStatus and greetAllowed while network callbacks rewrite them, so a tap before a response
 * arrives acts on the defaults.
 */
package com.obdavia.jiapu.ui.message

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityUserProfileBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.family.PhotoPreviewActivity
import com.obdavia.jiapu.ui.home.MasterDetailActivity
import com.obdavia.jiapu.util.AvatarBadgeHelper
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.NiceDialog
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toIntSafe
import com.obdavia.jiapu.util.toLongSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserProfileActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUserProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        // A missing extra yields 0, which the check below rejects; the listeners are attached
        // first, but the activity finishes before any request is made.
        targetUserId = intent.getLongExtra("userId", 0L)

        binding.ivBack.setOnClickListener { finish() }

        binding.btnAdd.setOnClickListener { onBottomButtonClick() }

        binding.btnGreet.setOnClickListener { onGreetClick() }

        // Family expand/collapse
        binding.llFamilyHeader.setOnClickListener {
            // Each tap flips the flag and derives both list visibility and arrow angle from it, so
            // the two stay in step; the list starts collapsed because familyExpanded starts false.
            familyExpanded = !familyExpanded
            binding.llFamilyList.visibility = if (familyExpanded) android.view.View.VISIBLE else android.view.View.GONE
            binding.ivFamilyArrow.rotation = if (familyExpanded) 90f else 0f
        }

        // Master expand/collapse
        binding.llMasterHeader.setOnClickListener {
            // Same toggle as the family section, kept in its own flag so the two sections expand
            // independently.
            masterExpanded = !masterExpanded
            binding.llMasterList.visibility = if (masterExpanded) android.view.View.VISIBLE else android.view.View.GONE
            binding.ivMasterArrow.rotation = if (masterExpanded) 90f else 0f
        }

        if (targetUserId <= 0) {
            Toast.makeText(this, "用户ID无效", Toast.LENGTH_SHORT).show()
            finish(); return
        }
        // The two loads run side by side and neither waits for the other; bindData and
        // updateBottomButton write different views, so their arrival order does not matter.
        loadProfile()
        loadFriendStatus()
    }

    private fun loadProfile() {
        // Success means the body's code equals the Double 200.0. A null body or any other code
        // shows the server msg, or a not-found fallback, and closes the screen. A transport
        // failure only shows a toast and leaves the screen open and unfilled.
        RetrofitClient.api.userProfile(targetUserId)
            .enqueue(object : Callback<Map<String, @JvmSuppressWildcards Any>> {
                override fun onResponse(
                    call: Call<Map<String, @JvmSuppressWildcards Any>>,
                    response: Response<Map<String, @JvmSuppressWildcards Any>>
                ) {
                    val body = response.body()
                    if (body == null || body["code"] != 200.0) {
                        val msg = body?.get("msg")?.toString() ?: "用户不存在"
                        runOnUiThread { Toast.makeText(this@UserProfileActivity, msg, Toast.LENGTH_SHORT).show(); finish() }
                        return
                    }
                    @Suppress("UNCHECKED_CAST")
                    val d = body["data"] as? Map<String, Any> ?: return
                    runOnUiThread { bindData(d) }
                }

                override fun onFailure(call: Call<Map<String, @JvmSuppressWildcards Any>>, t: Throwable) {
                    runOnUiThread { Toast.makeText(this@UserProfileActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
                }
            })
    }

    /**
     * Set by bindData so the avatar click and openAvatarPreview read the latest URL; an empty
     * value means there is nothing to preview.
     */
    private var userAvatar = ""

    /** 打开头像预览 */
    private fun openAvatarPreview() {
        if (userAvatar.isEmpty()) return
        // PhotoPreviewActivity receives parallel urls and descs lists plus a start index; here
        // each list holds one entry and the index is 0.
        val intent = Intent(this, PhotoPreviewActivity::class.java)
        intent.putStringArrayListExtra("urls", arrayListOf(userAvatar))
        intent.putStringArrayListExtra("descs", arrayListOf(""))
        intent.putExtra("index", 0)
        startActivity(intent)
    }

    /** 渲染"个人相册"小格 */
    private fun renderAlbum(d: Map<String, Any>) {
        // Old thumbnails are cleared first so a second bindData does not append a duplicate row.
        binding.llAlbum.removeAllViews()
        val urls = ArrayList<String>()

        // 支持 photos 字段：逗号字符串 或 List<String>
        val rawPhotos = d["photos"] as? String ?: ""
        if (rawPhotos.isNotEmpty()) {
            rawPhotos.split(",").forEach { v ->
                val s = v.trim()
                if (s.isNotEmpty()) urls.add(s)
            }
        }
        (d["photos"] as? List<*>)?.forEach {
            val s = it as? String
            if (!s.isNullOrEmpty()) urls.add(s)
        }

        binding.tvAlbumCount.text = urls.size.toString()

        if (urls.isEmpty()) {
            binding.tvAlbumEmpty.visibility = android.view.View.VISIBLE
            binding.llAlbum.visibility = android.view.View.GONE
            return
        }
        binding.tvAlbumEmpty.visibility = android.view.View.GONE
        binding.llAlbum.visibility = android.view.View.VISIBLE

        val density = resources.displayMetrics.density
        // Thumbnails are 74dp squares with an 8dp end margin; at density 3.0 that is 222 px and 24
        // px. The same pixel size goes to ImageUrlHelper.avatar when the load URL is built.
        val size = (74 * density).toInt()
        urls.forEachIndexed { idx, url ->
            val img = ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(size, size).apply {
                    marginEnd = (8 * density).toInt()
                }
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundResource(R.drawable.bg_search)
            }
            GlideSafe.of(this).load(ImageUrlHelper.avatar(url, size)).into(img)
            // Each thumbnail opens the whole album at its own position, with one blank description
            // per URL so the urls and descs lists have equal length.
            img.setOnClickListener {
                // 点开查看
                val intent = Intent(this, PhotoPreviewActivity::class.java)
                intent.putStringArrayListExtra("urls", ArrayList(urls))
                intent.putStringArrayListExtra("descs", ArrayList(urls.map { "" }))
                intent.putExtra("index", idx)
                startActivity(intent)
            }
            binding.llAlbum.addView(img)
        }
    }

    /** 非好友打招呼：根据状态决定按钮样式 */
    private var isFriendAlready = false
    /**
     * Runs only from bindData, after the profile has loaded. Already being friends hides the greet
     * button. Otherwise canGreet, true when absent, sets its enabled state, opacity and label. An
     * error body or a failure is ignored, leaving the button and greetAllowed at their current
     * values.
     */
    private fun loadGreetStatus() {
        if (targetUserId <= 0) return
        RetrofitClient.api.greetStatus(targetUserId)
            .enqueue(object : Callback<Map<String, @JvmSuppressWildcards Any>> {
                override fun onResponse(call: Call<Map<String, @JvmSuppressWildcards Any>>, response: Response<Map<String, @JvmSuppressWildcards Any>>) {
                    val body = response.body()
                    if (body == null || body["code"] != 200.0) return
                    @Suppress("UNCHECKED_CAST")
                    val d = body["data"] as? Map<String, Any> ?: return
                    isFriendAlready = d["isFriend"] as? Boolean ?: false
                    greetAllowed = d["canGreet"] as? Boolean ?: true
                    val tip = d["tip"] as? String ?: ""
                    runOnUiThread {
                        if (isFriendAlready) {
                            binding.btnGreet.visibility = android.view.View.GONE
                        } else {
                            binding.btnGreet.visibility = android.view.View.VISIBLE
                            binding.btnGreet.isEnabled = greetAllowed
                            binding.btnGreet.alpha = if (greetAllowed) 1f else 0.5f
                            binding.btnGreet.text = if (greetAllowed) "打招呼" else "已打招呼，等对方回复"
                            if (!greetAllowed && tip.isNotEmpty()) {
                                // 提示语不显示
                            }
                        }
                    }
                }
                override fun onFailure(call: Call<Map<String, @JvmSuppressWildcards Any>>, t: Throwable) {}
            })
    }

    /**
     * Read by onGreetClick; it starts true, is overwritten from greetStatus, and turns false once
     * a greet request gets any response.
     */
    var greetAllowed = true

    private fun onGreetClick() {
        // The button stays enabled after openTempSession, so this branch is what answers later
        // taps once greetAllowed is false.
        if (!greetAllowed) {
            toast("对方还没回复，等 TA 回复后再打招呼")
            return
        }
        // Continues only when LoginPrompt.require returns true.
        if (!com.obdavia.jiapu.util.LoginPrompt.require(this)) return
        openTempSession()
    }

    /** 打招呼：直接进入聊天界面（临时会话） */
    private fun openTempSession() {
        val my = com.obdavia.jiapu.util.SessionManager(this).nickname
        // The opening line uses the viewer's own nickname, and falls back to a bare greeting when
        // that nickname is empty.
        val defaultMsg = if (my.isNotEmpty()) "你好，我是$my" else "你好"
        // 调用 greet 接口
        RetrofitClient.api.greet(targetUserId, defaultMsg)
            .enqueue(object : Callback<Map<String, @JvmSuppressWildcards Any>> {
                override fun onResponse(call: Call<Map<String, @JvmSuppressWildcards Any>>, response: Response<Map<String, @JvmSuppressWildcards Any>>) {
                    // Any response, including one carrying an error code, marks the greet as sent
                    // and opens the chat; the button is dimmed and relabelled but not disabled.
                    runOnUiThread {
                        greetAllowed = false
                        binding.btnGreet.text = "已打招呼，等对方回复"
                        binding.btnGreet.alpha = 0.5f
                        launchTempChat()
                    }
                }
                // greetAllowed is left unchanged on failure, so the user can greet again.
                override fun onFailure(call: Call<Map<String, @JvmSuppressWildcards Any>>, t: Throwable) {
                    // 即使 API 失败也允许进入聊天
                    runOnUiThread { launchTempChat() }
                }
            })
    }

    private fun launchTempChat() {
        // The chat title is whatever tvName shows, so it is the dash placeholder when the profile
        // had no name. tempSession true marks the chat as temporary, unlike the friend path in
        // onBottomButtonClick.
        val intent = Intent(this, ChatActivity::class.java)
        intent.putExtra("title", binding.tvName.text.toString())
        intent.putExtra("userId", targetUserId)
        intent.putExtra("tempSession", true)
        startActivity(intent)
        toast("临时会话：对方回复后即可正常聊天")
    }

    private fun doGreet(text: String) {
        RetrofitClient.api.greet(targetUserId, text)
            .enqueue(object : Callback<Map<String, @JvmSuppressWildcards Any>> {
                override fun onResponse(call: Call<Map<String, @JvmSuppressWildcards Any>>, response: Response<Map<String, @JvmSuppressWildcards Any>>) {
                    if (response.body()?.get("code") == 200.0) {
                        // 发出一条私聊消息给对方
                        val myUserId = com.obdavia.jiapu.util.SessionManager(this@UserProfileActivity).userId
                        com.obdavia.jiapu.network.RetrofitClient.api.sendMessage(mapOf(
                            "fromUserId" to myUserId,
                            "toUserId" to targetUserId,
                            "content" to text,
                            "contentType" to 1
                        )).enqueue(object: Callback<Map<String, Any>> {
                            override fun onResponse(c: Call<Map<String, Any>>, r: Response<Map<String, Any>>) {
                                runOnUiThread {
                                    toast("已打招呼，等对方回复")
                                    greetAllowed = false
                                    binding.btnGreet.isEnabled = false; binding.btnGreet.alpha = 0.5f; binding.btnGreet.text = "已打招呼，等对方回复"
                                }
                            }
                            override fun onFailure(c: Call<Map<String, Any>>, t: Throwable) {
                                runOnUiThread { toast("发送失败：${t.message}") }
                            }
                        })
                    } else {
                        runOnUiThread { toast(response.body()?.get("msg")?.toString() ?: "发送失败") }
                    }
                }
                override fun onFailure(call: Call<Map<String, @JvmSuppressWildcards Any>>, t: Throwable) {
                    runOnUiThread { toast("网络错误：${t.message}") }
                }
            })
    }

    /**
     * Runs on the UI thread after a successful profile load and rebuilds every section from the
     * data map. It ends by requesting greet status, so that request never starts without a loaded
     * profile.
     */
    private fun bindData(d: Map<String, Any>) {
        val name = d["name"] as? String ?: ""
        val age = d["age"].toIntSafe()
        val gender = d["gender"].toIntSafe()
        val avatar = d["avatar"] as? String ?: ""

        // The numeric level is read as a Double, so 3.0 becomes 3, and a missing or non-numeric
        // level falls back to 1; these four fields and the avatar URL are what
        // AvatarBadgeHelper.applyFull draws.
        userLevel = (d["level"] as? Double)?.toInt() ?: 1
        userSurname = d["surname"] as? String ?: ""
        userIsPermanent = (d["isPermanent"] as? Boolean) ?: false
        userIsPromoter = (d["isPromoter"] as? Boolean) ?: false
        AvatarBadgeHelper.applyFull(
            binding.flAvatar, avatar, userLevel, userSurname,
            userIsPromoter, userIsPermanent)
        userAvatar = avatar
        binding.flAvatar.isClickable = avatar.isNotEmpty()
        // 点击头像大图预览
        binding.flAvatar.setOnClickListener { if (userAvatar.isNotEmpty()) openAvatarPreview() }
        binding.tvName.text = name.ifEmpty { "—" }

        // 真实姓名 = 姓 + 名（两个字段拼起来）
        val surnameV = d["surname"] as? String ?: ""
        val givenName = d["givenName"] as? String ?: ""
        // Example: surname "Li" and givenName "Ming" join to "LiMing" with no separator; two
        // blanks give an empty string and the dash is shown.
        val fullRealName = (surnameV + givenName).trim()
        binding.tvRealName.text = "真实姓名：" + (if (fullRealName.isEmpty()) "—" else fullRealName)

        // Gender 1 and 2 map to the two labels and any other value to a dash; age shows only when
        // positive, so 0 or a negative age reads as a dash.
        binding.tvInfo.text = "性别：${if (gender==1) "男" else if (gender==2) "女" else "—"}   年龄：${if (age>0) age else "—"}"

        // 地区按 region 字段直接显示
        val region = (d["region"] as? String ?: "").trim()
        binding.tvRegion.text = "所在地区：" + (if (region.isNotEmpty()) region else "—")

        // 相册（空则隐藏）
        renderAlbum(d)

        // 加入的家族
        @Suppress("UNCHECKED_CAST")
        val familyArr = d["familyList"] as? List<Map<String, Any>> ?: emptyList()
        // The backing lists are cleared and refilled in place, because the render methods read
        // these fields rather than taking parameters.
        familyList.clear()
        familyList.addAll(familyArr)
        renderFamilyList()

        // 加入的大师
        @Suppress("UNCHECKED_CAST")
        val masterArr = d["masterList"] as? List<Map<String, Any>> ?: emptyList()
        masterList.clear()
        masterList.addAll(masterArr)
        renderMasterList()

        // 最近动态
        @Suppress("UNCHECKED_CAST")
        val posts = d["recentPosts"] as? List<Map<String, Any>> ?: emptyList()
        recentPostList.clear()
        recentPostList.addAll(posts)
        renderRecentPosts()

        // 打招呼状态查询
        loadGreetStatus()
    }

    /**
     * Builds one item_profile_simple row per family with its name and role badge. The label checks
     * isOwner first, then roles 1 to 3. Anything else reads as joined, including the default 4
     * used when role is absent. The owner and joined wording changes when the profile is the
     * viewer's own.
     */
    private fun renderFamilyList() {
        binding.tvFamilyCount.text = familyList.size.toString()
        binding.llFamilyList.removeAllViews()
        if (familyList.isEmpty()) {
            binding.tvFamilyCount.text = "0"
            return
        }
        for (f in familyList) {
            val item = layoutInflater.inflate(R.layout.item_profile_simple, binding.llFamilyList,
                false)
            val name = f["name"] as? String ?: ""
            val role = (f["role"] as? Double)?.toInt() ?: 4
            val isOwner = f["isOwner"] as? Boolean ?: false
            val isSelf = targetUserId == session.userId
            val roleName = when {
                isOwner -> if (isSelf) "我创建的" else "创建的"
                role == 1 -> "发起人"
                role == 2 -> "会长"
                role == 3 -> "副会长"
                else -> if (isSelf) "我加入的" else "加入的"
            }
            // An id of 0, from a missing or non-numeric value, makes the row do nothing on tap
            // instead of opening FamilyDetailActivity without a family.
            val fid = (f["id"] as? Double)?.toLong() ?: 0L
            item.findViewById<TextView>(R.id.tv_item_name).text = name
            item.findViewById<TextView>(R.id.tv_item_badge).text = roleName
            item.setOnClickListener {
                if (fid > 0) {
                    val i = Intent(this, com.obdavia.jiapu.ui.family.FamilyDetailActivity::class.java)
                    i.putExtra("familyId", fid)
                    startActivity(i)
                }
            }
            binding.llFamilyList.addView(item)
        }
    }

    /**
     * Same row building and role labelling as renderFamilyList, applied to masterList; a positive
     * id opens MasterDetailActivity.
     */
    private fun renderMasterList() {
        binding.tvMasterCount.text = masterList.size.toString()
        binding.llMasterList.removeAllViews()
        if (masterList.isEmpty()) {
            binding.tvMasterCount.text = "0"
            return
        }
        for (m in masterList) {
            val item = layoutInflater.inflate(R.layout.item_profile_simple, binding.llMasterList,
                false)
            val name = m["name"] as? String ?: ""
            val role = (m["role"] as? Double)?.toInt() ?: 4
            val isOwner = m["isOwner"] as? Boolean ?: false
            val isSelf = targetUserId == session.userId
            val roleName = when {
                isOwner -> if (isSelf) "我创建的" else "创建的"
                role == 1 -> "发起人"
                role == 2 -> "会长"
                role == 3 -> "副会长"
                else -> if (isSelf) "我加入的" else "加入的"
            }
            val mid = (m["id"] as? Double)?.toLong() ?: 0L
            item.findViewById<TextView>(R.id.tv_item_name).text = name
            item.findViewById<TextView>(R.id.tv_item_badge).text = roleName
            item.setOnClickListener {
                if (mid > 0) {
                    val i = Intent(this, MasterDetailActivity::class.java)
                    i.putExtra("masterId", mid)
                    startActivity(i)
                }
            }
            binding.llMasterList.addView(item)
        }
    }

    /**
     * Rebuilds the recent-post rows, showing the empty hint only when there are none.
     */
    private fun renderRecentPosts() {
        binding.llDynamicList.removeAllViews()
        if (recentPostList.isEmpty()) {
            binding.tvDynamicEmpty.visibility = android.view.View.VISIBLE
            return
        }
        binding.tvDynamicEmpty.visibility = android.view.View.GONE
        for (p in recentPostList) {
            val item = layoutInflater.inflate(R.layout.item_profile_simple, binding.llDynamicList,
                false)
            // 显示标题（没标题则用内容前 30 字）
            var title = p["title"] as? String ?: ""
            val content = p["content"] as? String ?: ""
            val type = (p["type"] as? Double)?.toInt() ?: 1
            // With no title, content longer than 30 characters is cut, so a 45-character body
            // shows its first 30 plus an ellipsis while a 20-character body shows whole. If both
            // are empty, the row shows a no-title placeholder.
            if (title.isEmpty()) title = if (content.length > 30) content.substring(0, 30) + "..." else content
            // Type 2 is video, 3 a surname post, and any other value, including the default 1, a
            // picture-and-text post; the same type chooses the destination below.
            val tag = when (type) { 2 -> "视频"; 3 -> "姓氏"; else -> "图文" }
            val pid = (p["id"] as? Double)?.toLong() ?: 0L
            item.findViewById<TextView>(R.id.tv_item_name).text = title.ifEmpty { "[无标题]" }
            item.findViewById<TextView>(R.id.tv_item_badge).text = tag
            item.setOnClickListener {
                if (pid > 0) {
                    // Video posts open the video feed starting at this post; every other type
                    // opens the post detail.
                    if (type == 2) {
                        val i = Intent(this, com.obdavia.jiapu.ui.discovery.VideoFeedActivity::class.java)
                        i.putExtra("startPostId", pid)
                        startActivity(i)
                    } else {
                        val i = Intent(this, com.obdavia.jiapu.ui.discovery.PostDetailActivity::class.java)
                        i.putExtra("postId", pid)
                        startActivity(i)
                    }
                }
            }
            binding.llDynamicList.addView(item)
        }
    }

    // 好友关系状态：not_friend / pending / friend / deleted_by_me / deleted_by_target / blocked / blocked_by_target / incoming / self
    private var relationStatus = "not_friend"

    /**
     * Asks for the relation between the signed-in user and the target. Only a 200.0 response with
     * a data map updates relationStatus, and a missing status counts as not_friend. On errors
     * updateBottomButton is not called, so relationStatus and the bottom button keep their current
     * state.
     */
    private fun loadFriendStatus() {
        RetrofitClient.api.friendCheck(session.userId, targetUserId)
            .enqueue(object : Callback<Map<String, @JvmSuppressWildcards Any>> {
                override fun onResponse(call: Call<Map<String, @JvmSuppressWildcards Any>>,
                                        response: Response<Map<String, @JvmSuppressWildcards Any>>) {
                    val body = response.body() ?: return
                    if (body["code"] != 200.0) return
                    @Suppress("UNCHECKED_CAST")
                    val data = body["data"] as? Map<String, Any> ?: return
                    val status = data["status"] as? String ?: "not_friend"
                    relationStatus = status
                    runOnUiThread { updateBottomButton() }
                }
                override fun onFailure(call: Call<Map<String, @JvmSuppressWildcards Any>>, t: Throwable) {}
            })
    }

    private fun updateBottomButton() {
        // Each branch sets visibility, label, enabled flag and opacity together, so a switch fully
        // overwrites the previous look. The disabled states, pending and blocked_by_target, are
        // dimmed to 0.6. An unlisted status takes the not_friend look.
        when (relationStatus) {
            "friend" -> {
                binding.btnAdd.visibility = android.view.View.VISIBLE
                binding.btnAdd.text = "发消息"
                binding.btnAdd.isEnabled = true
                binding.btnAdd.alpha = 1.0f
            }
            "pending" -> {
                binding.btnAdd.visibility = android.view.View.VISIBLE
                binding.btnAdd.text = "等待验证"
                binding.btnAdd.isEnabled = false
                binding.btnAdd.alpha = 0.6f
            }
            "deleted_by_me" -> {
                binding.btnAdd.visibility = android.view.View.VISIBLE
                binding.btnAdd.text = "添加到通讯录"
                binding.btnAdd.isEnabled = true
                binding.btnAdd.alpha = 1.0f
            }
            "deleted_by_target" -> {
                binding.btnAdd.visibility = android.view.View.VISIBLE
                binding.btnAdd.text = "添加到通讯录"
                binding.btnAdd.isEnabled = true
                binding.btnAdd.alpha = 1.0f
            }
            "blocked" -> {
                // 我拉黑了对方 → 显示「移出黑名单」,点击后弹确认框
                binding.btnAdd.visibility = android.view.View.VISIBLE
                binding.btnAdd.text = "移出黑名单"
                binding.btnAdd.isEnabled = true
                binding.btnAdd.alpha = 1.0f
            }
            "blocked_by_target" -> {
                binding.btnAdd.visibility = android.view.View.VISIBLE
                binding.btnAdd.text = "已被拉黑"
                binding.btnAdd.isEnabled = false
                binding.btnAdd.alpha = 0.6f
            }
            "incoming" -> {
                // 对方向我申请，我可以直接同意
                binding.btnAdd.visibility = android.view.View.VISIBLE
                binding.btnAdd.text = "同意好友申请"
                binding.btnAdd.isEnabled = true
                binding.btnAdd.alpha = 1.0f
            }
            "self" -> {
                // On the viewer's own profile the button is hidden entirely.
                binding.btnAdd.visibility = android.view.View.GONE
            }
            else -> {
                // not_friend
                binding.btnAdd.visibility = android.view.View.VISIBLE
                binding.btnAdd.text = "添加到通讯录"
                binding.btnAdd.isEnabled = true
                binding.btnAdd.alpha = 1.0f
            }
        }
    }

    private fun onBottomButtonClick() {
        // pending and blocked_by_target leave the button disabled and self hides it, so those
        // statuses have no branch here.
        when (relationStatus) {
            "deleted_by_me", "deleted_by_target", "not_friend" -> showApplyDialog()
            "friend" -> {
                // Unlike launchTempChat, this opens a normal chat without the tempSession extra.
                val intent = Intent(this, ChatActivity::class.java)
                intent.putExtra("title", binding.tvName.text.toString())
                intent.putExtra("userId", targetUserId)
                startActivity(intent)
            }
            "blocked" -> confirmUnblock()
            "incoming" -> acceptIncoming()  // 同意好友申请
        }
    }

    /** 确认移出黑名单 */
    private fun confirmUnblock() {
        // Unblocking happens only from the positive button; cancelling just dismisses the dialog
        // and sends no request.
        AlertDialog.Builder(this)
            .setTitle("移出黑名单")
            .setMessage("移出后，你们将恢复为好友，可以互相发送消息。")
            .setPositiveButton("移出") { _, _ -> doUnblock() }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 移出黑名单：调用 friendUnblock 后恢复为 friend 状态 */
    private fun doUnblock() {
        // On success the status is set to friend locally, without calling loadFriendStatus again,
        // and the button restyles. A non-200 body shows the server msg or a generic failure.
        RetrofitClient.api.friendUnblock(session.userId, targetUserId)
            .enqueue(object : Callback<Map<String, @JvmSuppressWildcards Any>> {
                override fun onResponse(call: Call<Map<String, @JvmSuppressWildcards Any>>,
                                        response: Response<Map<String, @JvmSuppressWildcards Any>>) {
                    val body = response.body()
                    runOnUiThread {
                        if (body?.get("code") == 200.0) {
                            android.widget.Toast.makeText(this@UserProfileActivity, "已移出黑名单",
                                android.widget.Toast.LENGTH_SHORT).show()
                            relationStatus = "friend"
                            updateBottomButton()
                        } else {
                            android.widget.Toast.makeText(this@UserProfileActivity,
                                body?.get("msg")?.toString() ?: "操作失败",
                                android.widget.Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                override fun onFailure(call: Call<Map<String, @JvmSuppressWildcards Any>>, t: Throwable) {
                    runOnUiThread {
                        android.widget.Toast.makeText(this@UserProfileActivity, "网络错误：${t.message}",
                            android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }

    /** 同意好友申请（对方向我申请）：从 friendRequests 找到 relationId 后调用 accept */
    private fun acceptIncoming() {
        // 先重新查一次 pending 列表，拿到准确的 relationId
        RetrofitClient.api.friendRequests(session.userId)
            .enqueue(object : Callback<Map<String, @JvmSuppressWildcards Any>> {
                override fun onResponse(call: Call<Map<String, @JvmSuppressWildcards Any>>,
                                        response: Response<Map<String, @JvmSuppressWildcards Any>>) {
                    // The relationId is not kept locally, so the pending list is fetched and
                    // searched for the first entry whose userId equals the target. A missing data
                    // map or list, no matching entry, or a non-positive relationId stops here
                    // silently, as does a network failure.
                    val body = response.body()
                    @Suppress("UNCHECKED_CAST")
                    val data = body?.get("data") as? Map<String, Any> ?: return
                    @Suppress("UNCHECKED_CAST")
                    val list = data["list"] as? List<Map<String, Any>> ?: return
                    val target = list.firstOrNull { it["userId"].toLongSafe() == targetUserId }
                    val relationId = target?.get("relationId").toLongSafe()
                    if (relationId > 0) acceptFriend(relationId)
                }
                override fun onFailure(call: Call<Map<String, @JvmSuppressWildcards Any>>, t: Throwable) {}
            })
    }

    /**
     * The input dialog is prefilled with a greeting built from the viewer's nickname, and its
     * confirm callback passes the entered text to doApply.
     */
    private fun showApplyDialog() {
        NiceDialog.input(this,
            "+",
            "发送好友申请",
            "对方会在「通讯录 → 新的朋友」里看到你的申请",
            "你好，我是${session.nickname}",
            "验证信息（可选）",
            "发送申请",
            { msg -> doApply(msg) }
        )
    }

    private fun doApply(message: String) {
        // The application carries both user ids and the message, which may be empty.
        val body = mapOf("fromUserId" to session.userId, "toUserId" to targetUserId, "message" to message)
        RetrofitClient.api.friendApply(body)
            .enqueue(object : Callback<Map<String, @JvmSuppressWildcards Any>> {
                override fun onResponse(call: Call<Map<String, @JvmSuppressWildcards Any>>,
                                        response: Response<Map<String, @JvmSuppressWildcards Any>>) {
                    runOnUiThread {
                        if (response.body()?.get("code") == 200.0) {
                            toast("好友申请已发送")
                            // Success moves the status to pending locally, so the button turns
                            // into the disabled waiting state without another status query.
                            relationStatus = "pending"
                            updateBottomButton()
                        } else toast(response.body()?.get("msg")?.toString() ?: "发送失败")
                    }
                }
                override fun onFailure(call: Call<Map<String, @JvmSuppressWildcards Any>>, t: Throwable) {
                    runOnUiThread { toast("网络错误：${t.message}") }
                }
            })
    }

    private fun acceptFriend(relationId: Long) {
        // Accepts as the signed-in user. Only a 200.0 body changes state. Any other result,
        // including a network failure, is silent and leaves the accept button in place.
        RetrofitClient.api.friendAccept(relationId, session.userId)
            .enqueue(object : Callback<Map<String, @JvmSuppressWildcards Any>> {
                override fun onResponse(call: Call<Map<String, @JvmSuppressWildcards Any>>,
                                        response: Response<Map<String, @JvmSuppressWildcards Any>>) {
                    runOnUiThread {
                        if (response.body()?.get("code") == 200.0) { toast("已添加为好友"); relationStatus = "friend"; updateBottomButton() }
                    }
                }
                override fun onFailure(call: Call<Map<String, @JvmSuppressWildcards Any>>, t: Throwable) {}
            })
    }

    /**
     * Short toast shared by the greeting and friend flows; the network callbacks call it inside
     * runOnUiThread.
     */
    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /**
     * binding and session are set at the start of onCreate and read by nearly every method, so
     * none of those may run before that.
     */
    private lateinit var binding: ActivityUserProfileBinding
    private lateinit var session: SessionManager
    /**
     * Set once from the intent in onCreate; every request on this screen targets this id.
     */
    private var targetUserId = 0L
    private var familyExpanded = false
    private var masterExpanded = false
    /**
     * Row data for the three list sections, refilled by bindData and read by the render methods.
     */
    private val familyList = mutableListOf<Map<String, Any>>()
    private val masterList = mutableListOf<Map<String, Any>>()
    private val recentPostList = mutableListOf<Map<String, Any>>()
    /**
     * Badge inputs taken from the profile; these defaults stay in effect until bindData runs.
     */
    private var userLevel = 1
    private var userIsPermanent = false
    private var userIsPromoter = false
    private var userSurname = ""
}
