/*
 * Shows every ancestor figure for the surname passed in the "surname" extra as a four-column grid,
 * and lets a logged-in user add one with an optional uploaded avatar. Each onResume runs loadList,
 * which replaces the adapter contents and then calls appendFamilyAncestors to add display-only
 * entries from the family photo library after the regular ones. A tap on a regular card opens the
 * detail activity, while a photo-library card only opens a preview dialog. The add flow keeps its
 * state in the pending fields: showAddDialog resets them, the gallery or camera launchers feed
 * uploadAvatar, and the stored URL is read when Save runs doCreate.
 */
package com.obdavia.jiapu.ui.home

import com.obdavia.jiapu.network.enqueue
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityAncestorFigureListBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.ImagePickerHelper
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.UploadHelper
import com.obdavia.jiapu.util.WindowInsetsHelper
import com.obdavia.jiapu.util.toIntSafe
import com.obdavia.jiapu.util.toLongSafe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 先祖列表页（某个姓氏的全部先祖）
 *
 * 功能：
 * 1. 网格列表：头像 + 姓名 + 拜 / 献花统计
 * 2. 点击跳转到详情
 */
class AncestorFigureListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAncestorFigureListBinding
    private lateinit var session: SessionManager
    private lateinit var imagePickerHelper: ImagePickerHelper
    private lateinit var adapter: FigureAdapter

    private var surname: String = ""
    /**
     * These pending fields are set by showAddDialog and filled in by uploadAvatar, letting an
     * asynchronous upload result reach the open dialog's preview and its Save action.
     */
    private var pendingAvatarDialog: androidx.appcompat.app.AlertDialog? = null
    private var pendingAvatarImageView: android.widget.ImageView? = null
    private var pendingAvatarUrl: String = ""
    /**
     * Kept before launching the camera because TakePicture reports only a Boolean, so the result
     * callback needs this URI to know which file to upload.
     */
    private var pendingCameraUri: Uri? = null

    /**
     * Launchers are registered as property initializers because registerForActivityResult must be
     * called before the activity reaches STARTED; a cancelled pick returns a null uri and is
     * ignored.
     */
    private val galleryLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> if (uri != null) uploadAvatar(uri) }

    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) pendingCameraUri?.let { uploadAvatar(it) }
    }

    /**
     * Only reached when the permission was missing; on grant it goes on to openCamera, on denial
     * it shows a toast.
     */
    private val cameraPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) openCamera() else toast("没有相机权限")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAncestorFigureListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        session = SessionManager(this)
        imagePickerHelper = ImagePickerHelper(this)
        // A missing extra leaves surname empty, which makes onResume skip loading and leaves the
        // title with just the suffix.
        surname = intent.getStringExtra("surname") ?: ""

        binding.tvTitle.text = "${surname}氏先祖列表"
        binding.ivBack.setOnClickListener { finish() }
        adapter = FigureAdapter { item ->
            if (item.fromFamilyPhoto) {
                showFamilyAncestorPhoto(item)
            } else {
                startActivity(
                    Intent(this, AncestorFigureDetailActivity::class.java)
                        .putExtra("figureId", item.id)
                        .putExtra("surname", surname)
                )
            }
        }
        // 4 列网格
        binding.rvFigures.layoutManager = GridLayoutManager(this, 4)
        // 0 skips the width override in onBindViewHolder, leaving card width to the item layout
        // and the grid spans.
        adapter.itemWidth = 0
        binding.rvFigures.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the bow and flower counts after returning from the
        // detail screen or adding a figure.
        if (surname.isNotEmpty()) loadList()
    }

    private fun loadList() {
        RetrofitClient.api.ancestorFigureList(surname, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val map = response.body() as? Map<*, *>
                // The code is compared with the Double 200.0, so any other value, or a code that
                // is not a Double, falls through silently and leaves the current list and empty
                // hint untouched.
                if (map?.get("code") == 200.0) {
                    // A missing data map returns before the adapter is touched, so photo-library
                    // ancestors are not requested either.
                    val data = map["data"] as? Map<*, *> ?: return
                    val list = (data["list"] as? List<Map<String, Any?>>) ?: emptyList()
                    // submit clears the adapter, so the photo-library entries requested next are
                    // appended after this fresh list.
                    runOnUiThread {
                        adapter.submit(list)
                        binding.llEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                    }
                    // 补充：同姓氏下的族谱照片先祖
                    appendFamilyAncestors()
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                // Only transport failures reach here; a server error code produces no toast.
                runOnUiThread { toast("网络错误：" + t.message) }
            }
        })
    }

    /** 补充显示：来自族谱照片库的同姓氏先祖 */
    private fun appendFamilyAncestors() {
        if (surname.isEmpty()) return
        RetrofitClient.api.photoAncestorsBySurname(surname, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val map = response.body() as? Map<*, *> ?: return
                if (map["code"] != 200.0) return
                val data = map["data"] as? Map<*, *> ?: return
                val list = (data["list"] as? List<Map<String, Any?>>) ?: emptyList()
                // An empty result leaves the empty hint as loadList set it; any appended entry
                // hides it because the grid is no longer empty.
                if (list.isNotEmpty()) {
                    runOnUiThread {
                        adapter.append(list)
                        // 有家族照片时隐藏空提示
                        binding.llEmpty.visibility = View.GONE
                    }
                }
            }
            // Failures are ignored, so the regular list stands on its own.
            override fun onFailure(call: Call<Any>, t: Throwable) { /* 忽略 */ }
        })
    }

    /** 仅展示像：点击家族先祖打开预览对话框（只看图片 + 简介，不能留言/献花） */
    private fun showFamilyAncestorPhoto(item: FigureItem) {
        // Views are built in code, with padding and the fixed image height given in dp and scaled
        // by density. For example, at density 3.0 the 16 dp padding becomes 48 px and the image
        // becomes 960 px tall.
        try {
            val dp = resources.displayMetrics.density
            val container = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                setPadding((16 * dp).toInt(), (16 * dp).toInt(), (16 * dp).toInt(), (8 * dp).toInt())
            }
            val iv = android.widget.ImageView(this).apply {
                scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
                adjustViewBounds = true
            }
            if (item.avatar.isNotEmpty()) {
                // Loaded with the application context, so Glide ties this request to the
                // application lifecycle rather than to the activity.
                Glide.with(applicationContext).load(ImageUrlHelper.fix(item.avatar)).into(iv)
            }
            container.addView(iv, android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                (320 * dp).toInt()
            ))
            if (item.intro.isNotEmpty()) {
                container.addView(android.widget.TextView(this).apply {
                    text = item.intro
                    textSize = 14f
                    // 0xFF5A3E2B exceeds Int.MAX_VALUE and is therefore a Long literal, so toInt()
                    // is needed to pass it as an ARGB color int.
                    setTextColor(0xFF5A3E2B.toInt())
                    setPadding(0, (10 * dp).toInt(), 0, 0)
                })
            }
            android.app.AlertDialog.Builder(this)
                .setTitle(item.name)
                .setView(container)
                .setPositiveButton("关闭", null)
                .show()
        } catch (e: Exception) {
            // Any exception while building or showing the preview becomes a toast instead of a
            // crash.
            toast("打开失败：" + e.message)
        }
    }

    private fun showAddDialog() {
        // Returns early when LoginPrompt.require reports that the user may not proceed.
        if (!LoginPrompt.require(this)) return
        // Cleared so that an avatar uploaded for an earlier dialog is not saved with this one.
        pendingAvatarUrl = ""
        // 使用 dialog_add_figure.xml 布局（头像 + 姓名 + 简介）
        val v = LayoutInflater.from(this).inflate(R.layout.dialog_add_figure, null)
        val flAvatar = v.findViewById<android.widget.FrameLayout>(R.id.fl_avatar)
        val ivAvatar = v.findViewById<android.widget.ImageView>(R.id.iv_avatar)
        val tvAddAvatar = v.findViewById<android.widget.TextView>(R.id.tv_add_avatar)
        val etName = v.findViewById<android.widget.EditText>(R.id.et_name)
        val etIntro = v.findViewById<android.widget.EditText>(R.id.et_intro)
        // Stored so that uploadAvatar can update this dialog's preview once the upload completes.
        pendingAvatarImageView = ivAvatar
        tvAddAvatar.visibility = View.VISIBLE
        ivAvatar.visibility = View.GONE
        // 点击头像 → 选择本地图片 / 拍照
        flAvatar.setOnClickListener { showAvatarPickDialog() }
        val dlg = AlertDialog.Builder(this)
            .setTitle("添加${surname}氏先祖")
            .setView(v)
            .setPositiveButton("保存", null)
            .setNegativeButton("取消", null)
            .create()
        pendingAvatarDialog = dlg
        dlg.setOnShowListener {
            // The Save listener is replaced after show because getButton returns null before then,
            // and a default positive button always dismisses. This way, an empty name keeps the
            // dialog open with a toast.
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = etName.text.toString().trim()
                val intro = etIntro.text.toString().trim()
                if (name.isEmpty()) { toast("请填写姓名"); return@setOnClickListener }
                // pendingAvatarUrl is read at click time, so if no upload has succeeded yet the
                // figure is created with an empty avatar.
                doCreate(name, pendingAvatarUrl, intro, dlg)
            }
        }
        dlg.show()
    }

    private fun doCreate(name: String, avatar: String, intro: String, dlg: AlertDialog) {
        // sortOrder is always sent as 0, and userId comes from the session.
        val body = mapOf<String, Any>(
            "surname" to surname,
            "name" to name,
            "avatar" to avatar,
            "intro" to intro,
            "sortOrder" to 0,
            "userId" to session.userId
        )
        RetrofitClient.api.ancestorFigureCreate(body).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val map = response.body() as? Map<*, *>
                runOnUiThread {
                    // Success dismisses the dialog and reloads the grid so the new figure appears.
                    // Otherwise the server's msg is shown, with a fixed fallback message.
                    if (map?.get("code") == 200.0) {
                        toast("添加成功")
                        dlg.dismiss()
                        loadList()
                    } else {
                        toast(map?.get("msg")?.toString() ?: "添加失败")
                    }
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：" + t.message) }
            }
        })
    }

    // ========== 头像选择 / 上传 ==========
    private fun showAvatarPickDialog() {
        val items = arrayOf("从相册选择", "拍照")
        AlertDialog.Builder(this)
            .setTitle("选择头像")
            .setItems(items) { _, w ->
                when (w) {
                    // Index 0 lets GetContent pick any image MIME type; index 1 goes through the
                    // camera permission check first.
                    0 -> galleryLauncher.launch("image/*")
                    1 -> checkCamera()
                }
            }
            .show()
    }

    private fun checkCamera() {
        // When the permission is already granted the camera opens directly; otherwise the
        // request's answer comes back through cameraPermLauncher.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) openCamera()
        else cameraPermLauncher.launch(Manifest.permission.CAMERA)
    }

    private fun openCamera() {
        try {
            // Failures in creating the target URI or in launching are reported as a toast.
            val uri = imagePickerHelper.createCameraUri()
            pendingCameraUri = uri
            cameraLauncher.launch(uri)
        } catch (e: Exception) {
            toast("打开相机失败：" + e.message)
        }
    }

    private fun uploadAvatar(uri: Uri) {
        toast("上传中...")
        // Both callbacks switch to the UI thread with runOnUiThread before touching views or
        // showing toasts.
        UploadHelper.upload(this, uri,
            { url ->
                runOnUiThread {
                    pendingAvatarUrl = url
                    // 更新 dialog 里的预览 ImageView（使用 dialog_add_figure.xml 的 iv_avatar）
                    val iv = pendingAvatarImageView ?: return@runOnUiThread
                    iv.visibility = View.VISIBLE
                    // The placeholder label is found through the image's parent, which requires
                    // iv_avatar and tv_add_avatar to share a FrameLayout in dialog_add_figure.
                    val parent = iv.parent as? android.widget.FrameLayout
                    parent?.findViewById<android.widget.TextView>(R.id.tv_add_avatar)?.visibility = View.GONE
                    com.obdavia.jiapu.util.GlideSafe.of(this)
                        .load(com.obdavia.jiapu.util.ImageUrlHelper.fix(pendingAvatarUrl))
                        .into(iv)
                    toast("上传成功")
                }
            },
            { msg -> runOnUiThread { toast(msg) } }
        )
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    // ========== Adapter + 数据 ==========
    class FigureAdapter(
        private val onClick: (FigureItem) -> Unit
    ) : RecyclerView.Adapter<FigureAdapter.VH>() {
        /** 每个 item 的固定宽度，0 表示不固定 */
        var itemWidth: Int = 0
        // Backing list in display order: submitted figures first, then any appended photo-library
        // entries.
        private val data = mutableListOf<FigureItem>()

        fun submit(list: List<Map<String, Any?>>) {
            // Replaces everything, so repeated loads do not pile up entries; string fields that
            // are missing or not strings become empty strings.
            data.clear()
            list.forEach { item ->
                data.add(FigureItem(
                    id = item["id"].toLongSafe(),
                    name = item["name"] as? String ?: "",
                    avatar = item["avatar"] as? String ?: "",
                    intro = item["intro"] as? String ?: "",
                    bowCount = item["bowCount"].toIntSafe(),
                    flowerCount = item["flowerCount"].toIntSafe(),
                    commentCount = item["commentCount"].toIntSafe()
                ))
            }
            // A full rebind is used because the whole contents were replaced.
            notifyDataSetChanged()
        }

        /** 追加模式：用于补充显示来自族谱照片库的同姓氏先祖 */
        fun append(list: List<Map<String, Any?>>) {
            val start = data.size
            list.forEach { item ->
                val familyName = item["familyName"] as? String ?: ""
                // With name A and familyName B the card reads "A·《B》"; an empty familyName leaves
                // the raw name unchanged.
                val rawName = item["name"] as? String ?: ""
                // 名前挂上族谱名方便辨认；fromFamilyPhoto=true → 点击只看图片
                val displayName = if (familyName.isNotEmpty()) "$rawName·《$familyName》" else rawName
                // The avatar prefers a non-empty coverUrl, then avatar. The counts are zeroed, so
                // these cards show no stats.
                data.add(FigureItem(
                    id = item["id"].toLongSafe(),
                    name = displayName,
                    avatar = (item["coverUrl"] as? String)?.takeIf { it.isNotEmpty() }
                        ?: (item["avatar"] as? String ?: ""),
                    intro = item["intro"] as? String ?: "",
                    bowCount = 0, flowerCount = 0, commentCount = 0,
                    fromFamilyPhoto = true
                ))
            }
            // Only the new range is notified. For example, 5 existing items plus 3 appended gives
            // notifyItemRangeInserted(5, 3), and nothing is sent for an empty list.
            if (data.size > start) notifyItemRangeInserted(start, data.size - start)
        }

        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_ancestor_figure_card, parent, false)
            return VH(v)
        }
        override fun onBindViewHolder(h: VH, pos: Int) {
            val it = data[pos]
            // itemWidth > 0 时为每个 item 显式设置固定宽度
            if (itemWidth > 0) {
                // When the view has no layout params yet, wrap_content params are created so that
                // the width can be set.
                val lp = h.itemView.layoutParams ?: RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
                lp.width = itemWidth
                h.itemView.layoutParams = lp
            }
            // 头像
            if (it.avatar.isNotEmpty()) {
                Glide.with(h.itemView.context)
                    .load(ImageUrlHelper.fix(it.avatar))
                    // 减小解码像素
                    .override(240, 240)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .into(h.ivAvatar)
            } else {
                // Clearing cancels any request still pending for a recycled view, so an earlier
                // item's image cannot land on a card without an avatar.
                Glide.with(h.itemView.context).clear(h.ivAvatar)
                h.ivAvatar.setImageResource(android.R.drawable.ic_menu_gallery)
            }
            h.tvName.text = it.name
            // 拜 / 花 紧凑显示
            val parts = mutableListOf<String>()
            // Zero counts are left out: bowCount 3 with flowerCount 0 gives only the bow entry,
            // and both zero leave the stats line empty.
            if (it.bowCount > 0) parts.add("🙇${it.bowCount}")
            if (it.flowerCount > 0) parts.add("💐${it.flowerCount}")
            h.tvStats.text = parts.joinToString("  ")
            // The lambda captures the item bound at this position (named it here), so a click
            // reports that item even after scrolling.
            h.itemView.setOnClickListener { _ -> onClick(it) }
        }
        override fun getItemCount() = data.size

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * Views are looked up once per holder and reused across binds.
             */
            val ivAvatar: ImageView = v.findViewById(R.id.iv_avatar)
            val tvName: TextView = v.findViewById(R.id.tv_name)
            val tvStats: TextView = v.findViewById(R.id.tv_stats)
        }
    }

    /**
     * fromFamilyPhoto defaults to false, so only items created by append take the preview path on
     * click.
     */
    data class FigureItem(
        val id: Long,
        val name: String,
        val avatar: String,
        val intro: String,
        val bowCount: Int,
        val flowerCount: Int,
        val commentCount: Int,
        /** 是否来自族谱照片库（仅展示像，不能留言/献花） */
        val fromFamilyPhoto: Boolean = false
    )
}
