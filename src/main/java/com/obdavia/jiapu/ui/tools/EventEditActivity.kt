/*
 * Lets a user create, edit or delete one family event through a form with a title, a date, content
 * and an optional cover image. onCreate reads familyId and eventId from the intent. For an
 * existing event it fetches the detail and fills the form. A cover goes from a pick dialog to the
 * gallery or the camera, with a permission check before the camera, and then to an upload whose
 * returned URL is kept in coverUrl and sent on save. Save and delete both count a response body
 * whose code equals 200.0 as success and then finish the screen.
 */
package com.obdavia.jiapu.ui.tools

import com.obdavia.jiapu.network.enqueue
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityEventEditBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.ImagePickerHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.toLongSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// 大事记添加 / 编辑
// eventId > 0 编辑 / 否则新增
class EventEditActivity : AppCompatActivity() {

    private lateinit var binding: ActivityEventEditBinding
    private lateinit var session: SessionManager
    private lateinit var imagePickerHelper: ImagePickerHelper

    private lateinit var dvDate: com.obdavia.jiapu.util.DateTripleInput
    private var familyId: Long = 0
    private var eventId: Long = 0
    /**
     * Empty means no cover. doSave sends whatever this holds, including the empty string left
     * after the cover is removed.
     */
    private var coverUrl: String = ""
    /**
     * TakePicture reports only a boolean, so the target URI is kept here and written to the saved
     * state. After the activity is recreated, the camera callback can still find the photo.
     */
    private var pendingCoverCameraUri: Uri? = null

