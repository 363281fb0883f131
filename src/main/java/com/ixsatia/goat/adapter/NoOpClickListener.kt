package com.ixsatia.goat.adapter

import android.view.View

/**
 * One shared, stateless instance. Setting it makes a view clickable, so taps stop there.
 */
internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        // Consumes the click without doing anything
    }
}
