/*
 * Runs the profile-edit work for a host activity and delivers every result through `callbacks`.
 * First, `loadImage` turns a picked URI into a bitmap with Glide, and `ImageCompressTask` writes
 * that bitmap as a JPEG in the cache and reports the path. Next, `saveProfile` takes that path, or
 * an empty one, along with the names. With a path, it re-encodes and uploads the image, and
 * `UploadSuccessListener`'s nested listeners chain the Firestore and auth writes. Without one,
 * `ProfileDocSuccessListener` runs the same chain using the old image URL. The `attached` flag
 * gates each entry point, and results that arrive while no host is attached are dropped.
 */
package com.ixsatia.goat.taskfragment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.OnProgressListener
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.ixsatia.goat.Global
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.HashMap
import java.util.UUID

/**
 * The host activity receives all results through ProfileCallbacks, and callbacks are dropped while
 * the fragment is detached.
 */
class TaskFragmentEditProfile : Fragment() {
    /**
     * This is set only in `onAttach` and cleared in `onDetach`. Every result goes through a safe
     * call, so a result that finishes while the fragment is detached reaches no host.
     */
    var callbacks: ProfileCallbacks? = null
        private set
    /**
     * This is assigned in `onCreate` and read by `ImageCompressTask`. Reading it before `onCreate`
     * runs throws `UninitializedPropertyAccessException`.
     */
    lateinit var remoteConfig: FirebaseRemoteConfig
    /**
     * This is true only between `onAttach` and `onDetach`. `loadImage` and `saveProfile` check it
     * on entry, and the Glide target checks it again on delivery.
     */
    var attached: Boolean = false
        private set

    /**
     * During an upload, `onUploadProgress` comes first, then either `onProfileUpdated` or
     * `onSaveFailed`. `onNameUnchanged` comes only from the name-only path, and `onImageError`
     * comes only from loading or compressing an image.
     */
    interface ProfileCallbacks {
        fun onImageUploaded(imageUrl: String?)
        fun onProfileUpdated(fullName: String, imageUrl: String)
        fun onUploadProgress(progress: Float)
        fun onSaveFailed()
        fun onNameUnchanged()
        fun onImageError()
    }

    /**
     * The task holds the fragment itself rather than a callback. Because the fragment is retained,
     * `onPostExecute` reports to whichever host is attached when compression finishes.
     * `doInBackground` runs off the main thread, and `onPostExecute` runs on it.
     */
    private class ImageCompressTask(
            private var bitmap: Bitmap,
            private var fragment: TaskFragmentEditProfile,
            private val remoteConfig: FirebaseRemoteConfig
    ) : AsyncTask<String, Int, String>() {

        /**
         * Writes the bitmap as a JPEG with a random UUID name in the app cache, and returns its
         * path or "" on any failure.
         */
        override fun doInBackground(vararg p0: String?): String {
            val path = Global.instance.cacheDir.toString()
            // Each compression gets a fresh random name, so repeated picks never overwrite an
            // earlier cached file.
            val name = UUID.randomUUID().toString()
            val file = File(path, "$name.jpeg")
            var stream: OutputStream? = null

            try {
                stream = FileOutputStream(file)
                // Quality comes from the remote config string "image_quality_upload", and JPEG
                // quality runs from 0 to 100. A non-numeric value throws NumberFormatException,
                // which the catch turns into "", and use closes the stream either way.
                stream.use {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, this.remoteConfig.getString("image_quality_upload").toInt(), it)
                    it.flush()
                }

                if(file.exists()){
                    // This is a local cache path, even though it is passed on to onImageUploaded.
                    return file.path
                }

                return ""
            } catch (e1: Exception) {
                // Failures are only logged, and the caller sees them as the empty result returned
                // below.
                Log.d("tag", e1.toString())
            }

            return ""
        }

        /**
         * This runs on the main thread, so the host receives `onImageError` or `onImageUploaded`
         * on the UI thread.
         */
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            // The empty string is the only failure signal from doInBackground.
            if (result == "") {
                fragment.callbacks?.onImageError()
            } else {
                fragment.callbacks?.onImageUploaded(result)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance is kept across configuration changes, and onAttach re-binds callbacks to
        // the new host.
        retainInstance = true

        // The config is fetched and handed to `Global.instance.configureRemoteConfig` here, before
        // any compression task can read `image_quality_upload`.
        this.remoteConfig = FirebaseRemoteConfig.getInstance()
        Global.instance.configureRemoteConfig(this.remoteConfig)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement ProfileCallbacks; otherwise this cast throws ClassCastException.
        this.callbacks = context as ProfileCallbacks
        // The flag is set only after the cast succeeds, so a host that fails the cast never leaves
        // the fragment marked as attached.
        this.attached = true
    }

