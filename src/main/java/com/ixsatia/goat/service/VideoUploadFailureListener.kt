/*
 * Reports a failed video upload. It logs a "post_service" analytics event with success false and
 * sets the shared notification to "Upload failed" with no progress bar. PostService attaches it to
 * the video's Storage upload task, beside the progress, pause and success listeners that update
 * the same notification id.
 */
package com.ixsatia.goat.service

import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.analytics.FirebaseAnalytics

class VideoUploadFailureListener(
    private val notificationManager: NotificationManagerCompat,
    private val service: PostService,
    private val builder: NotificationCompat.Builder,
    private val maxProgress: Int,
    private val currentProgress: Int,
    private val notificationId: Int,
    private val pathVideo: String,
    private val textPost: String
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        val bundle = Bundle()
        bundle.putBoolean("success", false)
        FirebaseAnalytics.getInstance(service).logEvent("post_service", bundle)
        Log.d("tag", "addOnFailureListener")
        builder.setContentText("Upload failed")
        // A max of 0 with indeterminate false removes the bar, leaving only the failure text.
        builder.setProgress(0, 0, false)
        notificationManager.notify(notificationId, builder.build())
    }
}
