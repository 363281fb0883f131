/*
 * Task failure callback that logs a failed document write, with its exception, at debug level.
 */
package com.ixsatia.goat.fragment

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

internal object NewsFeedWriteFailureLogger : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.d("tag", "Error writing document", e)
    }
}
