/*
 * Lets the user write an image-and-text post: a new one, one continued from a saved draft, or an
 * existing post loaded from the server for editing. Each picked or photographed image is uploaded
 * as soon as it is chosen, and only the returned URLs are kept in imageUrls. renderImages redraws
 * that list as a grid after every change. Category, location and declaration are held as plain
 * strings and folded into one tag line in front of the body when publishing, and fillPostData
 * splits that line back out when a post is edited. Saving writes to DraftStore, and a successful
 * create removes the draft it came from.
 */
package com.obdavia.jiapu.ui.discovery

import com.obdavia.jiapu.network.enqueue
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityPostCreateImageTextBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.DraftStore
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImagePickerHelper
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.LocationPickerDialog
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.UploadHelper
import com.obdavia.jiapu.util.UserAgreement
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PostCreateImageTextActivity : AppCompatActivity() {
    /**
     * Id of the DraftStore entry this screen writes to, where 0 means none yet. It is set when a
     * draft is opened or first saved, and used to delete that draft after a successful create.
     */
    private var editingDraftId = 0L
    private lateinit var binding: ActivityPostCreateImageTextBinding
    private lateinit var session: SessionManager
    private lateinit var imagePickerHelper: ImagePickerHelper
    /**
     * Uploaded image URLs in display order. This list is what renderImages draws, what drafts
     * store and what is sent to the server.
     */
    private val imageUrls = mutableListOf<String>()
    private val maxImages = 9
    /**
     * Uploads started but not yet finished. Both upload callbacks decrement it, and the pick and
     * camera callbacks add it to imageUrls.size so that running uploads count against the
     * nine-image limit.
     */
    private var pendingUploads = 0
    /**
     * Where the camera writes the photo. onSaveInstanceState keeps it across recreation, so the
     * TakePicture result can still be uploaded if the activity was destroyed while the camera was
     * open.
     */
    private var pendingCameraUri: Uri? = null
    /**
     * An empty value means nothing was chosen, and it adds no tag when publishing.
     */
    private var category = ""
    private var location = ""
    private var declaration = ""

    /**
     * The batch is cut down to the free slots counted when the picker returns, less the uploads
     * still running. With 6 images
     * present and 5 picked, only the first 3 are uploaded.
     */
    private val multiPickLauncher = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        uris.take((maxImages - imageUrls.size - pendingUploads).coerceAtLeast(0)).forEach { uploadImage(it) }
    }

    /**
     * A cancelled capture returns false and nothing is uploaded. The limit is checked again
     * because uploads may have finished while the camera was open. With 8 images and 1 upload
     * running, the photo is dropped.
     */
    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success && imageUrls.size + pendingUploads < maxImages) pendingCameraUri?.let { uploadImage(it) }
    }

    /**
     * Only launched when the permission was missing, and a grant continues straight into
     * openCamera.
     */
    private val cameraPermLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openCamera() else Toast.makeText(this, "没有相机权限", Toast.LENGTH_SHORT).show()
    }

    /**
     * Any single granted entry counts, so a user who allows only approximate location still gets
     * the picker. The address handler is the same as in showLocationDialog.
     */
    private val locationPermLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        if (results.values.any { it }) {
            // Reopen the picker once any location permission has been granted
            LocationPickerDialog.onPermissionResult(true) { _ ->
                LocationPickerDialog.show(this, locationPermLauncher) { address ->
                    location = address; binding.tvLocation.text = address; binding.tvLocation.setTextColor(getColor(R.color.dark_brown))
                }
            }
        } else Toast.makeText(this, "没有定位权限", Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The untyped getParcelable is used and its deprecation warning is silenced. The value is
        // null on a first start.
        @Suppress("DEPRECATION")
        pendingCameraUri = savedInstanceState?.getParcelable("pendingCameraUri")
        binding = ActivityPostCreateImageTextBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        imagePickerHelper = ImagePickerHelper(this)

        binding.ivBack.setOnClickListener { finish() }
        binding.btnDrafts.setOnClickListener { startActivity(Intent(this, PostDraftActivity::class.java)) }
        binding.btnSaveDraft.setOnClickListener { saveDraft() }
        binding.btnPublish.setOnClickListener { doPublish() }
        // Accepting in the agreement dialog ticks the box that doPublish requires.
        binding.tvAgreement.setOnClickListener { UserAgreement.show(this) { binding.cbAgree.isChecked = true } }
        binding.etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Shows the current length against 1000 after each edit. The limit is only displayed
            // here, not enforced.
            override fun afterTextChanged(s: Editable?) { binding.tvCounter.text = "${s?.length ?: 0}/1000" }
        })

        binding.llCategory.setOnClickListener { showCategoryDialog() }
        binding.llLocation.setOnClickListener { showLocationDialog() }
        binding.llDeclaration.setOnClickListener { showDeclarationDialog() }

        // When both extras are present, the post id wins and the draft is not opened.
        val draftId = intent.getLongExtra("draftId", 0L)
        val postId = intent.getLongExtra("postId", 0L)
        if (postId > 0) {
            editingPostId = postId
            binding.tvTitle.text = "编辑动态"
            loadPostById(postId)
        } else if (draftId > 0) {
            loadDraftById(draftId)
        }
        // For a new post this draws just the add tile. The draft path calls it again once images
        // are loaded.
        renderImages()
    }

    /**
     * Id of the post being edited, or 0 for a new post. It decides whether doPublish updates or
     * creates.
     */
    private var editingPostId = 0L

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("pendingCameraUri", pendingCameraUri)
    }

    /**
     * An unknown id returns with no changes. Otherwise every field, including the image list, is
     * replaced by the draft's values.
     */
    private fun loadDraftById(draftId: Long) {
        val draft = DraftStore.getById(this, draftId) ?: return
        editingDraftId = draft.id
        binding.etContent.setText(draft.content)
        category = draft.category; location = draft.location; declaration = draft.declaration
        if (category.isNotEmpty()) { binding.tvCategory.text = category; binding.tvCategory.setTextColor(getColor(R.color.dark_brown)) }
        if (location.isNotEmpty()) { binding.tvLocation.text = location; binding.tvLocation.setTextColor(getColor(R.color.dark_brown)) }
        if (declaration.isNotEmpty()) { binding.tvDeclaration.text = declaration; binding.tvDeclaration.setTextColor(getColor(R.color.dark_brown)) }
        imageUrls.clear()
        imageUrls.addAll(draft.images)
        renderImages()
    }

    private fun loadPostById(postId: Long) {
        // The form is filled only when the server answers with code 200. Any other answer leaves
        // it empty with the screen open, while a network failure closes the screen.
        RetrofitClient.api.postDetail(postId, session.getUserId()).enqueue(object : Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // A null or non-map body is ignored and the form stays
                // empty.
                val body = response.body() as? Map<String, Any?> ?: return
                // The code is compared with the Double 200.0, so an Int 200 would not be equal.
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

    @Suppress("UNCHECKED_CAST")
    private fun fillPostData(d: Map<String, Any?>) {
        val rawContent = d["content"] as? String ?: ""
        // This undoes the tag line that doPublish puts in front of the text. For "#家族故事 @福建
        // [原创内容]\n正文" the first two patterns drop "#家族故事 " and "@福建 ". That leaves "[原创内容]" at the
        // start, where the anchored third pattern can remove it, giving "正文". The order of the
        // three replaces matters for this reason. They stop at the line break, so a body line that
        // starts with "@" stays in the body.
        val untagged = rawContent
            .replace(Regex("^#[^\\s]+[ \\t]*"), "")
            .replace(Regex("^@[^\\s]+[ \\t]*"), "")
            .replace(Regex("^\\[[^\\]]+\\][ \\t]*"), "")
        val cleanContent = untagged.trim()
        // The removed prefix is exactly the tag line. For the example above, untagged is "\n正文",
        // so tagLine is "#家族故事 @福建 [原创内容]". With no tags, untagged equals rawContent, tagLine is
        // empty and no tag is set.
        val tagLine = rawContent.dropLast(untagged.length)
        binding.etContent.setText(cleanContent)
        imageUrls.clear()
        // A missing or non-list images field gives an empty grid.
        imageUrls.addAll((d["images"] as? List<String>) ?: emptyList())
        renderImages()
        // Tags are read from the stripped tag line, not the body, and only the first match of each
        // kind is used. The excluded characters stop one tag from running into the next when they are
        // joined by spaces.
        val hashtagRegex = Regex("#([^\\s@\\[]+)")
        val atRegex = Regex("@([^\\s#\\[]+)")
        val decRegex = Regex("\\[([^\\]]+)\\]")
        hashtagRegex.find(tagLine)?.groupValues?.get(1)?.let { category = it; binding.tvCategory.text = it; binding.tvCategory.setTextColor(getColor(R.color.dark_brown)) }
        atRegex.find(tagLine)?.groupValues?.get(1)?.let { location = it; binding.tvLocation.text = it; binding.tvLocation.setTextColor(getColor(R.color.dark_brown)) }
        decRegex.find(tagLine)?.groupValues?.get(1)?.let { declaration = it; binding.tvDeclaration.text = it; binding.tvDeclaration.setTextColor(getColor(R.color.dark_brown)) }
    }

    /**
     * Rebuilds the whole grid on every call, so it must follow each change to imageUrls.
     */
    private fun renderImages() {
        binding.glImages.removeAllViews()
        val density = resources.displayMetrics.density
        val screenW = resources.displayMetrics.widthPixels
        val padding = 24 * density
        val spacing = 3 * density
        // Each tile is a third of the width left after 24dp on both sides and another 32dp. On a
        // 1080px screen at density 3 that is (1080 - 72 - 96 - 72) / 3 = 280px, with 9px margins.
        val size = ((screenW - padding - 32 * density - padding) / 3).toInt()

        imageUrls.forEach { url ->
            val item = layoutInflater.inflate(R.layout.item_image_pick, binding.glImages, false)
            val params = GridLayout.LayoutParams().apply {
                width = size; height = size
                setMargins(spacing.toInt(), spacing.toInt(), spacing.toInt(), spacing.toInt())
            }
            item.layoutParams = params
            GlideSafe.of(this).load(ImageUrlHelper.fix(url))
                .placeholder(android.R.drawable.ic_menu_gallery)
                .into(item.findViewById<ImageView>(R.id.iv_image))
            item.findViewById<ImageView>(R.id.btn_delete).setOnClickListener {
                // remove drops the first equal URL, so only one copy of a duplicate goes per tap.
                imageUrls.remove(url); renderImages()
            }
            binding.glImages.addView(item)
        }

        // The add tile shows only while fewer than nine images are uploaded. Uploads still running
        // are counted only when the picker or camera returns.
        if (imageUrls.size < maxImages) {
            val addItem = layoutInflater.inflate(R.layout.item_image_add, binding.glImages, false)
            val params = GridLayout.LayoutParams().apply {
                width = size; height = size
                setMargins(spacing.toInt(), spacing.toInt(), spacing.toInt(), spacing.toInt())
            }
            addItem.layoutParams = params
            addItem.setOnClickListener { showPickDialog() }
            binding.glImages.addView(addItem)
        }
    }

    private fun showPickDialog() {
        AlertDialog.Builder(this).setTitle("添加图片")
            .setItems(arrayOf("从相册选择", "拍照")) { _, which ->
                when (which) {
                    0 -> multiPickLauncher.launch("image/*")
                    1 -> checkCamera()
                }
            }.show()
    }

    /**
     * Opens the camera directly when CAMERA is already granted. Otherwise it asks and lets
     * cameraPermLauncher continue.
     */
    private fun checkCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        } else {
            cameraPermLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun openCamera() {
        // A failure while creating the target URI is shown as a toast, and the camera is not
        // launched.
        try {
            val uri = imagePickerHelper.createCameraUri()
            // The URI is stored before launch so that both the result callback and the saved state
            // know the target.
            pendingCameraUri = uri
            cameraLauncher.launch(uri)
        } catch (e: Exception) {
            toast("打开相机失败：${e.message}")
        }
    }

    /**
     * URLs are appended in the order the uploads finish, which can differ from the order the
     * images were picked. The toast appears once per image.
     */
    private fun uploadImage(uri: Uri) {
        toast("上传中...")
        // It is counted before the upload starts, so a pick that returns meanwhile sees the slot
        // as taken.
        pendingUploads++
        UploadHelper.upload(this, uri, { url -> runOnUiThread { pendingUploads--; imageUrls.add(url); renderImages() } }, { msg -> runOnUiThread { pendingUploads--; toast(msg) } })
    }

    private fun showCategoryDialog() {
        // The chosen text becomes the # tag in doPublish.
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
        // The chosen text is wrapped in square brackets as the declaration tag when publishing.
        val items = arrayOf("原创内容", "转载内容", "个人观点", "仅供参考")
        AlertDialog.Builder(this).setTitle("选择声明")
            .setItems(items) { _, w -> declaration = items[w]; binding.tvDeclaration.text = declaration; binding.tvDeclaration.setTextColor(getColor(R.color.dark_brown)) }.show()
    }

    /**
     * Saving is refused only when both text and images are empty. Category, location or
     * declaration alone are not enough.
     */
    private fun saveDraft() {
        val content = binding.etContent.text.toString().trim()
        if (content.isEmpty() && imageUrls.isEmpty()) {
            toast("内容为空，无法保存草稿")
            return
        }
        // Reusing the open draft's id makes repeated saves overwrite one entry. A new draft takes
        // the current time in milliseconds as its id.
        val id = if (editingDraftId > 0) editingDraftId else System.currentTimeMillis()
        // type 1 matches the type sent to postCreate. createdAt is reset on every save.
        val draft = PostDraft(
            id = id,
            type = 1,
            content = content,
            images = imageUrls.toList(),
            videoUrl = "", coverUrl = "",
            category = category,
            location = location,
            declaration = declaration,
            createdAt = System.currentTimeMillis()
        )
        DraftStore.addOrUpdate(this, draft)
        // Later saves and a successful publish now refer to this draft.
        editingDraftId = id
        toast("已保存到草稿箱")
    }

    private fun showDraftDialog() {
        val draftPrefs = getSharedPreferences("post_draft", MODE_PRIVATE)
        val draftContent = draftPrefs.getString("content", "") ?: ""
        if (draftContent.isEmpty()) { toast("暂无草稿"); return }
        AlertDialog.Builder(this).setTitle("草稿箱")
            .setMessage("检测到未发布的草稿，是否恢复？")
            .setPositiveButton("恢复") { _, _ -> loadDraft() }
            .setNegativeButton("删除") { _, _ -> draftPrefs.edit().clear().apply(); toast("草稿已删除") }
            .setNeutralButton("取消", null).show()
    }

    private fun loadDraft() {
        val draftPrefs = getSharedPreferences("post_draft", MODE_PRIVATE)
        binding.etContent.setText(draftPrefs.getString("content", ""))
        category = draftPrefs.getString("category", "") ?: ""
        location = draftPrefs.getString("location", "") ?: ""
        declaration = draftPrefs.getString("declaration", "") ?: ""
        if (category.isNotEmpty()) { binding.tvCategory.text = category; binding.tvCategory.setTextColor(getColor(R.color.dark_brown)) }
        if (location.isNotEmpty()) { binding.tvLocation.text = location; binding.tvLocation.setTextColor(getColor(R.color.dark_brown)) }
        if (declaration.isNotEmpty()) { binding.tvDeclaration.text = declaration; binding.tvDeclaration.setTextColor(getColor(R.color.dark_brown)) }
        imageUrls.clear()
        val imagesJson = draftPrefs.getString("images", "[]") ?: "[]"
        try { 
            val type = object : TypeToken<List<String>>() {}.type
            imageUrls.addAll(Gson().fromJson<List<String>>(imagesJson, type)) 
        } catch (e: Exception) {}
        renderImages()
        toast("草稿已恢复")
    }

    @Suppress("UNCHECKED_CAST")
    private fun doPublish() {
        val content = binding.etContent.text.toString().trim()
        if (content.isEmpty() && imageUrls.isEmpty()) { toast("请输入内容或添加图片"); return }
        if (!binding.cbAgree.isChecked) { toast("请先同意《谱天下用户使用服务协议》"); return }
        // The button stays disabled until the server answers, so a second tap cannot send the
        // request twice. Every callback enables it again.
        binding.btnPublish.isEnabled = false

        val body = mutableMapOf<String, Any>(
            "userId" to session.getUserId(), "type" to 1,
            "title" to content.take(30), "content" to content, "images" to imageUrls
        )
        val tags = mutableListOf<String>()
        if (category.isNotEmpty()) tags.add("#$category")
        if (location.isNotEmpty()) tags.add("@$location")
        if (declaration.isNotEmpty()) tags.add("[$declaration]")
        // Tags are joined by spaces into one line above the body, in #, @, [] order, which is the
        // order fillPostData strips them. With only category 家族故事 and declaration 原创内容, content
        // becomes "#家族故事 [原创内容]\n正文". trim drops the trailing newline when the body is empty.
        if (tags.isNotEmpty()) body["content"] = (tags.joinToString(" ") + "\n" + content).trim()

        if (editingPostId > 0) {
            // The update sends the same tagged content and images, but carries postId and no type.
            val updateBody = mutableMapOf<String, Any>(
                "postId" to editingPostId, "userId" to session.getUserId(),
                "title" to content.take(30), "content" to ((body["content"] as? String) ?: content),
                "images" to imageUrls
            )
            RetrofitClient.api.postUpdate(updateBody).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    binding.btnPublish.isEnabled = true
                    val resp = response.body() as? Map<String, Any?>
                    runOnUiThread {
                        // On failure the server's msg is shown and the screen stays open for
                        // another try.
                        if (resp != null && resp["code"] == 200.0) {
                            toast("修改成功")
                            DiscoveryFragment.needRefresh = true
                            setResult(RESULT_OK)
                            finish()
                        } else toast(resp?.get("msg")?.toString() ?: "修改失败")
                    }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    binding.btnPublish.isEnabled = true
                    runOnUiThread { toast("网络错误：${t.message}") }
                }
            })
        } else {
            RetrofitClient.api.postCreate(body).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    binding.btnPublish.isEnabled = true
                    val resp = response.body() as? Map<String, Any?>
                    runOnUiThread {
                        if (resp != null && resp["code"] == 200.0) {
                            // Only the draft this screen opened or saved is removed, and only
                            // after the server has accepted the post.
                            if (editingDraftId > 0) DraftStore.remove(this@PostCreateImageTextActivity, editingDraftId)
                            toast("发布成功")
                            DiscoveryFragment.needRefresh = true
                            setResult(RESULT_OK)
                            finish()
                        } else toast(resp?.get("msg")?.toString() ?: "发布失败")
                    }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    binding.btnPublish.isEnabled = true
                    runOnUiThread { toast("网络错误：${t.message}") }
                }
            })
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
