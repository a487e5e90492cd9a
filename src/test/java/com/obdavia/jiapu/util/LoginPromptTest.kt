/*
 * Robolectric tests of LoginPrompt against the session that SessionManager stores. Logged out,
 * require returns false and shows a dialog: its positive button starts LoginActivity and its
 * negative one starts nothing. Logged in, require returns true without a dialog. Each test writes
 * the session first with logout or saveLogin, so the result does not depend on test order.
 */
package com.obdavia.jiapu.util

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The login gate in front of every login-only action. */
@RunWith(RobolectricTestRunner::class)
class LoginPromptTest {

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun loggedOutUserIsSentToLogin() {
        SessionManager(activity).logout()

        assertFalse(LoginPrompt.require(activity, "登录后才能投诉"))
        assertFalse(LoginPrompt.isLoggedIn(activity))

        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("登录后才能投诉", shadowOf(dialog).message.toString())
        // Nothing opens until the user chooses.
        assertNull(shadowOf(activity).peekNextStartedActivity())

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The button click hands its work to the main looper, so the looper is idled before
        // checking what started and whether the dialog closed.
        shadowOf(Looper.getMainLooper()).idle()

        val started = shadowOf(activity).nextStartedActivity
        assertNotNull(started)
        assertEquals("com.obdavia.jiapu.ui.auth.LoginActivity", started.component?.className)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun cancelStaysOnThePage() {
        SessionManager(activity).logout()
        assertFalse(LoginPrompt.require(activity))
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun loggedInUserPassesWithoutDialog() {
        SessionManager(activity).saveLogin(7L, "13900000000", "李四", "tok")

        assertTrue(LoginPrompt.require(activity))
        assertTrue(LoginPrompt.isLoggedIn(activity))
        // No dialog was created during this test, so the latest one is null.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
