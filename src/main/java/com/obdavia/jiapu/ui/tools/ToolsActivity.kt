/*
 * Shows a menu of family-tree tools, built from a fixed list of entries that each hold an emoji
 * icon, a name, a description and a click action. At creation the layout is inflated and each
 * entry becomes a tappable row in list order. Five entries start their own screens; the last four
 * all start the clan list screen and differ only in the "mode" extra. The back icon finishes the
 * activity.
 */
package com.obdavia.jiapu.ui.tools

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityToolsBinding
import com.obdavia.jiapu.util.WindowInsetsHelper

/**
 * 家谱工具页
 * 含：家谱知识、万年历、生日提醒、称呼计算、照片修复，以及祠堂、寻根活动、宗亲会、寻亲续谱入口
 */
class ToolsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityToolsBinding

    /**
     * Pairs the row's display text with the lambda that the row's click listener runs.
     */
    data class ToolItem(val icon: String, val name: String, val desc: String, val onClick: () -> Unit)

    /**
     * The lambdas capture the activity through this, but they run only on a row click, after
     * onCreate, so startActivity is never called during construction.
     */
    private val tools: List<ToolItem> = listOf(
        ToolItem("📚", "家谱知识", "家谱文化科普") { startActivity(Intent(this, KnowledgeListActivity::class.java)) },
        ToolItem("📅", "万年历 / 黄历", "公历农历、宜忌查询") { startActivity(Intent(this, CalendarActivity::class.java)) },
        ToolItem("🎂", "生日提醒", "家人生日不忘") { startActivity(Intent(this, BirthdayListActivity::class.java)) },
        ToolItem("🧮", "亲戚称呼计算", "秒算亲戚称呼") { startActivity(Intent(this, KinshipActivity::class.java)) },
        ToolItem("🖼️", "照片 AI 修复", "老照片放大 / 去糊 / 提清晰度") { startActivity(Intent(this, PhotoRestoreActivity::class.java)) },
        ToolItem("🏯", "全国祠堂宗庙查询", "各地姓氏祠堂资料库") { openClan("hall") },
        ToolItem("🎏", "寻根文化活动", "祭祖大典 / 修谱会议 / 联谊") { openClan("activity") },
        ToolItem("🤝", "各姓氏宗亲会", "世界 / 全国 / 省市宗亲组织") { openClan("assoc") },
        ToolItem("📮", "寻亲续谱信息发布", "发布寻亲线索，对接同宗") { openClan("seek") }
    )

    /**
     * The four clan entries pass "hall", "activity", "assoc" or "seek" under the key "mode"; this
     * extra is the only thing that tells the shared target screen which entry was picked.
     */
    private fun openClan(mode: String) {
        startActivity(Intent(this, ClanListActivity::class.java).putExtra("mode", mode))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityToolsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        binding.ivBack.setOnClickListener { finish() }
        renderTools()
    }

    private fun renderTools() {
        // Clearing first means a repeat call rebuilds the rows instead of appending a second copy
        // of every entry.
        binding.llTools.removeAllViews()
        tools.forEach { t ->
            val v = layoutInflater.inflate(R.layout.item_tool, binding.llTools, false)
            v.findViewById<TextView>(R.id.tv_tool_icon).text = t.icon
            v.findViewById<TextView>(R.id.tv_tool_name).text = t.name
            v.findViewById<TextView>(R.id.tv_tool_desc).text = t.desc
            v.setOnClickListener { t.onClick() }
            binding.llTools.addView(v)
        }
    }
}
