/*
 * Task failure callback that logs a failed document delete, with its exception, at debug level.
 */
package com.ixsatia.goat.fragment

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

internal object NewsFeedDeleteFailureLogger : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.d("tag", "Error deleting document", e)
    }
}
