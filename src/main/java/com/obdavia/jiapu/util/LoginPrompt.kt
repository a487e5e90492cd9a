package com.obdavia.jiapu.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.obdavia.jiapu.ui.auth.LoginActivity

/**
 * 登录拦截：已登录直接放行；未登录弹出「去登录 / 取消」，去登录打开登录页。
 */
object LoginPrompt {

    fun isLoggedIn(context: Context): Boolean = SessionManager(context).isLoggedIn

    /**
     * @return 已登录时 true；未登录时弹框并返回 false
     */
    fun require(context: Context, message: String = "请先登录"): Boolean {
        if (isLoggedIn(context)) return true
        val activity = findActivity(context)
        // Without a live Activity no dialog can be shown, so the login screen opens directly.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            openLogin(context, newTask = activity == null)
            return false
        }
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton("去登录") { d, _ ->
                d.dismiss()
                openLogin(activity, newTask = false)
            }
            .setNegativeButton("取消", null)
            .show()
        return false
    }

    private fun openLogin(context: Context, newTask: Boolean) {
        val intent = Intent(context, LoginActivity::class.java)
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try { context.startActivity(intent) } catch (_: Exception) {}
    }

    private fun findActivity(context: Context): Activity? {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }
}
