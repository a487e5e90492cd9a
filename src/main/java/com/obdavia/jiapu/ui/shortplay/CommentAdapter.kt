/*
 * Turns comment maps into a flat RecyclerView list. submitMaps replaces the shared items list and
 * appendMaps extends it, and both pass the maps through CommentThread.parse and then flatten.
 * Every bind builds the row again with CommentThread.buildRow inside a bare FrameLayout host. One
 * Actions object sends reply, delete, like and avatar taps to the constructor callbacks.
 */
package com.obdavia.jiapu.ui.shortplay

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.obdavia.jiapu.util.CommentThread

/**
 * 评论列表：由 CommentThread 解析并展开为两级嵌套的行，
 * 每行的视图由 CommentThread.buildRow 构建。
 * ViewHolder 宿主是 FrameLayout，绑定时整块替换为新一行。
 */
class CommentAdapter(
    private val onLikeClick: (node: CommentThread.Node) -> Unit,
    private val onReplyClick: (node: CommentThread.Node) -> Unit,
    private val onDeleteClick: (node: CommentThread.Node) -> Unit,
    /** 点头像的回调；null 则点头像无动作 */
    private val onAvatarClick: ((node: CommentThread.Node) -> Unit)? = null
) : RecyclerView.Adapter<CommentAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v)

    private val items = mutableListOf<CommentThread.Entry>()

    /**
     * Every bound row receives this one instance, so binding creates no new listener objects.
     */
    private val actions = object : CommentThread.Actions {
        override fun onReply(node: CommentThread.Node) = onReplyClick(node)
        override fun onDelete(node: CommentThread.Node) = onDeleteClick(node)
        override fun onLike(node: CommentThread.Node) = onLikeClick(node)
        override fun onAvatar(node: CommentThread.Node) { onAvatarClick?.invoke(node) }
    }

    fun submitMaps(list: List<Map<String, Any?>>?) {
        // Clearing before adding means the list reflects only this call's data.
        items.clear()
        items.addAll(CommentThread.flatten(CommentThread.parse(list)))
        // After a full replacement, the whole list is redrawn because old and new rows are not
        // compared.
        notifyDataSetChanged()
    }

    fun appendMaps(list: List<Map<String, Any?>>?) {
        if (list.isNullOrEmpty()) return
        // start is taken before adding so the notified range covers only the new rows; with 5 rows
        // and 3 flattened ones, this notifies (5, 3).
        val start = items.size
        items.addAll(CommentThread.flatten(CommentThread.parse(list)))
        notifyItemRangeInserted(start, items.size - start)
    }

    val isEmpty: Boolean get() = items.isEmpty()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // The host is empty and full width, and its height comes from whatever row is added at
        // bind time.
        val host = FrameLayout(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
        }
        return VH(host)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val host = holder.itemView as FrameLayout
        // Clearing first stops a recycled host from keeping the previous row beside the new one.
        host.removeAllViews()
        // 每次绑定都重新构建该行视图
        host.addView(CommentThread.buildRow(host.context, items[position], actions))
    }

    override fun getItemCount(): Int = items.size
}
