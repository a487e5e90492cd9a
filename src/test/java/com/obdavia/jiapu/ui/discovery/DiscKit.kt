package com.obdavia.jiapu.ui.discovery

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.obdavia.jiapu.MainActivity
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.util.PrivacyConsentManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Small helpers the Discovery, short-play, Me-list and tools tests share. */
object DiscKit {
    private var seq = (System.nanoTime() / 1000 % 10_000_000).toInt()

    /** Points the app at the stand-in. */
    fun use() {
        StandInBackend.use()
    }

    /** A phone number no other test has used in this run. */
    fun phone(): String = "137" + (seq++ % 100_000_000).toString().padStart(8, '0')

    /** A new user signed in to the app; returns (id, token). */
    fun newUser(surname: String = "王"): Pair<Long, String> {
        val p = phone()
        StandInBackend.register(p, surname = surname)
        val id = StandInBackend.signIn(RuntimeEnvironment.getApplication(), p)
        return id to com.obdavia.jiapu.util.SessionManager(RuntimeEnvironment.getApplication()).token
    }

    /** Another user, made and signed in through the stand-in only (the app keeps its session); returns (id, token). */
    fun otherUser(surname: String = "李"): Pair<Long, String> {
        val p = phone()
        val id = StandInBackend.register(p, surname = surname)
        val token = StandInBackend.post("api/auth/login", JSONObject(mapOf("phone" to p, "password" to "secret1")).toString())
            .getJSONObject("data").getString("token")
        return id to token
    }

    /** A call to the stand-in as [token]'s user that must succeed; returns its data. */
    fun api(path: String, json: String = "{}", token: String): Any? {
        val r = if (json == "GET") StandInBackend.get(path, token) else StandInBackend.post(path, json, token)
        assertEquals(r.toString(), 200, r.getInt("code"))
        return r.opt("data")
    }

    fun json(vararg kv: Pair<String, Any?>): String = JSONObject(mapOf(*kv)).toString()

    /** The launcher activity after consent, on the bottom tab labelled [tab] ("" stays on Home). */
    fun main(tab: String = ""): AppCompatActivity {
        PrivacyConsentManager.markAgreed(RuntimeEnvironment.getApplication())
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { StandInBackend.settle() }
        if (tab.isNotEmpty()) click(a.findViewById<View>(com.obdavia.jiapu.R.id.bottom_nav), tab)
        return a
    }

    /** The row of a list that shows [text]: the direct child of [list] holding it. */
    fun row(list: ViewGroup, text: String, exact: Boolean = true): View? {
        for (i in 0 until list.childCount) if (find(list.getChildAt(i), text, exact) != null) return list.getChildAt(i)
        if (list is RecyclerView) {
            // rows off screen are not laid out: bring each one into view in turn
            for (pos in 0 until (list.adapter?.itemCount ?: 0)) {
                list.scrollToPosition(pos)
                idle()
                list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
                list.layout(list.left, list.top, list.right, list.bottom)
                val v = list.layoutManager?.findViewByPosition(pos) ?: continue
                if (find(v, text, exact) != null) return v
            }
        }
        return null
    }

    fun idle() = StandInBackend.settle()

    /** Runs the looper until [done] holds. */
    fun until(done: () -> Boolean) = try {
        StandInBackend.idleUntil(done = done)
    } catch (e: IllegalStateException) {
        throw IllegalStateException("${e.message}; last toast: ${toast()}", e)
    }

