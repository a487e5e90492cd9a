/*
 * Picks a Glide RequestManager for an activity, fragment, view or context. It binds to the host's
 * lifecycle only while the host is usable, and uses the application context otherwise.
 */
package com.obdavia.jiapu.util

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * 安全获取 Glide RequestManager。
 *
 * 上下文已销毁或不可用时切到 Application 级；
 * 完全没有可用 Context 时抛出 IllegalStateException。
 */
object GlideSafe {

    fun of(activity: Activity?): RequestManager {
        if (activity == null) return with(null)
        // A finishing or destroyed activity is not bound to, so its loads are not tied to that
        // screen.
        if (activity.isFinishing || activity.isDestroyed) return Glide.with(activity.applicationContext)
        return Glide.with(activity)
    }

    fun of(fragment: androidx.fragment.app.Fragment?): RequestManager {
        if (fragment == null) return with(null)
        val ctx = fragment.context
        // A fragment that is not added, or is detached, falls back to its context's application.
        // If there is no context at all, with throws.
        if (ctx == null || !fragment.isAdded || fragment.isDetached) return with(ctx)
        return Glide.with(fragment)
    }

    fun of(view: View?): RequestManager = with(view?.context)

    fun of(context: Context?): RequestManager = with(context)

    private fun with(context: Context?): RequestManager {
        val app = context?.applicationContext
            ?: throw IllegalStateException("GlideSafe: 没有可用的 Context")
        return Glide.with(app)
    }
}
