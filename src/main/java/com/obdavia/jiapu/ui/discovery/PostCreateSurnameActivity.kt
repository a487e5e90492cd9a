/*
 * Composes, edits and publishes a surname culture post (type 3) whose body mixes text with inline
 * images. While editing, each image is a U+FFFC character carrying a UrlImageSpan.
 * spannableToStorage flattens this to "[img]url[/img]" markup for saving, and
 * storageToSpannableBackground rebuilds it by downloading every image on a worker thread. A
 * "postId" extra loads a server post and publishing then updates it; otherwise a "draftId" extra
 * loads a local draft; otherwise the form starts blank. The category, location and declaration
 * fields are shared by the dialogs, drafts and doPublish, which writes them as a tag line that
 * fillPostData parses back.
 */
package com.obdavia.jiapu.ui.discovery

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityPostCreateSurnameBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.BitmapDecodeHelper
import com.obdavia.jiapu.util.ChineseInputHelper
import com.obdavia.jiapu.util.DraftStore
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.LocationPickerDialog
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.UploadHelper
import com.obdavia.jiapu.util.UserAgreement
import com.obdavia.jiapu.util.WindowInsetsHelper
import java.net.HttpURLConnection
import java.net.URL
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PostCreateSurnameActivity : AppCompatActivity() {
    private lateinit var binding: ActivityPostCreateSurnameBinding
    private lateinit var session: SessionManager
    /**
     * An empty value means nothing chosen: doPublish leaves it out of the tag line and the label
     * keeps its placeholder.
     */
    private var category = ""
    private var location = ""
    private var declaration = ""
    /**
     * Stays 0 until a draft is loaded or saved; later saves reuse the id and so overwrite the same
     * draft, and a successful create removes it.
     */
    private var editingDraftId: Long = 0
    /**
     * Above 0, doPublish sends postUpdate for this post instead of postCreate.
     */
    private var editingPostId: Long = 0
    /**
     * The caret position is captured before the picker opens, because the picker and the upload
     * finish asynchronously; -1 means not set yet.
     */
    private var pendingInsertPos: Int = -1

    /**
     * One granted permission is enough (for example coarse location only). The picker is then
     * shown again with the same address callback as showLocationDialog.
     */
    private val locationPermLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { perms ->
        if (perms.values.any { it }) {
            LocationPickerDialog.onPermissionResult(true) { _ ->
                LocationPickerDialog.show(this, locationPermLauncher) { addr ->
                    location = addr; binding.tvLocation.text = addr
                    binding.tvLocation.setTextColor(getColor(R.color.dark_brown))
                }
            }
        } else Toast.makeText(this, "没有定位权限", Toast.LENGTH_SHORT).show()
    }

    /**
     * GetContent returns null when the user backs out of the picker, so nothing is uploaded.
     */
    private val imagePickLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) uploadAndInsert(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); binding = ActivityPostCreateSurnameBinding.inflate(layoutInflater); setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root); session = SessionManager(this)
        ChineseInputHelper.chineseOnly(binding.etSurname)
        // 接收传入的姓氏
        val presetSurname = intent.getStringExtra("surname")?.trim()
        // The extra is trimmed first, so a blank surname is ignored; the caret is placed after the
        // preset text.
        if (!presetSurname.isNullOrEmpty()) {
            binding.etSurname.setText(presetSurname)
            binding.etSurname.setSelection(presetSurname.length)
        }
        binding.ivBack.setOnClickListener { finish() }
        binding.btnDrafts.setOnClickListener { startActivity(Intent(this, PostDraftActivity::class.java)) }
        binding.btnSaveDraft.setOnClickListener { saveDraft() }; binding.btnPublish.setOnClickListener { doPublish() }
        binding.tvAgreement.setOnClickListener { UserAgreement.show(this) { binding.cbAgree.isChecked = true } }
        binding.btnInsertImage.setOnClickListener { pickImage() }
        binding.etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Image placeholders are removed before counting, so "ab" plus two images shows
            // 2/1000. The limit is only displayed here.
            override fun afterTextChanged(s: Editable?) { val n = s?.toString()?.replace("\uFFFC", "")?.length ?: 0; binding.tvCounter.text = "${n}/1000" }
        })
        binding.llCategory.setOnClickListener { showCategoryDialog() }; binding.llLocation.setOnClickListener { showLocationDialog() }
        binding.llDeclaration.setOnClickListener { showDeclarationDialog() }
        // When both extras are present, postId takes precedence and the draft is not loaded.
        val draftId = intent.getLongExtra("draftId", 0); editingPostId = intent.getLongExtra("postId", 0)
        if (editingPostId > 0) loadPostById(editingPostId) else if (draftId > 0) loadDraftById(draftId)
    }

    /**
     * A code other than 200.0, a missing data map or a network failure all go to onPostLoadFailed,
     * which closes the screen. The code is compared with a Double, so a code parsed as an integer
     * type would not match.
     */
    private fun loadPostById(id: Long) { RetrofitClient.api.postDetail(id, session.userId).enqueue(object : Callback<Any> { @Suppress("UNCHECKED_CAST") override fun onResponse(call: Call<Any>, r: Response<Any>) { val b = r.body() as? Map<String,Any>; if (b?.get("code")==200.0) { val d = b["data"] as? Map<String,Any>; if (d!=null) runOnUiThread { fillPostData(d) } else runOnUiThread { onPostLoadFailed(null) } } else runOnUiThread { onPostLoadFailed(b?.get("msg")?.toString()) } }; override fun onFailure(call: Call<Any>, t: Throwable) { runOnUiThread { onPostLoadFailed(t.message) } } }) }

    /**
     * The isFinishing check stops a late callback from toasting or finishing again after the user
     * has already left.
     */
    private fun onPostLoadFailed(msg: String?) { if (isFinishing) return; toast("帖子加载失败" + (msg?.let { "：$it" } ?: "")); finish() }

    @Suppress("UNCHECKED_CAST")
    private fun fillPostData(d: Map<String, Any>) {
        // The tags stand on the "#cat @loc [dec]" line that doPublish puts in front of the body, when
        // any was chosen. A first line that is not made of tags alone (an [img] picture, say) is body.
        val rawContent = (d["content"] as? String) ?: ""
        val firstLine = rawContent.substringBefore("\n")
        // A newline is required, so single-line content never yields tags. Example: "#家族故事 @北京
        // [原创内容]\n正文" gives that first line as tagLine.
        val tagLine = if (rawContent.contains("\n") && firstLine.matches(Regex("(\\s*([#@][^\\s#@\\[]+|\\[[^\\]]+\\]))+\\s*"))) firstLine else ""
        // 去掉分类/位置/声明标签
        val bodyText = if (tagLine.isEmpty()) rawContent.trimStart() else rawContent.substringAfter("\n").trimStart()
        // 尝试提取 【xxx】 姓氏标记
        val surnameMatch = Regex("^【(.+?)】\\s*\\n?").find(bodyText)
        var contentWithoutTitle = bodyText
        if (surnameMatch != null) {
            binding.etSurname.setText(surnameMatch.groupValues[1])
            // range.last + 1 drops the marker and its trailing newline, so the editor does not
            // show the surname twice.
            contentWithoutTitle = bodyText.substring(surnameMatch.range.last + 1)
        } else {
            // 发布时姓氏写在标题里（"张氏文化贴"）
            (d["title"] as? String)?.removeSuffix("氏文化贴")?.takeIf { it.isNotBlank() }?.let { binding.etSurname.setText(it) }
        }
        // [img]url[/img] → 下载图片插入 SpannableStringBuilder
        Thread {
            val spanned = storageToSpannableBackground(contentWithoutTitle)
            runOnUiThread { if (!isFinishing) binding.etContent.setText(spanned) }
        }.start()
        // 从后端内容反向解析分类/位置/声明
        val catPat = Regex("#([^\\s@\\[]+)")
        val locPat = Regex("@([^\\s#\\[]+)")
        val decPat = Regex("\\[([^\\]]+)\\]")
        // The character classes stop a token at the start of another tag.
        catPat.find(tagLine)?.let { category = it.groupValues[1]; binding.tvCategory.text = category; binding.tvCategory.setTextColor(getColor(R.color.dark_brown)) }
        locPat.find(tagLine)?.let { location = it.groupValues[1]; binding.tvLocation.text = location; binding.tvLocation.setTextColor(getColor(R.color.dark_brown)) }
        decPat.find(tagLine)?.let { declaration = it.groupValues[1]; binding.tvDeclaration.text = declaration; binding.tvDeclaration.setTextColor(getColor(R.color.dark_brown)) }
    }

    // ===== 图片插入 =====
    private fun pickImage() { pendingInsertPos = binding.etContent.selectionStart; if (pendingInsertPos < 0) pendingInsertPos = binding.etContent.text.length; imagePickLauncher.launch("image/*") }

    /**
     * pendingInsertPos is read when the upload succeeds, not when it starts.
     */
    private fun uploadAndInsert(uri: Uri) {
        toast("上传中...")
        UploadHelper.upload(this,
            uri,
            { url -> runOnUiThread { insertImageAt(pendingInsertPos, url) } }
        ) { err -> runOnUiThread { toast(err) } }
    }

    /**
     * The uploaded URL is downloaded again to get a bitmap for the span. downloadBitmap returns
     * null on its own exceptions, so those failures show the decode message.
     */
    private fun insertImageAt(pos: Int, url: String) {
        Thread {
            try {
                ImageUrlHelper.fix(url)
                val bmp = downloadBitmap(url)
                if (bmp != null) {
                    runOnUiThread { insertImageInternal(pos, url, bmp) }
                } else {
                    runOnUiThread { toast("图片解码失败") }
                }
            } catch (e: Exception) {
                runOnUiThread { toast("图片加载失败：${e.message}") }
            }
        }.start()
    }

    /**
     * The image is drawn 200dp wide and keeps its aspect ratio. At density 3 it is 600px wide, so
     * a 1000×500 bitmap becomes 600×300.
     */
    private fun insertImageInternal(pos: Int, url: String, bmp: Bitmap) {
        val editText = binding.etContent
        val ss = editText.text ?: SpannableStringBuilder()
        // An EditText's text is normally already Spannable; other text is copied into a builder.
        val sb = if (ss is Spannable) ss else SpannableStringBuilder(ss)
        // The text may have shrunk since the position was captured, so the position is clamped to
        // the current length.
        val safePos = pos.coerceIn(0, sb.length)
        val density = resources.displayMetrics.density
        val imgW = (200 * density).toInt()
        val imgH = (imgW * (bmp.height.toFloat() / bmp.width)).toInt()
        val bmpDrawable = BitmapDrawable(resources, bmp)
        bmpDrawable.setBounds(0, 0, imgW, imgH)
        // The span keeps the URL so that spannableToStorage can write the image back as markup.
        val span = UrlImageSpan(bmpDrawable, url)
        sb.insert(safePos, "\uFFFC")
        val end = safePos + 1
        // Exclusive-exclusive bounds keep typed text next to the image from joining the span.
        sb.setSpan(span, safePos, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        editText.setText(sb)
        editText.setSelection(end)
    }

    /**
     * Walks the ImageSpans in order of their start, copies the text between them and replaces each
     * span's range with markup. Example: "ab￼c" with a span on 2..3 and url u becomes
     * "ab[img]u[/img]c". A span starting before the previous one's end is skipped, and a plain
     * ImageSpan is written as "[img][/img]".
     */
    private fun spannableToStorage(text: Spanned): String {
        val sb = StringBuilder()
        var lastEnd = 0
        val spans = text.getSpans(0, text.length, ImageSpan::class.java).sortedBy { text.getSpanStart(it) }
        for (span in spans) {
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            if (start >= lastEnd) {
                sb.append(text.subSequence(lastEnd, start))
                val url = if (span is UrlImageSpan) span.url else ""
                sb.append("[img]").append(url).append("[/img]")
                lastEnd = end
            }
        }
        if (lastEnd < text.length) sb.append(text.subSequence(lastEnd, text.length))
        return sb.toString()
    }

    /**
     * The inverse of spannableToStorage, but it downloads each image synchronously, so callers run
     * it on a worker thread. The lazy group keeps adjacent tags separate. A failed download
     * becomes the literal text "[图片]", which is later saved as ordinary text.
     */
    private fun storageToSpannableBackground(storage: String): SpannableStringBuilder {
        val sb = SpannableStringBuilder(); var lastEnd = 0
        Regex("\\[img\\](.*?)\\[/img\\]").findAll(storage).forEach { mr ->
            sb.append(storage.substring(lastEnd, mr.range.first)); lastEnd = mr.range.last + 1
            val url = mr.groupValues[1]; val start = sb.length; sb.append("\uFFFC"); val end = start + 1
            val bmp = downloadBitmap(url)
            if (bmp != null) {
                val density = resources.displayMetrics.density
                val imgW = (200 * density).toInt()
                val imgH = (imgW * (bmp.height.toFloat() / bmp.width)).toInt()
                val dr = BitmapDrawable(resources, bmp)
                dr.setBounds(0, 0, imgW, imgH)
                sb.setSpan(UrlImageSpan(dr, url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else {
                sb.replace(start, end, "[图片]")
            }
        }
        if (lastEnd < storage.length) sb.append(storage.substring(lastEnd))
        return sb
    }

    private fun downloadBitmap(url: String): Bitmap? {
        // Both timeouts are 10 s and the whole body is read into memory. For an HTTP error status,
        // inputStream throws, so the method returns null; the connection is always disconnected.
        return try { val fixed = ImageUrlHelper.fix(url); val conn = URL(fixed).openConnection() as HttpURLConnection; val raw = try { conn.connectTimeout = 10000; conn.readTimeout = 10000; conn.connect(); conn.inputStream.use { it.readBytes() } } finally { conn.disconnect() }
            // The decode target is the screen width clamped to 720..1440, so 1080 stays 1080 and
            // 480 becomes 720.
            val targetW = resources.displayMetrics.widthPixels.coerceIn(720, 1440)
            BitmapDecodeHelper.decodeSampled(raw, targetW)
        } catch (e: Exception) { null }
    }

    // ===== 发布/保存 =====
    private fun showCategoryDialog() { val cats = arrayOf("姓氏源流","郡望堂号","历史名人","家族故事","寻根问祖","其他"); AlertDialog.Builder(this).setTitle("选择分类").setItems(cats) { _, i -> category = cats[i]; binding.tvCategory.text = category; binding.tvCategory.setTextColor(getColor(R.color.dark_brown)) }.show() }
    private fun showLocationDialog() { LocationPickerDialog.show(this, locationPermLauncher) { addr -> location = addr; binding.tvLocation.text = addr; binding.tvLocation.setTextColor(getColor(R.color.dark_brown)) } }
    private fun showDeclarationDialog() { val decs = arrayOf("原创内容","转载内容","个人观点","仅供参考"); AlertDialog.Builder(this).setTitle("选择声明").setItems(decs) { _, i -> declaration = decs[i]; binding.tvDeclaration.text = declaration; binding.tvDeclaration.setTextColor(getColor(R.color.dark_brown)) }.show() }

    /**
     * Returns null after a toast if the surname is empty or the content is only images or
     * whitespace. A new draft gets the current time as its id.
     */
    private fun buildDraft(): PostDraft? {
        val surname = binding.etSurname.text.toString().trim()
        val content = spannableToStorage(binding.etContent.text ?: SpannableStringBuilder())
        if (surname.isEmpty()) { toast("请填写姓氏"); return null }
        if (content.isEmpty() || content.replace(Regex("\\[img\\].*?\\[/img\\]"), "").trim().isEmpty()) { toast("内容为空，无法保存草稿"); return null }
        val draftId = if (editingDraftId <= 0) System.currentTimeMillis() else editingDraftId
        // The surname is stored as a leading "【surname】\n" line, which loadDraftById expects.
        return PostDraft(draftId, 3, "【${surname}】\n$content", emptyList(), "", "", category = category, location = location, declaration = declaration, createdAt = System.currentTimeMillis())
    }

    /**
     * Remembering the id makes the next save update this draft instead of adding a new one.
     */
    private fun saveDraft() { val d = buildDraft() ?: return; DraftStore.addOrUpdate(this, d); editingDraftId = d.id; toast("已保存到草稿箱") }
    /**
     * A missing draft leaves the form blank. The surname is split off only when the content starts
     * with exactly "【x】\n" ([\s\S] spans newlines); otherwise the whole content becomes the body
     * and the surname is left empty. Labels change only for non-empty values.
     */
    private fun loadDraftById(draftId: Long) { val draft = DraftStore.getById(this, draftId) ?: return; editingDraftId = draft.id; val m = Regex("^【(.+?)】\\n([\\s\\S]*)$").find(draft.content); val content: String; val surname: String; if (m != null) { surname = m.groupValues[1]; content = m.groupValues[2] } else { surname = ""; content = draft.content }; binding.etSurname.setText(surname); Thread { val spanned = storageToSpannableBackground(content); runOnUiThread { if (!isFinishing) binding.etContent.setText(spanned) } }.start(); category = draft.category; location = draft.location; declaration = draft.declaration; if (category.isNotEmpty()) { binding.tvCategory.text = category; binding.tvCategory.setTextColor(getColor(R.color.dark_brown)) }; if (location.isNotEmpty()) { binding.tvLocation.text = location; binding.tvLocation.setTextColor(getColor(R.color.dark_brown)) }; if (declaration.isNotEmpty()) { binding.tvDeclaration.text = declaration; binding.tvDeclaration.setTextColor(getColor(R.color.dark_brown)) } }

    private fun doPublish() {
        val surname = binding.etSurname.text.toString().trim()
        val content = spannableToStorage(binding.etContent.text ?: SpannableStringBuilder())
        val contentNoImg = content.replace(Regex("\\[img\\].*?\\[/img\\]"), "").trim()
        if (surname.isEmpty()) { toast("请填写要发表的姓氏"); return }
        // Content made only of images is refused, the same check buildDraft uses.
        if (content.isEmpty() || contentNoImg.isEmpty()) { toast("请输入内容"); return }
        if (!binding.cbAgree.isChecked) { toast("请先同意《谱天下用户使用服务协议》"); return }
        // The button stays disabled until a response or failure arrives, which blocks a second
        // submit.
        binding.btnPublish.isEnabled = false
        val postTitle = "${surname}氏文化贴"
        val tagParts = ArrayList<String>(); if (category.isNotEmpty()) tagParts.add("#$category"); if (location.isNotEmpty()) tagParts.add("@$location"); if (declaration.isNotEmpty()) tagParts.add("[${declaration}]")
        // Removes a leading 【】 marker, such as one restored from a draft, because the surname
        // travels in the title.
        var cleanContent = content.replace(Regex("^【.+?】\\s*\\n?"), "").trimStart()
        // Example: category 家族故事 with no location and no declaration gives "#家族故事\n" plus the
        // body. fillPostData reads this line back.
        if (tagParts.isNotEmpty()) cleanContent = tagParts.joinToString(" ") + "\n" + cleanContent
        if (editingPostId > 0) {
            val update = mutableMapOf<String, Any>("postId" to editingPostId, "userId" to session.userId, "title" to postTitle, "content" to cleanContent, "images" to emptyList<String>(), "videoUrl" to "", "coverUrl" to "")
            // The button is re-enabled on every outcome. On success, DiscoveryFragment is flagged
            // to refresh and RESULT_OK is returned; the draft is not touched on this path.
            RetrofitClient.api.postUpdate(update).enqueue(object : Callback<Any> { @Suppress("UNCHECKED_CAST") override fun onResponse(call: Call<Any>, response: Response<Any>) { binding.btnPublish.isEnabled = true; val body = response.body() as? Map<String, Any>; runOnUiThread { if (body?.get("code") == 200.0) { toast("修改成功"); DiscoveryFragment.needRefresh = true; setResult(RESULT_OK); finish() } else { toast(body?.get("msg")?.toString() ?: "修改失败") } } }; override fun onFailure(call: Call<Any>, t: Throwable) { binding.btnPublish.isEnabled = true; runOnUiThread { toast("网络错误：${t.message}") } } })
            return
        }
        // The draft being edited is removed only after the server confirms the post with code 200.
        val params = mutableMapOf<String, Any>("userId" to session.userId, "type" to 3, "title" to postTitle, "content" to cleanContent, "images" to emptyList<String>(), "videoUrl" to "", "coverUrl" to "")
        RetrofitClient.api.postCreate(params).enqueue(object : Callback<Any> { @Suppress("UNCHECKED_CAST") override fun onResponse(call: Call<Any>, response: Response<Any>) { binding.btnPublish.isEnabled = true; val body = response.body() as? Map<String, Any>; runOnUiThread { if (body?.get("code") == 200.0) { if (editingDraftId > 0) DraftStore.remove(this@PostCreateSurnameActivity, editingDraftId); toast("发布成功"); DiscoveryFragment.needRefresh = true; setResult(RESULT_OK); finish() } else { toast(body?.get("msg")?.toString() ?: "发布失败") } } }; override fun onFailure(call: Call<Any>, t: Throwable) { binding.btnPublish.isEnabled = true; runOnUiThread { toast("网络错误：${t.message}") } } })
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
