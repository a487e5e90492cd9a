/*
 * Binds a list of ancestor items into banner rows. Each row shows the surname, the intro and three
 * counters, and loads a circular avatar. Taps are sent to four callbacks that the caller supplies.
 * The list is held as given, and the adapter never changes it.
 */
package com.obdavia.jiapu.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.obdavia.jiapu.R
import com.obdavia.jiapu.util.ImageUrlHelper

class BannerAdapter(
    private val list: List<AncestorItem>,
    private val onClick: (AncestorItem) -> Unit,
    private val onBow: (AncestorItem) -> Unit,
    private val onFlower: (AncestorItem) -> Unit,
    private val onComment: (AncestorItem) -> Unit
) : RecyclerView.Adapter<BannerAdapter.VH>() {

    /**
     * Looks up every child view once per inflated row, so that binding only assigns values.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val ivAvatar: ImageView = v.findViewById(R.id.iv_avatar)
        val tvSurname: TextView = v.findViewById(R.id.tv_surname)
        val tvIntro: TextView = v.findViewById(R.id.tv_intro)
        val llComment: View = v.findViewById(R.id.ll_comment)
        val tvCommentCount: TextView = v.findViewById(R.id.tv_comment_count)
        val llBow: View = v.findViewById(R.id.ll_bow)
        val tvBowCount: TextView = v.findViewById(R.id.tv_bow_count)
        val llFlower: View = v.findViewById(R.id.ll_flower)
        val tvFlowerCount: TextView = v.findViewById(R.id.tv_flower_count)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // With attachToRoot false, RecyclerView adds the row itself, while the parent still
        // supplies the layout params from the XML.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_ancestor_banner, parent, false)
        return VH(v)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = list[position]
        holder.tvSurname.text = item.surname
        holder.tvIntro.text = item.intro
        // Counters are shown as plain decimal text: a commentCount of 12 shows "12".
        holder.tvCommentCount.text = "${item.commentCount}"
        holder.tvBowCount.text = "${item.bowCount}"
        holder.tvFlowerCount.text = "${item.flowerCount}"

        // 加载头像，失败时显示默认图标
        Glide.with(holder.ivAvatar.context)
            .load(ImageUrlHelper.fix(item.avatar))
            .placeholder(R.drawable.ic_avatar_tree_son)
            .error(R.drawable.ic_avatar_tree_son)
            .circleCrop()
            .into(holder.ivAvatar)

        // Listeners are set again on each bind, so a recycled row always reports the item now at
        // this position. The whole row opens the item, and the bow, flower and comment areas each
        // report their own action.
        holder.itemView.setOnClickListener { onClick(item) }
        holder.llBow.setOnClickListener { onBow(item) }
        holder.llFlower.setOnClickListener { onFlower(item) }
        holder.llComment.setOnClickListener { onComment(item) }
    }
}
