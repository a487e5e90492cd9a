/*
 * Shows the signed-in user's liked comments as a scrolling list of cards, each opening its post at
 * that comment when tapped. When the view is ready and again on each resume, the fragment clears
 * the list, asks the server for the user's comment likes, and hands the parsed entries to render
 * on the UI thread. Failures and non-200 replies go to showLoadError instead. Every UI step first
 * checks that the view binding still exists, because the reply can arrive after the view is gone.
 */
package com.obdavia.jiapu.ui.mine

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.FragmentCollectListBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.discovery.PostDetailActivity
import com.obdavia.jiapu.util.AvatarBadgeHelper
import com.obdavia.jiapu.util.SessionManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The binding is null outside the view's lifetime, so the asynchronous callbacks test _binding
 * rather than calling binding, which would throw.
 */
class MyCommentLikeFragment : Fragment() {

    private var _binding: FragmentCollectListBinding? = null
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
        // The guard skips the reload once the view is destroyed; while it lives, returning to this
        // screen fetches the list again.
        if (_binding != null) loadList()
    }

    private fun loadList() {
        // Clearing now leaves the list blank while the request runs. On failure or a non-200 code
        // the placeholder shows a load error.
        binding.llList.removeAllViews()
        RetrofitClient.api.postMyCommentLikes(session.userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                // A missing body and a code other than 200 both end in the same error placeholder.
                val body = response.body() ?: return showLoadError()
                // The code is compared against the Double 200.0, so a reply whose code is held as
                // another number type counts as an error.
                if (body["code"] != 200.0) return showLoadError()
                @Suppress("UNCHECKED_CAST")
                val data = body["data"] as? Map<String, Any> ?: return
                @Suppress("UNCHECKED_CAST")
                val list = (data["list"] as? List<Map<String, Any?>>) ?: emptyList()
                // Hopping to the UI thread keeps the view work on the main thread whichever thread
                // runs the callback. The check inside stops rendering into a destroyed view.
                activity?.runOnUiThread {
                    if (_binding == null) return@runOnUiThread
                    render(list)
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) { showLoadError() }
        })
    }

    private fun showLoadError() {
        activity?.runOnUiThread {
            if (_binding == null) return@runOnUiThread
            binding.llList.removeAllViews()
            binding.llEmpty.visibility = ViewGroup.VISIBLE
            binding.tvEmpty.text = "加载失败，请稍后重试"
        }
    }

    private fun render(list: List<Map<String, Any?>>) {
        // Clearing here again means a second reply that lands after the first replaces the list
        // rather than adding to it.
        binding.llList.removeAllViews()
        if (list.isEmpty()) {
            binding.llEmpty.visibility = ViewGroup.VISIBLE
            binding.tvEmpty.text = "还没有点赞的评论"
            return
        }
        binding.llEmpty.visibility = ViewGroup.GONE
        val density = resources.displayMetrics.density
        for (item in list) {
            val v = layoutInflater.inflate(R.layout.item_comment_like, binding.llList, false)
            // A missing or non-numeric id becomes 0L, and that value is still passed to the detail
            // screen on tap.
            val postId = (item["postId"] as? Double)?.toLong() ?: 0L
            val commentId = (item["commentId"] as? Double)?.toLong() ?: 0L
            val postTitle = item["postTitle"] as? String ?: ""
            val content = item["content"] as? String ?: ""
            val authorName = item["authorName"] as? String ?: ""
            val authorAvatar = item["authorAvatar"] as? String ?: ""
            val createTime = item["createdAt"] as? String ?: ""
            val likeCount = (item["likeCount"] as? Double)?.toInt() ?: 0

            v.findViewById<TextView>(R.id.tv_post_title).text = postTitle.ifEmpty { "无标题" }
            v.findViewById<TextView>(R.id.tv_author).text = authorName
            v.findViewById<TextView>(R.id.tv_content).text = content
            v.findViewById<TextView>(R.id.tv_time).text = createTime
            v.findViewById<TextView>(R.id.tv_like_count).text = likeCount.toString()

            val flAvatar = v.findViewById<FrameLayout>(R.id.fl_avatar)
            // The level is read as a Double first, then as any other Number, and falls back to 1
            // when it is absent.
            val authorLevel = (item["authorLevel"] as? Double)?.toInt() ?: (item["authorLevel"] as? Number)?.toInt() ?: 1
            val authorSurname = item["authorSurname"] as? String ?: ""
            val authorIsPromoter = item["authorIsPromoter"] as? Boolean ?: false
            val authorIsPermanent = item["authorIsPermanent"] as? Boolean ?: false
            AvatarBadgeHelper.applyComment(flAvatar, authorAvatar, authorLevel, authorSurname, authorIsPromoter, authorIsPermanent, 40)

            v.setOnClickListener {
                val intent = Intent(requireContext(), PostDetailActivity::class.java)
                intent.putExtra("postId", postId)
                intent.putExtra("focusCommentId", commentId)
                startActivity(intent)
            }

            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Only rows after the first get a gap of 10 dp, converted to pixels. At density 3.0
            // that is 30 px; the first row gets none because childCount is still 0.
            if (binding.llList.childCount > 0) lp.topMargin = (10 * density).toInt()
            v.layoutParams = lp
            binding.llList.addView(v)
        }
    }

    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
