/*
 * Forwards its arguments unchanged to PhoneTipDialog.unregistered, showing the unregistered-number
 * sheet.
 */
package com.obdavia.jiapu.ui.auth

import android.app.Activity

/** 未注册提示：转给 PhoneTipDialog.unregistered */
object UnregisteredDialog {
    fun show(activity: Activity, phone: String, onRegister: () -> Unit) =
        PhoneTipDialog.unregistered(activity, phone, onRegister)
}