    /**
     * The gallery returns null when the user backs out, and then nothing is uploaded.
     */
    private val coverGalleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) uploadCover(uri)
    }
    private val coverCameraLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) pendingCoverCameraUri?.let { uploadCover(it) }
    }
    /**
     * On denial only a message is shown. A grant continues into openCoverCamera just as an
     * already-held permission does.
     */
    private val coverPermLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openCoverCamera() else toast("没有相机权限")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        pendingCoverCameraUri = savedInstanceState?.getParcelable("pendingCoverCameraUri")
        binding = ActivityEventEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        dvDate = com.obdavia.jiapu.util.DateTripleInput.attachTo(binding.tvDate)
        com.obdavia.jiapu.util.WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)
        imagePickerHelper = ImagePickerHelper(this)
        familyId = intent.getLongExtra("familyId", 0L)
        eventId = intent.getLongExtra("eventId", 0L)

        binding.ivBack.setOnClickListener { finish() }

        binding.flCover.setOnClickListener { showCoverPickDialog() }
        // Removing only clears the local URL and swaps the preview back to the add prompt. The
        // change reaches the server only through the next save.
        binding.btnRemoveCover.setOnClickListener {
            coverUrl = ""
            binding.ivCover.visibility = android.view.View.GONE
            binding.btnRemoveCover.visibility = android.view.View.GONE
            binding.tvAdd.visibility = android.view.View.VISIBLE
        }

        // 日期文字颜色设为深棕
        binding.tvDate.setTextColor(getColor(R.color.dark_brown))

        com.obdavia.jiapu.util.DateInputFormat.attach(binding.tvDate)
        binding.btnSave.setOnClickListener { doSave() }

        // The delete button is shown only when editing, so doDelete always has a positive eventId.
        if (eventId > 0) {
            binding.tvTopTitle.text = "编辑大事记"
            binding.btnDelete.visibility = android.view.View.VISIBLE
            binding.btnDelete.setOnClickListener { confirmDelete() }
            loadDetail()
        } else {
            binding.tvTopTitle.text = "添加大事记"
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("pendingCoverCameraUri", pendingCoverCameraUri)
    }

    /**
     * The item index picks the action, so the order of the two labels must match the when branches
     * below.
     */
    private fun showCoverPickDialog() {
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("选择配图")
            .setItems(arrayOf("从相册选择", "拍照")) { _, which ->
                when (which) {
                    0 -> coverGalleryLauncher.launch("image/*")
                    1 -> checkCoverCamera()
                }
            }.show()
    }

    private fun checkCoverCamera() {
        // The system prompt is shown only when CAMERA is not yet granted. Its answer comes back
        // through coverPermLauncher.
        if (androidx.core.content.ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.CAMERA
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            openCoverCamera()
        } else {
            coverPermLauncher.launch(android.Manifest.permission.CAMERA)
        }
    }

    private fun openCoverCamera() {
        try {
            // The URI is stored before launch so the result callback can read it. Any exception
            // from creating the URI or launching is shown as a toast instead of crashing.
            val uri = imagePickerHelper.createCameraUri()
            pendingCoverCameraUri = uri
            coverCameraLauncher.launch(uri)
        } catch (e: Exception) {
            toast("打开相机失败：${e.message}")
        }
    }

    /**
     * Both upload callbacks go through runOnUiThread before touching views or coverUrl. A failed
     * upload leaves the previous cover and preview unchanged.
     */
    private fun uploadCover(uri: Uri) {
        toast("上传中...")
        com.obdavia.jiapu.util.UploadHelper.upload(
            this, uri,
            { url ->
                runOnUiThread {
                    coverUrl = url
                    binding.tvAdd.visibility = android.view.View.GONE
                    binding.ivCover.visibility = android.view.View.VISIBLE
                    binding.btnRemoveCover.visibility = android.view.View.VISIBLE
                    com.obdavia.jiapu.util.GlideSafe.of(this).load(com.obdavia.jiapu.util.ImageUrlHelper.fix(coverUrl)).into(binding.ivCover)
                    toast("上传成功")
                }
            },
            { msg -> runOnUiThread { toast(msg) } }
        )
    }

    private fun loadDetail() {
        RetrofitClient.api.eventDetail(eventId, session.userId)
            .enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    val body = response.body()
                    // The code is compared with the Double 200.0, so an Int 200 in the map would
                    // not match. A null body, for example after an HTTP error, also takes the
                    // failure path.
                    if (body == null || body["code"] != 200.0) {
                        failLoad(body?.get("msg")?.toString() ?: "加载失败"); return
                    }
                    // A missing or non-map data field is treated like any other load failure.
                    val d = body["data"] as? Map<*, *> ?: run { failLoad("加载失败"); return }
                    @Suppress("UNCHECKED_CAST")
                    val mapData = d as Map<String, Any>
                    runOnUiThread { fillData(mapData) }
                }
                // A failed detail load shows a message and closes the screen, so a blank form is
                // never saved over the event.
                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                    failLoad("网络错误：${t.message}")
                }
            })
    }

    /**
     * Shows the message and then closes the screen, so the form can only be reached with loaded
     * data.
     */
    private fun failLoad(msg: String) = runOnUiThread { toast(msg); finish() }

    private fun fillData(d: Map<String, Any>) {
        // The event's own familyId replaces the intent extra, so a later save sends the family
        // stored with the event.
        familyId = toLongSafe(d["familyId"])
        binding.etTitle.setText((d["title"] as? String) ?: "")
        val ds = (d["eventDate"] as? String) ?: ""
        // An empty date leaves the date input as it was.
        if (ds.isNotEmpty()) {
                    dvDate.setValue(ds)
                    binding.tvDate.setTextColor(getColor(R.color.dark_brown))
                }
        binding.etContent.setText((d["content"] as? String) ?: "")
        coverUrl = (d["coverUrl"] as? String) ?: ""
        if (coverUrl.isNotEmpty()) {
                    binding.tvAdd.visibility = android.view.View.GONE
                    binding.ivCover.visibility = android.view.View.VISIBLE
                    binding.btnRemoveCover.visibility = android.view.View.VISIBLE
                    com.obdavia.jiapu.util.GlideSafe.of(this).load(com.obdavia.jiapu.util.ImageUrlHelper.fix(coverUrl)).into(binding.ivCover)
        }
    }

    /**
     * The title is the only required field, and date and content may be empty. For example, a
     * title of three spaces trims to "" and stops here with a prompt.
     */
    private fun doSave() {
        val etTitle = binding.etTitle.text.toString().trim()
        val etDate = dvDate.value()
        val etContent = binding.etContent.text.toString().trim()
        if (etTitle.isEmpty()) { toast("请填写标题"); return }
        // Disabling the button blocks a second submission until either callback re-enables it.
        binding.btnSave.isEnabled = false
        val form = mutableMapOf<String, Any>(
            "familyId" to familyId,
            "userId" to session.userId,
            "title" to etTitle,
            "eventDate" to etDate,
            "content" to etContent,
            "coverUrl" to coverUrl
        )
        // With eventId 42 the form gains id=42 and goes to eventUpdate. With 0 it has no id and
        // goes to eventCreate.
        val call = if (eventId > 0) {
            form["id"] = eventId
            RetrofitClient.api.eventUpdate(form)
        } else {
            RetrofitClient.api.eventCreate(form)
        }
        call.enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                binding.btnSave.isEnabled = true
                val b = response.body()
                runOnUiThread {
                    if (b != null && b["code"] == 200.0) {
                        toast(if (eventId > 0) "修改成功" else "添加成功")
                        setResult(RESULT_OK); finish()
                    } else {
                        // The server's msg is shown when present, otherwise a generic save failure
                        // message. The screen stays open so the user can retry.
                        val msg = b?.get("msg")?.toString() ?: "保存失败"
                        toast(msg)
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                binding.btnSave.isEnabled = true
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun confirmDelete() {
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("删除大事记")
            .setMessage("确定删除这条大事记吗？")
            .setPositiveButton("删除") { _, _ -> doDelete() }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * On success the screen finishes with result code 0, the value of RESULT_CANCELED, not the
     * RESULT_OK that a save returns.
     */
    private fun doDelete() {
        RetrofitClient.api.eventDelete(eventId, session.userId)
            .enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    val b = response.body()
                    runOnUiThread {
                        if (b != null && b["code"] == 200.0) {
                            toast("已删除"); setResult(0); finish()
                        } else {
                            val msg = b?.get("msg")?.toString() ?: "删除失败"
                            toast(msg)
                        }
                    }
                }
                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                    runOnUiThread { toast("网络错误：${t.message}") }
                }
            })
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
