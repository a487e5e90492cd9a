package com.obdavia.jiapu

import android.app.Activity
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.WorkManager
import com.obdavia.jiapu.testsupport.StandInBackend
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start command (not part of the test run): starts the stand-in backend, launches the
 * manifest's launcher activity under Robolectric, agrees to the first-run privacy notice as a user
 * would, lets the screen settle, prints the texts it shows and saves a PNG of it
 * (-Dscreenshot=path, default target/app-start.png). Like Android, it first creates the manifest's
 * content providers (androidx.startup's, which initialises WorkManager), and it prints whether the
 * daily birthday check is scheduled.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun texts(v: View, out: MutableList<String>) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString().replace('\n', ' '))
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
    }

    private fun find(v: View, text: String): View? {
        if (v is TextView && v.text.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text)?.let { return it }
        return null
    }

    companion object {
        /** Creates the manifest's content providers, as Android does before the app's first activity; Robolectric does not. */
        fun startProviders() {
            val app = RuntimeEnvironment.getApplication()
            for (p in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA).providers.orEmpty()) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(p.name) as Class<ContentProvider>).create(p)
            }
        }
    }

    @Test
    fun start() {
        println("stand-in backend: " + StandInBackend.use())
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("launcher: " + intent.component!!.className)
        startProviders()
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().visible().get()
        ShadowDialog.getLatestDialog()?.window?.decorView?.let { find(it, "同意并接受")?.performClick() }
        settle(3000)

        val root = activity.window.decorView
        val shown = mutableListOf<String>()
        texts(root, shown)
        println("screen: " + activity.javaClass.simpleName)
        shown.forEach { println("  " + it) }
        val daily = WorkManager.getInstance(app).getWorkInfosForUniqueWork("birthday_check_daily").get()
        println("birthday_check_daily: " + (daily.firstOrNull()?.state ?: "not scheduled"))

        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("screenshot") ?: "target/app-start.png").absoluteFile
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved: $file")
    }
}
