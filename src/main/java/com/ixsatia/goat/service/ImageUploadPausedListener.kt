/*
 * Marks the upload's notification as paused when Storage pauses the image upload. It reuses the
 * builder and id that PostService created and shares with the other image listeners, and sends no
 * analytics event.
 */
package com.ixsatia.goat.service

import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.storage.OnPausedListener
import com.google.firebase.storage.UploadTask

class ImageUploadPausedListener(
    private val notificationManager: NotificationManagerCompat,
    private val service: PostService,
    private val builder: NotificationCompat.Builder,
    private val maxProgress: Int,
    private val currentProgress: Int,
    private val notificationId: Int,
    private val pathImage: String,
    private val compress: Boolean,
    private val textPost: String
) : OnPausedListener<UploadTask.TaskSnapshot> {
    override fun onPaused(taskSnapshot: UploadTask.TaskSnapshot) {
        Log.d("tag", "addOnPausedListener")
        builder.setContentText("Upload paused")
        // The builder keeps its last progress value, so the paused notification still shows how
        // far the upload had got.
        notificationManager.notify(notificationId, builder.build())
        println("Upload is paused")
    }
}
