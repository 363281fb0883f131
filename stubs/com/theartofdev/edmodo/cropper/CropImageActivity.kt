// Stands in for the image cropper's activity (com.theartofdev.edmodo.cropper.CropImageActivity):
// crops at once, with no screen of its own, and returns the crop as a JPEG in the app's cache.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.io.IOException

class CropImageActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val source = intent.getParcelableExtra<Uri>(CropImage.EXTRA_SOURCE)!!
            // No aspect ratio or size is asked, so the crop window is the whole image.
            val bitmap = contentResolver.openInputStream(source)!!.use { BitmapFactory.decodeStream(it) }
                ?: throw IOException("Cannot decode $source")
            val file = File.createTempFile("cropped", ".jpg", cacheDir)
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            setResult(RESULT_OK, Intent().putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file)))
        } catch (e: Exception) {
            // No data comes with the error code, while the library puts the exception in the data
            // for its result's getError.
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
        }
        finish()
    }
}
