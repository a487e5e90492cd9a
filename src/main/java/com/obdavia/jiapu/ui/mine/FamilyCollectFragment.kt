/*
 * Fetches the families collected by the session's user and draws each one as an inflated card in a
 * vertical LinearLayout. loadList clears the list, sends the request, and passes a parsed list to
 * render on the UI thread; render fills the cards or shows empty-state text. The view is loaded in
 * onViewCreated and again in every onResume, so returning from a detail screen refreshes the list.
 * _binding is nulled in onDestroyView, and every callback checks it before touching any view.
 */
package com.obdavia.jiapu.ui.mine

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.FragmentCollectListBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.family.FamilyDetailActivity
import com.obdavia.jiapu.util.CommitteeListRenderer
import com.obdavia.jiapu.util.SessionManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FamilyCollectFragment : Fragment() {
    private var _binding: FragmentCollectListBinding? = null
    /**
     * Throws if read after onDestroyView. Code that can run after the view is gone checks _binding
     * instead.
     */
    private val binding get() = _binding!!
    private lateinit var session: SessionManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentCollectListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        session = SessionManager(requireContext())
        loadList()
    }

    override fun onResume() {
        super.onResume()
        // onResume can run when there is no view, so only reload while one exists.
        if (_binding != null) loadList()
    }

    private fun loadList() {
        // Clears the old cards right away, so stale entries do not stay on screen while the
        // request is in flight.
        binding.llList.removeAllViews()
        RetrofitClient.api.familyCollectList(session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // A non-map body or a code other than 200.0 leaves the list
                // cleared with no empty-state text. Numbers in the parsed body are compared as
                // Double.
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<*, *> ?: return
                // A missing or mistyped list becomes empty and shows the empty text. The cast does
                // not check that the elements are maps.
                @Suppress("UNCHECKED_CAST") val list = (data["list"] as? List<Map<String, Any?>>) ?: emptyList()
                // The view may be gone when the response arrives, so the check runs inside the
                // posted block. A null activity drops the result.
                activity?.runOnUiThread { if (_binding != null) render(list) }
            }
            // The list stays empty because it was cleared before the request, and only the error
            // text appears.
            override fun onFailure(call: Call<Any>, t: Throwable) {
                activity?.runOnUiThread {
                    if (_binding != null) {
                        binding.llEmpty.visibility = View.VISIBLE
                        binding.tvEmpty.text = "加载失败，请检查网络"
                    }
                }
            }
        })
    }

    private fun render(list: List<Map<String, Any?>>) {
        // Clears again, so a second response cannot leave duplicate cards.
        binding.llList.removeAllViews()
        if (list.isEmpty()) {
            binding.llEmpty.visibility = View.VISIBLE
            binding.tvEmpty.text = "还没有收藏任何家谱"
            return
        }
        binding.llEmpty.visibility = View.GONE

        val dp = resources.displayMetrics.density
        for (item in list) {
            val card = layoutInflater.inflate(R.layout.item_family_list_card, binding.llList, false)
            // Ids come back as Double, so 42.0 becomes 42L. A missing id gives 0L, which the click
            // handler still passes on.
            val familyId = (item["id"] as? Double)?.toLong() ?: 0L
            val surname = item["surname"] as? String ?: ""
            val name = item["name"] as? String ?: ""
            val code = item["familyCode"] as? String ?: ""
            val createTime = item["createTime"] as? String ?: ""
            val region = item["region"] as? String ?: ""
            val visText = item["visibilityText"] as? String ?: "全网公开"
            val mCount = (item["memberCount"] as? Double)?.toInt() ?: 0
            val aCount = (item["activeCount"] as? Double)?.toInt() ?: 0

            card.findViewById<TextView>(R.id.tv_name).text = name
            // Puts one character on each line to make a vertical title. For example, surname 李
            // gives 李氏家谱 on four lines, and an empty surname gives three lines.
            card.findViewById<TextView>(R.id.tv_book_title).text = "${surname}氏家谱".toCharArray().joinToString("\n")
            card.findViewById<TextView>(R.id.tv_code).text = "谱号：$code"
            card.findViewById<TextView>(R.id.tv_time).text = "修谱时间：$createTime"
            card.findViewById<TextView>(R.id.tv_member_count).text = "入谱人数：${mCount}人"
            card.findViewById<TextView>(R.id.tv_active_count).text = "激活人数：${aCount}人"
            card.findViewById<TextView>(R.id.tv_region).text = "地区：$region"
            card.findViewById<TextView>(R.id.tv_visibility).text = "访问权限：$visText"

            // Any non-list value becomes empty before it is passed to CommitteeListRenderer.
            val cList = (item["committeeList"] as? List<*>) ?: emptyList<Any>()
            CommitteeListRenderer.render(requireContext(), card.findViewById(R.id.ll_committee_list), cList)

            // 隐藏取消收藏按钮，点击卡片跳转详情
            card.findViewById<TextView>(R.id.tv_delete).visibility = View.GONE

            card.setOnClickListener {
                startActivity(Intent(requireContext(), FamilyDetailActivity::class.java).apply { putExtra("familyId", familyId) })
            }

            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. childCount is read before the card is
            // added, so only cards after the first get a top gap: 24 px at density 2.0.
            val lp = LinearLayout.LayoutParams(-1, -2)
            if (binding.llList.childCount > 0) lp.topMargin = (12 * dp).toInt()
            card.layoutParams = lp
            binding.llList.addView(card)
        }
    }

    /**
     * Dropping the binding makes pending callbacks skip their UI work.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
