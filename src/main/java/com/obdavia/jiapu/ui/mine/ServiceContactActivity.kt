/*
 * Shows the customer-service contact page: it first renders built-in default values, then asks the
 * server for the configured contacts and renders again if the reply is valid. render() reads each
 * field as a trimmed string, hides any row, card or QR box whose value is empty, and attaches the
 * tap actions. Tapping a phone opens the dialer, an account is copied to the clipboard, a QR code
 * opens enlarged in a dialog, and the platform account opens a chat screen.
 */
package com.obdavia.jiapu.ui.mine

import com.obdavia.jiapu.network.enqueue
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.databinding.ActivityServiceContactBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.message.ChatActivity
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 客服联系页。
 * 联系方式来自后台配置，电话可拨打，账号点击复制，二维码可放大。
 */
class ServiceContactActivity : AppCompatActivity() {

    private lateinit var binding: ActivityServiceContactBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must be inflated and set as the content view before any render() call
        // touches its views.
        binding = ActivityServiceContactBinding.inflate(layoutInflater); setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        binding.ivBack.setOnClickListener { finish() }
        // Renders the defaults first so the page has content before the network reply arrives.
        render(mapOf("phone1" to "13800000000", "platformUser" to "999999", "serviceTime" to "每天 9:00 - 21:00"))
        loadServiceInfo()
    }

    /**
     * Ignores the reply silently if the body is not a map, code is not 200, or data is missing, so
     * the defaults stay on screen.
     */
    private fun loadServiceInfo() {
        RetrofitClient.api.serviceInfo().enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, resp: Response<Any>) {
                val root = resp.body() as? Map<*, *> ?: return
                // Uses Kotlin equality against the Double 200.0, so a code held as an Int 200
                // would not match and the reply would be dropped.
                if (root["code"] != 200.0) return
                @Suppress("UNCHECKED_CAST")
                val d = root["data"] as? Map<String, Any?> ?: return
                runOnUiThread { render(d) }
            }
            override fun onFailure(call: Call<Any>, t: Throwable) { /* 沿用默认值 */ }
        })
    }

    /**
     * A missing key, a null value or a non-string value (for example a number) all yield an empty
     * string, and surrounding whitespace is removed.
     */
    private fun stringOf(map: Map<String, Any?>, key: String): String = (map[key] as? String)?.trim().orEmpty()

    /**
     * Each call rebinds every view and replaces every listener, so the server call fully overrides
     * the defaults. For example, a reply with only phone2 hides the phone1 row but keeps the phone
     * card visible.
     */
    private fun render(d: Map<String, Any?>) {
        val p1 = stringOf(d, "phone1"); val p2 = stringOf(d, "phone2"); val st = stringOf(d, "serviceTime")
        val wxId = stringOf(d, "wechatId"); val wxQr = stringOf(d, "wechatQr"); val wxGrp = stringOf(d, "wechatGroupQr")
        val qq = stringOf(d, "qqId"); val qqQr = stringOf(d, "qqQr"); val qqGid = stringOf(d, "qqGroupId"); val qqGrp = stringOf(d, "qqGroupQr")
        val pu = stringOf(d, "platformUser")

        // A blank serviceTime falls back to the same wording as the default.
        binding.tvServiceTime.text = if (st.isEmpty()) "服务时间：每天 9:00 - 21:00" else "服务时间：$st"

        // 客服咨询电话
        binding.cardPhone.visibility = if (p1.isNotEmpty() || p2.isNotEmpty()) View.VISIBLE else View.GONE
        binding.rowPhone1.visibility = if (p1.isEmpty()) View.GONE else View.VISIBLE
        binding.tvPhone1.text = p1; binding.rowPhone1.setOnClickListener { dial(p1) }
        binding.rowPhone2.visibility = if (p2.isEmpty()) View.GONE else View.VISIBLE
        binding.tvPhone2.text = p2; binding.rowPhone2.setOnClickListener { dial(p2) }

        // 微信
        binding.cardWechat.visibility = if (wxId.isNotEmpty() || wxQr.isNotEmpty() || wxGrp.isNotEmpty()) View.VISIBLE else View.GONE
        binding.rowWechatId.visibility = if (wxId.isEmpty()) View.GONE else View.VISIBLE
        binding.tvWechatId.text = wxId; binding.rowWechatId.setOnClickListener { copy("微信号", wxId) }
        bindQr(binding.boxWechatQr, binding.ivWechatQr, wxQr, "客服微信二维码")
        bindQr(binding.boxWechatGroupQr, binding.ivWechatGroupQr, wxGrp, "微信群二维码")

        // QQ
        binding.cardQq.visibility = if (qq.isNotEmpty() || qqQr.isNotEmpty() || qqGid.isNotEmpty() || qqGrp.isNotEmpty()) View.VISIBLE else View.GONE
        binding.rowQqId.visibility = if (qq.isEmpty()) View.GONE else View.VISIBLE
        binding.tvQqId.text = qq; binding.rowQqId.setOnClickListener { copy("客服QQ", qq) }
        binding.rowQqGroupId.visibility = if (qqGid.isEmpty()) View.GONE else View.VISIBLE
        binding.tvQqGroupId.text = qqGid; binding.rowQqGroupId.setOnClickListener { copy("QQ群号", qqGid) }
        bindQr(binding.boxQqQr, binding.ivQqQr, qqQr, "客服QQ二维码")
        bindQr(binding.boxQqGroupQr, binding.ivQqGroupQr, qqGrp, "QQ群二维码")

        // 平台客服号（聊天入口），为空时使用默认账号
        val pUser = pu.ifEmpty { "999999" }
        binding.tvPlatformUser.text = "账号：$pUser（点击直接进入官方客服会话）"
        binding.btnPlatformCopy.setOnClickListener { copy("平台客服号", pUser) }

        // 平台客服号 → 拉起 IM 聊天（账号须为正整数）
        fun openChat() {
            // Only a positive whole number is accepted: "abc" and "0" both reach the error toast,
            // while "999999" opens the chat.
            val uid = pUser.trim().toLongOrNull()
            if (uid == null || uid <= 0) {
                toast("平台客服号配置有误，请先复制账号后手动搜索")
                return
            }
            // The chat opens only if LoginPrompt.require returns true for this activity.
            if (!LoginPrompt.require(this)) return
            startActivity(Intent(this, ChatActivity::class.java)
                .putExtra("userId", uid).putExtra("title", "谱天下官方"))
        }
        binding.btnPlatformChat.setOnClickListener { openChat() }
        // The whole platform card and its chat button share the same action.
        binding.cardPlatform.setOnClickListener { openChat() }
    }

    /** 二维码：有图则显示可点放大，否则隐藏 */
    private fun bindQr(box: View, image: ImageView, url: String, label: String) {
        // An empty URL hides the whole QR box. Otherwise the thumbnail is loaded through
        // ImageUrlHelper.fix, and a tap passes the raw URL to showBigQr, which fixes it again.
        if (url.isEmpty()) { box.visibility = View.GONE; return }
        box.visibility = View.VISIBLE
        GlideSafe.of(this).load(ImageUrlHelper.fix(url))
            .placeholder(android.R.drawable.ic_menu_gallery).into(image)
        box.setOnClickListener { showBigQr(url, label) }
    }

    private fun showBigQr(url: String, label: String) {
        val iv = ImageView(this).apply {
            // Square side is 78% of the screen width; on a 1080-pixel-wide screen that is 842
            // pixels. The padding is in raw pixels.
            val size = (resources.displayMetrics.widthPixels * 0.78f).toInt()
            layoutParams = ViewGroup.LayoutParams(size, size)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(8, 8, 8, 8)
        }
        GlideSafe.of(this).load(ImageUrlHelper.fix(url))
            .placeholder(android.R.drawable.ic_menu_gallery).into(iv)
        // A null listener on the positive button means the button only dismisses the dialog.
        AlertDialog.Builder(this).setTitle(label).setView(iv)
            .setPositiveButton("关闭", null).show()
    }

    private fun dial(phone: String) {
        if (phone.isEmpty()) return
        // ACTION_DIAL only fills in the number in the dialer and does not place the call. The
        // catch covers devices with no app that can handle it.
        try { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }
        catch (e: Exception) { toast("无法打开拨号盘，请手动拨打 $phone") }
    }

    private fun copy(label: String, text: String) {
        if (text.isEmpty()) return
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // An empty text is never copied, so no empty clipboard entry or toast appears.
        cm.setPrimaryClip(ClipData.newPlainText(label, text)); toast("$label 已复制")
    }

    private fun toast(msg: String) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
}
