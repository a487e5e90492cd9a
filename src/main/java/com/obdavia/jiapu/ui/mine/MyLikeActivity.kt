/*
 * Hosts four tabs of the user's likes in one fragment container. Tapping a tab restyles all four
 * labels and swaps in a fresh fragment. The first three tabs get a MyLikeFragment with the
 * argument 1, 2 or 3, and the fourth gets MyCommentLikeFragment. The screen opens on the first
 * tab.
 */
package com.obdavia.jiapu.ui.mine

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityMyLikeBinding
import com.obdavia.jiapu.util.WindowInsetsHelper

class MyLikeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMyLikeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMyLikeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        binding.ivBack.setOnClickListener { finish() }

        binding.tabImage.setOnClickListener { switchTab(0) }
        binding.tabVideo.setOnClickListener { switchTab(1) }
        binding.tabSurname.setOnClickListener { switchTab(2) }
        binding.tabComment.setOnClickListener { switchTab(3) }

        switchTab(0)
    }

    /**
     * Each call builds a new fragment even when the tapped tab is already shown, so tapping again
     * reloads its content.
     */
    private fun switchTab(index: Int) {
        val tabs = listOf(binding.tabImage, binding.tabVideo, binding.tabSurname, binding.tabComment)
        tabs.forEachIndexed { i, tv ->
            if (i == index) {
                tv.setTextColor(getColor(R.color.primary_brown))
                tv.setTypeface(null, android.graphics.Typeface.BOLD)
            } else {
                tv.setTextColor(getColor(R.color.gray_text))
                tv.setTypeface(null, android.graphics.Typeface.NORMAL)
            }
        }

        // An index outside 0 to 3 falls back to the same fragment as the first tab.
        val fragment = when (index) {
            0 -> MyLikeFragment.newInstance(1)
            1 -> MyLikeFragment.newInstance(2)
            2 -> MyLikeFragment.newInstance(3)
            3 -> MyCommentLikeFragment()
            else -> MyLikeFragment.newInstance(1)
        }
        // Replace drops the previous tab's fragment, so only one tab's fragment is in the
        // container at a time.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }
}
