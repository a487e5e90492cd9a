/*
 * Turns preface text into a list of blocks and renders them as views, where a line that is exactly
 * [[img:style:url]] becomes an image block and every other run of lines becomes one text block.
 * parse is the shared entry point: stripImages, imageUrls and renderInto all go through it or
 * through the same line pattern, and imageLine writes lines that this pattern accepts. renderInto
 * clears the given LinearLayout and rebuilds it. A full-width image gets its own row. A left or
 * right image that is followed by text shares a row with as much of that text as fitBesideText
 * estimates will fit, and the rest of the text goes below. All images load through Glide with
 * rounded corners, and showImageViewer opens one URL in a full-screen dialog.
 */
package com.obdavia.jiapu.util

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

object PrefaceBlocks {

    const val STYLE_FULL = "全"
    const val STYLE_LEFT = "左"
    const val STYLE_RIGHT = "右"

    /**
     * Matches whole lines only, so a tag with other text on the same line stays text; the style
     * group accepts just the three style constants, and the lazy URL group stops at the first
     * "]]".
     */
    private val IMG_RE = Regex("""^\s*\[\[img:(全|左|右):(.+?)]]\s*$""")

    const val KIND_TEXT = 0
    const val KIND_IMAGE = 1

    /**
     * Side images take this fraction of the content width, capped by SIDE_IMAGE_MAX_RATIO wherever
     * it is used.
     */
    const val SIDE_IMAGE_RATIO = 0.55f
    const val SIDE_IMAGE_MAX_RATIO = 0.7f

    fun imageLine(url: String, style: String = STYLE_FULL): String {
        // Any unknown style falls back to STYLE_FULL, so the line built here always matches IMG_RE
        // when the trimmed URL is non-empty.
        val s = if (style == STYLE_LEFT || style == STYLE_RIGHT || style == STYLE_FULL) style else STYLE_FULL
        return "[[img:$s:${url.trim()}]]"
    }

    /**
     * An unknown style gets the same label as STYLE_FULL, matching the fallback in imageLine.
     */
    fun styleName(style: String): String = when (style) {
        STYLE_LEFT -> "文字右环绕"
        STYLE_RIGHT -> "文字左环绕"
        else -> "整行大图"
    }

    data class Block(
        val kind: Int,
        val text: String = "",
        val url: String = "",
        val style: String = STYLE_FULL,
    ) {
        val isImage: Boolean get() = kind == KIND_IMAGE
    }

    fun parse(content: String): List<Block> {
        if (content.isEmpty()) return emptyList()
        val blocks = ArrayList<Block>()
        val buf = StringBuilder()
        // Each non-image line is buffered with "\n" re-added, so text blocks end in a newline that
        // renderInto later trims. For example, "a\n[[img:左:u]]\nb" yields text "a\n", an image,
        // then text "b\n".
        for (line in content.split("\n")) {
            val mt = IMG_RE.matchEntire(line)
            if (mt != null) {
                // Flushing before each image keeps the text that came before it as its own block,
                // in order.
                flushText(buf, blocks)
                blocks.add(
                    Block(
                        kind = KIND_IMAGE,
                        style = mt.groupValues[1],
                        url = mt.groupValues[2].trim(),
                    )
                )
            } else {
                buf.append(line).append("\n")
            }
        }
        flushText(buf, blocks)
        return blocks
    }

    private fun flushText(buf: StringBuilder, blocks: MutableList<Block>) {
        val t = buf.toString()
        // An empty buffer adds nothing, so two adjacent image lines produce no text block between
        // them.
        if (t.isNotEmpty()) blocks.add(Block(kind = KIND_TEXT, text = t))
        buf.setLength(0)
    }

    fun stripImages(content: String): String =
        content.split("\n")
            .filter { IMG_RE.matchEntire(it) == null }
            .joinToString("\n")

    fun imageUrls(content: String): List<String> =
        parse(content).filter { it.isImage }.map { it.url }.filter { it.isNotEmpty() }

