/*
 * Hosts two tabs that swap fragments in one container: the seek tab and a memorial tab fixed to
 * CATEGORY_MARTYR. switchTab styles both tabs and replaces the fragment. A fresh start opens the
 * seek tab. After recreation the FragmentManager has already put back the old fragment, so
 * onCreate sets keepRestoredFragment around a single switchTab call. That call only restyles the
 * tabs to match the restored fragment and leaves the fragment in place.
 */
package com.obdavia.jiapu.ui.home

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityAncestorHomeBinding
import com.obdavia.jiapu.util.WindowInsetsHelper

class AncestorHomeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAncestorHomeBinding

    // While true, switchTab only styles the tabs and keeps the fragment already in the container.
    private var keepRestoredFragment = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAncestorHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        WindowInsetsHelper.apply(binding.root)

        binding.ivBack.setOnClickListener { finish() }

        binding.tabSeek.setOnClickListener { switchTab(true) }
        binding.tabMemorial.setOnClickListener { switchTab(false) }

        if (savedInstanceState == null) {
            switchTab(true)
        } else {
            keepRestoredFragment = true
            // Any restored fragment that is not the memorial one, or none at all, counts as the
            // seek tab. For example, a restored AncestorMemorialFragment gives seek = false, so
            // the right tab is styled active and the fragment is kept.
            switchTab(supportFragmentManager.findFragmentById(R.id.fragment_container) !is AncestorMemorialFragment)
            // The flag must be reset here; otherwise later tab taps would only restyle the tabs
            // and never change the fragment.
            keepRestoredFragment = false
        }
    }

    /**
     * Each call builds a new fragment instance, so tapping the tab that is already active replaces
     * its fragment with a fresh one.
     */
    private fun switchTab(seek: Boolean) {
        if (seek) {
            // Left: active
            binding.tabSeek.setBackgroundResource(R.drawable.bg_tab_left_active)
            binding.tabSeek.setTextColor(Color.WHITE)
            binding.tabSeek.setTypeface(null, Typeface.BOLD)

            // Right: inactive
            binding.tabMemorial.setBackgroundResource(R.drawable.bg_tab_right_inactive)
            binding.tabMemorial.setTextColor(getColor(R.color.dark_brown))
            binding.tabMemorial.setTypeface(null, Typeface.NORMAL)

            replaceFragment(AncestorSeekFragment())
        } else {
            // Left: inactive
            binding.tabSeek.setBackgroundResource(R.drawable.bg_tab_left_inactive)
            binding.tabSeek.setTextColor(getColor(R.color.dark_brown))
            binding.tabSeek.setTypeface(null, Typeface.NORMAL)

            // Right: active
            binding.tabMemorial.setBackgroundResource(R.drawable.bg_tab_right_active)
            binding.tabMemorial.setTextColor(Color.WHITE)
            binding.tabMemorial.setTypeface(null, Typeface.BOLD)

            replaceFragment(AncestorMemorialFragment.newInstance(AncestorMemorialFragment.CATEGORY_MARTYR))
        }
    }

    private fun replaceFragment(fragment: Fragment) {
        // During restore the fragment already in the container is kept, and the newly built one is
        // dropped without being added.
        if (keepRestoredFragment) return
        // The transaction is not added to the back stack, so Back leaves the activity instead of
        // returning to the previous tab.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }
}
