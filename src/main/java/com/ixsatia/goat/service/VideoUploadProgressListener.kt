/*
 * Converts each video upload snapshot into a percentage and reposts the shared notification, so
 * its bar follows the bytes sent to Storage.
 */
package com.ixsatia.goat.service

import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.storage.OnProgressListener
import com.google.firebase.storage.UploadTask

class VideoUploadProgressListener(
    private val notificationManager: NotificationManagerCompat,
    private val service: PostService,
    private val builder: NotificationCompat.Builder,
    private val maxProgress: Int,
    private val currentProgress: Int,
    private val notificationId: Int,
    private val pathVideo: String,
    private val textPost: String
) : OnProgressListener<UploadTask.TaskSnapshot> {
    override fun onProgress(taskSnapshot: UploadTask.TaskSnapshot) {
        // Sent over total, scaled to 0–100: 30 MB of 120 MB gives 25.0. With a total of 0 the
        // result is NaN, and toInt() makes it 0.
        val progress: Double = 100.0 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount
        Log.d("tag upload percentage", "Upload is $progress% done")
        // toInt() truncates, so 49.7 shows as 49 against the maximum of 100 that PostService
        // passes in.
        builder.setProgress(maxProgress, progress.toInt(), false)
        notificationManager.notify(notificationId, builder.build())
    }
}
