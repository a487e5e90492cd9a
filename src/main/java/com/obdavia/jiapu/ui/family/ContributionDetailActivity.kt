/*
 * Shows one contribution record whose kind comes from the "type" extra. onCreate sets the title
 * and the extra label from the type, then loadDetail fetches the record by contributionId, and
 * bindData fills the views on the UI thread. Type 1 shows an amount row and hides the
 * introduction; every other type hides the amount row and shows the introduction.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.databinding.ActivityContributionDetailBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ContributionDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityContributionDetailBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityContributionDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        val contributionId = intent.getLongExtra("contributionId", 0)
        // type defaults to 1, so a missing extra shows the record as type 1. The title's else
        // branch covers 3 and any other value.
        val type = intent.getIntExtra("type", 1)

        binding.ivBack.setOnClickListener { finish() }

        binding.tvTitle.text = when (type) {
            1 -> "捐款详情"
            2 -> "文献详情"
            else -> "名人详情"
        }

        // Types other than 1 get an empty label, and bindData also hides their amount row.
        binding.tvExtraLabel.text = if (type == 1) "贡献金额：" else ""

        loadDetail(contributionId, type)
    }

    @Suppress("UNCHECKED_CAST")
    private fun loadDetail(id: Long, type: Int) {
        RetrofitClient.api.contributionDetail(id).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val b = response.body() as? Map<String, Any>
                // A null body or a non-200 code shows the message and then closes the screen. A
                // 200 reply without a data map returns silently and leaves the screen unfilled. A
                // network failure only shows a message and keeps the screen open.
                if (b != null && b["code"] == 200.0) {
                    val data = b["data"] as? Map<String, Any> ?: return
                    runOnUiThread { bindData(data, type) }
                } else {
                    runOnUiThread {
                        Toast.makeText(this@ContributionDetailActivity, "记录不存在", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread {
                    Toast.makeText(this@ContributionDetailActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun bindData(data: Map<String, Any>, type: Int) {
        val name = data["name"] as? String ?: ""
        val gender = (data["gender"] as? Double)?.toInt() ?: 1
        val region = data["region"] as? String ?: ""
        // amount is taken only when it arrives as a string; a numeric value falls back to "" and
        // is shown as a dash.
        val amountNum = data["amount"] as? String ?: ""
        val intro = data["intro"] as? String ?: ""
        val cover = data["coverUrl"] as? String ?: ""

        binding.tvName.text = name
        binding.tvGender.text = if (gender == 2) "♀" else "♂"
        binding.tvRegion.text = region.ifEmpty { "—" }

        // With no cover URL the image view is left as laid out, and no placeholder is set either.
        if (cover.isNotEmpty()) {
            GlideSafe.of(this).load(ImageUrlHelper.fix(cover))
                .placeholder(android.R.drawable.ic_menu_gallery)
                .into(binding.ivCover)
        }

        if (type == 1) {
            binding.llExtraTitle.visibility = View.VISIBLE
            // For example, an amount of "500" is shown as "500 元".
            binding.tvExtra.text = if (amountNum.isNotEmpty()) "$amountNum 元" else "—"
            binding.tvIntro.visibility = View.GONE
        } else {
            binding.llExtraTitle.visibility = View.GONE
            binding.tvIntro.visibility = View.VISIBLE
            binding.tvIntro.text = intro.ifEmpty { "暂无简介" }
        }
    }
}
