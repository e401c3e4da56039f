/*
 * Turns single taps on RecyclerView rows into click callbacks. Each intercepted touch is fed to a
 * gesture detector, and when the detector reports a completed single tap, the row view under the
 * touch is passed to the listener.
 */
package ru.raltenor.cardscore.ui.component

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

class GestureClickListener(context: Context, private val listener: View.OnClickListener?) : RecyclerView.OnItemTouchListener {
    private var gestureDetector = GestureDetector(context, SingleTapGestureListener())

    class SingleTapGestureListener : GestureDetector.SimpleOnGestureListener() {
        // Returning true makes the detector report a tap's up event as handled, and that result
        // triggers the click.
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            return true
        }
    }

    override fun onInterceptTouchEvent(view: RecyclerView, e: MotionEvent): Boolean {
        val childView = view.findChildViewUnder(e.x, e.y)
        // Because of short-circuiting, the detector only sees events over a row when a listener
        // exists.
        if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onClick(childView)
        }
        // The tap is not intercepted, so a button in the row (the state row's retry) gets it too.
        return false
    }

    override fun onTouchEvent(view: RecyclerView, motionEvent: MotionEvent) {

    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

    }
}
