/*
 * Shows the signed-in user's short play watch history from the server and lets each row reopen the
 * player at the last episode watched. onCreate sets up the view and session, and loadList runs
 * both there and on every onResume, so the list is fetched again whenever the page returns to the
 * front. loadList clears the rows and makes the request. Its callback checks the loosely typed map
 * response and passes the list to render, which builds one inflated row per item. Failed loads
 * fall back to the empty view through showLoadFailed.
 */
package com.obdavia.jiapu.ui.shortplay

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityShortPlayHistoryBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toIntSafe
import com.obdavia.jiapu.util.toLongSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 短剧观看历史页：点击从上次看到的集继续播放。
 */
class ShortPlayHistoryActivity : AppCompatActivity() {
    private lateinit var binding: ActivityShortPlayHistoryBinding
    private lateinit var session: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShortPlayHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        binding.ivBack.setOnClickListener { finish() }

        loadList()
    }

    override fun onResume() {
        super.onResume()
        loadList()
    }

    private fun loadList() {
        binding.llList.removeAllViews()
        // A signed-out user gets the empty view and no request is made.
        if (!session.isLoggedIn()) { binding.llEmpty.visibility = View.VISIBLE; return }
        RetrofitClient.api.shortPlayMyHistory(session.getUserId()).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any> ?: return showLoadFailed()
                // The code is compared with the Double 200.0, so an Int 200 in the map would not
                // match and would count as a failure.
                if (body["code"] != 200.0) return showLoadFailed()
                // If data is missing or not a map, the callback returns without rendering or
                // changing the empty view.
                val data = body["data"] as? Map<String, Any> ?: return
                // A missing list is treated as empty, so render shows the empty view.
                val list = (data["list"] as? List<Map<String, Any>>) ?: emptyList()
                // render changes views, so it is posted to the UI thread.
                runOnUiThread { render(list) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { showLoadFailed() }
        })
    }

    private fun showLoadFailed() {
        runOnUiThread {
            // Rows already added by another load are kept rather than being hidden behind the
            // empty view.
            if (binding.llList.childCount == 0) binding.llEmpty.visibility = View.VISIBLE
        }
    }

    private fun render(list: List<Map<String, Any>>) {
        // Clearing again keeps rows from being doubled when the load started in onCreate and the
        // one started in onResume both render.
        binding.llList.removeAllViews()
        if (list.isEmpty()) { binding.llEmpty.visibility = View.VISIBLE; return }
        binding.llEmpty.visibility = View.GONE
        for (item in list) {
            val row = layoutInflater.inflate(R.layout.item_short_play_history, binding.llList, false)
            val playId = item["id"].toLongSafe()
            val title = item["title"] as? String ?: ""
            val cover = item["coverUrl"] as? String ?: ""
            val lastEp = item["lastEpisodeNo"].toIntSafe()
            val totalEps = item["totalEpisodes"].toIntSafe()
            val watchAt = item["lastWatchAt"] as? String ?: ""

            val iv = row.findViewById<ImageView>(R.id.iv_cover)
            // If the cover URL is empty, no image load is started and the inflated layout's own
            // image stays in place.
            if (cover.isNotEmpty()) {
                GlideSafe.of(this).load(ImageUrlHelper.thumb(cover, 300)).placeholder(android.R.drawable.ic_menu_gallery).into(iv)
            }
            row.findViewById<TextView>(R.id.tv_title).text = title
            // For example, lastEp 3 and totalEps 20 give "看到第3集 / 共20集".
            row.findViewById<TextView>(R.id.tv_progress).text = "看到第${lastEp}集 / 共${totalEps}集"
            row.findViewById<TextView>(R.id.tv_time).text = watchAt

            row.setOnClickListener {
                val intent = Intent(this, ShortPlayPlayerActivity::class.java)
                intent.putExtra("playId", playId)
                intent.putExtra("playTitle", title)
                intent.putExtra("coverUrl", cover)
                intent.putExtra("startEpisodeNo", lastEp) // 直接续播
                // Position 0 starts the last watched episode from its beginning instead of the
                // exact point where playback stopped.
                intent.putExtra("startPositionMs", 0L)
                startActivity(intent)
            }
            binding.llList.addView(row)
        }
    }
}
