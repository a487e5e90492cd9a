/*
 * Edits a surname-origin text and up to nine image URLs, which start from intent extras, and hands
 * both back to the caller as the activity result. An AI request can fill the text. While it runs,
 * a full-screen dialog rotates hint lines and stays up for at least 2.5 s. The returned content is
 * then typed into the editor two characters at a time. Images come from the system content picker
 * and are uploaded, and the grid is rebuilt from imageUrls after every change. All timed UI work
 * goes through one main-thread handler, which onDestroy clears.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivitySurnameOriginEditBinding

/**
 * 姓氏源流详细编辑页：支持文字 + 多图。
 * AI 生成的结果以打字机效果输出。
 */
class SurnameOriginEditActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySurnameOriginEditBinding

    private var familyId = 0L
    private var surname = ""
    private var region = ""
    private var familyName = ""
    private var hallName = ""
    private var branch = ""

    /**
     * Single source for the image grid: renderImages redraws from it, and returnResult copies it
     * into the result.
     */
    private val imageUrls = mutableListOf<String>()
    /**
     * Cap on images: at 9 the add tile is hidden, and uploads that finish once the list is full
     * are dropped.
     */
    private val maxImages = 9

    /**
     * Shared by the hint rotation, the delayed response handling and the typewriter, so onDestroy
     * can cancel all of them at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the running typewriter loop so that a new run or onDestroy can cancel it.
     */
    private var typingRunnable: Runnable? = null
    private var aiDialog: Dialog? = null

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity starts; a null uri means the picker was cancelled.
     */
    private val galleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) uploadAndAdd(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySurnameOriginEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        com.obdavia.jiapu.util.WindowInsetsHelper.apply(binding.root)

        // Missing extras fall back to 0 or an empty string; an empty surname later blocks AI
        // generation.
        familyId = intent.getLongExtra("familyId", 0L)
        surname = intent.getStringExtra("surname") ?: ""
        region = intent.getStringExtra("region") ?: ""
        familyName = intent.getStringExtra("familyName") ?: ""
        hallName = intent.getStringExtra("hallName") ?: ""
        branch = intent.getStringExtra("branch") ?: ""

        val existing = intent.getStringExtra("content") ?: ""
        binding.etContent.setText(existing)
        binding.etContent.setSelection(existing.length)

        intent.getStringArrayListExtra("images")?.let {
            // Only a non-empty list replaces imageUrls.
            if (it.isNotEmpty()) {
                imageUrls.clear()
                imageUrls.addAll(it)
            }
        }

        // Back and save both set the result before finishing, so the caller receives the current
        // text and images.
        binding.ivBack.setOnClickListener {
            returnResult()
            finish()
        }
        binding.btnSave.setOnClickListener {
            returnResult()
            Toast.makeText(this, "正在保存…", Toast.LENGTH_SHORT).show()
            finish()
        }
        binding.btnAi.setOnClickListener { generateByAi() }

        renderImages()
    }

    private fun generateByAi() {
        if (surname.isEmpty()) {
            Toast.makeText(this, "请先填写姓氏", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabling the button prevents a second request while one is pending.
        binding.btnAi.isEnabled = false
        binding.btnAi.text = "编修中…"

        // 全屏等待弹窗
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        val dialogView = layoutInflater.inflate(R.layout.dialog_ai_generating, null)
        dialog.setContentView(dialogView)
        // -1 is MATCH_PARENT in both directions, so the translucent dialog covers the screen;
        // because it is not cancelable, back cannot close it.
        dialog.window?.setLayout(-1, -1)
        dialog.setCancelable(false)
        dialog.show()
        // Kept so that onDestroy can dismiss it if the activity dies mid-request.
        aiDialog = dialog

        val tvHint = dialogView.findViewById<TextView>(R.id.tv_hint)
        val hints = arrayOf(
            "📜 正在查阅族谱…",
            "📜 正在整理源流…",
            "📜 正在考证郡望…",
            "📜 正在撰写成文…"
        )
        var hintIndex = 0
        tvHint.text = hints[0]
        // 轮播提示文字
        val hintRunnable = object : Runnable {
            override fun run() {
                // The modulo wraps the index 3 back to 0, so the four hints cycle every 3.6 s at
                // 900 ms each.
                hintIndex = (hintIndex + 1) % hints.size
                tvHint.text = hints[hintIndex]
                // Reposts itself until removeCallbacks stops it.
                handler.postDelayed(this, 900)
            }
        }
        handler.postDelayed(hintRunnable, 900)

        val startTime = System.currentTimeMillis()
        val minShowTime = 2500L

        com.obdavia.jiapu.network.RetrofitClient.api.aiSurnameOrigin(
            surname, region, familyName, hallName, branch
        ).enqueue(object : retrofit2.Callback<Map<*, *>> {
            override fun onResponse(call: retrofit2.Call<Map<*, *>>, response: retrofit2.Response<Map<*, *>>) {
                val body = response.body()
                // 弹窗至少显示 minShowTime
                val elapsed = System.currentTimeMillis() - startTime
                // A response after 800 ms waits another 1700 ms; a response after 3000 ms gets a
                // delay coerced to 0 and is handled on the next loop pass.
                val delay = (minShowTime - elapsed).coerceAtLeast(0L)
                handler.postDelayed({
                    handler.removeCallbacks(hintRunnable)
                    try {
                        dialog.dismiss()
                    } catch (_: Exception) {
                    }
                    binding.btnAi.isEnabled = true
                    binding.btnAi.text = "✨ 重新生成"
                    // The code is compared against the Double 200.0, so an Int 200 in the map
                    // would not match and would take the error branch.
                    if (body != null && body["code"] == 200.0) {
                        val data = body["data"] as? Map<*, *>
                        // A null data map re-enables the button but shows nothing.
                        if (data != null) {
                            val content = data["content"] as? String ?: ""
                            if (content.isEmpty()) {
                                Toast.makeText(this@SurnameOriginEditActivity, "生成失败，请重试", Toast.LENGTH_SHORT).show()
                                // Returns from the posted lambda only; the empty result leaves the
                                // editor text untouched.
                                return@postDelayed
                            }
                            // 打字机效果
                            typeWriter(binding.etContent, content) {
                                Toast.makeText(this@SurnameOriginEditActivity, "已生成，可继续编辑", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        Toast.makeText(
                            this@SurnameOriginEditActivity,
                            body?.get("msg")?.toString() ?: "生成失败",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }, delay)
            }
            // On failure the dialog closes at once without the minimum display time, and the label
            // becomes 智能生成, whereas success sets 重新生成.
            override fun onFailure(call: retrofit2.Call<Map<*, *>>, t: Throwable) {
                handler.removeCallbacks(hintRunnable)
                try {
                    dialog.dismiss()
                } catch (_: Exception) {
                }
                binding.btnAi.isEnabled = true
                binding.btnAi.text = "✨ 智能生成"
                Toast.makeText(this@SurnameOriginEditActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /** 打字机效果：把 fullText 每次两个字符追加到 target 末尾 */
    fun typeWriter(target: EditText, fullText: String, onDone: () -> Unit = {}) {
        // Cancels a previous loop so that two loops never append into the same field.
        typingRunnable?.let { handler.removeCallbacks(it) }
        // Generated text replaces whatever the user had typed.
        target.setText("")
        var index = 0
        val runnable = object : Runnable {
            override fun run() {
                if (index >= fullText.length) {
                    target.setSelection(target.text.length)
                    onDone(); return
                }
                // For a 5-character text the steps append 0–2, 2–4 and 4–5, and the next run calls
                // onDone; at 18 ms per step, 1000 characters take about 9 s.
                val nextEnd = (index + 2).coerceAtMost(fullText.length)
                target.append(fullText.substring(index, nextEnd))
                index = nextEnd
                target.setSelection(target.text.length)
                handler.postDelayed(this, 18)
            }
        }
        typingRunnable = runnable
        handler.post(runnable)
    }

    private fun renderImages() {
        binding.glImages.removeAllViews()
        // Screen width minus 16 dp padding on each side and three 20 dp gaps, divided by 3; for
        // example, 1080 px at density 3 gives (1080 − 96 − 180) / 3 = 268 px.
        val itemSize = ((resources.displayMetrics.widthPixels
                - 16 * resources.displayMetrics.density * 2
                - 20 * resources.displayMetrics.density * 3) / 3).toInt()

        imageUrls.forEach { url ->
            val view = layoutInflater.inflate(R.layout.item_image_pick, binding.glImages, false)
            val params = android.widget.GridLayout.LayoutParams().apply {
                width = itemSize
                height = itemSize
                setMargins(
                    (3 * resources.displayMetrics.density).toInt(),
                    (3 * resources.displayMetrics.density).toInt(),
                    (3 * resources.displayMetrics.density).toInt(),
                    (3 * resources.displayMetrics.density).toInt()
                )
            }
            view.layoutParams = params
            com.obdavia.jiapu.util.GlideSafe.of(this).load(com.obdavia.jiapu.util.ImageUrlHelper.fix(url))
                .placeholder(android.R.drawable.ic_menu_gallery)
                .into(view.findViewById<android.widget.ImageView>(R.id.iv_image))
            view.findViewById<android.widget.ImageView>(R.id.btn_delete).setOnClickListener {
                // remove drops only the first equal URL, so a duplicate takes one tap per copy.
                imageUrls.remove(url)
                renderImages()
            }
            binding.glImages.addView(view)
        }

        // With 9 images the grid shows no add tile, so the picker cannot be opened.
        if (imageUrls.size < maxImages) {
            val addView = layoutInflater.inflate(R.layout.item_image_add, binding.glImages, false)
            val addParams = android.widget.GridLayout.LayoutParams().apply {
                width = itemSize
                height = itemSize
                setMargins(
                    (3 * resources.displayMetrics.density).toInt(),
                    (3 * resources.displayMetrics.density).toInt(),
                    (3 * resources.displayMetrics.density).toInt(),
                    (3 * resources.displayMetrics.density).toInt()
                )
            }
            addView.layoutParams = addParams
            addView.setOnClickListener { galleryLauncher.launch("image/*") }
            binding.glImages.addView(addView)
        }
    }

    /**
     * Both callbacks go through runOnUiThread before they touch the list or the views.
     */
    private fun uploadAndAdd(uri: Uri) {
        Toast.makeText(this, "上传中...", Toast.LENGTH_SHORT).show()
        com.obdavia.jiapu.util.UploadHelper.upload(
            this, uri,
            onSuccess = { url ->
                runOnUiThread {
                    // The cap is checked again because several uploads can be pending at once; an
                    // extra URL is dropped, yet the success toast still shows.
                    if (imageUrls.size < maxImages) imageUrls.add(url)
                    renderImages()
                    Toast.makeText(this, "上传成功", Toast.LENGTH_SHORT).show()
                }
            },
            onError = { msg ->
                runOnUiThread {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }
            }
        )
    }

    private fun returnResult() {
        val data = Intent()
        data.putExtra("surnameOrigin", binding.etContent.text.toString())
        // A copy, so later edits to imageUrls do not change the result already set.
        data.putStringArrayListExtra("images", ArrayList(imageUrls))
        setResult(RESULT_OK, data)
    }

    /**
     * System back also returns the current edits.
     */
    override fun onBackPressed() {
        returnResult()
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        typingRunnable?.let { handler.removeCallbacks(it) }
        // Clearing every pending post also removes a delayed response handler, so no UI update or
        // toast runs after destruction.
        handler.removeCallbacksAndMessages(null)
        // Dismissing a dialog that is still showing keeps it from outliving its window.
        aiDialog?.let { if (it.isShowing) it.dismiss() }
    }
}
