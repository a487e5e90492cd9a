/*
 * Animator listener that, when the animation ends, removes the ImageView and the optional label
 * from their parents. A null label, or a view without a ViewGroup parent, is skipped.
 */
package com.obdavia.jiapu.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

private class FlowerAnimEndListenerWithLabel(
    private val iv: ImageView,
    private val labelRef: TextView?
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        (iv.parent as? ViewGroup)?.removeView(iv)
        labelRef?.let { (it.parent as? ViewGroup)?.removeView(it) }
    }
}
