package com.obdavia.jiapu.ui.message

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.SurnameAvatar

class MessageSessionAdapter(
    private val onClick: (MessageSessionItem) -> Unit
) : RecyclerView.Adapter<MessageSessionAdapter.VH>() {

    private val data = mutableListOf<MessageSessionItem>()

    fun submit(newList: List<MessageSessionItem>) {
        // 用 DiffUtil 做最小刷新
        val old = data.toList()
        val diff = androidx.recyclerview.widget.DiffUtil.calculateDiff(object : androidx.recyclerview.widget.DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = newList.size
            // key decides row identity. The == check in areContentsTheSame decides whether a kept
            // row is rebound.
            override fun areItemsTheSame(o: Int, n: Int) = old[o].key == newList[n].key
            override fun areContentsTheSame(o: Int, n: Int) = old[o] == newList[n]
        })
        // data must hold the new list before dispatchUpdatesTo, because rows may be rebound during
        // dispatch.
        data.clear()
        data.addAll(newList)
        diff.dispatchUpdatesTo(this)
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvAvatar: TextView = v.findViewById(R.id.tv_avatar)
        val tvTitle: TextView = v.findViewById(R.id.tv_title)
        val tvLastMsg: TextView = v.findViewById(R.id.tv_last_msg)
        val tvTime: TextView = v.findViewById(R.id.tv_time)
        val tvUnread: TextView = v.findViewById(R.id.tv_unread)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_message_session, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = data[position]
        val ctx = holder.itemView.context

        // 置顶视觉：浅米色背景
        holder.itemView.setBackgroundColor(if (item.isTop) 0xFFF5EFE0.toInt() else 0xFFFFFFFF.toInt())

        // This view is looked up on every bind and may be absent. Then non-group rows leave
        // tvAvatar unchanged.
        val ivAvatar = holder.itemView.findViewById<android.widget.ImageView>(R.id.iv_avatar)
        val tvAvatar = holder.tvAvatar

        if (item.type == "group") {
            ivAvatar?.visibility = android.view.View.GONE
            tvAvatar.visibility = android.view.View.VISIBLE
            // Uses the first character of the title, or "群" when the title is empty.
            tvAvatar.text = item.title.take(1).ifEmpty { "群" }
        } else if (ivAvatar != null) {
            ivAvatar.visibility = android.view.View.VISIBLE
            tvAvatar.visibility = android.view.View.GONE

            if (item.avatar.isNotEmpty()) {
                GlideSafe.of(ctx)
                    .load(ImageUrlHelper.fix(item.avatar))
                    .circleCrop()
                    .placeholder(SurnameAvatar.fallback(ctx, item.surname))
                    .error(SurnameAvatar.fallback(ctx, item.surname))
                    .into(ivAvatar)
            } else {
                // 个人头像回落到姓氏占位
                if (!SurnameAvatar.applyTo(ivAvatar, item.surname)) {
                    ivAvatar.setImageResource(R.drawable.ic_avatar_default)
                }
            }
        }

        holder.tvTitle.text = item.title
        holder.tvLastMsg.text = item.lastMessage
        holder.tvTime.text = item.lastTime

        val density = holder.itemView.resources.displayMetrics.density
        // Holders are recycled, so both branches reset every size, padding and text property.
        // Otherwise a muted 9dp dot could leak into a numbered badge.
        if (item.unread > 0) {
            holder.tvUnread.visibility = android.view.View.VISIBLE
            val lp = holder.tvUnread.layoutParams
            if (item.isMuted) {
                // 免打扰：只显示小点，不显示数字
                holder.tvUnread.text = ""
                // 1sp text with zero padding and zero minimums lets the view shrink to the 9dp
                // dot.
                holder.tvUnread.textSize = 1f
                holder.tvUnread.setPadding(0, 0, 0, 0)
                holder.tvUnread.minWidth = 0
                holder.tvUnread.minHeight = 0
                val sizePx = (9 * density).toInt()
                lp.width = sizePx
                lp.height = sizePx
            } else {
                // 正常：显示数字
                holder.tvUnread.text = if (item.unread > 99) "99+" else item.unread.toString()
                holder.tvUnread.textSize = 10f
                holder.tvUnread.setPadding((4 * density).toInt(), 0, (4 * density).toInt(), 0)
                val dp18 = (18 * density).toInt()
                holder.tvUnread.minWidth = dp18
                holder.tvUnread.minHeight = dp18
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
                lp.height = dp18
            }
            // Reassigning the mutated params triggers a relayout with the new size.
            holder.tvUnread.layoutParams = lp
        } else {
            holder.tvUnread.visibility = android.view.View.GONE
        }

        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount() = data.size
}
