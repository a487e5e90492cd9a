/*
 * Shows the current user's followed master lineage records as a vertical stack of cards. loadList
 * clears the container and requests the follows for the session's user id. When the reply carries
 * code 200, it passes data.list to render on the UI thread. render inflates one card per entry,
 * fills in its text, cover and committee list, and opens MasterDetailActivity when the card is
 * tapped. Both network callbacks check _binding first, because the view can be destroyed before
 * the reply arrives.
 */
package com.obdavia.jiapu.ui.mine

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.FragmentCollectListBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.home.MasterDetailActivity
import com.obdavia.jiapu.util.CommitteeListRenderer
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.SessionManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MasterFollowFragment : Fragment() {

    private var _binding: FragmentCollectListBinding? = null
    /**
     * Throws if read after onDestroyView has nulled _binding, so use it only while the view
     * exists.
     */
    private val b get() = _binding!!
    private lateinit var session: SessionManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        _binding = FragmentCollectListBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, state: Bundle?) {
        super.onViewCreated(view, state)
        session = SessionManager(requireContext())
        loadList()
    }

    override fun onResume() {
        super.onResume()
        // On first display this runs right after onViewCreated, so two requests can be in flight
        // at once; render clears the container each time, so the later reply replaces the earlier
        // one instead of appending to it.
        if (_binding != null) loadList()
    }

    private fun loadList() {
        b.llList.removeAllViews()
        RetrofitClient.api.masterMyFollows(session.userId)
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val body = response.body() as? Map<*, *> ?: return
                    // Numbers in the untyped parsed body are compared as Double, hence 200.0
                    // rather than 200; a missing body or any other code leaves the cleared list as
                    // it is.
                    if (body["code"] != 200.0) return
                    val data = body["data"] as? Map<*, *> ?: return
                    @Suppress("UNCHECKED_CAST")
                    val list = (data["list"] as? List<Map<String, Any?>>) ?: emptyList()
                    // render touches views, so it is posted to the UI thread and skipped if the
                    // view was destroyed in the meantime.
                    activity?.runOnUiThread { if (_binding != null) render(list) }
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    activity?.runOnUiThread {
                        // The failure message appears only when no cards are shown, so a failure
                        // after another request has already filled the list does not hide those
                        // cards.
                        if (_binding != null && b.llList.childCount == 0) {
                            b.llEmpty.visibility = View.VISIBLE
                            b.tvEmpty.text = "加载失败，请稍后重试"
                        }
                    }
                }
            })
    }

    private fun render(list: List<Map<String, Any?>>) {
        b.llList.removeAllViews()
        if (list.isEmpty()) {
            b.llEmpty.visibility = View.VISIBLE
            b.tvEmpty.text = "还没有关注的师承谱"
            return
        }
        b.llEmpty.visibility = View.GONE

        val dp = resources.displayMetrics.density
        for (m in list) {
            val item = layoutInflater.inflate(R.layout.item_master_card, b.llList, false)
            // The id arrives as a Double, e.g. 42.0 becomes 42L; a missing or non-numeric id
            // becomes 0.
            val id = (m["id"] as? Double)?.toLong() ?: 0L
            val name = m["name"] as? String ?: ""
            val time = m["createTime"] as? String ?: ""
            val coverUrl = m["coverUrl"] as? String ?: ""
            val industry = m["industry"] as? String ?: ""
            val branch = m["branch"] as? String ?: ""
            val region = m["region"] as? String ?: ""
            val familyCode = m["familyCode"] as? String ?: ""

            item.findViewById<TextView>(R.id.tv_name).text = name
            // Names longer than five characters keep their first four plus an ellipsis, so a
            // six-character name shows five characters, while a five-character name stays whole.
            val shortName = if (name.length > 5) name.substring(0, 4) + "…" else name
            // Cover title is written vertically, one character per line
            item.findViewById<TextView>(R.id.tv_book_title).text = shortName.toCharArray().joinToString("\n")

            val ivBook = item.findViewById<ImageView>(R.id.iv_book)
            if (coverUrl.isNotEmpty()) {
                GlideSafe.of(this)
                    .load(ImageUrlHelper.fix(coverUrl))
                    .placeholder(R.drawable.img_book_cover)
                    .into(ivBook)
            }

            // An empty field shows a dash after its label instead of nothing.
            item.findViewById<TextView>(R.id.tv_code).text = "谱号：" + familyCode.ifEmpty { "—" }
            item.findViewById<TextView>(R.id.tv_industry).text = "行业：" + industry.ifEmpty { "—" }
            item.findViewById<TextView>(R.id.tv_branch).text = "派系：" + branch.ifEmpty { "—" }
            item.findViewById<TextView>(R.id.tv_region).text = "地区：" + region.ifEmpty { "—" }
            item.findViewById<TextView>(R.id.tv_time).text = "修谱时间：" + time.ifEmpty { "—" }

            val committeeList = (m["committeeList"] as? List<Any>) ?: emptyList()
            val llList = item.findViewById<LinearLayout>(R.id.ll_committee_list)
            // Draws this card's committee entries into its own nested container.
            CommitteeListRenderer.render(requireContext(), llList, committeeList)

            item.setOnClickListener {
                startActivity(
                    Intent(requireContext(), MasterDetailActivity::class.java)
                        .putExtra("masterId", id)
                )
            }

            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Only cards after the first get a top gap of 12dp; at density 2.0 that is 24 px.
            if (b.llList.childCount > 0) lp.topMargin = (12 * dp).toInt()
            item.layoutParams = lp
            b.llList.addView(item)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Nulling the binding makes pending callbacks see null and skip any view work.
        _binding = null
    }
}
