/*
 * Shows a fixed in-memory list of FAQ entries that the user narrows by category tab and by a
 * search keyword, with each answer expanding in place when its row is tapped. onCreate fills
 * allFaqs, builds one tab per distinct category, attaches the adapter and then runs applyFilter.
 * Tab clicks and search edits update currentCategory or currentKeyword and rerun applyFilter,
 * which passes the matching subset to FaqAdapter and swaps the list with the empty view. The
 * adapter keeps its own set of expanded rows and clears it on every submit, so any filter change
 * collapses all answers.
 */
package com.obdavia.jiapu.ui.mine

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityFaqBinding
import com.obdavia.jiapu.util.WindowInsetsHelper

/** 常见问题 */
class FaqActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFaqBinding
    /**
     * Assigned in onCreate before the first applyFilter; calling applyFilter earlier would throw
     * because the lateinit is still unset.
     */
    private lateinit var adapter: FaqAdapter
    private val allFaqs = mutableListOf<FaqItem>()
    /**
     * "全部" is the tab that matches every category; buildTabs and applyFilter both compare against
     * this exact literal.
     */
    private var currentCategory = "全部"
    /**
     * Stored trimmed; an empty value turns keyword filtering off.
     */
    private var currentKeyword = ""

    data class FaqItem(val category: String, val question: String, val answer: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFaqBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        binding.ivBack.setOnClickListener { finish() }

        /**
         * Must run before buildTabs, because the tabs are derived from the categories in allFaqs.
         */
        loadFaqData()
        buildTabs()

        // Expand/collapse is handled inside the adapter
        adapter = FaqAdapter { }
        binding.rvFaq.layoutManager = LinearLayoutManager(this)
        binding.rvFaq.adapter = adapter

        /**
         * First pass shows every entry, since the category is "全部" and the keyword is empty.
         */
        applyFilter()

        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Trimming means whitespace-only input such as "  " becomes empty and shows all
                // entries again.
                currentKeyword = s?.toString()?.trim() ?: ""
                applyFilter()
            }
        })

        binding.tvFeedback.setOnClickListener {
            android.widget.Toast.makeText(this, "请在首页右上角「意见反馈」中提交", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    private fun loadFaqData() {
        // Clearing first keeps repeated calls from duplicating entries.
        allFaqs.clear()
        allFaqs.addAll(listOf(
            // 账号相关
            FaqItem("账号相关", "忘记密码怎么办？",
                "在登录页点击「忘记密码」，输入注册手机号并获取短信验证码，验证通过后即可设置新密码。验证码会以短信形式发送到你的手机，5 分钟内有效；如未收到，请稍等片刻后再重新获取。"),
            FaqItem("账号相关", "怎么修改个人信息？",
                "进入「我的」页面，点击顶部头像区域即可进入个人信息编辑页，可修改昵称、姓氏、头像、性别、年龄、所在地等。"),
            FaqItem("账号相关", "怎么换绑手机号？",
                "当前版本暂不支持自助换绑，请联系客服协助处理。后续版本会开放换绑入口。"),
            FaqItem("账号相关", "怎么注销账号？",
                "请联系客服提交注销申请。注销后账号内所有数据将无法恢复，请谨慎操作。"),
            // 家谱相关
            FaqItem("家谱相关", "怎么创建家谱？",
                "首页点击「创建家谱」按钮，填写姓氏、家谱名称、入谱第一位姓名、世代等信息即可创建。创建后你自动成为该家谱的发起人。"),
            FaqItem("家谱相关", "入谱名额是什么？",
                "每添加一位家族成员消耗 1 个入谱名额。注册即赠送 100 个名额，开通会员会额外赠送。名额用完后会自动用金币兑换（1 名额 = 6 金币）；也可以把家谱/师承谱分享到微信好友，每 2 小时可获得 5 个名额。"),
            FaqItem("家谱相关", "怎么邀请编委会成员？",
                "进入家谱详情页，点击「编委会」，然后点击「邀请」按钮，输入对方手机号即可发送邀请。对方同意后正式加入。"),
            FaqItem("家谱相关", "怎么加入家族群？",
                "进入家谱详情页，点击「家族群」，若你不在群里会弹出申请窗口，提交后由群主审核。"),
            FaqItem("家谱相关", "「不公开」和「本姓可见」有什么区别？",
                "全网公开：所有人都能看详细内容。\n本姓可见：只有同姓用户和编委会能看详细内容。\n不公开：只有编委会成员能看详细内容，其他用户需申请浏览授权。"),
            // 会员与钱包
            FaqItem("会员与钱包", "会员有哪些权益？",
                "黄金会员：享买金币折扣、赠入谱名额、赠下载次数。\n黑金永久会员：黄金会员全部权益 + 永久有效 + 可申请成为推广大使。\n详细权益请进入「会员中心」查看。"),
            FaqItem("会员与钱包", "金币怎么获得？",
                "① 充值：我的 → 钱包 → 充值金币。\n② 会员赠送：购买会员礼包会赠送金币。\n③ 抢红包：在聊天中抢到的红包会存入钱包。"),
            FaqItem("会员与钱包", "怎么下载册谱 PDF？",
                "进入家谱详情页，点击「查看册谱」，右上角有下载按钮。下载需要消耗下载次数，会员会赠送下载次数。"),
            // 谱圈互动
            FaqItem("谱圈互动", "怎么发帖？",
                "进入「谱圈」页面，点击右下角「+」按钮，可选择发布图文、视频或姓氏文化贴。"),
            FaqItem("谱圈互动", "怎么关注别人？",
                "进入对方主页，点击「关注」按钮即可。关注后可在「我的 → 关注」里看到对方。"),
            FaqItem("谱圈互动", "怎么删除自己的帖子？",
                "进入「我的 → 我的动态」，点击帖子右上角的编辑按钮即可修改或删除。也可以在帖子详情页删除。"),
            // 其他
            FaqItem("其他", "怎么反馈问题？",
                "首页右上角有「意见反馈」按钮。你也可以在「我的 → 应用设置 → 意见反馈」里提交。"),
            FaqItem("其他", "数据安全怎么保障？",
                "你的所有数据（家谱、照片、聊天记录等）都存储在服务器上，不会向第三方泄露。敏感数据（如密码）采用加密存储。")
        ))
    }

    private fun buildTabs() {
        // Clearing first keeps a rebuild from stacking a second set of tabs.
        binding.llTabs.removeAllViews()
        val cats = mutableListOf("全部")
        // Keeps first-seen order, so with this data the tabs are 全部, 账号相关, 家谱相关, 会员与钱包, 谱圈互动 and
        // 其他.
        allFaqs.forEach { if (!cats.contains(it.category)) cats.add(it.category) }
        // Converts dp to pixels; at density 3.0, 14 dp of padding becomes 42 px.
        val dp = resources.displayMetrics.density
        cats.forEach { cat ->
            val tv = TextView(this).apply {
                text = cat
                textSize = 14f
                setPadding((14 * dp).toInt(), (6 * dp).toInt(), (14 * dp).toInt(), (6 * dp).toInt())
                // The keyword is left untouched, so the category and the search text combine.
                // updateTabUI restyles the tabs before the list is refiltered.
                setOnClickListener { currentCategory = cat; updateTabUI(); applyFilter() }
                // updateTabUI reads this tag back to find which tab is selected.
                tag = cat
                layoutParams = LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = (8 * dp).toInt() }
            }
            binding.llTabs.addView(tv)
        }
        updateTabUI()
    }

    private fun updateTabUI() {
        for (i in 0 until binding.llTabs.childCount) {
            // The cast relies on llTabs holding only the TextViews added by buildTabs.
            val tv = binding.llTabs.getChildAt(i) as TextView
            val cat = tv.tag
            // The tag is typed Any?, but == compares by String equality, so the category text
            // decides the match.
            if (cat == currentCategory) {
                tv.setTextColor(getColor(R.color.primary_brown))
                tv.paint.isFakeBoldText = true
                tv.setBackgroundResource(R.drawable.bg_search)
            } else {
                tv.setTextColor(getColor(R.color.gray_text))
                tv.paint.isFakeBoldText = false
                tv.background = null
            }
        }
    }

    private fun applyFilter() {
        val filtered = allFaqs.filter { q ->
            val catMatch = currentCategory == "全部" || q.category == currentCategory
            // Matching ignores case, which matters for Latin text such as "pdf" against "PDF".
            val kwMatch = currentKeyword.isEmpty() ||
                q.question.contains(currentKeyword, true) ||
                q.answer.contains(currentKeyword, true)
            catMatch && kwMatch
        }
        adapter.submit(filtered)
        // The two views are set to opposite visibilities, so exactly one of the list and the empty
        // message shows.
        binding.tvEmpty.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        binding.rvFaq.visibility = if (filtered.isEmpty()) View.GONE else View.VISIBLE
    }

    // --- Adapter with inline expand/collapse ---

    class FaqAdapter(private val onClick: (FaqItem) -> Unit) : RecyclerView.Adapter<FaqAdapter.VH>() {
        private val data = mutableListOf<FaqItem>()
        /**
         * Holds adapter positions into the current data, not items, so the set only makes sense
         * for the list it was built against.
         */
        private val expandedPositions = mutableSetOf<Int>()

        fun submit(list: List<FaqItem>) {
            data.clear(); data.addAll(list)
            // Positions from the previous list would point at different entries, so every answer
            // starts collapsed.
            expandedPositions.clear()
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: android.view.ViewGroup, vt: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_faq, parent, false))

        override fun onBindViewHolder(holder: VH, pos: Int) {
            val item = data[pos]
            holder.tvQuestion.text = item.question

            val expanded = expandedPositions.contains(pos)
            holder.tvAnswer.visibility = if (expanded) View.VISIBLE else View.GONE
            holder.tvAnswer.text = item.answer
            // The arrow turns 180 degrees while the answer is shown.
            holder.ivArrow.rotation = if (expanded) 180f else 0f

            // Toggles this row's position and rebinds only that row, which then reads the new
            // state from expandedPositions. onClick fires after the toggle; the activity passes an
            // empty lambda.
            holder.itemView.setOnClickListener {
                if (expandedPositions.contains(pos)) expandedPositions.remove(pos)
                else expandedPositions.add(pos)
                notifyItemChanged(pos)
                onClick(item)
            }
        }

        override fun getItemCount() = data.size

        /**
         * Looks up the row's views once, so binds do not repeat findViewById.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvQuestion: TextView = v.findViewById(R.id.tv_question)
            val tvAnswer: TextView = v.findViewById(R.id.tv_answer)
            val ivArrow: ImageView = v.findViewById(R.id.iv_arrow)
        }
    }
}
