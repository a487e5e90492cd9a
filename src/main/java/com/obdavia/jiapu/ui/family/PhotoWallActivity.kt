/*
 * Shows a family's photos by category, with one tab for each entry in categories, and lets
 * committee members add, edit or delete them. onCreate builds the tabs and calls switchTab, which
 * records currentCategory and calls loadList. When the reply arrives, loadList stores the
 * permission flags and hands the items to render, which picks a one-card or grid layout. The add
 * and edit screens return through addLauncher, and a successful delete calls loadList again, so
 * the visible list is always refetched from the server rather than patched in place. A separate
 * surname request fills familySurname, and updateSectionTitle uses it in the section heading.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityPhotoWallBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PhotoWallActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other member touches a view, so every method below assumes
     * it is set.
     */
    private lateinit var binding: ActivityPhotoWallBinding
    private lateinit var session: SessionManager
    /**
     * Read from the launching intent; 0 when the extra is absent, in which case loadFamilySurname
     * returns early.
     */
    private var familyId: Long = 0

    /**
     * id is the category number sent to the server and stored in each tab's tag; tab is the tab
     * text and section is the heading segment.
     */
    private data class PhotoCategory(val id: Int, val tab: String, val section: String)

    private val categories = listOf(
        PhotoCategory(1, "族徽图", "族徽图"),
        PhotoCategory(2, "编委会合影", "编委会合影"),
        PhotoCategory(3, "源考图", "源考"),
        PhotoCategory(4, "先祖图", "先祖"),
        PhotoCategory(5, "墓碑祠堂图", "墓碑祠堂"),
        PhotoCategory(6, "其他图片", "其他")
    )

    /**
     * Holds a category id from 1 to 6; async replies compare against it to drop answers for a tab
     * the user has already left.
     */
    private var currentCategory = 1
    /**
     * Stays empty until the surname reply arrives; updateSectionTitle then adds no surname prefix.
     */
    private var familySurname: String = ""
    private var isCommittee = false
    private var canAdd = false
    private var singleLimit = false   // 该分类只允许1张
    private var hasPhotos = false     // 当前分类是否已有照片（决定section显示）

    /**
     * Registered as a property initializer so it exists before the activity starts; a RESULT_OK
     * from the add or edit screen refetches the current category.
     */
    private val addLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            loadList()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPhotoWallBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // 单图模式：隐藏分类tab，直接用指定标题
        val singleMode = intent.getBooleanExtra("singleMode", false)
        if (singleMode) {
            binding.llTabs.visibility = View.GONE
            val override = intent.getStringExtra("titleOverride")
            if (!override.isNullOrEmpty()) {
                binding.tvPageTitle.text = override
                binding.tvSectionTitle.text = override
            }
        }
        WindowInsetsHelper.apply(binding.root)
        // Created before loadFamilySurname and switchTab, since both send session.userId.
        session = SessionManager(this)
        familyId = intent.getLongExtra("familyId", 0)

        binding.ivBack.setOnClickListener { finish() }
        loadFamilySurname()
        // Must run before switchTab, which casts each child of llTabs to TextView and reads its
        // tag as the category id.
        buildTabs()
        // Clamped to a valid id, so 0 becomes 1 and 9 becomes 6.
        val initialCat = intent.getIntExtra("category", 1).coerceIn(1, 6)
        switchTab(initialCat)
    }

    @Suppress("UNCHECKED_CAST")
    private fun loadFamilySurname() {
        if (familyId <= 0) return
        RetrofitClient.api.familyDetail(familyId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any> ?: return
                // The code is compared with the Double 200.0, so a reply whose code is parsed as
                // another number type is ignored.
                if (body["code"] != 200.0) return
                val d = body["data"] as? Map<String, Any> ?: return
                val name = (d["surname"] as? String) ?: ""
                runOnUiThread { familySurname = name.trim(); updateSectionTitle() }
            }
            // A failed surname request is silent; the heading simply shows the category name
            // alone.
            override fun onFailure(call: Call<Any>, t: Throwable) { }
        })
    }

    /**
     * Returns an empty string for an unknown id, which makes updateSectionTitle hide the heading.
     */
    private fun categoryLabel(catId: Int): String =
        categories.firstOrNull { it.id == catId }?.section ?: ""

    private fun updateSectionTitle() {
        val segment = categoryLabel(currentCategory)
        // 无任何图片时隐藏标题
        if (segment.isEmpty() || !hasPhotos) {
            binding.tvSectionTitle.visibility = View.GONE
            return
        }
        binding.tvSectionTitle.text =
            if (familySurname.isNotEmpty()) "${familySurname}氏$segment" else segment
        binding.tvSectionTitle.visibility = View.VISIBLE
    }

    private fun buildTabs() {
        binding.llTabs.removeAllViews()
        val d = resources.displayMetrics.density
        // 14dp of horizontal padding converted to pixels, e.g. 28px at density 2.0.
        val pad = (14 * d).toInt()
        categories.forEach { cat ->
            val tv = TextView(this).apply {
                text = cat.tab
                textSize = 15f
                gravity = android.view.Gravity.CENTER
                setPadding(pad, 0, pad, 0)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
                setOnClickListener { switchTab(cat.id) }
                tag = cat.id
            }
            binding.llTabs.addView(tv)
        }
    }

    private fun switchTab(catId: Int) {
        // Set before the request goes out so loadList sends this id and late replies for earlier
        // tabs are discarded.
        currentCategory = catId
        for (i in 0 until binding.llTabs.childCount) {
            val tv = binding.llTabs.getChildAt(i) as TextView
            val tabCat = tv.tag as Int
            if (tabCat == catId) {
                tv.setTextColor(0xFFC9A961.toInt())
                tv.paint.isFakeBoldText = true
            } else {
                tv.setTextColor(0xFF333333.toInt())
                tv.paint.isFakeBoldText = false
            }
        }
        // Clearing this hides the previous tab's heading while the new list loads.
        hasPhotos = false
        updateSectionTitle()
        loadList()
    }

    @Suppress("UNCHECKED_CAST")
    private fun loadList() {
        // Captured so the reply can be checked against the tab that is current when it lands.
        val reqCategory = currentCategory
        RetrofitClient.api.photoList(familyId, reqCategory, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                if (reqCategory != currentCategory) return
                val body = response.body() as? Map<String, Any> ?: return
                if (body["code"] != 200.0) return
                val data = body["data"] as? Map<String, Any> ?: return
                // A missing list is treated as empty, which shows the empty state.
                val list = (data["list"] as? List<Map<String, Any>>) ?: emptyList()
                // These flags are written before render is queued, and render and the card
                // builders read isCommittee from them.
                isCommittee = (data["isCommittee"] as? Boolean) ?: false
                canAdd = (data["canAdd"] as? Boolean) ?: false
                singleLimit = (data["singleLimit"] as? Boolean) ?: false
                runOnUiThread { render(list) }
            }
            // Failures leave the previous tab's content on screen and only show a toast.
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { Toast.makeText(this@PhotoWallActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    private fun render(list: List<Map<String, Any>>) {
        // Both containers are cleared on each render, so repeated loads never stack cards.
        binding.glPhotos.removeAllViews()
        binding.llSingle.removeAllViews()
        hasPhotos = list.isNotEmpty()

        if (list.isEmpty()) {
            // 空状态：显示提示
            binding.llEmpty.visibility = View.VISIBLE
            binding.glPhotos.visibility = View.GONE
            binding.llSingle.visibility = View.GONE
        } else {
            binding.llEmpty.visibility = View.GONE
            // 族徽图(category=1) 或该分类仅1张时用单图样式，否则用网格
            val useSingle = currentCategory == 1 || list.size == 1
            if (useSingle) {
                binding.llSingle.visibility = View.VISIBLE
                binding.glPhotos.visibility = View.GONE
                renderSingle(list)
            } else {
                binding.llSingle.visibility = View.GONE
                binding.glPhotos.visibility = View.VISIBLE
                renderGrid(list)
            }
        }

        updateSectionTitle()

        // 族徽图(category=1)只允许上传一张，已有则不显示按钮
        val addEnabled = isCommittee && !(currentCategory == 1 && list.isNotEmpty())
        binding.btnAdd.visibility = if (addEnabled) View.VISIBLE else View.GONE
        // The listener reads currentCategory when clicked rather than when attached.
        binding.btnAdd.setOnClickListener {
            val intent = Intent(this, PhotoAddActivity::class.java)
            intent.putExtra("familyId", familyId)
            intent.putExtra("category", currentCategory)
            addLauncher.launch(intent)
        }
    }

    @Suppress("DEPRECATION")
    private fun renderSingle(list: List<Map<String, Any>>) {
        val item = list[0]
        // Ids arrive as Double and are narrowed to Long; a missing id becomes 0.
        val id = (item["id"] as? Double)?.toLong() ?: 0L
        val url = (item["url"] as? String) ?: ""
        val rawDesc = (item["description"] as? String) ?: ""

        // Source card (category 3): tombstone photo embedded as [TOMB]url after the description
        var descOnly = rawDesc
        var ownTombUrl = ""  // tombstone photo embedded inline (category 3 source card only)
        // For category 3 a description such as "text[TOMB]img.jpg" splits into "text" for the
        // description and "img.jpg" for the tombstone image, each trimmed.
        if (currentCategory == 3) {
            val tombIdx = rawDesc.indexOf("[TOMB]")
            if (tombIdx >= 0) {
                descOnly = rawDesc.substring(0, tombIdx).trim()
                ownTombUrl = rawDesc.substring(tombIdx + "[TOMB]".length).trim()
            }
        }

        val card = layoutInflater.inflate(R.layout.item_photo_card_single, binding.llSingle, false)
        val iv = card.findViewById<ImageView>(R.id.iv_photo)
        if (url.isNotEmpty()) {
            GlideSafe.of(this).load(ImageUrlHelper.fix(url)).override(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels).placeholder(android.R.drawable.ic_menu_gallery).into(iv)
        }
        // Only the part before the marker is shown; an empty result shows the placeholder text.
        card.findViewById<TextView>(R.id.tv_desc).text = if (descOnly.isEmpty()) "暂无简介" else descOnly

        // 源考图：在卡片内显示墓碑照片（标签 + 小图）
        if (ownTombUrl.isNotEmpty()) {
            // Assumes the card layout's root is a LinearLayout with tv_desc as a direct child, so
            // that the label and image can be inserted just above it.
            val cardLayout = card as android.widget.LinearLayout
            val density = resources.displayMetrics.density
            val tombLabel = TextView(this).apply {
                text = "墓碑照片"
                textSize = 12.5f
                setTextColor(0xFF8A6A45.toInt())
                setPadding(0, (10 * density).toInt(), 0, (4 * density).toInt())
            }
            val tombIv = ImageView(this).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    (180 * density).toInt()
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(0xFFF2ECE2.toInt())
                // The tombstone image has its own click listener, so tapping it previews only that
                // one image instead of the card's list.
                setOnClickListener { openPreviewUrls(listOf(ownTombUrl), listOf("墓碑照片"), 0) }
            }
            GlideSafe.of(this).load(ImageUrlHelper.fix(ownTombUrl))
                .override(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
                .placeholder(android.R.drawable.ic_menu_gallery).into(tombIv)
            val descIdx = cardLayout.indexOfChild(cardLayout.findViewById(R.id.tv_desc))
            // The label goes in at the description's old index, which pushes tv_desc down one; the
            // image then goes at the next index, leaving label, image and description in that
            // order.
            cardLayout.addView(tombLabel, descIdx)
            cardLayout.addView(tombIv, descIdx + 1)
        }

        card.setOnClickListener {
            // Previews the whole list starting at the first item, even when only one card is
            // drawn.
            openPreview(list, 0)
        }

        val btnEdit = card.findViewById<ImageView>(R.id.btn_edit)
        val btnDelete = card.findViewById<ImageView>(R.id.btn_delete)
        // Edit and delete are shown only for committee members; the listeners are attached either
        // way, but hidden buttons cannot be tapped.
        if (isCommittee) {
            btnEdit.visibility = View.VISIBLE
            btnDelete.visibility = View.VISIBLE
        } else {
            btnEdit.visibility = View.GONE
            btnDelete.visibility = View.GONE
        }
        btnEdit.setOnClickListener {
            val intent = Intent(this, PhotoAddActivity::class.java)
            intent.putExtra("familyId", familyId)
            intent.putExtra("category", currentCategory)
            // Passing photoId opens the add screen for editing this photo; the add button sends no
            // photoId.
            intent.putExtra("photoId", id)
            addLauncher.launch(intent)
        }
        btnDelete.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("删除照片")
                .setMessage("确定删除这张照片吗？")
                .setPositiveButton("删除") { _, _ -> doDelete(id) }
                .setNegativeButton("取消", null)
                .show()
        }
        binding.llSingle.addView(card)
    }

    private fun renderGrid(list: List<Map<String, Any>>) {
        val d = resources.displayMetrics.density
        // 4dp margin on each side, e.g. 8px at density 2.0, giving 16px between neighbouring
        // cards.
        val m = (4 * d).toInt()
        for ((idx, item) in list.withIndex()) {
            val card = layoutInflater.inflate(R.layout.item_photo_card, binding.glPhotos, false)

            val id = (item["id"] as? Double)?.toLong() ?: 0L
            val url = (item["url"] as? String) ?: ""
            val desc = (item["description"] as? String) ?: ""

            val iv = card.findViewById<ImageView>(R.id.iv_photo)
            if (url.isNotEmpty()) {
                GlideSafe.of(this).load(ImageUrlHelper.fix(url)).override(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels).placeholder(android.R.drawable.ic_menu_gallery).into(iv)
            }
            card.findViewById<TextView>(R.id.tv_desc).text = desc.ifEmpty { "暂无简介" }

            card.setOnClickListener {
                // idx lets the preview open on the tapped photo within the full list.
                openPreview(list, idx)
            }

            // committee-only buttons
            val btnEdit = card.findViewById<ImageView>(R.id.btn_edit)
            val btnDelete = card.findViewById<ImageView>(R.id.btn_delete)
            if (isCommittee) {
                btnEdit.visibility = View.VISIBLE
                btnDelete.visibility = View.VISIBLE
            } else {
                btnEdit.visibility = View.GONE
                btnDelete.visibility = View.GONE
            }
            btnEdit.setOnClickListener {
                val intent = Intent(this, PhotoAddActivity::class.java)
                intent.putExtra("familyId", familyId)
                intent.putExtra("category", currentCategory)
                intent.putExtra("photoId", id)
                addLauncher.launch(intent)
            }
            btnDelete.setOnClickListener {
                AlertDialog.Builder(this)
                    .setTitle("删除照片")
                    .setMessage("确定删除这张照片吗？")
                    .setPositiveButton("删除") { _, _ -> doDelete(id) }
                    .setNegativeButton("取消", null)
                    .show()
            }

            val lp = GridLayout.LayoutParams()
            // A weight of 1 with width 0 makes the columns share the grid width equally instead of
            // sizing each card to its image.
            lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
            lp.width = 0
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.setMargins(m, m, m, m)
            card.layoutParams = lp

            binding.glPhotos.addView(card)
        }
    }

    /** 打开图片预览 */
    private fun openPreviewUrls(urls: List<String>, descs: List<String>, start: Int) {
        val intent = Intent(this, PhotoPreviewActivity::class.java)
        intent.putStringArrayListExtra("urls", ArrayList(urls))
        intent.putStringArrayListExtra("descs", ArrayList(descs))
        intent.putExtra("index", start)
        startActivity(intent)
    }

    /**
     * Builds two parallel lists of the same length; a missing url or description becomes an empty
     * string so positions still match start.
     */
    private fun openPreview(items: List<Map<String, Any>>, start: Int) {
        val urls = ArrayList<String>()
        val descs = ArrayList<String>()
        for (it in items) {
            urls.add((it["url"] as? String) ?: "")
            descs.add((it["description"] as? String) ?: "")
        }
        val intent = Intent(this, PhotoPreviewActivity::class.java)
        intent.putStringArrayListExtra("urls", urls)
        intent.putStringArrayListExtra("descs", descs)
        intent.putExtra("index", start)
        startActivity(intent)
    }

    @Suppress("DEPRECATION")
    private fun showPhotoDialog(url: String, desc: String) {
        val ctxD = this@PhotoWallActivity
        val dv = android.widget.LinearLayout(ctxD).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
        }
        val iv = ImageView(ctxD).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                (300 * resources.displayMetrics.density).toInt()
            )
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        GlideSafe.of(this).load(ImageUrlHelper.fix(url)).override(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels).into(iv)
        dv.addView(iv)
        if (desc.isNotEmpty()) {
            val tv = TextView(ctxD).apply {
                text = desc
                textSize = 14f
                setTextColor(0xFF333333.toInt())
                setPadding(0, 24, 0, 0)
                setLineSpacing(4f, 1f)
            }
            dv.addView(tv)
        }
        AlertDialog.Builder(ctxD)
            .setView(dv)
            .setPositiveButton("关闭", null)
            .show()
    }

    @Suppress("UNCHECKED_CAST")
    private fun doDelete(photoId: Long) {
        // On a success code the list is refetched so the deleted card goes away; otherwise the
        // server's msg is shown, or a generic message when there is none.
        RetrofitClient.api.deletePhoto(photoId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<String, Any>
                runOnUiThread {
                    if (body != null && body["code"] == 200.0) {
                        Toast.makeText(this@PhotoWallActivity, "已删除", Toast.LENGTH_SHORT).show()
                        loadList()
                    } else {
                        Toast.makeText(this@PhotoWallActivity, body?.get("msg")?.toString() ?: "删除失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // A transport failure on delete is told, and the list is not reloaded.
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { Toast.makeText(this@PhotoWallActivity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show() }
            }
        })
    }
}
