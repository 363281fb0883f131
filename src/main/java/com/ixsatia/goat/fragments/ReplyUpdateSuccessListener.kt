/*
 * Logs a successful server-timestamp update on a newly posted reply; every post reuses one
 * instance.
 */
package com.ixsatia.goat.fragments

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener

internal class ReplyUpdateSuccessListener : OnSuccessListener<Void> {
    override fun onSuccess(result: Void?) {
        Log.d("tag", "DocumentSnapshot successfully updated!")
    }

    companion object {
        val instance = ReplyUpdateSuccessListener()
    }
}
