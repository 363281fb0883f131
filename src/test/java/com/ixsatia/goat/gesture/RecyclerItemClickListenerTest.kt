/*
 * Checks that the item touch listener reports the position of a tapped row and reports nothing for
 * a tap on empty space. Three rows, each 100 pixels tall, are laid out by hand in a 200 by 500
 * pixel RecyclerView, so they cover y 0 to 300. tap() sends a down event and then an up event at
 * one point and time. The callback collects positions for the assertions.
 */
package com.ixsatia.goat.gesture

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecyclerItemClickListenerTest {

    private class Rows : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = 3
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            View(parent.context).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100) }) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    }

    private fun tap(view: View, y: Float) {
        val time = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, time, action, 50f, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    @Test
    fun tapOnRowReportsItsPositionAndTapOnEmptySpaceReportsNothing() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val clicks = mutableListOf<Int>()
        val recyclerView = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = Rows()
            addOnItemTouchListener(RecyclerItemClickListener(activity, object : RecyclerItemClickListener.ItemClickListener {
                override fun onItemClick(view: View, position: Int) { clicks.add(position) }
            }))
        }
        // Without this measure and layout pass the view would hold no child rows for a tap to land
        // on.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
        recyclerView.layout(0, 0, 200, 500)

        // y 150 falls in the second row, which spans 100 to 200, so position 1 is expected.
        tap(recyclerView, 150f)
        assertEquals(listOf(1), clicks)

        // y 450 is below the last row, which ends at 300, so the list keeps only the earlier
        // click.
        tap(recyclerView, 450f)
        assertEquals(listOf(1), clicks)
    }
}
