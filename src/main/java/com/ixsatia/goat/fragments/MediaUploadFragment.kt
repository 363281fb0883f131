/*
 * Turns media that the host picks or shares into files in the app cache and reports the outcome to
 * the host through UploadListener. For an image, Glide decodes the Uri to a bitmap, and its width
 * and height are stored in fields. An AsyncTask then writes the bitmap as a JPEG, using the
 * remote-config quality, to a file with a random UUID name. The task's onPostExecute hands the
 * path to onCropProcessed or onImageProcessed, which read the stored size back and call the
 * listener. A video is copied byte for byte on the calling thread. checkStoredTeam checks the
 * cached user document for team fields. remoteConfig must be set in onCreate before any image is
 * processed.
 */
package com.ixsatia.goat.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixsatia.goat.Global
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

class MediaUploadFragment : Fragment() {

    /**
     * Set in handleSharedImage just before ImagePostTask starts and read back in onImageProcessed
     * when that task finishes.
     */
    private var pickedWidth: Int = 0
    private var pickedHeight: Int = 0
    /**
     * Set in processImageUri just before CropPostTask starts and read back in onCropProcessed.
     */
    private var cropWidth: Int = 0
    private var cropHeight: Int = 0
    /**
     * Set in onAttach and cleared in onDetach, so every callback goes through ?. and is dropped
     * while no host is attached.
     */
    var listener: UploadListener? = null
        private set
    /**
     * Assigned in onCreate; reading it earlier, as the image handlers do when they build a task,
     * throws UninitializedPropertyAccessException.
     */
    lateinit var remoteConfig: FirebaseRemoteConfig

    /**
     * Reports exactly one of onTeamFound or onTeamMissing each time the read completes; the result
     * arrives later through the Firestore listeners, not as a return value.
     */
    fun checkStoredTeam(){


        val db = FirebaseFirestore.getInstance()
        val mAuth = FirebaseAuth.getInstance()
        // Only the locally cached copy of the user's document is read
        val clubSource = Source.CACHE

        // The user's document is found by the signed-in user's uid in the users collection.
        db.collection("users").document(mAuth.currentUser?.uid.toString())
                .get(clubSource).addOnSuccessListener {document->

                    if (document != null) {
                        // An absent field (null) or an empty one counts as missing.
                        if(document.getString("club").isNullOrEmpty() || document.getString("club_id").isNullOrEmpty() || document.getString("club_pic").isNullOrEmpty()){

                            // The team counts as stored only when club, club_id and club_pic are
                            // all non-empty.
                            listener?.onTeamMissing()
                            Log.d("tag","no team stored")

                        }else {
                            listener?.onTeamFound()

                        }

                    } else {
                        listener?.onTeamMissing()
                        Log.d("tag","no team stored no such doc")

                    }

                }.addOnFailureListener {

                    // A failed read, which Firestore also reports when the document has no cached
                    // copy, is treated the same as a missing team.
                    listener?.onTeamMissing()

                }



    }

