/*
 * Screen for creating or editing a video post (type 2) with an optional cover, category, location
 * and declaration. onCreate wires the controls and uses the intent either to fetch an existing
 * post from the server or to load a local draft. Every choice lives in the activity's fields, and
 * renderVideo and renderCover turn those fields into visibility and images. A picked video uploads
 * at once; a cover comes from a video frame or an album image, is decoded on a worker thread,
 * cropped and uploaded. saveDraft writes the fields to DraftStore, while doPublish folds the tags
 * into a prefix line and sends a create or an update.
 */
package com.obdavia.jiapu.ui.discovery

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityPostCreateVideoBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.DraftStore
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.LocationPickerDialog
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.UploadHelper
import com.obdavia.jiapu.util.UserAgreement
import com.obdavia.jiapu.util.VideoUploadHelper
import com.obdavia.jiapu.util.WindowInsetsHelper
import java.io.File
import java.io.FileOutputStream
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** 发布 / 编辑视频动态（type 2） */
class PostCreateVideoActivity : AppCompatActivity() {
    private lateinit var binding: ActivityPostCreateVideoBinding
    private lateinit var session: SessionManager
    /**
     * 0 means no draft. Once set, later saves overwrite the same draft, and a successful new
     * publish removes it.
     */
    private var editingDraftId = 0L
    /**
     * Nonzero switches doPublish to postUpdate and keeps the draft in place after success.
     */
    private var editingPostId = 0L
    /**
     * Local pick, set as soon as the user chooses. videoUrl stays empty until the upload succeeds,
     * so an empty videoUrl means no publishable video.
     */
    private var videoUri: Uri? = null
    private var videoUrl = ""
    private var coverUrl = ""
    /**
     * Pixel size of the cover, 0 when unknown. It comes from the crop output or the loaded post
     * and is sent with both drafts and publishes.
     */
    private var coverWidth = 0
    private var coverHeight = 0
    /**
     * True from the moment a video is picked until VideoUploadHelper reports success or error.
     * While it is set, drafting, publishing, removal and new picks are blocked.
     */
    private var uploading = false
    private var category = ""
    private var location = ""
    private var declaration = ""

