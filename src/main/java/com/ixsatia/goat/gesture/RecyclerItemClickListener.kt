/*
 * Turns single taps on RecyclerView rows into item-click callbacks. Touch events are fed to a
 * GestureDetector, and only when it reports a finished tap are the child under the touch and its
 * adapter position passed to the listener.
 */
package com.ixsatia.goat.gesture

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class RecyclerItemClickListener(context: Context, private val itemClickListener: ItemClickListener?) : RecyclerView.OnItemTouchListener {

    companion object {
        private class GestureTapListener : GestureDetector.SimpleOnGestureListener() {
            /**
             * Returning true makes the detector report the finger-up of a single tap as handled.
             */
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                return true
            }
        }
    }

    private val gestureDetector: GestureDetector = GestureDetector(context, GestureTapListener())

    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    override fun onInterceptTouchEvent(view: RecyclerView, e: MotionEvent): Boolean {
        val childView = view.findChildViewUnder(e.x, e.y)

        // Because of short-circuiting, the detector only sees events that land over a child while
        // a listener is set.
        if (childView != null && itemClickListener != null && gestureDetector.onTouchEvent(e)) {
            // The position can be RecyclerView.NO_POSITION when the child has no adapter position.
            itemClickListener.onItemClick(childView, view.getChildAdapterPosition(childView))
            return true
        }

        return false
    }

    override fun onTouchEvent(view: RecyclerView, motionEvent: MotionEvent) {

    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

    }
}
