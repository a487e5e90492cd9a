/*
 * Lists locally saved post drafts and lets the user reopen, delete or publish each one. loadList
 * rebuilds every row from DraftStore, and it runs again on resume, after a delete and when an
 * editor screen returns. Tapping a row opens the editor that matches its type. Publishing first
 * requires a login and a checked agreement box in a dialog, then doPublishDraft sends the draft
 * through the API. On success the draft is removed and the app returns to MainActivity's discovery
 * tab.
 */
package com.obdavia.jiapu.ui.discovery

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.MainActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.databinding.ActivityPostDraftBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.util.DraftStore
import com.obdavia.jiapu.util.GlideSafe
import com.obdavia.jiapu.util.ImageUrlHelper
import com.obdavia.jiapu.util.LoginPrompt
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.UserAgreement
import com.obdavia.jiapu.util.WindowInsetsHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 草稿列表页
 */
class PostDraftActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any other method touches it; loadList and the dialogs all read views
     * through it.
     */
    private lateinit var binding: ActivityPostDraftBinding
    /**
     * Used only when publishing, to supply the userId field of the request.
     */
    private lateinit var session: SessionManager

    /**
     * Reloads the list whenever an editor started by editDraft returns, whatever its result code,
     * so edits or deletions made there show up.
     */
    private val editLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { loadList() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPostDraftBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)

        session = SessionManager(this)
        binding.ivBack.setOnClickListener { finish() }
    }

    /**
     * Reloading here also picks up drafts changed by other screens while this one was in the
     * background.
     */
    override fun onResume() {
        super.onResume()
        loadList()
    }

    private fun loadList() {
        // loadList runs many times on the same layout, so old rows must be cleared first or every
        // reload would append duplicates.
        binding.llList.removeAllViews()
        val drafts = DraftStore.getAll(this)

        // With no drafts the list stays empty after the clear above, and only the empty-state view
        // is shown.
        if (drafts.isEmpty()) {
            binding.llEmpty.visibility = View.VISIBLE
            return
        }
        binding.llEmpty.visibility = View.GONE

        // One formatter is shared by all rows; createdAt is read as epoch milliseconds and shown
        // in the device's locale and time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

        for (draft in drafts) {
            val item = layoutInflater.inflate(R.layout.item_draft, binding.llList, false)

            item.findViewById<TextView>(R.id.tv_type).apply {
                // Only type 2 gets the video label and blue colours; every other type, including
                // 3, is labelled and coloured as image-text.
                text = if (draft.type == 2) "视频" else "图文"
                if (draft.type == 2) {
                    setBackgroundColor(0xFFE3F2FD.toInt())
                    setTextColor(0xFF1976D2.toInt())
                } else {
                    setBackgroundColor(0xFFFFF3E0.toInt())
                    setTextColor(0xFFFF9800.toInt())
                }
            }
            item.findViewById<TextView>(R.id.tv_content).text =
                if (draft.content.isEmpty()) "[无文字内容]" else draft.content
            item.findViewById<TextView>(R.id.tv_time).text = sdf.format(Date(draft.createdAt))

            // 缩略图
            val flThumb = item.findViewById<FrameLayout>(R.id.fl_thumb)
            val ivThumb = item.findViewById<ImageView>(R.id.iv_thumb)
            // A video with its own cover uses that cover. Any other draft, or a video without a
            // cover, falls back to its first image. With neither, the thumbnail frame is hidden.
            val coverUrl = when {
                draft.type == 2 && draft.coverUrl.isNotEmpty() -> draft.coverUrl
                draft.images.isNotEmpty() -> draft.images[0]
                else -> ""
            }
            if (coverUrl.isNotEmpty()) {
                flThumb.visibility = View.VISIBLE
                GlideSafe.of(this).load(ImageUrlHelper.fix(coverUrl)).placeholder(android.R.drawable.ic_menu_gallery).into(ivThumb)
            } else {
                flThumb.visibility = View.GONE
            }

            // 点击：编辑草稿（跳转到创建页面）
            item.findViewById<View>(R.id.fl_thumb).setOnClickListener {
                editDraft(draft)
            }
            item.findViewById<TextView>(R.id.tv_content).setOnClickListener {
                editDraft(draft)
            }

            // 删除
            item.findViewById<TextView>(R.id.btn_delete).setOnClickListener {
                // The draft is deleted only after the user confirms, and the list is rebuilt right
                // away so the row disappears.
                AlertDialog.Builder(this)
                    .setTitle("删除草稿")
                    .setMessage("确定删除这条草稿吗？")
                    .setPositiveButton("删除") { _, _ ->
                        DraftStore.remove(this, draft.id)
                        loadList()
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }

            // 直接发布（需二次确认协议）
            item.findViewById<TextView>(R.id.btn_publish).setOnClickListener {
                publishDraft(draft)
            }

            binding.llList.addView(item)
        }
    }

    private fun editDraft(draft: PostDraft) {
        // Type 2 opens the video editor and type 3 the surname editor; anything else opens the
        // image-text editor. The editor receives only the draft id.
        val intent = if (draft.type == 2) {
            Intent(this, PostCreateVideoActivity::class.java)
        } else if (draft.type == 3) {
            Intent(this, PostCreateSurnameActivity::class.java)
        } else {
            Intent(this, PostCreateImageTextActivity::class.java)
        }
        intent.putExtra("draftId", draft.id)
        editLauncher.launch(intent)
    }

    private fun publishDraft(draft: PostDraft) {
        // Stops here without showing the dialog when LoginPrompt.require returns false.
        if (!LoginPrompt.require(this)) return

        val density = resources.displayMetrics.density
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(density, 24), dp(density, 20), dp(density, 24), dp(density, 8))
        }

        container.addView(TextView(this).apply {
            text = "发布前请确认已阅读并同意《谱天下用户使用服务协议》。"
            textSize = 14f
            setTextColor(getColor(R.color.dark_brown))
            setLineSpacing(dp(density, 5).toFloat(), 1.1f)
        })

        val agreeRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(density, 8)
            }
        }

        val agreeCheck = CheckBox(this).apply {
            buttonTintList = ColorStateList.valueOf(getColor(R.color.primary_brown))
            scaleX = 0.9f
            scaleY = 0.9f
        }
        agreeRow.addView(agreeCheck)

        val agreeLink = TextView(this).apply {
            text = "我已阅读并同意《谱天下用户使用服务协议》"
            textSize = 12f
            setTextColor(getColor(R.color.gray_text))
            setPadding(dp(density, 4), dp(density, 6), dp(density, 4), dp(density, 6))
            isClickable = true
            isFocusable = true
            setOnClickListener {
                // Once the user finishes viewing the agreement, its callback ticks the box for
                // them.
                UserAgreement.show(this@PostDraftActivity) { agreeCheck.isChecked = true }
            }
        }
        agreeRow.addView(agreeLink)
        container.addView(agreeRow)

        val dialog = AlertDialog.Builder(this)
            .setTitle("发布确认")
            .setView(container)
            .setPositiveButton("发布", null)
            .setNegativeButton("取消", null)
            .create()

        dialog.setOnShowListener {
            // getButton returns the button only after the dialog is shown, which is why the
            // handler is attached in the show listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (!agreeCheck.isChecked) {
                    toast("请先阅读并同意《谱天下用户使用服务协议》")
                    return@setOnClickListener
                }
                dialog.dismiss()
                doPublishDraft(draft)
            }
        }
        dialog.show()
    }

    /**
     * Builds the request map from the draft, prefixes its metadata and posts it. The draft
     * survives unless the server reports success.
     */
    private fun doPublishDraft(draft: PostDraft) {
        // A surname draft (type 3) starts with its 【X】 marker and goes out as
        // PostCreateSurnameActivity sends it: the title "X氏文化贴" and the content without the
        // marker. Other titles are the first 30 characters of the content, so empty content sends
        // an empty title.
        val mark = if (draft.type == 3) Regex("^【(.+?)】\\s*\\n?").find(draft.content) else null
        // For example, content "【王】\n正文" matches the four characters "【王】\n", so range.last is 3,
        // the text becomes "正文" and the title becomes "王氏文化贴".
        val text = if (mark != null) draft.content.substring(mark.range.last + 1).trimStart() else draft.content
        val postData = mutableMapOf<String, Any>(
            "userId" to session.getUserId(),
            "type" to draft.type,
            "title" to (mark?.let { "${it.groupValues[1]}氏文化贴" } ?: draft.content.take(30)),
            "content" to text,
            "images" to draft.images,
            "videoUrl" to draft.videoUrl,
            "coverUrl" to draft.coverUrl
        )

        // Category, location and declaration become a single prefix line. For example, category
        // "家训" and location "北京" turn content "正文" into "#家训 @北京\n正文". With empty text, trim drops
        // the trailing newline.
        val metaParts = mutableListOf<String>()
        if (draft.category.isNotEmpty()) metaParts.add("#${draft.category}")
        if (draft.location.isNotEmpty()) metaParts.add("@${draft.location}")
        if (draft.declaration.isNotEmpty()) metaParts.add("[${draft.declaration}]")
        if (metaParts.isNotEmpty()) {
            val raw = "${metaParts.joinToString(" ")}\n$text".trim()
            postData["content"] = raw
        }

        RetrofitClient.api.postCreate(postData).enqueue(object : Callback<Map<String, Any?>> {
            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                // Handling runs on the UI thread because it shows toasts and starts an activity.
                runOnUiThread {
                    val body = response.body()
                    // The code field is compared with the Double 200.0, so an Int 200 in the map
                    // would not count as success.
                    if (body != null && body["code"] == 200.0) {
                        // The draft is removed only on success; any other response or failure
                        // leaves it in the list for another try.
                        DraftStore.remove(this@PostDraftActivity, draft.id)
                        toast("发布成功")
                        DiscoveryFragment.needRefresh = true
                        goToDiscovery()
                    } else {
                        // Shows the server's msg when there is one, otherwise a generic failure
                        // text.
                        toast(body?.get("msg")?.toString() ?: "发布失败")
                    }
                }
            }

            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                // Transport failures show the throwable's message; the draft stays saved.
                runOnUiThread { toast("网络错误：${t.message}") }
            }
        })
    }

    private fun goToDiscovery() {
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP closes activities above an existing MainActivity and hands
            // it this intent instead of creating a new one; the extra asks it to switch to
            // discovery.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("switch_to_discovery", true)
        }
        startActivity(intent)
        finish()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    /**
     * Converts dp to pixels by truncation; at density 2.75, 24 dp becomes 66 px.
     */
    private fun dp(density: Float, value: Int) = (value * density).toInt()
}
