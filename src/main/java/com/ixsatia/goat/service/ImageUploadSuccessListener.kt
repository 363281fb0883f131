/*
 * Runs once the image bytes reach Storage and writes the post as a new document in the
 * chatroom/global/messages Firestore collection. The document joins the post text, the uploader's
 * uid, the image's Storage path and pixel size, and the placeholder Blob and hex color that
 * PostService computed before the upload. Only when the Firestore write settles does the shared
 * notification change to "Upload complete" or "Upload failed" and an analytics event record the
 * outcome.
 */
package com.ixsatia.goat.service

import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.Blob
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

class ImageUploadSuccessListener(
    private val notificationManager: NotificationManagerCompat,
    private val blob: Blob,
    private val postRef: StorageReference,
    private val width: Int,
    private val height: Int,
    private val colorHex: String,
    private val service: PostService,
    private val builder: NotificationCompat.Builder,
    private val maxProgress: Int,
    private val currentProgress: Int,
    private val notificationId: Int,
    private val pathImage: String,
    private val compress: Boolean,
    private val textPost: String
) : OnSuccessListener<UploadTask.TaskSnapshot> {
    override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
        Log.d("tag", "addOnSuccessListener")
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        // If no user is signed in, toString() on the null uid gives the text "null" rather than
        // throwing.
        val originalUserId = user?.uid.toString()
        val post = HashMap<String, Any>()
        post["text_new"] = textPost
        post["text"] = textPost
        post["is_video"] = false
        post["image_placeholder"] = blob
        post["user_id"] = originalUserId
        // The object's path inside the bucket, not a download URL.
        post["reference"] = postRef.path
        post["picture_width"] = width
        post["picture_height"] = height
        post["color_code_placeholder"] = colorHex
        val db = FirebaseFirestore.getInstance()
        val addNewDocument = db.collection("chatroom/global/messages")
        // add() lets Firestore choose the document id. Exactly one of the two callbacks runs, and
        // either one ends the notification and removes its progress bar.
        addNewDocument.add(post)
            .addOnSuccessListener { documentReference ->
                val bundle = Bundle()
                bundle.putBoolean("success", true)
                FirebaseAnalytics.getInstance(service).logEvent("post_service", bundle)
                Log.d(
                    "tag",
                    "DocumentSnapshot written with ID: " + documentReference.id
                )
                builder.setContentText("Upload complete")
                builder.setProgress(0, 0, false)
                notificationManager.notify(notificationId, builder.build())
            }
            .addOnFailureListener { e ->
                val bundle = Bundle()
                bundle.putBoolean("success", false)
                FirebaseAnalytics.getInstance(service).logEvent("post_service", bundle)
                Log.w("tag", "Error adding document", e)
                builder.setContentText("Upload failed")
                builder.setProgress(0, 0, false)
                notificationManager.notify(notificationId, builder.build())
            }
    }
}
