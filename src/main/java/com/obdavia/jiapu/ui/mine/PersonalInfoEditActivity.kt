/*
 * Lets the signed-in user view and edit their profile (nickname, surname, given name, age, region,
 * gender, avatar and up to nine photos) and change their password. onCreate wires the views and
 * calls loadProfile, whose response fills the form through fillData and then records a text
 * snapshot used to detect unsaved edits on exit. An avatar goes from gallery or camera to a square
 * crop, then to upload, then to an immediate server save of the avatar alone. Photos are uploaded
 * straight away and added to photoUrls, which reaches the server only when doSave sends the whole
 * form. Network callbacks move UI work onto the main thread with runOnUiThread.
 */
package com.obdavia.jiapu.ui.mine

import com.obdavia.jiapu.network.enqueue
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Outline
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityPersonalInfoEditBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.family.PhotoPreviewActivity
import com.obdavia.jiapu.util.ChineseInputHelper
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImagePickerHelper
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.RegionPickerDialog
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.SurnameAvatar
import com.obdavia.jiapu.util.UnsavedGuard
import com.obdavia.jiapu.util.UploadHelper
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import java.io.File
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * When started with the extra force_surname set to true, back navigation only shows a toast and
 * saving requires a surname, so a successful doSave is the way this screen closes itself in that
 * mode.
 */
class PersonalInfoEditActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPersonalInfoEditBinding
    private lateinit var session: SessionManager
    private lateinit var imagePickerHelper: ImagePickerHelper
    /**
     * Empty until fillData or an avatar upload sets it; it is part of the dirty snapshot and of
     * both save bodies.
     */
    private var avatarUrl = ""
    /**
     * Photo URLs in display order, kept at nine or fewer by renderPhotos and uploadPhoto, and sent
     * as the photos field in doSave.
     */
    private val photoUrls = mutableListOf<String>()
    private var forceSurname = false  // 是否强制要求填写姓氏
    /**
     * Null until markBaseline runs after fillData; while null, hasUnsavedChanges reports no
     * changes.
     */
    private var baselineSnapshot: String? = null
    private var savedOnce = false
    /**
     * Guards doSave: the save body carries every field, so saving before the profile arrives would
     * send empty values over the stored ones.
     */
    private var profileLoaded = false

    /**
     * The TakePicture result only reports success, so the target URI is kept here for the
     * callback; onSaveInstanceState stores both because the activity may be recreated while the
     * camera app is in front.
     */
    private var pendingAvatarCameraUri: Uri? = null
    private var pendingPhotoCameraUri: Uri? = null

    // 头像从相册选
    private val avatarGalleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { startCrop(it) }
    }

    // 头像拍照
    private val avatarCameraLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) pendingAvatarCameraUri?.let { startCrop(it) }
    }

    // 相机权限（头像）
    private val avatarPermLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openAvatarCamera() else Toast.makeText(this, "没有相机权限", Toast.LENGTH_SHORT).show()
    }

    // UCrop 裁剪结果
    private val ucropLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // UCrop returns the cropped file's URI in the result intent; a null output leaves the
            // avatar unchanged.
            val resultUri = UCrop.getOutput(result.data!!)
            resultUri?.let { uploadAvatar(it) }
        } else if (result.resultCode == UCrop.RESULT_ERROR && result.data != null) {
            // RESULT_ERROR carries the Throwable; a cancelled crop matches neither branch and is
            // ignored without a message.
            val error = UCrop.getError(result.data!!)
            Toast.makeText(this, "裁剪失败：${error?.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // 相片从相册选
    private val photoGalleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { uploadPhoto(it) }
    }

    // 相片拍照
    private val photoCameraLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) pendingPhotoCameraUri?.let { uploadPhoto(it) }
    }

    /**
     * Kept separate from avatarPermLauncher so a grant resumes the flow that asked for it, here
     * the photo camera.
     */
    private val photoPermLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openPhotoCamera() else Toast.makeText(this, "没有相机权限", Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before the views are built so a camera result delivered after recreation still
        // finds its target URI.
        @Suppress("DEPRECATION")
        pendingAvatarCameraUri = savedInstanceState?.getParcelable("pendingAvatarCameraUri")
        @Suppress("DEPRECATION")
        pendingPhotoCameraUri = savedInstanceState?.getParcelable("pendingPhotoCameraUri")
        binding = ActivityPersonalInfoEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        imagePickerHelper = ImagePickerHelper(this)
        forceSurname = intent.getBooleanExtra("force_surname", false)

        // 姓氏只能输入中文
        ChineseInputHelper.chineseOnly(binding.etSurname)

        // 强制填写模式：返回键不可退出
        if (forceSurname) {
            // In forced mode the toolbar arrow only shows a toast; onBackPressed does the same for
            // system back.
            binding.ivBack.setOnClickListener {
                Toast.makeText(this, "请先完善个人信息", Toast.LENGTH_SHORT).show()
            }
        } else {
            binding.ivBack.setOnClickListener { confirmExitIfDirty() }
        }

        // 头像点击
        binding.flAvatar.setOnClickListener { showAvatarPickDialog() }
        // clipToOutline with an oval outline sized to the view's bounds draws the avatar as a
        // circle without changing the bitmap.
        binding.ivAvatar.clipToOutline = true
        binding.ivAvatar.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, o: Outline) {
                o.setOval(0, 0, v.width, v.height)
            }
        }

        // 保存
        binding.btnSave.setOnClickListener { doSave() }

        // 修改密码
        binding.llChangePassword.setOnClickListener { showChangePasswordDialog() }

        // 所在地：省市区三级选择
        binding.etRegion.setOnClickListener {
            // Province, city and district are stored as one hyphen-joined string, e.g. p-c-a,
            // which is what doSave sends as region.
            RegionPickerDialog.show(this, "选择所在地") { p, c, a ->
                binding.etRegion.setText("$p-$c-$a")
            }
        }

        // Drawing the empty grid first shows only the add tile until the profile's photos arrive.
        renderPhotos()
        loadProfile()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("pendingAvatarCameraUri", pendingAvatarCameraUri)
        outState.putParcelable("pendingPhotoCameraUri", pendingPhotoCameraUri)
    }

    /**
     * The reply is read as a generic map and code is compared with the Double 200.0, so numbers in
     * the body are expected as Double; an Int 200 would not match.
     */
    private fun loadProfile() {
        RetrofitClient.api.userProfile(session.userId).enqueue(object: Callback<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String,*>
                if (body?.get("code") == 200.0) {
                    // A success reply without a data map is dropped silently, fillData never runs
                    // and profileLoaded stays false.
                    val data = body["data"] as? Map<String,*> ?: return
                    runOnUiThread { fillData(data) }
                } else {
                    // Falls back to a fixed message when the body or its msg is missing.
                    runOnUiThread { Toast.makeText(this@PersonalInfoEditActivity, body?.get("msg")?.toString() ?: "加载资料失败", Toast.LENGTH_SHORT).show() }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { Toast.makeText(this@PersonalInfoEditActivity, "加载资料失败：${t.message}", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * Missing or wrongly typed values become empty. Age arrives as a Double and 0 shows as a blank
     * field. Gender defaults to 1, so any value but 2 checks the male button.
     */
    @Suppress("UNCHECKED_CAST")
    private fun fillData(d: Map<String,*>) {
        profileLoaded = true
        binding.etNickname.setText(d["nickname"] as? String ?: "")
        binding.etSurname.setText(d["surname"] as? String ?: "")
        binding.etName.setText(d["givenName"] as? String ?: "")
        val age = (d["age"] as? Double)?.toInt() ?: 0
        binding.etAge.setText(if (age > 0) age.toString() else "")
        binding.etRegion.setText(d["region"] as? String ?: "")
        val gender = (d["gender"] as? Double)?.toInt() ?: 1
        // 同步到界面
        (if (gender == 2) binding.rbFemale else binding.rbMale).isChecked = true
        // 界面填充完成后记录初始快照
        binding.etNickname.post { markBaseline() }

        // The baseline was posted to run after this call, so it sees the filled fields and also
        // this avatarUrl, making the loaded avatar part of the baseline.
        avatarUrl = d["avatar"] as? String ?: ""
        // The surname field is already filled, so the placeholder and error drawables are built
        // from the loaded surname; the image is requested at 240 by 240.
        GlideSafe.of(this).load(ImageUrlHelper.fix(avatarUrl)).override(240, 240).placeholder(SurnameAvatar.fallback(this, binding.etSurname.text.toString(), 240)).error(SurnameAvatar.fallback(this, binding.etSurname.text.toString(), 240)).into(binding.ivAvatar)

        // Clears before adding, so a repeated load does not duplicate photos; a photos value that
        // is not a list leaves the grid empty.
        photoUrls.clear()
        (d["photos"] as? List<String>)?.let { photoUrls.addAll(it) }
        renderPhotos()
    }

    // ---- 头像上传 ----
    private fun showAvatarPickDialog() {
        AlertDialog.Builder(this)
            .setTitle("选择头像")
            .setItems(arrayOf("从相册选择", "拍照")) { _, which ->
                when (which) {
                    // which is the index into the items array: 0 is the gallery, 1 the camera.
                    0 -> avatarGalleryLauncher.launch("image/*")
                    1 -> checkAvatarCamera()
                }
            }.show()
    }

    /**
     * CAMERA is requested only when not yet granted; avatarPermLauncher then continues to
     * openAvatarCamera or shows a toast.
     */
    private fun checkAvatarCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            openAvatarCamera()
        else
            avatarPermLauncher.launch(Manifest.permission.CAMERA)
    }

    private fun openAvatarCamera() {
        try {
            // Any exception from creating the URI or launching the camera is caught and shown as a
            // toast.
            val uri = imagePickerHelper.createCameraUri()
            pendingAvatarCameraUri = uri
            avatarCameraLauncher.launch(uri)
        } catch (e: Exception) {
            Toast.makeText(this, "打开相机失败：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun startCrop(sourceUri: Uri) {
        try {
            // Each crop writes to a new cache file named with the current time in milliseconds, so
            // consecutive crops get distinct files.
            val destUri = Uri.fromFile(File(cacheDir, "avatar_crop_${System.currentTimeMillis()}.jpg"))
            val options = UCrop.Options().apply {
                // The circle is only the dimmed overlay; the output stays a square JPEG, kept 1:1
                // by withAspectRatio(1f, 1f) and disabled free-style cropping.
                setCircleDimmedLayer(true)  // 圆形裁剪框
                setToolbarColor(getColor(R.color.primary_brown))
                setToolbarTitle("裁剪头像")
                setStatusBarColor(getColor(R.color.primary_brown))
                // ARGB black at alpha 0x99, about 60 percent opacity; toInt() is needed because
                // the literal exceeds Int.MAX_VALUE and is typed Long.
                setDimmedLayerColor(0x99000000.toInt())
                setCropFrameColor(getColor(R.color.primary_brown))
                setCropFrameStrokeWidth(2)
                setShowCropGrid(true)
                // The three values pick the allowed gestures for UCrop's scale, rotate and
                // aspect-ratio tabs, in that order.
                setAllowedGestures(
                    UCropActivity.ALL,
                    UCropActivity.SCALE,
                    UCropActivity.ROTATE
                )
                setMaxScaleMultiplier(10f)
                setFreeStyleCropEnabled(false)  // 固定 1:1
                setCompressionQuality(90)
                setCompressionFormat(Bitmap.CompressFormat.JPEG)
            }
            val intent = UCrop.of(sourceUri, destUri)
                .withAspectRatio(1f, 1f)
                .withMaxResultSize(1024, 1024)
                .withOptions(options)
                .getIntent(this)
            // The result comes back through ucropLauncher, which passes the output URI to
            // uploadAvatar.
            ucropLauncher.launch(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "打开裁剪失败：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun uploadAvatar(uri: Uri) {
        // UploadHelper reports through callbacks, and both are wrapped in runOnUiThread before
        // touching views.
        Toast.makeText(this, "上传中...", Toast.LENGTH_SHORT).show()
        UploadHelper.upload(this, uri,
            onSuccess = { url ->
            runOnUiThread {
                // avatarUrl changes here, so the snapshot differs from the baseline even after
                // autoSaveAvatar succeeds; a later full save sends this value too.
                avatarUrl = url
                GlideSafe.of(this).load(ImageUrlHelper.fix(url)).override(240, 240).placeholder(SurnameAvatar.fallback(this, binding.etSurname.text.toString(), 240)).error(SurnameAvatar.fallback(this, binding.etSurname.text.toString(), 240)).into(binding.ivAvatar)
                autoSaveAvatar(url)  // 头像单独立即保存
            }
        }, onError = { msg -> runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() } })
    }

    /** 头像裁剪完成后立即保存到服务器，不等用户点"保存" */
    private fun autoSaveAvatar(url: String) {
        // Sends only userId and avatar, unlike doSave, which sends the whole form.
        val body = mapOf("userId" to session.userId, "avatar" to url)
        RetrofitClient.api.updateProfile(body).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val resp = response.body() as? Map<*, *>
                runOnUiThread {
                    if (resp?.get("code") == 200.0) {
                        Toast.makeText(this@PersonalInfoEditActivity, "头像已保存", Toast.LENGTH_SHORT).show()
                        // The caller receives RESULT_OK even if the user then leaves without a
                        // full save.
                        setResult(RESULT_OK)
                    } else {
                        // On failure avatarUrl is still set locally, so the next doSave sends it
                        // again.
                        val msg = resp?.get("msg")?.toString() ?: "头像保存失败，请点保存重试"
                        Toast.makeText(this@PersonalInfoEditActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread {
                    Toast.makeText(this@PersonalInfoEditActivity, "头像保存失败：${t.message}", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    // ---- 相片上传 ----
    private fun renderPhotos() {
        // Rebuilds the whole grid from photoUrls on every call, so adds and deletes just edit the
        // list and call this.
        binding.glPhotos.removeAllViews()
        val density = resources.displayMetrics.density
        // Screen width minus 32dp and three 20dp gaps, split into three columns. At 1080 px wide
        // and density 3: (1080 - 96 - 180) / 3 = 268 px per cell, with 9 px margins on each side.
        val cellSize = ((resources.displayMetrics.widthPixels - 32 * density - 3 * 20 * density) / 3).toInt()

        photoUrls.forEach { url ->
            val v = layoutInflater.inflate(R.layout.item_image_pick, binding.glPhotos, false)
            val lp = GridLayout.LayoutParams().apply {
                width = cellSize; height = cellSize
                setMargins((3 * density).toInt(), (3 * density).toInt(), (3 * density).toInt(), (3 * density).toInt())
            }
            v.layoutParams = lp
            GlideSafe.of(this).load(ImageUrlHelper.fix(url)).override(240, 240).placeholder(android.R.drawable.ic_menu_gallery).into(v.findViewById<ImageView>(R.id.iv_image))
            // The image and the whole tile both open the preview at this photo.
            v.findViewById<ImageView>(R.id.iv_image).setOnClickListener { openPhotoPreview(url) }
            v.setOnClickListener { openPhotoPreview(url) }
            v.findViewById<ImageView>(R.id.btn_delete).setOnClickListener {
                // remove(url) drops the first equal entry, so with duplicate URLs each tap removes
                // one.
                photoUrls.remove(url); renderPhotos()
            }
            binding.glPhotos.addView(v)
        }
        // The add tile appears only while fewer than nine photos are listed.
        if (photoUrls.size < 9) {
            val add = layoutInflater.inflate(R.layout.item_image_add, binding.glPhotos, false)
            val lp = GridLayout.LayoutParams().apply {
                width = cellSize; height = cellSize
                setMargins((3 * density).toInt(), (3 * density).toInt(), (3 * density).toInt(), (3 * density).toInt())
            }
            add.layoutParams = lp
            add.setOnClickListener { showPhotoPickDialog() }
            binding.glPhotos.addView(add)
        }
    }

    private fun openPhotoPreview(currentUrl: String) {
        if (photoUrls.isEmpty()) return
        // indexOf gives -1 for a URL no longer in the list, and coerceAtLeast turns that into the
        // first photo.
        val index = photoUrls.indexOf(currentUrl).coerceAtLeast(0)
        val intent = Intent(this, PhotoPreviewActivity::class.java)
        intent.putStringArrayListExtra("urls", ArrayList(photoUrls))
        // One empty description per photo keeps urls and descs the same length.
        intent.putStringArrayListExtra("descs", ArrayList(List(photoUrls.size) { "" }))
        intent.putExtra("index", index)
        startActivity(intent)
    }


    private fun showPhotoPickDialog() {
        AlertDialog.Builder(this)
            .setTitle("选择照片")
            .setItems(arrayOf("从相册选择", "拍照")) { _, which ->
                when (which) {
                    0 -> photoGalleryLauncher.launch("image/*")
                    1 -> checkPhotoCamera()
                }
            }.show()
    }

    /**
     * Same check as checkAvatarCamera, but the grant goes through photoPermLauncher so it opens
     * the photo camera.
     */
    private fun checkPhotoCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            openPhotoCamera()
        else
            photoPermLauncher.launch(Manifest.permission.CAMERA)
    }

    private fun openPhotoCamera() {
        try {
            val uri = imagePickerHelper.createCameraUri()
            pendingPhotoCameraUri = uri
            photoCameraLauncher.launch(uri)
        } catch (e: Exception) {
            Toast.makeText(this, "打开相机失败：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun uploadPhoto(uri: Uri) {
        Toast.makeText(this, "上传中...", Toast.LENGTH_SHORT).show()
        UploadHelper.upload(this, uri,
            onSuccess = { url ->
            runOnUiThread {
                // The limit is checked again on return because several uploads can be started
                // before any finishes; one that lands when nine are listed is not added.
                if (photoUrls.size < 9) photoUrls.add(url)
                renderPhotos()
                Toast.makeText(this, "上传成功", Toast.LENGTH_SHORT).show()
            }
        }, onError = { msg -> runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() } })
    }

    // ---- 修改密码 ----
    private fun showChangePasswordDialog() {
        // Builds the dialog form in code: a vertical container with 20dp side padding holding
        // three outlined password fields.
        val density = resources.displayMetrics.density
        val pad = (20 * density).toInt()
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
        }
        // Wraps a single-line password EditText in a TextInputLayout with the given hint, appends
        // it to container and returns the EditText, so fields appear in call order.
        fun makeInput(hint: String): EditText {
            val til = TextInputLayout(this).apply {
                this.hint = hint
                boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
                val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
                lp.bottomMargin = (14 * density).toInt()
                layoutParams = lp
            }
            val et = TextInputEditText(this).apply {
                inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                isSingleLine = true
            }
            til.addView(et); container.addView(til); return et
        }
        val oldEt = makeInput("原密码")
        val newEt = makeInput("新密码（至少 6 位）")
        val confirmEt = makeInput("确认新密码")

        android.app.AlertDialog.Builder(this)
            .setTitle("修改登录密码")
            .setView(container)
            .setPositiveButton("保存") { _, _ ->
                val old = oldEt.text.toString()
                val new1 = newEt.text.toString()
                val new2 = confirmEt.text.toString()
                // Checks stop at the first failure: empty old password, then new password under 6
                // characters, then mismatch. Old a with new 12345 fails the length check before
                // the match check.
                if (old.isEmpty()) { Toast.makeText(this, "请输入原密码", Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                if (new1.length < 6) { Toast.makeText(this, "新密码至少 6 位", Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                if (new1 != new2) { Toast.makeText(this, "两次输入的新密码不一致", Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                doChangePassword(old, new1)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Reuses updateProfile with oldPassword and newPassword fields; code 200.0 shows a
     * confirmation, otherwise the server's msg or a fixed fallback.
     */
    private fun doChangePassword(old: String, newPwd: String) {
        val body = mapOf<String, Any>(
            "userId" to session.userId,
            "oldPassword" to old,
            "newPassword" to newPwd
        )
        RetrofitClient.api.updateProfile(body).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val m = response.body() as? Map<*, *>
                runOnUiThread {
                    if (m?.get("code") == 200.0)
                        Toast.makeText(this@PersonalInfoEditActivity, "密码修改成功", Toast.LENGTH_SHORT).show()
                    else
                        Toast.makeText(this@PersonalInfoEditActivity, m?.get("msg")?.toString() ?: "修改失败", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { Toast.makeText(this@PersonalInfoEditActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * System back follows the same rule as the toolbar arrow.
     */
    override fun onBackPressed() {
        if (forceSurname) Toast.makeText(this, "请先完善个人信息", Toast.LENGTH_SHORT).show()
        else confirmExitIfDirty()
    }

    // ── 脏检测：记录初始快照，保存时标记 ─────────────────────────────
    private fun snapshot(): String = listOf(
        binding.etNickname.text.toString().trim(),
        binding.etSurname.text.toString().trim(),
        binding.etName.text.toString().trim(),
        binding.etAge.text.toString().trim(),
        binding.etRegion.text.toString().trim(),
        if (binding.rbFemale.isChecked) "2" else "1",
        avatarUrl
    ).joinToString("|")

    /**
     * snapshot joins trimmed nickname, surname, given name, age and region, then gender as 2 or 1
     * and avatarUrl, with | between, e.g. Li|Li|Ming|30|p-c-a|1|url. Photos are not in it, so
     * photo edits alone do not count as changes.
     */
    private fun markBaseline() {
        baselineSnapshot = snapshot()
        savedOnce = false
    }

    /**
     * Reports no changes after a successful save or before a baseline exists; otherwise any
     * difference in the joined string counts, while spaces at either end do not because fields are
     * trimmed.
     */
    private fun hasUnsavedChanges(): Boolean {
        if (savedOnce) return false
        val base = baselineSnapshot ?: return false
        return snapshot() != base
    }

    /**
     * UnsavedGuard receives the dirty flag and both actions; its onSave runs the same doSave as
     * the save button.
     */
    private fun confirmExitIfDirty() {
        UnsavedGuard.confirmExit(
            this,
            isDirty = hasUnsavedChanges(),
            onSave = { doSave() },
            onExit = { finish() }
        )
    }

    /**
     * Validates, builds the full profile body and sends it; only a reply with code 200.0 finishes
     * the screen.
     */
    private fun doSave() {
        var nick = binding.etNickname.text.toString().trim()
        val surname = binding.etSurname.text.toString().trim()
        val givenName = binding.etName.text.toString().trim()
        // 昵称可选，留空自动生成：姓氏 + 手机后4位
        if (nick.isEmpty()) {
            // An empty nickname becomes the surname plus 氏, or 用户 without a surname, then the last
            // four characters of session.phone. Surname 王 and a phone ending in 6789 give 王氏6789;
            // a phone shorter than four characters is used whole.
            val prefix = if (surname.isEmpty()) "用户" else "${surname}氏"
            val last4 = session.phone.let { if (it.length >= 4) it.substring(it.length - 4) else it }
            nick = "$prefix$last4"
        }
        val ageStr = binding.etAge.text.toString().trim()
        val region = binding.etRegion.text.toString().trim()
        // Read from the RadioGroup's checked id, so anything but the female button, including no
        // selection, gives 1.
        val gender = if (binding.rgGender.checkedRadioButtonId == binding.rbFemale.id) 2 else 1
        // In forced mode the surname is required; this check runs before the age check.
        if (forceSurname && surname.isEmpty()) { Toast.makeText(this, "请填写姓氏", Toast.LENGTH_SHORT).show(); return }
        // 年龄可选：留空为 0，非数字为 -1 并提示
        val age = if (ageStr.isEmpty()) 0 else ageStr.toIntOrNull() ?: -1
        // Blank age becomes 0 and non-numbers become -1. Input -5 parses as negative and is
        // rejected the same way, while 30 passes.
        if (age < 0) { Toast.makeText(this, "年龄必须是数字", Toast.LENGTH_SHORT).show(); return }
        // Saving before the profile has loaded triggers a reload instead of a send, because the
        // body below replaces every field.
        if (!profileLoaded) { Toast.makeText(this, "资料未加载，正在重试", Toast.LENGTH_SHORT).show(); loadProfile(); return }
        // Disabled to block repeat sends until the request finishes either way.
        binding.btnSave.isEnabled = false
        val body = mutableMapOf<String, Any>(
            "userId" to session.userId,
            "nickname" to nick, "avatar" to avatarUrl,
            "surname" to surname, "givenName" to givenName,
            "gender" to gender,
            "age" to age, "region" to region, "photos" to photoUrls
        )
        RetrofitClient.api.updateProfile(body).enqueue(object: Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                binding.btnSave.isEnabled = true
                val m = response.body() as? Map<*,*>
                runOnUiThread {
                    if (m?.get("code") == 200.0) {
                        // savedOnce makes hasUnsavedChanges return false, so no exit prompt
                        // follows.
                        savedOnce = true
                        // Stores the nickname, possibly generated above, in the session with the
                        // unchanged user id and phone.
                        session.saveLogin(session.userId, session.phone, nick)
                        Toast.makeText(this@PersonalInfoEditActivity, "保存成功", Toast.LENGTH_SHORT).show()
                        setResult(RESULT_OK)
                        finish()
                    } else Toast.makeText(this@PersonalInfoEditActivity, m?.get("msg")?.toString() ?: "保存失败", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                binding.btnSave.isEnabled = true
                runOnUiThread { Toast.makeText(this@PersonalInfoEditActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
            }
        })
    }
}
