/*
 * Feeds a RecyclerView with a list of posts, choosing one of four row layouts per post from its
 * type field and the isVideoGrid flag. The rows live in a private mutable list: submit replaces it
 * through a DiffUtil pass, append adds a page at the end, and updateStats patches one post's
 * counters and flags in place, each sending the matching change notification. Binding routes each
 * holder to a per-layout method; the image-text, video and surname rows share the footer and
 * like/collect helpers, while the video-grid row binds its own reduced footer. User actions leave
 * only through the constructor callbacks, and delete, edit and collect controls are hidden when
 * their callback is null. Cover heights come from screen metrics and image aspect ratios, and
 * every image load is capped at THUMB_SIZE.
 */
package com.obdavia.jiapu.ui.discovery

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.obdavia.jiapu.R
import com.obdavia.jiapu.util.AvatarBadgeHelper
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.MyApp

/**
 * When currentUserId is zero or negative, every row may show delete and edit; when positive, only
 * rows whose authorId matches. enableLikeCollect false leaves the like and collect icons visible
 * but not clickable.
 */
class PostAdapter(
    private val onClick: (PostItem) -> Unit,
    private val onLikeClick: (PostItem) -> Unit,
    private val onCollectClick: ((PostItem) -> Unit)? = null,
    private val onDeleteClick: ((PostItem) -> Unit)? = null,
    private val onEditClick: ((PostItem) -> Unit)? = null,
    private val currentUserId: Long = 0L,
    private val enableLikeCollect: Boolean = true
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read in getItemViewType only, and setting it sends no notification, so rows already on
     * screen keep their holder type until they are rebound or recreated.
     */
    var isVideoGrid = false

    /**
     * Owned by the adapter; the list passed to submit or append is copied in, not kept, so later
     * changes to the caller's list have no effect here.
     */
    private val data = mutableListOf<PostItem>()

    /**
     * Runs DiffUtil synchronously on the calling thread. Example: old ids [1,2] and new ids [2,3]
     * dispatch a removal of 1 and an insertion of 3, while 2 is rebound only if its equals check
     * fails.
     */
    fun submit(newList: List<PostItem>) {
        // Snapshot is needed because data is cleared and refilled before dispatch, while the
        // callback must still read the old rows.
        val old = data.toList()
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = newList.size
            override fun areItemsTheSame(o: Int, n: Int) = old[o].id == newList[n].id
            override fun areContentsTheSame(o: Int, n: Int) = old[o] == newList[n]
        })
        data.clear()
        data.addAll(newList)
        // Dispatch must come after data holds the new list, since the resulting notifications make
        // RecyclerView read getItemCount and bind from data.
        diff.dispatchUpdatesTo(this)
    }

    /**
     * Adds rows with no id check, so a page that repeats ids already present shows them twice; an
     * empty list notifies a range of zero.
     */
    fun append(newList: List<PostItem>) {
        val startPos = data.size
        data.addAll(newList)
        notifyItemRangeInserted(startPos, newList.size)
    }

    /**
     * A negative count or a null flag means keep the current value, so callers can change one
     * field alone. Only the first row with a matching id is touched, and an unknown id does
     * nothing.
     */
    fun updateStats(
        postId: Long,
        commentCount: Int = -1,
        likeCount: Int = -1,
        collected: Boolean? = null,
        liked: Boolean? = null
    ) {
        val pos = data.indexOfFirst { it.id == postId }
        if (pos >= 0) {
            val item = data[pos]
            val newComment = when {
                commentCount >= 0 -> commentCount
                else -> item.commentCount
            }
            val newLike = when {
                likeCount >= 0 -> likeCount
                else -> item.likeCount
            }
            val newCollected = collected ?: item.collected
            val newLiked = liked ?: item.liked
            // Skipping unchanged items avoids a needless rebind. Example: a row with likeCount 4
            // and liked false, called with likeCount 5 and liked true, becomes a copy with 5 and
            // true, followed by notifyItemChanged at its position.
            if (newComment != item.commentCount ||
                newLike != item.likeCount ||
                newCollected != item.collected ||
                newLiked != item.liked
            ) {
                data[pos] = item.copy(
                    commentCount = newComment,
                    likeCount = newLike,
                    collected = newCollected,
                    liked = newLiked
                )
                notifyItemChanged(pos)
            }
        }
    }

    /**
     * Type 2 maps to one of the two video layouts, type 3 to the surname layout, and any other
     * value, including unknown ones, to image-text.
     */
    override fun getItemViewType(position: Int) = when (data[position].type) {
        2 -> if (isVideoGrid) TYPE_VIDEO_GRID else TYPE_VIDEO
        3 -> TYPE_SURNAME
        else -> TYPE_IMAGE_TEXT
    }

    /**
     * Any view type not matched falls back to the image-text layout, so the else branch also
     * covers TYPE_IMAGE_TEXT.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_VIDEO -> VideoVH(inflater.inflate(R.layout.item_post_video, parent, false))
            TYPE_VIDEO_GRID -> VideoGridVH(inflater.inflate(R.layout.item_post_video_grid, parent, false))
            TYPE_SURNAME -> SurnameVH(inflater.inflate(R.layout.item_post_surname, parent, false))
            else -> ImageTextVH(inflater.inflate(R.layout.item_post_image_text, parent, false))
        }
    }

    /**
     * Dispatches on the holder's class rather than on the view type, so each holder is always
     * bound with its own bind method.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = data[position]
        when (holder) {
            is ImageTextVH -> bindImageText(holder, item)
            is VideoVH -> bindVideo(holder, item)
            is VideoGridVH -> bindVideoGrid(holder, item)
            is SurnameVH -> bindSurname(holder, item)
        }
    }

    override fun getItemCount() = data.size

    /**
     * Holders are recycled, so both branches set visibility and the listener, ensuring a button
     * shown for one post cannot leak a stale click target to another.
     */
    private fun setupDeleteButton(ivDelete: TextView, item: PostItem) {
        val canDelete = currentUserId <= 0 || item.authorId == currentUserId
        if (onDeleteClick != null && canDelete) {
            ivDelete.visibility = View.VISIBLE
            ivDelete.setOnClickListener {
                onDeleteClick.invoke(item)
            }
        } else {
            ivDelete.visibility = View.GONE
            ivDelete.setOnClickListener(null)
        }
    }

    private fun setupEditButton(ivEdit: TextView, item: PostItem) {
        val canEdit = currentUserId <= 0 || item.authorId == currentUserId
        if (onEditClick != null && canEdit) {
            ivEdit.visibility = View.VISIBLE
            ivEdit.setOnClickListener {
                onEditClick.invoke(item)
            }
        } else {
            ivEdit.visibility = View.GONE
            ivEdit.setOnClickListener(null)
        }
    }

    /**
     * Shared by the image-text, video and surname rows. A zero or negative likeCount shows as "0".
     */
    private fun bindLikeAndCollect(
        ivLike: ImageView,
        tvLikeCount: TextView?,
        ivCollect: ImageView,
        item: PostItem
    ) {
        ivLike.setImageResource(R.drawable.ic_thumb_up)
        ivLike.setColorFilter(
            if (item.liked) 0xffe53935.toInt() else 0xff999999.toInt()
        )
        tvLikeCount?.text = if (item.likeCount > 0) item.likeCount.toString() else "0"

        if (enableLikeCollect) {
            ivLike.setOnClickListener { onLikeClick(item) }
        } else {
            // The order matters: Android's setOnClickListener marks a view clickable even when
            // given null, so isClickable must be cleared afterwards.
            ivLike.setOnClickListener(null)
            ivLike.isClickable = false
        }

        ivCollect.setImageResource(
            if (item.collected) android.R.drawable.btn_star_big_on
            else android.R.drawable.btn_star_big_off
        )
        ivCollect.setColorFilter(
            if (item.collected) 0xffffc94a.toInt() else 0xff999999.toInt()
        )

        // With no collect callback the star is hidden entirely, whatever enableLikeCollect says.
        if (onCollectClick != null) {
            ivCollect.visibility = View.VISIBLE
            if (enableLikeCollect) {
                ivCollect.setOnClickListener { onCollectClick.invoke(item) }
            } else {
                ivCollect.setOnClickListener(null)
                ivCollect.isClickable = false
            }
        } else {
            ivCollect.visibility = View.GONE
        }
    }

    private fun bindImageText(h: ImageTextVH, item: PostItem) {
        h.tvTitle.text = item.title

        setupDeleteButton(h.ivDelete, item)
        setupEditButton(h.ivEdit, item)

        bindCommonFooter(h.flAuthorAvatar, h.tvAuthorName, h.tvTime, h.tvViewCount, h.tvCommentCount, item)
        bindLikeAndCollect(h.ivLike, h.tvLikeCount, h.ivCollect, item)
        renderImages(h.glImages, item.images)

        h.itemView.setOnClickListener { onClick(item) }
    }

    /**
     * The video box height follows the cover's aspect ratio, defaulting to 16:9 when either
     * dimension is missing or not positive.
     */
    private fun bindVideo(h: VideoVH, item: PostItem) {
        h.tvTitle.text = item.title

        setupDeleteButton(h.ivDelete, item)
        setupEditButton(h.ivEdit, item)

        bindCommonFooter(h.flAuthorAvatar, h.tvAuthorName, h.tvTime, h.tvViewCount, h.tvCommentCount, item)
        bindLikeAndCollect(h.ivLike, h.tvLikeCount, h.ivCollect, item)

        val ctx = h.itemView.context
        val dm = ctx.resources.displayMetrics
        val cardPadding = 48f * dm.density
        // Example at 1080 px wide and density 3: padding is 144, availW 936, and 16:9 gives 526,
        // which lies within the 360..1020 clamp. A 1080x1920 cover would want 1664 and is capped
        // at 1020.
        val availW = (dm.widthPixels - cardPadding).toInt().coerceAtLeast(1)
        val ratioW = if (item.coverWidth > 0) item.coverWidth else 16
        val ratioH = if (item.coverHeight > 0) item.coverHeight else 9
        val wantH = (availW.toFloat() * ratioH / ratioW).toInt()
        val finalH = wantH.coerceIn((120f * dm.density).toInt(), (340f * dm.density).toInt())

        val lp = h.flVideoBox.layoutParams
        lp.height = finalH
        // Reassigning layoutParams makes the new height take effect on a recycled box that may
        // still hold a previous row's height.
        h.flVideoBox.layoutParams = lp
        h.flVideoBox.requestLayout()

        if (item.coverUrl.isNotEmpty()) {
            Glide.with(h.itemView.context)
                .load(ImageUrlHelper.thumb(item.coverUrl, 720))
                .override(THUMB_SIZE, THUMB_SIZE)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .centerCrop()
                .into(h.ivCover)
        } else {
            // Clearing cancels any pending load from the holder's previous row, so an old cover
            // cannot land after the placeholder is set.
            Glide.with(h.itemView.context).clear(h.ivCover)
            h.ivCover.setImageResource(android.R.drawable.ic_menu_gallery)
        }

        h.itemView.setOnClickListener { onClick(item) }
    }

    /**
     * Prefers the automatic cover and its own size, falling back to the plain cover; the 3:4
     * default applies when the chosen source lacks a positive width or height, never mixing
     * dimensions from the other source.
     */
    private fun bindVideoGrid(h: VideoGridVH, item: PostItem) {
        val ctx = h.itemView.context
        val screenW = ctx.resources.displayMetrics.widthPixels
        val dp = ctx.resources.displayMetrics.density
        val cardPad = (12f * dp * 2)
        val colW = (screenW - cardPad) / 2f
        val autoCover = item.autoCoverUrl
        val hasAutoCover = autoCover.isNotEmpty()
        val coverUrl = if (hasAutoCover) autoCover else item.coverUrl
        val ratioW = if (hasAutoCover && item.autoCoverWidth > 0) item.autoCoverWidth else if (!hasAutoCover && item.coverWidth > 0) item.coverWidth else 3
        val ratioH = if (hasAutoCover && item.autoCoverHeight > 0) item.autoCoverHeight else if (!hasAutoCover && item.coverHeight > 0) item.coverHeight else 4
        // Example at 1080 px wide and density 3: cardPad 72, colW 504, 3:4 gives 672, the bounds
        // are 540 and 1108.8, so 672 stays. A 16:9 cover gives 283.5 and is raised to 540. Because
        // the max check runs last, maxH wins if minH ever exceeds it.
        var targetH = (colW * ratioH / ratioW)
        val minH = 180f * dp
        val maxH = colW * 2.2f
        if (targetH < minH) targetH = minH
        if (targetH > maxH) targetH = maxH
        h.ivCover.layoutParams = h.ivCover.layoutParams.apply { height = targetH.toInt() }
        h.tvTitle.text = item.title.ifEmpty { "无标题" }
        setupDeleteButton(h.ivDelete, item)
        setupEditButton(h.ivEdit, item)

        if (coverUrl.isNotEmpty()) {
            GlideSafe.of(ctx)
                .load(ImageUrlHelper.thumb(coverUrl, 720))
                .override(THUMB_SIZE, THUMB_SIZE)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .centerCrop()
                .into(h.ivCover)
        } else {
            GlideSafe.of(ctx).clear(h.ivCover)
            h.ivCover.setImageResource(android.R.drawable.ic_menu_gallery)
        }

        // This layout has no time or comment-count views, so the footer is bound inline rather
        // than through bindCommonFooter; unlike bindLikeAndCollect, a negative likeCount is shown
        // as is.
        AvatarBadgeHelper.applySmall(h.flAuthorAvatar, item.authorAvatar, item.authorLevel, item.authorSurname)
        h.tvAuthorName.text = item.authorName
        h.tvViewCount.text = item.viewCount.toString()

        h.ivLike.setImageResource(R.drawable.ic_thumb_up)
        h.ivLike.setColorFilter(if (item.liked) 0xffe53935.toInt() else 0xff999999.toInt())
        h.tvLikeCount.text = item.likeCount.toString()
        if (enableLikeCollect) {
            h.ivLike.setOnClickListener { onLikeClick(item) }
        } else {
            h.ivLike.setOnClickListener(null)
            h.ivLike.isClickable = false
        }

        h.ivCollect.setImageResource(
            if (item.collected) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off
        )
        h.ivCollect.setColorFilter(if (item.collected) 0xffffc94a.toInt() else 0xff999999.toInt())
        if (onCollectClick != null) {
            h.ivCollect.visibility = View.VISIBLE
            if (enableLikeCollect) {
                h.ivCollect.setOnClickListener { onCollectClick.invoke(item) }
            } else {
                h.ivCollect.setOnClickListener(null)
                h.ivCollect.isClickable = false
            }
        } else h.ivCollect.visibility = View.GONE

        h.itemView.setOnClickListener { onClick(item) }
    }

    private fun bindSurname(h: SurnameVH, item: PostItem) {
        h.tvTitle.text = item.title

        setupDeleteButton(h.ivDelete, item)
        setupEditButton(h.ivEdit, item)

        // Builds a plain-text preview. The order matters: inline image blocks and upload paths are
        // removed before tag stripping, and entities are decoded only after tags are gone, so
        // decoded angle brackets are not stripped again. Example: "【X】\n#tag hello<br>world" loses
        // the bracket prefix, then "#tag ", then the break becomes a space, giving "hello world".
        val clean = item.content
            .replace(Regex("\\[img\\].*?\\[/img\\]"), " ")
            .replace("[img]", " ")
            .replace("[/img]", " ")
            .replace(Regex("/uploads/[a-zA-Z0-9_\\-./]+?\\.(?:jpg|jpeg|png|gif|webp|bmp)", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("^【.+?】\\s*\\n?"), "")  // 移除【姓】前缀，避免在预览中出现

            .replace(Regex("^#[^\\s]+\\s*|@[^\\s]+\\s*|\\[[^\\]]+\\]\\s*"), "")
            .replace(Regex("(?is)<\\s*img[^>]*>"), " ")
            .replace(Regex("(?is)<br\\s*/?>"), " ")
            .replace(Regex("(?is)<[^>]*>"), " ")
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace(Regex("\\s+"), " ")
            .trim()

        if (clean.isEmpty()) {
            h.tvContent.visibility = View.GONE
        } else {
            h.tvContent.visibility = View.VISIBLE
            h.tvContent.text = clean
        }

        // The thumbnail falls back in three steps: the first entry in images, then the first
        // inline image URL in the raw content, then the first character of the title in a large
        // text view, or a fixed fallback text when the title is empty.
        if (item.images.isNotEmpty()) {
            h.ivThumb.visibility = View.VISIBLE
            h.tvSurnameBig.visibility = View.GONE

            Glide.with(h.itemView.context)
                .load(ImageUrlHelper.thumb(item.images[0], 240))
                .override(THUMB_SIZE, THUMB_SIZE)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .into(h.ivThumb)
        } else {
            // Searches the raw content, not the cleaned text, because cleaning has already removed
            // the image blocks.
            val inlineCover = Regex("\\[img\\](.*?)\\[/img\\]")
                .find(item.content)?.groupValues?.get(1)
            if (!inlineCover.isNullOrEmpty()) {
                h.ivThumb.visibility = View.VISIBLE
                h.tvSurnameBig.visibility = View.GONE
                Glide.with(h.itemView.context)
                    .load(ImageUrlHelper.thumb(inlineCover, 240))
                    .override(THUMB_SIZE, THUMB_SIZE)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .into(h.ivThumb)
            } else {
                h.ivThumb.visibility = View.GONE
                h.tvSurnameBig.visibility = View.VISIBLE
                h.tvSurnameBig.text = item.title.take(1).ifEmpty { "姓" }
            }
        }

        bindCommonFooter(h.flAuthorAvatar, h.tvAuthorName, h.tvTime, h.tvViewCount, h.tvCommentCount, item)
        bindLikeAndCollect(h.ivLike, h.tvLikeCount, h.ivCollect, item)

        h.itemView.setOnClickListener { onClick(item) }
    }

    /**
     * Used by the image-text, video and surname rows. createdAt is shown exactly as stored, and a
     * zero or negative comment count shows as "0".
     */
    private fun bindCommonFooter(
        flAuthorAvatar: FrameLayout,
        tvAuthorName: TextView,
        tvTime: TextView,
        tvViewCount: TextView,
        tvCommentCount: TextView,
        item: PostItem
    ) {
        AvatarBadgeHelper.applySmall(
            container = flAuthorAvatar,
            avatarUrl = item.authorAvatar,
            level = item.authorLevel,
            surname = item.authorSurname
        )

        tvAuthorName.text = item.authorName
        tvTime.text = item.createdAt
        tvViewCount.text = item.viewCount.toString()

        tvCommentCount.text = if (item.commentCount > 0) {
            item.commentCount.toString()
        } else {
            "0"
        }
    }

    /**
     * Rebuilds the grid on every bind, creating one new ImageView per URL, so recycled rows never
     * keep another post's cells. An empty list hides the grid.
     */
    private fun renderImages(grid: GridLayout, urls: List<String>) {
        grid.removeAllViews()
        if (urls.isEmpty()) {
            grid.visibility = View.GONE
            return
        }
        grid.visibility = View.VISIBLE
        val ctx = grid.context
        val dp = ctx.resources.displayMetrics.density
        // Example at 1080 px wide and density 3: the 64 dp inset is 192 px, leaving 888, so each
        // square cell is 296 px. The 3 px margins are raw pixels, not scaled by density.
        val total = (ctx.resources.displayMetrics.widthPixels - (16f + 16f + 16f + 16f) * dp)
        val cellPx = (total / 3f).toInt()

        for (u in urls) {
            val iv = android.widget.ImageView(ctx).apply {
                layoutParams = GridLayout.LayoutParams().apply {
                    width = cellPx
                    height = cellPx
                    setMargins(3, 3, 3, 3)
                }
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            }
            GlideSafe.of(ctx)
                .load(ImageUrlHelper.thumb(u, 300))
                .override(THUMB_SIZE, THUMB_SIZE)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .into(iv)
            grid.addView(iv)
        }
    }

    companion object {
        const val TYPE_IMAGE_TEXT = 1
        const val TYPE_VIDEO = 2
        const val TYPE_SURNAME = 3
        const val TYPE_VIDEO_GRID = 4

        /**
         * Computed once, on first access, from the application's display: half the screen width,
         * never below 320. Example: 1080 px gives 540, while 600 px gives 320. Later changes in
         * screen width do not update it.
         */
        val THUMB_SIZE by lazy {
            val m = MyApp.context.resources.displayMetrics
            (m.widthPixels / 2).coerceAtLeast(320)
        }
    }

    /**
     * Holders look up their views once at creation, so binding does no view lookups.
     */
    class ImageTextVH(v: View) : RecyclerView.ViewHolder(v) {
        val tvTitle: TextView = v.findViewById(R.id.tv_title)
        val ivDelete: TextView = v.findViewById(R.id.iv_delete)
        val ivEdit: TextView = v.findViewById(R.id.iv_edit)
        val glImages: GridLayout = v.findViewById(R.id.gl_images)
        val flAuthorAvatar: FrameLayout = v.findViewById(R.id.fl_author_avatar)
        val tvAuthorName: TextView = v.findViewById(R.id.tv_author_name)
        val tvTime: TextView = v.findViewById(R.id.tv_time)
        val tvViewCount: TextView = v.findViewById(R.id.tv_view_count)
        val ivLike: ImageView = v.findViewById(R.id.iv_like)
        val tvLikeCount: TextView = v.findViewById(R.id.tv_like_count)
        val ivCollect: ImageView = v.findViewById(R.id.iv_collect)
        val tvCommentCount: TextView = v.findViewById(R.id.tv_comment_count)
    }

    class VideoVH(v: View) : RecyclerView.ViewHolder(v) {
        val tvTitle: TextView = v.findViewById(R.id.tv_title)
        val ivDelete: TextView = v.findViewById(R.id.iv_delete)
        val ivEdit: TextView = v.findViewById(R.id.iv_edit)
        val flVideoBox: FrameLayout = v.findViewById(R.id.fl_video_box)
        val ivCover: ImageView = v.findViewById(R.id.iv_cover)
        val flAuthorAvatar: FrameLayout = v.findViewById(R.id.fl_author_avatar)
        val tvAuthorName: TextView = v.findViewById(R.id.tv_author_name)
        val tvTime: TextView = v.findViewById(R.id.tv_time)
        val tvViewCount: TextView = v.findViewById(R.id.tv_view_count)
        val ivLike: ImageView = v.findViewById(R.id.iv_like)
        val tvLikeCount: TextView = v.findViewById(R.id.tv_like_count)
        val ivCollect: ImageView = v.findViewById(R.id.iv_collect)
        val tvCommentCount: TextView = v.findViewById(R.id.tv_comment_count)
    }

    /**
     * Has no time or comment-count views, which is why bindVideoGrid cannot use bindCommonFooter.
     */
    class VideoGridVH(v: View) : RecyclerView.ViewHolder(v) {
        val ivCover: ImageView = v.findViewById(R.id.iv_cover)
        val tvTitle: TextView = v.findViewById(R.id.tv_title)
        val ivDelete: TextView = v.findViewById(R.id.iv_delete)
        val ivEdit: TextView = v.findViewById(R.id.iv_edit)
        val flAuthorAvatar: FrameLayout = v.findViewById(R.id.fl_author_avatar)
        val tvAuthorName: TextView = v.findViewById(R.id.tv_author_name)
        val tvViewCount: TextView = v.findViewById(R.id.tv_view_count)
        val ivLike: ImageView = v.findViewById(R.id.iv_like)
        val tvLikeCount: TextView = v.findViewById(R.id.tv_like_count)
        val ivCollect: ImageView = v.findViewById(R.id.iv_collect)
    }

    class SurnameVH(v: View) : RecyclerView.ViewHolder(v) {
        val tvTitle: TextView = v.findViewById(R.id.tv_title)
        val ivDelete: TextView = v.findViewById(R.id.iv_delete)
        val ivEdit: TextView = v.findViewById(R.id.iv_edit)
        val ivThumb: ImageView = v.findViewById(R.id.iv_thumb)
        val tvSurnameBig: TextView = v.findViewById(R.id.tv_surname_big)
        val tvContent: TextView = v.findViewById(R.id.tv_content)
        val flAuthorAvatar: FrameLayout = v.findViewById(R.id.fl_author_avatar)
        val tvAuthorName: TextView = v.findViewById(R.id.tv_author_name)
        val tvTime: TextView = v.findViewById(R.id.tv_time)
        val tvViewCount: TextView = v.findViewById(R.id.tv_view_count)
        val ivLike: ImageView = v.findViewById(R.id.iv_like)
        val tvLikeCount: TextView = v.findViewById(R.id.tv_like_count)
        val ivCollect: ImageView = v.findViewById(R.id.iv_collect)
        val tvCommentCount: TextView = v.findViewById(R.id.tv_comment_count)
    }
}
