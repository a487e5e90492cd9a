/*
 * Shows a comment thread in a RecyclerView, with one row for each entry of the flattened, parsed
 * nodes. submitMaps replaces all entries and redraws the whole list. Each bound row wraps a view
 * built by CommentThread.buildRow, and taps in that view reach the caller through the constructor
 * callbacks.
 */
package com.obdavia.jiapu.ui.mine

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.obdavia.jiapu.util.CommentThread

/**
 * 纪念留言 RecyclerView：数据源为 flatten 后的 Entry 一维列表。
 */
class MemorialCommentAdapter(
    private val likeCb: (CommentThread.Node) -> Unit,
    private val replyCb: (CommentThread.Node) -> Unit,
    private val deleteCb: (CommentThread.Node) -> Unit,
    private val avatarCb: ((CommentThread.Node) -> Unit)? = null
) : RecyclerView.Adapter<MemorialCommentAdapter.VH>() {

    private val items = mutableListOf<CommentThread.Entry>()

    fun submitMaps(list: List<Map<String, Any?>>) {
        items.clear()
        items.addAll(CommentThread.flatten(CommentThread.parse(list)))
        notifyDataSetChanged()
    }

    fun isEmpty(): Boolean = items.isEmpty()

    /**
     * Bridges CommentThread's action interface to the constructor callbacks; avatar taps do
     * nothing when no avatarCb was given.
     */
    private val actions = object : CommentThread.Actions {
        override fun onReply(node: CommentThread.Node) = replyCb(node)
        override fun onDelete(node: CommentThread.Node) = deleteCb(node)
        override fun onLike(node: CommentThread.Node) = likeCb(node)
        override fun onAvatar(node: CommentThread.Node) {
            avatarCb?.invoke(node)
        }
    }

    /**
     * Every holder starts as an empty full-width FrameLayout, because the row content depends on
     * the entry and is rebuilt in onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val wrap = FrameLayout(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
        }
        return VH(wrap)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val wrap = holder.itemView as FrameLayout
        // Removing the old row first keeps a recycled holder from stacking rows from earlier
        // entries.
        wrap.removeAllViews()
        val row = CommentThread.buildRow(wrap.context, items[position], actions)
        wrap.addView(row)
    }

    override fun getItemCount(): Int = items.size

    class VH(v: View) : RecyclerView.ViewHolder(v)
}
