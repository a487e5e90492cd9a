/*
 * Draws an HSV color picker in three stacked bands: a saturation/value square, a hue bar, and a
 * preview strip showing the color and its hex code. The selection is held as hue, sat and valV
 * plus the packed currentColor. setColor and touch drags both update these fields, rebuild the
 * gradients and redraw, but only drags report to onColorChanged. The gradients are built from the
 * rectangle edges, so they only match the layout after onSizeChanged has set those rectangles.
 */
package com.obdavia.jiapu.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * 轻量的 HSV 颜色选择器，支持拖动取色。
 *
 * 结构：
 *   1) 顶部是矩形 SV 区   → 左=白、右=纯色、下=黑
 *   2) 下方一条色相条     → 360° 色相滑块
 *   3) 最下方是预览条     → 显示当前选中颜色 + 十六进制值
 */
class ColorPickerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    // 当前 HSV
    private var hue = 0f          // 0~360
    private var sat = 1f          // 0~1
    private var valV = 1f         // 0~1
    private var currentColor = 0xFF2E4A72.toInt()   // 默认深蓝色

    var onColorChanged: ((Int) -> Unit)? = null

    // 密度
    private val dm = resources.displayMetrics.density
    private fun dpToPx(v: Float) = v * dm

    // 布局区域
    private val svRect = RectF()
    private val hueRect = RectF()
    private val previewRect = RectF()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var svShader: Shader? = null
    private var hueShader: Shader? = null

    // 拖动状态
    private var draggingSV = false
    private var draggingHue = false

    init {
        // Splits the initial color into HSV so the markers start at its position.
        setColor(currentColor)
    }

    fun setColor(color: Int) {
        currentColor = color
        val hsv = FloatArray(3)
        // Hue comes back from 0 up to 360, and saturation and value in 0..1, the ranges onDraw and
        // handleTouch assume.
        Color.colorToHSV(color, hsv)
        hue = hsv[0]; sat = hsv[1]; valV = hsv[2]
        rebuildShaders()
        invalidate()
    }

    private fun rebuildShaders() {
        // The square's right edge is the current hue at full saturation and value, so every hue
        // change needs new shaders.
        val hueColor = Color.HSVToColor(floatArrayOf(hue, 1f, 1f))
        // svShader：横轴是饱和度 0→1，纵轴是明度 1→0
        val satShader = LinearGradient(
            svRect.left, 0f, svRect.right, 0f,
            Color.WHITE, hueColor, Shader.TileMode.CLAMP
        )
        // This is painted over the saturation gradient with SRC_OVER: transparent at the top keeps
        // the colors, and black at the bottom darkens them to zero value.
        val valShader = LinearGradient(
            0f, svRect.top, 0f, svRect.bottom,
            Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP
        )
        svShader = ComposeShader(satShader, valShader, PorterDuff.Mode.SRC_OVER)

        // 色相条：6 个色阶循环
        val hueColors = intArrayOf(
            Color.RED, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED
        )
        // Seven evenly spread stops, with red at both ends, give each sixth of the bar 60° of hue.
        hueShader = LinearGradient(
            hueRect.left, 0f, hueRect.right, 0f,
            hueColors, null, Shader.TileMode.CLAMP
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val pad = dpToPx(0f)
        val hueH = dpToPx(26f)
        val gap = dpToPx(12f)
        val previewH = dpToPx(44f)

        // With pad 0 and density 2 on a 400 px tall view, hueH is 52, gap 24 and previewH 88, so
        // the square ends at 212, the hue bar spans 236–288 and the preview spans 312–400.
        svRect.set(pad, pad, w - pad, h - hueH - gap - previewH - gap - pad * 2 + pad)
        hueRect.set(pad, svRect.bottom + gap, w - pad, svRect.bottom + gap + hueH)
        previewRect.set(pad, hueRect.bottom + gap, w - pad, h - pad)
        rebuildShaders()
    }

    override fun onDraw(canvas: Canvas) {
        // 1. 绘制 SV 区（白→纯色渐变 + 暗遮罩）
        paint.shader = svShader
        canvas.drawRect(svRect, paint)
        paint.shader = null

        // 画 SV 选择点
        val svX = svRect.left + svRect.width() * sat
        // Value 1 puts the marker at the top and value 0 at the bottom, the inverse of the y axis.
        val svY = svRect.top + svRect.height() * (1f - valV)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dpToPx(3f)
        paint.color = Color.WHITE
        canvas.drawCircle(svX, svY, dpToPx(9f), paint)
        paint.strokeWidth = dpToPx(1.2f)
        paint.color = 0x66000000
        canvas.drawCircle(svX, svY, dpToPx(11f), paint)

        // 2. 色相条
        paint.style = Paint.Style.FILL
        paint.shader = hueShader
        canvas.drawRect(hueRect, paint)
        paint.shader = null
        // 色相指示器
        val hueX = hueRect.left + hueRect.width() * (hue / 360f)
        paint.color = Color.WHITE
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dpToPx(3f)
        canvas.drawRoundRect(
            RectF(hueX - dpToPx(4f), hueRect.top - dpToPx(2f), hueX + dpToPx(4f), hueRect.bottom + dpToPx(2f)),
            dpToPx(4f), dpToPx(4f), paint
        )

        // 3. 预览条
        paint.style = Paint.Style.FILL
        paint.color = currentColor
        canvas.drawRoundRect(previewRect, dpToPx(10f), dpToPx(10f), paint)

        // 显示十六进制
        val lum = (Color.red(currentColor) * 299 + Color.green(currentColor) * 587 + Color.blue(currentColor) * 114) / 1000
        val textColor = if (lum > 150) 0xFF2B1B12.toInt() else Color.WHITE
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textColor
            textSize = dpToPx(14f)
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }
        // Masking with 0xFFFFFF drops the alpha, so the text always has six hex digits, such as
        // #2E4A72.
        val hex = String.format("#%06X", 0xFFFFFF and currentColor)
        canvas.drawText(hex, previewRect.centerX(), previewRect.centerY() + dpToPx(5f), textPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The touch-down position alone decides which area the drag controls, and later
                // moves keep that choice even outside the area.
                draggingSV = svRect.contains(event.x, event.y)
                draggingHue = hueRect.contains(event.x, event.y)
                if (draggingSV || draggingHue) {
                    handleTouch(event.x, event.y)
                    return true
                }
                return false
            }
            MotionEvent.ACTION_MOVE -> {
                if (draggingSV || draggingHue) {
                    handleTouch(event.x, event.y)
                    return true
                }
                return false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                draggingSV = false
                draggingHue = false
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun handleTouch(x: Float, y: Float) {
        if (draggingHue) {
            // Clamping makes a drag past either end stick at hue 0 or 360.
            val rel = ((x - hueRect.left) / hueRect.width()).coerceIn(0f, 1f)
            hue = rel * 360f
        } else if (draggingSV) {
            sat = ((x - svRect.left) / svRect.width()).coerceIn(0f, 1f)
            // A touch at the square's top gives value 1, and one at its bottom gives 0.
            valV = (1f - (y - svRect.top) / svRect.height()).coerceIn(0f, 1f)
        }
        currentColor = Color.HSVToColor(floatArrayOf(hue, sat, valV))
        rebuildShaders()
        invalidate()
        onColorChanged?.invoke(currentColor)
    }

}
