/*
 * Reads and taps list rows the way a user would. Each read first lays the RecyclerView out on a
 * 1080 by 100000 pixel area, so every adapter position gets a bound holder, and then finds views
 * inside the rows. The other helpers pick popup menu items, trigger pull-to-refresh and spin the
 * main looper until background work settles. Tapping helpers idle afterwards, so the tap's queued
 * effects have run before the test checks them.
 */
package com.ixsatia.goat

import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rows of a list as the user sees them, all laid out (the lists' tests also run on a tall screen, as paging needs). */
object Rows {
    /** Lays a list out tall enough for every row, as a long screen would, and gives each row's holder. */
    fun holders(list: RecyclerView): List<RecyclerView.ViewHolder> {
        // Idles first, so pending adapter updates are applied before measuring.
        Backend.idle()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100_000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 100_000)
        // mapNotNull drops positions that still have no holder, so the list can be shorter than
        // itemCount.
        return (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it) }
    }

    /** Each row's kind, with the first of the given texts it shows: "TextPost: Up the reds". */
    fun describe(list: RecyclerView, vararg textIds: Int) = holders(list).map { holder ->
        val kind = holder.javaClass.simpleName.removeSuffix("ViewHolder").removeSuffix("Holder")
        // Hidden views are skipped, so the first shown text wins, and a row showing none gives
        // just its kind; for example a PreviousHolder row gives Previous.
        val text = textIds.toList().firstNotNullOfOrNull { id -> holder.itemView.findViewById<TextView>(id)?.takeIf { it.isShown }?.text }
        if (text == null) kind else "$kind: $text"
    }

    /**
     * Lays the list out again on every call, so position is the current adapter position.
     */
    fun view(list: RecyclerView, position: Int, id: Int): View = holders(list)[position].itemView.findViewById(id)

    fun click(list: RecyclerView, position: Int, id: Int) {
        view(list, position, id).performClick()
        Backend.idle()
    }

    /** Picks the item with this title from the popup menu on screen. */
    fun choose(title: String) {
        // Depth-first search for the first ListView inside the popup's content.
        fun find(view: View): ListView? = view as? ListView ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        val list = find(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)!!
        // first throws NoSuchElementException when no item has that title.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title == title }
        list.performItemClick(list, position, list.adapter.getItemId(position))
        Backend.idle()
    }

    /** Pulls the list down: the pull itself is the widget's (its spinner animation does not run here), so this calls the refresh it would. */
    fun refresh(swipe: SwipeRefreshLayout) {
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        Backend.idle()
    }

    /** Whether a like button shows the "liked" state. */
    fun liked(button: View) = shadowOf(button.background).createdFromResId == R.drawable.mybutton_background_click_on

    /** Runs the main looper until work done on other threads (Anko, jsoup, Glide) makes check hold. */
    fun waitFor(check: () -> Boolean) {
        // 1500 rounds with 10 ms sleeps give at least 15 s before the final check fails with
        // "timed out".
        repeat(1500) {
            Backend.idle()
            if (check()) return
            // The sleep gives worker threads time to post their results, which the next idle then
            // runs.
            Thread.sleep(10)
        }
        assertTrue("timed out", check())
    }
}
