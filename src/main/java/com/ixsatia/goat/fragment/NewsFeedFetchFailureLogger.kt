/*
 * Task failure callback that logs a failed fetch together with its exception at debug level.
 */
package com.ixsatia.goat.fragment

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

internal object NewsFeedFetchFailureLogger : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Log.d("tag", "fetch failed.", exception)
    }
}