    override fun onDetach() {
        super.onDetach()
        // Firebase and Glide listeners still pending after this point find `callbacks` null, and
        // their results are discarded.
        this.callbacks = null
        this.attached = false
    }

    // Loads the picked image as a bitmap and writes a compressed copy to the cache in the background
    fun loadImage(uri: Uri) {
        // When the fragment is detached, the call is ignored without any callback.
        if (!attached) {
            return
        }

        try {
            Glide.with(Global.instance).asBitmap().load(uri).apply(RequestOptions().fitCenter())
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(bmp: Bitmap, transition: Transition<in Bitmap>?) {
                            Log.d("tag", "onResourceReady")
                            // The fragment may have detached while Glide was still loading.
                            if (!attached) {
                                return
                            }
                            // Compression starts only once Glide has delivered the decoded bitmap,
                            // so this task and Glide never run the same image at once.
                            ImageCompressTask(bmp, this@TaskFragmentEditProfile, remoteConfig).execute()
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            // This branch doesn't check `attached`, but a detached fragment has
                            // null `callbacks`, so nothing is delivered.
                            callbacks?.onImageError()
                        }
                    })
        } catch (e1: Exception) {
            Log.d("tag", e1.toString())
            // Only exceptions thrown while building or starting the request land here.
            // Asynchronous load failures arrive through `onLoadFailed`.
            this.callbacks?.onImageError()
        }
    }


    /**
     * Saves either a name-only change (empty filePath) or a new image upload followed by the same
     * record writes.
     */
    fun saveProfile(filePath: String, fullName: String, nameOld: String, imageOld: String){
        // A detached fragment returns without any callback, so the host hears nothing about this
        // save.
        if (!attached) {
            return
        }

        val mAuth = FirebaseAuth.getInstance()
        // `currentUser` is non-null inside this branch, so the uid strings built below hold a real
        // id rather than the text "null".
        if (mAuth.currentUser != null) {
            if (filePath.isEmpty()) {
                // With no new image and an unchanged name, nothing is written.
                if (fullName == nameOld) {
                    this.callbacks?.onNameUnchanged()
                } else {
                    val auth = FirebaseAuth.getInstance()
                    val userId = auth.currentUser?.uid.toString()

                    val map = HashMap<String, Any>()
                    map["name"] = fullName
                    map["user_id"] = userId
                    // In the name-only case, the `profile_edit` record and the auth profile keep
                    // the previous image URL.
                    map["profile_pic"] = imageOld
                    // Firestore replaces this placeholder with the server's time when it writes
                    // the document.
                    map["time"] = FieldValue.serverTimestamp()

                    val db = FirebaseFirestore.getInstance()
                    val profileEdits = db.collection("profile_edit")

                    // add() creates a new auto-ID document on every save, so earlier profile_edit
                    // entries are never overwritten.
                    profileEdits.add(map)
                            .addOnSuccessListener(ProfileDocSuccessListener(fullName, imageOld))
                            .addOnFailureListener(object: OnFailureListener {
                                override fun onFailure(e: java.lang.Exception) {
                                    callbacks?.onSaveFailed()
                                    Log.d("tag", "Error adding document", e)
                                }
                            })
                }
            } else {
                val file = Uri.fromFile(File(filePath))
                // filePath must contain a dot, or lastIndexOf gives -1 and substring throws. For
                // example, "/cache/a.jpeg" gives ".jpeg", so ft is "jpeg" and the content type is
                // "image/jpeg".
                val ext = filePath.substring(filePath.lastIndexOf("."))
                val storage = FirebaseStorage.getInstance()
                val auth = FirebaseAuth.getInstance()
                val userId = auth.currentUser?.uid.toString()
                // The object name reuses the path's extension, so the `.jpeg` from
                // `ImageCompressTask` becomes, for example, "<uuid>.jpeg".
                val fileName = UUID.randomUUID().toString() + ext
                val ref = storage.reference
                // The random name gives each upload a new object under profile/<uid>/.
                val storageRef = ref.child("profile/$userId/$fileName")
                val ft = ext.replace(".", "")
                val metadata = StorageMetadata.Builder()
                        .setContentType("image/$ft")
                        .build()
                // activity is non-null here only because attached was checked on entry. The bitmap
                // is decoded synchronously on the calling thread.
                val bmp = MediaStore.Images.Media.getBitmap(activity!!.contentResolver, file)

                // Compress image
                val stream = ByteArrayOutputStream()
                // The image is re-encoded at full quality before upload, whatever format the file
                // had.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                // The whole encoded image is held in memory and sent in one `putBytes` call.
                val byteArray = stream.toByteArray()

                // Listeners are attached after the upload starts. Firebase tasks still call
                // listeners that are added after the task has progressed or finished.
                val uploadTask = storageRef.putBytes(byteArray, metadata)
                uploadTask.addOnProgressListener(object: OnProgressListener<UploadTask.TaskSnapshot> {
                    override fun onProgress(taskSnapshot: UploadTask.TaskSnapshot) {
                        // For example, 512 of 2048 bytes gives 25.0, so the value is a percentage
                        // from 0 to 100.
                        val progress = (100.0 * taskSnapshot.bytesTransferred) / taskSnapshot.totalByteCount
                        // Progress is reported on every storage progress event, so the host may
                        // get several values before success or failure.
                        callbacks?.onUploadProgress(progress.toFloat())
                        Log.d("tag upload percentage", "Upload is $progress% done")
                    }
                })

                uploadTask.addOnFailureListener(object: OnFailureListener {
                    override fun onFailure(e: java.lang.Exception) {
                        // Handle unsuccessful uploads
                        Log.d("tag", "addOnFailureListener")
                        // Progress is reset to 0 before the failure is reported.
                        callbacks?.onUploadProgress(0.toFloat())
                        callbacks?.onSaveFailed()
                    }
                })

                // On success, the flow continues at `UploadSuccessListener`, which needs
                // `storageRef` to ask for the download URL.
                uploadTask.addOnSuccessListener(UploadSuccessListener(storageRef, fullName, imageOld))
            }
        } else {
            // With no signed-in user, nothing is uploaded or written, and the host sees only
            // `onSaveFailed`.
            this.callbacks?.onSaveFailed()
        }
    }


    /**
     * Success chain in order: download URL, profile_edit record, auth profile, users document,
     * reload, then onProfileUpdated.
     */
    inner class UploadSuccessListener(private val storageRef: StorageReference, private val fullName: String, private val imageOld: String) : OnSuccessListener<UploadTask.TaskSnapshot> {
        /**
         * The snapshot itself isn't used. The URL comes from the same `storageRef` that the upload
         * wrote to.
         */
        override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot?) {
            Log.d("tag", "addOnSuccessListener")

            // The download URL exists only after the upload has finished.
            storageRef.downloadUrl.addOnSuccessListener (DownloadUrlListener())
        }

        /**
         * Only success is handled. If fetching the download URL fails, no callback reaches the
         * host.
         */
        inner class DownloadUrlListener : OnSuccessListener<Uri> {
            override fun onSuccess(uri: Uri?) {
                // If `uri` were null, `toString` on the nullable would give the text "null".
                val downloadUrl = uri.toString()

                val auth = FirebaseAuth.getInstance()
                val userId = auth.currentUser?.uid.toString()

                // The record matches the name-only path, except that `profile_pic` holds the newly
                // uploaded image's URL.
                val map = HashMap<String, Any>()
                map["name"] = fullName
                map["user_id"] = userId
                map["profile_pic"] = downloadUrl
                map["time"] = FieldValue.serverTimestamp()

                val db = FirebaseFirestore.getInstance()
                val profileEdits = db.collection("profile_edit")

                profileEdits.add(map)
                        .addOnSuccessListener(ProfileSaveSuccessListener(downloadUrl))
                        .addOnFailureListener(ProfileSaveFailureListener())
            }

            /**
             * The inner listeners read `fullName` and `imageOld` from the enclosing
             * `UploadSuccessListener` and take the URL from here.
             */
            inner class ProfileSaveSuccessListener(private val url: String) : OnSuccessListener<DocumentReference> {
                override fun onSuccess(documentReference: DocumentReference?) {
                    // Update user profile details
                    val auth = FirebaseAuth.getInstance()
                    // This throws if the user signed out after the upload began.
                    val user = auth.currentUser!!

                    // The auth profile gets the new display name and the new download URL as its
                    // photo.
                    val profileUpdate = UserProfileChangeRequest.Builder()
                            .setDisplayName(fullName)
                            .setPhotoUri(Uri.parse(url))
                            .build()

                    // addOnCompleteListener fires on both success and failure, so the users
                    // document is written either way.
                    user.updateProfile(profileUpdate).addOnCompleteListener(UploadUserDocWriteListener(user))
                    // `documentReference` is nullable here, so the safe call keeps the log from
                    // throwing.
                    Log.d("tag", "DocumentSnapshot written with ID: " + documentReference?.id)
                }

                /**
                 * The update's outcome in `task` is never read. The listener only continues the
                 * chain.
                 */
                inner class UploadUserDocWriteListener(private val user: FirebaseUser) : OnCompleteListener<Void> {
                    override fun onComplete(task: Task<Void>) {
                        val map = HashMap<String, Any>()
                        map["name"] = fullName
                        map["profile_pic"] = url
                        val db = FirebaseFirestore.getInstance()
                        // `SetOptions.merge` writes only `name` and `profile_pic`, leaving the
                        // document's other fields, such as the club fields `TaskFragmentMain`
                        // reads, untouched. Completion rather than success is awaited, so a failed
                        // write still ends in `onProfileUpdated`.
                        db.collection("users").document(user.uid.toString()).set(map, SetOptions.merge()).addOnCompleteListener(UploadProfileUpdateListener())
                    }

                    inner class UploadProfileUpdateListener : OnCompleteListener<Void> {
                        /**
                         * This fires whether or not the users write succeeded.
                         */
                        override fun onComplete(task: Task<Void>) {
                            val auth = FirebaseAuth.getInstance()
                            // reload() refreshes the cached user, and the callback below does not
                            // wait for it to finish.
                            auth.currentUser?.reload()

                            // Send information back
                            callbacks?.onProfileUpdated(fullName, url)
                        }
                    }
                }
            }

            inner class ProfileSaveFailureListener : OnFailureListener {
                override fun onFailure(e: java.lang.Exception) {
                    // Only a failed `profile_edit` write reaches here. The image has already been
                    // uploaded by this point.
                    callbacks?.onSaveFailed()
                    Log.d("tag", "Error adding document", e)
                }
            }
        }
    }

    /**
     * All dots are removed, not just the first. For example, "a.b.jpeg" becomes "abjpeg".
     */
    fun removeDots(str: String): String {
        return str.replace(".", "")
    }

    /**
     * This is the name-only counterpart of the upload chain. `imageUrl` is the caller's old image
     * URL, passed through unchanged.
     */
    inner class ProfileDocSuccessListener(private val fullName: String, private val imageUrl: String) : OnSuccessListener<DocumentReference> {
        override fun onSuccess(documentReference: DocumentReference) {
            // Update user profile details
            val auth = FirebaseAuth.getInstance()
            // This throws `NullPointerException` if the user signed out after `saveProfile`
            // checked `currentUser`.
            val user = auth.currentUser!!

            val profileUpdate = UserProfileChangeRequest.Builder()
                    .setDisplayName(fullName)
                    .setPhotoUri(Uri.parse(imageUrl))
                    .build()

            // This runs on completion rather than success, so the users write follows even if
            // updateProfile fails.
            user.updateProfile(profileUpdate).addOnCompleteListener(ProfileUserDocWriteListener(user))
            Log.d("tag", "DocumentSnapshot written with ID: " + documentReference.id)
        }

        inner class ProfileUserDocWriteListener(private val user: FirebaseUser) : OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {
                val map = HashMap<String, Any>()
                map["name"] = fullName
                map["profile_pic"] = imageUrl
                val db = FirebaseFirestore.getInstance()

                // This is a merge write, like the upload path, so fields other than `name` and
                // `profile_pic` are kept.
                db.collection("users").document(user.uid.toString()).set(map, SetOptions.merge()).addOnCompleteListener(ProfileUpdateListener())
            }

            inner class ProfileUpdateListener : OnCompleteListener<Void> {
                override fun onComplete(task: Task<Void>) {
                    val auth = FirebaseAuth.getInstance()
                    // `reload` isn't awaited, so the host may read the cached user before the
                    // refresh lands.
                    auth.currentUser?.reload()

                    // Send information back
                    callbacks?.onProfileUpdated(fullName, imageUrl)
                }
            }
        }
    }
}
