/*
 * Hierarchy listener for a ViewGroup. Every ImageView added as a child gets adjustViewBounds, so
 * it sizes itself to its drawable's aspect ratio. Removing a child does nothing.
 */
package com.ixsatia.goat.adapter

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

class ProfileFeedImageChildListener: ViewGroup.OnHierarchyChangeListener {
    override fun onChildViewRemoved(parent: View?, child: View?) {}

    override fun onChildViewAdded(parent: View?, child: View?) {
        try {
            // Only ImageView children get adjustViewBounds. Null or other children fail the cast
            // and are only logged.
            val childOne = child as ImageView
            childOne.adjustViewBounds = true
        } catch (e: Exception) {
            Log.d("tag", e.toString())
        }
    }
}
