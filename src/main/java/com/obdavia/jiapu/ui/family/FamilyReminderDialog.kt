/*
 * Shows a bottom sheet that asks the user to create their own family tree. show builds the views
 * in code, sized through a local density helper. The main button dismisses the sheet and then runs
 * onCreateFamily, and the secondary button only dismisses it. onClosed is attached as the dismiss
 * listener, so it also runs after the main button, after back-press and after an outside tap.
 * startCreateFamily is a separate helper that opens FamilyProfileActivity in create mode; show
 * does not call it, so a caller can pass it as onCreateFamily.
 */
package com.obdavia.jiapu.ui.family

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * 提醒弹窗：引导用户创建自己的家谱。
 */
object FamilyReminderDialog {

    private const val COLOR_TITLE = 0xFF3E2723.toInt()
    private const val COLOR_TEXT = 0xFF666666.toInt()
    private const val COLOR_HINT = 0xFF999999.toInt()
    private const val COLOR_PRIMARY = 0xFF8D6E63.toInt()
    private const val COLOR_ICON_BG = 0xFFF7F3EE.toInt()

    fun show(
        activity: Activity,
        onCreateFamily: () -> Unit,
        onClosed: (() -> Unit)? = null
    ) {
        val d = activity.resources.displayMetrics.density
        // Converts dp to pixels by truncating, so 18dp at density 3 is 54px.
        fun dp(value: Int) = (value * d).toInt()

        val dialog = BottomSheetDialog(activity)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(26), dp(24), dp(18))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the top corners are rounded and the bottom edge stays
                // square.
                cornerRadii = floatArrayOf(dp(18).toFloat(), dp(18).toFloat(), dp(18).toFloat(), dp(18).toFloat(), 0f, 0f, 0f, 0f)
            }
        }

        val icon = TextView(activity).apply {
            text = "🏡"
            textSize = 28f
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(COLOR_ICON_BG)
                shape = GradientDrawable.OVAL
            }
        }
        // An equal 72dp width and height make the OVAL background a circle behind the emoji.
        root.addView(icon, LinearLayout.LayoutParams(dp(72), dp(72)))

        root.addView(TextView(activity).apply {
            text = "快去修建自己的家谱"
            textSize = 18f
            setTextColor(COLOR_TITLE)
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(0, dp(18), 0, 0)
        })

        root.addView(TextView(activity).apply {
            text = "您已获赠 100 个入谱名额\n现在快去创建自己的家谱吧"
            textSize = 13f
            setTextColor(COLOR_TEXT)
            gravity = Gravity.CENTER
            setLineSpacing(dp(5).toFloat(), 1f)
            setPadding(dp(4), dp(10), dp(4), dp(24))
        })

        val createButton = TextView(activity).apply {
            text = "修建自己的家谱"
            textSize = 15f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setTypeface(null, Typeface.BOLD)
            setPadding(0, dp(14), 0, dp(14))
            background = GradientDrawable().apply {
                setColor(COLOR_PRIMARY)
                cornerRadius = dp(24).toFloat()
            }
            isClickable = true
            setOnClickListener {
                // Dismissing here also triggers the dismiss listener, so a caller passing both
                // callbacks gets onClosed as well as onCreateFamily.
                dialog.dismiss()
                onCreateFamily()
            }
        }
        root.addView(createButton, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        root.addView(TextView(activity).apply {
            text = "稍后再说"
            textSize = 14f
            setTextColor(COLOR_HINT)
            gravity = Gravity.CENTER
            setPadding(0, dp(14), 0, dp(2))
            isClickable = true
            setOnClickListener { dialog.dismiss() }
        })

        // Back-press and outside taps can close the sheet, and those paths also reach the dismiss
        // listener.
        dialog.setCancelable(true)
        dialog.setContentView(root)
        // The listener is set before show so that no dismissal path is missed.
        dialog.setOnDismissListener { onClosed?.invoke() }
        dialog.show()
    }

    fun startCreateFamily(activity: Activity) {
        // Launches with the extra "mode" set to "create"; this object does not pass a family id.
        activity.startActivity(
            Intent(activity, FamilyProfileActivity::class.java)
                .putExtra("mode", "create")
        )
    }
}
