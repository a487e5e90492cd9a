package com.obdavia.jiapu.ui.tools

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.databinding.ActivitySmartEditorBinding
import com.obdavia.jiapu.util.WindowInsetsHelper

/**
 * 智能修谱助手：四张卡片，各自以对应场景打开 AiGenerateActivity。
 */
class SmartEditorActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySmartEditorBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySmartEditorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        binding.ivBack.setOnClickListener { finish() }
        binding.cardSurnameOrigin.setOnClickListener { openScene("surname_origin") }
        binding.cardPreface.setOnClickListener { openScene("preface") }
        binding.cardBiography.setOnClickListener { openScene("biography") }
        binding.cardRule.setOnClickListener { openScene("rule") }
    }

    private fun openScene(scene: String) {
        startActivity(Intent(this, AiGenerateActivity::class.java).putExtra("scene", scene))
    }
}
