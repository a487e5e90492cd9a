/*
 * Shows banner images in a RecyclerView from a fixed list of (image URL, link) pairs, and passes
 * the tapped banner's link to onClick.
 */
package com.obdavia.jiapu.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper

class HomeBannerAdapter(
    private val items: List<Pair<String, String>>,
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<HomeBannerAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val iv: ImageView = v.findViewById(R.id.iv_home_banner)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home_banner, parent, false)
        return VH(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        // The first value of each pair is the image URL and the second is the link given to
        // onClick.
        val (imageUrl, link) = items[position]
        // Banner is loaded at screen width with a 3:1 aspect ratio
        val width = holder.iv.resources.displayMetrics.widthPixels.takeIf { it > 0 } ?: 1080
        // For example, a width of 1080 gives a height of 360; coerceAtLeast stops widths under 3
        // from giving a zero height.
        val height = (width / 3f).toInt().coerceAtLeast(1)
        GlideSafe.of(holder.iv)
            .load(ImageUrlHelper.fix(imageUrl))
            .override(width, height)
            .placeholder(R.drawable.banner)
            .error(R.drawable.banner)
            .centerCrop()
            .into(holder.iv)
        // The listener is set again on every bind, so a recycled holder reports the link for its
        // current position.
        holder.iv.setOnClickListener { onClick(link) }
    }
}
