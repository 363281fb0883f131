/*
 * Handles post uploads one Intent at a time on the IntentService worker thread. onCreate applies
 * the remote-config defaults and starts a fetch, and onHandleIntent waits for those defaults
 * before it dispatches on the action. A text post is a single Firestore write. An image or video
 * upload puts the service in the foreground with a progress notification, starts a Storage upload
 * and attaches four listener objects. It then blocks until the Storage task finishes. The
 * listeners share one notification builder and id, and the success listeners write the Firestore
 * post. They read remoteConfig through the service reference they are given.
 */
package com.ixsatia.goat.service

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.palette.graphics.Palette
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.Blob
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.ixsatia.goat.Global
import com.ixsatia.goat.R
import com.ixsatia.goat.activity.TestMainactivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
class PostService : IntentService("PostService") {
    /**
     * Registers a low-importance channel for the upload notifications and returns its id for the
     * builder. It is called only on API 26 and later, where NotificationChannel exists.
     * Registering an id that already exists updates that channel rather than adding a second one.
     */
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        val notificationChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
        notificationChannel.lightColor = Color.BLUE
        // VISIBILITY_PRIVATE shows the notification on a secure lock screen but hides its content.
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(notificationChannel)
        return channelId

    }

    /**
     * Uploads one image as a post while the service runs in the foreground. It needs a signed-in
     * user. It uploads JPEG bytes to posts/<uid>/<uuid>.jpeg and builds a small placeholder Blob
     * and a dominant color. The Firestore document is written later, by
     * ImageUploadSuccessListener.
     */
    private fun uploadImage(
        pathImage: String,
        textPost: String,
        compress: Boolean
    ) {
        if (FirebaseAuth.getInstance().currentUser != null) {
            val intent = Intent(this, TestMainactivity::class.java)
            // Tapping the upload notification opens TestMainactivity.
            val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)
            // Channels don't exist below API 26, so an empty id is passed there and
            // NotificationCompat ignores it.
            val channelId =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel("PostService", "Upload image service")
                } else {
                    ""
                }
            val maxProgress = 100
            val currentProgress = 0
            val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setContentTitle("Picture upload")
                .setContentText("Upload in progress")
                .setSmallIcon(R.drawable.ic_not)
                .setColor(Color.WHITE)
                .setContentIntent(pendingIntent)
            // A fresh random id in 0..100000 (inclusive) gives each upload its own notification
            // entry, unless two draws happen to match.
            val notificationId = (0..100000).random()
            val notificationManager = NotificationManagerCompat.from(this)
            notificationBuilder.setProgress(maxProgress, currentProgress, false)
            // The service enters the foreground before the long upload starts. notify then posts
            // the same id through NotificationManagerCompat, which is the entry the listeners
            // later update.
            startForeground(notificationId, notificationBuilder.build())
            notificationManager.notify(notificationId, notificationBuilder.build())
            val file = Uri.fromFile(File(pathImage))
            // The bytes uploaded below are always JPEG, whatever the picked file's name says.
            val extension = ".jpeg"
            val storage = FirebaseStorage.getInstance()
            val auth = FirebaseAuth.getInstance()
            val user = auth.currentUser
            val originalUserId = user?.uid.toString()
            val originalUUID = UUID.randomUUID().toString()
            // A fresh UUID keeps names unique within the user's folder, e.g.
            // posts/<uid>/<uuid>.jpeg.
            val finalNameFile = originalUUID + extension
            val storageRef = storage.reference
            val postRef: StorageReference = storageRef.child("posts/${originalUserId}/${finalNameFile}")
            val metadataBuilder = StorageMetadata.Builder()
            // removeDot strips the dot, so ".jpeg" gives "image/jpeg".
            metadataBuilder.setContentType("image/${removeDot(extension)}")
            val metadata = metadataBuilder.build()
            // Decodes the whole image at full size into memory. Its width and height become the
            // post's picture size.
            val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, file)
            // Palette.generate() runs synchronously on the calling thread, here the IntentService
            // worker.
            val palette = getPalette(bitmap)
            // If Palette finds no dominant swatch, the grey placeholder color from resources is
            // used instead.
            val placeHolderColor = palette.getDominantColor(
                ContextCompat.getColor(Global.instance, R.color.grey_placeholder)
            )
            // Masks off the alpha byte and prints six uppercase hex digits, so a color of
            // 0xFF336699 becomes "#336699".
            val colorHex = String.format("#%06X", 0xFFFFFF and placeHolderColor)
            val width = bitmap.width
            val height = bitmap.height
            val baos = ByteArrayOutputStream()
            // A compressed upload uses the JPEG quality from the remote-config key
            // "image_quality_upload", which Bitmap.compress expects in 0–100; an external image
            // goes at quality 100. A value that isn't an integer makes toInt() throw
            // NumberFormatException, which propagates out of onHandleIntent before anything is
            // uploaded.
            val data =
                if (compress) {
                    bitmap.compress(
                        Bitmap.CompressFormat.JPEG,
                        this.remoteConfig.getString("image_quality_upload").toInt(),
                        baos
                    )
                    baos.toByteArray()
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                    baos.toByteArray()
                }
            val options = BitmapFactory.Options()
            // inSampleSize shrinks each side of the decoded image by this factor, so 8 turns
            // 4000×3000 into 500×375. A non-integer value throws just as the quality key does.
            options.inSampleSize = this.remoteConfig.getString("image_quality_thumb_upload").toInt()
            val placeholderBitmap =
                BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().size, options)
            val placeholderStream = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument of 100 has no effect here.
            placeholderBitmap.compress(Bitmap.CompressFormat.PNG, 100, placeholderStream)
            // ImageUploadSuccessListener stores this Blob as the post's image_placeholder.
            val blob = Blob.fromBytes(placeholderStream.toByteArray())
            // Both bitmaps are released before the upload. data already holds the bytes to send,
            // so nothing afterwards needs the pixels.
            bitmap.recycle()
            placeholderBitmap.recycle()
            // putBytes uploads from the in-memory array. Every listener below gets the same
            // notificationBuilder and notificationId, so each one edits the same notification.
            val uploadTask = postRef.putBytes(data, metadata)
            uploadTask
                .addOnProgressListener(
                    ImageUploadProgressListener(
                        notificationManager,
                        this@PostService,
                        notificationBuilder,
                        maxProgress,
                        currentProgress,
                        notificationId,
                        pathImage,
                        compress,
                        textPost
                    )
                )
                .addOnPausedListener(
                    ImageUploadPausedListener(
                        notificationManager,
                        this@PostService,
                        notificationBuilder,
                        maxProgress,
                        currentProgress,
                        notificationId,
                        pathImage,
                        compress,
                        textPost
                    )
                )
                .addOnFailureListener(
                    ImageUploadFailureListener(
                        notificationManager,
                        this@PostService,
                        notificationBuilder,
                        maxProgress,
                        currentProgress,
                        notificationId,
                        pathImage,
                        compress,
                        textPost
                    )
                )
                .addOnSuccessListener(
                    ImageUploadSuccessListener(
                        notificationManager,
                        blob,
                        postRef,
                        width,
                        height,
                        colorHex,
                        this@PostService,
                        notificationBuilder,
                        maxProgress,
                        currentProgress,
                        notificationId,
                        pathImage,
                        compress,
                        textPost,
                    )
                )
            // IntentService stops itself once onHandleIntent returns, so the worker waits here
            // and the service stays started and in the foreground until the upload ends.
            Tasks.await(Tasks.whenAllComplete(uploadTask))
        } else {
            // Without a user nothing is uploaded and no notification is posted; only the analytics
            // event records the missing user.
            val bundle = Bundle()
            bundle.putBoolean("success", false)
            bundle.putString("message", "current user null")
            FirebaseAnalytics.getInstance(this@PostService).logEvent("post_service", bundle)
            stopSelf()
            Log.d(
                "tag",
                "else"
            )
        }
    }

    /**
     * Writes a text-only post to the collection the media uploads use, with an empty "reference"
     * showing that no file is attached. Unlike the image and video paths, it posts no notification
     * and returns without waiting for the write; its callbacks only log and report analytics.
     */
    private fun uploadText(
        text: String
    ) {
        if (FirebaseAuth.getInstance().currentUser != null) {
            val auth = FirebaseAuth.getInstance()
            val user = auth.currentUser
            val originalUserId = user?.uid.toString()
            val post = java.util.HashMap<String, Any>()
            post["text"] = text
            post["is_video"] = false
            post["text_new"] = text
            post["reference"] = ""
            post["user_id"] = originalUserId
            val db = FirebaseFirestore.getInstance()
            val addNewDocument = db.collection("chatroom/global/messages")
            addNewDocument.add(post)
                .addOnSuccessListener { documentReference ->
                    val bundle = Bundle()
                    bundle.putBoolean("success", true)
                    bundle.putString("message", "text only update success")
                    FirebaseAnalytics.getInstance(this@PostService).logEvent("post_service", bundle)
                    Log.d("tag", "DocumentSnapshot written with ID: " + documentReference.id)
                }
                .addOnFailureListener { e ->
                    val bundle = Bundle()
                    bundle.putBoolean("success", false)
                    bundle.putString("message", "text only update failed")
                    FirebaseAnalytics.getInstance(this@PostService).logEvent("post_service", bundle)
                    Log.w("tag", "Error adding document", e)
                }
        } else {
            val bundle = Bundle()
            bundle.putBoolean("success", false)
            bundle.putString("message", "current user null")
            FirebaseAnalytics.getInstance(this@PostService).logEvent("post_service", bundle)
        }
    }

    /**
     * Uploads a video from disk to posts/<uid>/<uuid><ext> behind a foreground progress
     * notification. It follows the same steps as uploadImage, but sends the file unchanged with
     * putFile instead of re-encoding it. It reserves posts/<uid>/<uuid>_thumb.jpeg for the preview
     * frame that VideoUploadSuccessListener may upload, and leaves the Firestore document to that
     * listener.
     */
    private fun uploadVideo(
        pathVideo: String, textPost: String
    ) {
        if (FirebaseAuth.getInstance().currentUser != null) {
            val intent = Intent(this, TestMainactivity::class.java)
            val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)
            val channelId =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel("PostService", "Upload video service")
                } else {
                    ""
                }
            val maxProgress = 100
            val currentProgress = 0
            val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setContentTitle("Video upload")
                .setContentText("Upload in progress")
                .setSmallIcon(R.drawable.ic_not)
                .setColor(Color.WHITE)
                .setContentIntent(pendingIntent)
            val notificationId = (0..100000).random()
            val notificationManager = NotificationManagerCompat.from(this)
            notificationBuilder.setProgress(maxProgress, currentProgress, false)
            startForeground(notificationId, notificationBuilder.build())
            notificationManager.notify(notificationId, notificationBuilder.build())
            val file = Uri.fromFile(File(pathVideo))
            // The file is stored unchanged, so it keeps its own name's extension; with none, the
            // name is the bare UUID and no content type is set.
            val extension = File(pathVideo).extension.let { if (it.isEmpty()) it else ".$it" }
            val storage = FirebaseStorage.getInstance()
            val auth = FirebaseAuth.getInstance()
            val user = auth.currentUser
            val originalUserId = user?.uid.toString()
            val originalUUID = UUID.randomUUID().toString()
            val finalNameFile = originalUUID + extension
            // The thumbnail shares the video's UUID, so a clip.mp4 upload yields <uuid>.mp4 and
            // <uuid>_thumb.jpeg in the same folder.
            val finalNameFileThumb = originalUUID + "_thumb.jpeg"
            val storageRef = storage.reference
            val postRef: StorageReference = storageRef.child("posts/${originalUserId}/${finalNameFile}")
            val postRefThumb: StorageReference = storageRef.child("posts/${originalUserId}/${finalNameFileThumb}")
            val metadataBuilder = StorageMetadata.Builder()
            // For example, ".mp4" gives the content type "video/mp4".
            metadataBuilder.setContentType(if (extension.isEmpty()) null else "video/${removeDot(extension)}")
            val metadata = metadataBuilder.build()
            // putFile reads from the file URI, so the video is never decoded or held in memory as
            // one array.
            val uploadTask = postRef.putFile(file, metadata)
            uploadTask
                .addOnProgressListener(
                    VideoUploadProgressListener(
                        notificationManager,
                        this@PostService,
                        notificationBuilder,
                        maxProgress,
                        currentProgress,
                        notificationId,
                        pathVideo,
                        textPost
                    )
                )
                .addOnPausedListener(
                    VideoUploadPausedListener(
                        notificationManager,
                        this@PostService,
                        notificationBuilder,
                        maxProgress,
                        currentProgress,
                        notificationId,
                        pathVideo,
                        textPost
                    )
                )
                .addOnFailureListener(
                    VideoUploadFailureListener(
                        notificationManager,
                        this@PostService,
                        notificationBuilder,
                        maxProgress,
                        currentProgress,
                        notificationId,
                        pathVideo,
                        textPost
                    )
                )
                .addOnSuccessListener(
                    VideoUploadSuccessListener(
                        notificationManager,
                        postRef,
                        extension,
                        postRefThumb,
                        this@PostService,
                        notificationBuilder,
                        maxProgress,
                        currentProgress,
                        notificationId,
                        pathVideo,
                        textPost,
                    )
                )
            // This is the same wait as in uploadImage: the worker stays in onHandleIntent until
            // the Storage upload succeeds, fails or is cancelled.
            Tasks.await(Tasks.whenAllComplete(uploadTask))
        } else {
            val bundle = Bundle()
            bundle.putBoolean("success", false)
            bundle.putString("message", "current user null")
            FirebaseAnalytics.getInstance(this@PostService).logEvent("post_service", bundle)
            stopSelf()
            Log.d(
                "tag",
                "else"
            )
        }
    }

    /**
     * Set in onCreate, so it is ready before any onHandleIntent runs. The listener classes read
     * upload settings from it through their service reference.
     */
    lateinit var remoteConfig: FirebaseRemoteConfig

    /** Completes once the XML defaults are in place; uploads read values only after it. */
    private lateinit var defaults: Task<Void>

    fun getPalette(bitmap: Bitmap): Palette {
        return Palette.from(bitmap).generate()
    }

    /**
     * Removes every dot, not only the leading one: ".jpeg" gives "jpeg", and ".tar.gz" would give
     * "targz".
     */
    fun removeDot(fileName: String): String {
        return fileName.replace(".", "")
    }

    /**
     * Runs on the main thread before any intent is handled. The defaults load asynchronously and
     * are kept as a Task so that onHandleIntent can wait for them. The fetch is started but never
     * awaited, so an upload may read either the defaults or a config activated earlier.
     */
    override fun onCreate() {
        super.onCreate()
        remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings: FirebaseRemoteConfigSettings =
            FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build()
        defaults = remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        // Cache expiry in seconds: 0 in developer mode, otherwise 3600, so values fetched within
        // the last hour are reused instead of fetched again.
        val cacheSeconds = if (remoteConfig.info.configSettings.isDeveloperModeEnabled) 0L else 60 * 60L
        remoteConfig.fetch(cacheSeconds).addOnCompleteListener(object : OnCompleteListener<Void?> {
            override fun onComplete(task: Task<Void?>) {
                if (task.isSuccessful) {
                    // Fetched values take effect only after activate(); a failed fetch leaves the
                    // current values in place.
                    remoteConfig.activate()
                }
            }
        })


    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself.
     *
     * @param intent The value passed to [android.content.Context.startService].
     */
    override fun onHandleIntent(intent: Intent?) {
        // Tasks.await blocks this worker thread, which is allowed because onHandleIntent never
        // runs on the main thread. Values read later therefore come at least from the XML
        // defaults.
        Tasks.await(defaults)
        // A null intent or an unknown action matches no branch, and nothing happens. Each media
        // action needs both of its extras; a missing one throws NullPointerException before any
        // upload starts.
        when (intent?.action) {
            "ACTION_TEXT_UPLOAD" -> {
                val text = intent.getStringExtra("text") ?: throw NullPointerException()
                uploadText(text)
            }
            "ACTION_IMAGE_UPLOAD_EXTERNAL" -> {
                val pathImage = intent.getStringExtra("image") ?: throw NullPointerException()
                val textPost = intent.getStringExtra("text") ?: throw NullPointerException()
                // External images go at JPEG quality 100, while ACTION_IMAGE_UPLOAD below uses the
                // remote-config quality.
                uploadImage(pathImage, textPost, false)
            }
            "ACTION_IMAGE_UPLOAD" -> {
                val pathImage = intent.getStringExtra("image") ?: throw NullPointerException()
                val textPost = intent.getStringExtra("text") ?: throw NullPointerException()
                uploadImage(pathImage, textPost, true)
            }
            "ACTION_VIDEO_UPLOAD_EXTERNAL" -> {
                val pathVideo = intent.getStringExtra("video") ?: throw NullPointerException()
                val textPost = intent.getStringExtra("text") ?: throw NullPointerException()
                uploadVideo(pathVideo, textPost)
            }
        }
    }


}
