/*
 * Exercises the Me tab of MainActivity and PersonalInfoEditActivity against StandInBackend. It
 * covers the dashboard's counts, badges and membership card, and the guest path to LoginActivity.
 * It also covers editing the profile with an avatar passed through UCropActivity plus album
 * photos, changing the password in a dialog, and refusing the camera permission. Server state is
 * set up and read back directly with a user's token, while the UI is driven by clicks. Robolectric
 * shadows record which activities were started and let the test hand results back to them. Each
 * test begins with AccountKit.use() and a recorded privacy agreement, and the chat socket is
 * disconnected afterwards.
 */
package com.obdavia.jiapu.ui.mine

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.RadioButton
import android.widget.TextView
import com.obdavia.jiapu.MainActivity
import com.obdavia.jiapu.R
import com.obdavia.jiapu.network.ChatWebSocketManager
import com.obdavia.jiapu.testsupport.StandInBackend
import com.obdavia.jiapu.ui.auth.AccountKit
import com.obdavia.jiapu.ui.auth.AccountKit.app
import com.obdavia.jiapu.ui.auth.AccountKit.awaitToast
import com.obdavia.jiapu.ui.auth.AccountKit.click
import com.obdavia.jiapu.ui.auth.AccountKit.dialogView
import com.obdavia.jiapu.ui.auth.AccountKit.edits
import com.obdavia.jiapu.ui.auth.AccountKit.follow
import com.obdavia.jiapu.ui.auth.AccountKit.idle
import com.obdavia.jiapu.ui.auth.AccountKit.newPhone
import com.obdavia.jiapu.ui.auth.AccountKit.pickItem
import com.obdavia.jiapu.ui.auth.AccountKit.session
import com.obdavia.jiapu.ui.auth.AccountKit.signedIn
import com.obdavia.jiapu.ui.auth.AccountKit.start
import com.obdavia.jiapu.ui.auth.AccountKit.toast
import com.obdavia.jiapu.ui.auth.LoginActivity
import com.obdavia.jiapu.util.PrivacyConsentManager
import com.obdavia.jiapu.widget.SoftBottomNav
import com.yalantis.ucrop.UCropActivity
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Me tab's dashboard; editing personal info, avatar (with the crop) and photos, and the password. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    @Before
    fun setUp() {
        AccountKit.use()
        // The privacy agreement is recorded before any activity is started in a test.
        PrivacyConsentManager.markAgreed(app)
    }

    @After
    fun tearDown() = ChatWebSocketManager.disconnect()

    private fun openMe(): Pair<MainActivity, View> {
        val main = start(MainActivity::class.java)
        // Child index 3 of the bottom nav is treated as the Me tab, and idle lets the fragment
        // switch complete.
        main.findViewById<SoftBottomNav>(R.id.bottom_nav).getChildAt(3).performClick()
        idle()
        // The second value is tv_nickname; every caller in this file ignores it.
        return main to main.findViewById(R.id.tv_nickname)
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Logs in with "secret1", the password the accounts in these tests are expected to start with;
     * changePassword uses the same value as the old password.
     */
    private fun tokenOf(phone: String): String = StandInBackend.post("api/auth/login",
        JSONObject(mapOf("phone" to phone, "password" to "secret1")).toString()).getJSONObject("data").getString("token")

    /**
     * Reads the profile straight from the backend, so the assertions check what was saved rather
     * than what the screen shows.
     */
    private fun profile(token: String) = StandInBackend.get("api/user/profile", token).getJSONObject("data")

    /** A real PNG in the app's files, as a picker would hand it over. */
    private fun picture(name: String, w: Int, h: Int): Uri {
        val f = File(app.filesDir, name)
        // A 300×200 input is not square, so a square avatar read back later shows that the crop
        // step shaped the upload.
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().apply { color = java.awt.Color.ORANGE; fillRect(0, 0, w / 2, h) }
        }, "png", f)
        return Uri.fromFile(f)
    }

    /** Picks "从相册选择" in the latest list dialog and answers the gallery with [uri]. */
    private fun pickFromGallery(a: Activity, uri: Uri) {
        // Item 0 of the avatar and photo list dialog is the gallery; cameraRefused picks item 1.
        pickItem(0)
        // Taking the recorded start removes it from the queue, so a crop screen started after the
        // result becomes the next recorded start.
        val gallery = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.action)
        // The result is delivered with the same intent that was started, so the activity gets it
        // under its own request code.
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun profileDashboard() {
        val phone = newPhone()
        val me = signedIn(phone)
        // Two users follow me; one likes my post, the other comments on it.
        val fans = listOf(newPhone(), newPhone()).map { p -> StandInBackend.register(p); tokenOf(p) }
        for (t in fans) StandInBackend.post("api/user/follow?targetUserId=$me", token = t)
        // The post is created with my own session token, so fan likes and comments land on my
        // post.
        val post = StandInBackend.post("api/post/create", JSONObject(mapOf("type" to 1, "title" to "清明", "content" to "清明祭祖")).toString(),
            session().token).getJSONObject("data").getLong("id")
        StandInBackend.post("api/post/like?postId=$post", token = fans[0])
        StandInBackend.post("api/post/comment/add", JSONObject(mapOf("postId" to post, "content" to "辛苦了")).toString(), fans[1])

        val (main, _) = openMe()
        // Both the follower count and the membership title are awaited before the other dashboard
        // fields are read.
        StandInBackend.idleUntil { text(main, R.id.tv_followers_count) == "2" && text(main, R.id.tv_vip_title) == "开通会员" }
        // The expected default nickname is "王氏" plus the phone from index 7 on; for 13800001234
        // that is "王氏1234".
        assertEquals("王氏" + phone.substring(7), text(main, R.id.tv_nickname))
        assertEquals("ID: $me", text(main, R.id.tv_user_id))
        assertEquals("0", text(main, R.id.tv_following_count))
        assertEquals("1", text(main, R.id.tv_likes_count))
        assertEquals("1", text(main, R.id.tv_comments_count))
        // Badges: what others did since I last looked.
        StandInBackend.idleUntil { main.findViewById<View>(R.id.tv_badge_followers).visibility == View.VISIBLE }
        assertEquals("2", text(main, R.id.tv_badge_followers))
        assertEquals(View.GONE, main.findViewById<View>(R.id.tv_badge_following).visibility)
        // Membership card of a new user: no membership, no promoter entry.
        assertEquals("立即开通", text(main, R.id.tv_vip_action))
        assertEquals("查看会员权益 · 升级后能享受什么？", text(main, R.id.tv_vip_entry))
        assertEquals(View.GONE, main.findViewById<View>(R.id.iv_avatar_badge).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.ll_item_promoter).visibility)

        // Opening my followers clears their badge, here and on the server.
        main.findViewById<View>(R.id.ll_stat_followers).performClick()
        // nextStartedActivity returns the FollowListActivity start and takes it off the queue,
        // carrying type "followers".
        val list = shadowOf(main).nextStartedActivity
        assertEquals(FollowListActivity::class.java.name, list.component!!.className)
        assertEquals("followers", list.getStringExtra("type"))
        assertEquals(View.GONE, main.findViewById<View>(R.id.tv_badge_followers).visibility)
        StandInBackend.idleUntil {
            StandInBackend.get("api/user/badgeCounts", session().token).getJSONObject("data").getInt("followers") == 0
        }
        // A second MainActivity loads badges anew; waiting for the likes badge shows loading
        // finished, and the followers badge must then stay hidden.
        val (again, _) = openMe()
        StandInBackend.idleUntil { again.findViewById<View>(R.id.tv_badge_likes).visibility == View.VISIBLE }
        assertEquals(View.GONE, again.findViewById<View>(R.id.tv_badge_followers).visibility)
    }

    @Test
    fun guestIsAskedToLogIn() {
        // No account is signed in, so the dashboard shows the placeholder nickname and zero
        // counts.
        val (main, _) = openMe()
        assertEquals("未设置昵称", text(main, R.id.tv_nickname))
        assertEquals("0", text(main, R.id.tv_followers_count))
        main.findViewById<View>(R.id.tv_edit_profile).performClick()
        // As a guest, edit profile only offers a login prompt, and "去登录" leads to LoginActivity.
        click(dialogView(), "去登录")
        idle()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun editPersonalInfoAndAvatar() {
        val phone = newPhone()
        signedIn(phone)
        val token = session().token
        val (main, _) = openMe()
        main.findViewById<View>(R.id.tv_edit_profile).performClick()
        val edit = follow(main, PersonalInfoEditActivity::class.java)
        // The form fills in after loading, and surname "王" appearing marks that point.
        StandInBackend.idleUntil { text(edit, R.id.et_surname) == "王" }
        assertEquals("王氏" + phone.substring(7), text(edit, R.id.et_nickname))

        // Avatar: gallery -> the crop screen -> upload -> saved at once.
        edit.findViewById<View>(R.id.fl_avatar).performClick()
        pickFromGallery(edit, picture("face.png", 300, 200))
        // After the gallery result, the editor starts the crop screen for a result; that intent is
        // run as a real UCropActivity.
        val crop = shadowOf(edit).nextStartedActivityForResult
        val cropper = start(UCropActivity::class.java, crop.intent)
        click(cropper.window.decorView, "完成")
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).resultCode)
        // Handing the cropper's result back makes the editor upload the image and save it as the
        // avatar at once, before the form is saved.
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).resultIntent)
        awaitToast("头像已保存")
        val avatar = profile(token).getString("avatar")
        assertTrue(avatar, avatar.startsWith("/uploads/"))
        // The avatar path starts with "/", so the trailing slash is trimmed from the base url
        // before joining.
        val served = ImageIO.read(URL(StandInBackend.url.trimEnd('/') + avatar))
        assertEquals(served.width, served.height)

        // Two photos for the album.
        val grid = edit.findViewById<GridLayout>(R.id.gl_photos)
        for (n in 1..2) {
            // The last grid child is clicked as the add tile. After n photos are added the grid
            // holds n + 1 children, which is what each round waits for.
            grid.getChildAt(grid.childCount - 1).performClick()
            pickFromGallery(edit, picture("photo$n.png", 120, 90))
            StandInBackend.idleUntil { grid.childCount == n + 1 }
        }

        // The form: a wrong age is refused, then saved.
        (edit.findViewById<EditText>(R.id.et_nickname)).setText("王家老三")
        (edit.findViewById<EditText>(R.id.et_age)).setText("三十")
        edit.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("年龄必须是数字", toast())
        (edit.findViewById<EditText>(R.id.et_age)).setText("36")
        edit.findViewById<RadioButton>(R.id.rb_female).isChecked = true
        edit.findViewById<View>(R.id.btn_save).performClick()
        // A successful save finishes the editor; the female radio is then read back as gender 2.
        StandInBackend.idleUntil { edit.isFinishing }
        assertEquals("保存成功", toast())
        // The local session nickname is updated as well as the server profile.
        assertEquals("王家老三", session().nickname)

        val saved = profile(token)
        assertEquals("王家老三", saved.getString("nickname"))
        assertEquals(36, saved.getInt("age"))
        assertEquals(2, saved.getInt("gender"))
        // Saving the form keeps the avatar uploaded earlier and the two photos.
        assertEquals(avatar, saved.getString("avatar"))
        assertEquals(2, saved.getJSONArray("photos").length())
    }

    @Test
    fun changePassword() {
        val phone = newPhone()
        signedIn(phone)
        val edit = start(PersonalInfoEditActivity::class.java)

        // Reopens the dialog on every call; its three EditTexts are taken in order as old, new and
        // repeated new password.
        fun change(old: String, new1: String, new2: String) {
            edit.findViewById<View>(R.id.ll_change_password).performClick()
            val fields = edits(dialogView())
            fields[0].setText(old); fields[1].setText(new1); fields[2].setText(new2)
            click(dialogView(), "保存")
        }
        // A mismatch is caught before any server call, so the toast is read at once; a wrong old
        // password needs the reply, so that toast is awaited.
        change("secret1", "newpass1", "newpass2")
        assertEquals("两次输入的新密码不一致", toast())
        change("wrong-1", "newpass1", "newpass1")
        awaitToast("原密码错误")
        change("secret1", "newpass1", "newpass1")
        awaitToast("密码修改成功")
        // The new password now signs in.
        assertTrue(StandInBackend.signIn(app, phone, "newpass1") > 0)
    }

    @Test
    fun cameraRefused() {
        signedIn()
        val edit = start(PersonalInfoEditActivity::class.java)
        edit.findViewById<View>(R.id.fl_avatar).performClick()
        // Item 1 of the avatar dialog takes the camera route and asks for the CAMERA permission.
        pickItem(1)
        val asked = shadowOf(edit).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions.single())
        // The test answers the permission request itself by calling onRequestPermissionsResult
        // with a denial.
        edit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("没有相机权限", toast())
        // peekNextStartedActivity may be null; the safe call turns that into false, so the check
        // also passes when nothing was started.
        assertFalse(shadowOf(edit).peekNextStartedActivity()?.action == android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
    }
}
