/*
 * Builds a horizontal bottom tab bar at runtime from a list of Item entries, with each tab getting
 * an equal share of the width. setup must be called first: it builds one Holder of views per item,
 * keyed by item id, and applies the first selection without animation. select is the single path
 * that restyles every tab, and it is reached from user taps, setup and setSelectedItemId. Only
 * user taps consult the listener, which can veto the change, and only they trigger haptic
 * feedback. Badges are kept per tab through the same id-keyed holders.
 */
package com.obdavia.jiapu.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 底部导航栏
 * 选中: 选中色图标 + 选中色粗体文字 + 图标下方淡色胶囊背景
 * 未选: 未选色图标 + 未选色常规文字
 *
 * 使用：
 * val nav = findViewById<SoftBottomNav>(R.id.bottomNav)
 * nav.setup(listOf(
 *   SoftBottomNav.Item(R.id.Tab1, R.mipmap.tab_home_1, "总览"),
 *   ...
 * ), initialId = R.id.Tab1)
 * nav.setOnItemSelectedListener { id -> ...; true }
 */
class SoftBottomNav @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    data class Item(val id: Int, val iconRes: Int, val label: String)

    /**
     * Colours are passed as ARGB ints, with the alpha byte first.
     */
    private val colorActive = 0xFF8D6E63.toInt()    // 选中色
    private val colorInactive = 0xFFB0AAA5.toInt()  // 未选色
    private val pillColor = 0x148D6E63              // 约 8% 透明度的选中色

    private val items = ArrayList<Item>()
    /**
     * Holders are kept in insertion order and keyed by item id. If two items share an id, the map
     * keeps the later holder.
     */
    private val holders = LinkedHashMap<Int, Holder>()
    private var currentId: Int = 0
    private var listener: ((Int) -> Boolean)? = null
    private val density = resources.displayMetrics.density
    /**
     * The result is truncated, not rounded. For example, at density 2.75, 27 dp gives 74.25, which
     * becomes 74 px.
     */
    private fun dp(v: Int) = (v * density).toInt()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(Color.WHITE)
        foreground = null
    }

    private class Holder(
        val root: FrameLayout,
        val icon: ImageView,
        val pill: View,
        val label: TextView,
        val badge: TextView
    )

    /**
     * For an empty list, the default initial id is 0.
     */
    fun setup(itemList: List<Item>, initialId: Int = itemList.firstOrNull()?.id ?: 0) {
        /**
         * Clearing the old views, holders and items lets setup be called again to replace the
         * tabs.
         */
        removeAllViews(); holders.clear(); items.clear(); items.addAll(itemList)
        minimumHeight = dp(64)

        itemList.forEach { item ->
            val holder = buildItem(item)
            holders[item.id] = holder
            addView(holder.root, LayoutParams(0, dp(64), 1f))
            holder.root.setOnClickListener { select(item.id, fromUser = true) }
        }
        /**
         * If initialId matches no item, select returns early, so currentId stays 0 and no tab is
         * shown as selected.
         */
        currentId = 0
        // 首次选中，不动画
        select(initialId, fromUser = false, animate = false)
    }

    private fun buildItem(item: Item): Holder {
        val root = FrameLayout(context).apply {
            layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
            isClickable = true; isFocusable = true
        }
        val col = LinearLayout(context).apply {
            orientation = VERTICAL; gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        }

        val iconArea = FrameLayout(context).apply {
            layoutParams = LayoutParams(dp(48), dp(32))
            // Turning off clipping lets children of this area draw past its bounds without being
            // cut off.
            clipChildren = false; clipToPadding = false
        }

        // 胶囊背景：比图标略大，无描边
        val pill = View(context).apply {
            layoutParams = FrameLayout.LayoutParams(dp(48), dp(32))
            background = GradientDrawable().apply {
                setColor(pillColor); cornerRadius = dp(16).toFloat()
            }
            // The pill starts hidden. Only select fades it in, and only for the selected tab.
            alpha = 0f
        }
        val icon = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(dp(27), dp(27), Gravity.CENTER)
            setImageResource(item.iconRes); setColorFilter(colorInactive)
        }
        iconArea.addView(pill); iconArea.addView(icon)
        col.addView(iconArea)

        val label = TextView(context).apply {
            text = item.label; textSize = 12.5f; maxLines = 1
            setTextColor(colorInactive); gravity = Gravity.CENTER; includeFontPadding = false
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(3)
            }
        }
        col.addView(label)
        root.addView(col)

        // 徽章
        val badge = TextView(context).apply {
            textSize = 9.5f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            minWidth = dp(16); minHeight = dp(16); setPadding(dp(4), 0, dp(4), 0)
            includeFontPadding = false
            background = GradientDrawable().apply {
                setColor(0xFFE53935.toInt()); cornerRadius = dp(9).toFloat()
                setStroke(dp(1), Color.WHITE)
            }
            visibility = View.GONE
            // The badge is pinned to the top-end corner of the icon area and overlaps the icon.
            layoutParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(16), Gravity.TOP or Gravity.END).apply {
                topMargin = dp(1); rightMargin = dp(8)
            }
        }
        iconArea.addView(badge)

        return Holder(root, icon, pill, label, badge)
    }

    fun setSelectedItemId(id: Int) {
        // Selecting the current id again is ignored. Programmatic selection never calls the
        // listener, never animates and never vibrates.
        if (id != currentId) select(id, fromUser = false, animate = false)
    }

    fun getSelectedItemId() = currentId

    fun setOnItemSelectedListener(l: ((Int) -> Boolean)?) {
        listener = l
    }

    private fun select(id: Int, fromUser: Boolean, animate: Boolean = true) {
        // Unknown ids are ignored, and no state changes.
        val holder = holders[id] ?: return
        // A listener that returns false vetoes a user tap and leaves the old selection in place.
        // With no listener the comparison is null == false, which is false, so the tap goes
        // through.
        if (fromUser && listener?.invoke(id) == false) return
        // 颜色、字重与胶囊显隐
        holders.forEach { (tabId, h) ->
            val selected = tabId == id
            h.icon.setColorFilter(if (selected) colorActive else colorInactive)
            h.label.setTextColor(if (selected) colorActive else colorInactive)
            h.label.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
            // With a duration of 0 the alpha change is applied at once, but it still goes through
            // the animator.
            h.pill.animate().alpha(if (selected) 1f else 0f).setDuration(if (animate) 160 else 0).start()
        }
        // Unselected icons shrink to 94% of their size. They scale smoothly only when animate is
        // true.
        holders.forEach { (tabId, h) ->
            val selected = tabId == id
            if (animate) {
                h.icon.animate().scaleX(if (selected) 1f else 0.94f).scaleY(if (selected) 1f else 0.94f).setDuration(120).start()
            } else {
                h.icon.scaleX = if (selected) 1f else 0.94f
                h.icon.scaleY = if (selected) 1f else 0.94f
            }
        }
        currentId = id
        // Haptic errors are swallowed. By this point the selection has already been applied.
        if (fromUser) try { holder.root.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING) } catch (e: Exception) {}
    }

    fun setBadge(itemId: Int, count: Int) {
        val h = holders[itemId] ?: return
        // A zero or negative count hides the badge.
        if (count <= 0) { h.badge.visibility = View.GONE; return }
        // For example, 5 shows "5" and 150 shows "99+".
        h.badge.text = if (count > 99) "99+" else count.toString()
        h.badge.visibility = View.VISIBLE
    }

    fun clearBadge(itemId: Int) { holders[itemId]?.badge?.visibility = View.GONE }
}
