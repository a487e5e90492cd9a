package com.obdavia.jiapu.ui.home

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.util.PrivacyConsentManager
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Small helpers shared by the home-area tests: starting screens, finding views by text, users. */
object HomeUi {
    val app get() = RuntimeEnvironment.getApplication()

    private var seq = (System.nanoTime() / 1000) % 10_000_000L

    /** A fresh phone number (one user per test); 1355… is used by no other area's tests. */
    fun phone(): String = "1355" + (++seq % 10_000_000L).toString().padStart(7, '0')

    /** A new user signed in in the app; returns (user id, token). */
    fun newUser(signIn: Boolean = true): Pair<Long, String> {
        val p = phone()
        StandInBackend.register(p)
        val token = login(p)
        val id = if (signIn) StandInBackend.signIn(app, p) else 0L
        return id to token
    }

    /** A registered user (not signed in); returns the phone. */
    fun registered(): String = phone().also { StandInBackend.register(it) }

    /** Signs [phone]'s user in in the app (replacing whoever was); returns a token for API set-up. */
    fun signInAs(phone: String): String {
        StandInBackend.signIn(app, phone)
        return login(phone)
    }

    /** A token for a registered user (for setting up data another user makes). */
    fun login(phone: String): String = StandInBackend.post("api/auth/login",
        JSONObject(mapOf("phone" to phone, "password" to "secret1")).toString()).getJSONObject("data").getString("token")

    /** Starts the launcher with the consent already given. */
    fun launchMain(): AppCompatActivity {
        PrivacyConsentManager.markAgreed(app)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(cls, intent).setup().get().also { StandInBackend.settle() } as AppCompatActivity
    }

    private val controllers = HashMap<Activity, org.robolectric.android.controller.ActivityController<*>>()

    private fun <T : Activity> build(cls: Class<T>, intent: Intent): T {
        val c = Robolectric.buildActivity(cls, intent).setup()
        StandInBackend.settle()
        controllers[c.get()] = c
        return c.get()
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T = build(cls, intent.setClass(app, cls))

    /** Pauses and resumes a screen, as coming back to it from another does. */
    fun resume(a: Activity) {
        controllers[a]!!.pause().resume()
        idle()
    }

    /** Delivers the result a started screen gave back to the screen that started it. */
    fun result(from: Activity, started: Activity) {
        val sa = shadowOf(started)
        shadowOf(from).receiveResult(shadowOf(from).nextStartedActivityForResult?.intent ?: error("no result launch"), sa.resultCode, sa.resultIntent)
        idle()
    }

    /** Starts the screen [from] asked for last (checking its class). */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val i = shadowOf(from).nextStartedActivity ?: error("nothing started from ${from.javaClass.simpleName}")
        check(i.component!!.className == cls.name) { "started ${i.component!!.className}, not ${cls.name}" }
        return build(cls, i)
    }

    fun idle() = StandInBackend.settle()

    fun until(done: () -> Boolean) = try {
        StandInBackend.idleUntil(done = done)
    } catch (e: IllegalStateException) {
        throw IllegalStateException("${e.message}; last toast: ${toast()}", e)
    }

    fun views(root: View, out: MutableList<View> = mutableListOf()): List<View> {
        out.add(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) views(root.getChildAt(i), out)
        return out
    }

    fun texts(root: View): List<String> = views(root).filterIsInstance<TextView>().map { it.text.toString() }

    fun findText(root: View, text: String, exact: Boolean = true): TextView? =
        views(root).filterIsInstance<TextView>().firstOrNull { if (exact) it.text.toString() == text else it.text.toString().contains(text) }

    fun hasText(root: View, text: String) = findText(root, text, exact = false) != null

    fun root(a: Activity): View = a.window.decorView

    fun dialogRoot(): View = ShadowDialog.getLatestDialog()!!.window!!.decorView

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    fun click(root: View, text: String, exact: Boolean = true) {
        val all = views(root).filterIsInstance<TextView>().filter { if (exact) it.text.toString() == text else it.text.toString().contains(text) }
        val v = all.firstOrNull { it.hasOnClickListeners() } ?: all.firstOrNull() ?: error("no view with text '$text' in ${texts(root)}")
        var c: View? = v
        while (c != null && !c.hasOnClickListeners()) c = c.parent as? View
        (c ?: v).performClick()
        idle()
    }

    /** Types into the n-th text field of the latest dialog. */
    fun dialogInput(text: String, index: Int = 0) {
        views(dialogRoot()).filterIsInstance<android.widget.EditText>()[index].setText(text)
    }

    /** Taps an entry of the latest dialog's list (AlertDialog setItems) by its label. */
    fun pickItem(label: String) {
        val lv = views(dialogRoot()).filterIsInstance<android.widget.ListView>().firstOrNull()
        if (lv == null) { click(dialogRoot(), label); return }
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == label }
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, lv.adapter.getItemId(i))
        idle()
    }

    /** Runs the main looper [ms] ahead (for posted delays: loading overlays, typewriter text). */
    fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Waits until the latest toast says [text]. */
    fun untilToast(text: String) = until { toast()?.contains(text) == true }
}

/** Lays a RecyclerView out (if it has no children yet) and clicks the item at [pos]. */
fun androidx.recyclerview.widget.RecyclerView.clickItem(pos: Int) = itemView(pos).performClick().also { HomeUi.idle() }

fun androidx.recyclerview.widget.RecyclerView.itemView(pos: Int): View {
    scrollToPosition(pos)
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    return findViewHolderForAdapterPosition(pos)?.itemView ?: error("no item $pos of ${adapter?.itemCount}")
}
