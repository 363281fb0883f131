/*
 * Task success callback that writes a debug log line confirming a document was deleted.
 */
package com.ixsatia.goat.fragment

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener

internal object NewsFeedDeleteSuccessLogger : OnSuccessListener<Void> {
    override fun onSuccess(aVoid: Void?) {
        Log.d("tag", "DocumentSnapshot successfully deleted!")
    }
}