    /**
     * Starts the crop flow: the bitmap's size goes into cropWidth and cropHeight and the JPEG path
     * reaches the host through onCropReady. Any failure ends in onCropError.
     */
    fun processImageUri(uri: Uri) {


        try {

            Glide.with(Global.instance)
                    .asBitmap()
                    .load(uri)
                    .apply(RequestOptions().fitCenter())
                    .into(object : SimpleTarget<Bitmap>() {

                        override fun onResourceReady(bmp: Bitmap, transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?) {
                            Log.d("tag", "onResourceReady")
                            // The size is stored before the task starts so that onCropProcessed
                            // can report it together with the path.
                            setCropWidth(bmp.width)
                            setCropHeight(bmp.height)
                            CropPostTask(bmp, this@MediaUploadFragment, remoteConfig).execute()
                        }

                        // A failed decode is reported here, asynchronously; the catch below only
                        // covers exceptions thrown while the request is being built.
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            listener?.onCropError()
                        }
                    })
        }catch (e:Exception){
            Log.d("tag",e.toString())
            listener?.onCropError()

        }
    }

    /**
     * Does nothing, with no callback, unless EXTRA_STREAM holds a Uri. Otherwise it works like
     * processImageUri but uses the picked fields and the image callbacks.
     */
    fun handleSharedImage(intent: Intent) {

        val intentData = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)
        if (intentData is Uri) {
            try {
                Glide.with(Global.instance)
                        .asBitmap()
                        .load(intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)
                        .apply(RequestOptions().fitCenter())
                        .into(object : SimpleTarget<Bitmap>() {

                            override fun onResourceReady(bmp: Bitmap, transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?) {
                                Log.d("tag", "onResourceReady")
                                // Stored before ImagePostTask runs, because onImageProcessed reads
                                // these fields once the file is written.
                                setPickedWidth(bmp.width)
                                setPickedHeight(bmp.height)
                                ImagePostTask(bmp, this@MediaUploadFragment, remoteConfig).execute()
                            }

                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                listener?.onImageError()
                            }
                        })
            }catch (e:Exception){
                Log.d("tag",e.toString())
                listener?.onImageError()

            }
        }

    }

    /**
     * Unlike the image paths, the copy runs on the calling thread, and onVideoReady fires before
     * this method returns.
     */
    fun handleSharedVideo(intent: Intent) {
        val intentData = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)
        if (intentData is Uri) {
            try {
                val inputPath = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
                if (inputPath != null) {
                    Log.d("tag", "exists")

                    // The shared video is copied into the cache folder under a random name
                    val cacheFolderPath = Global.instance.cacheDir.toString()
                    // The random UUID name keeps each copy from overwriting earlier files in the
                    // cache folder.
                    val outputFileName = UUID.randomUUID().toString()
                    val compressedFile = File(cacheFolderPath, "$outputFileName.mp4")
                    val inputStream = Global.instance.contentResolver.openInputStream(inputPath)

                    if (inputStream != null) {
                        inputStream.use { FileOutputStream(compressedFile).use { fileOutputStream ->
                            val buffer = ByteArray(1024)
                            var count: Int = 0
                            // read returns -1 at end of stream, which ends the loop; each pass
                            // writes only the count bytes it filled, at most 1024.
                            while (inputStream.read(buffer).also { count = it } > 0) {
                                fileOutputStream.write(buffer, 0, count)
                            }
                        } }
                        val filePath = compressedFile.path
                        Log.d("tag", "path $filePath")

                        listener?.onVideoReady(filePath)

                    } else {
                        // A null stream from the resolver is turned into an exception so that the
                        // catch below reports it through onVideoError.
                        throw NullPointerException()
                    }

                } else {
                    listener?.onVideoError()
                }

            }catch (e:Exception){
                Log.d("tag",e.toString())
                listener?.onVideoError()

            }
        }
    }

    /**
     * doInBackground returns the path of the written JPEG, or "" when writing fails. onPostExecute
     * runs on the main thread and treats "" as the error signal.
     */
    private class CropPostTask(val bitmap: Bitmap, val uploadFragment: MediaUploadFragment, val remoteConfig: FirebaseRemoteConfig) : AsyncTask<String, Int, String>() {
        override fun doInBackground(vararg p0: String?): String {

            val cacheFolderPath = Global.instance.cacheDir.toString()
            val outputFileName = UUID.randomUUID().toString()
            val compressedFile = File(cacheFolderPath, "$outputFileName.jpeg")

            try {
                val fileOutputStream = FileOutputStream(compressedFile)
                // Quality comes from the image_quality_upload remote config key; a non-numeric
                // value or one outside 0-100 throws, is caught, and gives "" (use closes the file).
                fileOutputStream.use {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, Integer.parseInt(remoteConfig.getString("image_quality_upload")), fileOutputStream)
                    fileOutputStream.flush()
                }

                // A path is returned only if the file is actually on disk; otherwise the method
                // falls through to "".
                if (compressedFile.exists()) {
                    return compressedFile.path
                }
            }catch (e : Exception){
                Log.d("tag", e.toString())
                return ""
            }

            return ""

        }

        /**
         * "" leads to onCropError; any other result goes to onCropProcessed with the path.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if(result == ""){
                uploadFragment.listener?.onCropError()
            }else {

                uploadFragment.onCropProcessed(result)
            }
        }
    }

    /**
     * Does the same work as CropPostTask but reports to onImageError and onImageProcessed. Its
     * quality value is also parsed inside the try, so a bad value gives "".
     */
    private class ImagePostTask(val bitmap: Bitmap, val uploadFragment: MediaUploadFragment, val remoteConfig: FirebaseRemoteConfig) : AsyncTask<String, Int, String>() {
        override fun doInBackground(vararg p0: String?): String {

            val cacheFolderPath = Global.instance.cacheDir.toString()
            val outputFileName = UUID.randomUUID().toString()
            val compressedFile = File(cacheFolderPath, "$outputFileName.jpeg")

            try {
                val fileOutputStream = FileOutputStream(compressedFile)

                fileOutputStream.use {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, Integer.parseInt(remoteConfig.getString("image_quality_upload")), fileOutputStream)

                    fileOutputStream.flush()
                }

                if (compressedFile.exists()) {

                    return compressedFile.path


            }

            }catch (e : Exception){
                Log.d("tag", e.toString())
                return ""
            }

           return ""

        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if(result == ""){
                // An empty result means the JPEG was not written.
                uploadFragment.listener?.onImageError()
            }else {
                uploadFragment.onImageProcessed(result)
            }
        }
    }

    /**
     * Passes height before width, which matches the parameter order of
     * UploadListener.onImageReady.
     */
    fun onImageProcessed(path: String?) {

        Log.d("tag", "onImageProcesDone next")
        listener?.onImageReady(path, pickedHeight, pickedWidth)

    }

    /**
     * Like onImageProcessed, it passes height before width.
     */
    fun onCropProcessed(path: String?) {
        Log.d("tag", "onImageProcesDonecrop next")

        listener?.onCropReady(path, cropHeight, cropWidth)
    }

    fun setPickedHeight(pickedHeight: Int) {
        this.pickedHeight = pickedHeight
    }

    fun setCropHeight(cropHeight: Int) {
        this.cropHeight = cropHeight
    }

    fun setPickedWidth(pickedWidth: Int) {
        this.pickedWidth = pickedWidth
    }

    fun setCropWidth(cropWidth: Int) {
        this.cropWidth = cropWidth
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement UploadListener; any other host makes this cast throw
        // ClassCastException.
        listener = context as UploadListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across configuration changes, so the running tasks still point to
        // the fragment that receives their result.
        retainInstance = true
        remoteConfig = FirebaseRemoteConfig.getInstance()
        // The config is set up here, before any task reads image_quality_upload from it.
        Global.instance.configureRemoteConfig(remoteConfig)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Holds the host's callbacks. The team check ends in onTeamFound or onTeamMissing, and the
     * crop, image and video flows each end in their own ready or error call.
     */
    interface UploadListener {

        fun onTeamFound()
        fun onTeamMissing()
        fun onImageError()
        fun onCropReady(path: String?, cropHeight: Int, cropWidth: Int)
        fun onImageReady(path: String?, pickedHeight: Int, pickedWidth: Int)
        fun onVideoReady(filePath: String)
        fun onVideoError()
        fun onCropError()


    }



}
