package com.obdavia.jiapu.ui.auth

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.util.SessionManager
import kotlin.random.Random
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Small helpers the account and Me-tab tests share (screens driven as a user would). */
object AccountKit {
    val app get() = RuntimeEnvironment.getApplication()

    /** A phone number no other test uses. */
    fun newPhone(): String = "13" + (100_000_000 + Random.nextInt(900_000_000))

    fun session() = SessionManager(app)

    /** Points the app at the stand-in. */
    fun use() {
        StandInBackend.use()
    }

    /** A registered user signed in in the app; returns the user id. */
    fun signedIn(phone: String = newPhone(), password: String = "secret1"): Long {
        StandInBackend.register(phone, password)
        return StandInBackend.signIn(app, phone, password)
    }

    /** Registers a user through the stand-in's API with an invite code (as RegisterActivity sends it). */
    fun registerInvited(phone: String, inviteCode: String): Long {
        StandInBackend.post("api/auth/sendCode?phone=$phone&scene=register")
        val body = JSONObject(mapOf("phone" to phone, "code" to StandInBackend.waitCode(phone), "password" to "secret1",
            "surname" to "李", "inviteCode" to inviteCode))
        return StandInBackend.post("api/auth/register", body.toString()).getJSONObject("data").getLong("id")
    }

    fun idle() = StandInBackend.settle()

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().get().also { StandInBackend.settle() }

    /** The screen [from] started last, which must be [cls]; started as the system would. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val next = shadowOf(from).nextStartedActivity ?: error("nothing was started from ${from.javaClass.simpleName}")
        check(next.component?.className == cls.name) { "started ${next.component?.className}, not ${cls.name}" }
        return start(cls, next)
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Waits until the latest toast is [text]. */
    fun awaitToast(text: String) = StandInBackend.idleUntil { toast() == text }

    fun type(v: View, text: String) = (v as EditText).setText(text)

    /** The first view under [root] whose text is [text]. */
    fun find(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Clicks the view showing [text]; dialog buttons answer through the main looper, so it runs too. */
    fun click(root: View, text: String) {
        (find(root, text) ?: error("no \"$text\" on screen")).performClick()
        idle()
    }

    /** Every text under [root], in order. */
    fun texts(root: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView && v.visibility == View.VISIBLE) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun edits(root: View): List<EditText> {
        val out = mutableListOf<EditText>()
        fun walk(v: View) {
            if (v is EditText) out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog() ?: error("no dialog")

    fun dialogView(): View = dialog().window!!.decorView

    /** The item list of the latest list dialog (platform or AppCompat). */
    fun dialogList(): android.widget.ListView = when (val d = dialog()) {
        is android.app.AlertDialog -> d.listView
        is androidx.appcompat.app.AlertDialog -> d.listView
        else -> error("not a list dialog: $d")
    }

    /** The items the latest list dialog offers. */
    fun dialogItems(): List<String> = dialogList().adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    /** Picks item [i] of the latest list dialog. */
    fun pickItem(i: Int) {
        dialogList().performItemClick(null, i, i.toLong())
        idle()
    }

    /** The view showing [text] in the latest dialog, or null (also when there is no dialog yet). */
    fun inDialog(text: String): View? = ShadowDialog.getLatestDialog()?.window?.decorView?.let { find(it, text) }
}
