// Stands in for the image picker (com.esafirm.imagepicker.features.ImagePicker): asks the system
// for an image with a standard pick intent and reads the pick back as a file path.
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import com.esafirm.imagepicker.model.Image
import java.io.File

class ImagePicker private constructor(private val activity: Activity) {

    private var includeVideo = false
    private var limit = Int.MAX_VALUE

    // These style or configure the library's own picker screen, which the system picker replaces.
    fun returnMode(returnMode: ReturnMode) = this
    fun folderMode(folderMode: Boolean) = this
    fun toolbarFolderTitle(title: String) = this
    fun toolbarImageTitle(title: String) = this
    fun toolbarArrowColor(color: Int) = this
    fun showCamera(show: Boolean) = this
    fun imageDirectory(directory: String) = this
    fun enableLog(enable: Boolean) = this

    fun includeVideo(include: Boolean) = apply { includeVideo = include }
    fun single() = apply { limit = 1 }
    /**
     * Here a limit above one only allows several picks and the count itself is not enforced,
     * whereas the library's own picker stops selection at the limit.
     */
    fun limit(count: Int) = apply { limit = count }

    /** Opens the system picker; the pick comes back to the activity's onActivityResult. */
    fun start() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1)
        if (includeVideo) intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
        activity.startActivityForResult(intent, RC_IMAGE_PICKER)
    }

    companion object {
        const val RC_IMAGE_PICKER = 553

        // Reads content uris back after the pick; set by create().
        private var appContext: Context? = null

        @JvmStatic
        fun create(activity: Activity): ImagePicker {
            appContext = activity.applicationContext
            return ImagePicker(activity)
        }

        @JvmStatic
        fun shouldHandle(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
            requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null

        /**
         * The first picked image. Declared non-null, as the callers read its path directly; with
         * nothing to read it throws, as the path of a null image would.
         */
        @JvmStatic
        fun getFirstImageOrNull(data: Intent?): Image {
            // The library's version returns null here instead of throwing.
            val uri = data?.data ?: data?.clipData?.getItemAt(0)?.uri ?: throw IllegalArgumentException("No image picked")
            if (uri.scheme == ContentResolver.SCHEME_FILE) return Image(uri.path!!)
            val context = appContext!!
            val file = File.createTempFile("picked", ".img", context.cacheDir)
            context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            return Image(file.path)
        }
    }
}
