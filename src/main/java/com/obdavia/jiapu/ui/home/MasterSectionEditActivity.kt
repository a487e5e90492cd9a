/*
 * Edits one section's text and, unless the caller asks for text only, a list of image URLs. The
 * values come in as intent extras and go back as the activity result when the user saves. The
 * images list is the state shared by the picker upload callback, the per-tile delete button and
 * save. Each change to it is followed by renderImages(), which rebuilds the whole grid from the
 * list. Back finishes without setting a result.
 */
package com.obdavia.jiapu.ui.home

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityMasterSectionEditBinding
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.UploadHelper
import com.obdavia.jiapu.util.WindowInsetsHelper

/**
 * 板块编辑页
 * 上方是文字输入框，下方是图片列表（+ 添加按钮），点保存返回。
 */
class MasterSectionEditActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMasterSectionEditBinding

    /** 是否纯文字 → 隐藏图片区 */
    private var textOnly: Boolean = false
    /**
     * Image URLs in display order; the same list feeds the grid and the JSON string returned by
     * saveAndFinish().
     */
    private val images = mutableListOf<String>()

    /**
     * The picker hands back null when the user cancels, so nothing is uploaded in that case.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { upload(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMasterSectionEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        val title = intent.getStringExtra("title") ?: "编辑内容"
        textOnly = intent.getBooleanExtra("textOnly", false)
        val textLabel = intent.getStringExtra("textLabel") ?: ""

        // With no label, the field keeps its layout defaults and the hint is built from the screen
        // title.
        if (textLabel.isEmpty()) {
            binding.tvTextLabel.visibility = View.GONE
            binding.etText.hint = "请输入$title"
        } else {
            // 有标签时：文字作为短输入
            binding.tvTextLabel.visibility = View.VISIBLE
            binding.tvTextLabel.text = textLabel
            // With a label, the field becomes a short text input that grows from one to at most
            // three lines.
            binding.etText.minLines = 1
            binding.etText.maxLines = 3
            binding.etText.gravity = Gravity.CENTER_VERTICAL
            binding.etText.inputType = android.text.InputType.TYPE_CLASS_TEXT
            binding.etText.isSingleLine = false
        }

        val initText = intent.getStringExtra("initialText") ?: ""
        val initImages = intent.getStringExtra("initialImages") ?: ""

        binding.tvTopTitle.text = title
        binding.etText.setText(initText)
        images.clear()
        // A blank, "[]" or unparsable initialImages extra opens the screen with no images.
        images.addAll(parseImages(initImages))

        binding.ivBack.setOnClickListener { finish() }
        binding.btnSave.setOnClickListener { saveAndFinish() }

        if (textOnly) {
            binding.llImagesSection.visibility = View.GONE
        } else {
            // The add button only gets a listener in image mode, and the picker is limited to
            // image MIME types.
            binding.btnAddImage.setOnClickListener { picker.launch("image/*") }
            renderImages()
        }
    }

    private fun parseImages(json: String): List<String> {
        // Blank or "[]" input returns at once; malformed JSON, or JSON that parses to null, also
        // gives an empty list instead of an error.
        if (json.isEmpty() || json == "[]") return emptyList()
        return try {
            val type = object : TypeToken<List<String>>() {}.type
            Gson().fromJson<List<String>>(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun upload(uri: Uri) {
        // Both callbacks switch to the UI thread before touching images or showing a toast. A
        // successful upload appends the returned URL and redraws the grid.
        UploadHelper.upload(this, uri, { url -> runOnUiThread { images.add(url); renderImages() } }, { msg -> runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() } })
    }

    private fun renderImages() {
        // Every call discards all child views and rebuilds them, so the grid always mirrors images
        // exactly.
        binding.llImages.removeAllViews()
        try { binding.tvImageCount.text = "${images.size} 张" } catch (_: Exception) {}
        val density = resources.displayMetrics.density

        if (images.isEmpty()) {
            // 空态占位提示
            binding.llImages.addView(TextView(this).apply {
                text = "还没有照片，点下方按钮添加"
                gravity = Gravity.CENTER
                setTextColor(0xFFA89880.toInt())
                textSize = 12.5f
                background = ContextCompat.getDrawable(this@MasterSectionEditActivity, R.drawable.bg_add_photo)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, scaled(density, 64f)
                )
            })
            return
        }

        var row: LinearLayout? = null
        // A new row starts at indices 0, 3, 6 and so on; for example, five images give rows
        // [0,1,2] and [3,4].
        images.forEachIndexed { index, url ->
            if (index % 3 == 0) {
                row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(0, scaled(density, 4f), 0, scaled(density, 4f))
                }
                binding.llImages.addView(row)
            }
            val tile = FrameLayout(this).apply {
                // Zero width with weight 1 splits the row equally among its tiles, so a two-tile
                // last row has wider tiles than a full row.
                layoutParams = LinearLayout.LayoutParams(0, scaled(density, 96f), 1f).apply {
                    marginEnd = scaled(density, 6f)
                }
            }
            val iv = ImageView(this).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(0xFFF1EAE0.toInt())
            }
            GlideSafe.of(this).load(ImageUrlHelper.fix(url))
                .transform(CenterCrop(), RoundedCorners(scaled(density, 10f)))
                .into(iv)
            tile.addView(iv)
            tile.addView(TextView(this).apply {
                text = "✕"
                textSize = 11f
                setTextColor(0xFFFFFFFF.toInt())
                gravity = Gravity.CENTER
                setBackgroundColor(0x99000000.toInt())
                layoutParams = FrameLayout.LayoutParams(scaled(density, 20f), scaled(density, 20f)).apply {
                    gravity = Gravity.TOP or Gravity.END
                    topMargin = scaled(density, 2f)
                    marginEnd = scaled(density, 2f)
                }
                // The captured index stays correct because each removal triggers a full re-render,
                // which reassigns every tile's index.
                setOnClickListener { images.removeAt(index); renderImages() }
            })
            row?.addView(tile)
        }
    }

    private fun saveAndFinish() {
        val text = binding.etText.text.toString()
        // Each URL is wrapped in quotes and joined with commas; ["a","b"] for two images, "[]" for
        // none.
        val json = "[" + images.joinToString(",") { "\"$it\"" } + "]"
        val data = Intent().apply {
            putExtra("text", text)
            // textOnly 时 images 字段不参与（清空）
            putExtra("images", if (textOnly) "" else json)
        }
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Converts dp to whole pixels by truncation; for example, 96dp at density 2.75 gives 264.
     */
    private fun scaled(density: Float, value: Float): Int = (value * density).toInt()
}
