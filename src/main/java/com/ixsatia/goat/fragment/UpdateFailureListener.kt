/*
 * Logs a failed Firestore update; postComment attaches it to the server-timestamp write.
 */
package com.ixsatia.goat.fragment

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

object UpdateFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.d("tag", "Error updating document", e)
    }
}
