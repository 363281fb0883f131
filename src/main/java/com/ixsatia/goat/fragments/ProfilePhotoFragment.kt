/*
 * Turns a chosen image into a JPEG in the cache directory, then stores the user's name and picture
 * in Firestore and in the Firebase Auth profile. The host activity must implement Callback. It is
 * cast on attach and cleared on detach, so results that arrive while detached are dropped by the
 * null-safe listener calls. loadBitmap decodes the Uri with Glide and hands the bitmap to
 * CompressImageTask, which reports a file path through onImageReady. updateProfile takes a local
 * file path like that one and chains asynchronous steps: storage upload, download URL, merge
 * write, server read-back and auth profile update, where any failed step ends in onUpdateFailed.
 */
package com.ixsatia.goat.fragments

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
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.OnProgressListener
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.UploadTask
import com.ixsatia.goat.Global
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.HashMap
import java.util.UUID

/**
 * Every result goes to the host through Callback, never through a return value, because each
 * operation finishes asynchronously.
 */
class ProfilePhotoFragment : Fragment() {

    /**
     * Methods are called on the main thread from Glide targets, AsyncTask.onPostExecute and
     * Firebase task listeners.
     */
    interface Callback {
        fun onProfileUpdated()
        fun onUpdateFailed()
        fun onImageReady(path:String)
        fun onImageFailed()
        fun onUploadProgress(progress:Float)
    }

    /**
     * Null between onDetach and the next onAttach, so every call site uses ?. and quietly skips
     * the report in that window.
     */
    private var listener: Callback? = null
    /**
     * Set in onCreate, so loadBitmap must not run before onCreate, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var remoteConfig: FirebaseRemoteConfig

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement Callback, so attaching to any
        // other host fails at once.
        this.listener = context as Callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The instance outlives configuration changes, so callbacks still pending refer to this
        // same fragment and reach whichever activity onAttach set last.
        retainInstance = true

        remoteConfig = FirebaseRemoteConfig.getInstance()
        Global.instance.configureRemoteConfig(remoteConfig)
    }

    override fun onDetach() {
        super.onDetach()
        this.listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun loadBitmap(uri: Uri)  {

        try {

            // The load is bound to the application context rather than to the fragment, so it is
            // not cancelled when the fragment's view goes away.
            Glide
                .with(Global.instance)
                .asBitmap()
                .load(uri)
                .apply(RequestOptions().disallowHardwareConfig())
                .into(object : SimpleTarget<Bitmap>() {

                    override fun onResourceReady(bmp: Bitmap, transition: Transition<in Bitmap>?) {
                        Log.d("tag", "onResourceReady")
                        // Compression runs off the main thread.
                        CompressImageTask(bmp, this@ProfilePhotoFragment, remoteConfig).execute()
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        listener?.onImageFailed()
                    }

                })

        } catch (e: Exception) {
            // This catch only sees errors thrown while the request is being set up; decode
            // failures arrive through onLoadFailed instead.
            Log.d("tag", e.toString())
            listener?.onImageFailed()
        }

    }

    // Writes the bitmap as a JPEG into the cache directory and reports the file path, or "" on failure.
    private class CompressImageTask(private val bitmap: Bitmap, private val fragment: ProfilePhotoFragment, private val remoteConfig: FirebaseRemoteConfig) : AsyncTask<String, Int, String>() {

        /**
         * The random UUID name gives each pick its own file, so a second image never overwrites a
         * path that was already reported.
         */
        override fun doInBackground(vararg params: String?): String {

            val path = Global.instance.cacheDir.toString()
            val filename = UUID.randomUUID().toString()
            val file = File(path, "$filename.jpeg")

            try {
                val os: OutputStream = FileOutputStream(file)
                // This value must parse as an Int in 0..100. A non-numeric value throws
                // NumberFormatException and an out-of-range one IllegalArgumentException; both are
                // caught and give "", and use closes the stream either way.
                val quality = remoteConfig.getString("image_quality_upload")
                os.use {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality.toInt(), os)
                    os.flush()
                }
                // A missing file after compression counts as failure and is reported as the same
                // "" that the catch produces.
                return if (file.exists()) {
                    file.path
                } else {
                    ""
                }
            } catch (e: Exception) {
                Log.d("tag", e.toString())
            }

