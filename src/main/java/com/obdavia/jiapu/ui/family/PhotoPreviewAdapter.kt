/*
 * Binds each pager page to one photo URL and its optional caption. Images load through Glide via
 * ImageUrlHelper.fix, with the gallery icon as a placeholder. The page count follows urls alone,
 * so descs may be shorter.
 */
package com.obdavia.jiapu.ui.family

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.util.ImageUrlHelper

class PhotoPreviewAdapter(
    private val urls: List<String>,
    private val descs: List<String>
) : RecyclerView.Adapter<PhotoPreviewAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_photo_preview, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // 重置缩放
        try { holder.iv.setScale(1f, false) } catch (_: Exception) {}

        val url = urls[position]
        if (url.isNotEmpty()) {
            Glide.with(holder.itemView.context)
                .load(ImageUrlHelper.fix(url))
                .placeholder(android.R.drawable.ic_menu_gallery)
                .into(holder.iv)
        } else {
            // An empty URL skips Glide and shows the gallery icon directly.
            holder.iv.setImageResource(android.R.drawable.ic_menu_gallery)
        }

        // A missing caption counts as empty: with 3 urls and 2 descs, page 3 has no caption.
        val desc = descs.getOrNull(position) ?: ""
        if (desc.isEmpty()) {
            // Visibility is set in both branches because a recycled holder keeps the previous
            // page's state.
            holder.tv.visibility = View.GONE
        } else {
            holder.tv.visibility = View.VISIBLE
            holder.tv.text = desc
        }
    }

    override fun getItemCount(): Int = urls.size

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val iv: PhotoView = view.findViewById(R.id.iv_preview)
        val tv: TextView = view.findViewById(R.id.tv_desc_preview)
    }
}
