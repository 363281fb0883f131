/*
 * Supplies a Play services task success callback that ignores the result.
 */
package com.ixsatia.goat.fcm

import com.google.android.gms.tasks.OnSuccessListener

private object EmptySuccessListener : OnSuccessListener<Void> {
    override fun onSuccess(aVoid: Void?) {
    }
}
