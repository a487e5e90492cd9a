/*
 * Shows the user's family trees in three groups (created, committee, claimed) and lets the owner
 * of a tree delete it. loadList draws the last saved snapshot at once, then asks the server
 * through myFamily. A good reply is saved as a new flat snapshot and drawn again. renderGrouped
 * rebuilds the container from scratch: a header for each non-empty group, a card for each item, or
 * an empty hint when all groups are empty. A card's delete button leads to showDeleteDialog and
 * then doDelete, which reloads the list on success. Returning from the create screen with
 * RESULT_OK also reloads it.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityFamilyListBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.CommitteeListRenderer
import com.obdavia.jiapu.util.ListSnapshot
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FamilyListActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any rendering. Every render method adds its views to
     * binding.llFamilyList.
     */
    private lateinit var binding: ActivityFamilyListBinding
    private lateinit var session: SessionManager

    /**
     * Registered as a field initializer so it exists before the activity is started, as the result
     * API requires. Only RESULT_OK reloads the list; a cancelled create changes nothing.
     */
    private val createLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) loadList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFamilyListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        // Must be created before loadList below, since the request reads session.userId.
        session = SessionManager(this)

        binding.ivBack.setOnClickListener { finish() }
        binding.btnCreateFamily.setOnClickListener {
            createLauncher.launch(
                Intent(this, FamilyProfileActivity::class.java).putExtra("mode", "create")
            )
        }
        loadList()
    }

    /**
     * Can draw twice in one call: first from the snapshot, then from the network reply.
     * renderGrouped clears the container each time, so the second draw replaces the first.
     */
    private fun loadList() {
        // 先读上次成功响应快照,立即画出上次内容,网络成功后再刷新
        val snap = ListSnapshot.load(this, "family_list_all")
        if (snap.isNotEmpty()) {
            // An entry with no "__src", or a non-string one, counts as "created". An entry whose
            // "__src" is any other string lands in none of the three groups.
            val c = snap.filter { (it["__src"] as? String ?: "created") == "created" }
            val m = snap.filter { (it["__src"] as? String) == "committee" }
            val cl = snap.filter { (it["__src"] as? String) == "claimed" }
            renderGrouped(c, m, cl)
        }
        RetrofitClient.api.myFamily(session.userId).enqueue(object : Callback<Any?> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any?>, resp: Response<Any?>) {
                // A null or non-map body returns with no change, so the snapshot view stays on
                // screen.
                val map = resp.body() as? Map<String, Any?> ?: return
                // Compared against the Double 200.0, so the code must arrive as a Double; an Int
                // 200 would not be equal.
                if (map["code"] == 200.0) {
                    val data = map["data"]
                    val obj = data as? Map<String, Any?>
                    runOnUiThread {
                        if (obj != null) {
                            val created = asList(obj["created"])
                            val committee = asList(obj["committee"])
                            val claimed = asList(obj["claimed"])
                            // 扁平写一份快照(带分组标记),下次秒开用
                            val flat = ArrayList<Map<String, Any?>>()
                            // `it + mapOf(...)` builds a new map, so the server items are not
                            // changed. For example {"id": 3.0} is stored as {"id": 3.0, "__src":
                            // "created"}. A "__src" key already present in an item is overwritten.
                            created.forEach { flat.add(it + mapOf("__src" to "created")) }
                            committee.forEach { flat.add(it + mapOf("__src" to "committee")) }
                            claimed.forEach { flat.add(it + mapOf("__src" to "claimed")) }
                            // Saved only when data is an object. The list-shaped branch below
                            // draws without saving, so the previous snapshot is kept.
                            ListSnapshot.save(this@FamilyListActivity, "family_list_all", flat)
                            renderGrouped(created, committee, claimed)
                        } else {
                            // data 不是对象时按纯列表处理
                            renderGrouped(asList(data), emptyList(), emptyList())
                        }
                    }
                }
            }
            // Failures are silent: the snapshot content, or an empty container when there is none,
            // stays as it is.
            override fun onFailure(call: Call<Any?>, t: Throwable) {}
        })
    }

    @Suppress("UNCHECKED_CAST")
    private fun asList(v: Any?): List<Map<String, Any?>> = v as? List<Map<String, Any?>> ?: emptyList()

    private fun renderGrouped(
        created: List<Map<String, Any?>>,
        committee: List<Map<String, Any?>>,
        claimed: List<Map<String, Any?>>
    ) {
        // Clearing first is what keeps a second render (network after snapshot) from adding
        // duplicate cards.
        binding.llFamilyList.removeAllViews()
        val dm = resources.displayMetrics
        val sections = listOf(
            "我创建的谱" to created,
            "我参与的编委会" to committee,
            "我认证过的谱" to claimed
        )
        // Stays true until the first card is added. It sets the margins and decides the empty
        // state. Example: created empty, committee with 2 items, claimed with 1. The committee
        // header gets a 4dp top margin, its first card none, its second card 12dp. The claimed
        // header then gets 20dp.
        var firstCard = true
        for ((title, list) in sections) {
            if (list.isEmpty()) continue
            addSectionHeader(title, list.size, addTopMargin = !firstCard, dm.density)
            for (item in list) {
                addFamilyCard(item, isFirst = firstCard, dm.density)
                firstCard = false
            }
        }
        // Still true only when all three groups were empty, so no header or card was added.
        if (firstCard) {
            // 三组全为空
            binding.llFamilyList.addView(TextView(this).apply {
                text = "还没有家谱\n点击下方「新建家谱」开始修谱"
                textSize = 14f
                setTextColor(getColor(R.color.gray_text))
                gravity = android.view.Gravity.CENTER
                setPadding(0, (60 * dm.density).toInt(), 0, 0)
                setLineSpacing(6f, 1.2f)
            })
        }
    }

    /**
     * Builds one row: a 3×14dp colour bar, the bold title, and the count in full-width brackets,
     * for example "（3）".
     */
    private fun addSectionHeader(title: String, count: Int, addTopMargin: Boolean, density: Float) {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(View(this@FamilyListActivity).apply {
                layoutParams = LinearLayout.LayoutParams(
                    (3 * density).toInt(), (14 * density).toInt()
                )
                setBackgroundColor(getColor(R.color.primary_brown))
            })
            addView(TextView(this@FamilyListActivity).apply {
                text = title
                textSize = 14f
                setTextColor(getColor(R.color.dark_brown))
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                setPadding((8 * density).toInt(), 0, 0, 0)
            })
            addView(TextView(this@FamilyListActivity).apply {
                text = "（$count）"
                textSize = 12f
                setTextColor(getColor(R.color.gray_text))
            })
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // 20dp separates later groups from the cards above them. The first header gets
                // only 4dp.
                topMargin = if (addTopMargin) (20 * density).toInt() else (4 * density).toInt()
                bottomMargin = (8 * density).toInt()
            }
        }
        binding.llFamilyList.addView(row)
    }

    private fun addFamilyCard(item: Map<String, Any?>, isFirst: Boolean, density: Float) {
        // Passing the parent with attachToRoot false inflates against it without attaching. The
        // card is added at the end of the method, after its layout params are replaced.
        val card = layoutInflater.inflate(R.layout.item_family_list_card, binding.llFamilyList, false)

        // Numbers are read as Double and converted. A missing or non-Double id becomes 0L, and
        // that value is then used for both the detail screen and the delete call.
        val id = (item["id"] as? Double)?.toLong() ?: 0L
        val surname = item["surname"] as? String ?: ""
        val name = item["name"] as? String ?: ""
        val code = item["familyCode"] as? String ?: ""
        val time = item["createTime"] as? String ?: ""
        val region = item["region"] as? String ?: ""
        val visibility = item["visibilityText"] as? String ?: "全网公开"
        val memberCount = (item["memberCount"] as? Double)?.toInt() ?: 0
        val activeCount = (item["activeCount"] as? Double)?.toInt() ?: 0
        val isOwner = item["isOwner"] as? Boolean ?: false

        card.findViewById<TextView>(R.id.tv_name).text = name
        // Puts each character on its own line to stack the title vertically. A one-character
        // surname gives four lines: the surname followed by 氏, 家 and 谱.
        card.findViewById<TextView>(R.id.tv_book_title).text = "${surname}氏家谱".toCharArray().joinToString("\n")
        card.findViewById<TextView>(R.id.tv_code).text = "谱号：$code"
        card.findViewById<TextView>(R.id.tv_time).text = "修谱时间：$time"
        card.findViewById<TextView>(R.id.tv_member_count).text = "入谱人数：${memberCount}人"
        card.findViewById<TextView>(R.id.tv_active_count).text = "激活人数：${activeCount}人"
        card.findViewById<TextView>(R.id.tv_region).text = "地区：$region"
        card.findViewById<TextView>(R.id.tv_visibility).text = "访问权限：$visibility"

        // 渲染编委会名单
        @Suppress("UNCHECKED_CAST")
        val committeeList = item["committeeList"] as? List<Map<String, Any>> ?: emptyList()
        val committeeLayout = card.findViewById<LinearLayout>(R.id.ll_committee_list)
        CommitteeListRenderer.render(this, committeeLayout, committeeList)

        // 点击卡片进详情
        card.setOnClickListener {
            val intent = Intent(this, FamilyDetailActivity::class.java)
            intent.putExtra("familyId", id)
            startActivity(intent)
        }

        // 操作：仅创建者可删除
        val deleteBtn = card.findViewById<TextView>(R.id.tv_delete)
        // Visibility is set in both branches, so a card never relies on the visibility it was
        // inflated with.
        if (isOwner) {
            deleteBtn.visibility = View.VISIBLE

            deleteBtn.setOnClickListener {
                // id and name are captured per card, so confirming deletes the tree whose button
                // was tapped.
                showDeleteDialog(name) { doDelete(id, name) }
            }
        } else {
            deleteBtn.visibility = View.GONE
        }

        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Only the first card of the whole list has no gap. Cards that begin a later group still
        // get 12dp below their header.
        if (!isFirst) lp.topMargin = (12 * density).toInt()
        card.layoutParams = lp
        binding.llFamilyList.addView(card)
    }

    // 删除家谱确认对话框——卡片圆角 + 警示图标 + 渐变确认按钮
    private fun showDeleteDialog(familyName: String, onConfirm: () -> Unit) {
        val density = resources.displayMetrics.density
        // Converts dp to pixels and truncates toward zero, for example 22.5px becomes 22.
        fun dp(v: Float) = (v * density).toInt()

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // 卡片整体容器：圆角白底 + 内边距
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24f), dp(26f), dp(24f), dp(20f))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dp(20f).toFloat()
            }
        }

        // 警示图标
        card.addView(TextView(this).apply {
            text = "⚠️"
            textSize = 34f
            gravity = Gravity.CENTER
        })

        // 标题
        card.addView(TextView(this).apply {
            text = "删除家谱"
            textSize = 18f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            setTextColor(0xFF2B1B12.toInt())
            gravity = Gravity.CENTER
            setPadding(0, dp(10f), 0, dp(6f))
        })

        // 提示文字：分段上色，把家谱名着重突出
        card.addView(TextView(this).apply {
            val sb = SpannableStringBuilder("确定要删除 ")
            // Taken before appending, so both spans cover the title with its 《》 brackets. "确定要删除 "
            // is 6 chars, so for a two-char name the spans run from 6 to 10.
            val startFam = sb.length
            sb.append("《$familyName》")
            sb.setSpan(
                ForegroundColorSpan(0xFFC0392B.toInt()),
                startFam, sb.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            sb.setSpan(
                StyleSpan(android.graphics.Typeface.BOLD),
                startFam, sb.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps this appended tail from taking on the red bold style.
            sb.append(" 吗？")
            text = sb
            textSize = 14.5f
            setTextColor(0xFF6B5A45.toInt())
            gravity = Gravity.CENTER
            setLineSpacing(dp(4f).toFloat(), 1.0f)
        })

        // 副标题
        card.addView(TextView(this).apply {
            text = "删除后家谱、成员、照片等数据将无法恢复"
            textSize = 12f
            setTextColor(0xFFA89880.toInt())
            gravity = Gravity.CENTER
            setPadding(0, dp(8f), 0, dp(18f))
        })

        // 按钮区：两个圆角按钮平分，取消浅色、删除红色渐变
        val btnRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // 取消按钮（浅米色底 + 圆角 + 描边）
        val cancelBg = GradientDrawable().apply {
            setColor(0xFFF6F1E9.toInt())
            cornerRadius = dp(22f).toFloat()
            setStroke(dp(1f), 0xFFE0D6C6.toInt())
        }
        // Cancel only dismisses; onConfirm is never called on this path.
        btnRow.addView(deleteDialogButton(density, "取消", cancelBg, 0xFF6B5A45.toInt()) {
            dialog.dismiss()
        })

        // 删除按钮（红色渐变）
        val confirmBg = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(0xFFE86A5A.toInt(), 0xFFC0392B.toInt())
        ).apply {
            cornerRadius = dp(22f).toFloat()
        }
        btnRow.addView(deleteDialogButton(density, "确认删除", confirmBg, Color.WHITE) {
            // The dialog is dismissed before the delete request starts, so a slow reply does not
            // keep it open.
            dialog.dismiss()
            onConfirm()
        })
        card.addView(btnRow)

        // The window is set up after the content. A transparent window background lets the card's
        // 20dp rounded corners show instead of a square dialog frame.
        dialog.setContentView(card)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // 固定宽度 300dp，高度包裹内容
            setLayout(dp(300f), ViewGroup.LayoutParams.WRAP_CONTENT)
            setDimAmount(0.5f)
        }
        dialog.show()
    }

    // 创建统一风格的对话框按钮
    private fun deleteDialogButton(
        density: Float,
        text: String,
        bg: android.graphics.drawable.Drawable,
        textColor: Int,
        onClick: () -> Unit
    ): TextView {
        // Width 0 with weight 1 makes the two buttons share the row equally, each with 5dp margins
        // on both sides.
        fun dp(v: Float) = (v * density).toInt()
        return TextView(this).apply {
            this.text = text
            textSize = 15f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            setTextColor(textColor)
            gravity = Gravity.CENTER
            background = bg
            layoutParams = LinearLayout.LayoutParams(
                0,
                dp(44f),
                1f
            ).apply {
                setMargins(dp(5f), 0, dp(5f), 0)
            }
            setOnClickListener { onClick() }
        }
    }

    /**
     * Success shows a toast and reloads the list. That reload again shows the old snapshot first,
     * which still contains the deleted tree until the server reply arrives.
     */
    private fun doDelete(familyId: Long, name: String) {
        RetrofitClient.api.deleteFamily(familyId, session.userId).enqueue(object : Callback<Any?> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any?>, resp: Response<Any?>) {
                val map = resp.body() as? Map<String, Any?>
                runOnUiThread {
                    // A null body and any code other than 200.0 both take the error branch.
                    if (map != null && map["code"] == 200.0) {
                        Toast.makeText(this@FamilyListActivity, "已删除【$name】", Toast.LENGTH_SHORT).show()
                        loadList() // 刷新列表
                    } else {
                        // Uses the server's "msg" when present, otherwise a generic failure text.
                        val msg = map?.get("msg")?.toString() ?: "删除失败"
                        Toast.makeText(this@FamilyListActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onFailure(call: Call<Any?>, t: Throwable) {
                runOnUiThread {
                    // Shows the throwable's message. If it has none, the text ends in "null".
                    Toast.makeText(this@FamilyListActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
}
