/*
 * Lets a user add a photo to one family category or edit an existing one, then posts the form and
 * returns RESULT_OK on success. onCreate starts two independent requests: loadSurname fetches the
 * family surname, and when photoId is set, loadPhoto finds the photo and fills the form. Picking
 * an image uploads it at once, and the returned URL becomes photoUrl, which doSave requires. For
 * the ancestor category the saved name is the fixed surname plus the typed given name, and any
 * tomb suffix split off the description is appended back on save.
 */
package com.obdavia.jiapu.ui.family

import com.obdavia.jiapu.network.enqueue
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.obdavia.jiapu.databinding.ActivityPhotoAddBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.UploadHelper
import com.obdavia.jiapu.util.WindowInsetsHelper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 照片墙上传 / 编辑一张照片（分类由照片墙或册谱传入）。
 * 先祖图另填姓名（姓氏固定为家谱姓氏）；源考图描述里内嵌的墓碑照片在编辑时原样保留。
 */
class PhotoAddActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPhotoAddBinding
    private lateinit var session: SessionManager

    private var familyId: Long = 0
    private var category: Int = 1
    /**
     * Above zero, the page loads that photo and saves through updatePhoto with an id; zero or
     * missing means a new photo is created.
     */
    private var photoId: Long = 0
    /**
     * The URL of the image currently shown, set only through showPhoto; empty means no photo,
     * which doSave rejects.
     */
    private var photoUrl: String = ""
    private var familySurname: String = ""
    /**
     * Stays false until a family detail reply carries data, so doSave can refuse an ancestor save
     * that would send only the given name.
     */
    private var surnameLoaded = false
    /** 源考图描述后内嵌的墓碑照片（"[TOMB]url"），编辑时保留 */
    private var tombSuffix: String = ""

    private val categoryNames = listOf("族徽图", "编委会合影", "源考图", "先祖图", "墓碑祠堂图", "其他图片")

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts; a cancelled pick gives null and changes nothing.
     */
    private val galleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) uploadPhoto(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPhotoAddBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        session = SessionManager(this)

        familyId = intent.getLongExtra("familyId", 0)
        // Out-of-range extras are clamped (0 becomes 1, 9 becomes 6) because the title lookup
        // below indexes categoryNames with category minus one.
        category = intent.getIntExtra("category", 1).coerceIn(1, categoryNames.size)
        photoId = intent.getLongExtra("photoId", 0)

        binding.tvTitle.text = categoryNames[category - 1]
        binding.ivBack.setOnClickListener { finish() }
        binding.flCover.setOnClickListener { galleryLauncher.launch("image/*") }
        binding.btnClearPhoto.setOnClickListener { showPhoto("") }
        binding.btnSave.setOnClickListener { doSave() }

        // 先祖图需要姓名：姓氏固定，只填名
        val needName = category == CATEGORY_ANCESTOR
        binding.llNameWrap.visibility = if (needName) View.VISIBLE else View.GONE
        binding.llSurnameWrap.visibility = if (needName) View.VISIBLE else View.GONE

        binding.etDesc.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { binding.tvCounter.text = "${s?.length ?: 0}/500" }
        })
        binding.tvCounter.text = "0/500"

        showPhoto("")
        loadSurname()
        // Both requests run in parallel and may answer in either order, which is why both handlers
        // call stripSurnameFromName.
        if (photoId > 0) loadPhoto()
    }

    private fun loadSurname() {
        RetrofitClient.api.familyDetail(familyId, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // Numbers in the parsed map are compared as Double, hence 200.0; a non-200 code,
                // missing data or network failure leaves surnameLoaded false with no message.
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] != 200.0) return
                val d = body["data"] as? Map<*, *> ?: return
                runOnUiThread {
                    familySurname = (d["surname"] as? String ?: "").trim()
                    surnameLoaded = true
                    binding.tvSurnameFixed.text = familySurname
                    stripSurnameFromName()
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {}
        })
    }

    /** 编辑：从该分类列表里取出这张照片预填 */
    private fun loadPhoto() {
        // The whole category list is fetched and scanned for the matching id, which is read as
        // Double and then converted to Long; if the photo is absent, the form stays empty.
        RetrofitClient.api.photoList(familyId, category, session.userId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body() as? Map<*, *> ?: return
                if (body["code"] != 200.0) return
                val list = (body["data"] as? Map<*, *>)?.get("list") as? List<*> ?: return
                val item = list.mapNotNull { it as? Map<*, *> }
                    .firstOrNull { (it["id"] as? Double)?.toLong() == photoId } ?: return
                runOnUiThread { fill(item) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun fill(item: Map<*, *>) {
        showPhoto(item["url"] as? String ?: "")
        var desc = item["description"] as? String ?: ""
        // Example: the description "Old hall [TOMB]x.jpg" gives tombSuffix "[TOMB]x.jpg" and shows
        // "Old hall" in the editor; saving then sends "Old hall[TOMB]x.jpg", because the trimmed
        // text is joined directly to the suffix.
        val tombIdx = desc.indexOf(TOMB_TAG)
        if (tombIdx >= 0) {
            tombSuffix = desc.substring(tombIdx)
            desc = desc.substring(0, tombIdx).trim()
        }
        binding.etDesc.setText(desc)
        binding.etName.setText(item["name"] as? String ?: "")
        stripSurnameFromName()
    }

    /** 名字框只放名：已存的全名去掉固定姓氏前缀 */
    private fun stripSurnameFromName() {
        val n = binding.etName.text.toString()
        // Example: with surname "Li", the stored name "LiMing" leaves "Ming" in the field; while
        // the surname is still empty nothing is stripped, and the later surname reply repeats the
        // check.
        if (familySurname.isNotEmpty() && n.startsWith(familySurname)) binding.etName.setText(n.removePrefix(familySurname))
    }

    private fun showPhoto(url: String) {
        photoUrl = url
        // An empty URL shows the add placeholder and hides the clear button; passing "" is also
        // how the clear button discards the chosen photo.
        if (url.isEmpty()) {
            binding.ivCover.setImageDrawable(null)
            binding.ivCover.visibility = View.GONE
            binding.ivAdd.visibility = View.VISIBLE
            binding.btnClearPhoto.visibility = View.GONE
        } else {
            binding.ivCover.visibility = View.VISIBLE
            binding.ivAdd.visibility = View.GONE
            binding.btnClearPhoto.visibility = View.VISIBLE
            GlideSafe.of(this).load(ImageUrlHelper.fix(url)).into(binding.ivCover)
        }
    }

    private fun uploadPhoto(uri: Uri) {
        toast("上传中...")
        UploadHelper.upload(this, uri, { url ->
            runOnUiThread { showPhoto(url); toast("上传成功") }
        }, { err ->
            runOnUiThread { toast(err) }
        })
    }

    private fun doSave() {
        if (photoUrl.isEmpty()) { toast("请上传照片"); return }
        val givenName = binding.etName.text.toString().trim()
        // Checks run in order: photo, then given name, then loaded surname; the last check retries
        // loadSurname, so a later tap can succeed.
        if (category == CATEGORY_ANCESTOR && givenName.isEmpty()) { toast("请填写姓名"); return }
        if (category == CATEGORY_ANCESTOR && !surnameLoaded) { toast("家谱姓氏加载失败，请稍后重试"); loadSurname(); return }
        val desc = binding.etDesc.text.toString().trim()

        val body = mutableMapOf<String, Any>(
            "familyId" to familyId,
            "userId" to session.userId,
            "category" to category,
            "url" to photoUrl,
            "description" to desc + tombSuffix
        )
        if (category == CATEGORY_ANCESTOR) body["name"] = familySurname + givenName
        // Disabled until the request answers, so a double tap cannot add the photo twice.
        binding.btnSave.isEnabled = false
        val call = if (photoId > 0) {
            body["id"] = photoId
            RetrofitClient.api.updatePhoto(body)
        } else RetrofitClient.api.createPhoto(body)
        call.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val b = response.body() as? Map<*, *>
                runOnUiThread {
                    // The button is re-enabled on every reply; on failure, the server's msg or a
                    // fallback is shown and the form stays open for a retry.
                    binding.btnSave.isEnabled = true
                    if (b != null && b["code"] == 200.0) {
                        toast("保存成功")
                        setResult(RESULT_OK)
                        finish()
                    } else toast(b?.get("msg")?.toString() ?: "保存失败")
                }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) {
                runOnUiThread { binding.btnSave.isEnabled = true; toast("网络错误：${t.message}") }
            }
        })
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    companion object {
        private const val CATEGORY_ANCESTOR = 4
        private const val TOMB_TAG = "[TOMB]"
    }
}
