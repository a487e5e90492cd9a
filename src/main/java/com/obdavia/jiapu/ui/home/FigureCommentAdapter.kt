/*
 * Turns raw comment maps into flattened thread entries and renders each entry as a row built by
 * the shared thread helper inside a plain container. submitMaps replaces the whole list and
 * redraws everything. Row taps go through one Actions object that forwards them to the constructor
 * lambdas.
 */
package com.obdavia.jiapu.ui.home

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.obdavia.jiapu.util.CommentThread

/**
 * 人物评论列表适配器：复用 [CommentThread] 构建树形评论行；点击头像/点赞/回复/删除
 * 通过回调交给调用方处理。
 */
class FigureCommentAdapter(
    private val likeCb: (CommentThread.Node) -> Unit,
    private val replyCb: (CommentThread.Node) -> Unit,
    private val deleteCb: (CommentThread.Node) -> Unit,
    private val avatarCb: ((CommentThread.Node) -> Unit)? = null
) : RecyclerView.Adapter<FigureCommentAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v)

    /**
     * Entries in display order as produced by flatten; only submitMaps fills this list.
     */
    private val items = mutableListOf<CommentThread.Entry>()

    private val actions = object : CommentThread.Actions {
        override fun onReply(node: CommentThread.Node) = replyCb(node)
        override fun onDelete(node: CommentThread.Node) = deleteCb(node)
        override fun onLike(node: CommentThread.Node) = likeCb(node)
        /**
         * The avatar callback is optional; without it, an avatar tap does nothing.
         */
        override fun onAvatar(node: CommentThread.Node) { avatarCb?.invoke(node) }
    }

    fun submitMaps(list: List<Map<String, Any?>>?) {
        items.clear()
        items.addAll(CommentThread.flatten(CommentThread.parse(list)))
        notifyDataSetChanged()
    }

    fun isEmpty(): Boolean = items.isEmpty()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(FrameLayout(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })

    override fun onBindViewHolder(holder: VH, position: Int) {
        val fl = holder.itemView as FrameLayout
        // Rows are rebuilt on every bind. Clearing first keeps a recycled container from stacking
        // the previous entry's view under the new one.
        fl.removeAllViews()
        fl.addView(CommentThread.buildRow(fl.context, items[position], actions))
    }

    override fun getItemCount(): Int = items.size
}
