/*
 * Rebuilds a LinearLayout of committee member rows from a loosely typed list of maps. It clears
 * the container and shows a grey placeholder when the list is empty. Otherwise it inflates one row
 * per map, fills in the role and name, and passes the avatar, level and surname to
 * AvatarBadgeHelper.applySmall().
 */
package com.obdavia.jiapu.util

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.obdavia.jiapu.R

/** 编委会成员行渲染（头像与等级徽章交给 AvatarBadgeHelper） */
object CommitteeListRenderer {
    fun render(context: Context, container: LinearLayout, list: List<*>) {
        container.removeAllViews()
        // A non-empty list that contains no maps leaves an empty container with no placeholder,
        // because only the raw list is checked for emptiness.
        if (list.isEmpty()) {
            val tip = TextView(context).apply {
                text = "暂无编委会"
                textSize = 12f
                setTextColor(0xFF999999.toInt())
            }
            container.addView(tip); return
        }
        val inflater = LayoutInflater.from(context)
        // Non-map elements are skipped; a missing string field becomes an empty string, or the
        // default role label.
        for (m in list.filterIsInstance<Map<*, *>>()) {
            val name = m["name"] as? String ?: ""
            val avatar = m["avatar"] as? String ?: ""
            val roleText = m["roleText"] as? String ?: "成员"
            // Inflated with attachToRoot set to false so the row gets layout params from the
            // container, then added explicitly below.
            val row = inflater.inflate(R.layout.item_committee_mini, container, false)
            val fl = row.findViewById<FrameLayout>(R.id.fl_avatar)
            val role = row.findViewById<TextView>(R.id.tv_role)
            val tvName = row.findViewById<TextView>(R.id.tv_name)
            role.text = roleText
            tvName.text = name
            // Only a Double is accepted; any other number type, or a missing key, gives level 1,
            // and 3.9 truncates to 3.
            val level = (m["level"] as? Double)?.toInt() ?: 1
            val surname = m["surname"] as? String ?: ""
            AvatarBadgeHelper.applySmall(fl, avatar, level, surname)
            container.addView(row)
        }
    }
}
