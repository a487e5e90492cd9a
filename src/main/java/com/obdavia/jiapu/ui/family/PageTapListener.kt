/*
 * Turns single taps on a book page item into activity.handlePageTap calls, using the tap's x and y
 * within the view.
 */
package com.obdavia.jiapu.ui.family

import android.view.MotionEvent

import com.obdavia.jiapu.book.BookPage

class PageTapListener(
    private val vh: BookTestActivity.PageAdapter.VH,
    private val activity: BookTestActivity
) : android.view.GestureDetector.SimpleOnGestureListener() {
    /**
     * Returning true from onDown keeps GestureDetector tracking the gesture; otherwise
     * onSingleTapUp would not fire.
     */
    override fun onDown(e: MotionEvent): Boolean = true
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        // Until a page is bound to the holder, the tap goes unhandled.
        val page = vh.currentPage ?: return false
        activity.handlePageTap(vh.iv, page, e.x, e.y)
        return true
    }
}