    fun find(root: View, text: String, exact: Boolean = true): View? {
        if (root is TextView && root.isShown && (if (exact) root.text.toString() == text else root.text.toString().contains(text))) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text, exact)?.let { return it }
        return null
    }

    fun has(a: Activity, text: String, exact: Boolean = false) = find(a.window.decorView, text, exact) != null

    private fun all(root: View, text: String, exact: Boolean, out: MutableList<View> = mutableListOf()): List<View> {
        if (root is TextView && root.isShown && (if (exact) root.text.toString() == text else root.text.toString().contains(text))) out.add(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) all(root.getChildAt(i), text, exact, out)
        return out
    }

    /** Clicks the first view showing [text] that is clickable itself or through a parent. */
    fun click(root: View, text: String, exact: Boolean = true) {
        for (found in all(root, text, exact)) {
            var v: View? = found
            while (v != null && !v.isClickable) v = v.parent as? View
            if (v != null) {
                v.performClick()
                idle()
                return
            }
        }
        error("no clickable view shows \"$text\"")
    }

    fun click(a: Activity, text: String, exact: Boolean = true) = click(a.window.decorView, text, exact)

    /** Clicks [text] in the dialog on top. */
    fun dialogClick(text: String) = click(ShadowDialog.getLatestDialog().window!!.decorView, text)

    /** Picks the item [text] of the list dialog on top (AlertDialog.setItems). */
    fun dialogItem(text: String) {
        val d = ShadowDialog.getLatestDialog()
        val list = (d as? androidx.appcompat.app.AlertDialog)?.listView ?: (d as android.app.AlertDialog).listView
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
        list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i))
        idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The activity [from] started last, which must be [cls], created and shown. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        idle()
        val intent: Intent = shadowOf(from).nextStartedActivity ?: error("nothing was started")
        lastIntent = intent
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get().also { StandInBackend.settle() }
    }

    /** The intent [next] started last. */
    var lastIntent: Intent? = null

    /** Hands [child]'s result back to [from], which started it for a result through [next]. */
    fun returnResult(from: Activity, child: Activity) {
        val s = shadowOf(child)
        shadowOf(from).receiveResult(lastIntent!!, s.resultCode, s.resultIntent)
        idle()
    }

    /** A file in the app's cache holding a real PNG of [w] x [h], as a picker would hand it over. */
    fun pngFile(name: String, w: Int = 120, h: Int = 160): android.net.Uri {
        val img = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (y in 0 until h) for (x in 0 until w) img.setRGB(x, y, 0x8D6E63)
        val f = java.io.File(RuntimeEnvironment.getApplication().cacheDir, name)
        javax.imageio.ImageIO.write(img, "png", f)
        return android.net.Uri.fromFile(f)
    }

    /**
     * A file the test writes, offered as a content Uri as the system's picker offers one. Its
     * provider hands out no file descriptor: Robolectric's ParcelFileDescriptor needs java.io opened
     * to it on JDK 17, which the build's test JVM does not do; the bytes come through
     * openInputStream instead and the size reads as unknown.
     */
    fun contentFile(name: String, bytes: ByteArray, mime: String): android.net.Uri {
        val f = java.io.File(RuntimeEnvironment.getApplication().cacheDir, name)
        f.writeBytes(bytes)
        val uri = android.net.Uri.parse("content://${PickedFiles.AUTHORITY}/$name")
        PickedFiles.types[uri] = mime
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { f.inputStream() }
        return uri
    }

    class PickedFiles : android.content.ContentProvider() {
        companion object {
            const val AUTHORITY = "com.obdavia.jiapu.test.picked"
            val types = mutableMapOf<android.net.Uri, String>()
        }
        override fun onCreate() = true
        override fun getType(uri: android.net.Uri) = types[uri]
        override fun openFile(uri: android.net.Uri, mode: String): android.os.ParcelFileDescriptor? = null
        override fun query(u: android.net.Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): android.database.Cursor? = null
        override fun insert(u: android.net.Uri, v: android.content.ContentValues?): android.net.Uri? = null
        override fun update(u: android.net.Uri, v: android.content.ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(u: android.net.Uri, s: String?, a: Array<String>?) = 0
    }

    /** Answers the picker (GetContent and the like) [a] launched last with [uri]. */
    fun answerPicker(a: Activity, uri: android.net.Uri) {
        idle()
        val req = shadowOf(a).nextStartedActivityForResult ?: error("no picker was launched")
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    /** Starts [cls] directly with [extras], as its caller would. */
    fun <T : Activity> open(cls: Class<T>, vararg extras: Pair<String, Any>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
        for ((k, v) in extras) when (v) {
            is Long -> intent.putExtra(k, v)
            is Int -> intent.putExtra(k, v)
            is String -> intent.putExtra(k, v)
            is Boolean -> intent.putExtra(k, v)
        }
        return Robolectric.buildActivity(cls, intent).setup().get().also { StandInBackend.settle() }
    }
}
