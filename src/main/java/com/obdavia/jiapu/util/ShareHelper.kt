/*
 * Presents a bottom-sheet share menu and sends the choice down one of three paths. The first
 * reposts into the user's own feed through a compose dialog and a create-post request, the second
 * sends text to WeChat, and the third opens the system share chooser. The WeChat and chooser paths
 * both build their text with buildShareText, which appends the invite link from buildShareLink.
 * The WeChat path falls back to the chooser when it cannot launch. The OnShared callback reports
 * which path ran, and for the repost path it fires only after the server accepts the post.
 */
package com.obdavia.jiapu.util

import com.obdavia.jiapu.network.enqueue
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.obdavia.jiapu.R
import com.obdavia.jiapu.network.RetrofitClient

/**
 * 统一分享工具
 *
 * 展示分享选项，分发到 APP 动态 / 微信 / 更多（系统分享）。
 * 入口可传入 shareUserId，生成带邀请码的 Deep Link。
 */
object ShareHelper {

    /**
     * Declared with a getter, so ServerHost.map is called again each time a link is built rather
     * than once.
     */
    private val HOST get() = com.obdavia.jiapu.network.ServerHost.map("https://api2.share.example")
    private const val APP_NAME = "谱天下"

    /**
     * 分享回调。chosen：1=APP动态，2=微信，4=更多。
     * 仅当用户实际选择了一个分享动作后才会触发（不选不触发）。
     */
    fun interface OnShared {
        /**
         * Receives 1 from publishForward after a successful post. It receives 2 or 4 from show
         * right after the WeChat or chooser intent is started, whether or not the user finishes
         * sharing there.
         */
        fun onShared(chosen: Int)
    }

    /**
     * 展示分享对话框。
     *
     * @param shareUserId 分享者 ID，用于生成带邀请码的 Deep Link
     * @param images / videoUrl / contentType / coverUrl / originPostId：原动态的媒体与关联，
     *               用于「分享到我的动态」时带上图片/视频/原贴关联。
     */
    fun show(
        activity: Activity,
        title: String,
        content: String,
        shareUserId: Long = 0,
        images: List<String> = emptyList(),
        videoUrl: String = "",
        coverUrl: String = "",
        contentType: Int = 1,
        originPostId: Long = 0,
        originAuthor: String = "",
        refPlayId: Long = 0,
        refFamilyId: Long = 0,
        refMasterId: Long = 0,
        onShared: OnShared? = null,
    ) {
        // Each call builds a new dialog and inflates dialog_share, and each of the three buttons
        // dismisses the sheet before starting its path.
        val dialog = BottomSheetDialog(activity)
        val view = activity.layoutInflater.inflate(R.layout.dialog_share, null)

        // 分享到 APP 动态
        view.findViewById<View>(R.id.btn_share_dynamic).setOnClickListener {
            dialog.dismiss()
            // onShared is passed along rather than called here, because the repost can still be
            // cancelled, refused for empty text, or fail on the server.
            toMyDynamic(activity, title, content, images, videoUrl, coverUrl, contentType, originPostId, originAuthor, refPlayId, refFamilyId, refMasterId, onShared)
        }

        // 微信（携带邀请码）
        view.findViewById<View>(R.id.btn_share_wechat).setOnClickListener {
            dialog.dismiss()
            toWeChat(activity, title, content, shareUserId, refFamilyId, refMasterId)
            onShared?.onShared(2)
        }

        // 更多（系统分享）
        view.findViewById<View>(R.id.btn_share_more).setOnClickListener {
            dialog.dismiss()
            toSystem(activity, title, content, shareUserId, refFamilyId, refMasterId)
            onShared?.onShared(4)
        }

        dialog.setContentView(view)
        dialog.show()
    }

    /**
     * 生成带邀请码的 Deep Link。
     * 所有 ID 均 <=0 时为裸链接。
     */
    @JvmOverloads
    fun buildShareLink(shareUserId: Long, familyId: Long = 0L, masterId: Long = 0L): String {
        // Example: shareUserId 5, familyId 0 and masterId 9 yield HOST/invite?code=5&masterId=9.
        // With all three at zero or below, no query string is added.
        val sb = StringBuilder("$HOST/invite")
        val params = mutableListOf<String>()
        if (shareUserId > 0) params.add("code=$shareUserId")
        // 族谱/名师 ID 一并带上
        if (familyId > 0) params.add("familyId=$familyId")
        if (masterId > 0) params.add("masterId=$masterId")
        if (params.isNotEmpty()) sb.append("?").append(params.joinToString("&"))
        return sb.toString()
    }

    /**
     * 生成分享文案：标题、内容（非空时）+ 来源说明与下载链接。
     */
    @JvmOverloads
    fun buildShareText(title: String, content: String, shareUserId: Long, familyId: Long = 0L, masterId: Long = 0L): String {
        val sb = StringBuilder()
        // A blank title or content is skipped together with its blank-line separator, so with both
        // blank the text is only the source line and the link.
        if (title.isNotBlank()) sb.append(title).append("\n\n")
        if (content.isNotBlank()) sb.append(content).append("\n\n")
        sb.append("—— 来自「$APP_NAME」\n下载 $APP_NAME：").append(buildShareLink(shareUserId, familyId, masterId))
        return sb.toString()
    }

