/*
 * Builds the settings screen by filling a shared row layout for notification switches, navigation
 * entries, cache clearing, version display, logout and account cancellation. Each switch row loads
 * its state from SettingsManager and writes changes back through it. Cache clearing goes from size
 * calculation, to a confirmation dialog, to deletion, and then the label is reset. Account
 * cancellation runs as a warning dialog, then a password dialog, then a network request, then
 * local cleanup and a return to the login screen. That last path relies on SessionManager's user
 * id being positive.
 */
package com.obdavia.jiapu.ui.mine

import com.obdavia.jiapu.network.enqueue
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.obdavia.jiapu.MainActivity
import com.obdavia.jiapu.databinding.ActivitySettingsBinding
import com.obdavia.jiapu.network.RetrofitClient
import com.obdavia.jiapu.ui.auth.LoginActivity
import com.obdavia.jiapu.ui.message.ContactListActivity
import com.obdavia.jiapu.util.FeedbackHelper
import com.obdavia.jiapu.util.PrivacyLists
import com.obdavia.jiapu.util.PrivacyPolicy
import com.obdavia.jiapu.util.SessionManager
import com.obdavia.jiapu.util.UserAgreement
import com.obdavia.jiapu.util.WindowInsetsHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SettingsActivity : AppCompatActivity() {

    /**
     * Set once in onCreate before any listener can fire; every row and button below is reached
     * through it.
     */
    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowInsetsHelper.apply(binding.root)
        binding.ivBack.setOnClickListener { finish() }

        // 通知设置
        binding.rowNotify.tvTitle.text = "接收新消息通知"
        // The stored state is applied before the change listener is attached, so this initial
        // assignment does not write the value back.
        binding.rowNotify.switchItem.isChecked = SettingsManager.isNotifyEnabled(this)
        binding.rowNotify.root.setOnClickListener {
            // Tapping anywhere on the row only flips the switch. The checked-change listener below
            // then does the persisting, so both tap paths save through one place.
            binding.rowNotify.switchItem.isChecked = !binding.rowNotify.switchItem.isChecked
        }
        binding.rowNotify.switchItem.setOnCheckedChangeListener { _, on ->
            SettingsManager.setNotifyEnabled(this, on)
        }

        binding.rowSound.tvTitle.text = "声音提醒"
        binding.rowSound.switchItem.isChecked = SettingsManager.isSoundEnabled(this)
        binding.rowSound.root.setOnClickListener {
            binding.rowSound.switchItem.isChecked = !binding.rowSound.switchItem.isChecked
        }
        binding.rowSound.switchItem.setOnCheckedChangeListener { _, on ->
            SettingsManager.setSoundEnabled(this, on)
        }

        binding.rowVibrate.tvTitle.text = "震动提醒"
        binding.rowVibrate.switchItem.isChecked = SettingsManager.isVibrateEnabled(this)
        binding.rowVibrate.root.setOnClickListener {
            binding.rowVibrate.switchItem.isChecked = !binding.rowVibrate.switchItem.isChecked
        }
        binding.rowVibrate.switchItem.setOnCheckedChangeListener { _, on ->
            SettingsManager.setVibrateEnabled(this, on)
        }

        // 黑名单管理
        binding.rowBlacklist.tvTitle.text = "黑名单管理"
        // Navigation rows reuse the same row layout, so the value text is blanked to hide whatever
        // the layout shows by default.
        binding.rowBlacklist.tvValue.text = ""
        binding.rowBlacklist.root.setOnClickListener {
            val intent = Intent(this, ContactListActivity::class.java)
            intent.putExtra("type", ContactListActivity.TYPE_BLACKLIST)
            startActivity(intent)
        }

        // 清理缓存（显示真实大小）
        binding.rowClearCache.tvTitle.text = "清理缓存"
        // Computed once when the screen opens. The confirm dialog later reuses this displayed text
        // instead of measuring again.
        binding.rowClearCache.tvValue.text = formatSize(calculateCacheSize())
        binding.rowClearCache.root.setOnClickListener { confirmClearCache() }

        // 版本号（从 PackageManager 读取）
        try {
            val pkg = packageManager.getPackageInfo(packageName, 0)
            // getPackageInfo can throw for a missing package, and versionName can be null; both
            // cases fall back to the same default label.
            binding.tvVersion.text = "v${pkg.versionName ?: "1.0.0"}"
        } catch (e: Exception) {
            binding.tvVersion.text = "v1.0.0"
        }

        // 用户协议
        binding.rowAgreement.tvTitle.text = "用户协议"
        binding.rowAgreement.tvValue.text = ""
        binding.rowAgreement.root.setOnClickListener {
            UserAgreement.show(this)
        }

        // 隐私政策
        binding.rowPrivacy.tvTitle.text = "隐私政策"
        binding.rowPrivacy.tvValue.text = ""
        binding.rowPrivacy.root.setOnClickListener {
            PrivacyPolicy.show(this)
        }

        // 收集与共享清单
        binding.rowPrivacyLists.tvTitle.text = "收集与共享清单"
        binding.rowPrivacyLists.tvValue.text = ""
        binding.rowPrivacyLists.root.setOnClickListener {
            PrivacyLists.show(this)
        }

        // 意见反馈
        binding.rowFeedback.tvTitle.text = "意见反馈"
        binding.rowFeedback.tvValue.text = ""
        binding.rowFeedback.root.setOnClickListener {
            FeedbackHelper.show(this)
        }

        // 退出登录
        binding.btnLogout.setOnClickListener { confirmLogout() }

        // 注销账号（高风险，二次确认+输密码）
        binding.btnCancelAccount.setOnClickListener { startCancelAccountFlow() }
    }

    /** 计算缓存目录总大小，出错时为 0 */
    private fun calculateCacheSize(): Long {
        return try {
            var size = 0L
            // Walks the cache tree recursively and adds only regular files. For example, files of
            // 500, 700 and 1000 bytes give 2200. Any exception makes the whole result 0.
            cacheDir.walkTopDown().filter { it.isFile }.forEach { size += it.length() }
            size
        } catch (e: Exception) {
            0L
        }
    }

    /** 格式化文件大小 */
    private fun formatSize(bytes: Long): String {
        // Each unit step divides by 1024. For example, 1023 gives "1023 B", 1536 gives "1.5 KB",
        // and 5242880 gives "5.0 MB". GB uses two decimals.
        if (bytes < 1024) return "${bytes} B"
        val kb = bytes / 1024.0
        if (kb < 1024) return "%.1f KB".format(kb)
        val mb = kb / 1024.0
        if (mb < 1024) return "%.1f MB".format(mb)
        val gb = mb / 1024.0
        return "%.2f GB".format(gb)
    }

    /** 确认清理缓存弹窗 */
    private fun confirmClearCache() {
        // Takes the size string currently on screen, so the dialog matches what the user sees.
        val currentSize = binding.rowClearCache.tvValue.text.toString()
        AlertDialog.Builder(this)
            .setTitle("清理缓存")
            .setMessage("确定清理 $currentSize 缓存吗？\n\n不会删除你的账号、家谱、照片等数据。")
            .setPositiveButton("清理") { _, _ -> doClearCache() }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 执行清理缓存 */
    private fun doClearCache() {
        try {
            // 清空 cacheDir 所有文件
            cacheDir.listFiles()?.forEach { it.deleteRecursively() }
            // 清空 Glide 内存缓存
            Glide.get(this).clearMemory()
        } catch (e: Exception) {
            Toast.makeText(this, "清理失败：${e.message}", Toast.LENGTH_SHORT).show()
            return
        }

        // Glide requires the disk cache to be cleared off the main thread. Errors here are
        // swallowed, and the label below is reset without waiting for this thread.
        Thread {
            try {
                Glide.get(applicationContext).clearDiskCache()
            } catch (e: Exception) {}
        }.start()

        // Shows zero right away instead of recalculating.
        binding.rowClearCache.tvValue.text = "0 B"
        Toast.makeText(this, "已清理完成", Toast.LENGTH_SHORT).show()
    }

    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle("退出登录")
            .setMessage("确定要退出当前账号吗？")
            .setPositiveButton("退出") { _, _ ->
                MainActivity.instance?.onLogout()
                val intent = Intent(this, LoginActivity::class.java)
                // NEW_TASK with CLEAR_TASK empties the back stack, so pressing back on the login
                // screen cannot return to the logged-in screens.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ==================== 注销账号 ====================

    /** 注销账号流程：两阶段警告弹窗 + 输密码 */
    private fun startCancelAccountFlow() {
        val ctx = this
        val sm = SessionManager(ctx)
        // A user id of zero or less is treated as not logged in, and the flow stops before any
        // dialog appears.
        if (sm.getUserId() <= 0) {
            Toast.makeText(ctx, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }

        // 第一步：确认弹窗
        AlertDialog.Builder(ctx)
            .setTitle("⚠️ 注销账号")
            .setMessage(
                "注销后以下内容将永久删除且无法恢复：\n\n" +
                "· 账号资料（头像、姓氏、个人相册等）\n" +
                "· 会员权益与剩余入谱名额\n" +
                "· 钱包余额、金币、未提现佣金\n" +
                "· 你的关注/粉丝关系\n\n" +
                "注销后手机号可以重新注册，但新账号无法找回原有数据。\n\n" +
                "确定要继续吗？")
            .setPositiveButton("继续注销") { _, _ ->
                showCancelPasswordDialog()
            }
            .setNegativeButton("我再想想", null)
            .show()
    }

    /** 第二步：输入密码二次确认 */
    private fun showCancelPasswordDialog() {
        val density = resources.displayMetrics.density
        val ctx = this
        val lay = FrameLayout(ctx)
        // Converts 20dp side and 10dp top padding to pixels. At density 3 that is 60px and 30px.
        lay.setPadding((20 * density).toInt(), (10 * density).toInt(), (20 * density).toInt(), 0)
        val et = EditText(ctx)
        et.hint = "请输入登录密码"
        et.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        et.setSingleLine()
        lay.addView(et)

        val dlg = AlertDialog.Builder(ctx)
            .setTitle("验证身份")
            .setMessage("请输入登录密码以确认注销")
            .setView(lay)
            .setPositiveButton("确认注销", null) // 手动处理，点击后不关闭
            .setNegativeButton("取消", null)
            .create()

        dlg.setOnShowListener {
            // getButton only returns the button after the dialog is shown, which is why the click
            // handler is installed here.
            dlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val pwd = et.text.toString()
                if (pwd.isEmpty()) {
                    Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The dialog closes before the request starts, so a second tap cannot send the
                // request again.
                dlg.dismiss()
                doCancelAccount(pwd)
            }
        }
        dlg.show()
    }

    /** 执行注销请求 */
    private fun doCancelAccount(password: String) {
        val ctx = this
        val sm = SessionManager(ctx)
        val userId = sm.getUserId()
        // The user id is read only for this guard. The request body carries just the password.
        if (userId <= 0) return

        Toast.makeText(ctx, "正在注销...", Toast.LENGTH_SHORT).show()
        val body = mapOf("password" to password)
        RetrofitClient.getApi()
            .cancelAccount(body)
            .enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    val resp = response.body()
                    runOnUiThread {
                        // Success requires a non-null body whose code equals the Double 200.0. An
                        // integer 200 would not be equal. A non-successful HTTP response usually
                        // has a null body and goes to the failure dialog.
                        if (resp != null && resp["code"] == 200.0) {
                            onCancelSuccess()
                        } else {
                            // The server's msg is shown when present. Otherwise a generic failure
                            // text is used.
                            val msg = resp?.get("msg")?.toString() ?: "注销失败，请重试"
                            AlertDialog.Builder(this@SettingsActivity)
                                .setTitle("注销失败")
                                .setMessage(msg)
                                .setPositiveButton("知道了", null)
                                .show()
                        }
                    }
                }
                // Covers transport failures such as no connection. The user only sees the
                // throwable's message.
                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                    runOnUiThread {
                        Toast.makeText(this@SettingsActivity, "网络错误：${t.message}", Toast.LENGTH_LONG).show()
                    }
                }
            })
    }

    /** 注销成功后统一处理：清理本地数据 + 退到登录页 */
    private fun onCancelSuccess() {
        // 通知主界面执行退出登录
        MainActivity.instance?.onLogout()
        // 清理本地群组设置
        try {
            // Mode 0 is private mode. Both group preference files are cleared, and any error is
            // ignored so the success dialog still appears.
            getSharedPreferences("group_setting", 0).edit().clear().apply()
            getSharedPreferences("group_names", 0).edit().clear().apply()
        } catch (e: Exception) {}

        // The dialog cannot be cancelled, so the only way out is the button that leads to the
        // login screen with a cleared task.
        AlertDialog.Builder(this)
            .setTitle("注销成功")
            .setMessage("账号已注销，感谢你的使用。\n\n手机号可重新注册新账号。")
            .setCancelable(false)
            .setPositiveButton("好的") { _, _ ->
                val intent = Intent(this, LoginActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }
            .show()
    }

    companion object
}
