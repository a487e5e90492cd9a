package com.obdavia.jiapu.ui.family

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obdavia.jiapu.MainActivity
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.util.PrivacyConsentManager
import com.obdavia.jiapu.util.ProvinceBean
import com.obdavia.jiapu.util.CityBean
import com.obdavia.jiapu.util.RegionDataHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Small helpers the family-area tests share: finding views by their text, dialogs, started screens. */
object FamilyKit {
    private var phoneSeq = System.currentTimeMillis() % 1_000_000

    val app get() = RuntimeEnvironment.getApplication()

    /** A fresh phone number for a new user. */
    fun newPhone(): String = "166" + (phoneSeq++).toString().padStart(8, '0')

    /** A new user signed in in the app (consent given), as after registering and logging in. */
    fun newUser(surname: String = "王"): Pair<Long, String> {
        val phone = newPhone()
        StandInBackend.register(phone, surname = surname)
        val id = StandInBackend.signIn(app, phone)
        PrivacyConsentManager.markAgreed(app)
        return id to phone
    }

    /** The token the stand-in gave a user, for setting up what that user does elsewhere. */
    fun token(phone: String): String =
        StandInBackend.post("api/auth/login", JSONObject(mapOf("phone" to phone, "password" to "secret1")).toString())
            .getJSONObject("data").getString("token")

    /** Every test here: the stand-in in use and a small fixed region list. */
    fun setUp() {
        StandInBackend.use()
        regionData()
    }

    fun tearDown() {}

    /** A small region list in place of province.json's, so the tests pick by position. */
    fun regionData() {
        val f = RegionDataHelper::class.java.getDeclaredField("cached")
        f.isAccessible = true
        f.set(RegionDataHelper, listOf(ProvinceBean("浙江省", listOf(CityBean("杭州市", listOf("西湖区", "余杭区")))),
            ProvinceBean("江苏省", listOf(CityBean("南京市", listOf("玄武区"))))))
    }

    /** A family the user behind [token] makes (as its create screen sends it); returns its id. */
    fun createFamily(token: String, surname: String, name: String, firstPerson: String = "", visibility: Int = 1): Long {
        val body = JSONObject(mapOf("surname" to surname, "name" to name, "region" to "浙江省-杭州市-西湖区",
            "visibility" to visibility, "firstPersonSurname" to surname, "firstPersonName" to firstPerson,
            "isSelf" to false, "generation" to 1, "gender" to 1))
        val r = StandInBackend.post("api/family/create", body.toString(), token)
        check(r.getInt("code") == 200) { r.toString() }
        return r.getJSONObject("data").getLong("id")
    }

    /** The signed-in user's way to a family: Home tab -> my family's card -> the family page. */
    fun familyFromHome(name: String): FamilyDetailActivity {
        val main = launchMain()
        awaitText({ root(main) }, name)
        click(root(main), name)
        val d = next(main, FamilyDetailActivity::class.java)
        awaitText({ root(d) }, "谱号：")
        return d
    }

    /** A family with its first person, made by a new signed-in user; returns (family id, phone). */
    fun ownFamily(firstPerson: String = "建国"): Pair<Long, String> {
        val (_, phone) = newUser("李")
        return createFamily(token(phone), "李", "陇西李氏宗谱", firstPerson) to phone
    }

    /** Switches the app's session to another registered user. */
    fun switchTo(phone: String): Long = StandInBackend.signIn(app, phone)

    /** Waits until every request the app has sent is answered and its answer handled on the main thread. */
    fun settle() = StandInBackend.settle()

    fun idle() = settle()

    private val controllers = HashMap<Activity, ActivityController<out Activity>>()

    private fun <T : Activity> build(cls: Class<T>, intent: Intent): T {
        val c = Robolectric.buildActivity(cls, intent).setup()
        settle()
        controllers[c.get()] = c
        return c.get()
    }

    /** The user comes back to [a] from a screen it opened (its onPause / onResume run). */
    fun resume(a: Activity) {
        controllers[a]!!.pause().resume()
        idle()
    }

    fun launchMain(): MainActivity = build(MainActivity::class.java, Intent(app, MainActivity::class.java))

    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T = build(cls, intent.setClass(app, cls))