    private fun toMyDynamic(
        activity: Activity, title: String, content: String,
        images: List<String>, videoUrl: String, coverUrl: String,
        contentType: Int, originPostId: Long, originAuthor: String,
        refPlayId: Long, refFamilyId: Long, refMasterId: Long,
        onShared: OnShared?
    ) {
        // Returns at once, showing nothing, when LoginPrompt.require gives false.
        if (!com.obdavia.jiapu.util.LoginPrompt.require(activity as Context, "分享到我的动态需要先登录")) return
        // Converts dp to pixels with truncation; at density 2.75, dp(20) gives 55.
        val dp = { v: Int -> (v * activity.resources.displayMetrics.density).toInt() }

        // 根据内容类型自动判定 type：2/3 保持不变，否则视频→2(短视频)，其余图文→1
        val isVideo = videoUrl.isNotEmpty()
        // Types 2 and 3 pass through unchanged, and any other value becomes 2 when a video URL is
        // present, else 1. For example, contentType 1 with a video gives 2, and contentType 5
        // without one gives 1. Type 2 then sends no images, while other types send at most the
        // first nine, so twelve images become nine.
        val autoType = if (contentType == 3 || contentType == 2) contentType else if (isVideo) 2 else 1
        // 短视频时不带图片，其余带图（限 9 张）
        val postImages = if (autoType == 2) emptyList<String>() else images.take(9)

        // The container holds the editable note on top and a read-only preview card below it.
        val container = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(8))
        }
        // 可编辑输入框
        val input = android.widget.EditText(activity).apply {
            hint = "说点什么…（此刻的感受）"
            textSize = 15f
            setTextColor(activity.getColor(R.color.dark_brown))
            setHintTextColor(activity.getColor(R.color.hint_text))
            maxLines = 4
            minLines = 2
            gravity = android.view.Gravity.TOP or android.view.Gravity.START
            setBackgroundResource(R.drawable.bg_search)
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }
        container.addView(input)

        // 下方边框预览：原文 + 可选图片/视频
        val card = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(12) }
        }
        if (originAuthor.isNotEmpty()) {
            val authorTv = android.widget.TextView(activity).apply {
                text = "转发 @$originAuthor"
                textSize = 13f
                setTextColor(activity.getColor(R.color.primary_brown))
                typeface = android.graphics.Typeface.DEFAULT_BOLD
            }
            card.addView(authorTv)
        }
        if (content.isNotEmpty()) {
            val tv = android.widget.TextView(activity).apply {
                text = content
                textSize = 14f
                setTextColor(activity.getColor(R.color.dark_brown))
                maxLines = 3
                ellipsize = android.text.TextUtils.TruncateAt.END
                setLineSpacing(dp(4).toFloat(), 1.1f)
                // Adds top spacing only when the author line sits above the text.
                setPadding(0, if (originAuthor.isNotEmpty()) dp(6) else 0, 0, 0)
            }
            card.addView(tv)
        }
        // 封面/缩略图（72dp；视频取 coverUrl，加播放标识）
        val thumb = when {
            // A video always takes its cover, even when coverUrl is empty, in which case no
            // thumbnail is shown. Without a video, the first image is used.
            videoUrl.isNotEmpty() -> coverUrl
            images.isNotEmpty() -> images[0]
            else -> ""
        }
        if (thumb.isNotEmpty()) {
            val area = android.widget.FrameLayout(activity).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(dp(72), dp(72)).apply { topMargin = dp(8) }
            }
            val iv = android.widget.ImageView(activity).apply {
                layoutParams = android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT
                )
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            }
            area.addView(iv)
            if (videoUrl.isNotEmpty()) {
                val play = android.widget.ImageView(activity).apply {
                    layoutParams = android.widget.FrameLayout.LayoutParams(dp(24), dp(24), android.view.Gravity.CENTER)
                    setImageResource(android.R.drawable.ic_media_play)
                    alpha = 0.9f
                }
                area.addView(play)
            }
            // The URL passes through ImageUrlHelper.fix before loading into the cropped image
            // view.
            GlideSafe.of(activity).load(ImageUrlHelper.fix(thumb)).into(iv)
            card.addView(area)
        }
        container.addView(card)

        // The positive button gets a null listener here, so the listener attached in the show
        // listener decides whether the dialog closes. A builder listener would close the dialog
        // even for empty content.
        val dialog = androidx.appcompat.app.AlertDialog.Builder(activity)
            .setTitle("分享到我的动态")
            .setView(container)
            .setPositiveButton("发布", null) // 覆写以防自动 dismiss（校验空内容）
            .setNegativeButton("取消", null)
            .create()

        dialog.setOnShowListener {
            // getButton is only usable once the dialog is shown, which is why this is attached
            // inside setOnShowListener.
            dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val inject = input.text.toString().trim()
                val sb = StringBuilder()
                if (inject.isNotEmpty()) sb.append(inject).append("\n\n")
                if (originAuthor.isNotEmpty()) sb.append("转发 @").append(originAuthor).append("：\n")
                sb.append(content)
                // Example: note "nice", author "A" and content "hello" give "nice", a blank line,
                // "转发 @A：", then "hello". With all three empty, the result is empty, a toast
                // blocks publishing and the dialog stays open.
                val finalContent = sb.toString().trim()
                if (finalContent.isEmpty()) {
                    Toast.makeText(activity, "内容为空，无法发布", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                dialog.dismiss()
                // autoType and postImages were fixed when the dialog was built, not when the
                // button is pressed.
                publishForward(activity, autoType, title, finalContent, postImages, videoUrl, coverUrl, originPostId, refPlayId, refFamilyId, refMasterId, onShared)
            }
        }
        dialog.show()
    }

    /** 发布转发帖子 */
    private fun publishForward(
        activity: Activity, autoType: Int, title: String, finalContent: String,
        postImages: List<String>, videoUrl: String, coverUrl: String, originPostId: Long,
        refPlayId: Long, refFamilyId: Long, refMasterId: Long, onShared: OnShared?
    ) {
        // Media fields are always sent, even as empty strings or an empty list, while the four
        // reference ids are added only when positive.
        val params = mutableMapOf<String, Any>(
            "type" to autoType,
            "title" to title,
            "content" to finalContent,
            "images" to postImages,
            "videoUrl" to videoUrl,
            "coverUrl" to coverUrl
        )
        if (originPostId > 0) params["originPostId"] = originPostId
        if (refPlayId > 0) params["refPlayId"] = refPlayId
        if (refFamilyId > 0) params["refFamilyId"] = refFamilyId
        if (refMasterId > 0) params["refMasterId"] = refMasterId
        RetrofitClient.api.postCreate(params).enqueue(object : retrofit2.Callback<Any> {
            override fun onResponse(call: retrofit2.Call<Any>, response: retrofit2.Response<Any>) {
                val r = response.body() as? Map<*, *>
                activity.runOnUiThread {
                    // Success requires the body to be a map whose code equals the Double 200.0. A
                    // non-map body or any other code shows the server's msg, or a default text
                    // when msg is absent.
                    if (r?.get("code") == 200.0) {
                        Toast.makeText(activity, "已发布到你的动态", Toast.LENGTH_SHORT).show()
                        // This is the only place that reports choice 1.
                        onShared?.onShared(1)
                    } else {
                        val msg = r?.get("msg")?.toString() ?: "发布失败"
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // A network failure only shows a toast, and onShared is not called.
            override fun onFailure(call: retrofit2.Call<Any>, t: Throwable) {
                activity.runOnUiThread {
                    Toast.makeText(activity, "网络错误：${t.message}", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun toWeChat(activity: Activity, title: String, content: String, shareUserId: Long, familyId: Long = 0L, masterId: Long = 0L) {
        val shareText = buildShareText(title, content, shareUserId, familyId, masterId)

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, shareText)
        }

        // Holds a single candidate package, and firstOrNull gives the first one installed, or
        // null.
        val wechatPackages = listOf("com.tencent.mm")
        val wechatInstalled = wechatPackages.firstOrNull { isPackageInstalled(activity, it) }

        if (wechatInstalled != null) {
            // 直接指定微信包名
            intent.setPackage(wechatInstalled)
            // If launching throws, control drops to the toast and chooser below. That toast
            // therefore also appears when the app is installed but could not be started.
            try {
                activity.startActivity(intent)
                return
            } catch (_: Exception) { /* 降级到系统分享 */ }
        }

        // 未检测到微信，提示并走系统分享
        Toast.makeText(activity, "未检测到微信，已打开系统分享", Toast.LENGTH_SHORT).show()
        toSystem(activity, title, content, shareUserId, familyId, masterId)
    }

    /** 直接分享到微信（含 Deep Link） */
    fun shareToWeChat(activity: Activity, title: String, content: String, shareUserId: Long, familyId: Long = 0L, masterId: Long = 0L) {
        // A public entry that skips the bottom sheet and never calls an OnShared callback.
        toWeChat(activity, title, content, shareUserId, familyId, masterId)
    }

    private fun toSystem(activity: Activity, title: String, content: String, shareUserId: Long, familyId: Long, masterId: Long) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, buildShareText(title, content, shareUserId, familyId, masterId))
        }
        // The chooser wraps the same text/plain intent used on the WeChat path.
        activity.startActivity(Intent.createChooser(intent, "分享到"))
    }

    private fun isPackageInstalled(context: Context, pkg: String): Boolean {
        return try {
            // getPackageInfo throws when the package cannot be found, which maps to false.
            context.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (_: Exception) {
            false
        }
    }
}
