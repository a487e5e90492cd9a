/*
 * Opens the short play "mine" screens from a menu of six rows. History and collections each have
 * their own activity. Likes, comments, received comments and shares all open the same list
 * activity through openList, which differs only in the type key and the heading it passes.
 */
package com.obdavia.jiapu.ui.shortplay

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.databinding.ActivityShortPlayMineBinding
import com.obdavia.jiapu.util.WindowInsetsHelper

/**
 * 短剧「我的」入口：观看历史、我的收藏、我的点赞、我的评论、别人给我的评论、我的分享。
 */
class ShortPlayMineActivity : AppCompatActivity() {
    private lateinit var binding: ActivityShortPlayMineBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShortPlayMineBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        binding.ivBack.setOnClickListener { finish() }
        binding.rowHistory.setOnClickListener {
            startActivity(Intent(this, ShortPlayHistoryActivity::class.java))
        }
        binding.rowCollect.setOnClickListener {
            startActivity(Intent(this, ShortPlayCollectActivity::class.java))
        }
        binding.rowLike.setOnClickListener { openList("likes", "我的点赞") }
        binding.rowComment.setOnClickListener { openList("comments", "我的评论") }
        binding.rowReceived.setOnClickListener { openList("received", "别人给我的评论") }
        binding.rowShare.setOnClickListener { openList("shares", "我的分享") }
    }

    /**
     * The type key goes in the "type" extra and the visible heading in "title". Each key here must
     * be one that ShortPlayMineListActivity reads.
     */
    private fun openList(type: String, title: String) {
        startActivity(Intent(this, ShortPlayMineListActivity::class.java)
            .putExtra("type", type)
            .putExtra("title", title))
    }
}
