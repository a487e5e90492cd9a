/*
 * Creates or edits one member record through the network API, choosing the mode from intent extras
 * read in onCreate. In edit mode, loadDetail fetches the record and fillData copies it into the
 * form; in create mode, the gender is preset from the relation type. The avatar goes through a
 * fixed chain: the user picks a gallery image or takes a photo (after a camera permission check),
 * UCrop crops it to a fixed ratio, it is uploaded, and the returned URL is kept in avatarUrl.
 * doSave checks the name and session, disables the button, and sends a create or update body.
 * handleResult re-enables the button and, on code 200, returns RESULT_OK and closes.
 */
package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityMasterMemberEditBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.DateInputFormat
import com.obdavia.jiapu.util.DateTripleInput
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImagePickerHelper
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.RegionPickerDialog
import com.obdavia.jiapu.util.RequiredFieldDialog
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.UploadHelper
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import java.io.File
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MasterMemberEditActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMasterMemberEditBinding
    private lateinit var session: SessionManager
    private lateinit var imagePickerHelper: ImagePickerHelper
    private lateinit var dvBirth: DateTripleInput
    private lateinit var dvDeath: DateTripleInput
    /**
     * Sent only in the create body; it stays 0 when the extra is absent.
     */
    private var masterId: Long = 0L
    // 编辑模式下传入的成员ID（0=新增）
    private var editMemberId: Long = 0L
    // 新增模式下传入的关联目标和关系
    private var targetMemberId: Long = 0L
    /**
     * Also presets gender in create mode, and is sent only when targetMemberId is positive as
     * well.
     */
    private var relationType: String = ""
    // 模式：create（新增）/ edit（编辑）
    private var mode: String = "create"

    /**
     * Empty until an upload succeeds or the edit detail supplies one; both request bodies send it
     * as is, empty string included.
     */
    private var avatarUrl: String = ""

    /**
     * The dialog's index `which` picks from this array, and the chosen text is later read back
     * from tvEducation and sent as education.
     */
    private val educationOptions = arrayOf("未上过学", "小学", "初中", "高中", "中专", "大专", "本科", "硕士", "博士")

    private fun showAvatarPickDialog() {
        AlertDialog.Builder(this)
            .setTitle("选择头像")
            .setItems(arrayOf("从相册选择", "拍照")) { _, which ->
                when (which) {
                    // The gallery result reaches avatarGalleryLauncher, which passes a non-null
                    // URI to startCrop; a cancelled pick gives null and does nothing.
                    0 -> avatarGalleryLauncher.launch("image/*")
                    1 -> checkAvatarCamera()
                }
            }
            .show()
    }

    /**
     * With permission already granted the camera opens directly; otherwise the request's callback
     * opens it only if the user grants it.
     */
    private fun checkAvatarCamera() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
            == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            openAvatarCamera()
        } else {
            avatarPermLauncher.launch(android.Manifest.permission.CAMERA)
        }
    }

    /**
     * TakePicture reports only a Boolean, so the target URI is kept here for its callback. It is
     * written in onSaveInstanceState and restored in onCreate, so a photo can still be cropped if
     * the activity is recreated while the camera is open.
     */
    private var pendingAvatarCameraUri: Uri? = null

    private fun openAvatarCamera() {
        try {
            // Creating the URI or launching may throw; the catch turns any failure into a toast
            // instead of a crash.
            val uri = imagePickerHelper.createCameraUri()
            pendingAvatarCameraUri = uri
            avatarCameraLauncher.launch(uri)
        } catch (e: Exception) {
            toast("打开相机失败：${e.message}")
        }
    }

    private fun startCrop(sourceUri: Uri) {
        try {
            // The timestamp gives each crop its own cache file, so a later crop never overwrites
            // an earlier output.
            val destUri = Uri.fromFile(File(cacheDir, "master_avatar_${System.currentTimeMillis()}.jpg"))
            val options = UCrop.Options().apply {
                setToolbarColor(getColor(R.color.primary_brown))
                setToolbarTitle("裁剪头像")
                setStatusBarColor(getColor(R.color.primary_brown))
                // 裁剪框外半透明
                setDimmedLayerColor(0x99000000.toInt())
                setCropFrameColor(getColor(R.color.primary_brown))
                setCropFrameStrokeWidth(2)
                setShowCropGrid(true)
                // 双指缩放和旋转
                setAllowedGestures(
                    UCropActivity.ALL,
                    UCropActivity.SCALE,
                    UCropActivity.ROTATE
                )
                setMaxScaleMultiplier(10f)
                // Keeps the crop frame locked to the ratio set below, so the user cannot change
                // the avatar's shape.
                setFreeStyleCropEnabled(false)
                setCompressionQuality(90)
                setCompressionFormat(Bitmap.CompressFormat.JPEG)
            }
            // 520 by 460 is exactly 4 times 130 by 115, so the size cap keeps the same ratio as
            // the crop frame.
            val intent = UCrop.of(sourceUri, destUri)
                .withAspectRatio(130f, 115f)
                .withMaxResultSize(520, 460)
                .withOptions(options)
                .getIntent(this)
            ucropLauncher.launch(intent)
        } catch (e: Exception) {
            toast("打开裁剪失败：${e.message}")
        }
    }

    /**
     * Registered as a property initializer, because the Activity Result API requires registration
     * before the activity is started. RESULT_OK with an output URI starts the upload, RESULT_ERROR
     * shows the error, and a cancel is ignored.
     */
    private val ucropLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            val croppedUri = UCrop.getOutput(result.data!!)
            if (croppedUri != null) {
                uploadAvatar(croppedUri)
            }
        } else if (result.resultCode == UCrop.RESULT_ERROR && result.data != null) {
            val error = UCrop.getError(result.data!!)
            toast("裁剪失败：${error?.message}")
        }
    }

    private val avatarGalleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { startCrop(it) }
    }

    private val avatarCameraLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) {
            // A false result, such as a cancelled capture, leaves the pending URI unused and
            // starts no crop.
            pendingAvatarCameraUri?.let { startCrop(it) }
        }
    }

    private val avatarPermLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openAvatarCamera() else toast("没有相机权限")
    }

    /**
     * Both callbacks are wrapped in runOnUiThread, so views are touched on the main thread
     * whichever thread UploadHelper calls them from. On error, avatarUrl keeps its previous value.
     */
    private fun uploadAvatar(uri: Uri) {
        toast("上传中...")
        UploadHelper.upload(this, uri,
            onSuccess = { url ->
                runOnUiThread {
                    avatarUrl = url
                    // Hides the add placeholder so the loaded image shows in its place.
                    binding.ivAvatarAdd.visibility = android.view.View.GONE
                    GlideSafe.of(this)
                        .load(ImageUrlHelper.fix(avatarUrl))
                        .into(binding.ivAvatar)
                    toast("上传成功")
                }
            },
            onError = { msg -> runOnUiThread { toast(msg) } }
        )
    }

    /**
     * Setting the text colour marks the field as chosen; doSave treats the placeholder text "请选择"
     * as no education.
     */
    private fun showEducationDialog() {
        AlertDialog.Builder(this)
            .setTitle("选择教育程度")
            .setItems(educationOptions) { _, which ->
                binding.tvEducation.text = educationOptions[which]
                binding.tvEducation.setTextColor(getColor(R.color.dark_brown))
            }
            .show()
    }

    // 编辑模式：回填数据
    private fun loadDetail() {
        // The body is untyped, so its numbers are compared as Double (200.0); a code that arrives
        // as an Int would take the failure branch.
        RetrofitClient.api.masterMemberDetail(editMemberId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // If the body is missing, is not a map or has another code, the screen closes with
                // a message so a blank form is never saved over the member.
                val body = response.body() as? Map<*, *>
                if (body?.get("code") == 200.0) {
                    @Suppress("UNCHECKED_CAST")
                    val data = body["data"] as? Map<String, Any?> ?: return
                    runOnUiThread { fillData(data) }
                } else {
                    runOnUiThread { toast(body?.get("msg")?.toString() ?: "加载失败"); finish() }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}"); finish() }
            }
        })
    }

    /**
     * Missing or mistyped fields become empty strings. gender and isAlive arrive as Double and
     * default to 1 when absent, so only an explicit 2 selects female and only an explicit non-1
     * value shows the death section.
     */
    private fun fillData(d: Map<String, Any?>) {
        binding.etName.setText(d["name"] as? String ?: "")
        binding.etArtName.setText(d["artName"] as? String ?: "")
        val gender = (d["gender"] as? Double)?.toInt() ?: 1
        if (gender == 2) binding.rbFemale.isChecked = true else binding.rbMale.isChecked = true
        val birth = d["birthDate"] as? String ?: ""
        // The darker colour distinguishes a filled date from the placeholder; an empty date leaves
        // the field untouched.
        if (birth.isNotEmpty()) { dvBirth.setValue(birth); binding.tvBirth.setTextColor(getColor(R.color.dark_brown)) }
        val isAlive = (d["isAlive"] as? Double)?.toInt() ?: 1
        if (isAlive == 1) {
            binding.rbAliveYes.isChecked = true
            binding.llDeath.visibility = android.view.View.GONE
        } else {
            binding.rbAliveNo.isChecked = true
            binding.llDeath.visibility = android.view.View.VISIBLE
            val death = d["deathDate"] as? String ?: ""
            if (death.isNotEmpty()) { dvDeath.setValue(death); binding.tvDeath.setTextColor(getColor(R.color.dark_brown)) }
        }
        val education = d["education"] as? String ?: ""
        if (education.isNotEmpty()) { binding.tvEducation.text = education; binding.tvEducation.setTextColor(getColor(R.color.dark_brown)) }
        binding.etCompany.setText(d["company"] as? String ?: "")
        binding.etPosition.setText(d["position"] as? String ?: "")
        binding.etRegion.setText(d["region"] as? String ?: "")
        binding.etIntro.setText(d["intro"] as? String ?: "")
        // Replaced even when empty, so saving keeps the server's avatar unless a new upload
        // changes avatarUrl first.
        avatarUrl = d["avatar"] as? String ?: ""
        if (avatarUrl.isNotEmpty()) {
            binding.ivAvatarAdd.visibility = android.view.View.GONE
            GlideSafe.of(this)
                .load(ImageUrlHelper.fix(avatarUrl))
                .into(binding.ivAvatar)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        pendingAvatarCameraUri = savedInstanceState?.getParcelable("pendingAvatarCameraUri")
        binding = ActivityMasterMemberEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Both date inputs need the inflated binding; doSave later reads their value().
        dvBirth = DateTripleInput.attachTo(binding.tvBirth)
        dvDeath = DateTripleInput.attachTo(binding.tvDeath)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        imagePickerHelper = ImagePickerHelper(this)

        // A missing mode extra falls back to create, and missing ids fall back to 0.
        mode = intent.getStringExtra("mode") ?: "create"
        masterId = intent.getLongExtra("masterId", 0L)
        editMemberId = intent.getLongExtra("memberId", 0L)
        targetMemberId = intent.getLongExtra("targetMemberId", 0L)
        relationType = intent.getStringExtra("relationType") ?: ""

        binding.ivBack.setOnClickListener { finish() }

        // 头像选择
        binding.flAvatar.setOnClickListener { showAvatarPickDialog() }

        // 日期自动格式化
        DateInputFormat.attach(binding.tvBirth)
        DateInputFormat.attach(binding.tvDeath)

        // 是否在世切换
        binding.rgAlive.setOnCheckedChangeListener { _, checkedId ->
            binding.llDeath.visibility = if (checkedId == binding.rbAliveNo.id)
                android.view.View.VISIBLE else android.view.View.GONE
        }

        // 教育程度下拉
        binding.llEducation.setOnClickListener { showEducationDialog() }

        // 祖籍选择
        binding.etRegion.setOnClickListener {
            // The three parts are joined with hyphens, e.g. A, B, C becomes "A-B-C", and the
            // result overwrites any typed region.
            RegionPickerDialog.show(this) { prov, city, district ->
                binding.etRegion.setText("$prov-$city-$district")
            }
        }

        binding.btnSave.setOnClickListener { doSave() }

        // 编辑模式：加载数据
        if (mode == "edit" && editMemberId > 0L) {
            binding.tvTitle.text = "编辑成员"
            loadDetail()
        } else {
            binding.tvTitle.text = "添加成员"
            // 根据关系自动预填性别
            val female = relationType.contains("sister") || relationType == "disciple_female"
            if (female) binding.rbFemale.isChecked = true else binding.rbMale.isChecked = true
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("pendingAvatarCameraUri", pendingAvatarCameraUri)
    }

    private fun doSave() {
        val name = binding.etName.text.toString().trim()
        // The name is the only field checked; the dialog points the user at etName and nothing is
        // sent.
        if (name.isEmpty()) {
            RequiredFieldDialog.show(this,
                listOf(RequiredFieldDialog.Item("姓名", binding.etName)),
                "姓名是必填项，填好就可以保存")
            return
        }
        val artName = binding.etArtName.text.toString().trim()
        // Encodes female as 2 and anything else as 1, matching how fillData decodes gender.
        val gender = if (binding.rgGender.checkedRadioButtonId == binding.rbFemale.id) 2 else 1
        val birthDate = dvBirth.value()
        val isAlive = if (binding.rgAlive.checkedRadioButtonId == binding.rbAliveNo.id) 0 else 1
        // A living member always sends an empty death date, whatever the hidden field holds.
        val deathDate = if (isAlive == 0) dvDeath.value() else ""
        val education = binding.tvEducation.text.toString().let { if (it == "请选择") "" else it }
        val company = binding.etCompany.text.toString().trim()
        val position = binding.etPosition.text.toString().trim()
        val birthRegion = binding.etRegion.text.toString().trim()
        val intro = binding.etIntro.text.toString().trim()
        val userId = session.getUserId()
        // This check runs before the button is disabled, so failing it leaves the form usable.
        if (userId <= 0) { toast("登录状态失效"); return }

        // Blocks duplicate submits; handleResult or onFailure turns the button back on.
        binding.btnSave.isEnabled = false

        if (mode == "edit" && editMemberId > 0L) {
            // 编辑模式
            val body: Map<String, Any> = mapOf(
                "memberId" to editMemberId, "userId" to userId,
                "name" to name, "gender" to gender, "intro" to intro, "avatar" to avatarUrl,
                "artName" to artName, "birthDate" to birthDate, "deathDate" to deathDate,
                "isAlive" to isAlive, "region" to birthRegion,
                "education" to education, "company" to company, "position" to position
            )
            RetrofitClient.api.masterMemberUpdate(body).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    @Suppress("UNCHECKED_CAST")
                    handleResult(response.body() as? Map<String, Any?>, "修改成功")
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    runOnUiThread { binding.btnSave.isEnabled = true; toast("网络错误：${t.message}") }
                }
            })
        } else {
            // 新增模式
            val body = mutableMapOf<String, Any>(
                "masterId" to masterId, "userId" to userId,
                "name" to name, "gender" to gender, "intro" to intro, "avatar" to avatarUrl,
                "artName" to artName, "birthDate" to birthDate, "deathDate" to deathDate,
                "isAlive" to isAlive, "region" to birthRegion,
                "education" to education, "company" to company, "position" to position
            )
            // Relation fields are added only as a pair; if either is missing, the member is
            // created with no link.
            if (targetMemberId > 0L && relationType.isNotEmpty()) {
                body["targetMemberId"] = targetMemberId
                body["relationType"] = relationType
            }
            RetrofitClient.api.masterMemberCreate(body).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    @Suppress("UNCHECKED_CAST")
                    handleResult(response.body() as? Map<String, Any?>, "添加成功")
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    runOnUiThread { binding.btnSave.isEnabled = true; toast("网络错误：${t.message}") }
                }
            })
        }
    }

    /**
     * Always runs on the UI thread and re-enables the button first. Only code 200.0 sets RESULT_OK
     * and closes; a null result (missing or non-map body) shows the server message or "保存失败" and
     * keeps the form open.
     */
    private fun handleResult(result: Map<String, Any?>?, okMsg: String) {
        runOnUiThread {
            binding.btnSave.isEnabled = true
            if (result?.get("code") == 200.0) {
                toast(okMsg); setResult(RESULT_OK); finish()
            } else {
                toast(result?.get("msg")?.toString() ?: "保存失败")
            }
        }
    }

    /**
     * Short toast helper used for every status message in this screen.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
