/*
 * Lets the user create a new record or edit an existing one, where edit mode is chosen by a
 * positive "masterId" extra in the launching intent. In edit mode the Save button stays disabled
 * until loadDetail fetches the record and fillData copies it into the form. A cover image comes
 * from the gallery or the camera, is uploaded through UploadHelper, and the returned URL is kept
 * in coverUrl. The intro text is kept in introText through a dialog. doSave validates the form,
 * posts everything as one map to masterSave, and closes with RESULT_OK on success. The camera
 * output Uri is written to the saved state so it survives recreation while the camera is open.
 */
package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityMasterEditBinding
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
 * 师承谱编辑页（新建/编辑）
 */
class MasterEditActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMasterEditBinding
    private lateinit var session: SessionManager
    private lateinit var imagePickerHelper: ImagePickerHelper
    /**
     * Empty until a cover upload succeeds or fillData loads one; doSave sends it as is, so a
     * record saved without a cover carries an empty string.
     */
    private var coverUrl = ""
    /**
     * Zero means a new record and a positive value means edit mode; it also gates the committee
     * screen and is sent as "id" in the save body.
     */
    private var editId = 0L
    /**
     * Held here rather than in a form field because the intro is edited in a dialog; doSave reads
     * this value, not the preview text.
     */
    private var introText = ""
    /**
     * Set just before the camera launches and read back in the TakePicture callback, since that
     * contract reports only success, not the Uri.
     */
    private var pendingCoverCameraUri: android.net.Uri? = null

    /**
     * GetContent hands back null when the user backs out, so cancelling uploads nothing.
     */
    private val coverGalleryLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.GetContent()
    ) { uri -> if (uri != null) uploadCover(uri) }

    private val coverCameraLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            // The Uri is null if the camera was never opened from this screen; it survives
            // recreation through the saved state. When null, nothing is uploaded.
            val uri = pendingCoverCameraUri
            if (uri != null) {
                uploadCover(uri)
            }
        }
    }

    /**
     * The result callback is empty; the committee screen is started through this launcher but its
     * result is ignored here.
     */
    private val committeeLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { }

    /**
     * Reached only when checkCoverCamera found the camera permission missing; granting it goes
     * straight on to open the camera.
     */
    private val coverPermLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) openCoverCamera()
        else Toast.makeText(this, "没有相机权限", Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMasterEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        imagePickerHelper = ImagePickerHelper(this)
        // Restored in onCreate so the Uri is already set when a camera result is delivered to a
        // recreated activity.
        @Suppress("DEPRECATION")
        pendingCoverCameraUri = savedInstanceState?.getParcelable("pendingCoverCameraUri")
        // The extra defaults to 0 when absent, which selects new-record mode.
        editId = intent.getLongExtra("masterId", 0L)

        binding.ivBack.setOnClickListener { finish() }
        binding.flCover.setOnClickListener { showCoverPickDialog() }
        binding.btnSave.setOnClickListener { doSave() }

        // 行业点击弹出单选选择框
        binding.tvIndustry.setOnClickListener { showIndustryDialog() }

        // 区域点击弹出省市区选择弹框
        binding.etRegion.setOnClickListener {
            // The three picked parts are joined with hyphens, e.g. 广东省, 深圳市, 南山区 becomes
            // "广东省-深圳市-南山区".
            RegionPickerDialog.show(this) { province, city, area ->
                binding.etRegion.setText("$province-$city-$area")
            }
        }

        // 编委会行点击跳转
        binding.llCommittee.setOnClickListener {
            // A committee needs a saved record id, so a new record must be saved first.
            if (editId > 0) {
                val intent = Intent(this, MasterCommitteeActivity::class.java)
                intent.putExtra("masterId", editId)
                committeeLauncher.launch(intent)
            } else {
                Toast.makeText(this, "请先保存师承谱基本信息，再组建编委会", Toast.LENGTH_SHORT).show()
            }
        }

        // 收谱简介行点击
        binding.llIntro.setOnClickListener { showIntroDialog() }

        // Only edit mode fetches existing data, and loadDetail keeps Save disabled until that data
        // arrives.
        if (editId > 0) {
            binding.tvTitle.text = "修改师承谱"
            loadDetail()
        } else {
            binding.tvTitle.text = "新建师承谱"
        }
    }

    // 行业选择弹框（枚举 + 自定义）
    private val industryOptions = arrayOf("学术", "武术", "中医", "戏曲", "书法", "绘画", "手工艺", "烹饪")
    /**
     * Appended as the last list item; choosing it opens the free-text dialog instead of setting a
     * value.
     */
    private val INDUSTRY_CUSTOM = "自定义…"

    /**
     * The placeholder text counts as empty, and a current value outside the fixed options is
     * re-offered as its own item. For example, with "茶艺" set, the list is the 8 options, then
     * "茶艺", then "自定义…", for 10 items, and choosing "自定义…" pre-fills "茶艺".
     */
    private fun showIndustryDialog() {
        val prev = binding.tvIndustry.text.toString().let { if (it == "请选择行业") "" else it }
        val hasPrevCustom = prev.isNotEmpty() && !industryOptions.contains(prev)
        val items = mutableListOf<String>().apply {
            addAll(industryOptions)
            if (hasPrevCustom) add(prev)
            add(INDUSTRY_CUSTOM)
        }
        AlertDialog.Builder(this)
            .setTitle("选择行业")
            .setItems(items.toTypedArray()) { _, which ->
                val picked = items[which]
                if (picked == INDUSTRY_CUSTOM) {
                    showCustomIndustryDialog(if (hasPrevCustom) prev else "")
                } else {
                    setIndustry(picked)
                }
            }
            .show()
    }

    private fun showCustomIndustryDialog(def: String) {
        val container = android.widget.FrameLayout(this)
        // 16dp converted to pixels, e.g. 32px at a density of 2.0.
        val pad = (16 * resources.displayMetrics.density).toInt()
        container.setPadding(pad, pad, pad, pad)
        val input = android.widget.EditText(this).apply {
            hint = ""; setText(def); setTextSize(14.5f); setSingleLine(true); setPadding(pad, pad, pad, pad)
        }
        container.addView(input)
        AlertDialog.Builder(this)
            .setTitle("自定义行业")
            .setView(container)
            .setPositiveButton("确定") { _, _ ->
                val v = input.text.toString().trim()
                // Input is trimmed, empty input is rejected, and longer names are cut to their
                // first 20 characters.
                if (v.isEmpty()) toast("行业名称不能为空") else setIndustry(v.take(20))
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The colour change moves the label out of its placeholder look; fillData applies the same
     * styling directly.
     */
    private fun setIndustry(value: String) {
        binding.tvIndustry.setText(value)
        binding.tvIndustry.setTextColor(getColor(R.color.dark_brown))
    }

    // 收谱简介输入弹框
    private fun showIntroDialog() {
        // Pre-filled with the current introText; only the positive button writes back, so
        // cancelling keeps the previous text.
        val input = EditText(this).apply {
            hint = "请输入师承谱简介"
            setText(introText)
            minLines = 6
            gravity = Gravity.TOP or Gravity.START
        }
        val container = android.widget.FrameLayout(this).apply {
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            addView(input)
        }
        AlertDialog.Builder(this)
            .setTitle("师承谱简介")
            .setView(container)
            .setPositiveButton("保存") { _, _ ->
                introText = input.text.toString().trim()
                binding.tvIntroPreview.text = introText
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showCoverPickDialog() {
        val options = arrayOf("从相册选择", "拍照")
        AlertDialog.Builder(this)
            .setTitle("选择封面")
            .setItems(options) { _, which ->
                when (which) {
                    // The indexes follow the order of the options array: 0 is the gallery and 1 is
                    // the camera.
                    0 -> coverGalleryLauncher.launch("image/*")
                    1 -> checkCoverCamera()
                }
            }
            .show()
    }

    private fun checkCoverCamera() {
        // If the permission is already held, the camera opens at once; otherwise the request
        // result continues in coverPermLauncher.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) openCoverCamera()
        else coverPermLauncher.launch(android.Manifest.permission.CAMERA)
    }

    /**
     * Any exception while creating the Uri or launching is shown as a toast. The Uri is stored
     * before launch so the result callback can find it.
     */
    private fun openCoverCamera() {
        try {
            // 使用 ImagePickerHelper.createCameraUri() 统一创建 Uri
            val uri = imagePickerHelper.createCameraUri()
            pendingCoverCameraUri = uri
            coverCameraLauncher.launch(uri)
        } catch (e: Exception) {
            Toast.makeText(this, "打开相机失败：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Both callbacks switch to the UI thread before touching views. coverUrl keeps the URL as
     * returned, and ImageUrlHelper.fix is applied only for display.
     */
    private fun uploadCover(uri: android.net.Uri) {
        Toast.makeText(this, "上传中...", Toast.LENGTH_SHORT).show()
        UploadHelper.upload(this, uri,
            { url -> runOnUiThread {
            coverUrl = url
            binding.ivAdd.visibility = View.GONE
            binding.ivCover.visibility = View.VISIBLE
            GlideSafe.of(this).load(ImageUrlHelper.fix(coverUrl)).into(binding.ivCover)
            Toast.makeText(this, "上传成功", Toast.LENGTH_SHORT).show()
        } },
            { msg -> runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() } }
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with the restore in onCreate under the same key.
        outState.putParcelable("pendingCoverCameraUri", pendingCoverCameraUri)
    }

    /**
     * Save starts disabled so the form cannot be submitted before the record's data has arrived.
     * If loading fails, it stays disabled and only a toast is shown.
     */
    private fun loadDetail() {
        binding.btnSave.isEnabled = false
        RetrofitClient.api.masterDetail(editId, session.userId).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                val d = response.body()
                @Suppress("UNCHECKED_CAST")
                val m = if ((d?.get("code") as? Double) == 200.0) d["data"] as? Map<String, Any?> else null
                runOnUiThread {
                    if (m != null) {
                        fillData(m)
                        binding.btnSave.isEnabled = true
                    } else toast(d?.get("msg")?.toString() ?: "加载失败")
                }
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Missing or wrongly typed values fall back to an empty string, false, 0 or 1. Numbers arrive
     * as Double and are narrowed, so a generation of 3.0 shows "3", and 0 or a missing value
     * leaves the field empty.
     */
    private fun fillData(d: Map<String, Any?>) {
        binding.etName.setText(d["name"] as? String ?: "")
        // 行业
        val ind = d["industry"] as? String ?: ""
        // An empty industry leaves the placeholder label and colour untouched.
        if (ind.isNotEmpty()) {
            binding.tvIndustry.setText(ind)
            binding.tvIndustry.setTextColor(getColor(R.color.dark_brown))
        }
        binding.etBranch.setText(d["branch"] as? String ?: "")
        binding.etRegion.setText(d["region"] as? String ?: "")
        // 收谱简介：保存到 introText，显示到 tvIntroPreview
        introText = d["intro"] as? String ?: ""
        if (introText.isNotEmpty()) { binding.tvIntroPreview.text = introText }
        binding.etFirstName.setText(d["firstPersonName"] as? String ?: "")
        val isSelf = d["isSelf"] as? Boolean ?: false
        if (isSelf) binding.rbIsSelfYes.isChecked = true else binding.rbIsSelfNo.isChecked = true
        val gen = (d["generation"] as? Double)?.toInt() ?: 0
        binding.etGeneration.setText(if (gen > 0) gen.toString() else "")
        val gender = (d["gender"] as? Double)?.toInt() ?: 1
        // Only the value 2 selects female; any other value, including the default 1, selects male.
        if (gender == 2) binding.rbFemale.isChecked = true else binding.rbMale.isChecked = true
        coverUrl = d["coverUrl"] as? String ?: ""
        if (coverUrl.isNotEmpty()) {
            binding.ivAdd.visibility = View.GONE
            binding.ivCover.visibility = View.VISIBLE
            GlideSafe.of(this).load(ImageUrlHelper.fix(coverUrl)).into(binding.ivCover)
        }
    }

    /**
     * The checks run in order and the first failure shows a toast and returns. Generation must
     * parse as an Int above zero, so "0", "-1" and "abc" are all rejected.
     */
    private fun doSave() {
        val name = binding.etName.text.toString().trim()
        var industry = binding.tvIndustry.text.toString().let { if (it == "请选择行业") "" else it }
        val branch = binding.etBranch.text.toString().trim()
        val region = binding.etRegion.text.toString().trim()
        val firstName = binding.etFirstName.text.toString().trim()
        val genStr = binding.etGeneration.text.toString().trim()
        if (name.isEmpty()) { toast("请填写修谱名称"); return }
        if (industry.isEmpty()) { toast("请选择行业"); return }
        if (firstName.isEmpty()) { toast("请填写入谱第一位"); return }
        if (genStr.isEmpty()) { toast("请填写第几代"); return }
        val gen = genStr.toIntOrNull()
        if (gen == null || gen <= 0) { toast("第几代必须是正整数"); return }
        val isSelf = binding.rgIsSelf.checkedRadioButtonId == binding.rbIsSelfYes.id
        val gender = if (binding.rgGender.checkedRadioButtonId == binding.rbFemale.id) 2 else 1
        // Disabled before the request to block a second submit, and re-enabled in both callbacks.
        binding.btnSave.isEnabled = false
        // With editId 0, the body's "id" is 0, which marks a new record.
        val body = mutableMapOf<String, Any>(
            "id" to editId, "userId" to session.userId,
            "name" to name, "coverUrl" to coverUrl,
            "industry" to industry, "branch" to branch, "region" to region, "intro" to introText,
            "firstPersonName" to firstName, "isSelf" to isSelf, "generation" to gen, "gender" to gender
        )
        RetrofitClient.api.masterSave(body).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                binding.btnSave.isEnabled = true
                val d = response.body()
                runOnUiThread {
                    // On success the screen finishes with RESULT_OK so the caller can tell the
                    // record changed; on failure it stays open with the server's message or a
                    // default one.
                    if ((d?.get("code") as? Double) == 200.0) {
                        toast(if (editId > 0) "修改成功" else "创建成功")
                        setResult(RESULT_OK); finish()
                    } else toast(d?.get("msg")?.toString() ?: "保存失败")
                }
            }
            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                binding.btnSave.isEnabled = true
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    /**
     * Short toast helper used for validation and network messages.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
