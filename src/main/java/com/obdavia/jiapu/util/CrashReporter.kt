package com.obdavia.jiapu.util

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 崩溃日志：未捕获异常写入 files/crash/ 下的文本文件，再交还原来的处理器（进程照常结束）。
 */
object CrashReporter {

    private const val DIR = "crash"
    /** Only the newest logs are kept. */
    private const val MAX_FILES = 10

    @Volatile
    private var installed = false

    fun install(context: Context) {
        if (installed) return
        installed = true
        val app = context.applicationContext ?: context
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try { write(app, thread, e) } catch (_: Throwable) {}
            previous?.uncaughtException(thread, e)
        }
    }

    private fun write(context: Context, thread: Thread, e: Throwable) {
        val dir = File(context.filesDir, DIR).apply { mkdirs() }
        val now = Date()
        val sw = StringWriter()
        PrintWriter(sw).use { pw ->
            pw.println(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now))
            pw.println("thread: ${thread.name}")
            e.printStackTrace(pw)
        }
        val name = "crash_" + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(now) + ".txt"
        File(dir, name).writeText(sw.toString())
        dir.listFiles()?.sortedByDescending { it.name }?.drop(MAX_FILES)?.forEach { it.delete() }
    }
}
