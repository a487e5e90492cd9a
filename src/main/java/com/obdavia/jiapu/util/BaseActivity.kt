/*
 * Base for activities that draw behind the status and navigation bars: onCreate turns off
 * system-window fitting, and subclasses call applyWindowInsets to pad the root content view by the
 * bar sizes.
 */
package com.obdavia.jiapu.util

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * 基础Activity，统一处理沉浸式状态栏和导航栏
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 让UI延伸到状态栏和导航栏区域
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    /**
     * 为内容容器应用系统栏Insets，防止内容被状态栏/导航栏遮挡
     * @param applyTop 是否顶部添加padding（默认true）
     * @param applyBottom 是否底部添加padding（默认true）
     */
    protected fun applyWindowInsets(applyTop: Boolean = true, applyBottom: Boolean = true) {
        val contentView = findViewById<View>(android.R.id.content)
        ViewCompat.setOnApplyWindowInsetsListener(contentView) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Left and right padding are kept, while top and bottom are replaced by the inset or
            // by 0, so any top or bottom padding already on the content view is discarded.
            view.setPadding(
                view.paddingLeft,
                if (applyTop) systemBars.top else 0,
                view.paddingRight,
                if (applyBottom) systemBars.bottom else 0
            )
            // Returning the insets unchanged lets child views still receive them.
            insets
        }
        // This asks for a new dispatch, so the listener runs even if insets were delivered before
        // it was set.
        ViewCompat.requestApplyInsets(contentView)
    }
}
