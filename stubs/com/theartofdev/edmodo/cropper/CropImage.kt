// Stands in for the image cropper's entry point (com.theartofdev.edmodo.cropper.CropImage):
// starts CropImageActivity and reads its result.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204
    internal const val EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE"
    internal const val EXTRA_RESULT_URI = "CROP_IMAGE_EXTRA_RESULT_URI"

    @JvmStatic
    fun activity(uri: Uri?) = ActivityBuilder(uri)

    /** What CropImageActivity returned; an empty result when the crop was cancelled (no data). */
    @JvmStatic
    fun getActivityResult(data: Intent?) = ActivityResult(data?.getParcelableExtra(EXTRA_RESULT_URI))

    class ActivityBuilder internal constructor(private val source: Uri?) {
        /** The result comes back to the activity under CROP_IMAGE_ACTIVITY_REQUEST_CODE. */
        fun start(activity: Activity) {
            val intent = Intent(activity, CropImageActivity::class.java).putExtra(EXTRA_SOURCE, source)
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    /**
     * Without data the library's getActivityResult gives null, while here it gives a result whose
     * uri throws NullPointerException.
     */
    class ActivityResult(private val resultUri: Uri?) {
        /** The cropped image; read it on RESULT_OK, when it is there. */
        val uri: Uri get() = resultUri!!
    }
}
