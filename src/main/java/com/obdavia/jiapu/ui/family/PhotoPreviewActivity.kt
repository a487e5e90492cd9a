/*
 * Shows a swipeable, full-screen gallery of photos that arrive in the launching intent as parallel
 * lists of URLs and captions, plus a start index. The two lists go to PhotoPreviewAdapter, the
 * pager jumps straight to the start page, and a "current/total" counter is kept in step by a
 * page-change callback.
 */
package com.obdavia.jiapu.ui.family

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import com.obdavia.jiapu.databinding.ActivityPhotoPreviewBinding
import com.obdavia.jiapu.util.WindowInsetsHelper

class PhotoPreviewActivity : AppCompatActivity() {
    private lateinit var binding: ActivityPhotoPreviewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPhotoPreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        val urls = intent.getStringArrayListExtra("urls") ?: arrayListOf()
        val descs = intent.getStringArrayListExtra("descs") ?: arrayListOf()
        val position = intent.getIntExtra("index", 0)

        binding.ivBack.setOnClickListener { finish() }

        val adapter = PhotoPreviewAdapter(urls, descs)
        binding.vpImages.adapter = adapter
        // Jumping without animation opens directly on the chosen page; the callback is registered
        // afterwards, so the first counter value is set by hand.
        binding.vpImages.setCurrentItem(position, false)
        updateCounter(position, urls.size)

        binding.vpImages.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(pos: Int) {
                updateCounter(pos, urls.size)
            }
        })
    }

    private fun updateCounter(index: Int, total: Int) {
        // Pages are zero-based, so index 2 of 5 shows "3/5".
        binding.tvCounter.text = "${index + 1}/$total"
    }
}
