/*
 * Lets the user pick a region of one video frame as a cover and returns that region as a bitmap.
 * onCreate builds the whole layout in code: a title, a hint, a CoverCropView sized from the
 * screen, and a two-button row. The crop view gets the aspect and the frame before it is shown. On
 * confirm the dialog works out the output size, asks the view for the cropped bitmap, dismisses
 * itself, and then calls onConfirm or onCancel. A back-key cancel and the cancel button also end
 * in onCancel.
 */
package com.obdavia.jiapu.ui.discovery

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.obdavia.jiapu.widget.CoverCropView

/**
 * outWidth and outHeight set the size of the returned bitmap. A value of zero or below makes the
 * confirm handler fall back: width to 1080, height to width divided by aspect. aspect is also the
 * ratio passed to the crop view's frame.
 */
class VideoCoverCropDialog(
    private val activity: Activity,
    private val frame: Bitmap,
    private val aspect: Float = 1f,
    private val outWidth: Int = 1080,
    private val outHeight: Int = 0,
    private val onConfirm: (Bitmap) -> Unit,
    private val onCancel: () -> Unit
) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        // This listener covers cancels such as the back key. dismiss(), called by the buttons,
        // does not fire it, so each button path calls onCancel itself and it runs only once.
        setOnCancelListener { onCancel() }

        val density = activity.resources.displayMetrics.density
        val screenW = activity.resources.displayMetrics.widthPixels
        val screenH = activity.resources.displayMetrics.heightPixels
        // 16 dp converted to pixels and reused for the title's top padding and the hint's side
        // padding. At density 3 it is 48 px.
        val pad = (16f * density).toInt()

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(0, 0, 0, 0)
        }

        // 标题
        TextView(activity).apply {
            text = "选择视频封面"
            textSize = 16f
            setTextColor(Color.parseColor("#3E2723"))
            gravity = android.view.Gravity.CENTER
            setPadding(0, pad, 0, (4f * density).toInt())
            paint.isFakeBoldText = true
        }.also { root.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) }

        // 提示
        TextView(activity).apply {
            text = "拖动方框选择封面区域，方框比例 = 列表里的展示比例"
            textSize = 12f
            setTextColor(Color.parseColor("#888888"))
            gravity = android.view.Gravity.CENTER
            setPadding(pad, 0, pad, (10f * density).toInt())
        }.also { root.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) }

        // 裁切交互 view
        val cropView = CoverCropView(activity).apply {
            setAspect(aspect)
            setBitmap(frame)
        }
        // The crop area is square-capped by screen width but never taller than 62% of the screen
        // height. On a 1080x2400 screen, 0.62*2400 = 1488, so the height is min(1080, 1488) =
        // 1080.
        val cropH = minOf(screenW, (screenH * 0.62f).toInt())
        root.addView(cropView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cropH))

        // 底部按钮
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            val btnPad = (12f * density).toInt()
            setPadding(btnPad, btnPad, btnPad, btnPad)
        }
        TextView(activity).apply {
            text = "取消"
            textSize = 15f
            gravity = android.view.Gravity.CENTER
            setTextColor(Color.parseColor("#666666"))
            setPadding(0, (12f * density).toInt(), 0, (12f * density).toInt())
            isClickable = true
            setOnClickListener { dismiss(); onCancel() }
        }.also { row.addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }

        TextView(activity).apply {
            text = "使用此封面"
            textSize = 15f
            gravity = android.view.Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#8D6E63"))
            setPadding(0, (12f * density).toInt(), 0, (12f * density).toInt())
            isClickable = true
            setOnClickListener {
                // With the defaults (outWidth 1080, outHeight 0, aspect 0.75) this gives w = 1080
                // and h = 1080 / 0.75 = 1440. A non-positive aspect is treated as 1, and
                // coerceAtLeast keeps h at 1 or more.
                val w = if (outWidth > 0) outWidth else 1080
                val h = if (outHeight > 0) outHeight else {
                    val aspectSafe = if (aspect > 0) aspect else 1f
                    (w / aspectSafe).toInt().coerceAtLeast(1)
                }
                // cropToRect may return null. In that case the dialog still closes and the caller
                // gets onCancel instead of a bitmap.
                val cropped = cropView.cropToRect(w, h)
                // The dialog is dismissed before either callback runs, so a callback that opens
                // further UI does so with this dialog already gone.
                dismiss()
                if (cropped != null) {
                    onConfirm(cropped)
                } else {
                    onCancel()
                }
            }
        }.also { row.addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }

        root.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        setContentView(root)

        // A transparent window background plus MATCH_PARENT width lets the white root span the
        // screen width instead of sitting inside the default dialog frame.
        window?.let { w ->
            w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            w.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            w.setGravity(Gravity.CENTER)
        }
    }
}
