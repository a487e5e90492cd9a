/*
 * Shows the signed-in user's "mine" screen: nickname, ID, avatar, follow and like counts, unread
 * badges, a membership/promoter card and a menu of entries that open other screens. The view is
 * first filled from ProfileCache and the session, so it appears without waiting. It is then
 * refreshed by four independent Retrofit loaders (profile, stats, membership then promoter,
 * badges) started in onViewCreated and again in onResume. Each loader writes back to ProfileCache.
 * Every network callback checks that the fragment is still added and that _binding is non-null
 * before it touches views. renderVipCard derives the card, shield, badge and promoter entry from
 * the level and promoter fields, which the cache path and the loaders both fill.
 */
package com.obdavia.jiapu.ui.mine

import com.obdavia.jiapu.network.enqueue
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.FragmentProfileBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.family.ExportHistoryActivity
import com.obdavia.jiapu.ui.family.FamilyListActivity
import com.obdavia.jiapu.ui.family.PhotoPreviewActivity
import com.obdavia.jiapu.ui.home.MasterListActivity
import com.obdavia.jiapu.util.AvatarFileCache
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.ProfileCache
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.SurnameAvatar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; async callbacks test this field rather
     * than binding, because binding throws once it is cleared.
     */
    private var _binding: FragmentProfileBinding? = null
    private val binding get() = _binding!!

    /**
     * Application context captured in onAttach, so that caches and image saving can still get a
     * context while the fragment is not attached.
     */
    private var appCtx: Context? = null
    private val safeCtx: Context get() = appCtx ?: requireActivity().applicationContext
    private lateinit var session: SessionManager

    /**
     * currentAvatarUrl is the fixed URL shown and opened by previewAvatar (empty means there is no
     * avatar). lastShownAvatarUrl lets showAvatar skip reloading the same URL.
     */
    private var currentAvatarUrl = ""
    private var lastShownAvatarUrl = ""
    private var currentSurname = ""
    /**
     * Membership and promoter state read by renderVipCard, onVipCardClick and openMemberBenefits.
     * The defaults (level 1, not permanent, promoter status -1) render the plain "open membership"
     * card.
     */
    private var currentLevel = 1
    private var currentIsPermanent = false
    private var promoterStatus = -1
    private var promoterLevelRoman = ""
    private var promoterLevel = 0

    /**
     * A new ProfileCache is built on each access, from safeCtx.
     */
    private val profileCache get() = ProfileCache(safeCtx)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        appCtx = context.applicationContext
    }

    /**
     * Skips the assignment when the text is already equal, so that cache, session and network
     * passes can write the same value repeatedly without resetting the TextView.
     */
    private fun setTextIfChanged(tv: TextView, text: String) {
        if (tv.text.toString() != text) tv.text = text
    }

    /** 首帧同步：切 Tab 时资料瞬间显示 */
    private fun applyCachedProfile() {
        // Nothing is restored for a logged-out user or an empty cache; onViewCreated then fills
        // the nickname and ID from the session.
        if (!session.isLoggedIn) return
        val cache = profileCache
        if (!cache.hasData()) return
        cache.nickname().takeIf { it.isNotEmpty() }?.let { setTextIfChanged(binding.tvNickname, it) }
        setTextIfChanged(binding.tvUserId, "ID: ${session.userId}")
        // currentSurname is set before the avatar branch, so that showAvatar and the seal fallback
        // both use the cached surname.
        currentSurname = cache.surname()
        setTextIfChanged(binding.tvAvatarSurname, if (currentSurname.isNotEmpty()) "${currentSurname}氏" else "氏")
        // A cached avatar is stored raw and passed through ImageUrlHelper.fix here. If there is no
        // cached avatar, a seal drawable is drawn only when a surname is known; otherwise the
        // layout's own image stays.
        cache.avatar().takeIf { it.isNotEmpty() }?.let {
            currentAvatarUrl = ImageUrlHelper.fix(it)
            showAvatar(currentAvatarUrl, currentSurname)
        } ?: run {
            if (currentSurname.isNotEmpty()) {
                val d = sealDrawable(currentSurname) ?: SurnameAvatar.fallback(safeCtx, "谱", 240)
                if (d != null) binding.ivAvatar.setImageDrawable(d)
            }
        }
        // Level and promoter fields are restored before renderVipCard, so the card shows cached
        // status on the first frame, before membershipMy and promoterMy answer.
        currentLevel = cache.level()
        currentIsPermanent = cache.isPermanent()
        promoterStatus = cache.promoterStatus()
        promoterLevel = cache.promoterLevel()
        promoterLevelRoman = cache.promoterLevelRoman()
        renderVipCard()
        setTextIfChanged(binding.tvFollowingCount, cache.following())
        setTextIfChanged(binding.tvFollowersCount, cache.followers())
        setTextIfChanged(binding.tvLikesCount, cache.likes())
        setTextIfChanged(binding.tvCommentsCount, cache.comments())
    }

    private fun showAvatar(url: String, surname: String) {
        // Reloading is skipped only when the URL matches the last one and the view still has a
        // drawable. A view that has lost its drawable is loaded again even for the same URL.
        if (url == lastShownAvatarUrl && binding.ivAvatar.drawable != null) return
        lastShownAvatarUrl = url
        // Placeholder preference: the bitmap saved on disk for this user, then whatever the view
        // already shows, then the surname seal. This avoids a blank frame while Glide fetches.
        val ph = AvatarFileCache.load(safeCtx, session.userId)?.let {
            BitmapDrawable(resources, it)
        } ?: (binding.ivAvatar.drawable ?: sealDrawable(surname))
        // 80dp in pixels, but never below 96px. At density 1.0 that is 80, raised to 96; at
        // density 3.0 it is 240.
        val sizePx = (80 * resources.displayMetrics.density).toInt().coerceAtLeast(96)
        GlideSafe.of(binding.ivAvatar)
            .load(url)
            .override(sizePx, sizePx)
            .circleCrop()
            .dontAnimate()
            .placeholder(ph)
            .error(sealDrawable(surname))
            .listener(object : RequestListener<Drawable> {
                // Only BitmapDrawable results are written to AvatarFileCache, for use as the next
                // placeholder. runCatching keeps a failed save from breaking the load.
                override fun onResourceReady(r: Drawable, model: Any, t: Target<Drawable>?, ds: DataSource, isFirst: Boolean): Boolean {
                    (r as? BitmapDrawable)?.bitmap?.let { bmp ->
                        runCatching { AvatarFileCache.save(safeCtx, session.userId, bmp) }
                    }
                    // Returning false lets Glide still put the resource into the target.
                    return false
                }
                // Returning false leaves the configured error drawable (the seal) to be shown.
                override fun onLoadFailed(e: GlideException?, model: Any?, t: Target<Drawable>, isFirst: Boolean) = false
            })
            .into(binding.ivAvatar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The binding is created here and released in onDestroyView. _binding is the lifetime
        // marker that every callback checks.
        _binding = FragmentProfileBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // session must be set before applyCachedProfile and the loaders, because all of them read
        // it.
        session = SessionManager(requireContext())
        binding.ivAvatar.setOnClickListener { previewAvatar() }

        // The cached nickname is applied first, then overridden by the session nickname just
        // below, or by the "nickname not set" text when the session has none.
        applyCachedProfile()
        val nickname = session.nickname
        setTextIfChanged(binding.tvNickname,
            if (nickname.isNotEmpty()) nickname else "未设置昵称")
        setTextIfChanged(binding.tvUserId, "ID: ${session.userId}")

        // Entries guarded by requireLogin open their screen only when it returns true. Download
        // history, service, FAQ and settings open without that check.
        binding.tvEditProfile.setOnClickListener {
            if (!requireLogin()) return@setOnClickListener
            startActivity(Intent(requireContext(), PersonalInfoEditActivity::class.java))
        }

        binding.cvVip.setOnClickListener { onVipCardClick() }
        binding.tvVipAction.setOnClickListener { onVipCardClick() }
        binding.btnVipBenefits.setOnClickListener { openMemberBenefits() }

        binding.llMenuFamily.setOnClickListener {
            if (!requireLogin()) return@setOnClickListener
            startActivity(Intent(requireContext(), FamilyListActivity::class.java))
        }
        binding.llMenuLike.setOnClickListener {
            if (!requireLogin()) return@setOnClickListener
            startActivity(Intent(requireContext(), MyLikeActivity::class.java))
        }
        binding.llMenuMaster.setOnClickListener {
            if (!requireLogin()) return@setOnClickListener
            val mi = Intent(requireContext(), MasterListActivity::class.java)
            // The mineOnly flag is passed to MasterListActivity.
            mi.putExtra("mineOnly", true)
            startActivity(mi)
        }

        // 动态 kind=0 → types=1,2；帖子 kind=0 → types=3
        binding.llItemDynamic.setOnClickListener {
            if (!requireLogin()) return@setOnClickListener
            startActivity(Intent(requireContext(), MyPostListActivity::class.java).apply {
                putExtra("title", "我的动态"); putExtra("kind", 0); putExtra("types", "1,2")
            })
        }
        binding.llItemPost.setOnClickListener {
            if (!requireLogin()) return@setOnClickListener
            startActivity(Intent(requireContext(), MyPostListActivity::class.java).apply {
                putExtra("title", "我的帖子"); putExtra("kind", 0); putExtra("types", "3")
            })
        }
        binding.llItemMemory.setOnClickListener {
            if (!requireLogin()) return@setOnClickListener
            startActivity(Intent(requireContext(), MemorialListActivity::class.java))
        }
        binding.llItemPromoter.setOnClickListener {
            if (!requireLogin()) return@setOnClickListener
            startActivity(Intent(requireContext(), PromoterActivity::class.java))
        }
        binding.llItemCollect.setOnClickListener {
            if (!requireLogin()) return@setOnClickListener
            startActivity(Intent(requireContext(), CollectActivity::class.java))
        }
        binding.llItemDownload.setOnClickListener {
            startActivity(Intent(requireContext(), ExportHistoryActivity::class.java))
        }
        binding.llItemWallet.setOnClickListener {
            if (!requireLogin()) return@setOnClickListener
            startActivity(Intent(requireContext(), WalletActivity::class.java))
        }
        binding.llItemService.setOnClickListener { startActivity(Intent(requireContext(), ServiceContactActivity::class.java)) }
        binding.llMenuFaq.setOnClickListener { startActivity(Intent(requireContext(), FaqActivity::class.java)) }
        binding.llMenuSettings.setOnClickListener { startActivity(Intent(requireContext(), SettingsActivity::class.java)) }

        binding.llStatFollowing.setOnClickListener {
            if (!requireLogin()) return@setOnClickListener
            // The matching badge is hidden and reported as read before the list opens. Types 1 to
            // 4 map to following, followers, likes and comments in markBadgeRead.
            markBadgeRead(1)
            startActivity(Intent(requireContext(), FollowListActivity::class.java)
                .apply { putExtra("title", "关注"); putExtra("type", "following") })
        }
        binding.llStatFollowers.setOnClickListener {
            if (!requireLogin()) return@setOnClickListener
            markBadgeRead(2)
            startActivity(Intent(requireContext(), FollowListActivity::class.java)
                .apply { putExtra("title", "粉丝"); putExtra("type", "followers") })
        }
        binding.llLikes.setOnClickListener {
            if (!requireLogin()) return@setOnClickListener
            markBadgeRead(3)
            startActivity(Intent(requireContext(), ReceivedLikesActivity::class.java))
        }
        binding.llComments.setOnClickListener {
            if (!requireLogin()) return@setOnClickListener
            markBadgeRead(4)
            startActivity(Intent(requireContext(), ReceivedCommentsActivity::class.java))
        }

        // Independent requests with no ordering between them; each updates its own views when it
        // returns.
        loadMyProfile()
        loadStats()
        loadVipCard()
        loadBadges()
    }

    override fun onResume() {
        super.onResume()
        // Guards a resume with no view. Each return to the screen re-reads the session nickname
        // and ID and reissues all four loaders.
        if (_binding == null) return
        val n = session.nickname
        setTextIfChanged(binding.tvNickname,
            if (n.isNotEmpty()) n else "未设置昵称")
        setTextIfChanged(binding.tvUserId, "ID: ${session.userId}")
        loadMyProfile()
        loadStats()
        loadVipCard()
        loadBadges()
    }

    // ─── 未读徽章（点击即清）──────────────────────────────────────────
    private fun loadBadges() {
        if (_binding == null) return
        // Logged-out users get every badge hidden and no request.
        if (!session.isLoggedIn) { clearAllBadges(); return }
        RetrofitClient.api.userBadgeCounts(session.userId)
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    // The response code is compared with the Double 200.0, so only a code decoded
                    // as a floating-point number counts as success; any other shape exits
                    // silently.
                    if (!isAdded || context == null) return
                    val body = response.body() as? Map<*, *> ?: return
                    if (body["code"] != 200.0) return
                    @Suppress("UNCHECKED_CAST")
                    val data = body["data"] as? Map<String, Any?> ?: return
                    // The binding is checked again inside the posted block, because the view may
                    // be destroyed between posting and running.
                    activity?.runOnUiThread {
                        if (_binding == null) return@runOnUiThread
                        setBadge(binding.tvBadgeFollowing, data["following"])
                        setBadge(binding.tvBadgeFollowers, data["followers"])
                        setBadge(binding.tvBadgeLikes, data["likes"])
                        setBadge(binding.tvBadgeComments, data["comments"])
                    }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {}
            })
    }

    /**
     * Accepts Double, Int or any Number, truncated to Int; anything else, including null, counts
     * as 0. Zero or less hides the badge. Values above 99 are capped, so 150.0 shows "99" and 7.0
     * shows "7".
     */
    private fun setBadge(tv: TextView?, value: Any?) {
        if (tv == null) return
        val n = when (value) {
            is Double -> value.toInt(); is Int -> value; is Number -> value.toInt(); else -> 0
        }
        if (n <= 0) { tv.visibility = View.GONE }
        else { tv.text = if (n > 99) "99" else "$n"; tv.visibility = View.VISIBLE }
    }

    private fun clearAllBadges() {
        if (_binding == null) return
        binding.tvBadgeFollowing.visibility = View.GONE
        binding.tvBadgeFollowers.visibility = View.GONE
        binding.tvBadgeLikes.visibility = View.GONE
        binding.tvBadgeComments.visibility = View.GONE
    }

    /**
     * The badge is hidden locally even for a logged-out user. The server call is fire-and-forget,
     * and its result and failure are both ignored.
     */
    private fun markBadgeRead(type: Int) {
        when (type) {
            1 -> binding.tvBadgeFollowing.visibility = View.GONE
            2 -> binding.tvBadgeFollowers.visibility = View.GONE
            3 -> binding.tvBadgeLikes.visibility = View.GONE
            4 -> binding.tvBadgeComments.visibility = View.GONE
        }
        if (!session.isLoggedIn) return
        RetrofitClient.api.userMarkRead(session.userId, type).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {}
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    // ─── 资料加载 ──────────────────────────────────────────────
    private fun loadMyProfile() {
        // Without a login the view keeps what onViewCreated set from the session; no request is
        // made.
        if (!session.isLoggedIn) return
        RetrofitClient.api.userProfile(session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                if (!isAdded || context == null) return
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val data = body["data"] as? Map<String, Any?> ?: return
                // fillProfile touches binding directly, so it runs only while the view exists.
                activity?.runOnUiThread { if (_binding != null) fillProfile(data) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    private fun previewAvatar() {
        val url = currentAvatarUrl
        // Nothing opens when no avatar URL is known, for example when only the seal is shown.
        if (url.isEmpty()) return
        startActivity(Intent(requireContext(), PhotoPreviewActivity::class.java).apply {
            putStringArrayListExtra("urls", arrayListOf(url))
            putStringArrayListExtra("descs", arrayListOf(""))
            putExtra("index", 0)
        })
    }

    /**
     * Applies a userProfile payload. A non-empty nickname is also written back to the session,
     * keeping the stored userId and phone. The ID falls back to the session's when the payload
     * lacks a numeric userId, so 1234.0 shows "ID: 1234".
     */
    private fun fillProfile(d: Map<String, Any?>) {
        (d["nickname"] as? String)?.takeIf { it.isNotEmpty() }?.let {
            binding.tvNickname.text = it
            session.saveLogin(session.userId, session.phone, it)
        }
        val rawId = d["userId"] as? Double
        val userId = rawId?.toLong() ?: session.userId
        binding.tvUserId.text = "ID: $userId"

        val surname = d["surname"] as? String ?: ""
        currentSurname = surname

        // With no avatar, both URL fields are reset, so a later non-empty avatar is not skipped by
        // showAvatar's same-URL check. The view then shows the seal, or the default resource when
        // no seal drawable is returned.
        val avatar = d["avatar"] as? String ?: ""
        if (avatar.isNotEmpty()) {
            currentAvatarUrl = ImageUrlHelper.fix(avatar)
            showAvatar(currentAvatarUrl, surname)
        } else {
            currentAvatarUrl = ""
            lastShownAvatarUrl = ""
            val d = sealDrawable(surname)
            if (d != null) binding.ivAvatar.setImageDrawable(d)
            else binding.ivAvatar.setImageResource(R.drawable.ic_avatar_tree_son)
        }
        setTextIfChanged(binding.tvAvatarSurname, if (surname.isNotEmpty()) "${surname}氏" else "氏")
        // The raw avatar string is cached, not the fixed URL; applyCachedProfile fixes it on read.
        // The nickname is taken from the view, so an empty payload nickname keeps the current one.
        profileCache.saveProfile(binding.tvNickname.text.toString(), avatar, surname)
    }

    private fun sealDrawable(surname: String): Drawable? {
        // Same 80dp as showAvatar but without the 96px minimum. requireContext means this is only
        // safe to call while attached.
        val sizePx = (80 * resources.displayMetrics.density).toInt()
        return SurnameAvatar.drawable(requireContext(), surname, sizePx)
    }

    private fun loadStats() {
        // Logged-out users see zeros in every count, and nothing is cached.
        if (!session.isLoggedIn) {
            binding.tvFollowingCount.text = "0"
            binding.tvFollowersCount.text = "0"
            binding.tvLikesCount.text = "0"
            binding.tvCommentsCount.text = "0"
            return
        }
        RetrofitClient.api.userStats(session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                if (!isAdded || context == null) return
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val data = body["data"] as? Map<String, Any?> ?: return
                activity?.runOnUiThread {
                    if (_binding == null) return@runOnUiThread
                    // Counts are formatted once with num and stored as display strings, which is
                    // what applyCachedProfile later puts back into the TextViews.
                    val f = data["following"].num(); val fs = data["followers"].num()
                    val l = data["likes"].num(); val c = data["comments"].num()
                    setTextIfChanged(binding.tvFollowingCount, f)
                    setTextIfChanged(binding.tvFollowersCount, fs)
                    setTextIfChanged(binding.tvLikesCount, l)
                    setTextIfChanged(binding.tvCommentsCount, c)
                    profileCache.saveStats(f, fs, l, c)
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    /**
     * Only Double values are read; any other type, or null, gives 0. Values over 9999 become
     * "9999+": 12345.0 shows "9999+", 42.0 shows "42".
     */
    private fun Any?.num(): String {
        val n = (this as? Double)?.toInt() ?: 0
        return if (n > 9999) "9999+" else "$n"
    }

    // ─── 会员状态 ──────────────────────────────────────────────
    private fun loadVipCard() {
        // Logged out: the card is drawn from whatever fields are set (defaults or cache), with no
        // requests.
        if (!session.isLoggedIn) { renderVipCard(); return }
        val uid = session.userId
        RetrofitClient.api.membershipMy(uid).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                if (!isAdded || context == null) return
                val body = response.body() as? Map<*, *>
                // Fields change only on a 200.0 code. A missing level becomes 1 and a missing
                // isPermanent becomes false, and both are cached.
                if (body != null && body["code"] == 200.0) {
                    @Suppress("UNCHECKED_CAST")
                    val data = body["data"] as? Map<String, Any?>
                    currentLevel = (data?.get("level") as? Double)?.toInt() ?: 1
                    currentIsPermanent = data?.get("isPermanent") as? Boolean ?: false
                    profileCache.saveVip(currentLevel, currentIsPermanent)
                }
                // The promoter request always follows the membership one, whether it succeeded or
                // failed, so renderVipCard runs once both states are settled.
                loadPromoterStatus(uid)
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { loadPromoterStatus(uid) }
        })
    }

    /**
     * Missing values become status -1, level 0 and an empty Roman numeral. On success or failure
     * the card is redrawn on the UI thread if the view still exists.
     */
    private fun loadPromoterStatus(uid: Long) {
        RetrofitClient.api.promoterMy(uid).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                if (!isAdded || context == null) return
                val body = response.body() as? Map<*, *>
                if (body != null && body["code"] == 200.0) {
                    @Suppress("UNCHECKED_CAST")
                    val data = body["data"] as? Map<String, Any?>
                    promoterStatus = (data?.get("status") as? Double)?.toInt() ?: -1
                    promoterLevel = (data?.get("level") as? Double)?.toInt() ?: 0
                    promoterLevelRoman = data?.get("levelRoman") as? String ?: ""
                    profileCache.savePromoter(promoterStatus, promoterLevel, promoterLevelRoman)
                }
                activity?.runOnUiThread { if (_binding != null) renderVipCard() }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                activity?.runOnUiThread { if (_binding != null) renderVipCard() }
            }
        })
    }

    private fun renderVipCard() {
        if (_binding == null) return
        val title = binding.tvVipTitle
        val desc = binding.tvVipDesc
        val action = binding.tvVipAction
        val shield = binding.ivVipShield
        val avatarBadge = binding.ivAvatarBadge
        val entry = binding.tvVipEntry

        // "Black" needs both level 3 and permanent. Promoter status 1 takes precedence over every
        // membership state, both in the shield choice and in the card text below.
        val isBlack = currentLevel == 3 && currentIsPermanent
        val isPromoter = promoterStatus == 1

        // 推广入口：仅推广大使显示，附罗马数字级别
        binding.llItemPromoter.visibility = if (isPromoter) View.VISIBLE else View.GONE
        binding.divItemPromoter.visibility = if (isPromoter) View.VISIBLE else View.GONE
        binding.tvItemPromoterBadge.text = if (isPromoter && promoterLevelRoman.isNotEmpty()) "${promoterLevelRoman}级" else ""
        // Level 3 gets the black shield whether or not it is permanent. Only the card text
        // distinguishes permanent black members.
        val shieldRes = when {
            isPromoter -> R.drawable.ic_vip_purple
            isBlack -> R.drawable.ic_vip_black
            currentLevel == 3 -> R.drawable.ic_vip_black
            currentLevel == 2 -> R.drawable.ic_vip_gold
            else -> R.drawable.ic_vip_normal
        }
        shield.setImageResource(shieldRes)

        // 头像小徽章：仅 黄金/黑金/推广大使 显示
        if (currentLevel < 2 && !isPromoter) {
            // The listener is cleared as well, so a hidden badge keeps no stale click handler.
            avatarBadge.visibility = View.GONE
            avatarBadge.setOnClickListener(null)
        } else {
            avatarBadge.visibility = View.VISIBLE
            avatarBadge.setImageResource(shieldRes)
            // 大使点徽章进大使页
            avatarBadge.setOnClickListener {
                // Gold and black members also see the badge, but a tap only navigates when
                // promoterStatus is 1 at the time of the tap.
                if (promoterStatus == 1) {
                    startActivity(Intent(requireContext(), PromoterActivity::class.java))
                }
            }
        }

        when {
            // 推广大使：显示大使卡片，不显示"申请推广大使"
            isPromoter -> {
                title.text = "推广大使"
                desc.text = "您已成为推广大使"
                action.visibility = View.GONE
            }
            // Only permanent black members are offered the promoter application. The action
            // reflects promoterStatus: 0 shows a disabled, dimmed "under review", 2 shows
            // "reapply", and any other value shows "apply".
            isBlack -> {
                title.text = "黑金会员"
                desc.text = "永久有效"
                action.visibility = View.VISIBLE
                when (promoterStatus) {
                    0 -> { action.text = "审核中"; action.isEnabled = false; action.alpha = 0.6f }
                    2 -> { action.text = "重新申请"; action.isEnabled = true; action.alpha = 1f }
                    else -> { action.text = "申请推广大使"; action.isEnabled = true; action.alpha = 1f }
                }
            }
            // Level 2, or level 3 without permanent, lands here. For example, level 3 and not
            // permanent shows the black title with the upgrade action.
            currentLevel >= 2 -> {
                title.text = if (currentLevel == 3) "黑金会员" else "黄金会员"
                desc.text = "升级永久会员 · 权益长期有效"
                action.visibility = View.VISIBLE
                action.text = "升级会员"; action.isEnabled = true; action.alpha = 1f
            }
            else -> {
                title.text = "开通会员"
                desc.text = "买金币更省 · 赠名额与下载次数"
                action.visibility = View.VISIBLE
                action.text = "立即开通"; action.isEnabled = true; action.alpha = 1f
            }
        }
        // 入口区文案
        entry.text = when {
            // The entry line follows the same precedence as the card: promoter, then permanent
            // black, then level 2 or higher, then everyone else.
            isPromoter -> "查看会员权益 · 推广大使专属权益"
            isBlack -> "查看会员权益 · 我的权益已全部解锁"
            currentLevel >= 2 -> "查看会员权益 · 升级永久还能多享受什么？"
            else -> "查看会员权益 · 升级后能享受什么？"
        }
    }

    /**
     * Shared by the card and its action button. A promoter opens the promoter page. A permanent
     * black member gets the apply dialog unless status is 0; the card itself stays clickable while
     * the button is disabled, so that check is needed here too. Everyone else opens the member
     * center.
     */
    private fun onVipCardClick() {
        if (!requireLogin()) return
        when {
            promoterStatus == 1 ->
                startActivity(Intent(requireContext(), PromoterActivity::class.java))
            currentLevel == 3 && currentIsPermanent ->
                if (promoterStatus != 0) showPromoterApplyDialog()  // 0 审核中按钮已禁用
            else -> startActivity(Intent(requireContext(), MemberCenterActivity::class.java))
        }
    }

    /**
     * Builds the form in code: two EditTexts in a vertical column inside a padded frame, with
     * padding of 16dp.
     */
    private fun showPromoterApplyDialog() {
        val pad = (16 * resources.displayMetrics.density).toInt()
        val container = FrameLayout(requireContext()).apply { setPadding(pad, pad, pad, pad) }
        val column = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        val etName = EditText(requireContext()).apply {
            hint = "请输入真实姓名"
            maxLines = 1
            // Both fields are prefilled from the session nickname and phone, and the user can edit
            // them.
            setText(session.nickname)
        }
        val etPhone = EditText(requireContext()).apply {
            hint = "请输入手机号"
            maxLines = 1
            inputType = InputType.TYPE_CLASS_PHONE
            setText(session.phone)
        }
        column.addView(etName)
        column.addView(etPhone)
        container.addView(column)

        AlertDialog.Builder(requireContext())
            .setTitle("申请成为推广大使")
            .setMessage("提交后由平台审核，请填写真实信息")
            .setView(container)
            .setPositiveButton("提交申请") { _, _ ->
                val name = etName.text.toString().trim()
                val p = etPhone.text.toString().trim()
                // Checks run on the trimmed input: a non-empty name and exactly 11 characters of
                // phone, with no check on the characters themselves. On failure only a toast is
                // shown; the dialog is dismissed by the positive button anyway.
                when {
                    name.isEmpty() -> toast("请填写真实姓名")
                    p.length != 11 -> toast("请输入 11 位手机号")
                    else -> doPromoterApply(name, p)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Posts userId, realName and phone as a map.
     */
    private fun doPromoterApply(realName: String, phone: String) {
        val params = mapOf(
            "userId" to session.userId,
            "realName" to realName,
            "phone" to phone
        )
        RetrofitClient.api.promoterApply(params)
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (!isAdded || context == null) return
                    val body = response.body() as? Map<*, *>
                    this@ProfileFragment.activity?.runOnUiThread {
                        // On success the membership and promoter state is reloaded, so the card
                        // reflects the new application status. Otherwise the server's msg is
                        // shown, or the generic failure text when there is none.
                        if (body != null && body["code"] == 200.0) {
                            toast("申请已提交，请等待审核")
                            loadVipCard()
                        } else {
                            val msg = body?.get("msg")?.toString() ?: "提交失败"
                            toast(msg)
                        }
                    }
                }
                // Shows the network error with the throwable's message.
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    this@ProfileFragment.activity?.runOnUiThread { toast("网络错误：${t.message}") }
                }
            })
    }

    /**
     * Passes the current level, permanence and promoter status as extras, so the benefits screen
     * can match the card. No login check is applied here.
     */
    private fun openMemberBenefits() {
        startActivity(Intent(requireContext(), MemberBenefitsActivity::class.java).apply {
            putExtra("level", currentLevel)
            putExtra("permanent", currentIsPermanent)
            putExtra("promoterStatus", promoterStatus)
        })
    }

    /**
     * Uses requireContext, so it should be called only while attached.
     */
    private fun toast(msg: String) =
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()

    /**
     * The activity is preferred as the context for LoginPrompt; the click proceeds only when this
     * returns true.
     */
    private fun requireLogin(): Boolean = LoginPrompt.require(activity ?: requireContext())

    /**
     * Clearing _binding here is what makes the pending callbacks' _binding checks stop them from
     * touching views.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }

    companion object {
        private const val SERVICE_PHONE = "10000000000"
    }
}
