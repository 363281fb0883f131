/*
 * Supplies one shared click handler for views whose clicks must have no effect.
 */
package com.ixsatia.goat.adapter

import android.view.View

/**
 * Stateless shared listener; a click on any view it is set on does nothing.
 */
object ProfileFeedEmptyClickListener : View.OnClickListener {

    override fun onClick(view: View?) {

    }
}
