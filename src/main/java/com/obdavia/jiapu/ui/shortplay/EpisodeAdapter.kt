/*
 * Drives a paged list of short-play episodes in which each bound page can own one ExoPlayer,
 * stored in players under its adapter position. setData loads the episodes and the starting page.
 * onBindViewHolder then builds players only for the current page and its direct neighbours,
 * reading through a shared cache and starting from a supplied or saved offset. setCurrentPosition
 * moves playback by toggling playWhenReady and then rebinding every page, while onViewRecycled and
 * releaseAll free players. The paused flag, set by pauseAll and cleared by resumeCurrent, blocks
 * auto-start on all these paths, and currentSpeed applies to every player created later.
 */
package com.obdavia.jiapu.ui.shortplay

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.ShortPlayProgressStore
import com.obdavia.jiapu.util.VideoCacheManager

/**
 * onEpisodeEnded receives the position whose player reached STATE_ENDED, and onDoubleTapLike
 * receives the position that was double-tapped.
 */
class EpisodeAdapter(
    private val onEpisodeEnded: (Int) -> Unit,
    private val onDoubleTapLike: (Int) -> Unit
) : RecyclerView.Adapter<EpisodeAdapter.VH>() {

    // 每个 position 只维护一个 ExoPlayer
    private val players = mutableMapOf<Int, ExoPlayer>()
    private val data = mutableListOf<EpisodeItem>()
    /**
     * Index of the page that should play; pages within one position of it get prepared players on
     * bind.
     */
    private var currentPos = 0
    /**
     * Set when the current page binds or by setCurrentPosition, and cleared when that player is
     * recycled or when releaseAll runs.
     */
    var activePlayer: ExoPlayer? = null
    /**
     * startPositionMs takes priority over saved progress only for the episode whose episodeNo
     * equals startEpisodeNo, and only when it is positive.
     */
    private var startPositionMs: Long = 0L
    private var startEpisodeNo: Int = 1
    private var paused: Boolean = false       // 页面暂停标记：为 true 时不自动起播
    private var currentSpeed: Float = 1.0f    // 当前倍速：新切换的播放器使用这个值
    /**
     * Called right after the current page's player is created and registered, so a host can attach
     * controls to it.
     */
    var onPlayerReady: ((ExoPlayer) -> Unit)? = null
    // 记录所有 ViewHolder，用于直接操作心形动画
    private val viewHolders = mutableMapOf<Int, VH>()

    /**
     * Replaces every item and the target page, then notifyDataSetChanged forces a full rebind;
     * each rebound position releases its old player in onBindViewHolder before a new one is built.
     */
    fun setData(list: List<EpisodeItem>, current: Int, startEpNo: Int, startPos: Long) {
        data.clear()
        data.addAll(list)
        currentPos = current
        startEpisodeNo = startEpNo
        startPositionMs = startPos
        notifyDataSetChanged()
    }

    fun setSpeed(speed: Float) {
        currentSpeed = speed
        // 同步应用到所有已创建的播放器
        players.values.forEach {
            // Each call is guarded on its own, so one failing player does not stop the speed from
            // reaching the rest.
            try { it.setPlaybackSpeed(speed) } catch (_: Exception) {}
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_short_play_episode, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        if (position < 0 || position >= data.size) return
        val item = data[position]

        // Kept so playHeartAt can find the holder by position; the entry is dropped when the
        // holder is recycled.
        viewHolders[position] = holder

        // 如果该 position 已有 player，先清理
        players[position]?.let {
            try {
                it.stop()
                it.release()
            } catch (e: Exception) {}
            players.remove(position)
        }
        
        // 清空旧绑定
        holder.playerView.player = null

        // 设置手势监听
        val gestureDetector = GestureDetector(holder.itemView.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                onDoubleTapLike(position)
                return true
            }

            // GestureDetector fires this only after ruling out a double tap, so a double tap likes
            // without also toggling playback.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // 单击：暂停/播放
                players[position]?.let { player ->
                    if (player.isPlaying) {
                        player.pause()
                        holder.ivPlayIcon.visibility = android.view.View.VISIBLE
                    } else {
                        player.play()
                        holder.ivPlayIcon.visibility = android.view.View.GONE
                    }
                }
                return true
            }
        })

        // Returning true consumes every touch on the player view, so the gesture detector alone
        // decides what a tap does.
        holder.playerView.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }

        // 只为当前位置及其相邻位置创建播放器
        val playWindow = 1 // 上下看一集
        // Example: with currentPos 5, positions 4, 5 and 6 get players; position 7 binds its view
        // with no player, so its single tap does nothing.
        if (Math.abs(position - currentPos) <= playWindow) {
            // 规范化视频 URL
            val videoUrl = ImageUrlHelper.fix(item.videoUrl)

            // 所有播放器使用共享 SimpleCache，命中本地缓存直接读，未命中边播边写
            val player = try {
                // DefaultDataSource serves as the upstream that the cache reads from on a miss.
                val httpFactory = DefaultDataSource.Factory(holder.itemView.context)
                // FLAG_IGNORE_CACHE_ON_ERROR sends the request to upstream instead of failing when
                // a cache read errors.
                val cacheFactory = CacheDataSource.Factory()
                    .setCache(VideoCacheManager.getCache())
                    .setUpstreamDataSourceFactory(httpFactory)
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                val mediaSourceFactory = DefaultMediaSourceFactory(cacheFactory)
                ExoPlayer.Builder(
                    holder.itemView.context,
                    buildRenderersFactory(holder.itemView.context)
                )
                    .setMediaSourceFactory(mediaSourceFactory)
                    .build()
            } catch (e: Exception) {
                // These fallback builders leave out the cached media source factory, so they
                // stream without the cache; the last one also leaves out decoder fallback.
                try {
                    // 带解码器回退/渲染器的备用路径
                    ExoPlayer.Builder(
                        holder.itemView.context,
                        buildRenderersFactory(holder.itemView.context)
                    ).build()
                } catch (_: Exception) {
                    ExoPlayer.Builder(holder.itemView.context).build()
                }
            }

            holder.playerView.player = player

            // 读取保存的该集进度；若是起始集优先用传入的 startPositionMs
            val savedMs = ShortPlayProgressStore.get(holder.itemView.context, item.videoUrl, item.episodeNo)
            // Example: startEpisodeNo 3 with startPositionMs 42000 starts episode 3 at 42 s even
            // if 10 s was saved; episode 4 with 15000 saved starts at 15 s; no saved value starts
            // at 0.
            val targetStart = when {
                item.episodeNo == startEpisodeNo && startPositionMs > 0L -> startPositionMs
                savedMs > 0L -> savedMs
                else -> 0L
            }

            // The start offset travels with the media item, so playback begins there without a
            // separate seek.
            player.setMediaItem(MediaItem.fromUri(videoUrl), targetStart)
            player.prepare()
            player.repeatMode = Player.REPEAT_MODE_OFF
            // 按当前倍速起播
            player.setPlaybackSpeed(currentSpeed)

            // Limits the near-end check to the first READY state, so later buffering or user seeks
            // do not trigger it again.
            var restartChecked = false
            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED) {
                        onEpisodeEnded(position)
                    }
                    // 续播位置距结尾不足 2 秒时，从头开始播放
                    if (playbackState == Player.STATE_READY && targetStart > 0L && !restartChecked) {
                        restartChecked = true
                        val dur = player.duration
                        // dur > 0 skips the check while the duration is unknown. Example: duration
                        // 60000 and targetStart 58500 exceed 58000, so playback restarts at 0;
                        // targetStart 57000 is kept.
                        if (dur > 0 && targetStart > dur - 2000) {
                            player.seekTo(0)
                        }
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    // 4001..4009：解码相关错误，给出清晰提示
                    if (error.errorCode in 4001 until 4010) {
                        showDecodeFailedDialog(holder.itemView.context, videoUrl)
                    } else {
                        Toast.makeText(
                            holder.itemView.context,
                            "播放失败：${error.errorCodeName}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            })

            // 只给当前位置起播，其他預備位置不播
            if (position == currentPos) {
                // A current page bound while paused stays prepared but silent until resumeCurrent
                // or setCurrentPosition sets playWhenReady.
                if (!paused) player.playWhenReady = true
            } else {
                player.playWhenReady = false
            }
            // Registered before onPlayerReady runs, so getCurrentPlayer and allPlayers already
            // return this player inside the callback.
            players[position] = player

            // 通知当前播放器已就绪
            if (position == currentPos) {
                activePlayer = player
                onPlayerReady?.invoke(player)
            }
        }
    }

    /**
     * 构建 RenderersFactory：
     * - 启用解码器回退
     * - 失败时使用默认配置
     */
    private fun buildRenderersFactory(context: Context): DefaultRenderersFactory {
        return try {
            // Decoder fallback lets a renderer try another decoder when the preferred one fails to
            // initialise.
            DefaultRenderersFactory(context)
                .setEnableDecoderFallback(true)
        } catch (_: Throwable) {
            DefaultRenderersFactory(context)
        }
    }

    /** 解码失败：弹友好提示，并给出“用系统播放器打开”备用入口 */
    private fun showDecodeFailedDialog(context: Context, url: String) {
        try {
            // 从 Context 向上找到承载它的 Activity
            var ctx: Context? = context
            var activity: Activity? = null
            // Unwraps ContextWrapper layers until an Activity turns up; a context chain with no
            // Activity ends with null.
            while (ctx != null) {
                if (ctx is Activity) { activity = ctx; break }
                ctx = (ctx as? ContextWrapper)?.baseContext
            }
            // A dialog needs a live Activity window, so nothing is shown otherwise.
            if (activity == null || activity.isFinishing || activity.isDestroyed) return
            AlertDialog.Builder(activity)
                .setTitle("无法播放这个视频")
                .setMessage("这台手机的解码器不支持该视频的编码格式。\n\n可以试试用系统播放器打开。")
                .setPositiveButton("用系统播放器") { _, _ ->
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        // setDataAndType sets the URI again together with a video MIME type, so
                        // apps that handle video match the intent.
                        intent.setDataAndType(Uri.parse(url), "video/*")
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        // startActivity throws when no installed app handles the intent, which
                        // lands here.
                        Toast.makeText(activity, "没有可用的视频播放器", Toast.LENGTH_SHORT).show()
                    }
                }
                .setNegativeButton("知道了", null)
                .show()
        } catch (_: Exception) {}
    }

    override fun getItemCount(): Int = data.size

    /**
     * If no player exists yet at pos, activePlayer keeps its old value until the rebind below
     * builds one and sets it.
     */
    fun setCurrentPosition(pos: Int) {
        currentPos = pos
        players[pos]?.let {
            activePlayer = it
        }
        // 切换可见项：当前集恢复播放，其他集暂停并重置到开头
        // 只通过 playWhenReady 控制，不调 stop/play
        val keys = players.keys.toList()
        // Iterates over a copied key list, so the loop sees a fixed set of positions.
        for (key in keys) {
            val p = players[key] ?: continue
            try {
                if (key == pos) {
                    if (!paused) {
                        p.playWhenReady = true
                    }
                } else {
                    p.playWhenReady = false
                    p.seekTo(0)
                }
            } catch (_: Exception) {}
        }
        // 刷新绑定，按新位置创建/释放播放器
        notifyDataSetChanged()
    }

    /**
     * Prefers activePlayer, falls back to the player registered at currentPos, and returns null
     * when neither exists.
     */
    fun getCurrentPlayer(): ExoPlayer? = activePlayer ?: players[currentPos]

    /** 暴露全部播放器 */
    fun allPlayers(): Collection<ExoPlayer> = players.values

    /** 双击心形：直接调用 holder 上的动画 */
    fun playHeartAt(position: Int) {
        // Does nothing when no holder is recorded for that position.
        viewHolders[position]?.let { vh ->
            vh.showHeartAnimation()
        }
    }

    /** 暂停所有播放器并标记为暂停，保持引用以便再次起播 */
    fun pauseAll() {
        // The flag also keeps setCurrentPosition and a freshly bound current page from starting
        // playback.
        paused = true
        players.values.forEach { try { it.pause() } catch (_: Exception) {} }
    }

    /** 取消暂停标记并恢复当前位置的播放 */
    fun resumeCurrent() {
        // Only the current page restarts; neighbouring players stay prepared and paused.
        paused = false
        players[currentPos]?.let {
            try { it.playWhenReady = true } catch (_: Exception) {}
        }
    }

    /** 彻底释放所有播放器，回收解码器资源 */
    fun releaseAll() {
        players.values.forEach {
            try {
                it.stop()
                it.release()
            } catch (_: Exception) {}
        }
        // With the map empty, setSpeed, pauseAll and resumeCurrent reach no player until the next
        // bind creates one.
        players.clear()
        activePlayer = null
    }

    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)

        // When NO_POSITION, the position is looked up from the bound player; -1 remains if none matches.
        val pos = holder.bindingAdapterPosition.takeIf { it >= 0 }
            ?: players.entries.firstOrNull { it.value == holder.playerView.player }?.key ?: -1
        if (pos >= 0 && players[pos] != null && players[pos] == activePlayer) {
            // activePlayer is cleared because its player is released below.
            activePlayer = null
        }

        // When pos is -1 the map is left untouched and only the view is detached below.
        if (pos >= 0) {
            viewHolders.remove(pos)
            players[pos]?.let {
                try {
                    it.stop()
                    it.release()
                } catch (e: Exception) {}
            }
            players.remove(pos)
        }

        holder.playerView.player = null
    }

    /**
     * Looks up the player surface, the paused-state icon and the double-tap heart from the episode
     * page layout.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val playerView: PlayerView = v.findViewById(R.id.player_view)
        val ivPlayIcon: android.widget.ImageView = v.findViewById(R.id.iv_play_icon)
        val ivHeart: android.widget.ImageView = v.findViewById(R.id.iv_double_tap_heart)

        /**
         * Grows the heart from 0 to 1.3x in 180 ms, then shrinks it to 1x while fading it out over
         * 400 ms and hides it. Scale and alpha are reset first, so a repeated tap restarts the
         * animation from the beginning.
         */
        fun showHeartAnimation() {
            ivHeart.visibility = android.view.View.VISIBLE
            ivHeart.scaleX = 0f
            ivHeart.scaleY = 0f
            ivHeart.alpha = 1f

            ivHeart.animate()
                .scaleX(1.3f)
                .scaleY(1.3f)
                .setDuration(180)
                .withEndAction {
                    ivHeart.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .alpha(0f)
                        .setDuration(400)
                        .withEndAction {
                            ivHeart.visibility = android.view.View.GONE
                        }
                        .start()
                }
                .start()
        }
    }
}
