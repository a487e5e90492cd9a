/*
 * Builds member avatars inside a caller's FrameLayout. Each public entry point wipes the
 * container, adds an ImageView filled by loadAvatar, then adds a gold rounded bar holding an
 * optional tier icon from pickIconRes plus the surname followed by 氏. applyFull draws a large
 * avatar inside a gold ring, with the bar at the container's bottom. applySmall sizes the avatar
 * from the container's own layout params, so those params must be set before it runs; applyComment
 * sets them first and then delegates to applySmall with a reserved bottom strip. No state is kept
 * between calls, and the views are rebuilt each time.
 */
package com.obdavia.jiapu.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.obdavia.jiapu.R

/**
 * 头像叠加徽章：在头像上叠加会员等级图标 + 姓氏文字
 *
 * 每次调用都会清空传入的 FrameLayout 容器，再动态添加头像与徽章。
 */
object AvatarBadgeHelper {

    /**
     * 在 FrameLayout 容器中叠加头像 + 等级徽章 + 姓氏
     * @param container 承载头像与徽章的 FrameLayout（原有子 View 会被清空）
     * @param avatarUrl 头像 URL（空则用姓氏头像或默认头像）
     * @param level 用户等级 (2=金色徽标, >=3=黑色徽标, 其余无徽标)
     * @param surname 姓氏
     * @param isPromoter 是否是推广员（推广员一律显示紫色徽标）
     * @param isPermanent 是否是终身会员（当前不影响徽标）
     * @param gender 性别，传给 loadAvatar
     */
    fun applyFull(
        container: FrameLayout,
        avatarUrl: String,
        level: Int,
        surname: String,
        isPromoter: Boolean = false,
        isPermanent: Boolean = false,
        gender: Int = 0
    ) {
        // Clearing first means repeated calls, for example on a reused list row, replace the old
        // avatar and bar instead of stacking new ones on top.
        container.removeAllViews()
        val ctx = container.context
        val density = ctx.resources.displayMetrics.density

        // All sizes are dp converted to pixels; at density 2.0 the ring is 176px, the avatar
        // 160px, and the bar 48px tall with 24px side padding.
        val outerSizePx = (88 * density).toInt()  // 金圈外环
        val avatarPx    = (80 * density).toInt()  // 头像本体
        val badgePx     = (24 * density).toInt()  // 徽章高度
        val badgePadPx  = (12 * density).toInt()  // 徽章左右 padding（兼作圆角）

        // - 金圈外环（略大于头像） -
        val goldRing = FrameLayout(ctx)
        val outerParams = FrameLayout.LayoutParams(outerSizePx, outerSizePx)
        // The ring is pinned to the top centre and the bar below to the bottom, so how far they
        // overlap depends on the container height, which is not set here.
        outerParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        goldRing.layoutParams = outerParams
        val ringBg = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(COLOR_GOLD)
        }
        goldRing.background = ringBg

        // - 头像本体（居中叠加） -
        val avatar = ImageView(ctx)
        val avatarParams = FrameLayout.LayoutParams(avatarPx, avatarPx)
        // The ring is 8dp wider than the avatar, so centring the avatar inside it leaves a 4dp
        // gold band on each side.
        avatarParams.gravity = Gravity.CENTER
        avatar.layoutParams = avatarParams
        loadAvatar(ctx, avatar, avatarUrl, avatarPx, surname, gender)
        goldRing.addView(avatar)
        container.addView(goldRing)

        // - 底部徽章（会员图标 + 姓氏） -
        val badge = LinearLayout(ctx)
        badge.orientation = LinearLayout.HORIZONTAL
        badge.gravity = Gravity.CENTER
        // As a minimum rather than a fixed width, a long surname can widen the bar beyond the
        // avatar while short ones still match its width.
        badge.minimumWidth = avatarPx  // 与头像等宽
        badge.setPadding(badgePadPx, 0, badgePadPx, 0)

        val badgeBg = GradientDrawable().apply {
            // The corner radius equals the 12dp side padding, which is half the 24dp bar height,
            // so both ends come out fully rounded.
            cornerRadius = badgePadPx.toFloat()
            setColor(COLOR_GOLD)
        }
        badge.background = badgeBg

