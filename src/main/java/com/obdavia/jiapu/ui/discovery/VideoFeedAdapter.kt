/*
 * Drives a video feed in which each bound row owns its own ExoPlayer, and lets the host patch row
 * state in place. Players live in a map keyed by adapter position. onBindViewHolder releases any
 * player already stored at that position and builds a new caching one, onViewRecycled and
 * releaseAll release them, and switchTo flips playWhenReady so only currentPlaying runs. isPaused
 * gates creation: releaseAll sets it, binds made while it is set only show the play icon, and
 * resume clears it and rebinds. The update* methods reach visible rows through the RecyclerView
 * captured in onAttachedToRecyclerView.
 */
package com.obdavia.jiapu.ui.discovery

import android.text.StaticLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.util.AvatarBadgeHelper
import com.obdavia.jiapu.util.FollowCacheManager
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.VideoCacheManager

private const val DESC_MAX_HEIGHT_RATIO = 0.6f
private const val COLLAPSED_LINES = 2

class VideoFeedAdapter(
    initialPosts: List<PostItem>,
    private val onLikeClick: (PostItem) -> Unit,
    private val onCollectClick: (PostItem) -> Unit,
    private val onCommentClick: (PostItem, Int) -> Unit,
    private val onShareClick: (PostItem) -> Unit,
    private val onAuthorClick: (PostItem) -> Unit,
    private val onFollowChanged: (PostItem, Boolean) -> Unit
) : RecyclerView.Adapter<VideoFeedAdapter.VH>() {

    /**
     * A private mutable copy, so the update methods can swap entries for modified copies. Entries
     * are only replaced by index, never added or removed, so getItemCount stays at the initial
     * size.
     */
    private val posts = initialPosts.toMutableList()
    /**
     * Keyed by adapter position at bind time, not by post, so a player belongs to whichever row
     * was last bound at that index.
     */
    private val players = mutableMapOf<Int, ExoPlayer>()
    /**
     * -1 means no page is selected. switchTo sets it, including while paused, and releaseAll
     * resets it.
     */
    private var currentPlaying = -1
    /**
     * True from releaseAll until resume. While it is true, onBindViewHolder creates no players.
     */
    private var isPaused = false
    /**
     * Non-null only while the adapter is attached. When it is null, the update methods and
     * releaseAll leave views untouched.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Looks up every child view once per inflated row so rebinding does not repeat the
     * findViewById calls.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val playerView: PlayerView = v.findViewById(R.id.player_view)
        val ivPlayPause: ImageView = v.findViewById(R.id.iv_play_pause)
        val flAvatar: FrameLayout = v.findViewById(R.id.fl_avatar)
        val btnFollow: TextView = v.findViewById(R.id.btn_follow)
        val ivLike: ImageView = v.findViewById(R.id.iv_like)
        val tvLikeCount: TextView = v.findViewById(R.id.tv_like_count)
        val ivCollect: ImageView = v.findViewById(R.id.iv_collect)
        val ivComment: ImageView = v.findViewById(R.id.iv_comment)
        val tvCommentCount: TextView = v.findViewById(R.id.tv_comment_count)
        val ivShare: ImageView = v.findViewById(R.id.iv_share)
        val tvViewCount: TextView = v.findViewById(R.id.tv_view_count)
        val tvAuthorName: TextView = v.findViewById(R.id.tv_author_name)
        val tvTitle: TextView = v.findViewById(R.id.tv_title)
        val btnExpand: TextView = v.findViewById(R.id.btn_expand)
        val svDesc: ScrollView = v.findViewById(R.id.sv_desc)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_video_feed, parent, false)
        return VH(v)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    /**
     * TextView 在 RecyclerView 绑定时 width 可能为 0，必须等到布局测量之后才能
     * 准确得到行数。用 post 排到下一帧，即可拿到真实 width。
     * width 仍为 0 时重试，attempt<3 保证不会死循环。
     */
    private fun runAfterMeasured(tv: TextView, attempt: Int = 0, block: (TextView) -> Unit) {
        if (tv.width > 0) {
            block(tv)
            return
        }
        // After the third retry the block is dropped silently, so a TextView that never gets a
        // width keeps its expand button hidden.
        if (attempt >= 3) return
        tv.post { runAfterMeasured(tv, attempt + 1, block) }
    }

    /**
     * 用一份与 TextView 完全相同的参数独立构造 StaticLayout 来计算真实总行数。
     * 不依赖 TextView 当前的 maxLines/ellipsize 限制，纯字符宽度测量，结果稳定可靠。
     */
    private fun needsExpand(tv: TextView, collapsedLines: Int): Boolean {
        val text = tv.text ?: return false
        if (text.isEmpty()) return false
        // The layout width excludes horizontal padding. A 1000 px TextView with 20 px padding on
        // each side measures text at 960 px.
        val textWidth = (tv.width - tv.paddingLeft - tv.paddingRight)
        if (textWidth <= 0) return false
        return try {
            val layout = StaticLayout.Builder.obtain(
                text, 0, text.length, tv.paint, textWidth
            )
                .setLineSpacing(tv.lineSpacingExtra, tv.lineSpacingMultiplier)
                .setIncludePad(tv.includeFontPadding)
                .build()
            // With collapsedLines 2, text that wraps to 3 lines returns true and text that fits in
            // 2 returns false.
            layout.lineCount > collapsedLines
        } catch (e: Exception) {
            // 布局参数非法时按"不可展开"处理
            false
        }
    }

    /**
     * Every bind resets all per-row state (collapse, scroll height, listeners and player), because
     * the holder may still carry state from a different post.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        val post = posts[position]
        val ctx = holder.itemView.context

        // 头像
        AvatarBadgeHelper.applySmall(
            holder.flAvatar,
            post.authorAvatar,
            post.authorLevel,
            post.authorSurname,
            false,
            false
        )

        // 关注状态
        val isFollowing = FollowCacheManager.isFollowing(post.authorId)
        // Follow state comes from FollowCacheManager keyed by authorId, not from the post, so all
        // rows by the same author agree.
        updateFollowUI(holder.btnFollow, isFollowing)

        // 作者与内容（内容为空时用标题兜底）
        holder.tvAuthorName.text = "@${post.authorName}"
        val displayText = if (post.content.isNotBlank()) post.content else post.title
        holder.tvTitle.text = displayText

        // 折叠/展开复位：先默认折叠 + 隐藏"展开"按钮，
        // 等测量完成后再判断真实行数
        holder.tvTitle.maxLines = 2
        holder.tvTitle.ellipsize = android.text.TextUtils.TruncateAt.END
        holder.btnExpand.visibility = View.GONE
        holder.btnExpand.text = "展开 ∨"
        // 复位展开描述区：清掉 ScrollView 的固定高度并滚回顶部
        holder.svDesc.scrollTo(0, 0)
        holder.svDesc.updateLayoutParams { height = ViewGroup.LayoutParams.WRAP_CONTENT }
        holder.svDesc.requestLayout()

        // 测量完成后再判断真实行数
        runAfterMeasured(holder.tvTitle) { tv ->
            val show = needsExpand(tv, 2)
            // This runs asynchronously after binding. The button starts out GONE and only becomes
            // visible once the measured text exceeds two lines.
            holder.btnExpand.visibility = if (show) View.VISIBLE else View.GONE
        }

        // 展开/收起用局部变量追踪，避免每次绑定读取可能滞后的 maxLines 状态
        var expanded = false
        // expanded is captured per bind, so rebinding the holder always starts collapsed, matching
        // the reset above.
        holder.btnExpand.setOnClickListener {
            expanded = !expanded
            if (expanded) {
                holder.tvTitle.ellipsize = null
                holder.tvTitle.maxLines = Int.MAX_VALUE
                // 第一步：先让 ScrollView 自由增长，拿到 TextView 完整内容高度
                holder.svDesc.updateLayoutParams { height = ViewGroup.LayoutParams.WRAP_CONTENT }
                holder.svDesc.requestLayout()
                holder.svDesc.post {
                    // 第二步：测量完成后，超过条目高度的 60% 就锁成 0.6 倍高度
                    val videoHeight = holder.itemView.height
                    // For an item 2000 px tall the cap is 1200 px. A description that measures
                    // 1500 px is locked to 1200 and scrolls inside svDesc. A height of 0 skips the
                    // cap.
                    val maxHeight = (videoHeight * 0.6f).toInt()
                    if (maxHeight > 0 && holder.svDesc.height > maxHeight) {
                        holder.svDesc.updateLayoutParams { height = maxHeight }
                        holder.svDesc.requestLayout()
                    }
                    // 内容没超过 60% 时 svDesc 保持 WRAP，不够长就不滚
                }
                holder.btnExpand.text = "收起 ∧"
            } else {
                holder.tvTitle.maxLines = 2
                holder.tvTitle.ellipsize = android.text.TextUtils.TruncateAt.END
                // ScrollView 重置为 WRAP_CONTENT，解除展开时设置的固定高度
                holder.svDesc.updateLayoutParams { height = ViewGroup.LayoutParams.WRAP_CONTENT }
                holder.svDesc.requestLayout()
                holder.svDesc.scrollTo(0, 0)
                holder.btnExpand.text = "展开 ∨"
            }
        }
        // 点击标题也可展开（展开按钮可见时才生效）
        holder.tvTitle.setOnClickListener { if (holder.btnExpand.visibility == View.VISIBLE) holder.btnExpand.performClick() }

        // 播放统计
        holder.tvLikeCount.text = post.likeCount.toString()
        holder.tvCommentCount.text = post.commentCount.toString()
        holder.tvViewCount.text = post.viewCount.toString()

        // 点赞/收藏状态
        holder.ivLike.setImageResource(R.drawable.ic_thumb_up)
        holder.ivLike.setColorFilter(if (post.liked) 0xFFE53935.toInt() else 0xFFFFFFFF.toInt())

        holder.ivCollect.setImageResource(
            if (post.collected) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off
        )
        holder.ivCollect.setColorFilter(
            if (post.collected) 0xFFFFC94A.toInt() else 0xFFFFFFFF.toInt()
        )

        // 交互回调
        holder.ivLike.setOnClickListener { onLikeClick(posts.getOrNull(holder.bindingAdapterPosition) ?: post) }
        holder.ivCollect.setOnClickListener { onCollectClick(posts.getOrNull(holder.bindingAdapterPosition) ?: post) }
        // Unlike like and collect, these pass the post and position captured at bind time.
        holder.ivComment.setOnClickListener { onCommentClick(post, position) }
        holder.ivShare.setOnClickListener { onShareClick(post) }
        holder.flAvatar.setOnClickListener { onAuthorClick(post) }
        holder.tvAuthorName.setOnClickListener { onAuthorClick(post) }
        holder.btnFollow.setOnClickListener {
            // 这里只回调通知，不重复操作
            onFollowChanged(post, FollowCacheManager.isFollowing(post.authorId))
        }

        // ── ExoPlayer 播放（支持缓存）───────────────────────────────────
        // 清理旧 player（可能正在预加载中）
        players[position]?.let {
            try { it.stop(); it.release() } catch (_: Exception) {}
            players.remove(position)
        }

        // 暂停状态下不创建/播放任何 player，直接展示封面
        if (isPaused) {
            // The player is detached from the view so a view reused from another row does not keep
            // rendering that row's player.
            holder.playerView.player = null
            holder.ivPlayPause.isVisible = true
            return
        }

        // 释放旧 PlayerView 绑定
        holder.playerView.player = null

        val videoUrl = ImageUrlHelper.fix(post.videoUrl)
        // 用带缓存的数据源：命中缓存直接读，未命中边读边写
        val player = try {
            val cache = VideoCacheManager.getCache()
            val upstreamFactory = DefaultDataSource.Factory(ctx)
            val cacheDataSourceFactory = CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            val mediaSourceFactory = DefaultMediaSourceFactory(cacheDataSourceFactory)
            ExoPlayer.Builder(ctx).setMediaSourceFactory(mediaSourceFactory).build()
        } catch (e: Exception) {
            ExoPlayer.Builder(ctx).build()
        }

        // 先绑定 player，再设 resizeMode
        holder.playerView.player = player
        try { holder.playerView.setUseArtwork(false); holder.playerView.defaultArtwork = null } catch (_: Exception) {}
        // 0=自适应（FIT）
        holder.playerView.resizeMode = androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
        player.addListener(object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // 视频尺寸变化后重新设为自适应
                holder.playerView.resizeMode = androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
            override fun onPlayerError(error: PlaybackException) {
                Toast.makeText(ctx, "播放失败：${error.errorCodeName}", Toast.LENGTH_SHORT).show()
            }
        })
        // prepare() starts loading even when playWhenReady is false, so rows bound next to the
        // current one buffer ahead of being shown.
        player.setMediaItem(MediaItem.fromUri(videoUrl))
        player.prepare()
        player.repeatMode = Player.REPEAT_MODE_ONE
        player.volume = 1f
        // Stored only after setup succeeds, so switchTo, onViewRecycled and releaseAll can later
        // reach this player by position.
        players[position] = player

        // 当前播放项默认播放；非当前项不自动播放
        val shouldPlay = (position == currentPlaying)
        player.playWhenReady = shouldPlay
        if (shouldPlay) holder.ivPlayPause.isVisible = false
        else holder.ivPlayPause.isVisible = true

        // 暂停/播放监听：更新播放按钮显隐
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                holder.ivPlayPause.isVisible = !playing
                holder.ivPlayPause.setImageResource(
                    if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
                )
            }
            override fun onPlaybackStateChanged(state: Int) {
                // Shows the play icon while loading or at the end if nothing is playing, so the
                // row never shows an empty video area with no control.
                if ((state == Player.STATE_BUFFERING || state == Player.STATE_ENDED) && !player.isPlaying) {
                    holder.ivPlayPause.isVisible = true
                }
            }
        })

        // 播放/暂停按钮点击
        holder.ivPlayPause.setOnClickListener {
            // These handlers capture this bind's player, so they act on the player created here
            // even if the map entry is later replaced.
            if (player.isPlaying) player.pause() else player.play()
        }

        // 点击视频区域也可暂停/播放
        holder.playerView.setOnClickListener {
            if (player.isPlaying) player.pause() else player.play()
        }
    }

    override fun getItemCount() = posts.size

    /**
     * The same two states are used both at bind time and by updateFollowUIAt, so both paths render
     * the button identically.
     */
    private fun updateFollowUI(btn: TextView, isFollowing: Boolean) {
        if (isFollowing) {
            btn.setBackgroundResource(R.drawable.bg_follow_done)
            btn.text = "已关注"
            btn.setTextColor(0xFF666666.toInt())
        } else {
            btn.setBackgroundResource(R.drawable.bg_follow_btn)
            btn.text = "关注"
            btn.setTextColor(0xFFFFFFFF.toInt())
        }
    }

    /** 切换当前播放页：暂停其他 → 播放当前 */
    fun switchTo(position: Int) {
        // While paused no players exist, so only the position is kept. resume() relies on it being
        // 0 or more to trigger a rebind.
        if (isPaused) {
            // 已暂停：只记录当前位置，不做任何播放操作
            currentPlaying = position
            return
        }
        currentPlaying = position
        // Only positions with a live player are touched. Rows bound later pick up their play state
        // from currentPlaying in onBindViewHolder.
        players.forEach { (idx, player) ->
            if (idx == position) {
                try { player.playWhenReady = true } catch (_: Exception) {}
            } else {
                try { player.playWhenReady = false } catch (_: Exception) {}
            }
        }
    }

    /** 更新指定位置的点赞状态 */
    fun updateLikeUI(position: Int, liked: Boolean, likeCount: Int) {
        if (position < 0 || position >= posts.size) return
        val post = posts[position]
        // The copy is stored back so a later bind and the like click handler see the new count and
        // state.
        posts[position] = post.copy(likeCount = likeCount, liked = liked)
        // This returns null for rows that are not currently laid out. Those rows then only show
        // the change on their next bind.
        val vh = recyclerView?.findViewHolderForAdapterPosition(position) as? VH
        if (vh != null) {
            vh.ivLike.setColorFilter(if (liked) 0xFFE53935.toInt() else 0xFFFFFFFF.toInt())
            vh.tvLikeCount.text = likeCount.toString()
        }
    }

    /** 根据 FollowCacheManager 刷新指定位置的关注按钮 UI */
    fun updateFollowUIAt(position: Int) {
        if (position < 0 || position >= posts.size) return
        val post = posts[position]
        // This reads the cache rather than the post, so it must run after FollowCacheManager has
        // been updated.
        val isFollowing = FollowCacheManager.isFollowing(post.authorId)
        val vh = recyclerView?.findViewHolderForAdapterPosition(position) as? VH
        if (vh != null) {
            updateFollowUI(vh.btnFollow, isFollowing)
        }
    }

    /** 更新指定位置的收藏状态 */
    fun updateCollectUI(position: Int, collected: Boolean) {
        if (position < 0 || position >= posts.size) return
        val post = posts[position]
        // As with likes, the stored copy keeps the star state correct on the next bind.
        posts[position] = post.copy(collected = collected)
        val vh = recyclerView?.findViewHolderForAdapterPosition(position) as? VH
        if (vh != null) {
            vh.ivCollect.setImageResource(
                if (collected) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off
            )
            vh.ivCollect.setColorFilter(
                if (collected) 0xFFFFC94A.toInt() else 0xFFFFFFFF.toInt()
            )
        }
    }

    /** 取消暂停状态，并在有当前播放页时重新绑定以恢复播放 */
    fun resume() {
        isPaused = false
        if (currentPlaying >= 0) {
            // After releaseAll, currentPlaying is -1. This rebind therefore happens only if
            // switchTo was called while paused; otherwise players are created as rows are next
            // bound.
            notifyDataSetChanged()
        }
    }

    /**
     * 释放所有播放器实例，并进入暂停状态。
     * 注意：调用本方法后，需调用 [resume] 才会重新创建播放器。
     */
    fun releaseAll() {
        // isPaused stays true until resume(), so any row bound in the meantime shows only the play
        // icon and creates no player.
        isPaused = true
        players.forEach { (_, p) ->
            try { p.stop(); p.release() } catch (_: Exception) {}
        }
        players.clear()
        // Clearing the position means resume() alone will not rebind until switchTo records a page
        // again.
        currentPlaying = -1
        // 断开所有可见 ViewHolder 的 PlayerView 绑定
        recyclerView?.let { rv ->
            val childCount = rv.childCount
            // Covers only the child views currently attached to the RecyclerView, clearing each
            // one's PlayerView reference to the released players.
            for (i in 0 until childCount) {
                val child = rv.getChildAt(i)
                child.findViewById<androidx.media3.ui.PlayerView>(R.id.player_view)?.player = null
            }
        }
    }

    /** 更新观看次数 */
    fun updateViewCount(position: Int, newCount: Int) {
        if (position < 0 || position >= posts.size) return
        val vh = recyclerView?.findViewHolderForAdapterPosition(position) as? VH
        // Only the visible text changes. The stored post keeps its old viewCount, so a later bind
        // shows post.viewCount.
        vh?.tvViewCount?.text = newCount.toString()
    }

    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        // When the holder no longer has a position (-1), no player is released from the map here
        // and only the view is unbound below.
        val pos = holder.bindingAdapterPosition
        if (pos >= 0) {
            players[pos]?.let { try { it.stop(); it.release() } catch (_: Exception) {} }
            players.remove(pos)
        }
        // 解绑 player
        holder.playerView.player = null
    }
}