    fun renderInto(
        container: LinearLayout,
        content: String,
        textColor: Int = 0xFF2B1B12.toInt(),
        textSizeSp: Float = 16f,
        lineSpacingDp: Float = 7f,
    ) {
        val ctx = container.context
        val d = ctx.resources.displayMetrics.density
        fun dp(v: Float) = (v * d).toInt()

        container.removeAllViews()
        val blocks = parse(content)
        val hasImage = blocks.any { it.isImage }

        // With no image blocks, all the content goes into a single TextView.
        if (!hasImage) {
            container.addView(
                textView(ctx, stripImages(content).trimEnd(), textColor, textSizeSp, lineSpacingDp)
            )
            return
        }

        var i = 0
        while (i < blocks.size) {
            val blk = blocks[i]
            if (!blk.isImage) {
                container.addView(textView(ctx, blk.text.trimEnd(), textColor, textSizeSp, lineSpacingDp))
                i++
                continue
            }

            val next = blocks.getOrNull(i + 1)
            // A side image takes only the block right after it, and only if that block is text;
            // otherwise it is drawn alone.
            val pairedText = if (
                blk.style != STYLE_FULL && next != null && !next.isImage
            ) next else null

            if (blk.style == STYLE_FULL) {
                container.addView(fullImage(ctx, blk.url, ::dp))
            } else if (pairedText != null) {
                val row = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).also { it.topMargin = dp(6f) }
                }
                val img = sideImage(ctx, blk.url, ::dp)
                val fullText = pairedText.text.trimEnd()
                // The text is cut by an estimated character count, not by measured layout. The
                // remainder, possibly starting mid-word, is shown full width below the row.
                val captured = fitBesideText(ctx, fullText, textSizeSp, lineSpacingDp, ::dp)
                val overflow = fullText.substring(captured.length)
                val tv = textView(ctx, captured, textColor, textSizeSp, lineSpacingDp)
                val imgLp = img.layoutParams as LinearLayout.LayoutParams
                // Zero width with weight 1.15 lets the text take whatever width the fixed-width
                // image leaves in the row.
                val txtLp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.15f)
                if (blk.style == STYLE_LEFT) {
                    imgLp.marginEnd = dp(10f)
                    row.addView(img, imgLp)
                    row.addView(tv, txtLp)
                } else {
                    txtLp.marginEnd = dp(10f)
                    row.addView(tv, txtLp)
                    row.addView(img, imgLp)
                }
                container.addView(row)
                if (overflow.isNotEmpty()) {
                    container.addView(
                        textView(ctx, overflow, textColor, textSizeSp, lineSpacingDp)
                    )
                }
                // Skips both the image and the text block it consumed.
                i += 2
                continue
            } else {
                container.addView(sideImageAlone(ctx, blk.url, blk.style, ::dp))
            }
            i++
        }
    }

    /** 估算侧边小图旁并排能容纳的文字前缀（按行高与每行字数粗略估算）。 */
    private fun fitBesideText(
        ctx: Context,
        text: String,
        textSizeSp: Float,
        lineSpacingDp: Float,
        dp: (Float) -> Int,
    ): String {
        // Worked case: width 1080px, density 3, 16sp text. inner=888, lineHeight=1.55*48+3=77.4,
        // maxLines=(888*0.55*0.75/77.4)=4, charsPerLine=((888*0.45-30)/48)=7, so 28 characters are
        // kept.
        if (text.isEmpty()) return text
        val dm = ctx.resources.displayMetrics
        val textPx = textSizeSp * dm.scaledDensity
        // 可用绘宽：屏宽减去 64dp
        val inner = (dm.widthPixels - dp(64f)).toFloat()
        val ratio = SIDE_IMAGE_RATIO.coerceAtMost(SIDE_IMAGE_MAX_RATIO)
        // The 1.55 factor matches the spacing multiplier that textView sets.
        val lineHeight = 1.55f * textPx + dp(lineSpacingDp * 0.15f).toFloat()
        // Only 75% of the image width, which is the image height, is counted, and the line count
        // is clamped to 1..40.
        val maxLines = (inner * ratio * 0.75f / lineHeight).toInt().coerceIn(1, 40)
        val charsPerLine = ((inner * (1f - ratio) - dp(10f).toFloat()) / textPx).toInt().coerceAtLeast(1)
        // The cap at text.length keeps substring in range for short text.
        val keep = (maxLines * charsPerLine).coerceAtLeast(1).coerceAtMost(text.length)
        return text.substring(0, keep)
    }

    private fun textView(
        ctx: Context,
        text: String,
        color: Int,
        sizeSp: Float,
        lineSpacingDp: Float,
    ): TextView = TextView(ctx).apply {
        this.text = text
        setTextColor(color)
        textSize = sizeSp
        // The multiplier of 1.55 with zero extra spacing is the value fitBesideText assumes for
        // its line height.
        setLineSpacing(0f, 1.55f)
        includeFontPadding = false
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).also {
            val d = ctx.resources.displayMetrics.density
            // lineSpacingDp is used here as the gap after each text view, not within its lines.
            it.bottomMargin = (lineSpacingDp * d).toInt()
        }
    }

    private fun fullImage(ctx: Context, url: String, dp: (Float) -> Int): View {
        // The 64dp subtracted here and in the side-image helpers is the same width that
        // fitBesideText uses.
        val width = ctx.resources.displayMetrics.widthPixels - dp(64f)
        return ImageView(ctx).apply {
            // Height is 72% of width, for example 888px wide gives 639px tall.
            layoutParams = LinearLayout.LayoutParams(width, (width * 0.72f).toInt()).also {
                it.topMargin = dp(6f)
                it.bottomMargin = dp(10f)
            }
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(0xFFF1EAE0.toInt())
            loadRounded(this, url)
        }
    }

    private fun sideImage(ctx: Context, url: String, dp: (Float) -> Int): View {
        val totalW = ctx.resources.displayMetrics.widthPixels - dp(64f)
        val sideW = totalW * SIDE_IMAGE_RATIO.coerceAtMost(SIDE_IMAGE_MAX_RATIO)
        return ImageView(ctx).apply {
            // For an 888px content width this gives 488x366px; no margins are set because the
            // caller adds end margins.
            layoutParams = LinearLayout.LayoutParams(sideW.toInt(), (0.75f * sideW).toInt())
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(0xFFF1EAE0.toInt())
            loadRounded(this, url)
        }
    }

    private fun sideImageAlone(ctx: Context, url: String, style: String, dp: (Float) -> Int): View {
        val totalW = ctx.resources.displayMetrics.widthPixels - dp(64f)
        val w = (totalW * SIDE_IMAGE_RATIO.coerceAtMost(SIDE_IMAGE_MAX_RATIO)).toInt()
        return ImageView(ctx).apply {
            val lp = LinearLayout.LayoutParams(w, (w * 0.75f).toInt()).also {
                it.topMargin = dp(6f)
                it.bottomMargin = dp(10f)
            }
            // Gravity inside the vertical container pushes a lone right image to the end edge and
            // a lone left image to the start edge.
            lp.gravity = if (style == STYLE_RIGHT) Gravity.END else Gravity.START
            layoutParams = lp
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(0xFFF1EAE0.toInt())
            loadRounded(this, url)
        }
    }

    private fun loadRounded(iv: ImageView, url: String) {
        // With an empty URL nothing loads, and the view keeps only its background colour.
        if (url.isEmpty()) return
        // A 10dp radius, so 30px at density 3, is applied after CenterCrop so the corners are
        // rounded on the cropped image.
        val radiusPx = (10f * iv.context.resources.displayMetrics.density).toInt()
        Glide.with(iv.context)
            .load(ImageUrlHelper.fix(url))
            .transform(CenterCrop(), RoundedCorners(radiusPx))
            .placeholder(ColorDrawable(0xFFF1EAE0.toInt()))
            .into(iv)
    }

    fun showImageViewer(ctx: Context, url: String) {
        if (url.isEmpty()) return
        val dialog = Dialog(ctx)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val iv = ImageView(ctx).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            // Tapping anywhere on the image closes the viewer.
            setOnClickListener { dialog.dismiss() }
        }
        GlideSafe.of(ctx).load(ImageUrlHelper.fix(url)).into(iv)
        // The value -1 is MATCH_PARENT, so both the content and the window fill the screen on a
        // black background.
        dialog.setContentView(iv, ViewGroup.LayoutParams(-1, -1))
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        dialog.window?.setLayout(-1, -1)
        dialog.show()
    }
}
