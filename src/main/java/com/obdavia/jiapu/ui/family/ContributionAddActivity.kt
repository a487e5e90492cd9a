/*
 * Lets a user add or edit a family contribution record whose kind comes from the launching intent:
 * type 1 is a donation with an amount, and other types carry an intro text, with type 2 also
 * offering a document category. Choosing a cover image runs gallery or camera, then a crop screen,
 * then an upload, and the returned URL is kept in coverUrl. In edit mode the existing record is
 * looked up from the family's contribution list and copied into the form. Saving validates the
 * fields, sends a create or update request, and on success either finishes with RESULT_OK or, for
 * a newly created type 3 entry, offers to also publish a post and share the text.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityContributionAddBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImagePickerHelper
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.RegionPickerDialog
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.UploadHelper
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The type, editId and familyId fields are read once from the intent in onCreate, and every later
 * branch (title, visible fields, request body, post-save dialog) depends on them.
 */
class ContributionAddActivity : AppCompatActivity() {

    private lateinit var binding: ActivityContributionAddBinding
    private lateinit var session: SessionManager
    private lateinit var imagePickerHelper: ImagePickerHelper

    /**
     * 0 means no family was passed; it is sent as familyId only when creating.
     */
    private var familyId = 0L
    private var type = 1            // 1=捐款 2=文献 3=家族名人
    /**
     * Greater than 0 switches the screen into edit mode; 0 means create.
     */
    private var editId = 0L
    /**
     * Holds the server URL of the uploaded or loaded cover; doSave refuses to save while it is
     * empty.
     */
    private var coverUrl = ""
    /**
     * 1 or 2, derived from the gender dialog index plus one, and sent as-is in the request body.
     */
    private var gender = 1
    private var docType = ""

    /**
     * Set by the first button tap in the post-save dialog so that a second tap cannot run finish,
     * publish or share again.
     */
    private var savedDialogHandled = false

    /**
     * TakePicture reports only success or failure, so the output URI it was given must be
     * remembered here to know which file to crop.
     */
    private var pendingCameraUri: Uri? = null

