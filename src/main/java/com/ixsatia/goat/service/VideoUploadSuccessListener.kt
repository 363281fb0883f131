/*
 * Finishes a video post after the file reaches Storage. It fetches the download URL, reads a frame
 * from the local file for the size, a small PNG placeholder and a JPEG thumbnail, and then writes
 * the post to chatroom/global/messages. Control runs through nested Tasks: the download URL first,
 * then the thumbnail upload when there is a frame, then the Firestore add. Every final branch sets
 * the shared notification to complete or failed and logs a "post_service" event. When no frame can
 * be read, fixed fallback sizes are used and no thumbnail is uploaded.
 */
package com.ixsatia.goat.service

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.Blob
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.HashMap

class VideoUploadSuccessListener(
    private val notificationManager: NotificationManagerCompat,
    private val postRef: StorageReference,
    private val extension: String,
    private val postRefThumb: StorageReference,
    private val service: PostService,
    private val builder: NotificationCompat.Builder,
    private val maxProgress: Int,
    private val currentProgress: Int,
    private val notificationId: Int,
    private val pathVideo: String,
    private val textPost: String
) : OnSuccessListener<UploadTask.TaskSnapshot> {
    override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
        Log.d("tag", "addOnSuccessListener")
        // The post stores this URL as video_url, so nothing is written until it resolves. If it
        // fails, the outer failure listener ends the notification as failed.
        postRef.downloadUrl.addOnSuccessListener { uri ->
            var width = 0
            var height = 0
            var blob: Blob? = null
            var image: Bitmap? = null
            // The frame comes from the local file at pathVideo, not from the uploaded object, so
            // that file is read again here.
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(service, Uri.fromFile(File(pathVideo)))
                // Returns a representative frame, or null when none can be decoded. A null result
                // is thrown below so that it reaches the same catch as any decoding error.
                image = mmr.frameAtTime
                if (image != null) {
                    // The frame's size becomes video_width and video_height in the post.
                    width = image.width
                    height = image.height
                    // Released as soon as the frame is taken, since only the bitmap is needed from
                    // here on.
                    mmr.release()

                    val options = BitmapFactory.Options()
                    // These are the same remote-config keys as for image posts:
                    // image_quality_upload sets the JPEG quality and image_quality_thumb_upload
                    // the shrink factor, so 4 turns a 1920×1080 frame into 480×270. A non-integer
                    // value throws NumberFormatException, which the catch handles as it handles a
                    // missing frame.
                    options.inSampleSize = service.remoteConfig.getString("image_quality_thumb_upload").toInt()
                    val baos = ByteArrayOutputStream()
                    image.compress(Bitmap.CompressFormat.JPEG, service.remoteConfig.getString("image_quality_upload").toInt(), baos)
                    val bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().size, options)
                    val placeholderStream = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, placeholderStream)
                    // The shrunken frame, re-encoded as lossless PNG, becomes the
                    // video_preview_placeholder Blob. The full-size frame in image is kept for the
                    // thumbnail.
                    blob = Blob.fromBytes(placeholderStream.toByteArray())
                    bitmap.recycle()
                } else {
                    throw NullPointerException()
                }
            } catch (e: RuntimeException) {
                mmr.release()
                // No usable frame: fall back to default dimensions and no preview
                width = 1024
                height = 728
                blob = null
                if (image != null && !image.isRecycled) {
                    image.recycle()
                    image = null
                }
            }
            // image is null only after the catch ran. In that case the post is written at once
            // with the fallback size and no thumbnail path.
            if (image == null) {
                val auth = FirebaseAuth.getInstance()
                val user = auth.currentUser
                val originalUserId = user?.uid.toString()
                val post = HashMap<String, Any>()
                // "text" holds the fixed label "Video" while the user's text goes to text_new. The
                // picture fields are 0 because the size is kept in video_width and video_height.
                post["text"] = "Video"
                post["text_new"] = textPost
                post["is_video"] = true
                post["user_id"] = originalUserId
                if (blob != null) {
                    post["video_preview_placeholder"] = blob
                }
                // Empty strings show that there is no thumbnail object and no picture object for
                // this post.
                post["reference_video_preview"] = ""
                post["reference"] = ""
                post["reference_video"] = postRef.path
                post["video_url"] = uri.toString()
                post["picture_width"] = 0
                post["picture_height"] = 0
                post["video_width"] = width
                post["video_height"] = height
                val db = FirebaseFirestore.getInstance()
                val addNewDocument = db.collection("chatroom/global/messages")
                // On this branch only this add settles the notification, and both outcomes remove
                // the progress bar.
                addNewDocument.add(post)
                    .addOnSuccessListener { documentReference ->
                        val bundle = Bundle()
                        bundle.putBoolean("success", true)
                        bundle.putBoolean("video", true)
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
            } else {
                val baos = ByteArrayOutputStream()
                // The full-size frame is uploaded as the thumbnail, at the quality from its own
                // key image_quality_video_preview_upload.
                image.compress(Bitmap.CompressFormat.JPEG, service.remoteConfig.getString("image_quality_video_preview_upload").toInt(), baos)
                val data = baos.toByteArray()
                // The frame can be recycled now because data already holds the encoded bytes.
                image.recycle()

                val metadataBuilderThumb = StorageMetadata.Builder()
                metadataBuilderThumb.setContentType("image/jpeg")
                val metadataThumb = metadataBuilderThumb.build()
                // The upload goes to the _thumb.jpeg reference that PostService built from the
                // same UUID as the video.
                val uploadTaskThumb = postRefThumb.putBytes(data, metadataThumb)
                // The post is written whether or not the thumbnail upload succeeds. The two
                // callbacks differ only in reference_video_preview, which holds the thumbnail path
                // on success and an empty string on failure.
                uploadTaskThumb
                    .addOnSuccessListener {
                        val auth = FirebaseAuth.getInstance()
                        val user = auth.currentUser
                        val originalUserId = user?.uid.toString()
                        val post = HashMap<String, Any>()
                        post["text"] = "Video"
                        post["text_new"] = textPost
                        post["is_video"] = true
                        post["user_id"] = originalUserId
                        blob?.let {
                            post["video_preview_placeholder"] = it
                        }
                        // The uploaded thumbnail's Storage path, from which readers can load the
                        // preview image.
                        post["reference_video_preview"] = postRefThumb.path
                        post["reference"] = ""
                        post["reference_video"] = postRef.path
                        post["video_url"] = uri.toString()
                        post["picture_width"] = 0
                        post["picture_height"] = 0
                        post["video_width"] = width
                        post["video_height"] = height
                        val db = FirebaseFirestore.getInstance()
                        val addNewDocument = db.collection("chatroom/global/messages")
                        addNewDocument.add(post)
                            .addOnSuccessListener { documentReference ->
                                val bundle = Bundle()
                                bundle.putBoolean("success", true)
                                bundle.putBoolean("video", true)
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
                    .addOnFailureListener {
                        // The thumbnail upload failed, but the post is still written with an empty
                        // preview reference, so a failed thumbnail doesn't lose the post.
                        val auth = FirebaseAuth.getInstance()
                        val user = auth.currentUser
                        val originalUserId = user?.uid.toString()
                        val post = HashMap<String, Any>()
                        post["text"] = "Video"
                        post["text_new"] = textPost
                        post["is_video"] = true
                        post["user_id"] = originalUserId
                        blob?.let {
                            post["video_preview_placeholder"] = it
                        }
                        // Empty because no thumbnail object was stored.
                        post["reference_video_preview"] = ""
                        post["reference"] = ""
                        post["reference_video"] = postRef.path
                        post["video_url"] = uri.toString()
                        post["picture_width"] = 0
                        post["picture_height"] = 0
                        post["video_width"] = width
                        post["video_height"] = height
                        val db = FirebaseFirestore.getInstance()
                        val addNewDocument = db.collection("chatroom/global/messages")
                        addNewDocument.add(post)
                            .addOnSuccessListener { documentReference ->
                                val bundle = Bundle()
                                bundle.putBoolean("success", true)
                                bundle.putBoolean("video", true)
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
        }.addOnFailureListener { e ->
            val bundle = Bundle()
            // Reached when the download URL can't be fetched: no document is written and the
            // notification ends as failed.
            bundle.putBoolean("success", false)
            FirebaseAnalytics.getInstance(service).logEvent("post_service", bundle)
            Log.w("tag", "Error adding document", e)
            builder.setContentText("Upload failed")
            builder.setProgress(0, 0, false)
            notificationManager.notify(notificationId, builder.build())
        }
    }
}
