/*
 * Shows one notification message in detail, built entirely from the launching Intent's extras,
 * each of which falls back to a default when missing. The sender row is a link to the sender's
 * profile only when a positive user id is supplied. When the message can be acted on, a bottom
 * button finishes with RESULT_OK and a "goHandle" flag for the launching screen to act on. The
 * back arrow finishes without setting a result.
 */
package com.obdavia.jiapu.ui.message

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.databinding.ActivitySystemMessageDetailBinding
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.WindowInsetsHelper

class SystemMessageDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySystemMessageDetailBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySystemMessageDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        // getStringExtra returns null for an absent key, so each read supplies a fallback and the
        // screen still renders from an empty Intent.
        val content = intent.getStringExtra("content") ?: ""
        val time = intent.getStringExtra("time") ?: ""
        val name = intent.getStringExtra("fromName") ?: "通知"
        val avatar = intent.getStringExtra("fromAvatar") ?: ""
        val userId = intent.getLongExtra("fromUserId", 0)
        val tagText = intent.getStringExtra("tagText") ?: "通知"
        // These ARGB literals are only defaults used when the caller passes no tag colours.
        val tagBg = intent.getIntExtra("tagBg", 0xFFF5F5F5.toInt())
        val tagFg = intent.getIntExtra("tagFg", 0xFF666666.toInt())
        val canHandle = intent.getBooleanExtra("canHandle", false)
        val handled = intent.getBooleanExtra("handled", false)

        // Back
        binding.ivBack.setOnClickListener { finish() }

        // Tag
        binding.tvTag.text = tagText
        // Tinting keeps the tag's existing background drawable and shape and only recolours it.
        binding.tvTag.backgroundTintList = android.content.res.ColorStateList.valueOf(tagBg)
        binding.tvTag.setTextColor(tagFg)

        // Time
        binding.tvTime.text = time

        // Sender info
        if (avatar.isNotEmpty()) {
            binding.ivSenderAvatar.visibility = View.VISIBLE
            binding.tvSenderLetter.visibility = View.GONE
            GlideSafe.of(this).load(ImageUrlHelper.fix(avatar)).circleCrop().into(binding.ivSenderAvatar)
        } else {
            binding.ivSenderAvatar.visibility = View.GONE
            binding.tvSenderLetter.visibility = View.VISIBLE
            // The placeholder letter is the name's first character. Because a missing name already
            // defaults to "通知", "通" appears only when an empty fromName is passed explicitly.
            binding.tvSenderLetter.text = name.take(1).ifEmpty { "通" }
        }
        binding.tvSenderName.text = name

        // Sender click
        if (userId > 0) {
            binding.tvSenderHint.visibility = View.VISIBLE
            binding.tvSenderArrow.visibility = View.VISIBLE
            binding.llSender.setOnClickListener {
                val intent = Intent(this, UserProfileActivity::class.java)
                intent.putExtra("userId", userId)
                startActivity(intent)
            }
        } else {
            binding.tvSenderHint.visibility = View.GONE
            binding.tvSenderArrow.visibility = View.GONE
            // No listener is attached in this branch, so clearing clickability stops the row from
            // showing press feedback.
            binding.llSender.isClickable = false
        }

        // Content
        binding.tvContent.text = content.ifEmpty { "（无内容）" }

        // Handled
        binding.tvHandled.visibility = if (handled) View.VISIBLE else View.GONE

        // Bottom bar
        if (canHandle) {
            binding.llBottomBar.visibility = View.VISIBLE
            binding.btnHandle.setOnClickListener {
                // RESULT_OK with goHandle=true differs from the back arrow, which leaves the
                // default RESULT_CANCELED.
                setResult(Activity.RESULT_OK, Intent().putExtra("goHandle", true))
                finish()
            }
        } else {
            binding.llBottomBar.visibility = View.GONE
        }
    }
}
