/*
 * Sets up app-wide services when the process starts and holds back the rest until privacy consent
 * is given. onCreate first stores the application context for the static accessor and forces light
 * mode. It then creates notification channels and installs the crash, insets and upload-progress
 * hooks, swallowing any exception each one throws. initAfterConsent runs from onCreate only if
 * consent is already recorded, and it is public so it can be called once the user agrees later.
 */
package com.obdavia.jiapu.util

import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.Calendar
import java.util.concurrent.TimeUnit

class MyApp : Application() {

    companion object {
        private const val ENABLE_FLOATING_AI = false

        /**
         * Set in onCreate; reading context before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var appContext: Context

        val context: Context
            get() = appContext
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first so the steps that follow can already use MyApp.context.
        appContext = applicationContext
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // 创建通知渠道
        NotificationHelper.createChannels(this)
        // 崩溃日志捕获
        try { CrashReporter.install(this) } catch (_: Exception) {}
        // 全局窗口 insets 处理
        try { com.obdavia.jiapu.util.WindowInsetsHelper.installAppWide(this) } catch (_: Exception) {}

        // 上传进度全局订阅
        try { UploadProgress.attach(this) } catch (_: Exception) {}

        // 未同意隐私时不启动后续初始化
        if (com.obdavia.jiapu.util.PrivacyConsentManager.hasAgreed(this)) {
            initAfterConsent()
        }
    }

    /**
     * 隐私同意后的业务初始化。
     */
    fun initAfterConsent() {
        // 已登录时加载关注缓存
        try {
            val session = SessionManager(this)
            if (session.isLoggedIn) {
                FollowCacheManager.load(session.userId)
            }
        } catch (_: Exception) {}

        // 每日生日检查定时任务
        try { scheduleBirthdayCheck() } catch (_: Exception) {}
    }

    private fun scheduleBirthdayCheck() {
        val workManager = WorkManager.getInstance(this)
        val now = Calendar.getInstance()
        // The target is today at 08:00:00.000, moved to tomorrow if that time has passed. For
        // example, at 09:30 the initial delay is 22.5 hours, and at 07:00 it is 1 hour.
        val targetTime = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 8)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        if (targetTime.before(now)) {
            targetTime.add(Calendar.DATE, 1)
        }
        val initialDelay = targetTime.timeInMillis - now.timeInMillis

        // After the initial delay, the work repeats every 24 hours, though WorkManager does not
        // run periodic work at exact times.
        val request = PeriodicWorkRequest.Builder(
            BirthdayNotifyWorker::class.java,
            24, TimeUnit.HOURS
        )
            .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
            .build()

        // KEEP leaves an already enqueued work with this name untouched, so each launch does not
        // reset the schedule.
        workManager.enqueueUniquePeriodicWork(
            "birthday_check_daily",
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }
}