    /** The screen [from] started last, which must be [cls], started with its intent. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val i = nextIntent(from)
        assertEquals(cls.name, i.component!!.className)
        return build(cls, i)
    }

    fun nextIntent(from: Activity): Intent {
        idle()
        return shadowOf(from).nextStartedActivity ?: error("no screen was started")
    }

    /** Hands a screen's result back to the one that started it for result. */
    fun returnResult(from: Activity, child: Activity) {
        val sc = shadowOf(child)
        val req = shadowOf(from).nextStartedActivityForResult ?: error("no screen started for result")
        shadowOf(from).receiveResult(req.intent, sc.resultCode, sc.resultIntent)
        idle()
    }

    fun all(root: View, test: (View) -> Boolean): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            if (test(v)) out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun findText(root: View, text: String): TextView? =
        all(root) { it is TextView && it.text.toString() == text && it.isShown0() }.firstOrNull() as TextView?

    fun findContains(root: View, text: String): TextView? =
        all(root) { it is TextView && it.text.toString().contains(text) }.firstOrNull() as TextView?

    private fun View.isShown0(): Boolean {
        var v: View? = this
        while (v != null) {
            if (v.visibility != View.VISIBLE) return false
            v = v.parent as? View
        }
        return true
    }

    fun root(a: Activity): View = a.window.decorView

    /** Clicks the view showing [text] (or its nearest clickable parent). */
    fun click(root: View, text: String) {
        val shown = all(root) { it is TextView && it.text.toString() == text && it.isShown0() }
        if (shown.isEmpty()) error("no view showing \"$text\"")
        val target = shown.firstNotNullOfOrNull { m ->
            var v: View? = m
            while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
            v
        } ?: error("\"$text\" is not clickable")
        target.performClick()
        idle()
    }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog() ?: error("no dialog")

    fun dialogRoot(): View = dialog().window!!.decorView

    fun clickInDialog(text: String) = click(dialogRoot(), text)

    /** Runs [action] and waits for the new dialog it opens (after the app's answers have come). */
    fun opensDialog(action: () -> Unit): Dialog {
        val before = ShadowDialog.getLatestDialog()
        action()
        try {
            StandInBackend.idleUntil { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
        } catch (e: IllegalStateException) {
            throw AssertionError("no dialog opened; last toast: ${toast()}")
        }
        return dialog()
    }

    /** Types into the field [id] of the latest dialog. */
    fun typeInto(id: Int, text: String) = dialogRoot().findViewById<EditText>(id).setText(text)

    /** Types into the latest dialog's (first, or [index]th) text field, then taps [button]. */
    fun typeInDialog(text: String, button: String = "确定", index: Int = 0) {
        val d = dialogRoot()
        (all(d) { it is EditText }[index] as EditText).setText(text)
        if (button.isNotEmpty()) click(d, button)
    }

    /** The row of [list] (one of its direct children) that shows [text]. */
    fun rowOf(list: ViewGroup, text: String): View {
        var v: View = findText(list, text) ?: error("no row showing \"$text\"")
        while (v.parent !== list) v = v.parent as View
        return v
    }

    /** Picks [text] in the latest dialog's item list (AlertDialog.setItems). */
    fun chooseItem(text: String) {
        val d = dialog()
        val lv = (d as? androidx.appcompat.app.AlertDialog)?.listView ?: (d as android.app.AlertDialog).listView
        val pos = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == text }
        lv.performItemClick(lv.adapter.getView(pos, null, lv), pos, pos.toLong())
        idle()
    }

    /** A picture file as the gallery would hand one over. */
    fun imageUri(): Uri {
        val f = File(app.cacheDir, "pick_${System.nanoTime()}.png")
        val b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        b.eraseColor(Color.rgb(190, 150, 100))
        FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }

    /** Answers the gallery picker (GetContent) that [a] opened with a picture. */
    fun pickImage(a: Activity) {
        idle()
        val req = shadowOf(a).nextStartedActivityForResult ?: error("no picker was opened")
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(imageUri()))
        idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Runs the looper until a toast with [text] shows. */
    fun awaitToast(text: String) = try {
        StandInBackend.idleUntil { toast()?.contains(text) == true }
    } catch (e: IllegalStateException) {
        throw AssertionError("no toast \"$text\"; last: ${toast()}")
    }

    fun awaitText(root: () -> View, text: String) = StandInBackend.idleUntil { findContains(root(), text) != null }

    fun api(path: String, token: String, json: String? = null): JSONObject =
        if (json == null) StandInBackend.get(path, token) else StandInBackend.post(path, json, token)

    fun compat(a: Activity) = a as AppCompatActivity
}
