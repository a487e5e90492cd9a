/*
 * Animator listener that removes the given ImageView from its parent when the animation ends. A
 * view without a ViewGroup parent is left alone.
 */
package com.obdavia.jiapu.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.ViewGroup
import android.widget.ImageView

private class FlowerAnimEndListener(private val iv: ImageView) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        (iv.parent as? ViewGroup)?.removeView(iv)
    }
}