    // 从相册选图
    private val galleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) launchCrop(uri)
    }

    // 拍照
    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) {
            // If pendingCameraUri was lost, a successful capture is silently ignored.
            pendingCameraUri?.let { launchCrop(it) }
        }
    }

    // 相机权限申请
    private val cameraPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) openCamera()
        else android.widget.Toast.makeText(this, "没有相机权限", android.widget.Toast.LENGTH_SHORT).show()
    }

    // 裁剪
    private val cropLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // The crop screen returns the cropped image URI in the result intent's data; a
            // cancelled crop or missing data uploads nothing.
            result.data?.data?.let { uploadImage(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        pendingCameraUri = savedInstanceState?.getParcelable("pendingCameraUri")
        binding = ActivityContributionAddBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        session = SessionManager(this)
        imagePickerHelper = ImagePickerHelper(this)

        // A missing contributionId extra yields 0, which keeps the screen in create mode.
        familyId = intent.getLongExtra("familyId", 0)
        type = intent.getIntExtra("type", 1)
        editId = intent.getLongExtra("contributionId", 0)

        binding.ivBack.setOnClickListener { finish() }

        // 标题
        binding.tvTitle.text = when (type) {
            // Any type other than 1 or 2 falls into the else branch, so type 3 and unexpected
            // values both get the family-notable titles.
            1 -> if (editId > 0) "修改捐款贡献" else "添加捐款贡献"
            2 -> if (editId > 0) "修改文献贡献" else "添加文献贡献"
            else -> if (editId > 0) "修改家族名人" else "添加家族名人"
        }

        // 根据类型显示不同字段
        if (type == 1) {
            // Donations show only the amount field; every other type shows the intro field
            // instead, matching the checks in doSave.
            binding.llAmount.visibility = View.VISIBLE
            binding.flIntro.visibility = View.GONE
        } else {
            binding.llAmount.visibility = View.GONE
            binding.flIntro.visibility = View.VISIBLE
        }

        // 文献类型选择（仅文献 type=2 显示）
        if (type == 2) {
            // The document category row is clickable only for type 2; for other types docType
            // stays as loaded or empty.
            binding.llDocType.visibility = View.VISIBLE
            binding.llDocType.setOnClickListener { showDocTypePicker() }
        } else {
            binding.llDocType.visibility = View.GONE
        }

        // 性别选择
        binding.tvGender.setOnClickListener {
            val items = arrayOf<CharSequence>("男", "女")
            AlertDialog.Builder(this)
                .setTitle("选择性别")
                .setItems(items) { _, which ->
                    gender = which + 1
                    // Dialog index 0 gives gender 1 and index 1 gives gender 2, so the label is
                    // chosen from the stored number rather than the index.
                    binding.tvGender.text = if (gender == 1) "男 ▾" else "女 ▾"
                }
                .show()
        }

        // 简介内容变化时清空计数显示
        binding.etIntro.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                // Every edit blanks the counter text, so it never shows a count while typing.
                binding.tvIntroCounter.text = ""
            }
        })

        // 封面照点击
        binding.flCover.setOnClickListener { showPickDialog() }

        // 地区选择器
        binding.etRegion.setOnClickListener {
            RegionPickerDialog.show(this) { province, city, district ->
                binding.etRegion.setText("$province-$city-$district")
            }
        }

        // 保存
        binding.btnSave.setOnClickListener { doSave() }

        // 编辑模式：加载已有数据
        if (editId > 0) loadDetail()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Persisted so a camera capture that outlives this activity instance can still be cropped
        // after recreation.
        outState.putParcelable("pendingCameraUri", pendingCameraUri)
    }

    /** 选择图片来源 */
    private fun showPickDialog() {
        val options = arrayOf<CharSequence>("从相册选择", "拍照")
        AlertDialog.Builder(this)
            .setTitle("选择封面照")
            .setItems(options) { _, which ->
                when (which) {
                    // Index 0 opens the system content picker filtered to images; its result goes
                    // straight to launchCrop.
                    0 -> galleryLauncher.launch("image/*")
                    1 -> checkCameraAndOpen()
                }
            }.show()
    }

    private fun checkCameraAndOpen() {
        // When the permission is already held the camera opens directly; otherwise the permission
        // callback opens it only if the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        } else {
            cameraPermLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun openCamera() {
        try {
            // The URI is stored before launching so the camera callback and a saved instance state
            // both refer to the same target file.
            val uri = imagePickerHelper.createCameraUri()
            pendingCameraUri = uri
            cameraLauncher.launch(uri)
        } catch (e: Exception) {
            // Any failure creating the file URI or launching the camera is reported in a toast and
            // leaves pendingCameraUri unchanged from before.
            android.widget.Toast.makeText(this, "打开相机失败：${e.message}", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /** 启动裁剪，启动失败时直接上传原图 */
    private fun launchCrop(sourceUri: Uri) {
        try {
            // The source URI travels as the intent data, and the cropped result comes back through
            // cropLauncher.
            val intent = Intent(this, Crop43Activity::class.java).apply {
                data = sourceUri
            }
            cropLauncher.launch(intent)
        } catch (e: Exception) {
            // 无法启动裁剪时，直接上传原图
            uploadImage(sourceUri)
        }
    }

    /**
     * Shared by the crop result and the crop-launch fallback; the toast appears immediately while
     * the upload runs.
     */
    private fun uploadImage(uri: Uri) {
        android.widget.Toast.makeText(this, "上传中...", android.widget.Toast.LENGTH_SHORT).show()
        UploadHelper.upload(this, uri, { url ->
            runOnUiThread {
                // The success callback is wrapped in runOnUiThread so view changes and the
                // coverUrl update happen on the main thread whatever thread UploadHelper calls
                // back on.
                coverUrl = url
                binding.ivAdd.visibility = View.GONE
                binding.ivCover.visibility = View.VISIBLE
                // The URL is passed through ImageUrlHelper.fix for display only, while coverUrl
                // keeps the raw value that is later sent to the server.
                GlideSafe.of(this).load(ImageUrlHelper.fix(url)).into(binding.ivCover)
                android.widget.Toast.makeText(this, "上传成功", android.widget.Toast.LENGTH_SHORT).show()
            }
        }, { err ->
            runOnUiThread {
                android.widget.Toast.makeText(this, err, android.widget.Toast.LENGTH_SHORT).show()
            }
        })
    }

    /** 加载已有数据（编辑模式） */
    @Suppress("UNCHECKED_CAST")
    private fun loadDetail() {
        // There is no single-item request here, so the whole list for this family, type and user
        // is fetched and searched for editId.
        RetrofitClient.api.contributionList(familyId, type, session.userId)
            .enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    // Any missing or mistyped level of the response just returns, leaving the form
                    // empty; network failure is ignored the same way.
                    val body = response.body() as? Map<String, Any?> ?: return
                    // The code is compared with the Double 200.0, so a response holding an Int 200
                    // would not count as success.
                    if (body["code"] == 200.0) {
                        val data = body["data"] as? Map<String, Any?> ?: return
                        val list = data["list"] as? List<Map<String, Any?>> ?: return
                        // Ids arrive as Double and are converted, e.g. 42.0 becomes 42L before
                        // comparing with editId; no match means nothing is filled.
                        val item = list.find { (it["id"] as? Double)?.toLong() == editId } ?: return

                        runOnUiThread { fillData(item) }
                    }
                }
                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {}
            })
    }

    private fun fillData(item: Map<String, Any?>) {
        binding.etName.setText(item["name"] as? String ?: "")
        binding.etRegion.setText(item["region"] as? String ?: "")
        // A missing or non-numeric gender falls back to 1.
        gender = (item["gender"] as? Double)?.toInt() ?: 1
        binding.tvGender.text = if (gender == 1) "男 ▾" else "女 ▾"
        if (type == 1) {
            // Only String amounts are shown; a numeric amount in the map reads as empty.
            binding.etAmount.setText(item["amount"] as? String ?: "")
        } else {
            binding.etIntro.setText(item["intro"] as? String ?: "")
            binding.tvIntroCounter.text = ""
        }
        // 文献类型
        docType = item["docType"] as? String ?: ""
        if (docType.isNotEmpty()) {
            binding.tvDocType.text = docType
            binding.tvDocType.setTextColor(getColor(R.color.dark_brown))
        }

        // An empty cover leaves the placeholder visible and coverUrl empty, so the user must
        // upload one before saving.
        val cover = item["coverUrl"] as? String ?: ""
        if (cover.isNotEmpty()) {
            coverUrl = cover
            binding.ivAdd.visibility = View.GONE
            binding.ivCover.visibility = View.VISIBLE
            GlideSafe.of(this).load(ImageUrlHelper.fix(cover)).into(binding.ivCover)
        }
    }

    /** 显示文献类型选择器 */
    private fun showDocTypePicker() {
        val types = arrayOf<CharSequence>("族谱", "契约", "碑记", "家书", "账册", "其他")
        // indexOf returns -1 when docType is empty or not one of the listed names, and
        // coerceAtLeast turns that into 0, so the first entry is pre-checked.
        val currentIdx = types.indexOf(docType).coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle("选择文献类型")
            .setSingleChoiceItems(types, currentIdx) { dialog, which ->
                docType = types[which].toString()
                binding.tvDocType.text = docType
                binding.tvDocType.setTextColor(getColor(R.color.dark_brown))
                dialog.dismiss()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 保存 */
    @Suppress("UNCHECKED_CAST")
    private fun doSave() {
        // All four fields are read even though only amount or intro is used, depending on type.
        val name = binding.etName.text.toString().trim()
        val region = binding.etRegion.text.toString().trim()
        val amount = binding.etAmount.text.toString().trim()
        val intro = binding.etIntro.text.toString().trim()

        // Checks run in order and the first failure shows its toast and returns, so at most one
        // message appears per tap.
        if (name.isEmpty()) { android.widget.Toast.makeText(this, "请填写姓名", android.widget.Toast.LENGTH_SHORT).show(); return }
        if (region.isEmpty()) { android.widget.Toast.makeText(this, "请填写地区", android.widget.Toast.LENGTH_SHORT).show(); return }
        if (type == 1 && amount.isEmpty()) { android.widget.Toast.makeText(this, "请填写贡献金额", android.widget.Toast.LENGTH_SHORT).show(); return }
        if (type != 1 && intro.isEmpty()) { android.widget.Toast.makeText(this, "请填写简介", android.widget.Toast.LENGTH_SHORT).show(); return }
        if (coverUrl.isEmpty()) { android.widget.Toast.makeText(this, "请上传封面照", android.widget.Toast.LENGTH_SHORT).show(); return }

        val userId = session.userId
        // Disabled to block duplicate submissions until handleResult or onFailure turns it back
        // on.
        binding.btnSave.isEnabled = false

        val body = mutableMapOf<String, Any>(
            "userId" to userId,
            "name" to name,
            "gender" to gender,
            "region" to region,
            "coverUrl" to coverUrl,
        )
        // For example type 2 with docType chosen sends intro and docType but no amount, while type
        // 1 sends amount only.
        if (type == 1) body["amount"] = amount else body["intro"] = intro
        if (type != 1 && docType.isNotEmpty()) body["docType"] = docType

        if (editId > 0) {
            // Updates identify the record by id only; familyId and type are added just for
            // creates.
            body["id"] = editId
            RetrofitClient.api.updateContribution(body).enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    handleResult(response.body() as? Map<String, Any?>)
                }
                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                    // On network failure the button is re-enabled so the user can retry.
                    runOnUiThread { binding.btnSave.isEnabled = true; android.widget.Toast.makeText(this@ContributionAddActivity, "网络错误：${t.message}", android.widget.Toast.LENGTH_SHORT).show() }
                }
            })
        } else {
            body["familyId"] = familyId
            body["type"] = type
            RetrofitClient.api.createContribution(body).enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    handleResult(response.body() as? Map<String, Any?>)
                }
                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                    runOnUiThread { binding.btnSave.isEnabled = true; android.widget.Toast.makeText(this@ContributionAddActivity, "网络错误：${t.message}", android.widget.Toast.LENGTH_SHORT).show() }
                }
            })
        }
    }

    private fun handleResult(result: Map<String, Any?>?) {
        // Re-enabled on every outcome, before the success path finishes the activity or opens the
        // dialog.
        runOnUiThread { binding.btnSave.isEnabled = true }
        if (result != null && result["code"] == 200.0) {
            runOnUiThread {
                // Only a newly created type 3 entry gets the publish and share dialog; edits and
                // other types toast and finish with RESULT_OK.
                if (type == 3 && editId == 0L) {
                    showSavedDialog()
                } else {
                    android.widget.Toast.makeText(this@ContributionAddActivity, "保存成功", android.widget.Toast.LENGTH_SHORT).show()
                    setResult(RESULT_OK)
                    finish()
                }
            }
        } else {
            runOnUiThread {
                // The server's msg is shown when present; a null body or missing msg shows the
                // default failure text and the screen stays open.
                val msg = result?.get("msg")?.toString() ?: "保存失败"
                android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** 新增家族名人保存成功后弹对话框 */
    private fun showSavedDialog() {
        // Reset each time the dialog is built so its buttons work once per dialog.
        savedDialogHandled = false
        val layout = android.widget.FrameLayout(this)
        // Converts 20dp to pixels, e.g. density 3.0 gives 60px sides and 30px top padding.
        val dp20 = (20 * resources.displayMetrics.density).toInt()
        layout.setPadding(dp20, dp20 / 2, dp20, 0)

        val cb = android.widget.CheckBox(this).apply {
            text = "同时发布到姓氏文化贴"
            // Checked by default, so the publish step runs unless the user unticks it.
            isChecked = true
            setTextColor(getColor(R.color.dark_brown))
            textSize = 14f
        }
        layout.addView(cb)

        val dialog = AlertDialog.Builder(this)
            .setTitle("保存成功")
            .setMessage("家族名人信息已保存")
            .setView(layout)
            .setPositiveButton("发布", null)
            .setNeutralButton("分享到微信", null)
            .setNegativeButton("关闭", null)
            .setCancelable(false)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (savedDialogHandled) return@setOnClickListener
                savedDialogHandled = true
                dialog.dismiss()
                if (cb.isChecked) {
                    // When publishing, finish waits until onDone is called, which happens after
                    // the post request completes or fails.
                    publishToSurnamePost { setResult(RESULT_OK); finish() }
                } else {
                    setResult(RESULT_OK); finish()
                }
            }
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                if (savedDialogHandled) return@setOnClickListener
                savedDialogHandled = true
                dialog.dismiss()
                // The share text and subject are built from the form before finishing, while the
                // views are still readable.
                val text = buildShareText()
                val content = "${binding.etName.text.toString().trim()} - 家族名人"
                if (cb.isChecked) {
                    publishToSurnamePost {
                    // With publishing on, sharing starts only after the publish attempt finishes
                    // and the activity has been asked to finish.
                    setResult(RESULT_OK); finish(); shareToWeChat(text, content) }
                } else {
                    setResult(RESULT_OK); finish()
                    shareToWeChat(text, content)
                }
            }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                if (savedDialogHandled) return@setOnClickListener
                savedDialogHandled = true
                dialog.dismiss()
                setResult(RESULT_OK); finish()
            }
        }
        dialog.show()
    }

    /** 发布到姓氏文化贴 */
    @Suppress("UNCHECKED_CAST")
    private fun publishToSurnamePost(onDone: () -> Unit) {
        // Form values and the cover are captured now, before the asynchronous requests, so the
        // callbacks use what was saved.
        val name = binding.etName.text.toString().trim()
        val intro = binding.etIntro.text.toString().trim()
        val region = binding.etRegion.text.toString().trim()
        val cover = coverUrl

        // 1. 获取族谱信息取姓氏
        RetrofitClient.api.familyDetail(familyId, session.userId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                val body = response.body() as? Map<String, Any?>
                if (body != null && body["code"] == 200.0) {
                    val data = body["data"] as? Map<String, Any?>
                    val surname = data?.get("surname") as? String ?: ""
                    // Without a surname no post is created and the caller still proceeds through
                    // onDone.
                    if (surname.isEmpty()) {
                        runOnUiThread {
                            android.widget.Toast.makeText(this@ContributionAddActivity, "无法获取姓氏，发布失败", android.widget.Toast.LENGTH_SHORT).show()
                            onDone()
                        }
                        return
                    }
                    // For example surname S and name N give the title S followed by the post
                    // suffix, a dash and N.
                    val postTitle = "${surname}氏文化贴 - $name"
                    val contentLines = mutableListOf<String>()
                    contentLines.add("【$name】")
                    // Region and intro lines are added only when non-empty, and lines are joined
                    // with newlines below the bracketed name.
                    if (region.isNotEmpty()) contentLines.add("籍贯：$region")
                    if (intro.isNotEmpty()) contentLines.add(intro)
                    val postContent = contentLines.joinToString("\n")

                    // Post type 3 with the cover as its single image and empty video and cover
                    // URLs.
                    val postData = mutableMapOf<String, Any>(
                        "userId" to session.userId,
                        "type" to 3,
                        "title" to postTitle,
                        "content" to postContent,
                        "images" to listOf(cover),
                        "videoUrl" to "",
                        "coverUrl" to ""
                    )

                    RetrofitClient.api.postCreate(postData).enqueue(object : Callback<Map<String, Any>> {
                        override fun onResponse(call: Call<Map<String, Any>>, resp: Response<Map<String, Any>>) {
                            val r = resp.body() as? Map<String, Any?>
                            runOnUiThread {
                                // Success is judged with the same Double 200.0 comparison;
                                // otherwise the server msg or a default text is shown, and onDone
                                // runs either way.
                                if (r != null && r["code"] == 200.0) {
                                    android.widget.Toast.makeText(this@ContributionAddActivity, "已发布到姓氏文化贴", android.widget.Toast.LENGTH_SHORT).show()
                                } else {
                                    val msg = r?.get("msg")?.toString() ?: "发布失败"
                                    android.widget.Toast.makeText(this@ContributionAddActivity, msg, android.widget.Toast.LENGTH_SHORT).show()
                                }
                                onDone()
                            }
                        }
                        override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                            runOnUiThread {
                                android.widget.Toast.makeText(this@ContributionAddActivity, "网络错误：${t.message}", android.widget.Toast.LENGTH_SHORT).show()
                                onDone()
                            }
                        }
                    })
                } else {
                    runOnUiThread {
                        // Reached when the detail body is null or its code is not 200.0.
                        android.widget.Toast.makeText(this@ContributionAddActivity, "无法获取家谱信息，发布失败", android.widget.Toast.LENGTH_SHORT).show()
                        onDone()
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                runOnUiThread {
                    android.widget.Toast.makeText(this@ContributionAddActivity, "网络错误：${t.message}", android.widget.Toast.LENGTH_SHORT).show()
                    onDone()
                }
            }
        })
    }

    /**
     * Reads the current form, e.g. name N, region R and empty intro give a header line with N, a
     * line with R, a blank line and the closing tagline.
     */
    private fun buildShareText(): String {
        val name = binding.etName.text.toString().trim()
        val intro = binding.etIntro.text.toString().trim()
        val region = binding.etRegion.text.toString().trim()
        val sb = StringBuilder()
        sb.append("【家族名人】$name\n")
        if (region.isNotEmpty()) sb.append("籍贯：$region\n")
        if (intro.isNotEmpty()) sb.append("$intro\n")
        sb.append("\n—— 来自谱天下家谱")
        return sb.toString()
    }

    private fun shareToWeChat(text: String, subject: String) {
        // Targets one app directly through setPackage; if that app is not installed startActivity
        // throws and the fallback below runs.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, text)
            setPackage("com.tencent.mm")
        }
        try {
            startActivity(intent)
        } catch (e: Exception) {
            val fallback = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, text)
            }
            // Falls back to the system chooser with the same subject and text so any app that
            // accepts plain text can receive it.
            startActivity(Intent.createChooser(fallback, "分享到"))
        }
    }
}
