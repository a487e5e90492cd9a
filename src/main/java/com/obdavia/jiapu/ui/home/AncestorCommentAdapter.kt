/*
 * Shows a threaded comment list: submitMaps runs raw maps through CommentThread.parse and
 * CommentThread.flatten and swaps in the resulting rows. Each row is an empty FrameLayout whose
 * content CommentThread.buildRow rebuilds on every bind. Taps inside a row come back through one
 * shared Actions object, which forwards them to the constructor callbacks.
 */
package com.obdavia.jiapu.ui.home

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.obdavia.jiapu.util.CommentThread

/**
 * 评论适配器。
 *
 * 行结构完全由 [CommentThread] 生成，所有事件经 [CommentThread.Actions]
 * 回灌到 callback。
 *
 * [likeCb] / [replyCb] / [deleteCb] 都接收一条 [CommentThread.Node]。
 */
class AncestorCommentAdapter(
    private val likeCb: (CommentThread.Node) -> Unit,
    private val replyCb: (CommentThread.Node) -> Unit,
    private val deleteCb: (CommentThread.Node) -> Unit,
    private val avatarCb: ((CommentThread.Node) -> Unit)? = null
) : RecyclerView.Adapter<AncestorCommentAdapter.VH>() {

    /**
     * Flattened rows, one per adapter position; only submitMaps changes it.
     */
    private val items = mutableListOf<CommentThread.Entry>()

    /** 经 [CommentThread.parse] 解析后展平为行列表。 */
    fun submitMaps(list: List<Map<String, Any>>) {
        // The whole list is replaced, not merged, so every call must pass the full set of
        // comments.
        items.clear()
        items.addAll(CommentThread.flatten(CommentThread.parse(list)))
        // Every row may have changed, so the whole list is redrawn.
        notifyDataSetChanged()
    }

    fun isEmpty(): Boolean = items.isEmpty()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val container = FrameLayout(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
        }
        return VH(container)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val container = holder.itemView as FrameLayout
        // A recycled container still holds the previous row's view, so it is cleared before the
        // new row is built, or rows would stack inside one item.
        container.removeAllViews()
        container.addView(CommentThread.buildRow(container.context, items[position], actions))
    }

    override fun getItemCount(): Int = items.size

    /**
     * One instance is shared by all rows; avatar taps do nothing when avatarCb is null.
     */
    private val actions = object : CommentThread.Actions {
        override fun onReply(node: CommentThread.Node) = replyCb(node)
        override fun onLike(node: CommentThread.Node) = likeCb(node)
        override fun onDelete(node: CommentThread.Node) = deleteCb(node)
        override fun onAvatar(node: CommentThread.Node) { avatarCb?.invoke(node) }
    }

    class VH(v: View) : RecyclerView.ViewHolder(v)
}
