/*
 * Shows four text tabs over one fragment container and swaps the container's content when a tab is
 * tapped. Each tap restyles all four labels, so only the chosen one is brown and bold, then puts a
 * new fragment into the container. Tabs 2 and 3 both use PostCollectFragment and differ only in
 * the integer passed to newInstance. onCreate always opens tab 0, even when a saved state is
 * present.
 */
package com.obdavia.jiapu.ui.mine

import android.graphics.Typeface
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityCollectBinding
import com.obdavia.jiapu.util.WindowInsetsHelper

class CollectActivity : AppCompatActivity() {
    private lateinit var binding: ActivityCollectBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCollectBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        binding.ivBack.setOnClickListener { finish() }
        binding.tabFamily.setOnClickListener { switchTab(0) }
        binding.tabMaster.setOnClickListener { switchTab(1) }
        binding.tabPost.setOnClickListener { switchTab(2) }
        binding.tabSurname.setOnClickListener { switchTab(3) }

        switchTab(0) // 默认显示收藏家谱
    }

    /**
     * Builds a new fragment on every tap, even when the same tab is tapped again. An index outside
     * 0..3 leaves every label unselected but still loads FamilyCollectFragment.
     */
    private fun switchTab(index: Int) {
        val tabs = listOf(binding.tabFamily, binding.tabMaster, binding.tabPost, binding.tabSurname)
        tabs.forEachIndexed { i, tv ->
            if (i == index) { tv.setTextColor(getColor(R.color.primary_brown)); tv.setTypeface(null, Typeface.BOLD) }
            else { tv.setTextColor(getColor(R.color.gray_text)); tv.setTypeface(null, Typeface.NORMAL) }
        }
        val fragment: Fragment = when (index) {
            0 -> FamilyCollectFragment()
            1 -> MasterFollowFragment()
            2 -> PostCollectFragment.newInstance(12)
            3 -> PostCollectFragment.newInstance(3)
            else -> FamilyCollectFragment()
        }
        // replace discards whatever fragment was in the container. commit is asynchronous, so the
        // swap lands after this method returns.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }
}
