/*
 * Shows a nested comment thread in a RecyclerView as a flat list of rows. Backend maps pass
 * through CommentThread.parse and then flatten, and the result either replaces the list or is
 * appended as a new page. Each bind clears a bare FrameLayout holder and asks
 * CommentThread.buildRow for fresh row content. It passes an Actions object that forwards clicks
 * to the constructor callbacks. The items list is the only state, and positions, counts and id
 * lookups all read it.
 */
package com.obdavia.jiapu.ui.discovery

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.obdavia.jiapu.util.CommentThread

/**
 * 楼中楼评论 Adapter：
 * 把评论树铺平成平级 item，每行由 [CommentThread.buildRow] 构建。
 */
class CommentAdapter(
    private val onLikeClick: (CommentThread.Node) -> Unit,
    private val onReplyClick: (CommentThread.Node) -> Unit,
    private val onDeleteClick: (CommentThread.Node) -> Unit,
    private val onAvatarClick: ((CommentThread.Node) -> Unit)? = null
) : RecyclerView.Adapter<CommentAdapter.VH>() {

    /**
     * Index in this list equals adapter position.
     */
    private val items = mutableListOf<CommentThread.Entry>()

    /** 统一的点赞/评论/删除/头像回调转发 */
    private val actions = object : CommentThread.Actions {
        override fun onReply(node: CommentThread.Node) = onReplyClick(node)
        override fun onDelete(node: CommentThread.Node) = onDeleteClick(node)
        override fun onLike(node: CommentThread.Node) = onLikeClick(node)
        // With no avatar callback given, avatar clicks do nothing.
        override fun onAvatar(node: CommentThread.Node) { onAvatarClick?.invoke(node) }
    }

    /** 用后端 Map 列表重新构建树（首次加载 / 刷新后） */
    fun submitMaps(maps: List<Map<String, Any?>>?) {
        items.clear()
        val roots = CommentThread.parse(maps)
        val flat = CommentThread.flatten(roots)
        items.addAll(flat)
        // Full refresh without diffing, so every visible row is rebuilt.
        notifyDataSetChanged()
    }

    /** 后端分页追加一页 Map */
    fun appendMaps(maps: List<Map<String, Any?>>?) {
        // A null or empty page returns early and sends no change notification.
        if (maps.isNullOrEmpty()) return
        // Captured before adding, so the inserted range starts at the old size, e.g. 10 rows plus
        // a page that flattens to 4 gives insert at 10, count 4.
        val start = items.size
        val flat = CommentThread.flatten(CommentThread.parse(maps))
        items.addAll(flat)
        notifyItemRangeInserted(start, items.size - start)
    }

    /** 根据评论 id 查在 items 里的下标，找不到返回 -1 */
    fun positionOf(commentId: Long): Int {
        // Non-positive ids return -1 without scanning; otherwise the first matching entry's index
        // is returned.
        if (commentId <= 0) return -1
        items.forEachIndexed { idx, e -> if (e.node.id == commentId) return idx }
        return -1
    }

    fun isEmpty() = items.isEmpty()

    class VH(v: View) : RecyclerView.ViewHolder(v)

    /**
     * viewType is ignored; every row uses the same empty container.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // 每个 holder 容纳一行评论；绑定时重建其内容
        val container = FrameLayout(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        return VH(container)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val host = holder.itemView as FrameLayout
        // Holders are recycled, so the previous row must be removed or rows would stack inside one
        // holder.
        host.removeAllViews()
        val entry = items[position]
        host.addView(CommentThread.buildRow(host.context, entry, actions))
    }

    override fun getItemCount(): Int = items.size
}
