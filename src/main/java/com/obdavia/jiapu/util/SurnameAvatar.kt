package com.obdavia.jiapu.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView

/**
 * 姓氏印章头像：朱红圆章，中间白色姓氏首字。姓氏为空时不生成（null / false）。
 */
object SurnameAvatar {

    private const val DEFAULT_SIZE_PX = 120
    private const val SEAL_COLOR = 0xFFB5212B.toInt()
    private const val TEXT_COLOR = 0xFFFFFFFF.toInt()

    /** 头像加载失败 / 占位用 */
    fun fallback(ctx: Context, surname: String, sizePx: Int = DEFAULT_SIZE_PX): Drawable? =
        drawable(ctx, surname, sizePx)

    fun drawable(ctx: Context, surname: String, sizePx: Int): Drawable? {
        val bmp = bitmap(surname, sizePx) ?: return null
        return BitmapDrawable(ctx.resources, bmp)
    }

    /** 直接设到 ImageView；姓氏为空时不动 ImageView，返回 false */
    fun applyTo(imageView: ImageView, surname: String): Boolean {
        val size = maxOf(imageView.width, imageView.height).takeIf { it > 0 } ?: DEFAULT_SIZE_PX
        val d = drawable(imageView.context, surname, size) ?: return false
        imageView.setImageDrawable(d)
        return true
    }

    private fun bitmap(surname: String, sizePx: Int): Bitmap? {
        val s = surname.trim()
        if (s.isEmpty()) return null
        // The first code point, so a surname character outside the BMP is kept whole.
        val first = String(Character.toChars(s.codePointAt(0)))
        val size = sizePx.coerceIn(16, 1024)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val r = size / 2f

        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = SEAL_COLOR }
        canvas.drawCircle(r, r, r, fill)
        // 印章内圈细线
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = TEXT_COLOR
            strokeWidth = size * 0.03f
        }
        canvas.drawCircle(r, r, r * 0.84f, ring)

        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = TEXT_COLOR
            textAlign = Paint.Align.CENTER
            textSize = size * 0.5f
            typeface = Typeface.DEFAULT_BOLD
        }
        val baseline = r - (text.descent() + text.ascent()) / 2f
        canvas.drawText(first, r, baseline, text)
        return bmp
    }
}
