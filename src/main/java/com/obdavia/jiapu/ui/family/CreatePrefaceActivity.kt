/*
 * Edits a preface's title, author, date and a body made of text and image blocks, then sends it to
 * the create or update endpoint. The body is kept in two places that share one index: the blocks
 * list and the child views of llBlocks, so every insert and removal changes both at the same
 * position. setContent parses a content string into blocks, buildContent joins them back, and
 * loadDetail passes the server content through setContent. focusedText holds the last text block
 * that took focus and decides where images and AI text go, and a trailing text block is always
 * kept so there is a target.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.obdavia.jiapu.databinding.ActivityCreatePrefaceBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.AiWriteHelper
import com.obdavia.jiapu.util.DateInputFormat
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.NiceDialog
import com.obdavia.jiapu.util.PrefaceBlocks
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.UploadHelper
import com.obdavia.jiapu.util.WindowInsetsHelper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 写 / 改谱序：标题、作者、日期 + 图文正文。
 * 正文按段编辑：文字段是输入框，图片段可选整行或左右环绕；保存时按 PrefaceBlocks 的格式
 * 拼成一段文字（图片占一行 [[img:样式:url]]）。
 */
class CreatePrefaceActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCreatePrefaceBinding
    private lateinit var session: SessionManager
    private lateinit var aiWriter: AiWriteHelper

    /**
     * Both ids come from intent extras and default to 0; a prefaceId above 0 switches the screen
     * to editing, which loads the detail and saves through update with that id.
     */
    private var familyId: Long = 0
    private var prefaceId: Long = 0

    /** 正文各段，与 llBlocks 的子视图一一对应 */
    private val blocks = mutableListOf<EditorBlock>()
    /** 最近获得焦点的文字段：插图位置、AI 写入位置 */
    private var focusedText: EditText? = null

    /**
     * Text blocks wrap their EditText; image blocks keep the URL and a mutable style, so the image
     * menu can change the layout without rebuilding the view.
     */
    private sealed class EditorBlock {
        class Text(val et: EditText) : EditorBlock()
        class Image(val view: View, val url: String, var style: String) : EditorBlock()
    }

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity starts; a cancelled pick gives a null uri and nothing happens.
     */
    private val galleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) uploadAndInsert(uri)
    }

    override fun onDestroy() {
        // The check covers the case where onCreate never created the helper; cancel stops any AI
        // request that is still writing into a text block.
        if (::aiWriter.isInitialized) aiWriter.cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreatePrefaceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        aiWriter = AiWriteHelper(this)

        familyId = intent.getLongExtra("familyId", 0)
        prefaceId = intent.getLongExtra("prefaceId", 0)

        binding.tvTopTitle.text = if (prefaceId > 0) "编辑谱序" else "新建谱序"
        binding.ivBack.setOnClickListener { finish() }
        DateInputFormat.attach(binding.tvDate)
        binding.btnInsertImage.setOnClickListener { galleryLauncher.launch("image/*") }
        binding.btnPreview.setOnClickListener { showPreview() }
        binding.btnSave.setOnClickListener { doSave() }
        binding.btnAi.setOnClickListener {
            // AI 正文写进当前文字段（没有选中时写进最后一段）
            val target = focusedText ?: blocks.filterIsInstance<EditorBlock.Text>().lastOrNull()?.et ?: return@setOnClickListener
            aiWriter.run(binding.btnAi, target, "谱序") { RetrofitClient.api.aiPreface(familyId) }
        }

        // Builds one empty text block at once, so the editor is usable while an existing preface
        // loads; loadDetail replaces it later.
        setContent("")
        if (prefaceId > 0) loadDetail()
    }

    private fun loadDetail() {
        RetrofitClient.api.prefaceDetail(prefaceId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *>
                // Numbers in the untyped body are compared as Double, so code must equal 200.0; a
                // missing body or any other code shows the server message or a generic error.
                if (body == null || body["code"] != 200.0) {
                    runOnUiThread { toast(body?.get("msg")?.toString() ?: "加载失败") }
                    return
                }
                // A success response without a data map leaves the form as it is.
                val d = body["data"] as? Map<*, *> ?: return
                runOnUiThread {
                    binding.etTitle.setText(d["title"] as? String ?: "")
                    binding.etAuthor.setText(d["author"] as? String ?: "")
                    binding.tvDate.setText(d["prefaceDate"] as? String ?: "")
                    setContent(d["content"] as? String ?: "")
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    // ==================== 正文段落 ====================

    /** 按 PrefaceBlocks 解析正文重建各段；末尾总留一个文字段可继续写 */
    private fun setContent(content: String) {
        // Lists, views and focus are reset together, so no removed EditText stays as focusedText.
        blocks.clear()
        binding.llBlocks.removeAllViews()
        focusedText = null
        for (b in PrefaceBlocks.parse(content)) {
            // Each block is appended at blocks.size, which equals the child count of llBlocks, so
            // both stay aligned; trailing newlines are trimmed from text blocks.
            if (b.isImage) addImageBlock(blocks.size, b.url, b.style)
            else addTextBlock(blocks.size, b.text.trimEnd('\n'))
        }
        // When the content is empty or ends with an image, an empty text block is appended;
        // insertImage relies on at least one text block existing.
        if (blocks.lastOrNull() !is EditorBlock.Text) addTextBlock(blocks.size, "")
        updateCounter()
    }

    private fun addTextBlock(index: Int, text: String): EditText {
        val et = EditText(this).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            background = null
            gravity = Gravity.TOP or Gravity.START
            textSize = 16f
            // Adds 7dp of extra space between lines, converted to pixels with the screen density.
            setLineSpacing(7 * resources.displayMetrics.density, 1f)
            minLines = 3
            setText(text)
            // Gaining focus sets focusedText, and losing focus never clears it, so the last
            // focused block stays the target for images and AI text.
            setOnFocusChangeListener { v, hasFocus -> if (hasFocus) focusedText = v as EditText }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // Every edit recounts all text blocks instead of adjusting the count.
                override fun afterTextChanged(s: Editable?) { updateCounter() }
            })
        }
        blocks.add(index, EditorBlock.Text(et))
        binding.llBlocks.addView(et, index)
        return et
    }

    private fun addImageBlock(index: Int, url: String, style: String) {
        val d = resources.displayMetrics.density
        val iv = ImageView(this).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val block = EditorBlock.Image(iv, url, style)
        applyImageStyle(block)
        iv.setOnClickListener { showImageMenu(block) }
        GlideSafe.of(this).load(ImageUrlHelper.fix(url)).into(iv)
        iv.setPadding(0, (6 * d).toInt(), 0, (6 * d).toInt())
        // The block and its view go in at the same index to keep blocks and llBlocks in step.
        blocks.add(index, block)
        binding.llBlocks.addView(iv, index)
    }

    /** 整行图占满宽度；左右环绕的图按版式比例缩窄并靠边 */
    private fun applyImageStyle(block: EditorBlock.Image) {
        val full = block.style == PrefaceBlocks.STYLE_FULL
        // Full images use MATCH_PARENT; left and right images get a fixed pixel width equal to the
        // screen width times SIDE_IMAGE_RATIO.
        val width = if (full) ViewGroup.LayoutParams.MATCH_PARENT
            else (resources.displayMetrics.widthPixels * PrefaceBlocks.SIDE_IMAGE_RATIO).toInt()
        block.view.layoutParams = LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            // Only the right style aligns to the end; full and left both align to the start.
            gravity = if (block.style == PrefaceBlocks.STYLE_RIGHT) Gravity.END else Gravity.START
        }
    }

    private fun showImageMenu(block: EditorBlock.Image) {
        val styles = listOf(PrefaceBlocks.STYLE_FULL, PrefaceBlocks.STYLE_LEFT, PrefaceBlocks.STYLE_RIGHT)
        // Delete is appended after the styles: with three styles, index 0 to 2 picks a style and
        // index 3 removes the image.
        NiceDialog.choose(this, "🖼", "图片版式", "", styles.map { PrefaceBlocks.styleName(it) } + "删除图片", { i ->
            if (i < styles.size) {
                block.style = styles[i]
                applyImageStyle(block)
            } else removeImageBlock(block)
        })
    }

    /** 删图后前后两段文字并成一段 */
    private fun removeImageBlock(block: EditorBlock.Image) {
        // Looks the block up by identity; a block that is already gone returns -1 and is ignored.
        val idx = blocks.indexOf(block)
        if (idx < 0) return
        blocks.removeAt(idx)
        binding.llBlocks.removeViewAt(idx)
        // After the removal the following block has slid into idx, so prev is at idx - 1 and next
        // is at idx.
        val prev = blocks.getOrNull(idx - 1) as? EditorBlock.Text
        val next = blocks.getOrNull(idx) as? EditorBlock.Text
        if (prev != null && next != null) {
            val a = prev.et.text.toString()
            val b = next.et.text.toString()
            // A newline is added only when both sides have text: "a" and "b" become "a\nb", while
            // "a" and "" become "a".
            prev.et.setText(if (a.isEmpty() || b.isEmpty()) a + b else a + "\n" + b)
            blocks.removeAt(idx)
            binding.llBlocks.removeViewAt(idx)
            // The merged EditText's view is gone, so focus tracking moves to the block that took
            // its text.
            if (focusedText === next.et) focusedText = prev.et
        }
        updateCounter()
    }

    private fun uploadAndInsert(uri: Uri) {
        toast("上传中...")
        UploadHelper.upload(this, uri, { url ->
            runOnUiThread { insertImage(url); toast("上传成功") }
        }, { err ->
            runOnUiThread { toast(err) }
        })
    }

    /** 图片插在当前文字段的光标处：光标后的文字移到图片下面的新段 */
    private fun insertImage(url: String) {
        // last() finds a block here because setContent and removeImageBlock always leave at least
        // one text block.
        val et = focusedText ?: blocks.filterIsInstance<EditorBlock.Text>().last().et
        val idx = blocks.indexOfFirst { it is EditorBlock.Text && it.et === et }
        val text = et.text.toString()
        // selectionStart is -1 when the field has no selection, so any value outside the text
        // falls back to the end; for "abc\ndef" with the cursor at 4, "abc" stays above and "def"
        // moves below the image.
        val cursor = et.selectionStart.takeIf { it in 0..text.length } ?: text.length
        et.setText(text.substring(0, cursor).trimEnd('\n'))
        // New images start in the full-width style; the image menu changes it afterwards.
        addImageBlock(idx + 1, url, PrefaceBlocks.STYLE_FULL)
        val after = addTextBlock(idx + 2, text.substring(cursor).trimStart('\n'))
        after.requestFocus()
        // The scroll is posted so it runs after layout, when the new block's top position is
        // known.
        binding.svContent.post { binding.svContent.smoothScrollTo(0, after.top) }
        updateCounter()
    }

    /** 各段按顺序拼回正文：文字段原样，图片段一行 [[img:样式:url]] */
    private fun buildContent(): String = blocks.map { b ->
        when (b) {
            is EditorBlock.Text -> b.et.text.toString()
            is EditorBlock.Image -> PrefaceBlocks.imageLine(b.url, b.style)
        }
    }.joinToString("\n").trim()

    private fun updateCounter() {
        // Only characters in text blocks are counted; image lines add nothing.
        val n = blocks.sumOf { if (it is EditorBlock.Text) it.et.text.length else 0 }
        binding.tvCounter.text = "$n 字"
    }

    private fun showPreview() {
        val content = buildContent()
        // The preview uses the same joined string that save would send, so an empty body is
        // rejected before any dialog is built.
        if (content.isEmpty()) { toast("请先填写正文"); return }
        val pad = (16 * resources.displayMetrics.density).toInt()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        PrefaceBlocks.renderInto(box, content, 0xFF33302B.toInt(), 16f)
        val scroll = ScrollView(this).apply { addView(box) }
        AlertDialog.Builder(this)
            .setTitle(binding.etTitle.text.toString().trim())
            .setView(scroll)
            .setPositiveButton("关闭", null)
            .show()
    }

    // ==================== 保存 ====================

    private fun doSave() {
        val title = binding.etTitle.text.toString().trim()
        val content = buildContent()
        if (title.isEmpty()) { toast("请填写标题"); return }
        if (content.isEmpty()) { toast("请填写正文"); return }
        val body = mutableMapOf<String, Any>(
            "familyId" to familyId,
            "userId" to session.userId,
            "title" to title,
            "author" to binding.etAuthor.text.toString().trim(),
            "prefaceDate" to binding.tvDate.text.toString().trim(),
            "content" to content
        )
        // Disabled until the request answers, so repeated taps cannot create the preface twice.
        binding.btnSave.isEnabled = false
        // Editing adds the id to the body and calls update; otherwise the same body goes to
        // create.
        val call = if (prefaceId > 0) {
            body["id"] = prefaceId
            RetrofitClient.api.updatePreface(body)
        } else RetrofitClient.api.createPreface(body)
        call.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val b = response.body() as? Map<*, *>
                runOnUiThread {
                    binding.btnSave.isEnabled = true
                    // Success reports RESULT_OK to the caller and closes; the button is enabled
                    // again on every outcome.
                    if (b != null && b["code"] == 200.0) {
                        toast("保存成功")
                        setResult(RESULT_OK)
                        finish()
                    } else toast(b?.get("msg")?.toString() ?: "保存失败")
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { binding.btnSave.isEnabled = true; toast("网络错误：${t.message}") }
            }
        })
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