    /**
     * A null uri (picker dismissed) is ignored.
     */
    private val videoPickLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) uploadVideo(uri)
    }

    private val coverPickLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) loadBitmap { decodeImage(uri) }
    }

    /**
     * The launcher is handed to LocationPickerDialog so the dialog can request permissions. A
     * single granted entry in the results is enough to reopen the picker.
     */
    private val locationPermLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        if (results.values.any { it }) {
            LocationPickerDialog.onPermissionResult(true) { _ ->
                LocationPickerDialog.show(this, locationPermLauncher) { address ->
                    location = address; binding.tvLocation.text = address; binding.tvLocation.setTextColor(getColor(R.color.dark_brown))
                }
            }
        } else Toast.makeText(this, "没有定位权限", Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPostCreateVideoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        binding.ivBack.setOnClickListener { finish() }
        binding.btnDrafts.setOnClickListener { startActivity(Intent(this, PostDraftActivity::class.java)) }
        binding.btnSaveDraft.setOnClickListener { saveDraft() }
        binding.btnPublish.setOnClickListener { doPublish() }
        binding.tvAgreement.setOnClickListener { UserAgreement.show(this) { binding.cbAgree.isChecked = true } }
        binding.etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { binding.tvCounter.text = "${s?.length ?: 0}/1000" }
        })

        // A second pick is only possible after the current video is removed and no upload is
        // running.
        binding.flVideo.setOnClickListener { if (videoUrl.isEmpty() && !uploading) videoPickLauncher.launch("video/*") }
        binding.btnRemoveVideo.setOnClickListener { removeVideo() }
        binding.btnPickCover.setOnClickListener { showCoverDialog() }
        // The size is reset with the URL so a later publish does not send stale dimensions.
        binding.btnRemoveCover.setOnClickListener { coverUrl = ""; coverWidth = 0; coverHeight = 0; renderCover() }
        binding.pbUpload.max = 100

        binding.llCategory.setOnClickListener { showCategoryDialog() }
        binding.llLocation.setOnClickListener { showLocationDialog() }
        binding.llDeclaration.setOnClickListener { showDeclarationDialog() }

        val draftId = intent.getLongExtra("draftId", 0L)
        val postId = intent.getLongExtra("postId", 0L)
        // postId wins over draftId, as in the image-text editor.
        if (postId > 0) {
            editingPostId = postId
            binding.tvTitle.text = "编辑视频"
            // The post loads asynchronously, and fillPostData renders again when the post arrives.
            loadPostById(postId)
        } else if (draftId > 0) {
            loadDraftById(draftId)
        }
        // Shows a draft's video and cover immediately; for a post, the placeholder stays until the
        // response.
        renderVideo()
        renderCover()
    }

    private fun loadDraftById(draftId: Long) {
        // An unknown id leaves editingDraftId at 0, so saving creates a new draft.
        val draft = DraftStore.getById(this, draftId) ?: return
        editingDraftId = draft.id
        binding.etContent.setText(draft.content)
        category = draft.category; location = draft.location; declaration = draft.declaration
        if (category.isNotEmpty()) { binding.tvCategory.text = category; binding.tvCategory.setTextColor(getColor(R.color.dark_brown)) }
        if (location.isNotEmpty()) { binding.tvLocation.text = location; binding.tvLocation.setTextColor(getColor(R.color.dark_brown)) }
        if (declaration.isNotEmpty()) { binding.tvDeclaration.text = declaration; binding.tvDeclaration.setTextColor(getColor(R.color.dark_brown)) }
        // Only the uploaded URL is restored. videoUri stays null, so the preview and frame capture
        // use the server address.
        videoUrl = draft.videoUrl
        coverUrl = draft.coverUrl; coverWidth = draft.coverWidth; coverHeight = draft.coverHeight
    }

    private fun loadPostById(postId: Long) {
        // A non-map body or a code other than 200 is silently ignored and leaves the form empty.
        // Only a network failure closes the screen.
        RetrofitClient.api.postDetail(postId, session.getUserId()).enqueue(object : Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any?> ?: return
                // Numbers are compared as Double. An Int 200 would not equal 200.0 in Kotlin, so
                // the response must carry codes as Double.
                if (body["code"] == 200.0) {
                    val d = body["data"] as? Map<String, Any?> ?: return
                    runOnUiThread { fillPostData(d) }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}"); finish() }
            }
        })
    }

    private fun fillPostData(d: Map<String, Any?>) {
        val rawContent = d["content"] as? String ?: ""
        // Same tag line as the image-text editor: "#分类 @地点 [声明]\n正文".
        val untagged = rawContent
            .replace(Regex("^#[^\\s]+[ \\t]*"), "")
            .replace(Regex("^@[^\\s]+[ \\t]*"), "")
            .replace(Regex("^\\[[^\\]]+\\][ \\t]*"), "")
        // Only tags at the very start, in the order # then @ then [], are stripped. For "#A @B
        // [C]\nhi", untagged is "\nhi". For "@B #A\nhi", only "@B " goes and "#A" stays in the
        // body.
        val cleanContent = untagged.trim()
        // The stripped prefix, here "#A @B [C]". Searching only this prefix keeps a # or @ inside
        // the body from being read as a tag.
        val tagLine = rawContent.dropLast(untagged.length)
        binding.etContent.setText(cleanContent)
        Regex("#([^\\s@\\[]+)").find(tagLine)?.groupValues?.get(1)?.let { category = it; binding.tvCategory.text = it; binding.tvCategory.setTextColor(getColor(R.color.dark_brown)) }
        Regex("@([^\\s#\\[]+)").find(tagLine)?.groupValues?.get(1)?.let { location = it; binding.tvLocation.text = it; binding.tvLocation.setTextColor(getColor(R.color.dark_brown)) }
        Regex("\\[([^\\]]+)\\]").find(tagLine)?.groupValues?.get(1)?.let { declaration = it; binding.tvDeclaration.text = it; binding.tvDeclaration.setTextColor(getColor(R.color.dark_brown)) }
        videoUrl = d["videoUrl"] as? String ?: ""
        coverUrl = d["coverUrl"] as? String ?: ""
        // A missing or non-Double value gives 0, the same as an unknown size.
        coverWidth = (d["coverWidth"] as? Double)?.toInt() ?: 0
        coverHeight = (d["coverHeight"] as? Double)?.toInt() ?: 0
        renderVideo()
        renderCover()
    }

    private fun renderVideo() {
        // A local uri alone counts, so the preview and the upload mask show while the upload is
        // still running.
        val hasVideo = videoUrl.isNotEmpty() || videoUri != null
        binding.llVideoPlaceholder.visibility = if (hasVideo) View.GONE else View.VISIBLE
        binding.ivVideoCover.visibility = if (hasVideo) View.VISIBLE else View.GONE
        // Hidden during upload, so the video cannot be removed until the upload callbacks have
        // run.
        binding.btnRemoveVideo.visibility = if (hasVideo && !uploading) View.VISIBLE else View.GONE
        binding.llUploadMask.visibility = if (uploading) View.VISIBLE else View.GONE
        // The local uri is preferred over the server URL; the URL is passed through
        // ImageUrlHelper.fix first.
        val source: Any? = videoUri ?: videoUrl.takeIf { it.isNotEmpty() }?.let { ImageUrlHelper.fix(it) }
        if (source != null) {
            GlideSafe.of(this).load(source).centerCrop().into(binding.ivVideoCover)
        } else {
            // Clears the preview so a removed video leaves no stale image.
            binding.ivVideoCover.setImageDrawable(null)
        }
    }

    private fun renderCover() {
        if (coverUrl.isNotEmpty()) {
            binding.flCoverPreview.visibility = View.VISIBLE
            binding.tvCoverHint.visibility = View.GONE
            GlideSafe.of(this).load(ImageUrlHelper.fix(coverUrl)).into(binding.ivCoverPreview)
        } else {
            binding.flCoverPreview.visibility = View.GONE
            binding.tvCoverHint.visibility = View.VISIBLE
        }
    }

    private fun uploadVideo(uri: Uri) {
        videoUri = uri
        // Clearing the old URL keeps drafts and publishes from using the previous video while the
        // new one uploads.
        videoUrl = ""
        uploading = true
        binding.pbUpload.progress = 0
        binding.tvUploadPercent.text = "0%"
        renderVideo()
        // pct is shown against the bar's max of 100 set in onCreate. On error, videoUri is cleared
        // so the area returns to the placeholder.
        VideoUploadHelper.upload(this, uri,
            onProgress = { pct -> binding.pbUpload.progress = pct; binding.tvUploadPercent.text = "$pct%" },
            onSuccess = { url -> uploading = false; videoUrl = url; renderVideo() },
            onError = { msg -> uploading = false; videoUri = null; renderVideo(); toast(msg) }
        )
    }

    /**
     * The cover is left as it is.
     */
    private fun removeVideo() {
        videoUri = null
        videoUrl = ""
        renderVideo()
    }

    private fun showCoverDialog() {
        // With no video source there is nothing to capture a frame from.
        if (videoUri == null && videoUrl.isEmpty()) {
            // Without a video only the album is offered.
            coverPickLauncher.launch("image/*")
            return
        }
        AlertDialog.Builder(this).setTitle("选择封面")
            .setItems(arrayOf("从视频截取", "从相册选择")) { _, which ->
                when (which) {
                    // The indices follow the item order above.
                    0 -> loadBitmap { videoFrame() }
                    1 -> coverPickLauncher.launch("image/*")
                }
            }.show()
    }

    /** Reads the bitmap off the main thread, then opens the crop dialog. */
    private fun loadBitmap(read: () -> Bitmap?) {
        // Any exception from read becomes null and shows a read-failure toast. The isFinishing
        // check keeps the crop dialog from opening on a closing screen.
        Thread {
            val bmp = try { read() } catch (e: Exception) { null }
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                if (bmp == null) toast("读取图片失败") else openCrop(bmp)
            }
        }.start()
    }

    private fun videoFrame(): Bitmap? {
        val retriever = MediaMetadataRetriever()
        try {
            val local = videoUri
            // The local uri is preferred, so a frame can be captured even before the upload ends.
            // Otherwise the server URL is read with no extra headers.
            if (local != null) retriever.setDataSource(this, local)
            else retriever.setDataSource(ImageUrlHelper.fix(videoUrl), HashMap())
            // Takes the sync frame nearest to time 0. setDataSource errors propagate to
            // loadBitmap's catch, and release in finally still runs.
            return retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } finally {
            try { retriever.release() } catch (_: Exception) {}
        }
    }

    private fun decodeImage(uri: Uri): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The first pass reads only the dimensions and consumes the stream, so the image is opened
        // again below.
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Downsample so the longer side stays near 2048px.
        var sample = 1
        // Powers of two: 5000x3000 gives 5000, then 2500 (sample 2), then 1250 (sample 4), so the
        // decode is about 1250x750. Dimensions that were not read leave sample at 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    }

    private fun openCrop(frame: Bitmap) {
        // 3:4 is the grid cell shape that the discovery list uses for covers without a size.
        VideoCoverCropDialog(this, frame, aspect = 3f / 4f, outWidth = 720,
            onConfirm = { cropped -> uploadCover(cropped) },
            onCancel = {}
        ).show()
    }

    private fun uploadCover(bmp: Bitmap) {
        // Timestamped names keep repeated cover uploads from overwriting each other. The file is
        // deleted on both upload outcomes.
        val file = File(cacheDir, "video_cover_${System.currentTimeMillis()}.jpg")
        try {
            FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        } catch (e: Exception) {
            toast("保存封面失败：${e.message}")
            return
        }
        // Size is taken from the cropped bitmap before the async upload and stored only when the
        // upload succeeds.
        val w = bmp.width
        val h = bmp.height
        toast("上传中...")
        UploadHelper.upload(this, Uri.fromFile(file), { url ->
            file.delete()
            coverUrl = url; coverWidth = w; coverHeight = h
            renderCover()
        }, { msg -> file.delete(); toast(msg) })
    }

    private fun showCategoryDialog() {
        // The label is stored verbatim and becomes "#label" in the published text.
        val items = arrayOf("家族故事", "寻根问祖", "家谱知识", "族谱交流", "其他")
        AlertDialog.Builder(this).setTitle("选择分类")
            .setItems(items) { _, w -> category = items[w]; binding.tvCategory.text = category; binding.tvCategory.setTextColor(getColor(R.color.dark_brown)) }.show()
    }

    private fun showLocationDialog() {
        LocationPickerDialog.show(this, locationPermLauncher) { address ->
            location = address; binding.tvLocation.text = address; binding.tvLocation.setTextColor(getColor(R.color.dark_brown))
        }
    }

    private fun showDeclarationDialog() {
        val items = arrayOf("原创内容", "转载内容", "个人观点", "仅供参考")
        AlertDialog.Builder(this).setTitle("选择声明")
            .setItems(items) { _, w -> declaration = items[w]; binding.tvDeclaration.text = declaration; binding.tvDeclaration.setTextColor(getColor(R.color.dark_brown)) }.show()
    }

    private fun saveDraft() {
        // Nothing is saved mid-upload, since videoUrl is still empty then.
        if (uploading) { toast("视频上传中，请稍候"); return }
        val content = binding.etContent.text.toString().trim()
        // A cover alone is not enough; text or an uploaded video is required.
        if (content.isEmpty() && videoUrl.isEmpty()) {
            toast("内容为空，无法保存草稿")
            return
        }
        // A new draft id is the current time in milliseconds and is kept afterwards, so repeated
        // saves update one entry.
        val id = if (editingDraftId > 0) editingDraftId else System.currentTimeMillis()
        val draft = PostDraft(
            id = id,
            type = 2,
            content = content,
            images = emptyList(),
            videoUrl = videoUrl,
            coverUrl = coverUrl,
            coverWidth = coverWidth,
            coverHeight = coverHeight,
            category = category,
            location = location,
            declaration = declaration,
            createdAt = System.currentTimeMillis()
        )
        DraftStore.addOrUpdate(this, draft)
        editingDraftId = id
        toast("已保存到草稿箱")
    }

    @Suppress("UNCHECKED_CAST")
    private fun doPublish() {
        if (uploading) { toast("视频上传中，请稍候"); return }
        // Text may be empty, but an uploaded video is required.
        if (videoUrl.isEmpty()) { toast("请先选择视频"); return }
        val content = binding.etContent.text.toString().trim()
        if (!binding.cbAgree.isChecked) { toast("请先同意《谱天下用户使用服务协议》"); return }
        // The button is disabled to stop double submits; both callbacks enable it again.
        binding.btnPublish.isEnabled = false

        val tags = mutableListOf<String>()
        if (category.isNotEmpty()) tags.add("#$category")
        if (location.isNotEmpty()) tags.add("@$location")
        if (declaration.isNotEmpty()) tags.add("[$declaration]")
        // Category "A", no location, declaration "C" and content "hi" give "#A [C]\nhi", which
        // fillPostData splits back apart. With empty content, trim leaves "#A [C]".
        val fullContent = if (tags.isNotEmpty()) (tags.joinToString(" ") + "\n" + content).trim() else content

        // The title is the first 30 characters of the untagged text.
        val body = mutableMapOf<String, Any>(
            "userId" to session.getUserId(), "type" to 2,
            "title" to content.take(30), "content" to fullContent,
            "videoUrl" to videoUrl, "coverUrl" to coverUrl,
            "coverWidth" to coverWidth, "coverHeight" to coverHeight
        )
        val call = if (editingPostId > 0) {
            // An update sends postId instead of type.
            body.remove("type")
            body["postId"] = editingPostId
            RetrofitClient.api.postUpdate(body)
        } else {
            RetrofitClient.api.postCreate(body)
        }
        val okText = if (editingPostId > 0) "修改成功" else "发布成功"
        val failText = if (editingPostId > 0) "修改失败" else "发布失败"
        call.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val resp = response.body() as? Map<String, Any?>
                runOnUiThread {
                    binding.btnPublish.isEnabled = true
                    if (resp != null && resp["code"] == 200.0) {
                        // The draft is removed only when a new post was published from it; edits
                        // of an existing post keep any draft.
                        if (editingPostId <= 0 && editingDraftId > 0) DraftStore.remove(this@PostCreateVideoActivity, editingDraftId)
                        toast(okText)
                        DiscoveryFragment.needRefresh = true
                        setResult(RESULT_OK)
                        finish()
                    } else toast(resp?.get("msg")?.toString() ?: failText)
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread {
                    binding.btnPublish.isEnabled = true
                    toast("网络错误：${t.message}")
                }
            }
        })
    }

    /**
     * Short toast shared by every message on this screen.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