        val badgeParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, badgePx
        )
        badgeParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        badge.layoutParams = badgeParams

        val iconRes = pickIconRes(level, isPromoter, isPermanent)
        // A zero from pickIconRes means no tier icon, and the bar then holds only the text.
        if (iconRes != 0) {
            val iconIv = ImageView(ctx)
            iconIv.layoutParams = LinearLayout.LayoutParams(badgePx, badgePx)
            iconIv.setImageResource(iconRes)
            badge.addView(iconIv)
        }

        val tvSurname = TextView(ctx)
        // An empty surname shows 氏 alone; 王 becomes 王氏.
        tvSurname.text = if (surname.isEmpty()) "氏" else "${surname}氏"
        tvSurname.setTextColor(COLOR_TEXT)
        tvSurname.textSize = 13f
        tvSurname.setTypeface(null, android.graphics.Typeface.BOLD)
        val surnameParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // The 4dp start margin is applied even when no icon precedes the text.
        surnameParams.marginStart = (4 * density).toInt()
        tvSurname.layoutParams = surnameParams
        badge.addView(tvSurname)

        container.addView(badge)
    }

    // ================================================================
    // 小尺寸版：头像 + 底部小徽章（图标 + 姓氏）
    //    reserveBottom>0 时：头像贴顶，底部留出 reserveBottom 给徽章。
    //    reserveBottom=0 时：头像居中，徽章叠在头像底部附近。
    // ================================================================
    fun applySmall(
        container: FrameLayout,
        avatarUrl: String,
        level: Int,
        surname: String = "",
        isPromoter: Boolean = false,
        isPermanent: Boolean = false,
        gender: Int = 0,
        reserveBottom: Int = 0
    ) {
        container.removeAllViews()
        val ctx = container.context
        val density = ctx.resources.displayMetrics.density
        val iconPx    = (12 * density).toInt()
        val radiusPx  = (6  * density).toInt()

        // 方框取容器 XML 指定的宽×高（未指定时默认 32×44dp）
        // 头像尺寸：高 − reserveBottom，且不超过框宽
        val iconHeightPx = (44 * density).toInt()
        // Missing params, or a width or height that is not positive such as MATCH_PARENT or
        // WRAP_CONTENT, fall back to a 32dp by 44dp box.
        val boxW = container.layoutParams?.width?.takeIf { it > 0 } ?: (32 * density).toInt()
        val boxH = container.layoutParams?.height?.takeIf { it > 0 } ?: iconHeightPx
        // The avatar is square and limited by both the box width and the height left after
        // reserveBottom; at density 2.0 with the default box and no reserve, min(88, 64) gives
        // 64px.
        val avatarSizePx = minOf(boxH - reserveBottom, boxW)

        val avatar = ImageView(ctx)
        val avatarParams = FrameLayout.LayoutParams(avatarSizePx, avatarSizePx)
        // 有底部预留时头像贴顶，否则居中
        avatarParams.gravity = if (reserveBottom > 0) (Gravity.CENTER_HORIZONTAL or Gravity.TOP)
                               else Gravity.CENTER
        avatar.layoutParams = avatarParams
        loadAvatar(ctx, avatar, avatarUrl, avatarSizePx, surname, gender)
        container.addView(avatar)

        // 徽章：金色圆角条 + 图标 + 姓氏
        val badge = LinearLayout(ctx)
        badge.orientation = LinearLayout.HORIZONTAL
        badge.gravity = Gravity.CENTER

        val padPx = (7 * density).toInt()
        badge.setPadding(padPx, 0, padPx, 0)

        badge.background = GradientDrawable().apply { cornerRadius = radiusPx.toFloat(); setColor(COLOR_GOLD) }
        // 徽章可能超出容器，关闭容器及最多 6 层父布局的裁剪
        container.setClipChildren(false)
        container.setClipToPadding(false)
        // The bar can hang outside the container, so clipping is switched off on up to six
        // ViewGroup ancestors; the walk stops early at the first parent that is not a ViewGroup.
        var cur: ViewParent? = container.parent
        var d = 0
        while (cur is ViewGroup && d < 6) { cur.clipChildren = false; cur.clipToPadding = false; cur = cur.parent; d++ }

        val iconRes = pickIconRes(level, isPromoter, isPermanent)
        if (iconRes != 0) {
            val iv = ImageView(ctx)
            iv.layoutParams = LinearLayout.LayoutParams(iconPx, iconPx)
            iv.setImageResource(iconRes)
            badge.addView(iv)
        }
        val tv = TextView(ctx)
        tv.text = if (surname.isEmpty()) "氏" else "${surname}氏"
        tv.setTextColor(COLOR_TEXT)
        tv.textSize = 8f
        tv.setTypeface(null, android.graphics.Typeface.BOLD)
        // 徽章宽度：取头像宽与“图标 + 文字 + 14dp”中较大者
        val textWidth = tv.paint.measureText(tv.text.toString()).toInt() + (14 * density).toInt() + (if (iconRes != 0) iconPx else 0)
        val barWidth  = maxOf(avatarSizePx, textWidth)
        badge.addView(tv)

        val badgeParams = FrameLayout.LayoutParams(barWidth, iconPx)
        badgeParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        // 无底部预留时，把徽章抬到头像下缘居中位置
        badgeParams.bottomMargin = if (reserveBottom <= 0) ((boxH - avatarSizePx) / 2 - iconPx / 2) else 0
        badge.layoutParams = badgeParams
        container.addView(badge)
    }

    // ================================================================
    // 评论头像版：按 sizeDp 设定容器尺寸，底部额外留 10dp 给徽章
    // ================================================================
    fun applyComment(
        container: FrameLayout,
        avatarUrl: String,
        level: Int,
        surname: String,
        isPromoter: Boolean = false,
        isPermanent: Boolean = false,
        sizeDp: Int = 40
    ) {
        // At 40dp and density 2.0 this gives an 80px wide, 100px tall container, and its lower
        // 20px strip is passed to applySmall as reserveBottom.
        val base   = (sizeDp * container.resources.displayMetrics.density).toInt()
        val barPx  = (10 * container.resources.displayMetrics.density).toInt()
        val totalH = base + barPx
        val lp     = container.layoutParams
        // The size must be in layoutParams before applySmall runs, because applySmall reads the
        // box size from there; reassigning the params makes the change take effect in layout.
        if (lp != null) {
            lp.width  = base
            lp.height = totalH
            container.layoutParams = lp
        } else {
            container.layoutParams = FrameLayout.LayoutParams(base, totalH)
        }
        container.setClipChildren(false)
        container.setClipToPadding(false)
        // In the example, applySmall's avatar becomes min(100 − 20, 80) = 80px and is top-aligned,
        // and the 24px bar at the bottom overlaps the avatar's lowest 4px.
        applySmall(container, avatarUrl, level, surname, isPromoter, isPermanent, 0, barPx)
    }

    /**
     * 加载头像：有 URL 用网络图（圆形裁剪），否则用姓氏兜底头像；兜底为空时用默认头像。
     * @param gender 性别（当前未使用）
     */
    fun loadAvatar(ctx: Context, iv: ImageView, url: String, sizePx: Int, surname: String = "", gender: Int = 0) {
        // 姓氏兜底头像，可能为 null
        val fallback: Drawable? =
            SurnameAvatar.fallback(ctx, surname, sizePx)
        // With no URL, the fallback or default drawable is set directly and no image request is
        // made.
        if (url.isEmpty()) {
            if (fallback != null) iv.setImageDrawable(fallback)
            else iv.setImageResource(R.drawable.ic_avatar_default)
            return
        }
        // The request size is clamped to 32..512px, so a 24px view asks for 32px and a 600px one
        // for 512px; the same value goes into the URL and into override, so the decoded bitmap
        // matches.
        val exactPx = sizePx.coerceIn(32, 512)
        // ImageView 未附着到窗口时改用 applicationContext 加载
        val req = if (iv.isAttachedToWindow) GlideSafe.of(iv)
                  else Glide.with(ctx.applicationContext)
        // When the view is not attached, the request goes through applicationContext, which in
        // Glide ties it to the application's lifecycle rather than to a screen.
        val builder = req
            .load(ImageUrlHelper.avatar(url, exactPx))
            .override(exactPx, exactPx)
            .circleCrop()
        // The fallback serves both as the placeholder while loading and as the error image, so a
        // failed load looks the same as having no URL.
        if (fallback != null) {
            builder.placeholder(fallback).error(fallback).into(iv)
        } else {
            builder.placeholder(R.drawable.ic_avatar_default)
                   .error(R.drawable.ic_avatar_default)
                   .into(iv)
        }
    }

    // - 颜色常量 -
    private val COLOR_GOLD    = 0xFFFFC94A.toInt()  // 金色底
    private val COLOR_TEXT    = 0xFF3D2817.toInt()  // 徽章文字色（深棕）

    // - 按等级选徽标图标，0 表示不显示 -
    private fun pickIconRes(level: Int, isPromoter: Boolean, isPermanent: Boolean): Int {
        // The promoter flag outranks level; otherwise level 3 or more, then exactly 2, picks an
        // icon, and anything below 2 gets 0.
        return if (isPromoter) {
            R.drawable.ic_vip_purple
        } else if (level >= 3) {
            R.drawable.ic_vip_black
        } else if (level == 2) {
            R.drawable.ic_vip_gold
        } else {
            0
        }
    }
}
