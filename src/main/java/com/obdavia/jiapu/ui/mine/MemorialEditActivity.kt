/*
 * Add or edit screen for a memorial record: a name, an intro, birth and memorial dates, one cover
 * image and up to nine photos. Cover and photos each have a gallery launcher, a camera launcher
 * and a camera permission launcher. Every picked image goes through UploadHelper, and the server
 * URL it returns is stored in coverUrl or photoUrls. A positive memorialId extra makes loadDetail
 * fetch the record and fillData fill the form; without it the form starts empty. doSave posts
 * every field in one map and closes the screen with RESULT_OK when the reply code is 200.
 */
package com.obdavia.jiapu.ui.mine

import com.obdavia.jiapu.network.enqueue
import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.Toast
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityMemorialEditBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.DateInputFormat
import com.obdavia.jiapu.util.DateTripleInput
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImagePickerHelper
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.UploadHelper
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MemorialEditActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMemorialEditBinding
    private lateinit var session: SessionManager
    /**
     * Zero means a new record and any positive value means editing. It is sent as "id" when
     * saving, so a new record goes out with id 0.
     */
    private var editId = 0L
    /**
     * Holds the uploaded server URL, not the local Uri. Empty means no cover, and it is sent that
     * way on save.
     */
    private var coverUrl = ""
    /**
     * Server URLs in display order. renderPhotos only offers the add tile below nine, and
     * uploadPhoto only appends below nine.
     */
    private val photoUrls = mutableListOf<String>()

    private lateinit var imagePickerHelper: ImagePickerHelper

    // 封面相册/相机
    private val coverGalleryLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) uploadCover(uri)
    }

    /**
     * TakePicture reports only a boolean, so the Uri the camera writes to is kept here until the
     * callback reads it back.
     */
    private var pendingCoverCameraUri: Uri? = null
    private val coverCameraLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) {
            val uri = pendingCoverCameraUri
            if (uri != null) uploadCover(uri)
        }
    }

    /**
     * The camera opens only after the user grants permission. A denial shows a toast and nothing
     * else.
     */
    private val coverPermLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openCoverCamera()
        else Toast.makeText(this, "没有相机权限", Toast.LENGTH_SHORT).show()
    }

    // 照片相册/相机
    private val photoGalleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) uploadPhoto(uri)
    }

    private var pendingPhotoCameraUri: Uri? = null
    private val photoCameraLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) {
            val uri = pendingPhotoCameraUri
            if (uri != null) uploadPhoto(uri)
        }
    }

    private val photoPermLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openPhotoCamera()
        else Toast.makeText(this, "没有相机权限", Toast.LENGTH_SHORT).show()
    }

    /**
     * Created in onCreate. fillData writes loaded dates into them and doSave reads the values back
     * out.
     */
    private lateinit var dvBirth: DateTripleInput
    private lateinit var dvMemorial: DateTripleInput

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The camera app may run while this activity is recreated, so the pending Uris come back
        // from the saved state before any launcher result arrives.
        pendingCoverCameraUri = savedInstanceState?.getParcelable("pendingCoverCameraUri")
        pendingPhotoCameraUri = savedInstanceState?.getParcelable("pendingPhotoCameraUri")
        binding = ActivityMemorialEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        dvBirth = DateTripleInput.attachTo(binding.tvBirth, borderless = true)
        dvMemorial = DateTripleInput.attachTo(binding.tvMemorial, borderless = true)
        WindowInsetsHelper.apply(binding.root)

        session = SessionManager(this)
        imagePickerHelper = ImagePickerHelper(this)
        // The default is 0 when no extra is passed, which selects add mode.
        editId = intent.getLongExtra("memorialId", 0)

        binding.ivBack.setOnClickListener { finish() }
        binding.flCover.setOnClickListener { showCoverPickDialog() }
        binding.btnSave.setOnClickListener { doSave() }

        // The extra formatter is attached to the birth field only.
        DateInputFormat.attach(binding.tvBirth)
        binding.etIntro.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Shows the current length against 500, for example "42/500". A null Editable
                // counts as 0. The watcher only displays the limit and does not enforce it.
                binding.tvCounter.text = "${s?.length ?: 0}/500"
            }
        })

        // In edit mode the empty grid with its add tile is shown first. fillData re-renders it
        // once the detail arrives.
        if (editId > 0) {
            binding.tvTitle.text = "编辑"
            loadDetail()
        } else {
            binding.tvTitle.text = "添加"
        }
        renderPhotos()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with the restore in onCreate, so a photo taken during recreation can still be
        // uploaded.
        outState.putParcelable("pendingCoverCameraUri", pendingCoverCameraUri)
        outState.putParcelable("pendingPhotoCameraUri", pendingPhotoCameraUri)
    }

    // ====== 封面选择（相册/拍照）======
    private fun showCoverPickDialog() {
        AlertDialog.Builder(this)
            .setTitle("选择封面")
            .setItems(arrayOf("从相册选择", "拍照")) { _, which ->
                when (which) {
                    // Index 0 is the gallery and index 1 is the camera, matching the order of the
                    // items array.
                    0 -> coverGalleryLauncher.launch("image/*")
                    1 -> checkCoverCamera()
                }
            }
            .show()
    }

    private fun checkCoverCamera() {
        // If permission is already granted, the request dialog is skipped.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) openCoverCamera()
        else coverPermLauncher.launch(Manifest.permission.CAMERA)
    }

    private fun openCoverCamera() {
        try {
            // If createCameraUri throws, the pending Uri stays unchanged and the camera is not
            // launched.
            val uri = imagePickerHelper.createCameraUri()
            pendingCoverCameraUri = uri
            coverCameraLauncher.launch(uri)
        } catch (e: Exception) {
            Toast.makeText(this, "打开相机失败：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun uploadCover(uri: Uri) {
        // The upload callbacks may arrive off the main thread, so both hop onto it before touching
        // views.
        Toast.makeText(this, "上传中...", Toast.LENGTH_SHORT).show()
        UploadHelper.upload(this, uri,
            onSuccess = { url ->
                runOnUiThread {
                    // A new upload replaces any earlier cover URL. Only the latest one is saved.
                    coverUrl = url
                    binding.ivAdd.visibility = View.GONE
                    binding.ivCover.visibility = View.VISIBLE
                    GlideSafe.of(this).load(ImageUrlHelper.fix(coverUrl)).into(binding.ivCover)
                    Toast.makeText(this, "上传成功", Toast.LENGTH_SHORT).show()
                }
            },
            onError = { msg ->
                runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
            }
        )
    }

    private fun renderPhotos() {
        binding.glPhotos.removeAllViews()
        // Tile size is the screen width minus 92dp, split into three. For example, 1080px at
        // density 3 gives (1080 − 276) / 3 = 268px per tile.
        val density = resources.displayMetrics.density
        val screenWidth = resources.displayMetrics.widthPixels
        val totalPadding = (32 + 60).toFloat() * density
        val itemSize = ((screenWidth - totalPadding) / 3).toInt()

        for (photoUrl in photoUrls) {
            val itemView = layoutInflater.inflate(R.layout.item_image_pick, binding.glPhotos, false)
            val lp = GridLayout.LayoutParams().apply {
                width = itemSize
                height = itemSize
                // Each tile also gets a 3dp margin on every side.
                setMargins((3 * density).toInt(), (3 * density).toInt(), (3 * density).toInt(), (3 * density).toInt())
            }
            itemView.layoutParams = lp
            GlideSafe.of(this).load(ImageUrlHelper.fix(photoUrl))
                .placeholder(android.R.drawable.ic_menu_gallery)
                .into(itemView.findViewById<ImageView>(R.id.iv_image))
            // Removes the first entry equal to this URL, then rebuilds the whole grid.
            itemView.findViewById<ImageView>(R.id.btn_delete).setOnClickListener {
                photoUrls.remove(photoUrl)
                renderPhotos()
            }
            binding.glPhotos.addView(itemView)
        }
        // At nine photos the add tile is omitted, which stops further picks from the grid.
        if (photoUrls.size < 9) {
            val addView = layoutInflater.inflate(R.layout.item_image_add, binding.glPhotos, false)
            val lp = GridLayout.LayoutParams().apply {
                width = itemSize
                height = itemSize
                setMargins((3 * density).toInt(), (3 * density).toInt(), (3 * density).toInt(), (3 * density).toInt())
            }
            addView.layoutParams = lp
            addView.setOnClickListener { showPhotoPickDialog() }
            binding.glPhotos.addView(addView)
        }
    }

    // ====== 添加照片（相册/拍照）======
    private fun showPhotoPickDialog() {
        AlertDialog.Builder(this)
            .setTitle("添加照片")
            .setItems(arrayOf("从相册选择", "拍照")) { _, which ->
                when (which) {
                    0 -> photoGalleryLauncher.launch("image/*")
                    1 -> checkPhotoCamera()
                }
            }
            .show()
    }

    private fun checkPhotoCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) openPhotoCamera()
        else photoPermLauncher.launch(Manifest.permission.CAMERA)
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
                    // Checked again because several uploads can be in flight. A result that
                    // arrives after the list is full is dropped, but the success toast still
                    // shows.
                    if (photoUrls.size < 9) photoUrls.add(url)
                    renderPhotos()
                    Toast.makeText(this, "上传成功", Toast.LENGTH_SHORT).show()
                }
            },
            onError = { msg ->
                runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
            }
        )
    }

    // ====== 加载详情 ======
    private fun loadDetail() {
        // The body is read as generic maps. The code is compared to the Double 200.0, so a numeric
        // code matches only when it arrives as a Double.
        RetrofitClient.api.memorialDetail(editId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // A null or non-map body, a code other than 200, missing data and a network
                // failure below all show a message and close the screen.
                val body = response.body() as? Map<*, *>
                if (body != null && body["code"] == 200.0) {
                    // The cast to Map<String, Any> is unchecked. It only confirms that data is a
                    // map.
                    val d = body["data"] as? Map<String, Any>
                    if (d != null) { runOnUiThread { fillData(d) }; return }
                }
                runOnUiThread { onDetailLoadFailed() }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { onDetailLoadFailed() }
            }
        })
    }

    /**
     * Editing needs the loaded record, so any load failure leaves the screen.
     */
    private fun onDetailLoadFailed() {
        Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun fillData(d: Map<String, Any>) {
        // Missing or non-string values become empty text.
        binding.etName.setText(d["name"] as? String ?: "")
        binding.etIntro.setText(d["intro"] as? String ?: "")
        val bd = d["birthDate"] as? String ?: ""
        // Only the birth field changes text colour when a date is loaded.
        if (bd.isNotEmpty()) { dvBirth.setValue(bd); binding.tvBirth.setTextColor(getColor(R.color.dark_brown)) }
        val md = d["memorialDate"] as? String ?: ""
        if (md.isNotEmpty()) { dvMemorial.setValue(md) }

        // An empty URL leaves the add placeholder visible and the cover hidden.
        coverUrl = d["coverUrl"] as? String ?: ""
        if (coverUrl.isNotEmpty()) {
            binding.ivAdd.visibility = View.GONE
            binding.ivCover.visibility = View.VISIBLE
            GlideSafe.of(this).load(ImageUrlHelper.fix(coverUrl)).into(binding.ivCover)
        }

        photoUrls.clear()
        // A missing or non-list value gives no photos. The loaded list is not trimmed to nine, so
        // a longer list renders in full without an add tile.
        photoUrls.addAll(d["photos"] as? List<String> ?: emptyList())
        renderPhotos()
    }

    // ====== 保存 ======
    private fun doSave() {
        // The name is trimmed, and a blank name stops the save before any request is sent.
        val name = binding.etName.text.toString().trim()
        if (name.isEmpty()) { Toast.makeText(this, "请填写称呼", Toast.LENGTH_SHORT).show(); return }

        val birth = dvBirth.value()
        val memorialDate = dvMemorial.value()
        val intro = binding.etIntro.text.toString().trim()

        // Disabled to block repeat submits while the request runs. Both callbacks enable it again.
        binding.btnSave.isEnabled = false
        // The live photoUrls list goes into the request map as is.
        val data = mutableMapOf<String, Any>(
            "id" to editId,
            "userId" to session.userId,
            "name" to name,
            "birthDate" to birth,
            "memorialDate" to memorialDate,
            "coverUrl" to coverUrl,
            "intro" to intro,
            "photos" to photoUrls
        )

        RetrofitClient.api.memorialSave(data).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                binding.btnSave.isEnabled = true
                val body = response.body() as? Map<*, *>
                runOnUiThread {
                    // On success the caller receives RESULT_OK. Otherwise the server's msg is
                    // shown, or a generic message when there is no body or no msg.
                    if (body != null && body["code"] == 200.0) {
                        Toast.makeText(this@MemorialEditActivity, "保存成功", Toast.LENGTH_SHORT).show()
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        Toast.makeText(this@MemorialEditActivity, body?.get("msg")?.toString() ?: "保存失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                binding.btnSave.isEnabled = true
                // Transport failures show the throwable's message, and the user stays on the form
                // to retry.
                runOnUiThread { Toast.makeText(this@MemorialEditActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
            }
        })
    }
}
