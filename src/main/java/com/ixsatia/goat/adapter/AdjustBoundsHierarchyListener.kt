/*
 * Turns on adjustViewBounds for each child added to a watched ViewGroup; a child that is not an
 * ImageView fails the cast, which is caught and logged.
 */
package com.ixsatia.goat.adapter

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

class AdjustBoundsHierarchyListener : ViewGroup.OnHierarchyChangeListener {
    override fun onChildViewRemoved(parent: View?, child: View?) {
        // no-op
    }

    override fun onChildViewAdded(parent: View?, child: View?) {
        try {
            (child as ImageView).adjustViewBounds = true
        } catch (e: Exception) {
            Log.d("tag", "" + e)
        }

    }
}
