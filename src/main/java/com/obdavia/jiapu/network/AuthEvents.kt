package com.obdavia.jiapu.network

/**
 * Centralized auth-failure signal. Callers notify this singleton so the
 * registered listener can react to an expired session.
 */
object AuthEvents {

    @Volatile
    var listener: ((reason: String) -> Unit)? = null

    /** Notify that the current session token has expired or is invalid. */
    fun notifyTokenExpired(reason: String = "", postToMain: (Runnable) -> Unit) {
        // The listener is read when the runnable runs, not when notify is called.
        postToMain(Runnable {
            listener?.invoke(reason)
        })
    }
}
