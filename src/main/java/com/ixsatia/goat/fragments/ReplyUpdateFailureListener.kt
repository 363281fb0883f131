/*
 * Logs a failed server-timestamp update on a newly posted reply, through one shared instance.
 */
package com.ixsatia.goat.fragments

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

internal class ReplyUpdateFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.d("tag", "Error updating document", e)
    }

    companion object {
        val instance = ReplyUpdateFailureListener()
    }
}
