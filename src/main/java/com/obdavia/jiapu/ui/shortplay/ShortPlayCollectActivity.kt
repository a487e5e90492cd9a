/*
 * Shows the logged-in user's collected short plays as a list of inflated rows, fetching them from
 * the server in onCreate and again in each onResume. loadList checks the session, requests the
 * collection and, on a good response, hands the "list" array to render on the UI thread, while
 * every failure path goes to showLoadFailed. render rebuilds the LinearLayout from scratch, and
 * each row opens the detail screen with that play's id.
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
import com.obdavia.jiapu.databinding.ActivityShortPlayCollectBinding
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

class ShortPlayCollectActivity : AppCompatActivity() {

    private lateinit var binding: ActivityShortPlayCollectBinding
    /**
     * Read by loadList for the login check and for the userId sent with the request.
     */
    private lateinit var session: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShortPlayCollectBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        binding.ivBack.setOnClickListener { finish() }
        loadList()
    }

    /**
     * Fetches the list again each time the screen returns to the foreground, such as after going
     * back from the detail screen.
     */
    override fun onResume() {
        super.onResume()
        loadList()
    }

    private fun loadList() {
        // A logged-out user sees only the empty state and no old rows.
        if (!session.isLoggedIn()) {
            binding.llList.removeAllViews()
            binding.llEmpty.visibility = View.VISIBLE
            return
        }
        RetrofitClient.api.shortPlayMyCollects(session.userId).enqueue(object : Callback<Map<String, Any>> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                // A null body, a non-200 code or a missing "data" keeps the rows already shown, or
                // shows the empty state when there are none. Failures are handled the same way.
                val root = response.body() ?: return showLoadFailed()
                // Gson parses numeric JSON values as Double
                if (root["code"] != 200.0) return showLoadFailed()
                val data = root["data"] as? Map<String, Any?> ?: return showLoadFailed()
                // A missing or non-list "list" becomes empty, so render clears the old rows and
                // shows the empty state, unlike the failure paths.
                val list = data["list"] as? List<Map<String, Any?>> ?: emptyList()
                // render changes views, so it is posted with runOnUiThread.
                runOnUiThread { render(list) }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                showLoadFailed()
            }
        })
    }

    /**
     * Only ever shows the empty state, and only when no rows exist; it never clears rows, so a
     * failed reload keeps the previous list on screen.
     */
    private fun showLoadFailed() {
        runOnUiThread {
            if (binding.llList.childCount == 0) binding.llEmpty.visibility = View.VISIBLE
        }
    }

    private fun render(list: List<Map<String, Any?>>) {
        // Clearing first keeps rows from stacking up across the repeated loads from onCreate and
        // onResume.
        binding.llList.removeAllViews()
        if (list.isEmpty()) {
            binding.llEmpty.visibility = View.VISIBLE
            return
        }
        binding.llEmpty.visibility = View.GONE
        for (play in list) {
            val itemView: View = layoutInflater.inflate(R.layout.item_short_play_history, binding.llList, false)
            val playId = play["id"].toLongSafe()
            // Missing or mistyped fields fall back to an empty string, or to false for
            // hasProgress.
            val title = play["title"] as? String ?: ""
            val coverUrl = play["coverUrl"] as? String ?: ""
            val lastEp = play["lastEpisodeNo"].toIntSafe()
            val totalEp = play["totalEpisodes"].toIntSafe()
            val hasProgress = play["hasProgress"] as? Boolean ?: false

            itemView.findViewById<ImageView>(R.id.iv_cover).let {
                // With an empty URL no load starts, so the ImageView keeps whatever the layout
                // gives it.
                if (coverUrl.isNotEmpty()) {
                    GlideSafe.of(this)
                        .load(ImageUrlHelper.thumb(coverUrl, 300))
                        .placeholder(android.R.drawable.ic_menu_gallery)
                        .into(it)
                }
            }
            itemView.findViewById<TextView>(R.id.tv_title).text = title
            // For example, with lastEp 3 and totalEp 20 this shows "看到第3集 / 共20集" when hasProgress
            // is true, and "共20集 · 未开始" when it is false.
            itemView.findViewById<TextView>(R.id.tv_progress).text =
                if (hasProgress) "看到第${lastEp}集 / 共${totalEp}集" else "共${totalEp}集 · 未开始"
            // No time field is read from the response, so this line is left blank.
            itemView.findViewById<TextView>(R.id.tv_time).text = ""

            // Each listener captures its own row's playId and passes it as a Long extra under
            // "playId".
            itemView.setOnClickListener {
                startActivity(Intent(this, ShortPlayDetailActivity::class.java).apply {
                    putExtra("playId", playId)
                })
            }
            binding.llList.addView(itemView)
        }
    }
}