            return ""
        }

        /**
         * Runs on the main thread; a result of "" becomes onImageFailed and any other value
         * becomes onImageReady with that path.
         */
        override  fun onPostExecute(result: String) {
            super.onPostExecute(result)
            if (result == "") {
                fragment.getListener()?.onImageFailed()
            } else {
                fragment.getListener()?.onImageReady(result)
            }
        }

    }

    /**
     * Lets the nested task read the current listener, which is private to the fragment.
     */
    fun getListener():Callback? {
        return listener
    }

    /**
     * Removes every dot, so ".jpeg" becomes "jpeg" and "a.b.png" becomes "abpng".
     */
    fun removeDots(str:String):String {
        return str.replace(".","")
    }

    // Saves the name and profile picture to Firestore and the auth profile; an empty fileName uses the default picture.
    fun updateProfile(fileName:String, fullName:String) {

        val currentUser = FirebaseAuth.getInstance().currentUser

        // Without a signed-in user nothing is written and the else branch at the end reports
        // onUpdateFailed.
        if (currentUser != null) {

            var userId = FirebaseAuth.getInstance().currentUser?.uid.toString()

            // An empty path skips storage entirely and stores the fixed default picture URL in
            // place of an upload.
            if (fileName.isEmpty()) {

                val data = HashMap<String, Any>()
                data["name"] = fullName
                data["profile_pic"] =
                    "https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/profile%2Funnamed.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"

                val db = FirebaseFirestore.getInstance()

                // Merge keeps any other fields already in the user document and overwrites only
                // name and profile_pic.
                db.collection("users").document(userId)
                    .set(data, SetOptions.merge())
                    .addOnSuccessListener {
                        // Reading from Source.SERVER confirms the write on the server instead of
                        // the local cache; offline, this get fails and onUpdateFailed is called.
                        db.collection("users").document(userId).get(Source.SERVER)
                            .addOnSuccessListener(OnSuccessListener<DocumentSnapshot> { document ->
                                if (document != null) {
                                // Both fields must be present and non-empty; for example, a stored
                                // name of "" skips the auth update and reports failure.
                                if (!document.getString("name").equals("") && !document.getString("profile_pic").equals("") && document.getString("name") != null && document.getString("profile_pic") != null) {
                                    val user = FirebaseAuth.getInstance().currentUser!!

                                    val profileUpdates = UserProfileChangeRequest.Builder()
                                        .setDisplayName(fullName)
                                        .setPhotoUri(Uri.parse("https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/profile%2Funnamed.png?alt=media&token=YOUR_DOWNLOAD_TOKEN"))
                                        .build()

                                    // On failure both listeners fire, but the completion listener
                                    // acts only on success, so exactly one callback reaches the
                                    // host.
                                    user.updateProfile(profileUpdates)
                                        .addOnCompleteListener(object : OnCompleteListener<Void> {
                                            override fun onComplete(task: Task<Void>) {
                                                if (task.isSuccessful) {
                                                    listener?.onProfileUpdated()
                                                    // Refreshes the cached user after the change, so its
                                                    // display name and photo reflect the new values.
                                                    currentUser.reload()
                                                }
                                            }
                                        }).addOnFailureListener {
                                            listener?.onUpdateFailed()
                                        }
                                } else {
                                    listener?.onUpdateFailed()
                                }
                                } else {
                                    listener?.onUpdateFailed()
                                }
                            })
                            .addOnFailureListener { exception ->
                                listener?.onUpdateFailed()
                            }
                    }.addOnFailureListener {
                            listener?.onUpdateFailed()
                    }

            } else {

                val file = Uri.fromFile(File(fileName))
                // The extension keeps its dot: "/cache/ab12.jpeg" gives ".jpeg", which names the
                // stored object and sets its content type.
                val ext = fileName.substring(fileName.lastIndexOf("."))
                var storage = FirebaseStorage.getInstance()


                val userId =
                    FirebaseAuth.getInstance().currentUser?.uid.toString()
                val filename = UUID.randomUUID().toString() + ext

                val base = storage.reference
                // Each upload is stored at profile/<uid>/<uuid><ext>, so earlier pictures of the
                // same user are kept, not replaced.
                val profileImageRef = base.child("profile/" + userId + "/" + filename)
                val metadata =
                    StorageMetadata.Builder()
                        .setContentType("image/" + removeDots(ext))
                        .build()
                // Needs an attached activity for its ContentResolver; activity!! throws if the
                // fragment is detached at this point.
                val bitmap = MediaStore.Images.Media.getBitmap(activity!!.contentResolver, file)
                val baos = ByteArrayOutputStream()
                // Quality 100 re-encodes the cached file at the highest JPEG quality, so the
                // earlier remote-config quality setting only shapes what was decoded here.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                val data = baos.toByteArray()

                var uploadTask = profileImageRef.putBytes(data, metadata)

                uploadTask.addOnProgressListener(object : OnProgressListener<UploadTask.TaskSnapshot> {
                    override fun onProgress(taskSnapshot: UploadTask.TaskSnapshot) {
                        // A percentage in 0..100: for example, 50,000 of 200,000 bytes sent gives
                        // 25.0.
                        val progress =
                            (100.0 * taskSnapshot.bytesTransferred) / taskSnapshot.totalByteCount
                        listener?.onUploadProgress(progress.toFloat())
                        Log.d("tag upload percentage", "Upload is $progress% done")
                    }
                })

                uploadTask.addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(it: Exception) {
                        Log.d("tag", "addOnFailureListener")
                        // Progress is reset to 0 before the failure is reported, so a progress
                        // display does not stay at a partial value.
                        listener?.onUploadProgress(0f)
                        listener?.onUpdateFailed()
                    }
                })

                uploadTask.addOnSuccessListener(object : OnSuccessListener<UploadTask.TaskSnapshot> {
                    override fun onSuccess(it: UploadTask.TaskSnapshot?) {

                        Log.d("tag", "addOnSuccessListener")

                        // The user is read again here because the upload can finish long after the
                        // outer check.
                        var signedInUser = FirebaseAuth.getInstance().currentUser
                        var userIdString = signedInUser?.uid.toString()

                        // The public download URL is fetched only after the upload has succeeded,
                        // and it becomes both the profile_pic value and the auth photo Uri.
                        profileImageRef
                            .downloadUrl
                            .addOnSuccessListener(object : OnSuccessListener<Uri> {
                                override fun onSuccess(it: Uri?) {

                                    val downloadUrl: String = it.toString()

                                    val data = HashMap<String, Any>()
                                    data["name"] = fullName
                                    data["profile_pic"] = downloadUrl

                                    val db = FirebaseFirestore.getInstance()

                                    db.collection("users").document(userIdString)
                                        .set(data, SetOptions.merge()).addOnSuccessListener {
                                                // The same server read-back as the default-picture
                                                // branch, now checking the uploaded picture's URL.
                                                db.collection("users").document(userIdString).get(Source.SERVER)
                                                    .addOnSuccessListener(OnSuccessListener<DocumentSnapshot> { document ->
                                                        if (document != null) {
                                                            if (!document.getString("name").equals("") && !document.getString("profile_pic").equals("") && document.getString("name") != null && document.getString("profile_pic") != null) {

                                                                var user = FirebaseAuth.getInstance().currentUser!!

                                                                val profileUpdates = UserProfileChangeRequest.Builder()
                                                                    .setDisplayName(fullName)
                                                                    .setPhotoUri(Uri.parse(downloadUrl))
                                                                    .build()

                                                                user.updateProfile(profileUpdates)
                                                                    .addOnCompleteListener(object : OnCompleteListener<Void> {
                                                                        override fun onComplete(task: Task<Void>) {
                                                                            if (task.isSuccessful) {
                                                                                listener?.onProfileUpdated()
                                                                                // Reloads the user captured at the start of
                                                                                // updateProfile, not the one read again after the
                                                                                // upload.
                                                                                currentUser.reload()
                                                                            }
                                                                        }
                                                                    })
                                                                    .addOnFailureListener {
                                                                        listener?.onUpdateFailed()
                                                                    }
                                                            } else {
                                                                listener?.onUpdateFailed()
                                                            }
                                                        } else {
                                                            listener?.onUpdateFailed()
                                                        }
                                                    })
                                                    .addOnFailureListener { exception ->
                                                        listener?.onUpdateFailed()
                                                    }
                                            }.addOnFailureListener {
                                                listener?.onUpdateFailed()
                                        }
                                    }
                                })
                                .addOnFailureListener {
                                    listener?.onUpdateFailed()
                                }
                    }
                })
            }
        } else {
            listener?.onUpdateFailed()
        }
    }
}
