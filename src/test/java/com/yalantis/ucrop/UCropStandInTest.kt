package com.yalantis.ucrop

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The crop stand-in returns the crop at the destination Uri, the way the avatar screens read it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UCropStandInTest {

    private fun find(v: View, text: String): View? {
        if (v is TextView && v.text.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text)?.let { return it }
        return null
    }

    @Test
    fun cropsToTheAspectWithinTheMaximumSize() {
        val app = RuntimeEnvironment.getApplication()
        val src = File(app.cacheDir, "src.png")
        Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .also { b -> src.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val dst = File(app.cacheDir, "dst.jpg")

        val intent = UCrop.of(Uri.fromFile(src), Uri.fromFile(dst))
            .withAspectRatio(1f, 1f)
            .withMaxResultSize(200, 200)
            .withOptions(UCrop.Options().apply { setToolbarTitle("裁剪头像") })
            .getIntent(app)
        val activity = Robolectric.buildActivity(UCropActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        assertTrue(find(root, "裁剪头像") != null)

        find(root, "完成")!!.performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(Uri.fromFile(dst), UCrop.getOutput(shadowOf(activity).resultIntent))
        val out = dst.inputStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(200, out.width)
        assertEquals(200, out.height)
    }
}
