/*
 * Lets the user get a place string in one of three ways, from one list dialog: automatic location,
 * a province–city–area picker or typed text. Each of these paths calls onPick only with a
 * non-empty string. Automatic location needs a permission: without one it starts the caller's
 * launcher and returns, and the caller must pass the result to onPermissionResult. With a
 * permission it calls LocationHelper and moves the result to the UI thread. pendingCallback is
 * state shared across calls on this object; show resets it.
 */
package com.obdavia.jiapu.util

import android.content.pm.PackageManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * 地点选择弹窗：自动定位 / 省市区选择 / 手动输入。
 * 调用方需持有一个权限请求 launcher，并把权限结果转发给 onPermissionResult。
 */
object LocationPickerDialog {

    /**
     * Set while a permission request is open and cleared when it reports back. The result goes
     * to the onPick that the caller hands to onPermissionResult, not to this one.
     */
    private var pendingCallback: ((String) -> Unit)? = null

    /**
     * 显示地点选择弹窗。
     * @param activity 当前 Activity
     * @param permLauncher 定位权限请求 launcher
     * @param onPick 回调，拿到选中的地点字符串
     */
    fun show(
        activity: AppCompatActivity,
        permLauncher: ActivityResultLauncher<Array<String>>,
        onPick: (String) -> Unit
    ) {
        // Discards any callback left from an earlier permission request that never reported back.
        pendingCallback = null

        // The array order must match the 0, 1 and 2 branches below.
        val options = arrayOf("📍 自动定位", "🗺 从省市区选择", "✏️ 手动输入")
        AlertDialog.Builder(activity)
            .setTitle("选择地点")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> autoLocate(activity, permLauncher, onPick)
                    1 -> pickFromRegion(activity, onPick)
                    2 -> manualInput(activity, onPick)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * permLauncher 回调：权限通过后由调用方转发。
     */
    fun onPermissionResult(granted: Boolean, onPick: (String) -> Unit) {
        // On denial nothing is picked and no message is shown.
        if (!granted) {
            pendingCallback = null
            return
        }
        // Uses the callback passed in by the caller. It receives
        // an empty string, not a located address.
        val cb = onPick
        pendingCallback = null
        cb("")
    }

    private fun autoLocate(
        activity: AppCompatActivity,
        permLauncher: ActivityResultLauncher<Array<String>>,
        onPick: (String) -> Unit
    ) {
        // Mirrors LocationHelper.hasPermission: either permission lets location proceed.
        val fine = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!fine && !coarse) {
            // launch returns at once. The outcome arrives in the caller's launcher callback, not
            // here, so this method stops after launching.
            pendingCallback = onPick
            permLauncher.launch(arrayOf(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ))
            return
        }
        // 已有权限，直接定位
        Toast.makeText(activity, "正在定位…", Toast.LENGTH_SHORT).show()
        // onResult may run on a geocoder thread, so the Toast and onPick are posted to the UI
        // thread.
        LocationHelper.getCurrentAddress(activity, { addr ->
            activity.runOnUiThread {
                Toast.makeText(activity, "定位成功：$addr", Toast.LENGTH_SHORT).show()
                onPick(addr)
            }
        }, { err ->
            activity.runOnUiThread {
                // Errors only show a Toast; onPick is not called, so the caller gets nothing on
                // failure.
                Toast.makeText(activity, err, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun pickFromRegion(activity: AppCompatActivity, onPick: (String) -> Unit) {
        RegionPickerDialog.show(activity, "选择地点") { province, city, area ->
            val parts = mutableListOf<String>()
            // Empty parts are skipped. For example, province 广东省 with empty city and area gives
            // 广东省.
            if (province.isNotEmpty()) parts.add(province)
            if (city.isNotEmpty()) parts.add(city)
            if (area.isNotEmpty()) parts.add(area)
            val addr = parts.joinToString("")
            // When all three parts are empty, no pick is made.
            if (addr.isNotEmpty()) onPick(addr)
        }
    }

    private fun manualInput(activity: AppCompatActivity, onPick: (String) -> Unit) {
        val container = FrameLayout(activity).apply {
            // Converts 16 dp to pixels; at a density of 2.0 that is 32 px on each side.
            val pad = (16 * activity.resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        val input = EditText(activity).apply { hint = "请输入地点" }
        container.addView(input)

        AlertDialog.Builder(activity)
            .setTitle("手动输入地点")
            .setView(container)
            .setPositiveButton("确定") { _, _ ->
                val addr = input.text.toString().trim()
                // Input is trimmed, so text made only of spaces is ignored and the dialog closes
                // without a pick.
                if (addr.isNotEmpty()) onPick(addr)
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
