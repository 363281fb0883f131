/*
 * Logs a successful Firestore update; postComment attaches it to its server-timestamp write.
 */
package com.ixsatia.goat.fragment

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener

object UpdateSuccessListener : OnSuccessListener<Void> {
    override fun onSuccess(aVoid: Void?) {
        Log.d("tag", "DocumentSnapshot successfully updated!")
    }
}
