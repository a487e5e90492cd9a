package com.obdavia.jiapu.util

import android.content.Context
import android.widget.Toast

/**
 * Centralizes interpretation of the backend response envelope
 * `{ code, msg, data }`, where a business `code` of 200 means success.
 *
 * Use [check] (which Toasts the backend's `msg` on failure and returns the OK
 * boolean) or [isOk] (raw check, no UI side effects) before treating a write
 * as successful.
 */
object ApiErrorHelper {

    /** Extract the backend's user-facing message, or a generic fallback. */
    fun messageOf(body: Map<*, *>?): String {
        // A missing, non-string or blank msg falls back to the generic message.
        val msg = (body?.get("msg") as? String)?.trim().orEmpty()
        return msg.ifEmpty { "操作失败，请稍后再试" }
    }

    /** True when the response body's business `code` is 200. */
    fun isOk(body: Map<*, *>?): Boolean {
        // Any Number is accepted and truncated, so 200, 200.0 and 200.9 all count as OK; a missing
        // or non-numeric code becomes -1.
        val code = when (val raw = body?.get("code")) {
            is Number -> raw.toInt()
            else -> -1
        }
        return code == 200
    }

    /**
     * Toast the backend's `msg` when the response indicates failure, and return
     * whether the operation succeeded.
     */
    fun check(context: Context?, body: Map<*, *>?): Boolean {
        if (isOk(body)) return true
        try {
            // With a null context the failure still returns false, just without a toast.
            if (context != null) {
                Toast.makeText(context, messageOf(body), Toast.LENGTH_SHORT).show()
            }
        } catch (_: Exception) {
            // Toast failures are ignored; the return value already signals failure.
        }
        return false
    }
}
