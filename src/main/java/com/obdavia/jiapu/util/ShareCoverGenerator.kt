/*
 * Renders a fixed-size portrait share cover onto a bitmap, saves it as a PNG in the app cache, and
 * hands a FileProvider URI to UploadHelper. generateAndUpload calls drawCover first, then writes
 * and recycles the bitmap, then starts the upload. Both upload callbacks delete the temporary file
 * before passing the result on. Any exception thrown synchronously along the way becomes a single
 * onError call.
 */
package com.obdavia.jiapu.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

import androidx.core.content.FileProvider

import com.obdavia.jiapu.book.BookCoverTheme

import java.io.File
import java.io.FileOutputStream

/**
 * 把谱封渲染成一张分享封面图（PNG），写入缓存目录后上传，回调图片 URL。
 */
object ShareCoverGenerator {

    private const val W = 900
    /**
     * 1274 / 900 ≈ 1.4156, which is close to √2.
     */
    private const val H = 1274 // 竖向比例 (≈ 1:√2)

    /**
     * 渲染封面 → 写到缓存 → 上传 → 回调图片 URL；任一步失败回调错误信息。
     * 上传结束后（成功或失败）删除临时文件。
     */
    fun generateAndUpload(
        context: Context,
        surname: String,
        title: String,
        familyId: Long,
        onDone: (url: String) -> Unit,
        onError: (reason: String) -> Unit,
    ) {
        try {
            val bitmap = drawCover(context, surname, title, familyId)

            val imageDir = File(context.cacheDir, "images").apply { if (!exists()) mkdirs() }
            // The millisecond timestamp in the name keeps successive covers from reusing one file.
            val imageFile = File(imageDir, "share_cover_${System.currentTimeMillis()}.png")
            FileOutputStream(imageFile).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 95, stream)
            }
            // The bitmap is only needed for compression, so it is freed before the slower upload
            // begins.
            bitmap.recycle()

            val uri = FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", imageFile
            )

            UploadHelper.upload(
                context,
                uri,
                { url ->
                    try { imageFile.delete() } catch (_: Exception) {}
                    onDone(url)
                },
                { msg ->
                    try { imageFile.delete() } catch (_: Exception) {}
                    onError(msg)
                },
            )
        } catch (e: Exception) {
            // A null exception message falls back to the fixed text, so onError always gets a
            // non-null reason.
            onError(e.message ?: "生成封面失败")
        }
    }

    /** Canvas 画出封面位图（900×1274）。 */
    private fun drawCover(context: Context, surname: String, title: String, familyId: Long): Bitmap {
        val bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // ① 底色（取自封面主题）
        canvas.drawRect(0f, 0f, W.toFloat(), H.toFloat(), Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = BookCoverTheme.get(context, familyId)
            style = Paint.Style.FILL
        })

        // ② 米白内框 + 双线（粗外框 + 细内框）
        val cream = "#FBF5EB"
        val gold = "#C9B99A"
        // Each inner rectangle is inset by 18.72 px on every side from the previous one. The outer
        // cream panel starts at 0.24·W and 0.1·H.
        canvas.drawRect(216f, 127.4f, 684f, 1146.6f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(cream); style = Paint.Style.FILL })
        canvas.drawRect(234.72f, 146.12f, 665.28f, 1127.88f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(gold); style = Paint.Style.STROKE; strokeWidth = 3f })
        canvas.drawRect(253.44f, 164.84f, 646.56f, 1109.16f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(gold); style = Paint.Style.STROKE; strokeWidth = 1.6f })

        // ③ 顶部卷眉
        canvas.drawText("谱 · 天 · 下", W / 2f, 331.24f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#8D6E63"); textSize = 34f; textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        })

        // ④ 核心字：姓氏首字，缺省取标题首字，再缺省用“谱”（衬线粗体·大）
        val bigChar = surname.take(1).ifEmpty { title.take(1) }.ifEmpty { "谱" }
        // For an empty surname and the title "李氏家谱", this draws "李".
        canvas.drawText(bigChar, W / 2f, 662.48f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#3E2723"); textSize = 300f; textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        })

        // ⑤ 标题
        val tbW = 383.76f
        canvas.drawText(title, W / 2f, 840.84f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#3E2723"); textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
            // 自适应字号：太长就缩（最小 26 保可读）
            var size = 64f
            // The loop tries 64, 61, 58 … and stops once the title fits within tbW or the next
            // size would not exceed 26. The smallest size applied is therefore 28, and a title
            // still too wide at 28 is drawn at that size anyway.
            do { textSize = size; size -= 3f } while (measureText(title) > tbW && size > 26f)
        })

        // ⑥ 分隔横线 + 修编人文字
        canvas.drawLine(290.88f, 942.76f, 609.12f, 942.76f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#C9B99A"); strokeWidth = 2f
        })
        // For the surname "王", this reads "修编人：王氏编委会".
        canvas.drawText(
            if (surname.isNotEmpty()) "修编人：" + surname + "氏编委会" else "修编人：编委会",
            W / 2f, 1044.6799f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#8D6E63"); textSize = 30f; textAlign = Paint.Align.CENTER
            }
        )

        // The caller owns the returned bitmap and is responsible for recycling it.
        return bitmap
    }
}
